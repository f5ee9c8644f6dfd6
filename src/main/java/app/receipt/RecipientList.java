/*
 * Fetches the recipients and sender name parts for a remitter and PIN, keeping the recipients as
 * its own elements. request stores both parameters and starts an ApiRequest with this object as
 * the command. appendParameters sends them escaped, and parseResponse fills the list and then
 * copies sender name parts into every recipient. getInstance gives one lazily created shared
 * instance, while the public constructor also allows separate ones.
 */
package app.receipt;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;
import util.XmlReader;

import java.util.Enumeration;
import java.util.Vector;

public final class RecipientList extends Vector implements XmlCommand {

    private String remitter;
    private String pin;
    private String action;

    private String senderFirstName;
    private String senderName;
    private String senderPatronymic;

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static RecipientList instance = null;

    public RecipientList() { }

    public static RecipientList getInstance() {
        if (instance == null) {
            instance = new RecipientList();
        }

        return instance;
    }

    public final void request(ResponseHandler observer, final String remitter, final String pin) {
        // appendParameters reads these fields, so they are set before the request starts.
        this.remitter = remitter;
        this.pin = pin;
        action = "get-anelik-info";

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.start(this, observer);
    }

    public final int getPriority() { return 0; }

    public final int getRequestType() { return 1; }

    public final String getContentType() { return "xml"; }

    public final String getTargetUrl() { return null; }

    public final boolean isAuthRequired() {
        return true;
    }

    public final String getCommandName() { return action; }

    public final void appendParameters(final StringBuffer out) {
        // Both values go into element text, so markup characters are escaped first.
        out.append("<extra name=\"remitent\">").append(escapeXml(remitter)).append("</extra>");
        out.append("<extra name=\"pin\">").append(escapeXml(pin)).append("</extra>");

        return;
    }

    /** Escapes XML markup characters; null stays null. */
    private static String escapeXml(final String value) {
        if (value == null) {
            return null;
        }

        final StringBuffer result = new StringBuffer(value.length());

        // Each character is copied or replaced on its own, so "a<b & c" becomes "a&lt;b &amp; c".
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);

            if (c == '&') {
                result.append("&amp;");
            } else if (c == '<') {
                result.append("&lt;");
            } else if (c == '>') {
                result.append("&gt;");
            } else if (c == '"') {
                result.append("&quot;");
            } else if (c == '\'') {
                result.append("&apos;");
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    public final void parseResponse(XmlReader reader) {
        RecipientList list = this;

        // Previous recipients are removed so each response replaces the list.
        removeAllElements();

        while (!(reader.getEventType() == XmlReader.END_TAG && "response".equals(reader.getName()))) {
            if ("recipients".equals(reader.getName()) && (reader.getEventType() == XmlReader.START_TAG )) {
                // The inner scan stops on the closing recipients tag, and the outer loop's next
                // call then moves past it.
                while (!(reader.getEventType() == XmlReader.END_TAG && "recipients".equals(reader.getName()))) {
                    // A Recipient is created on every event, but only one built from a recipient
                    // start tag is added.
                    Recipient recipient = new Recipient();

                    if ("recipient".equals(reader.getName()) && (reader.getEventType() == XmlReader.START_TAG )) {
                        recipient.toAddr = reader.getAttribute("to_addr");
                        recipient.city = reader.getAttribute("city");
                        recipient.country = reader.getAttribute("country");
                        recipient.bank = reader.getAttribute("bank");
                        recipient.toName = reader.getAttribute("to_name");
                        recipient.toNameFirst = reader.getAttribute("to_name_f");
                        recipient.account = reader.getAttribute("account");

                        list.addElement(recipient);
                    }

                    reader.next();
                }
            } else if ("extra".equals(reader.getName()) && (reader.getEventType() == XmlReader.START_TAG )) {
                final String value = reader.getAttribute("name");

                if (value.equals("from_name_f")) {
                    senderFirstName = reader.getText();
                } else if (value.equals("from_name")) {
                    senderName = reader.getText();
                } else if (value.equals("from_name_p")) {
                    senderPatronymic = reader.getText();
                }
            }

            reader.next();
        }

        // Runs after the whole response is read, so sender extras that come after the recipients
        // still reach every recipient.
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            Recipient recipient = (Recipient)e.nextElement();

            /*sender full name*/
            recipient.senderFirstName = senderFirstName;
            recipient.senderPatronymic = senderPatronymic;
        }
    }
}
