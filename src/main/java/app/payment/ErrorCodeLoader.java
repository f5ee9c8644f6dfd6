/*
 * Fills ApiRequest's error-code text table from the bundled "/errorcodes" resource and reports
 * progress to the listener. The resource is read as an int count, followed by that many pairs of
 * an int code and a writeUTF string.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import util.AppUtils;

final class ErrorCodeLoader implements Task {

    ErrorCodeLoader() {

    }

    /**
     * A new table is created only if none exists, so a repeated run overwrites matching codes and
     * keeps the rest.
     */
    public final void execute(final ProgressListener progressListener) {
        if (progressListener != null) {
            progressListener.showMessage("Загрузка справочника статусов");
        }

        InputStream is = null;
        DataInputStream dis;
        try {
            is = new Object().getClass().getResourceAsStream("/errorcodes");
            dis = new DataInputStream(is);

            int size = dis.readInt();
            if (progressListener != null) {
                progressListener.setTotal(size);
            }

            if (ApiRequest.getErrorCodeNames() == null) {
                ApiRequest.setErrorCodeNames(new Hashtable(size));
            }

            for (int i = 0; i < size; i++) {
                int key = dis.readInt();
                String value = dis.readUTF();
                ApiRequest.getErrorCodeNames().
                        put(new Integer(key), value);
                // Progress is reported every tenth entry, as advance(0), advance(10) and so on.
                if (i % 10 == 0) {
                    if (progressListener != null) {
                        progressListener.advance(i);
                    }
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            AppUtils.close(is);
        }
    }
}
