/*
 * Read-only result body for an APDU step: commands, expected results, a progress value and a
 * bleSessionKey.
 */
package com.unionpay.tsm.data.io.result;

import com.unionpay.tsm.data.UPExpectResultListItem;

public class UPApduTaskResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private String[] apdu;
	private UPExpectResultListItem[] expectResultList;
	/**
	 * progress is an int, so it reads 0 when never filled.
	 */
	private int progress;
	private String bleSessionKey;

	public String[] getApdu() {
		return apdu;
	}

	public UPExpectResultListItem[] getExpectResultList() {
		return expectResultList;
	}

	public int getProgress() {
		return progress;
	}

	public String getBleSessionKey() {
		return bleSessionKey;
	}
}
