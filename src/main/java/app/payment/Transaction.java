/*
 * Plain holder of string fields for one card transaction. Only the comment setter transforms its
 * input; sums and dates are stored exactly as given, with no parsing or checks.
 */
package app.payment;

public final class Transaction {
    /**
     * Every field starts as null and stays null until its setter is called.
     */
    private String destination, comment,
    sumRur, sumCcy, cardCcy, cardCcyCopy,
    authDate, payDate;



    public final String getDestination() {
        return destination;
    }

    public void setDestination(String dst) {
        destination = dst;
    }

    public final String getComment() {
        return comment;
    }

    public void setComment(String desc) {
        // Known description codes are replaced by Russian labels, matched exactly and
        // case-sensitively. Only "Insurance" is accepted in two spellings. Any other text is kept
        // as given, so "ATM" stays "ATM". desc must not be null, since equals is called on it.
        if (desc.equals("Insurance") || desc.equals("INSURANCE")) {
            comment = "Пополнение карты QIWI Visa Virtual";
        } else if (desc.equals("SV2SV retail EPOS")) {
            comment = "Покупка";
        } else if (desc.equals("Void payment from envelope")) {
            comment = "Приобретение карты QIWI Visa Virtual";
        } else if (desc.equals("SV2SV refund")) {
            comment = "Возврат средств на карту";
        } else if (desc.equals("Debit Account with Presentment EPOS")) {
            comment = "Возврат средств в Visa QIWI Wallet";
        } else {
            comment = desc;
        }
    }

    public final String getSumRur() {
        return sumRur;
    }

    public void setSumRur(String s) {
        sumRur = s;
    }

    public final String getSumCcy() {
        return sumCcy;
    }

    public void setSumCcy(String s) {
        sumCcy = s;
    }

    public final String getCardCcy() {
        return cardCcy;
    }

    public void setCardCcy(String s) {
        cardCcy = s;
    }

    public final String getCardCcyCopy() {
        return cardCcyCopy;
    }

    public void setCardCcyCopy(String s) {
        cardCcyCopy = s;
    }

    public final String getAuthDate() {
        return authDate;
    }

    public void setAuthDate(String s) {
        authDate = s;
    }

    public final String getPayDate() {
        return payDate;
    }

    public void setPayDate(String s) {
        payDate = s;
    }

}
