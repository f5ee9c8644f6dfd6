/*
 * Holds one name and value pair of strings, fixed at construction, with null kept as given.
 */
package app.payment;

public final class ExtraField
{
    private final String name;
    private final String value;

    /**
     * Neither argument is checked or trimmed.
     */
    public ExtraField(String fieldName, String fieldValue) {
        this.name = fieldName;
        this.value = fieldValue;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }
}
