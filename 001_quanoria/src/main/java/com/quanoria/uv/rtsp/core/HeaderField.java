package com.quanoria.uv.rtsp.core;

import java.util.Arrays;

/**
 * An RTSP header field name (RFC 2326 section 12). Names compare case-insensitively: id holds each
 * byte of the name masked with 0xdf, the mask HeaderFields applies to received bytes.
 */
public final class HeaderField {

	public static final HeaderField ACCEPT = new HeaderField("Accept");
	public static final HeaderField ACCEPT_ENCODING = new HeaderField("Accept-Encoding");
	public static final HeaderField ACCEPT_LANGUAGE = new HeaderField("Accept-Language");
	public static final HeaderField ALLOW = new HeaderField("Allow");
	public static final HeaderField AUTHORIZATION = new HeaderField("Authorization");
	public static final HeaderField BANDWIDTH = new HeaderField("Bandwidth");
	public static final HeaderField BLOCKSIZE = new HeaderField("Blocksize");
	public static final HeaderField CACHE_CONTROL = new HeaderField("Cache-Control");
	public static final HeaderField CONFERENCE = new HeaderField("Conference");
	public static final HeaderField CONNECTION = new HeaderField("Connection");
	public static final HeaderField CONTENT_BASE = new HeaderField("Content-Base");
	public static final HeaderField CONTENT_ENCODING = new HeaderField("Content-Encoding");
	public static final HeaderField CONTENT_LANGUAGE = new HeaderField("Content-Language");
	public static final HeaderField CONTENT_LENGTH = new HeaderField("Content-Length");
	public static final HeaderField CONTENT_LOCATION = new HeaderField("Content-Location");
	public static final HeaderField CONTENT_TYPE = new HeaderField("Content-Type");
	public static final HeaderField CSEQ = new HeaderField("CSeq");
	public static final HeaderField DATE = new HeaderField("Date");
	public static final HeaderField EXPIRES = new HeaderField("Expires");
	public static final HeaderField FROM = new HeaderField("From");
	public static final HeaderField IF_MODIFIED_SINCE = new HeaderField("If-Modified-Since");
	public static final HeaderField LAST_MODIFIED = new HeaderField("Last-Modified");
	public static final HeaderField LOCATION = new HeaderField("Location");
	public static final HeaderField PROXY_AUTHENTICATE = new HeaderField("Proxy-Authenticate");
	public static final HeaderField PROXY_REQUIRE = new HeaderField("Proxy-Require");
	public static final HeaderField PUBLIC = new HeaderField("Public");
	public static final HeaderField RANGE = new HeaderField("Range");
	public static final HeaderField REFERER = new HeaderField("Referer");
	public static final HeaderField REQUIRE = new HeaderField("Require");
	public static final HeaderField RETRY_AFTER = new HeaderField("Retry-After");
	public static final HeaderField RTP_INFO = new HeaderField("RTP-Info");
	public static final HeaderField SCALE = new HeaderField("Scale");
	public static final HeaderField SERVER = new HeaderField("Server");
	public static final HeaderField SESSION = new HeaderField("Session");
	public static final HeaderField SPEED = new HeaderField("Speed");
	public static final HeaderField TIMESTAMP = new HeaderField("Timestamp");
	public static final HeaderField TRANSPORT = new HeaderField("Transport");
	public static final HeaderField UNSUPPORTED = new HeaderField("Unsupported");
	public static final HeaderField USER_AGENT = new HeaderField("User-Agent");
	public static final HeaderField VARY = new HeaderField("Vary");
	public static final HeaderField VIA = new HeaderField("Via");
	public static final HeaderField WWW_AUTHENTICATE = new HeaderField("WWW-Authenticate");

	/**
	 * Name as written on the wire.
	 */
	public final String header;
	public final byte[] bytes;
	public final byte[] id;

	public HeaderField(final String header) {
		this.header = header;
		this.bytes = header.getBytes();
		this.id = new byte[header.length()];
		for (int j = 0; j < this.id.length; j++)
			this.id[j] = (byte)(header.charAt(j) & 0xdf);
	}

	@Override
	public boolean equals(final Object o) {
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
