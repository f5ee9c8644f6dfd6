/*
 * Watches a phone-number input. Each time it fires event 0, it either starts a provider lookup for
 * the full number or clears the pending provider. The lookup is built with a ProviderUpdateTask,
 * which reads the fetcher field directly and reaches the form and status label through the static
 * accessors.
 */
package app.payment;

import ui.Component;
import ui.ComponentListener;
import ui.FormItem;
import ui.PaymentInputForm;

/**
 * При изменении введённого номера запускает определение провайдера
 */
final class ProviderFetchListener implements ComponentListener {
    private final FormItem statusLabel;
    PhoneLookup fetcher;
    private final PaymentInputForm phoneField;
    private final AuthScreens form;

    ProviderFetchListener(AuthScreens f, FormItem v,
                          PaymentInputForm phoneField) {
        this.form = f;
        this.statusLabel = v;
        this.phoneField = phoneField;
        this.fetcher = new PhoneLookup(new ProviderUpdateTask(this));
    }

    public final void onComponentEvent(Component form, short event) {
        if (event == 0) {
            if (this.phoneField.isFilled()) {
                // Stops any lookup in progress before reusing the fetcher with the new number.
                fetcher.stop();
                fetcher.setPhoneNumber(this.phoneField.joinFieldText());
                statusLabel.setText("Загрузка провайдера...");
                fetcher.start();
            } else {
                // An incomplete number clears both the pending provider and the status text.
                AuthScreens.setPendingProvider(this.form, null);
                statusLabel.setText("");
            }

        }
    }

    static AuthScreens getForm(ProviderFetchListener that) {
        return that.form;
    }

    static FormItem getStatusLabel(ProviderFetchListener container) {
        return container.statusLabel;
    }
}
