/*
 * Sends an authenticated XML command that looks up, by card number, the sender's name and the
 * saved recipients. The recipients are kept as Recipient elements of this vector itself. request
 * stores the card and the action name, then starts an ApiRequest that reads the command name and
 * parameters from this object. parseResponse then fills the sender name fields and rebuilds the
 * recipient list for the response handler to read.
 */
package app.rennora;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;

import util.XmlReader;

import java.util.Vector;

public final class RecipientList extends Vector implements XmlCommand {
    /**
     * Stays null until request runs. Only after that does getCommandName return a name and
     * appendParameters add the card tag.
     */
    private String action;
    private String cardNumber = "";
    public String senderFirstName;
    public String senderMiddleName;
    public String senderLastName;

    public final int getPriority() {
        return 0;
    }

    public final String getContentType() {
        return "xml";
    }

    public final int getRequestType() {
        return 1;
    }

    public final void request(ResponseHandler handler, String card) {
        this.cardNumber = card;
        this.action = "get-rennora-info";
        (new ApiRequest()).start(this, handler);
    }

    public final boolean isAuthRequired() {
        return true;
    }

    public final String getCommandName() {
        return this.action;
    }

    /**
     * Adds the stored card number as an extra tag, and only for the lookup action.
     */
    public final void appendParameters(StringBuffer buffer) {
        if ("get-rennora-info".equals(this.action)) {
            buffer.append(ApiRequest.buildExtraTag("card", this.cardNumber));
        }
    }

    /**
     * Walks every event up to the end of the document. Extra tags named rem-fname, rem-pname and
     * rem-sname give the sender's name parts, and a recipients block rebuilds the list.
     */
    public final void parseResponse(XmlReader reader) {
        while (reader.getEventType() != XmlReader.END_DOCUMENT) {
            Recipient recipient;
            if (reader.getEventType() == XmlReader.START_TAG && "extra".equals(reader.getName())) {
                if ("rem-fname".equals(reader.getAttribute("name"))) {
                    this.senderFirstName = reader.getText();
                } else if ("rem-pname".equals(reader.getAttribute("name"))) {
                    this.senderMiddleName = reader.getText();
                } else if ("rem-sname".equals(reader.getAttribute("name"))) {
                    this.senderLastName = reader.getText();
                }
            }

            if (reader.getEventType() == XmlReader.START_TAG && "recipients".equals(reader.getName())) {
                // Clearing here makes a new recipients block replace earlier entries rather than
                // add to them. A response without such a block leaves the old list in place.
                this.removeAllElements();

                // Consumes events up to the closing recipients tag. Each recipient start tag
                // becomes one Recipient built from its rec-id and name attributes.
                while(reader.getEventType() != XmlReader.END_TAG || !"recipients".equals(reader.getName())) {
                    if (reader.getEventType() == XmlReader.START_TAG && "recipient".equals(reader.getName())) {
                        recipient = new Recipient();
                        recipient.recipientId = reader.getAttribute("rec-id");
                        recipient.firstName = reader.getAttribute("rec-fname");
                        recipient.middleName = reader.getAttribute("rec-pname");
                        recipient.lastName = reader.getAttribute("rec-sname");
                        this.addElement(recipient);
                    }

                    reader.next();
                }
            }

            // Advances past the current event, including the recipients end tag where the inner
            // loop stops.
            reader.next();
        }

    }

    public final String getTargetUrl() {
        return "Список получателей успешно загружен";
    }
}
