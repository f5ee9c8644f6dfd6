/*
 * A single card as filled in by CardList.parseResponse, which also serves as the XML command for
 * resending card details by SMS and for blocking the card. resendSms and block each set the action
 * and start an ApiRequest with this object. For both actions appendParameters then sends the card
 * id, and getTargetUrl builds a confirmation text that includes the card's pan. The reply body is
 * not parsed. loadPayments gives the card a fresh PaymentHistory and asks it for payments of this
 * pan between two dates.
 */
package app.cards;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;

import util.XmlReader;

public class CardOperation implements XmlCommand {
   public String action;
   public String cardId;
   public String address;
   public String name;
   public String expiry;
   public String docNumber;
   public String cvv;
   public String errorMessage;
   public String pan;
   /**
    * Starts as an empty string so the CardList sort can call compareTo even when the server sent
    * no deletion value.
    */
   public String deleted = "";
   /**
    * Set by CardList: 0 for server status "2" or any unknown value, 1 for "10", 2 for "1";
    * CardList treats 0 as active.
    */
   public int status;
   public PaymentHistory paymentList;

   /**
    * Each call replaces the previous history object, so earlier results are dropped.
    */
   public void loadPayments(String fromDate, String tillDate, ResponseHandler handler) {
      this.paymentList = new PaymentHistory();
      this.paymentList.request(true, fromDate, tillDate, this.pan, handler);
   }

   public final int getRequestType() {
      return 1;
   }

   public final int getPriority() {
      return 0;
   }

   public final String getContentType() {
      return "xml";
   }

   public final void resendSms(ResponseHandler handler) {
      this.action = "qvc-resend-sms";
      (new ApiRequest()).start(this, handler);
   }

   public final void block(ResponseHandler handler) {
      this.action = "qvc-block";
      (new ApiRequest()).start(this, handler);
   }

   public final boolean isAuthRequired() {
      return true;
   }

   public final String getCommandName() {
      return this.action;
   }

   public void appendParameters(StringBuffer buffer) {
      if ("qvc-resend-sms".equals(this.action)) {
         buffer.append(ApiRequest.buildExtraTag("card_id", this.cardId));
      } else if ("qvc-block".equals(this.action)) {
         buffer.append(ApiRequest.buildExtraTag("card_id", this.cardId));
      }

   }

   public final void parseResponse(XmlReader reader) {
   }

   public String getTargetUrl() {
      // For any action other than these two, null included, the result is null.
      return "qvc-resend-sms".equals(this.action) ? (new StringBuffer("Реквизиты карты ")).append(this.pan).append(" успешно отправлены вам в SMS сообщении.").toString() : (!"qvc-block".equals(this.action) ? null : (new StringBuffer("Ваша карта ")).append(this.pan).append(" успешно закрыта.").toString());
   }
}
