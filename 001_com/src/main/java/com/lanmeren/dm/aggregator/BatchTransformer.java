/*
 * Turns each input record into one output row through per-column rule expressions and writes the
 * rows in batches. transform evaluates every expression and buffers the row. When the buffer
 * reaches stepSize, flushRecords switches the expressions to second phase, re-evaluates only the
 * aggregation columns on the buffered rows, writes them and resets the phase flag. close flushes
 * whatever remains, so the last batch may be shorter. KEEP_NULL together with the
 * dm.tr.global.nvl2 system property makes null results stay null instead of being turned into
 * strings.
 */
package com.lanmeren.dm.aggregator;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transforms records in batches of stepSize, evaluating aggregations per batch. <br>
 */
public class BatchTransformer extends DMTransformer{
		
	private static Log log = Log.logFor(BatchTransformer.class);
	
	/**
	 * Batch size; stays 100 when STEP_SIZE is absent or not an integer. A size of zero or below is
	 * never matched by the equality check in transform, so then everything is buffered until
	 * close.
	 */
	protected int stepSize = 100;
	private Map<String,TRNodeObject> mapVariable = new HashMap<String,TRNodeObject>();
	private List<TRExpression> exprList = new ArrayList<TRExpression>();
	private List<Integer> aggrList = new ArrayList<Integer>();
    /**
     * Created in initialize, so initialize must run before transform or close.
     */
    protected List<IDMRecord> recordList;
    
    protected boolean bKeepNull = false;
    
	protected final static String SYS_PROP_DM_TR_GLOBAL_NVL2="dm.tr.global.nvl2";
	/**
	 * Read only when KEEP_NULL is true; Boolean.parseBoolean makes any value other than "true",
	 * ignoring case, false.
	 */
	protected boolean enableGlobalNvl2 = false;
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

		if (prop.getProperty("STEP_SIZE")!=null) {
			try {
				stepSize = Integer.valueOf(prop.getProperty("STEP_SIZE"));
			} catch (NumberFormatException e) {
				
			}
		}
		
		recordList = new ArrayList<IDMRecord>();
		String keepnull = prop.getProperty("KEEP_NULL");
		if (keepnull!=null) {
			// Only "true", ignoring case and surrounding blanks, enables it; any other value or a
			// missing property leaves it false.
			if (keepnull.trim().equalsIgnoreCase("true")) {
				bKeepNull = true;
			}
			else
				bKeepNull = false;
		}
		else
			bKeepNull = false;
		
		if(bKeepNull) {
			String enableGlobalNvl2Str = System.getProperty(SYS_PROP_DM_TR_GLOBAL_NVL2);
			if (!StringUtil.isBlank(enableGlobalNvl2Str)) {
				enableGlobalNvl2 = Boolean.parseBoolean(enableGlobalNvl2Str);
				log.message("KEEP_NULL is set [true], and " +SYS_PROP_DM_TR_GLOBAL_NVL2 + " is set [" + enableGlobalNvl2Str+ "]");
			}
		}
		
		try {
			initTRExpress();
		} catch (DMTransformerException e) {
			log.error("Initialize transform rule expression error at ["+description+"]");
			throw e;
		}

