/*
 * Pays in two rounds. While the request's result code is -1, pay sends a check request with this
 * screen as handler. When a pay response from a CardTransferRequest in mode 1 arrives,
 * handleResponse calls pay again if the code has changed. That second call sets a new pfp id and a
 * fixed pay_type, then uses the base pay.
 */
package app.bank;

import app.payment.AccountItem;
import app.payment.ApiRequest;
import app.payment.CardTransferRequest;
import app.payment.PaymentForm;
import app.payment.PaymentItem;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;
import ui.ChoiceList;

import javax.microedition.lcdui.AlertType;

public final class WalletPaymentScreen extends PaymentForm implements ResponseHandler {

    private CardTransferRequest     request = new CardTransferRequest((byte) 0);

    protected final void setup(PaymentItem payment) {
        super.setup(payment);
        // A new request is made for each payment, so state left from an earlier request is not
        // reused.
        request = new CardTransferRequest((byte) 0);
    }

    protected final void addRequisites() {
    }

    public final void pay() {
        // Before the check, the amount is validated and the request is emptied so that it carries
        // only this payment.
        if (request.getResultCode() == -1) {
            validateAmount(false);
            request.removeAllElements();
            request.addElement(payment);
            request.sendCheckPay(this);
        } else {
            AccountItem pfp = payment
                    .getAccountInfo().findByType("pfp");
            pfp.displayText = PaymentItem
                    .generateId();
            payment.getAccountInfo().findByType(
                    "pay_type").displayText = "4444";
            super.pay();
        }
    }

    public final boolean handleResponse(XmlCommand c, String data,
            ApiRequest cmd, int h) {
        if ("pay".equals(c.getCommandName())
                && (c instanceof CardTransferRequest)
                && ((CardTransferRequest) c).paymentMode == 1) {
            // If the code is still -1 after the response, the response text is shown as a warning
            // and payment does not continue.
            if (request.getResultCode() != -1) {
                pay();
            } else {
                ChoiceList.showAlert("Demo Purse", AlertType.WARNING, data,
                        this);
            }
            return true;
        }
        return super.handleResponse(c, data, cmd, h);
    }
}
