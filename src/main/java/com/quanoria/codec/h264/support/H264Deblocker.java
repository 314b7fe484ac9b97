/*
 * Applies the H.264 in-loop deblocking filter to one decoded slice at a time, rewriting the Y, Cb
 * and Cr sample arrays in place. Each slice pass walks the slice's macroblocks from
 * getFirstMacroblockAddress through getNextMacroblockAddress. For each macroblock it filters the
 * left and inner vertical luma edges, then the top and inner horizontal luma edges, then the same
 * four edge groups in both half-size chroma planes. The intra pass uses fixed strengths. The P/B
 * passes derive a boundary strength (bS) for each 4-sample segment from coded-block flags and
 * motion vectors, storing it in H264DecoderContext buffers that the chroma steps read back, so
 * luma must run first. Four sample-level filters do the arithmetic: bS 1 to 3 add a correction
 * clipped by tc, and bS 4 replaces samples with rounded weighted means.
 */
package com.quanoria.codec.h264.support;

import static com.quanoria.codec.h264.core.MathX.clip3;
import static com.quanoria.codec.h264.core.MathX.clip3_0_255b;
import static com.quanoria.codec.h264.core.MathX.clip3_0_51;

import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.Macroblock;
import com.quanoria.codec.h264.core.SliceData;

/**
 * Holds only static routines and two lookup tables; the mutable state is the caller's sample
 * arrays and the strength buffers in H264DecoderContext, so calls sharing one context also share
 * those buffers.
 */
public final class H264Deblocker {

    /**
     * Not instantiable; every member is reached statically.
     */
    private H264Deblocker() {
    }

    /**
     * Deblocks an intra slice with fixed strengths and no coefficient or motion data: bS 4 filters
     * on the left and top macroblock edges when the neighbour exists, and one TC0 clip value on
     * every inner edge. Outer-edge filtering reads four samples and may rewrite three on the
     * neighbour's side of the edge, so neighbouring macroblocks must already hold reconstructed
     * samples.
     */
    public static void deblockSliceDataI(final byte[][] ycbcr, final SliceData slice, final H264DecoderContext context) {

        // Row strides of the luma and chroma arrays; every sample offset below is row * stride +
        // column.
        final int picWidthInSamplesL = context.picWidthInSamplesL;
        final int picWidthInSamplesC = context.picWidthInSamplesC;

        // The header stores both offsets halved, so shifting left by one restores them;
        // slice_alpha_c0_offset_div2 = -3 gives filterOffsetA = -6, which lowers each indexA by 6
        // before it is clipped to 0..51.
        final int filterOffsetA = slice.header.slice_alpha_c0_offset_div2 << 1;
        final int filterOffsetB = slice.header.slice_beta_offset_div2 << 1;

        // Two entries, read as index 0 for the Cb plane and 1 for the Cr plane by the chroma loop,
        // each added to a QP before Configuration.QPc maps it.
        final int[] chroma_qp_index_offset = slice.header.pps.chroma_qp_index_offsets;

        // The do-while runs its body before any test, so getFirstMacroblockAddress must return a
        // valid address; the walk stops when getNextMacroblockAddress returns a negative one.
        int currMbAddr = slice.getFirstMacroblockAddress();
        do {
            // Each entry packs the macroblock's top-left luma position, x in the upper 16 bits and
            // y in the lower 16; 0x00200010 unpacks to x = 32, y = 16.
            final int xy = slice.header.sps.addressCoordinates[currMbAddr];
            final int x = (xy >> 16) & 0xffff;
            final int y = (xy >> 00) & 0xffff;

            // Chroma arrays are half the luma size in both directions and a chroma macroblock is
            // 8x8, so the origin is halved: x = 32, y = 16 give cx = 16, cy = 8.
            final int cx = (x >> 1);
            final int cy = (y >> 1);

            // Neighbour 0 is the one sharing the edge at column x, which the vertical-edge calls
            // filter, and neighbour 1 the one sharing the edge at row y; a negative address leaves
            // that outer edge unfiltered.
            final int neighbourMbA = slice.getNeighbourMacroblockAddress(0, currMbAddr);
            final int neighbourMbB = slice.getNeighbourMacroblockAddress(1, currMbAddr);

            final boolean hasA = neighbourMbA >= 0;
            final boolean hasB = neighbourMbB >= 0;

            // Per-macroblock QP recorded by the decoder; the neighbour values fall back to -1 but
            // are read only inside the hasA or hasB branches.
            final int qp = context.qps[currMbAddr];
            final int aqp = hasA ? context.qps[neighbourMbA] : -1;
            final int bqp = hasB ? context.qps[neighbourMbB] : -1;

            {
                final byte[] luma = ycbcr[0];

                // Table lookups are clipped to 0..51 so they stay in range; qp 49 with
                // filterOffsetA 6 indexes 51, not 55.
                final int indexA_l = clip3_0_51(qp + filterOffsetA);
                final int alpha_l = Configuration.T_ALPHA[indexA_l];
                final int beta_l = Configuration.T_BETA[clip3_0_51(qp + filterOffsetB)];
                // TC0 rows are chosen by indexA and, in the P/B passes, columns by bS - 1; every
                // inner intra edge here takes column 2.
                final int tc_l = Configuration.TC0[indexA_l][2]; // bS = 2
                // The step between inner edges in 4-sample units: 1 for the 4x4 transform,
                // visiting edges 4, 8 and 12 samples in, and 2 for the 8x8 transform, visiting
                // only the edge 8 samples in, where that transform's block boundary lies.
                final int subblock = 1 + slice.macroblocks[currMbAddr].getTransformSize8x8Flag();

                if (hasA) { // by 4
                    // A shared edge uses the rounded mean of both QPs: qp 30 beside neighbour 27
                    // gives (27 + 30 + 1) >> 1 = 29, and alpha and beta for this edge come from
                    // 29, not 30.
                    final int qPa = (aqp + qp + 1) >> 1;
                    final int alpha_a = Configuration.T_ALPHA[clip3_0_51(qPa + filterOffsetA)];
                    final int beta_a = Configuration.T_BETA[clip3_0_51(qPa + filterOffsetB)];

                    // Each call filters one row across the edge at column x, so stepping by the
                    // stride covers all 16 rows; yoffn is the offset of the row just below the
                    // macroblock and ends the loop.
                    int yoff = ((y + 0 /* vertical subblock [iy 0..3] */) * picWidthInSamplesL + x + 0 /* horizontal subblock [ix 0] */);
                    final int yoffn = (yoff + (picWidthInSamplesL << 4));
                    while (yoff < yoffn) {
                        deblockVerticalLuma_bS4(luma, yoff, alpha_a, beta_a);
                        yoff += picWidthInSamplesL;
                    }
                }

                // Both sides of an inner edge belong to this macroblock, so all inner vertical
                // edges share alpha_l, beta_l and tc_l.
                for (int ix = subblock; ix < 4; ix += subblock) {
                    int yoff = ((y + 0 /* vertical subblock [iy 0..3] */) * picWidthInSamplesL + x + 4 * ix /* horizontal subblock [ix 1..3] */);
                    final int yoffn = (yoff + (picWidthInSamplesL << 4));
                    while (yoff < yoffn) {
                        deblockVerticalLuma_bS123(luma, yoff, alpha_l, beta_l, tc_l);
                        yoff += picWidthInSamplesL;
                    }
                }
                
                // The top edge is filtered only after all vertical edges, so the horizontal
                // filters read samples the vertical filters have already changed; swapping the two
                // groups changes the output.
                if (hasB) { // by 4
                    final int qPb = (bqp + qp + 1) >> 1;
                    final int alpha_b = Configuration.T_ALPHA[clip3_0_51(qPb + filterOffsetA)];
                    final int beta_b = Configuration.T_BETA[clip3_0_51(qPb + filterOffsetB)];

                    // Each call filters one column across the top edge, so the loop steps one
                    // sample right, 16 times.
                    int xoff = (y + 0 /* vertical subblock [iy 0] */) * picWidthInSamplesL + x + 0;// horizontal subblock [ix 0..3]
                    final int xoffn = xoff + 16;
                    while (xoff < xoffn) {
                        deblockHorizontalLuma_bS4(luma, xoff, picWidthInSamplesL, alpha_b, beta_b);
                        xoff += 1;
                    }
                }

                // Inner horizontal edges lie 4*iy rows below y and follow the same subblock step
                // as the inner vertical edges.
                for (int iy = subblock; iy < 4; iy += subblock) {
                    int xoff = (y + 4 * iy /* vertical subblock [iy 1..3] */) * picWidthInSamplesL + x + 0;// horizontal subblock [ix 0..3]
                    final int xoffn = xoff + 16;
                    while (xoff < xoffn) {
                        deblockHorizontalLuma_bS123(luma, xoff, picWidthInSamplesL, alpha_l, beta_l, tc_l);
                        xoff += 1;
                    }
                }
            }

            // i = 0 filters ycbcr[1] and i = 1 filters ycbcr[2], each with its own offset entry;
            // chroma runs only after every luma edge of this macroblock is done.
            for (int i = 0; i < 2; i++) {
                final byte[] chroma = ycbcr[1 + i];

                // The chroma QP is the luma QP plus the plane offset mapped through
                // Configuration.QPc; indexA, alpha and beta are then taken from that value exactly
                // as for luma.
                final int qPc = Configuration.QPc(qp + chroma_qp_index_offset[i]);

                final int indexA_c = clip3_0_51(qPc + filterOffsetA);
                final int alpha_c = Configuration.T_ALPHA[indexA_c];
                final int beta_c = Configuration.T_BETA[clip3_0_51(qPc + filterOffsetB)];
                // Chroma bS 1..3 filtering clips with tc0 + 1, and the chroma filter uses tc as
                // given, so the +1 is added here.
                final int tc_c = 1 + Configuration.TC0[indexA_c][2]; // bS=2

                if (hasA) { // by 2
                    // For a shared chroma edge each side's luma QP is first mapped through QPc
                    // with the same plane offset, and the two chroma QPs are then averaged with
                    // rounding.
                    final int qPa = (Configuration.QPc(aqp + chroma_qp_index_offset[i]) + qPc + 1) >> 1;
                    final int alpha_a = Configuration.T_ALPHA[clip3_0_51(qPa + filterOffsetA)];
                    final int beta_a = Configuration.T_BETA[clip3_0_51(qPa + filterOffsetB)];

                    // A chroma edge is 8 samples long, so yoffn lies 8 rows below the start at
                    // column cx.
                    int yoff = cy * picWidthInSamplesC + cx + 0;
                    final int yoffn = (yoff + (picWidthInSamplesC << 3));
                    while (yoff < yoffn) {
                        deblockVerticalChroma_bS4(chroma, yoff, alpha_a, beta_a);
                        yoff += picWidthInSamplesC;
                    }
                }

                {
                    // The single inner chroma edge sits 4 samples in, at cx + 4, and is filtered
                    // whatever the 8x8 transform flag.
                    int yoff = cy * picWidthInSamplesC + (cx + 4);
                    final int yoffn = (yoff + (picWidthInSamplesC << 3));
                    while (yoff < yoffn) {
                        deblockVerticalChroma_bS123(chroma, yoff, alpha_c, beta_c, tc_c);
                        yoff += picWidthInSamplesC;
                    }
                }

                if (hasB) { // by 2
                    final int qPb = (Configuration.QPc(bqp + chroma_qp_index_offset[i]) + qPc + 1) >> 1;
                    final int alpha_b = Configuration.T_ALPHA[clip3_0_51(qPb + filterOffsetA)];
                    final int beta_b = Configuration.T_BETA[clip3_0_51(qPb + filterOffsetB)];

                    // Top chroma edge: 8 columns from cx on row cy, each call reading two rows
                    // above and two below the edge.
                    int xoff = cy * picWidthInSamplesC + cx;
                    final int xoffn = xoff + 8;
                    while (xoff < xoffn) {
                        deblockHorizontalChroma_bS4(chroma, xoff, picWidthInSamplesC, alpha_b, beta_b);
                        xoff += 1;
                    }
                }

                {
                    // Inner horizontal chroma edge, 4 rows below cy, filtered column by column.
                    int xoff = (cy + 4) * picWidthInSamplesC + cx;
                    final int xoffn = xoff + 8;
                    while (xoff < xoffn) {
                        deblockHorizontalChroma_bS123(chroma, xoff, picWidthInSamplesC, alpha_c, beta_c, tc_c);
                        xoff += 1;
                    }
                }
            }

            // A negative next address ends the slice.
            currMbAddr = slice.getNextMacroblockAddress(currMbAddr);
        } while (currMbAddr >= 0);
    }

