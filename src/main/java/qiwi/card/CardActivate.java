/*
 * Sends a card activation command for one card number. submit stores the number and the command
 * name, then hands this object and the caller's handler to a new ApiRequest. The request reads the
 * command name, content type and parameters back from this object. appendParameters adds the
 * escaped number only while the action is the activation command, and getTargetUrl returns a fixed
 * success message for that action.
 */
package qiwi.card;

import app.payment.ApiRequest;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;
import util.XmlReader;

public final class CardActivate implements XmlCommand {
  private String pan;
  private String action;
  
  public final boolean isAuthRequired() {
    return true;
  }
  
  /**
   * Both fields must be set before request.start, because the request reads them back through
   * getCommandName and appendParameters.
   */
  public final void submit(ResponseHandler handler, String pan) {
    this.pan = pan;
    this.action = "qvc-activate";
    
    ApiRequest request = new ApiRequest();
    request.start(this, handler);
  }
  
  public final String getCommandName() {
    return action;
  }
  
  public final int getRequestType() {
    return 1;
  }
  
  public final int getPriority() {
    return 0;
  }
  
  public final String getContentType() {
    return "xml";
  }
  
  public final void appendParameters(StringBuffer parameters) {
    if ("qvc-activate".equals(action)) {
      parameters.append("<extra name=\"pan\">").append(escapeXml(pan)).append("</extra>");
    }
  }
  
  // escapes XML markup characters so user input cannot alter the request
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    StringBuffer escaped = new StringBuffer(value.length());
    // Each character is replaced on its own, so "a<b&c" becomes "a&lt;b&amp;c"; apostrophes pass
    // through unchanged.
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '&') {
        escaped.append("&amp;");
      } else if (ch == '<') {
        escaped.append("&lt;");
      } else if (ch == '>') {
        escaped.append("&gt;");
      } else if (ch == '"') {
        escaped.append("&quot;");
      } else {
        escaped.append(ch);
      }
    }
    return escaped.toString();
  }
  
  public final void parseResponse(XmlReader response) {
    if ("qvc-activate".equals(this.action)) {
    }
  }
  
  public final String getTargetUrl() {
    if ("qvc-activate".equals(this.action)) {
      return "Карта успешно активирована";
    }
    return null;
  }
}
