package com.quanoria.codec.core;

/**
 * 双向bit读取器
 * 
 */
public interface IBitReaderX extends IBitReader {
    
    /**
     * Rewind <code>n</code> bits to read position in bit stream.
     * @param n number of bits to rewind to the bit stream
     */
    void rewindBits(int n);

}
