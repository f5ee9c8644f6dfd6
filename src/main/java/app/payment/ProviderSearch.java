package app.payment;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import util.AppUtils;
import ui.Panel;

/**
 * Search panel for providers with autocomplete.
 * Searches by provider name and ID in both loaded and unloaded providers.
 */
final class ProviderSearch implements Panel {
    /** Vector of search results */
    public final Vector results = new Vector();
    /** Whether search is in progress */
    volatile boolean searching = false;
    private Runnable onUpdate;
    private Runnable onDone;

    private ProviderSearch() {
    }

    /**
     * Returns the search results vector.
     * @return Vector of matching providers
     */
    public final Vector getItems() {
        return this.results;
    }

    /**
     * Clears the searching state.
     */
    public final void refresh() {
        this.searching = false;
    }

    /**
     * Returns whether currently searching.
     * @return true if searching in progress
     */
    public final boolean isEnabled() {
        return this.searching;
    }

    /**
     * Performs search for given query string.
     * @param query Search query
     * @param found Output vector to populate with results
     */
    public final synchronized void search(String query, Vector found) {
        // Queries shorter than 3 characters clear the results and run neither callback.
        if (query.length() < 3) {
            found.removeAllElements();
        } else {
            this.searching = true;
            String normalized = AppUtils.normalize(query);

            // Existing results that do not match the new query are dropped first, so a narrowed
            // query keeps earlier matches without reloading them.
            int index = 0;
            while (index < found.size()) {
                if (AppUtils.normalize(((Provider) found.elementAt(index)).name).indexOf(normalized) == -1) {
                    found.removeElementAt(index);
                    continue;
                }

                ++index;
            }

            // onUpdate must be set before searching, because it is called here without a null
            // check, unlike onDone.
            this.onUpdate.run();
            ProviderNameEnumeration names = new ProviderNameEnumeration();

            // searching is volatile, so refresh or a new task on another thread ends this scan
            // early.
            while (names.hasMoreElements() && this.searching) {
                String name = (String) names.nextElement();
                if (name != null && AppUtils.normalize(name).indexOf(normalized) != -1) {
                    // currentIndex maps the name back to its registry element. Entries are turned
                    // into Providers through findProvider before being added.
                    Object match = ProviderRegistry.getInstance().elementAt(names.currentIndex());
                    if (match instanceof ProviderEntry) {
                        match = (new ProviderRepository()).findProvider(((ProviderEntry) match).id);
                    }

                    if (match == null || found.contains(match)) {
                        continue;
                    }

                    found.addElement(match);
                    this.onUpdate.run();
                }
            }

            names.close();
            if (this.searching) {
                try {
                    // If the normalized query parses as an int, the provider with that id is added
                    // after the name matches.
                    int id = Integer.parseInt(normalized);
                    Provider provider;
                    if ((provider = (new ProviderRepository()).findProvider(id)) != null) {
                        found.addElement(provider);
                        this.onUpdate.run();
                    }
                } catch (NumberFormatException e) {
                    ;
                }
            }

            // onDone runs even when the scan was stopped early.
            this.searching = false;
            if (this.onDone != null) {
                this.onDone.run();
            }

        }
    }

    /**
     * Starts search in background with given query.
     */
    public final void setTitle(String query) {
        (new Thread(new ProviderSearchTask(this, query))).start();
    }

    /**
     * Returns icon for a provider item.
     * @return Provider's image
     */
    public final Image getIcon(Object item) {
        return ((Provider) item).getImage();
    }

    /**
     * Sets callback for when search updates results.
     */
    public final void removeTask(Runnable onUpdate) {
        this.onUpdate = onUpdate;
    }

    /**
     * Sets callback for when search completes.
     */
    public final void addTask(Runnable onDone) {
        this.onDone = onDone;
    }

    /**
     * ProviderRepository.newSearch creates the panel through this package constructor. The byte
     * argument is ignored.
     */
    ProviderSearch(byte unused) {
        this();
    }
}
