package com.quanoria.uv.rtsp.support;

import com.quanoria.Value;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IContentProvider;
import com.quanoria.io.IOUtils;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.rtsp.IPresentation;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.rtsp.event.InterleavedBinaryData;
import com.quanoria.uv.rtsp.event.Request;
import com.quanoria.uv.rtsp.event.Response;
import com.quanoria.uv.sdp.Sdp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>This class implements RTSP codec.</p>
 * 
 * @see	com.quanoria.uv.rtsp.event.Request
 * @see	com.quanoria.uv.rtsp.event.Response
 */
public final class Codec extends com.quanoria.uv.protocol.support.Codec {
	
	public static final byte[] RTSP_VERSION = "RTSP/1.0".getBytes();
	
	/**
	 * Defines names of all supported methods. Does not change.
	 */
	public static final String[] ALL_OPTIONS = new String[] {
	Method.ANNOUNCE.name,
	Method.DESCRIBE.name,
	Method.GET_PARAMETER.name,
	Method.OPTIONS.name,
	Method.PAUSE.name,
	Method.PLAY.name,
	Method.RECORD.name,
	Method.REDIRECT.name,
	Method.SETUP.name,
	Method.SET_PARAMETER.name,
	Method.TEARDOWN.name,
	};
	
	/**
	 * Does not change.
	 */
	public static final byte[][] REQUEST_RESPONSE_INITIAL_BYTES = createRequestResponseInitialBytes();
	private static byte[][] createRequestResponseInitialBytes() {
		// Slot 0 holds the response prefix and the other slots hold the method names, in
		// ALL_OPTIONS order.
		final byte[][] bytes = new byte[1 + ALL_OPTIONS.length][];

		int ndx = 0;
		// The trailing space means a response matches only when the version is followed by a
		// space.
		bytes[ndx++] = "RTSP/1.0 ".getBytes();
		
		for (int i = 0; i < ALL_OPTIONS.length; i++)
			bytes[ndx++] = ALL_OPTIONS[i].getBytes();
		
		return bytes;
	}
	
	public static final class MessageHeaderProcessor implements ByteArrayUtils.ITextLineProcessor {
		private boolean parsed = false;
		private ByteArray status1 = null;
		private ByteArray status2 = null;
		private ByteArray status3 = null;
		private Map<HeaderField, String> headerFields = new ArrayBasedMap<HeaderField, String>();
		private boolean isResponse = false;
		
		/*
		 * public methods
		 */
		
		/**
		 * Gets Request or Response.
		 * @return Request or Response
		 */
		public Object get() {
			if (!this.parsed || this.status1 == null)
				return null;
			
			// Dispatch on the first byte. Letters that share a first byte are told apart by length
			// or by the third byte.
			switch (status1.array[status1.offset]) {
			case 'A':
				return createRequest(Method.ANNOUNCE, this.headerFields);
			case 'D':
				return createRequest(Method.DESCRIBE, this.headerFields);
			case 'G':
				return createRequest(Method.GET_PARAMETER, this.headerFields);
			case 'O':
				return createRequest(Method.OPTIONS, this.headerFields);
			case 'P':
				// "PAUSE" has 5 bytes and "PLAY" has 4.
				if (status1.length == 5)
					return createRequest(Method.PAUSE, this.headerFields);
				else
					return createRequest(Method.PLAY, this.headerFields);
			case 'R':
				// Checking the length first keeps the read of the third byte inside status1.
				if (status1.length < 3)
					return null;
				// The third byte is 'C' in "RECORD", 'D' in "REDIRECT" and 'S' in "RTSP/1.0".
				switch (status1.array[status1.offset + 2]) {
				case 'C':
					return createRequest(Method.RECORD, this.headerFields);
				case 'D':
					return createRequest(Method.REDIRECT, this.headerFields);
				case 'S':
					// isResponse becomes true only here, so it reads false until get() has
					// returned a response.
					this.isResponse = true;
					// The status code defaults to 0 when the second token is not a number.
					return new Response(new StatusCode(parseInt(getString(status2), 0), getString(status3)), headerFields);					
				}
			case 'S':
				// "SETUP" has 5 bytes, and any longer name starting with 'S' is taken as
				// SET_PARAMETER.
				if (status1.length == 5)
					return createRequest(Method.SETUP, this.headerFields);
				else
					return createRequest(Method.SET_PARAMETER, this.headerFields);
			case 'T':
				return createRequest(Method.TEARDOWN, this.headerFields);
			}
			
			return null;
		}
		
