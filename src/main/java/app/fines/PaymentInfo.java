/*
 * Request object for the get-ogv-info command, which looks up a fine by post number and post date,
 * optionally with okato, and holds the reply. A load overload stores the inputs and starts an
 * ApiRequest with itself and the handler. appendParameters then writes them as extra tags.
 * parseResponse fills this vector with one hashtable per info element, plus a trailing hashtable
 * of extra values, and reads an amount. PaymentForm casts the XmlCommand its handler receives to
 * this type to read getAmount and the entries.
 */
package app.fines;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;
import app.tariff.Money;

import util.XmlReader;

import java.util.Hashtable;
import java.util.Vector;

public final class PaymentInfo
extends Vector
implements XmlCommand {

    private String post;
    private String postDate;
    private String okato;
    /**
     * Stays null unless the reply has an amount element; PaymentForm checks for null and empty
     * before using it.
     */
    private Money amount;

    public PaymentInfo() {
        this.amount = null;
    }

    public final boolean isAuthRequired() {
        return true;
    }

    public final String getCommandName() {
        return "get-ogv-info";
    }

    /**
     * Leaves okato null on a new instance, so appendParameters omits the okato tag; each lookup in
     * PaymentForm uses a new instance.
     */
    public final void load(final String post, final String postDate, final ResponseHandler responseHandler) {
        this.post = post;
        this.postDate = postDate;
        new ApiRequest().start(this, responseHandler);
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

    public final void load(final String post, final String postDate, final String okato, final ResponseHandler responseHandler) {
        this.post = post;
        this.postDate = postDate;
        this.okato = okato;
        new ApiRequest().start(this, responseHandler);
    }

    /**
     * The inn tag is always sent empty, and okato only when it was given.
     */
    public final void appendParameters(StringBuffer dst) {
        dst.append("<extra name=\"post\">").append(escapeXml(this.post)).append("</extra>");
        dst.append("<extra name=\"post_date\">").append(escapeXml(this.postDate)).append("</extra>");
        dst.append("<extra name=\"inn\" />");
        if (this.okato != null) {
            dst.append("<extra name=\"okato\">").append(escapeXml(this.okato)).append("</extra>");
        }
    }

    // Escapes XML special characters in user-entered values.
    private static String escapeXml(final String value) {
        // A null input comes back as null.
        if (value == null) {
            return null;
        }
        final StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); ++i) {
            final char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(ch);
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Walks the document once. Each extra element's name attribute and text go into one shared
     * map, which is appended after all info maps only if non-empty, so it becomes the vector's
     * last entry. Inside infos, each info element's attributes form one map, and the inner loop
     * stops at the closing infos tag.
     */
    public final void parseResponse(XmlReader reader) {
        Hashtable extras = new Hashtable<Object, Object>();
        while (reader.getEventType() != XmlReader.END_DOCUMENT) {
            if (reader.getEventType() == XmlReader.START_TAG && "extra".equals(reader.getName())) {
                extras.put(reader.getAttribute("name"), reader.nextText());
            }
            if (reader.getEventType() == XmlReader.START_TAG && "infos".equals(reader.getName())) {
                while (reader.getEventType() != XmlReader.END_TAG || !"infos".equals(reader.getName())) {
                    if (reader.getEventType() == XmlReader.START_TAG && "info".equals(reader.getName())) {
                        Hashtable info = new Hashtable<Object, Object>();
                        for (int n = 0; n < reader.getAttributeCount(); ++n) {
                            info.put(reader.getAttributeName(n), reader.getAttributeValue(n));
                        }
                        this.addElement(info);
                    }
                    reader.next();
                }
            }
            if (reader.getEventType() == XmlReader.START_TAG && "amount".equals(reader.getName())) {
                // Uses the same currency code, 643, that PaymentForm uses when it resets the
                // amount.
                this.amount = new Money(reader.nextText(), 643);
            }
            reader.next();
        }
        if (extras.size() > 0) {
            this.addElement(extras);
        }
    }

    public final Money getAmount() {
        return this.amount;
    }

    public final String getTargetUrl() {
        return "\u0414\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b";
    }
}
