/*
 * Spreads records across a fixed number of page files by hashing their key, then reads one page
 * back into a map from key digest to record info. Callers open every page writer with
 * openOutputFile, append with put, and call closeOutputFile to write out each page's pending text
 * before any page is read. The text form is one 88-character line per record: record digest, key
 * digest, a 12-digit zero-padded offset, a 5-digit zero-padded length and a reserved field,
 * separated by '|'. readPage parses that text line by line and readPageRandomAccess in fixed
 * 88-byte slices, while readPageBinary parses a separate 45-byte binary layout.
 */
package com.lanmeren.dm.cdc;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Store Source Record data store
 * Group 4096 records together 
 *
 */
public class CDCHashMapStorage  {    
    public final static int MAX_PAGE_NUMBER = 256;
    public final static int DEFAULT_PAGE_NUMBER = 128;
    /**
     * Length of one text line from put(String, String, long, int), newline included: 32 + 1 + 32 +
     * 1 + 12 + 1 + 5 + 1 + 2 + 1 = 88, with 32-character digests as the readers slice them.
     */
    public final static int OUTPUT_RECORD_SIZE = 88;
    public final static int OUTPUT_RECORD_COUNT = 4096;
    /**
     * 4096 lines of 88 characters is 360448; a page buffer is written out when it reaches exactly
     * this length, and readPageRandomAccess reads up to this many bytes per pass.
     */
    public final static int OUTPUT_BUFFER_SIZE = OUTPUT_RECORD_SIZE*OUTPUT_RECORD_COUNT;

    /**
     * The constructors size every per-page array from this value, so hashing and all the loops
     * depend on it matching those array lengths.
     */
    public int number_of_page = DEFAULT_PAGE_NUMBER;

    // The names of the page data files where processed records are saved 
    private String[] fileName = null;
    // The output file buffered writer
    private PrintWriter[] outputFP = null;

    /**
     * Per-page text built up by put(String, String, long, int); the entries are created in
     * openOutputFile.
     */
    private StringBuffer[] outputBuffer = null;

    // ths data store path, the fileNames are based on this path
    private String storagePath = null;

    private CDCHashDigest digest = CDCHashDigest.getInstance();

    /**
     * Indexed by the digit count of the offset: entry L holds 12 - L zeros. For example, "12345"
     * has 5 digits and takes filler1[5] = "0000000", giving "000000012345". An offset with more
     * than 12 digits has no entry.
     */
    private String[] filler1 = {"000000000000","00000000000","0000000000","000000000","00000000",
                               "0000000","000000","00000","0000","000","00","0",""};
    /**
     * Indexed the same way to pad lengths to 5 characters. For example, "88" takes filler2[2] =
     * "000", giving "00088".
     */
    private String[] filler2 = {"00000","0000","000","00","0",""};

    public CDCHashMapStorage(String path) {
        this.storagePath = path;             

        this.fileName = new String[this.number_of_page];
        this.outputFP = new PrintWriter[this.number_of_page];
        this.outputBuffer = new StringBuffer[this.number_of_page];
        // File numbers start at 1, so page index 0 uses cdc_data_hash1.tmp.
        for (int i=1; i<=number_of_page; i++) {
            String fname = "cdc_data_hash" + i + ".tmp";
            this.fileName[i-1] = fname;
        }
    }    

    /**
     * pages must be positive: with zero, the modulo in put throws ArithmeticException.
     */
    public CDCHashMapStorage(String path, int pages) {
        this.storagePath = path;     
        this.number_of_page = pages;

        this.fileName = new String[this.number_of_page];
        this.outputFP = new PrintWriter[this.number_of_page];
        this.outputBuffer = new StringBuffer[this.number_of_page];
        for (int i=1; i<=number_of_page; i++) {
            String fname = "cdc_data_hash" + i + ".tmp";
            this.fileName[i-1] = fname;
        }
    }

    public int getNumberOfPage() {
        return this.number_of_page;
    }