		/**
		 * Gets length of content.
		 * @return length of content
		 */
		public int getContentLength() {
			return Codec.getContentLength(this.headerFields);
		}
		
		/**
		 * Tells whether or not current message is a response or a request.
		 * @return	<code>true</code> for response and <code>false</code> for request
		 */
		public boolean isResponse() {
			return this.isResponse;
		}
		
		/*
		 * interface com.quanoria.util.ByteArrayUtils.ITextLineProcessor
		 */
		
		@Override
		public boolean onTextLine(final byte[] buf, final int offset, final int length) {
			// An empty line ends the header. Returning false stops line reading, and get() then
			// has a result.
			if (length == 0) {
				this.parsed = true;
				return false;
			}
			
			if (this.status1 == null) {
				// first line
				
				final int end = offset + length;
				int ndx1 = ByteArrayUtils.indexOf(' ', buf, offset, end);
				if (ndx1 < 0)
					ndx1 = end;
				int ndx2 = (ndx1 + 1 < end) ? ByteArrayUtils.indexOf(' ', buf, ndx1 + 1, end) : -1;
				if (ndx2 < 0)
					ndx2 = end;
				final int start2 = Math.min(ndx1 + 1, end);
				final int start3 = Math.min(ndx2 + 1, end);
				this.status1 = new ByteArray(buf, offset, ndx1 - offset);
				this.status2 = new ByteArray(buf, start2, ndx2 - start2);
				this.status3 = new ByteArray(buf, start3, end - start3);
			} else {
				final int ndx1 = ByteArrayUtils.indexOf(':', buf, offset, offset + length);
				// A line with no colon, or one that starts with a colon, is dropped.
				if (ndx1 > 0) {
					HeaderField field = HeaderFields.get().getHeaderField(buf, offset, ndx1 - offset);
					if (field == null)
						field = new HeaderField(new String(buf, offset, ndx1 - offset));

					int ix = ndx1;
					// Skips the spaces after the colon before the value is cut out, and trim()
					// then removes any remaining edge whitespace.
					while (ix + 1 < offset + length && buf[ix + 1] == ' ')
						ix++;
					
					this.headerFields.put(field, new String(buf, ix + 1, offset + length - (ix + 1)).trim());
				}
			}
			
			return true;
		}

		/*
		 * private helpers
		 */
		
		private Request createRequest(final Method method, final Map<HeaderField, String> headerFields) {
			// For a request, the second token of the first line is the URI.
			return new Request(method, new String(this.status2.array, this.status2.offset, this.status2.length), "RTSP/1.0", headerFields);
		}
		private String getString(final ByteArray array) {
			return new String(array.array, array.offset, array.length);
		}
	}
	
	/*
	 * public static methods
	 */
	
	/**
	 * Gets '<code>Content-Base</code>' header field's value.
	 * If not found then '<code>Content-Location</code>' header field's value is used.
	 * If that header not found either then <code>requestURL</code> is used.
	 * 
	 * @param requestUrl	request URL
	 * @param headerFields	header fields
	 * @return '<code>Content-Base</code>' header field's value (or <code>requestURL</code> if the header is not found)
	 * 
	 * @see	com.quanoria.uv.rtsp.core.HeaderField#CONTENT_BASE
	 */
	public static String getContentBase(final String requestUrl, final Map<HeaderField, String> headerFields) {
		// Content-Base wins over Content-Location, and both win over the request URL.
		final String contentBase = headerFields.get(HeaderField.CONTENT_BASE);
		if (contentBase != null)
			return contentBase;

		final String contentLocation = headerFields.get(HeaderField.CONTENT_LOCATION);
		if (contentLocation != null)
			return contentLocation;

		return requestUrl;
	}
	
	/**
	 * Gets '<code>Content-Length</code>' header field's value.
	 * @param headerFields	header fields
	 * @return '<code>Content-Length</code>' header field's value (zero if not found)
	 * 
	 * @see	com.quanoria.uv.rtsp.core.HeaderField#CONTENT_LENGTH
	 */
	public static int getContentLength(final Map<HeaderField, String> headerFields) {
		// A missing Content-Length means a body of 0 bytes.
		return parseInt(headerFields.get(HeaderField.CONTENT_LENGTH), 0);
	}
	
