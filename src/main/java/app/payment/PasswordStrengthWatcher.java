/*
 * Keeps a strength gauge and a status line in step with a password field, reacting only to event 0
 * from that field.
 */
package app.payment;

import ui.Component;
import ui.ComponentListener;
import ui.FormItem;
import ui.ProgressBar;
import ui.TextInputScreen;
import util.AppUtils;

final class PasswordStrengthWatcher implements ComponentListener {
	private final TextInputScreen passwordField;
	private final ProgressBar gauge;
	private final FormItem statusLine;

	PasswordStrengthWatcher(final TextInputScreen passwordField, final ProgressBar gauge, final FormItem statusLine) {
		this.passwordField = passwordField;
		this.gauge = gauge;
		this.statusLine = statusLine;
	}

	public final void onComponentEvent(final Component component, final short n) {
		if (component == this.passwordField && n == 0) {
			int calcStrength;
			// A zero score falls back to the text length, so an eight-character password scoring 0
			// puts 8 on the gauge and is labelled weak.
			if ((calcStrength = AppUtils.calcStrength(this.passwordField.getText())) == 0) {
				calcStrength = passwordField.getText().length();
			}
			this.gauge.setValue(calcStrength);
			String text = "надежный";
			// Scores of 70 and above are labelled strong, anything lower weak.
			if (calcStrength < 70) {
				text = "ненадежный";
			}
			this.statusLine.setText("Сложность пароля - " + text);
		}
	}
}
