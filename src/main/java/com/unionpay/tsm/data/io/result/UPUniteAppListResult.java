/*
 * Result body made from a status that then holds the app list array passed to setAppList, which
 * has no getter.
 */
package com.unionpay.tsm.data.io.result;

import com.unionpay.tsm.data.UPUniteAppListItem;

public class UPUniteAppListResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private UPUniteAppListItem[] appList;

	public UPUniteAppListResult(String statusCode, String statusDescription) {
		super(statusCode, statusDescription);
	}

	public void setAppList(UPUniteAppListItem[] appList) {
		this.appList = appList;
	}
}
