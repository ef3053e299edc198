package com.norratia.android;

/** A video size in pixels. */
class Resolution {
    final int width;
    final int height;

    Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
