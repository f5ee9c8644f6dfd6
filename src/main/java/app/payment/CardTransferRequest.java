/*
 * Builds the XML request bodies and parses the XML replies for payments, payment reports, favorite
 * payments (the "ab" actions), monthly bills and card-type lookups, and also holds the resulting
 * PaymentItem entries as a Vector. Each public request method stores an action string and its
 * inputs in fields, then starts an ApiRequest with this object. appendParameters writes the body
 * and parseResponse reads the reply, and both choose their branch from that stored action. Because
 * action, selectedItem, period and the other inputs live in shared fields, starting a second
 * request before the first reply is parsed overwrites them. The singleton from getInstance saves
 * its elements through a RecordStoreManager, loads them in execute, and saves after favorite-list
 * changes.
 */
package app.payment;

import app.tariff.Money;
import util.AppUtils;
import util.XmlReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Elements are PaymentItem objects. A pay request reads element 0, while the report, favorite and
 * bill list parsers clear the vector and refill it, setting type 2, 1 and 3 respectively.
 */
public final class CardTransferRequest extends Vector implements Task, XmlCommand, Node
{
    /**
     * Set by every request method; getCommandName returns it, and appendParameters and
     * parseResponse compare it against fixed action names to pick a branch.
     */
    private String action;
    /**
     * message is the user-facing result of the last parse and is reset to null at the start of
     * both appendParameters and parseResponse; cardPan is the card number sent by get-card-type.
     */
    private String message, cardPan;

    /**
     * Created lazily by getInstance; setPayload checks against it to mark loaded records as
     * favorites.
     */
    private static CardTransferRequest instance;
    /**
     * Assigned only in getInstance, so only the singleton has a store; execute and the favorite
     * parse paths that save depend on it.
     */
    private RecordStoreManager store;

    /**
     * Changed through setLoading and reset to false once a month bill list has been parsed.
     */
    private static boolean loading = false;
    public static boolean enabled = false;

    /**
     * 0 sends an auth element with transaction number, source and amount, and is parsed inline; 1
     * sends a check element without them and is parsed by parsePaymentResult.
     */
    public int paymentMode = 0;

    /**
     * Built with the byte constructor, so it has initial capacity 1 and no store.
     */
    public static CardTransferRequest placeholder = new CardTransferRequest((byte)0);

    /**
     * 0 - сегодня
     * 1 - вчера
     * 2 - неделя
     * 3 - произвольный
     */
    public int period = 0;
    /**
     * fromDate and toDate are escaped and sent only when period is 3; the fixed-period requests
     * leave them unchanged.
     */
    public String fromDate;
    public String toDate;

    /**
     * 0 - не оповещать
     * 1 - sms
     * 2 - звонок
     */
    private int notifyMode = 0;
    /**
     * Set to false after a favorites list has been parsed and saved.
     */
    public boolean reloaded = false;
    /**
     * Static and shared by all instances; when false, get-card-type sends an extra type element
     * with value "mc".
     */
    public static boolean cardTypeDefault = true;
    /**
     * Rebuilt as a new Vector for each check-mode reply and filled from its extra elements; null
     * before the first such reply.
     */
    private Vector extraFields = null;
    /**
     * Stays -1 until a check-mode reply contains a payment element, and keeps its previous value
     * when a later reply has none.
     */
    private int resultCode = -1;
    /**
     * The item that the favorite and bill actions write from and that their parsers add, replace
     * or remove.
     */
    private PaymentItem selectedItem;

    /**
     * Creates the singleton on first call and attaches a RecordStoreManager that points back at
     * it, with headerByte set to 2; later calls return the same object.
     */
    public static CardTransferRequest getInstance()
    {
        if (instance == null) {
            instance = new CardTransferRequest();
            instance.store = new RecordStoreManager(instance);
            instance.store.headerByte = 2;
        }
        return instance;
    }

    public CardTransferRequest()
    {
        super();
    }

    /**
     * The byte argument only selects this overload; it creates the vector with an initial capacity
     * of 1.
     */
    public CardTransferRequest(byte d)
    {
        super(1);
    }

    /**
     * Requires a PaymentItem at element 0 whose wallet has a selected option, because
     * appendParameters reads the source service and currency from it.
     */
    public final void sendAuthPay(ResponseHandler handler)
    {
        this.paymentMode = 0;
        this.action = "pay";
        new ApiRequest().start(this, handler);
    }

    /**
     * Sends the same payment as a check, without transaction number, source or amount, and the
     * reply goes to parsePaymentResult.
     */
    public final void sendCheckPay(ResponseHandler handler)
    {
        this.paymentMode = 1;
        this.action = "pay";
        new ApiRequest().start(this, handler);
    }

