/*
 * Updates a gauge and a status line while the watched password field is edited. It reacts only to
 * event 0 from that field.
 */
package app.payment;

import ui.Component;
import ui.ComponentListener;
import ui.FormItem;
import ui.ProgressBar;
import ui.TextInputScreen;
import util.AppUtils;

final class PasswordStrengthListener implements ComponentListener {
	private final TextInputScreen passwordField;
	private final ProgressBar gauge;
	private final FormItem statusLine;

	PasswordStrengthListener(final TextInputScreen passwordField, final ProgressBar gauge, final FormItem textItem) {
		this.passwordField = passwordField;
		this.gauge = gauge;
		this.statusLine = textItem;
	}

	public final void onComponentEvent(final Component component, final short n) {
		if (component == this.passwordField && n == 0) {
			int strength;
			// A computed strength of 0 falls back to the text length, so "abc" scoring 0 shows 3.
			// Values below 70 are labelled weak, and 70 or more strong.
			if ((strength = AppUtils.calcStrength(this.passwordField.getText())) == 0) {
				strength = this.passwordField.getText().length();
			}
			this.gauge.setValue(strength);
			String text = "надежный";
			if (strength < 70) {
				text = "ненадежный";
			}
			this.statusLine.setText("Сложность пароля - " + text);
		}
	}
}
