/*
 * Message-less checked exception; postToEcashServer in BasePbocManager catches it separately from
 * IOException.
 */
package com.unionpay.tsm.io;

/**
 * 服务器返回400或401时抛出，表示会话密钥需要重新协商
 */
public class AuthException extends Exception {

	private static final long serialVersionUID = 1L;
}
