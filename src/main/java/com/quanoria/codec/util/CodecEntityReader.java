package com.quanoria.codec.util;

import com.quanoria.codec.core.IBitReader;

import java.io.ByteArrayOutputStream;

/**
 *  Syntax entities reading utility.
 */
public final class CodecEntityReader
{

    /**
     *  Empty byte array.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     *  Returns true if the next bits in the buffer represent the given start code.
     *
     *  @param br       the bit reader.
     *  @param scode    the start code.
     *  @param scodeN   the length of the start code.
     *
     *  @return         the result.
     */
    public static boolean findNextStartCode(IBitReader br, int scode, int scodeN)
    {
        // Start codes are matched only on byte boundaries, so any partial byte is dropped first.
        if (!br.isByteAligned())
        {
            br.doByteAlignment();
        }

        int availableBits = br.getAvailableBits();

        if (availableBits < scodeN)
        {
            return false;
        }

        // Scans one byte at a time. On a match the start code is consumed and the reader sits just
        // after it; otherwise the scanned bytes stay consumed.
        while (true)
        {
            // locate the start
            if (br.showBits(scodeN) == scode)
            {
                br.skipBits(scodeN);
                return true;
            }
            // skip the next byte
            br.skipBits(8);
            // ensure a sufficient amount of bits left
            if ((availableBits -= 8) < scodeN)
            {
                // Fewer bits remain than a start code needs, so no match is possible.
                return false;
            }
        }
    }

    /**
     *  Gets the next NAL unit.
     *
     *  @param br   the bit reader.
     *  @param scode   the start code.
     *  @param scodeN  the length of the start code.
     *  @param buf  the buffer.
     *  @param off  the offset.
     *
     *  @return     the number of read bytes.
     */
    public static int getNextNalUnit(IBitReader br, int scode, int scodeN, byte[] buf, int off)
    {
        if (!br.isByteAligned())
        {
            br.doByteAlignment();
        }

        int availableBits = br.getAvailableBits();

        if (availableBits < scodeN)
        {
            return 0;
        }

        // A run of scodeN - 1 zero bits is taken as a start code, and all scodeN bits are skipped.
        if (br.showBits(scodeN - 1) == 0)
        {
            br.skipBits(scodeN);
            availableBits -= scodeN;
        }

        int len = 0;

        // Copies bytes until the buffer is full, the data ends or the next scodeN - 1 bits are all
        // zero, which leaves the following start code unread. The result may be 0.
        while (off + len < buf.length && availableBits >= 8
               && (availableBits < scodeN || br.showBits(scodeN - 1) != 0))
        {
            buf[off + len++] = (byte) br.readByte();
            availableBits -= 8;
        }

        return len;
    }

    /**
     *  Helper method.
     *
     *  @param br   the bit reader.
     *
     *  @return     the read bytes.
     */
    public static byte[] readExtraInformation(IBitReader br)
    {
        ByteArrayOutputStream baos = null;

        // Each extra byte is preceded by a 1 flag bit; the terminating 0 bit is consumed. The
        // buffer is created lazily, so no data returns the shared EMPTY_BYTE_ARRAY.
        while (br.readBit() == 1)
        {
            if (baos == null)
            {
                baos = new ByteArrayOutputStream(2048);
            }

            baos.write(br.readByte());
        }

        return (baos == null) ? EMPTY_BYTE_ARRAY : baos.toByteArray();
    }

    /**
     *  Helper method.
     *
     *  @param br       the bit reader.
     *  @param scode    the start code.
     *  @param scodeN   the length of the start code.
     *
     *  @return         the read bytes.
     */
    public static byte[] readUserData(IBitReader br, int scode, int scodeN)
    {
        // Collects bytes up to the next start code, which stays unread; an immediate start code
        // gives EMPTY_BYTE_ARRAY.
        ByteArrayOutputStream baos = null;
        int availableBits = br.getAvailableBits();

        while (true)
        {
            // locate the start
            if (br.showBits(scodeN) == scode)
            {
                break;
            }

            if (baos == null)
            {
                baos = new ByteArrayOutputStream(2048);
            }

            baos.write(br.readByte());

            if ((availableBits -= 8) < scodeN)
            {
                // Too few bits remain for a start code, so the remaining whole bytes are drained
                // into the result.
                while (availableBits > 0)
                {
                    baos.write(br.readByte());
                    availableBits -= 8;
                }

                break;
            }
        }

        return (baos == null) ? EMPTY_BYTE_ARRAY : baos.toByteArray();
    }

    private CodecEntityReader() { /* empty */ }

}
