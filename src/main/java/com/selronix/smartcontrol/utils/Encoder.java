package com.selronix.smartcontrol.utils;

/**
 * LatestG711UCodec implements this with one byte per sample, so encode returns sampCount and
 * getSampleCount returns its argument unchanged.
 */
public interface Encoder 
{
    /**
     * Encodes a buffer of 16-bit samples and stores the encoded bytes
     * in another buffer.
     *
     * @param samples sample audio buffer to encode.
     * @param sampCount count of samples to convert.
     * @param encoded output buffer that gets filled with encoded data.
     * @param encodedOffset offset into encoded buffer, in bytes.
     * @return number of bytes converted
     */
    public int encode(short[] samples, int sampCount, byte[] encoded, int encodedOffset);
    
    /**
     * Gets the number of samples that will be generated from a given 
     * size buffer full of bytes.
     *
     * @param encodedByteCount number of bytes of encoded audio.
     * @return number of 16-bit samples that can be decoded from the buffer.
     */
    public int getSampleCount(int encodedByteCount);
}
