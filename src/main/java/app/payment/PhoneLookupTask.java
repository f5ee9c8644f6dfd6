package app.payment;

/**
 * Runnable task for phone lookup in background thread.
 */
final class PhoneLookupTask implements Runnable {
    private final PhoneLookup lookup;

    PhoneLookupTask(PhoneLookup lookup) {
        this.lookup = lookup;
    }

    public final void run() {
        this.lookup.lookup();
    }
}