	/**
	 * Gets options from a response.
	 * If '<code>Public</code>' header field is not present in a response than default <code>OPTIONS</code> response content is used.
	 * If not present either then {@link Codec#ALL_OPTIONS <code>ALL_OPTIONS</code>} is returned.
	 * @param response	response
	 * 
	 * @return	options as strings
	 */
	public static String[] getOptions(final Response response) {
		String value = response.headerFields.get(HeaderField.PUBLIC);
		if (value == null) {
			/*
			 * OPTIONS response with empty body: assume all options.
			 */
			
			final byte[] content = response.getContent();
			// This returns the shared ALL_OPTIONS array itself, so callers must not modify the
			// result.
			if (content.length == 0)
				return Codec.ALL_OPTIONS;
			
			value = new String(content);

			/*
			 * 'Public' header may be sent in the 'content' part.
			 */
			if (value.startsWith(HeaderField.PUBLIC.header))
				value = value.substring(value.indexOf(':') + 1);
		}
		
		// For example, "DESCRIBE, SETUP" gives ["DESCRIBE", "SETUP"] once trimmed.
		final String[] options = value.split(",");
		for (int i = 0; i < options.length; i++)
			options[i] = options[i].trim();
		
		return options;
	}
	
	/**
	 * Gets '<code>CSeq</code>' header field's value.
	 * @param headerFields	header fields
	 * @return '<code>CSeq</code>' header field's value (-1 if not found)
	 * 
	 * @see	com.quanoria.uv.rtsp.core.HeaderField#CSEQ
	 */
	public static int getSequenceNumber(final Map<HeaderField, String> headerFields) {
		// A result of -1 means no CSeq, which keeps it apart from a real sequence number of 0.
		return parseInt(headerFields.get(HeaderField.CSEQ), -1);
	}	
	
	/**
	 * Gets '<code>Session</code>' header field's value excluding <code>timeout</code> parameter.
	 * @param headerFields	header fields
	 * @param def	default value that is used if <code>session</code> value not found
	 * @return '<code>Session</code>' header field's value (<code>def</code> if not found)
	 * 
	 * @see	com.quanoria.uv.rtsp.core.HeaderField#SESSION
	 */
	public static String getSession(final Map<HeaderField, String> headerFields, final String def) {
		final String session = headerFields.get(HeaderField.SESSION);
		if (session == null || session.length() == 0)
			return def;
		
		// For example, "12345678;timeout=60" gives "12345678", with the parameters dropped.
		final int ndx = session.indexOf(';');
		if (ndx < 0)
			return session;
		else
			return session.substring(0, ndx).trim();
	}

	/**
	 * Gets session timeout.
	 * @param headerFields	header fields
	 * @param def	default value that is used if timeout value not found
	 * @return session timeout (<code>def</code> if not found)
	 */
	public static int getSessionTimeout(final Map<HeaderField, String> headerFields, final int def) {
		final String session = headerFields.get(HeaderField.SESSION);
		if (session == null || session.length() == 0)
			return def;
		
		// For example, "12345678;timeout=60" gives 60. The text after "timeout=" is parsed with
		// def as the fallback.
		final int ndx = session.indexOf("timeout=");
		if (ndx < 0)
			return def;
		else
			return Value.parseDecInt(session.substring(ndx + "timeout=".length()), def);
	}
	
	/**
	 * Tells whether input is a valid first special initial byte.
	 * This method is helpful to synchronize initial 'readerIndex'.
	 * 
	 * @param b	byte
	 * 
	 * @return	<code>true</code> for valid first initial byte and <code>false</code> otherwise
	 *
	 * @see	#isRequestResponseInitialBytes(byte[], int)
	 */
	public static boolean isRequestResponseInitialByte(final byte b) {
		// Must stay in step with the first letters in REQUEST_RESPONSE_INITIAL_BYTES, because it
		// is used to find where a message may start.
		switch (b) {
		case 'A': // ANNOUNCE
		case 'D': // DESCRIBE
		case 'G': // GET_PARAMETER
		case 'O': // OPTIONS
		case 'P': // PAUSE, PLAY
		case 'R': // RECORD, REDIRECT, RTSP response
		case 'S': // SETUP, SET_PARAMETER
		case 'T': // TEARDOWN
			return true;
		}
		
		return false;
	}
	
	/**
	 * Tells whether input is a valid first special initial byte sequence.
	 * @param buf	byte buffer
	 * @param offset	offset to check at
	 * @return	<code>true</code> for valid first initial sequence and <code>false</code> otherwise
	 * 
	 * @see	#isRequestResponseInitialByte(byte)
	 */
	public static boolean isRequestResponseInitialBytes(final byte[] buf, final int offset) {
		// Checks buf at offset against every prefix in REQUEST_RESPONSE_INITIAL_BYTES.
		return ByteArrayUtils.startsWith(buf, offset, REQUEST_RESPONSE_INITIAL_BYTES);
	}
	
