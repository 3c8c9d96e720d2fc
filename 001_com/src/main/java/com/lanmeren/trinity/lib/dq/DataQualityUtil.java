/*
 * Parses a binary data-quality result stream into a list of records, each an ordered map from
 * column name to the column's value and a correctness flag. readDataQualityErrorData reads the
 * header through readColumnName and then the rows through readColumnData, so both must run in that
 * order on the same stream. Every length in the stream uses the ByteLenConverter encoding and is
 * read by getDataSize. readByte turns an early end of stream into an EOFException.
 */
package com.lanmeren.trinity.lib.dq;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DataQualityUtil {

    /**
     * A decoder that keeps no state between calls, used by getDataSize for every length prefix.
     */
    private ByteLenConverter byteLenConverter = new ByteLenConverter(); 
    public List<Map<String, Map<String, Object>>> readDataQualityErrorData(InputStream inputStream) throws IOException {
        String[] columnNames = readColumnName(inputStream);
        return readColumnData(inputStream, columnNames.length).stream()
                .map(record -> {
                    Map<String, Map<String, Object>> m = new LinkedHashMap<>();
                    for(int i = 0; i<columnNames.length; i++) {
                        Map<String, Object> r = new LinkedHashMap<>();
                        r.put("value", record[i]);
                        // Flags are stored after the values, so column i's flag is at i +
                        // columnNames.length; only T or t counts as correct, and any other flag
                        // gives false.
                        r.put("correct", "T".equalsIgnoreCase(record[i + columnNames.length]) ? true : false);
                        m.put(columnNames[i], r);
                    }
                    return m;
                })
                .collect(Collectors.toList());
    }

    /**
     * Each column in the stream is a one-byte flag followed either by the null byte 0x3f or by a
     * length prefix and that many UTF-8 bytes. A 0x00 where a flag is expected ends the data.
     */
    private List<String[]> readColumnData(InputStream inputStream, int columnSize) throws IOException {
        byte b1 = -1;
        int ret = 0;
        int columnCount = 0;
        int endSize = 0;
        Integer dataSize = null;
        byte[] dataBuffer = new byte[1024];
        String[] record = null;
        List<String[]> records = new ArrayList<>();
        Integer tmp;
        int offset;

        while (true) {
            if (columnCount == 0) {
                // Record layout for columnSize 3: values at indexes 0 to 2, flags at 3 to 5.
                record = new String[columnSize * 2];
            }

            b1 = this.readByte(inputStream);
            // A terminator reached in the middle of a record ends the loop before that partial
            // record is added.
            if (b1 == 0) {
                break;
            }

            record[columnCount + columnSize] = new String(new byte[]{b1}, StandardCharsets.UTF_8);
            b1 = this.readByte(inputStream);
            // Null values are stored as empty strings, so getDataSize below is never given the
            // null marker.
            if (b1 == 63) { //  = is NULL
                record[columnCount] = "";
            } else {
                dataSize = this.getDataSize(b1, inputStream);
                // The buffer is reused across columns and doubled from its current size until the
                // data fits; for example, 3000 bytes grows it from 1024 to 4096.
                if (dataSize > dataBuffer.length) {
                    endSize = dataBuffer.length;
                    while (dataSize > endSize) {
                        endSize = endSize * 2;
                    }
                    dataBuffer = new byte[endSize];
                }

                tmp = dataSize;
                offset = 0;
                // One read may return fewer bytes than asked, so the loop keeps reading into the
                // remaining space until tmp bytes arrive. A negative result means the stream
                // ended, and a zero result leaves the loop.
                ret = inputStream.read(dataBuffer, offset, tmp);
                while (ret != tmp) {
                    if (ret < 0) {
                        throw new EOFException("Unexpected end of stream");
                    }
                    offset += ret;
                    tmp = tmp - ret;
                    ret = inputStream.read(dataBuffer, offset, tmp);
                    if (ret == 0) {
                        break;
                    }
                }
                record[columnCount] = new String(dataBuffer, 0, dataSize, StandardCharsets.UTF_8);
            }

            columnCount++;
            if (columnCount == columnSize) {
                columnCount = 0;
                records.add(record);
            }
        }
        return records;
    }

    /**
     * The header is a length-encoded column count, then that many length-prefixed UTF-8 names,
     * read with the same buffer growth and read loop as readColumnData.
     */
    private String[] readColumnName(InputStream inputStream) throws IOException {

        byte b1 = -1;
        Integer columnSize = null;
        Integer dataSize = null;
        String[] columnNames = null;
        byte[] dataBuffer = new byte[1024];
        int endSize = 0;
        int ret = 0;
        Integer tmp;
        int offset;
        int count = 0;

        b1 = this.readByte(inputStream);
        columnSize = this.getDataSize(b1, inputStream);
        columnNames = new String[columnSize];

        while (true) {
            if (count == columnSize) {
                break;
            }

            b1 = this.readByte(inputStream);
            dataSize = this.getDataSize(b1, inputStream);
            if (dataSize > dataBuffer.length) {
                endSize = dataBuffer.length;
                while (dataSize > endSize) {
                    endSize = endSize * 2;
                }
                dataBuffer = new byte[endSize];
            }

            tmp = dataSize;
            offset = 0;
            ret = inputStream.read(dataBuffer, offset, tmp);
            while (ret != tmp) {
                if (ret < 0) {
                    throw new EOFException("Unexpected end of stream");
                }
                offset += ret;
                tmp = tmp - ret;
                ret = inputStream.read(dataBuffer, offset, tmp);
                if (ret == 0) {
                    break;
                }
            }
            columnNames[count++] = new String(dataBuffer, 0, dataSize, StandardCharsets.UTF_8);
        }
        return columnNames;
    }

    /**
     * Unlike InputStream.read, this never returns -1 for end of stream, so callers can treat any
     * byte, including 0xff, as data.
     */
    private byte readByte(InputStream inputStream) throws IOException {
        int next = inputStream.read();
        if (next == -1) {
            throw new EOFException("Unexpected end of stream");
        }
        return (byte) next;
    }

    /**
     * Returns null for the null marker 0x3f; otherwise it reads the extra bytes that the first
     * byte's top bits call for (0x81 means two more) and decodes them. Passing sizeCount lets
     * byteToInt ignore the unused tail of the 4-byte buffer.
     */
    private Integer getDataSize(byte firstByte, InputStream inputStream) throws IOException {

        if(firstByte == (byte)0x3f) { //  is NULL
            return null;
        }

        byte[] sizeBuffer = new byte[4];
        int sizeCount = byteLenConverter.getByteCount(firstByte);
        sizeBuffer[0] = firstByte;

        for(int i=1; i<sizeCount;i++) {
            sizeBuffer[i] = this.readByte(inputStream);
        }

        return byteLenConverter.byteToInt(sizeCount, sizeBuffer);
    }
}