		initialized = true;
	}
	
	private void initTRExpress() throws DMTransformerException {

		// The combined flag is put into DMContext before any rule is parsed.
		DMContext.put("TransformRuleKeepNull", bKeepNull && enableGlobalNvl2);
		for (int i=0;i<columnMetaOutput.size();i++) {
			// Unlike AggregatorTransformer, each column gets its own variable scope map.
			Map<Token,Integer> mapVarScope = new HashMap<Token,Integer>();
			TRExpression expr = null;
    		String rule = columnMetaOutput.get(i).rule;
    		if (rule.equals(""))
    			rule = columnMetaOutput.get(i).columnName;   		
			// bKeepNull is passed to every parse, including the re-parse by column name below.
			expr =	TRParserNew.parse(i, rule, columnMetaInput,  lookupPool, mapVariable, mapVarScope, bKeepNull);
			// re-parse using the output column name
			if (!expr.bNewSyntax && expr.getArgumentsSize() == 0) {
				expr = TRParserNew.parse(i, columnMetaOutput.get(i).columnName, columnMetaInput, lookupPool, mapVariable, mapVarScope, bKeepNull);
			}
			else if (expr.bNewSyntax && expr.getArgumentsSize() == 2) {
				expr = TRParserNew.parse(i, columnMetaOutput.get(i).columnName, columnMetaInput, lookupPool, mapVariable, mapVarScope, bKeepNull);
			}
			exprList.add(expr);
			if (expr.isAggregation())
				aggrList.add(i);
		}
	}
	
	protected void flushRecords() throws DMTransformerException {
    	// Every expression goes to second phase while the buffered batch is finalized.
    	for (int i=0;i<columnMetaOutput.size();i++) {
    		exprList.get(i).setSecondPhase(true);
    	}
    	// process aggregation
    	for (int i=0;i<recordList.size();i++) {
    		IDMRecord record = recordList.get(i);
	    	for (int aggrIdx=0;aggrIdx<aggrList.size();aggrIdx++) {
	    		Integer p = aggrList.get(aggrIdx);
	    		TRExpression expr = exprList.get(p);
	    		Object retobj = expr.doExpress(record);
	    		// The aggregation result replaces the earlier value at the same column position.
	    		record.setData(p,retobj);
	    	}
    		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
    		for (int j=0;j<columnMetaOutput.size();j++) {
    			newrec.addData(record.getData(j));
    		}
    		writeRecord(newrec);
    	}
    	// clear
    	recordList.clear();
    	for (int i=0;i<columnMetaOutput.size();i++) {
    		exprList.get(i).setSecondPhase(false);
    	}
	}

	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		
		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
		
		for (int i=0;i<columnMetaOutput.size();i++) {
			TRExpression expr = exprList.get(i);
			try { 
				// Null-preserving evaluation needs both KEEP_NULL and the system property.
				if(bKeepNull && enableGlobalNvl2) {
				  doRuleWithNull(i, expr, record,newrec);
			     } else {
			      doRule(i, expr, record,newrec);		   	
			  }
			}
			catch (RuntimeException ex) {
				// Adds the 1-based column number, so index 0 reports "at column 1", then rethrows
				// the same exception.
				String msg = ex.getMessage()+ " at column "+(i+1)+", expr="+expr;
				System.out.println(msg);
				throw ex;
			}
		}

		recordList.add(newrec);	
		// Example with stepSize 100 and 250 records: flushes after the 100th and 200th, and close
		// writes the last 50.
		if (recordList.size()==stepSize)
			flushRecords();
		return null;
	}
	
	@Override
	protected void close() throws DMTransformerException {
		flushRecords();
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
	
	/**
	 * Results are appended, so calls must come in output column order, as transform makes them.
	 */
	protected void doRule(int col, TRExpression expr, IDMRecord inputrec, IDMRecord outputrec) throws DMTransformerException {
		Object retobj = expr.doExpress(inputrec);
		// byte array values are added as is, anything else as a string
		
		if (retobj instanceof TRNodeObject) {
			if (((TRNodeObject)retobj).isByteArray())
				outputrec.addData( ((TRNodeObject)retobj).getValue() );
			else
				outputrec.addData( retobj.toString() );
		}
		else
			outputrec.addData( retobj.toString() ); 
	}

	/**
	 * Like doRule, but adds null when the result is a TRNodeObject holding a null value.
	 * @param col
	 * @param expr
	 * @param inputrec
	 * @param outputrec
	 * @throws DMTransformerException
	 */
	protected void doRuleWithNull(int col, TRExpression expr, IDMRecord inputrec, IDMRecord outputrec) throws DMTransformerException {
		// A result that is not a TRNodeObject still goes through toString, so only a TRNodeObject
		// holding null yields a null field.
		Object retobj = expr.doExpress(inputrec);
		// byte array values are added as is, null values as null, anything else as a string
		
		if (retobj instanceof TRNodeObject) {
			if (((TRNodeObject)retobj).isByteArray())
				outputrec.addData( ((TRNodeObject)retobj).getValue() );
			else if(((TRNodeObject)retobj).getValue() == null) {
				outputrec.addData((Object) null);
			}
			else
				outputrec.addData( retobj.toString() );
		}
		else
			outputrec.addData( retobj.toString() ); 
	}
}
