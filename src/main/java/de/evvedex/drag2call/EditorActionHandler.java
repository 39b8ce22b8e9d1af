/*
 * Editor action listener for the number field that returns false for every action, leaving each
 * one to the field's default handling.
 */
package de.evvedex.drag2call;

import android.view.KeyEvent;
import android.widget.TextView;

class EditorActionHandler implements TextView.OnEditorActionListener {
        private final Drag2CallActivity activity;
        EditorActionHandler(Drag2CallActivity activity) {
                this.activity = activity;
        }
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
        }
}
