/*
 * Checks a job dependency rule by generating Java source for a class JDTemp, compiling it at
 * runtime and calling it by reflection. The constructor fixes the imports and the start of
 * check(), which builds the rule class from the job's values as string literals. checkDependency
 * then adds the rule text twice, once as a literal for the step log and once as code assigned to
 * ret, and compiles the source. It runs check and then getLog; any compile or invocation failure
 * is logged and yields false.
 */
package com.lanmeren.jcs.server.dependency;

import com.lanmeren.jcs.server.log.JCSLog;

/**
 *job dependent rule check class
 */
public class JobDependencyRuleCheck {
	private final static String CLASS_NAME = "JDTemp";
	private final static String IMPORT_LINE = "import com.lanmeren.jcs.server.dependency.JobDependencyInterface;\n";
	private final static String CLASS_FOOTER = "\n}";
	private String importStr = "";
	private String classBody = "";
	private String exp = "";
	private Class refClass;
	private String ruleExplain;
	private static final Object sync = new Object();
	
	public JobDependencyRuleCheck(Class ruleClass, String jobName, String tbName, 
			String fldValue, String targetTbName, String ddValue, String ddsValue, String dsValue,
			String ldsValue, String thdValue, String tdsValue, String ltxValue,
			String ldsSValue, String thtValue, String ttValue){
		importStr = IMPORT_LINE+"import "+ruleClass.getPackage().getName()+"."+ruleClass.getSimpleName()+";\n";
		// ruleClass needs a public constructor with fifteen String parameters in this order, the
		// last being the rule text that checkDependency appends.
		classBody = "public class "+CLASS_NAME+" {\n"+
					"  private String log = \"\";\n"+
					"  public boolean check() {\n"+
					"   JobDependencyInterface jd = new "+ruleClass.getSimpleName()+"(\""+escapeLiteral(jobName)+"\",\""+escapeLiteral(tbName)+"\","+
							"\""+escapeLiteral(fldValue)+"\",\""+escapeLiteral(targetTbName)+"\",\""+escapeLiteral(ddValue)+"\",\""+escapeLiteral(ddsValue)+"\",\""+escapeLiteral(dsValue)+"\",\""+escapeLiteral(ldsValue)+"\","+
							"\""+escapeLiteral(thdValue)+"\",\""+escapeLiteral(tdsValue)+"\",\""+escapeLiteral(ltxValue)+"\",\""+escapeLiteral(ldsSValue)+"\",\""+escapeLiteral(thtValue)+"\",\""+escapeLiteral(ttValue)+"\",";
	}
	
	public boolean checkDependency(String exp){
		this.exp = exp;
		StringBuilder codeBuffer = new StringBuilder();
		codeBuffer.append(importStr);
		codeBuffer.append(classBody);
		codeBuffer.append("\"");
		// The same text goes in escaped as the constructor's last argument and raw as code, so the
		// jd calls that run match the text replaceRule searches.
		codeBuffer.append(escapeLiteral(this.exp));
		codeBuffer.append("\");\n");
		codeBuffer.append("   boolean ret = (");
		codeBuffer.append(this.exp);
		codeBuffer.append(");\n");
		codeBuffer.append("   log = jd.getRuleStepLog();\n");
		codeBuffer.append("   return ret;\n");
		codeBuffer.append("  }\n");
		codeBuffer.append("  public String getLog() {\n");
		codeBuffer.append("    return log;\n");
		codeBuffer.append("  }\n");
		codeBuffer.append(CLASS_FOOTER);
		String codeStr = codeBuffer.toString();
		JCSLog.log(4, getClass(), "Syntax code ["+codeStr+"].");
		try {
			refClass = this.compileClass(codeStr, CLASS_NAME);
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
			return false;
		}
		try{
			Object compiledObj = refClass.newInstance();
			// check must run before getLog, because log is only assigned inside check.
			Boolean retObj = (Boolean)refClass.getMethod("check", new Class[]{}).invoke(compiledObj, new Object[]{});
			ruleExplain = (String)refClass.getMethod("getLog", new Class[]{}).invoke(compiledObj, new Object[]{});
			return retObj;
		}catch(Exception ex){
			JCSLog.logException(getClass(), ex);
			return false;
		}
	}
	
	/**
	 * Escapes a value so that it stays inside a Java string literal of the generated code
	 */
	private static String escapeLiteral(String value){
		// A null value becomes the quoted text "null" in the generated code, so the rule class
		// receives the string "null", not a null reference.
		if(value==null){
			return "null";
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	private Class compileClass(String code, String className) 
	    throws ClassNotFoundException {
		EclipseCompiler compiler;
		Class finishClass = null; 
		compiler = new EclipseCompiler();
		// The static lock lets only one compile run at a time across all instances, and every
		// compiled class is named JDTemp.
		synchronized(sync){
			finishClass = compiler.compile(className, code);
		}
	    return finishClass;
	}
	

	
	public String getRuleExplain(){
		return ruleExplain;
	}
}
