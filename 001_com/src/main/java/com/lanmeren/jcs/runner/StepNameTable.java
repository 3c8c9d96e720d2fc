/*
 * Names of runner step kinds, each constant equal to its own name; these runners pass
 * TeradataScriptRunner when creating their process monitor.
 */
package com.lanmeren.jcs.runner;

public interface StepNameTable {
	
	String ExternalCommandRunner="ExternalCommandRunner";
	String DataManagementRunner="DataManagementRunner";
	String RecoveryDMRunner="RecoveryDMRunner";
	String BigDataRunner="BigDataRunner";
	String TeradataScriptRunner="TeradataScriptRunner";
	String SQLScriptRunner="SQLScriptRunner";
	String FTPRunner="FTPRunner";
	String MailRunner="MailRunner";
	String SQLReportRunner="SQLReportRunner";
	String RestClientRunner="RestClientRunner";
	
}
