/*
 * Holds both the country list request and its entries. The instance from create sends a
 * get-contact-countries request and, when the response arrives, parses each item into a new
 * Country in its items vector and sorts them. Entries built by the parser carry an index, a name
 * and a code and do not send requests.
 */
package app.country;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;
import util.AppUtils;
import util.Parsable;
import util.XmlReader;

import java.util.Vector;

public final class Country implements XmlCommand, Parsable {

    private int index;
    private final Vector items = new Vector();
    private String action;

    public String code;
    public String name;

    public static Country create() {
        return new Country();
    }

    private Country() {
    }

    private Country(int index, String name, String code) {
        this.index = index;
        this.name = name;
        this.code = code;
    }

    public final void send(final ResponseHandler handler) {
        // action is set before the request starts because getCommandName and parseResponse both
        // depend on it.
        action = "get-contact-countries";
        final ApiRequest request = new ApiRequest();
        request.start(this, handler);
    }

    public final int getRequestType() { return 1; }

    public final Vector getItems() { return items;}

    public final int getPriority() { return 0; }

    public final String getContentType() { return "xml"; }

    public final String getTargetUrl() { return null; }

    public final boolean isAuthRequired() {
        return true;
    }

    public final String getCommandName() { return action; }

    public final int compareTo(final Object o) {
        // Returns the difference of the two indexes, so entries compare by index.
        return this.index - ((Country) o).index;
    }

    public final void appendParameters(final StringBuffer out) {
        "get-contact-countries".equals(action);
    }

    public final void parseResponse(XmlReader reader) {
        if ("get-contact-countries".equals(action)) {
            // Earlier results are cleared, so a repeated request replaces them; reading stops at
            // the closing list tag.
            items.removeAllElements();
            while (!(reader.getEventType() == XmlReader.END_TAG && "list".equals(reader.getName()))) {
                if ("item".equals(reader.getName()) && (reader.getEventType() == XmlReader.START_TAG )) {
                    // Each attribute is trimmed; an index that is not numeric makes
                    // Integer.valueOf throw.
                    final Country country = new Country(
                            Integer.valueOf(reader.getAttribute("index").trim()).intValue(),
                            reader.getAttribute("name").trim(),
                            reader.getAttribute("code").trim()
                    );

                    items.addElement(country);
                }

                reader.next();
            }

            AppUtils.sort(items);
        }
    }
}
