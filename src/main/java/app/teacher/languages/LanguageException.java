/*
 * Checked exception that carries no message or cause.
 */
package app.teacher.languages;

public final class LanguageException extends Exception {
    public LanguageException(){
        super(); 
    }
}
