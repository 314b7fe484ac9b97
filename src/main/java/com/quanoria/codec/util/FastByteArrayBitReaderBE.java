package com.quanoria.codec.util;

import com.quanoria.codec.core.IBitReaderX;
import com.quanoria.io.ByteArray;

/**
 *  Fast big-endian 8-bit byte array bit reader.
 */
public final class FastByteArrayBitReaderBE implements IBitReaderX
{

    private final byte[] buf;
    private final int    offset;
    private final int    length;

    /**
     * boffset is the absolute index of the current byte, bit counts its bits already consumed
     * (0..7, most significant first), and v caches buf[boffset].
     */
    private int          boffset;
    private byte         bit;
    private byte         v;


    /**
     *  Constructor.
     *
     *  @param buf  the buffer.
     */
    public FastByteArrayBitReaderBE(byte[] buf)
    {
        this(buf, 0, buf.length);
    }

    /**
     *  Constructor.
     *
     *  @param buf      the buffer.
     *  @param offset   the offset.
     *  @param length   the length.
     */
    public FastByteArrayBitReaderBE(byte[] buf, int offset, int length)
    {
        this.buf = buf;
        this.offset = offset;
        // The window is clipped to the array. buf[offset] is read eagerly, so offset must point
        // inside buf.
        this.length = Math.min(length, buf.length - offset);

        this.boffset = this.offset;
        this.bit = 0;
        this.v = this.buf[this.boffset];
    }

    /**
     *  Constructor.
     *
     *  @param ba   the byte array.
     */
    public FastByteArrayBitReaderBE(ByteArray ba)
    {
        this(ba.array, ba.offset, ba.length);
    }

    /**
     *  Gets the number of available bits.
     *
     *  @return the number of available bits.
     */
    @Override
    public int getAvailableBits()
    {
        // Example: length 4 with one byte and 3 bits consumed gives (4 - 1) * 8 - 3 = 21.
        return ((length + offset - boffset) << 3) - bit;
    }

    /**
     *  Is the bit stream currently byte aligned.
     *
     *  @return true if the bit stream is byte aligned and false otherwise.
     */
    @Override
    public boolean isByteAligned()
    {
        return (bit == 0);
    }

    /**
     *  Returns the next bit in the bit stream without advancing the read position.
     *
     *  @return the next bit.
     */
    @Override
    public int showBit()
    {
        return ((v >> (7 - bit)) & 0x01);
    }

    /**
     *  Returns the next N bits in the bit stream without advancing the read position.
     *
     *  @param n the number of bits to read.
     *
     *  @return the next n bits.
     */
    @Override
    public int showBits(int n)
    {
        // Works on local copies and reads buf directly, so the read position is unchanged.
        int bit = this.bit;
        int offset = this.boffset;
        int bits = 0;
        int b;

        while (n > 8)
        {
            if (bit == 0)
            {
                b = buf[offset];
            }
            else
            {
                // Unaligned byte: the low 8 - bit bits of this byte, then the high bit bits of the
                // next. For bit 3 that is 5 bits plus 3 bits.
                b = ((buf[offset] & ((1 << (8 - bit)) - 1)) << bit)
                    + ((buf[offset + 1] >> (8 - bit)) & ((1 << bit) - 1));
            }

            bits = (bits << 8) + (b & 0xff);
            n -= 8;
            offset++;
        }

        bits <<= n;

        // diff > 0: the tail lies inside the current byte; diff == 0: it ends exactly on the byte
        // edge; diff < 0: it spills -diff bits into the next byte.
        int diff = 8 - (bit + n);

        if (diff == 0)
        {
            b = ((int) (buf[offset]) & ((1 << n) - 1));
            bits += b;
        }
        else if (diff > 0)
        {
            b = ((int) (buf[offset]) >> diff) & ((1 << n) - 1);
            bits += b;
        }
        else
        {
            b = ((buf[offset] & ((1 << (8 - bit)) - 1)) << (-diff))
                + ((int) (buf[offset + 1]) >> (8 + diff) & ((1 << (-diff)) - 1));

            bits += b;
        }

        return bits;
    }

