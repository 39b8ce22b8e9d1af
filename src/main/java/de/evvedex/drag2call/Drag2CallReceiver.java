/*
 * Acts on call and reject broadcasts from the notification buttons and the glow pad. For a call it
 * sets callConfirmed and dials the number again, which CallReceiver then lets through; in every
 * case it clears the notifications and closes the confirmation screen.
 */
package de.evvedex.drag2call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Receive calls from the notification UI and setup the actual Android phone call. Also, dismiss Waring dialog if showing.
 */
public class Drag2CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if(intent.getAction().equals("de.evvedex.drag2call.drag2callreceiver.CALL_INTENT")) {

			final String phoneNumber = intent.getStringExtra("de.evvedex.drag2call.drag2callreceiver.extra.PHONE_NUMBER");
			// A missing extra counts as cancel, so only intents that set it to false place a call.
			final Boolean cancel = intent.getBooleanExtra("de.evvedex.drag2call.drag2callreceiver.extra.CANCEL", true);
			
			
			if (!cancel) {
				// A raw # would start a URI fragment, so it is encoded: *21# becomes *21%23.
				final String number = phoneNumber.replace("#", Uri.encode("#"));
				
				final Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.setData(Uri.parse("tel:" + number.trim()));

			    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		        final SharedPreferences.Editor ed = prefs.edit();
	            // Committed before starting the call so CallReceiver sees the flag when the new
	            // outgoing call arrives.
	            ed.putBoolean("callConfirmed", true);
	            ed.commit();

				context.startActivity(callIntent);
			}
			// dismiss notification
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            nm.cancelAll();

            // dismiss warning popup
			if(Drag2CallActivity.instance != null){
				Drag2CallActivity.instance.finish();
			}
		}
	}
}
