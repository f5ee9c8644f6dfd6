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
        if (cmp.getBackCommand() == AuthScreens.yesCommand) {
            CardList.getInstance().resendSms(AuthScreens.instance,
                                             this.form.cardRequest.getFullPan(),
                                             this.form.cardRequest.getExpiryCode(),
                                             this.form.cardRequest.getId());
        }
    }
}
