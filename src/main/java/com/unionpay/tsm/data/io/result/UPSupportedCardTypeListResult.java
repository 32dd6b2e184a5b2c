/*
 * Result body made from a status, then given a card type list by setter; the array reference is
 * kept as passed.
 */
package com.unionpay.tsm.data.io.result;

import com.unionpay.tsm.data.UPCardTypeListItem;

public class UPSupportedCardTypeListResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;

	private UPCardTypeListItem[] cardTypeList;

	public UPSupportedCardTypeListResult(String statusCode, String statusDescription) {
		super(statusCode, statusDescription);
	}

	public void setCardTypeList(UPCardTypeListItem[] cardTypeList) {
		this.cardTypeList = cardTypeList;
	}
}
