/*
 * Keeps a gauge and a status label in step with a password field. On each event of type 0 from
 * that field, it scores the current text, puts the score on the gauge and labels it by a fixed
 * threshold. The three components are set once in the constructor and only read afterwards.
 */
package app.payment;

import util.AppUtils;
import ui.Component;
import ui.ComponentListener;
import ui.FormItem;
import ui.ProgressBar;
import ui.TextInputScreen;

/**
 * Обновляет индикатор сложности пароля
 */
final class PasswordStrengthChecker implements ComponentListener {
    private final TextInputScreen passwordField;
    private final ProgressBar strengthGauge;
    private final FormItem statusLabel;

    PasswordStrengthChecker(final TextInputScreen pwdField, final ProgressBar gauge,
                            final FormItem gaugeStatus) {
        this.passwordField = pwdField;
        this.strengthGauge = gauge;
        this.statusLabel = gaugeStatus;
    }

    public final void onComponentEvent(final Component cmp,
                                       final short eventType) {
        if (cmp == passwordField && eventType == 0) {
            int invalidCount = AppUtils.
                    calcStrength(this.passwordField.getText());
            int strength;
            // A zero result from AppUtils.calcStrength falls back to the text length, so "abc"
            // with a zero result scores 3.
            if (invalidCount != 0) {
                strength = invalidCount;
            } else {
                strength = this.passwordField.getText().length();
            }

            this.strengthGauge.setValue(strength);
            // Scores below 70 read as unreliable and 70 or above as reliable. For example, a
            // 12-character text with a zero calc result scores 12 and gets the first label.
            String passwordStrength = strength < 70 ? "ненадежный" : "надежный";
            this.statusLabel.setText(new StringBuffer().append(
                    "Сложность пароля - ").append(passwordStrength).
                                     toString());
        }
    }
}
