/*
 * Configures and runs a rule-driven record transformer: initialize reads the plugin properties,
 * loads each dynamic lookup table from a JDBC query into a key/value map, and parses a pre-rule, a
 * filter and one expression per output column through TRParserNew. Parsing shares mapVariable and
 * mapPreRuleVarScope, so pre-rule variables are visible to the later rules. transform then runs
 * the pre-rule on the input record and evaluates the column expressions in output order into a new
 * DMRecord. It then applies the filter to that new record, returning null when the record is
 * filtered out. initialize must complete before transform, and uninitialize releases the parsed
 * expressions.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.util.Crypto;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 默认的数据转换插件<br>
 * 
 * 默认插件提供如下转换属性汇总：
 * <table border="1">
 * <tr>
 * <td><b>参数</b></td>
 * <td><b>必填</b></td>
 * <td><b>参数描述</b></td>
 * </tr>
 * <tr>
 * <td>PRE_RULE</td>
 * <td>否</td>
 * <td>在转换规则应用之前预执行的规则，如变量声明等</td>
 * </tr>
 * <tr>
 * <td>DEBUG</td>
 * <td>否</td>
 * <td>表示是否在执行过程中打印调试信息，默认为false,不打印。</td>
 * </tr>
 * <tr>
 * <td>DEBUG_OUTPUT_RECORD</td>
 * <td>否</td>
 * <td>要打印调试信息的记录数量，默认为10，最多100</td>
 * </tr>
 * <tr>
 * <td>FILTER_RULE</td>
 * <td>否</td>
 * <td>表达式布尔结果，过虑满足条件的记录，如：A > 100</td>
 * </tr>
 * <tr>
 * <td>KEEP_NULL</td>
 * <td>否</td>
 * <td>是否使用NULL保持，默认为false</td>
 * </tr>
 * 
 * </table>
 *
 */
public class DefaultTransformer extends DMTransformer {

	/**
	 * Shared by every instance of the class for initialization, lookup and debug messages.
	 */
	private static Log log=Log.logFor(DefaultTransformer.class);

	/** 变量列表 */
	protected Map<String, TRNodeObject> mapVariable = new HashMap<String, TRNodeObject>();
	/** 输入字段转换表达式汇总列表。 */
	protected List<TRExpression> exprList = new ArrayList<TRExpression>();
	/** 是否打印调试信息，默认不打印 */
	protected boolean bDebug = false;
	/** 打印前N条数据的调试信息，默认为10条 */
	protected int debugOutputRecord = 10;

	/** 是否允许前置规则内容 */
	protected boolean bUsePrerule = false;
	/** 是否允许过滤 */
	protected boolean bUseFilter = false;
	/** 是否使用null保持 */
	protected boolean bKeepNull = false;
	//增加标志-dm.tr.global.nvl2--允许keepnull全局有效
	protected static final String SYS_PROP_DM_TR_GLOBAL_NVL2 = "dm.tr.global.nvl2";
	/**
	 * Read from the system property only when KEEP_NULL is true, so this stays false whenever
	 * KEEP_NULL is off.
	 */
	protected boolean enableGlobalNvl2=false;//默认关闭全局有效
	/** 记录前置规则中声明的变量的作用域 */
	protected Map<Token, Integer> mapPreRuleVarScope = new HashMap<Token, Integer>();
	