    /**
     * P slices: macroblock types below 5 take the coefficient and motion based strength path of
     * deblockSliceDataPB, and other types get the fixed intra-style strengths.
     */
    public static void deblockSliceDataP(final byte[][] ycbcr, final SliceData slice, final H264DecoderContext context) {
        deblockSliceDataPB(ycbcr, slice, context, 5);
    }

    /**
     * B slices run the same pass with the threshold 23.
     */
    public static void deblockSliceDataB(final byte[][] ycbcr, final SliceData slice, final H264DecoderContext context) {
        deblockSliceDataPB(ycbcr, slice, context, 23);
    }

    /**
     * Deblocks an inter slice using MotionVector objects from context.mvs0. An edge between two
     * macroblocks whose types are both below dmbtype gets a strength for each segment from the
     * getBorderStrength helpers. Any other outer edge gets bS 4, and the inner edges of a
     * macroblock at or above dmbtype get the fixed tc_l, as in deblockSliceDataI. The luma steps
     * leave their strengths in context.left, context.top, deblocker_vbSs0 and deblocker_hbSs0, and
     * the chroma steps of the same macroblock read them back.
     */
    public static void deblockSliceDataPB(
            final byte[][] ycbcr,
            final SliceData slice, final H264DecoderContext context, final int dmbtype) {

        final int picWidthInSamplesL = context.picWidthInSamplesL;
        final int picWidthInSamplesC = context.picWidthInSamplesC;

        final int filterOffsetA = slice.header.slice_alpha_c0_offset_div2 << 1;
        final int filterOffsetB = slice.header.slice_beta_offset_div2 << 1;

        final int[] chroma_qp_index_offset = slice.header.pps.chroma_qp_index_offsets;

        int currMbAddr = slice.getFirstMacroblockAddress();
        do {
            // The same packed-coordinate layout as in deblockSliceDataI: x in the upper 16 bits, y
            // in the lower 16.
            final int xy = slice.header.sps.addressCoordinates[currMbAddr];
            final int x = (xy >> 16) & 0xffff;
            final int y = (xy >> 00) & 0xffff;

            final int cx = (x >> 1);
            final int cy = (y >> 1);

            final int neighbourMbA = slice.getNeighbourMacroblockAddress(0, currMbAddr);
            final int neighbourMbB = slice.getNeighbourMacroblockAddress(1, currMbAddr);

            final boolean hasA = neighbourMbA >= 0;
            final boolean hasB = neighbourMbB >= 0;

            // A null slot is replaced by the shared H264Reader.P_SKIP macroblock, so type and
            // coefficient-flag queries below never meet null; neighbours get the same
            // substitution.
            Macroblock mb = slice.macroblocks[currMbAddr];
            if (mb == null) {
                mb = H264Reader.P_SKIP;
            }
            // amb and bmb are null only when the neighbour address is negative, and their types
            // then read -1; every use of those types sits under hasA or hasB, so the -1 is never
            // acted on.
            final Macroblock amb = hasA ? (slice.macroblocks[neighbourMbA] != null ? slice.macroblocks[neighbourMbA] : H264Reader.P_SKIP) : null;
            final Macroblock bmb = hasB ? (slice.macroblocks[neighbourMbB] != null ? slice.macroblocks[neighbourMbB] : H264Reader.P_SKIP) : null;

            final int mbtype = mb.type;
            // With the 8x8 transform only the inner edge 8 samples in is filtered, as in deblockSliceDataI.
            final int subblock = 1 + mb.getTransformSize8x8Flag();
            final int ambtype = amb == null ? -1 : amb.type;
            final int bmbtype = bmb == null ? -1 : bmb.type;

            final int qp = context.qps[currMbAddr];
            final int aqp = hasA ? context.qps[neighbourMbA] : -1;
            final int bqp = hasB ? context.qps[neighbourMbB] : -1;

            final byte[] luma = ycbcr[0];

            final int indexA_l = clip3_0_51(qp + filterOffsetA);
            final int alpha_l = Configuration.T_ALPHA[indexA_l];
            final int beta_l = Configuration.T_BETA[clip3_0_51(qp + filterOffsetB)];
            // The whole TC0 row is kept so each segment strength 1..3 can pick column bS - 1.
            final byte[] tc0_l = Configuration.TC0[indexA_l];
            final int tc_l = tc0_l[2]; // bS = 2

            if (hasA) {
                final int qPa = (aqp + qp + 1) >> 1;
                final int indexA_a = clip3_0_51(qPa + filterOffsetA);
                final int alpha_a = Configuration.T_ALPHA[indexA_a];
                final int beta_a = Configuration.T_BETA[clip3_0_51(qPa + filterOffsetB)];
                final byte[] tc0_a = Configuration.TC0[indexA_a];

                // Per-segment strengths only when both macroblocks are below dmbtype; if either is
                // at or above it, all 16 rows of the left edge get the bS 4 filter.
                if ((mbtype < dmbtype) && (ambtype < dmbtype)) { // by 1 - inter -> inter
                    // Fills and returns context.left with four strengths, top to bottom, one per
                    // 4-row segment; the chroma left-edge step reads context.left again under the
                    // same condition instead of recomputing it.
                    final int[] bSs = getBorderStrengthAtLeftEdgeForVerticalLuma(context.left, mb, amb, x, y, context);
                    for (int iy = 0; iy < 4; iy++) {
                        final int bS = bSs[iy];
                        if (bS != 0) {
                            // bS here is 0, 1 or 2; 0 leaves the segment's four rows untouched,
                            // and 1 or 2 select TC0 column 0 or 1.
                            final int tc = tc0_a[bS - 1];
                            // Segment iy covers rows y + 4*iy through y + 4*iy + 3, one call per
                            // row.
                            final int yoff = (y + 4 * iy + 0) * picWidthInSamplesL + x;
                            deblockVerticalLuma_bS123(luma, yoff, alpha_a, beta_a, tc);
                            deblockVerticalLuma_bS123(luma, yoff + 1 * picWidthInSamplesL, alpha_a, beta_a, tc);
                            deblockVerticalLuma_bS123(luma, yoff + 2 * picWidthInSamplesL, alpha_a, beta_a, tc);
                            deblockVerticalLuma_bS123(luma, yoff + 3 * picWidthInSamplesL, alpha_a, beta_a, tc);
                        }
                    }
                } else { // by 4
                    // The fallback filters every row of the left edge with bS 4, as on an intra
                    // edge.
                    int yoff = y * picWidthInSamplesL + x + 0;
                    final int yoffn = yoff + (picWidthInSamplesL << 4);
                    while (yoff < yoffn) {
                        deblockVerticalLuma_bS4(luma, yoff, alpha_a, beta_a);
                        yoff += picWidthInSamplesL;
                    }
                }
            }

            // A buffer reused from the context rather than a fresh array; the helper returns null
            // when no inner vertical edge needs filtering, and the null checks here and in the
            // chroma step keep entries left from an earlier macroblock from being read.
            int[][] v_bSs = context.deblocker_vbSs0;
            if ((mbtype < dmbtype)) {
                v_bSs = getBorderStrengthForVerticalLuma(v_bSs, mb, x, y, context);
                if ((v_bSs != null)) {
                    // v_bSs[ix][iy] gives the edge column 4*ix samples in and its 4-row segment
                    // iy; with the 8x8 transform only ix = 2 is read.
                    for (int ix = subblock; ix < 4; ix += subblock) {
                        final int yoff = y * picWidthInSamplesL + x + 4 * ix;

                        for (int iy = 0; iy < 4; iy++) {
                            final int bS = v_bSs[ix][iy];
                            if ((bS != 0)) {
                                final int tc = tc0_l[bS - 1];
                                deblockVerticalLuma_bS123(luma, yoff + (4 * iy + 0) * picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockVerticalLuma_bS123(luma, yoff + (4 * iy + 1) * picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockVerticalLuma_bS123(luma, yoff + (4 * iy + 2) * picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockVerticalLuma_bS123(luma, yoff + (4 * iy + 3) * picWidthInSamplesL, alpha_l, beta_l, tc);
                            }
                        }
                    }
                }
            } else {
                // Types at or above dmbtype: every inner edge row is filtered with the fixed tc_l,
                // as in the intra pass.
                for (int ix = subblock; ix < 4; ix += subblock) {
                    int yoff = y * picWidthInSamplesL + x + 4 * ix;
                    final int yoffn = yoff + (picWidthInSamplesL << 4);
                    while (yoff < yoffn) {
                        deblockVerticalLuma_bS123(luma, yoff, alpha_l, beta_l, tc_l);
                        yoff += picWidthInSamplesL;
                    }
                }
            }

            if (hasB) {
                final int qPb = (bqp + qp + 1) >> 1;
                final int indexA_b = clip3_0_51(qPb + filterOffsetA);
                final int alpha_b = Configuration.T_ALPHA[indexA_b];
                final int beta_b = Configuration.T_BETA[clip3_0_51(qPb + filterOffsetB)];
                final byte[] tc0_b = Configuration.TC0[indexA_b];

                // Same gate as the left edge: motion-based strengths only if both this macroblock
                // and the upper neighbour are below dmbtype, otherwise bS 4 across all 16 columns.
                if ((mbtype < dmbtype) && (bmbtype < dmbtype)) { // by 1 - inter -> inter
                    // Fills context.top with four strengths, left to right, one per 4-column
                    // segment of the top edge; the chroma top-edge step reuses it.
                    final int[] bSs = getBorderStrengthAtTopEdgeForHorizontalLuma(context.top, mb, bmb, x, y, context);
                    // Offset of the first sample below the top edge; segment ix covers columns x +
                    // 4*ix through x + 4*ix + 3.
                    final int xoff = y * picWidthInSamplesL + x;
                    for (int ix = 0; ix < 4; ix++) {
                        final int bS = bSs[ix];
                        if (bS != 0) {
                            final int tc = tc0_b[bS - 1];
                            deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 0, picWidthInSamplesL, alpha_b, beta_b, tc);
                            deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 1, picWidthInSamplesL, alpha_b, beta_b, tc);
                            deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 2, picWidthInSamplesL, alpha_b, beta_b, tc);
                            deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 3, picWidthInSamplesL, alpha_b, beta_b, tc);
                        }
                    }
                } else { // by 4
                    int xoff = y * picWidthInSamplesL + x + 0;
                    final int xoffn = xoff + 16;
                    while (xoff < xoffn) {
                        deblockHorizontalLuma_bS4(luma, xoff, picWidthInSamplesL, alpha_b, beta_b);
                        xoff += 1;
                    }
                }
            }

            // The inner horizontal strengths use the second context buffer, so the vertical
            // strengths in v_bSs stay intact for the chroma vertical step.
            int[][] h_bSs = context.deblocker_hbSs0;
            if ((mbtype < dmbtype)) {
                h_bSs = getBorderStrengthForHorizontalLuma(h_bSs, mb, x, y, context);
                if ((h_bSs != null)) {
                    for (int iy = subblock; iy < 4; iy += subblock) {
                        int xoff = (y + 4 * iy) * picWidthInSamplesL + x;

                        for (int ix = 0; ix < 4; ix++) {
                            // h_bSs[iy][ix] gives the edge row 4*iy samples down and its 4-column
                            // segment ix.
                            final int bS = h_bSs[iy][ix];
                            if ((bS != 0)) {
                                final int tc = tc0_l[bS - 1];
                                deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 0, picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 1, picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 2, picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 3, picWidthInSamplesL, alpha_l, beta_l, tc);
                            }
                        }
                    }
                }
            } else {
                for (int iy = subblock; iy < 4; iy += subblock) {
                    int xoff = (y + 4 * iy) * picWidthInSamplesL + x;
                    final int xoffn = xoff + 16;
                    while (xoff < xoffn) {
                        deblockHorizontalLuma_bS123(luma, xoff, picWidthInSamplesL, alpha_l, beta_l, tc_l);
                        xoff += 1;
                    }
                }
            }

