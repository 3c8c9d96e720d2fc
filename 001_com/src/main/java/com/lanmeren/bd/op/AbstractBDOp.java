/*
 * Base for operations that hold an id, name, description, configuration and auth, with a logger
 * made for the runtime subclass.
 */
package com.lanmeren.bd.op;

import com.lanmeren.bd.auth.BDAuth;
import com.lanmeren.bd.conf.BDConfiguration;
import com.lanmeren.bd.util.LogUtil;

import java.util.logging.Logger;

public abstract class AbstractBDOp implements BDOperation {

	protected Logger log;

	protected String id;
	protected String name;
	protected String descritption;

	protected BDConfiguration configuration;

	protected BDAuth auth;

	protected AbstractBDOp(){
		log = LogUtil.getLogger(getClass());
	}

	@Override
	public void setOpId(String id) {
		this.id = id;
	}

	@Override
	public String getOpId() {
		return id;
	}

	@Override
	public void setOpName(String name) {
		this.name = name;
	}

	@Override
	public String getOpName() {
		return name;
	}

	@Override
	public void setOpDescription(String description) {
		this.descritption = description;
	}

	@Override
	public String getOpDescription() {
		return descritption;
	}
	@Override
	public void setConfiguration(BDConfiguration configuration) {
		// Copies id and name as they are now, so they must be set first; a later setOpId does not
		// update the map. The current time in milliseconds is stored as the start time. A null
		// argument fails at the first put with a NullPointerException.
		this.configuration = configuration;
		this.configuration.getConfiguration().put("trinity.bd.op.id", id);
		this.configuration.getConfiguration().put("trinity.bd.op.name", name);
		this.configuration.getConfiguration().put("trinity.bd.op.time.start", Long.toString(System.currentTimeMillis()));
	}

	@Override
	public BDConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public BDAuth getBDAuth() {
		return auth;
	}

	@Override
	public void setBDAuth(BDAuth auth) {
		this.auth = auth;
	}
}
