/*
 * Classifies and decodes H.264 access units stored as length-prefixed NAL units, with the prefix
 * width taken from an ISO/IEC 14496-15 decoder configuration record. Static helpers walk an access
 * unit to classify it by its first slice or by its parameter sets, and parse the configuration
 * record into Config. Each decoder class first feeds the record's SPS and PPS to H264Reader, then
 * splits each frame into NAL units and feeds those too; H264Reader calls back into an inner
 * NalUnitDecoder. That callback keeps one decoder context per SPS id, decodes each slice along a
 * CAVLC or CABAC path chosen by its PPS, deblocks, and reports finished pictures through a wrapped
 * caller callback. Decoder can route pictures through a picture-order buffer, while Decoder_ emits
 * each picture as soon as it completes.
 */
package com.quanoria.codec.h264;

import com.quanoria.codec.Video;
import com.quanoria.codec.AbstractVideoDecoder;
import com.quanoria.codec.IVideoDecoder;
import com.quanoria.codec.core.IBitReader;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.PictureParameterSet;
import com.quanoria.codec.h264.core.SequenceParameterSet;
import com.quanoria.codec.h264.core.SequenceParameterSetX;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.SupplementalEnhancementInformation;
import com.quanoria.codec.h264.support.H264Deblocker;
import com.quanoria.codec.h264.support.H264DecoderContext;
import com.quanoria.codec.h264.support.H264Reader;
import com.quanoria.codec.h264.support.H264ReaderContextX;
import com.quanoria.codec.h264.support.H264ReaderDecoder;
import com.quanoria.codec.h264.support.H264ReaderDecoderL;
import com.quanoria.codec.h264.support.NalUnitContainer;
import com.quanoria.codec.h264.support.cabac.H264ReaderContextECM;
import com.quanoria.codec.h264.support.cabac.H264ReaderDecoderECM;
import com.quanoria.codec.h264.support.cabac.H264ReaderECM;
import com.quanoria.codec.util.FastByteArrayBitReaderBE;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.util.ArrayUtils;

/**
 * H264 (AVC) helper.
 */
public final class H264 {

	/**
	 * Returns <code>true</code> if the H.264 access unit is intra-prediction
	 * only, <code>false</code> otherwise.
	 * 
	 * @param data
	 * @param nalUnitSizeLength
	 * 
	 * @return true if the H.264 access unit is intra-prediction only, false
	 *         otherwise.
	 */
	public static boolean isKeyFrame(final ByteArray data, final int nalUnitSizeLength) {
		// A slice found after any parameter-set units still decides the result, so an access unit
		// holding an SPS, a PPS and an IDR slice counts as a key frame.
		return getFrameType(data, nalUnitSizeLength) == 1; // key frame
	}

	/**
	 * Returns <code>true</code> if the H.264 access unit is a configuration
	 * frame, <code>false</code> otherwise.
	 * 
	 * @param data
	 * @param nalUnitSizeLength
	 * 
	 * @return true if the H.264 access unit holds sps or pps and no slice, false
	 *         otherwise.
	 */
	public static boolean isConfigurationFrame(final ByteArray data, final int nalUnitSizeLength) {
		// True only when an SPS or PPS unit is walked and no slice returns a slice-based type
		// before the walk ends or an out-of-range length stops it.
		return getFrameType(data, nalUnitSizeLength) == 16;
	}

	/**
	 * Returns frame type: that of the first slice, whatever NAL units stand
	 * before it, else 16 if the access unit holds sps or pps, else 0.
	 * 
	 * @param data
	 * @param nalUnitSizeLength
	 * 
	 * @return frame type.
	 */
	public static int getFrameType(final ByteArray data, final int nalUnitSizeLength) {
		final byte[] buf = data.array;
		int off = data.offset;
		int size;
		int type = 0;
		// Each pass consumes one unit, its prefix of nalUnitSizeLength bytes plus its payload;
		// with 4-byte prefixes and 30 bytes, a unit of size 10 leaves 16 bytes for the next pass.
		// Empty data skips the loop and yields 0.
		for (int len = data.length; len > 0; len -= nalUnitSizeLength + size) {
			// The low five bits of the NAL header byte are nal_unit_type in H.264: 5 is an IDR
			// slice, 1 a non-IDR slice, 7 an SPS and 8 a PPS. The type is read before this unit's
			// size is checked.
			switch (buf[off + nalUnitSizeLength] & 0x1f) {
			case 0x05:
				return 1;
			case 0x01:
				// The reader starts just after the one-byte NAL header.
				final IBitReader reader = createBitReader(new ByteArray(buf, off + nalUnitSizeLength + 1));
				// Skips first_mb_in_slice, so the next Exp-Golomb value read is slice_type.
				H264Reader.readUE(reader);
				// The raw slice_type is mapped through Configuration.SLICE_TYPE; the mapped value
				// picks the result 1, 2 or 4, and a value outside these cases moves on to the next
				// unit.
				switch (Configuration.SLICE_TYPE[H264Reader.readUE(reader)]) {
				case 2: // I slice
				case 4:
					return 1;
				case 0: // P slice
				case 3:
					return 2;
				case 1: // B slice
					return 4;
				}
				break;
			case 0x07:
			case 0x08:
				// Remembered rather than returned, so a slice later in the same access unit can
				// still override it.
				type = 16;
				break;
			}
			size = readNalUnitSize(nalUnitSizeLength, buf, off);
			// Stops the walk when the prefix is negative or would run past the remaining bytes,
			// returning whatever type was found so far.
			if (size < 0 || size > len - nalUnitSizeLength) {
				break;
			}
			off += nalUnitSizeLength + size;
		}
		return type;
	}

