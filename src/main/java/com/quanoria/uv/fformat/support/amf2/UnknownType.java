/*
 * Holds an unrecognised AMF type marker, so decoding returns a value instead of throwing.
 */
package com.quanoria.uv.fformat.support.amf2;

public final class UnknownType {

    /**
     * The raw marker code, which is -1 when the stream had ended.
     */
    public final int type;

    public UnknownType(final int type) {
        this.type = type;
    }

    /*
     * Object
     */

    @Override
    public String toString() {
        return "UnknownType [" + type + "]";
    }
}
