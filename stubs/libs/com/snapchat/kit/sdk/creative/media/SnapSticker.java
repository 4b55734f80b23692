// Stand-in for com.snapchat.kit.sdk.creative.media.SnapSticker (Snap Kit Creative, not served by any registry): a sticker image
// file with its size and its position (fractions of the frame). Width and height are Numbers, as callers assign Ints and Floats.
package com.snapchat.kit.sdk.creative.media;

import java.io.File;

public class SnapSticker {
    private final File file;
    private Number width;
    private Number height;
    private float posX = 0.5f;
    private float posY = 0.5f;

    public SnapSticker(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public Number getWidth() {
        return width;
    }

    public void setWidth(Number width) {
        this.width = width;
    }

    public Number getHeight() {
        return height;
    }

    public void setHeight(Number height) {
        this.height = height;
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }
}
