/*
 * Wraps one M2MG722 instance; coder and decoder forward their buffers to it with the output array
 * first and return its result.
 */
package com.melvotra.wizin.base.audio;

import jG722.M2MG722;

public class AudioCodecG722 {
    // Modèle de codec
    private M2MG722 _codec = null;

    public AudioCodecG722() {
        _codec = new M2MG722(false);
    }

    int coder(short[] pcm, int nbSeg, byte[] encoded) {
        return _codec.g722_encode(encoded, pcm, nbSeg);
    }

    int decoder(byte[] encoded, int nbByte, short[] pcm) {
        return _codec.g722_decode(pcm, encoded, nbByte);
    }
}
