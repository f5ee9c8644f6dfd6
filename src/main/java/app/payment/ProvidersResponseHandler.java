/*
 * Handles the reply to a field-loading request for a provider group. On success it logs and opens
 * the payment screen for that group on the owning form. On an error code, a fault or a rejection
 * it shows an error alert with the message.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;
import ui.ChoiceList;

/**
 * Обрабатывает ответ на загрузку полей провайдеров группы
 */
final class ProvidersResponseHandler implements ResponseHandler {
    private final Provider group;
    private final AuthScreens form;

    ProvidersResponseHandler(AuthScreens owner, Provider group) {
        this.form = owner;
        this.group = group;
    }

    public final boolean handleResponse(XmlCommand command,
                                        String message, ApiRequest request,
                                        int code) {
        // Writes to the console only; none of the response arguments are read.
        System.out.println("Fields from protocol were loaded");
        AuthScreens.openPayment(this.form, this.group);
        // Success returns false, while each error path returns true.
        return false;
    }

    public final boolean handleErrorCode(XmlCommand request,
                                         String errorMsg, int code) {
        ChoiceList.showAlert("Ошибка", AlertType.ERROR, errorMsg);
        return true;
    }

    public final boolean handleFault(XmlCommand request, String errorMsg,
                                     ApiRequest response) {
        ChoiceList.showAlert("Ошибка", AlertType.ERROR, errorMsg);
        return true;
    }

    public final boolean handleRejection(XmlCommand cmd, String msg,
                                         ApiRequest req) {
        ChoiceList.showAlert("Ошибка", AlertType.ERROR, msg);
        return true;
    }
}
