/*
 * Keeps the original bit string next to the length and value parsed from it.
 */
package com.quanoria.codec.core;

/**
 * 一个0-1字符串， 如01011010
 * 
 */
public class VlcX extends Vlc {

    public final String code;

    public VlcX() {
        this.code = "";
    }

    public VlcX(final String code) {
        super(code.length(), getValue(code));
        this.code = code;
    }

}
