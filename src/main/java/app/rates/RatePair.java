/*
 * Holds an immutable pair of two ints, compared field by field and printed as "from -> to".
 */
package app.rates;

final class RatePair {
    private final int from;
    private final int to;

    public RatePair(final int from, final int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public final int hashCode() {
        // Bitwise AND of both fields: for example, 3 & 5 gives 1, equal pairs get equal codes, and
        // swapped pairs share one code.
        return this.from & this.to;
    }

    @Override
    public final String toString() {
        return new StringBuffer().append(this.from).append(" -> ").append(this.to).toString();
    }

    @Override
    public final boolean equals(final Object o) {
        boolean b = false;
        if (o != null && o instanceof RatePair) {
            // Order matters here, so (1,2) and (2,1) are not equal.
            if (this.from == ((RatePair)o).from && this.to == ((RatePair)o).to) {
                b = true;
            }
            return b;
        }
        return false;
    }
}
