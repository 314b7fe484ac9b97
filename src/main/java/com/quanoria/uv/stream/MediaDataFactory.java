/*
 * Builds MediaData packets from one or more ByteArray payloads and gives static helpers that pull
 * a packet's bytes back out, compare packets, total their sizes and render them as hex. A single
 * payload gives a MediaDataByteArray and several give a MediaDataByteArrays; the prefix overloads
 * build a new multi-part packet whose first part is the prefix. The payload helpers return a
 * MediaDataByteArray's payload without copying it and otherwise copy bytes out through read() or
 * write(). The equality and hex helpers go through getMediaDataPayload.
 */
package com.quanoria.uv.stream;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.stream.support.MediaDataByteArray;
import com.quanoria.uv.stream.support.MediaDataByteArrays;

import java.util.List;

public class MediaDataFactory {

	public static MediaData create(int rtime, byte[] payload) {
		return new MediaDataByteArray(rtime, payload);
	}

	public static MediaData create(int rtime, ByteArray payload) {
		return new MediaDataByteArray(rtime, payload);
	}

	public static MediaData create(int rtime, long timestamp, ByteArray payload) {
		return new MediaDataByteArray(rtime, timestamp, payload);
	}

	public static MediaData create(int rtime, long timestamp, int tag, ByteArray payload) {
		return new MediaDataByteArray(rtime, timestamp, tag, payload);
	}

	public static MediaData create(int rtime, long timestamp, int tag, ByteArray[] payload) {
		return new MediaDataByteArrays(rtime, timestamp, tag, payload);
	}

	/**
	 * The list is copied into an array of exactly its size, so the result is the same as the array
	 * overload.
	 */
	public static MediaData create(int rtime, long timestamp, int tag, List<ByteArray> payload) {
		return create(rtime, timestamp, tag, payload.toArray(new ByteArray[payload.size()]));
	}

	/**
	 * Keeps the original packet's tag; the other overload lets the caller replace it.
	 */
	public static MediaData create(ByteArray prefix, MediaData mediaData) {
		return create(mediaData.tag(), prefix, mediaData);
	}

	public static MediaData create(int tag, ByteArray prefix, MediaData mediaData) {
		if (mediaData instanceof MediaDataByteArray) {
			MediaDataByteArray media = (MediaDataByteArray) mediaData;
			// The single payload becomes the second part, after the prefix, and rtime and
			// timestamp are carried over.
			return new MediaDataByteArrays(media.rtime, media.timestamp, tag, new ByteArray[]{prefix, media.payload});
		} else if (mediaData instanceof MediaDataByteArrays) {
			MediaDataByteArrays media = (MediaDataByteArrays) mediaData;
			// A multi-part packet is flattened rather than nested: with three existing parts the
			// new array holds four, the prefix at index 0 and the old parts at 1 to 3.
			ByteArray[] payload = new ByteArray[media.payload.length + 1];
			payload[0] = prefix;
			System.arraycopy(media.payload, 0, payload, 1, media.payload.length);
			return new MediaDataByteArrays(media.rtime, media.timestamp, tag, payload);
		}
		// Any other MediaData subtype is first copied into a ByteArray, so its whole content is
		// read here.
		return new MediaDataByteArrays(mediaData.rtime, mediaData.timestamp, tag, new ByteArray[]{prefix, MediaDataFactory.getMediaDataPayload(mediaData)});
	}

	/**
	 * Return true if two stream packages are equals.
	 */
	public static boolean equals(MediaData data1, MediaData data2) {
		if (data1.size() != data2.size()) {
			return false;
		}
		// Sizes are compared first so that packets of different lengths are rejected before any
		// payload is copied out.
		return getMediaDataPayload(data1).equals(getMediaDataPayload(data2));
	}

	/**
	 * Return true if two stream packages are equals.
	 */
	public static boolean equals(MediaData[] datas1, MediaData[] datas2) {
		// Arrays of different lengths are unequal; otherwise packets are compared pairwise by
		// index and the first mismatch ends the check.
		if (datas1.length != datas2.length) {
			return false;
		}
		for (int i = 0; i < datas1.length; i++) {
			if (!equals(datas1[i], datas2[i])) {
				return false;
			}
		}
		return true;
	}

	public static ByteArray getMediaDataPayload(MediaData mediaData) {
		return getMediaDataPayload(mediaData, null, 0);
	}

	public static ByteArray getMediaDataPayload(MediaData mediaData, byte[] buf, int offset) {
		if (mediaData instanceof MediaDataByteArray) {
			// This payload is returned as is, so buf and offset are ignored and the caller shares
			// the packet's storage.
			return ((MediaDataByteArray) mediaData).payload;
		}
		int size = mediaData.size();
		// The buffer is reused when the data fits (offset + size <= buf.length); otherwise a new
		// size + 4 array at offset 0 is used.
		if (buf == null || (buf != null && (offset + size) > buf.length)) {
			buf = new byte[size + 4];
			offset = 0;
		}
		try {
			mediaData.read().read(buf, offset, size);
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
		// The result views size bytes of buf starting at offset, which is the caller's buffer when
		// it fit and the new array otherwise.
		return new ByteArray(buf, offset, size);
	}

	public static ByteArray getMediaDataPayload(MediaData mediaData, int mediaDataOffset, int mediaDataLength, byte[] OUTPUT_BUFFER, int outputOffset) {
		// The requested range is clamped to what the packet holds: with size 120, mediaDataOffset
		// 100 and mediaDataLength 50 it gives min(50, 20) = 20, and an offset past the end gives
		// 0.
		int size = Math.max(0, Math.min(mediaDataLength, mediaData.size() - mediaDataOffset));
		if (OUTPUT_BUFFER == null || (OUTPUT_BUFFER != null && (outputOffset + size) > OUTPUT_BUFFER.length)) {
			OUTPUT_BUFFER = new byte[size + 4];
			outputOffset = 0;
		}
		if (mediaData instanceof MediaDataByteArray) {
			ByteArray payload = ((MediaDataByteArray) mediaData).payload;
			// A single-array packet is copied directly from its backing array, starting at its own
			// offset plus mediaDataOffset.
			System.arraycopy(payload.array, payload.offset + mediaDataOffset, OUTPUT_BUFFER, outputOffset, size);
		} else {
			try {
				// Other packets write the clamped range into the output buffer through a stream
				// positioned at outputOffset.
				mediaData.write(new ByteArrayOutputStream(OUTPUT_BUFFER, outputOffset), mediaDataOffset, size);
			} catch (Throwable t) {
				throw new IllegalStateException(t);
			}
		}
		return new ByteArray(OUTPUT_BUFFER, outputOffset, size);
	}

	/**
	 * The sum is kept in a long, so many large packets do not overflow an int total.
	 */
	public static long size(MediaData[] datas) {
		long size = 0;
		for (MediaData data : datas) {
			size += data.size();
		}
		return size;
	}

	public static String toHexString(byte[] array) {
		return ByteArrayUtils.toHexString(new ByteArray(array));
	}

	public static String toHexString(ByteArray array) {
		return ByteArrayUtils.toHexString(array);
	}

	public static String toHexString(MediaData mediaData) {
		return ByteArrayUtils.toHexString(getMediaDataPayload(mediaData));
	}

	/**
	 * Protected, so the class is used through its static methods but can still be subclassed.
	 */
	protected MediaDataFactory() {
	}

}
