package com.quanoria.uv.fformat;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.quanoria.io.IOUtils;
import com.quanoria.uv.fformat.support.amf2.AmfStreamReader;
import com.quanoria.uv.fformat.support.impl.TableRegistry;
import com.quanoria.uv.fformat.support.io.DataReader;

/**
 * Reads and writes the FLV container: the file header and the tags
 * ({@code type(1) size(3) timestamp(3) timestampExt(1) streamId(3) data[size] previousTagSize(4)}).
 */
public final class Flv {

    private static final int HEADER_SIZE     = 9;
    private static final int TAG_HEADER_SIZE = 11;

    /**
     * Reads the file header and PreviousTagSize0, leaving the stream at the first tag.
     *
     * @throws IOException if the stream does not start with the FLV signature
     */
    public static Flv.Header readHeader(final InputStream in) throws IOException {
        final byte[] header = DataReader.readFully(in, new byte[HEADER_SIZE]);
        if ((header[0] != 'F') || (header[1] != 'L') || (header[2] != 'V'))
            throw new IOException("Not an FLV file");

        final int flags  = header[4];
        final int offset = IOUtils.readIntBE(header, 5);
        if (offset < HEADER_SIZE)
            throw new IOException("Invalid FLV header size: " + offset);
        DataReader.readFully(in, new byte[offset - HEADER_SIZE + 4]); // rest of the header + PreviousTagSize0

        return new Flv.Header((flags & 0x04) != 0, (flags & 0x01) != 0);
    }

    /**
     * Reads one tag and hands its body to the processor.
     *
     * @return false at the end of the stream, true after a tag
     * @throws EOFException if the tag is cut short
     */
    public static boolean readTag(final InputStream in, final Flv.ITagProcessor tp) throws IOException {
        final int type = in.read();
        if (type < 0)
            return false;

        final byte[] header    = DataReader.readFully(in, new byte[TAG_HEADER_SIZE - 1]);
        final int    length    = IOUtils.readMediumIntBE(header, 0);
        final int    timestamp = IOUtils.readMediumIntBE(header, 3) | ((header[6] & 0xFF) << 24);
        final byte[] data      = DataReader.readFully(in, new byte[length]);
        DataReader.readFully(in, new byte[4]); // PreviousTagSize

        // the processor reads from a copy of the body, so what it leaves unread is skipped
        tp.onTag(type, length, timestamp, new ByteArrayInputStream(data));
        return true;
    }

    /**
     * Writes the file header and PreviousTagSize0.
     */
    public static void writeHeader(final OutputStream out, final Flv.Header h) throws IOException {
        out.write('F');
        out.write('L');
        out.write('V');
        out.write(1); // version
        out.write((h.audio ? 0x04 : 0) | (h.video ? 0x01 : 0));
        IOUtils.writeIntBE(out, HEADER_SIZE);
        IOUtils.writeIntBE(out, 0); // PreviousTagSize0
    }

    public static void writeTagHeader(final OutputStream out, final int type, final int timestamp, final int length)
    throws IOException {
        out.write(type);
        IOUtils.writeMediumIntBE(out, length);
        IOUtils.writeMediumIntBE(out, timestamp & 0xFFFFFF);
        out.write((timestamp >>> 24) & 0xFF);
        IOUtils.writeMediumIntBE(out, 0); // stream id
    }

    public static void writeTagTrailer(final OutputStream out, final int length) throws IOException {
        IOUtils.writeIntBE(out, TAG_HEADER_SIZE + length); // PreviousTagSize
    }

    public static void writeTag(final OutputStream out, final int type, final int timestamp,
                                final byte[] data, final int offset, final int length) throws IOException {
        writeTagHeader(out, type, timestamp, length);
        out.write(data, offset, length);
        writeTagTrailer(out, length);
    }

    /**
     * Decodes the AMF0 values of a script data tag body, e.g. {@code ["onMetaData", {duration=...}]}.
     * Typed objects stay {@link com.quanoria.uv.fformat.support.amf2.ClassObject}s: no class named
     * in the file is instantiated.
     *
     * @param length size of the tag body in bytes
     */
    public static List<Object> readScriptData(final InputStream in, final int length) throws IOException {
        final ByteArrayInputStream data = new ByteArrayInputStream(DataReader.readFully(in, new byte[length]));
        final TableRegistry refs = new TableRegistry();

        final List<Object> result = new ArrayList<Object>();
        while (data.available() > 0)
            result.add(AmfStreamReader.read(data, refs, null));
        return result;
    }

    private Flv() {}

    /**
     * FLV file header: which streams the file announces (TypeFlags of the FLV header).
     *
     * @see Flv#readHeader(java.io.InputStream)
     * @see Flv#writeHeader(java.io.OutputStream, Flv.Header)
     */
    public static final class Header {

        public final boolean audio;
        public final boolean video;

        public Header(final boolean audio, final boolean video) {
            this.audio = audio;
            this.video = video;
        }
    }

    /**
     * Receives the tags of an FLV file, one call per tag.
     *
     * @see Flv#readTag(InputStream, Flv.ITagProcessor)
     */
    public interface ITagProcessor {

        /**
         * @param type      tag type (8 audio, 9 video, 18 script data)
         * @param length    size of the tag body in bytes
         * @param timestamp tag timestamp in milliseconds
         * @param in        the tag body; what the processor leaves unread is skipped
         */
        void onTag(int type, int length, int timestamp, InputStream in) throws IOException;
    }

    /**
     * Tag processor ignoring every tag; processors override {@link #onTag}.
     */
    public abstract static class TagProcessorAdapter implements ITagProcessor {

        @Override
        public void onTag(int type, int length, int timestamp, InputStream in) throws IOException {}
    }
}
