/*
 * Holds seID, seIDAlias and seIDAliasType as strings, using the capital ID spelling in both field
 * and accessor names. Values pass through unchecked and default to null.
 */
package com.unionpay.tsm.data.param;

public class UPInfoCompareParam {

	private String seID;
	private String seIDAlias;
	private String seIDAliasType;

	public String getSeID() {
		return seID;
	}

	public void setSeID(String seID) {
		this.seID = seID;
	}

	public String getSeIDAlias() {
		return seIDAlias;
	}

	public void setSeIDAlias(String seIDAlias) {
		this.seIDAlias = seIDAlias;
	}

	public String getSeIDAliasType() {
		return seIDAliasType;
	}

	public void setSeIDAliasType(String seIDAliasType) {
		this.seIDAliasType = seIDAliasType;
	}
}
