/*
 * Encodes lengths as one to four bytes and decodes them back: the top two bits of the first byte
 * hold the byte count minus one, and the remaining 6, 14, 22 or 30 bits hold the value, most
 * significant byte first. A reader calls getByteCount on the first byte to learn how many more
 * bytes to fetch, then passes them to byteToInt; intToByte is the inverse. A lone 0x3f is a null
 * marker that decodes to 0, and 0x00 is an end marker. main prints sample encodings, then checks
 * the round trip over the whole four-byte range.
 */
package com.lanmeren.trinity.lib.dq;

public class ByteLenConverter {
    public static final byte END_BYTE = (byte)0x00;        ///< end of the data set
    /**
     * intToByte keeps 63 out of the one-byte form, so this single byte can mark a null value.
     */
    public static final byte NULL_BYTE = (byte)0x3f;

    public static void main(String[] args) {

        ByteLenConverter bc = new ByteLenConverter();


        System.out.println("byte count[0x00] = " + bc.getByteCount((byte)0x00) + ", len=" + bc.byteToInt(new byte[]{0x00}) + ", is End : " + bc.isEnd((byte)0x00));
        System.out.println("byte count[0x3e] = " + bc.getByteCount((byte)0x3e) + ", len=" + bc.byteToInt(new byte[]{0x3e}));
        System.out.println("byte count[0x3f] = " + bc.getByteCount((byte)0x3f) + ", len=" + bc.byteToInt(new byte[]{0x3f}));
        System.out.println("byte count[0x40] = " + bc.getByteCount((byte)0x40) + ", len=" + bc.byteToInt(new byte[]{0x40,0x3f}));
        System.out.println("byte count[0x40] = " + bc.getByteCount((byte)0x40) + ", len=" + bc.byteToInt(new byte[]{0x40,0x40}));
        System.out.println("byte count[0xff] = " + bc.getByteCount((byte)0xff) + ", len=" + bc.byteToInt(new byte[]{(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff}));


        byte[] b;
        b = bc.intToByte(0x3e);
        System.out.println("[62] hex=" + bc.dumpInHex(b));
        b = bc.intToByte(0x3f);
        System.out.println("[63] hex=" + bc.dumpInHex(b));
        b = bc.intToByte(0x40);
        System.out.println("[64] hex=" + bc.dumpInHex(b));
        b = bc.intToByte(16383);
        System.out.println("[16383] hex=" + bc.dumpInHex(b));
        b = bc.intToByte(16384);
        System.out.println("[16384] hex=" + bc.dumpInHex(b));
        b = bc.intToByte(4194303);
        System.out.println("[4194303] hex=" + bc.dumpInHex(b));
        b = bc.intToByte(1073741823);
        System.out.println("[1073741823] hex=" + bc.dumpInHex(b));


        // Encodes and decodes every value from 0 up to 1073741822 and prints any result that
        // differs from the input.
        for(int i=0;i<1073741823;i++) {

            byte[] bb = bc.intToByte(i);

            int y = bc.byteToInt(bb);
            if(y != i) {
                System.out.println(y);
            }
        }
    }

    public ByteLenConverter() {
    }

    public boolean isEnd(byte b) {
        return b == ByteLenConverter.END_BYTE;
    }
    public boolean isNull(byte b) {
        return b == ByteLenConverter.NULL_BYTE;
    }
    /**
     * The count comes only from the top two bits, so any first byte gives 1 to 4; for example,
     * 0x81 gives (0x81 & 0xC0) >>> 6 = 2, which means 3 bytes.
     */
    public int getByteCount(byte b) {

        // NULL VALUE 일 경우에도 Count 는 반환 해야 한다
        // 하지만 Length 는 0을 넣어 준다

        // 상위 2 bit 만 추출한다
        int n = (b & 0xC0) >>> 6;
        return n+1;
    }
    public byte[] intToByte(int length) {

        // The bound is 63, not 64, so 63 goes to the two-byte form 0x40 0x3f and is never mistaken
        // for NULL_BYTE.
        if(length < 63) {
            byte[] b = new byte[1];
            b[0] = (byte)length;
            return b;
        }
        // Two bytes carry 14 value bits; for example, 16383 = 0x3fff encodes as 0x40|0x3f = 0x7f
        // followed by 0xff.
        if(length < 16384) {
            byte[] b = new byte[2];
            b[0] = (byte)(0x40 | ((length & 0x0000ff00) >>> 8));
            b[1] = (byte)(length & 0x000000ff);
            return b;
        }
        // Each wider form adds 8 value bits: three bytes with prefix 0x80 reach 4194303, and four
        // bytes with prefix 0xc0 reach 1073741823.
        if(length < 4194304) {
            byte[] b = new byte[3];
            b[0] = (byte)(0x80 | ((length & 0x00ff0000) >>> 16));
            b[1] = (byte)((length & 0x0000ff00) >>> 8);
            b[2] = (byte)(length & 0x000000ff);
            return b;
        }
        if(length < 1073741824) {
            byte[] b = new byte[4];
            b[0] = (byte)(0xc0 | ((length & 0xff000000) >>> 24));
            b[1] = (byte)((length & 0x00ff0000) >>> 16);
            b[2] = (byte)((length & 0x0000ff00) >>> 8);
            b[3] = (byte)(length & 0x000000ff);
            return b;
        }
        // Values of 2^30 or more do not fit in 30 value bits, so no encoding is returned.
        return null;
    }
    public int byteToInt(byte... b) {
        return byteToInt(b.length, b);
    }

    /**
     * size, not b.length, selects the form, so a caller may pass a larger buffer and the unused
     * tail is ignored; sizes other than 1 to 4 yield 0. Masking with 0x3f strips the count bits,
     * and masking with 0xff undoes sign extension; for example, 0x7f 0xff decodes to (0x3f << 8) +
     * 0xff = 16383.
     */
    public int byteToInt(int size, byte... b) {
        int len = 0;

        if(size == 1) {                                                 // 1 Byte
            if(b[0] == NULL_BYTE) return 0;
            len = (b[0] & 0x3f);
        }
        else if(size == 2) {
            len = ((b[0] & 0x3f) << 8) + (b[1] & 0xff);
        }
        else if(size == 3) {
            len = ((b[0] & 0x3f) << 16) + ((b[1] & 0xff) << 8) + (b[2] & 0xff);
        }
        else if(size == 4) {
            len = ((b[0] & 0x3f) << 24) + ((b[1] & 0xff) << 16) + ((b[2] & 0xff) << 8) + (b[3] & 0xff);
        }

        return len;
    }

    /**
     * Writes two lower-case hex digits per byte with no separator, so 0x7f 0xff becomes 7fff.
     */
    public String dumpInHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for(int n=0; n<b.length;n++) {
            sb.append(String.format("%02x", b[n]));
        }
        return sb.toString();
    }
}
