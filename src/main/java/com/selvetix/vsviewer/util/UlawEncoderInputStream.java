package com.selvetix.vsviewer.util;

/**
 * G.711 u-law encoding of 16-bit little-endian PCM, as sent to the device's /audioin.cgi.
 */
public class UlawEncoderInputStream {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * Encodes length samples (2 * length bytes from pcmBuf at pcmOffset) into length u-law bytes
     * at ulawOffset. max is the peak the input is scaled from up to full scale; max <= 0 leaves
     * the samples unscaled.
     */
    public static void encode(byte[] pcmBuf, int pcmOffset, byte[] ulawBuf, int ulawOffset, int length, int max) {
        if (max <= 0) {
            max = 0x7fff;
        }
        for (int i = 0; i < length; i++) {
            int p = pcmOffset + 2 * i;
            int pcm = (short) ((pcmBuf[p] & 0xff) | (pcmBuf[p + 1] << 8));
            pcm = pcm * 0x7fff / max;
            ulawBuf[ulawOffset + i] = linearToUlaw(pcm);
        }
    }

    private static byte linearToUlaw(int pcm) {
        int sign = 0;
        if (pcm < 0) {
            sign = 0x80;
            pcm = -pcm;
        }
        if (pcm > CLIP) {
            pcm = CLIP;
        }
        pcm += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
