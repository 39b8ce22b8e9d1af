package de.evvedex.drag2call;

/**
 * Shows how to use the confirmation screen and what the settings do
 */
public class HelpActivity extends AboutActivity {

	@Override
	protected int text() {
		return R.string.help_text;
	}
}
