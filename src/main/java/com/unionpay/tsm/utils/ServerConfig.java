/*
 * Mutable base URL for TSM requests, ending in "/"; tests reassign it.
 */
package com.unionpay.tsm.utils;

/**
 * TSM服务器地址，以"/"结尾，各接口路径拼接在其后
 */
public final class ServerConfig {

	public static String serverUrl = UPTsmMessageFactory.getTsmServerUrl();
}