    /**
     * Open a PrintWriter object for each page data file 
     */
    public void openOutputFile() throws DMTransformerException {
        try {
            for (int i=0; i<this.number_of_page; i++) {
                // FileWriter truncates any existing page file, so each open starts that page
                // empty.
                String fname = storagePath + File.separator + this.fileName[i];
                File targetFile = new File(fname);
                FileWriter fileWriter = new FileWriter(targetFile);
                this.outputFP[i] = new PrintWriter(fileWriter, false);
                this.outputBuffer[i] = new StringBuffer(OUTPUT_BUFFER_SIZE);
            }

        } catch (IOException e) {
            DMTransformerException ex = new DMTransformerException(e);
            throw ex;
        }
    }

    /**
     * Write out pending buffers and close all page PrintWriter objects
     */
    public void closeOutputFile() throws DMTransformerException {
        // Needs openOutputFile to have run first, because the writer and buffer arrays hold nulls
        // until then.
        for (int i=0; i<this.number_of_page; i++) {
            if (this.outputBuffer[i].length() > 0) {
                this.outputFP[i].print(this.outputBuffer[i].toString());
            }
            this.outputFP[i].flush();
            this.outputFP[i].close();
        }
    }

    /**
     * Write a records in the source dataset to the open output
     * file.
     */
    public void put(DMRecord record) throws DMTransformerException {
        // The remainder lies between -(n-1) and n-1, and abs maps it to a page from 0 to n-1. For
        // example, hash -7 with 128 pages gives page 7. The line goes straight to the writer,
        // bypassing the page buffer.
        int h = Math.abs(record.getKeyColumn().toString().hashCode()%number_of_page);
        this.outputFP[h].println(record.toString());
    }           

    /**
     * Write a record depend on by its key
     */
    public void put(String record, String key, long offset, int recordlen) throws DMTransformerException {
        //Use Java hashcode
        int h = Math.abs(key.hashCode()%number_of_page);

        // Uses the same bucketing on the raw key, but builds the line field by field in the page's
        // buffer. That buffer reaches the writer only when it fills or when closeOutputFile runs.
        this.outputBuffer[h].append(digest.getDigestHexString(record)); // get hex digest for the data record

        this.outputBuffer[h].append("|"); // separator char
        this.outputBuffer[h].append(digest.getDigestHexString(key)); // get hex digest for the data record key

        this.outputBuffer[h].append("|");
        String soffset = Long.toString(offset);
        // Left-pads the offset to 12 characters so every field sits at a fixed column.
        this.outputBuffer[h].append(this.filler1[soffset.length()]); 
        this.outputBuffer[h].append(soffset);

        this.outputBuffer[h].append("|");
        String slen = Integer.toString(recordlen);
        this.outputBuffer[h].append(this.filler2[slen.length()]);
        this.outputBuffer[h].append(slen);

        this.outputBuffer[h].append("|");
        // The trailing newline completes the 88-character line, which lets readPageRandomAccess
        // slice records at fixed offsets.
        this.outputBuffer[h].append("00\n"); // reserved field

        // The exact equality check relies on every line being 88 characters, so the buffer is
        // written out once it holds 4096 lines.
        if (this.outputBuffer[h].length() == OUTPUT_BUFFER_SIZE) {
            this.outputFP[h].print(this.outputBuffer[h].toString());
            this.outputBuffer[h].delete(0, OUTPUT_BUFFER_SIZE);
        }
    }             

    /**
     * Flushes only the writers. Text still held in outputBuffer stays there until its page fills
     * or closeOutputFile runs.
     */
    public void flush() {          
        for (int i=0; i<number_of_page; i++) {
            this.outputFP[i].flush();
        }
    }

    /**
     * Get name of one of the data files
     * @param index page index, 0 to number_of_page-1
     * @return name of the file
     */
    public String getFileName(int index) {
        return this.fileName[index];
    }

