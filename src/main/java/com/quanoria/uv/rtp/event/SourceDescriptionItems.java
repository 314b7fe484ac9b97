/*
 * Holds an RTCP SDES packet as an array of chunks, each a source identifier with its list of
 * id/text items. Codec builds these when reading and serializes them when writing. Equality at
 * every level goes through Equals after the identity, null and type checks.
 */
package com.quanoria.uv.rtp.event;

import com.quanoria.uv.rtp.support.Equals;

import java.util.List;

/**
 * RTCP source description (RFC 3550 6.5, PT 202): chunks of items (1 CNAME, 2 NAME, 3 EMAIL,
 * 4 PHONE, 5 LOC, 6 TOOL, 7 NOTE, 8 PRIV) for each source.
 */
public final class SourceDescriptionItems extends RtcpPacket {

    public static final class Chunk {

        public final int ssrc;

        public final List<Item> items;

        /**
         * The csrc argument is stored as the chunk's ssrc field; Codec passes the identifier read
         * at the start of each chunk.
         */
        public Chunk(final int csrc, final List<Item> items) {
            this.ssrc = csrc;
            this.items = items;
        }

        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (!(o instanceof Chunk)) {
                return false;
            }
            return Equals.equals(this, (Chunk) o);
        }

        /**
         * The hash uses only the identifier, so equal chunks hash alike, but chunks for one source
         * always collide whatever their items.
         */
        public int hashCode() {
            return this.ssrc;
        }
    }

    public static final class Item {

        public final int id;

        public final String description;

        public Item(final int id, final String description) {
            this.id = id;
            this.description = description;
        }

        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (!(o instanceof Item)) {
                return false;
            }
            return Equals.equals(this, (Item) o);
        }

        /**
         * The hash is the item id alone, so every CNAME item (id 1) hashes to 1.
         */
        public int hashCode() {
            return this.id;
        }
    }

    /**
     * One chunk per source; Codec writes the array length into the five-bit count field, so only
     * its low five bits survive encoding.
     */
    public final Chunk[] chunks;

    public SourceDescriptionItems(final int ssrc, final Chunk[] chunks) {
        super(ssrc);
        this.chunks = chunks;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof SourceDescriptionItems)) {
            return false;
        }
        return Equals.equals(this, (SourceDescriptionItems) o);
    }
}
