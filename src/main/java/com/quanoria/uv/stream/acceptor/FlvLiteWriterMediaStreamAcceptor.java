/*
 * Records incoming audio and video packets to a file as a sequence of tags with a file header,
 * leaving notify events unused. Each packet is queued per stream with its timestamp, and
 * write(int, int) then moves queued frames to the output, merging the two queues by timestamp. The
 * output is opened lazily on the first frame write and stays open until release, which flushes,
 * closes and tells the listener. In append mode the constructor reads the last tag timestamp of
 * the existing file and shifts every new timestamp past it. Write and close failures go to the
 * listener instead of being thrown.
 */
package com.quanoria.uv.stream.acceptor;

import com.quanoria.io.FileRandomAccessInputStream;
import com.quanoria.io.IOUtils;
import com.quanoria.io.RandomAccessInputStream;
import com.quanoria.uv.rtmp.core.Video;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

public final class FlvLiteWriterMediaStreamAcceptor implements IMediaStreamAcceptor {

	public static interface IListener {

		/**
		 * Fire by release().
		 */
		void onFileClose(String file);

		/**
		 * Fire by write or release.
		 */
		void onException(Exception e);

	}

	public static class ListenerAdapter implements IListener {

		@Override
		public void onFileClose(String file) {
		}

		@Override
		public void onException(Exception e) {
		}

	}

	/**
	 * A queued packet with its tag type and final file timestamp, offset included.
	 */
	private final class MediaDataFrame {
		public final int type;
		public final long timestamp;
		public final Object data;

		public MediaDataFrame(int type, long timestamp, Object data) {
			this.type = type;
			this.timestamp = timestamp;
			this.data = data;
		}
	}
	/**
	 * Shared no-op listener, so listener is never null and callbacks need no null check.
	 */
	private static final IListener EMPTY_LISTENER = new ListenerAdapter();

	private final String file;
	private final boolean append;
	private final int bufferSize;

	/**
	 * Added to every frame timestamp; nonzero only when appending to a file whose last tag has a
	 * positive timestamp.
	 */
	private final long audioTimestampOffset, videoTimestampOffset;

	private long initialTimestamp = -1;
	private long audioTimestamp = -1;
	private long videoTimestamp = -1;
	private OutputStream os = null;
	private IListener listener = null;
	private LinkedList<MediaDataFrame> audioBuffer = null;
	private LinkedList<MediaDataFrame> videoBuffer = null;

	public FlvLiteWriterMediaStreamAcceptor(String file, int bufferSize) throws Exception {
		this(file, false, bufferSize);
	}

	public FlvLiteWriterMediaStreamAcceptor(File file, int bufferSize) throws Exception {
		this(file.getAbsolutePath(), false, bufferSize);
	}

	public FlvLiteWriterMediaStreamAcceptor(String file, boolean append, int bufferSize) throws Exception {
		this.file = file;
		this.append = append;
		this.bufferSize = bufferSize;
		this.listener = EMPTY_LISTENER;
		if (this.append) {
			long lastTimestamp = getLastTimestamp(file);
			if (lastTimestamp <= 0) {
				this.audioTimestampOffset = 0;
				this.videoTimestampOffset = 0;
			} else {
				// Starts new frames 100 after the last timestamp found; a last timestamp of 5000
				// puts a new frame whose own timestamp is 0 at 5100.
				this.audioTimestampOffset = lastTimestamp + 100;
				this.videoTimestampOffset = lastTimestamp + 100;
			}
		} else {
			this.audioTimestampOffset = 0;
			this.videoTimestampOffset = 0;
		}
		audioBuffer = new LinkedList<MediaDataFrame>();
		videoBuffer = new LinkedList<MediaDataFrame>();
	}

	public FlvLiteWriterMediaStreamAcceptor(File file, boolean append, int bufferSize) throws Exception {
		this(file.getAbsolutePath(), append, bufferSize);
	}

