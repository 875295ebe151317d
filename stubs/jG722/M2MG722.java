// Plain stand-in for the outside G.722 codec: one mu-law octet per two 16 kHz samples, not real G.722.
package jG722;

public class M2MG722 {

    public M2MG722(boolean option) {
    }

    // len 16 kHz samples -> len/2 octets
    public int g722_encode(byte[] out, short[] amp, int len) {
        int n = len / 2;
        for (int i = 0; i < n; i++)
            out[i] = (byte) ulaw((amp[2 * i] + amp[2 * i + 1]) >> 1);
        return n;
    }

    // len octets -> 2*len 16 kHz samples
    public int g722_decode(short[] amp, byte[] in, int len) {
        for (int i = 0; i < len; i++) {
            short s = linear(in[i] & 0xff);
            amp[2 * i] = s;
            amp[2 * i + 1] = s;
        }
        return 2 * len;
    }

    private static int ulaw(int pcm) {
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0) pcm = -pcm;
        if (pcm > 32635) pcm = 32635;
        pcm += 0x84;
        int exp = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1) exp--;
        int mant = (pcm >> (exp + 3)) & 0x0f;
        return ~(sign | (exp << 4) | mant) & 0xff;
    }

    private static short linear(int u) {
        u = ~u & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }
}
