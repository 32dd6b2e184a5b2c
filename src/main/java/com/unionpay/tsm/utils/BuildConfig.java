package com.unionpay.tsm.utils;

public final class BuildConfig {

	public static final boolean DEBUG = false;
}
