package com.zenvonor.util;

/**
 * Utility class to encode and decode string informaton to base64
 * 
 */
public class Base64 
{
	/**
     * Decode a given base64 string.
     *
     * @param src base64 string to decode
     * @return String containing the decoded characters
     */
    public static String decode(String src) 
    {
        // Each char is cast to a byte, and decoded bytes are appended as chars, so the result
        // holds only characters below 128. Any decoded byte that is zero or has its high bit set
        // is dropped, because it is negative as a Java byte.
        StringBuffer result = new StringBuffer();
        
        // pad the length of the given string up to a multiple of 3
        int cnt = ((src.length() % 3) == 0) ? src.length() : src.length() + (3 - (src.length() % 3));
        
        byte[] buf = new byte[4];
        int idx = 0;
        for (int i = 0; i < cnt; i++) 
        {
            // Positions beyond the input are filled with 0. Zero is not a valid symbol and not
            // whitespace, so padding positions count as groups of value zero. Other unknown
            // characters also count, and keep the value left in buf.
            byte b = (i < src.length()) ? (byte) src.charAt(i) : 0;
            boolean skipped = false;
            // 'a' is 97 and 97 - 71 = 26, so 'G' maps lower case onto 26 to 51. '0' is 48 and 48 +
            // 4 = 52, so digits map onto 52 to 61.
            if (b >= 'A' && b <= 'Z') buf[idx] = (byte) (b - 'A');
            else 
            	if (b >= 'a' && b <= 'z') buf[idx] = (byte) (b - 'G');
            	else 
            		if (b >= '0' && b <= '9') buf[idx] = (byte) (b + 4);
            		else 
            			if (b == '+') buf[idx] = 62; 
            			else 
            				if (b == '/') buf[idx] = 63;
            				else 
            					if (b == '=') buf[idx] = 0; 
            					else 
            						skipped = b == '\n' || b == '\r' || b == ' ' || b == '\t';

            if (!skipped) 
            {
                idx++;
                if (idx == 4) 
                {
                    // Four 6-bit values are packed into 24 bits, and the three bytes are read from
                    // the top. For example, "TWFu" gives 19, 22, 5, 46, which is 0x4D616E, or
                    // "Man".
                    int packed = (((buf[0] << 6) + buf[1]) << 6) + buf[2];
                    packed = (packed << 6) + buf[3];
                    
                    for (int shift = 16; shift >= 0; shift -= 8) 
                    {
                        byte codedByte = (byte) (packed >> shift);
                        if (codedByte > 0) result.append((char) codedByte);
                    }
                    idx = 0;
                    buf[0] = buf[1] = buf[2] = buf[3] = 0;
                }
            }
        }
        
        return result.toString();
    }

    /**
     * Encode a given string of bytes into a base64 string. Note that this function
     * will return null if the input string is longer than 76 characters.
     *
     * @param src String containing bytes to encode into base64
     * @return String containing base64 string
     */
    public static String encode(String src) 
    {
        // make certain there is not too much data in the buffer to encode
        if (src.length() > 76) return null;
        
        // Empty input encodes to an empty string. The length limit is checked on characters,
        // before any encoding.
        if (src.length() == 0) return "";

        byte[] buf = new byte[3];
        boolean done = false;
        int cnt = 0;
        int idx = 0;
        
        StringBuffer result = new StringBuffer();
        while (!done) 
        {
            if (idx == src.length() - 1) done = true;
            
            buf[cnt++] = (byte) src.charAt(idx++);
            if (cnt == 3 || done) 
            {
                // Bytes are sign-extended when they are shifted, so chars of 128 or above corrupt
                // the higher bits. Only 7-bit input encodes correctly.
                int packed = (buf[0] << 16) + (buf[1] << 8) + buf[2];
                // The number of 6-bit symbols written is cnt + 1. For example, with cnt = 1, max
                // is 12, so shifts 18 and 12 give two symbols, followed by "==".
                int max = 18 - (cnt * 6);
                for (int shift = 18; shift >= max; shift -= 6) 
                {
                    byte codedByte = (byte) ((packed >>> shift) & 0x3f);
                    if (codedByte >= 0 && codedByte < 26) 
                    {
                        result.append((char) ('A' + codedByte));
                    }
                    if (codedByte >= 26 && codedByte < 52) 
                    {
                        result.append((char) ('a' + (codedByte - 26)));
                    }
                    if (codedByte >= 52 && codedByte < 62) 
                    {
                        result.append((char) ('0' + (codedByte - 52)));
                    }
                    if (codedByte == 62) 
                    {
                        result.append('+');
                    }
                    if (codedByte == 63) 
                    {
                        result.append('/');
                    }
                    
                    // A newline is inserted each time the output length reaches a multiple of 76
                    // characters.
                    if ((result.length() % 76) == 0) 
                    {
                        result.append('\n');
                    }
                }
                
                if (done) 
                {
                    if (cnt == 1) result.append("==");
                    if (cnt == 2) result.append('=');
                }
                
                cnt = 0;
                buf[0] = buf[1] = buf[2] = 0;
            }            
        }
        
	    return result.toString();
    }	
}
