package de.evvedex.drag2call;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows a text: about the app here, and what a subclass names in text()
 */
public class AboutActivity extends SherlockActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView textView = new TextView(this);
		textView.setText(text());
		setContentView(textView);
	}

	protected int text() {
		return R.string.about_text;
	}
}
