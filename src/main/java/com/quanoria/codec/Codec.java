/*
 * Codec helpers: a description and a media type from an int codec id, key-frame tests, and reading
 * and writing an Ogg comment block. That block is made of little-endian length-prefixed UTF-8
 * strings: the vendor, a comment count, then one key=value string per comment. readOggComments and
 * writeOggComments read and write that same layout.
 */
package com.quanoria.codec;

import com.quanoria.Argument;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.util.ArrayBasedMap;

import java.util.Map;

public final class Codec
{
    public static final class OggComments
    {
        public final String               vendor;
        public final Map<String, String> comments;

        public OggComments(final String vendor, final Map<String, String> comments)
        {
            this.vendor = vendor;
            this.comments = comments;
        }
    }

    public static String getDescription(final int codec)
    {
        String description;

        if ((description = Video.getVideoCodecDescription(codec)) != null)
            return description;
        if ((description = Audio.getAudioCodecDescription(codec)) != null)
            return description;

        return null;
    }

    public static int getMediaType(int codec)
    {
        // The media type sits in the top byte, so codec 0x02000001 gives 2.
        return (codec >> 24) & 0xFF;
    }

    public static boolean isCodecKeyFrame(int codec, ByteArray frame)
    {
        // Non-video codecs count every frame as a key frame.
        if (!Video.isVideoCodec(codec))
            return true;

        return Video.isVideoKeyFrame(codec, frame);
    }

    public static OggComments readOggComments(final byte[] buf, final int offset)
    {
        final int vendorLength = IOUtils.readIntLE(buf, offset + 0);
        // The bound leaves room for the vendor and count length fields, eight bytes after offset.
        Argument.assertInRange("vendorLength", vendorLength, 0, buf.length - offset - 8);
        final String vendor = IOUtils.readUTF8(buf, offset + 4, vendorLength);

        final int commentsLength = IOUtils.readIntLE(buf, offset + 4 + vendorLength);
        int off = offset + 4 + vendorLength + 4;
        // Each comment needs at least its four-byte length field, which caps the count at the
        // remaining bytes divided by 4.
        Argument.assertInRange("commentsLength", commentsLength, 0, (buf.length - off) / 4);
        final Map<String, String> comments = new ArrayBasedMap<String, String>(commentsLength + 4);
        for (int i = 0; i < commentsLength; i++)
        {
            final int commentLength = IOUtils.readIntLE(buf, off);
            Argument.assertInRange("commentLength", commentLength, 0, buf.length - off - 4);
            final String comment = IOUtils.readUTF8(buf, off + 4, commentLength);
            // Splits at the first '=', so "A=b=c" maps A to "b=c"; text without '=' maps to null,
            // which writeOggComments writes back as the bare key.
            final int ndx = comment.indexOf('=');
            if (ndx < 0)
                comments.put(comment, null);
            else
                comments.put(comment.substring(0, ndx), comment.substring(ndx + 1));

            off += 4 + commentLength;
        }

        return new OggComments(vendor, comments);
    }

    public static int writeOggComments(final byte[] buf, final int offset, final OggComments comments)
    {
        int off = offset + writeOggString(buf, offset, comments.vendor);
        off += IOUtils.writeIntLE(buf, off, comments.comments.size());
        for (Map.Entry<String, String> entry : comments.comments.entrySet())
        {
            final String key = entry.getKey();
            final String value = entry.getValue();
            off += writeOggString(buf, off, value == null ? key : key + "=" + value);
        }

        return off - offset;
    }

    /**
     * Reserves four bytes, writes the UTF-8 text after them, then backfills its byte length: "abc"
     * stores 3 and returns 7. The caller must size buf for the whole string.
     */
    private static int writeOggString(final byte[] buf, final int offset, final String s)
    {
        int off = offset + 4;
        off += IOUtils.writeUTF8(buf, off, s);
        IOUtils.writeIntLE(buf, offset, off - (offset + 4));

        return off - offset;
    }

    private Codec()
    {}
}
