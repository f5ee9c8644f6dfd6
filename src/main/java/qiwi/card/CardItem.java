/*
 * Adds a payment history query and a rename command to a card operation. rename sets the action
 * and the new alias, then starts a request on this object. The overrides below send card_id and
 * alias and report success only for that action; every other action goes to the superclass.
 */
package qiwi.card;

import app.cards.PaymentHistory;
import app.payment.ApiRequest;
import app.payment.ResponseHandler;

public final class CardItem extends app.cards.CardOperation {
  public String alias;
  private String newAlias;
  public String postNumber;
  public String createdDate;

  /**
   * Replaces any earlier history object, uses the inherited card number, and leaves the results to
   * the handler.
   */
  public final void loadPayments(String beginDate, String endDate, ResponseHandler handler) {
    paymentList = new PaymentHistory();
    paymentList.request(false, beginDate, endDate, pan, handler);
  }

  public final void rename(ResponseHandler handler, String newAlias) {
    this.action = "qvc-rename";
    this.newAlias = newAlias;

    ApiRequest request = new ApiRequest();
    request.start(this, handler);
  }

  public final void appendParameters(StringBuffer parameters) {
    if ("qvc-rename".equals(this.action)) {
      parameters.append(ApiRequest.buildExtraTag("card_id", this.cardId));
      parameters.append(ApiRequest.buildExtraTag("alias", newAlias));
    } else {
      super.appendParameters(parameters);
    }
  }

  public final String getTargetUrl() {
    if ("qvc-rename".equals(this.action)) {
      return "Карта успешно переименована";
    } else {
      return super.getTargetUrl();
    }
  }
}