	public void setListener(IListener listener) {
		this.listener = listener == null ? EMPTY_LISTENER : listener;
	}

	@Override
	public void onAudioData(MediaData data) {
		int size = data.size();
		// Empty packets are dropped before they can set initialTimestamp.
		if (size <= 0) {
			return;
		}
		// The first packet from either stream sets initialTimestamp, which both callbacks share.
		if (initialTimestamp < 0) {
			initialTimestamp = data.rtime;
			audioTimestamp = -data.rtime;
		} else if (audioTimestamp < 0) {
			audioTimestamp = -initialTimestamp;
		}
		// The stored timestamp is taken from calculateMediaFrameAbsoluteTimestamp, which returns
		// the packet's own timestamp field.
		audioTimestamp = calculateMediaFrameAbsoluteTimestamp(audioTimestamp, data);
		audioBuffer.add(new MediaDataFrame(TYPE_AUDIO, audioTimestampOffset + audioTimestamp, data));
		write(0, 0);
	}

	@Override
	public void onVideoData(MediaData data) {
		int size = data.size();
		if (size <= 0) {
			return;
		}
		if (initialTimestamp < 0) {
			initialTimestamp = data.rtime;
			videoTimestamp = -data.rtime;
		} else if (videoTimestamp < 0) {
			videoTimestamp = -initialTimestamp;
		}
		int tag = data.tag();
		int codec = Video.getCodec(tag);
		int frame = Video.getFrame(tag);
		// Packets whose frame value from Video.getFrame is 5 or more are never written.
		if (frame >= 5) {
			return;
		}
		// AVC key frame: skip packets whose second byte is above 1
		if (codec == 7 && frame == 1) {
			byte sbyte = 0;
			if (data instanceof MediaDataByteArray) {
				MediaDataByteArray array = (MediaDataByteArray) data;
				sbyte = array.payload.array[array.payload.offset + 1];
			} else {
				// For other packet types the first two bytes are read from the stream; an
				// IOException leaves sbyte at 0, so the packet is kept.
				byte[] config = new byte[2];
				try {
					data.read().read(config);
					sbyte = config[1];
				} catch (IOException e) {
				}
			}
			if ((sbyte & 0xff) > 1) {
				return;
			}
		}
		videoTimestamp = calculateMediaFrameAbsoluteTimestamp(videoTimestamp, data);
		videoBuffer.add(new MediaDataFrame(TYPE_VIDEO, videoTimestampOffset + videoTimestamp, data));
		write(0, 0);
	}

	@Override
	public void onNotify(Object data) {
	}

	@Override
	public void release() {
		// When no frame was ever written the file was never opened, so release returns without
		// calling onFileClose.
		if (os == null) {
			return;
		}
		try {
			// Drains any frames still queued before the stream is flushed and closed.
			write(0, 0);
			try {
				os.flush();
			} finally {
				os.close();
			}
			// Cleared only after a successful close; after an exception os stays set, and a later
			// release tries again.
			os = null;
		} catch (Exception e) {
			listener.onException(e);
		} finally {
			// Runs even after a failure, so onFileClose follows onException for the same release.
			listener.onFileClose(file);
		}
	}

	private static final byte TYPE_AUDIO = 0x08;
	private static final byte TYPE_VIDEO = 0x09;

	public final OutputStream getOutputStream() throws IOException {
		if (os != null) {
			return os;
		}
		// In append mode the header is written again after the existing content.
		this.os = new FileOutputStream(file, append);
		this.os = bufferSize > 0 ? new BufferedOutputStream(os, bufferSize) : os;
		// A fixed nine-byte header followed by a four-byte big-endian zero is written once, when
		// the stream is first created.
		this.os.write(new byte[]{
			0x46, 0x4c, 0x56, 0x01, 0x05, 0x00, 0x00, 0x00, 0x09
		});
		IOUtils.writeIntBE(this.os, 0);
		return os;
	}

