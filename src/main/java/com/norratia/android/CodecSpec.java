package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;

/** A configured codec with the format and resolution it was configured with. */
class CodecSpec {
    final MediaCodec codec;
    final MediaFormat format;
    final Resolution resolution;

    CodecSpec(MediaCodec codec, MediaFormat format, Resolution resolution) {
        this.codec = codec;
        this.format = format;
        this.resolution = resolution;
    }
}
