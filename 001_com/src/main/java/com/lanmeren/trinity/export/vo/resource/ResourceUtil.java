/*
 * Stores exported tables by uid and renders them as indented XML, with each column value wrapped
 * in a CDATA section. Subclasses inherit add, isExistUid and getXMLString, and
 * writeXmlDataInStringBuffer is shared so that subclasses with their own outer tags reuse the same
 * table, row and column layout. Columns listed for a table in ParseDataToXML.needHexColumn are
 * written as hex text.
 */
package com.lanmeren.trinity.export.vo.resource;

import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

public class ResourceUtil {

	protected List<String> uidList = new ArrayList<String>();
			
	/**
	 * Maps each uid to its table list; a repeated add replaces the earlier list.
	 */
	protected Map<String, List<TableVO>> records = new HashMap<String, List<TableVO>>();
	
	public boolean isExistUid(String uid) {
		return records.containsKey(uid);
	}
	
	public void add(String uid, List<TableVO> tables) {
		records.put(uid, tables);
	}
	
	public String getXMLString(String space, String tag1, String tag2) {
		// With no records, the result is an empty string, so callers can concatenate blocks
		// without creating empty elements.
		if (records.size() == 0) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(space + "<" + tag1 + ">\n");
		
		for(Map.Entry<String, List<TableVO>> entry : records.entrySet()) {
			List<TableVO> tables = entry.getValue();
			// Each record becomes a tag2 element carrying its uid, nested one tab deeper than the
			// tag1 element.
			sb.append(space + "\t<" + tag2 + " uid=\"" + entry.getKey() + "\" >\n");
			writeXmlDataInStringBuffer(tables, sb, space);
			sb.append(space + "\t</" + tag2 + ">\n");
		}
		
		sb.append(space + "</" + tag1 + ">\n");
		return sb.toString();
	}
	
	public void writeXmlDataInStringBuffer(List<TableVO> tables, StringBuffer sb, String space) {
		for (TableVO table : tables) {
			String tableName = table.getTableName();
			// check if the column need transfer to hex 
			List<String> hexColumnList = ParseDataToXML.needHexColumn.get(tableName);
			sb.append(space + "\t\t<" + tableName + ">\n");
			
			for (RowVO row : table.getRow()) {
				sb.append(space + "\t\t\t<Row>\n");
				for (ColumnVO column : row.getColumns()) {
					sb.append(space + "\t\t\t\t<" + column.getName() + ">\n");
					String value = column.getValue();
					
					// mask CDATA markers inside the value so it can be wrapped in CDATA
					value = value.replaceAll("<!\\[CDATA\\[", "@=CDATA_START=@");
					value = value.replaceAll("]]>", "@=CDATA_END=@");
					// Hex encoding runs on the already masked text; for example, ab becomes 6162
					// from its UTF-8 bytes.
					if (hexColumnList != null && hexColumnList.contains(column.getName())) {
						try {
							value = DatatypeConverter.printHexBinary(value.getBytes("utf8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					sb.append(space + "\t\t\t\t\t<![CDATA[" + value + "]]>\n");
					sb.append(space + "\t\t\t\t</" + column.getName() + ">\n");
				}
				sb.append(space + "\t\t\t</Row>\n");
			}
			sb.append(space + "\t\t</" + tableName + ">\n");
		}
	}
}
