package com.lanmeren.trinity.lib.metaman;

/**
 * A metadata source opened for reading (metadata + catalog + schema), or the reason it could not be
 * opened: metaData stays null when errorMsg is set.
 */
public class MetaDataInstance {

	private IMetaData metaData;
	private String catalog;
	private String schema;
	private String errorMsg;

	public IMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(IMetaData metaData) {
		this.metaData = metaData;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
