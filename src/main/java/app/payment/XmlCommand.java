/*
 * Describes one outgoing request and how to read its reply through an XmlReader.
 */
package app.payment;

import util.XmlReader;

public interface XmlCommand {
	int getPriority();

	String getContentType();

	int getRequestType();

	boolean isAuthRequired();

	String getCommandName();

	void appendParameters(StringBuffer buffer);

	void parseResponse(XmlReader reader);

	String getTargetUrl();
}
