/*
 * Orders PaymentItem objects by title using case-sensitive String.compareTo, so a null first title
 * throws; sortItems applies it to the favorites list.
 */
package app.payment;

import util.PriorityComparator;

final class TitleComparator implements PriorityComparator {
    private TitleComparator() {
    }

    @Override
    public final int compare(Object a, Object b) {
        PaymentItem first = (PaymentItem)a;
        PaymentItem second = (PaymentItem)b;
        return first.title.compareTo(second.title);
    }

    TitleComparator(byte marker) {
        this();
    }
}