	/**
	 * Reads decoder configuration.
	 * 
	 * @param config
	 *            decoder specific information as specified by 14496-15.
	 * 
	 * @return decoder configuration
	 */
	public static Config readDecoderConfig(final ByteArray config) {
		final byte[] buf = config.array;
		// Byte 0 (configurationVersion) is skipped; bytes 1 to 3 give profile, compatibility and
		// level.
		int off = config.offset + 1 /*configurationVersion*/;
		final int AVCProfileIndication = buf[off++] & 0xff;
		final int profileCompatibility = buf[off++] & 0xff;
		final int AVCLevelIndication = buf[off++] & 0xff;
		// Only the low two bits count: a byte of 0xFF gives 3, meaning 4-byte length prefixes.
		final int lengthSizeMinusOne = buf[off++] & 0x03;
		// The SPS count is the low five bits, so 0xE1 gives one SPS; each entry is a 2-byte
		// big-endian size followed by that many bytes.
		final byte[][] sps = new byte[buf[off++] & 0x1f][];
		for (int i = 0; i < sps.length; i++) {
			final int size = IOUtils.readShortBE(buf, off);
			sps[i] = IOUtils.read(buf, off + 2, size);
			off += 2 + size;
		}
		// The PPS count uses the whole byte, and its entries use the same 2-byte size layout.
		final byte[][] pps = new byte[buf[off++] & 0xff][];
		for (int i = 0; i < pps.length; i++) {
			final int size = IOUtils.readShortBE(buf, off);
			pps[i] = IOUtils.read(buf, off + 2, size);
			off += 2 + size;
		}
		return new Config(AVCProfileIndication, profileCompatibility, AVCLevelIndication, lengthSizeMinusOne, sps, pps);
	}

	/**
	 * Decoder configuration.
	 * <ul>
	 * <li>AVCProfileIndication as defined in ISO/IEC 14496-10</li>
	 * <li>profile_compatibility as defined in ISO/IEC 14496-10</li>
	 * <li>AVCLevelIndication as defined in ISO/IEC 14496-10</li>
	 * <li>lengthSizeMinusOne, the size in bytes of the NAL unit length field
	 * minus one.</li>
	 * <li>the sequence parameter set NAL units used to configure the
	 * decoder.</li>
	 * <li>the picture parameter set NAL units used to configure the
	 * decoder.</li>
	 * </ul>
	 */
	public static final class Config {

		/**
		 * AVC profile indication as defined in ISO/IEC 14496-10 (e.g. 66 =
		 * Baseline, ...). 1 byte.
		 */
		public final int AVCProfileIndication;

		/**
		 * Profile compatibility as defined in ISO/IEC 14496-10. 1 byte.
		 */
		public final int profileCompatibility;

		/**
		 * AVCLevelIndication as defined in ISO/IEC 14496-10. 1 byte.
		 */
		public final int AVCLevelIndication;

		/**
		 * NAL unit length field size minus one. 2 bits.
		 */
		public final int lengthSizeMinusOne;

		/**
		 * SPS NAL units (ISO/IEC 14496-10).
		 */
		public final byte[][] sps;

		/**
		 * PPS NAL units (ISO/IEC 14496-10).
		 */
		public final byte[][] pps;

		/**
		 * Stores the parsed values; the sps and pps arrays are held by reference, not copied.
		 */
		public Config(final int AVCProfileIndication, final int profileCompatibility, final int AVCLevelIndication, final int lengthSizeMinusOne, final byte[][] sps, final byte[][] pps) {
			this.AVCProfileIndication = AVCProfileIndication;
			this.profileCompatibility = profileCompatibility;
			this.AVCLevelIndication = AVCLevelIndication;
			this.lengthSizeMinusOne = lengthSizeMinusOne;
			this.sps = sps;
			this.pps = pps;
		}
	}

