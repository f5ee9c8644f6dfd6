/*
 * Plain mutable holder pairing a numeric result code with a text message, unvalidated.
 */
package app.payment;

public final class ApiResult {

    public int code;
    public String message;
}