    /**
     * Load data file
     * @throws DMTransformerException 
     */
    public int readPage(int page, Map <String, CDCRecordInfo> map) throws DMTransformerException {
        // page is 0-based and picks the file named in the constructor.
        String fname = this.storagePath + File.separator + this.fileName[page];

        String line;
        int count = 0;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {          
            File f = new File(fname);
            fileReader = new FileReader(f);
            bufferedReader = new BufferedReader(fileReader, 1024*256);
            while (true){                
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }

                count++;
                // Fixed columns: 0-31 record digest, 33-64 key digest, 66-77 offset and 79-83
                // length. The '|' separators and the reserved field are skipped, and leading zeros
                // parse without trouble.
                String recordDigest = line.substring(0, 32);
                String keyDigest = line.substring(33, 65);

                Long offset = Long.valueOf(line.substring(66, 78));
                Integer length = Integer.valueOf(line.substring(79, 84));

                CDCRecordInfo recInfo = new CDCRecordInfo(recordDigest, offset, length);
                // Keyed by key digest, so a later line with the same key digest replaces the
                // earlier entry, although count still counts both.
                map.put(keyDigest, recInfo);
            }
        } catch (FileNotFoundException e1) {
            throw new DMTransformerException(e1);
        } catch (IOException e2) {
            throw new DMTransformerException(e2);      
        } finally {
            try { if (bufferedReader != null) bufferedReader.close();  } catch ( IOException e) {}
            try { if (fileReader != null) fileReader.close();  } catch ( IOException e) {}  
        }

