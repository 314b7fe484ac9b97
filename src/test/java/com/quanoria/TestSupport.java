package com.quanoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What several tests share: free loopback ports, running ffmpeg and ffprobe, splitting Annex B.
 */
public final class TestSupport {

    /** A free TCP port on 127.0.0.1. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** An even UDP port that is free, with port + shift free too (1 for an RTP/RTCP pair). */
    public static int freeUdpPort(final int shift) throws IOException {
        for (int i = 0; i < 50; i++) {
            final int port;
            try (DatagramSocket s = new DatagramSocket(0)) {
                port = s.getLocalPort() & ~1;
            }
            if (port + shift > 65535) {
                continue;
            }
            try (DatagramSocket a = new DatagramSocket(port); DatagramSocket b = new DatagramSocket(port + shift)) {
                return port;
            } catch (final IOException e) {
                // taken: try another one
            }
        }
        throw new IllegalStateException("no free UDP port");
    }

    /**
     * Runs the command in dir (null: the current one) and returns its output, stdout and stderr,
     * trimmed. Fails when it exits with an error or runs longer than 60 seconds.
     */
    public static String run(final Path dir, final String... command) throws Exception {
        final File out = File.createTempFile("run", ".out");
        try {
            final Process p = new ProcessBuilder(command).directory(dir == null ? null : dir.toFile())
                .redirectErrorStream(true).redirectOutput(out).start();
            try {
                assertTrue(p.waitFor(60, TimeUnit.SECONDS), "timed out: " + String.join(" ", command));
            } finally {
                p.destroyForcibly();
            }
            final String output = new String(Files.readAllBytes(out.toPath())).trim();
            assertEquals(0, p.exitValue(), String.join(" ", command) + "\n" + output);
            return output;
        } finally {
            out.delete();
        }
    }

    /** ffmpeg -v error -y with the arguments, in dir; returns what it wrote to the last one. */
    public static byte[] ffmpeg(final Path dir, final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        run(dir, command.toArray(new String[0]));
        return Files.readAllBytes(dir.resolve(args[args.length - 1]));
    }

    /** ffprobe -v error with the arguments on the file: its output. */
    public static String ffprobe(final Path file, final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("ffprobe", "-v", "error"));
        command.addAll(Arrays.asList(args));
        command.add(file.toString());
        return run(null, command.toArray(new String[0]));
    }

    /** Annex B (3 or 4 byte start codes) to the NAL units' payloads. */
    public static List<byte[]> nalUnits(final byte[] annexB) {
        final List<byte[]> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < annexB.length; i++) {
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1) {
                if (start >= 0) {
                    int end = i;
                    while (end > start && annexB[end - 1] == 0) end--;
                    units.add(Arrays.copyOfRange(annexB, start, end));
                }
                start = i += 3;
            }
        }
        units.add(Arrays.copyOfRange(annexB, start, annexB.length));
        return units;
    }

    private TestSupport() {
    }
}