	/**
	 * Guarded by the inherited initialized flag, so repeated calls do nothing; the flag is set
	 * only after lookups and expressions are ready, so a failed call can be retried from the
	 * start.
	 */
	@Override
	public void initialize() throws DMTransformerException {
		// 如果已经初始化，就不需要再执行
		if (initialized)
			return;

		// 初始化输入数据字段的描述
		columnMetaInput = prop.getColumnMeta();
		// Output metadata is required as well, because initTRExpress builds one expression per
		// output column and transform sizes the new record from it.
		if (columnMetaInput == null)
			throw new DMTransformerException(Messages						//
					.getString("System.Initial.ColumnMetaEmpty"));

		columnMetaOutput = prop.getColumnMetaOutput();
		if (columnMetaOutput == null)
			throw new DMTransformerException(Messages						//
					.getString("System.Initial.ColumnMetaEmpty"));

		//是否使用null保障值，同时兼容dm.tr.global.nvl2参数动态设置全局开关	
		String keepnull = prop.getProperty("KEEP_NULL");
		if (keepnull != null) {
			// KEEP_NULL is trimmed and compared ignoring case, so " True " enables it; DEBUG below
			// is compared exactly.
			if (keepnull.trim().equalsIgnoreCase("true")) {
				bKeepNull = true;
			} else {
				bKeepNull = false;
			}
		} else {
			bKeepNull = false;
		}
		if(bKeepNull) {
			String enableGlobalNvl2Str = System.getProperty(SYS_PROP_DM_TR_GLOBAL_NVL2);
			// A blank or absent system property leaves enableGlobalNvl2 false; otherwise
			// Boolean.parseBoolean turns anything but a case-insensitive "true" into false.
			if(!StringUtil.isBlank(enableGlobalNvl2Str)) {
				enableGlobalNvl2 = Boolean.parseBoolean(enableGlobalNvl2Str); 
				log.message("KEEP_NULL is set [true], and dm.tr.global.nvl2 is set ["+enableGlobalNvl2Str+"]");
			}
		}
		//对于要求keepnull的数据转换引擎，需要设置当前作业的线程上下文的变量（与dm.tr.global.nvl2参数配置同时生效）
		DMContext.put("TransformRuleKeepNull", (bKeepNull && enableGlobalNvl2));
		
		// 如果使用前置规则
		String prerule = prop.getProperty("PRE_RULE");
		if (prerule != null && !prerule.equals("")) {
			// 解析前置表达式
			exprPreRule = TRParserNew.parseInPrerule(-1, prerule, columnMetaInput, 
					lookupPool, mapVariable, mapPreRuleVarScope, bKeepNull);
			// The pre-rule is enabled only if parsing yields something to run: old syntax needs at
			// least one argument, and new syntax needs more than block code.
			if( !exprPreRule.bNewSyntax && exprPreRule.getArgumentsSize() == 0) {
				bUsePrerule = false;
			}
			else if(exprPreRule.bNewSyntax && TRParserNew.onlyBlockCode(exprPreRule.arguments)) {
				bUsePrerule = false;
			}
			else {
				bUsePrerule =true;
			}
		}

		// 如果使用过滤规则
		String filter = prop.getProperty("FILTER_RULE");
		// The filter is parsed against the output metadata, not the input metadata, because
		// transform evaluates it on the newly built record.
		if (filter != null && !filter.equals("")) {
			// 解析过滤表达式
			exprFilter = TRParserNew.parse(-2,
					filter, columnMetaOutput, lookupPool, mapVariable,
					mapPreRuleVarScope, bKeepNull);
			if(!exprFilter.bNewSyntax && exprFilter.getArgumentsSize() == 0 ) {
				bUseFilter = false;
			}
			else if(exprFilter.bNewSyntax && TRParserNew.onlyBlockCode(exprFilter.arguments)) {
				bUseFilter =false;
			}
			else {
				bUseFilter =true;
			}
		}


		// 调试
		String debug = prop.getProperty("DEBUG");
		// Only the exact string "true" turns debugging on; "TRUE" or " true" leave it off.
		if (StringUtil.isBlank(debug)) {
			bDebug = false;
		} else if (debug.equals("true")) {
			bDebug = true;
		} else {
			bDebug = false;
		}

		// Worked values: "5" gives 5, "250" is capped to 100, a non-numeric value such as "abc"
		// also gives 100, and an absent property keeps the default of 10.
		String recordCnt = prop.getProperty("DEBUG_OUTPUT_RECORD");
		if (recordCnt != null) {
			try {
				long n = Long.parseLong(recordCnt);
				if (n > 100) {
					debugOutputRecord = 100;
				} else {
					debugOutputRecord = (int) n;
				}
			} catch (Exception e) {
				debugOutputRecord = 100;
			}
		}

		// 初始化数据库参考表
		try {
			// Lookups are loaded before the expressions are parsed, and both parse steps receive
			// lookupPool.
			initDynamicLookup(); // 动态Loookup初始化
		} catch (DMTransformerException e) {
			log.error("Initialize lookup mapping error at ["+description+"]");
			throw e;
		}

		// 初始化表达式
		try {
			initTRExpress();
		} catch (DMTransformerException e) {
			log.error("Initialize transform rule expression error at ["+description+"]");
			throw e;
		}
		
		// 初始化完成
		initialized = true;
	}