	public static void readSignature(final ByteArray signature, final MessageHeaderProcessor processor) {
		ByteArrayUtils.readTextLines(signature, processor);
	}
	
	public static IPresentation readAnnounceContent(final Request request) {
		final String contentType = request.headerFields.get(HeaderField.CONTENT_TYPE);
		// Only SDP is read here and any other type throws. The first SDP session is used, and the
		// content base comes from the header alone.
		if ("application/sdp".equalsIgnoreCase(contentType)) {
			final Sdp.Session[] sessions = com.quanoria.uv.sdp.support.Codec.read(new ByteArray(request.getContent()));
			return new SdpPresentation(request.headerFields.get(HeaderField.CONTENT_BASE), sessions[0]);
		}
		
		return throwUnsupportedContentType(contentType);
	}
	
	public static IPresentation readDescribeContent(final String requestUrl, final Response response) {
		final String contentType = response.headerFields.get(HeaderField.CONTENT_TYPE);
		// Uses the content already held by a received response to avoid calling getContent().
		final ByteArray content = (response instanceof ReceivedResponse) ? ((ReceivedResponse)response).content : new ByteArray(response.getContent());
		// Unlike the announce case, an unknown type gives a presentation that wraps the raw
		// content instead of throwing.
		if ("application/sdp".equalsIgnoreCase(contentType)) {
			final Sdp.Session[] sessions = com.quanoria.uv.sdp.support.Codec.read(content);
			return new SdpPresentation(getContentBase(requestUrl, response.headerFields), sessions[0]);
		}
		
		return new UnsupportedContentTypePresentation(contentType, content);
	}
	
	public static Map<String, String> readGetParameterContent(final ReceivedResponse response) {
		// LinkedHashMap keeps the parameters in the order they were received.
		final Map<String, String> parameters = new LinkedHashMap<String, String>();
		ByteArrayUtils.readTextLines(response.content, new ByteArrayUtils.ITextLineProcessor() {
			public boolean onTextLine(final byte[] buf, final int offset, final int length) {
				final int ndx = ByteArrayUtils.indexOf(':', buf, offset, offset + length);
				// "name: value" lines are split at the first colon. A bare name maps to null.
				if (ndx >= 0)
					parameters.put(new String(buf, offset, ndx - offset).trim(), new String(buf, ndx + 1, offset + length - (ndx + 1)).trim());
				else
					parameters.put(new String(buf, offset, length).trim(), null);
				
				return true;
			}
		});

		return parameters;
	}
	public static IContentProvider createSdpSessionContentProvider(final Sdp.Session session) {
		return com.quanoria.uv.sdp.support.Codec.getSdpSessionContentProvider(session);
	}
	public static IContentProvider createGetParameterRequestContentProvider(final String... parameters) {
		return new IContentProvider() {
			@Override
			public void write(final OutputStream os) throws IOException {
				// A null varargs array writes an empty body.
				if (parameters == null)
					return;
				
				// Each parameter name goes on its own CRLF-ended line.
				for (String parameter : parameters) {
					os.write(parameter.getBytes());
					os.write(IOUtils.CRLF);
				}
			}};
	}
	public static IContentProvider createSetParameterRequestContentProvider(final String parameter, final String value) {
		return new IContentProvider() {
			@Override
			public void write(final OutputStream os) throws IOException {
				os.write(parameter.getBytes());
				os.write(COLON_AND_SPACE);
				os.write(value.getBytes());
				os.write(IOUtils.CRLF);
			}};
	}
	public static String prepareNptRangeString(final Object start, final Object duration) {
		return Sdp.prepareNptRangeString(start, duration);
	}
	
	/**
	 * Prepares options string.
	 * @param options	options
	 * @return	value for '<code>Require</code>' header field
	 */
	public static String prepareOptionsString(final String... options) {
		// For example, ("a", "b") gives "a, b".
		if (options.length == 0)
			return "";
		
		final StringBuilder buf = new StringBuilder();
		
		buf.append(options[0]);
		for (int i = 1; i < options.length; i++)
			buf.append(", ").append(options[i]);
		
		return buf.toString();
	}
	
	/**
	 * Prepares methods string.
	 * @param methods	methods
	 * @return	value for '<code>Public</code>' header field
	 */
	public static String prepareOptionsString(final Method... methods) {
		if (methods.length == 0)
			return "";
		
		final StringBuilder buf = new StringBuilder();
		
		buf.append(methods[0].name);
		for (int i = 1; i < methods.length; i++)
			buf.append(", ").append(methods[i].name);
		
		return buf.toString();
	}
	
