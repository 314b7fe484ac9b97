/*
 * Pairs the coeff_token array of a group of CAVLC residual blocks with each block's level arrays.
 */
package com.quanoria.codec.h264.core.cavlc;

/**
 * Level blocks
 * 
 */
public final class CoeffBlocks {
    public CoeffTokenVlc[] tokens;
    public int[][][] levels;
    
    public CoeffBlocks(CoeffTokenVlc[] tokens, int size) {
        this.tokens = tokens;
        // Only the outer array is allocated here, and its entries are filled in afterwards.
        this.levels = new int[size][][];
    }
    
    public CoeffBlocks(CoeffTokenVlc[] tokens, int[][][] levels) {
        this.tokens = tokens;
        this.levels = levels;
    }
}
