/*
 * A plain holder for one script run's report: the identifiers of the step it belongs to
 * (scripttype, filename, extention, bussentity, category, job, step, taskdate, tasktime), the
 * captured output, a message, the return code, an error flag and completetask. Each field is read
 * and written only through its getter and setter, with no checks and no defaults beyond Java's
 * own.
 */
package com.lanmeren.trinity.jcs2.jcsrun.execution;

/**
 * What a script thread reports back: the step it ran for, its output log, return code and error.
 */
public class ScriptFileResult {

	private String scripttype;
	private String filename;
	private String extention;
	private String bussentity;
	private String category;
	private String job;
	private String step;
	private String taskdate;
	private String tasktime;
	/**
	 * Carries the whole output as one string, and stays null until setOutputlog is called.
	 */
	private String outputlog;
	private String message;
	/**
	 * Starts at 0 and keeps that value if setReturncode is never called, so a 0 alone does not
	 * show that the script ran.
	 */
	private int returncode;
	private boolean error;
	/**
	 * Volatile, so a value written by one thread is seen at once by another thread that reads it;
	 * the other fields have no such guarantee of their own.
	 */
	private volatile boolean completetask;

	public String getScripttype() {
		return scripttype;
	}

	public void setScripttype(String scripttype) {
		this.scripttype = scripttype;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getExtention() {
		return extention;
	}

	public void setExtention(String extention) {
		this.extention = extention;
	}

	public String getBussentity() {
		return bussentity;
	}

	public void setBussentity(String bussentity) {
		this.bussentity = bussentity;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getTaskdate() {
		return taskdate;
	}

	public void setTaskdate(String taskdate) {
		this.taskdate = taskdate;
	}

	public String getTasktime() {
		return tasktime;
	}

	public void setTasktime(String tasktime) {
		this.tasktime = tasktime;
	}

	public String getOutputlog() {
		return outputlog;
	}

	public void setOutputlog(String outputlog) {
		this.outputlog = outputlog;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getReturncode() {
		return returncode;
	}

	public void setReturncode(int returncode) {
		this.returncode = returncode;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isCompletetask() {
		return completetask;
	}

	public void setCompletetask(boolean completetask) {
		this.completetask = completetask;
	}

}
