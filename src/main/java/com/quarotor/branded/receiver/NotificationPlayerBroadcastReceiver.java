/*
 * Maps the notification player's play and stop broadcasts to StreamService commands. STOP sends
 * ACTION_PLAYER_STOP and logs "pause"; PLAY sends ACTION_PLAYER_PLAY and logs "play"; both events
 * carry the "lock screen" source. Other actions are ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((context != null) && (intent != null)) {

			// Pause the stream
			if (intent.getAction().equals("com.quarotor.power96.BROADCAST_PLAYER_STOP")) {
				// The command travels as the intent action. ContextCompat.startForegroundService
				// uses the foreground start on Android O and above, where the service must then
				// call startForeground promptly.
				Intent serviceIntent = new Intent(context, StreamService.class);
				serviceIntent.setAction("com.quarotor.power96.ACTION_PLAYER_STOP");

				// Start the stream service
				ContextCompat.startForegroundService(context, serviceIntent);
				
				// Track an event in Firebase Analytics
				Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
			}

			// Unpause the stream
			else if (intent.getAction().equals("com.quarotor.power96.BROADCAST_PLAYER_PLAY")) {
				Intent serviceIntent = new Intent(context, StreamService.class);
				serviceIntent.setAction("com.quarotor.power96.ACTION_PLAYER_PLAY");

				// Start the stream service
				ContextCompat.startForegroundService(context, serviceIntent);
				
				// Track an event in Firebase Analytics
				Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
			}
		}
	}
}
