/*
 * Loads the list of plastic cards through one shared instance from getPlasticCards, and keeps the
 * chosen card in a static field. For the card list command it sends filter and card type
 * parameters and reads one CardItem for each qvc start tag up to the closing response tag. It then
 * maps the server's status codes to local ones and sorts the result. Other commands go to the
 * superclass.
 */
package qiwi.card;

import app.payment.ApiRequest;
import util.XmlReader;

public final class CardList extends app.cards.CardList {
  public static CardItem selectedPlasticCard;
  private static CardList plasticCards;

  public static CardList getPlasticCards() {
    if (plasticCards == null) {
      plasticCards = new CardList();
    }
    return plasticCards;
  }

  public final void appendParameters(StringBuffer parameters) {
    if ("qvc-get-cards".equals(getCommandName())) {
      parameters.append(ApiRequest.buildExtraTag("filter", "all"));
      parameters.append(ApiRequest.buildExtraTag("card_type", "qvp"));
    } else {
      super.appendParameters(parameters);
    }
  }

  public final void parseResponse(XmlReader response) {
    if ("qvc-get-cards".equals(getCommandName())) {
      // Each pass looks at the current event and then advances with next, so attributes are read
      // only while the reader sits on a qvc start tag.
      while (response.getEventType() != XmlReader.END_TAG || !"response".equals(response.getName())) {
        CardItem item = new CardItem();
        if ("qvc".equals(response.getName()) && response.getEventType() == XmlReader.START_TAG) {
          item.cardId = response.getAttribute("id");
          item.pan = response.getAttribute("pan");
          item.name = response.getAttribute("name");
          item.docNumber = response.getAttribute("doc");
          item.expiry = response.getAttribute("exp");
          item.address = response.getAttribute("addr");
          item.errorMessage = response.getAttribute("error_message");
          item.alias = response.getAttribute("alias");
          item.postNumber = response.getAttribute("post_number");
          
          // Server status 10, 2, 1, 3 and 4 become 4, 0, 3, 2 and 1; any other value leaves the
          // item's status as it was.
          if (response.getAttribute("status").equals("10")) {
            item.status = 4;
          } else if (response.getAttribute("status").equals("2")) {
            item.status = 0;
          } else if (response.getAttribute("status").equals("1")) {
            item.status = 3;
          } else if (response.getAttribute("status").equals("3")) {
            item.status = 2;
          } else if (response.getAttribute("status").equals("4")) {
            item.status = 1;
          }
          // Empty attributes are skipped, so these fields keep their previous values instead of
          // becoming empty strings.
          if (response.getAttribute("deleted") != null && response.getAttribute("deleted").length() != 0) {
            item.deleted = response.getAttribute("deleted");
          }
          if (response.getAttribute("created") != null && response.getAttribute("created").length() != 0) {
            item.createdDate = response.getAttribute("created");
          }
          addElement(item);
        }
        response.next();
      }
      // sort by status; cards with status 4 by deletion date, latest first
      for (int i = 0; i < size(); i++) {
        for (int j = size() - 1; j > 0; j--) {
          CardItem card = (CardItem) elementAt(j);
          CardItem previousCard = (CardItem) elementAt(j - 1);

          if (card.status < previousCard.status) {
            setElementAt(card, j - 1);
            setElementAt(previousCard, j);
          }
          // Uses card and previousCard as they were read before any swap above; between two cards
          // with status 4, the one whose deletion string is larger in string order moves in front.
          if (card.status == 4 && previousCard.status == card.status) {
            if (card.deleted.compareTo(previousCard.deleted) > 0) {
              setElementAt(card, j - 1);
              setElementAt(previousCard, j);
            }
          }
        }
      }
    } else {
      super.parseResponse(response);
    }
  }
}
