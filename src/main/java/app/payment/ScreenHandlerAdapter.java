/*
 * Handles the reply when a favorite is saved just before paying. A success shows the server
 * message in an alert with this adapter as listener, and OK on it calls the form's pay. Error,
 * fault and rejection callbacks go to the form's own handlers unchanged. handleResponse returns
 * false after showing the alert.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;

import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.MenuScreen;

final class ScreenHandlerAdapter implements ResponseHandler, ComponentListener {
    private final PaymentForm paymentForm;

    private ScreenHandlerAdapter(PaymentForm paymentForm) {
        this.paymentForm = paymentForm;
    }

    public final boolean handleResponse(XmlCommand command, String message, ApiRequest request, int code) {
        ChoiceList.showAlert("Example Pay", AlertType.INFO, message, this);
        return false;
    }

    public final boolean handleErrorCode(XmlCommand command, String message, int code) {
        return this.paymentForm.handleErrorCode(command, message, code);
    }

    public final boolean handleFault(XmlCommand command, String message, ApiRequest request) {
        return this.paymentForm.handleFault(command, message, request);
    }

    public final boolean handleRejection(XmlCommand command, String message, ApiRequest request) {
        return this.paymentForm.handleRejection(command, message, request);
    }

    public final void onComponentEvent(Component component, short event) {
        if (event == 3 && component.getBackCommand() == MenuScreen.okCommand) {
            this.paymentForm.pay();
        }

    }

    /**
     * The byte argument is ignored; PaymentForm builds the adapter through this constructor.
     */
    ScreenHandlerAdapter(PaymentForm paymentForm, byte unused) {
        this(paymentForm);
    }
}
