package app.payment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import util.AppUtils;

/**
 * Phone provider lookup service based on phone number ranges.
 * Determines the mobile operator by scanning the ranges stored in a resource file.
 */
public final class PhoneLookup {
    private Runnable callback;
    private String phoneNumber;
    /**
     * stop() clears this flag and the scan checks it on every record, so a stopped lookup ends
     * early and leaves region at -1 unless a match was already found.
     */
    private boolean running = false;
    private int region = -1;

    /**
     * Creates a phone lookup service.
     * @param callback Callback task to run after lookup completes
     */
    public PhoneLookup(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Creates a phone lookup service without a callback.
     */
    public PhoneLookup() {
    }

    /**
     * Sets the callback task.
     */
    public final void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Sets the phone number to lookup.
     */
    public final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns the resolved region/provider code.
     * @return Provider ID, or -1 if not found
     */
    public final int getRegion() {
        return this.region;
    }

    /**
     * Stops the lookup process.
     */
    public final void stop() {
        this.running = false;
    }

    /**
     * Starts the lookup in background thread.
     */
    public final void start() {
        this.running = true;
        // region is reset before the thread starts, so a result from an earlier number is never
        // reported for the new one.
        this.region = -1;
        (new Thread(new PhoneLookupTask(this))).start();
    }

    /**
     * Performs the actual phone number lookup.
     */
    public final void lookup() {
        if (this.phoneNumber != null && this.phoneNumber.length() != 0) {
            InputStream stream = null;
            long number;
            try {
                // An 11-digit number with a leading 7 loses that digit. For example, 79161234567
                // is looked up as 9161234567. Any other form is parsed whole.
                if (this.phoneNumber.length() == 11 && this.phoneNumber.startsWith("7")) {
                    number = Long.parseLong(this.phoneNumber.substring(1));
                } else {
                    number = Long.parseLong(this.phoneNumber);
                }

                stream = (new Object()).getClass().getResourceAsStream("/phones.txt.gz");
                GZIPInputStream inflater = new GZIPInputStream(stream);
                DataInputStream data = new DataInputStream(inflater);
                // The data starts with a record count, followed by records of three values: a
                // range start (long), a range end (long) and a provider id (int).
                int count = data.readInt();
                boolean found = false;

                // Each record: range start, range end, provider id
                for (int i = 0; i < count && !found && this.running; ++i) {
                    // Every branch reads the whole record, so the next pass always starts on a
                    // record boundary. The first range that contains the number wins.
                    if (number >= data.readLong()) {
                        if (number <= data.readLong()) {
                            this.region = data.readInt();
                            found = true;
                        } else {
                            data.readInt();
                        }
                    } else {
                        data.readLong();
                        data.readInt();
                    }
                }
            } catch (Exception e) {
                // A parse or read failure, including a non-numeric number, leaves region at -1.
                ;
            } finally {
                AppUtils.close(stream);
            }
        }

        // The callback runs even when the number is empty or the lookup failed, so callers are
        // always notified.
        if (this.callback != null) {
            this.callback.run();
        }

    }
}
