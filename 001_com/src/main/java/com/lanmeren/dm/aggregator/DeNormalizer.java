/*
 * Merges rows that share group-by values into one wide output row, placing each value in the
 * output column whose rule prefix matches the row's name value. initialize takes the name column
 * from the description property, finds it among the input columns and maps group-by input columns
 * to output columns of the same name. initTRExpress splits each output rule into its prefix and
 * expression. transform evaluates every expression and buffers the results plus the name value and
 * group digest. close finalizes aggregations, optionally drops rows with a repeated digest, merges
 * rows by output group-by values and writes one row per group in first-seen order.
 */
package com.lanmeren.dm.aggregator;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.dm.transformer.rule.GroupByHashDigest;
import com.lanmeren.dm.util.CompactHashSet;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Groups records by their group-by columns and spreads values into the output
 * columns whose rule is prefixed with a matching name ("name:rule"). <br>
 */
public class DeNormalizer extends DMTransformer{
		
	private static Log log = Log.logFor(AggregatorTransformer.class);
	
	protected boolean bDistinctRecord = true;
	protected CompactHashSet setKey = null;
	
	private Map<String,TRNodeObject> mapVariable = new HashMap<String,TRNodeObject>();
	private List<TRExpression> exprList = new ArrayList<TRExpression>();
	private List<Integer> aggrList = new ArrayList<Integer>();
	private List<Integer> groupbyList = new ArrayList<Integer>();
    private List<IDMRecord> recordList = new ArrayList<IDMRecord>();
    /**
     * Built in close: maps each merge key to its rows, and its insertion order makes groups come
     * out in the order first seen.
     */
    private HashMap<String, List<IDMRecord>> resMap = null;
    private boolean bHasGroupby = false;
    protected GroupByHashDigest hashDigest = GroupByHashDigest.getInstance();
    /**
     * Name of the input column whose value picks the target output column; read from the
     * description property.
     */
    private String denormalizername = "";
    /**
     * Input index of that column; stays -1 when no input column has that name.
     */
    private int denormalizernamepos = -1;
    /**
     * Position of the name value in buffered rows: right after the output columns, with the digest
     * after it.
     */
    private int denormalizeroutputnamepos = -1;
    /**
     * For each output column, the part of its rule before the first colon, or null when the rule
     * has no colon.
     */
    private String[] listnames;
    /**
     * Output positions whose names equal a group-by input column's name; close builds its merge
     * key from them.
     */
    private List<Integer> groupbyListoutput = new ArrayList<Integer>();
    

	@Override
	protected void close() throws DMTransformerException {

    	for (int i=0;i<columnMetaOutput.size();i++) {
    		exprList.get(i).setSecondPhase(true);
    	}
    	if (bDistinctRecord) {
    		setKey = new CompactHashSet(100000);
    	}
    	resMap = new LinkedHashMap<String, List<IDMRecord>>();
    	for (int n=0;n<recordList.size();n++) {
    		IDMRecord record = recordList.get(n);
	    	for (int i=0;i<aggrList.size();i++) {
	    		Integer p = aggrList.get(i);
	    		TRExpression expr = exprList.get(p);
	    		Object retobj = expr.doExpress(record);
	    		record.setData(p,retobj);
	    	}
			// If the name column is not group-by, rows of one group with different names share a
			// digest, so with distinct on only the first of them survives.
			if (bDistinctRecord) {
				String hash = record.getData(record.size()-1);
				if (setKey.contains(hash))
					continue;
				setKey.add(hash);
			}
			// The key is the length-prefixed concatenation of the output group-by values. Records
			// sharing them merge into one output row.
			StringBuffer sb = new StringBuffer();
			for (int col : groupbyListoutput) {
				// The output column named after the name column is left out of the key, so rows
				// differing only there still merge.
				if (!columnMetaOutput.get(col).columnName.equals(denormalizername)) {
					String v = String.valueOf(record.getData(col));
					sb.append(v.length()).append(':').append(v);
				}
			}
			String hashKey = sb.toString();
			List<IDMRecord> recList = resMap.get(hashKey);
			if (recList==null) {
				recList = new LinkedList<IDMRecord>();
				resMap.put(hashKey, recList);
			}
			recList.add(record);
    	}
    	// process final resMap
		for (Map.Entry<String,List<IDMRecord>> entry : resMap.entrySet()) {
			List<IDMRecord> recList = entry.getValue();
			IDMRecord newrec = new DMRecord(columnMetaOutput.size());
			IDMRecord template = recList.get(0);
			for (int i=0;i<columnMetaOutput.size();i++) {
				// Columns without a prefix come from the group's first row. Prefixed columns start
				// at Integer 0, which remains when no row in the group has that name.
				if (listnames[i]==null)
					newrec.addData( template.getData(i) );
				else 
					newrec.addData( Integer.valueOf(0) );
			}
			for (IDMRecord rec : recList) {
				for (int j=0;j<columnMetaOutput.size();j++) {
					// A prefixed column takes its value from each row whose name value equals the
					// prefix; a later row overwrites an earlier one. Example: a group with rows
					// named "A" and "B" fills the column prefixed "A" from row A and the one
					// prefixed "B" from row B.
					if (listnames[j]!=null && listnames[j].equals(rec.getData(denormalizeroutputnamepos)))
						newrec.setData(j, rec.getData(j));
				}
			}
    		writeRecord(newrec);
		}
	}
	@Override
	public void initialize() throws DMTransformerException {
		
		if (initialized)
			return;
		
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput==null) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		columnMetaOutput = prop.getColumnMetaOutput();
		
