/*
 * Handles the reply to a region delivery request started by the wizard. On success it moves the
 * wizard on only if at least one delivery option of the chosen region now has a delivery period;
 * otherwise it shows an error alert. Every other outcome shows the server's message in an error
 * alert, and each handler returns true.
 */
package qiwi.card;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;
import ui.ChoiceList;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

final class DeliveryListener implements ResponseHandler {
  private final PaymentWizard wizard;

  DeliveryListener(PaymentWizard wizard) {
    this.wizard = wizard;
  }
  
  public final boolean handleResponse(XmlCommand command, String message, ApiRequest request, int code) {
    boolean ok = false;
    Vector deliveries = PaymentWizard.getRegion(wizard).getItems();
    // Stops at the first option with a non-empty period; null and empty periods both count as no
    // delivery.
    for (int i = 0; i < deliveries.size() && !ok; i++) {
      if (((DeliveryOption)deliveries.elementAt(i)).deliveryPeriod != null
              && ((DeliveryOption)deliveries.elementAt(i)).deliveryPeriod.length() > 0) {
        ok = true;
      }
    }
    if (ok) {
      wizard.next();
    } else {
      ChoiceList.showAlert("Ошибка", AlertType.ERROR, "Доставка карты в этот регион выбранным способом невозможна.");
    }    
    return true;
  }

  public final boolean handleErrorCode(XmlCommand command, String commandFinishMessage, int errorCode) {
    ChoiceList.showAlert("Ошибка", AlertType.ERROR, commandFinishMessage);
    return true;
  }

  public final boolean handleFault(XmlCommand command, String faultMessage, ApiRequest request) {
    ChoiceList.showAlert("Ошибка", AlertType.ERROR, faultMessage);
    return true;
  }
  
  public final boolean handleRejection(XmlCommand command, String commandFinishMessage, ApiRequest request) {
    ChoiceList.showAlert("Ошибка", AlertType.ERROR, commandFinishMessage);
    return true;
  }
}
