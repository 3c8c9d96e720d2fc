package com.lanmeren.common.util;

import com.lanmeren.common.xml.Item;

/**
 * Reads and writes the XML configurations (licence files and keys), which are Item trees.
 */
public class XMLConfigUtil {

	private XMLConfigUtil() {
	}

	public static Object xmlToObject(String xml, Class<?> type) {
		return type.cast(Item.valueOf(xml));
	}

	public static String objectToXML(Object item) {
		return ((Item) item).toString();
	}
}
