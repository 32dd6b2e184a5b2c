/*
 * Pairs a seId with a keyWords string that is held as one value, not split. Both start null.
 */
package com.unionpay.tsm.data.param;

public class UPAppSearchParam {

	private String seId;
	private String keyWords;

	public String getSeId() {
		return seId;
	}

	public void setSeId(String seId) {
		this.seId = seId;
	}

	public String getKeyWords() {
		return keyWords;
	}

	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}
}
