/*
 * Runs TLS over loopback, either between two SSLSocket instances or between an SSLSocket client
 * and a JDK SSLServerSocket. Each test uses a fresh self-signed context from selfSignedContext on
 * both sides. The tests cover data larger than one record, data arriving right behind the server's
 * last handshake message, and a record split across the client's ciphertext buffer. Reading goes
 * through readFully, which polls available() against a 10-second deadline, and server sides run in
 * CompletableFuture tasks.
 */
package com.quanoria.uv.ssl;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.uv.protocol.transport.TransportLayerInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A TLS client and server, each made with one of SSLSocket's constructors, echo over loopback.
 */
class SSLSocketTest {

	@Test
	@Timeout(20)
	void clientAndServerExchangeData(@TempDir final File dir) throws Exception {
		// Both ends use this context, so each trusts the single certificate the other presents.
		final SSLContext context = selfSignedContext(dir);
		// The server speaks first: more than one TLS record, then it waits for the client's reply.
		final byte[] greeting = "x".repeat(20000).concat("hello").getBytes(StandardCharsets.US_ASCII);
		// Port 0 picks a free port, and a backlog of 1 is enough for the one client.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final CompletableFuture<String> server = CompletableFuture.supplyAsync(() -> {
				// The server wraps the accepted plain socket together with an engine made without
				// host and port.
				try (SSLSocket socket = new SSLSocket(listener.accept(), context.createSSLEngine())) {
					final OutputStream out = socket.getOutputStream();
					out.write(greeting);
					out.flush();
					// Reads four bytes: the client's ping.
					return new String(readFully(socket.getInputStream(), 4), StandardCharsets.US_ASCII);
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			});
			// The client builds its engine with host and port, then connects the socket itself.
			try (SSLSocket client = new SSLSocket(context.createSSLEngine("localhost", listener.getLocalPort()), new TransportLayerInfo())) {
				client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
				// 20005 bytes exceed the 16384-byte plaintext limit of a TLS record, so they must
				// span several records.
				assertArrayEquals(greeting, readFully(client.getInputStream(), greeting.length));
				final OutputStream out = client.getOutputStream();
				out.write("ping".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				// The server's answer shows the client's write arrived decrypted.
				assertEquals("ping", server.get(10, TimeUnit.SECONDS));
			}
		}
	}

	@Test
	@Timeout(20)
	void clientReadsDataSentRightAfterTheServersLastHandshakeFlight(@TempDir final File dir) throws Exception {
		final SSLContext context = selfSignedContext(dir);
		// In a TLS 1.2 full handshake the server's Finished comes last; a JDK server writes its data right behind it.
		try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Both ends are held to TLS 1.2, where the server's Finished is the last handshake
			// message; under TLS 1.3 the client's Finished comes last.
			listener.setEnabledProtocols(new String[] { "TLSv1.2" });
			CompletableFuture.runAsync(() -> {
				try (Socket socket = listener.accept()) {
					((javax.net.ssl.SSLSocket) socket).startHandshake();
					socket.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
					// Blocks until the client sends or closes, which keeps the connection open
					// while the client reads.
					socket.getInputStream().read();
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			});
			final SSLEngine engine = context.createSSLEngine("localhost", listener.getLocalPort());
			engine.setEnabledProtocols(new String[] { "TLSv1.2" });
			try (SSLSocket client = new SSLSocket(engine, new TransportLayerInfo())) {
				client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
				// The five bytes must be readable even though they arrive right behind the
				// Finished.
				assertEquals("hello", new String(readFully(client.getInputStream(), 5), StandardCharsets.US_ASCII));
			}
		}
	}

	/**
	 * A record and the head of the next one fill the client's 32 KiB ciphertext buffer; the rest of
	 * that record, sent later, is still read.
	 */
	@Test
	@Timeout(20)
	void recordCutAtTheEndOfTheCiphertextBufferIsReadOn(@TempDir final File dir) throws Exception {
		final SSLContext context = selfSignedContext(dir);
		// 32734 bytes are written in two parts, 16350 and then 16384, so each part fits in one TLS
		// record's plaintext.
		final byte[] data = new byte[16350 + 16384];
		new Random(1).nextBytes(data);
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final CompletableFuture<Void> server = CompletableFuture.runAsync(() -> {
				try (Socket accepted = listener.accept()) {
					// once the handshake is over, the server's records are held, then sent in two cuts
					final OutputStream raw = accepted.getOutputStream();
					final ByteArrayOutputStream held = new ByteArrayOutputStream();
					final List<Integer> records = new ArrayList<>();
					// The flag is off during the handshake, so those bytes go straight to the
					// socket. Once it is set, each write is counted as one record and kept back.
					final AtomicBoolean hold = new AtomicBoolean();
					final OutputStream out = new OutputStream() {
						@Override
						public void write(final int b) throws IOException {
							write(new byte[] {(byte) b}, 0, 1);
						}

						@Override
						public void write(final byte[] b, final int off, final int len) throws IOException {
							if (hold.get()) {
								records.add(len);
								held.write(b, off, len);
							} else {
								raw.write(b, off, len);
							}
						}
					};
					final SSLEngine engine = context.createSSLEngine();
					engine.setEnabledProtocols(new String[] {"TLSv1.2"});
					// The wrapper hands the SSLSocket the accepted socket's input stream and the
					// capturing output stream in place of its own streams.
					final SSLSocket socket = new SSLSocket(new Socket() {
						@Override
						public InputStream getInputStream() throws IOException {
							return accepted.getInputStream();
						}

						@Override
						public OutputStream getOutputStream() {
							return out;
						}
					}, engine);
					// The assertion below expects exactly two held writes, so the handshake must
					// already be over at this point.
					hold.set(true);
					socket.getOutputStream().write(data, 0, 16350);
					socket.getOutputStream().flush();
					socket.getOutputStream().write(data, 16350, 16384);
					socket.getOutputStream().flush();
					// the first cut ends inside the second record, with the first record no longer than half of it
					assertTrue(records.size() == 2 && records.get(0) <= 16384 && records.get(0) + records.get(1) > 32768, records.toString());
					final byte[] wire = held.toByteArray();
					// The first cut is exactly 32768 bytes, the client's whole ciphertext buffer,
					// and it ends inside the second record.
					raw.write(wire, 0, 32768);
					raw.flush();
					// The pause lets the client read and stall on the partial record before the
					// rest arrives.
					Thread.sleep(500);
					raw.write(wire, 32768, wire.length - 32768);
					raw.flush();
					// Waits for the client to close before the server's socket is closed.
					accepted.getInputStream().read();
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			});
			try (SSLSocket client = new SSLSocket(context.createSSLEngine("localhost", listener.getLocalPort()), new TransportLayerInfo())) {
				client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
				assertArrayEquals(data, readFully(client.getInputStream(), data.length));
			}
			// Surfaces any failure in the server task, including its assertion.
			server.get(10, TimeUnit.SECONDS);
		}
	}

	/** Reads n decrypted bytes; SSLSocket's streams decrypt in available() and never block. */
	private static byte[] readFully(final InputStream in, final int n) throws Exception {
		final byte[] buf = new byte[n];
		final long deadline = System.nanoTime()+TimeUnit.SECONDS.toNanos(10);
		int got = 0;
		while (got < n) {
			assertTrue(System.nanoTime() < deadline, "timed out after "+got+" of "+n+" bytes");
			// Polls every 5 ms while nothing has been decrypted; the deadline check fails the test
			// after 10 seconds.
			if (in.available() == 0) {
				Thread.sleep(5);
			} else {
				// read may return fewer bytes than asked for, so got keeps the running total.
				got += in.read(buf, got, n-got);
			}
		}
		return buf;
	}

	/** A context whose key and only trusted certificate are a fresh self-signed one made by keytool. */
	private static SSLContext selfSignedContext(final File dir) throws Exception {
		final File store = new File(dir, "tls.p12");
		final char[] password = "changeit".toCharArray();
		// keytool from the running JDK makes an EC P-256 key pair with a CN=localhost certificate
		// valid for two days, stored as PKCS12. Its output goes to a log file in the temporary
		// directory.
		final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
			"-genkeypair", "-alias", "tls", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
			.redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
		// Fails the test if keytool runs longer than 20 seconds or exits with an error.
		assertTrue(keytool.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, keytool.exitValue());
		final KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		final KeyStore trusted = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty in-memory store, which then trusts only the new
		// certificate.
		trusted.load(null, null);
		trusted.setCertificateEntry("tls", keys.getCertificate("tls"));
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		final SSLContext context = SSLContext.getInstance("TLS");
		// Passing null for the random source lets the provider choose its default.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}
}
