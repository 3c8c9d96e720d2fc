/*
 * Contract for a named operation that carries configuration and auth and supplies the BDExecutable
 * that does its work.
 */
package com.lanmeren.bd.op;

import com.lanmeren.bd.BDOpFactoryType;
import com.lanmeren.bd.auth.BDAuth;
import com.lanmeren.bd.conf.BDConfiguration;

@BDOpFactoryType
public interface BDOperation {

	public void setConfiguration(BDConfiguration configuration);

	public BDConfiguration getConfiguration();

	public void setOpId(String id);

	public String getOpId();

	public void setOpName(String name);

	public String getOpName();

	public void setOpDescription(String description);

	public String getOpDescription();

	/** user need to override this method **/
	public <E> BDExecutable<E> getExecutable();
	/**
	 * Implementations may ignore this; DefaultBDExecOp does.
	 */
	public void setExecutable(BDExecutable<?> executable);

	public BDAuth getBDAuth();
	public void setBDAuth(BDAuth auth);
}
