/*
 * Two-part key of a table layout: the table uid and the layout name. Without equals or hashCode
 * overrides, instances compare by identity, so equal values do not match as map keys.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;

public class MetatablelayoutPK implements Serializable {

	private static final long serialVersionUID = 8094377242879938838L;
	private String metatableuid;
	private String layoutname;

	public String getMetatableuid() {
		return metatableuid;
	}

	public void setMetatableuid(String metatableuid) {
		this.metatableuid = metatableuid;
	}

	public String getLayoutname() {
		return layoutname;
	}

	public void setLayoutname(String layoutname) {
		this.layoutname = layoutname;
	}

}