    /**
     *  Performs byte alignment.
     */
    @Override
    public void doByteAlignment()
    {
        if (bit == 0)
        {
            return;
        }

        bit = 0;

        // The bound check lets alignment on the last byte leave v unchanged instead of indexing
        // past the array.
        if (++boffset < buf.length)
        {
            v = buf[boffset];
        }
    }

    /**
     *  Reads a bit from the bit stream.
     *
     *  @return the bit.
     */
    @Override
    public int readBit()
    {
        int b = ((v >> (7 - bit)) & 0x01);

        if (++bit > 7)
        {
            bit = 0;
            // Crossing a byte edge loads the next byte at once, unless the array end is reached.
            if (++boffset < buf.length)
            {
                v = buf[boffset];
            }
        }

        return b;
    }

    /**
     *  Reads n bits from the bit stream.
     *
     *  @param n the number of bits to read.
     *
     *  @return the n bits.
     */
    @Override
    public int readBits(int n)
    {
        int bits = 0;

        while (n > 8)
        {
            bits <<= 8;
            n -= 8;

            if (bit == 0)
            {
                bits += (v & 0xff);
                v = buf[++boffset];
            }
            else
            {
                bits += (v & ((1 << (8 - bit)) - 1)) << bit;
                v = buf[++boffset];
                bits += ((v >> (8 - bit)) & ((1 << bit) - 1));
            }
        }

        bits <<= n;

        int diff = 8 - (bit + n);

        if (diff == 0)
        {
            bits += (v & ((1 << n) - 1));
            bit = 0;
            if (++boffset < buf.length)
            {
                v = buf[boffset];
            }
        }
        else if (diff >= 0)
        {
            bits += ((v >> diff) & ((1 << n) - 1));
            bit += n;
        }
        else
        {
            bits += (v & ((1 << (8 - bit)) - 1)) << (-diff);
            // The tail crossed into the next byte. Example: bit 5, n 6 gives diff -3, taking 3
            // bits from each byte, and bit becomes 11 & 7 = 3.
            bit = (byte) ((bit + n) & 0x07);
            v = buf[++boffset];
            bits += (v >> (8 + diff) & ((1 << (-diff)) - 1));
        }

        return bits;
    }

    /**
     *  Reads the next byte from the bit stream.
     *
     *  @return the byte.
     */
    @Override
    public int readByte()
    {
        if (bit == 0)
        {
            int vv = v & 0xff;

            if (++boffset < buf.length)
            {
                v = buf[boffset];
            }
            return vv;
        }

        // Example for bit 2: the low 6 bits of this byte shifted up 2, plus the top 2 bits of the
        // next byte.
        int b = (v & ((1 << (8 - bit)) - 1)) << bit;

        v = buf[++boffset];
        b += ((v & 0xff) >> (8 - bit) & 0xff);
        return (b & 0xff);
    }

    /**
     *  Skips n bits in the bit stream.
     *
     *  @param n the number of bits to skip.
     */
    @Override
    public void skipBits(int n)
    {
        // Example: bit 6, n 11 gives bit 6 + 3 = 9, which carries to bit 1, and boffset advances
        // by 1 + 1 = 2.
        bit += (n & 0x07);
        boffset += (n >> 3);

        if (bit > 7)
        {
            bit -= 8;
            boffset++;
        }

        if (boffset < buf.length)
        {
            v = buf[boffset];
        }
    }

    /**
     *  Moves the read position back by n bits.
     *
     *  @param n the number of bits to rewind.
     */
    @Override
    public void rewindBits(int n)
    {
        // Mirror of skipBits; bit may go negative briefly and borrows a byte.
        bit -= (n & 0x07);
        boffset -= (n >> 3);

        if (bit < 0)
        {
            bit += 8;
            boffset--;
        }

        v = buf[boffset];
    }

}
