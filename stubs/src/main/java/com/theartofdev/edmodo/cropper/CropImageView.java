/*
 * Small stand-in for com.theartofdev.edmodo.cropper (Android Image Cropper), written from this
 * app's calls: only the guideline option that CropImage's builder takes. The crop screen draws no
 * guidelines, so the option has no effect.
 */
package com.theartofdev.edmodo.cropper;

/**
 * Guidelines has only ON here; the library also has OFF and ON_TOUCH.
 */
public class CropImageView {

    public enum Guidelines {
        ON
    }
}