	/**
	 * Decodes one slice's data into the current picture planes; each decoder class binds one
	 * implementation per entropy coding mode.
	 */
	private interface ISliceDecoder {

		void decode(int slice_type, final SliceData slice, final H264DecoderContext decoderContext);
	}

	/**
	 * Returns the NAL unit length.
	 * 
	 * @param length
	 *            is either 1, 2 or 4
	 * @param buf
	 *            byte array
	 * @param i
	 *            position in the byte array
	 * 
	 * @return the NAL unit length.
	 */
	public static int readNalUnitSize(final int length, final byte[] buf, final int i) {
		// A width of 1 reads one unsigned byte, 2 a big-endian short, and any other width a
		// big-endian int; callers reject negative results.
		switch (length) {
		case 1:
			return buf[i] & 0xff;
		case 2:
			return IOUtils.readShortBE(buf, i);
		default:
			return IOUtils.readIntBE(buf, i);
		}
	}

	/**
	 * All NAL parsing in this class goes through this big-endian bit reader over the given bytes.
	 */
	private static IBitReader createBitReader(final ByteArray data) {
		return new FastByteArrayBitReaderBE(data);
	}

	/**
	 * No instances: the class only groups static helpers and nested types.
	 */
	private H264() {
	}

	/**
	 * H.264/AVC decoder.
	 */
	public static class Decoder extends AbstractVideoDecoder {

		/**
		 * Receives parsed NAL units from H264Reader and turns slices into pictures, sharing the
		 * bit reader, current planes and per-SPS contexts across callbacks.
		 */
		private final class NalUnitDecoder implements H264Reader.INalUnitReaderCallback {

			private final class CavlcSliceDecoder implements ISliceDecoder {

				public CavlcSliceDecoder() {
					super();
				}

				/**
				 * Reads and reconstructs the slice with the shared CAVLC reader state, then
				 * consumes the slice trailing bits.
				 */
				public void decode(final int slice_type, final SliceData slice, final H264DecoderContext decoderContext) {
					H264ReaderDecoder.readAndDecodeSliceData(reader, slice, cavlcReaderContext, ycbcr, decoderContext);
					H264Reader.readSliceTrailingBits(reader);
				}
			}

			private final class CabacSliceDecoder implements ISliceDecoder {

				public CabacSliceDecoder() {
					super();
				}

				/**
				 * Same steps with the shared CABAC reader state and its own trailing-bit handling.
				 */
				public void decode(final int slice_type, final SliceData slice, final H264DecoderContext decoderContext) {
					H264ReaderDecoderECM.readAndDecodeSliceData(reader, slice, cabacReaderContext, ycbcr, decoderContext);
					H264ReaderECM.readSliceTrailingBits(reader);
				}
			}

			/**
			 * Entropy reader states are created once and reused for every slice of their mode.
			 */
			private H264ReaderContextECM cabacReaderContext = new H264ReaderContextECM();
			private H264ReaderContextX cavlcReaderContext = new H264ReaderContextX();
			/**
			 * One context per SPS id, grown by one element whenever a new id appears and searched
			 * linearly.
			 */
			private H264DecoderContext[] decoderContexts = new H264DecoderContext[0];
			/**
			 * Remembers which context last reported frame info, so onFrameInfo fires only when the
			 * active SPS context changes.
			 */
			private H264DecoderContext lastDecoderContext = null;
			/**
			 * Set at each slice header and read by the slice decoders, which run inside that same
			 * callback.
			 */
			private IBitReader reader = null;
			/**
			 * Planes of the picture being built; replaced at each picture's first slice and shared
			 * by slice decoding, deblocking, marking and output.
			 */
			private byte[][] ycbcr = null;
			private FrameBuffer frameBuffer = new FrameBuffer();
			/**
			 * First picture order count seen and the step derived from it; -1 means not yet known.
			 */
			private int firstPictureOrderCount = -1;
			private int deltaPictureOrderCount = -1;

			private final ISliceDecoder cavlcSliceDecoder = new CavlcSliceDecoder();
			private final ISliceDecoder cabacSliceDecoder = new CabacSliceDecoder();

			public NalUnitDecoder() {
				super();
			}

			/**
			 * entropy_coding_mode_flag 0 selects CAVLC, any other value CABAC.
			 */
			public void onSliceHeader(final int priority, final int type, final SliceData slice, final IBitReader reader, final H264Reader.INalUnitReaderCallback callback) {
				this.reader = reader;
				decode(priority, type, slice, slice.header.pps.entropy_coding_mode_flag == 0 ? cavlcSliceDecoder : cabacSliceDecoder);
			}

