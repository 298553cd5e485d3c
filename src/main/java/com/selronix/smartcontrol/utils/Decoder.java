package com.selronix.smartcontrol.utils;

/**
 * The decoding half of a codec, beside Encoder. LatestG711UCodec reads one byte per sample.
 */
public interface Decoder
{
    /**
     * Decodes a buffer of encoded bytes into 16-bit samples.
     *
     * @param samples output buffer that gets filled with the decoded samples.
     * @param encoded buffer of encoded audio.
     * @param sampCount count of samples to decode.
     * @param encodedOffset offset into encoded buffer, in bytes.
     * @return number of samples decoded
     */
    public int decode(short[] samples, byte[] encoded, int sampCount, int encodedOffset);
}
