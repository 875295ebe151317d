package com.melvotra.wizin.base.audio;

// Class for encoding to and decoding from the a-Law format
public class AudioCodecPCMA {
    private final int SEG_SHIFT	= (4);	/* Left shift for segment number. */
    private final int QUANT_MASK = (0xf);	/* Quantization field mask. */
    private static final int SIGN_BIT = (0x80);	/* Sign bit for a A-law byte. */
    private static final int SEG_MASK = (0x70);	/* Segment field mask. */

    /**
     * Both tables are built once here. lin2alaw is indexed by the sample as an unsigned 16-bit
     * value, so negative samples sit at 32768..65535.
     */
    private byte[] lin2alaw = new byte[65536];
    private short[] alaw2lin = new short[256];

    public AudioCodecPCMA() {
        int i;

        for (i = 0; i <= Short.MAX_VALUE; i++) {
            lin2alaw[i] = linear2alaw((short)i);
        }

        // i & 0xffff maps -1 to 65535 and -32768 to 32768.
        for (i = Short.MIN_VALUE; i < 0; i++) {
            lin2alaw[i & 0xffff] = linear2alaw((short)i);
        }

        for(i = 0; i <= (SIGN_BIT - 1); i++) {
            alaw2lin[i] = alaw2linear((byte)i);
        }

        for(i = SIGN_BIT; i <= 255; i++) {
            // Codes 128..255 are passed as their negative byte values.
            alaw2lin[i] = alaw2linear((byte)(i - 256));
        }
    }

    int coderA(short[] pcm, int nbSample, byte[] alaw) {
        for(int i=0; i<nbSample; i++) {
            // nbSample must not exceed the length of either array.
            alaw[i] = lin2alaw[pcm[i] & 0xffff];
        }
        return nbSample;
    }

    int decoderA(byte[] alaw, int nbByte, short[] pcm) {
        for(int i=0; i<nbByte; i++) {
            pcm[i] = alaw2lin[alaw[i] & 0xff];
        }
        return nbByte;
    }

    // linear2alaw() - Convert a 16-bit linear PCM value to 8-bit A-law
    // Accepts an 16-bit integer.  Returns an 8 bit unsigned integer.
    private byte linear2alaw(short pcmVal)
    {
        int mask;
        int seg;
        byte aval;
        short s;
        short val;

        int seg_end[] = new int[]{	0x1F,	0x3F,	0x7F,	0xFF,
                0x1FF,	0x3FF,	0x7FF,	0xFFF };

        val = pcmVal;
        // The arithmetic shift keeps the sign; 16-bit samples become 13-bit.
        val = (short)(val >> 3);  /* A-law operates on 13 bit samples */
        s = val;

        if (s >= 0) {
            mask = 0xD5;  /* sign (7th) bit = 1 */
        }
        else
        {
            mask = 0x55;  /* sign bit = 0 */
            // -s - 1 gives the magnitude without overflow: -1 maps to 0 and -4096 to 4095.
            s = (short)(-s - 1);
        }

        /* Convert the scaled magnitude to segment number. */
        seg = search(s, seg_end);

        /* Combine the sign, segment, and quantization bits. */
        if (seg >= 8)
            /* out of range, return maximum value. */
            return (byte)(0x7F ^ mask);
        else {
            aval = (byte)(seg << SEG_SHIFT);
            // Segments 0 and 1 share the same step size, so both shift by 1.
            if(seg < 2)
                aval |= (s >> 1) & QUANT_MASK;
            else
                aval |= (s >> seg) & QUANT_MASK;

            // The XOR with 0x55 or 0xD5 inverts the even bits, and 0xD5 also sets the sign bit for
            // non-negative samples.
            return (byte)(aval ^ mask);
        }
    }

    private int search(int val, int[] tables) {
        int i;

        for (i = 0; i < 8; i++) {
            if (val <= tables[i]) return(i);
        }
        return(8);
    }

    private short alaw2linear(byte alawVal) {
        short i;
        byte seg;

        // Undoes the even-bit inversion applied when encoding.
        alawVal = (byte)(alawVal ^ 0x55);

        i = (short)((alawVal & 0x0F) << 4);

        seg = (byte)((alawVal & SEG_MASK) >> SEG_SHIFT);

        switch (seg) {
            case 0 : i += 8; break;
            case 1 : i += 0x108; break;
            // For seg 3 the value is ((q << 4) + 0x108) << 2.
            default : i += 0x108; i <<= seg-1;
        }

        // After the inversion, a set sign bit means a positive sample.
        return (short)(((alawVal & SIGN_BIT) > 0) ?  i : (-i));
    }
}
