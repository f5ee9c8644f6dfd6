package app.payment;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import util.AppUtils;
import util.CountingInputStream;

/**
 * Enumeration iterator for provider names in the repository.
 * Enumerates through both loaded providers and unloaded ProviderEntry placeholders.
 */
final class ProviderNameEnumeration implements Enumeration {
    private CountingInputStream resource = null;
    private DataInputStream stream = null;
    /**
     * Position i of this enumeration matches position i of ProviderRegistry, so callers use
     * currentIndex to map a name back to its registry element.
     */
    private int index = 0;

    /**
     * Creates enumeration and opens prv.dat resource for reading.
     */
    public ProviderNameEnumeration() {
        // CountingInputStream tracks the bytes consumed, so each skip can be worked out from an
        // absolute file offset.
        this.resource = new CountingInputStream(this.getClass().getResourceAsStream("/prv.dat"));
        this.stream = new DataInputStream(this.resource);
    }

    /**
     * Closes the underlying resource stream.
     */
    public final void close() {
        AppUtils.close(this.resource);
        Runtime.getRuntime().gc();
    }

    /**
     * Checks if there are more elements to enumerate.
     * @return true if more providers available
     */
    public final boolean hasMoreElements() {
        return ProviderRegistry.getInstance().size() > this.index;
    }

    /**
     * Returns the index of the element last returned.
     * @return Zero-based index of current element
     */
    public final int currentIndex() {
        return this.index - 1;
    }

    /**
     * Returns the next provider name.
     * For Provider instances, returns their name directly.
     * For ProviderEntry placeholders, reads the name from the prv.dat resource stream.
     * @return Next provider name or null
     */
    public final Object nextElement() {
        Runtime.getRuntime().gc();
        Object element = ProviderRegistry.getInstance().elementAt(this.index);
        ++this.index;
        if (element instanceof Provider) {
            return ((Provider) element).name;
        } else if (element instanceof ProviderEntry) {
            try {
                this.stream.readInt();
                // The skip distance is the entry's absolute offset minus the bytes already
                // consumed. For example, offset 120 after 24 bytes skips 96.
                this.stream.skip(((ProviderEntry) element).offset - this.resource.getCount());
                return this.stream.readUTF();
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure returns null, which callers treat as a name that does not match.
                return null;
            }
        } else {
            return null;
        }
    }
}
