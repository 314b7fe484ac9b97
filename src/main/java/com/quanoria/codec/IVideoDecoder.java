/*
 * Contract for video decoders that take encoded frames and report results through a callback, with
 * invoke for named extra operations. Each frame is passed with an opaque tag, and callback events
 * carry a tag with the decoded output or the exception.
 */
package com.quanoria.codec;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;
import com.quanoria.video.VideoFrame;

public interface IVideoDecoder extends IInvocable
{
    /**
     * Holds decoded YCbCr planes with their tag and the callback to deliver them to later;
     * FrameBuffer stores frames of this type.
     */
    public static final class BufferedFrame
    {
        public final Object   tag;
        public final byte[][] ycbcr;

        public final ICallback callback;

        public BufferedFrame(final Object tag, final byte[][] ycbcr, final ICallback callback)
        {
            this.tag = tag;
            this.ycbcr = ycbcr;

            this.callback = callback;
        }

        @Override
        public String toString()
        {
            return "BufferedFrame [" + tag + "]";
        }
    }

    static interface ICallback
    {
        void onFrameInfo(int width, int height, int[] offset);

        void onDelayedFrame(Object tag);

        void onDecodedFrame(Object tag, int width, int height, byte[][] ycbcr);

        void onDecodedFrame(VideoFrame frame);

        void onException(Object tag, Exception e);
    }

    /**
     * No-op base so callers override only the events they need; exceptions are printed rather than
     * dropped.
     */
    static class CallbackAdapter implements ICallback
    {
        @Override
        public void onFrameInfo(final int width, final int height, final int[] offset)
        {}

        @Override
        public void onDelayedFrame(final Object tag)
        {}

        @Override
        public void onDecodedFrame(final Object tag, final int width, final int height, final byte[][] ycbcr)
        {}

        @Override
        public void onDecodedFrame(final VideoFrame frame)
        {}

        @Override
        public void onException(final Object tag, final Exception e)
        {
            System.out.println("IVideoDecoder.ICallback#onException()");
            e.printStackTrace();
        }
    }

    /**
     * Frame type flags use separate bits, so they can be combined with OR and tested with AND.
     */
    public static final int I_FRAME             = 0x01; // [0000 0000 0001]
    public static final int P_FRAME             = 0x02; // [0000 0000 0010]
    public static final int B_FRAME             = 0x04; // [0000 0000 0100]

    public static final int CONFIGURATION_FRAME = 0x10; // [0000 0001 0000]

    /**
     * Names accepted by invoke, adding to the inherited getMethods name.
     */
    public static class Method extends IInvocable.Method
    {
        public static final String GET_FRAME_TYPE             = "getFrameType";
        public static final String IS_KEY_FRAME               = "isKeyFrame";
        public static final String IS_DEBLOCKING_DISABLED     = "isDeblockingDisabled";
        public static final String SET_DEBLOCKING_DISABLED    = "setDeblockingDisabled";

        protected Method()
        {}
    }

    int id();

    void decodeFrame(Object tag, ByteArray data, ICallback callback);

    void release();
}
