/*
 * Loads the bank list from a bundled resource and registers each bank as a provider under the bank
 * group, first creating and registering the group if the repository lacks it. The resource holds a
 * bank count followed by an id and a name for each bank, and each bank's position in the list
 * becomes its sort order.
 */
package app.bank;

import app.payment.ProgressListener;
import app.payment.Provider;
import app.payment.ProviderRepository;
import app.payment.Task;
import util.AppUtils;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Task implementation that loads bank and provider entries
 */
final class BankLoader implements Task {

    BankLoader() { }

    public final void execute(final ProgressListener progressListener) {
        if (progressListener != null) {
            progressListener.showMessage("Загрузка банков");
        }

        final ProviderRepository providerRepository = new ProviderRepository();
        Provider bankGroup = providerRepository.findProvider(929);

        if (bankGroup == null) {
            bankGroup = new Provider(929);
            bankGroup.isGroup = true;
            bankGroup.name = "Погашение кредитов";
            bankGroup.sortOrder = 6;
            bankGroup.providerId = 929;
            bankGroup.reload();
            ProviderRepository.register(bankGroup);
        }

        DataInputStream dis = null;
        InputStream in = null;

        try {
            in = new Object().getClass().getResourceAsStream("/banks/banks");
            dis = new DataInputStream(in);
            final int bankCount = dis.readInt();

            if (!(progressListener == null)) {
                progressListener.setTotal(bankCount);
            }

            Provider bankEntry;

            for (int i = 0; i < bankCount; i++) {
                bankEntry = new BankEntry();
                bankEntry.providerId = dis.readInt();
                bankEntry.name = dis.readUTF();
                bankEntry.sortOrder = i;
                bankEntry.reload();
                ProviderRepository.register(bankEntry);

                // Progress is reported on every tenth bank and passes the index reached (0, 10,
                // 20, ...).
                if (i % 10 == 0 && progressListener != null) {
                    progressListener.advance(i);
                }
            }
        } catch (Exception ignored) {
        } finally {
            AppUtils.close(in);
        }
    }
}
