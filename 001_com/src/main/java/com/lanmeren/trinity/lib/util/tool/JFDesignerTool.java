/*
 * Helpers for a job designer: matching output names to similar input names, loading variable
 * values from the database, and substituting "${NAME}" placeholders in text.
 * getVariableMapByEnityAndJob builds a name-to-value map that replaceDomainVariables can take,
 * after collectMapVariables adds date and time entries to it. replaceTxDate resolves placeholders
 * through SystemVariableDrawer with the current calendar instead of a map. Both substitution
 * methods gather distinct tokens by splitting on "${" and cutting each piece at its first "}".
 */
package com.lanmeren.trinity.lib.util.tool;

import com.lanmeren.trinity.common.util.SystemVariableDrawer;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBDomainVariable;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBDomainVariable;
import com.lanmeren.trinity.lib.util.Similarity;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JFDesignerTool {

	/**
	 * Keeps, for each output name, the input with the highest Similarity score; a later input must
	 * score strictly higher, so the first of tied inputs wins, and 100 ends the search. Only best
	 * scores from matchbound to 99 are stored: with matchbound 60, a best of 80 is mapped, while
	 * 100 or 50 leave the output out.
	 */
	public Map<String, String> similarityMapping(
			List<String> inputList,List<String> outputList,
			Integer matchbound) {
		Map<String, String> retMap = new HashMap<String, String>();
		for(String outputName:outputList){
			int base = 0;
			String similarityWord = "";
			for(String inputName:inputList){
				int ret = Similarity.similarity(inputName, outputName);
				if(ret>base){
					base = ret;
					similarityWord = inputName;
					if(base==100) break;
				}				
			}
			if(base!=100) {
				if(base>=matchbound)
					retMap.put(outputName, similarityWord);
			}
		}

		return retMap;
	}
	
	public static Map<String, String> getVariableMapByEnityAndJob(Connection connection,String entityUID, String jobUID)
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		Map<String, String> map = new HashMap<String, String>();
		try {
			IDBDomainVariable dbDomainVar = new DBDomainVariable();
			// Global variables load first, then job variables, then entity variables, so a later
			// put of the same name overrides: entity beats job beats global.
			dbDomainVar.getRecordsByUID(connection,"global", records);
			for(Map<String, Object> rec : records)
			{
				String  name = (String)rec.get(IDBDomainVariable.COLUMN_NAMES[1]);
				String  value = (String)rec.get(IDBDomainVariable.COLUMN_NAMES[2]);
				map.put(name, value);
			}
			// The shared records vector is cleared so the next query's rows are not read again.
			records.clear();
			dbDomainVar.getRecordsByJobUid(connection,jobUID, records);
			for(Map<String, Object> rec : records)
			{
				String  name = (String)rec.get(IDBDomainVariable.COLUMN_NAMES[1]);
				String  value = (String)rec.get(IDBDomainVariable.COLUMN_NAMES[2]);
				map.put(name, value);
			}
			records.clear();
			IDBBusEntityVariable dbEntityVar = new DBBusEntityVariable();
			dbEntityVar.getRecordsByUID(connection,entityUID, records);
			for(Map<String, Object> rec : records)
			{
				String  name = (String)rec.get(IDBBusEntityVariable.COLUMN_NAMES[1]);
				String  value = (String)rec.get(IDBBusEntityVariable.COLUMN_NAMES[2]);
				map.put(name, value);
			}
		} catch (Exception e) {
			// A failing query ends loading early and returns whatever names were gathered so far.
			e.printStackTrace();
		} 
		
		return map;
	}

	public static String replaceDomainVariables(String text,	Map<String, String> variables) {
		String[] StringPair = text.split("\\$\\{");
		String finalText = text;
		HashMap<String, String> strPairs = new HashMap<String, String>();
		for (String str : StringPair) {
			if (str.indexOf("}") > -1) {
				String temp = "${" + str.substring(0, str.indexOf("}") + 1);
				strPairs.put(temp, temp);
			}
		}
		
		HashMap<String, String> DomainMap = collectMapVariables(variables);
		
		for (String ikey: strPairs.keySet()) {
			// "${txDate}" yields "txDate", which is looked up as "TXDATE", so the map keys must be
			// upper case to match.
			String key = ikey.trim().substring(2, ikey.length() - 1);

			String value = DomainMap.get(key.toUpperCase());
			if (value != null) { //有变量替换
				// A literal replace keeps the placeholder and the $ and \ in the value from being
				// read as regex syntax or group references.
				finalText = finalText.replace(ikey, value);
			}else if("...".equals(key))//未替换的${...}需要去掉
			{
				key = "\\.\\.\\.";
				finalText = finalText.replaceAll("\\$\\{" + key+ "\\}", "");
			}
		}
		return finalText;
	}

	/**
	 * Writes the date keys into the caller's map, overwriting any same-named entries, and returns
	 * a copy. The date keys get today's date as yyyy-MM-dd or, for the "1" keys, as yyyyMMdd; the
	 * time keys are fixed at midnight.
	 */
	private static HashMap<String, String> collectMapVariables(Map<String, String> map) {
		Calendar ca = Calendar.getInstance();

		String txDate = new SimpleDateFormat("yyyy-MM-dd").format(ca.getTime());
		String txDate1 = new SimpleDateFormat("yyyyMMdd").format(ca.getTime());
		map.put("TXDATE", txDate);
		map.put("TXDATE1", txDate1);
		map.put("LASTTXDATE", txDate);
		map.put("LASTTXDATE1", txDate1);
		map.put("TASKDATE1", txDate1);
		map.put("WODATE1", txDate1);
		map.put("TASKDATE", txDate);
		map.put("WODATE", txDate);
		map.put("TASKTIME1", "000000");
		map.put("TASKTIME", "00:00:00");
		return new HashMap<String, String>(map);
	}
	
	public static String replaceTxDate(String text) {
		Calendar ca = Calendar.getInstance();
		String[] StringPair = text.split("\\$\\{");
		String finalText = text;
		HashMap<String, String> strPairs = new HashMap<String, String>();
		SystemVariableDrawer draw = new SystemVariableDrawer(ca,
				ca);
		for (String str : StringPair) {
			if (str.indexOf("}") > -1) {		
				String temp = "${"
						+ str.substring(0, str.indexOf("}") + 1).toUpperCase();
				// The token is upper-cased before the drawer is asked for it, so "${txdate}" and
				// "${TXDATE}" become one entry.
				strPairs.put(temp, draw.getSystemVariables(temp));
			}
		}		
		for (String ikey: strPairs.keySet()) {
			String key = ikey.trim().substring(2, ikey.length() - 1);
			// Tokens whose value equals the token itself, ignoring case, stay unchanged; "(?i)"
			// lets the upper-cased key match the text in any case.
			if(!strPairs.get(ikey).equalsIgnoreCase(ikey))
				finalText = finalText.replaceAll("\\$\\{(?i)" + key + "\\}",
						strPairs.get(ikey));
		}
		return finalText;
	}
}
