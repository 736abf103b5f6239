package app.teacher.languages;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external entity of an EPUB document to empty text, so parsing never fetches
 * anything.
 */
public final class EpubEntityResolver implements EntityResolver {
    @Override public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
