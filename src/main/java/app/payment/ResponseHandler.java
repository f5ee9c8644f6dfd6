/*
 * Callbacks for the outcomes of an XmlCommand request: a coded response, a rejection, a fault or a
 * bare error code, each answered with a boolean.
 */
package app.payment;

public interface ResponseHandler {
	  boolean handleResponse(XmlCommand command, String message, ApiRequest request, int code);

	 boolean handleRejection(XmlCommand command, String message, ApiRequest request);

	 boolean handleFault(XmlCommand command, String message, ApiRequest request);

	 boolean handleErrorCode(XmlCommand command, String message, int code);
}
