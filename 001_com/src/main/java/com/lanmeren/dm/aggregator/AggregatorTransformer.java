/*
 * Buffers one row per input record and writes aggregated rows only when the transformer is closed.
 * initialize reads the input and output column metadata, parses one rule expression per output
 * column and notes the group-by input columns. transform computes a group key digest, evaluates
 * every expression and stores the results plus the digest in recordList. close switches the
 * expressions to second phase, re-evaluates only the aggregation columns on each buffered row,
 * optionally drops rows whose digest was already seen, and writes the output columns without the
 * trailing digest.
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
import java.util.List;
import java.util.Map;

/**
 * Aggregates records grouped by a hash of their group-by columns. <br>
 * The hash is kept as the last field of each buffered record. <br>
 */
public class AggregatorTransformer extends DMTransformer{
		
	private static Log log = Log.logFor(AggregatorTransformer.class);
	
	/**
	 * True by default; initialize may replace it from DISTINCT_RECORD, and forces it false when no
	 * input column is group-by.
	 */
	protected boolean bDistinctRecord = true;
	/**
	 * Digests already written by close; created there only when distinct output is on.
	 */
	protected CompactHashSet setKey = null;
	
	private Map<String,TRNodeObject> mapVariable = new HashMap<String,TRNodeObject>();
	private List<TRExpression> exprList = new ArrayList<TRExpression>();
	private List<Integer> aggrList = new ArrayList<Integer>();
	private List<Integer> groupbyList = new ArrayList<Integer>();
    /**
     * Buffered rows: one value per output column, followed by the group digest as the last field.
     */
    private List<IDMRecord> recordList = new ArrayList<IDMRecord>();
    private boolean bHasGroupby = false;
    protected GroupByHashDigest hashDigest = GroupByHashDigest.getInstance();

	@Override
	protected void close() throws DMTransformerException {

    	// Every expression is switched to second phase before the buffered rows are re-evaluated;
    	// transform ran them before this switch.
    	for (int i=0;i<columnMetaOutput.size();i++) {
    		exprList.get(i).setSecondPhase(true);
    	}
    	if (bDistinctRecord) {
    		setKey = new CompactHashSet(100000);
    	}
    	for (int n=0;n<recordList.size();n++) {
    		IDMRecord record = recordList.get(n);
	    	for (int i=0;i<aggrList.size();i++) {
	    		Integer p = aggrList.get(i);
	    		TRExpression expr = exprList.get(p);
	    		Object retobj = expr.doExpress(record);
	    		record.setData(p,retobj);
	    	}
			if (bDistinctRecord) {
				// The digest is the last field, so with distinct on only the first buffered row of
				// each group is written. Later rows with the same digest have their aggregates
				// computed and are then skipped.
				String hash = record.getData(record.size()-1);
				if (setKey.contains(hash))
					continue;
				setKey.add(hash);
			}
    		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
    		// Copies only the output columns, dropping the trailing digest.
    		for (int i=0;i<columnMetaOutput.size();i++) {
    			newrec.addData(record.getData(i));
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
		try {
			initTRExpress();
		} catch (DMTransformerException e) {
			log.error("Initialize transform rule expression error at ["+description+"]");
			throw e;
		}
		
		for (int i=0;i<columnMetaInput.size();i++) {
			DMMetaColumn metacol = columnMetaInput.get(i);
			if (metacol.getGroupBy()) {
				groupbyList.add(i);
				bHasGroupby = true;
			}
		}
		// Without group-by columns every digest is "*", so distinct mode would keep only the first
		// row; it is switched off instead.
		if (!bHasGroupby) {
			bDistinctRecord = false;
		}
		initialized = true;
	}
	
	private void initTRExpress() throws DMTransformerException {
		// One variable scope map is shared by the parses of all output columns.
		Map<Token,Integer> mapVarScope = new HashMap<Token,Integer>();
		
		for (int i=0;i<columnMetaOutput.size();i++) {
			TRExpression expr = null;
    		String rule = columnMetaOutput.get(i).rule;
    		// An empty rule falls back to the output column name as the expression.
    		if (rule.equals(""))
    			rule = columnMetaOutput.get(i).columnName;   		
			expr =	TRParserNew.parse(i, rule, columnMetaInput,  lookupPool, mapVariable, mapVarScope);

			// re-parse using the output column name
			if (!expr.bNewSyntax && expr.getArgumentsSize() == 0) {
						expr = TRParserNew.parse(i, columnMetaOutput.get(i).columnName, columnMetaInput, lookupPool, mapVariable, mapVarScope);
			}
			else if (expr.bNewSyntax && expr.getArgumentsSize() == 2) {
						expr = TRParserNew.parse(i, columnMetaOutput.get(i).columnName, columnMetaInput, lookupPool, mapVariable, mapVarScope);
			}
			
			exprList.add(expr);
			// Aggregation positions are recorded so close re-evaluates only those columns.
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
				String v = record.getData(p).toString();
				// Each value gets its length and a colon as a prefix: "ab","c" gives "2:ab1:c"
				// while "a","bc" gives "1:a2:bc", so these groups get different keys before
				// digesting.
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
			newrec.addData( retobj.toString() ); 
		}
		
		newrec.addData(hashvalue);
		recordList.add(newrec);
		
		// Nothing is returned per record; rows are written only from close.
		return null;
	}
	@Override
	public void uninitialize() {
		// Skipped when initialize never completed. Otherwise the base cleanup runs, then
		// uninitialize is called on each parsed expression.
		if (!initialized)
			return;
		super.uninitialize();
		for (TRExpression expr : exprList) {
			expr.uninitialize();
		}
	}
}
