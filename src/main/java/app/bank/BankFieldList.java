package app.bank;

import app.payment.AccountItem;
import app.payment.AccountList;

import java.util.Vector;

/**
 * Specialized field list that works in tandem with the bank field class
 * to produce tree structured account profiles.
 */
public final class BankFieldList extends AccountList {

    public BankFieldList() {
        super();
        new Vector();
    }

    /**
     * Finds the "account" field under the selected "account_type" choice,
     * falling back to the selected "oper_type" choice.
     *
     * @return  account field if found, otherwise null
     */
    public final AccountItem findAccount() {
        // Path: "account_type" list, then its child whose type equals the list's displayText, then
        // that child's "account" field. If there is none, the same path is tried under
        // "oper_type". Any missing step throws, and the exception is turned into null.
        try {
            BankField paymentField = (BankField)findByType("account_type");
            BankFieldList bankFieldList = paymentField.getChildren();
            BankField field = (BankField) bankFieldList.findByType(paymentField.displayText);
            bankFieldList = field.getChildren();

            AccountItem accountField;

            if ((accountField = bankFieldList.findByType("account")) == null) {
              paymentField = (BankField)findByType("oper_type");
              bankFieldList = paymentField.getChildren();
              field = (BankField) bankFieldList.findByType(paymentField.displayText);
              bankFieldList = field.getChildren();
              accountField = bankFieldList.findByType("account");
            }
            return accountField;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Specialized write method for the account field, see
     * findAccount()
     *
     * @param value   new value
     */
    public final void setAccountText(String value) {
        // Walks the same path as findAccount but without the catch, so a missing step throws to
        // the caller.
        BankField main = (BankField)findByType("account_type");
        BankFieldList list = main.getChildren();
        BankField minor = (BankField)list.findByType(
                main.displayText);
        list = minor.getChildren();

        AccountItem field;

        if ((field = list.findByType("account")) == null) {
            main = (BankField)findByType("oper_type");
            list = main.getChildren();
            minor = (BankField)list.findByType(
                    main.displayText);
            list = minor.getChildren();
            field = list.findByType("account");
        }

        field.displayText = value;
    }

    /**
     * Finds a field by its id.
     */
    public final BankField findFieldById(final int fieldId) {
        // Linear scan; the first field with the id wins.
        for (int i = 0; i < this.size(); i++) {
            final BankField bankField = (BankField) this.elementAt(i);

            if (fieldId == bankField.fieldId) {
                return bankField;
            }
        }

        return null;
    }

    /**
     * Return a copy of this profile.
     */
    public final AccountList copy() {
        // Each field is copied and its owner repointed to the copy, so parent and child lookups
        // stay inside the new profile.
        final BankFieldList copy = new BankFieldList();
        BankField field;

        for (int i = 0; i < this.size(); i++) {
            final BankField original = (BankField) this.elementAt(i);
            field = (BankField) original.copy();
            field.owner = copy;
            copy.addElement(field);
        }

        return copy;
    }
}
