/*
 * Defines RTSP header field names as constants, with a public constructor for any other name.
 * Equality and hashing use only id, so names that differ only in letter case are equal and act as
 * one map key, while header keeps the spelling to write and bytes its encoding.
 */
package com.quanoria.uv.rtsp.core;

import java.util.Arrays;

/**
 * An RTSP header field name (RFC 2326 section 12). Names compare case-insensitively: id holds each
 * byte of the name masked with 0xdf, the mask HeaderFields applies to received bytes.
 */
public final class HeaderField {

	public static final HeaderField ACCEPT = new HeaderField("Accept");
	public static final HeaderField AUTHORIZATION = new HeaderField("Authorization");
	public static final HeaderField CONNECTION = new HeaderField("Connection");
	public static final HeaderField CONTENT_BASE = new HeaderField("Content-Base");
	public static final HeaderField CONTENT_LENGTH = new HeaderField("Content-Length");
	public static final HeaderField CONTENT_LOCATION = new HeaderField("Content-Location");
	public static final HeaderField CONTENT_TYPE = new HeaderField("Content-Type");
	public static final HeaderField CSEQ = new HeaderField("CSeq");
	public static final HeaderField PUBLIC = new HeaderField("Public");
	public static final HeaderField RANGE = new HeaderField("Range");
	public static final HeaderField SESSION = new HeaderField("Session");
	public static final HeaderField TRANSPORT = new HeaderField("Transport");
	public static final HeaderField USER_AGENT = new HeaderField("User-Agent");
	public static final HeaderField WWW_AUTHENTICATE = new HeaderField("WWW-Authenticate");

	/**
	 * Name as written on the wire.
	 */
	public final String header;
	/**
	 * Encoded with the platform default charset.
	 */
	public final byte[] bytes;
	public final byte[] id;

	public HeaderField(final String header) {
		this.header = header;
		this.bytes = header.getBytes();
		// Clearing bit 0x20 upper-cases letters: 's' (0x73) becomes 'S' (0x53). Non-letters also
		// change, '-' (0x2d) becomes 0x0d, but identically on both sides, so comparison still
		// holds.
		this.id = new byte[header.length()];
		for (int j = 0; j < this.id.length; j++)
			this.id[j] = (byte)(header.charAt(j) & 0xdf);
	}

	@Override
	public boolean equals(final Object o) {
		// header and bytes are ignored, so "cseq" equals CSEQ.
		return o == this || (o instanceof HeaderField && Arrays.equals(id, ((HeaderField)o).id));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(id);
	}

	@Override
	public String toString() {
		return header;
	}
}