        return count;
    }        

    /**
     * One buffer is shared by both readPageRandomAccess methods, so an instance must not run them
     * at the same time.
     */
    byte[] randomReadBuf = new byte[OUTPUT_BUFFER_SIZE];
    public int readPageRandomAccess(int page, Map <String, CDCRecordInfo> map) throws DMTransformerException {
        String fname = this.storagePath + File.separator + this.fileName[page];

        int count = 0, readlen;      
        RandomAccessFile keyRecordDigestFile = null;
        try { 
            keyRecordDigestFile = new RandomAccessFile(fname, "r");
            while (true){
                // Only whole 88-byte records within readlen are parsed, so leftover bytes from an
                // earlier, longer read are never used.
                readlen = keyRecordDigestFile.read(randomReadBuf);
                if (readlen == -1) {
                    break;
                }

                // Decodes the whole buffer with the platform default charset; the offsets below
                // assume one character per byte.
                String sbuf = new String(randomReadBuf);
                int readcount = readlen / OUTPUT_RECORD_SIZE;
                for (int i=0, p=0; i<readcount; i++, p=p+OUTPUT_RECORD_SIZE) {
                    String recordDigest = sbuf.substring(p, p+32);
                    String keyDigest = sbuf.substring(p+33, p+65);
                    Long offset = new Long(sbuf.substring(p+66, p+78));
                    Integer length = new Integer(sbuf.substring(p+79, p+84));
                    CDCRecordInfo recInfo = new CDCRecordInfo(recordDigest, offset, length);
                    map.put(keyDigest, recInfo);
                }
                count = count + readcount;
            }
        } catch (FileNotFoundException e1) {
            throw new DMTransformerException(e1);
        } catch (IOException e2) {
            throw new DMTransformerException(e2);      
        } catch (Exception e2) {
            // Also wraps parsing and slicing failures, such as a malformed number field or a short
            // record.
            throw new DMTransformerException(e2);      
        } finally {
            try { if (keyRecordDigestFile != null) keyRecordDigestFile.close();  } catch ( IOException e) {}            
        }      

        return count;
    }        

    public Map <String, CDCRecordInfo> readPageRandomAccess(int page) throws DMTransformerException {
        // Same parsing as the overload above, but the entries go into a new map presized for
        // 100000 entries, and that map is returned.
        Map <String, CDCRecordInfo> map = new HashMap <String, CDCRecordInfo> (100000);

        String fname = this.storagePath + File.separator + this.fileName[page];

        int count = 0, readlen;      
        RandomAccessFile keyRecordDigestFile = null;
        try { 
            keyRecordDigestFile = new RandomAccessFile(fname, "r");
            while (true){
                readlen = keyRecordDigestFile.read(randomReadBuf);
                if (readlen == -1) {
                    break;
                }

                String sbuf = new String(randomReadBuf);
                int readcount = readlen / OUTPUT_RECORD_SIZE;
                for (int i=0, p=0; i<readcount; i++, p=p+OUTPUT_RECORD_SIZE) {
                    String recordDigest = sbuf.substring(p, p+32);
                    String keyDigest = sbuf.substring(p+33, p+65);
                    Long offset = new Long(sbuf.substring(p+66, p+78));
                    Integer length = new Integer(sbuf.substring(p+79, p+84));
                    CDCRecordInfo recInfo = new CDCRecordInfo(recordDigest, offset, length);
                    map.put(keyDigest, recInfo);
                }
                count = count + readcount;
            }
        } catch (FileNotFoundException e1) {
            throw new DMTransformerException(e1);
        } catch (IOException e2) {
            throw new DMTransformerException(e2);      
        } catch (Exception e2) {
            throw new DMTransformerException(e2);      
        } finally {
            try { if (keyRecordDigestFile != null) keyRecordDigestFile.close();  } catch ( IOException e) {}            
        }              
        return map;
    }            

    public Map <String, CDCRecordInfo> readPageBinary(int page) throws DMTransformerException {
        Map <String, CDCRecordInfo> map = new HashMap <String, CDCRecordInfo> (100000);

        String fname = this.storagePath + File.separator + this.fileName[page];

        // Layout: 16-byte record digest, 16-byte key digest, 8-byte offset, 4-byte length and 1
        // file-id byte, which is 45 bytes in all.
        int RECORD_SIZE = 45;   // 16, 16, 8, 4, 1

        // Reads up to 4096 binary records per pass.
        byte[] buf = new byte[RECORD_SIZE*4096];
        byte[] recordDigest = new byte[16], keyDigest = new byte[16];
        long offset = 0;
        int reclength = 0;
        byte fileid = 0;
        int[] bytevalue = new int[8];

        int count = 0, readlen;      
        RandomAccessFile keyRecordDigestFile = null;
        try { 
            keyRecordDigestFile = new RandomAccessFile(fname, "r");
            while (true){
                readlen = keyRecordDigestFile.read(buf);
                if (readlen == -1) {
                    break;
                }

                int readcount = readlen / RECORD_SIZE;
                for (int i=0, p=0; i<readcount; i++, p=p+RECORD_SIZE) {
                    System.arraycopy(buf, p,    recordDigest,0,16);
                    System.arraycopy(buf, p+16, keyDigest, 0, 16);
                    
                    bytevalue[0] = (buf[p+32] & 0xFF);
                    bytevalue[1] = (buf[p+33] & 0xFF);                                    
                    bytevalue[2] = (buf[p+34] & 0xFF);
                    bytevalue[3] = (buf[p+35] & 0xFF);
                    bytevalue[4] = (buf[p+36] & 0xFF);
                    bytevalue[5] = (buf[p+37] & 0xFF);
                    bytevalue[6] = (buf[p+38] & 0xFF);
                    bytevalue[7] = (buf[p+39] & 0xFF);

                    // little-endian 8-byte offset, 4-byte record length
                    offset = ((long)(buf[p+39] & 0xFF) << 56) | ((long)(buf[p+38] & 0xFF) << 48) 
                            | ((long)(buf[p+37] & 0xFF) << 40) | ((long)(buf[p+36] & 0xFF) << 32)
                            | ((long)(buf[p+35] & 0xFF) << 24) | ((long)(buf[p+34] & 0xFF) << 16)
                            | ((long)(buf[p+33] & 0xFF) << 8)  | (long)(buf[p+32] & 0xFF);
                    // Length uses the same little-endian order. For example, bytes 10 27 00 00 at
                    // p+40..p+43 give 0x2710 = 10000, and 8 offset bytes 01 00 ... 00 give 1.
                    reclength = ((buf[p+43] & 0xFF) << 24) | ((buf[p+42] & 0xFF) << 16) 
                                | ((buf[p+41] & 0xFF) << 8) | (buf[p+40] & 0xFF);

                    fileid = buf[p+44];

                    // The raw digest bytes become hex strings, so the map has the same String key
                    // and digest types as the text readers produce.
                    CDCRecordInfo recInfo = new CDCRecordInfo(CDCDigest.getHexString(recordDigest), offset, reclength);
                    map.put(CDCDigest.getHexString(keyDigest), recInfo);
                }
                count = count + readcount;
            }
        } catch (FileNotFoundException e1) {
            throw new DMTransformerException(e1);
        } catch (IOException e2) {
            throw new DMTransformerException(e2);      
        } catch (Exception e2) {
            throw new DMTransformerException(e2);      
        } finally {
            try { if (keyRecordDigestFile != null) keyRecordDigestFile.close();  } catch ( IOException e) {}            
        }              
        return map;
    }  
}
