package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;

public interface IVideoDecoder extends IInvocable {

	/**
	 * Each frame type is a distinct bit, so types can be combined in one mask; e.g. I_FRAME |
	 * CONFIGURATION_FRAME is 0x11.
	 */
	public static final int I_FRAME				= 0x01;
	public static final int P_FRAME				= 0x02;
	public static final int B_FRAME				= 0x04;
	public static final int CONFIGURATION_FRAME	= 0x10;

	public int id();

	/**
	 * Decodes the given frame.
	 *
	 * @param	tag		a custom object that should be passed to a callback.
	 * @param	frame	frame to be decoded.
	 * @param	callback	callback that should be invoked on complete, on error and to send the decoded picture(s).
	 */
	void decodeFrame(
		final Object tag,
		final ByteArray frame,
		final ICallback callback
	);

	/**
	 * Releases all resources associated with this video decoder.
	 */
	void release();

	/**
	 * Receives the results of decoding.
	 */
	public static interface ICallback {

		/**
		 * Called with information about the frame.
		 *
		 * @param	width
		 * @param	height
		 * @param	frameInfo	frame offsets.
		 */
		void onFrameInfo(final int width, final int height, final int[] frameInfo);

		/**
		 * Called when a frame corresponding to the given tag is delayed.
		 *
		 * @param	tag		tag that corresponds to the delayed frame.
		 */
		void onDelayedFrame(final Object tag);

		/**
		 * Called when a frame is decoded.
		 *
		 * @param	frame	decoded frame.
		 */
		void onDecodedFrame(final VideoFrame frame);

		/**
		 * Called if an exception occurs.
		 *
		 * @param	tag		tag that corresponds to the frame.
		 * @param	e		thrown exception.
		 */
		void onException(final Object tag, final Exception e);
	}

	/**
	 * Empty implementation of {@link ICallback}.
	 */
	public static class CallbackAdapter implements ICallback {
		/**
		 * Every callback does nothing, so a subclass overrides only the ones it needs.
		 */
		public void onFrameInfo(
			final int width,
			final int height,
			final int[] frameInfo
		) {}

		public void onDelayedFrame(final Object tag) {}

		public void onDecodedFrame(final VideoFrame frame) {}

		public void onException(final Object tag, final Exception e) {}
	}

	/**
	 * String names for extra decoder operations that are not declared as methods on this
	 * interface.
	 */
	public static class Method extends IInvocable.Method {

		public static final String GET_FRAME_TYPE			= "getFrameType";
		public static final String IS_KEY_FRAME				= "isKeyFrame";
		public static final String IS_DEBLOCKING_DISABLED	= "isDeblockingDisabled";
		public static final String SET_DEBLOCKING_DISABLED	= "setDeblockingDisabled";

		/**
		 * Protected so the class can be extended, but not created directly from other packages.
		 */
		protected Method() { super(); }
	}
}
