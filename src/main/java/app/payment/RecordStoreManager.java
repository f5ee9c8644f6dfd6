package app.payment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps a {@link Node}'s records in a RecordStore named by the node's label: one record for each
 * child the node gives (each a {@link Persistable}), each record starting with {@link #headerByte}.
 */
public final class RecordStoreManager implements Runnable {

    /** The first byte of every record; records that start with another byte are not read. */
    public byte headerByte = 1;

    private final Node node;

    public RecordStoreManager(Node node) {
        this.node = node;
    }

    /**
     * Reads the records into the node: the node is told setExpanded(true) (to clear itself), each
     * record is read into a fresh getPayload() and handed back with setPayload, then the node is
     * told setExpanded(false).
     */
    public final synchronized void load() {
        node.setExpanded(true);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(node.getLabel(), false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // the ids in the order the records were added
            int[] ids = new int[records.numRecords()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = records.nextRecordId();
            }
            records.destroy();
            // RMS gives record ids in increasing order, so ascending ids follow the order save
            // wrote the children; the enumeration's own order is not relied on.
            sortIds(ids);
            for (int i = 0; i < ids.length; i++) {
                byte[] data = store.getRecord(ids[i]);
                // Empty records and records with another first byte are skipped, not treated as
                // errors.
                if (data == null || data.length == 0 || data[0] != headerByte) {
                    continue;
                }
                // Offset 1 skips the header byte, so the payload reads only what writeTo wrote.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1,
                        data.length - 1));
                Persistable payload = node.getPayload();
                payload.readFrom(in);
                in.close();
                node.setPayload(payload);
            }
        } catch (RecordStoreNotFoundException e) {
            // nothing saved yet
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
        node.setExpanded(false);
    }

    /**
     * Writes the node's children, one record each, in place of what the store held: the old records
     * go only once all the new ones are written, so a failed save keeps what was saved before.
     */
    public final synchronized void save() {
        RecordStore store = null;
        Vector added = new Vector();
        try {
            // True creates the store on the first save.
            store = RecordStore.openRecordStore(node.getLabel(), true);
            // With keepUpdated false, the enumeration holds only the ids present now, so the
            // delete loop below removes old records and never the ones just added.
            RecordEnumeration old = store.enumerateRecords(null, null, false);
            Enumeration children = node.getChildren();
            while (children.hasMoreElements()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(headerByte);
                ((Persistable) children.nextElement()).writeTo(out);
                out.flush();
                byte[] data = bytes.toByteArray();
                added.addElement(new Integer(store.addRecord(data, 0, data.length)));
                out.close();
            }
            while (old.hasNextElement()) {
                store.deleteRecord(old.nextRecordId());
            }
            old.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            // Drops the records this call added, so the store keeps what it held before. When
            // opening failed, added is empty and store is not touched while null.
            for (int i = 0; i < added.size(); i++) {
                try {
                    store.deleteRecord(((Integer) added.elementAt(i)).intValue());
                } catch (Exception ignore) {
                }
            }
        } finally {
            closeStore(store);
        }
    }

    /** Saves the node's present state on a thread of its own. */
    public final void refresh() {
        // Each call starts a new thread; save is synchronized, so overlapping saves and loads run
        // one after another.
        new Thread(this).start();
    }

    public final void run() {
        save();
    }

    /**
     * Ascending insertion sort, in place.
     */
    private static void sortIds(int[] ids) {
        for (int i = 1; i < ids.length; i++) {
            int id = ids[i];
            int j = i - 1;
            while (j >= 0 && ids[j] > id) {
                ids[j + 1] = ids[j];
                j--;
            }
            ids[j + 1] = id;
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignore) {
            }
        }
    }
}