			public void onSequenceParameterSet(final int priority, final SequenceParameterSet sps) {
				// A new SPS id appends a context. A repeated id replaces its context only when
				// picture width or size in macroblocks changes; otherwise the existing context and
				// its earlier sps object are kept, while the container still receives the new SPS.
				final int ndx = findH264DecoderContextIndex(sps.seq_parameter_set_id);
				if (ndx < 0) {
					decoderContexts = ArrayUtils.addElement(new H264DecoderContext[decoderContexts.length + 1], decoderContexts, new H264DecoderContext(sps));
				} else if (
					Configuration.getPicWidthInMbs(sps) != Configuration.getPicWidthInMbs(decoderContexts[ndx].sps) ||
					Configuration.getPicSizeInMbs(sps) != Configuration.getPicSizeInMbs(decoderContexts[ndx].sps)) {
					decoderContexts[ndx] = new H264DecoderContext(sps);
				}
				// Kept in the container that H264Reader receives with every NAL unit.
				container.add(sps);
			}

			public void onPictureParameterSet(final int priority, final PictureParameterSet pps) {
				container.add(pps);
			}

			/**
			 * SEI, delimiters, extension SPS and unknown units are ignored.
			 */
			public void onSupplementalEnhancementInformation(final int priority, final SupplementalEnhancementInformation sei) {
			}

			public void onAccessUnitDelimiter(final int priority, final int primary_pic_type) {
			}

			public void onSequenceParameterSetX(final int priority, final SequenceParameterSetX spsx) {
			}

			public void onUnknown(final int priority, final int type) {
			}

			private void decode(final int priority, final int nal_unit_type, final SliceData slice, final ISliceDecoder decoder) {
				// B slices are dropped here while decodingBFrameDisabled is set, its starting
				// value, before any context or frame work.
				final int slice_type = Configuration.SLICE_TYPE[slice.header.slice_type];
				if (slice_type == 1 /*B slice*/ && decodingBFrameDisabled) {
					return;
				}
				// The context comes from the SPS id named in the slice header, so that SPS must
				// have arrived earlier through onSequenceParameterSet.
				final H264DecoderContext context = decoderContexts[findH264DecoderContextIndex(slice.header.sps.seq_parameter_set_id)];
				final boolean idr = Configuration.getIdrPicFlag(nal_unit_type);
				if (slice.isFirstPictureSlice()) {
					// Only a picture's first slice allocates planes; later slices write into the
					// same ycbcr.
					ycbcr = context.allocateFrame(idr, slice);
				}
				decoder.decode(slice_type, slice, context);
				// disable_deblocking_filter_idc 2 filters each slice right after it is decoded, 0
				// filters once after the last slice, and 1 never filters.
				if (slice.header.disable_deblocking_filter_idc == 2) {
					deblock(slice_type, slice, context);
				}
				// Nothing is marked or emitted until the last slice of the picture.
				if (!slice.isLastPictureSlice()) {
					return;
				}
				if (slice.header.disable_deblocking_filter_idc == 0) {
					deblock(slice_type, slice, context);
				}
				// context.mark receives the planes only after all deblocking is done.
				context.mark(idr, slice, ycbcr);
				if (lastDecoderContext != context) {
					lastDecoderContext = context;
					// Crop offsets are doubled before reporting, so a bottom offset of 4 becomes
					// 8; null is passed when the SPS has no crop offsets.
					final int[] offset = context.sps.frame_crop_offset == null ? null : new int[]{
						context.sps.frame_crop_offset.top << 1,
						context.sps.frame_crop_offset.left << 1,
						context.sps.frame_crop_offset.bottom << 1,
						context.sps.frame_crop_offset.right << 1,
					};
					callback.onFrameInfo(context.picWidthInSamplesL, context.picHeightInSamplesL, offset);
				}
				// With B slices skipped, pictures come out in decoding order, so each goes
				// straight to the caller.
				if (decodingBFrameDisabled) {
					callback.onDecodedFrame(tag, context.picWidthInSamplesL, context.picHeightInSamplesL, ycbcr);
				} else {
					final int pictureOrderCount = context.getLastPictureOrderCount();
					// picture order count step: 1 if the first two counts differ by an odd number, otherwise 2
					if (firstPictureOrderCount < 0) {
						firstPictureOrderCount = pictureOrderCount;
					} else if (deltaPictureOrderCount < 0) {
						// The second picture fixes the step: counts 0 and 2 differ by 2, even,
						// giving 2; counts 0 and 1 give 1. Until then the divisor below is still
						// -1, so the first picture's key is its count negated.
						deltaPictureOrderCount = ((pictureOrderCount - firstPictureOrderCount) & 0x01) == 1 ? 1 : 2;
					}
					// Frames are keyed by count divided by the step, and each keeps the ICallback
					// that was current when it was decoded.
					frameBuffer.add(pictureOrderCount / deltaPictureOrderCount, new IVideoDecoder.BufferedFrame(tag, ycbcr, callback.get()));
					IVideoDecoder.BufferedFrame frame;
					// Each frame the buffer releases is emitted with its own tag and its callback
					// restored, so output reaches the caller that submitted it; width and height
					// come from the current context.
					while ((frame = frameBuffer.next()) != null) {
						callback.set(frame.callback);
						callback.onDecodedFrame(frame.tag, context.picWidthInSamplesL, context.picHeightInSamplesL, frame.ycbcr);
					}
				}
			}

