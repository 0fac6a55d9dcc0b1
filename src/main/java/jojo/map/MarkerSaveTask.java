/*
 * Runs on a worker thread started by setMark. It merges the new markers into the activity's map
 * record, creating one with the activity's map id if none was loaded, and copies all markers into
 * per-map preferences. It then saves the record to DynamoDB. On success it posts a
 * PageScriptLoader that calls the page callback with an empty param; on failure it posts the error
 * dialog.
 */
package jojo.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

final class MarkerSaveTask implements Runnable {
	final JoJoMapActivity activity;
	final Map newMarkers;
	final String callbackName;

	MarkerSaveTask(JoJoMapActivity activity, Map newMarkers, String callbackName) {
		this.activity = activity;
		this.newMarkers = newMarkers;
		this.callbackName = callbackName;
	}

	@Override
	public void run() {
		if (activity.map == null) {
			activity.map = new JoJoMap();
			activity.map.setId(activity.mapId);
		}
		activity.map.addMarkers(newMarkers);
		Map<String, String> markers = activity.map.getMarkers();
		// A file name such as "GameMap5" keeps each map apart from the volume file; it is written
		// before the remote save, so it survives a failed save.
		SharedPreferences.Editor edit = activity.getSharedPreferences("GameMap" + activity.mapId, Context.MODE_PRIVATE).edit();
		for (String key : markers.keySet()) edit.putString(key, markers.get(key));
		edit.commit();

		boolean setMapResult = true;
		try {
			activity.dynamoMapper.save(activity.map);
		} catch (Exception e) {
		    setMapResult = false;
		}
		if (setMapResult) {
			String script = String.format("javascript:%s;%s(param);", "var param={}", callbackName);
			activity.handler.post(new PageScriptLoader(this, script));
		} else {
	        final JoJoMapActivity.ErrorDialogFragment dialog = new JoJoMapActivity.ErrorDialogFragment();
	        Bundle dialogArgs = new Bundle();
	        dialogArgs.putString("Title", null);
	        dialogArgs.putString("Message", "データを取得できませんでした。接続状況をご確認ください。");
	        dialog.setArguments(dialogArgs);
	        activity.handler.post(new Runnable() {
	            @Override
	            public void run() {
	                dialog.show(activity.getSupportFragmentManager(), "ErrorDialog");
	            }
	        });
		}
	}
}
