/*
 * Throws NullPointerException on null, else returns the value for inline use.
 */
package app.validation;

public abstract class NullChecks {

    public static Object checkNotNull(Object value, String message) {
        if(value == null) {
            // Message "id" gives "id must not be null".
            throw new NullPointerException(message + " must not be null");
        }
        return value;
    }
}
