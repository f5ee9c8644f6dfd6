/*
 * Wraps the caller's handler for the password-change flow that Account.changePassword starts. A
 * successful pwd-change reply triggers resendOauthCode with this same delegate. A successful
 * oauth-token reply then moves to mode 4, saves the account and opens the access-code screen.
 * Failures of pwd-change go to the wrapped handler, while failures of the follow-up oauth-token
 * request reset to mode 1, save and reopen password entry.
 */
package app.payment;

import javax.microedition.lcdui.Command;

import ui.ChoiceList;

final class ResponseDelegate
    implements ResponseHandler
{

    public ResponseDelegate(ResponseHandler responsehandler)
    {
        delegate = responsehandler;
    }

    /**
     * Shared by the three oauth-token failure paths.
     */
    private static void resetSession()
    {
        ChoiceList.reset();
        Account.getInstance().setMode(1);
        Account.getInstance().getStore().save();
        AuthScreens.instance.passwordEntry((ChoiceList)null, (Command)null);
    }

    public final boolean handleResponse(XmlCommand command, String s, ApiRequest apirequest, int i)
    {
        if("pwd-change".equals(command.getCommandName()))
            Account.getInstance().resendOauthCode(this);
        else
        if("oauth-token".equals(command.getCommandName()))
        {
            ChoiceList.reset();
            Account.getInstance().setMode(4);
            Account.getInstance().getStore().save();
            AuthScreens.instance.accessCodeEntry((ChoiceList)null, (Command)null);
        }
        return true;
    }

    public final boolean handleRejection(XmlCommand command, String s, ApiRequest apirequest)
    {
        if("pwd-change".equals(command.getCommandName()))
            return delegate.handleRejection(command, s, apirequest);
        if("oauth-token".equals(command.getCommandName()))
            resetSession();
        // Other commands are reported as handled without any action.
        return true;
    }

    public final boolean handleFault(XmlCommand command, String s, ApiRequest apirequest)
    {
        if("pwd-change".equals(command.getCommandName()))
            return delegate.handleFault(command, s, apirequest);
        if("oauth-token".equals(command.getCommandName()))
            resetSession();
        return true;
    }

    public final boolean handleErrorCode(XmlCommand command, String s, int i)
    {
        if("pwd-change".equals(command.getCommandName()))
            return delegate.handleErrorCode(command, s, i);
        if("oauth-token".equals(command.getCommandName()))
            resetSession();
        return true;
    }

    private final ResponseHandler delegate;
}