			private void deblock(final int slice_type, final SliceData slice, final H264DecoderContext context) {
				// The deblockingDisabled switch and idc 1 both skip filtering.
				if (deblockingDisabled || slice.header.disable_deblocking_filter_idc == 1) {
					return;
				}
				if (slice.header.disable_deblocking_filter_idc == 0) {
					// Before the picture-wide pass the slice's first macroblock address is set to
					// zero, so the pass begins at address 0 rather than at this slice's start.
					slice.setFirstMacroblockAddressToZero();
				}
				// Only mapped types 2, 0 and 1 are filtered; any other value leaves the planes as
				// decoded.
				switch (slice_type) {
				case 2: // I slice
					H264Deblocker.deblockSliceDataI(ycbcr, slice, context);
					break;
				case 0: // P slice
					H264Deblocker.deblockSliceDataP(ycbcr, slice, context);
					break;
				case 1: // B slice
					H264Deblocker.deblockSliceDataB(ycbcr, slice, context);
					break;
				}
			}

			/**
			 * Returns the index of the context whose SPS id matches, or -1; decode indexes the
			 * array with the result directly.
			 */
			private int findH264DecoderContextIndex(final int seq_parameter_set_id) {
				for (int i = 0; i < decoderContexts.length; ++i) {
					final H264DecoderContext context = decoderContexts[i];
					if (context.sps.seq_parameter_set_id == seq_parameter_set_id) {
						return i;
					}
				}
				return -1;
			}
		}

		/**
		 * Last parsed configuration record; null until setConfiguration receives non-empty data.
		 */
		private Config configuration = null;
		private final NalUnitContainer container;
		private final NalUnitDecoder decoder;

		/**
		 * Toggled through invoke("setDeblockingDisabled").
		 */
		private boolean deblockingDisabled = false;
		/**
		 * Starts true, so B slices are dropped and the picture-order buffer is bypassed.
		 */
		private boolean decodingBFrameDisabled = true;
		/**
		 * Prefix width of each NAL unit; 4 until a configuration sets lengthSizeMinusOne + 1.
		 */
		private int nalUnitSizeLength = 4;
		/**
		 * Tag of the frame being decoded, passed on to onDecodedFrame.
		 */
		private Object tag = null;
		/**
		 * Wraps the caller's ICallback, which each _decodeFrame swaps in.
		 */
		private VideoDecoderCallback callback = new DecodedFrameCounterCallback();

		public Decoder() {
			super();
			this.container = new NalUnitContainer();
			this.decoder = new NalUnitDecoder();
		}

		public Decoder(final ByteArray config) {
			this();
			// Runs after this(), so the container and NAL decoder already exist.
			setConfiguration(config);
		}

		public void setConfiguration(final ByteArray config) {
			// Null or empty data leaves the current configuration and prefix width unchanged.
			if (config == null || config.length == 0) {
				return;
			}
			this.configuration = readDecoderConfig(config);
			// Every SPS is parsed before any PPS, with emulation prevention bytes removed first;
			// empty entries are skipped.
			for (int i = 0; i < configuration.sps.length; ++i) {
				final byte[] sps = configuration.sps[i];
				if (sps.length != 0) {
					H264Reader.readNalUnit(createBitReader(H264Reader.removeEmulationPreventionBytes(new ByteArray(sps))), container, decoder);
				}
			}
			for (int i = 0; i < configuration.pps.length; ++i) {
				final byte[] pps = configuration.pps[i];
				if (pps.length != 0) {
					H264Reader.readNalUnit(createBitReader(H264Reader.removeEmulationPreventionBytes(new ByteArray(pps))), container, decoder);
				}
			}
			// Set only after the parameter sets are parsed; their parsing does not use the prefix
			// width.
			this.nalUnitSizeLength = configuration.lengthSizeMinusOne + 1;
		}

