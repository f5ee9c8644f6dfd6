/*
 * Plain holder for one recipient's id and name parts, as filled in by RecipientList.
 */
package app.rennora;

public final class Recipient {
    public String recipientId;
    public String firstName;
    public String lastName;
    public String middleName;
}
