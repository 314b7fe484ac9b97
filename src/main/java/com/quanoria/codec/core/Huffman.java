/*
 * Builds and reads Huffman prefix codes in three forms: a linked BinaryTree of Vlc leaves, a
 * lookup array that flattens the tree's top levels, and a flat integer table made by
 * IntBinaryTreeBuilder. Decoding pulls bits from an IBitReader and walks the chosen form until it
 * reaches a leaf. The peeking variants then skip exactly the code's length, so the reader ends
 * just past the decoded code.
 */
package com.quanoria.codec.core;

/**
 * 霍夫曼实现
 * 
 */
public final class Huffman {

    /**
     * 创建一颗二叉树
     * @param vlcTable
     * @return
     */
    public static BinaryTree createTree(final Vlc[] vlcTable) {
        final BinaryTree tree = new BinaryTree();
        for (int i = 0; i < vlcTable.length; i++) {
            tree.addChild(vlcTable[i]);
        }
        return tree;
    }

    /**
     * 创建T个树节点
     * @param tree
     * @param T 2的幂
     * @return
     */
    public static BinaryTree[] createTreeNodes(final BinaryTree tree, final int T) {
        return createTreeNodes(tree, new BinaryTree[T], 0, T);
    }

    /**
     * 创建树节点
     * @param tree
     * @param nodes
     * @return
     */
    public static BinaryTree[] createTreeNodes(final BinaryTree tree, final BinaryTree[] nodes) {
        return createTreeNodes(tree, nodes, 0, nodes.length);
    }

    /**
     * Fills nodes[offset, offset+length) with the subtree reached after log2(length) bits, so
     * length must be a power of two. A leaf met earlier fills its whole range: with 4 entries, a
     * leaf at code 0 takes entries 0 and 1, and an inner node at 10 lands in entry 2. A missing
     * child leaves its range unset.
     */
    public static BinaryTree[] createTreeNodes(final BinaryTree tree, final BinaryTree[] nodes, final int offset,
            final int length) {
        if (tree == null)
            return nodes;

        if (tree.value == null) {
            if (length == 1) {
                nodes[offset] = tree;
            } else {
                final int half = length / 2;
                createTreeNodes(tree.getChild(0), nodes, offset, half);
                createTreeNodes(tree.getChild(1), nodes, offset + half, half);
            }
        } else {
            for (int i = offset, n = offset + length; i < n; i++)
                nodes[i] = tree;
        }

        return nodes;
    }

    /**
     * 读取Vlc
     * @param reader
     * @param hufftab
     * @return
     */
    public static int readVlc(final IBitReader reader, final byte[] hufftab) {
        // The table holds node pairs, and slot index+bit holds one of two things. A positive
        // number is the start of the next pair. Zero or a negative number is the negated symbol
        // and ends the walk.
        int index = 0;
        for (;;) {
            final int value = reader.readBit();
            index = hufftab[index + value];
            if (index <= 0) {
                break;
            }
        }
        return -index;
    }


    public static int readVlc(final IBitReader reader, final short[] hufftab) {
        int index = 0;
        for (;;) {
            final int value = reader.readBit();
            index = hufftab[index + value];
            if (index <= 0) {
                break;
            }
        }
        return -index;
    }

    public static int readVlc(final IBitReader reader, final int[] hufftab) {
        int index = 0;
        for (;;) {
            final int value = reader.readBit();
            index = hufftab[index + value];
            if (index <= 0) {
                break;
            }
        }
        return -index;
    }

    public static long readVlc(final IBitReader reader, final long[] hufftab) {
        long index = 0;
        for (;;) {
            final int value = reader.readBit();
            index = hufftab[(int) (index + value)];
            if (index <= 0) {
                break;
            }
        }
        return -index;
    }

    /**
     * @param reader
     * @param tree 指向树的根结点，不允许为null
     * @return
     */
    public static Vlc readVlc(final IBitReader reader, BinaryTree tree) {
        Vlc value;
        do {
            // Reads one bit per level and stops at the first node that holds a value, so every bit
            // read belongs to the returned code.
            value = (Vlc) (tree = tree.getChild(reader.readBit())).value;
        } while (value == null);
        return value;
    }

