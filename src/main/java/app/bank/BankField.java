package app.bank;

import app.payment.AccountItem;
import util.Parsable;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Field entry containing bank account information. Dedicated
 * to use for banks, has tree structure.
 */
public final class BankField extends AccountItem implements Parsable {

    /**
     * parentId refers to the fieldId of another field in the same owner list; the fields added in
     * code use 0.
     */
    public int fieldId;
    public int parentId;

    /** 0 - value field, 1 - choice under a list field, 2 - list field */
    public byte kind;
    public boolean optional;
    public String[] allowedPrefixes;

    /**
     * The list used to resolve parent and children; when null, getParent and getChildren return
     * null.
     */
    BankFieldList owner;

    protected BankField() {
        super();
    }

    /**
     * Return parent field, if any
     */
    public final BankField getParent() {
        if (owner == null) {
            return null;
        }
        return owner.findFieldById(parentId);
    }

    /**
     * Return a list of this field's children
     */
    public final BankFieldList getChildren() {
        // Scans the whole owner list on each call and returns a new list; the children keep their
        // original owner.
        if (owner == null) {
            return null;
        } else {
            final BankFieldList children = new BankFieldList();

            for (int i = 0; i < owner.size(); i++) {
                final BankField field = (BankField) owner.elementAt(i);

                if (field.parentId == fieldId) {
                    children.addElement(field);
                }
            }

            return children;
        }
    }

    /**
     * Check if this field has any children
     */

    public final boolean hasChildren() {
        BankFieldList children;

        if ((children = getChildren()) != null && children.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Check if the parent radio field contains the name of this field
     */

    public final boolean isMatched() {
        // A choice is selected when its parent list field's displayText equals the choice's type.
        if (kind != 1) {
            return false;
        }

        final AccountItem parent = getParent();

        if (parent == null || parent.displayText == null || !parent.displayText.equals(type)) {
            return false;
        }

        return true;
    }

    /**
     * Auto-selects the parent field if this field is a radio button
     */
    public final void fillValue() {
        // Selecting a choice writes its type into the parent, which is what isMatched later
        // compares.
        if (kind != 1) {
            return;
        }

        final AccountItem parent = getParent();

        if (parent != null) {
            parent.displayText = type;
        }
    }

    /**
     * Check if this field is available to be edited by the user
     */
    public final boolean isSelectable() {
        // A value field is editable only at top level or when its parent choice is selected;
        // choices themselves are never editable.
        if (kind == 2) {
            return true;
        } else if (kind == 1) {
            return false;
        } else if (kind == 0) {
            BankField parent = getParent();

            if (parent == null) {
                return true;
            }

            parent = getParent();

            return parent.isMatched();
        }

        return true;
    }

    /**
     * Return the value of this field's selected child
     */
    public final String getDisplayText() {
        // A list field shows the label of its selected child, falling back to its own text when no
        // child matches.
        if (kind == 2) {

            final BankFieldList children = getChildren();

            for (int i = 0; i < children.size(); i++) {
                final BankField child = (BankField) children.elementAt(i);

                if (child.isMatched()) {
                    return child.label;
                }
            }

        }

        return super.getDisplayText();
    }

    /**
     * Binary deserialization, internal
     * @param dis
     * @throws IOException
     */
    public final void readFrom(final DataInputStream dis) throws IOException {
        // The record layout must match the resource files. Pattern, length, optional flag and
        // prefixes follow only for kind 0.
        kind = dis.readByte();
        fieldId = dis.readInt();
        parentId = dis.readInt();
        type = dis.readUTF();
        label = dis.readUTF();
        status = dis.readInt();

        if (kind == 0) {
            pattern = dis.readUTF();
            maxLength = dis.readInt();
            optional = dis.readBoolean();
            allowedPrefixes = new String[dis.readInt()];

            for (int i = 0; i < allowedPrefixes.length; i++) {
                allowedPrefixes[i] = dis.readUTF();
            }
        }
    }

    /**
     * Return a copy of this object
     */
    public final AccountItem copy() {
        BankField copy = new BankField();
        copy.fieldId = fieldId;
        copy.kind = kind;
        copy.parentId = parentId;
        // The prefix array is shared with the original, not duplicated. BankFieldList.copy
        // repoints owner afterwards.
        copy.allowedPrefixes = allowedPrefixes;
        copy.optional = optional;
        copy.owner = owner;
        super.copyInto(copy);
        return copy;
    }

    /**
     * Compare this field with some other, based on matching status.
     *
     * @param other  other AccountItem we're comparing this one against
     * @return 1 if the other status is greater, -1 if less, 0 if equal
     */
    public final int compareTo(final Object other) {
        // Orders by descending status. A non-BankField argument throws ClassCastException.
        final AccountItem item = (BankField) other;
        if (item.status > status) {
            return 1;
        } else if (item.status < status) {
            return -1;
        } else {
            return 0;
        }
    }
}
