// Stand-in for ML Kit's TextRecognizer, written for this project (see TextRecognition): only the
// members the app calls.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;

public interface TextRecognizer extends Closeable {
    /** Recognises the text of the image; the task completes off the calling thread. */
    Task<Text> process(InputImage image);

    @Override
    void close();
}
