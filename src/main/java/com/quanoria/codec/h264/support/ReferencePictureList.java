/*
 * Holds a reference list of up to 32 entries filled from index 0. The first null slot ends the
 * list, and size counts the entries before it. Callers fill refs directly. getRefs copies the
 * filled prefix and shares EMPTY_REFS when the list is empty.
 */
package com.quanoria.codec.h264.support;

/**
 * Reference picture list.
 * 
 */
public final class ReferencePictureList {

    public static final DecodedPictureBuffer.Ref[] EMPTY_REFS = new DecodedPictureBuffer.Ref[0];

    public final int id; // L0, L1
    public final DecodedPictureBuffer.Ref[] refs;

    public ReferencePictureList(final int id) {
        this.id = id;
        this.refs = new DecodedPictureBuffer.Ref[32];
    }

    public byte[][] getPicture(final int ndx) {
        // An index of 32 or more falls back to entry 0, and an empty slot yields null.
        final DecodedPictureBuffer.Ref ref = ndx < this.refs.length ? this.refs[ndx] : this.refs[0];
        return ref == null ? (byte[][]) null : ref.ycbcr;
    }

    public DecodedPictureBuffer.Ref[] getRefs() {
        final int size = size();
        if (size == 0) {
            return EMPTY_REFS;
        } else {
            final DecodedPictureBuffer.Ref[] crefs = new DecodedPictureBuffer.Ref[size];
            System.arraycopy(this.refs, 0, crefs, 0, size);
            return crefs;
        }
    }

    public int size() {
        for (int i = 0; i < this.refs.length; i++) {
            if (this.refs[i] == null) {
                return i;
            }
        }
        return this.refs.length;
    }
}
