/*
 * Loads an EC private key stored as PEM text in the test resources, signs the exact JSON text of a
 * payload with SHA256withECDSA, and wraps that text and its Base64 signature in a schema-1
 * envelope object.
 */
package app.teacher.languages;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/** Signs sample envelopes with the private half of the project's pack key (test data). */
final class TestKeys {
    private TestKeys() {}

    static PrivateKey privateKey() throws Exception {
        try (InputStream input = TestKeys.class.getResourceAsStream("/keys/language-packs-private.pem")) {
            // The BEGIN/END armour lines and all whitespace are removed so that only the Base64
            // body reaches the decoder. A missing resource gives a null stream, and readAllBytes
            // then throws a NullPointerException.
            String pem = new String(input.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    /** The signed envelope around this payload, as the installers read it. */
    static String envelope(JSONObject payload) throws Exception {
        // The signed string itself goes into the envelope, so a verifier checks these exact bytes
        // and never depends on how JSONObject orders keys when it serializes again.
        String text = payload.toString();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("schema", 1).put("algorithm", "ECDSA-P256-SHA256").put("payload", text)
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }
}
