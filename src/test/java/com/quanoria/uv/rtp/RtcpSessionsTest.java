/*
 * Runs UDP RTP sessions and bare receiver protocol layers over loopback and checks RTCP behaviour:
 * APP packets in both directions, a BYE on stop, RTCP still arriving after the RTP layer sharing
 * its port closes, restartable multicast UDP sessions, and receiver reports built per RFC 3550.
 * Most tests wire sessions from UdpTransportLayers that share one UdpDatagramAcceptor and a
 * single-thread dispatcher, with RTP on one port and RTCP on the port above it. Listener callbacks
 * push into blocking queues, so the test thread waits on them with timeouts instead of sleeping
 * blindly. RTCP checks first wait for media to arrive, and each test tears down what it built in a
 * finally block.
 */
package com.quanoria.uv.rtp;

import com.quanoria.TestSupport;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.rtsp.GstRtspServer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.net.udp.UdpDatagramAcceptor;
import com.quanoria.uv.net.udp.protocol.RtcpProtocolProcessor;
import com.quanoria.uv.net.udp.protocol.RtpProtocolProcessor;
import com.quanoria.uv.protocol.transport.UdpTransportLayer;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.event.Bye;
import com.quanoria.uv.rtp.event.ReceiverReport;
import com.quanoria.uv.rtp.payload.PayloadFactory;
import com.quanoria.uv.rtp.session.MulticastReceiverUdpSession;
import com.quanoria.uv.rtp.session.MulticastSenderUdpSession;
import com.quanoria.uv.rtp.session.UnicastReceiverRtpSession;
import com.quanoria.uv.rtp.session.UnicastSenderRtpSession;
import com.quanoria.uv.rtp.support.UnicastRtpReceiverProtocolLayer;
import com.quanoria.uv.rtsp.IPresentation;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RTCP in the RTP sessions and protocol layers: receiver reports answering a real server's
 * sender reports, APP packets both ways between the project's own sender and receiver, and BYE
 * when a session stops.
 */
class RtcpSessionsTest {

	/**
	 * Audio track shared by the loopback sessions; its codec value is repeated as the third
	 * argument of every frame made with MediaDataFactory.create, and its packetizers and
	 * depacketizers use payload type 8 at 8000 Hz.
	 */
	private static final MediaTrackInfo PCMA = new MediaTrackInfo(0, MediaTrackInfo.AUDIO, 3941121, null);
	/**
	 * Body of every APP packet sent in either direction; assertApp compares the received data
	 * against it.
	 */
	private static final byte[] DATA = {1, 2, 3, 4, 5, 6, 7, 8};

	private static InetSocketAddress loopback(int port) throws Exception {
		return new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
	}

	/**
	 * Sends RTP to remotePort and RTCP to remotePort + 1 on loopback, from local ports port and
	 * port + 1; both transport layers and the session share the given acceptor and dispatcher, and
	 * frames are packetized with payload type 8.
	 */
	private static UnicastSenderRtpSession sender(int port, int remotePort, UdpDatagramAcceptor acceptor, ExecutorService dispatcher) throws Exception {
		UnicastSenderRtpSession sender = new UnicastSenderRtpSession(PCMA,
			loopback(remotePort), new UdpTransportLayer("rtp", new HashMap<>(), new InetSocketAddress(port), acceptor, dispatcher, new RtpProtocolProcessor()),
			loopback(remotePort + 1), new UdpTransportLayer("rtcp", new HashMap<>(), new InetSocketAddress(port + 1), acceptor, dispatcher, new RtcpProtocolProcessor()));
		sender.setDispatcher(dispatcher);
		sender.setPayloadPacketizer(PayloadFactory.createPayloadPacketizer(PCMA, 8));
		return sender;
	}

	/**
	 * Sends 20 ms PCMA frames from the given time (ms) until the receiver has one: RTCP is
	 * answered once RTP arrived.
	 *
	 * @return the time of the next frame
	 */
	private static long sendUntilReceived(UnicastSenderRtpSession sender, BlockingQueue<MediaData> received, long start) throws Exception {
		long timestamp = start;
		// Each pass sends one 160-byte frame, 20 ms of 8 kHz audio, and advances timestamp by 20;
		// the loop stops as soon as the queue holds anything, so at most 100 frames (about 2 s) go
		// out before the assertion fails. Example: start 0 with arrival after the first frame
		// returns 20.
		for (int i = 0; received.isEmpty(); i++, timestamp += 20) {
			assertTrue(i < 100, "no RTP arrived");
			sender.sendMediaData(new MediaData[] {MediaDataFactory.create(20, timestamp, 3941121, new ByteArray(new byte[160]))});
			// Sleeping one frame length paces the sends like live audio and gives the receiver
			// time to enqueue before the next isEmpty check.
			Thread.sleep(20);
		}
		return timestamp;
	}

