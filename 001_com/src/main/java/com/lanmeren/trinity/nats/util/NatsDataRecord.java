/*
 * Frames one string or a list of strings as a record: a 0xFF check byte, each string in DataCore's
 * prefix-plus-UTF-8 form one after another, then a closing 0xFF. Writers size the buffer exactly
 * through countTotalBytes before filling it. Readers check both ends, then walk the body element
 * by element, using DataCore to read each prefix.
 */
package com.lanmeren.trinity.nats.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NatsDataRecord {

    /**
     * 0xFF never occurs in UTF-8 text but can occur as a multi-byte prefix byte, so only the two
     * end positions are tested.
     */
    public static final byte CHECK_BYTE = (byte)0xFF; // 11111111

    public static boolean isDataRecordFormat(byte[] ba) {
        // Needs at least one byte between the two check bytes; arrays shorter than three are
        // rejected before any indexing.
        if (ba.length < 3) return false;
        if (ba[0] == CHECK_BYTE && ba[ba.length-1] == CHECK_BYTE) {
            return true;
        } else {
            return false;
        }
    }

    public DataCore datacore;

    public NatsDataRecord()
    {
        datacore = new DataCore();
    }
    
    public byte[] listToBytes(List<String> list) throws Exception {
        // With the exact size, the buffer is full after the puts, so array() is the whole record.
        // For ["ab", null] the size is 3 + 1 + 2 = 6: FF 02 61 62 7F FF.
        int sumBytes = this.countTotalBytes(list) + 2; //there are 2 CHECK_BYTE for checking, one at header one at tail
        ByteBuffer bb = ByteBuffer.allocate(sumBytes);
        bb.put(CHECK_BYTE);
        for (String s : list) {
            byte[] ba = datacore.stringToBytes(s);
            bb.put(ba);
        }
        bb.put(CHECK_BYTE);
        return bb.array();
    }

    public byte[] stringToBytes(String s) throws Exception {
        int sumBytes = this.countTotalBytes(s) + 2; //there are 2 CHECK_BYTE for checking, one at header one at tail
        ByteBuffer bb = ByteBuffer.allocate(sumBytes);
        bb.put(CHECK_BYTE);
        byte[] ba = datacore.stringToBytes(s);
        bb.put(ba);
        bb.put(CHECK_BYTE);
        return bb.array();
    }

    public List<String> bytesToList(byte[] ba) throws Exception {
        if (ba[0] != CHECK_BYTE) throw new Exception("First CHECK_BYTE error!");
        if (ba[ba.length-1] != CHECK_BYTE) throw new Exception("Last CHECK_BYTE error!");
        List<String> list = new ArrayList<String>();
        // pos starts after the header check byte and stops at the tail one. For FF 02 61 62 7F FF,
        // pos 1 reads "ab" and moves to 4; pos 4 reads NULL and moves to 5, which is end.
        int pos = 1;
        int end = ba.length-1;
        while (pos < end) {
            if (datacore.isNull(ba[pos])) {
                list.add(null);
                pos=pos+1;
            } else {
                int lenbytes = datacore.countLenBytes(ba, pos);
                int blen = datacore.bytesToLength(ba, pos, lenbytes);
                pos = pos + lenbytes;
                String text = datacore.bytesToString(ba, pos, blen);
                list.add(text);
                pos = pos + blen;
            }
        }
        return list;
    }
    
    public String bytesToString(byte[] ba) throws Exception {
        if (ba[0] != CHECK_BYTE) throw new Exception("First CHECK_BYTE error!");
        if (ba[ba.length-1] != CHECK_BYTE) throw new Exception("Last CHECK_BYTE error!");
        int pos = 1;
        // Decodes only the first element after the header; any further bytes before the tail are
        // ignored.
        if (datacore.isNull(ba[pos])) {
            return null;
        } else {
            int lenbytes = datacore.countLenBytes(ba, pos);
            int blen = datacore.bytesToLength(ba, pos, lenbytes);
            pos = pos + lenbytes;
            String text = datacore.bytesToString(ba, pos, blen);
            return text;
        }
    }

    /**
     * Excludes the two check bytes, which the callers add.
     */
    public int countTotalBytes(List<String> list) {
        int sum = 0;
        for (String s : list) {
            sum = sum + datacore.countTotalBytes(s);
        }
        return sum;
    }

    public int countTotalBytes(String s) {
        int sum = datacore.countTotalBytes(s);
        return sum;
    }

}
