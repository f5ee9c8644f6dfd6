/*
 * Fetches the payment history of one card as an XML command and keeps the parsed transactions as
 * its own Vector elements. getInstance(card) keeps one shared instance per card. send sets the
 * command name and hands the command, with the handler, to a new ApiRequest. The XmlCommand hooks
 * appendParameters and parseResponse act only once that name is set.
 */
package app.payment;

import util.XmlReader;
import java.util.Vector;

public final class GetPaymentsCommand extends Vector implements XmlCommand {
    private CardInfo cardInfo;
    private String cmdName;


    private static GetPaymentsCommand instance;

    private GetPaymentsCommand(CardInfo card) {
        cardInfo = card;
    }

    public GetPaymentsCommand() {
        this(null);
    }

    public int getPriority() {
        return 0;
    }

    public String getContentType() {
        return "xml";
    }

    public static GetPaymentsCommand getInstance(CardInfo card) {
        // Compares by reference, so a different CardInfo object for the same card still replaces
        // the instance and drops its parsed transactions.
        if (instance == null || instance.cardInfo != card) {
            instance = new GetPaymentsCommand(card);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(card) has run once.
     */
    public static GetPaymentsCommand getInstance() {
        return instance;
    }


    public void send(ResponseHandler handle) {
        // Must be set before the request starts, because both appendParameters and parseResponse
        // check it.
        cmdName = "vvc-get-payments";

        new ApiRequest().start(this, handle);

    }



    public boolean isAuthRequired() {
        return true;
    }

    public String getCommandName() {
        return cmdName;
    }

    public int getRequestType() {
        return 1;
    }

    public void appendParameters(StringBuffer sb) {
        if ("vvc-get-payments".equals(cmdName)) {
            sb.append(ApiRequest.buildExtraTag("id", cardInfo.getId()));
            sb.append(ApiRequest.buildExtraTag("pan", cardInfo.getMaskedPan()));
        }
    }

    public void parseResponse(XmlReader xml) {
        if ("vvc-get-payments".equals(cmdName)) {
            // Clears results from any earlier call, so the list holds only the latest response.
            removeAllElements();
            // 3 - закрывающий тег, 2 - открывающий тег
            while (!(xml.getEventType() == XmlReader.END_TAG &&
                     "response".equals(xml.getName()))) {
                // A new Transaction is made for every event, but it is added only for a txn start
                // tag.
                Transaction t = new Transaction();
                if ("txn".equals(xml.getName())&&xml.getEventType()==XmlReader.START_TAG) {
                    t.setDestination(xml.getAttribute("dst"));
                    t.setComment(xml.getAttribute("cmnt"));
                    t.setSumRur(xml.getAttribute("sum_rur"));
                    t.setSumCcy(xml.getAttribute("sum_ccy"));
                    t.setCardCcy(xml.getAttribute("card_ccy"));
                    // The card_ccy attribute fills both the currency and its copy.
                    t.setCardCcyCopy(xml.getAttribute("card_ccy"));
                    t.setAuthDate(xml.getAttribute("auth_dt"));
                    t.setPayDate(xml.getAttribute("pay_dt"));
                    addElement(t);
                }

                xml.next();
            }
        }
    }


    public String getTargetUrl() {
        return null;
    }

}
