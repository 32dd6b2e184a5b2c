/*
 * Android service that sets up device info and the native message environment on creation, then
 * builds one UPTsmProvider over the MediaEngine secure element.
 */
package com.unionpay.tsm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.unionpay.tsm.mediaengine.MediaEngine;
import com.unionpay.tsm.utils.DeviceInfo;
import com.unionpay.tsm.utils.UPTsmMessageFactory;

/**
 * TSM服务：创建UPTsmProvider，并通过Binder交给同一进程中的宿主
 */
public class UPTsmService extends Service {

	private UPTsmProvider provider;

	public class LocalBinder extends Binder {

		public UPTsmProvider getProvider() {
			return provider;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DeviceInfo.setContext(this);
		UPTsmMessageFactory.initJNIEnv(this);
		provider = new UPTsmProvider(this, MediaEngine.getInstance());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, but every binder returns the same provider built in
		// onCreate.
		return new LocalBinder();
	}
}
