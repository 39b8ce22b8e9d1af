package de.evvedex.drag2call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Receives calls from Android, checks if the phone number should be confirmed
 * first before passing to Android and eventually starts the UI to do the
 * confirmation
 */
public class CallReceiver extends BroadcastReceiver {

	private ContactHelper helper;

    /**
     * Show the call notification or open the confirmation UI
     */
	private void startCall(String phoneNumber, Context context, Boolean notifyOnly){
		if (notifyOnly){
			ContactInfo contact = helper.lookupContact(context, phoneNumber);
			ContactPhotoTask task = new ContactPhotoTask(null, contact, context, true);
			task.execute();
		} else {
			final Intent intent = new Intent(context, Drag2CallActivity.class);
			intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			context.startActivity(intent);
		}
	}

    /**
     * Check if we should start the call confirmation UI isntead of allowing the phone call to continue. If
     * the call has been confirmed, reset the preferences.
     *
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
	@Override
	public void onReceive(final Context context, final Intent intent) {

		helper = new ContactHelper();

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		Boolean enableBluetooth = !audioManager.isBluetoothA2dpOn() || (audioManager.isBluetoothA2dpOn() && settings.getBoolean("enableOnBluetooth", false));

		if ((settings.getBoolean("enableUSSDConfirm", true) || settings.getBoolean("enableCallConfirm", true)) && enableBluetooth) {

			if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
				if(settings.getBoolean("callConfirmed", false)){
					// call has been confirmed, reset prefs and do nothing - call goes through
					final SharedPreferences.Editor ed = settings.edit();
            		ed.putBoolean("callConfirmed", false);
            		ed.commit();
				} else {
					final String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					final Boolean notifyOnly = settings.getBoolean("notifyonly", false);
					if (((phoneNumber.startsWith("*") || phoneNumber.startsWith("#") || phoneNumber.startsWith("%2A") || phoneNumber.startsWith(Uri.encode("#"))) && settings.getBoolean("enableUSSDConfirm", false)) ) {
						startCall(phoneNumber, context, notifyOnly);
                	    setResultData(null);
                	} else if ((!phoneNumber.startsWith("*") && !phoneNumber.startsWith("#") && !phoneNumber.startsWith("%2A") && !phoneNumber.startsWith(Uri.encode("#"))) && settings.getBoolean("enableCallConfirm", false)){
                		startCall(phoneNumber, context, notifyOnly);
                	    setResultData(null);
                	}
				}
			}
		}
	}
}
