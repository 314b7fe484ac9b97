/*
 * Translates between wire bytes and the RTP/RTCP event objects. The read side checks a datagram's
 * version and type and locates an RTP payload by offset and length within the buffer. It also
 * walks a compound RTCP datagram packet by packet, handing each parsed SR, RR, SDES, BYE or APP to
 * an IRtcpPacketProcessor. The write side fills a caller-provided buffer at a given offset with no
 * bounds checks. It writes the 16-bit length field once the body size is known and returns the
 * bytes written, so calls can be chained into a compound packet. No state is kept between calls.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.core.ReportBlock;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.event.Bye;
import com.quanoria.uv.rtp.event.ReceiverReport;
import com.quanoria.uv.rtp.event.SenderReport;
import com.quanoria.uv.rtp.event.SourceDescriptionItems;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

/**
 * RTP/RTCP codec utility class.
 */
public final class Codec
{

	/**
	 * The fixed RTP header covers flags, payload type, sequence number, timestamp and SSRC. The
	 * RTCP writers use HEADER_LENGTH - 4 = 8 for the common header plus SSRC.
	 */
	private static final int HEADER_LENGTH = 12;

	/**
	 * Accepts version 2 and, when pt is 0 or more, a payload type (byte 1 without the marker bit)
	 * equal to pt; a negative pt skips the type test. Length is not examined, so two bytes must
	 * exist.
	 */
	public static boolean checkRtpDatagramPacket(DatagramPacket p, int pt)
	{
		byte[] b = p.getData();
		int    o = p.getOffset();

		int b1 = b[o + 0] & 0xFF;
		int b2 = b[o + 1] & 0xFF;
		if (((b1 >> 6 & 0x03) != 2)
		)
		{
			return false;
		}
		
		if (pt >= 0)
		{
			if (pt != (b2 & 0x7F))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Version must be 2 and the first packet type 200 (SR) or 201 (RR); only the first packet of a
	 * compound datagram is inspected.
	 */
	public static boolean checkRtcpDatagramPacket(DatagramPacket p)
	{
		byte[] b = p.getData();
		int    o = p.getOffset();

		int b1 = b[o + 0] & 0xFF;
		int b2 = b[o + 1] & 0xFF;
		if ((b1 >> 6 & 0x03) != 2)
		{
			return false;
		}
		
		switch (b2)
		{
			case 200 : // SR
			case 201 : // RR
				return true;
			default :
				return false;
		}
	}
	
	/**
	 * The SSRC sits at bytes 8..11 of the RTP header and is read without any length or version
	 * check.
	 */
	public static int readRtpPacketSsrc(DatagramPacket p)
	{
		return IOUtils.readIntBE(p.getData(), p.getOffset() + 8);
	}

	public static ReceivedRtpPacket readRtpPacket(DatagramPacket p)
	{
		return readRtpPacket(p.getData(), p.getOffset(), p.getLength());
	}

	/**
	 * RTCP keeps the sender SSRC at bytes 4..7, right after the common 4-byte header.
	 */
	public static int readRtcpPacketSsrc(DatagramPacket p)
	{
		return IOUtils.readIntBE(p.getData(), p.getOffset() + 4);
	}

	public static void readRtcpPackets(DatagramPacket p, IRtcpPacketProcessor processor)
	{
		readRtcpPackets(p.getData(), p.getOffset(), p.getLength(), processor);
	}
	/**
	 * Each length field counts 32-bit words minus one, so RL 6 means 28 bytes. The loop stops when
	 * fewer than 4 bytes remain or a declared length overruns the buffer, leaving the rest
	 * unparsed.
	 */
	public static void readRtcpPackets(byte[] b, int offset, int length, IRtcpPacketProcessor processor)
	{
		int o2 = offset + length;
		while (offset + 4 <= o2)
		{
			int packetLength = 4 * ((IOUtils.readShortBE(b, offset + 2) & 0xFFFF) + 1);
			if (packetLength > o2 - offset)
			{
				break;
			}
			offset += readRtcpPacket(b, offset, processor);
		}
	}
	
	/**
	 * Returns null when fewer than 12 bytes are given, the CSRC list or extension runs past
	 * length, or padding exceeds the content. The first 8 bytes stay one long (flags, marker,
	 * type, sequence, timestamp), the layout writeRtpPacketHeader writes back.
	 */
	public static ReceivedRtpPacket readRtpPacket(byte[] b, int offset, int length)
	{
		/* b0 */
		// version
		// padding
		// extension
		// csrc count
		if (length < HEADER_LENGTH)
		{
			return null;
		}
		int cc   = b[offset] & 0x0F;
		boolean padding = (b[offset] >> 5 & 0x01) != 0;
		boolean xbit    = (b[offset] >> 4 & 0x01) != 0;
		/* b1 */
		// marker
		// payload type
		long l       = IOUtils.readLongBE(b, offset);
		/* b2..b3 */
		// sequence number
		/* b4..b7 */
		// timestamp
		/* b8..bB */
		int  ssrc    = IOUtils.readIntBE(b, offset + 8);
		/* bC..* */
		if (cc == 0 && !xbit)
		{
			// With no CSRCs and no extension, the payload starts right after the 12-byte header.
			// Under padding the last byte is the pad count: length 172 with pad byte 4 leaves 156
			// content bytes.
			int contentLength = length - HEADER_LENGTH;
			if (padding)
			{
				contentLength -= b[offset + length - 1] & 0xFF;
			}
			if (contentLength < 0)
			{
				return null;
			}
			
			return new ReceivedRtpPacket(
				l,
				ssrc,
				b,
				offset + HEADER_LENGTH,
				contentLength
			);
		}
		
		// The fixed parts must fit first: 12 bytes, plus 4 per CSRC, plus 4 for an extension
		// header.
		if (HEADER_LENGTH + 4 * cc + (xbit ? 4 : 0) > length)
		{
			return null;
		}
		int[] csrc = new int[cc];
		for (int i = 0; i < csrc.length; ++i)
		{
			csrc[i] = IOUtils.readIntBE(b, offset + HEADER_LENGTH + 4 * i);
		}
		
		ByteArray extension = null;
		if (xbit)
		{
			// The extension header is a 16-bit profile and a 16-bit length in words; the ByteArray
			// excludes this 4-byte header.
			int doffset = HEADER_LENGTH + 4 * csrc.length;
			
			int w          = IOUtils.readIntBE(b, offset + doffset);
			int extensionLength = w & 0xFFFF;
			if (doffset + 4 + extensionLength * 4 > length)
			{
				return null;
			}
			
			extension = new ByteArray(
				b, 
				offset + doffset + 4,
				extensionLength * 4
			);
		}
		
		// The payload starts past the header, the CSRCs and the whole extension; cc 2 with
		// extension length 3 gives 12 + 8 + 4 + 12 = 36.
		int doffset = HEADER_LENGTH + 4 * csrc.length + (extension == null ? 0 : 4 + extension.length);
		
		int contentLength = length - doffset;
		if (padding)
		{
			int padlen = b[offset + length - 1] & 0xFF;
			contentLength -= padlen;
		}
		if (contentLength < 0)
		{
			return null;
		}
		
		return new ReceivedRtpPacketX(
			l,
			ssrc,
			csrc,
			extension,
			b,
			offset + doffset,
			contentLength
		);
	}	
	
	/**
	 * Reports the SSRC through onSsrc, then dispatches by packet type; unknown types are skipped.
	 * Returns 4 * (RL + 1) from the header whether or not the body was understood, so the caller
	 * can step over it.
	 */
	public static int readRtcpPacket(byte[] b, int offset, IRtcpPacketProcessor processor)
	{
		/* b0 */
		// version
		// padding
		/* b1 */
		int b1     = b[offset + 0] & 0xFF;
		int b2     = b[offset + 1] & 0xFF;
		/* b2..b3 */
		int RL     = IOUtils.readShortBE(b, offset + 2) & 0xFFFF;
		/* b4..b7 */
		// SSRC of sender
		int  ssrc  = IOUtils.readIntBE(b, offset + 4);
		
		processor.onSsrc(-1L, ssrc);
		
		switch (b2)
		{
			case 200 : { // SR
				// The count is capped by what RL can hold: an SR's fixed part is 28 bytes (RL 6)
				// and each block adds 24. RL 12 gives (48 - 24) / 24 = 1 block even if the count
				// field claims more.
				int rc  = Math.min(b1 & 0x1F, Math.max(0, (4 * RL - 24) / 24));
				
				long ntpts = IOUtils.readLongBE(b, offset + 8);
				// Unsigned 32-bit fields are widened to long through the 0xFFFFFFFFL mask.
				long rtpts = IOUtils.readIntBE(b, offset +  8 + 8) & 0xFFFFFFFFL;
				long packets = IOUtils.readIntBE(b, offset + 8 + 8 + 4) & 0xFFFFFFFFL;
				long octets  = IOUtils.readIntBE(b, offset + 8 + 8 + 8) & 0xFFFFFFFFL;

				ReportBlock[] reportBlocks = new ReportBlock[rc];
				for (int i = 0; i < rc; ++i)
				{
					reportBlocks[i] = readReportBlock(b, offset + 8 + 20 + 24 * i);
				}
				
				SenderReport sr = new SenderReport(
					ssrc, 
					ntpts, 
					rtpts, 
					packets, 
					octets, 
					reportBlocks
				);
				
				processor.onSenderReport(sr);
				
				} break;
			case 201 : { // RR
				// An RR's fixed part is 8 bytes (RL 1), so RL 7 gives (28 - 4) / 24 = 1 block.
				int rc  = Math.min(b1 & 0x1F, Math.max(0, (4 * RL - 4) / 24));

				ReportBlock[] reportBlocks = new ReportBlock[rc];
				for (int i = 0; i < rc; ++i)
				{
					reportBlocks[i] = readReportBlock(b, offset + 8 + 24 * i);
				}
				
				ReceiverReport rr = new ReceiverReport(
					ssrc, 
					reportBlocks
				);
				processor.onReceiverReport(rr);
				} break;
			case 202 : { // SDES
				// Chunk bodies are bounded not by RL but only by their item terminators.
				int sc = b1 & 0x1F;

				int o = offset + 4;
				SourceDescriptionItems.Chunk[] chunks = 
					new SourceDescriptionItems.Chunk[sc];
				for (int i = 0; i < sc; ++i)
				{
					int csrc = IOUtils.readIntBE(b, o); o += 4;
					
					List<SourceDescriptionItems.Item> items = new ArrayList<SourceDescriptionItems.Item>();
					SourceDescriptionItems.Item item = null;
					// Items run until a zero id byte; each one advances by 2 plus its length byte.
					do {
						item = readSdesItem(b, o);
						if (item != null)
						{
							o += 2 + (b[o + 1] & 0xFF);
							items.add(item);
						}
					} while (item != null);
					
					// o points at the terminating zero, and the chunk ends on the next 4-byte
					// boundary, a whole word later if o is already aligned: 13 becomes 16, 16
					// becomes 20. This mirrors writeSdesChunk.
					int noff = alignLengthTo4ByteBoundary(o);
					o = noff == o ? o + 4 : noff;
					
					chunks[i] = new SourceDescriptionItems.Chunk(csrc, items);
				}
				
				processor.onSourceDescriptionItems(
					new SourceDescriptionItems(
						ssrc, 
						chunks
					)
				);
				} break;
			case 203 : { // BYE
				int sc = b1 & 0x1F;
				// With no SSRCs listed, a Bye built from -1 alone is reported.
				if (sc == 0)
				{
					processor.onBye(new Bye(-1));
					break;
				}

				int[] ssrcs = new int[sc];
				for (int i = 0; i < ssrcs.length; ++i)
				{
					ssrcs[i] = IOUtils.readIntBE(b, offset + 4 + 4 * i);
				}
				String reason = "";
				// RL counts the words after the first, so more words than listed SSRCs means a
				// length-prefixed reason follows.
				if (sc < RL)
				{
					int len = b[offset + 4 + 4 * sc] & 0xFF;
					reason = IOUtils.readUTF8(b, offset + 4 + 4 * sc + 1, len);
				}

				processor.onBye(
					new Bye(ssrc, ssrcs, reason)
				);
				} break;
			case 204 : { // APP
				// RL below 2 leaves no room for the SSRC and name, and a packet overrunning the
				// array is ignored. Data follows the 12-byte prefix: RL 4 gives 8 data bytes.
				if (RL < 2 || offset + 4 * (RL + 1) > b.length)
				{
					break;
				}
				int     subtype   = b1 & 0x1F;
				// The name is decoded with the platform default charset.
				String  name      = new String(b, offset + 8, 4);
				byte[]  data      = new byte[4 * (RL - 2)];
				System.arraycopy(b, offset + 12, data, 0, data.length);

				processor.onApp(
					new App(
						ssrc, 
						subtype, 
						name, 
						new ByteArray(data)
					)
				);
				} break;
			default                    :
				break;
		}
		
		return 4 * (RL + 1);
	}
	
	/**
	 * A report block is 24 bytes. The second word holds fraction lost in its top byte and the lost
	 * count in its low 24 bits. Then come the extended highest sequence number, jitter, last SR
	 * time and delay since last SR.
	 */
	public static ReportBlock readReportBlock(byte[] b, int offset)
	{
		int ssrc  = IOUtils.readIntBE(b, offset);
		int fractionLost = b[offset + 4] & 0xFF;
		int lostPacketCount = IOUtils.readIntBE(b, offset + 4) & 0xFFFFFF;
		int sequenceNumber  = IOUtils.readIntBE(b, offset + 8);
		int interarrivalJitter = IOUtils.readIntBE(b, offset + 12);
		int lsr = IOUtils.readIntBE(b, offset + 16);
		int dlst= IOUtils.readIntBE(b, offset + 20);
		
		return new ReportBlock(
			ssrc, 
			fractionLost, 
			lostPacketCount, 
			sequenceNumber, 
			interarrivalJitter, 
			lsr, 
			dlst
		);
	}
	
	/**
	 * A zero id ends a chunk's item list and yields null. Otherwise the next byte gives the UTF-8
	 * length of the text.
	 */
	public static SourceDescriptionItems.Item readSdesItem(byte[] b, int offset)
	{
		int id = b[offset + 0] & 0xFF;

		if (id == 0)
		{
			return null;
		}

		int len = b[offset + 1] & 0xFF;
		String description = IOUtils.readUTF8(b, offset + 2, len);
		
		return new SourceDescriptionItems.Item(id, description);
	}
	
	/**
	 * Writes the 8 bytes packed in l as they are, then the SSRC; there are no CSRCs or extension,
	 * so 12 bytes result.
	 */
	public static int writeRtpPacketHeader(byte[] b, int offset, long l, int ssrc)
	{
		/* b0..b1 */
		// flags, marker, payload type
		/* b2..b3 */
		// sequence number
		/* b4..b7 */
		// timestamp
		IOUtils.writeLongBE(b, offset, l);
		/* b8..bB */
		IOUtils.writeIntBE (b, offset + 8, ssrc);
		/* bC..* */
		return HEADER_LENGTH;
	}
	
	/**
	 * At most 4 bytes of the name's default-charset encoding are copied. The total is rounded up
	 * to a word: 5 data bytes give 17, aligned to 20, so the length field is 4.
	 */
	public static int writeApp(byte[] b, int offset, App app)
	{
		byte[] nbytes = app.name.getBytes();
		
		/* b0 */
		b[offset + 0] = (byte)(0x80 | (app.subtype & 0x1F));
		/* b1 */
		b[offset + 1] = (byte)204; // APP
		/* b2..b3 */
		// length   
		/* b4..b7 */
		IOUtils.writeIntBE(b, offset + 4, app.ssrc);
		/* b8..bB */
		// name
		System.arraycopy(nbytes, 0, b, offset + 8, Math.min(nbytes.length, 4));

		if (app.data != null)
		{
			System.arraycopy(app.data.array, app.data.offset, b, offset + 12, app.data.length);
		}

		int len = 8 + 4 + (app.data == null ? 0 : app.data.length);
		len = alignLengthTo4ByteBoundary(len);
		
		IOUtils.writeShortBE(b, offset + 2, len / 4 - 1);

		return len;
	}
	
	/**
	 * The first listed SSRC lands at offset 4, where readers expect the sender SSRC. A reason
	 * length byte is written even without a reason. One SSRC and a 3-byte reason give 4 + 4 + 1 +
	 * 3 = 12 bytes, length field 2.
	 */
	public static int writeBye(byte[] b, int offset, Bye bye)
	{
		/* b0 */
		// version
		// padding
		b[offset + 0] = (byte)(0x80 | (bye.ssrcs.length & 0x1F));
		/* b1 */
		b[offset + 1] = (byte)203; // BYE
		/* b2..b3 */
		// length
		/* b4..* */
		// ssrc list
		for (int i = 0; i < bye.ssrcs.length; ++i)
		{
			IOUtils.writeIntBE(b, offset + 4 + 4 * i, bye.ssrcs[i]);
		}

		int reasonLength = 0;
		b[offset + 4 + 4 * bye.ssrcs.length ] = 0;
		if (bye.reason != null)
		{
			reasonLength = IOUtils.calculateUTF8ByteLength(bye.reason);
			b[offset + 4 + 4 * bye.ssrcs.length ] = (byte)reasonLength;
			IOUtils.writeUTF8(b, offset + 4 + 4 * bye.ssrcs.length + 1, bye.reason);
		}
		
		int len = 4 + 4 * bye.ssrcs.length + 1 + reasonLength;
		len = alignLengthTo4ByteBoundary(len);
		
		IOUtils.writeShortBE(b, offset + 2, len / 4 - 1);
		
		return len;
	}
	
	public static int writeReceiverReport(byte[] b, int offset, ReceiverReport rr)
	{
		/* b0 */
		// version
		// padding
		b[offset + 0] = (byte)(0x80 | (rr.reportBlocks.length & 0x1F));
		/* b1 */
		b[offset + 1] = (byte)201; // RR
		/* b2..b3 */
		// length  
		/* b4..b7 */
		IOUtils.writeIntBE(b, offset + 4, rr.ssrc);

		// Starts after the 8-byte header and SSRC; one block makes 32 bytes, length field 7.
		int len = HEADER_LENGTH - 4;
		for (ReportBlock rb : rr.reportBlocks)
		{
			len += writeReportBlock(b, offset + len, rb);
		}

		IOUtils.writeShortBE(b, offset + 2, len / 4 - 1);
		
		return len;
	}
	
	public static int writeSenderReport(byte[] b, int offset, SenderReport sr)
	{
		/* b0 */
		// version
		// padding
		b[offset + 0] = (byte)(0x80 | (sr.reportBlocks.length & 0x1F));
		/* b1 */
		b[offset + 1] = (byte)200; // SR
		/* b2..b3 */
		// length
		/* b4..b7 */
		IOUtils.writeIntBE (b, offset + 4, sr.ssrc);
		/* b8..bF */
		IOUtils.writeLongBE(b, offset + 8, sr.ntpTimestamp);
		/* b10..b13 */
		IOUtils.writeIntBE (b, offset + 16, (int)(sr.rtpTimestamp & 0xFFFFFFFF));
		/* b14..b17 */
		IOUtils.writeIntBE (b, offset + 20, (int)(sr.packets & 0xFFFFFFFF));
		/* b18..b1B */
		IOUtils.writeIntBE (b, offset + 24, (int)(sr.octets & 0xFFFFFFFF));

		// The header, the 8-byte NTP timestamp and three 32-bit counters make 28 bytes before any
		// block (length field 6 with none). The int casts above keep the low 32 bits of each long.
		int len = HEADER_LENGTH - 4 + 8 + 12;
		
		for (ReportBlock rb : sr.reportBlocks)
		{
			len += writeReportBlock(b, offset + len, rb);
		}

		IOUtils.writeShortBE(b, offset + 2, len / 4 - 1);
		
		return len;
	}
	
	/**
	 * The count word is written first and its top byte then overwritten with fraction lost.
	 * Reversing the two writes would wipe the fraction with the count's zero high byte.
	 */
	public static int writeReportBlock(byte[] b, int offset, ReportBlock rb)
	{
		IOUtils.writeIntBE(b, offset, rb.ssrc);
		IOUtils.writeIntBE(b, offset + 4, rb.lostPacketCount & 0xFFFFFF);
		IOUtils.writeIntBE(b, offset + 8, rb.sequenceNumber);
		IOUtils.writeIntBE(b, offset + 12, rb.interarrivalJitter);
		IOUtils.writeIntBE(b, offset + 16, rb.lastSrTime);
		IOUtils.writeIntBE(b, offset + 20, rb.delaySr);
		b [offset + 4] = (byte)rb.fractionLost;		
		
		return 24;
	}
	
	public static int writeSourceDescriptionItems(byte[] b, int offset, SourceDescriptionItems sdes)
	{
		/* b0 */
		b[offset + 0] = (byte)(0x80 | (sdes.chunks.length & 0x1F));
		/* b1 */
		b[offset + 1] = (byte)202; // SDES
		/* b2..b3 */
		// length
		/* b4..* */
		int len = 4;
		for (SourceDescriptionItems.Chunk chunk : sdes.chunks)
		{
			len += writeSdesChunk(b, offset + len, chunk);
		}
		// (len - 4) / 4 equals len / 4 - 1, because each chunk returns a multiple of 4.
		IOUtils.writeShortBE(b, offset + 2, (len - 4) / 4);

		return len;
	}
	
	public static int writeSdesItem(byte[] b, int offset, SourceDescriptionItems.Item item)
	{
		// The length byte is the UTF-8 byte count, not the character count, and the cast keeps
		// only its low 8 bits.
		int len = IOUtils.calculateUTF8ByteLength(item.description);
		b[offset + 0] = (byte)item.id;
		b[offset + 1] = (byte)len;

		IOUtils.writeUTF8(b, offset + 2, item.description);
		
		return len + 2;
	}
	
	public static int writeSdesChunk(byte[] b, int offset, SourceDescriptionItems.Chunk chunk)
	{
		IOUtils.writeIntBE(b, offset, chunk.ssrc);
		int len = 4;
		for (SourceDescriptionItems.Item item : chunk.items)
		{
			len += writeSdesItem(b, offset + len, item);
		}
		
		// At least one zero terminator byte must follow the items, so an already aligned length
		// grows by a whole word. The SSRC plus a 6-byte item gives 10, aligned to 12; the SSRC
		// plus an 8-byte item gives 12, grown to 16.
		len = len == alignLengthTo4ByteBoundary(len) ? len + 4 : alignLengthTo4ByteBoundary(len);
		return len;
	}
	
	public static int alignLengthTo4ByteBoundary(int len)
	{
		// Rounds up to a multiple of 4: 13 gives 16, while 12 and 0 stay as they are.
		int res = len & 0x03;
		
		return res == 0 ? len : len + (4 - res);
	}
	
	private Codec()
	{
	}

}
