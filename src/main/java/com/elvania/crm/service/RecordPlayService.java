/*
 * Bound service that owns one RecordPlayer, created in onCreate and released in onDestroy. Clients
 * bind, cast the IBinder to LocalBinder, call getService, then getRecordPlayer.
 */
package com.elvania.crm.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.elvania.crm.util.RecordPlayer;

/**
 * 录音、播放Service
 */
public class RecordPlayService extends Service {
	private final IBinder binder = new LocalBinder();
	/**
	 * Null before onCreate and still referenced after release in onDestroy.
	 */
	RecordPlayer recordPlayer;

	@Nullable

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		recordPlayer = new RecordPlayer();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(recordPlayer!=null){
			recordPlayer.release();
		}
	}

	// Class used for the client Binder
	public class LocalBinder extends Binder {
		public RecordPlayService getService() {
			// Return this instance of RecordPlayService so clients can call public methods
			return RecordPlayService.this;
		}
	}

	/**
	 * Returns the single player shared by every bound client.
	 */
	public RecordPlayer getRecordPlayer() {
		return recordPlayer;
	}
}
