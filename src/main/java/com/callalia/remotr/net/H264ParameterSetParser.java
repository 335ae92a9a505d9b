/*
 * Scans one buffer for 00 00 01 start codes and hands each unit between them to keep, which stores
 * only SPS and PPS units. For an SPS, readSize strips emulation-prevention bytes and reads
 * exp-Golomb fields up to the cropping values to set width and height. Results persist across
 * parse calls, so a later SPS or PPS replaces the earlier one, and a buffer holding only one kind
 * can complete the pair.
 */
package com.callalia.remotr.net;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Finds the SPS (NAL type 7) and PPS (type 8) in H.264 Annex-B data. Each is kept with a 4-byte
 * start code as the decoder's csd-0 / csd-1 buffer; the picture size is read from the SPS.
 */
public final class H264ParameterSetParser {
    public int width, height;
    public ByteBuffer spsBuffer, ppsBuffer;

    private byte[] rbsp;
    private int pos;

    /** Parses data[0..count); true once both an SPS and a PPS are known. */
    public boolean parse(byte[] data, int count) {
        int nal = -1;
        // Running up to and including count closes the last unit, which has no start code after
        // it.
        for (int i = 0; i <= count; i++) {
            if (i == count || (i + 2 < count && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1)) {
                if (nal >= 0) {
                    int end = i;
                    // Zeros just before the next start code are dropped, so the first 00 of a
                    // four-byte 00 00 00 01 is not kept as the end of the previous unit.
                    while (end > nal && data[end - 1] == 0) {
                        end--;
                    }
                    keep(data, nal, end);
                }
                nal = i + 3;
                // Together with the loop's own i++, scanning resumes at nal, the first byte after
                // 00 00 01.
                i += 2;
            }
        }
        return spsBuffer != null && ppsBuffer != null;
    }

    private void keep(byte[] data, int from, int to) {
        // The type is the low five bits of the header byte, so 0x67 gives 7 and 0x68 gives 8; an
        // empty unit counts as type 0 and is skipped.
        int type = from < to ? data[from] & 0x1F : 0;
        if (type != 7 && type != 8) {
            return;
        }
        byte[] unit = new byte[to - from + 4];
        unit[3] = 1;
        System.arraycopy(data, from, unit, 4, to - from);
        if (type == 8) {
            ppsBuffer = ByteBuffer.wrap(unit);
            return;
        }
        // The SPS buffer is replaced only after readSize succeeds, so a truncated SPS leaves the
        // earlier buffer and size in place.
        try {
            readSize(data, from + 1, to);
            spsBuffer = ByteBuffer.wrap(unit);
        } catch (ArrayIndexOutOfBoundsException truncated) {
            // an SPS cut short is not kept
        }
    }

    private void readSize(byte[] data, int from, int to) {
        // Drop the emulation-prevention byte of each 00 00 03.
        rbsp = new byte[to - from];
        int n = 0, zeros = 0;
        for (int i = from; i < to; i++) {
            // For example, 00 00 03 01 becomes 00 00 01, and the zero count restarts after the
            // dropped byte.
            if (zeros == 2 && data[i] == 3) {
                zeros = 0;
                continue;
            }
            rbsp[n++] = data[i];
            zeros = data[i] == 0 ? zeros + 1 : 0;
        }
        rbsp = Arrays.copyOf(rbsp, n);
        pos = 0;

        int profile = bits(8);
        bits(16); // constraint flags, level
        ue(); // seq_parameter_set_id
        int chroma = 1;
        boolean separatePlanes = false;
        // Only these profiles carry the chroma format, bit depths and scaling matrices; all others
        // keep chroma 1, which is 4:2:0.
        if (Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
            chroma = ue();
            if (chroma == 3) {
                separatePlanes = bit() == 1;
            }
            ue(); // bit_depth_luma_minus8
            ue(); // bit_depth_chroma_minus8
            bit(); // qpprime_y_zero_transform_bypass_flag
            if (bit() == 1) { // seq_scaling_matrix_present_flag
                // 4:4:4 (chroma 3) has 12 lists and the other formats have 8; the first six lists
                // are 4x4 with 16 entries, the rest 8x8 with 64.
                for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                    if (bit() == 1) {
                        skipScalingList(i < 6 ? 16 : 64);
                    }
                }
            }
        }
        ue(); // log2_max_frame_num_minus4
        int pocType = ue();
        if (pocType == 0) {
            ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (pocType == 1) {
            bit();
            ue(); // offset_for_non_ref_pic (se, same length)
            ue(); // offset_for_top_to_bottom_field
            for (int i = ue(); i > 0; i--) {
                ue();
            }
        }
        ue(); // max_num_ref_frames
        bit(); // gaps_in_frame_num_value_allowed_flag
        // A pic_width_in_mbs_minus1 of 119 gives 120 macroblocks, which is 1920 pixels.
        int widthInMbs = ue() + 1;
        int heightInMapUnits = ue() + 1;
        int frameMbsOnly = bit();
        if (frameMbsOnly == 0) {
            bit(); // mb_adaptive_frame_field_flag
        }
        bit(); // direct_8x8_inference_flag
        int left = 0, right = 0, top = 0, bottom = 0;
        if (bit() == 1) {
            left = ue();
            right = ue();
            top = ue();
            bottom = ue();
        }
        // For progressive 4:2:0, cropX and cropY are both 2: 68 map units give a height of 1088,
        // and a bottom crop of 4 gives 1088 - 2*4 = 1080.
        int cropX = 1, cropY = 2 - frameMbsOnly;
        if (!separatePlanes && chroma != 0) {
            cropX = chroma == 3 ? 1 : 2;
            cropY *= chroma == 1 ? 2 : 1;
        }
        width = widthInMbs * 16 - cropX * (left + right);
        height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropY * (top + bottom);
    }

    private void skipScalingList(int size) {
        int last = 8, next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                int delta = ue();
                // Maps the ue delta to a signed value, odd codes positive and even codes negative
                // (1 gives +1, 2 gives -1), then wraps it mod 256; once next is 0, the rest of the
                // list is not read.
                next = (last + ((delta & 1) != 0 ? (delta + 1) / 2 : -(delta / 2)) + 256) % 256;
            }
            last = next == 0 ? last : next;
        }
    }

    private int bit() {
        // Reads the most significant bit first; reading past the end throws
        // ArrayIndexOutOfBoundsException, which keep catches.
        int b = (rbsp[pos >> 3] >> (7 - (pos & 7))) & 1;
        pos++;
        return b;
    }

    private int bits(int n) {
        int v = 0;
        while (n-- > 0) {
            v = v << 1 | bit();
        }
        return v;
    }

    private int ue() {
        int zeros = 0;
        while (bit() == 0) {
            zeros++;
        }
        // The bits 011 give one zero, then bits(1) reads 1, so the result is (1<<1) - 1 + 1 = 2; a
        // single 1 bit gives 0.
        return (1 << zeros) - 1 + bits(zeros);
    }
}
