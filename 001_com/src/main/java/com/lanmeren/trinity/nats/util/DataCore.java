/*
 * Converts strings to and from bytes as a variable-length length prefix followed by the UTF-8
 * bytes, with the single byte 127 standing for a null string. Each prefix byte except the last has
 * its high bit set and carries 7 bits of the length, most significant first. A reader finds the
 * end of the prefix at the first byte whose high bit is clear. stringToBytes and lengthToBytes
 * write this form, countTotalBytes predicts its size, and countLenBytes with bytesToLength read
 * the prefix back before the text is decoded.
 */
package com.lanmeren.trinity.nats.util;

import java.nio.charset.StandardCharsets;

public class DataCore {

    /**
     * Since 127 has its high bit clear, it looks like a one-byte length, so readers must test
     * isNull before decoding a prefix.
     */
    public static final byte NULL = 127; //MBLEN=0, LENGTH=127
    public static final byte MBMASK = (byte)128;
    public static final byte LENMASK = (byte)127;
    
    /**
     * Returned as is for every null string, so all callers get this one array.
     */
    public static byte[] NULL_BYTES = new byte[] {NULL};

    //兼容NULL
    public byte[] stringToBytes(String text) throws Exception {
        // For example, "ab" gives {2, 'a', 'b'}, and a 200-byte text gives the prefix 0x81, 0x48
        // followed by the text.
        if (text == null) return NULL_BYTES;
        byte[] data;
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // a single length byte of 127 would be read as NULL
        if (b.length < 127) {
            data = new byte[1+b.length];
            data[0] = (byte)b.length;
            System.arraycopy(b, 0, data, 1, b.length);
        } else {
            // Only texts of 127 or more bytes reach here, so lengthToBytes takes one of its
            // multi-byte branches, and it throws for 268435456 bytes or more.
            byte[] lenb = this.lengthToBytes(b.length);
            data = new byte[lenb.length + b.length];
            System.arraycopy(lenb, 0, data, 0, lenb.length);
            System.arraycopy(b, 0, data, lenb.length, b.length);
        }
        return data;
    }

    //兼容NULL
    public String bytesToString(byte[] bytes) throws Exception {
        // bytes must begin with the prefix: countLenBytes gives the number of prefix bytes, which
        // is also the offset of the text, and bytesToLength decodes them from index 0.
        if (isNull(bytes[0])) return null;
        int offset = countLenBytes(bytes);
        int blen = bytesToLength(bytes, offset);
        return new String(bytes, offset, blen, StandardCharsets.UTF_8);
    }

    //兼容NULL
    public String bytesToString(byte[] bytes, int start, int blen) throws Exception {
        // start must already point past the prefix at the text itself, with blen its UTF-8 byte
        // count, as bytesToList supplies them.
        if (isNull(bytes[start])) return null;
        return new String(bytes, start, blen, StandardCharsets.UTF_8);
    }

    /**
     * Splits len into 7-bit groups, most significant first, and sets the high bit on all but the
     * last. For len 20000, 20000>>14 is 1, giving 0x81; 20000>>7 is 156, giving 0x9C; 20000&127 is
     * 32. Decoding gives 16384 + 28*128 + 32 = 20000.
     */
    private byte[] lengthToBytes(int len) throws Exception {

        //1个字节可用7位表示最大127
        //2个字节可用14位表示最大16383
        //3个字节可用21位表示最大2097151
        //4个字节可用28位表示最大268435455

        if (len < 126) {
            byte[] b = new byte[1];
            b[0] = (byte)len;
            return b;
        } else if (len < 16384) {
            byte[] b = new byte[2];
            int b1 = len >> 7 | (128);
            b[0] = (byte)b1;
            int b2 = len & LENMASK; //127=01111111
            b[1] = (byte)b2;
            return b;
        } else if (len < 2097152) {
            byte[] b = new byte[3];
            int b1 = len >> 14 | (128);
            b[0] = (byte)b1;
            // The byte cast drops everything above bit 7, so only the middle 7 bits of len
            // survive, with the high bit forced on.
            int b2 = len >> 7 | (128);
            b[1] = (byte)b2;
            int b3 = len & LENMASK;
            b[2] = (byte)b3;
            return b;
        } else if (len < 268435456) {
            byte[] b = new byte[4];
            int b1 = len >> 21 | (128);
            b[0] = (byte)b1;
            int b2 = len >> 14 | (128);
            b[1] = (byte)b2;
            int b3 = len >> 7 | (128);
            b[2] = (byte)b3;
            int b4 = len & LENMASK;
            b[3] = (byte)b4;
            return b;
        } else {
            String msg = "Length too long";
            throw new Exception(msg);
        }
    }

