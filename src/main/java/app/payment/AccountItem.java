/*
 * Holds one entry of an account list: a type tag, pattern, label, length limit, display text,
 * status, an opaque data object and field and option vectors. The nine-argument constructor does
 * all the assignments, and the shorter constructors delegate to it. copy and copyInto produce a
 * new item that shares the same vectors and data object.
 */
package app.payment;

import java.util.Vector;

public class AccountItem {
    public String type;
    public String pattern;
    public String label;
    public int maxLength = 0;
    public String displayText;
    public Vector fields;
    /**
     * Only the no-argument constructor creates this vector; every other constructor leaves it
     * null.
     */
    public Vector options;
    private int index = 0;
    public int status = 0;
    public Object data;
    /**
     * createFlagged sets this to true, and copyInto carries it over.
     */
    public boolean flagged = false;

    public AccountItem() {
        this.type = "";
        this.pattern = "";
        this.label = "";
        this.displayText = "";
        this.fields = new Vector();
        this.options = new Vector();
    }

    public String getDisplayText() {
        return this.displayText;
    }

    public final boolean isAccount() {
        // Calls equals on the constant, so a null type gives false instead of throwing.
        return "account".equals(this.type);
    }

    public AccountItem(String type, String pattern, String label, int maxLength,
                       String displayText, int status, Object data,
                       int index, Object fields) {
        this.type = type;
        this.pattern = pattern;
        this.label = label;
        this.maxLength = maxLength;
        // Null display text becomes empty, so items built here return "" rather than null from
        // getDisplayText.
        this.displayText = displayText == null ? "" : displayText;
        this.status = status;
        this.data = data;
        // The argument must be a Vector or null; any other type throws ClassCastException.
        this.fields = (Vector) fields;
        this.index = index;
    }

    public AccountItem(String type, String pattern, String label, int status) {
        // The defaults are a max length of 255 and no display text, data or fields.
        this(type, pattern, label, 255, null, status, null, 0, null);
    }

    public AccountItem(String type, String pattern, String label, int maxLength, byte dummy) {
        this(type, pattern, label, maxLength, null, 0, null, 0, null);
    }

    public AccountItem(String type) {
        this(type, null, null, 1, null, 0, null, 0, null);
    }

    public static AccountItem createFlagged(String type, String msg) {
        AccountItem item = new AccountItem(type, null, null,
                                        0, msg, 0, null, 0,
                                        null);
        item.flagged = true;
        return item;
    }

    public boolean isSelectable() {
        return true;
    }

    public AccountItem copy() {
        AccountItem cloned = new AccountItem();
        return copyInto(cloned);
    }

    protected final AccountItem copyInto(AccountItem target) {
        target.type = this.type;
        target.pattern = this.pattern;
        target.label = this.label;
        target.maxLength = this.maxLength;
        target.displayText = this.displayText;
        target.status = this.status;
        target.data = this.data;
        target.flagged = this.flagged;
        // References are assigned, so the copy and the original share the same options, fields and
        // data objects, and a change to one vector's contents shows in both.
        target.options = this.options;
        target.fields = this.fields;
        target.index = this.index;
        return target;
    }
}
