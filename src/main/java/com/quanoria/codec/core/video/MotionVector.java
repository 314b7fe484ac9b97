/*
 * Packs a motion vector into one int using the layout given in the class note, with
 * sign-and-magnitude x and y. It also unpacks, compares, adds and re-labels such ints. Instances
 * hold the same three values as shorts.
 */
package com.quanoria.codec.core.video;

/**
 * @note
 * MV格式: 高6位(26-31)为参考帧索引，第25位为x符号位，第13-24位为x绝对值，第12位为y符号位，第0-11位为y绝对值
 */
public final class MotionVector {

    public static String toString(final int mv) {
        return "MV[" + MotionVector.ref(mv) + "][" + MotionVector.x(mv) + "," + MotionVector.y(mv) + "]";
    }

    public static boolean isZero(final int mv) {
        // The mask keeps only the two 12-bit magnitudes, so the sign bits and reference bits are
        // ignored.
        return (mv & 0x1ffefff) == 0;
    }

    public static boolean equalsIgnoreRef(final int mv0, final int mv1) {
        // The mask keeps bits 0 to 25, which are both magnitudes and both sign bits.
        return (mv0 & 0x3ffffff) == (mv1 & 0x3ffffff);
    }

    public static final MotionVector NULL    = new MotionVector(-1, 0, 0);

    public static final MotionVector ZERO    = new MotionVector(0, 0);

    public static final int          MV_NA   = -134217728;

    public static final int          MV_NULL = -67108864;

    public static final int          MV_ZERO = 0;

    public static int ref(final int mv) {
        // bit位前六个表示参考帧索引
        return mv >> 26 & 0x3f;
    }

    public static int x(final int mv) {
        // Multiplies the magnitude by 1 when the sign bit is 0 and by -1 when it is 1.
        return (mv >> 13 & 0xfff) * (1 - ((mv >> (13 + 12) & 1) << 1));
    }

    public static int absx(final int mv) {
        return mv >> 13 & 0xfff;
    }

    public static int y(final int mv) {
        return (mv & 0xfff) * (1 - ((mv >> (0 + 12) & 1) << 1));
    }

    public static int absy(final int mv) {
        return mv & 0xfff;
    }

    public static int mv(final int r, final int x, final int y) {
        // Negative values store their magnitude plus a sign bit. For example, mv(2, -3, 5) is
        // (2<<26) + (3<<13) + (1<<25) + 5, which x and y read back as -3 and 5. Magnitudes must
        // stay below 4096 to fit their 12 bits.
        return (r << 26) + (x >= 0 ? (x << 13) : ((-x) << 13) + (1 << 13 + 12)) + (y >= 0 ? y : -y + (1 << 12));
    }

    public static int mv(final int x, final int y) {
        return (x >= 0 ? (x << 13) : ((-x) << 13) + (1 << 13 + 12)) + (y >= 0 ? y : -y + (1 << 12));
    }

    public static int mv(final MotionVector mv) {
        // Null maps to MV_NA, and the NULL singleton, checked by identity, maps to MV_NULL.
        if (mv == null) {
            return MV_NA;
        }

        if (mv == NULL) {
            return MV_NULL;
        }

        return mv(mv.ref, mv.x, mv.y);
    }

    /**
     * mv0与mv1相加，保留mv0的参考帧索引
     * @param mv0
     * @param mv1
     * @return
     */
    public static int add(final int mv0, final int mv1) {
        final int ref = MotionVector.ref(mv0);
        final int x = MotionVector.x(mv0) + MotionVector.x(mv1);
        final int y = MotionVector.y(mv0) + MotionVector.y(mv1);
        return (ref << 26) + (x >= 0 ? (x << 13) : ((-x) << 13) + (1 << 13 + 12)) + (y >= 0 ? y : -y + (1 << 12));
    }

    public static int set_ref(final int r, final int mv) {
        // Keeps the low 26 bits of mv and puts r in the reference field.
        return (r << 26) + (mv & 0x03ffffff);
    }

    public short ref = 0;

    public short x;

    public short y;

    public MotionVector(final int x, final int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public MotionVector(final int ref, final int x, final int y) {
        this.ref = (short) ref;
        this.x = (short) x;
        this.y = (short) y;
    }

    public boolean isZero() {
        return this.x == 0 && this.y == 0;
    }

    @Override
    public String toString() {
        return "MV[" + this.ref + "][" + this.x + "," + this.y + "]";
    }

}