	/**
	 * 初始化动态的参考表
	 * 
	 * @throws DMTransformerException
	 *             初始化出错抛出异常
	 */
	private void initDynamicLookup() throws DMTransformerException {
		log.message("Initialize dynamic lookup table.");

		// Each entry of the inherited lookupDynamicPool is one table; any failure aborts the whole
		// initialization with the table key in the message.
		for (String key : lookupDynamicPool.keySet()) {

			Map<String, String> prop = lookupDynamicPool.get(key);

			// 获得Lookup的参数值
			String jdbcDriver = prop.get("JDBC_DRIVER");
			String jdbcURL = prop.get("JDBC_URL");
			String jdbcUser = prop.get("JDBC_USERID");
			String jdbcPassword = prop.get("JDBC_PASSWORD");
			String jdbcDbType = prop.get("JDBC_DBTYPE");
			String sqlSelect = prop.get("SQL_SELECT_STATEMENT");

			if (jdbcDriver == null || jdbcDriver.equals("")) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.PropertyIsEmpty",
								"JDBC_DRIVER_CLASS");
				DMTransformerException ex = new DMTransformerException(msg);

				throw ex;
			}

			if (jdbcURL == null || jdbcURL.equals("")) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.PropertyIsEmpty",
								"JDBC_URL");
				DMTransformerException ex = new DMTransformerException(msg);

				throw ex;
			}

			if (jdbcUser == null || jdbcUser.equals("")) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.PropertyIsEmpty",
								"JDBC_USERID");
				DMTransformerException ex = new DMTransformerException(msg);

				throw ex;
			}

			// Unlike the user, an empty password is accepted; only a missing one is rejected.
			if (jdbcPassword == null) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.PropertyIsEmpty",
								"JDBC_PASSWORD");
				DMTransformerException ex = new DMTransformerException(msg);

				throw ex;
			}

			if (sqlSelect == null || sqlSelect.equals("")) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.PropertyIsEmpty",
								"SQL_SELECT_STATEMENT");
				DMTransformerException ex = new DMTransformerException(msg);

				throw ex;
			}
			
			// Passwords shorter than 16 characters pass through getPasswordDecrypt unchanged.
			jdbcPassword = getPasswordDecrypt(jdbcPassword, "<DECRYPT_KEY>" );

			// 装载JDBC类并连接数据库
			Driver driver = null;
			Connection dbcon = null;

			try {
				log.message("Load jdbc driver class:"+jdbcDriver);
				// The driver is resolved through DMPluginUtil using the optional JDBC_DBTYPE; the
				// load failure is kept as the cause of the thrown exception.
				driver = DMPluginUtil.getDriver(jdbcDriver, jdbcDbType);
			} catch (Exception e) {
				e.printStackTrace();
				String s = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.JDBCDriverLoadError",
								jdbcDriver);
				DMTransformerException ex = new DMTransformerException(s, e);
				throw ex;
			}

			try {
				log.message("Connect DB URL="+jdbcURL+", using account '"+jdbcUser+"'");
				dbcon = DMPluginUtil.connect(driver, jdbcURL, jdbcUser,
						jdbcPassword);
				// Setting auto-commit inside the same try means a failure here also closes the
				// connection before the error is thrown.
				dbcon.setAutoCommit(false);
			} catch (SQLException e) {
				String s = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.JDBCConnectError", jdbcURL);
				DMTransformerException ex = new DMTransformerException(s, e);
				if (dbcon != null) {
					try {
						dbcon.close();
					} catch (SQLException e2) {
						// ignore
					}
				}
				throw ex;
			}
			try {
				// Isolation and read-only are best-effort hints; a driver that rejects them does
				// not stop the load.
				dbcon.setTransactionIsolation(Connection.TRANSACTION_NONE);
			} catch (SQLException e) {
				// ignore
			}
			try {
				dbcon.setReadOnly(true);
			} catch (SQLException e) {
				// ignore
			}

			Statement stmt = null;
			ResultSet rs = null;

			try {
				stmt = dbcon.createStatement(
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
				try {
					// The fetch size is only a hint for streaming large tables, so a rejection is
					// ignored.
					stmt.setFetchSize(2048);
				} catch (SQLException e) {
					// ignore
				}
				log.message("Lookup SQL SELECT Statement:"+sqlSelect);
				rs = stmt.executeQuery(sqlSelect);

				// 校验SELECT语句的字段数量是否为2
				ResultSetMetaData rsMeta = rs.getMetaData();
				int retrieveCols = rsMeta.getColumnCount();
				// Column 1 becomes the lookup key and column 2 the value, so any other column
				// count is rejected before any row is read.
				if (retrieveCols != 2) {
					String s = "Error occured when initialize dynamic lookup table '"
							+ key
							+ "'\n"
							+ "The SQL select statement must include two columns.\n"
							+ sqlSelect;
					DMTransformerException ex = new DMTransformerException(s);
					throw ex;
				}

				Map<String, String> map = new HashMap<String, String>(10000);
				int count = 0;
				while (rs.next()) {
					String s1 = rs.getString(1);
					String s2 = rs.getString(2);
					String keyCol = ((s1 == null) ? null : new String(s1));
					// A null key or value is stored as null. A repeated key overwrites the earlier
					// value, so the last row read wins.
					String valueCol = ((s2 == null) ? null : new String(s2));
					map.put(keyCol, valueCol);
					count++; //记录条数
					// Progress is logged every 100000 rows, for example at 100000 and 200000.
					if( count % 100000 == 0) {
						log.message("Read lookup data "+count+" records");
					}
				}

				// The map is registered under the same key as its configuration entry, so rules
				// refer to the table by that name.
				putLookupMap(key, map);

				log.message("Generate dynamic lookup table for '" + key + "' with "
						+ count + " key/value mapping.");

			} catch (SQLException e) {
				String s = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ "The SQL select statement execute failed: "
						+ sqlSelect
						+ "\n"
						+ e.getMessage()
						+ ", SQLState="
						+ e.getSQLState()
						+ ", SQLErrorCode=" + e.getErrorCode();
				// SQLState and the vendor error code are copied into the message text, since the
				// SQLException is not attached as the cause.
				DMTransformerException ex = new DMTransformerException(s);
				throw ex;
			} finally {
				try {
					if (stmt != null)
						stmt.close();

					// Committing ends the transaction started when auto-commit was turned off,
					// before the connection is closed; errors during cleanup are swallowed so they
					// cannot hide an exception from the try block.
					dbcon.commit();
				} catch (SQLException e) {
					// ignore
				}
				try {
					dbcon.close();
				} catch (SQLException e) {
					// ignore
				}
			}
		}

	}
	
	
	/**
	 * 解密密码，密钥为null或密码长度不足16位时原样返回
	 * 
	 * @param password
	 *            密码
	 * @param descryKey
	 *            解密密钥
	 * @return 解密后的密码
	 */
	public String  getPasswordDecrypt(String password, String descryKey) {
		// Example: with a non-null key, a 20-character value is passed to Crypto.decrypt, while an
		// 8-character value is returned as is.
		if( descryKey == null) return password;
		if(password.length() >= 16) {
			password = Crypto.decrypt(password, descryKey);
			return password;
		}
		else {
			return password;
		}
	}
	

	/**
	 * 初始化转换表达式
	 * 
	 * @throws DMTransformerException
	 *             初始化出错抛出异常
	 */
	private void initTRExpress() throws DMTransformerException {
		// exprList is filled in output-column order, so index i in exprList always matches index i
		// in columnMetaOutput, which transform relies on.
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			TRExpression expr = null;
			
			// Each column gets a fresh scope map seeded with the pre-rule scopes, so scope entries
			// added while parsing one column's rule do not carry over to the next column;
			// mapVariable, by contrast, is shared.
			Map<Token, Integer> mapVarScope = new HashMap<Token, Integer>(); //内部变量范围
			mapVarScope.putAll(mapPreRuleVarScope);				//将前置规则的变量放入
			
			// 首先采用rule属性的规则
			String rule = columnMetaOutput.get(i).rule;
			// An empty rule falls back to the output column's own name, which maps the input
			// column of that name directly.
			if (rule.equals("")) {
				rule = columnMetaOutput.get(i).columnName;
			}
			expr = TRParserNew.parse(i, rule, columnMetaInput, lookupPool,
					mapVariable, mapVarScope, bKeepNull);

			// 如果解析没有结果，就采用字段自动映射，即字段名与字段名直接映射
			if (!expr.bNewSyntax && expr.getArgumentsSize() == 0) {
				expr = TRParserNew.parse(i,
						columnMetaOutput.get(i).columnName, columnMetaInput,
						lookupPool, mapVariable, mapVarScope,bKeepNull);
			}else if(expr.bNewSyntax && TRParserNew.onlyBlockCode(expr.arguments)) {
				//代码块为空，也采用字段名直接映射。
				expr = TRParserNew.parse(i,
						columnMetaOutput.get(i).columnName, columnMetaInput,
						lookupPool, mapVariable, mapVarScope,bKeepNull);
			}
			
			exprList.add(expr);
		}
	}

	@Override
	protected IDMRecord transform(IDMRecord record)
			throws DMTransformerException {

		// The pre-rule runs before the debug dump, so the "before" text reflects the record after
		// the pre-rule has run.
		if (bUsePrerule)
			exprPreRule.doExpress(record); // 运行前置处理

		StringBuffer sbuf = new StringBuffer();
		// Debug output covers only records whose inherited recordCount is below debugOutputRecord,
		// so a negative setting prints nothing.
		if (bDebug && recordCount < debugOutputRecord) {
			String msg = "\nBefore transform record [" + recordCount + "] : ";
			sbuf.append(msg);
			for (int ncol = 0; ncol < columnMetaInput.size(); ncol++) {
				if (ncol > 0) {
					sbuf.append(",");
				}
				sbuf.append(columnMetaInput.get(ncol).getColumnName()).append(
						"=");
				String data = record.getData(ncol);
				if (data == null) {
					sbuf.append("<NULL>");
				} else {
					sbuf.append(data);
				}
			}
		}

		// Each doRule call appends one value with addData, so the new record is filled strictly in
		// column order.
		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			TRExpression expr = exprList.get(i);

			try {
				//KEEP_NULL与dm.tr.global.nvl2同时生效时保留null值
				if (bKeepNull && enableGlobalNvl2)
					doRuleWithNull(i, expr, record, newrec);
				else {
					doRule(i, expr, record, newrec);
				}
			} catch (RuntimeException ex) {
				String msg = ex.getMessage() + " at column " + (i + 1)
						+ ", expr=" + expr;
				System.out.println(msg);
				throw ex;
			}
		}

		if (bUseFilter) {
			Object ret = exprFilter.doExpress(newrec);
			// A wrapped node is unwrapped first, so its inner value goes through the type checks
			// below.
			if (ret instanceof TRNodeObject) {
				ret = ((TRNodeObject) ret).getValue();
			}

			if (ret instanceof Boolean) {
				if ((Boolean) ret) {
					recordCountFilterPass++;		//符合过滤规则的数量
				} else {
					// Returning null signals that the record is dropped; the pass and out counters
					// are inherited and together count the filtered records.
					newrec = null; // 过滤掉
					recordCountFilterOut++;			//被过滤掉的数量
				}
			} else if (ret instanceof TRNodeBoolean) {

				if (((TRNodeBoolean) ret).getBoolean()) {
					recordCountFilterPass++;		//符合过滤规则的数量
				} else {
					newrec = null; // 过滤掉
					recordCountFilterOut++;			//被过滤掉的数量
				}
			} else if (ret instanceof String) {
				// String results are compared ignoring case: "TRUE" passes, while "yes" or "1"
				// filter the record out.
				if (((String) ret).toLowerCase().equals("true")) {
					recordCountFilterPass++;		//符合过滤规则的数量
				} else {
					newrec = null; // 过滤掉
					recordCountFilterOut++;			//被过滤掉的数量
				}
			} else {
				// Any other result type, including a null result, stops the transform with an
				// exception rather than guessing a truth value.
				String msg = "The return value of filter expression is not Boolean";
				throw new DMTransformerException(msg);
			}
		}

		if (bDebug && recordCount < debugOutputRecord) {
			String msg = "\nAfter transform record  [" + recordCount + "] : ";
			sbuf.append(msg);

			if (newrec == null) {
				if(bUseFilter)		sbuf.append("This record is filter. \n");
				else				sbuf.append("This record is null. ");
			} else {
				for (int ncol = 0; ncol < columnMetaOutput.size(); ncol++) {
					if (ncol > 0) {
						sbuf.append(",");
					}
					sbuf.append(columnMetaOutput.get(ncol).getColumnName())
							.append("=");
					String data = newrec.getData(ncol);
					if (data == null) {
						sbuf.append("<NULL>");
					} else {
						sbuf.append(data);
					}
				}
			}

			log.message(sbuf.toString());
		}
		return newrec;
	}

	/**
	 * 转换规则
	 * 
	 * @param col
	 *            目标列编号
	 * @param expr
	 *            表达式
	 * @param inputrec
	 *            输入数据
	 * @param outputrec
	 *            目标数据(本方法结果保存到这里)
	 * @throws DMTransformerException
	 *             转换失败抛出异常
	 */
	protected void doRule(int col, TRExpression expr, IDMRecord inputrec,
			IDMRecord outputrec) throws DMTransformerException {
		// 执行表达式获得返回值
		Object retobj = expr.doExpress(inputrec);

		// A byte-array node is stored as its raw value so the bytes are not turned into text;
		// every other result is stored as its string form.
		if (retobj instanceof TRNodeObject) {
			if( ((TRNodeObject) retobj).isByteArray()) {
				outputrec.addData(((TRNodeObject) retobj).getValue());
			}
			else {
				outputrec.addData(retobj.toString());
			}
		}
		else {
			outputrec.addData(retobj.toString());
		}
	}
	
	
	/**
	 * 转换规则，表达式结果为null时在目标数据中保留null
	 */
	protected void doRuleWithNull(int col, TRExpression expr, IDMRecord inputrec,
			IDMRecord outputrec) throws DMTransformerException {
		// 执行表达式获得返回值
		Object retobj = expr.doExpress(inputrec);

		if (retobj instanceof TRNodeObject) {
			if( ((TRNodeObject) retobj).isByteArray()) {
				outputrec.addData(((TRNodeObject) retobj).getValue());
			}
			else if(((TRNodeObject) retobj).getValue() == null) {
				outputrec.addData((Object)null);
			}
			else {
				outputrec.addData(retobj.toString());
			}
		}
		else {
			outputrec.addData(retobj.toString());
		}
	}
	
	

	/**
	 * Nothing is held per run, since the lookup connections are already closed during
	 * initialization.
	 */
	@Override
	protected void close() throws DMTransformerException {

	}

	@Override
	public void uninitialize() {
		// Skipped when never initialized, so exprList is only released after initialize has filled
		// it.
		if (!initialized)
			return;
		super.uninitialize();

		for (TRExpression expr : exprList) {
			expr.uninitialize();
		}

	}
}
