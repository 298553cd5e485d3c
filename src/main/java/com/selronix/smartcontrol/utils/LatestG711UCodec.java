/*
 * Converts between 16-bit PCM samples and one-byte codes using two lookup tables built once in the
 * static block, one code per sample, both ways. encode indexes the 8192-entry table with bits of
 * each sample, and decode indexes the 256-entry table with each byte.
 */
package com.selronix.smartcontrol.utils;

public class LatestG711UCodec implements Encoder, Decoder
{
	/*constants*/
	private static byte[] table13to8 = new byte[8192];
    private static short[] table8to16 = new short[256];

    static
    {
	    //init 16bit->8bit table
	    int i, seg, end, value, hibits;
	    int high, low;

	    high=0;
	    for (seg=1;seg<=128;seg *= 2)
	    {
	        hibits = high ^ 0x7F;
	        i = (seg<<4) - 16;
	        for (low=0; low<16; low++)
	        {
	            value = low ^ hibits;
	            // each code covers seg consecutive input steps
	            for (end = i + seg; i < end; i++)
	            {
	                table13to8[i] = (byte)value;
	                // Each code in the lower half is mirrored into the upper half with its top bit
	                // set, so negative inputs get codes 0x80 and above.
	                table13to8[8191-i] = (byte)(0x80 + value);
	            }
	        }
	        
	        high += 16;
	    }

	    //init 8ulaw->16bit table
	    for (value = 0, seg = 0; seg <= 7; seg++)
	    {
	        for (i=0; i<16; i++, value++)
	        {
	            hibits = value ^ 0x7F;
	            end = (i + 16) << seg ; // 2^seg
	            end -= 16; // normalize dynamic range to 0
	            end <<= (3); // dynamic range 13 bits
	            
	            table8to16[hibits] = (short)end;
	            table8to16[hibits + 0x80] = (short)-end;
	        }
	    }
    }
    
    @Override
	public int decode(short[] samples, byte[] encoded, int sampCount, int encodedOffset )
	{
		for (int i = 0; i < sampCount; i++ )
		{
			// The mask turns the signed byte into an index from 0 to 255, e.g. byte -1 reads entry
			// 255.
			samples[i] = table8to16[encoded[encodedOffset++] & 0xFF ];
		}	
		return sampCount;
	}

	@Override
	public int encode(short[] samples, int sampCount, byte[] encoded, int encodedOffset)
	{
		for (int i = 0; i < sampCount; i++ )
		{
			// The shift drops four bits and the mask keeps 13, so negative samples index the upper
			// half, e.g. -1 gives -1 and then 8191.
			encoded[encodedOffset++] = table13to8[(samples[i]>>4) & 0x1fff];
		}	
		return sampCount;
	}	
	
    @Override
	public int getSampleCount(int byteCount)
	{
		// One byte is one sample, so the sample count equals the byte count.
		return byteCount;
	}
}