    /**
     * @param reader
     * @param tree 指向树的根结点，不允许为null
     * @param maxlength vlc最大长度
     * @return
     */
    public static Vlc readVlc(final IBitReader reader, BinaryTree tree, int maxlength) {
        // Peeks maxlength bits without consuming them and tests them from the top bit down.
        // Afterwards it skips only the returned code's length, leaving later bits unread.
        final int bits = reader.showBits(maxlength);
        Vlc value;
        do {
            value = (Vlc) (tree = tree.getChild(bits & 1 << --maxlength)).value;
        } while (value == null);
        reader.skipBits(value.length);
        return value;
    }

    /**
     * @param reader
     * @param tree
     * @param wordlength
     * @param maxlength
     * @return
     */
    public static Vlc readVlc(final IBitReader reader, final BinaryTree[] tree, final int wordlength,
            int maxlength) {
        final int bits = reader.showBits(wordlength);
        // The first wordlength bits index the flattened table, which must have 2^wordlength
        // entries, as made by createTreeNodes.
        BinaryTree node = tree[bits];
        Vlc vlc = (Vlc) node.value;
        if (vlc == null) {
            // No leaf was found within wordlength bits, so those bits are consumed. The stored
            // inner node is then walked with the remaining maxlength - wordlength peeked bits, and
            // the rest of the code is skipped afterwards.
            reader.skipBits(wordlength);
            maxlength -= wordlength;
            final int restbits = reader.showBits(maxlength);
            do {
                node = node.getChild(restbits & 1 << --maxlength);
                vlc = (Vlc) node.value;
            } while (vlc == null);
            reader.skipBits(vlc.length - wordlength);
            return vlc;
        } else {
            reader.skipBits(vlc.length);
            return vlc;
        }
    }

    public static final class IntBinaryTreeBuilder {

        /**
         * Marks empty slots. It is negative, so a decode that reaches one stops and returns
         * Integer.MAX_VALUE.
         */
        private int   unk = Integer.MIN_VALUE + 1;

        private int[] tree;

        /**
         * Start of the next free node pair; slots 0 and 1 are the root.
         */
        private int   nextNode;

        public IntBinaryTreeBuilder() {
            this(256);
        }

        public IntBinaryTreeBuilder(final int length) {
            this.tree = new int[length];
            this.reset();
        }

        public void addChildren(final int[] vlcLens, final int[] vlcs) {
            for (int i = 0; i < vlcLens.length; i++) {
                // Each code's symbol is its index in the arrays.
                this.addChild(vlcLens[i], vlcs[i], i);
            }
        }

        public void addChild(final int vlcLen, final int vlc, final int value) {
            int node = 0;
            for (int index = vlcLen - 1; index >= 0; index--) {
                // Bits are taken from the most significant end. The last bit writes the negated
                // symbol, and earlier bits follow existing inner node pairs or allocate new ones.
                final int leaf = node + (vlc >> index & 1);
                if (index == 0) {
                    this.tree[leaf] = -value;
                } else {
                    final int pos = this.tree[leaf];
                    if (pos > 0) {
                        node = pos;
                    } else {
                        // Doubles the array and fills the new slots with the empty marker before
                        // the new pair is handed out.
                        if (this.nextNode >= this.tree.length) {
                            final int[] tree = new int[this.tree.length * 2];
                            System.arraycopy(this.tree, 0, tree, 0, this.tree.length);
                            for (int i = this.tree.length; i < tree.length; i++)
                                tree[i] = this.unk;
                            this.tree = tree;
                        }
                        this.tree[leaf] = node = this.nextNode;
                        this.nextNode += 2;
                    }
                }
            }
        }

        public int[] generate() {
            // Copies only the used prefix up to nextNode, which is the table form
            // readVlc(IBitReader, int[]) expects.
            final int[] tree = new int[this.nextNode];
            System.arraycopy(this.tree, 0, tree, 0, tree.length);
            return tree;
        }

        public void reset() {
            this.nextNode = 2;
            for (int i = 0; i < this.tree.length; i++)
                this.tree[i] = this.unk;
        }

    }

    private Huffman() {
    }

}
