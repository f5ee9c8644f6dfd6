package app.payment;

import java.io.DataInputStream;
import java.util.Vector;

import util.AppUtils;
import util.CountingInputStream;
import ui.Panel;

/**
 * Repository for provider data.
 * Provides access to hierarchical provider lookup and search functionality.
 */
public final class ProviderRepository {
    /**
     * Sentinel value indicating no provider found.
     */
    public static final Provider NO_PROVIDER = new Provider();

    /**
     * Registers a provider in the repository.
     * @param provider Provider to register
     */
    public static void register(Provider provider) {
        ProviderRegistry.getInstance().addElement(provider);
    }

    /**
     * Finds provider by ID, loading full details from resources if needed.
     * @param id Provider or category ID to find
     * @return Provider object if found, null otherwise
     */
    public final Provider findProvider(int id) {
        // -1 is rejected before scanning.
        if (id == -1) {
            return null;
        } else {
            for (int i = 0; i < ProviderRegistry.getInstance().size(); ++i) {
                Range entry;
                // Only the first registry element with the id is used. A loaded Provider is
                // returned as is. An entry is read from prv.dat on every call and never stored
                // back in the registry, so each call yields a new instance.
                if ((entry = (Range) ProviderRegistry.getInstance().elementAt(i)).getId() == id) {
                    if (entry instanceof Provider) {
                        // Already loaded
                        return (Provider) entry;
                    }

                    if (entry instanceof ProviderEntry) {
                        // Need to load from resources
                        ProviderRegistry pending;
                        (pending = new ProviderRegistry()).addElement(entry);
                        Vector loaded;
                        if ((loaded = this.loadProviders(pending)).size() > 0) {
                            // Return first result
                            return (Provider) loaded.elementAt(0);
                        }

                        return null;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Loads provider data from the prv.dat binary resource file.
     * Loaded providers are passed through; entries are read from their offsets in the file.
     * @param entries List of entries to load
     * @return Vector of loaded Provider objects
     */
    private Vector loadProviders(ProviderRegistry entries) {
        Runtime.getRuntime().gc();
        Vector result = new Vector();
        CountingInputStream resource = null;
        DataInputStream stream = null;

        try {
            for (int i = 0; i < entries.size(); ++i) {
                Object element;
                if ((element = entries.elementAt(i)) instanceof Provider) {
                    result.addElement(element);
                } else if (element instanceof ProviderEntry) {
                    // The resource is opened on the first ProviderEntry and its leading int is
                    // skipped. All entries share one forward-only stream, so each skip moves from
                    // the bytes read so far to the entry's absolute offset.
                    if (resource == null) {
                        resource = new CountingInputStream(this.getClass().getResourceAsStream("/prv.dat"));
                        (stream = new DataInputStream(resource)).readInt();
                    }

                    // Skip to this entry's position
                    stream.skipBytes(((ProviderEntry) element).offset - resource.getCount());

                    // Parse provider from binary data
                    Provider provider;
                    (provider = new Provider()).readFrom(stream);
                    // The id, parent and commission come from the entry, not from the file record.
                    provider.providerId = ((ProviderEntry) element).id;
                    provider.parentId = ((ProviderEntry) element).parentId;
                    provider.mobileCommission = ((ProviderEntry) element).mobileCommission;
                    System.out.println((new StringBuffer("Setting mobile comission: ")).append(provider.mobileCommission).toString());
                    result.addElement(provider);
                }
            }
        } catch (Throwable e) {
            System.out.println("readResources fail");
            e.printStackTrace();
        } finally {
            AppUtils.close(resource);
        }

        return result;
    }

    /**
     * Returns the child providers of the given provider, sorted.
     * @param provider Parent provider
     * @return Vector of child providers
     */
    public final Vector findProvidersFor(Provider provider) {
        // Loaded children are taken as they are. The remaining children are read from their
        // entries in one pass over prv.dat, then all of them are sorted together.
        int parentId = provider.providerId;
        Vector children = new Vector();
        ProviderRegistry pending = new ProviderRegistry();

        int i;
        for (i = 0; i < ProviderRegistry.getInstance().size(); ++i) {
            Object element;
            if ((element = ProviderRegistry.getInstance().elementAt(i)) instanceof Provider && ((Provider) element).parentId == parentId) {
                children.addElement(element);
            } else if (element instanceof ProviderEntry && ((ProviderEntry) element).parentId == parentId) {
                pending.addElement(element);
            }
        }

        Vector loaded = this.loadProviders(pending);

        for (i = 0; i < loaded.size(); ++i) {
            loaded.elementAt(i);
            children.addElement(loaded.elementAt(i));
        }

        AppUtils.sort(children);
        Runtime.getRuntime().gc();
        return children;
    }

    /**
     * Creates a new ProviderSearch panel for interactive searching.
     * @return Panel for searching providers
     */
    public static Panel newSearch() {
        return new ProviderSearch((byte) 0);
    }
}
