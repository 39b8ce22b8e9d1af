/*
 * Loads a contact's photo on a background thread, then on the UI thread puts it into the given
 * ImageView, if that view still exists, and, when notify is set, posts the call notification with
 * it. CallReceiver passes a null view, so there only the notification part applies.
 */
package de.evvedex.drag2call;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Task to load contact photos away from the UI thread and populate the view when loaded.
 * 
 */
public class ContactPhotoTask extends AsyncTask<Void, Void, Bitmap> {
	    /**
	     * Weak reference so a pending task does not keep the view, and through it the screen, from
	     * being collected.
	     */
	    private WeakReference<ImageView> viewRef;
	    private ContactInfo contact;
	    private Boolean notify = false;
	    private Context context;

	    public ContactPhotoTask(ImageView view, ContactInfo contact, Context context, Boolean notify) {
	    	this.notify = notify;
	    	this.contact = contact;
	        this.viewRef = new WeakReference<ImageView>(view);
			this.context = context;
	    }
	    
		protected Bitmap loadPhoto(Void... params) {
	        InputStream photoStream = null;
	        if (contact.getContactUri() != null) {
	        	// From Ice Cream Sandwich on, passing true asks for the high-resolution display
	        	// photo; older versions only get the thumbnail.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		            photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact.getContactUri(), true);
		        } else {
		            photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact.getContactUri());
		        }
	        }

	        Bitmap photo = null;
	        if (photoStream != null) {
		        // The photo stays null when there is no contact URI, no stored photo or
		        // undecodable data; a failure to close the stream is ignored.
		        photo = BitmapFactory.decodeStream(photoStream);
		        try {
		        	photoStream.close();
		        } catch (IOException e) {
		        }
	        }

	        return photo;
	    }

	    protected void showPhoto(final Bitmap photo) {
	    	if ((viewRef != null) && (viewRef.get() != null) && (photo != null)) {
		        final ImageView photoView = viewRef.get();
	            photoView.setImageBitmap(photo);
	    	}
	        
	    	if (notify && (contact != null)) {
	    		ContactHelper helper = new ContactHelper();
	    		helper.showCallNotification(context, contact, photo);
	    	}
	    }

	    @Override
		protected Bitmap doInBackground(Void... params) {
	        return loadPhoto(params);
	    }

	    @Override
	    protected void onPostExecute(Bitmap photo) {
	        showPhoto(photo);
	    }
	}