	private static void assertApp(int subtype, String name, App app) {
		// A timed-out poll yields null, which fails here with the expected name in the message
		// before the field checks.
		assertNotNull(app, name + " arrived");
		assertEquals(subtype, app.subtype);
		assertEquals(name, app.name);
		assertEquals(new ByteArray(DATA), app.data);
	}

	@Test
	@Timeout(30)
	void appPacketsGoBothWaysBetweenSenderAndReceiverSessions() throws Exception {
		RtpUdpSessionManager manager = new RtpUdpSessionManager("rtcp-test");
		UdpDatagramAcceptor acceptor = new UdpDatagramAcceptor("rtcp-test-sender");
		ExecutorService dispatcher = Executors.newSingleThreadExecutor();
		int receiverPort = TestSupport.freeUdpPort(1);
		int senderPort = TestSupport.freeUdpPort(1);
		// The receiver comes from the manager on receiverPort and is given the sender's RTP
		// address; the sender is built by hand to send to receiverPort, so each side knows the
		// other's ports.
		UnicastReceiverRtpSession receiver = manager.createUnicastReceiverRtpSession(PCMA, receiverPort, loopback(senderPort), null, null, 0);
		UnicastSenderRtpSession sender = sender(senderPort, receiverPort, acceptor, dispatcher);
		try {
			BlockingQueue<MediaData> media = new LinkedBlockingQueue<>();
			BlockingQueue<App> atReceiver = new LinkedBlockingQueue<>();
			BlockingQueue<App> atSender = new LinkedBlockingQueue<>();
			receiver.setDispatcher(dispatcher);
			receiver.setKeepAliveDatagramSending(false);
			receiver.setPayloadDepacketizer(PayloadFactory.createPayloadDepacketizer(PCMA, 8, "PCMA", 8000, null));
			receiver.setListener(new IReceiverSession.ListenerAdapter() {
				public void onMediaData(long timestamp, MediaTrackInfo track, MediaData mediaData) { media.add(mediaData); }
				public void onApp(MediaTrackInfo track, App app) { atReceiver.add(app); }
			});
			sender.setListener((track, app) -> atSender.add(app));
			receiver.start();
			sender.start();
			// RTCP is only answered once RTP has arrived, so media must reach the receiver before
			// either side sends APP.
			sendUntilReceived(sender, media, 0);

			// Each APP must be accepted for sending and then reach the other side's listener
			// within 5 s; subtype and name tell the two directions apart.
			assertTrue(sender.sendApp(3, "SEND", new ByteArray(DATA)));
			assertApp(3, "SEND", atReceiver.poll(5, TimeUnit.SECONDS));
			assertTrue(receiver.sendApp(4, "RECV", new ByteArray(DATA)));
			assertApp(4, "RECV", atSender.poll(5, TimeUnit.SECONDS));
		} finally {
			// Sessions stop before the manager, acceptor and dispatcher they run on are released.
			sender.stop();
			receiver.stop();
			manager.release();
			acceptor.release();
			dispatcher.shutdown();
		}
	}