		/**
		 * Dispatches by name: getMethods lists the four names handled here, and any other name
		 * goes to the superclass. getFrameType and isKeyFrame use this decoder's prefix width.
		 */
		public Object invoke(final String method, final Object... args) throws Exception {
			if ("getMethods".equals(method)) {
				return new String[]{"getFrameType", "isKeyFrame", "isDeblockingDisabled", "setDeblockingDisabled"};
			} else if ("getFrameType".equals(method)) {
				return H264.getFrameType((ByteArray)args[0], nalUnitSizeLength);
			} else if ("isKeyFrame".equals(method)) {
				return H264.isKeyFrame((ByteArray)args[0], nalUnitSizeLength);
			} else if ("isDeblockingDisabled".equals(method)) {
				return deblockingDisabled;
			} else if ("setDeblockingDisabled".equals(method)) {
				// args[0] must be a Boolean.
				deblockingDisabled = (Boolean)args[0];
				return deblockingDisabled;
			} else {
				return super.invoke(method, args);
			}
		}

		public int id() {
			return Video.H264;
		}

		protected boolean _isConfigurationFrame(final ByteArray data) {
			return isConfigurationFrame(data, nalUnitSizeLength);
		}

		protected boolean _isKeyFrame(final ByteArray data) {
			return isKeyFrame(data, nalUnitSizeLength);
		}

		/**
		 * Walks the length-prefixed NAL units of one access unit and feeds each to H264Reader,
		 * which calls back into decoder; pictures finished along the way go to callback.
		 */
		protected void _decodeFrame(final Object tag, final ByteArray data, final IVideoDecoder.ICallback callback) throws Exception {
			this.tag = tag;
			// The wrapper is pointed at this call's ICallback before any unit is parsed.
			this.callback.set(callback);
			final byte[] buf = data.array;
			int off = data.offset;
			int size;
			for (int len = data.length; len > 0; len -= nalUnitSizeLength + size) {
				size = readNalUnitSize(nalUnitSizeLength, buf, off);
				// A negative size, or one larger than the bytes left, ends the frame; earlier
				// units stay decoded. With 4-byte prefixes and 9 bytes left, a size of 6 stops the
				// loop.
				if (size < 0 || size > len - nalUnitSizeLength) {
					break;
				}
				// Emulation prevention bytes are removed before the unit is parsed.
				final ByteArray nalu = H264Reader.removeEmulationPreventionBytes(new ByteArray(buf, off + nalUnitSizeLength, size), null);
				// A unit of at most one byte, only its header, is not parsed.
				if (size > 1) {
					H264Reader.readNalUnit(createBitReader(nalu), container, decoder);
				}
				off += nalUnitSizeLength + size;
			}
		}
	}

	/**
	 * H.264/AVC decoder.
	 */
	public static class Decoder_ extends AbstractVideoDecoder {

		/**
		 * Same callback flow as in Decoder, but slices use H264ReaderDecoderL for CAVLC and
		 * readAndDecodeSliceData_ for CABAC, and each picture is emitted as soon as its last slice
		 * is done, with no picture-order buffer.
		 */
		private final class NalUnitDecoder implements H264Reader.INalUnitReaderCallback {

			private final class CavlcSliceDecoder implements ISliceDecoder {

				public CavlcSliceDecoder() {
					super();
				}

				public void decode(final int slice_type, final SliceData slice, final H264DecoderContext decoderContext) {
					// CAVLC slices are reconstructed through H264ReaderDecoderL, then the trailing
					// bits are consumed.
					H264ReaderDecoderL.readAndDecodeSliceData(reader, slice, cavlcReaderContext, ycbcr, decoderContext);
					H264Reader.readSliceTrailingBits(reader);
				}
			}

			private final class CabacSliceDecoder implements ISliceDecoder {

				public CabacSliceDecoder() {
					super();
				}

				public void decode(final int slice_type, final SliceData slice, final H264DecoderContext decoderContext) {
					// CABAC slices use readAndDecodeSliceData_ with the shared CABAC reader state.
					H264ReaderDecoderECM.readAndDecodeSliceData_(reader, slice, cabacReaderContext, ycbcr, decoderContext);
					H264ReaderECM.readSliceTrailingBits(reader);
				}
			}

			private H264ReaderContextECM cabacReaderContext = new H264ReaderContextECM();
			private H264ReaderContextX cavlcReaderContext = new H264ReaderContextX();
			/**
			 * One context per SPS id, appended as new ids appear.
			 */
			private H264DecoderContext[] decoderContexts = new H264DecoderContext[0];
			private H264DecoderContext lastDecoderContext = null;
			private IBitReader reader = null;
			private byte[][] ycbcr = null;

