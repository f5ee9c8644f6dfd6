package app.payment;

import util.PriorityComparator;

final class TitleComparator implements PriorityComparator {
    private TitleComparator() {
    }

    @Override
    public final int compare(Object a, Object b) {
        PaymentItem p1 = (PaymentItem)a;
        PaymentItem p2 = (PaymentItem)b;
        return p1.title.compareTo(p2.title);
    }

    TitleComparator(byte marker) {
        this();
    }
}
