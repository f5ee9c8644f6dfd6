package app.payment;

public interface Range {
    int getLower();
    int getUpper();
    void setCurrent(Double currentAmount);
}
