/*
 * Holds type, packageName, hostPacakageName and hostHash as strings through getter and setter
 * pairs, and both accessor names keep the hostPacakageName spelling. Unlike most sibling classes
 * it has no seId field. Unset fields read as null.
 */
package com.unionpay.tsm.data.param;

public class UPAddonInitParam {

	private String type;
	private String packageName;
	private String hostPacakageName;
	private String hostHash;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getHostPacakageName() {
		return hostPacakageName;
	}

	public void setHostPacakageName(String hostPacakageName) {
		this.hostPacakageName = hostPacakageName;
	}

	public String getHostHash() {
		return hostHash;
	}

	public void setHostHash(String hostHash) {
		this.hostHash = hostHash;
	}
}
