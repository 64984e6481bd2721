// Stand-in for ML Kit text recognition, written for this project (see TextRecognition): the type the
// four options classes share.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
}
