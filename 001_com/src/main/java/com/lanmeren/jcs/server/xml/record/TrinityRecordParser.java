/*
 * Finds the record block in a step's output and copies its seven tags into a TrinityRecord;
 * getRecord() returns null until parse() has returned true.
 */
package com.lanmeren.jcs.server.xml.record;

import com.lanmeren.jcs.server.utility.SystemContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the record block that the agent's runners append to a step's output after the line
 * "*****&lt;record information&gt;*****": &lt;record&gt;&lt;read&gt;n&lt;/read&gt;&lt;insert&gt;...&lt;/record&gt;.
 */
public class TrinityRecordParser {

	private final String output;
	private TrinityRecord record;

	public TrinityRecordParser(String output) {
		this.output = output;
	}

	/** False when the output holds no record block. */
	public boolean parse() {
		// When the marker appears more than once, only the text after its last occurrence is
		// searched.
		int marker = output.lastIndexOf(SystemContext.RECORD_INFO_MARKER);
		if (marker < 0) {
			return false;
		}
		// DOTALL with a lazy group takes the first record block after the marker, even when it
		// spans line breaks.
		Matcher m = Pattern.compile("<record>(.*?)</record>", Pattern.DOTALL).matcher(output.substring(marker));
		if (!m.find()) {
			return false;
		}
		String block = m.group(1);
		record = new TrinityRecord();
		record.setRead(field(block, "read"));
		record.setInsert(field(block, "insert"));
		record.setUpdate(field(block, "update"));
		record.setDelete(field(block, "delete"));
		record.setError1(field(block, "error1"));
		record.setError2(field(block, "error2"));
		record.setError3(field(block, "error3"));
		return true;
	}

	public TrinityRecord getRecord() {
		return record;
	}

	private static String field(String block, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(block);
		// For example, "<read> 12 </read>" gives "12", and a missing tag gives null.
		return m.find() ? m.group(1).trim() : null;
	}
}
