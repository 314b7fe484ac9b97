/*
 * Integer and double clamping helpers for fixed ranges, plus three-value medians.
 */
package com.quanoria;

public class MathX
{
    public static int clip2_max(final int y, final int z)
    {
        return z > y ? y : z;
    }

    public static int clip2_min(final int x, final int z)
    {
        return z < x ? x : z;
    }

    public static int clip3(final int x, final int y, final int z)
    {
        return z < x ? x : (z > y ? y : z);
    }

    public static int clip3_0_(final int y, final int z)
    {
        return z < 0 ? 0 : (z > y ? y : z);
    }

    public static int clip3_0_127(final int z)
    {
        return z < 0 ? 0 : (z > 127 ? 127 : z);
    }

    public static int clip3_0_255(final int z)
    {
        return z < 0 ? 0 : (z > 255 ? 255 : z);
    }

    /**
     * Clamps to 0..255 before the cast, so 200 is stored as the signed byte -56 while its bit
     * pattern stays 200.
     */
    public static byte clip3_0_255b(final int z)
    {
        return (byte) (z < 0 ? 0 : (z > 255 ? 255 : z));
    }

    public static int clip3_m2048_2047(final int z)
    {
        return z < -2048 ? -2048 : (z > 2047 ? 2047 : z);
    }

    public static double clip3(final double x, final double y, final double z)
    {
        return z < x ? x : (z > y ? y : z);
    }

    /**
     * Finds the middle of three values by comparisons alone: median(3, 1, 2) takes x < y false, y
     * > z false, x > z true, and yields 2.
     */
    public static int median(int x, int y, int z)
    {
        return x < y ? (x > z ? x : (y > z ? z : y)) : (y > z ? y : (x > z ? z : x));
    }

    /**
     * Same as median with z fixed at 0: median_0_(5, -3) gives 0.
     */
    public static int median_0_(int x, int y)
    {
        return x < y ? (x > 0 ? x : (y > 0 ? 0 : y)) : (y > 0 ? y : (x > 0 ? 0 : x));
    }

    protected MathX()
    {}
}
