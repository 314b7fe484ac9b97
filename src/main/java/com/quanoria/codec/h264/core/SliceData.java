/*
 * Tracks one slice's span of the picture's macroblocks and answers neighbour and next-address
 * queries for it. init() pulls shared state from the header's SPS and PPS, and the decoder later
 * records the end with setLastMacroblockAddress. Neighbours whose address lies before the slice's
 * first macroblock are reported as -1, because they belong to earlier slices.
 */
package com.quanoria.codec.h264.core;

public final class SliceData {

    public SliceHeader          header;

    public int                  chromaArrayType;

    public boolean              mbaffFrameFlag;

    public Macroblock[]         macroblocks;

    
    private int                 firstMbAddress;
    private int                 lastMbAddress;

    public SliceData() {}

    public SliceData(final SliceHeader header) {
        init(header);
    }

    public SliceData init(final SliceHeader header) {

        this.header = header;

        this.chromaArrayType = header.sps.chromaArrayType;

        this.mbaffFrameFlag = Configuration.getMbaffFrameFlag(header);

        this.macroblocks = header.sps.macroblocks;
        
        // Under MBAFF, first_mb_in_slice counts macroblock pairs, so it is doubled: 10 becomes
        // address 20; without MBAFF it stays 10.
        this.firstMbAddress = header.first_mb_in_slice * (1 + (this.mbaffFrameFlag ? 1 : 0));

        // -1 means no end recorded yet: isLastPictureSlice stays false and
        // getNextMacroblockAddress never stops early until setLastMacroblockAddress is called.
        this.lastMbAddress = -1;

        return this;
    }

    public boolean isFirstPictureSlice() {
        return header.first_mb_in_slice == 0;
    }

    public boolean isLastPictureSlice() {
        return lastMbAddress == (header.sps.picSizeInMbs - 1);
    }

    public Macroblock getMacroblock(final int address) {
        // Negative input, the -1 used for unavailable neighbours, yields null instead of an index
        // error.
        return address < 0 ? null : macroblocks[address];
    }

    public int getFirstMacroblockAddress() {
        return firstMbAddress;
    }

    public int getLastMacroblockAddress() {
        return lastMbAddress;
    }

    public int getNeighbourMacroblockAddress(final int neighbour, final int address) {

        final int naddress = header.pps.neighbours[address][neighbour];

        // With the slice starting at 20, a neighbour at 5 gives -1 even though that macroblock
        // exists.
        return naddress < firstMbAddress ? -1 : naddress;
    }

    public int[] get2NeighbourMacroblockAddresses(final int[] neighbourAddresses, final int address) {

        final int[] naddresses = header.pps.neighbours[address];

        neighbourAddresses[0] = naddresses[0] < firstMbAddress ? -1 : naddresses[0];
        neighbourAddresses[1] = naddresses[1] < firstMbAddress ? -1 : naddresses[1];

        return neighbourAddresses;
    }

    public int[] get4NeighbourMacroblockAddresses(final int[] neighbourAddresses, final int address) {

        final int[] naddresses = header.pps.neighbours[address];

        // A slice starting at 0 has no earlier slice to mask, so the PPS row itself is returned
        // without copying; writing into the result would change the shared table.
        if (firstMbAddress == 0) {
            return naddresses;
        }

        neighbourAddresses[0] = naddresses[0] < firstMbAddress ? -1 : naddresses[0];
        neighbourAddresses[1] = naddresses[1] < firstMbAddress ? -1 : naddresses[1];
        neighbourAddresses[2] = naddresses[2] < firstMbAddress ? -1 : naddresses[2];
        neighbourAddresses[3] = naddresses[3] < firstMbAddress ? -1 : naddresses[3];

        return neighbourAddresses;
    }

    public int getNextMacroblockAddress(final int address) {
        return address == lastMbAddress ? -1 : header.pps.nextAddress[address];
    }

    public void setFirstMacroblockAddressToZero() {

        // Also rewrites first_mb_in_slice in the shared header, so both read 0 afterwards.
        header.first_mb_in_slice = firstMbAddress = 0;
    }

    public void setLastMacroblockAddress(final int address) {
        lastMbAddress = address;
    }
}