	@Test
	@Timeout(30)
	void mediaTimestampsRiseAcrossTheRtpTimestampWrapAndStoppingASenderSessionSendsBye() throws Exception {
		UdpDatagramAcceptor acceptor = new UdpDatagramAcceptor("rtcp-test");
		ExecutorService dispatcher = Executors.newSingleThreadExecutor();
		int receiverPort = TestSupport.freeUdpPort(1);
		int senderPort = TestSupport.freeUdpPort(1);
		// A bare protocol layer receives here instead of a session; its remote RTP and RTCP
		// addresses are the sender's port and port + 1, and connect below binds it to receiverPort
		// and receiverPort + 1.
		UnicastRtpReceiverProtocolLayer receiver = new UnicastRtpReceiverProtocolLayer(loopback(senderPort), loopback(senderPort + 1));
		UnicastSenderRtpSession sender = sender(senderPort, receiverPort, acceptor, dispatcher);
		try {
			BlockingQueue<MediaData> media = new LinkedBlockingQueue<>();
			BlockingQueue<Integer> senderSsrc = new LinkedBlockingQueue<>();
			BlockingQueue<Bye> byes = new LinkedBlockingQueue<>();
			receiver.setDispatcher(dispatcher);
			receiver.setKeepAliveDatagramSending(false);
			receiver.setPayloadDepacketizer(PayloadFactory.createPayloadDepacketizer(PCMA, 8, "PCMA", 8000, null));
			receiver.setListener(new IProtocolLayer.ListenerAdapter() {
				public void onMediaData(long timestamp, IProtocolLayer.ISender s, MediaData mediaData) {
					// The remote SSRC is recorded with each frame, so the BYE can later be matched
					// against the first one seen.
					senderSsrc.add(s.getRemoteSsrc());
					media.add(mediaData);
				}
				public void onBye(IProtocolLayer.IMember member, Bye bye) { byes.add(bye); }
			});
			receiver.connect(
				new UdpTransportLayer("rtp", new HashMap<>(), new InetSocketAddress(receiverPort), acceptor, dispatcher, new RtpProtocolProcessor()),
				new UdpTransportLayer("rtcp", new HashMap<>(), new InetSocketAddress(receiverPort + 1), acceptor, dispatcher, new RtcpProtocolProcessor()));
			sender.start();
			// 8 kHz RTP timestamps wrap at 2^32 / 8 ms: the frames after it must go on rising
			long wrap = (1L << 32) / 8;
			// Starting 60 ms before the wrap puts the first RTP timestamps just under 2^32, and
			// the loop below crosses it. Example: if the first frame arrives at once,
			// sendUntilReceived returns wrap - 40, and the loop sends wrap - 40, wrap - 20, wrap,
			// wrap + 20 and wrap + 40.
			long timestamp = sendUntilReceived(sender, media, wrap - 60);
			// The earliest delivered frame is the base; frames that arrived later stay queued and
			// are compared in order by the polls below.
			MediaData first = media.take();
			for (long end = timestamp + 100; timestamp < end; timestamp += 20) {
				sender.sendMediaData(new MediaData[] {MediaDataFactory.create(20, timestamp, 3941121, new ByteArray(new byte[160]))});
				MediaData next = media.poll(5, TimeUnit.SECONDS);
				assertNotNull(next);
				// Each delivered timestamp must be exactly 20 above the previous one, including
				// across the wrap, where the raw RTP timestamp drops back near 0.
				assertEquals(first.timestamp + 20, next.timestamp);
				first = next;
			}

			// Stopping the sender session must emit an RTCP BYE, which the receiving layer reports
			// through onBye.
			sender.stop();
			Bye bye = byes.poll(5, TimeUnit.SECONDS);
			assertNotNull(bye, "BYE arrived");
			int ssrc = senderSsrc.take();
			// The BYE's own SSRC and the first SSRC in its list must both be the sender whose RTP
			// arrived, and its reason must be ISession.SESSION_STOPPED.
			assertEquals(ssrc, bye.ssrc);
			assertEquals(ssrc, bye.ssrcs[0]);
			assertEquals(ISession.SESSION_STOPPED, bye.reason);
		} finally {
			// This stop runs again after a passing run, so a second stop on a stopped session must
			// be accepted.
			sender.stop();
			receiver.close(null);
			acceptor.release();
			dispatcher.shutdown();
		}
	}

	/**
	 * RTP and RTCP on one port, each layer with a dispatcher of its own: closing the RTP layer,
	 * whose dispatcher the shared acceptor runs on, leaves RTCP arriving.
	 */
	@Test
	@Timeout(30)
	void closingOneOfTwoLayersOnASharedPortLeavesTheOtherReceiving() throws Exception {
		UdpDatagramAcceptor acceptor = new UdpDatagramAcceptor("rtcp-test");
		InetSocketAddress address = loopback(TestSupport.freeUdpPort(1));
		// Both layers bind the same address through one acceptor and pass a null dispatcher.
		UdpTransportLayer rtp = new UdpTransportLayer("rtp", new HashMap<>(), address, acceptor, null, new RtpProtocolProcessor());
		UdpTransportLayer rtcp = new UdpTransportLayer("rtcp", new HashMap<>(), address, acceptor, null, new RtcpProtocolProcessor());
		BlockingQueue<Integer> received = new LinkedBlockingQueue<>();
		try (java.net.DatagramSocket peer = new java.net.DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			rtp.connect((timestamp, packet) -> {});
			// The RTCP handler records byte 1 of each datagram, which is the RTCP packet type.
			rtcp.connect((timestamp, packet) -> received.add(packet.getData()[packet.getOffset() + 1] & 0xFF));
			// The RTP layer is closed before any datagram is sent, so the packet can only be
			// delivered through the RTCP layer.
			rtp.close();
			// A minimal RTCP BYE: 0x81 is version 2 with a source count of 1, 203 is the BYE type,
			// length 1 means two 32-bit words, and the last four bytes are SSRC 0x1234.
			byte[] bye = {(byte) 0x81, (byte) 203, 0, 1, 0, 0, 0x12, 0x34};
			peer.send(new java.net.DatagramPacket(bye, bye.length, address));
			// If closing the RTP layer had stopped delivery on the shared port, poll would return
			// null after 5 s and this check would fail.
			assertEquals(203, received.poll(5, TimeUnit.SECONDS));
		} finally {
			rtcp.close();
			acceptor.release();
		}
	}

