/*
 * Transforms each record by running one Groovy script that initialize compiles from properties: a
 * free-form global script, one assignment per output column built from its rule, and an optional
 * filter expression. The compiled script shares four bound objects with Java. The scope map is
 * kept across records, and the input map is refilled with the current record before each run. The
 * output map is read back in output-column order, and the joiner pool is the fourth. initialize
 * must succeed before transform, which relies on the script and maps it builds.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Crypto;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.control.CompilationFailedException;

public class GroovyTransformer extends DMTransformer {
	private static Log log = Log.logFor(GroovyTransformer.class);

	private Script groovyScript = null;
	private Binding groovyBinding = null;
	private String  scriptFile = "";
	private String  filterRule = "";
	/**
	 * Keys are the input column names; the values are replaced with the current record's data
	 * before each script run.
	 */
	private Map<String, Object> inputMap = null;
	/**
	 * Keys are the output column names; the column rules fill the values, which stay from the
	 * previous record until the script overwrites them.
	 */
	private Map<String, Object> outputMap = null;
	/**
	 * Never cleared, so anything the script stores in scope carries over from one record to the
	 * next.
	 */
	private Map<String, Object> scopeMap = new HashMap<String, Object>();
	private boolean bDebug = false;
	private boolean bUseFilter = false;
	private int debugOutputRecord = 10;
	
	@Override
	public void initialize() throws DMTransformerException {
		// Repeated calls return at once after the first success.
		if( initialized ) return;

		columnMetaInput = prop.getColumnMeta();
		if( columnMetaInput == null ) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		
		columnMetaOutput = prop.getColumnMetaOutput();
		if( columnMetaOutput == null ) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		
		scriptFile = prop.getProperty("GROOVY_SCRIPT");
		
		String debug = prop.getProperty("DEBUG");
		// Only the exact, case-sensitive text true turns debug output on.
		if( StringUtil.isBlank(debug) ) {
			bDebug = false;
		} else if( debug.equals("true") ) {
			bDebug = true;
		} else {
			bDebug = false;
		}
		
		String recordCnt = prop.getProperty("DEBUG_OUTPUT_RECORD");
		if( recordCnt != null ) {
			// Values above 100 are capped, so 250 becomes 100, and unparsable text such as abc
			// also gives 100, while 5 stays 5.
			try {
				long n = Long.parseLong(recordCnt);
				if( n > 100 ) {
					this.debugOutputRecord = 100;
				} else {
					this.debugOutputRecord = (int)n;
				}
			} catch( Exception e ) {
				this.debugOutputRecord = 100;
			}
		}
				
		filterRule = prop.getProperty("FILTER_RULE");
		if( filterRule == null )
			filterRule = "";
		else
			filterRule = filterRule.trim();
		// A whitespace-only rule trims to empty and leaves the filter off.
		if( !filterRule.equals("") ) bUseFilter = true;
			
		try {
			initTRExpress();
		} catch( CompilationFailedException e ) {
			log.error("Initialize transform rule expression error at [" + description + "]");
			throw new DMTransformerException(e);
		}
		
		initialized = true;
	}
	
	/**
	 * A null key returns the input untouched, as does any password shorter than 16 characters;
	 * only longer ones go to Crypto.decrypt.
	 */
	public String getPasswordDecrypt(String password, String descryKey) {
		if (descryKey == null) {
			return password;
		}
		if (password.length() >= 16) {
			String decryValue = Crypto.decrypt(password, descryKey);
			return decryValue;
		} else {
			return password;
		}
		
	}
	
	private void initTRExpress() throws CompilationFailedException {
		GroovyShell shell = new GroovyShell();

		inputMap = new HashMap<String, Object>();
		outputMap = new HashMap<String, Object>();
		
		StringBuffer defScript = new StringBuffer();
		defScript.append("def scope\n");
		defScript.append("def input\n");
		defScript.append("def output\n");
		defScript.append("def isfilter\n");
		defScript.append("def joinerpool\n");
		defScript.append("\n");
		
		// Seeding the keys lets doGroovyScript iterate over input names and lets empty output
		// rules check which input names exist.
		for( DMMetaColumn col: columnMetaInput ) {
			inputMap.put(col.columnName, null);
		}
		for( DMMetaColumn col: columnMetaOutput ) {
			outputMap.put(col.columnName, null);
		}
		
		StringBuffer colscript = new StringBuffer();
		colscript.append("def colRule() { \n");
		String rule; 
		boolean multiline; 
		boolean semicolon; 
		for( int i=0; i<columnMetaOutput.size(); i++ ) {
			// split the rule to Groovy script one by one
			rule = columnMetaOutput.get(i).rule;
			if( rule == null ) {
				rule = "";
			} else {
				rule = rule.trim();
			}
			// An empty rule copies the input column of the same name, or yields an empty string
			// when there is no such input column.
			if( rule.length() == 0 ) {
				if( inputMap.containsKey(columnMetaOutput.get(i).columnName) ) 
					rule = "input." + columnMetaOutput.get(i).columnName;
				else
					rule = "''";
			}
			
			multiline = rule.indexOf('\n') != -1;
			int idx = rule.indexOf(';');
			// A semicolon only counts as a statement separator when it is not the last character,
			// so a;b counts but a; does not.
			semicolon = (idx != -1 && idx != rule.length()-1);
			colscript.append("output.").append(columnMetaOutput.get(i).columnName).append("=");
			// Single-line, single-statement rules and rules already shaped as a closure call are
			// assigned directly; any other rule is wrapped in a closure that is called at once, so
			// the closure's last value is assigned, as with a=1;a+1 giving 2.
			if( rule.startsWith("{") && rule.endsWith(")") || (!multiline && !semicolon) ) {
				colscript.append(rule).append("\n");
			} else {
				colscript.append("{\n").append(rule).append("\n").append("}()\n"); 
			}
		}
		colscript.append("} \n");
	
		StringBuffer filterScript = new StringBuffer();
		if( bUseFilter ) {
			filterScript.append("def filterRule() { \n");
			filterScript.append("isfilter = ");
			// The filter is wrapped the same way, leaving the closure's last value in isfilter.
			if( filterRule.startsWith("{") && filterRule.endsWith(")") ) {
				filterScript.append(filterRule);
				filterScript.append("\n}\n");
			} else {
				filterScript.append("{\n");
				filterScript.append(filterRule);
				filterScript.append("\n}()");
				filterScript.append("\n}\n");
			}
		}
		
		scriptFile = "def globalRule() { \n" + scriptFile + "\n}\n";
		
		// The order of the following list is important
		defScript.append(scriptFile)
			.append(colscript)
			.append(filterScript);
		// Calls run in this order on every record, so global code can prepare scope before the
		// column rules, and the filter runs after the outputs are set.
		defScript.append("globalRule()\n");
		defScript.append("colRule()\n");
		if( bUseFilter ) {
			defScript.append("filterRule()\n");
		}
		
		System.out.println(defScript.toString());
		// Parsing happens once here; every later run reuses this Script and Binding.
		groovyScript = shell.parse(defScript.toString());
		groovyBinding = new Binding();
		groovyBinding.setVariable("scope", scopeMap);
		groovyBinding.setVariable("input", inputMap);
		groovyBinding.setVariable("output", outputMap);
		groovyBinding.setVariable("joinerpool", DMWrapper.JoinerPool);

		groovyScript.setBinding(groovyBinding);
	}
	
	@Override
	public IDMRecord transform(IDMRecord record) throws DMTransformerException {
		StringBuffer sbuf = new StringBuffer();
		
		// Debug text is built before and after the run and logged as one message, only while
		// recordCount is below debugOutputRecord.
		if( bDebug && this.recordCount < debugOutputRecord ) {
			String msg = "\nBefore transform record [" + this.recordCount + "] : "; 
			sbuf.append(msg);

			for( int ncol=0; ncol < columnMetaInput.size(); ncol++ ) {
				if( ncol > 0 ) sbuf.append(",");
				sbuf.append(columnMetaInput.get(ncol).getColumnName()).append("=");
				sbuf.append(record.getData(ncol));
			}
		}
		
		IDMRecord newrec = new DMRecord(this.columnMetaOutput.size());
		doGroovyScript(record, newrec);
		
		// When no values were added, as for a record the filter rejected, the caller gets null
		// instead of an empty record.
		if( newrec.size() == 0) {
			newrec = null;
		}
		
		if( bDebug && this.recordCount < debugOutputRecord ) {
			String msg = "\nAfter transform record  [" + this.recordCount + "] : ";
			sbuf.append(msg);

			if( newrec == null ) {
				sbuf.append("This record is null. ");
			} else {
				for( int ncol=0; ncol < columnMetaOutput.size(); ncol++ ) {
					if( ncol > 0 ) sbuf.append(",");
					sbuf.append(columnMetaOutput.get(ncol).getColumnName()).append("=");
					if( newrec.size() > ncol ) sbuf.append(newrec.getData(ncol));
				}
			}
			
			GroovyTransformer.log.message(sbuf.toString());
		}
		
		return newrec;
	}

	private void doGroovyScript(IDMRecord record, IDMRecord newRecord) throws DMTransformerException {
		// Each input column is located by name in the input metadata on every call, then its value
		// is placed in the bound input map for the script to read.
		Set<String> colSet = inputMap.keySet();
		int colIdx;
		for( String colName : colSet ) {
			colIdx =DMRule.findColumn(columnMetaInput, colName);
			inputMap.put(colName, record.getDataObject(colIdx));
		}
		
		try {
			groovyScript.run();
		
			boolean isFilter = true;
			if( bUseFilter )
				isFilter = (Boolean)groovyBinding.getVariable("isfilter");
			if( ! isFilter ) {
				// the data will be filtered out!!
				recordCountFilterOut++;
				newRecord = null;
			} else {
				recordCountFilterPass++;
				
				// Values are added in output-column order, matching the metadata used when logging
				// and reading them.
				for( DMMetaColumn col: columnMetaOutput ) {
					newRecord.addData(outputMap.get(col.columnName));
				}
			}
		} catch ( Exception e ) {
			throw new DMTransformerException(e);
		}
	}
	
	@Override
	protected void close() throws DMTransformerException {
		
	}

	@Override
	public void uninitialize() {
		// Skips base cleanup when initialize never completed.
		if( !initialized ) return;
		super.uninitialize();
	}

}
