/*
 * Models an RTSP request as method, URI, version and header map; content comes from overriding
 * getContent, and toString delegates to the codec's text form.
 */
package com.quanoria.uv.rtsp.event;

import com.quanoria.util.ArrayBasedMap;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.support.Codec;

import java.util.Map;

public class Request {
	public final Method method;
	public final String uri;
	public final String version;
	public final Map<HeaderField, String> headerFields;
	
	public Request(final Method method, final String uri) {
		// Defaults the version to RTSP/1.0 and supplies a fresh, empty header map for callers to
		// fill.
		this(method, uri, "RTSP/1.0", new ArrayBasedMap<HeaderField, String>());
	}
	
	public Request(final Method method, final String uri, final String version, final Map<HeaderField, String> headerFields) {
		this.method = method;
		this.uri = uri;
		this.version = version;
		this.headerFields = headerFields;
	}

	/**
	 * Override if you need content.
	 */
	public byte[] getContent() {
		return new byte[0];
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o == null)
			return false;
		if (o == this)
			return true;
		if (!(o instanceof Request))
			return false;
		
		// Version is not compared, so two requests that differ only in version are equal.
		Request r = (Request)o;
		if (!this.method.equals(r.method))
			return false;
		
		if (!this.uri.equals(r.uri))
			return false;
		
		if (!this.headerFields.equals(r.headerFields))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashing only the method stays consistent with equals, since equal requests share a
		// method.
		return method.hashCode();
	}
	
	@Override
	public String toString() {
		return Codec.toString(method.name, uri, version, headerFields);
	}
}
