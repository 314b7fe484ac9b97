package com.quanoria.uv.fformat.support.amf2;

/**
 * The AMF "undefined" value (AMF0 marker 6, AMF3 marker 0).
 */
public final class AmfUndefined {

    public static final AmfUndefined INSTANCE = new AmfUndefined();

    private AmfUndefined() {}
}