    /**
     * Values 0, 1 and 2 send today, yesterday and week, and 3 sends custom with whatever fromDate
     * and toDate remain from an earlier call. Any other value matches no switch case, so period 5
     * produces an empty period element.
     */
    public final void requestReport(int timePeriod, ResponseHandler handler)
    {
        this.action = "get-payments-report";
        this.period = timePeriod;
        new ApiRequest().start(this, handler);
    }

    /**
     * Sets period to 3 so that appendParameters adds the escaped from-date and to-date elements.
     */
    public final void requestCustomReport(String from, String to, ResponseHandler handler)
    {
        this.action = "get-payments-report";
        this.period = 3;
        this.fromDate = from;
        this.toDate = to;
        new ApiRequest().start(this, handler);
    }

    public final void requestTodayReport(ResponseHandler handler)
    {
        this.action = "get-payments-report";
        this.period = 0;
        new ApiRequest().start(this, handler);
    }

    /**
     * The reply replaces every element with the server's list and saves it to the store.
     */
    public final void requestFavorites(ResponseHandler handler)
    {
        this.action = "get-ab";
        new ApiRequest().start(this, handler);
    }

    /**
     * The reply body is not read: on reply the item is removed from this vector, the store is
     * saved and a deletion message is set.
     */
    public final void deleteFavorite(PaymentItem payment, ResponseHandler handler)
    {
        this.action = "del-ab-item";
        this.selectedItem = payment;
        new ApiRequest().start(this, handler);
    }

    /**
     * An item whose sequence is 0 is appended as new when the reply arrives; otherwise the id in
     * the reply replaces the element with the matching sequence.
     */
    public final void addFavorite(PaymentItem payment, ResponseHandler handler)
    {
        this.action = "add-ab-item";
        this.selectedItem = payment;
        new ApiRequest().start(this, handler);
    }

    public final void requestMonthBills(ResponseHandler handler)
    {
        this.action = "month-list-bill";
        new ApiRequest().start(this, handler);
    }

    /**
     * notifyType 1 adds an ALARM_SMS flag and 2 adds an ACCEPT_CALL flag; any other value adds
     * neither.
     */
    public final void createBill(PaymentItem payment, int notifyType, ResponseHandler handler)
    {
        this.action = "new-bill";
        this.selectedItem = payment;
        this.notifyMode = notifyType;
        new ApiRequest().start(this, handler);
    }

    /**
     * Sends the bill id with status "accept"; the reply removes the item from this vector.
     */
    public final void changeBill(PaymentItem payment, ResponseHandler handler)
    {
        this.action = "change-bill";
        this.selectedItem = payment;
        new ApiRequest().start(this, handler);
    }

    /**
     * On reply the item is removed from this vector; unlike deletion of a favorite, the store is
     * not saved.
     */
    public final void cancelBill(PaymentItem payment, ResponseHandler handler)
    {
        this.action = "cancel-bill";
        this.selectedItem = payment;
        new ApiRequest().start(this, handler);
    }

    /**
     * Sends the pan exactly as given and clears the shared cardTypeDefault flag back to true, so
     * no type extra is sent.
     */
    public final void requestCardType(String pan, ResponseHandler handler)
    {
        cardTypeDefault = true;
        this.action = "get-card-type";
        this.cardPan = pan;
        new ApiRequest().start(this, handler);
    }

    public final void requestCardTypeByCode(String pan, int code, ResponseHandler handler)
    {
        cardTypeDefault = true;
        Integer.toString(code);
        this.action = "get-card-type";
        this.cardPan = pan;
        new ApiRequest().start(this, handler);
    }

    /**
     * Trims the pan and sets cardTypeDefault to false, which adds a type "mc" extra to the
     * request.
     */
    public final void requestCardTypeOther(String pan, ResponseHandler handler)
    {
        cardTypeDefault = false;
        this.action = "get-card-type";
        this.cardPan = pan.trim();
        new ApiRequest().start(this, handler);
    }

    public final void requestCardTypeOtherByCode(String pan, int code, ResponseHandler handler)
    {
        cardTypeDefault = false;
        Integer.toString(code);
        this.action = "get-card-type";
        this.cardPan = pan.trim();
        new ApiRequest().start(this, handler);
    }

    /**
     * Returns false only for the "pay" action; every other action requires authorization.
     */
    public final boolean isAuthRequired()
    {
        return !this.action.equals("pay");
    }

