/*
 * Declares what a panel exposes: its items as a Vector, enabled state, refresh, add/remove
 * Runnable tasks, title, and an icon per object.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface Panel {
    Vector getItems();

    boolean isEnabled();

    void refresh();

    void addTask(final Runnable runnable);

    void removeTask(final Runnable runnable);

    void setTitle(final String s);

    Image getIcon(final Object o);
}
