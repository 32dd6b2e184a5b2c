/*
 * Adds no fields; carries only the status inherited from UPBaseResult.
 */
package com.unionpay.tsm.data.io.result;

public class UPAddonGetSeAppListResult extends UPBaseResult {

	private static final long serialVersionUID = 1L;
}
