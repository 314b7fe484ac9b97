/*
 * Keeps the short-term and long-term reference pictures of an H.264 decoder and builds the
 * reference lists for each slice from them. mark() is called once per decoded picture: it retains
 * the picture's planes in the FrameBuffer, applies IDR or memory-management marking, and releases
 * the planes of every picture it drops from either array. srefs holds short-term pictures newest
 * first, and lrefs holds long-term pictures ordered by long-term index. The build methods fill a
 * caller's array from these two arrays and then apply the slice's reordering commands through the
 * private reorder, which uses the static helpers to find and shift entries.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.FrameBuffer;
import com.quanoria.codec.h264.core.SliceHeader;
import com.quanoria.codec.h264.core.SliceHeader.DecodedReferencePictureMarking.MMCO;
import com.quanoria.codec.h264.core.SliceHeader.ReferencePictureListReordering.ReorderOperation;

import java.util.Arrays;

/**
 * Decoded Picture Buffer.
 */
public final class DecodedPictureBuffer {

    /**
     * One reference picture. pn is the picture number for short-term entries and the long-term
     * index for long-term entries, and stref tells which of the two it is.
     */
    public static final class Ref {

        public final byte[][] ycbcr;
        public final int pn;
        public final int poc;
        public final boolean stref;
        public Object tag;

        public Ref(byte[][] ycbcr, int pn, int poc) {
            this.ycbcr = ycbcr;
            this.pn = pn;
            this.poc = poc;
            this.stref = true;
        }

        public Ref(byte[][] ycbcr, int pn, int poc, boolean stref) {
            this.ycbcr = ycbcr;
            this.pn = pn;
            this.poc = poc;
            this.stref = stref;
        }

        public Ref(byte[][] ycbcr, int pn, int poc, boolean stref, Object tag) {
            this.ycbcr = ycbcr;
            this.pn = pn;
            this.poc = poc;
            this.stref = stref;
            this.tag = tag;
        }

