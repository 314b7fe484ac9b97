/*
 * Base for video decoders. decodeFrame holds back input until a key frame arrives, lets
 * configuration frames through at any time, hands the data to the subclass's _decodeFrame, and
 * routes any exception to the caller's callback. The defaults decode nothing and count every frame
 * as a key frame. VideoDecoderCallback wraps a caller's callback and converts raw YCbCr output to
 * RGB, using buffers held in the decoder's rgb and frames fields.
 */
package com.quanoria.codec;

import com.quanoria.io.ByteArray;
import com.quanoria.video.VideoFrame;
import com.quanoria.video.core.RGB;

import java.util.Arrays;

public abstract class AbstractVideoDecoder implements IVideoDecoder
{
    /**
     * Reorders frames: add stores each frame by id modulo 16, and next hands frames out strictly
     * in id order, returning null while the next expected id is absent. The mask needs a
     * power-of-two length, and an id 16 ahead of nextId overwrites a slot not yet taken.
     */
    public final class FrameBuffer
    {
        private final BufferedFrame[] frames;
        private int                   nextId;

        public FrameBuffer()
        {
            frames = new BufferedFrame[16];
            nextId = 0;
        }

        public void add(int id, BufferedFrame frame)
        {
            // Id 0 restarts the sequence, so next expects 0 again.
            if (id == 0)
                nextId = 0;

            final int ndx = id & (frames.length - 1);
            frames[ndx] = frame;
            System.out.println("=> " + nextId + "  " + Arrays.toString(frames));

        }

        public BufferedFrame next()
        {
            final int ndx = nextId & (frames.length - 1);

            final BufferedFrame frame = frames[ndx];
            if (frame == null)
                return null;

            frames[ndx] = null;

            nextId++;

            return frame;
        }
    }

    /**
     * Forwards every event to the wrapped callback, which the constructor or set must supply
     * before any event arrives.
     */
    public class VideoDecoderCallback implements ICallback
    {
        private ICallback callback;

        public VideoDecoderCallback()
        {}

        public VideoDecoderCallback(ICallback callback)
        {
            this.callback = callback;
        }

        public ICallback get()
        {
            return callback;
        }

        public VideoDecoderCallback set(ICallback callback)
        {
            this.callback = callback;
            return this;
        }

        @Override
        public void onFrameInfo(final int width, final int height, final int[] offset)
        {
            callback.onFrameInfo(width, height, offset);
        }

        @Override
        public void onDelayedFrame(final Object tag)
        {
            callback.onDelayedFrame(tag);
        }

        @Override
        public void onDecodedFrame(final Object tag, final int width, final int height, final byte[][] ycbcr)
        {
            callback.onDecodedFrame(tag, width, height, ycbcr);

            // Allocates on the first frame, because rgb starts with null slots, and reallocates
            // when the first buffer's length no longer matches width * height.
            if (rgb[0] == null || rgb[0].length != width * height)
                rgb = RGB.allocateArray(4, width, height);

            // Picks the target buffer by the decoder's frames counter masked with rgb.length - 1,
            // so successive frames rotate through the buffers.
            final VideoFrame videoFrame = new VideoFrame(width, height, rgb[frames++ & (rgb.length - 1)], tag);

            RGB.convertYCbCr420(videoFrame, ycbcr);

            callback.onDecodedFrame(videoFrame);
        }

        @Override
        public void onDecodedFrame(final VideoFrame frame)
        {
            callback.onDecodedFrame(frame);
        }

        @Override
        public void onException(final Object tag, final Exception e)
        {
            callback.onException(tag, e);
        }

        /**
         * Not part of ICallback: wraps already packed RGB in a VideoFrame without conversion.
         */
        public void onDecodedFrame(Object tag, int width, int height, int[] rgb)
        {
            callback.onDecodedFrame(new VideoFrame(width, height, rgb, tag));
        }
    }

    public final class DecodedFrameCounterCallback extends VideoDecoderCallback implements ICallback
    {
        /**
         * Its own count, separate from the decoder's frames field that the parent method uses to
         * pick a buffer.
         */
        private int frames;

        public DecodedFrameCounterCallback()
        {
            super();
            frames = 0;
        }

        public int getDecodedFramesNumber()
        {
            return frames;
        }

        @Override
        public VideoDecoderCallback set(ICallback callback)
        {
            // Swapping in a new callback restarts the count.
            frames = 0;
            return super.set(callback);
        }

        @Override
        public void onDecodedFrame(final Object tag, final int width, final int height, final byte[][] ycbcr)
        {
            frames++;
            super.onDecodedFrame(tag, width, height, ycbcr);
        }
    }

    private int[][]  rgb;
    private int      frames;

    private boolean  isKeyFrameReceived;

    public AbstractVideoDecoder()
    {
        rgb = new int[2][];
        frames = 0;

        isKeyFrameReceived = false;
    }

    @Override
    public Object invoke(String method, Object... args) throws Exception
    {
        return Method.throwMethodIsNotSupported(method);
    }

    @Override
    public void decodeFrame(final Object tag, final ByteArray data, final ICallback callback)
    {
        // Until the first key frame, non-configuration frames are dropped silently; once set, the
        // flag stays set for the decoder's lifetime.
        if (!_isConfigurationFrame(data) && !isKeyFrameReceived)
        {
            if (_isKeyFrame(data))
                isKeyFrameReceived = true;
            else
            {
                return;
            }
        }

        try
        {
            _decodeFrame(tag, data, callback);
        }
        catch (final Exception e)
        {
            callback.onException(tag, e);
        }
    }

    @Override
    public void release()
    {}

    protected void _decodeFrame(final Object tag, final ByteArray data, final ICallback callback) throws Exception
    {}

    protected boolean _isConfigurationFrame(final ByteArray data)
    {
        return false;
    }

    protected boolean _isKeyFrame(final ByteArray data)
    {
        return true;
    }
}
