/*
 * Writes small PNG images with ImageIO and loads them through VideoFrameFactory.load, checking
 * that gray and RGBA pictures come out as the expected RGB pixels in the frame's rgb array.
 */
package com.quanoria.uv.media.java.video;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.quanoria.uv.media.core.VideoFrame;

/**
 * Loading pictures into RGB frames.
 */
@Timeout(10)
class VideoFrameFactoryTest {

    /** An 8-bit grayscale PNG keeps its gray levels; an RGBA PNG keeps its colours. */
    @Test
    void loadsGrayAndAlphaPngs(@TempDir final Path dir) throws Exception {
        final BufferedImage gray = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_GRAY);
        // Gray levels 0, 0x80 and 0xff must each become equal red, green and blue bytes, as in
        // 0x808080.
        gray.getRaster().setPixels(0, 0, 3, 1, new int[] { 0, 0x80, 0xff });
        final File grayPng = dir.resolve("gray.png").toFile();
        assertTrue(ImageIO.write(gray, "png", grayPng));
        final VideoFrame g = VideoFrameFactory.load(grayPng);
        // The mask keeps only the RGB bits, so the test does not depend on what load puts in the
        // top byte.
        assertEquals(0x000000, g.rgb[0] & 0xffffff);
        assertEquals(0x808080, g.rgb[1] & 0xffffff);
        assertEquals(0xffffff, g.rgb[2] & 0xffffff);

        // Both pixels are fully opaque, so their colours should come through without any blending.
        final BufferedImage rgba = new BufferedImage(2, 1, BufferedImage.TYPE_4BYTE_ABGR);
        rgba.setRGB(0, 0, 0xff102030);
        rgba.setRGB(1, 0, 0xffa0b0c0);
        final File rgbaPng = dir.resolve("rgba.png").toFile();
        assertTrue(ImageIO.write(rgba, "png", rgbaPng));
        final VideoFrame c = VideoFrameFactory.load(rgbaPng);
        assertEquals(0x102030, c.rgb[0] & 0xffffff);
        assertEquals(0xa0b0c0, c.rgb[1] & 0xffffff);
    }
}
