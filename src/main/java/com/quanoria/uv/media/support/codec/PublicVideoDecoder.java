/*
 * Exposes an internal video decoder through the public decoder interface, forwarding invoke, id
 * and release unchanged. decodeFrame hands the internal decoder one callback adapter per instance,
 * first pointed at the caller's callback; the adapter forwards each event and repackages decoded
 * frames into the public frame type. Because that adapter is re-targeted on every decodeFrame
 * call, events that arrive after a later call, such as delayed frames, reach the most recently
 * supplied callback.
 */
package com.quanoria.uv.media.support.codec;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.video.VideoFrame;

public final class PublicVideoDecoder implements com.quanoria.uv.media.core.IVideoDecoder {

    private final com.quanoria.codec.IVideoDecoder decoder;
    private final VideoDecoderCallback          callback;

    private static final class VideoDecoderCallback extends com.quanoria.codec.IVideoDecoder.CallbackAdapter implements com.quanoria.codec.IVideoDecoder.ICallback {

        /**
         * Null until the first decodeFrame sets it; every forwarding method dereferences it.
         */
        private IVideoDecoder.ICallback callback;

        public VideoDecoderCallback() {
            super();
        }

        /**
         * Returns this so decodeFrame can retarget and pass the adapter in one expression.
         */
        public VideoDecoderCallback set(final IVideoDecoder.ICallback callback) {
            this.callback = callback;
            return this;
        }

        // com.quanoria.codec.IVideoDecoder.ICallback

        @Override
        public void onFrameInfo(final int width, final int height, final int[] offset) {
            this.callback.onFrameInfo(width, height, offset);
        }

        @Override
        public void onDelayedFrame(final Object tag) {
            this.callback.onDelayedFrame(tag);
        }

        @Override
        public void onDecodedFrame(final VideoFrame frame) {
            // Repackaged into the public frame type with the same timestamp, size, pixel array and tag.
            this.callback.onDecodedFrame(new com.quanoria.uv.media.core.VideoFrame(frame.timestamp, frame.width, frame.height, frame.rgb, frame.tag));
        }

        @Override
        public void onException(final Object tag, final Exception e) {
            this.callback.onException(tag, e);
        }
    }

    //
    // Public section
    //

    public PublicVideoDecoder(final com.quanoria.codec.IVideoDecoder decoder) {
        super();
        this.decoder  = decoder;
        this.callback = new VideoDecoderCallback();
    }

    @Override
    public Object invoke(final String method, final Object... input) throws Exception {
        return decoder.invoke(method, input);
    }

    @Override
    public int id() {
        return decoder.id();
    }

    @Override
    public void decodeFrame(final Object tag, final ByteArray frameData, final IVideoDecoder.ICallback callback) {
        // Retargets the shared adapter before decoding, replacing whatever callback an earlier
        // call supplied.
        decoder.decodeFrame(tag, frameData, this.callback.set(callback));
    }

    @Override
    public void release() {
        decoder.release();
    }
}