			private final ISliceDecoder cavlcSliceDecoder = new CavlcSliceDecoder();
			private final ISliceDecoder cabacSliceDecoder = new CabacSliceDecoder();

			public NalUnitDecoder() {
				super();
			}

			public void onSliceHeader(final int priority, final int type, final SliceData slice, final IBitReader reader, final H264Reader.INalUnitReaderCallback callback) {
				this.reader = reader;
				decode(priority, type, slice, slice.header.pps.entropy_coding_mode_flag == 0 ? cavlcSliceDecoder : cabacSliceDecoder);
			}

			public void onSequenceParameterSet(final int priority, final SequenceParameterSet sps) {
				// A new SPS id appends a context; a repeated id replaces it only when width or
				// size in macroblocks changes.
				final int ndx = findH264DecoderContextIndex(sps.seq_parameter_set_id);
				if (ndx < 0) {
					decoderContexts = ArrayUtils.addElement(new H264DecoderContext[decoderContexts.length + 1], decoderContexts, new H264DecoderContext(sps));
				} else if (
					Configuration.getPicWidthInMbs(sps) != Configuration.getPicWidthInMbs(decoderContexts[ndx].sps) ||
					Configuration.getPicSizeInMbs(sps) != Configuration.getPicSizeInMbs(decoderContexts[ndx].sps)) {
					decoderContexts[ndx] = new H264DecoderContext(sps);
				}
				container.add(sps);
			}

			public void onPictureParameterSet(final int priority, final PictureParameterSet pps) {
				container.add(pps);
			}

			public void onSupplementalEnhancementInformation(final int priority, final SupplementalEnhancementInformation sei) {
			}

			public void onAccessUnitDelimiter(final int priority, final int primary_pic_type) {
			}

			public void onSequenceParameterSetX(final int priority, final SequenceParameterSetX spsx) {
			}

			public void onUnknown(final int priority, final int type) {
			}

			private void decode(final int priority, final int nal_unit_type, final SliceData slice, final ISliceDecoder decoder) {
				final int slice_type = Configuration.SLICE_TYPE[slice.header.slice_type];
				// B slices are dropped while decodingBFrameDisabled is set.
				if (slice_type == 1 /*B slice*/ && decodingBFrameDisabled) {
					return;
				}
				final H264DecoderContext context = decoderContexts[findH264DecoderContextIndex(slice.header.sps.seq_parameter_set_id)];
				final boolean idr = Configuration.getIdrPicFlag(nal_unit_type);
				// Planes are allocated at the picture's first slice and reused by its later
				// slices.
				if (slice.isFirstPictureSlice()) {
					ycbcr = context.allocateFrame(idr, slice);
				}
				decoder.decode(slice_type, slice, context);
				// idc 2 filters per slice, idc 0 once after the last slice.
				if (slice.header.disable_deblocking_filter_idc == 2) {
					deblock(slice_type, slice, context);
				}
				if (!slice.isLastPictureSlice()) {
					return;
				}
				if (slice.header.disable_deblocking_filter_idc == 0) {
					deblock(slice_type, slice, context);
				}
				// Holds for every slice that reaches here, since B slices have already returned
				// above when their decoding is disabled.
				if (decodingBFrameDisabled && slice_type != 1 /*B slice*/ || !decodingBFrameDisabled) {
					context.mark(idr, slice, ycbcr);
					if (lastDecoderContext != context) {
						lastDecoderContext = context;
						// Crop offsets are doubled before reporting, as in Decoder.
						final int[] offset = context.sps.frame_crop_offset == null ? null : new int[]{
							context.sps.frame_crop_offset.top << 1,
							context.sps.frame_crop_offset.left << 1,
							context.sps.frame_crop_offset.bottom << 1,
							context.sps.frame_crop_offset.right << 1,
						};
						callback.onFrameInfo(context.picWidthInSamplesL, context.picHeightInSamplesL, offset);
					}
					// Each picture goes to the caller right away, in decoding order.
					callback.onDecodedFrame(tag, context.picWidthInSamplesL, context.picHeightInSamplesL, ycbcr);
				}
			}

			private void deblock(final int slice_type, final SliceData slice, final H264DecoderContext context) {
				// The deblockingDisabled switch and idc 1 both skip filtering.
				if (deblockingDisabled || slice.header.disable_deblocking_filter_idc == 1) {
					return;
				}
				if (slice.header.disable_deblocking_filter_idc == 0) {
					slice.setFirstMacroblockAddressToZero();
				}
				switch (slice_type) {
				case 2: // I slice
					H264Deblocker.deblockSliceDataI(ycbcr, slice, context);
					break;
				case 0: // P slice
					H264Deblocker.deblockSliceDataP(ycbcr, slice, context);
					break;
				case 1: // B slice
					H264Deblocker.deblockSliceDataB(ycbcr, slice, context);
					break;
				}
			}

