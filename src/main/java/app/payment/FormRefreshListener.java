/*
 * Listens for component events and, when the component's back command is the yes command, asks the
 * card list to resend the SMS for the form's current card using its full PAN, expiry code and id.
 */
package app.payment;

import ui.Component;
import ui.ComponentListener;

/**
 * По команде подтверждения повторно отправляет SMS для текущего запроса карты
 */
final class FormRefreshListener implements ComponentListener {
    private final AuthScreens form;

    FormRefreshListener(AuthScreens outerForm) {
        this.form = outerForm;
    }

    public final void onComponentEvent(final Component cmp,
                                       final short eventType) {
        // The event type is ignored; only the back command decides.
        if (cmp.getBackCommand() == AuthScreens.yesCommand) {
            CardList.getInstance().resendSms(AuthScreens.instance,
                                             this.form.visaCard.getFullPan(),
                                             this.form.visaCard.getExpiryCode(),
                                             this.form.visaCard.getId());
        }
    }
}
