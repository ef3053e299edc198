package com.norratia.android;

/** The pixels of one game frame, ARGB, row by row from the top. */
public class FrameData {
    final int width;
    final int height;
    final int[] pixels;

    public FrameData(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
