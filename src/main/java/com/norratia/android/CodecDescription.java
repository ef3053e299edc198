package com.norratia.android;

/** A candidate encoder: its name, MIME type, input colour format and the resolution to try. */
class CodecDescription {
    final String codecName;
    final String mimeType;
    final int colorFormat;
    Resolution resolution;

    CodecDescription(String codecName, String mimeType, int colorFormat, Resolution resolution) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.colorFormat = colorFormat;
        this.resolution = resolution;
    }

    CodecDescription(CodecDescription other) {
        this(other.codecName, other.mimeType, other.colorFormat, other.resolution);
    }
}
