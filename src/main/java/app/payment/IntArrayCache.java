/*
 * Loads a shared table from int keys to int arrays out of a binary stream. The stream holds a
 * count, then, for each entry, the key, the array length and that many ints. For example, count 1,
 * key 7, length 2, then 10 and 20 maps key 7 to {10, 20}.
 */
package app.payment;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class IntArrayCache extends Hashtable {
    private static IntArrayCache instance = new IntArrayCache();

    public static IntArrayCache getInstance() {
        return instance;
    }

    public final void load(ProgressListener progressListener,
                           DataInputStream dataInputStream) {
        try {
            int n = dataInputStream.readInt();

            if (progressListener != null) {
                progressListener.setTotal(n);
            }

            int length = 0;
            int i = 0;

            while (i < n) {
                ++i;

                int key = dataInputStream.readInt();
                length = dataInputStream.readInt();
                int[] arr = new int[length];
                for (int j = 0; j < length; j++) {
                    arr[j] = dataInputStream.readInt();
                }

                // A repeated key replaces the earlier array.
                put(new Integer(key), arr);
                if (progressListener != null) {
                    progressListener.advance(i);
                }
            }

        }
        catch (Throwable t) {
            // Any failure, such as a short stream or a negative length, is only printed, and
            // entries read before it stay in the table.
            t.printStackTrace();
        }

    }
}
