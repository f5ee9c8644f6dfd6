/*
 * Keeps the user's cards in a shared singleton Vector and runs two server commands. loadCards
 * starts vvc-get-cards; parseResponse then empties the list and adds one CardInfo, filled from the
 * card element's attributes, for each card start tag up to the closing response tag. resendSms
 * stores the card number, expiry and id, which appendParameters sends as extras for
 * vvc-resend-sms, whose reply is not read.
 */
package app.payment;

import java.util.Vector;

import util.XmlReader;

public final class CardList extends Vector
    implements XmlCommand
{

    public static CardList getInstance()
    {
        if(instance == null)
            instance = new CardList();
        return instance;
    }

    public final void loadCards(ResponseHandler responsehandler)
    {
        requestType = "vvc-get-cards";
        new ApiRequest().start(this, responsehandler);
    }

    public final void resendSms(ResponseHandler responsehandler, String pan, String expiry, String cardId)
    {
        requestType = "vvc-resend-sms";
        this.pan = pan;
        this.expiry = expiry;
        this.cardId = cardId;
        new ApiRequest().start(this, responsehandler);
    }

    public final boolean isAuthRequired()
    {
        return true;
    }

    public final String getCommandName()
    {
        return requestType;
    }

    public final String getTargetUrl()
    {
        return null;
    }

    public final int getRequestType()
    {
        return 1;
    }

    public final int getPriority()
    {
        return 0;
    }

    public final String getContentType()
    {
        return "xml";
    }

    public final void appendParameters(StringBuffer buf)
    {
        if("vvc-resend-sms".equals(requestType))
        {
            // Values are inserted as given, and only for vvc-resend-sms; vvc-get-cards has no
            // extras.
            buf.append("<extra name=\"pan_full\">").append(pan).append("</extra>");
            buf.append("<extra name=\"exp\">").append(expiry).append("</extra>");
            buf.append("<extra name=\"id\">").append(cardId).append("</extra>");
        }
    }

    /**
     * Only the card-list reply is read; each card's id, masked and full number, expiry and balance
     * come from attributes of its start tag.
     */
    public final void parseResponse(XmlReader xmlreader)
    {
        if("vvc-get-cards".equals(requestType))
        {
            removeAllElements();
            do
            {
                if(xmlreader.getEventType() == XmlReader.END_TAG && "response".equals(xmlreader.getName()))
                    break;
                CardInfo card = new CardInfo();
                if("card".equals(xmlreader.getName()) && xmlreader.getEventType() == XmlReader.START_TAG)
                {
                    card.setId(xmlreader.getAttribute("id"));
                    card.setMaskedPan(xmlreader.getAttribute("pan"));
                    card.setFullPan(xmlreader.getAttribute("pan_full"));
                    card.setExpiry(xmlreader.getAttribute("exp"));
                    card.setBalance(xmlreader.getAttribute("bal"));
                    addElement(card);
                }
                xmlreader.next();
            } while(true);
        }
    }

    private static CardList instance;
    private String requestType;
    private String pan;
    private String expiry;
    private String cardId;
}
