/*
 * Names the four chroma formats as int codes 0 to 3; each trailing comment pairs a code with its
 * sampling ratio.
 */
package com.quanoria.codec.h264.core;

/**
 * see chroma_format_idc
 * see ChromaArrayType
 *
 */
public final class ChromaFormat {

    /**
     * Hidden constructor.
     */
    private ChromaFormat() {
        // nothing
    }

    public static final int MONOCHROME = 0;          //   0               0         4:0:0
    public static final int YUV_420 = 1;             //   1               1         4:2:0
    public static final int YUV_422 = 2;             //   2               2         4:2:2
    public static final int YUV_444 = 3;             //   3               3         4:4:4
}
