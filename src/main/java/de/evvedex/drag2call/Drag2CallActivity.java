/*
 * Confirmation screen for an intercepted outgoing call. It clears the callConfirmed flag, takes
 * the number from the intent, looks up and binds the contact, and lets the user edit the number.
 * While resumed, PingRunnable pings the glow pad every two seconds; a drag is handled by
 * GlowPadTriggerListener, which broadcasts to Drag2CallReceiver. That receiver sets callConfirmed
 * and redials, so CallReceiver lets the second attempt through, and it finishes this screen
 * through the static instance.
 */
package de.evvedex.drag2call;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.frakbot.glowpadbackport.GlowPadView;

/**
 * Call confirmation UI logic
 */
public class Drag2CallActivity extends SherlockActivity {

    private TextView nameView;
    private TextView stateView;
    private ImageView photoView;
    /**
     * Set in onCreate so Drag2CallReceiver can finish the screen from outside.
     */
    protected static Drag2CallActivity instance;
    private ContactHelper helper;
    /**
     * These package-private fields are read and written by the listener and runnable classes in
     * the same package.
     */
    EditText phoneInput;
    Handler handler;
    Boolean resumed = false;
    GlowPadView glowPad;
    private ContactInfo contact;
    String phoneNumber = "";

    protected Runnable pingTask = new PingRunnable(this);

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        Drag2CallActivity.instance = this;

        helper = new ContactHelper();

		setContentView(R.layout.swipe_to_call);

        // get all required information from shared prefs
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // reset call confirmation flag
        SharedPreferences.Editor ed = prefs.edit();
        // Clearing the flag means only a confirmation made from this screen, which sets it again
        // in Drag2CallReceiver, lets the next outgoing call pass CallReceiver.
        ed.putBoolean("callConfirmed", false);
        ed.commit();

        // read phone number from intent
        if (getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER) != null){
            phoneNumber = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else {
            // Fallback when started with a data URI instead of the extra: for tel:12345 the
            // scheme-specific part is 12345.
            phoneNumber = getIntent().getData().getSchemeSpecificPart();
        }

        // get UI references
        nameView = (TextView) findViewById(R.id.name);
        stateView = (TextView) findViewById(R.id.stateLabel);
        glowPad = (GlowPadView) findViewById(R.id.incomingCallWidget);
        photoView = (ImageView) findViewById(R.id.photo);
        phoneInput = (EditText) findViewById(R.id.phoneNumber);

        // configure number editing
        if(prefs.getBoolean("useEditNumber", false)) {
            phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            // TYPE_NULL keeps the number read-only unless the useEditNumber setting is on.
            phoneInput.setInputType(InputType.TYPE_NULL);
        }
		phoneInput.setOnEditorActionListener(new EditorActionHandler(this));
		phoneInput.setOnClickListener(new EditTextClickListener(this));

        // configure task update task (repeated calls to ping())
		handler = new Handler();

        // wire up glow pad interactions
        glowPad.setOnTriggerListener(new GlowPadTriggerListener(this));

        // look up the contact and bind it to the views
		if(phoneNumber != null){
            contact = helper.lookupContact(this, phoneNumber);
			// The notify setting decides whether the call notification is also shown once the
			// photo is loaded.
			helper.bindContact(this, contact, photoView, nameView, stateView, prefs.getBoolean("notify", false));
            // copy phone number to edit view
            phoneInput.setText(phoneNumber);
            // Puts the cursor after the last digit.
            phoneInput.setSelection(phoneInput.getText().length());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		setTheme(R.style.Theme_Call2swipebar);
    	final MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.swipe2call_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

        int choice = item.getItemId();

        switch (choice) {
      	
        case R.id.menu_item_settings:
    	    final Intent settingsIntent = new Intent(this, Drag2CallPreferenceActivity.class);
    	    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    startActivity(settingsIntent);
      	    break;
        
        case R.id.menu_item_about:
    	    final Intent aboutIntent = new Intent(this, AboutActivity.class);
    	    aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    startActivity(aboutIntent);
      	    break;
        
        case R.id.menu_item_help:
    	    final Intent helpIntent = new Intent(this, HelpActivity.class);
    	    helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    startActivity(helpIntent);
      	    break;
        
        default:
            Toast.makeText(this, "Got click: " + item.getTitle(), Toast.LENGTH_SHORT).show();
            break;
      }

      // Returns true for every item, unknown ones included, after showing a toast for those.
      return true;
    }

	@Override
	protected void onPause() {
        // With resumed false, PingRunnable stops reposting itself after its next run.
        resumed = false;
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    // resumed must be true before the first ping is posted, or PingRunnable would run once and
	    // not reschedule.
	    resumed = true;

		// post runnable for glow pad pinging
		handler.post(pingTask);
	}

	@Override
	protected void onStop() {
	    resumed = false;
	    NotificationManagerCompat nm = NotificationManagerCompat.from(this);
	    // Removes the call notification, and any other notification of the app, once the screen is
	    // no longer visible.
	    nm.cancelAll();
		super.onStop();
	}
}
