package com.quanoria.codec.core;

/**
 * bit读取器
 * 
 */
public interface IBitReader {

    /**
     * @return number of available bits in bit stream
     */
    int getAvailableBits();

    /**
     * Indicates, that reader is byte aligned or not.
     * @return true if reader is byte aligned
     */
    boolean isByteAligned();

    /**
     * Show next bit in bit stream without advance read position.
     * @return next bit in bit stream
     */
    int showBit();

    /**
     * Show next <code>n</code> bits in bit stream without advance read
     * position.
     * @param n number of bits to read
     * @return bits in bit stream
     */
    int showBits(int n);

    /**
     * Skip to next byte in bit stream if and only if read position in bit stream
     * is not byte aligned, otherwise NOP.
     */
    void doByteAlignment();

    /**
     * Returns next bit in bit stream.
     * @return next bit in bit stream
     */
    int readBit();

    /**
     * Returns next <code>n</code> bits from bit stream.
     * @param n number of bits to read
     * @return bits from bit stream
     */
    int readBits(int n);

    /**
     * Returns next byte (8 bits) from bit stream.
     * @return next byte in bit stream
     */
    int readByte();

    /**
     * Skip next <code>n</code> bits in bit stream.
     * @param n number of bits to skip
     */
    void skipBits(int n);

}
