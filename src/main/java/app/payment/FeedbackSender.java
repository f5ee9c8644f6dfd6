/*
 * Sends a user feedback message as a feedback-send command. send stores the phone, email, text and
 * type, then starts an ApiRequest, which calls appendParameters to write them as extras. The reply
 * body is ignored, and getTargetUrl supplies a fixed success text for the caller to show.
 */
package app.payment;

import util.XmlReader;

public final class FeedbackSender
    implements XmlCommand
{

    public FeedbackSender()
    {
    }

    public final void send(String phone, String email, String message, int type, ResponseHandler responsehandler)
    {
        this.type = type;
        this.message = message;
        this.phone = phone;
        this.email = email;
        new ApiRequest().start(this, responsehandler);
    }

    public final boolean isAuthRequired()
    {
        return true;
    }

    public final int getRequestType()
    {
        return 1;
    }

    public final int getPriority()
    {
        return 0;
    }

    public final String getContentType()
    {
        return "xml";
    }

    public final void appendParameters(StringBuffer buf)
    {
        buf.append(ApiRequest.buildExtraTag("phone", phone));
        buf.append(ApiRequest.buildExtraTag("email", email));
        // The message is prefixed with a line naming ApiRequest.platformName, so the platform
        // comes first in the text the server receives.
        buf.append(ApiRequest.buildExtraTag("message", (new StringBuffer("Platform: ")).append(ApiRequest.platformName).append("\n").append(message).toString()));
        buf.append(ApiRequest.buildExtraTag("type", String.valueOf(type)));
    }

    public final void parseResponse(XmlReader xmlreader)
    {
    }

    public final String getTargetUrl()
    {
        return "Сообщение успешно отправлено";
    }

    public final String getCommandName()
    {
        return "feedback-send";
    }

    private String message;
    private int type;
    private String phone;
    private String email;
}
