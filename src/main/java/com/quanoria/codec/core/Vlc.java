/*
 * Holds a variable-length code as a bit count and an integer value, and converts between that pair
 * and a string of 0 and 1 characters, most significant bit first.
 */
package com.quanoria.codec.core;

/**
 * 变长码
 * 
 */
public class Vlc {

    /**
     * 获得变长码
     * @param length 长度
     * @param value 值
     * @return 返回一个字符串, 由0-1组成
     */
    public static String getCode(final int length, final int value) {
        final byte[] bits = new byte[length];
        for (int i = 0; i < length; i++) {
            // Writes bit i at position length-i-1, so getCode(3, 5) gives "101".
            bits[length - i - 1] = (byte) ((value & 1 << i) == 0 ? '0' : '1');
        }
        return new String(bits);
    }

    /**
     * 获取变长码对应值
     */
    public static int getValue(final String code) {
        if (code == null || code.length() == 0) {
            return -1;
        }

        int value = 0;
        for (int i = 0, n = code.length(); i < n; i++) {
            value <<= 1;
            // Any character other than '0' counts as 1. "101" gives 5, and a null or empty code
            // gives -1.
            value += (code.charAt(i) == '0' ? 0 : 1);
        }
        return value;
    }

    /**
     * 比特数目
     */
    public final byte length;

    /**
     * 码值
     */
    public final int  value;

    public Vlc() {
        this.value = 0;
        this.length = 0;
    }

    public Vlc(final String bitstring) {
        this.value = getValue(bitstring);
        this.length = (byte) bitstring.length();
    }

    public Vlc(final int length, final int value) {
        this.value = value;
        this.length = (byte) length;
    }

}
