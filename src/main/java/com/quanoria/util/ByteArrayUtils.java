/*
 * Static byte helpers: copying and joining arrays, searching a range for a byte or a byte pattern,
 * splitting a buffer into text lines, zeroing, writing ByteArray views into a buffer, and hex
 * conversion both ways. A ByteArray is read as a view through its array, offset and length fields,
 * and only its window is touched. Line splitting reports each line to a callback that can stop the
 * scan. Hex output comes from a precomputed table of two-digit uppercase values.
 */
package com.quanoria.util;

import com.quanoria.io.ByteArray;

public final class ByteArrayUtils
{
    public static final byte[] ZERO = new byte[0];

    public static byte[] copy(final byte[] array)
    {
        final byte[] copy = new byte[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }

    public static byte[] copy(final ByteArray array)
    {
        // Only the view's window is copied, so the result length is the view's length, not the
        // backing array's.
        final byte[] copy = new byte[array.length];
        System.arraycopy(array.array, array.offset, copy, 0, array.length);
        return copy;
    }

    public static int indexOf(final int ch, final byte[] array, int fromIndex, final int toIndex)
    {
        // A fromIndex past the end returns -1 at once and a negative one starts at 0; toIndex is
        // not clamped and must not exceed array.length.
        if (fromIndex >= array.length)
        {
            return -1;
        }
        if (fromIndex < 0)
        {
            fromIndex = 0;
        }
        // ch is narrowed to a byte, so 255 and -1 both match byte 0xFF.
        final byte b = (byte)ch;
        for (int i = fromIndex; i < toIndex; i++)
        {
            if (b == array[i])
            {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(final byte s[], final byte[] array, int fromIndex, final int toIndex)
    {
        if (fromIndex >= array.length)
        {
            return -1;
        }

        if (fromIndex < 0)
        {
            fromIndex = 0;
        }

        // s must hold at least one byte; its first byte is the quick check before the rest is
        // compared.
        final byte b = s[0];
        // The last start leaves room for the whole pattern before toIndex: with a 3-byte s and
        // toIndex 10, n is 8, so the last start is 7 and a match covers 7 to 9.
        final int n = Math.min(array.length, toIndex - s.length + 1);

        for (int i = fromIndex; i < n; i++)
        {
            if (b == array[i])
            {
                boolean eq = true;
                for (int j = 1; j < s.length; j++)
                {
                    if (s[j] != array[i + j])
                    {
                        eq = false;
                        break;
                    }
                }

                if (eq)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    public static byte[] join(final byte[] array1, final byte[] array2)
    {
        // The new array holds array1 followed by array2.
        final byte[] array = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, array, 0, array1.length);
        System.arraycopy(array2, 0, array, array1.length, array2.length);
        return array;
    }

    public static byte[] join(final byte[] array1, final byte[] array2, final byte[] array3)
    {
        final byte[] array = new byte[array1.length + array2.length + array3.length];
        System.arraycopy(array1, 0, array, 0, array1.length);
        System.arraycopy(array2, 0, array, array1.length, array2.length);
        System.arraycopy(array3, 0, array, array1.length + array2.length, array3.length);
        return array;
    }

    public static int lastIndexOf(final int ch, final byte[] array, final int fromIndex,
        final int toIndex)
    {
        // Scans backward from toIndex - 1 to fromIndex against the unsigned byte value, so ch must
        // be 0 to 255: 255 matches 0xFF but -1 never matches.
        for (int i = toIndex - 1; i >= fromIndex; i--)
        {
            if (ch == (array[i] & 0xff))
            {
                return i;
            }
        }
        return -1;
    }

    public static final int LineFeed      = '\n';

    public static final int CarriageReturn = '\r';

    /**
     * Callback for readTextLines, called once per line with the line's bytes, not including its
     * terminator.
     */
    public interface ITextLineProcessor
    {
        /**
         * Process a text line.
         * 
         * @param array
         *            byte array
         * @param offset
         *            line bytes offset
         * @param length
         *            line bytes count
         * @return <code>true</code> to process next line, <code>false</code> to
         *         cancel the processing
         */
        boolean onTextLine(byte[] array, int offset, int length);
    }

    public static int readTextLines(final ByteArray content, final ByteArrayUtils.ITextLineProcessor processor)
    {
        return readTextLines(content.array, content.offset, content.length, processor);
    }

    public static int readTextLines(final byte[] buf, final ByteArrayUtils.ITextLineProcessor processor)
    {
        return readTextLines(buf, 0, buf.length, processor);
    }

    /**
     * Splits the window into lines ended by \n, \r, \r\n or \n\r, each pair counting as one
     * terminator. For "ab\r\ncd" the \r at 2 is paired with the \n at 3, "ab" is reported as (0,2)
     * and start moves to 4; "cd" has no terminator and is reported after the loop as (4,2), and 6
     * is returned. A false from the callback returns the index just past that line's terminator
     * instead.
     */
    public static int readTextLines(final byte[] buf, final int offset, final int length,
        final ByteArrayUtils.ITextLineProcessor processor)
    {
        final int cend = offset + length;
        int start = offset;
        for (int ndx = start - 1; ++ndx < cend;)
        {
            // end is the last byte before the terminator; back-to-back terminators such as "\n\n"
            // give an empty line of length 0.
            int end = ndx - 1;

            switch (buf[ndx] & 0xff)
            {
            case LineFeed:
                if (ndx < cend - 1 && (buf[ndx + 1] & 0xff) == CarriageReturn)
                {
                    ndx++;
                }
                break;

            case CarriageReturn:
                if (ndx < cend - 1 && (buf[ndx + 1] & 0xff) == LineFeed)
                {
                    ndx++;
                }
                break;

            default:
                continue;
            }

            if (!processor.onTextLine(buf, start, end + 1 - start))
            {
                return ndx + 1;
            }

            start = ndx + 1;
        }

        // Trailing text with no terminator is still reported, and the callback's answer is
        // ignored.
        if (start < cend)
        {
            processor.onTextLine(buf, start, cend - start);
        }

        return cend;
    }

    /**
     * Get length of accumulated array chain.
     * 
     * @param chain byte arrays
     * @return chain length
     */
    public static long size(final ByteArray[] chain)
    {
        long size = 0L;
        for (final ByteArray array : chain)
        {
            // Summing into a long counts chains whose total exceeds the int range.
            size += (long)array.length;
        }
        return size;
    }

    public static boolean startsWith(final byte[] buf, final int offset, final byte[][] prefix)
    {
        // True when any prefix matches at offset; a prefix longer than the remaining bytes is
        // skipped, and an empty prefix always matches.
        final int remaining = buf.length - offset;
        for (final byte[] p : prefix)
        {
            if (p.length <= remaining)
            {
                boolean equal = true;
                for (int i = 0; i < p.length; i++)
                {
                    if (p[i] != buf[offset + i])
                    {
                        equal = false;
                        break;
                    }
                }
                if (equal)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static int write(final byte[] buf, final int offset, final ByteArray array)
    {
        // Returns the bytes copied so callers can advance their offset; buf must have room for
        // them.
        if (array.length == 0)
        {
            return 0;
        }
        System.arraycopy(array.array, array.offset, buf, offset, array.length);
        return array.length;
    }

    public static int write(final byte[] buf, final int offset, final byte[] array)
    {
        if (array.length == 0)
        {
            return 0;
        }
        System.arraycopy(array, 0, buf, offset, array.length);
        return array.length;
    }

    public static int write(final byte[] buf, final int offset, final ByteArray[] arrays)
    {
        int written = 0;
        for (final ByteArray array : arrays)
        {
            // Each view is written right after the previous one, and the total is returned.
            written += write(buf, offset + written, array);
        }
        return written;
    }

    public static byte[] zero(final byte[] array)
    {
        // Clears in chunks from the 256-byte zero block: a 600-byte array gets 256, 256, then 88
        // bytes.
        for (int len = 0, xlen; len < array.length; len += xlen)
        {
            xlen = Math.min(array.length - len, ByteArrayUtils.ZERO_256.length);
            System.arraycopy(ByteArrayUtils.ZERO_256, 0, array, len, xlen);
        }
        return array;
    }

    private static final byte[] ZERO_256 = new byte[256];

    public static byte[][] zero(final byte[][] arrays)
    {
        for (int i = 0; i < arrays.length; i++)
        {
            ByteArrayUtils.zero(arrays[i]);
        }
        return arrays;
    }

    public static byte[] toByteArray(final String hex)
    {
        // Two hex digits per byte, with an odd trailing character ignored: "0A1B" gives {0x0A,
        // 0x1B}; a non-hex pair makes Integer.parseInt throw NumberFormatException.
        final byte[] array = new byte[hex.length() >> 1];

        for (int i = 0; i < array.length; i++)
        {
            array[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        return array;
    }

    public static String toHexString(final byte[] array, final String separator)
    {
        // Each byte gets a "0x" prefix: {1, 0xAB} with separator ", " gives "0x01, 0xAB"; null
        // gives an empty string.
        return array == null
            ? ""
            : ByteArrayUtils.toHexString(new ByteArray(array), "0x", separator);
    }

    public static String toHexString(final ByteArray array)
    {
        if (array == null)
        {
            return "";
        }

        final StringBuilder buf = new StringBuilder(2 * array.length + 2);
        for (int i = array.offset, n = array.offset + array.length; i < n; i++)
        {
            // No separators: {1, 0xAB} gives "01AB".
            buf.append(ByteArrayUtils.BYTE_HEXSTRING[array.array[i] & 0xff]);
        }
        return buf.toString();
    }

    public static String toHexString(final ByteArray array, final String bytePrefix,
        final String byteSeparator)
    {
        if (array == null)
        {
            return "";
        }

        final StringBuilder buf = new StringBuilder(array.length
            * (3 + bytePrefix.length() + byteSeparator.length()));
        for (int i = array.offset, n = array.offset + array.length; i < n; i++)
        {
            buf.append(bytePrefix);
            buf.append(ByteArrayUtils.BYTE_HEXSTRING[array.array[i] & 0xff]);
            // The separator goes only between bytes, never after the last one.
            if (i < n - 1)
            {
                buf.append(byteSeparator);
            }
        }
        return buf.toString();
    }

    public static String toHexString(final ByteArray array, final String separator, final int row)
    {
        if (array == null)
        {
            return "";
        }

        final StringBuilder buf = new StringBuilder(array.length * (5 + separator.length()));
        for (int i = 0, n = array.length; i < n; i++)
        {
            buf.append("(byte) 0x");
            buf.append(ByteArrayUtils.BYTE_HEXSTRING[array.array[array.offset + i] & 0xff]);
            if (i < n - 1)
            {
                buf.append(separator);
                buf.append(" ");
                // After every row-th byte a line break follows the separator and space: three
                // bytes with separator "," and row 2 give "(byte) 0x01, (byte) 0x02, \r\n(byte)
                // 0x03"; row is used as a modulus once there are two bytes, so it must then be
                // nonzero.
                if (i % row == row - 1)
                {
                    buf.append("\r\n");
                }
            }
        }

        return buf.toString();
    }

    /**
     * Static fields initialize in textual order, and the methods that use this table run only
     * after class initialization.
     */
    private static final String[] BYTE_HEXSTRING = ByteArrayUtils.createByteHexString();

    private static final String[] createByteHexString()
    {
        final String[] array = new String[256];
        for (int i = 0; i < array.length; i++)
        {
            // Values below 16 get a leading zero: 10 becomes "0A", 171 becomes "AB".
            array[i] = (i < 16 ? "0" : "") + Integer.toHexString(i).toUpperCase();
        }
        return array;
    }

    private ByteArrayUtils()
    {
    }
}
