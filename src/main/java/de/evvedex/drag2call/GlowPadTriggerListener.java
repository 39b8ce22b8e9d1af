/*
 * Turns a completed glow pad drag into a broadcast to Drag2CallReceiver, then resets the pad and
 * closes the screen.
 */
package de.evvedex.drag2call;

import android.content.Intent;
import android.view.View;

import net.frakbot.glowpadbackport.GlowPadView;

class GlowPadTriggerListener implements GlowPadView.OnTriggerListener {
	private final Drag2CallActivity activity;
	GlowPadTriggerListener(Drag2CallActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onFinishFinalAnimation() {
	}

	@Override
	public void onGrabbed(View v, int handle) {
	}

	@Override
	public void onGrabbedStateChange(View v, int handle) {
	}

	@Override
	public void onReleased(View v, int handle) {
	}

	@Override
	public void onTrigger(View v, int target) {
		final Intent phoneIntent = new Intent();
		phoneIntent.setAction("de.evvedex.drag2call.drag2callreceiver.CALL_INTENT");
		// Reads the field at trigger time, so any edit the user made is what gets dialled.
		activity.phoneNumber = activity.phoneInput.getText().toString();
		phoneIntent.putExtra("de.evvedex.drag2call.drag2callreceiver.extra.PHONE_NUMBER", activity.phoneNumber);
		
		switch (target)	{
		case 0: // call
			phoneIntent.putExtra("de.evvedex.drag2call.drag2callreceiver.extra.CANCEL", false);
			break;
		// Leaving CANCEL unset makes Drag2CallReceiver default it to true, so every target other
		// than 0 rejects the call.
		default:
			// nothing: finish activity
			break;
		}
		activity.sendBroadcast(phoneIntent);
		activity.glowPad.reset(true);
		activity.finish();
	}
}
