package qiwi.card;

import app.payment.PaymentForm;
import app.payment.ResponseHandler;

/**
 * Форма платежа без дополнительных реквизитов
 */
public final class CardForm extends PaymentForm implements ResponseHandler {
  protected final void addRequisites() {
    
  }
}
