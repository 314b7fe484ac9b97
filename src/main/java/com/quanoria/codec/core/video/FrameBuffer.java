/*
 * Pools a fixed set of frame planes with one reference count each, matched by identity. get hands
 * out the first frame whose count is zero without counting it, so a caller must retain that frame.
 * release lowers the count, never below zero, which frees the frame for reuse.
 */
package com.quanoria.codec.core.video;

/**
 * 帧缓冲
 * 
 */
public final class FrameBuffer {

    private final byte[][][] frames;

    private final int[]      refs;

    public FrameBuffer(final byte[][][] frames) {
        this.frames = frames;
        this.refs = new int[frames.length];
    }

    public byte[][] get() {
        for (int i = 0; i < this.refs.length; i++)
            if (this.refs[i] == 0)
                return this.frames[i];
        return null;
    }

    public void retain(final byte[][] ycbcr) {
        if (ycbcr == null)
            return;

        for (int i = 0; i < this.frames.length; i++)
            if (this.frames[i] == ycbcr) {
                ++this.refs[i];
                break;
            }
    }

    public void release(final byte[][] ycbcr) {
        if (ycbcr == null)
            return;

        for (int i = 0; i < this.frames.length; i++)
            if (this.frames[i] == ycbcr) {
                this.refs[i] = Math.max(0, this.refs[i] - 1);
                break;
            }
    }

    public void release() {
        for (int i = 0; i < this.frames.length; i++)
            this.frames[i] = null;
    }

}
