/*
 * Wraps one long, clientSideMaxVer, which reads 0 until set; any long value is accepted.
 */
package com.unionpay.tsm.data.param;

public class UPMetorStationDataSyncParam {

	private long clientSideMaxVer;

	public long getClientSideMaxVer() {
		return clientSideMaxVer;
	}

	public void setClientSideMaxVer(long clientSideMaxVer) {
		this.clientSideMaxVer = clientSideMaxVer;
	}
}