    public boolean isNull(byte b) {
        return (b == NULL);
    }

    /**
     * Gives the prefix size stringToBytes writes for a UTF-8 byte count, using the same below-127
     * cut-off for one byte, so countTotalBytes matches the encoded size.
     */
    private int countLenBytes(int len) {
        if (len < 127) {  //[0-126]
            return 1;
        } else if (len < 16384) {
            return 2;
        } else if (len < 2097152) {
            return 3;
        } else if (len < 268435456) {
            return 4;
        } else {
            return 4; //just return 4 bytes
        }
    }

    /**
     * NatsDataRecord relies on this being exact to allocate its buffer; a null string costs the
     * one NULL byte.
     */
    public int countTotalBytes(String s) {
        int sum = 0;
        if (s == null) {
            sum = 1; //NULL
            return sum;
        }
        int bytelen = s.getBytes(StandardCharsets.UTF_8).length;
        sum = sum + countLenBytes(bytelen);
        sum = sum + bytelen;
        return sum;
    }

	/**
	 * b[n] is sign-extended to int, so masking with ~127 leaves -128 for a byte with the high bit
	 * set, which equals MBMASK, and 0 otherwise. These two cases cover every byte value.
	 */
	private int countLenBytes(byte[] b) {
        if (b[0] == NULL) { //NULL
            return 1;
        }

        // count bytes with the MB bit set, plus the final byte without it
        int n = 0;
        while (n < b.length) {
            if ((b[n] & ~LENMASK) == MBMASK) {
                n++;
            } else if ((b[n] & ~LENMASK) == 0) {
                break;
            }
        }
		return (n+1);
	}

    /**
     * Does the same count as above, starting at offset, so bytesToList can measure each element's
     * prefix inside the whole record.
     */
    public int countLenBytes(byte[] b, int offset) {
        if (b[offset] == NULL) { //NULL
            return 1;
        }

        int n = 0;
        while (n < b.length) {
            if ((b[offset+n] & ~LENMASK) == MBMASK) {
                n++;
            } else if ((b[offset+n] & ~LENMASK) == 0) {
                break;
            }
        }
		return (n+1);
    }

    /**
     * Rebuilds the length from bc prefix bytes at the start of b. It drops each continuation
     * byte's high bit and shifts it 7 bits per later position, then adds the last byte as is,
     * since its high bit is clear. For {0x81, 0x48} this gives (1<<7) + 72 = 200.
     */
    public int bytesToLength(byte[] b, int bc) throws Exception {
        int len = 0;
        switch (bc) {
            case 1: len = b[0]; break; // 76543210
            case 2: len = ((b[0] & LENMASK) << 7) + b[1]; break;
            case 3: len = (((b[0] & LENMASK) << 7) << 7) + ((b[1] & LENMASK) << 7) + b[2]; break;
            case 4: len = ((((b[0] & LENMASK) << 7) << 7) << 7) + ((((b[1] & LENMASK) << 7) << 7)) + ((b[2] & LENMASK) << 7) + b[3]; break;
            default: throw new Exception("Illegal length byte number: " + bc);
        }
 		return len;
    }

    /**
     * Decodes the same way as above, reading the bc prefix bytes from offset onward.
     */
    public int bytesToLength(byte[] b, int offset, int bc) throws Exception {
        int len = 0;
        switch (bc) {
            case 1: len = b[offset]; break; // 76543210
            case 2: len = ((b[offset] & LENMASK) << 7) + b[offset+1]; break;
            case 3: len = (((b[offset] & LENMASK) << 7) << 7) + ((b[offset+1] & LENMASK) << 7) + b[offset+2]; break;
            case 4: len = ((((b[offset] & LENMASK) << 7) << 7) << 7) + ((((b[offset+1] & LENMASK) << 7) << 7)) + ((b[offset+2] & LENMASK) << 7) + b[offset+3]; break;
            default: throw new Exception("Illegal length byte number: " + bc);
        }
 		return len;
    }
    
}
