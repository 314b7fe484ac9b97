/*
 * Converts between core video frames, whose pixels are a row-major array of packed RGB ints, and
 * AWT BufferedImages, and reads and writes frames through ImageIO. Saving opens a buffered file
 * stream and hands it to write, which wraps the frame's own pixel array as an image and passes it
 * to ImageIO. Loading reads an image with ImageIO and converts it back with toVideoFrame.
 * IOExceptions from these steps are rethrown as new IOExceptions carrying only the original
 * message.
 */
package com.quanoria.uv.media.java.video;

import com.quanoria.uv.media.core.VideoFrame;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * The VideoFrameFactory class represents factory producing video frames.
 *
 */
public final class VideoFrameFactory {

    private VideoFrameFactory() {
        super();
    }

    /**
     * @return deep copy of specified frame.
     */
    public static VideoFrame clone(final VideoFrame frame) {
        // Copies the pixel array so the clone and the source no longer share pixels; besides it
        // only timestamp, width and height are carried over.
        final int[] rgb = new int[frame.rgb.length];
        System.arraycopy(frame.rgb, 0, rgb, 0, rgb.length);
        return new VideoFrame(frame.timestamp, frame.width, frame.height, rgb);
    }

    // support for BufferedImage

    private static final int[] BUFFERED_IMAGE_BIT_MASKS = {0xff0000, 0x00ff00, 0x0000ff};

    public static BufferedImage toBufferedImage(final VideoFrame frame) {
        // The DataBufferInt is built on frame.rgb itself, so the image and the frame share pixels
        // and drawing on the image changes the frame. The scanline stride is the width, so pixel
        // (x, y) sits at index y * width + x; a 640x480 frame needs 307200 ints.
        return new BufferedImage(
            DEFAULT_COLOR_MODEL,
            Raster.createWritableRaster(
                new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, frame.width, frame.height, frame.width, BUFFERED_IMAGE_BIT_MASKS),
                new DataBufferInt(frame.rgb, frame.rgb.length), ZERO
            ),
            false, null
        );
    }

    public static BufferedImage toBufferedImage(final int width, final int height, final int[] rgb) {
        return new BufferedImage(
            DEFAULT_COLOR_MODEL,
            Raster.createWritableRaster(
                new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height, width, BUFFERED_IMAGE_BIT_MASKS),
                new DataBufferInt(rgb, rgb.length), ZERO
            ),
            false, null
        );
    }

    public static VideoFrame toVideoFrame(final BufferedImage image) {
        return new VideoFrame(
            image.getWidth(), image.getHeight(), com.quanoria.video.VideoFrameFactory.getRGB(null, image)
        );
    }

    // support for ImageIO

    public static void write(
        final OutputStream os,
        final String       formatName,
        final VideoFrame   frame
    ) throws IOException {
        final BufferedImage image = toBufferedImage(frame);
        try {
            // ImageIO.write returns false rather than throwing when no writer handles formatName,
            // so that case is turned into an IOException here.
            if (!ImageIO.write(image, formatName, os)) {
                throw new IOException("No image writer for format: " + formatName);
            }
            os.flush();
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
    }

    public static VideoFrame load(
        final File file
    ) throws IOException {
        try {
            final BufferedImage image = ImageIO.read(file);
            // ImageIO.read returns null when no registered reader recognises the file.
            if (image == null) {
                throw new IOException("Unsupported image format: " + file);
            }
            return toVideoFrame(image);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
    }

    public static void save(
        final File       file,
        final String     formatName,
        final VideoFrame frame
    ) throws IOException {
        OutputStream os = null;

        try {
            // Passing false truncates an existing file instead of appending to it.
            os = new BufferedOutputStream(
                new FileOutputStream(file, false)
            );
            write(os, formatName, frame);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {}
            }
        }
    }

    public static void saveAsJpg(
        final File       file,
        final VideoFrame frame
    ) throws IOException {
        save(file, "jpeg", frame);
    }

    public static void saveAsPng(
        final File       file,
        final VideoFrame frame
    ) throws IOException {
        save(file, "png", frame);
    }

    /**
     * 32-bit packed pixels with red in bits 16 to 23, green in 8 to 15 and blue in 0 to 7; no
     * alpha mask is given, so the top byte is ignored and pixels are opaque.
     */
    private static final ColorModel DEFAULT_COLOR_MODEL = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF);
    private static final Point ZERO = new Point(0, 0);
}
