/*
 * Something with a title that can be asked to refresh itself.
 */
package app.payment;

public interface Refreshable {
	public String getTitle();

	public void refresh();
}
