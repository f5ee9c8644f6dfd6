/*
 * Keeps one shared table of currency cross rates, mapping RatePair to RateValue, and the request
 * that refreshes it. dispatch starts an ApiRequest for get-cross-rates filtered to a fixed
 * currency list. parseResponse clears the shared instance and refills it from each rate element,
 * and the static getRate methods read that same instance. Because parsing writes through
 * getInstance rather than this, any instance that is dispatched updates the shared table.
 */
package app.rates;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;

import util.XmlReader;

import java.util.Hashtable;

public final class CrossRates
extends Hashtable
implements XmlCommand {

    private static CrossRates instance;
    private String[] currencies;

    public static CrossRates getInstance() {
        if (instance == null) {
            instance = new CrossRates();
        }
        return instance;
    }

    public final boolean isAuthRequired() {
        return true;
    }

    public final void dispatch(final ResponseHandler responseHandler) {
        new ApiRequest().start(this, responseHandler);
    }

    public final String getCommandName() {
        return "get-cross-rates";
    }
    
    /**
     * Joins the currency codes with commas and no trailing comma; for the constructor's list this
     * gives BYR,UAH,USD,EUR,KZT,TJS.
     */
    public final void appendParameters(StringBuffer dst) {
        String string = "";
        int index = 0;
        while (index < this.currencies.length) {
            string = new StringBuffer().append(string).append(this.currencies[index]).toString();
            if (index != this.currencies.length - 1) {
                string = new StringBuffer().append(string).append(",").toString();
            }
            ++index;
        }
        dst.append(ApiRequest.buildExtraTag("filter", string));
    }

    public final int getPriority() {
        return 0;
    }

    public final String getContentType() {
        return "xml";
    }

    public final void parseResponse(XmlReader xmlReader) {
        // Clearing first drops pairs that the new reply no longer contains.
        CrossRates.getInstance().clear();
        while (xmlReader.getEventType() != XmlReader.END_DOCUMENT) {
            if ("rate".equals(xmlReader.getName()) && xmlReader.getEventType() == XmlReader.START_TAG) {
                // Each rate element gives one entry keyed by its from and to codes, holding both
                // the rate and rate_qvc values.
                CrossRates.getInstance().put(new RatePair(Integer.parseInt(xmlReader.getAttribute("from")), Integer.parseInt(xmlReader.getAttribute("to"))), new RateValue(Double.parseDouble(xmlReader.getAttribute("rate")), Double.parseDouble(xmlReader.getAttribute("rate_qvc"))));
            }
            xmlReader.next();
        }
    }

    public static double getRate(int from, int to) {
        return CrossRates.getRate(from, to, false);
    }

    /**
     * Returns 1.0 when from equals to, and 0.0 when either code is 0 or the pair is not in the
     * table. Otherwise it returns the stored rate, or the rate_qvc value when qvc is set; the
     * two-argument overload always asks for the plain rate.
     */
    public static double getRate(int from, int to, boolean qvc) {
        double rate = 0.0;
        if (from != 0 && to != 0) {
            RateValue value;
            if (from == to) {
                rate = 1.0;
            } else {
                RatePair ratePair = new RatePair(from, to);
                if ((value = (RateValue)CrossRates.getInstance().get(ratePair)) != null) {
                    if (qvc) {
                        rate = value.getRateQvc();
                    } else {
                        rate = value.getRate();
                    }
                }
            }
        }
        return rate;
    }

    public final int getRequestType() {
        return 1;
    }

    public final String getTargetUrl() {
        return "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043e \u043a\u0443\u0440\u0441\u0435 \u0432\u0430\u043b\u044e\u0442\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0430";
    }

    static {
        // Created when the class loads, so getInstance returns this object from its first call.
        CrossRates.instance = new CrossRates();
    }

    public CrossRates() {
        // These codes form the filter that appendParameters sends with every request.
        this.currencies = new String[]{"BYR", "UAH", "USD", "EUR", "KZT", "TJS"};
    }
}
