/*
 * Runnable that, when run, passes the region read from its PhoneLookup to Account.setState for the
 * stored account.
 */
package app.payment;

final class LoginCompletion
    implements Runnable
{

    LoginCompletion(Account account, PhoneLookup phonelookup)
    {
        this.account = account;
        task = phonelookup;
    }

    public final void run()
    {
        Account.setState(account, task.getRegion());
    }

    private final PhoneLookup task;
    private final Account account;
}
