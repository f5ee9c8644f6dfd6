/*
 * A single shared list of card records that also acts as the XML command for three card requests:
 * listing cards, reissuing a card and issuing a free card. Each request method stores an action
 * string and then hands the object to ApiRequest. That action later decides which tags
 * appendParameters writes, whether parseResponse reads the reply, and which text getTargetUrl
 * returns, so it must be set before start is called. Listing and reissuing first empty the list
 * and drop the cached active card. parseResponse then fills the list with CardOperation objects
 * and reorders it, and getActiveCard picks from that content.
 */
package app.cards;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;

import util.XmlReader;

import java.util.Vector;

public class CardList extends Vector implements XmlCommand {
   public int status = 0;
   private String firstName;
   private String lastName;
   private String documentNumber;
   private String address;
   private String action;
   /**
    * Cached result of getActiveCard; loadCards and recreateCard reset it to null together with the
    * list so it never points at a card from an earlier load.
    */
   private CardOperation selectedCard;
   private static CardList instance;

   /**
    * Creates the list on the first call and returns that same object afterwards, so cards and the
    * last action are shared by every caller.
    */
   public static CardList getInstance() {
      if (instance == null) {
         instance = new CardList();
      }

      return instance;
   }

   public final boolean isAuthRequired() {
      return true;
   }

   /**
    * Holds the action chosen by the last request method and is null before any of them has run.
    */
   public final String getCommandName() {
      return this.action;
   }

   public final int getPriority() {
      return 0;
   }

   public final int getRequestType() {
      return 1;
   }

   public final String getContentType() {
      return "xml";
   }

   /**
    * Tags depend on the current action; for any other action, including null, nothing is appended.
    */
   public void appendParameters(StringBuffer buffer) {
      if ("qvc-get-cards".equals(this.action)) {
         buffer.append(ApiRequest.buildExtraTag("filter", "all"));
      } else {
         long transactionNumber;
         if ("qvc-recreate".equals(this.action)) {
            buffer.append(ApiRequest.buildExtraTag("from_name", this.lastName));
            buffer.append(ApiRequest.buildExtraTag("from_name_f", this.firstName));
            buffer.append(ApiRequest.buildExtraTag("from_address", this.address));
            buffer.append(ApiRequest.buildExtraTag("document_number", this.documentNumber));
            // The transaction number is taken from the clock in milliseconds, so reissue requests
            // made in different milliseconds carry different numbers.
            transactionNumber = System.currentTimeMillis();
            if (transactionNumber < 0L) {
               transactionNumber = Math.abs(transactionNumber);
            }

            buffer.append(ApiRequest.buildExtraTag("transaction-number", String.valueOf(transactionNumber)));
         } else if ("qvc-create-free".equals(this.action)) {
            buffer.append(ApiRequest.buildExtraTag("prv_id", "20244"));
            buffer.append(ApiRequest.buildExtraTag("from_name", "QVC"));
            buffer.append(ApiRequest.buildExtraTag("from_name_f", "CARD"));
            buffer.append(ApiRequest.buildExtraTag("from_name_p", "FREE"));
            buffer.append(ApiRequest.buildExtraTag("from_address", "empty"));
            buffer.append(ApiRequest.buildExtraTag("document_number", "000000"));
            buffer.append(ApiRequest.buildExtraTag("document_number", "000000"));
            buffer.append(ApiRequest.buildExtraTag("creation_point", "QB_QVC_CARD_POOL1"));
         }
      }

   }

   /**
    * Unlike the other two requests this one keeps the current list and cached active card.
    */
   public final void submitCreateFree(ResponseHandler handler) {
      this.action = "qvc-create-free";
      (new ApiRequest()).start(this, handler);
   }

   /**
    * Emptying the list before the request matters because parseResponse only appends cards and
    * never clears.
    */
   public final void loadCards(ResponseHandler handler) {
      this.selectedCard = null;
      this.removeAllElements();
      this.action = "qvc-get-cards";
      (new ApiRequest()).start(this, handler);
   }

