/*
 * Encodes and decodes G.729A in frames of 80 16-bit samples and 10 bytes, using one persistent
 * encoder state and one decoder state from the G729A library. Scratch arrays are allocated once in
 * the constructor and reused for every frame, converting samples to native-order bytes for the
 * library and back. Each instance carries codec state from one call to the next.
 */
package com.melvotra.wizin.base.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import calrilio.g729a.G729A;

public class AudioCodecG729A {
    // Modèle de codec
    private G729A _codec = null;

    // Encodeur
    private int[]        _hEncState       = null;
    private short[]      _pcmShortSeg     = null;
    private ByteBuffer   _pcmByteBufSeg   = null;
    private byte[]       _pcmByteSeg      = null;
    private byte[]       _encodedByteSeg  = null;

    // Décodeur
    private int[]  _hDecState       = null;
    private byte[] _rtpByteSeg      = null;
    private byte[] _decodedByteSeg  = null;
    private short[] _decodedShortSeg = null;

    // Paramètres
    private int _nbSeg = 2;

    public AudioCodecG729A(int nbSeg) {
        // Construction des segments
        _nbSeg = nbSeg;

        // Encodeur
        _codec = new G729A();
        // The queried block size is divided by four to size the int array holding the encoder
        // state.
        _hEncState = new int[_codec.EIFg729aqueryBlockSize() >> 2];
        _codec.EIFg729ainit(_hEncState);

        _pcmShortSeg = new short[80];
        _pcmByteBufSeg = ByteBuffer.allocate(80 << 1);
        _pcmByteSeg = new byte[80 << 1];
        _encodedByteSeg = new byte[10];

        // Decodeur
        _hDecState = new int[_codec.DIFg729aqueryBlockSize() >> 2];
        _codec.DIFg729ainit(_hDecState);

        _rtpByteSeg = new byte[10];
        _decodedByteSeg = new byte[80 << 1];
        _decodedShortSeg = new short[80];

    }

    /**
     * pcm must hold _nbSeg*80 samples and encoded _nbSeg*10 bytes; with _nbSeg=2, 160 samples give
     * 20 bytes, the value returned.
     */
    int coder(short[] pcm, byte[] encoded) {
        // Boucle tout les segments de 10ms
        for(int s=0; s<_nbSeg; s++) {
            // Récupération du segment à encoder
            System.arraycopy(pcm, (s*80), _pcmShortSeg, 0, 80);
            // asShortBuffer starts a fresh view at position 0 on each call, so every frame
            // overwrites the same 160 bytes.
            _pcmByteBufSeg.order(ByteOrder.nativeOrder()).asShortBuffer().put(_pcmShortSeg);
            _pcmByteSeg = _pcmByteBufSeg.array();

            // Encodage
            _codec.EIFg729aencode(_hEncState, _pcmByteSeg, _encodedByteSeg);

            // Recopie du segment encodé
            System.arraycopy(_encodedByteSeg, 0, encoded, s*10, 10);
        }
        return _nbSeg*10;
    }

    int decoder(byte[] encoded, int nbByte, short[] pcm) {
        // Boucle tout les segments de 10ms
        int nbSeg = nbByte/10;
        if(nbSeg > 12) {
            nbSeg = 12;
        }

        for(int s=0; s<nbSeg; s++) {
            // récupération du segment à décoder
            System.arraycopy(encoded, s*10, _rtpByteSeg, 0, 10);

            // Décodage
            _codec.DIFg729adecode(_hDecState, _rtpByteSeg, _decodedByteSeg, 0);
            ByteBuffer.wrap(_decodedByteSeg).order(ByteOrder.nativeOrder()).asShortBuffer().get(_decodedShortSeg);

            // Recopie
            System.arraycopy(_decodedShortSeg, 0, pcm, s*80, 80);
        }

        return nbSeg*80;
    }
}
