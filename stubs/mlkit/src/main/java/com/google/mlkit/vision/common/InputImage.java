// Stand-in for ML Kit's InputImage, written for this project: ML Kit text recognition cannot run here
// (see com.google.mlkit.vision.text.TextRecognition). Only the member the app calls is present, plus
// the bitmap accessor the stand-in recogniser reads.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Rotation is 0, 90, 180 or 270 degrees, as in ML Kit. The stand-in recognises the bitmap as it
     * is, upright (the app passes 0).
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) throw new NullPointerException("bitmap");
        if (rotationDegrees % 90 != 0) throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
