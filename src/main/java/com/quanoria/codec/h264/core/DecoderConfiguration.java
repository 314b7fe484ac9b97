/*
 * Builds lookup trees for coefficient-token, total-zeros and run-before codes once, in static
 * fields, from the code tables in Configuration. getCoeffTokenTree combines the entries of two
 * neighbouring blocks into an estimated count nC. It then maps nC onto one of six
 * coefficient-token trees.
 */
package com.quanoria.codec.h264.core;

import com.quanoria.codec.core.BinaryTree;
import com.quanoria.codec.core.Huffman;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

/**
 * Decoder configuration.
 *
 */
public final class DecoderConfiguration {

    /**
     * 
     * @param block_idx
     * @param predCoeffToken
     * @param prevMbAddr
     * @param nextMbAddr
     * @return 
     */
    public static BinaryTree getCoeffTokenTree(final int block_idx, final CoeffTokenVlc[] predCoeffToken,
        final byte[] prevMbAddr, final byte[] nextMbAddr) {
        // prevMbAddr and nextMbAddr map block_idx to the two predCoeffToken entries whose values
        // are combined into nC.
        final int nC = Configuration.estimateNumberOfCoeffs(predCoeffToken[prevMbAddr[block_idx]], predCoeffToken[nextMbAddr[block_idx]]);
        // An nC from -2 to 7 indexes NC at nC + 2. For example, nC -2 picks index 0, and nC 5
        // picks index 7, TREE_NC_4_8. An nC below -2 falls outside the array.
        return (nC >= 8) ? TREE_NC_8_ : NC[nC + 2];
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public static final BinaryTree TREE_NC_M2 = Huffman.createTree(Configuration.NC_M2);
    public static final BinaryTree TREE_NC_M1 = Huffman.createTree(Configuration.NC_M1);
    public static final BinaryTree TREE_NC_0_2 = Huffman.createTree(Configuration.NC_0_2);
    public static final BinaryTree TREE_NC_2_4 = Huffman.createTree(Configuration.NC_2_4);
    public static final BinaryTree TREE_NC_4_8 = Huffman.createTree(Configuration.NC_4_8);
    public static final BinaryTree TREE_NC_8_ = Huffman.createTree(Configuration.NC_8_);

    /**
     * Declared after the six trees, so they are already built when this array is filled. The
     * entries cover nC -2, -1, 0 to 1, 2 to 3 and 4 to 7.
     */
    public static final BinaryTree[] NC = {
        TREE_NC_M2, TREE_NC_M1, TREE_NC_0_2, TREE_NC_0_2, TREE_NC_2_4, TREE_NC_2_4, TREE_NC_4_8, TREE_NC_4_8, TREE_NC_4_8, TREE_NC_4_8
    };

    public static final BinaryTree[] TREES_RUN_BEFORE = createTotalZerosTrees(Configuration.RUN_BEFORE);
    public static final BinaryTree[] TREES_TOTAL_ZEROS_4x4 = createTotalZerosTrees(Configuration.TOTAL_ZEROS_4x4);
    public static final BinaryTree[] TREES_TOTAL_ZEROS_CHROMA_DC_2x2 = createTotalZerosTrees(Configuration.TOTAL_ZEROS_CHROMA_DC_2x2);
    public static final BinaryTree[] TREES_TOTAL_ZEROS_CHROMA_DC_2x4 = createTotalZerosTrees(Configuration.TOTAL_ZEROS_CHROMA_DC_2x4);

    /**
     * 
     * @param totalZeros
     * @return 
     */
    private static BinaryTree[] createTotalZerosTrees(final String[][] totalZeros){
        // One tree is built per row of the table. String j of a row is added with the value j, so
        // a tree yields the matched string's position in its row.
        final BinaryTree[] trees = new BinaryTree[totalZeros.length];
        for(int i = 0; i < trees.length; ++i){
            final String[] totalZeros_i = totalZeros[i];
            final BinaryTree tree = new BinaryTree();
            for(int j = 0; j < totalZeros_i.length; ++j){
                tree.addChild(totalZeros_i[j], Integer.valueOf(j));
            }
            trees[i] = tree;
        }
        return trees;
    }
    
    /**
     * Hidden constructor.
     */
    private DecoderConfiguration(){
        // nothing
    }
}