	/**
	 * A stopped multicast UDP session keeps its transport layer, so it can be started again.
	 */
	@Test
	@Timeout(30)
	void stoppedMulticastUdpSessionStartsAgain() throws Exception {
		RtpUdpSessionManager manager = new RtpUdpSessionManager("rtcp-test");
		int receiverPort = TestSupport.freeUdpPort(1);
		int senderPort = TestSupport.freeUdpPort(1);
		// Both sessions are started and stopped once before use, so the later start must reuse the
		// transport layer kept across stop.
		MulticastReceiverUdpSession receiver = manager.createMulticastReceiverUdpSession(PCMA, loopback(receiverPort), null, null);
		MulticastSenderUdpSession sender = new MulticastSenderUdpSession(PCMA,
			new UdpTransportLayer("udp", new HashMap<>(), loopback(senderPort), null, null, new RtpProtocolProcessor()));
		try {
			receiver.start();
			receiver.stop();
			// The restart binds the same port again, so the test waits until the operating system
			// has released it.
			awaitFree(receiverPort);
			BlockingQueue<MediaData> received = new LinkedBlockingQueue<>();
			receiver.setDispatcher(Executors.newSingleThreadExecutor());
			receiver.setListener(new IReceiverSession.ListenerAdapter() {
				@Override
				public void onMediaData(long timestamp, MediaTrackInfo track, MediaData data) {
					received.add(data);
				}
			});
			receiver.start();
			try (DatagramSocket socket = new DatagramSocket()) {
				// A raw 3-byte datagram with no RTP header; the UDP session must hand it on as one
				// MediaData of size 3.
				socket.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, loopback(receiverPort)));
			}
			assertEquals(3, received.poll(5, TimeUnit.SECONDS).size());
			// The sender goes through the same start, stop, wait and start cycle and must report
			// itself started at the end.
			sender.start();
			sender.stop();
			awaitFree(senderPort);
			sender.start();
			assertTrue(sender.isStarted());
		} finally {
			sender.stop();
			receiver.stop();
			manager.release();
		}
	}

	/**
	 * A stopped UDP server's port is free only once its receiving thread has left receive.
	 */
	private static void awaitFree(int port) throws Exception {
		// Binds the port itself as a probe. Success closes the probe and returns; a BindException
		// retries after 20 ms, and the test fails once 100 attempts (about 2 s) have found the
		// port taken.
		for (int i = 0; ; i++, Thread.sleep(20)) {
			try (java.net.DatagramSocket s = new java.net.DatagramSocket(port)) {
				return;
			} catch (java.net.BindException e) {
				assertTrue(i < 100, "port " + port + " freed");
			}
		}
	}

	@Test
	@Timeout(60)
	void senderReportsOfAGStreamerServerAreAnsweredWithReceiverReports() throws Exception {
		// Needs a GStreamer RTSP server serving H.264 at /h264; RTSP only negotiates here, while
		// the protocol layer exchanges the RTP and RTCP.
		try (GstRtspServer server = GstRtspServer.start()) {
			ThreadFactory threads = RtspConnection.createThreadFactory("rtcp-test");
			Map<String, Object> configuration = new HashMap<>();
			RtspConnection connection = new RtspConnection(configuration, Executors.newSingleThreadExecutor(threads), Executors.newSingleThreadScheduledExecutor(threads));
			UdpDatagramAcceptor acceptor = new UdpDatagramAcceptor("rtcp-test");
			ExecutorService dispatcher = Executors.newSingleThreadExecutor();
			UnicastRtpReceiverProtocolLayer layer = null;
			try {
				connection.connect(server.url("/h264"), configuration);
				IPresentation presentation = connection.describe(server.url("/h264"), null).get(10, TimeUnit.SECONDS);
				com.quanoria.uv.rtsp.ISession session = connection.createSession(presentation);
				int port = TestSupport.freeUdpPort(1);
				// SETUP offers the client pair port and port + 1; the reply's Transport header
				// gives the server's RTP port, and the port above it is used as its RTCP address.
				RtspConnection.ResponseFuture<StatusCode> setup = session.setup(presentation.getMedia(0).getUri(), RtpUdpSessionManager.createTransport(port));
				assertEquals(200, setup.get(10, TimeUnit.SECONDS).code);
				Map<String, String> transport = RtpUdpSessionManager.parseTransport(setup.getResponse().headerFields.get(HeaderField.TRANSPORT));
				InetSocketAddress rtp = RtpUdpSessionManager.getAddress("127.0.0.1", transport.get("server_port"), 0);

				AtomicReference<IProtocolLayer.ISender> sender = new AtomicReference<>();
				layer = new UnicastRtpReceiverProtocolLayer(rtp, loopback(rtp.getPort() + 1));
				layer.setDispatcher(dispatcher);
				layer.setPayloadDepacketizer(PayloadFactory.createPayloadDepacketizer(presentation.getMedia(0).getTrackInfos()[0]));
				layer.setListener(new IProtocolLayer.ListenerAdapter() {
					// The sender handle is captured on the first media callback; it exposes the
					// last receiver report this layer sent about that source.
					public void onMediaData(long timestamp, IProtocolLayer.ISender s, MediaData mediaData) { sender.set(s); }
				});
				layer.connect(
					new UdpTransportLayer("rtp", new HashMap<>(), new InetSocketAddress(port), acceptor, dispatcher, new RtpProtocolProcessor()),
					new UdpTransportLayer("rtcp", new HashMap<>(), new InetSocketAddress(port + 1), acceptor, dispatcher, new RtcpProtocolProcessor()));
				assertEquals(200, session.play(null).get(10, TimeUnit.SECONDS).code);

				// GStreamer sends a sender report every few seconds
				ReceiverReport rr = null;
				// Polls every 100 ms for up to 30 s until there is a sender with a report, because
				// none is made before the server's first sender report arrives.
				for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); rr == null && System.nanoTime() < end; Thread.sleep(100))
					rr = sender.get() == null ? null : sender.get().getLastReport();
				assertNotNull(rr, "a receiver report answered a sender report");
				// Exactly one report block, because the server is the only source.
				assertEquals(1, rr.reportBlocks.length);
				// The SSRC from the Transport header must match the one seen in RTP; the block
				// must name that SSRC, while the report's own SSRC is this layer's local one.
				int serverSsrc = RtpUdpSessionManager.getTransportSsrc(transport, sender.get().getRemoteSsrc());
				assertEquals(serverSsrc, sender.get().getRemoteSsrc());
				assertEquals(serverSsrc, rr.reportBlocks[0].ssrc);
				assertEquals(sender.get().getLocalSsrc(), rr.ssrc);
				// Per RFC 3550, LSR is zero until a sender report has been received, so a nonzero
				// value shows this report answers the server's SR.
				assertNotEquals(0, rr.reportBlocks[0].lastSrTime, "LSR echoes the sender report");
				// 32 bytes is one receiver report with a single block: an 8-byte header with the
				// reporter's SSRC plus a 24-byte report block.
				assertTrue(layer.getRtcpTransportLayerInfo().getProtocolWrittenBytes() >= 32, "the report went out");
				session.teardown().get(10, TimeUnit.SECONDS);
			} finally {
				// layer stays null if DESCRIBE or SETUP failed, so only a layer that was built
				// gets closed.
				if (layer != null)
					layer.close("teardown");
				connection.close("test end");
				acceptor.release();
				dispatcher.shutdown();
			}
		}
	}

	@Test
	@Timeout(30)
	void receiverReportCountsReorderedAndLostPacketsPerRfc3550() throws Exception {
		UdpDatagramAcceptor acceptor = new UdpDatagramAcceptor("rtcp-test");
		ExecutorService dispatcher = Executors.newSingleThreadExecutor();
		int receiverPort = TestSupport.freeUdpPort(1);
		UnicastRtpReceiverProtocolLayer layer = null;
		try (java.net.DatagramSocket peer = new java.net.DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			BlockingQueue<MediaData> media = new LinkedBlockingQueue<>();
			AtomicReference<IProtocolLayer.ISender> sender = new AtomicReference<>();
			// Both remote addresses are the peer socket, so the layer's RTCP goes back to the same
			// socket that plays the sender.
			layer = new UnicastRtpReceiverProtocolLayer(loopback(peer.getLocalPort()), loopback(peer.getLocalPort()));
			layer.setDispatcher(dispatcher);
			layer.setKeepAliveDatagramSending(false);
			layer.setPayloadDepacketizer(PayloadFactory.createPayloadDepacketizer(PCMA, 8, "PCMA", 8000, null));
			layer.setListener(new IProtocolLayer.ListenerAdapter() {
				public void onMediaData(long timestamp, IProtocolLayer.ISender s, MediaData mediaData) {
					sender.set(s);
					media.add(mediaData);
				}
			});
			layer.connect(
				new UdpTransportLayer("rtp", new HashMap<>(), new InetSocketAddress(receiverPort), acceptor, dispatcher, new RtpProtocolProcessor()),
				new UdpTransportLayer("rtcp", new HashMap<>(), new InetSocketAddress(receiverPort + 1), acceptor, dispatcher, new RtcpProtocolProcessor()));

			// 2 arrives after 3, and 4..13 are lost: 12 received of 22 expected
			java.util.List<Integer> sequence = new java.util.ArrayList<>(java.util.List.of(1, 3, 2));
			// Sequence numbers 14 through 22 add nine more, so 12 datagrams go out in all.
			for (int seq = 14; seq <= 22; seq++)
				sequence.add(seq);
			for (int seq : sequence) {
				byte[] p = new byte[12 + 160];
				// A 12-byte RTP header with marker clear, payload type 8, the sequence number and
				// a timestamp of 160 per step, then SSRC 0x1234 at offset 8; the 160 zero bytes
				// after it are the audio.
				com.quanoria.io.IOUtils.writeLongBE(p, 0, com.quanoria.uv.rtp.event.RtpPacket.header(0, 0, 8, seq, 160L * seq));
				com.quanoria.io.IOUtils.writeIntBE(p, 8, 0x1234);
				peer.send(new java.net.DatagramPacket(p, p.length, loopback(receiverPort)));
				Thread.sleep(5);
			}
			// All 12 frames, including 2 arriving after 3, must be delivered before the sender
			// report goes out, so the counts it triggers are complete.
			for (int i = 0; i < sequence.size(); i++)
				assertNotNull(media.poll(5, TimeUnit.SECONDS), "media " + i);

			byte[] sr = new byte[64];
			// The sender report is for SSRC 0x1234, with RTP timestamp 160 * 22, 12 packets and 12
			// * 160 octets and no report blocks; writeSenderReport returns how many of the 64
			// bytes it used.
			int len = com.quanoria.uv.rtp.support.Codec.writeSenderReport(sr, 0,
				new com.quanoria.uv.rtp.event.SenderReport(0x1234, 0x0123456789ABCDEFL, 160L * 22, 12, 12 * 160, new com.quanoria.uv.rtp.core.ReportBlock[0]));
			// Sent to receiverPort + 1, the layer's RTCP port, where it prompts a receiver report.
			peer.send(new java.net.DatagramPacket(sr, len, loopback(receiverPort + 1)));
			ReceiverReport rr = null;
			for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5); rr == null && System.nanoTime() < end; Thread.sleep(20))
				rr = sender.get().getLastReport();
			assertNotNull(rr, "a receiver report answered the sender report");
			// Expected is highest minus lowest plus one, 22 - 1 + 1 = 22; 12 were received, so 10
			// are lost. The late packet 2 counts as received, not lost.
			assertEquals(10, rr.reportBlocks[0].lostPacketCount);
			// The lost share is given in 1/256 units: 10 * 256 / 22 = 2560 / 22 = 116 after
			// integer division.
			assertEquals(10 * 256 / 22, rr.reportBlocks[0].fractionLost, "lost share of expected packets");
			// The sequence never wrapped, so the extended highest number is just the highest seen,
			// 22.
			assertEquals(22, rr.reportBlocks[0].sequenceNumber, "extended highest sequence number");
		} finally {
			if (layer != null)
				layer.close(null);
			acceptor.release();
			dispatcher.shutdown();
		}
	}
}
