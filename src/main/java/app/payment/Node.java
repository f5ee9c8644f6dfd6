/*
 * A tree node with a label, a persistable payload, child enumeration and expansion state.
 */
package app.payment;

import java.util.Enumeration;

public interface Node {
	String getLabel();

	Persistable getPayload();

	void setPayload(Persistable payload);

	Enumeration getChildren();

	void setExpanded(boolean expanded);
}
