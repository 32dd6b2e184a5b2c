/*
 * Result body adding a read-only sessionKey to the inherited status.
 */
package com.unionpay.tsm.data.io.result;

public class UPAddonExchangeSessionKeyResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private String sessionKey;

	public String getSessionKey() {
		return sessionKey;
	}
}
