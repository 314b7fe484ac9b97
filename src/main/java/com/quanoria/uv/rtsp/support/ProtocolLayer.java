/*
 * Runs RTSP over a TCP transport by acting as the transport's listener. The send methods only
 * queue requests, responses and interleaved binary blocks; the queues are drained and written when
 * the transport calls onBeforeDataWrite. Incoming bytes are read in onBeforeDataRead into a
 * receive buffer, split into '$'-framed interleaved blocks and text messages, and handed to the
 * installed listener as each one completes. Each request gets its CSeq from an atomic counter when
 * queued and is remembered after writing, so a later response can be paired with it. connect must
 * run before close, getTransportLayerInfo or getInfo, because they use the transport it stores.
 */
package com.quanoria.uv.rtsp.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IContentProvider;
import com.quanoria.io.IOUtils;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.ITcpTransportLayer;
import com.quanoria.uv.protocol.ITransportLayerInfo;
import com.quanoria.uv.rtsp.IProtocolLayer;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.event.InterleavedBinaryData;
import com.quanoria.uv.rtsp.event.Request;
import com.quanoria.uv.rtsp.event.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Protocol layer implementation.
 * 
 */
public final
class
ProtocolLayer
implements
	IProtocolLayer
{
	/**
	 * No-op listener that stands in for null, so every callback can be invoked without a null
	 * check.
	 */
	private static final IListener   EMPTY_LISTENER = new IProtocolLayer.ListenerAdapter();

	private              ITcpTransportLayer   transportLayer         = null;
	private              TransportLayerListener transportLayerListener  = null;
	private              IListener            listener               = EMPTY_LISTENER;
	/**
	 * Source of CSeq values. getAndIncrement hands out the current value first, so a seed of 1
	 * gives 1, 2, 3 for successive requests.
	 */
	private              AtomicInteger        nextRequestSequenceNumber = null;

    /**
     * Number of complete requests and responses parsed from input; interleaved blocks are not
     * counted.
     */
    private              int                  readRr                    = 0;
    /**
     * Incremented when a request or response is queued, before it is actually written to the
     * stream.
     */
    private              int                  writtenRr                 = 0;

    /**
     * Initializes with the request sequence numbers starting at 1.
     * 
     * @param buf
     *              the initial receive buffer
     * 
     * @see #ProtocolLayer(byte[], int)
     */
    public
    ProtocolLayer(
        final byte[]   buf)
    {
        this(buf, 1);
    }

    /**
     * Sets the seed for the request sequence numbers.
     * 
     * @param buf
     *                                    the initial receive buffer
     * @param nextRequestSequenceNumber
     *                                    the initial <code>CSeq</code> value for the outgoing <code>Request</code>
     *                                    messages
     */
    public
    ProtocolLayer(
        final byte[]   buf,
        final int      nextRequestSequenceNumber)
    {
        // The inner listener owns the receive buffer and the outgoing queues; connect hands it to
        // the transport.
        this.transportLayerListener  = new TransportLayerListener(buf);
        this.nextRequestSequenceNumber = new AtomicInteger(nextRequestSequenceNumber);
    }

    @Override
	public void
    setListener(
        final IListener listener)
    {
        // Null restores the no-op listener instead of being stored.
        this.listener = (listener == null) ? EMPTY_LISTENER : listener;
    }

    @Override
	public void
    connect(
        final ITcpTransportLayer      transportLayer)
            throws IOException
    {
        this.transportLayer = transportLayer;
        // The inner listener is registered before the transport is started.
        this.transportLayer.connect(this.transportLayerListener);
        this.transportLayer.start();
    }

    /**
     * Installs a receive buffer.
     * 
     * @param buf
     * 
     *                      the receive buffer to use
     */
    @Override
    public void
    setReceiveBuffer(
        final byte   buf[])
    {
        // The new buffer is only recorded here. read() switches to it once no unprocessed bytes
        // remain, so a partly received message is never split across buffers.
        this.transportLayerListener.setReceiveBuffer(buf);
    }

    /**
     * Sends an RTSP <code>Request</code>. Note that the appropriate
     * <code>Content-Length</code> enclosing header field is automatically set.
     * 
     * @param request
     *                              an RTSP <code>Request</code>
     * @param contentProvider
     *                              the <code>Content</code> data for the <code>Request</code>
     */
    @Override
    public synchronized void
    sendRequest(
        final Request                  request,
        final IContentProvider   contentProvider)
    {
        // Runs under this object's lock together with the queueing call, so requests enter the
        // queue in CSeq order. Any CSeq already in the header map is overwritten.
        request.headerFields.put(
            HeaderField.CSEQ,
            "" + nextRequestSequenceNumber.getAndIncrement()
        );
        // Nothing is written yet; the transport's next onBeforeDataWrite drains the queue.
        this.transportLayerListener.sendRequest(new SentRequest(request, contentProvider));
        ++this.writtenRr;
    }

    /**
     * Sends an RTSP <code>Response</code>. Note that the appropriate
     * <code>Content-Length</code> enclosing header field is automatically set.
     * 
     * @param response
     *                              an RTSP <code>Response</code>
     * @param contentProvider
     *                              the <code>Content</code> data for the <code>Response</code>
     */
    @Override
    public synchronized void
    sendResponse(
        final Response                 response,
        final IContentProvider   contentProvider)
    {
        // No CSeq is set here; the response keeps whatever header fields the caller put in it.
        this.transportLayerListener.sendResponse(new SentResponse(response, contentProvider));
        ++this.writtenRr;
    }

    /**
     * Sends an interleaved binary data block.
     * 
     * @param data
     *                                an interleaved binary data block
     */
    @Override
    public void
    sendInterleavedBinaryData(
        final InterleavedBinaryData    data)
    {
        // Not synchronized on this object; the queue's own lock guards the add. Unlike requests
        // and responses, blocks are not counted in writtenRr.
        this.transportLayerListener.sendInterleavedBinaryData(data);
    }

    /**
     * {@inheritDoc}
     * 
     * @param reason
     */
    @Override
	public void
    close(
        final String   reason)
    {
        this.transportLayer.close(reason);
    }

    /**
     * Returns the transport layer information.
     * 
     * @return
     *                the transport layer information
     */
    @Override
    public ITransportLayerInfo
    getTransportLayerInfo()
    {
        return transportLayer.getInfo();
    }

    /**
     * Returns the protocol layer information.
     * 
     * @return
     *                the protocol layer information
     */
    @Override
    public ProtocolLayerInfo
    getInfo()
    {
        final ITransportLayerInfo         i    = getTransportLayerInfo();

        // When the transport reports no protocol-level written bytes, its raw transport counts are
        // used for both the protocol and the transport figures. For example, transport 500 read
        // and 300 written gives protocol 500/300 as well.
        if (i.getProtocolWrittenBytes() == 0) {
            return new ProtocolLayerInfo(
                        i.getTransportReadBytes(),
                        i.getTransportWrittenBytes(),
                        this.readRr,
                        this.writtenRr,
                        i.getTransportReadBytes(),
                        i.getTransportWrittenBytes()
                       );
        }
        else
        if (i.getTransportReadBytes() == 0) {
            // When the transport reports no transport-level read bytes, the protocol counts fill
            // in the transport figures as well.
            return new ProtocolLayerInfo(
                        i.getProtocolReadBytes(),
                        i.getProtocolWrittenBytes(),
                        this.readRr,
                        this.writtenRr,
                        i.getProtocolReadBytes(),
                        i.getProtocolWrittenBytes()
                       );
        }

        // Otherwise both pairs of counts are reported as given.
        return new ProtocolLayerInfo(
            i.getProtocolReadBytes(),
            i.getProtocolWrittenBytes(),
            this.readRr,
            this.writtenRr,
            i.getTransportReadBytes(),
            i.getTransportWrittenBytes()
           );
    }

    /**
     * Receives the transport's read and write callbacks. Its buffer and parse state are only
     * touched from read(). Each outgoing queue is locked separately because both the send methods
     * and the write callback use it.
     */
    private final
    class
    TransportLayerListener
    implements
        ITcpTransportLayer.IListener
    {
        /**
         * Pairs a written request with the CSeq read back from its header fields, so findAndRemove
         * can match responses.
         */
        private final
        class
        SentRequestInfo
        {
            public final  SentRequest  request;
            public final  int          cseq;

            public
            SentRequestInfo(
                final SentRequest   request)
            {
                this.request = request;
                this.cseq    = Codec.getSequenceNumber(request.headerFields);
            }
        }

        /**
         * Bytes buf[unprocessedOffset, unprocessedOffset + unprocessedLength) have been received
         * but not yet consumed by the parser.
         */
        private  byte[] buf              = null;
        /**
         * Replacement buffer waiting to be installed by read(); null when none is pending.
         */
        private  byte[]               newBuf           = null;
        private  int               unprocessedOffset   = 0;
        private  int               unprocessedLength   = 0;
        private  List<SentRequest> requests            = new ArrayList<SentRequest>(4);
        private  List<SentResponse>   responses            = new ArrayList<SentResponse>(4);
        private  List<InterleavedBinaryData>  interleavedData     = new ArrayList<InterleavedBinaryData>(64);
        /**
         * Requests already written and still awaiting a response, kept in write order.
         */
        private  List<SentRequestInfo> sentRequestsInfo = new ArrayList<SentRequestInfo>(8);

        public
        TransportLayerListener(
            final byte   buf[])
        {
            this.buf = buf;
        }

        public void
        setReceiveBuffer(
            final byte   buf[])
        {
            this.newBuf = buf;
        }

        public
        void
        sendRequest(
            final SentRequest request)
        {
            // Each queue is locked on its own list, so adding to one does not block the others.
            synchronized (this.requests) {
                this.requests.add(request);
            }
        }

        public
        void
        sendResponse(
            final SentResponse   response)
        {
            synchronized (this.responses) {
                this.responses.add(response);
            }
        }

        public void
        sendInterleavedBinaryData(
            final InterleavedBinaryData  interleavedBinaryData)
        {
            synchronized (this.interleavedData) {
                this.interleavedData.add(interleavedBinaryData);
            }
        }

        @Override
            public
        void
        onConnect(
            final InetAddress   localAddress)
        {
        }

        @Override
            public
        void
        onBeforeDataRead(
            final long          lastByteReadTimestamp,
            final InputStream   is,
            final int           available)
        {
            // The listener is told before parsing starts; then all available input is consumed.
            ProtocolLayer.this.listener.onBeforeDataRead(lastByteReadTimestamp);
            readUntilInputStreamExhausted(is, available);
        }

        @Override
            public
        void
        onAfterDataRead(
            final long  timestamp,
            final long  read)
        {
            ProtocolLayer.this.listener.onAfterDataRead(timestamp, read);
        }

        @Override
            public
        void
        onBeforeDataWrite(
            final long          lastByteWrittenTimestamp,
            final OutputStream  os)
        {
            ProtocolLayer.this.listener.onBeforeDataWrite(lastByteWrittenTimestamp);

            try {
                // Requests and responses go first, then interleaved blocks. The request and
                // response queues are emptied before writing begins, so on an exception the
                // drained items not yet written are reported via onIOError and not requeued.
                // Interleaved blocks are drained only if that first write succeeds.
                write(os, this.getRequests(), this.getResponses());
                write(os, this.getInterleavedData());
            }
            catch (final Exception    e) {
                ProtocolLayer.this.listener.onIOError(
                    "Failed to write bytes to the transport output stream",
                    e
                );
            }
        }

        @Override
            public
        void
        onAfterDataWrite(
            final long  timestamp,
            final long  written)
        {
            ProtocolLayer.this.listener.onAfterDataWrite(timestamp, written);
        }

        @Override
            public
        void
        onInactivityTimeout(
            final long   timestamp,
            final int    notification,
            final String description)
        {
        }

        @Override
            public
        void
        onDisconnect(
            final String reason)
        {
            ProtocolLayer.this.listener.onDisconnect(reason);
            // After the disconnect is reported, the no-op listener is installed, so later
            // callbacks reach no one.
            ProtocolLayer.this.setListener(null);
        }

        private void
        readUntilInputStreamExhausted(
            final InputStream   is,
            int                 available)
        {
            // After each read, the stream is asked again how many bytes are ready. An IOException
            // from available() is treated as 0 and ends the loop.
            for (; (available > 0); ) {
                read(is, available);

                try {
                    available = is.available();
                }
                catch (final IOException e) {
                    available = 0;
                }
            }
        }

        private void
        read(
            final InputStream   is,
            int                 available)
        {
            int    begi, begl, fr, lr;
            byte   b;

            while (available > 0) {
                try {
                    // A pending buffer is swapped in only when nothing is left unparsed, so no
                    // partial message is lost. Parsing restarts at offset 0 of the new buffer.
                    if ((this.unprocessedLength == 0) && (this.newBuf != null))
                    {
                        this.buf                = this.newBuf;
                        this.unprocessedOffset  = 0;
                        this.unprocessedLength  = 0;
                        this.newBuf             = null;
                    }

                    // Compacts when the incoming bytes would reach the end of the buffer by moving
                    // the unparsed bytes to the start. For example, with length 1024, offset 900,
                    // 50 unparsed and 100 available: 1050 >= 1024, so the 50 bytes move to index 0
                    // and the read lands at 50.
                    if (this.unprocessedOffset + this.unprocessedLength + available >= this.buf.length) {
                        System.arraycopy(this.buf, this.unprocessedOffset, this.buf, 0, this.unprocessedLength);
                        this.unprocessedOffset = 0;
                    }

                    // Reads at most the free tail of the buffer, so fr may be less than available
                    // and the outer loop repeats.
                    fr = is.read(
                            this.buf,
                            this.unprocessedOffset + this.unprocessedLength,
                            Math.min(
                                this.buf.length - (this.unprocessedOffset + this.unprocessedLength),
                                available
                               )
                           );

                    this.unprocessedLength += fr;
                    available              -= fr;
                }

                catch (final Exception    e) {
                    // A read failure is reported and the rest of this call is abandoned; the bytes
                    // already buffered are kept.
                    ProtocolLayer.this.listener.onIOError(
                        "Failed to read bytes from the transport input stream",
                        e
                    );

                    return;
                }

                // Parses as many complete items as are buffered. More than 4 bytes are required,
                // which covers the 4-byte interleaved header.
                while (this.unprocessedLength > 4) {
                    b = this.buf[this.unprocessedOffset];

                    if (b == '$') {
                        // lr is the whole block length: 4 header bytes plus the payload length
                        // read from the header. A payload of 1000 gives 1004, and the block is
                        // emitted only once 1004 bytes are buffered.
                        lr = 4 + Codec.readInterleavedBinaryDataLength(
                                    this.buf,
                                    this.unprocessedOffset
                                   );

                        if (this.unprocessedLength >= lr) {
                            final InterleavedBinaryData           interleavedBinaryData = Codec.readInterleavedBinaryData(
                                                                           this.buf,
                                                                           this.unprocessedOffset
                                                                          );

                            ProtocolLayer.this.listener.onInterleavedBinaryData(interleavedBinaryData);
                            this.unprocessedOffset += lr;
                            this.unprocessedLength -= lr;
                        }
                        else {
                            // Incomplete block: stop parsing and wait for more input.
                            break;
                        }
                    }
                    else
                    if (
                        Codec.isRequestResponseInitialByte(b) &&
                        Codec.isRequestResponseInitialBytes(
                            this.buf,
                            this.unprocessedOffset
                           )
                       )
                    {
                        final Codec.MessageHeaderProcessor  mhp = new Codec.MessageHeaderProcessor();

                        // begi is the absolute buffer index just past the header, where the body
                        // starts; begi - unprocessedOffset is the header length.
                        begi = ByteArrayUtils.readTextLines(
                                   this.buf,
                                   this.unprocessedOffset,
                                   this.unprocessedLength,
                                   mhp
                                  );

                        final Object                  msg = mhp.get();

                        // The header is not complete yet. The bytes stay buffered and parsing
                        // resumes after the next read, unless they already fill the buffer.
                        if (msg == null) {
                            if (this.unprocessedLength == this.buf.length) {
                                this.unprocessedOffset = 0;
                                this.unprocessedLength = 0;
                                ProtocolLayer.this.listener.onIOError(
                                    "Received message does not fit in the receive buffer",
                                    new IOException("Message header exceeds the receive buffer")
                                );
                                ProtocolLayer.this.close("Received message does not fit in the receive buffer");
                            }
                            return;
                        }

                        // A negative Content-Length is clamped to 0. end is the index after the
                        // last buffered byte.
                        final int                     cl  = Math.max(0, mhp.getContentLength());
                        final int                     end = this.unprocessedOffset + this.unprocessedLength;

                        if (cl > 0) {
                            // The body is incomplete when fewer than cl bytes follow the header.
                            // For example, begi 200, end 250 and cl 100 leave 50 of 100 bytes, so
                            // parsing waits unless the whole message could never fit.
                            if (cl > end - begi) {
                                // A message that can never fit in the receive buffer is dropped and
                                // the connection is closed.
                                if (cl > this.buf.length - (begi - this.unprocessedOffset)) {
                                    this.unprocessedOffset = 0;
                                    this.unprocessedLength = 0;
                                    ProtocolLayer.this.listener.onIOError(
                                        "Received message does not fit in the receive buffer",
                                        new IOException("Content-Length " + cl + " exceeds the receive buffer")
                                    );
                                    ProtocolLayer.this.close("Received message does not fit in the receive buffer");
                                }
                                // The bytes stay buffered and parsing resumes after the next read.
                                return;
                            }
                        }

                        // Consumes header and body. For example, offset 0, length 400, begi 150
                        // and cl 100 give end 400, a next offset of 250 and 150 bytes left.
                        begl = end - (begi + cl);

                        this.unprocessedOffset  = begi + cl;
                        this.unprocessedLength  = begl;

                        // Only complete requests and responses count toward readRr.
                        ++ProtocolLayer.this.readRr;
                        if (mhp.isResponse()) {
                            final Response            response = (Response)msg;

                            // A bodiless message is passed on as parsed; otherwise it is wrapped
                            // with a ByteArray over its body bytes in buf. findAndRemove supplies
                            // the matching sent request, or null.
                            ProtocolLayer.this.listener.onResponse(
                                findAndRemove(response),
                                (cl == 0) ?
                                    response :
                                    new ReceivedResponse(response, new ByteArray(this.buf, begi, cl))
                               );
                        }
                        else {
                            final Request             request = (Request)msg;

                            ProtocolLayer.this.listener.onRequest(
                                (cl == 0) ?
                                    request :
                                    new ReceivedRequest(request, new ByteArray(this.buf, begi, cl))
                               );
                        }
                    }
                    else {
                        // A byte that starts neither an interleaved block nor a message is
                        // skipped, one at a time, until framing is found again.
                        ++this.unprocessedOffset;
                        --this.unprocessedLength;
                    }
                }
            }
        }

        private
        void
        write(
            final OutputStream   os,
            final SentRequest    requests[],
            final SentResponse   responses[])
                throws IOException
        {
            int    l;

            if (requests != null) {
                for (final SentRequest request : requests) {
                    // Content-Length is set from the provider only when positive, so an empty body
                    // adds no header.
                    l = IOUtils.getContentLength(request.contentProvider);
                    if (l > 0) {
                        request.headerFields.put(HeaderField.CONTENT_LENGTH, "" + l);
                    }

                    Codec.write(os, request);
                    // Recorded after writing, so only requests that reached the stream can be
                    // matched by a response. Responses are not tracked.
                    this.sentRequestsInfo.add(new SentRequestInfo(request));
                }
            }

            if (responses != null) {
                for (final SentResponse response : responses) {
                    l = IOUtils.getContentLength(response.contentProvider);
                    if (l > 0) {
                        response.headerFields.put(HeaderField.CONTENT_LENGTH, "" + l);
                    }

                    Codec.write(os, response);
                }
            }
        }

        private
        void
        write(
            final OutputStream             os,
            final InterleavedBinaryData    data[])
                throws IOException
        {
            // Null means the queue was empty; no flush happens in that case.
            if (data == null) {
                return;
            }

            for (final InterleavedBinaryData d : data) {
                Codec.write(os, d);
            }

            os.flush();
        }

        private
        Request findAndRemove(
                final Response   response)
        {
            // There are three cases: no usable CSeq (negative), CSeq 0, or a specific number.
            final int   cseq = Codec.getSequenceNumber(response.headerFields);

            if (cseq < 0)
            {
                // Without a CSeq, a response is paired only when exactly one request is pending,
                // and that request is then taken.
                if (this.sentRequestsInfo.size() != 1) {
                    return null;
                }

                final SentRequestInfo request = this.sentRequestsInfo.get(0);
                this.sentRequestsInfo.clear();

                return request.request;
            }

            SentRequestInfo matchingRequestInfo = null;

            for (final SentRequestInfo sri : this.sentRequestsInfo) {
                // CSeq 0 takes the oldest pending request; otherwise the first with an equal CSeq
                // is taken. For example, with 3 and 4 pending, a response with CSeq 4 returns
                // request 4 and leaves 3 pending.
                if ((cseq == 0) || (cseq == sri.cseq)) {
                    matchingRequestInfo = sri;
                    break;
                }
            }

            // An unmatched response removes nothing and is delivered with a null request.
            if (matchingRequestInfo == null) {
                return null;
            }

            this.sentRequestsInfo.remove(matchingRequestInfo);
            return matchingRequestInfo.request;
        }

        private
        SentRequest[] getRequests()
        {
            // Snapshots and clears under the list lock, so items added during a write wait for the
            // next callback. Returning null when empty lets write skip this queue.
            synchronized (this.requests) {
                if (this.requests.isEmpty()) {
                    return null;
                }

                try {
                    return this.requests.toArray(new SentRequest[this.requests.size()]);
                }
                finally {
                    this.requests.clear();
                }
            }
        }

        private
        SentResponse[] getResponses()
        {
            synchronized (this.responses) {
                if (this.responses.isEmpty()) {
                    return null;
                }

                try {
                    return this.responses.toArray(new SentResponse[this.responses.size()]);
                }
                finally {
                    this.responses.clear();
                }
            }
        }

        private
        InterleavedBinaryData[] getInterleavedData()
        {
            synchronized (this.interleavedData) {
                if (this.interleavedData.isEmpty()) {
                    return null;
                }

                try {
                    return this.interleavedData.toArray(new InterleavedBinaryData[this.interleavedData.size()]);
                }
                finally {
                    this.interleavedData.clear();
                }
            }
        }
    }
}