    /**
     * Appends only the inner elements for the current action, and actions it does not recognise
     * add nothing. For example, requestCustomReport with two dates produces a period element
     * containing custom, then from-date, to-date and full set to 1.
     */
    public final void appendParameters(StringBuffer buffer)
    {
        this.message = null;

        if ("get-payments-report".equals(this.action)) {
            buffer.append("<period>");
            switch(this.period) {
                case 0:
                    buffer.append("today");
                    break;
                case 1:
                    buffer.append("yesterday");
                    break;
                case 2:
                    buffer.append("week");
                    break;
                case 3:
                    buffer.append("custom");
                    break;
            }
            buffer.append("</period>");

            // Dates are added only for the custom period; fixed periods are resolved by the
            // server.
            if (this.period == 3) {
                buffer.append("<from-date>").append(AppUtils.escape(this.fromDate)).append("</from-date>");
                buffer.append("<to-date>").append(AppUtils.escape(this.toDate)).append("</to-date>");
            }

            buffer.append("<full>1</full>");
            return;
        }

        if ("pay".equals(this.action)) {
            // Vector.firstElement throws NoSuchElementException on an empty vector, so a pay
            // request needs the payment at index 0.
            PaymentItem payment = (PaymentItem)this.firstElement();
            // Called before timestamp is written as transaction-number; parseResponse later
            // matches the reply's transaction-number against this same field.
            payment.touchTimestamp();

            if (payment.getWallet() != null)
                payment.getWallet().getSelectedOptionType();

            // The auth element carries the formatted amount as its to-amount attribute; the check
            // element has no attributes.
            if (this.paymentMode == 0)
                buffer.append("<auth count=\"1\" to-amount=\"").append(payment.amount.format()).append("\">");
            else if (this.paymentMode == 1)
                buffer.append("<check>");

            buffer.append("<payment>");

            // The source block is sent only in auth mode and is built from the wallet's selected
            // option type and that option's currency.
            if (this.paymentMode == 0) {
                buffer.append("<transaction-number>").append(Long.toString(payment.timestamp)).append("</transaction-number>");
                buffer.append("<from>");
                buffer.append("<service-id>").append(payment.getWallet().getSelectedOptionType()).append("</service-id>");
                buffer.append("<ccy>").append(payment.getWallet().getSelectedOption().getCurrency()).append("</ccy>");
                buffer.append("</from>");
            }

            buffer.append("<to>");

            if (this.paymentMode == 0)
                buffer.append("<amount>").append(payment.amount.format()).append("</amount>");

            buffer.append("<service-id>").append(payment.getWallet().providerId).append("</service-id>");
            buffer.append("<account-number>");

            // The account number depends on the wallet's providerId. 20082 uses the masked pan of
            // the card on AuthScreens, 20244 uses the account phone, and any other provider uses
            // the item's display value, falling back to the phone when that value is empty.
            switch(payment.getWallet().providerId) {
                case 20082:
                    buffer.append(AppUtils.escape(AuthScreens.instance.visaCard.getMaskedPan()));
                    break;
                case 20244:
                    buffer.append(AppUtils.escape(Account.getInstance().getPhone()));
                    break;
                default:
                    String displayValue = payment.getDisplayValue();
                    if (displayValue.length() == 0) {
                        displayValue = Account.getInstance().getPhone();
                    }
                    buffer.append(AppUtils.escape(displayValue));
                    break;
            }

            buffer.append("</account-number>");

            if (this.paymentMode == 0)
                buffer.append("<ccy>").append(payment.amount.currency).append("</ccy>");

            buffer.append("</to>");

            // Adds one extra element per account-info entry that is not the account itself and is
            // selectable, named by the entry's type and holding its escaped display text.
            Enumeration extras = payment.getAccountInfo().elements();
            while(extras.hasMoreElements()) {
                AccountItem accountItem = (AccountItem)extras.nextElement();
                if (!accountItem.isAccount() && accountItem.isSelectable()) {
                    buffer.append("<extra name=\"");
                    buffer.append(accountItem.type);
                    buffer.append("\">");
                    buffer.append(AppUtils.escape(accountItem.displayText));
                    buffer.append("</extra>");
                }
            }

            // Any non-null extraData is sent as a comment, including an empty string; the
            // add-favorite branch skips empty text.
            if (payment.extraData != null) {
                buffer.append(ApiRequest.buildExtraTag("comment", AppUtils.escape(payment.extraData)));
            }

            buffer.append("</payment>");

            if (this.paymentMode == 0) {
                buffer.append("</auth>");
            } else {
                buffer.append("</check>");
            }

            // For provider 20082 the card details are appended after the closing auth or check
            // tag. The full pan, client id and expiry are each added only when the card returns
            // them as non-null.
            if (payment.getWallet().providerId == 20082) {
                buffer.append(ApiRequest.buildExtraTag("card_num", AppUtils.escape(AuthScreens.instance.visaCard.getMaskedPan())));
                if (AuthScreens.instance.visaCard.getFullPan() != null) {
                    buffer.append(ApiRequest.buildExtraTag("card_num_full", AppUtils.escape(AuthScreens.instance.visaCard.getFullPan())));
                }
                if (AuthScreens.instance.visaCard.getId() != null) {
                    buffer.append(ApiRequest.buildExtraTag("clientid_rec", AppUtils.escape(AuthScreens.instance.visaCard.getId())));
                }
                if (AuthScreens.instance.visaCard.getExpiry() != null) {
                    buffer.append(ApiRequest.buildExtraTag("exp_date", AppUtils.escape(AuthScreens.instance.visaCard.getExpiryText())));
                }
            }
            return;
        }

        // The favorites list request has no parameters.
        if ("get-ab".equals(this.action)) {
            return;
        }

        // A favorite is deleted by its server sequence number alone.
        if ("del-ab-item".equals(this.action)) {
            buffer.append("<item-list>");
            buffer.append("<item>").append(this.selectedItem.sequence).append("</item>");
            buffer.append("</item-list>");
            return;
        }

        if ("add-ab-item".equals(this.action)) {
            buffer.append("<item-list>");
            buffer.append("<item>");
            buffer.append("<title>").append(AppUtils.escape(this.selectedItem.title)).append("</title>");
            buffer.append("<id>").append(this.selectedItem.sequence).append("</id>");
            buffer.append("<prv>").append(this.selectedItem.getWallet().providerId).append("</prv>");
            // Appending the Money object uses StringBuffer.append(Object), which writes its
            // toString value rather than format().
            buffer.append("<amount>").append(this.selectedItem.amount).append("</amount>");
            buffer.append("<account>");
            buffer.append(AppUtils.escape(this.selectedItem.getDisplayValue()));
            buffer.append("</account>");

            Enumeration extras = this.selectedItem.getAccountInfo().elements();
            while(extras.hasMoreElements()) {
                AccountItem accountItem = (AccountItem)extras.nextElement();
                // Unlike the pay branch, this sends every non-account entry, whether or not it is
                // selectable.
                if (!accountItem.isAccount()) {
                    buffer.append(ApiRequest.buildExtraTag(accountItem.type, AppUtils.escape(accountItem.displayText)));
                }
            }

            // A comment is sent only when extraData is non-null and non-empty.
            if (this.selectedItem.extraData != null && this.selectedItem.extraData.length() != 0) {
                buffer.append(ApiRequest.buildExtraTag("comment", AppUtils.escape(this.selectedItem.extraData)));
            }

            buffer.append("</item>");
            buffer.append("</item-list>");
            return;
        }

        if ("month-list-bill".equals(this.action)) {
            return;
        }

        // Changes the item itself before sending: it becomes type 3, a bill, and its timestamp is
        // touched.
        if ("new-bill".equals(this.action)) {
            this.selectedItem.type = 3;
            this.selectedItem.touchTimestamp();

            // note holds the recipient; for listed bills, parseAccountList fills it from the
            // trm-id inside the to block.
            buffer.append(ApiRequest.buildExtraTag("to-account", AppUtils.escape(this.selectedItem.note)));
            buffer.append(ApiRequest.buildExtraTag("amount", this.selectedItem.amount.format()));

            if (this.notifyMode == 1) {
                buffer.append(ApiRequest.buildExtraTag("ALARM_SMS", "1"));
            } else if (this.notifyMode == 2) {
                buffer.append(ApiRequest.buildExtraTag("ACCEPT_CALL", "1"));
            }

            buffer.append(ApiRequest.buildExtraTag("trm-id", AppUtils.escape(this.selectedItem.txId)));
            buffer.append(ApiRequest.buildExtraTag("currency", String.valueOf(this.selectedItem.amount.currency)));

            if (this.selectedItem != null) {
                buffer.append(ApiRequest.buildExtraTag("comment", AppUtils.escape(this.selectedItem.extraData)));
            }

            return;
        }

        // Accepts the bill identified by its sequence, using the currency of the item's total
        // rather than of its amount.
        if ("change-bill".equals(this.action)) {
            buffer.append(ApiRequest.buildExtraTag("bill-id", Integer.toString(this.selectedItem.sequence)));
            buffer.append(ApiRequest.buildExtraTag("status", "accept"));
            buffer.append(ApiRequest.buildExtraTag("currency", String.valueOf(String.valueOf(this.selectedItem.total.currency))));

            // bill_to_prv is added only when statusCode is present and is not the string "0".
            if (this.selectedItem.statusCode != null && !this.selectedItem.statusCode.equals("0")) {
                buffer.append(ApiRequest.buildExtraTag("bill_to_prv", AppUtils.escape(this.selectedItem.statusCode)));
            }
            return;
        }

        if ("cancel-bill".equals(this.action)) {
            buffer.append("<b-list>");
            buffer.append("<id>").append(this.selectedItem.sequence).append("</id>");
            buffer.append("</b-list>");
            return;
        }

        // When cardTypeDefault is true only the pan is sent.
        if ("get-card-type".equals(this.action)) {
            if (!cardTypeDefault) {
                buffer.append(ApiRequest.buildExtraTag("type", "mc"));
            }
            buffer.append(ApiRequest.buildExtraTag("pan", AppUtils.escape(this.cardPan)));
        }
    }

