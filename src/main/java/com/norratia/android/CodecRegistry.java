package com.norratia.android;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SDK knows of the device's encoders: no preferred codec, so every encoder is tried, and
 * the resolutions to try for a requested one, largest first.
 */
class CodecRegistry {
    private static final CodecRegistry instance = new CodecRegistry();

    static CodecRegistry getInstance() {
        return instance;
    }

    /** The requested size, then each half of it with even sides, down to 160 pixels wide. */
    List<Resolution> getSupportedResolutions(Resolution requested) {
        List<Resolution> resolutions = new ArrayList<Resolution>();
        resolutions.add(requested);
        for (int w = (requested.width / 2) & ~1, h = (requested.height / 2) & ~1; w >= 160; w = (w / 2) & ~1, h = (h / 2) & ~1) {
            resolutions.add(new Resolution(w, h));
        }
        return resolutions;
    }

    CodecDescription getPreferredCodec() {
        return null;
    }
}
