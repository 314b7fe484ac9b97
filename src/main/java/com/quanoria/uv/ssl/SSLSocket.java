/*
 * Wraps a TCP socket in TLS through an SSLEngine. As a client it connects its own superclass
 * connection; as a server it wraps an already connected socket. connect runs the static handshake
 * loop, then hands the handshake's scratch buffers and any leftover ciphertext to two streams: an
 * input stream that unwraps only when available() is called, and an output stream that buffers
 * plaintext in write and wraps and sends it on flush. The engine and the TransportLayerInfo byte
 * counters are shared by the handshake and both streams. getInputStream and getOutputStream return
 * null until connect has finished.
 */
package com.quanoria.uv.ssl;

import com.quanoria.uv.protocol.transport.TransportLayerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * extends java.net.Socket to secure it using javax.net.ssl.SSLEngine
 */
public final class SSLSocket
    extends
        Socket
{
    /*
     * instance data
     */

    private final Socket socket;
    /**
     * Shared by the handshake and both streams; its client or server mode is fixed by whichever
     * constructor ran, before the handshake begins.
     */
    private final SSLEngine             engine;
    /**
     * Counts ciphertext bytes read and written, both during the handshake and afterwards.
     */
    private final TransportLayerInfo    info;

    /**
     * Converted to milliseconds in connect; with 10 ms polling steps, 10 seconds allow 1000
     * handshake iterations.
     */
    private       int                   handshakeTimeout = 10; // timeout in seconds
    /**
     * Scratch space for the handshake, then owned by the streams: rcvBuf holds decrypted input and
     * sndBuf holds buffered plaintext output.
     */
    private       byte[]                rcvBuf;
    private       byte[]                sndBuf;
    private       SSLSocketInputStream  is;
    private       SSLSocketOutputStream os;

    /*
     * constructors
     */

    public SSLSocket(final SSLEngine engine, final TransportLayerInfo info)
    {
        // Each default buffer is 32 * 4096 = 131072 bytes.
        this(engine, info, new byte[32 * 4096], new byte[32 * 4096]);
    }

    /**
     * Client side: with no wrapped socket, connect(endpoint) opens the superclass connection, and
     * it must be called before the streams exist.
     */
    public SSLSocket(final SSLEngine engine, final TransportLayerInfo info, final byte[] rcvBuf, final byte[] sndBuf)
    {
        this.socket = null;
        this.engine = engine;
        this.engine.setUseClientMode(true);
        this.info   = info;
        this.rcvBuf = rcvBuf;
        this.sndBuf = sndBuf;
    }

    /**
     * Server side: the socket is already connected, so the handshake runs here and the streams are
     * ready when the constructor returns.
     */
    public SSLSocket(final Socket socket, final SSLEngine engine)
        throws
            IOException
    {
        this.socket = socket;
        this.engine = engine;
        this.engine.setUseClientMode(false);
        this.info   = new TransportLayerInfo();
        this.rcvBuf = new byte[32 * 4096];
        this.sndBuf = new byte[32 * 4096];

        // The endpoint is ignored because socket is non-null, so only the handshake and the stream
        // setup run.
        connect(null);
    }

    /*
     * public instance methods
     */

    @Override
    public void connect(final SocketAddress endpoint)
        throws
            IOException
    {
        InputStream  sis = null;
        OutputStream sos = null;
        int          left = 0;

        if (socket == null) {
            super.connect(endpoint);
            sis = super.getInputStream();
            sos = super.getOutputStream();
        } else {
            sis = socket.getInputStream();
            sos = socket.getOutputStream();
        }

        try {
            // The handshake uses rcvBuf and sndBuf as scratch space. Both are then handed to the
            // streams, rcvBuf starting with the ciphertext read past the last handshake message.
            left = handshake(sis, sos, engine, info, rcvBuf, sndBuf, this.handshakeTimeout * 1000);
        } catch (final Exception e) {
            // Any failure, including the handshake timeout, surfaces as an IOException that
            // carries only the message text.
            throw new IOException("SSL handshake exception: " + e.getMessage());
        }

        this.is = new SSLSocketInputStream(sis, rcvBuf);
        // That ciphertext waits in tmp, where available() unwraps it.
        if (left > is.tmp.length) is.tmp = new byte[2 * left];
        // If left exceeded the 32768-byte default tmp, tmp was replaced by one twice left in size
        // (80000 bytes for 40000 left), so this copy fits.
        System.arraycopy(rcvBuf, 0, is.tmp, 0, left);
        // Setting tlen lets the first available() call unwrap these bytes even when the underlying
        // stream reports nothing ready.
        is.tlen = left;
        this.os = new SSLSocketOutputStream(sos, sndBuf);
    }

    @Override
    public InetAddress getInetAddress()
    {
        return socket == null ? super.getInetAddress() : socket.getInetAddress();
    }

    @Override
    public InputStream getInputStream()
        throws
            IOException
    {
        return is;
    }

    @Override
    public OutputStream getOutputStream()
        throws
            IOException
    {
        return os;
    }

    @Override
    public synchronized void close()
        throws
            IOException
    {
        super.close();
        if (socket != null) socket.close();
    }

    /*
     * private classes
     */

    private final static ByteBuffer ZERO_BUFFER = ByteBuffer.wrap(new byte[]{});

    /**
     * Decrypts lazily: available() moves ciphertext from the socket into tmp and unwraps it into
     * buf. The read methods only hand out bytes already in buf and never touch the socket.
     */
    private class /* inner */SSLSocketInputStream
        extends
            InputStream
    {
        private final InputStream    is;
        /**
         * The plaintext window is buf[offset, offset + length), and the ciphertext window is
         * tmp[toff, toff + tlen).
         */
        private byte[]               buf;

        private int                  offset;
        private int                  length;

        private byte[]               tmp  = new byte[32 * 1024]; // 32K
        private int                  toff = 0;
        private int                  tlen = 0;


        public SSLSocketInputStream(final InputStream is, final byte[] buf)
        {
            this.is     = is;
            this.buf    = buf;
            this.offset = 0;
            this.length = 0;
        }

        @Override
        public int available()
            throws
                IOException
        {
            // Reading no more than the reported count means only bytes the stream says are ready
            // are taken.
            final int available = is.available();

            if (available > 0 || tlen > 0) {
                // 1. fill tmp buffer
                final int off = toff + tlen;
                tlen         += is.read(tmp, off, Math.min(available, tmp.length - off));

                // 2. unwrap from tmp into buf and compact tmp into tmp
                while (tlen > 0) {
                    // Plaintext is appended after the data already in buf, into its free tail.
                    final SSLEngineResult result = engine.unwrap(ByteBuffer.wrap(tmp, toff, tlen),
                                                                 ByteBuffer.wrap(buf,
                                                                                 offset + length,
                                                                                 buf.length - (offset + length)));
                    final int consumed = result.bytesConsumed();

                    // Zero consumed means the engine cannot finish a record, for example when only
                    // part of one has arrived or buf's tail has no room. The bytes stay in tmp for
                    // a later call.
                    if (consumed == 0) {
                        break;
                    }

                    toff    += consumed;
                    tlen     = tlen - consumed;
                    length  += result.bytesProduced();

                    info.addTransportReadBytes(consumed);
                }

                if (tlen == 0) {
                    toff = 0;
                } else {
                    // Leftover bytes are moved to the front when they are fewer than the consumed
                    // prefix and that prefix passes half of tmp, or when they reach the end of tmp
                    // and so leave no room to read the rest of their record. For example, with tmp
                    // at 32768, toff 20000 and tlen 500, only 500 bytes are copied.
                    if (tlen < toff && toff > tmp.length / 2 || toff + tlen == tmp.length) {
                        System.arraycopy(tmp, toff, tmp, 0, tlen);
                        toff = 0;
                    }
                }
            }

            // Returns the count of decrypted bytes ready to read, not the count of raw bytes on
            // the socket.
            return length;
        }


        public int read()
            throws
                IOException
        {
            // Expects length > 0, so callers check available() first; -1 when nothing is buffered.
            if (length == 0) {
                return -1;
            }
            // Masking yields 0 to 255, so a 0xFF byte is not mistaken for the -1 end marker.
            final int read = buf[offset] & 0xFF;
            if (length == 1) {
                // Once buf is drained, offset returns to 0 so the next unwrap writes from the
                // start of buf.
                offset = length = 0;
            } else {
                offset++;
                length--;
            }

            return read;
        }

        public int read(final byte[] b, final int off, final int len)
            throws
                IOException
        {
            // Returns 0, not -1, when nothing has been decrypted; it neither blocks nor reads the
            // socket.
            if (length == 0) {
                return 0;
            }

            // Copies at most what is buffered: with length 100 and len 30, 30 bytes are returned
            // and 70 stay, starting at offset + 30.
            final int  read = Math.min(length, len);
            final int  left = length - read;

            System.arraycopy(buf, offset, b, off, read);

            if (left == 0) {
                offset = length = 0;
            } else {
                offset += read;
                length  = left;
            }

            return read;
        }
    }


    /**
     * Collects plaintext in buf on write; only flush wraps it with the engine and sends the
     * records.
     */
    private class /* inner */SSLSocketOutputStream
        extends
            OutputStream
    {
        private final OutputStream os;
        private byte[]             buf;

        private int                offset;
        private int                length;

        private byte[]             tmp = new byte[32 * 1024]; // 32K
        private byte[]             one = new byte[1];


        public SSLSocketOutputStream(final OutputStream os, final byte[] buf)
        {
            this.os     = os;
            this.buf    = buf;
            this.offset = 0;
            this.length = 0;
        }

        public void write(final int b)
            throws
                IOException
        {
            one[0] = (byte)b;
            write(one, 0, 1);
        }

        public void write(final byte[] b, final int off, final int len)
            throws
                IOException
        {
            // For example, with buf at 131072, length 100000 and len 40000, the total of 140000
            // reaches capacity, so a 280000-byte buffer takes the old 100000 bytes at position 0.
            if (length + len >= buf.length) { // not enough capacity to keep old data and write new data, so rearrange and resize buffer
                final byte[] nbuf = new byte[2 * (len + length)];
                System.arraycopy(buf, offset, nbuf, 0, length);
                buf = nbuf;
                offset = 0;
            } else if (offset + length + len >= buf.length) { // not enough capacity to write data without moving
                // The pending bytes fit but the tail of buf does not, so they slide to the front
                // of buf.
                System.arraycopy(buf, offset, buf, 0, length);
                offset = 0;
            }

            // Nothing is sent here; data waits in buf until flush.
            System.arraycopy(b, off, buf, offset + length, len);
            length += len;
        }


        public void flush()
            throws
                IOException
        {
            if (length > 0) {
                // tmp, 32768 bytes, receives one wrap result per iteration, and that result is
                // written out before the next.
                final ByteBuffer dst = ByteBuffer.wrap(tmp);

                while (length > 0) {
                    dst.clear();
                    final SSLEngineResult result = engine.wrap(ByteBuffer.wrap(buf, offset, length), dst);
                    final int consumed = result.bytesConsumed();

                    // If the engine consumes nothing, for example when tmp has too little room for
                    // a record, the remaining plaintext stays buffered for a later flush.
                    if (consumed == 0) {
                        break;
                    }

                    final int produced = result.bytesProduced();
                    os.write(tmp, 0, produced);
                    os.flush();

                    offset += consumed;
                    length -= consumed;

                    info.addTransportWrittenBytes(produced);
                }

                if (length == 0) {
                    offset = 0;
                }
            }

            os.flush();
        }
    }

    /*
     * static methods
     */

    public static int handshake(final InputStream is, final OutputStream os, final SSLEngine engine, final TransportLayerInfo info, final byte[] src, final byte[] dst, final int timeout)
        throws
            Exception
    {
        // Polls the engine's handshake status once per iteration, acts on it, then sleeps 10 ms,
        // for timeout / 10 iterations. A timeout of 10000 ms gives 1000 iterations, while a
        // timeout under 10 ms gives none, so it throws at once. Reads take only bytes that
        // is.available() reports.
        final int handshakeSleep = 10; // miliseconds
        engine.beginHandshake();

        // src[srcOffset, srcOffset + srcLength) holds ciphertext that has been received but not
        // yet unwrapped.
        int srcOffset = 0;
        int srcLength = 0;

        for (int i = timeout / handshakeSleep; i > 0; i--) {
            switch (engine.getHandshakeStatus()) {
            case NOT_HANDSHAKING:
            case FINISHED:
                // What is left in src follows the last handshake message; it moves to the front
                // of src and its length is returned.
                System.arraycopy(src, srcOffset, src, 0, srcLength);
                return srcLength;
            case NEED_TASK:
                // Delegated tasks run on the calling thread, one per iteration.
                final Runnable task = engine.getDelegatedTask();
                if (task != null) task.run();
                break;
            case NEED_UNWRAP:
                // 1. read and unwrap bytes
                {
                    final int available = is.available();

                    if (available > 0) {
                        // New bytes are appended after the bytes still waiting in src.
                        srcLength += is.read(src, srcOffset + srcLength, available);
                    }

                    while (srcLength > 0) {
                        final SSLEngineResult result = engine.unwrap(ByteBuffer.wrap(src, srcOffset, srcLength),
                                                                     ByteBuffer.wrap(dst));
                        final int consumed = result.bytesConsumed();

                        if (consumed == 0) {
                            // A partial record stays in src until more bytes arrive in a later
                            // iteration.
                            break;
                        }

                        srcOffset += consumed;
                        srcLength -= consumed;

                        info.addTransportReadBytes(consumed);

                        // Records after the last handshake message are left for the input stream.
                        if (result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                            break;
                        }
                    }
                }
                break;
            case NEED_WRAP: // 2. wrap and write bytes
                {
                    // Wrapping an empty buffer makes the engine emit its next handshake message
                    // into dst.
                    final SSLEngineResult result = engine.wrap(ZERO_BUFFER, ByteBuffer.wrap(dst));
                    final int             produced = result.bytesProduced();

                    os.write(dst, 0, produced);
                    os.flush();

                    info.addTransportWrittenBytes(produced);
                }
                break;
            }

            // Every status except completion waits 10 ms, so each handshake step costs at least
            // one sleep.
            Thread.sleep(handshakeSleep);
        }

        throw new Exception("Timeout exception");
    }
}