			/**
			 * Returns the matching context index or -1, which decode uses as an array index
			 * directly.
			 */
			private int findH264DecoderContextIndex(final int seq_parameter_set_id) {
				for (int i = 0; i < decoderContexts.length; ++i) {
					final H264DecoderContext context = decoderContexts[i];
					if (context.sps.seq_parameter_set_id == seq_parameter_set_id) {
						return i;
					}
				}
				return -1;
			}
		}

		private Config configuration = null;
		private final NalUnitContainer container;
		private final NalUnitDecoder decoder;

		private boolean deblockingDisabled = false;
		private boolean decodingBFrameDisabled = true;
		/**
		 * Prefix width; 4 until a configuration sets lengthSizeMinusOne + 1.
		 */
		private int nalUnitSizeLength = 4;
		private Object tag = null;
		private VideoDecoderCallback callback = new DecodedFrameCounterCallback();

		public Decoder_() {
			super();
			this.container = new NalUnitContainer();
			this.decoder = new NalUnitDecoder();
		}

		public Decoder_(final ByteArray config) {
			this();
			setConfiguration(config);
		}

		/**
		 * Null or empty data is ignored; otherwise every SPS, then every PPS, is parsed before the
		 * prefix width is taken from the record.
		 */
		public void setConfiguration(final ByteArray config) {
			if (config == null || config.length == 0) {
				return;
			}
			this.configuration = readDecoderConfig(config);
			for (int i = 0; i < configuration.sps.length; ++i) {
				final byte[] sps = configuration.sps[i];
				if (sps.length != 0) {
					H264Reader.readNalUnit(createBitReader(H264Reader.removeEmulationPreventionBytes(new ByteArray(sps))), container, decoder);
				}
			}
			for (int i = 0; i < configuration.pps.length; ++i) {
				final byte[] pps = configuration.pps[i];
				if (pps.length != 0) {
					H264Reader.readNalUnit(createBitReader(H264Reader.removeEmulationPreventionBytes(new ByteArray(pps))), container, decoder);
				}
			}
			this.nalUnitSizeLength = configuration.lengthSizeMinusOne + 1;
		}

		/**
		 * Dispatches the same four method names as Decoder, passing this decoder's prefix width to
		 * the static helpers.
		 */
		public Object invoke(final String method, final Object... args) throws Exception {
			if ("getMethods".equals(method)) {
				return new String[]{"getFrameType", "isKeyFrame", "isDeblockingDisabled", "setDeblockingDisabled"};
			} else if ("getFrameType".equals(method)) {
				return H264.getFrameType((ByteArray)args[0], nalUnitSizeLength);
			} else if ("isKeyFrame".equals(method)) {
				return H264.isKeyFrame((ByteArray)args[0], nalUnitSizeLength);
			} else if ("isDeblockingDisabled".equals(method)) {
				return deblockingDisabled;
			} else if ("setDeblockingDisabled".equals(method)) {
				deblockingDisabled = (Boolean)args[0];
				return deblockingDisabled;
			} else {
				return super.invoke(method, args);
			}
		}

		public int id() {
			return Video.H264;
		}

		protected boolean _isConfigurationFrame(final ByteArray data) {
			return isConfigurationFrame(data, nalUnitSizeLength);
		}

		protected boolean _isKeyFrame(final ByteArray data) {
			return isKeyFrame(data, nalUnitSizeLength);
		}

		/**
		 * Same length-prefixed walk as Decoder: it stops on a negative or oversized size and skips
		 * units of at most one byte.
		 */
		protected void _decodeFrame(final Object tag, final ByteArray data, final IVideoDecoder.ICallback callback) throws Exception {
			this.tag = tag;
			this.callback.set(callback);
			final byte[] buf = data.array;
			int off = data.offset;
			int size;
			for (int len = data.length; len > 0; len -= nalUnitSizeLength + size) {
				size = readNalUnitSize(nalUnitSizeLength, buf, off);
				if (size < 0 || size > len - nalUnitSizeLength) {
					break;
				}
				final ByteArray nalu = H264Reader.removeEmulationPreventionBytes(new ByteArray(buf, off + nalUnitSizeLength, size), null);
				if (size > 1) {
					H264Reader.readNalUnit(createBitReader(nalu), container, decoder);
				}
				off += nalUnitSizeLength + size;
			}
		}
	}

}
