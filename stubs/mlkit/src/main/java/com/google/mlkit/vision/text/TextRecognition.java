// Stand-in for ML Kit text recognition, written for this project: the Chinese, Japanese and Korean
// recognisers are not served, and the served Latin one is a native Android library that cannot run on
// the JVM. Recognition is handed to Debian's tesseract-ocr (see TesseractTextRecognizer); only the
// members the app calls are present.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {
    }

    /**
     * A recogniser for the script the options choose, as tesseract language models: Chinese
     * (Simplified), Japanese and Korean each with English, as ML Kit's recognisers for those scripts
     * also read Latin text; the Latin options English alone.
     */
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        if (options instanceof ChineseTextRecognizerOptions) return new TesseractTextRecognizer("chi_sim+eng");
        if (options instanceof JapaneseTextRecognizerOptions) return new TesseractTextRecognizer("jpn+eng");
        if (options instanceof KoreanTextRecognizerOptions) return new TesseractTextRecognizer("kor+eng");
        return new TesseractTextRecognizer("eng");
    }
}
