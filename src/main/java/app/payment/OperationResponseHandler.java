/*
 * Handles the reply to a field-loading request for a saved payment operation by choosing the next
 * screen from the wallet's provider id. One id shows a receipt, two pairs of ids start a card-type
 * request, and every other id opens the generic payment form. Each error path shows an "Ошибка"
 * alert with the server message.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;
import ui.ChoiceList;

/**
 * После загрузки полей открывает форму, соответствующую типу кошелька операции
 */
final class OperationResponseHandler implements ResponseHandler {
    private final PaymentItem operation;
    private final AuthScreens form;

     OperationResponseHandler(AuthScreens owner, PaymentItem op) {
        this.form = owner;
        this.operation = op;
    }

    public final boolean handleResponse(XmlCommand command,
                                        String message, ApiRequest request,
                                        int code) {
        switch (this.operation.getWallet().providerId) {
        case 1895:
            this.form.showAnelikReceipt(null, null, this.operation);
            break;
        case 1960:
        case 1963:
            // Stores the display value of a copy in the form's cardNumber and marks the operation
            // as the pending favorite. The card-type request is then passed the same number, the
            // provider id and the form.
            this.form.cardNumber = this.operation.copy().getDisplayValue();
            AuthScreens.setPendingFavorite(this.operation);
            new CardTransferRequest().requestCardTypeByCode(this.form.cardNumber,
                                                    this.operation.getWallet().providerId,
                                                   this.form);
            break;
        case 21012:
        case 21013:
            // Same steps as the previous pair, but through otherCardNumber and the other-card
            // request.
            this.form.otherCardNumber = this.operation.copy().getDisplayValue();
            AuthScreens.setPendingFavorite(this.operation);
            new CardTransferRequest().requestCardTypeOtherByCode(this.form.otherCardNumber,
                                                         this.operation.getWallet().providerId,
                                                        this.form);
            break;
        default:
            PaymentForm.start(this.operation);
        }

        // Every branch returns false here, while the error handlers return true.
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