	private void write(int audioFramesToKeep, int videoFramesToKeep) {
		int audioFramesSize = audioBuffer.size();
		int videoFramesSize = videoBuffer.size();
		if (audioFramesSize == 0) {
			// When no audio is queued and video frames are kept, nothing is written until at least
			// 8 frames wait, then half go out: 10 frames write 5. A keep count of 0 drains the
			// queue.
			int n = videoFramesToKeep == 0 ? videoFramesSize : (videoFramesSize >= 8 ? videoFramesSize / 2 : 0);
			for (int i = 0; i < n; i++) {
				write(pollFirst(videoBuffer));
			}
		} else if (videoFramesSize == 0) {
			// The same rule for audio alone, with a threshold of 16 frames.
			int n = audioFramesToKeep == 0 ? audioFramesSize : (audioFramesSize >= 16 ? audioFramesSize / 2 : 0);
			for (int i = 0; i < n; i++) {
				write(pollFirst(audioBuffer));
			}
		} else {
			MediaDataFrame frame = null;
			// Repeatedly writes whichever head frame has the lower timestamp, video on ties, until
			// one queue is down to its keep count; the rest of the other queue waits for a later
			// call.
			while (audioBuffer.size() > audioFramesToKeep && videoBuffer.size() > videoFramesToKeep) {
				MediaDataFrame audio = audioBuffer.getFirst();
				MediaDataFrame video = videoBuffer.getFirst();
				frame = null;
				if (video.timestamp <= audio.timestamp) {
					frame = pollFirst(videoBuffer);
				} else {
					frame = pollFirst(audioBuffer);
				}
				write(frame);
			}
		}
	}

	private void write(MediaDataFrame frame) {
		try {
			OutputStream os = getOutputStream();
			switch (frame.type) {
				case TYPE_AUDIO:
				case TYPE_VIDEO:
					MediaData data = (MediaData) frame.data;
					int size = data.size();
					// Tag layout: one type byte, the payload size in three big-endian bytes, the
					// low 24 timestamp bits, then bits 24 to 31, and three zero bytes.
					os.write(frame.type);
					IOUtils.writeMediumIntBE(os, size);
					IOUtils.writeMediumIntBE(os, (int) (frame.timestamp & 0xFFFFFF));
					// Example: timestamp 0x01234567 is written as 0x234567 followed by 0x01.
					os.write((int) (frame.timestamp >> 24 & 0xFF));
					os.write(0);
					os.write(0);
					os.write(0);
					data.write(os, 0, size);
					// The trailing value is the 11-byte tag header plus the payload, which
					// getLastTimestamp reads back from the end of the file.
					IOUtils.writeIntBE(os, 11 + size);
					break;
			}
		} catch (Exception e) {
			listener.onException(e);
		}
	}

	private MediaDataFrame pollFirst(LinkedList<MediaDataFrame> list) {
		return list.isEmpty() ? null : list.removeFirst();
	}

	private static long calculateMediaFrameAbsoluteTimestamp(long timestamp, MediaData data) {
		return data.timestamp;
	}

	private static long getLastTimestamp(String file) {
		RandomAccessInputStream rais = null;
		try {
			rais = new FileRandomAccessInputStream(file);
			//	file size
			int fileLength = rais.available();
			//	last size
			rais.seek(fileLength - 4);
			// This is the last tag's header plus payload length, so fileLength - size is just past
			// the type byte and three size bytes of that tag, where its timestamp starts: with a
			// 100-byte payload, size is 111.
			int size = IOUtils.readIntBE(rais);
			//	last type, not check
			rais.seek(fileLength - size);
			//	last 3 bytes
			return IOUtils.readMediumIntBE(rais) + (((long) rais.read()) << 24);
		} catch (Exception e) {
		} finally {
			if (rais != null) {
				try {
					rais.close();
				} catch (Exception e) {
				}
			}
		}
		// A missing, unreadable or malformed file gives -1, which the constructor treats the same
		// as 0: no offset.
		return -1;
	}

}
