/*
 * Serializable entry for a card type: bank logo icon, bank name and card type, which have setters
 * but no getters.
 */
package com.unionpay.tsm.data;

import java.io.Serializable;

public class UPCardTypeListItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bankLogoIcon;
	private String bankName;
	private String cardType;

	public void setBankLogoIcon(String bankLogoIcon) {
		this.bankLogoIcon = bankLogoIcon;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
}