	public static void write(final OutputStream os, final SentRequest request) throws IOException {
		// A request start line is method, URI and version.
		write(os, request.method.bytes, request.uri.getBytes(), RTSP_VERSION, request.headerFields, request.contentProvider);
	}
	public static void write(final OutputStream os, final SentResponse response) throws IOException {
		// A response status line is version, code and reason phrase.
		write(os, RTSP_VERSION, response.code.codeBytes, response.code.statusBytes, response.headerFields, response.contentProvider);
	}
	
	/**
	 * Reads interleaved binary data from given position.
	 * @param buf	byte buffer
	 * @param offset	offset to read at
	 * @return	interleaved binary data
	 */
	public static InterleavedBinaryData readInterleavedBinaryData(final byte[] buf, final int offset) {
		// Frame layout is '$', a channel byte, a 2-byte big-endian length, then the payload.
		// buf[offset] is not checked here. For example, length bytes 0x01 0x2C give 300.
		final int channel = (buf[offset + 1] & 0xff);
		final int length = ((buf[offset + 2] & 0xff) << 8) + (buf[offset + 3] & 0xff);
		return new InterleavedBinaryData(channel, buf, offset + 4, length);
	}
	
	/**
	 * Reads interleaved binary data length from given position.
	 * @param buf	byte buffer
	 * @param offset	offset to read at
	 * @return	length of the interleaved binary data
	 */
	public static int readInterleavedBinaryDataLength(final byte[] buf, final int offset) {
		// Needs only the 4-byte frame header, so a caller can size a read before the payload
		// arrives.
		return ((buf[offset + 2] & 0xff) << 8) + (buf[offset + 3] & 0xff);
	}
	
	/**
	 * Writes interleaved binary data.
	 * @param buf	byte buffer
	 * @param offset	offset to write at
	 * @param data	interleaved binary data
	 * @return	amount of bytes written
	 */
	public static int write(final byte[] buf, final int offset, final InterleavedBinaryData data) {
		// buf must have room for length + 4 bytes starting at offset. A length above 65535 does
		// not fit the 2-byte field.
		buf[offset] = '$';
		buf[offset + 1] = (byte)data.channel;
		buf[offset + 2] = (byte)(data.length >> 8);
		buf[offset + 3] = (byte)(data.length & 0xff);
		System.arraycopy(data.buf, data.offset, buf, offset + 4, data.length);
		return data.length + 4;
	}
	
	/**
	 * Writes interleaved binary data.
	 * @param os	output stream
	 * @param data	interleaved binary data
	 * @return	amount of bytes written
	 * 
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static int write(final OutputStream os, final InterleavedBinaryData data) throws IOException {
		os.write('$');
		// OutputStream.write(int) writes only the low 8 bits, which the channel and length bytes
		// rely on.
		os.write(data.channel);
		os.write(data.length >> 8);
		os.write(data.length & 0xff);
		os.write(data.buf, data.offset, data.length);
		return data.length + 4;
	}

	/*
	 * private constructor
	 */
	
	private Codec() {}
	
	/*
	 * private helpers
	 */
	
	private static void write(final OutputStream os, final byte[] status1, final byte[] status2, final byte[] status3, final Map<HeaderField, String> headerFields, final IContentProvider contentProvider) throws IOException {
		// The order is start line, header lines, the blank line that ends the header, and then the
		// body.
		os.write(status1);
		os.write(' ');
		os.write(status2);
		os.write(' ');
		os.write(status3);
		os.write(IOUtils.CRLF);
		
		for (Map.Entry<HeaderField, String> field : headerFields.entrySet()) {
			os.write(field.getKey().bytes);
			os.write(COLON_AND_SPACE);
			os.write(field.getValue().getBytes());
			os.write(IOUtils.CRLF);
		}
		
		os.write(IOUtils.CRLF);
		
		if (contentProvider != null)
			contentProvider.write(os);
		
		// Flushes so that the whole message is sent at once.
		os.flush();
	}

	/**
	 * Throws <code>java.lang.IllegalArgumentException</code>.
	 * @param contentType	content type
	 * @throws java.lang.IllegalArgumentException with information about given content type
	 */
	private static IPresentation throwUnsupportedContentType(final String contentType) {
		throw new IllegalArgumentException("Unsupported 'Content-Type': " + contentType);
	}
}