    /**
     * Expects the reader positioned inside the response and dispatches on the same action as
     * appendParameters; actions with no branch leave message null.
     */
    public final void parseResponse(XmlReader reader)
    {
        int subtypeCode;

        this.message = null;

        // Auth-mode replies are scanned event by event until the closing response tag.
        if ("pay".equals(this.action) && this.paymentMode == 0) {
            while(reader.getEventType() != XmlReader.END_TAG || !"response".equals(reader.getName())) {
                // A non-zero top-level result-code stops parsing at once, leaving the reader
                // mid-document, and the message is set to that code's error text.
                if ("result-code".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG &&
                    (subtypeCode = Integer.parseInt(reader.getText())) != 0) {
                    this.message = ApiRequest.getErrorText(subtypeCode);
                    return;
                }

                // The payment result is applied only when its transaction-number equals the first
                // element's timestamp; other payment elements are skipped. The status and
                // result-code attributes go through parseInt, which throws NumberFormatException
                // when they are missing.
                if ("payment".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                    PaymentItem item = (PaymentItem)this.firstElement();
                    long txNumber = Long.parseLong(reader.getAttribute("transaction-number"));

                    if (item.timestamp == txNumber) {
                        item.progress = Integer.parseInt(reader.getAttribute("status"));
                        item.subtype = Integer.parseInt(reader.getAttribute("result-code"));
                        item.cancelable = "true".equals(reader.getAttribute("final-status"));
                        item.archived = "true".equals(reader.getAttribute("fatal-error"));

                        // Success needs result code 0 and no fatal-error. For example, a
                        // result-code of 5 gives the failure text followed by getErrorText(5) when
                        // that is non-null, while result code 0 with fatal-error "true" gives the
                        // failure text alone.
                        if (item.subtype == 0 && !item.archived) {
                            this.message = "Платеж успешно отправлен. \n Результат операции можно узнать в \"отчетах\".";
                        } else {
                            this.message = "Платеж не отправлен. ";
                            if (item.subtype != 0) {
                                String errorDesc = ApiRequest.getErrorText(item.subtype);
                                if (errorDesc != null) {
                                    this.message = new StringBuffer().append(this.message).append(errorDesc).toString();
                                }
                            }
                        }
                    }
                }

                // Any configuration-id or cfg-id start tag unloads ProviderRegistry. The text is
                // parsed as a long, which throws on non-numeric text, but its value is not kept.
                if (("configuration-id".equals(reader.getName()) || "cfg-id".equals(reader.getName())) &&
                    reader.getEventType() == XmlReader.START_TAG) {
                    ProviderRegistry.getInstance();
                    Long.parseLong(reader.getText());
                    ProviderRegistry.unload();
                }

                // The server's last-ver text is stored as the current version in AppConfig.
                if ("last-ver".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                    AppConfig.getInstance().currentVersion = reader.getText();
                }

                reader.next();
            }
            return;
        }

        if ("pay".equals(this.action) && this.paymentMode == 1) {
            this.parsePaymentResult(reader);
            return;
        }

        if ("get-payments-report".equals(this.action)) {
            this.parseReportList(reader);
            return;
        }

        if ("get-ab".equals(this.action)) {
            this.parseFavoriteList(reader);
            return;
        }

        // The reply content is not read; the item is removed, the store is saved and a deletion
        // message is set.
        if ("del-ab-item".equals(this.action)) {
            this.removeElement(this.selectedItem);
            this.store.save();
            this.message = "Избранный платеж удален";
            return;
        }

        if ("add-ab-item".equals(this.action)) {
            this.parseAddResult(reader);
            return;
        }

        if ("month-list-bill".equals(this.action)) {
            this.parseAccountList(reader);
            return;
        }

        // The reply content is not read; the message only confirms that the bill was issued.
        if ("new-bill".equals(this.action)) {
            this.message = "Счет выставлен";
            return;
        }

        // Accepting and cancelling a bill share one parser, which removes the item and picks its
        // message from the action.
        if ("change-bill".equals(this.action)) {
            this.parseCancelResult(reader);
            return;
        }

        if ("cancel-bill".equals(this.action)) {
            this.parseCancelResult(reader);
        }
    }