   public final void recreateCard(String firstName, String lastName, String documentNumber, String address, ResponseHandler handler) {
      this.selectedCard = null;
      this.removeAllElements();
      this.firstName = firstName;
      this.lastName = lastName;
      this.documentNumber = documentNumber;
      this.address = address;
      this.action = "qvc-recreate";
      (new ApiRequest()).start(this, handler);
   }

   /**
    * Only the card listing reply is read; replies to the other actions are ignored. Events are
    * consumed until the closing response tag. Each opening qvc element becomes one card, and all
    * other events are skipped.
    */
   public void parseResponse(XmlReader reader) {
      Vector cards;
      if ("qvc-get-cards".equals(this.action)) {
         while(reader.getEventType() != XmlReader.END_TAG || !"response".equals(reader.getName())) {
            CardOperation card = new CardOperation();
            if ("qvc".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
               card.cardId = reader.getAttribute("id");
               card.pan = reader.getAttribute("pan");
               card.name = reader.getAttribute("name");
               card.docNumber = reader.getAttribute("doc");
               card.expiry = reader.getAttribute("exp");
               card.address = reader.getAttribute("addr");
               card.cvv = reader.getAttribute("cvv");
               card.errorMessage = reader.getAttribute("error_message");
               // Server status "10" maps to 1, "2" to 0 and "1" to 2. Any other value leaves the
               // default 0, so such a card counts as active just like "2".
               if (reader.getAttribute("status").equals("10")) {
                  card.status = 1;
               } else if (reader.getAttribute("status").equals("2")) {
                  card.status = 0;
               } else if (reader.getAttribute("status").equals("1")) {
                  card.status = 2;
               }

               // An absent or empty attribute keeps the default empty string, so the later
               // compareTo always has a string to compare.
               if (reader.getAttribute("deleted") != null && reader.getAttribute("deleted").length() != 0) {
                  card.deleted = reader.getAttribute("deleted");
               }

               this.addElement(card);
            }

            reader.next();
         }

         cards = this;

         // Active cards first, the rest by deletion date, newest first.
         for(int pass = 0; pass < cards.size(); ++pass) {
            // Each pass walks from the end toward the start and swaps neighbours, with as many
            // passes as there are cards. Example: statuses [2, 0] become [0, 2] because the
            // current card has status 0. Two inactive cards with deleted values "a" then "b" swap
            // to "b", "a", since String.compareTo is lexicographic.
            for(int index = cards.size() - 1; index > 0; --index) {
               CardOperation current = (CardOperation)cards.elementAt(index);
               CardOperation previous = (CardOperation)cards.elementAt(index - 1);
               if (current.status == 0 || previous.status != 0 && current.deleted.compareTo(previous.deleted) > 0) {
                  cards.setElementAt(current, index - 1);
                  cards.setElementAt(previous, index);
               }
            }
         }
      }

   }

   /**
    * The loop does not stop at the first match, so the last card with status 0 wins. The result is
    * cached until the next load. If no card matches, null is returned and the scan runs again on
    * the next call.
    */
   public final CardOperation getActiveCard() {
      if (this.selectedCard == null) {
         for(int index = 0; index < this.size(); ++index) {
            if (((CardOperation)this.elementAt(index)).status == 0) {
               this.selectedCard = (CardOperation)this.elementAt(index);
            }
         }
      }

      return this.selectedCard;
   }

   /**
    * Despite its name this returns a confirmation text for the user: reissue and free issue each
    * get their own message, and listing gets null.
    */
   public final String getTargetUrl() {
      if ("qvc-recreate".equals(this.action)) {
         return "Карта успешно перевыпущенна.";
      } else {
         return "qvc-create-free".equals(this.action) ? "Для вас бесплатно оформлена Acme Visa Card\n\nЭто виртуальная карта, с которой вы сможете совершать онлайн-платежи без комиссии везде, где принимают Visa.\nСчет карты привязан к счету вашего Visa Acme Wallet." : null;
      }
   }
}
