/*
 * Builds a binary prefix tree from bit strings, or from bit counts with packed code values,
 * creating missing children on the way down and storing the value at the node where the path ends.
 * A 0 bit leads to the left child and a 1 bit leads to the right child, and getChild lets decoders
 * walk the tree back one bit at a time.
 */
package com.quanoria.codec.core;

/**
 * 二叉树
 * 
 */
public final class BinaryTree {

    private BinaryTree left  = null;
    
    private BinaryTree right = null;

    /**
     * 本身值
     */
    public Object value;

    /**
     * 获取孩子树结点
     * @param r 孩子索引
     * @return 可为null
     */
    public final BinaryTree getChild(final int r) {
        // Any nonzero index selects the right child, so callers may pass a masked bit such as bits
        // & 1 << k without shifting it down to 1.
        return r == 0 ? this.left : this.right;
    }

    /**
     * 添加孩子结点
     * @param vlc 表示0和1组成的二进制数
     * @param value 值
     */
    public void addChild(final String vlc, final Object value) {
        this.addChild(vlc, 0, value);
    }

    /**
     * 添加孩子结点
     * @param vlc
     */
    public void addChild(final Vlc vlc) {
        // The Vlc itself becomes the stored value, so a lookup returns the whole code together
        // with its length.
        this.addChild(vlc.length, vlc.value, vlc);
    }

    /**
     * 添加孩子结点
     * @param vlc
     * @param vlcOffset
     * @param value
     */
    private void addChild(final String vlc, final int vlcOffset, final Object value) {
        if (vlc.length() - vlcOffset == 0) {
            // 路径已走完，在当前结点保存值
            this.value = value;
        } else {
            BinaryTree tree = null;
            if (vlc.charAt(vlcOffset) == '0') {
                if (this.left == null) {
                    this.left = new BinaryTree();
                }
                tree = this.left;
            } else {
                if (this.right == null) {
                    this.right = new BinaryTree();
                }
                tree = this.right;
            }
            (tree).addChild(vlc, vlcOffset + 1, value);
        }
    }

    private void addChild(final int vlcLength, final int vlc, final Object value) {
        if (vlcLength == 0) {
            // 路径已走完，在当前结点保存值
            this.value = value;
        } else {
            BinaryTree tree = null;
            // Bits are consumed from the most significant end: length 3 with value 5 (binary 101)
            // goes right, left, right.
            if ((vlc & 1 << vlcLength - 1) == 0) {
                // 第vlcLength个bit为0，往左子树
                if (this.left == null) {
                    this.left = new BinaryTree();
                }
                tree = this.left;
            } else {
                // 第vlcLength个bit为1，往右子树
                if (this.right == null) {
                    this.right = new BinaryTree();
                }
                tree = this.right;
            }
            (tree).addChild(vlcLength - 1, vlc, value);
        }
    }

}
