/*
 * Checked exception carrying a short error code string.
 */
package app.teacher.languages;

public final class AuthException extends Exception {
    public final String code;

    public AuthException(String code) {
        this.code = code;
    }
}
