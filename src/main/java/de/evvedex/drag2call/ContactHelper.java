/*
 * Looks up a phone number in the contacts provider and turns the result into a ContactInfo, binds
 * it to the confirmation screen's views, and builds the call notification. bindContact starts a
 * ContactPhotoTask, which calls showCallNotification once the photo has loaded if notify is set.
 * The notification's call and reject buttons broadcast the action string Drag2CallReceiver checks,
 * so both sides must keep the action and extra keys in sync.
 */
package de.evvedex.drag2call;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Helper class for loading contact information and setting up the UI.
 * 
 */
public class ContactHelper {
    
    /**
     * Instantly loads information about a number. If no match has been found, the id is -1 and the contact URI is null.
     * @param context Activity or Application context
     * @param number The phone number to look up
     * @return A ContactInfo object with all data that has been found
     */
	protected ContactInfo lookupContact(Context context, final String number){

        Uri lookupUri = null;
        Cursor phoneLookup = null;

        // If the filter URI is unavailable, lookupUri stays null and the method falls through to
        // the unknown-contact result. The number is URI-encoded so characters like # and * stay
        // inside one path segment.
        if (ContactsContract.PhoneLookup.CONTENT_FILTER_URI != null) {
            lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
        }

		if (lookupUri != null) {
            phoneLookup = context.getContentResolver().query(lookupUri, null, null, null, null);
		}

		// Only the first matching row is used, so when several contacts share the number the first
		// one returned wins.
		if ((lookupUri != null) && (phoneLookup != null) && phoneLookup.moveToFirst()) {
			final String displayName = phoneLookup.getString(
                    phoneLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            final long id = phoneLookup.getLong(phoneLookup.getColumnIndex(ContactsContract.PhoneLookup._ID));
            // The cursor is closed here on a match and in the else branch otherwise, so it is
            // closed on both outcomes before returning.
            phoneLookup.close();
            final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            return new ContactInfo(number, id, displayName, contactUri);
		} else {
			if (phoneLookup != null) {
				phoneLookup.close();
			}
			// Unknown numbers get id -1 and a null URI; the null URI makes ContactPhotoTask skip
			// loading, so the photo ends up null.
			final String displayName = context.getString(R.string.unknown_contact);
			return new ContactInfo(number, -1, displayName, null);
		}
	}

    /**
     * Posts a high-priority call-category notification with reject and call buttons, mirrored on
     * wearables; photo may be null. The vibration pattern 0, 500, 100, 500 starts at once,
     * vibrates 500 ms, pauses 100 ms and vibrates 500 ms again.
     */
    protected void showCallNotification(Context context, ContactInfo contact, Bitmap photo) {

        // build the intent to call the number and intent to reject the call
        Intent phoneIntent = new Intent();
        phoneIntent.setAction("de.evvedex.drag2call.drag2callreceiver.CALL_INTENT");
        phoneIntent.putExtra("de.evvedex.drag2call.drag2callreceiver.extra.PHONE_NUMBER", contact.getNumber());
        // The reject intent leaves this extra out; Drag2CallReceiver defaults it to true, so only
        // this intent places the call.
        phoneIntent.putExtra("de.evvedex.drag2call.drag2callreceiver.extra.CANCEL", false);
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("de.evvedex.drag2call.drag2callreceiver.CALL_INTENT");
        cancelIntent.putExtra("de.evvedex.drag2call.drag2callreceiver.extra.PHONE_NUMBER", contact.getNumber());
        // Distinct request codes 0 and 1 keep the two PendingIntents apart; with the same action
        // and code Android would treat them as one, and FLAG_UPDATE_CURRENT would give both
        // buttons the same extras.
        PendingIntent phonePendingIntent = PendingIntent.getBroadcast(context, 0, phoneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action callAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_action_call,
                context.getString(R.string.state_call),
                phonePendingIntent)
                .build();
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action callCancelAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_action_cancel,
                context.getString(R.string.state_reject),
                cancelPendingIntent)
                .build();

        // wearable configuration
        NotificationCompat.WearableExtender wear = new NotificationCompat.WearableExtender()
                .addAction(callCancelAction)
                .addAction(callAction)
                .setBackground(photo);

        // build the notification
        Notification n = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)
            .setContentTitle(contact.getDisplayName())
            .setContentText(contact.getNumber())
            .setVibrate(new long[] {0, 500, 100, 500})
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .addAction(callCancelAction)
            .addAction(callAction)
            .setLargeIcon(photo)
            .extend(wear)
            .build();

        // send the notification
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // The fixed id 999 makes each new notification replace the previous one; Drag2CallReceiver
        // and the activity's onStop remove it with cancelAll.
        nm.notify(999, n);
    }

    /**
     * Loads the contact photo asynchronously and binds all necessary information to the views.
     */
	protected void bindContact(Context context, final ContactInfo contact, ImageView photoView, TextView nameView,
			TextView stateView, Boolean notify){

		// bind contact attributes
		nameView.setText(contact.getDisplayName());
        // Numbers starting with * or #, raw or URI-encoded as %2A or %23, are treated as service
        // codes and get the code labels instead of a contact name.
        if((contact.getNumber().startsWith("*")) || (contact.getNumber().startsWith("%2A")) ||
        		(contact.getNumber().startsWith("#")) || (contact.getNumber().startsWith(Uri.encode("#")))){
        	nameView.setText(context.getString(R.string.contact_name_ussd));
        	stateView.setText(context.getString(R.string.call_state_label_ussd));
        }
		// trigger look up of contact photo
		ContactPhotoTask task = new ContactPhotoTask(photoView, contact, context, notify);
		// The photo loads off the UI thread; notify decides whether the task also posts the call
		// notification afterwards.
		task.execute();
	}
}
