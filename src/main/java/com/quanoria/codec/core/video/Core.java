package com.quanoria.codec.core.video;

/**
 * Macroblock geometry of a picture in raster scan: the luma sample position of each macroblock
 * and the addresses of its neighbours.
 */
public final class Core {

    /**
     * Fills coords[addr] with the luma sample position of macroblock addr, x in the high 16 bits
     * and y in the low 16 bits: 0x00200010 is x=32, y=16.
     */
    public static int[] createMacroblockCoordinates(final int[] coords, final int picWidthInMbs, final int picHeightInMbs) {
        for (int addr = 0, n = picWidthInMbs * picHeightInMbs; addr < n; addr++) {
            coords[addr] = (((addr % picWidthInMbs) << 4) << 16) | ((addr / picWidthInMbs) << 4);
        }
        return coords;
    }

    /**
     * One row { A left, B top, C top right, D top left } per macroblock address, -1 where the
     * neighbour lies outside the picture (6.4.9).
     */
    public static int[][] createMacroblockNeighbours(final int picWidthInMbs, final int picHeightInMbs) {
        final int[][] neighbours = new int[picWidthInMbs * picHeightInMbs][];
        for (int addr = 0; addr < neighbours.length; addr++) {
            final int x = addr % picWidthInMbs;
            final int y = addr / picWidthInMbs;
            neighbours[addr] = new int[] {
                x > 0 ? addr - 1 : -1,
                y > 0 ? addr - picWidthInMbs : -1,
                y > 0 && x < picWidthInMbs - 1 ? addr - picWidthInMbs + 1 : -1,
                y > 0 && x > 0 ? addr - picWidthInMbs - 1 : -1
            };
        }
        return neighbours;
    }

    /**
     * Hidden constructor.
     */
    private Core() {
        // nothing
    }
}
