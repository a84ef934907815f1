package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers itself for one action in its constructor, and on the first matching broadcast
 * unregisters before calling the listener, so the listener gets at most one intent. iRegistered
 * keeps a second unregister, from finalize or a later broadcast, from reaching the Context again.
 */
public class OneUseBroadcastReceiver extends BroadcastReceiver {
	public static interface OnBroadcastReceived {
		void onBroadcastReceived(final Intent intent);
	}

	private OnBroadcastReceived iListener;
	private Context iContext;
	private boolean iRegistered;
	
	public OneUseBroadcastReceiver(final Context context, final String requiredActionName, final OnBroadcastReceived listener) {
		iContext = context;
		iListener = listener;
		context.registerReceiver(this, new IntentFilter(requiredActionName));
		iRegistered = true;
	}
	
	@Override
	protected void finalize() throws Exception {
		unregisterReceiver();
	}

	void unregisterReceiver() {
		if (iRegistered) iContext.unregisterReceiver(this);
		iRegistered = false;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		unregisterReceiver();
		if (iListener != null) iListener.onBroadcastReceived(intent);
	}
}
