package app.teacher.languages;

/**
 * A book read from a personal text or EPUB file: title, author and plain text.
 */
public final class PersonalBook {
    public final String title;
    public final String author;
    public final String text;

    public PersonalBook(String title, String author, String text) {
        this.title = title;
        this.author = author;
        this.text = text;
    }
}
