/*
 * Runs one ProviderSearch query on a background thread, writing matches into the search's own
 * results vector.
 */
package app.payment;

/**
 * Runnable task for background provider searching.
 */
final class ProviderSearchTask implements Runnable {
    private final ProviderSearch search;
    private final String query;

    ProviderSearchTask(ProviderSearch search, String query) {
        this.search = search;
        this.query = query;
    }

    public final void run() {
        try {
            // Clearing the flag first stops the loop of any search still running, which releases
            // the synchronized lock for this query.
            this.search.searching = false;
            this.search.search(this.query, this.search.results);
        } catch (Exception e) {
            // On failure the searching flag is cleared, so isEnabled reports false.
            this.search.refresh();
        }

    }
}
