/*
 * Decodes an image stream with ImageIO and turns its raster into packed ARGB ints for a
 * VideoFrame. Int rasters are read directly. One- and three-band byte rasters are unpacked by
 * hand, and other band counts fall back to BufferedImage.getRGB.
 */
package com.quanoria.video;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class VideoFrameFactory {

  public static VideoFrame readVideoFrame(int[] rgb, final InputStream is)
  throws Exception {
    final BufferedImage bi = ImageIO.read(is);

    rgb = getRGB(rgb, bi);

    bi.flush();

    return new VideoFrame(bi.getWidth(), bi.getHeight(), rgb);
  }

  public static int[] getRGB(int[] rgb, final BufferedImage bi) {
    final DataBuffer buffer = bi.getRaster().getDataBuffer();

    if (buffer instanceof DataBufferInt) {
      // Returns the raster's own backing array and ignores the passed array.
      rgb = ((DataBufferInt) buffer).getData();
    }
    else if (buffer instanceof DataBufferByte) {
      final byte[] buf = ((DataBufferByte) buffer).getData();
      final int size = bi.getWidth() * bi.getHeight();

      // Reuses rgb only when it holds exactly width*height ints; a 640x480 image needs 307200.
      rgb = ((rgb == null) || (rgb.length != size)) ? new int[size] : rgb;

      switch (bi.getRaster().getNumBands()) {
      case 1:
        for (int i = 0; i < rgb.length; ++i) {
          final int gray = buf[i] & 0xff;

          // Copies the gray level into red, green and blue with full alpha: gray 0x80 gives
          // 0xff808080.
          rgb[i] = 0xff000000 | (gray << 16) | (gray << 8) | gray;
        }
        break;

      case 3:
        for (int i = 0; i < rgb.length; ++i) {
          final int off = 3 * i;

          // Takes each pixel's bytes in blue, green, red order: bytes 10, 20, 30 give 0xff1e140a.
          rgb[i] = 0xff000000 | ((buf[off + 2] & 0xff) << 16) | ((buf[off + 1] & 0xff) << 8) | ((buf[off + 0] & 0xff) << 0);
        }
        break;

      default:
        // Other band counts go through the library conversion into the same array, with width as
        // the scan size.
        bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), rgb, 0, bi.getWidth());
      }
    }
    else {
      throw new IllegalArgumentException("Unsupported data buffer format " + buffer.getClass());
    }

    return rgb;
  }

  /**
   * The private constructor leaves only the static methods for use.
   */
  private VideoFrameFactory() {
    // Unused.
  }

}