    public final Vector getExtraFields()
    {
        return this.extraFields;
    }

    public final int getResultCode()
    {
        return this.resultCode;
    }

    /**
     * Reads a check-mode reply until the closing response tag. A non-zero top-level result-code
     * returns early with its error text, leaving extraFields holding only what was read so far.
     */
    private void parsePaymentResult(XmlReader reader)
    {
        this.extraFields = new Vector();

        while(reader.getEventType() != XmlReader.END_TAG || !"response".equals(reader.getName())) {
            int resultCode;
            if ("result-code".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG &&
                (resultCode = Integer.parseInt(reader.getText())) != 0) {
                this.message = ApiRequest.getErrorText(resultCode);
                return;
            }

            if ("payment".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                // Records the payment's own result-code attribute, which getResultCode then
                // exposes.
                this.resultCode = Integer.parseInt(reader.getAttribute("result-code"));
            }

            if ("extra".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                // Each extra element becomes an ExtraField made from its name attribute and text,
                // kept in document order.
                this.extraFields.addElement(new ExtraField(reader.getAttribute("name"), reader.getText()));
            }

            reader.next();
        }
    }

    /**
     * Clears the vector first, then reads each p element up to the closing p-list tag. Any
     * exception is rethrown as a RuntimeException carrying only its text, and entries added before
     * the failure remain.
     */
    private void parseReportList(XmlReader reader)
    {
        PaymentItem payment;

        try {
            this.removeAllElements();

            while(reader.getEventType() != XmlReader.END_TAG || !"p-list".equals(reader.getName())) {
                if ("p".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                    payment = new PaymentItem(null);
                    // An entry with d equal to "+" gets iconKind 0; any other value, or a missing
                    // d, gets 1.
                    payment.iconKind = (byte)("+".equals(reader.getAttribute("d")) ? 0 : 1);
                    payment.description = reader.getAttribute("t");
                    payment.account = reader.getAttribute("p");
                    payment.label = reader.getAttribute("a");

                    String amountValue = reader.getAttribute("s");
                    int toCurrency = Integer.parseInt(reader.getAttribute("to_c"));
                    payment.amount = new Money(amountValue, toCurrency);
                    payment.progress = Integer.parseInt(reader.getAttribute("st"));
                    payment.subtype = Integer.parseInt(reader.getAttribute("e"));

                    // The total falls back to the target values. With s "100", to_c 1, no rs and
                    // from_c 0, total becomes Money("100", 1), the same as amount.
                    String totalAmountStr = reader.getAttribute("rs");
                    int fromCurrency = Integer.parseInt(reader.getAttribute("from_c"));
                    String totalAmount = totalAmountStr == null ? amountValue : totalAmountStr;
                    int totalCurrency = fromCurrency == 0 ? toCurrency : fromCurrency;
                    payment.total = new Money(totalAmount, totalCurrency);

                    // A missing or non-numeric id leaves the timestamp unchanged, because the
                    // parse error is swallowed.
                    String timestampStr = reader.getAttribute("id");
                    if (timestampStr != null) {
                        try {
                            payment.timestamp = Long.parseLong(timestampStr);
                        } catch (Exception ex) {
                        }
                    }

                    // A wallet is loaded only when p-id is present, and any failure while parsing
                    // or loading is ignored, leaving the wallet unset.
                    String walletIdStr = reader.getAttribute("p-id");
                    if (walletIdStr != null) {
                        try {
                            payment.loadWallet(Integer.parseInt(walletIdStr));
                        } catch (Exception ex) {
                        }
                    }

                    payment.serviceName = reader.getAttribute("from");
                    payment.extraData = reader.getAttribute("cmnt");
                    payment.type = 2;
                    this.addElement(payment);
                }
                reader.next();
            }

            this.message = "Отчет загружен";
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Rebuilds the favorites from book-item elements up to the closing book-list tag, then saves
     * them. Parse errors in numeric fields propagate and leave the list partly rebuilt and
     * unsaved.
     */
    private void parseFavoriteList(XmlReader reader)
    {
        PaymentItem payment;

        this.removeAllElements();

        while(reader.getEventType() != XmlReader.END_TAG || !"book-list".equals(reader.getName())) {
            if ("book-item".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                payment = new PaymentItem(null);
                payment.type = 1;
                payment.params = new Hashtable();

                String amountStr = null;
                int currency = 0;

                // The inner loop consumes the item's children up to its own end tag, so the outer
                // loop never sees those child elements.
                while(reader.getEventType() != XmlReader.END_TAG || !"book-item".equals(reader.getName())) {
                    if (reader.getEventType() == XmlReader.START_TAG) {
                        if ("id".equals(reader.getName())) {
                            payment.sequence = Integer.parseInt(reader.getText());
                        } else if ("title".equals(reader.getName())) {
                            payment.title = reader.getText();
                        } else if ("amount".equals(reader.getName())) {
                            amountStr = reader.getText();
                        } else if ("to-cur".equals(reader.getName())) {
                            currency = Integer.parseInt(reader.getText());
                        } else if ("prv-id".equals(reader.getName())) {
                            payment.loadWallet(Integer.parseInt(reader.getText()));
                        } else if ("extra".equals(reader.getName())) {
                            String name = reader.getAttribute("name");
                            String value = reader.getText();
                            // The comment extra goes to extraData; any other extra is stored in
                            // params under its name, so a repeated name keeps its last value.
                            if ("comment".equals(name)) {
                                payment.extraData = value;
                            } else {
                                payment.params.put(name, value);
                            }
                        }
                    }
                    reader.next();
                }

                // An amount is set only when the amount text is present and the currency is
                // non-zero; otherwise the item keeps its constructed amount.
                if (amountStr != null && currency != 0) {
                    payment.amount = new Money(amountStr, currency);
                }

                // Items whose wallet is still null after parsing, for example because no prv-id
                // was present, are dropped from the list.
                if (payment.getWallet() != null) {
                    this.addElement(payment);
                }
            }

            reader.next();
        }

        this.reloaded = false;
        this.store.save();
    }

    /**
     * A sequence of 0 means the item is new: it is appended and the added-to-favorites message is
     * used. Otherwise the item was already stored and the saved message is kept.
     */
    private void parseAddResult(XmlReader reader)
    {
        this.selectedItem.type = 1;
        String result = "Платеж сохранен";

        if (this.selectedItem.sequence == 0) {
            this.addElement(this.selectedItem);
            result = "Платеж добавлен в избранные";
        }

        while(!"add-list".equals(reader.getName()) || reader.getEventType() != XmlReader.END_TAG) {
            if ("id".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                // The server id becomes the item's sequence. The first element with that sequence
                // is then replaced by selectedItem: a new item that gets id 42 finds itself, while
                // an edited copy with sequence 7 replaces the stored element with sequence 7.
                this.selectedItem.sequence = Integer.parseInt(reader.getText());

                int targetId = this.selectedItem.sequence;

                int count = this.size();
                PaymentItem found = null;
                for (int i = 0; i < count; i++) {
                    PaymentItem item = (PaymentItem)this.elementAt(i);
                    if (item.sequence == targetId) {
                        found = item;
                        break;
                    }
                }

                if (found != null) {
                    this.setElementAt(this.selectedItem, this.indexOf(found));
                }
            }
            reader.next();
        }

        this.message = result;
        // The store is saved even when no id element was found in the reply.
        this.store.save();
    }

    /**
     * Rebuilds the bill list from account elements up to the closing account-list tag. Each item
     * is appended before its fields are read, so a parse error leaves a partly filled item in the
     * list.
     */
    private void parseAccountList(XmlReader reader)
    {
        this.removeAllElements();

        while(!"account-list".equals(reader.getName()) || reader.getEventType() != XmlReader.END_TAG) {
            if ("account".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                PaymentItem payment = new PaymentItem(null);
                this.addElement(payment);
                payment.type = 3;

                String amountStr = null;
                int currency = 0;

                while(!"account".equals(reader.getName()) || reader.getEventType() != XmlReader.END_TAG) {
                    if ("id".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        payment.sequence = Integer.parseInt(reader.getText());
                    }

                    if ("term-ransaction".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        payment.txId = reader.getText();
                    }

                    // The from block is scanned to its own end tag so that its trm-id is not
                    // confused with the one inside the to block.
                    if ("from".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        while(!"from".equals(reader.getName()) || reader.getEventType() != XmlReader.END_TAG) {
                            if ("trm-id".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                                payment.operator = reader.getText();
                            }

                            // The prv text is kept as operation; a non-numeric value or a failing
                            // findProvider lookup is ignored and its result is not kept.
                            if ("prv".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                                payment.operation = reader.getText();
                                try {
                                    int providerId = Integer.parseInt(payment.operation);
                                    new ProviderRepository().findProvider(providerId);
                                } catch (Exception ex) {
                                }
                            }

                            reader.next();
                        }
                    }

                    if ("to".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        while(!"to".equals(reader.getName()) || reader.getEventType() != XmlReader.END_TAG) {
                            if ("trm-id".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                                // The recipient's trm-id is stored in note, which new-bill sends
                                // back as to-account.
                                payment.note = reader.getText();
                            }

                            reader.next();
                        }
                    }

                    if ("amount".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        amountStr = reader.getText();
                    }

                    if ("currency".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        currency = Integer.parseInt(reader.getText());
                    }

                    // Only amount-lk is kept, as reference; amount-mob and card-pay are read and
                    // their values discarded.
                    if ("src".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        while(!"src".equals(reader.getName()) || reader.getEventType() != XmlReader.END_TAG) {
                            if ("amount-lk".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                                payment.reference = reader.getText();
                            }

                            if ("amount-mob".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                                reader.getText();
                            }

                            if ("card-pay".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                                reader.getText();
                            }

                            reader.next();
                        }
                    }

                    // The bill date is stored in description, the same field the report list uses
                    // for its t attribute.
                    if ("bill-date".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        payment.description = reader.getText();
                    }

                    if ("comment".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        payment.extraData = reader.getText();
                    }

                    if ("status".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        payment.progress = Integer.parseInt(reader.getText());
                    }

                    if ("direct".equals(reader.getName()) && reader.getEventType() == XmlReader.START_TAG) {
                        payment.iconKind = (byte)Integer.parseInt(reader.getText());
                    }

                    reader.next();
                }

                // The amount is built after the account's end tag from whatever was read, which is
                // the null text and currency 0 when neither amount nor currency tag appeared.
                payment.amount = new Money(amountStr, currency);
            }
            reader.next();
        }

        CardTransferRequest.loading = false;
        this.message = "Список счетов обновлен";
    }

    /**
     * Skips the rest of the reply to the closing response tag without reading it. It then removes
     * selectedItem from this vector, without saving, and sets a paid or rejected message depending
     * on the action.
     */
    private void parseCancelResult(XmlReader reader)
    {
        while(!"response".equals(reader.getName()) || reader.getEventType() != XmlReader.END_TAG) {
            reader.next();
        }

        this.removeElement(this.selectedItem);
        this.message = "change-bill".equals(this.action) ? "Счет оплачен" : "Счет отклонен";
    }

    /**
     * Returns the result message of the last parse, or null when no message was set.
     */
    public final String getTargetUrl()
    {
        return this.message;
    }

    public final String getLabel()
    {
        return "favorites";
    }

    /**
     * Each call returns a new, empty PaymentItem.
     */
    public final Persistable getPayload()
    {
        return new PaymentItem(null);
    }

    /**
     * Appends the record. On the singleton each record is also marked type 1 as a favorite, which
     * requires the record to be a PaymentItem.
     */
    public final void setPayload(Persistable data)
    {
        this.addElement(data);
        if (this == instance) {
            ((PaymentItem)data).type = 1;
        }
    }

    public final Enumeration getChildren()
    {
        return this.elements();
    }

    /**
     * Expanding clears every element; collapsing sorts them with AppUtils.sort's default ordering.
     */
    public final void setExpanded(boolean expanded)
    {
        if (expanded) {
            this.removeAllElements();
            return;
        }
        AppUtils.sort(this);
    }

    public static void setLoading(boolean value)
    {
        if (CardTransferRequest.loading != value) {
            CardTransferRequest.loading = value;
        }
    }

    public static boolean isLoading()
    {
        return CardTransferRequest.loading;
    }

    /**
     * Loads the stored favorites through the store, showing a progress message first when a
     * listener is given. Only the singleton has a store to load from.
     */
    public final void execute(ProgressListener listener)
    {
        if (listener != null) {
            listener.showMessage("Загрузка избранных платежей");
        }
        this.store.load();
    }

    /**
     * Orders the elements by title through TitleComparator, so every element needs a non-null
     * title.
     */
    public final void sortItems()
    {
        AppUtils.sort(this, new TitleComparator((byte)0));
    }

    public final int getRequestType()
    {
        return 1;
    }

    public final String getCommandName()
    {
        return this.action;
    }

    public final int getPriority()
    {
        return 0;
    }

    public final String getContentType()
    {
        return "xml";
    }
}
