package com.quanoria.crypto;

import com.quanoria.io.ByteArray;

/**
 *  Base64 codec implementation.
 */
public final class Base64
{

    /**
     *  Standard Base64 alphabet.
     */
    public static final byte[] STANDARD_ALPHABET = new byte[] {
        (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
        (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',
        (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
        (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
        (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
        (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
        (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
        (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+', (byte) '/',
    };

    /**
     *  URL-safe Base64 alphabet.
     */
    public static final byte[] URL_SAFE_ALPHABET = new byte[] {
        (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
        (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',
        (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
        (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
        (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
        (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
        (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
        (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '-', (byte) '_',
    };

    /**
     *  Standard Base64 decoder alphabeth.
     */
    public static final byte[] DECODER_STANDARD_ALPHABETH = createDecodingAlphabet(STANDARD_ALPHABET);

    /**
     *  URL safe Base64 decoder alphabeth.
     */
    public static final byte[] DECODER_URL_SAFE_ALPHABET  = createDecodingAlphabet(URL_SAFE_ALPHABET);


    /**
     *  Base64 encodes byte array.
     *
     *  @param content  the content.
     *
     *  @return         the Base64 string.
     */
    public static String encode(byte[] content)
    {
        return encode(new ByteArray(content));
    }

    /**
     *  Base64 encodes byte array.
     *
     *  @param content  the content.
     *
     *  @return         the Base64 string.
     */
    public static String encode(ByteArray content)
    {
        // Four characters per started 3-byte group, padding included. Example: 5 bytes give 4 * 1
        // + 4 = 8 characters.
        final byte[] buf = new byte[content.length % 3 == 0 ? 4 * (content.length / 3) : 4 * (content.length / 3) + 4];
        encode(content.array, content.offset, content.length, buf, 0);
        return new String(buf);
    }

    /**
     *  Base64 encodes string.
     *
     *  @param content  the content.
     *
     *  @return         the Base64 string.
     */
    public static String encode(String content)
    {
        // String.getBytes() uses the platform default charset, so non-ASCII text can encode
        // differently between platforms.
        return encode(content.getBytes());
    }

    /**
     *  Base64 encodes byte array.
     *
     *  @param src  the content to encode.
     *  @param off  the offset.
     *  @param len  the length.
     *  @param buf  the target buffer.
     *  @param boff the buffer offset.
     *
     *  @return the number of encoded bytes.
     */
    public static int encode(byte[] src, int off, int len, byte[] buf, int boff)
    {
        int wbytes = 0;

        // The last group may hold 1 or 2 bytes; encode3 pads it to 4 characters.
        for (int r; len > 0; len -= r)
        {
            r = Math.min(3, len);
            int w = encode3(src, off, r, buf, boff);

            wbytes += w;
            boff += w;
            off += r;
        }

        return wbytes;
    }

    /**
     *  Base64 encodes 3 bytes of data.
     *
     *  @param src  the content to encode.
     *  @param off  the offset.
     *  @param len  the length.
     *  @param buf  the target buffer.
     *  @param boff the buffer offset.
     *
     *  @return the number of encoded bytes.
     */
    public static int encode3(byte[] src, int off, int len, byte[] buf, int boff)
    {
        return encode3(src, off, len, buf, boff, STANDARD_ALPHABET, (byte) '=');
    }

    /**
     *  Base64 encodes 3 bytes of data.
     *
     *  @param src      the content to encode.
     *  @param off      the offset.
     *  @param len      the length.
     *  @param buf      the target buffer.
     *  @param boff     the buffer offset.
     *  @param alphabet the alphabet.
     *  @param pad      the pad character.
     *
     *  @return the number of encoded bytes.
     */
    public static int encode3(byte[] src, int off, int len, byte[] buf, int boff, byte[] alphabet, byte pad)
    {
        switch (len)
        {
        case 1:
            // Example: byte 0xFF gives sp0 = 0xFF0000, indices 63 and 48, so the output is "/w==".
            int sp0 = (src[off + 0] & 0xff) << 16;
            buf[boff + 0] = alphabet[sp0 >>> 18 & 0x3f];
            buf[boff + 1] = alphabet[sp0 >>> 12 & 0x3f];

            // A pad of 0 turns padding off; the return value is always the number of characters
            // actually written.
            if (pad == 0)
            {
                return 2;
            }

            buf[boff + 2] = pad;
            buf[boff + 3] = pad;

            break;

        case 2:
            int sp1 = ((src[off + 0] & 0xff) << 16) + ((src[off + 1] & 0xff) << 8);
            buf[boff + 0] = alphabet[sp1 >>> 18 & 0x3f];
            buf[boff + 1] = alphabet[sp1 >>> 12 & 0x3f];
            buf[boff + 2] = alphabet[sp1 >>> 6 & 0x3f];

            if (pad == 0)
            {
                return 3;
            }

            buf[boff + 3] = pad;

            break;

        case 3:
            int sp2 = ((src[off + 0] & 0xff) << 16) + ((src[off + 1] & 0xff) << 8)
                      + ((src[off + 2] & 0xff) << 0);

            buf[boff + 0] = alphabet[sp2 >>> 18 & 0x3f];
            buf[boff + 1] = alphabet[sp2 >>> 12 & 0x3f];
            buf[boff + 2] = alphabet[sp2 >>> 6 & 0x3f];
            buf[boff + 3] = alphabet[sp2 >>> 0 & 0x3f];
            break;

        // A len of 0 or more than 3 writes nothing.
        default:
            return 0;
        }

        return 4;
    }

    /**
     *  Base64 decodes string.
     *
     *  @param content  the Base64 content.
     *
     *  @return         the decoded bytes.
     */
    public static byte[] decode(String content)
    {
        final byte[] cbuf = content.getBytes();
        final int clen = content.length();
        // Output size is 3 bytes per 4 characters less one per trailing '='. Example: "QQ==" gives
        // 4 * 3 / 4 - 2 = 1. Non-empty content needs at least 2 characters.
        final byte[] buf = new byte[clen * 3 / 4 + (clen == 0 ? 0 : cbuf[clen - 2] == '=' ? -2 :
                                                    cbuf[clen - 1] == '=' ? -1 : 0)];

        decode(cbuf, 0, clen, buf, 0, DECODER_STANDARD_ALPHABETH);
        return buf;
    }

    /**
     *  Base64 decodes byte array.
     *
     *  @param src      the content to decode.
     *  @param off      the offset.
     *  @param len      the length.
     *  @param buf      the target buffer.
     *  @param boff     the buffer offset.
     *  @param alphabet the decoding alphabet.
     *
     *  @return the number of decoded bytes.
     */
    public static int decode(byte[] src, int off, int len, byte[] buf, int boff, byte[] alphabet)
    {
        int wbytes = 0;

        // Input is consumed four characters at a time, so len is expected to be a multiple of 4.
        for (; len > 0; len -= 0x0004)
        {
            int w = decode4(src, off, buf, boff, alphabet, (byte) '=');

            wbytes += w;
            boff += w;
            off += 0x0004;
        }

        return wbytes;
    }

    /**
     *  Base64 decodes 4 bytes of data.
     *
     *  @param src      the content to decode.
     *  @param off      the offset.
     *  @param buf      the target buffer.
     *  @param boff     the buffer offset.
     *  @param alphabet the decoding alphabet.
     *  @param pad      the pad character.
     *
     *  @return the number of decoded bytes.
     */
    public static int decode4(byte[] src, int off, byte[] buf, int boff, byte[] alphabet, byte pad)
    {
        // Position 2 is checked before position 3: "xx==" decodes to one byte and "xxx=" to two.
        if (src[off + 2] == pad)
        {
            int shuffle = 0x000000 + ((alphabet[src[off + 0]] & 0xff) << 18) + ((alphabet[src[off + 1]] & 0xff) << 12);
            buf[boff + 0] = (byte) (shuffle >>> 16 & 0xff);
            return 1;
        }

        if (src[off + 3] == pad)
        {
            int shuffle = 0x000000 + ((alphabet[src[off + 0]] & 0xff) << 18) + ((alphabet[src[off + 1]] & 0xff) << 12)
                          + ((alphabet[src[off + 2]] & 0xff) << 6);

            buf[boff + 0] = (byte) (shuffle >>> 16 & 0xff);
            buf[boff + 1] = (byte) (shuffle >>> 8 & 0xff);
            return 2;
        }

        int shuffle = 0x000000 + ((alphabet[src[off + 0]] & 0xff) << 18) + ((alphabet[src[off + 1]] & 0xff) << 12)
                      + ((alphabet[src[off + 2]] & 0xff) << 6) + ((alphabet[src[off + 3]] & 0xff) << 0);

        buf[boff + 0] = (byte) (shuffle >>> 16 & 0xff);
        buf[boff + 1] = (byte) (shuffle >>> 8 & 0xff);
        buf[boff + 2] = (byte) (shuffle & 0xff);
        return 3;
    }

    /**
     *  Creates decoding alphabet from specified encoding alphabet.
     *
     *  @param ealphabet the encoding alphabet.
     *
     *  @return the decoding alphabet.
     */
    public static byte[] createDecodingAlphabet(byte[] ealphabet)
    {
        // A 256-entry table indexed by character code. Characters outside the alphabet, padding
        // included, map to 0, the same value as 'A'.
        byte[] dalphabet = new byte[256];
        for (int i = 0x0000; i < ealphabet.length; i++)
        {
            // Alphabet characters are ASCII, so they index the table as non-negative values.
            dalphabet[ealphabet[i]] = (byte) i;
        }

        return dalphabet;
    }

    private Base64()
    {
        /* empty */
    }

}
