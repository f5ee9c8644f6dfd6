/*
 * Sets up the shared ui (display, images, icons, device properties and the version), builds a
 * splash with a logo, a status line and a progress bar, then hands itself to AuthScreens, which
 * runs start-up and reports back through the progress callbacks. Those callbacks use the splash
 * fields, so they must exist before screens.start is called.
 */
package qiwi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.payment.ApiRequest;
import app.payment.AppConfig;
import app.payment.AuthScreens;
import app.payment.Refreshable;
import app.payment.SizedProgressListener;
import ui.ChoiceList;
import ui.FormItem;
import ui.MenuScreen;
import ui.ProgressBar;

/**
 * The MIDlet: sets up the display and the ui, then loads the application behind a splash
 * that shows the progress of each start-up step.
 */
public final class QiwiMidlet extends MIDlet implements SizedProgressListener {
    /** "Full", "Medium" or "Lite": sent to the server with the client version. */
    public static String edition = "Full";
    /** The version of this build (pom.xml), when no descriptor gives MIDlet-Version. */
    public static final String VERSION = "1.0";

    private ChoiceList splash;
    private FormItem message;
    private ProgressBar progress;

    /**
     * AuthScreens.app is set here, before startApp runs.
     */
    public QiwiMidlet() {
        AuthScreens.app = this;
    }

    protected void startApp() {
        // startApp runs again when the MIDlet resumes from a pause; returning here keeps the
        // splash and the start-up from being built a second time.
        if (this.splash != null) {
            return;
        }
        // The display must be set before ChoiceList.show, which skips setCurrent while the display
        // is null.
        ChoiceList.setDisplay(Display.getDisplay(this));
        MenuScreen.loadImages();
        FormItem.loadIcons();
        ApiRequest.loadDeviceProperties();
        String version = getAppProperty("MIDlet-Version");
        AppConfig.getInstance().latestVersion = version == null ? VERSION : version;
        AuthScreens screens = new AuthScreens();
        ApiRequest.setUiListener(screens);

        this.splash = new ChoiceList(85, "Acme Purse");
        this.splash.selectable = false;
        this.splash.add(FormItem.createImage(AuthScreens.logoIcon));
        this.message = new FormItem("Загрузка...", 1);
        this.splash.add(this.message);
        this.progress = new ProgressBar();
        this.splash.add(this.progress);
        ChoiceList.show(this.splash);
        // Called last: start reports progress back to this object, whose callbacks dereference
        // splash, message and progress.
        screens.start(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void setTaskCount(int count) {
        this.progress.setSegmentCount(count);
    }

    public final void markStepDone() {
        this.progress.nextSegment();
        this.splash.layoutChanged();
    }

    public final void setTask(Refreshable t) {
    }

    public final void complete() {
        this.progress.setValue(100);
    }

    public final void setBusy(boolean b) {
    }

    /**
     * A new message restarts the bar at 0 of 100.
     */
    public final void showMessage(String m) {
        this.message.setText(m);
        this.progress.setMax(100);
        this.progress.setValue(0);
        this.splash.layoutChanged();
    }

    public final void setTotal(int n) {
        this.progress.setMax(n);
    }

    /**
     * Sets the bar's value outright rather than adding n to it.
     */
    public final void advance(int n) {
        this.progress.setValue(n);
    }
}
