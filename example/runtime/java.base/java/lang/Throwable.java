/*
 * Root throwable holding a message that never changes after construction; it is null when built
 * without one, and getMessage returns it as is.
 */
package java.lang;

/** Example runtime throwable. */
public class Throwable {

    private final String message;

    public Throwable() {
        message = null;
    }

    public Throwable(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
