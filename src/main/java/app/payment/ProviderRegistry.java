package app.payment;

import java.io.DataInputStream;
import java.util.Vector;

import util.AppUtils;

/**
 * The provider catalogue: a Vector of Range (Provider or ProviderEntry).
 * The shared catalogue (getInstance) is filled from the index of /prv.dat;
 * a new ProviderRegistry is a plain scratch list.
 * /prv.dat: int catalogue version, int count, count entries (int id, int parent id,
 * int record offset, boolean has mobile commission [, double commission]),
 * then the records (read by Provider.readFrom) at their offsets.
 */
public final class ProviderRegistry extends Vector {
    private static ProviderRegistry instance;

    /** Configuration id kept with the account. */
    public long version = 0L;
    /** Version of the catalogue read from /prv.dat. */
    private long catalogueVersion = 0L;
    private boolean loaded = false;

    public ProviderRegistry() {
    }

    public static synchronized ProviderRegistry getInstance() {
        if (instance == null) {
            instance = new ProviderRegistry();
        }
        if (!instance.loaded) {
            instance.load();
        }
        return instance;
    }

    public final long getVersion() {
        return this.version;
    }

    /**
     * Whether the configuration kept with the account is newer than the catalogue in the application.
     */
    public final boolean hasNewerVersion() {
        return this.version > this.catalogueVersion;
    }

    /**
     * The server reported its configuration: read the catalogue again from /prv.dat.
     */
    public static synchronized void update() {
        unload();
        getInstance();
    }

    /**
     * Drops the entries read from /prv.dat (registered providers stay); they are read again when next asked for.
     */
    public static synchronized void unload() {
        if (instance != null) {
            instance.removeEntries();
            instance.loaded = false;
        }
    }

    private void removeEntries() {
        for (int i = this.size() - 1; i >= 0; i--) {
            if (this.elementAt(i) instanceof ProviderEntry) {
                this.removeElementAt(i);
            }
        }
    }

    /**
     * Fills the catalogue with a ProviderEntry for every provider in the index of /prv.dat
     * (entries read before are replaced, registered providers stay).
     */
    private void load() {
        DataInputStream stream = null;
        this.removeEntries();
        this.loaded = true;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/prv.dat"));
            this.catalogueVersion = stream.readInt();
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                int id = stream.readInt();
                int parent = stream.readInt();
                int offset = stream.readInt();
                Double price = stream.readBoolean() ? new Double(stream.readDouble()) : null;
                this.addElement(new ProviderEntry(id, parent, offset, price));
            }
        } catch (Throwable e) {
            System.out.println("prv.dat load fail");
            e.printStackTrace();
        } finally {
            AppUtils.close(stream);
        }
    }
}
