/*
 * A Vector of AccountItem elements with lookups by type. findAccount returns the first item typed
 * "account", findByType returns the first item with a given type, and copy builds a new list of
 * per-item copies.
 */
package app.payment;

import java.util.Enumeration;
import java.util.Vector;

public class AccountList extends Vector {
    public AccountList() {
    }

    /**
     * Returns null when no item matches or the list is empty; each element must be an AccountItem
     * or the cast throws.
     */
    public AccountItem findAccount() {
        int n = this.size();

        for (int i = 0; i < n; i++) {
            if ("account".equals(((AccountItem) this.elementAt(i)).type)) {
                return (AccountItem) this.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Does nothing when there is no account item.
     */
    public void setAccountText(String text) {
        AccountItem account;
        if ((account = this.findAccount()) != null) {
            account.displayText = text;
        }
    }

    public final AccountItem findByType(String type) {
        int n = this.size();

        for (int i = 0; i < n; i++) {
            // Calls equals on the item's type, so an item with a null type throws
            // NullPointerException, unlike in findAccount.
            if (((AccountItem) this.elementAt(i)).type.equals(type)) {
                return (AccountItem) this.elementAt(i);
            }
        }

        return null;
    }

    public AccountList copy() {
        AccountList dest = new AccountList();

        int n = this.size();

        for (int i = 0; i < n; i++) {
            // Each item is copied, but through copyInto the copies still share their vectors and
            // data.
            AccountItem acct = ((AccountItem) this.elementAt(i)).copy();
            dest.addElement(acct);
        }

        return dest;
    }

    public final void iterateAll() {
        Enumeration enumr = this.elements();

        while (enumr.hasMoreElements()) {
            enumr.nextElement();
        }

    }
}
