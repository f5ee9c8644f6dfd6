package app.cards;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;

import util.XmlReader;

import java.util.Vector;

public final class PaymentHistory extends Vector implements XmlCommand {
   private String action;
   private String from;
   private String till;
   private String pan;
   private boolean isQvc;

   public final boolean isAuthRequired() {
      return true;
   }

   public final void request(boolean isQvc, String fromDate, String tillDate, String pan, ResponseHandler handler) {
      this.isQvc = isQvc;
      // Widens the bounds to whole days: a date D becomes "D 00:00:00" to "D 23:59:59", so both
      // end days are included.
      this.from = (new StringBuffer()).append(fromDate).append(" 00:00:00").toString();
      this.till = (new StringBuffer()).append(tillDate).append(" 23:59:59").toString();
      this.pan = pan;
      this.action = "qvc-get-payments";
      (new ApiRequest()).start(this, handler);
   }

   public final String getCommandName() {
      return this.action;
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

   public final void appendParameters(StringBuffer buffer) {
      if ("qvc-get-payments".equals(this.action)) {
         // isQvc picks the card type tag: true sends "qvc", false sends "qvp".
         buffer.append(ApiRequest.buildExtraTag("card_type", this.isQvc ? "qvc" : "qvp"));
         buffer.append(ApiRequest.buildExtraTag("from", this.from));
         buffer.append(ApiRequest.buildExtraTag("till", this.till));
         buffer.append(ApiRequest.buildExtraTag("pan", this.pan));
      }

   }

   public final void parseResponse(XmlReader reader) {
      if ("qvc-get-payments".equals(this.action)) {
         // Reads until the closing response tag. Each txn start tag becomes one CardPayment
         // appended to this list.
         while(reader.getEventType() != XmlReader.END_TAG || !"response".equals(reader.getName())) {
            if ("txn".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
               CardPayment payment = new CardPayment();
               payment.account = reader.getAttribute("account");
               // The sign of amount sets direction: "-" is outgoing (1) and "+" is incoming (0).
               // An unsigned amount keeps the default 0.
               if (reader.getAttribute("amount").startsWith("-")) {
                  payment.direction = 1;
               } else if (reader.getAttribute("amount").startsWith("+")) {
                  payment.direction = 0;
               }

               payment.amount = reader.getAttribute("amount");
               payment.authCode = reader.getAttribute("auth_code");
               payment.comment = reader.getAttribute("comment");
               payment.date = reader.getAttribute("date");
               // error_code and status must be integer text. Integer.parseInt throws
               // NumberFormatException otherwise, which stops the parse.
               payment.errorCode = Integer.parseInt(reader.getAttribute("error_code"));
               payment.origAmount = reader.getAttribute("orig_amount");
               payment.status = Integer.parseInt(reader.getAttribute("status"));
               payment.trmId = reader.getAttribute("trm_id");
               reader.getAttribute("txn_id");
               this.addElement(payment);
            }

            reader.next();
         }
      }

   }

   public final String getTargetUrl() {
      return null;
   }
}
