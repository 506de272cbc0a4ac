/*
 * Checked exception pairing an integer code with a message.
 */
package app.api;

public final class ApiException extends Exception {
    public int code;
    private String message;

    public ApiException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Returns this class's own field, because the constructor never passes the message to
     * Throwable.
     */
    @Override // java.lang.Throwable
    public String getMessage() {
        return this.message;
    }
}
