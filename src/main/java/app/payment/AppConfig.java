/*
 * Keeps app-wide settings in one lazily created instance and stores them through a
 * RecordStoreManager built with this object as its node. writeTo and readFrom use the same order:
 * four booleans, then one UTF string. The two methods must change together. execute loads the
 * stored values and may first report a progress message. isUpdateAvailable compares version
 * strings that are set elsewhere. writeTo does not write the version fields or cardsAllowed, so
 * these start from their constructor values or Java defaults on each run.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class AppConfig implements Node, Persistable, Task {

	public static AppConfig instance;
	
    private final RecordStoreManager store;
    public boolean enabled;
    
    private boolean modified;
    public boolean offline;
    
    public boolean startup;
    public String currentVersion;
    public String latestVersion;
    public boolean cardsAllowed;
	
    protected AppConfig() {
        this.enabled = true;
        this.modified = false;
        this.offline = false;
        this.startup = true;
        this.currentVersion = null;
        this.cardsAllowed = true;
        this.store = new RecordStoreManager(this);
    }
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		
		return instance;
	}
	
    public final Persistable getPayload() {
        return this;
    }

    public final RecordStoreManager getStore() {
        return this.store;
    }

    public final String getLabel() {
        return "config";
    }

    public final void setExpanded(final boolean b) {
    }

    public final void setPayload(final Persistable persistable) {
    }

    /**
     * Returns a one-element enumeration that holds this object, so a walk over the children finds
     * the config as its only child.
     */
    public final Enumeration getChildren() {
        final Vector children;
        (children = new Vector(1)).addElement(this);
        return children.elements();
    }

    /**
     * Reads fields in the exact order writeTo writes them. The trailing string is read only to
     * keep the stream position in step with the writer.
     */
    public final void readFrom(final DataInputStream dataInputStream) throws IOException {
        this.enabled = dataInputStream.readBoolean();
        this.modified = dataInputStream.readBoolean();
        this.offline = dataInputStream.readBoolean();

        this.startup = dataInputStream.readBoolean();
		// stored string is read and ignored
		dataInputStream.readUTF();
    }

    public final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeBoolean(this.enabled);
        dataOutputStream.writeBoolean(this.modified);
        dataOutputStream.writeBoolean(this.offline);
        dataOutputStream.writeBoolean(this.startup);
		dataOutputStream.writeUTF("");
    }

    public final boolean isUpdateAvailable() {
    	// True only when both versions are non-null, non-empty and different. For example, "1.2"
    	// against "1.3" gives true, while a null or empty latestVersion gives false.
    	if (this.currentVersion != null && this.currentVersion.length() != 0 && this.latestVersion != null && this.latestVersion.length() != 0 && !this.currentVersion.equals(this.latestVersion)) {
    			return true;
    	}
        return false;
    }

    public final void execute(final ProgressListener progressListener) {
        if (progressListener != null) {
            progressListener.showMessage("Загрузка пользовательских настроек");
        }
        this.store.load();
    }
}
