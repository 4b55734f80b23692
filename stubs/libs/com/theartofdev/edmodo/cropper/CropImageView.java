// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper 2.8.0, not served by any registry): only its
// Guidelines option, which the stand-in crop (no crop screen) does not draw.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        OFF,
        ON
    }
}