		if (columnMetaOutput==null) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		
		String stemp = prop.getProperty("DISTINCT_RECORD");
		if (!StringUtil.isBlank(stemp)) {
			if (stemp.equalsIgnoreCase("true")) {
				bDistinctRecord = true;
			}
			else
				bDistinctRecord = false;
		}
		
		// The description property is trimmed and then matched against input column names.
		stemp = prop.getProperty("description");
		if (!StringUtil.isBlank(stemp)) {
			denormalizername = stemp.trim();
		}
		try {
			initTRExpress();
		} catch (DMTransformerException e) {
			log.error("Initialize transform rule expression error at ["+description+"]");
			throw e;
		}
		
		for (int i=0;i<columnMetaInput.size();i++) {
			if (columnMetaInput.get(i).columnName.equals(denormalizername) )
				denormalizernamepos = i;
			DMMetaColumn metacol = columnMetaInput.get(i);
			if (metacol.getGroupBy()) {
				groupbyList.add(i);
				bHasGroupby = true;
			}
		}
		// Matching is by exact column name, from group-by input columns to output columns.
		for (int outCol=0;outCol<columnMetaOutput.size();outCol++) {
			for (int j=0;j<groupbyList.size();j++) {
				if (columnMetaOutput.get(outCol).columnName.equals(columnMetaInput.get(groupbyList.get(j)).columnName))
					groupbyListoutput.add(outCol);
			}
		}
		// Without group-by columns every digest is "*", so distinct mode is turned off to keep it
		// from reducing the output to one row.
		if (!bHasGroupby) {
			bDistinctRecord = false;
		}
		// The name value sits right after the output columns in each buffered row, so its index
		// equals the output column count.
		denormalizeroutputnamepos = columnMetaOutput.size();
		initialized = true;
	}
	
	private void initTRExpress() throws DMTransformerException {
		
		listnames = new String[columnMetaOutput.size()];
		for (int i=0;i<columnMetaOutput.size();i++) {
			Map<Token,Integer> mapVarScope = new HashMap<Token,Integer>();
			TRExpression expr = null;
    		String rule = columnMetaOutput.get(i).rule;
    		if (rule.contains(":")) {
    			// Example: rule "A:x" gives prefix "A" and expression "x"; the limit of 2 keeps
    			// any later colons in the expression.
    			String[] t = rule.split(":",2);
    			rule = t[1];
    			listnames[i] = t[0];
    		}
    		else
    			listnames[i] = null;
    		
    		// Also covers a rule like "A:" whose expression part is empty.
    		if (rule.equals(""))
    			rule = columnMetaOutput.get(i).columnName;   		
			expr =	TRParserNew.parse(i, rule, columnMetaInput,  lookupPool, mapVariable, mapVarScope);
			exprList.add(expr);
			if (expr.isAggregation())
			aggrList.add(i);
		}
	}

	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
		String hashvalue = null;
		// do GroupBy check
		if (bHasGroupby) {
			StringBuffer sbuf = new StringBuffer();
			for (int i=0;i<groupbyList.size();i++) {
				Integer p = groupbyList.get(i);
				// String.valueOf gives "null" for a null value rather than failing.
				String v = String.valueOf(record.getData(p));
				sbuf.append(v.length()).append(':').append(v);
			}
			hashvalue = hashDigest.getDigestHexString(sbuf.toString());
		}
		else
			hashvalue = "*";
		// The digest is appended after the input record's own fields before any expression runs.
		record.addData(hashvalue);
		
		for (int i=0;i<columnMetaOutput.size();i++) {
			TRExpression expr = exprList.get(i);
			Object retobj = expr.doExpress(record);
			// A null result is kept as null rather than converted with toString.
			newrec.addData( retobj==null ? null : retobj.toString() ); 
		}
		// add the value of the denormalizer name column
		newrec.addData(record.getData(denormalizernamepos));
		// The digest goes last, where close reads it with size()-1.
		newrec.addData(hashvalue);
		recordList.add(newrec);
		
		// Nothing is returned per record; rows are written only from close.
		return null;
	}
	@Override
	public void uninitialize() {
		if (!initialized)
			return;
		super.uninitialize();
		for (TRExpression expr : exprList) {
			expr.uninitialize();
		}
	}
}
