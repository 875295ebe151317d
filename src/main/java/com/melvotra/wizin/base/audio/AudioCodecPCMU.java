package com.melvotra.wizin.base.audio;

public class AudioCodecPCMU {
    // Masques de Codage
    private static final int QUANT_MASK = (0xf); /* Quantization field mask. */
    private static final int SEG_SHIFT  = (4);   /* Left shift for segment number. */
    private static final int SEG_MASK   = (0x70); /* Segment field mask. */
    private static final int SIGN_BIT   = (0x80); /* Sign bit for a u-law byte. */

    // Masque 14 bits
    private static final int CLIP = 8159;
    /**
     * 0x84 is 132, the bias of 33 scaled by 4 back to 16-bit amplitude; the decoder adds it and
     * then removes it.
     */
    private final int BIAS = 0x84;

    // Tableaux de transcodages
    private byte[] lin2ulaw = new byte[65536];
    private short[] ulaw2lin = new short[256];

    public AudioCodecPCMU() {
        int i;

        // Construction des tableaux de transcodage
        for (i = 0; i < 65536; ++i) {
            // Entry i holds the code for sample i - 32768, which is why coderU adds 32768 to the
            // sample.
            lin2ulaw[i] = linear2ulaw((short)(i - 32768));
        }

        for(i = 0; i <= (SIGN_BIT - 1); i++) {
            ulaw2lin[i] = ulaw2linear((byte)i);
        }

        for(i = SIGN_BIT; i <= 255; i++) {
            ulaw2lin[i] = ulaw2linear((byte)(i - 256));
        }
    }

    int coderU(short[] pcm, int nbSample, byte[] ulaw) {
        for(int i=0; i<nbSample; i++) {
            // Sample -32768 reads index 0, sample 0 reads 32768, and 32767 reads 65535.
            ulaw[i] = lin2ulaw[(pcm[i] + 32768) & 0xffff];
        }
        return nbSample;
    }

    int decoderU(byte[] ulaw, int nbSample, short[] pcm) {
        for(int i=0; i<nbSample; i++) {
            pcm[i] = ulaw2lin[ulaw[i] & 0xff];
        }
        return nbSample;
    }

    // linear2ulaw() - Convert a linear PCM value to u-law
    // In order to simplify the encoding process,  the original linear magnitude
    // is biased by adding 33 which shifts the encoding range from (0 - 8158) to
    // (33 - 8191). The result can be seen in the following encoding table:
    //  Biased Linear Input Code     Compressed Code
    //  ------------------------     ---------------
    //  00000001wxyz                 000wxyz
    //  0000001wxyza                 001wxyz
    //  000001wxyzab                 010wxyz
    //  00001wxyzabc                 011wxyz
    //  0001wxyzabcd                 100wxyz
    //  001wxyzabcde                 101wxyz
    //  01wxyzabcdef                 110wxyz
    //  1wxyzabcdefg                 111wxyz

    private byte linear2ulaw(short pcm)
    {
        int seg;
        boolean sign = false;

        int seg_uend[] = { 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF };
        int uval;

        // The arithmetic shift keeps the sign; the 16-bit range becomes -8192..8191, so negating
        // cannot overflow a short.
        pcm = (short)(pcm >> 2); /* Convert 16-Bit input to 14-Bit */
        if (pcm < 0) {
            pcm = (short)(-pcm);
            sign = true;
        }

        /* Cliping the magnitude */
        if (pcm > CLIP) pcm = CLIP;

        /* Add the bias */
        pcm += 33;

        /* Convert the scaled magnitude to segment number. */
        seg=search(pcm,seg_uend);

        /*
         * Combine the sign, segment, quantisation bits; and complement the code
         * word.
         */
        if (seg >= 8)
            /* out of range, return maximum value. */
            uval = ((sign ? 0x7F : 0xFF) ^ 0x7F);
        else if(sign)
            uval = (0x7F ^ ((seg << 4) | ((pcm >> (seg + 1)) & 0xF)));
        else
            uval = (0xFF ^ ((seg << 4) | ((pcm >> (seg + 1)) & 0xF)));
        return (byte)uval;
    }

    private int search(int val, int[] tables) {
        int i;

        for (i = 0; i < 8; i++) {
            if (val <= tables[i]) return(i);
        }
        return(8);
    }

    // Converti un char encodé en u-law en un short PCM 16 bits
    private short ulaw2linear(byte ulaw)
    {
        int t;
        /* Complement to obtain normal u-law value */
        ulaw = (byte)(~ulaw);

        /*
         * Extract and bias the quantization bits. Then shift up by the segment
         * number and subtract out the bias.
         */
        t = ((ulaw & QUANT_MASK) << 3) + BIAS;
        // Shifts by the segment number; for q 0 and seg 0, t is 132, which decodes to 0.
        t <<= (ulaw & SEG_MASK) >> SEG_SHIFT;

        // After complementing, a set sign bit means a negative sample.
        return (short) (((ulaw & SIGN_BIT) > 0) ? (BIAS - t) : (t - BIAS));
    }
}
