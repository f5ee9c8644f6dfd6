package app.payment;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.tariff.AbstractFee;
import app.tariff.BeelineAccount;
import app.tariff.MegafonAccount;
import app.tariff.Money;
import app.tariff.MtsAccount;
import app.tariff.QiwiWallet;
import app.tariff.Tariff;
import util.Parsable;
import util.XmlReader;

/**
 * Provider model representing a payment destination.
 * Can be a category (folder), a provider, or a mobile operator provider.
 * Implements XmlCommand for the XML API request, Range and Parsable.
 */
public class Provider implements Range, XmlCommand, Parsable {
    /** Provider ID */
    public int providerId = 0;
    /** Provider name */
    public String name = "";
    /** Parent provider ID */
    public int parentId = 0;
    /** Parent provider (cached) */
    private Provider parent = null;
    public Money presetAmount = null;
    /** Sort order for list display */
    public int sortOrder = 0;
    /** Whether this provider is a group of providers */
    public boolean isGroup = false;
    /** List of required account fields */
    protected AccountList fieldList = null;
    /** Vector of available currencies */
    private Vector currencies = new Vector();
    /** Currently selected currency */
    private Tariff currency;
    /**
     * These cache the names of providers 901 and 910. Each is resolved once and shared by all
     * instances.
     */
    private static String mobileName = null;
    private static String unknownName = null;
    /** Mobile commission percentage */
    protected Double mobileCommission;
    /** Available payment options */
    private Vector options = new Vector();
    /** Currently selected payment option */
    private AbstractFee selectedOption = null;
    /** Static cache for provider images */
    private static Hashtable imageCache = new Hashtable();

    /**
     * Returns fields only if not a group.
     * @return Account fields, or null for a group
     */
    public AccountList getFieldList() {
        return this.isGroup ? null : this.fieldList;
    }

    /**
     * Returns account fields, requesting them from the server if needed.
     * @return Account fields, or null for a group
     */
    public final AccountList getFields() {
        if (this.isGroup) {
            return null;
        } else {
            // The fields are fetched only when none are loaded yet. The method returns whatever
            // fieldList holds once fetchFields returns.
            if (this.fieldList == null) {
                this.fetchFields((ResponseHandler) null);
            }

            return this.fieldList;
        }
    }

