package com.miritix.alanjackson;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A tiny IntentService that loads audio caches in a background thread and reports the result
 * with local broadcasts.
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcaster;
	
	private volatile Cancellable activeLoad;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override	// IntentService
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override	// IntentService
	public void onDestroy() {
		// This cancels a load still running when the service is destroyed, for example after
		// stopSelf() from a CANCEL.
		if(activeLoad != null) {
			activeLoad.cancel();
			activeLoad = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancellation is done in onStartCommand
		if(ACTION_CANCEL.equals(intent.getAction())) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		if(filename == null || filename.length() <= 0) {
			Intent loadErrorBroadcast = new Intent();
			loadErrorBroadcast.setAction(ACTION_BROADCAST_ERROR);
			loadErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Request extras are copied into every result broadcast so receivers can match a
			// result to the request that caused it; a request may have none.
			loadErrorBroadcast.putExtras(intent);
			broadcaster.sendBroadcast(loadErrorBroadcast);
			return;
		}
		// Each intent gets a new token. onStartCommand cancels it from the main thread while load
		// runs on the worker thread, which keeps its own reference: onDestroy clears the field.
		Cancellable token = activeLoad = new CancellationToken();
		AudioCacheMap cacheMap;
		try {
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			cacheMap.load(this, filename, token);
			// A cancelled load is not registered with AudioCacheService. Its broadcast adds the
			// filename on top of the copied request extras.
			if(token.isCancelled()) {
				Intent load = new Intent();
				load.setAction(ACTION_BROADCAST_CANCELLED);
				load.addCategory(Intent.CATEGORY_DEFAULT);
				load.putExtras(intent.getExtras() );
				load.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(load);
				return;
			} else {
				AudioCacheService.registerCache(filename, cacheMap);
				Intent load = new Intent();
				load.setAction(ACTION_BROADCAST_LOADED);
				load.addCategory(Intent.CATEGORY_DEFAULT);
				load.putExtras(intent.getExtras() );
				broadcaster.sendBroadcast(load);
				return;
			}
	
		} catch (FileNotFoundException e) {
			// This is caught before IOException, its superclass, so a missing file gets its own
			// broadcast.
			Intent fileNotFoundBroadcast = new Intent();
			fileNotFoundBroadcast.setAction(ACTION_BROADCAST_FILE_NOT_FOUND);
			fileNotFoundBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			fileNotFoundBroadcast.putExtras(intent.getExtras() );
			broadcaster.sendBroadcast(fileNotFoundBroadcast);
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only an IOException reaches this point, because every other path returns.
		Intent loadErrorBroadcast = new Intent();
		loadErrorBroadcast.setAction(ACTION_BROADCAST_ERROR);
		loadErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		loadErrorBroadcast.putExtras(intent.getExtras() );
		broadcaster.sendBroadcast(loadErrorBroadcast);	
	}

	@Override	// Service
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent !=null) {
			// A CANCEL action cancels the active load and stops the service
			String action = intent.getAction();
			// A CANCEL intent is still passed to super, so it is also queued for onHandleIntent,
			// which passes over it.
			if( action != null && action.equals(ACTION_CANCEL) ) {
				if(activeLoad != null) activeLoad.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static private final String ACTION_CANCEL =
		"com.miritix.alanjackson.AudioCacheLoader.action.CANCEL";
	static private final String ACTION_BROADCAST_LOADED =
		"com.miritix.alanjackson.AudioCacheLoader.broadcast.LOADED";
	static private final String ACTION_BROADCAST_CANCELLED =
		"com.miritix.alanjackson.AudioCacheLoader.broadcast.CANCELLED";
	static private final String ACTION_BROADCAST_ERROR =
		"com.miritix.alanjackson.AudioCacheLoader.broadcast.ERROR";
	static private final String ACTION_BROADCAST_FILE_NOT_FOUND =
	  "com.miritix.alanjackson.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static private final String EXTRA_FILENAME =
		"com.miritix.alanjackson.extra.FILENAME";
}