            // Chroma follows all luma work for this macroblock because it reads context.left,
            // context.top, v_bSs and h_bSs as the luma steps left them.
            for (int i = 0; i < 2; i++) {
                final byte[] chroma = ycbcr[1 + i];

                final int qPc = Configuration.QPc(qp + chroma_qp_index_offset[i]);

                final int indexA_c = clip3_0_51(qPc + filterOffsetA);
                final int alpha_c = Configuration.T_ALPHA[indexA_c];
                final int beta_c = Configuration.T_BETA[clip3_0_51(qPc + filterOffsetB)];
                final byte[] tc0_c = Configuration.TC0[indexA_c];
                // tc0 + 1 for the fixed inner chroma edges of macroblocks at or above dmbtype.
                final int tc_c = tc0_c[2] + 1; // bS=2

                if (hasA) {
                    final int qPa = (Configuration.QPc(aqp + chroma_qp_index_offset[i]) + qPc + 1) >> 1;
                    final int indexA_a = clip3_0_51(qPa + filterOffsetA);
                    final int alpha_a = Configuration.T_ALPHA[indexA_a];
                    final int beta_a = Configuration.T_BETA[clip3_0_51(qPa + filterOffsetB)];
                    final byte[] tc0_a = Configuration.TC0[indexA_a];

                    // Same condition as the luma left edge, so context.left holds this
                    // macroblock's strengths; each luma 4-row segment maps to two chroma rows, so
                    // segment iy = 3 covers rows cy + 6 and cy + 7.
                    if ((mbtype < dmbtype) && (ambtype < dmbtype)) { // by 1
                        final int[] bSs = context.left;
                        int yoff = cy * picWidthInSamplesC + cx;
                        for (int iy = 0; iy < 4; iy++) {
                            final int bS = bSs[iy];
                            if ((bS != 0)) {
                                // Chroma clips with the table tc0 for the segment's bS plus 1.
                                final int tc = tc0_a[bS - 1] + 1;
                                deblockVerticalChroma_bS123(chroma, yoff + (2 * iy + 0) * picWidthInSamplesC, alpha_a, beta_a, tc);
                                deblockVerticalChroma_bS123(chroma, yoff + (2 * iy + 1) * picWidthInSamplesC, alpha_a, beta_a, tc);
                            }
                        }
                    } else { // by 2
                        // Otherwise all 8 chroma rows of the left edge get the chroma bS 4 filter.
                        int yoff = cy * picWidthInSamplesC + cx;
                        final int yoffn = yoff + (picWidthInSamplesC << 3);
                        while (yoff < yoffn) {
                            deblockVerticalChroma_bS4(chroma, yoff, alpha_a, beta_a);
                            yoff += picWidthInSamplesC;
                        }
                    }
                }

                // When v_bSs is null the luma helper found nothing to filter inside the
                // macroblock, and the chroma inner vertical edge is skipped too.
                if ((mbtype < dmbtype)) { // by 1
                    if ((v_bSs != null)) {
                        // The chroma edge at cx + 4 lines up with the luma edge 8 samples in, so
                        // it reuses column 2 of the luma strengths, two chroma rows per luma
                        // segment.
                        int yoff = cy * picWidthInSamplesC + (cx + 4);
                        for (int iy = 0; iy < 4; iy++) {
                            final int bS = v_bSs[2][iy];
                            if ((bS != 0)) {
                                final int tc = tc0_c[bS - 1] + 1;
                                deblockVerticalChroma_bS123(chroma, yoff + (2 * iy + 0) * picWidthInSamplesC, alpha_c, beta_c, tc);
                                deblockVerticalChroma_bS123(chroma, yoff + (2 * iy + 1) * picWidthInSamplesC, alpha_c, beta_c, tc);
                            }
                        }
                    }
                } else { // by 2
                    int yoff = cy * picWidthInSamplesC + (cx + 4);
                    final int yoffn = yoff + (picWidthInSamplesC << 3);
                    while (yoff < yoffn) {
                        deblockVerticalChroma_bS123(chroma, yoff, alpha_c, beta_c, tc_c);
                        yoff += picWidthInSamplesC;
                    }
                }

                if (hasB) {
                    final int qPb = (Configuration.QPc(bqp + chroma_qp_index_offset[i]) + qPc + 1) >> 1;
                    final int indexA_b = clip3_0_51(qPb + filterOffsetA);
                    final int alpha_b = Configuration.T_ALPHA[indexA_b];
                    final int beta_b = Configuration.T_BETA[clip3_0_51(qPb + filterOffsetB)];
                    final byte[] tc0_b = Configuration.TC0[indexA_b];

                    // Reuses context.top only under the same condition as the luma top edge, so
                    // the four entries belong to this macroblock.
                    if ((mbtype < dmbtype) && (bmbtype < dmbtype)) { // by 1
                        final int[] bSs = context.top;
                        // Luma segment ix maps to chroma columns cx + 2*ix and cx + 2*ix + 1.
                        int xoff = cy * picWidthInSamplesC + cx;
                        for (int ix = 0; ix < 4; ix++) {
                            final int bS = bSs[ix];
                            if ((bS != 0)) {
                                final int tc = tc0_b[bS - 1] + 1;
                                deblockHorizontalChroma_bS123(chroma, xoff + 2 * ix + 0, picWidthInSamplesC, alpha_b, beta_b, tc);
                                deblockHorizontalChroma_bS123(chroma, xoff + 2 * ix + 1, picWidthInSamplesC, alpha_b, beta_b, tc);
                            }
                        }
                    } else { // by 2
                        // Fallback: bS 4 chroma filtering on all 8 columns of the top edge.
                        int xoff = cy * picWidthInSamplesC + cx;
                        final int xoffn = xoff + 8;
                        while (xoff < xoffn) {
                            deblockHorizontalChroma_bS4(chroma, xoff, picWidthInSamplesC, alpha_b, beta_b);
                            xoff += 1;
                        }
                    }
                }

                // A null h_bSs skips this edge just as the luma inner horizontal edges were
                // skipped.
                if ((mbtype < dmbtype)) { // by 1
                    if ((h_bSs != null)) {
                        // The chroma edge 4 rows below cy lines up with luma edge row 2, eight
                        // rows in, and takes h_bSs[2].
                        int xoff = (cy + 4) * picWidthInSamplesC + cx;
                        for (int ix = 0; ix < 4; ix++) {
                            final int bS = h_bSs[2][ix];
                            if ((bS != 0)) {
                                final int tc = tc0_c[bS - 1] + 1;
                                deblockHorizontalChroma_bS123(chroma, xoff + 2 * ix + 0, picWidthInSamplesC, alpha_c, beta_c, tc);
                                deblockHorizontalChroma_bS123(chroma, xoff + 2 * ix + 1, picWidthInSamplesC, alpha_c, beta_c, tc);
                            }
                        }
                    }
                } else { // by 2
                    // Types at or above dmbtype: all 8 columns filtered with the fixed tc_c.
                    int xoff = (cy + 4) * picWidthInSamplesC + cx;
                    final int xoffn = xoff + 8;
                    while (xoff < xoffn) {
                        deblockHorizontalChroma_bS123(chroma, xoff, picWidthInSamplesC, alpha_c, beta_c, tc_c);
                        xoff += 1;
                    }
                }
            }

