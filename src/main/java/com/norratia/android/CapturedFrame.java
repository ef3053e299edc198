package com.norratia.android;

/** A frame the game hands to the recording. */
public class CapturedFrame {
    private final FrameData data;

    public CapturedFrame(FrameData data) {
        this.data = data;
    }

    FrameData getData() {
        return data;
    }
}