        /**
         * Equality and hashCode use only pn, poc and stref, so two Refs with different planes or
         * tags can compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (!(o instanceof Ref)) {
                return false;
            }
            Ref ref = (Ref) o;
            if (this.pn != ref.pn) {
                return false;
            }
            if (this.poc != ref.poc) {
                return false;
            }
            if (this.stref != ref.stref) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return this.pn * 31 + this.poc;
        }

        @Override
        public String toString() {
            return "Ref [" + pn + "," + poc + "]";
        }
    }

    /**
     * Compares entries pairwise up to the first null in refs0, and returns whether refs1 is also
     * null at that index. refs1 must be at least as long as the prefix that gets checked.
     */
    public static boolean equals(Ref[] refs0, Ref[] refs1) {
        for (int i = 0; i < refs0.length; i++) {
            Ref ref0 = refs0[i];
            Ref ref1 = refs1[i];
            if (ref0 == null) {
                return ref1 == null;
            } else {
                if (!ref0.equals(ref1)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int findRefIndexByPn(final Ref[] refs, int pn, boolean stref) {
        for (int i = 0; i < refs.length; i++) {
            Ref ref = refs[i];
            if (ref != null && ref.pn == pn && ref.stref == stref) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans up to the first null entry. Because the test is poc <= minPoc, the last of several
     * equal POCs wins. Starting minPoc at max + 1 means any POC in [min, max] qualifies on the
     * first hit.
     */
    public static int findRefIndexOfMinPocInRange(final Ref[] refs, int min, int max) {
        int ndx = -1;
        int minPoc = max + 1;
        for (int i = 0; i < refs.length; i++) {
            Ref ref = refs[i];
            if (ref == null) {
                break;
            }
            int poc = ref.poc;
            if (poc >= min && poc <= max && poc <= minPoc) {
                minPoc = poc;
                ndx = i;
            }
        }
        return ndx;
    }

    /**
     * Mirror of the minimum search: maxPoc starts at min - 1, and ties go to the last index.
     */
    public static int findRefIndexOfMaxPocInRange(final Ref[] refs, int min, int max) {
        int ndx = -1;
        int maxPoc = min - 1;
        for (int i = 0; i < refs.length; i++) {
            Ref ref = refs[i];
            if (ref == null) {
                break;
            }
            int poc = ref.poc;
            if (poc >= min && poc <= max && poc >= maxPoc) {
                maxPoc = poc;
                ndx = i;
            }
        }
        return ndx;
    }

    /**
     * Copies long-term refs after the short-term ones, stopping at the first null in lrefs or when
     * refs is full. Returns the next free index.
     */
    public static int appendLRefs(final Ref[] refs, int ndx, final Ref[] lrefs) {
        for (Ref ref : lrefs) {
            if (ref == null || ndx >= refs.length) {
                break;
            }
            refs[ndx++] = ref;
        }
        return ndx;
    }

    public static void clearRefs(final Ref[] refs, int from) {
        for (int i = Math.max(from, 0); i < refs.length; i++) {
            refs[i] = null;
        }
    }

    /**
     * Shifts later entries left by one. It stops after copying the first null and then clears the
     * last slot so the array stays null-terminated. For example, [A,B,C,null] with ndx 1 becomes
     * [A,C,null,null] and B is returned.
     */
    public static Ref removeRefByIndex(final Ref[] refs, int ndx) {
        Ref ref = refs[ndx];
        for (int i = ndx + 1; i < refs.length; i++) {
            refs[i - 1] = refs[i];
            if (refs[i] == null) {
                break;
            }
        }
        refs[refs.length - 1] = null;
        return ref;
    }

    /**
     * Inserts ref at refIdxLX and then removes the later copy of the same picture. It shifts
     * entries right up to index num_ref_idx_active, which must be a valid index. Next it compacts
     * every entry after the insert point that does not match ref's pn and stref. Finally it clears
     * slot num_ref_idx_active. For example, [A,B,C,_] with active 3, index 0 and ref C becomes
     * [C,A,B,_].
     */
    public static void reorder(final Ref[] refs, int num_ref_idx_active, int refIdxLX, Ref ref, boolean stref) {
        for (int c = num_ref_idx_active; c > refIdxLX; c--) {
            refs[c] = refs[c - 1];
        }
        refs[refIdxLX] = ref;

        int nIdx = refIdxLX + 1;
        for (int c = nIdx; c <= num_ref_idx_active; c++) {
            Ref refc = refs[c];
            if (refc == null || stref != refc.stref || refc.pn != ref.pn) {
                refs[nIdx++] = refc;
            }
        }
        refs[num_ref_idx_active] = null;
    }

    /**
     * Modulus for frame numbers, used to unwrap numbers that have wrapped past zero.
     */
    private final int maxPicNum;
    private final FrameBuffer buffer;
    /**
     * Short-term refs, newest first. mark() always inserts at index 0 and drops from the end.
     */
    private final Ref[] srefs;
    /**
     * Long-term refs, kept in ascending long-term index order by addLongTermReference.
     */
    private final Ref[] lrefs;

    public DecodedPictureBuffer(int maxFrameNumber, FrameBuffer buffer, int num_ref_frames) {
        this.maxPicNum = maxFrameNumber;
        this.buffer = buffer;
        this.srefs = new Ref[num_ref_frames];
        this.lrefs = new Ref[num_ref_frames];
    }

    public void logState() {
        System.out.println("SREFS: " + Arrays.toString(srefs));
        System.out.println("LREFS: " + Arrays.toString(lrefs));
    }

    /**
     * Lists short-term refs newest first and caps them so there is room for the long-term refs
     * after them, then appends the long-term refs. The result is then reordered.
     */
    public void buildReferenceList0PFrame(final Ref[] refs, int currPicNum, final int num_ref_idx_active, final ReorderOperation[] reordering) {
        int longReferences = calculateReferences(lrefs);
        int ndx = 0;
        // The short-term count is limited by the active count minus the long-term count and by the
        // length of both arrays.
        for (int i = 0, n = Math.min(Math.min(num_ref_idx_active - longReferences, srefs.length), refs.length); i < n; i++) {
            Ref ref = srefs[i];
            if (ref == null) {
                break;
            }
            refs[ndx++] = ref;
        }
        appendLRefs(refs, ndx, lrefs);
        reorder(refs, currPicNum, num_ref_idx_active, reordering);
    }

    public void buildReferenceList0PField(final Ref[] refs, int currPicNum, final int num_ref_idx_active_minus1, final ReorderOperation[] reordering) {
        System.out.println("buildReferenceList0PField is not implemented!!!");
    }

    /**
     * Builds B-slice lists by POC. List 0 holds the past POCs in descending order, then the future
     * POCs in ascending order, then the long-term refs. List 1 holds the future POCs first, then
     * the past POCs. For example, with short-term POCs 8, 4, 12, 16 and current POC 10, list 0 is
     * 8,4,12,16 and list 1 is 12,16,8,4. Only POCs from 0 up are searched.
     */
    public void buildReferenceListsBFrame(int currPicNum, int pictureOrderCount, final Ref[] refs0, final int num_ref_idx_l0_active, final ReorderOperation[] reordering_l0,
            final Ref[] refs1, final int num_ref_idx_l1_active, final ReorderOperation[] reordering_l1) {
        System.out.println("buildRef0");
        {
            int ndx = 0;
            // Each pick narrows the search bound to just below the chosen POC, so the loop ends
            // once nothing below is left.
            for (int maxPoc = pictureOrderCount - 1;;) {
                int rndx = findRefIndexOfMaxPocInRange(srefs, 0, maxPoc);
                if (rndx < 0 || ndx >= refs0.length) {
                    for (int minPoc = pictureOrderCount + 1;;) {
                        rndx = findRefIndexOfMinPocInRange(srefs, minPoc, Integer.MAX_VALUE - 1);
                        if (rndx < 0 || ndx >= refs0.length) {
                            break;
                        }
                        Ref ref = srefs[rndx];
                        refs0[ndx++] = ref;
                        System.out.println("ADD: " + ref);
                        minPoc = ref.poc + 1;
                    }
                    break;
                }
                Ref ref = srefs[rndx];
                refs0[ndx++] = ref;
                System.out.println("ADD: " + ref);
                // Strictly below the picked POC, so a POC is never added twice and the loop makes
                // progress.
                maxPoc = ref.poc - 1;
            }
            appendLRefs(refs0, ndx, lrefs);
        }
        System.out.println("buildRef1");
        {
            int ndx = 0;
            for (int minPoc = pictureOrderCount + 1;;) {
                int rndx = findRefIndexOfMinPocInRange(srefs, minPoc, Integer.MAX_VALUE - 1);
                if (rndx < 0 || ndx >= refs1.length) {
                    for (int maxPoc = pictureOrderCount - 1;;) {
                        rndx = findRefIndexOfMaxPocInRange(srefs, 0, maxPoc);
                        if (rndx < 0 || ndx >= refs1.length) {
                            break;
                        }
                        Ref ref = srefs[rndx];
                        refs1[ndx++] = ref;
                        System.out.println("ADD: " + ref);
                        maxPoc = ref.poc - 1;
                    }
                    break;
                }
                Ref ref = srefs[rndx];
                refs1[ndx++] = ref;
                System.out.println("ADD: " + ref);
                minPoc = ref.poc + 1;
            }

            appendLRefs(refs1, ndx, lrefs);
        }
        System.out.println("BUILD COMPLETE");
        // Reordering runs on the full lists. Afterwards the entries beyond each active count are
        // cleared.
        reorder(refs0, currPicNum, num_ref_idx_l0_active, reordering_l0);
        reorder(refs1, currPicNum, num_ref_idx_l1_active, reordering_l1);
        clearRefs(refs0, num_ref_idx_l0_active);
        clearRefs(refs1, num_ref_idx_l1_active);
    }

    /**
     * Returns the Ref that stands for the current picture. It is stored in lrefs for long-term
     * marking and in srefs otherwise.
     */
    public Ref mark(boolean idr, int poc, final SliceHeader header, byte[][] ycbcr) {
        // The planes are retained once here and released by whichever path later evicts the
        // picture.
        buffer.retain(ycbcr);
        int currPicNum = header.frame_num;
        if (idr) {
            // An IDR drops every earlier reference before the current picture is stored.
            removeAndReleaseAllReferences();
            if (header.dec_ref_pic_marking == null) {
                return srefs[0] = new Ref(ycbcr, currPicNum, poc);
            } else if (header.dec_ref_pic_marking.long_term_reference_flag == 0) {
                return srefs[0] = new Ref(ycbcr, currPicNum, poc);
            } else {
                // A long-term IDR picture gets long-term index 0, and its POC is recorded as 0.
                return lrefs[0] = new Ref(ycbcr, 0, 0, false);
            }
        } else {
            Ref mref = null;
            if (header.dec_ref_pic_marking != null && header.dec_ref_pic_marking.mmco != null) {
                final MMCO[] mmco = header.dec_ref_pic_marking.mmco;
                for (MMCO m : mmco) {
                    switch (m.operation) {
                        case 0:
                            break;
                        case 1: { // Mark a short-term reference picture as "unused for reference"
                            // The target number is relative to the current one. For example,
                            // currPicNum 10 and value1 2 give pn 7.
                            int pn = currPicNum - (m.value1 + 1);
                            for (int i = 0; i < srefs.length - 1; i++) {
                                Ref ref = srefs[i];
                                if (ref == null) {
                                    break;
                                }
                                // Unwraps numbers that were issued before the wrap. For example,
                                // with maxPicNum 16, currPicNum 2 and ref.pn 15, refPicNum becomes
                                // -1.
                                int refPicNum = ref.pn > currPicNum ? ref.pn - maxPicNum : ref.pn;
                                // Starting at the matching entry, each slot takes its successor,
                                // which removes the match and closes the gap. The last slot is
                                // handled after the loop because it has no successor.
                                if (refPicNum <= pn) {
                                    if (refPicNum == pn) {
                                        buffer.release(ref.ycbcr);
                                    }
                                    srefs[i] = srefs[i + 1];
                                }
                            }
                            Ref last = srefs[srefs.length - 1];
                            if (last != null && (last.pn > currPicNum ? last.pn - maxPicNum : last.pn) == pn) {
                                buffer.release(last.ycbcr);
                            }
                            srefs[srefs.length - 1] = null;
                            break;
                        }
                        case 2: {// Mark a long-term reference picture as "unused for reference"
                            int pn = m.value1;
                            for (int i = 0; i < lrefs.length - 1; i++) {
                                Ref ref = lrefs[i];
                                if (ref == null) {
                                    break;
                                }
                                // Same shift-left removal for long-term index pn. The test is >=
                                // because lrefs is ordered ascending.
                                if (ref.pn >= pn) {
                                    if (ref.pn == pn) {
                                        buffer.release(ref.ycbcr);
                                    }
                                    lrefs[i] = lrefs[i + 1];
                                }
                            }
                            Ref last = lrefs[lrefs.length - 1];
                            if (last != null && last.pn == pn) {
                                buffer.release(last.ycbcr);
                            }
                            lrefs[lrefs.length - 1] = null;
                            break;
                        }
                        case 3: {// Assign a long-term frame index to a short-term reference picture
                            int pn = currPicNum - (m.value1 + 1);
                            // A negative relative number is wrapped back into the range 0 to
                            // maxPicNum - 1 before the lookup.
                            int ndx = findRefIndexByPn(srefs, pn < 0 ? pn + maxPicNum : pn, true);
                            if (ndx >= 0) {
                                Ref ref = removeRefByIndex(srefs, ndx);
                                // The picture moves to lrefs with long-term index value2 and POC 0
                                // and keeps its tag. Its planes are not released, because the same
                                // buffer stays referenced.
                                addLongTermReference(new Ref(ref.ycbcr, m.value2, 0, false, ref.tag));
                            } else {
                                printInvalidReference(pn);
                            }
                            break;
                        }
                        case 4: // Specify the maximum long-term frame index and mark all long-term reference pictures having long-term frame indices greater than the maximum value as
                                // "unused for reference"
                            if (m.value1 == 0) {
                                removeAndReleaseReferences(lrefs);
                            } else {
                                int pn = m.value1 - 1;
                                for (int i = 0; i < lrefs.length; i++) {
                                    Ref ref = lrefs[i];
                                    if (ref == null) {
                                        break;
                                    }
                                    if (ref.pn > pn) {
                                        buffer.release(ref.ycbcr);
                                        lrefs[i] = null;
                                    }
                                }
                            }
                            break;
                        case 5: // Mark all reference pictures as "unused for reference" and set MaxLongTermFrameIdx to "no long-term frame indices"
                            removeAndReleaseAllReferences();
                            // Resetting the number stores the current picture as picture number 0
                            // in the sliding window below.
                            currPicNum = 0;
                            break;
                        case 6: // Assign a long-term frame index to the current picture
                            // Setting mref skips the sliding-window insert, so the current picture
                            // is held only as a long-term ref.
                            mref = new Ref(ycbcr, m.value1, 0, false);
                            addLongTermReference(mref);
                            break;
                    }
                }
            }

            // Sliding window: the oldest short-term ref is released if the array is full, and the
            // others shift one slot right to make room at index 0.
            if (mref == null) {
                Ref last = srefs[srefs.length - 1];
                if (last != null) {
                    buffer.release(last.ycbcr);
                }
                for (int i = srefs.length - 1; i > 0; i--) {
                    srefs[i] = srefs[i - 1];
                }
                mref = srefs[0] = new Ref(ycbcr, currPicNum, poc);
            }
            return mref;
        }
    }

    /**
     * Applies reordering commands in order, placing each named picture at the next list index.
     * Type 2 selects a long-term index. Types 0 and 1 subtract or add op.value to the running
     * prediction, which wraps modulo maxPicNum. For example, with currPicNum 3 and maxPicNum 16,
     * type 0 with value 5 gives 14, and 14 becomes the new prediction.
     */
    private void reorder(final Ref[] refs, int currPicNum, int num_ref_idx_active, final ReorderOperation[] reordering) {
        if (reordering == null || reordering.length == 0) {
            return;
        }
        int picNumPred = currPicNum;
        int refIdxL0 = 0;
        // Capped at refs.length - 1 because the static reorder writes slot num_ref_idx_active.
        num_ref_idx_active = Math.min(num_ref_idx_active, refs.length - 1);
        for (ReorderOperation op : reordering) {
            if (refIdxL0 >= num_ref_idx_active) {
                break;
            }
            if (op.type == 2) {
                int ndx = findRefIndexByPn(refs, op.value, false);
                if (ndx >= 0) {
                    reorder(refs, num_ref_idx_active, refIdxL0++, refs[ndx], false);
                } else {
                    printInvalidReference(op.value);
                }
            } else {
                int picNumNoWrap = 0;
                if (op.type == 0) {
                    int picNum = picNumPred - op.value;
                    picNumNoWrap = picNum < 0 ? picNum + maxPicNum : picNum;
                } else {
                    int picNum = picNumPred + op.value;
                    picNumNoWrap = picNum >= maxPicNum ? picNum - maxPicNum : picNum;
                }
                // The unwrapped number is used only in the message when no ref is found. The
                // lookup uses picNumNoWrap.
                int picNum = picNumNoWrap > currPicNum ? picNumNoWrap - maxPicNum : picNumNoWrap;
                int ndx = findRefIndexByPn(refs, picNumNoWrap, true);
                if (ndx >= 0) {
                    reorder(refs, num_ref_idx_active, refIdxL0++, refs[ndx], true);
                } else {
                    printInvalidReference(picNum);
                }
                picNumPred = picNumNoWrap;
            }
        }
    }

    /**
     * Returns the index of the first null slot.
     */
    private int calculateReferences(Ref[] refs) {
        for (int i = 0; i < refs.length; i++) {
            if (refs[i] == null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * An existing entry with the same long-term index is replaced and its old planes are released.
     * Otherwise r is inserted in ascending order by shifting larger entries right from the end.
     * For example, [1,5,null] with r 3 becomes [1,3,5].
     */
    private void addLongTermReference(Ref r) {
        for (int i = 0; i < lrefs.length; i++) {
            Ref ref = lrefs[i];
            if (ref == null) {
                break;
            }
            if (ref.pn == r.pn) {
                buffer.release(ref.ycbcr);
                lrefs[i] = r;
                return;
            }
        }
        if (lrefs[0] == null) {
            lrefs[0] = r;
            return;
        }
        for (int i = lrefs.length - 1; i > 0; i--) {
            Ref prev = lrefs[i - 1];
            if (prev != null) {
                if (r.pn > prev.pn) {
                    lrefs[i] = r;
                    return;
                } else {
                    lrefs[i] = prev;
                }
            }
        }
        lrefs[0] = r;
    }

    private void removeAndReleaseAllReferences() {
        removeAndReleaseReferences(srefs);
        removeAndReleaseReferences(lrefs);
    }

    /**
     * Stops at the first null, so it clears only the leading run of entries.
     */
    private void removeAndReleaseReferences(Ref[] refs) {
        for (int i = 0; i < refs.length; i++) {
            Ref ref = refs[i];
            if (ref == null) {
                break;
            }
            buffer.release(ref.ycbcr);
            refs[i] = null;
        }
    }

    private static void printInvalidReference(int id) {
        System.out.println("dbp#invalid reference: " + id);
    }
}