            currMbAddr = slice.getNextMacroblockAddress(currMbAddr);
        } while (currMbAddr >= 0);
    }

    /**
     * Variant of deblockSliceDataPB that reads packed int motion vectors from context.imvs0
     * through the underscore strength helpers, whose values MotionVector.ref, x and y unpack. It
     * reads mb.type, amb.type and bmb.type directly, dereferencing amb and bmb only inside the
     * hasA and hasB branches, where they are non-null. Edge order, buffer use and chroma reuse of
     * the luma strengths follow deblockSliceDataPB.
     */
    public static void deblockSliceDataPB_(
            final byte[][] ycbcr,
            final SliceData slice, final H264DecoderContext context, final int dmbtype) {

        final int picWidthInSamplesL = context.picWidthInSamplesL;
        final int picWidthInSamplesC = context.picWidthInSamplesC;

        final int filterOffsetA = slice.header.slice_alpha_c0_offset_div2 << 1;
        final int filterOffsetB = slice.header.slice_beta_offset_div2 << 1;

        final int[] chroma_qp_index_offset = slice.header.pps.chroma_qp_index_offsets;

        int currMbAddr = slice.getFirstMacroblockAddress();
        do {
            final int xy = slice.header.sps.addressCoordinates[currMbAddr];
            final int x = (xy >> 16) & 0xffff;
            final int y = (xy >> 00) & 0xffff;

            final int cx = (x >> 1);
            final int cy = (y >> 1);

            final int neighbourMbA = slice.getNeighbourMacroblockAddress(0, currMbAddr);
            final int neighbourMbB = slice.getNeighbourMacroblockAddress(1, currMbAddr);

            final boolean hasA = neighbourMbA >= 0;
            final boolean hasB = neighbourMbB >= 0;

            // A null slot becomes the shared H264Reader.P_SKIP instance, so mb.type and the
            // coefficient queries below always have an object.
            Macroblock mb = slice.macroblocks[currMbAddr];
            if (mb == null) {
                mb = H264Reader.P_SKIP;
            }
            final Macroblock amb = hasA ? (slice.macroblocks[neighbourMbA] != null ? slice.macroblocks[neighbourMbA] : H264Reader.P_SKIP) : null;
            final Macroblock bmb = hasB ? (slice.macroblocks[neighbourMbB] != null ? slice.macroblocks[neighbourMbB] : H264Reader.P_SKIP) : null;
            // 1 for the 4x4 transform, stepping over inner edges 4, 8 and 12 samples in; 2 for the
            // 8x8 transform, visiting only the edge 8 samples in.
            final int subblock = 1 + mb.getTransformSize8x8Flag();

            final int qp = context.qps[currMbAddr];
            final int aqp = hasA ? context.qps[neighbourMbA] : -1;
            final int bqp = hasB ? context.qps[neighbourMbB] : -1;

            final byte[] luma = ycbcr[0];

            final int indexA_l = clip3_0_51(qp + filterOffsetA);
            final int alpha_l = Configuration.T_ALPHA[indexA_l];
            final int beta_l = Configuration.T_BETA[clip3_0_51(qp + filterOffsetB)];
            final byte[] tc0_l = Configuration.TC0[indexA_l];
            final int tc_l = tc0_l[2]; // bS = 2

            if (hasA) {
                final int qPa = (aqp + qp + 1) >> 1;
                final int indexA_a = clip3_0_51(qPa + filterOffsetA);
                final int alpha_a = Configuration.T_ALPHA[indexA_a];
                final int beta_a = Configuration.T_BETA[clip3_0_51(qPa + filterOffsetB)];
                final byte[] tc0_a = Configuration.TC0[indexA_a];

                // amb is non-null here because this branch runs only under hasA.
                if ((mb.type < dmbtype) && (amb.type < dmbtype)) { // by 1 - inter -> inter
                    // Writes four left-edge strengths into context.left, which the chroma
                    // left-edge step below reads back under the same test.
                    final int[] bSs = getBorderStrengthAtLeftEdgeForVerticalLuma_(context.left, mb, amb, x, y, context);
                    for (int iy = 0; iy < 4; iy++) {
                        final int bS = bSs[iy];
                        if (bS != 0) {
                            final int tc = tc0_a[bS - 1];
                            final int yoff = (y + 4 * iy + 0) * picWidthInSamplesL + x;
                            deblockVerticalLuma_bS123(luma, yoff, alpha_a, beta_a, tc);
                            deblockVerticalLuma_bS123(luma, yoff + 1 * picWidthInSamplesL, alpha_a, beta_a, tc);
                            deblockVerticalLuma_bS123(luma, yoff + 2 * picWidthInSamplesL, alpha_a, beta_a, tc);
                            deblockVerticalLuma_bS123(luma, yoff + 3 * picWidthInSamplesL, alpha_a, beta_a, tc);
                        }
                    }
                } else { // by 4
                    int yoff = y * picWidthInSamplesL + x + 0;
                    final int yoffn = yoff + (picWidthInSamplesL << 4);
                    while (yoff < yoffn) {
                        deblockVerticalLuma_bS4(luma, yoff, alpha_a, beta_a);
                        yoff += picWidthInSamplesL;
                    }
                }
            }

            // Filled by the packed-vector helper, or null when no inner vertical edge needs
            // filtering; the chroma inner vertical step tests the same reference.
            int[][] v_bSs = context.deblocker_vbSs0;
            if ((mb.type < dmbtype)) {
                v_bSs = getBorderStrengthForVerticalLuma_(v_bSs, mb, x, y, context);
                if ((v_bSs != null)) {
                    for (int ix = subblock; ix < 4; ix += subblock) {
                        final int yoff = y * picWidthInSamplesL + x + 4 * ix;
                        for (int iy = 0; iy < 4; iy++) {
                            final int bS = v_bSs[ix][iy];
                            if ((bS != 0)) {
                                final int tc = tc0_l[bS - 1];
                                deblockVerticalLuma_bS123(luma, yoff + (4 * iy + 0) * picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockVerticalLuma_bS123(luma, yoff + (4 * iy + 1) * picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockVerticalLuma_bS123(luma, yoff + (4 * iy + 2) * picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockVerticalLuma_bS123(luma, yoff + (4 * iy + 3) * picWidthInSamplesL, alpha_l, beta_l, tc);
                            }
                        }
                    }
                }
            } else {
                for (int ix = subblock; ix < 4; ix += subblock) {
                    int yoff = y * picWidthInSamplesL + x + 4 * ix;
                    final int yoffn = yoff + (picWidthInSamplesL << 4);
                    while (yoff < yoffn) {
                        deblockVerticalLuma_bS123(luma, yoff, alpha_l, beta_l, tc_l);
                        yoff += picWidthInSamplesL;
                    }
                }
            }

            if (hasB) {
                final int qPb = (bqp + qp + 1) >> 1;
                final int indexA_b = clip3_0_51(qPb + filterOffsetA);
                final int alpha_b = Configuration.T_ALPHA[indexA_b];
                final int beta_b = Configuration.T_BETA[clip3_0_51(qPb + filterOffsetB)];
                final byte[] tc0_b = Configuration.TC0[indexA_b];

                if ((mb.type < dmbtype) && (bmb.type < dmbtype)) { // by 1 - inter -> inter
                    // Writes four top-edge strengths into context.top for reuse by the chroma top
                    // edge.
                    final int[] bSs = getBorderStrengthAtTopEdgeForHorizontalLuma_(context.top, mb, bmb, x, y, context);
                    final int xoff = y * picWidthInSamplesL + x;
                    for (int ix = 0; ix < 4; ix++) {
                        final int bS = bSs[ix];
                        if (bS != 0) {
                            final int tc = tc0_b[bS - 1];
                            deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 0, picWidthInSamplesL, alpha_b, beta_b, tc);
                            deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 1, picWidthInSamplesL, alpha_b, beta_b, tc);
                            deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 2, picWidthInSamplesL, alpha_b, beta_b, tc);
                            deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 3, picWidthInSamplesL, alpha_b, beta_b, tc);
                        }
                    }
                } else { // by 4
                    int xoff = y * picWidthInSamplesL + x + 0;
                    final int xoffn = xoff + 16;
                    while (xoff < xoffn) {
                        deblockHorizontalLuma_bS4(luma, xoff, picWidthInSamplesL, alpha_b, beta_b);
                        xoff += 1;
                    }
                }
            }

            int[][] h_bSs = context.deblocker_hbSs0;
            if ((mb.type < dmbtype)) {
                // Returns the second context buffer, or null when no inner horizontal edge needs
                // filtering.
                h_bSs = getBorderStrengthForHorizontalLuma_(h_bSs, mb, x, y, context);
                if ((h_bSs != null)) {
                    for (int iy = subblock; iy < 4; iy += subblock) {
                        int xoff = (y + 4 * iy) * picWidthInSamplesL + x;
                        for (int ix = 0; ix < 4; ix++) {
                            final int bS = h_bSs[iy][ix];
                            if ((bS != 0)) {
                                final int tc = tc0_l[bS - 1];
                                deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 0, picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 1, picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 2, picWidthInSamplesL, alpha_l, beta_l, tc);
                                deblockHorizontalLuma_bS123(luma, xoff + 4 * ix + 3, picWidthInSamplesL, alpha_l, beta_l, tc);
                            }
                        }
                    }
                }
            } else {
                for (int iy = subblock; iy < 4; iy += subblock) {
                    int xoff = (y + 4 * iy) * picWidthInSamplesL + x;
                    final int xoffn = xoff + 16;
                    while (xoff < xoffn) {
                        deblockHorizontalLuma_bS123(luma, xoff, picWidthInSamplesL, alpha_l, beta_l, tc_l);
                        xoff += 1;
                    }
                }
            }

            // Chroma must follow the luma steps because it reads context.left, context.top, v_bSs
            // and h_bSs as they left them.
            for (int i = 0; i < 2; i++) {
                final byte[] chroma = ycbcr[1 + i];

                final int qPc = Configuration.QPc(qp + chroma_qp_index_offset[i]);

                final int indexA_c = clip3_0_51(qPc + filterOffsetA);
                final int alpha_c = Configuration.T_ALPHA[indexA_c];
                final int beta_c = Configuration.T_BETA[clip3_0_51(qPc + filterOffsetB)];
                final byte[] tc0_c = Configuration.TC0[indexA_c];
                final int tc_c = tc0_c[2] + 1; // bS=2

                if (hasA) {
                    final int qPa = (Configuration.QPc(aqp + chroma_qp_index_offset[i]) + qPc + 1) >> 1;
                    final int indexA_a = clip3_0_51(qPa + filterOffsetA);
                    final int alpha_a = Configuration.T_ALPHA[indexA_a];
                    final int beta_a = Configuration.T_BETA[clip3_0_51(qPa + filterOffsetB)];
                    final byte[] tc0_a = Configuration.TC0[indexA_a];

                    // Same test as the luma left edge, so context.left is current; each luma
                    // segment maps to two chroma rows.
                    if ((mb.type < dmbtype) && (amb.type < dmbtype)) { // by 1
                        final int[] bSs = context.left;
                        int yoff = cy * picWidthInSamplesC + cx;
                        for (int iy = 0; iy < 4; iy++) {
                            final int bS = bSs[iy];
                            if ((bS != 0)) {
                                final int tc = tc0_a[bS - 1] + 1;
                                deblockVerticalChroma_bS123(chroma, yoff + (2 * iy + 0) * picWidthInSamplesC, alpha_a, beta_a, tc);
                                deblockVerticalChroma_bS123(chroma, yoff + (2 * iy + 1) * picWidthInSamplesC, alpha_a, beta_a, tc);
                            }
                        }
                    } else { // by 2
                        int yoff = cy * picWidthInSamplesC + cx;
                        final int yoffn = yoff + (picWidthInSamplesC << 3);
                        while (yoff < yoffn) {
                            deblockVerticalChroma_bS4(chroma, yoff, alpha_a, beta_a);
                            yoff += picWidthInSamplesC;
                        }
                    }
                }

                // Column 2 of the luma strengths, the edge 8 luma samples in, supplies the chroma
                // edge at cx + 4.
                if ((mb.type < dmbtype)) { // by 1
                    if ((v_bSs != null)) {
                        int yoff = cy * picWidthInSamplesC + (cx + 4);
                        for (int iy = 0; iy < 4; iy++) {
                            final int bS = v_bSs[2][iy];
                            if ((bS != 0)) {
                                final int tc = tc0_c[bS - 1] + 1;
                                deblockVerticalChroma_bS123(chroma, yoff + (2 * iy + 0) * picWidthInSamplesC, alpha_c, beta_c, tc);
                                deblockVerticalChroma_bS123(chroma, yoff + (2 * iy + 1) * picWidthInSamplesC, alpha_c, beta_c, tc);
                            }
                        }
                    }
                } else { // by 2
                    int yoff = cy * picWidthInSamplesC + (cx + 4);
                    final int yoffn = yoff + (picWidthInSamplesC << 3);
                    while (yoff < yoffn) {
                        deblockVerticalChroma_bS123(chroma, yoff, alpha_c, beta_c, tc_c);
                        yoff += picWidthInSamplesC;
                    }
                }

                if (hasB) {
                    final int qPb = (Configuration.QPc(bqp + chroma_qp_index_offset[i]) + qPc + 1) >> 1;
                    final int indexA_b = clip3_0_51(qPb + filterOffsetA);
                    final int alpha_b = Configuration.T_ALPHA[indexA_b];
                    final int beta_b = Configuration.T_BETA[clip3_0_51(qPb + filterOffsetB)];
                    final byte[] tc0_b = Configuration.TC0[indexA_b];

                    if ((mb.type < dmbtype) && (bmb.type < dmbtype)) { // by 1
                        final int[] bSs = context.top;
                        int xoff = cy * picWidthInSamplesC + cx;
                        for (int ix = 0; ix < 4; ix++) {
                            final int bS = bSs[ix];
                            if ((bS != 0)) {
                                final int tc = tc0_b[bS - 1] + 1;
                                deblockHorizontalChroma_bS123(chroma, xoff + 2 * ix + 0, picWidthInSamplesC, alpha_b, beta_b, tc);
                                deblockHorizontalChroma_bS123(chroma, xoff + 2 * ix + 1, picWidthInSamplesC, alpha_b, beta_b, tc);
                            }
                        }
                    } else { // by 2
                        int xoff = cy * picWidthInSamplesC + cx;
                        final int xoffn = xoff + 8;
                        while (xoff < xoffn) {
                            deblockHorizontalChroma_bS4(chroma, xoff, picWidthInSamplesC, alpha_b, beta_b);
                            xoff += 1;
                        }
                    }
                }

                // Row 2 of the luma strengths, eight luma rows in, supplies the chroma edge four
                // rows below cy.
                if ((mb.type < dmbtype)) { // by 1
                    if ((h_bSs != null)) {
                        int xoff = (cy + 4) * picWidthInSamplesC + cx;
                        for (int ix = 0; ix < 4; ix++) {
                            final int bS = h_bSs[2][ix];
                            if ((bS != 0)) {
                                final int tc = tc0_c[bS - 1] + 1;
                                deblockHorizontalChroma_bS123(chroma, xoff + 2 * ix + 0, picWidthInSamplesC, alpha_c, beta_c, tc);
                                deblockHorizontalChroma_bS123(chroma, xoff + 2 * ix + 1, picWidthInSamplesC, alpha_c, beta_c, tc);
                            }
                        }
                    }
                } else { // by 2
                    int xoff = (cy + 4) * picWidthInSamplesC + cx;
                    final int xoffn = xoff + 8;
                    while (xoff < xoffn) {
                        deblockHorizontalChroma_bS123(chroma, xoff, picWidthInSamplesC, alpha_c, beta_c, tc_c);
                        xoff += 1;
                    }
                }
            }

            currMbAddr = slice.getNextMacroblockAddress(currMbAddr);
        } while (currMbAddr >= 0);
    }

    /**
     * Filters one luma sample column across a horizontal edge for bS 1..3.
     *
     * @param luma luma (y) component of the image being processed
     * @param offset position of the first sample below the edge
     * @param width current width of luma component (picWidthInSamplesL)
     * @param alpha
     * @param beta
     * @param tc0
     */
    public static void deblockHorizontalLuma_bS123(
            final byte[] luma,
            final int offset, final int width,
            final int alpha, final int beta, final int tc0) {

        // The p samples sit above the edge at offset - width, - 2*width and - 3*width, and the q
        // samples at offset, + width and + 2*width. Filtering runs only when the step |p0 - q0| is
        // below alpha and both sides are smooth within beta, so a larger step is left as it is;
        // offset must be at least three rows in.
        final int width2 = width << 1;

        final int p1 = luma[offset - (width2)] & 0xff;
        final int p0 = luma[offset - width] & 0xff;
        final int q0 = luma[offset] & 0xff;
        final int q1 = luma[offset + width] & 0xff;

        // Worked case: p1 = 60, p0 = 62, q0 = 70, q1 = 71 with alpha 15 and beta 4 give |8| < 15,
        // |2| < 4 and |1| < 4, so the edge is filtered.
        if ((Math.abs(p0 - q0) < alpha) && (Math.abs(p1 - p0) < beta) && (Math.abs(q1 - q0) < beta)) {
            final int p2 = luma[offset - (width2) - width] & 0xff;
            final int q2 = luma[offset + width2] & 0xff;

            // ap = |p2 - p0| and aq = |q2 - q0|. Each one below beta lets that side's p1 or q1 be
            // corrected and raises the clip bound by one, so tc runs from tc0 to tc0 + 2 across
            // the four branches.
            if ((Math.abs(p2 - p0) < beta)) {
                if ((Math.abs(q2 - q0) < beta)) { // ap,aq < beta
                    final int tc = tc0 + 2;
                    // delta = ((q0 - p0) * 4 + (p1 - q1) + 4) >> 3, since the shift binds looser
                    // than subtraction. The example gives (32 - 11 + 4) >> 3 = 3; with tc0 = 2, tc
                    // here is 4, so p0 becomes 65 and q0 becomes 67.
                    final int d = clip3(-tc, tc, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);
                    final int pq0_2 = p0 + q0 + 1 >> 1;

                    // p1 moves toward the mean of p2 and the rounded p0/q0 mean, with the change
                    // clipped to plus or minus tc0, not tc; q1 is treated the same way on its
                    // side.
                    luma[offset - (width2)] = (byte) (p1 + clip3(-tc0, tc0, ((p2 + pq0_2) - (p1 << 1)) >> 1));
                    luma[offset - width] = clip3_0_255b(p0 + d);
                    luma[offset] = clip3_0_255b(q0 - d);
                    luma[offset + width] = (byte) (q1 + clip3(-tc0, tc0, ((q2 + pq0_2) - (q1 << 1)) >> 1));
                } else { // ap < beta -- aq >= beta
                    // Only the p side is smooth: tc is tc0 + 1 and q1 is left as it is.
                    final int tc = tc0 + 1;
                    final int d = clip3(-tc, tc, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);

                    luma[offset - (width2)] = (byte) (p1 + clip3(-tc0, tc0, ((p2 + (p0 + q0 + 1 >> 1)) - (p1 << 1)) >> 1));
                    luma[offset - width] = clip3_0_255b(p0 + d);
                    luma[offset] = clip3_0_255b(q0 - d);
                }
            } else {
                // Only the q side is smooth: tc is tc0 + 1, q1 is corrected and p1 is left as it
                // is.
                if ((Math.abs(q2 - q0) < beta)) { // ap >= beta -- aq < beta
                    final int tc = tc0 + 1;
                    final int d = clip3(-tc, tc, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);

                    luma[offset - width] = clip3_0_255b(p0 + d);
                    luma[offset] = clip3_0_255b(q0 - d);
                    luma[offset + width] = (byte) (q1 + clip3(-tc0, tc0, ((q2 + (q0 + p0 + 1 >> 1)) - (q1 << 1)) >> 1));
                } else { // ap >= beta -- aq >= beta
                    // Neither side is smooth: only p0 and q0 change, clipped by tc0 itself, so the
                    // example's delta of 3 becomes 2 when tc0 = 2.
                    final int d = clip3(-tc0, tc0, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);

                    luma[offset - width] = clip3_0_255b(p0 + d);
                    luma[offset] = clip3_0_255b(q0 - d);
                }
            }
        }
    }

    /**
     * Filters one luma sample column across a horizontal edge for bS 4.
     */
    public static void deblockHorizontalLuma_bS4(final byte[] luma, final int offset, final int width, final int alpha, final int beta) {
        // Masking with 0xff turns the stored signed bytes into 0..255; without it, samples above
        // 127 would read as negative and break every comparison.
        final int p1 = luma[offset - (width << 1)] & 0xff;
        final int p0 = luma[offset - width] & 0xff;
        final int q0 = luma[offset] & 0xff;
        final int q1 = luma[offset + width] & 0xff;

        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {

            // Strong smoothing only when the step is small relative to alpha: alpha 40 gives a
            // threshold of (40 >> 2) + 2 = 12. Larger steps change only p0 and q0, with the 3-tap
            // mean at the end.
            if (Math.abs(p0 - q0) < (alpha >> 2) + 2) {

                final int p2 = luma[offset - 3 * width] & 0xff;
                final int q2 = luma[offset + (width << 1)] & 0xff;

                // A smooth p side has up to three p samples replaced using p3 through q1. With p3
                // = 48, p2 = 50, p1 = 52, p0 = 54, q0 = 60 and q1 = 61, psum is 218, p0' = (436 +
                // 11) >> 3 = 55, p1' = 218 >> 2 = 54 and p2' = (196 + 218 + 2) >> 3 = 52.
                if (Math.abs(p2 - p0) < beta) {
                    final int p3 = luma[offset - (width << 2)] & 0xff;
                    final int psum = p2 + p1 + p0 + q0 + 2;

                    // Each result is a rounded mean whose weights sum to 8 or 4, so it stays in
                    // 0..255, and the plain byte cast loses nothing once it is read back with &
                    // 0xff.
                    luma[offset - width] = (byte) (((psum << 1) + (q1 - p2)) >> 3);
                    luma[offset - (width << 1)] = (byte) (psum >> 2);
                    luma[offset - 3 * width] = (byte) ((((p3 + p2) << 1) + psum + 2) >> 3);
                } else {
                    luma[offset - width] = (byte) (((p1 << 1) + p0 + q1 + 2) >> 2);
                }
                // All inputs were read into locals before the p-side writes, so the q-side
                // formulas use the original p0 and p1 even though those samples have already been
                // replaced.
                if (Math.abs(q2 - q0) < beta) {
                    final int q3 = luma[offset + 3 * width] & 0xff;
                    final int qsum = p0 + q0 + q1 + q2 + 2;

                    luma[offset] = (byte) (((qsum << 1) + (p1 - q2)) >> 3);
                    luma[offset + width] = (byte) (qsum >> 2);
                    luma[offset + (width << 1)] = (byte) ((((q3 + q2) << 1) + qsum + 2) >> 3);
                } else {
                    luma[offset] = (byte) (((q1 << 1) + q0 + p1 + 2) >> 2);
                }
            } else {
                // p0' = (2*p1 + p0 + q1 + 2) >> 2 and q0' likewise, the same formulas used when
                // only one side is not smooth.
                final int pq1 = p1 + q1 + 2;

                luma[offset - width] = (byte) ((p1 + p0 + pq1) >> 2);
                luma[offset] = (byte) ((q1 + q0 + pq1) >> 2);
            }
        }
    }

    /**
     * Row-wise counterpart of deblockHorizontalLuma_bS123 for a vertical edge: p samples at offset
     * - 1, - 2 and - 3, q samples at offset, + 1 and + 2, so no stride is needed; the thresholds,
     * tc growth and clipping match.
     */
    public static void deblockVerticalLuma_bS123(final byte[] luma, final int offset, final int alpha, final int beta, final int tc0) {
        final int p1 = luma[offset - 2] & 0xff;
        final int p0 = luma[offset - 1] & 0xff;
        final int q0 = luma[offset] & 0xff;
        final int q1 = luma[offset + 1] & 0xff;

        if ((Math.abs(p0 - q0) < alpha) && (Math.abs(p1 - p0) < beta) && (Math.abs(q1 - q0) < beta)) {
            final int p2 = luma[offset - 3] & 0xff;
            final int q2 = luma[offset + 2] & 0xff;

            if ((Math.abs(p2 - p0) < beta)) {
                if (Math.abs(q2 - q0) < beta) { // ap,aq < beta
                    final int tc = tc0 + 2;
                    final int d = clip3(-tc, tc, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);
                    final int pq0_2 = p0 + q0 + 1 >> 1;

                    luma[offset - 2] = (byte) (p1 + clip3(-tc0, tc0, ((p2 + pq0_2) - (p1 << 1)) >> 1));
                    luma[offset - 1] = clip3_0_255b(p0 + d);
                    luma[offset] = clip3_0_255b(q0 - d);
                    luma[offset + 1] = (byte) (q1 + clip3(-tc0, tc0, ((q2 + pq0_2) - (q1 << 1)) >> 1));
                } else { // ap < beta -- aq >= beta
                    final int tc = tc0 + 1;
                    final int d = clip3(-tc, tc, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);

                    luma[offset - 2] = (byte) (p1 + clip3(-tc0, tc0, ((p2 + (p0 + q0 + 1 >> 1)) - (p1 << 1)) >> 1));
                    luma[offset - 1] = clip3_0_255b(p0 + d);
                    luma[offset] = clip3_0_255b(q0 - d);
                }
            } else {
                if ((Math.abs(q2 - q0) < beta)) { // ap >= beta -- aq < beta
                    final int tc = tc0 + 1;
                    final int d = clip3(-tc, tc, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);

                    luma[offset - 1] = clip3_0_255b(p0 + d);
                    luma[offset] = clip3_0_255b(q0 - d);
                    luma[offset + 1] = (byte) (q1 + clip3(-tc0, tc0, ((q2 + (q0 + p0 + 1 >> 1)) - (q1 << 1)) >> 1));
                } else { // ap >= beta -- aq >= beta
                    final int d = clip3(-tc0, tc0, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);

                    luma[offset - 1] = clip3_0_255b(p0 + d);
                    luma[offset] = clip3_0_255b(q0 - d);
                }
            }
        }
    }

    /**
     * Row-wise counterpart of deblockHorizontalLuma_bS4, reading p3 through q3 at offset - 4
     * through offset + 3 and rewriting at most three samples on each side.
     */
    public static void deblockVerticalLuma_bS4(final byte[] luma, final int offset, final int alpha, final int beta) {
        final int p1 = luma[offset - 2] & 0xff;
        final int p0 = luma[offset - 1] & 0xff;
        final int q0 = luma[offset] & 0xff;
        final int q1 = luma[offset + 1] & 0xff;

        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {

            // Strong smoothing again needs |p0 - q0| below (alpha >> 2) + 2, on top of the alpha
            // and beta tests already passed.
            if (Math.abs(p0 - q0) < (alpha >> 2) + 2) {
                final int p2 = luma[offset - 3] & 0xff;
                final int q2 = luma[offset + 2] & 0xff;

                if (Math.abs(p2 - p0) < beta) {
                    final int p3 = luma[offset - 4] & 0xff;
                    final int psum = p2 + p1 + p0 + q0 + 2;

                    luma[offset - 1] = (byte) (((psum << 1) + (q1 - p2)) >> 3);
                    luma[offset - 2] = (byte) (psum >> 2);
                    luma[offset - 3] = (byte) ((((p3 + p2) << 1) + psum + 2) >> 3);
                } else {
                    luma[offset - 1] = (byte) (((p1 << 1) + p0 + q1 + 2) >> 2);
                }

                if (Math.abs(q2 - q0) < beta) {
                    final int q3 = luma[offset + 3] & 0xff;
                    final int qsum = p0 + q0 + q1 + q2 + 2;

                    luma[offset] = (byte) (((qsum << 1) + (p1 - q2)) >> 3);
                    luma[offset + 1] = (byte) (qsum >> 2);
                    luma[offset + 2] = (byte) ((((q3 + q2) << 1) + qsum + 2) >> 3);
                } else {
                    luma[offset] = (byte) (((q1 << 1) + q0 + p1 + 2) >> 2);
                }
            } else {
                final int pq1 = p1 + q1 + 2;

                luma[offset - 1] = (byte) ((p1 + p0 + pq1) >> 2);
                luma[offset] = (byte) ((q1 + q0 + pq1) >> 2);
            }
        }
    }

    /**
     * Filters one chroma sample column across a horizontal edge for bS 1..3.
     * @param chroma
     * @param offset position of the first sample below the edge
     * @param width
     * @param alpha
     * @param beta
     * @param tc
     */
    public static void deblockHorizontalChroma_bS123(
            final byte[] chroma,
            final int offset, final int width,
            final int alpha, final int beta, final int tc) {

        // Chroma filtering changes only p0 and q0 and reads just p1 and q1 beyond them; tc arrives
        // already including the +1 the callers add to the table tc0.
        final int p1 = chroma[offset - (width << 1)] & 0xff;
        final int p0 = chroma[offset - width] & 0xff;
        final int q0 = chroma[offset] & 0xff;
        final int q1 = chroma[offset + width] & 0xff;

        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            // The same delta as for luma: p0 = 62, q0 = 70, p1 = 60, q1 = 71 give 3, clipped to
            // plus or minus tc.
            final int d = clip3(-tc, tc, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);

            chroma[offset - width] = clip3_0_255b(p0 + d);
            chroma[offset] = clip3_0_255b(q0 - d);
        }
    }

    /**
     * The bS 4 chroma filter replaces only p0 and q0, with no strong or weak choice.
     */
    public static void deblockHorizontalChroma_bS4(final byte[] chroma, final int offset, final int width, final int alpha, final int beta) {
        final int p1 = chroma[offset - (width << 1)] & 0xff;
        final int p0 = chroma[offset - width] & 0xff;
        final int q0 = chroma[offset] & 0xff;
        final int q1 = chroma[offset + width] & 0xff;

        // With alpha above 8 and beta above 4, p1 = 100, p0 = 104, q0 = 112 and q1 = 114 give p0'
        // = (200 + 104 + 114 + 2) >> 2 = 105 and q0' = (228 + 112 + 100 + 2) >> 2 = 110.
        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            final int pq1 = p1 + q1 + 2;

            chroma[offset - width] = (byte) (p1 + p0 + pq1 >> 2);
            chroma[offset] = (byte) (q1 + q0 + pq1 >> 2);
        }
    }

    /**
     * Row-wise counterpart of deblockHorizontalChroma_bS123: p samples at offset - 1 and - 2, q
     * samples at offset and + 1, tc used as given.
     */
    public static void deblockVerticalChroma_bS123(
            final byte[] chroma,
            final int offset,
            final int alpha, final int beta, final int tc) {

        final int p1 = chroma[offset - 2] & 0xff;
        final int p0 = chroma[offset - 1] & 0xff;
        final int q0 = chroma[offset] & 0xff;
        final int q1 = chroma[offset + 1] & 0xff;

        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            final int d = clip3(-tc, tc, ((q0 - p0 << 2) + (p1 - q1) + 4) >> 3);

            chroma[offset - 1] = clip3_0_255b(p0 + d);
            chroma[offset] = clip3_0_255b(q0 - d);
        }
    }

    /**
     * Row-wise counterpart of deblockHorizontalChroma_bS4, replacing p0 and q0 with 3-tap rounded
     * means.
     */
    public static void deblockVerticalChroma_bS4(final byte[] chroma, final int offset, final int alpha, final int beta) {
        final int p1 = chroma[offset - 2] & 0xff;
        final int p0 = chroma[offset - 1] & 0xff;
        final int q0 = chroma[offset] & 0xff;
        final int q1 = chroma[offset + 1] & 0xff;

        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            final int pq1 = p1 + q1 + 2;

            chroma[offset - 1] = (byte) (p1 + p0 + pq1 >> 2);
            chroma[offset] = (byte) (q1 + q0 + pq1 >> 2);
        }
    }

    // For each edge column, the pairs of 4x4 luma block indices on both sides of each vertical edge segment
    private static final int[][][] ADJACENT_VERTICAL_BLOCKS = {
        {
            {5, 0}, {7, 2}, {13, 8}, {15, 10}
        },
        {
            {0, 1}, {2, 3}, {8, 9}, {10, 11}
        },
        {
            {1, 4}, {3, 6}, {9, 12}, {11, 14}
        },
        {
            {4, 5}, {6, 7}, {12, 13}, {14, 15}
        }
    };

    // For each edge row, the pairs of 4x4 luma block indices on both sides of each horizontal edge segment
    private static final int[][][] ADJACENT_HORIZONTAL_BLOCKS = {
        {
            {10, 0}, {11, 1}, {14, 4}, {15, 5}
        },
        {
            {0, 2}, {1, 3}, {4, 6}, {5, 7}
        },
        {
            {2, 8}, {3, 9}, {6, 12}, {7, 13}
        },
        {
            {8, 10}, {9, 11}, {12, 14}, {13, 15}
        }
    };

    /*
     * Derivation of the luma boundary filtering strengths along the left macroblock edge.
     */
    public static int[] getBorderStrengthAtLeftEdgeForVerticalLuma(
            final int[] bSs,
            final Macroblock mb, final Macroblock amb,
            /*
             * macroblock left-top horizontal position in pixels
             */
            final int x,
            final int y,
            final H264DecoderContext context) {
        // ADJACENT_VERTICAL_BLOCKS[0] pairs each left-edge segment's neighbour block (first) with
        // the current block (second). Read from the tables, block row 0 holds 0, 1, 4, 5, row 1
        // holds 2, 3, 6, 7, row 2 holds 8, 9, 12, 13 and row 3 holds 10, 11, 14, 15, so the
        // neighbour's right column is 5, 7, 13, 15.
        final MotionVector[] mvs = context.mvs0;
        // Precedence makes this (y * mvw + x) >> 2: one vector per 4x4 block, mvw entries per
        // block row. With y a multiple of 4, x = 32, y = 16 and mvw = 20 give 88, which is block
        // row 4, column 8.
        final int mvoff = y * context.mvw + x >> 2;
        final int[][] avby = ADJACENT_VERTICAL_BLOCKS[0];
        for (int iy = 0; iy < avby.length; iy++) {
            final int[] bndx = avby[iy];
            // Coefficients on either side give 2 without reading motion. Otherwise a different ref
            // gives 1, both component differences under 4 give 0, and anything larger gives 1;
            // vectors (5, 0) and (2, 1) with the same ref differ by 3 and 1, so bS is 0.
            if (!mb.hasLumaBlockCoeff(bndx[1]) && !amb.hasLumaBlockCoeff(bndx[0])) {
                // off is the neighbour's block just left of this macroblock on block row iy, and
                // off + 1 is this macroblock's first block in that row.
                final int off = mvoff + iy * context.mvw - 1;
                final MotionVector leftMv = mvs[off];
                final MotionVector rightMv = mvs[off + 1];
                if (leftMv.ref != rightMv.ref) {
                    bSs[iy] = 1;
                } else if (Math.abs(leftMv.x - rightMv.x) < 4 && Math.abs(leftMv.y - rightMv.y) < 4) {
                    bSs[iy] = 0;
                } else {
                    bSs[iy] = 1;
                }
            } else {
                bSs[iy] = 2;
            }
        }
        return bSs;
    }

    /**
     * Same as
     * {@link #getBorderStrengthAtLeftEdgeForVerticalLuma(int[], Macroblock, Macroblock, int, int, H264DecoderContext)}
     * but takes the luma coded block flags directly.
     * @param bSs
     * @param mb_luma_block_coeff_flags
     * @param amb_luma_block_coeff_flags
     * @param x
     * @param y
     * @param context
     * @return
     */
    public static int[] getBorderStrengthAtLeftEdgeForVerticalLuma(
            final int[] bSs,
            final int mb_luma_block_coeff_flags, final int amb_luma_block_coeff_flags,
            /*
             * macroblock left-top horizontal position in pixels
             */
            final int x,
            final int y,
            final H264DecoderContext context) {
        // The same rule with coded-block masks, bit n set when 4x4 block n has coefficients,
        // tested through hasLumaBlockCoeff(int, int).
        final MotionVector[] mvs = context.mvs0;
        final int mvoff = y * context.mvw + x >> 2;
        final int[][] avby = ADJACENT_VERTICAL_BLOCKS[0];
        for (int iy = 0; iy < avby.length; iy++) {
            final int[] bndx = avby[iy];
            if (!hasLumaBlockCoeff(mb_luma_block_coeff_flags, bndx[1]) && !hasLumaBlockCoeff(amb_luma_block_coeff_flags, bndx[0])) {
                final int off = mvoff + iy * context.mvw - 1;
                final MotionVector leftMv = mvs[off];
                final MotionVector rightMv = mvs[off + 1];
                if (leftMv.ref != rightMv.ref) {
                    bSs[iy] = 1;
                } else if (Math.abs(leftMv.x - rightMv.x) < 4 && Math.abs(leftMv.y - rightMv.y) < 4) {
                    bSs[iy] = 0;
                } else {
                    bSs[iy] = 1;
                }
            } else {
                bSs[iy] = 2;
            }
        }
        return bSs;
    }

    /**
     * Left-edge strengths read from packed int vectors in context.imvs0 and unpacked with
     * MotionVector.ref, x and y; the coefficient test and the 0/1/2 outcomes match the
     * MotionVector-object version.
     */
    public static int[] getBorderStrengthAtLeftEdgeForVerticalLuma_(
            final int[] bSs,
            final Macroblock mb, final Macroblock amb, // left neighbour
            final int x, final int y,
            final H264DecoderContext context) {
        final int[] mvs = context.imvs0;
        final int mvoff = (y * context.mvw + x) >> 2;
        final int[][] avby = ADJACENT_VERTICAL_BLOCKS[0];

        for (int iy = 0; iy < avby.length; iy++) {
            final int[] bndx = avby[iy];
            if (!mb.hasLumaBlockCoeff(bndx[1]) && !amb.hasLumaBlockCoeff(bndx[0])) {
                final int off = mvoff + iy * context.mvw - 1; // left px -> left block

                final int leftMv = mvs[off];
                final int rightMv = mvs[off + 1];

                if (MotionVector.ref(leftMv) != MotionVector.ref(rightMv)) {
                    bSs[iy] = 1;
                } else if (Math.abs(MotionVector.x(leftMv) - MotionVector.x(rightMv)) < 4
                        && Math.abs(MotionVector.y(leftMv) - MotionVector.y(rightMv)) < 4) {
                    bSs[iy] = 0;
                } else {
                    bSs[iy] = 1;
                }
            } else {
                bSs[iy] = 2;
            }
        }

        return bSs;
    }

    /**
     * Fills columns 1..3 of bSs, the edges 4, 8 and 12 samples in, and never writes column 0; a
     * null return tells the caller to filter no inner vertical edge. Type -1 yields null at once.
     * Type 0 decides from coefficient flags alone and never reads motion vectors. Types 1 and
     * above also compare motion vectors of pairs without coefficients.
     */
    public static int[][] getBorderStrengthForVerticalLuma(
            final int[][] bSs,
            final Macroblock mb,
            final int x,
            final int y,
            final H264DecoderContext context) {

        switch (mb.type) {
            case -1:
                return null;
            // Type 0: a pair with coefficients on either side gets 2, otherwise 0; when hasLuma()
            // is false or no pair has coefficients, null spares the caller a pass over all-zero
            // strengths.
            case 0: {
                if (!mb.hasLuma()) {
                    return null;
                }
                boolean onlyZeros = true;
                for (int ix = 1; ix < 4; ix++) {
                    final int[][] avbx = ADJACENT_VERTICAL_BLOCKS[ix];
                    final int[] bSs_ix = bSs[ix];
                    for (int iy = 0; iy < 4; iy++) {
                        final int[] bndx = avbx[iy];
                        if (mb.hasLumaBlockCoeff(bndx[0]) || mb.hasLumaBlockCoeff(bndx[1])) {
                            bSs_ix[iy] = 2;
                            onlyZeros = false;
                        } else {
                            bSs_ix[iy] = 0;
                        }
                    }
                }
                if (onlyZeros) {
                    return null;
                }
                break;
            }
            // Type 1 without luma coefficients: columns 1 and 3 are set to 0, and only column 2
            // compares motion vectors, between block columns 1 and 2 of each block row.
            case 1: {
                if (!mb.hasLuma()) {
                    bSs[1][0] = 0;
                    bSs[1][1] = 0;
                    bSs[1][2] = 0;
                    bSs[1][3] = 0;
                    bSs[3][0] = 0;
                    bSs[3][1] = 0;
                    bSs[3][2] = 0;
                    bSs[3][3] = 0;

                    final int mvoff = y * context.mvw + x >> 2;
                    final int[] bSs_2 = bSs[2];
                    for (int iy = 0; iy < 4; iy++) {
                        // moff is block column 1 on block row iy and moff + 1 is block column 2,
                        // the two sides of the edge 8 samples in.
                        final int moff = mvoff + iy * context.mvw + 1;
                        final MotionVector leftMv = context.mvs0[moff];
                        final MotionVector rightMv = context.mvs0[moff + 1];
                        if (leftMv.ref != rightMv.ref) {
                            bSs_2[iy] = 1;
                        } else if (Math.abs(leftMv.x - rightMv.x) < 4 && Math.abs(leftMv.y - rightMv.y) < 4) {
                            bSs_2[iy] = 0;
                        } else {
                            bSs_2[iy] = 1;
                        }
                    }
                } else {
                    // With luma coefficients, type 1 follows the default rule: 2 when either block
                    // of a pair has coefficients, otherwise the ref and motion comparison.
                    final int mvoff = y * context.mvw + x >> 2;
                    for (int ix = 1; ix < 4; ix++) {
                        final int[][] avbx = ADJACENT_VERTICAL_BLOCKS[ix];
                        final int[] bSs_ix = bSs[ix];
                        for (int iy = 0; iy < 4; iy++) {
                            final int[] bndx = avbx[iy];
                            if (!mb.hasLumaBlockCoeff(bndx[0]) && !mb.hasLumaBlockCoeff(bndx[1])) {
                                // off is the block left of edge column ix on block row iy; ix = 2,
                                // iy = 1 give mvoff + mvw + 1, comparing block columns 1 and 2 of
                                // the second block row.
                                final int off = mvoff + iy * context.mvw + ix - 1;
                                final MotionVector leftMv = context.mvs0[off];
                                final MotionVector rightMv = context.mvs0[off + 1];
                                if (leftMv.ref != rightMv.ref) {
                                    bSs_ix[iy] = 1;
                                } else if (Math.abs(leftMv.x - rightMv.x) < 4 && Math.abs(leftMv.y - rightMv.y) < 4) {
                                    bSs_ix[iy] = 0;
                                } else {
                                    bSs_ix[iy] = 1;
                                }
                            } else {
                                bSs_ix[iy] = 2;
                            }
                        }
                    }
                }
                break;
            }
            // Every other type: coefficients on either side give 2, otherwise ref and vector
            // differences give 1 or 0, for all twelve inner segments.
            default: {
                final MotionVector[] mvs = context.mvs0;
                final int mvoff = y * context.mvw + x >> 2;
                for (int ix = 1; ix < 4; ix++) {
                    final int[][] avbx = ADJACENT_VERTICAL_BLOCKS[ix];
                    final int[] bSs_ix = bSs[ix];
                    for (int iy = 0; iy < 4; iy++) {
                        final int[] bndx = avbx[iy];
                        if (mb.hasLumaBlockCoeff(bndx[0]) || mb.hasLumaBlockCoeff(bndx[1])) {
                            bSs_ix[iy] = 2;
                        } else {
                            final int off = mvoff + iy * context.mvw + ix - 1;
                            final MotionVector leftMv = mvs[off];
                            final MotionVector rightMv = mvs[off + 1];
                            if (leftMv.ref != rightMv.ref) {
                                bSs_ix[iy] = 1;
                            } else if (Math.abs(leftMv.x - rightMv.x) < 4 && Math.abs(leftMv.y - rightMv.y) < 4) {
                                bSs_ix[iy] = 0;
                            } else {
                                bSs_ix[iy] = 1;
                            }
                        }
                    }
                }
            }
        }

        return bSs;
    }

    /**
     * Packed-int counterpart of getBorderStrengthForVerticalLuma reading context.imvs0, with the
     * same type cases, the same columns written and the same null returns.
     */
    public static int[][] getBorderStrengthForVerticalLuma_(
            final int[][] bSs,
            final Macroblock mb,
            final int x,
            final int y,
            final H264DecoderContext context) {

        switch (mb.type) {
            case -1:
                return null;
            case 0: {
                if (!mb.hasLuma()) {
                    return null;
                }
                boolean onlyZeros = true;
                for (int ix = 1; ix < 4; ix++) {
                    final int[][] avbx = ADJACENT_VERTICAL_BLOCKS[ix];
                    final int[] bSs_ix = bSs[ix];
                    for (int iy = 0; iy < 4; iy++) {
                        final int[] bndx = avbx[iy];
                        if (mb.hasLumaBlockCoeff(bndx[0]) || mb.hasLumaBlockCoeff(bndx[1])) {
                            bSs_ix[iy] = 2;
                            onlyZeros = false;
                        } else {
                            bSs_ix[iy] = 0;
                        }
                    }
                }
                if (onlyZeros) {
                    return null;
                }
                break;
            }
            case 1: {
                if (!mb.hasLuma()) {
                    bSs[1][0] = 0;
                    bSs[1][1] = 0;
                    bSs[1][2] = 0;
                    bSs[1][3] = 0;
                    bSs[3][0] = 0;
                    bSs[3][1] = 0;
                    bSs[3][2] = 0;
                    bSs[3][3] = 0;

                    final int mvoff = y * context.mvw + x >> 2;
                    final int[] bSs_2 = bSs[2];
                    for (int iy = 0; iy < 4; iy++) {
                        final int moff = mvoff + iy * context.mvw + 1;
                        final int leftMv = context.imvs0[moff];
                        final int rightMv = context.imvs0[moff + 1];
                        if (MotionVector.ref(leftMv) != MotionVector.ref(rightMv)) {
                            bSs_2[iy] = 1;
                        } else if (Math.abs(MotionVector.x(leftMv) - MotionVector.x(rightMv)) < 4
                                && Math.abs(MotionVector.y(leftMv) - MotionVector.y(rightMv)) < 4) {
                            bSs_2[iy] = 0;
                        } else {
                            bSs_2[iy] = 1;
                        }
                    }
                } else {
                    final int mvoff = y * context.mvw + x >> 2;
                    for (int ix = 1; ix < 4; ix++) {
                        final int[][] avbx = ADJACENT_VERTICAL_BLOCKS[ix];
                        final int[] bSs_ix = bSs[ix];
                        for (int iy = 0; iy < 4; iy++) {
                            final int[] bndx = avbx[iy];
                            if (!mb.hasLumaBlockCoeff(bndx[0]) && !mb.hasLumaBlockCoeff(bndx[1])) {
                                final int off = mvoff + iy * context.mvw + ix - 1;
                                final int leftMv = context.imvs0[off];
                                final int rightMv = context.imvs0[off + 1];
                                if (MotionVector.ref(leftMv) != MotionVector.ref(rightMv)) {
                                    bSs_ix[iy] = 1;
                                } else if (Math.abs(MotionVector.x(leftMv) - MotionVector.x(rightMv)) < 4
                                        && Math.abs(MotionVector.y(leftMv) - MotionVector.y(rightMv)) < 4) {
                                    bSs_ix[iy] = 0;
                                } else {
                                    bSs_ix[iy] = 1;
                                }
                            } else {
                                bSs_ix[iy] = 2;
                            }
                        }
                    }
                }
                break;
            }
            default: {
                final int[] mvs = context.imvs0;
                final int mvoff = y * context.mvw + x >> 2;
                for (int ix = 1; ix < 4; ix++) {
                    final int[][] avbx = ADJACENT_VERTICAL_BLOCKS[ix];
                    final int[] bSs_ix = bSs[ix];
                    for (int iy = 0; iy < 4; iy++) {
                        final int[] bndx = avbx[iy];
                        if (mb.hasLumaBlockCoeff(bndx[0]) || mb.hasLumaBlockCoeff(bndx[1])) {
                            bSs_ix[iy] = 2;
                        } else {
                            final int off = mvoff + iy * context.mvw + ix - 1;
                            final int leftMv = mvs[off];
                            final int rightMv = mvs[off + 1];
                            if (MotionVector.ref(leftMv) != MotionVector.ref(rightMv)) {
                                bSs_ix[iy] = 1;
                            } else if (Math.abs(MotionVector.x(leftMv) - MotionVector.x(rightMv)) < 4
                                    && Math.abs(MotionVector.y(leftMv) - MotionVector.y(rightMv)) < 4) {
                                bSs_ix[iy] = 0;
                            } else {
                                bSs_ix[iy] = 1;
                            }
                        }
                    }
                }
            }
        }

        return bSs;
    }

    /**
     * Derivation of the luma boundary filtering strengths along the top macroblock edge.
     * @param bSs buffer to use
     * @param mb current macroblock
     * @param bmb top neighbour
     * @param x current macroblock horizontal position in pixels
     * @param y current macroblock vertical position in pixels
     * @param context
     * @return deblocker luma strengths buffer
     */
    public static int[] getBorderStrengthAtTopEdgeForHorizontalLuma(
            final int[] bSs,
            final Macroblock mb, final Macroblock bmb,
            final int x,
            final int y,
            final H264DecoderContext context) {
        // ADJACENT_HORIZONTAL_BLOCKS[0] pairs the upper neighbour's bottom-row blocks 10, 11, 14,
        // 15 with this macroblock's top-row blocks 0, 1, 4, 5; coefficients in either block give
        // 2, the current block being tested first.
        final MotionVector[] mvs = context.mvs0;
        final int mvoff = y * context.mvw + x >> 2;
        final int[][] ahby = ADJACENT_HORIZONTAL_BLOCKS[0];
        for (int ix = 0; ix < 4; ix++) {
            final int[] bndx = ahby[ix];
            if (mb.hasLumaBlockCoeff(bndx[1])) {
                bSs[ix] = 2;
            } else if (bmb.hasLumaBlockCoeff(bndx[0])) {
                bSs[ix] = 2;
            } else {
                final int off = mvoff + ix;
                // The block above is reached by stepping back picWidthInSamplesL >> 2 entries, one
                // per 4 luma samples of width; a width of 320 steps back 80 entries.
                final MotionVector topMv = mvs[off - (context.picWidthInSamplesL >> 2)];
                final MotionVector bottomMv = mvs[off];
                if (topMv.ref != bottomMv.ref) {
                    bSs[ix] = 1;
                } else if (Math.abs(topMv.x - bottomMv.x) < 4 && Math.abs(topMv.y - bottomMv.y) < 4) {
                    bSs[ix] = 0;
                } else {
                    bSs[ix] = 1;
                }
            }
        }
        return bSs;
    }

    /**
     * Packed-int form of the top-edge derivation, reading context.imvs0 and unpacking with
     * MotionVector's static accessors; the outcomes follow the MotionVector-object version.
     */
    public static int[] getBorderStrengthAtTopEdgeForHorizontalLuma_(
            final int[] bSs,
            final Macroblock mb, final Macroblock bmb,
            final int x,
            final int y,
            final H264DecoderContext context) {
        final int[] mvs = context.imvs0;
        final int mvoff = y * context.mvw + x >> 2;
        final int[][] ahby = ADJACENT_HORIZONTAL_BLOCKS[0];
        for (int ix = 0; ix < 4; ix++) {
            final int[] bndx = ahby[ix];
            if (mb.hasLumaBlockCoeff(bndx[1])) {
                bSs[ix] = 2;
            } else if (bmb.hasLumaBlockCoeff(bndx[0])) {
                bSs[ix] = 2;
            } else {
                final int off = mvoff + ix;
                final int topMv = mvs[off - (context.picWidthInSamplesL >> 2)];
                final int bottomMv = mvs[off];
                if (MotionVector.ref(topMv) != MotionVector.ref(bottomMv)) {
                    bSs[ix] = 1;
                } else if (Math.abs(MotionVector.x(topMv) - MotionVector.x(bottomMv)) < 4
                        && Math.abs(MotionVector.y(topMv) - MotionVector.y(bottomMv)) < 4) {
                    bSs[ix] = 0;
                } else {
                    bSs[ix] = 1;
                }
            }
        }
        return bSs;
    }

    /**
     * Derivation of the luma boundary filtering strengths for the inner horizontal edges.
     *
     * @param bSs
     * @param mb current macroblock
     * @param x current pos
     * @param y current pos
     * @param context
     * @return
     */
    public static int[][] getBorderStrengthForHorizontalLuma(
            final int[][] bSs, final Macroblock mb,
            final int x, final int y, final H264DecoderContext context) {
        // Fills rows 1..3 of bSs, the edges 4, 8 and 12 rows in, and leaves row 0 as is. Type -1,
        // and type 0 with no coded pair or no luma, return null. Every other type also compares
        // motion vectors of uncoded pairs, the upper block lying one mvw row above.
        if (mb.type == -1) {
            return null;
        }
        if (mb.type == 0) {
            if (!mb.hasLuma()) {
                return null;
            }
            boolean onlyZeros = true;
            for (int iy = 1; iy < 4; iy++) {
                final int[][] ahby = ADJACENT_HORIZONTAL_BLOCKS[iy];
                final int[] bSs_iy = bSs[iy];
                for (int ix = 0; ix < 4; ix++) {
                    final int[] bndx = ahby[ix];
                    if (mb.hasLumaBlockCoeff(bndx[0]) || mb.hasLumaBlockCoeff(bndx[1])) {
                        bSs_iy[ix] = 2;
                        onlyZeros = false;
                    } else {
                        bSs_iy[ix] = 0;
                    }
                }
            }
            if (onlyZeros) {
                return null;
            }
        } else {
            final MotionVector[] mvs = context.mvs0;
            final int mvoff = (y * context.mvw + x) >> 2;
            for (int iy = 1; iy < 4; iy++) {
                final int[][] ahby = ADJACENT_HORIZONTAL_BLOCKS[iy];
                final int[] bSs_iy = bSs[iy];
                for (int ix = 0; ix < 4; ix++) {
                    final int[] bndx = ahby[ix];
                    if (mb.hasLumaBlockCoeff(bndx[0]) || mb.hasLumaBlockCoeff(bndx[1])) {
                        bSs_iy[ix] = 2;
                    } else {
                        // off is the block just below edge row iy in block column ix, and off -
                        // mvw is the block above it; iy = 1, ix = 3 compare block rows 0 and 1 of
                        // block column 3.
                        final int off = (mvoff + iy * context.mvw + ix);
                        final MotionVector topMv = mvs[off - context.mvw];
                        final MotionVector bottomMv = mvs[off];
                        if ((topMv.ref != bottomMv.ref)) {
                            bSs_iy[ix] = 1;
                        } else if (((Math.abs(topMv.x - bottomMv.x) < 4)
                                && (Math.abs(topMv.y - bottomMv.y) < 4))) {
                            bSs_iy[ix] = 0;
                        } else {
                            bSs_iy[ix] = 1;
                        }
                    }
                }
            }
        }

        return bSs;
    }

    /*
     * Derivation of the luma boundary filtering strengths for the inner horizontal edges,
     * from the macroblock type and its luma coded block flags.
     */
    public static int[][] getBorderStrengthForHorizontalLuma(
            final int[][] bSs, final int mbtype, final int mb_luma_block_coeff_flags,
            final int x, final int y, final H264DecoderContext context) {
        // Takes the type and the coded-block mask instead of a Macroblock; for type 0 a zero mask
        // returns null before any bit is tested.
        if (mbtype == -1) {
            return null;
        }
        if (mbtype == 0) {
            if (mb_luma_block_coeff_flags == 0) {
                return null;
            }
            boolean onlyZeros = true;
            for (int iy = 1; iy < 4; iy++) {
                final int[][] ahby = ADJACENT_HORIZONTAL_BLOCKS[iy];
                final int[] bSs_iy = bSs[iy];
                for (int ix = 0; ix < 4; ix++) {
                    final int[] bndx = ahby[ix];
                    // bS = 0 if no blocks has luma coefficients
                    if (hasLumaBlockCoeff(mb_luma_block_coeff_flags, bndx[0]) || hasLumaBlockCoeff(mb_luma_block_coeff_flags, bndx[1])) {
                        bSs_iy[ix] = 2;
                        onlyZeros = false;
                    } else {
                        bSs_iy[ix] = 0;
                    }
                }
            }
            if (onlyZeros) {
                return null;
            }
        } else {
            final MotionVector[] mvs = context.mvs0;
            final int mvoff = (y * context.mvw + x) >> 2;
            for (int iy = 1; iy < 4; iy++) {
                final int[][] ahby = ADJACENT_HORIZONTAL_BLOCKS[iy];
                final int[] bSs_iy = bSs[iy];
                for (int ix = 0; ix < 4; ix++) {
                    final int[] bndx = ahby[ix];
                    if (hasLumaBlockCoeff(mb_luma_block_coeff_flags, bndx[0]) || hasLumaBlockCoeff(mb_luma_block_coeff_flags, bndx[1])) {
                        bSs_iy[ix] = 2;
                    } else {
                        final int off = (mvoff + iy * context.mvw + ix);
                        final MotionVector topMv = mvs[off - context.mvw];
                        final MotionVector bottomMv = mvs[off];
                        if ((topMv.ref != bottomMv.ref)) {
                            bSs_iy[ix] = 1;
                        } else if (((Math.abs(topMv.x - bottomMv.x) < 4)
                                && (Math.abs(topMv.y - bottomMv.y) < 4))) {
                            bSs_iy[ix] = 0;
                        } else {
                            bSs_iy[ix] = 1;
                        }
                    }
                }
            }
        }

        return bSs;
    }

    /**
     * Tests one bit of the mask: 0x21 gives true for block 5, since (0x21 >> 5) & 1 = 1, and false
     * for block 1. Java masks the shift distance to five bits, so only 0..31 name distinct bits;
     * the tables pass 0..15.
     */
    public static boolean hasLumaBlockCoeff(final int luma_coded_block_flags, final int block) {
        return ((luma_coded_block_flags >> block) & 1) != 0;
    }

    /**
     * Packed-int counterpart of the Macroblock form of getBorderStrengthForHorizontalLuma: same
     * rows written, same null returns, vectors read from context.imvs0.
     */
    public static int[][] getBorderStrengthForHorizontalLuma_(
            final int[][] bSs, final Macroblock mb,
            final int x,
            final int y,
            final H264DecoderContext context) {

        if (mb.type == -1) {
            return null;
        }
        if (mb.type == 0) {
            if (!mb.hasLuma()) {
                return null;
            }
            boolean onlyZeros = true;
            for (int iy = 1; iy < 4; iy++) {
                final int[][] ahby = ADJACENT_HORIZONTAL_BLOCKS[iy];
                final int[] bSs_iy = bSs[iy];
                for (int ix = 0; ix < 4; ix++) {
                    final int[] bndx = ahby[ix];
                    if (mb.hasLumaBlockCoeff(bndx[0]) || mb.hasLumaBlockCoeff(bndx[1])) {
                        bSs_iy[ix] = 2;
                        onlyZeros = false;
                    } else {
                        bSs_iy[ix] = 0;
                    }
                }
            }
            if (onlyZeros) {
                return null;
            }
        } else {
            // Upper and lower blocks are one mvw row apart in imvs0, and MotionVector.ref, x and y
            // unpack each int before the comparison.
            final int[] mvs = context.imvs0;
            final int mvoff = (y * context.mvw + x) >> 2;
            for (int iy = 1; iy < 4; iy++) {
                final int[][] ahby = ADJACENT_HORIZONTAL_BLOCKS[iy];
                final int[] bSs_iy = bSs[iy];
                for (int ix = 0; ix < 4; ix++) {
                    final int[] bndx = ahby[ix];
                    if (mb.hasLumaBlockCoeff(bndx[0]) || mb.hasLumaBlockCoeff(bndx[1])) {
                        bSs_iy[ix] = 2;
                    } else {
                        final int off = (mvoff + iy * context.mvw + ix);
                        final int topMv = mvs[off - context.mvw];
                        final int bottomMv = mvs[off];
                        if ((MotionVector.ref(topMv) != MotionVector.ref(bottomMv))) {
                            bSs_iy[ix] = 1;
                        } else if (((Math.abs(MotionVector.x(topMv) - MotionVector.x(bottomMv)) < 4)
                                && (Math.abs(MotionVector.y(topMv) - MotionVector.y(bottomMv)) < 4))) {
                            bSs_iy[ix] = 0;
                        } else {
                            bSs_iy[ix] = 1;
                        }
                    }
                }
            }
        }

        return bSs;
    }
}