    /**
     * Sets the list of required account fields for this provider.
     * @param fieldList List of fields like phone number, account number, etc.
     */
    public final void setFieldList(AccountList fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * Returns the currency for this provider.
     * Defaults to currency code 643 with 0% commission if not set.
     * @return Currency tariff
     */
    public final Tariff getCurrency() {
        // A missing currency is created on first use with code 643, no commission, and zero
        // minimum and maximum. This also clears and rebuilds the options.
        if (this.currency == null) {
            this.setCurrencyValues(643, 0.0D, 0L, 0L);
        }

        return this.currency;
    }

    /**
     * Sets the currency directly.
     * @param currency New currency
     */
    public final void setCurrency(Tariff currency) {
        // Options are tied to the currency. The list is emptied and the selection dropped because
        // refreshOptions rebuilds the list only when it is empty.
        this.options.removeAllElements();
        this.selectedOption = null;
        this.currency = currency;
        this.refreshOptions();
    }

    /**
     * Creates and sets currency with specified values.
     * @param code Currency code
     * @param percent Commission percentage
     * @param minimum Minimum amount
     * @param maximum Maximum amount
     */
    public final void setCurrencyValues(int code, double percent, long minimum, long maximum) {
        this.options.removeAllElements();
        this.selectedOption = null;
        // Only the code, percent, minimum and maximum come from the arguments. The other two
        // amounts are passed as zero.
        this.currency = new Tariff(code, percent, 0L, minimum, 0L, maximum);
        this.refreshOptions();
    }

    /**
     * Creates a provider with the given ID.
     * @param providerId Provider ID
     */
    public Provider(int providerId) {
        this.providerId = providerId;
    }

    /**
     * Creates an empty provider.
     */
    public Provider() {
        this(0);
    }

    /**
     * Returns the parent provider, loading it from ProviderRepository if needed.
     * @return Parent provider
     */
    public final Provider getParent() {
        // The parent is resolved once. If no provider has parentId, the cache stays null and
        // parentId becomes 0, so the next call looks up id 0.
        if (this.parent == null) {
            Provider found = (new ProviderRepository()).findProvider(this.parentId);
            this.parent = found;
            this.parentId = found == null ? 0 : found.providerId;
        }

        return this.parent;
    }

    /**
     * Returns the name of the top category this provider belongs to.
     * Mobile operators (1, 2, 3) use the name of provider 901.
     * @return Display name
     */
    public final String getDisplayName() {
        Provider current = this;
        Provider top;
        // Ids 1, 2 and 3 skip the walk and use provider 901 as the top.
        if (this.providerId != 1 && current.providerId != 2 && current.providerId != 3) {
            Provider parentProvider;
            // Each pass climbs two levels. The walk stops at the last provider whose parent is
            // null or NO_PROVIDER, or at a parent whose own parent is null.
            while (true) {
                if ((parentProvider = current.getParent()) == null || parentProvider == ProviderRepository.NO_PROVIDER) {
                    top = current;
                    break;
                }

                if ((current = parentProvider.getParent()) == null) {
                    top = parentProvider;
                    break;
                }
            }
        } else {
            top = (new ProviderRepository()).findProvider(901);
        }

        if (top == null) {
            return getUnknownName();
        } else if (top == this) {
            // A provider that is its own top gets the fallback name unless its id is 1, 2 or 3.
            if (top.providerId != 2 && top.providerId != 1 && top.providerId != 3) {
                return getUnknownName();
            } else {
                if (mobileName == null) {
                    // This assumes provider 901 is in the registry. The name is cached after the
                    // first call.
                    mobileName = (new ProviderRepository()).findProvider(901).name;
                }

                return mobileName;
            }
        } else {
            return top.name;
        }
    }

    /**
     * Returns the name of provider 910, used as the fallback name.
     */
    public static String getUnknownName() {
        if (unknownName == null) {
            unknownName = (new ProviderRepository()).findProvider(910).name;
        }

        return unknownName;
    }

    /**
     * Returns the type of the currently selected payment option.
     * @return AbstractFee type
     */
    public final int getSelectedOptionType() {
        // This can trigger refreshOptions. With an empty options list the selection stays null.
        return getSelectedOption().getId();
    }

    /**
     * Sets the mobile commission percentage for this provider.
     */
    public final void setMobileCommission(Double mobileCommission) {
        this.mobileCommission = mobileCommission;
    }

    /**
     * Sets the currently selected payment option.
     */
    public final void setSelectedOption(AbstractFee selectedOption) {
        this.selectedOption = selectedOption;
    }

    /**
     * Returns the selected payment option, defaulting if none set.
     * @return Selected abstractFee, or default if none selected
     */
    public final AbstractFee getSelectedOption() {
        if (this.selectedOption == null) {
            this.refreshOptions();
        }

        return this.selectedOption;
    }

    /**
     * Returns the list of available payment options for this provider.
     * @return Vector of payment options (QiwiWallet, MtsAccount, etc.)
     */
    public final Vector getOptions() {
        this.refreshOptions();
        return this.options;
    }

    /**
     * Rebuilds the options list based on available accounts and selects the default option.
     */
    private void refreshOptions() {
        // The list is built once and reused until setCurrency or setCurrencyValues empties it.
        if (this.options.size() == 0) {
            Provider provider = this;
            Vector built = new Vector();
            Vector balances = Account.getInstance().balances;

            // There is one QiwiWallet option per account balance, in balance order.
            for (int i = 0; i < balances.size(); ++i) {
                int currencyCode = ((Money) balances.elementAt(i)).currency;
                built.addElement(new QiwiWallet(provider, currencyCode));
            }

            // At most one mobile option is added, and only when a mobile commission is set. The
            // first account state that matches decides which one.
            if (provider.mobileCommission != null) {
                if (Account.getInstance().isSmsPending()) {
                    built.addElement(new BeelineAccount(provider, provider.mobileCommission));
                } else if (Account.getInstance().isStateFinal()) {
                    built.addElement(new MegafonAccount(provider, provider.mobileCommission));
                } else if (Account.getInstance().isPasswordRequired()) {
                    built.addElement(new MtsAccount(provider, provider.mobileCommission));
                }
            }

            this.options = built;
        }

        // The selection starts at the first option. While the held option's id is not 7, each
        // later option replaces it, so a list with no id 7 ends on its last element. Once an id 7
        // option is held, only another id 7 option replaces it, and only while the held currency
        // differs from the provider's. For example, with [7 in currency 1, 7 in currency 643] and
        // provider currency 643, the second is chosen.
        if (this.selectedOption == null) {
            for (int i = 0; i < this.options.size(); ++i) {
                if (this.selectedOption == null) {
                    this.selectedOption = (AbstractFee) this.options.elementAt(i);
                } else if (this.selectedOption.getId() != 7) {
                    this.selectedOption = (AbstractFee) this.options.elementAt(i);
                } else if (this.selectedOption.getCurrency() != this.getCurrency().getCurrency() && ((AbstractFee) this.options.elementAt(i)).getId() == 7) {
                    this.selectedOption = (AbstractFee) this.options.elementAt(i);
                }
            }
        }

    }

    /**
     * Iterates over all account fields, if loaded.
     */
    public final void reload() {
        if (this.fieldList != null) {
            this.fieldList.iterateAll();
        }

    }

    /**
     * Checks whether the preset amount is set and not empty.
     * @return true if preset amount exists and is not empty
     */
    public final boolean hasPresetAmount() {
        return this.presetAmount != null && !this.presetAmount.isEmpty();
    }

    /**
     * Reads provider fields from binary stream.
     * @param stream Data input stream
     * @throws IOException if read fails
     */
    public final void readFrom(DataInputStream stream) throws IOException {
        // Record layout: UTF name, an int that is read and dropped, the sort order and the group
        // flag. The caller fills in the id, the parent and the commission.
        this.name = stream.readUTF();
        stream.readInt();
        this.sortOrder = stream.readInt();
        this.isGroup = stream.readBoolean();
    }

    /**
     * Returns the provider name for display.
     * @return Provider name
     */
    public String toString() {
        return this.name;
    }

    /**
     * Returns the provider ID.
     */
    public final int getId() {
        return this.providerId;
    }

    /**
     * Returns the parent provider ID.
     */
    public final int getParentId() {
        return this.parentId;
    }

    /**
     * Fetches account fields from server for this provider.
     * @param handler Action handler
     */
    public final void fetchFields(ResponseHandler handler) {
        (new ApiRequest()).start(this, handler);
    }

    /**
     * Returns whether authentication is required for this command.
     * @return false
     */
    public final boolean isAuthRequired() {
        return false;
    }

    /**
     * Returns the request type.
     * @return 2
     */
    public int getRequestType() {
        return 2;
    }

    /**
     * Returns the command name.
     * @return "get-provider-info"
     */
    public final String getCommandName() {
        return "get-provider-info";
    }

    /**
     * Appends command parameters: provider ID.
     * @param buffer String buffer to append XML to
     */
    public final void appendParameters(StringBuffer buffer) {
        buffer.append("<pid>").append(this.providerId).append("</pid>");
    }

    /**
     * Parses the XML response for provider field data.
     * Extracts account fields and currency/commission info.
     * @param reader XML reader
     */
    public final void parseResponse(XmlReader reader) {
        // The commission values start as "0" and change only when a cmn element is read. They are
        // applied as each c element is parsed, so a cms block affects only ccy entries that come
        // after it.
        String percent = "0";
        String minimum = "0";
        String maximum = "0";
        String fixed = "0";

        // Each inner loop runs until its own closing tag, leaving the reader on that END_TAG. The
        // next() of the enclosing loop then moves past it.
        while (reader.getEventType() != XmlReader.END_DOCUMENT) {
            if (reader.getEventType() == XmlReader.START_TAG && "prv".equals(reader.getName())) {
                while (reader.getEventType() != XmlReader.END_TAG || !"prv".equals(reader.getName())) {
                    if (reader.getEventType() == XmlReader.START_TAG && "fields".equals(reader.getName())) {
                        // A fields block replaces any list loaded earlier.
                        this.fieldList = new AccountList();

                        while (reader.getEventType() != XmlReader.END_TAG || !"fields".equals(reader.getName())) {
                            if (reader.getEventType() == XmlReader.START_TAG && "field".equals(reader.getName())) {
                                AccountItem field;
                                (field = new AccountItem()).type = reader.getAttribute("fn");
                                field.label = reader.getAttribute("ft");
                                String fieldType;
                                // With no type attribute, the field is free text: fl gives the
                                // maximum length and must be numeric, and frgx gives the pattern.
                                // Enum fields collect each e element's t attribute and its text
                                // into two parallel vectors. Const fields keep their text.
                                if ((fieldType = reader.getAttribute("type")) == null) {
                                    field.maxLength = Integer.parseInt(reader.getAttribute("fl"));
                                    field.pattern = reader.getAttribute("frgx");
                                } else if ("enum".equals(fieldType)) {
                                    field.fields = new Vector();
                                    field.options = new Vector();

                                    while (reader.getEventType() != XmlReader.END_TAG || !"field".equals(reader.getName())) {
                                        if (reader.getEventType() == XmlReader.START_TAG && "e".equals(reader.getName())) {
                                            field.options.addElement(reader.getAttribute("t"));
                                            field.fields.addElement(reader.getText());
                                        }

                                        reader.next();
                                    }
                                } else if ("const".equals(fieldType)) {
                                    field.displayText = reader.getText();
                                }

                                this.fieldList.addElement(field);
                            }

                            reader.next();
                        }
                    } else if (reader.getEventType() == XmlReader.START_TAG && "ccy".equals(reader.getName())) {
                        // The currency list is replaced, but the current currency is taken from
                        // the first c element only when none was set before.
                        this.currencies.removeAllElements();

                        while (reader.getEventType() != XmlReader.END_TAG || !"ccy".equals(reader.getName())) {
                            if (reader.getEventType() == XmlReader.START_TAG && "c".equals(reader.getName())) {
                                int code = Integer.parseInt(reader.getAttribute("code"));
                                double commissionPercent = Double.parseDouble(percent);
                                long fixedAmount = Money.parse(fixed);
                                long minimumAmount = Money.parse(minimum);
                                long maximumAmount = Money.parse(maximum);
                                Money.parse(reader.getAttribute("min"));
                                Tariff tariff = new Tariff(code, commissionPercent, fixedAmount, minimumAmount, maximumAmount, Money.parse(reader.getAttribute("max")));
                                if (this.currency == null) {
                                    this.currency = tariff;
                                }

                                this.currencies.addElement(tariff);
                            }

                            reader.next();
                        }
                    } else if (reader.getEventType() == XmlReader.START_TAG && "cms".equals(reader.getName())) {
                        while (reader.getEventType() != XmlReader.END_TAG || !"cms".equals(reader.getName())) {
                            if (reader.getEventType() == XmlReader.START_TAG && "cmn".equals(reader.getName())) {
                                // The last cmn element inside cms wins.
                                percent = reader.getAttribute("c");
                                minimum = reader.getAttribute("min");
                                maximum = reader.getAttribute("max");
                                fixed = reader.getAttribute("fix");
                            }

                            reader.next();
                        }
                    }

                    reader.next();
                }
            }

            reader.next();
        }

    }

    /**
     * Returns priority.
     * @return 0
     */
    public final int getPriority() {
        return 0;
    }

    /**
     * Returns content type (xml).
     * @return "xml"
     */
    public final String getContentType() {
        return "xml";
    }

    /**
     * Returns target URL (null for default API endpoint).
     * @return null
     */
    public final String getTargetUrl() {
        return null;
    }

    /**
     * Compares this provider with another for sorting.
     * @param other Another provider object
     * @return -1, 0, or 1 based on sortOrder
     */
    public final int compareTo(Object other) {
        // Providers are ordered by sortOrder alone. Equal sort orders compare as 0 whatever the
        // ids. Passing a non-Provider throws ClassCastException.
        Provider provider = (Provider) other;
        if (this.sortOrder > provider.sortOrder) {
            return 1;
        } else if (this.sortOrder < provider.sortOrder) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the provider's icon image from resources or specific operator images.
     * Caches images for reuse.
     * @return Image icon
     */
    public final Image getImage() {
        Image image;
        // The cache key is the Provider instance, and this class does not override equals or
        // hashCode, so two instances with the same id are cached separately.
        if ((image = (Image) imageCache.get(this)) != null) {
            return image;
        } else {
            try {
                // Ids 1, 2, 3 and 42 have fixed icons. Children of provider 900 reuse one of
                // these. Other providers get the folder or provider image depending on isGroup. A
                // provider with no parent gets no icon.
                switch (this.providerId) {
                    case 1:
                        image = Image.createImage("/providers/mts.png");
                        break;
                    case 2:
                        image = Image.createImage("/providers/beeline.png");
                        break;
                    case 3:
                        image = Image.createImage("/providers/megafon.png");
                        break;
                    case 42:
                        image = Image.createImage("/providers/tele2.png");
                        break;
                    default:
                        Provider parentProvider;
                        if ((parentProvider = this.getParent()) != null) {
                            if (parentProvider.providerId == 900) {
                                image = Image.createImage("/providers/megafon.png");
                            } else if (this.isGroup) {
                                image = AuthScreens.folderImage;
                            } else {
                                image = AuthScreens.provImage;
                            }
                        }
                }

                // null is never stored, so a missing image is tried again on the next call.
                if (image != null) {
                    imageCache.put(this, image);
                }
            } catch (Exception e) {
                // A failed image load returns whatever image holds at that point, possibly null.
                ;
            }

            return image;
        }
    }
}
