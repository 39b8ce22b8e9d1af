/*
 * Shows the text cursor of the confirmation screen's phone number field when the field is tapped.
 */
package de.evvedex.drag2call;

import android.view.View;

class EditTextClickListener implements View.OnClickListener {
        private final Drag2CallActivity activity;
        EditTextClickListener(final Drag2CallActivity activity) {
                this.activity = activity;
        }
        @Override
        public void onClick(final View v) {
                activity.phoneInput.setCursorVisible(true);
        }
}
