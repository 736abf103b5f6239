/*
 * Installs signed language packs into app storage and serves pack files to readers, preferring an
 * installed copy over the bundled asset. The constructor loads an EC public key from assets.
 * install reads an envelope and verifies its ECDSA signature over the payload text. It then checks
 * the pack's shape against fixed counts and length limits, refuses to lower an installed version,
 * and replaces the file through a synced temporary file. After each successful install, status
 * JSON built from the installed files, the busy flag and the last error is pushed to the
 * listener's activity.
 */
package app.teacher.languages;

import android.content.res.AssetManager;

import com.google.android.gms.internal.play_billing.g0_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LanguagePackManager {
    /**
     * Caps both the raw envelope and the payload string; 2 MiB is 2097152 bytes.
     */
    private static final int MAX_PACK_BYTES = 2 * 1024 * 1024;
    /**
     * A pack must have exactly 32 distinct words and 12 situations of 6 entries each.
     */
    private static final int WORDS = 32;
    private static final int SITUATIONS = 12, ACTIONS = 6;
    /**
     * The foundation array must hold 20 to 200 cards.
     */
    private static final int MIN_FOUNDATION_CARDS = 20, MAX_FOUNDATION_CARDS = 200;
    /**
     * Each of these arrays must hold 6 to 100 non-blank strings of up to 500 characters.
     */
    private static final String[] LISTS = {"dialogues","practice","grammar","phonetics","minimalPairs","culture"};
    /**
     * Every name here must be flagged true in the pack's components object.
     */
    private static final String[] COMPONENTS = {"interface","words","situations","foundation","dialogues","practice","grammar","phonetics","minimalPairs","culture"};
    public final AssetManager assets;
    public final File packsDir;
    public final MainActivityCallback listener;
    public final PublicKey publicKey;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile HttpsURLConnection connection;
    /**
     * busy and error are copied into every status JSON, and a successful install resets error to
     * empty.
     */
    public volatile boolean busy=false;
    public String error="";

    public LanguagePackManager(MainActivity activity,MainActivityCallback listener) throws IOException,NoSuchAlgorithmException,InvalidKeySpecException { this.listener=listener; assets=activity.getAssets(); packsDir=new File(activity.getFilesDir(),"language-packs"); if(!packsDir.isDirectory()&&!packsDir.mkdirs()) throw new IOException("packs");
        // The PEM text is capped at 8192 bytes and stripped of its header, footer and whitespace.
        // It is then Base64-decoded into an X.509 EC key, and any failure aborts construction.
        try (InputStream input=assets.open("language-packs-public.pem")) { String pem=new String(readBounded(input,8192), StandardCharsets.US_ASCII).replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replaceAll("\\s",""); publicKey=KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))); } }

    /**
     * Throws as soon as the running total would pass the limit. With a limit of 8192 and
     * full-chunk reads, a 10000-byte stream passes the first 8192-byte read and fails on the next
     * 1808 bytes.
     */
    public static byte[] readBounded(InputStream source,int limit) throws IOException { ByteArrayOutputStream output=new ByteArrayOutputStream(); byte[] chunk=new byte[8192]; int count; while((count=source.read(chunk))!=-1){ if(output.size()+count>limit) throw new IOException("size"); output.write(chunk,0,count); } return output.toByteArray(); }
    /**
     * Length is counted in UTF-16 units; non-strings, null and blank text all fail.
     */
    public static boolean isBoundedString(int limit,Object value) { return value instanceof String && !((String)value).trim().isEmpty() && ((String)value).length()<=limit; }

    /**
     * The signature is verified over the payload's UTF-8 bytes before the payload is parsed, so no
     * unsigned content is examined. An installed file with a higher version blocks the install,
     * while one with an equal version is replaced. The payload is written to the temporary file
     * and synced to disk before the old file is deleted and the temporary one renamed over it.
     * Every check throws SecurityException and leaves error unchanged; only success clears it and
     * publishes status.
     */
    public void install(InputStream envelopeStream) throws IOException,InvalidKeyException,NoSuchAlgorithmException,SignatureException,JSONException { byte[] raw=readBounded(envelopeStream,MAX_PACK_BYTES); JSONObject envelope=new JSONObject(new String(raw,StandardCharsets.UTF_8)); if(envelope.getInt("schema")!=1||!"ECDSA-P256-SHA256".equals(envelope.getString("algorithm"))) throw new SecurityException("envelope"); String payload=envelope.getString("payload"), signatureText=envelope.getString("signature"); boolean signatureValid = signatureText.length()<=256 && verifySignature(payload, signatureText); if(!signatureValid) throw new SecurityException("signature"); if(payload.length()>MAX_PACK_BYTES) throw new SecurityException("size"); JSONObject pack=new JSONObject(payload); String code=pack.getString("code"); if(pack.getInt("schema")!=1||!code.matches("[a-z]{2,3}")||pack.getInt("version")<1||pack.getInt("version")>1000000||!isBoundedString(80,pack.get("name"))||!Arrays.asList("ltr","rtl").contains(pack.getString("direction"))||!"starter-a1".equals(pack.getString("level"))) throw new SecurityException("identity"); JSONObject parts=pack.getJSONObject("components"); for(String part: COMPONENTS) if(!parts.optBoolean(part,false)) throw new SecurityException("components"); JSONObject chrome=pack.getJSONObject("interface"); if(chrome.length()<9) throw new SecurityException("interface"); for(Iterator<String> keys=chrome.keys(); keys.hasNext();) if(!isBoundedString(200,chrome.get(keys.next()))) throw new SecurityException("interface"); JSONArray words=pack.getJSONArray("words"); HashSet<String> seen=new HashSet<>(); if(words.length()!=WORDS) throw new SecurityException("words"); for(int index=0; index<WORDS; index++){ Object word=words.get(index); if(!isBoundedString(80,word)||!seen.add((String)word)) throw new SecurityException("words"); } JSONArray situations=pack.getJSONArray("situations"); if(situations.length()!=SITUATIONS) throw new SecurityException("situations"); for(int index=0; index<SITUATIONS; index++){ JSONArray row=situations.getJSONArray(index); if(row.length()!=ACTIONS) throw new SecurityException("situations"); for(int action=0; action<ACTIONS; action++) if(!isBoundedString(240,row.get(action))) throw new SecurityException("situations"); } JSONArray foundation=pack.getJSONArray("foundation"); if(foundation.length()<MIN_FOUNDATION_CARDS||foundation.length()>MAX_FOUNDATION_CARDS) throw new SecurityException("foundation"); for(int index=0; index<foundation.length(); index++){ JSONObject card=foundation.getJSONObject(index); if(!isBoundedString(12,card.get("symbol"))||!isBoundedString(80,card.get("sound"))) throw new SecurityException("foundation"); } for(String list: LISTS){ JSONArray examples=pack.getJSONArray(list); if(examples.length()<6||examples.length()>100) throw new SecurityException(list); for(int index=0; index<examples.length(); index++) if(!isBoundedString(500,examples.get(index))) throw new SecurityException(list); } File target=new File(packsDir, g0_2.g(code, ".json")), temporary=new File(packsDir, g0_2.g(code, ".tmp")); if(target.isFile()&&new JSONObject(new String(Files.readAllBytes(target.toPath()),StandardCharsets.UTF_8)).optInt("version",0)>pack.getInt("version")) throw new SecurityException("version"); try(FileOutputStream output=new FileOutputStream(temporary)){ output.write(payload.getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); } if(target.isFile()&&!target.delete()) throw new IOException("replace"); if(!temporary.renameTo(target)) throw new IOException("install"); error=""; publishStatus(); }
    /**
     * Returns false for a wrong signature, while malformed Base64 throws IllegalArgumentException
     * instead.
     */
    private boolean verifySignature(String payload,String encoded) throws NoSuchAlgorithmException,InvalidKeyException,SignatureException { Signature verifier=Signature.getInstance("SHA256withECDSA"); verifier.initVerify(publicKey); verifier.update(payload.getBytes(StandardCharsets.UTF_8)); return verifier.verify(Base64.getDecoder().decode(encoded)); }
    public void publishStatus(){ if(listener!=null) listener.activity.onPacksEvent(buildStatusJson()); }
    /**
     * The code pattern allows only 2 or 3 lowercase letters, so it cannot name a path outside the
     * pack folder. An installed file is used only if it is 10 bytes to 2 MiB long; otherwise the
     * bundled asset under packs/ is opened.
     */
    public InputStream openPack(String code) throws IOException { if(code==null||!code.matches("[a-z]{2,3}")) throw new FileNotFoundException(); File installed=new File(packsDir,code+".json"); if(installed.isFile()&&installed.length()>=10&&installed.length()<=MAX_PACK_BYTES) return new FileInputStream(installed); return assets.open("packs/"+code+".json"); }
    /**
     * Each listed file that cannot be read or lacks code, name, version or level is skipped. If
     * building the status itself fails, a fixed object with error "status" and no packs is
     * returned.
     */
    public String buildStatusJson(){ try{ JSONArray items=new JSONArray(); File[] files=packsDir.listFiles(new PackFileFilter(1)); if(files!=null) for(File file: files){ try{ JSONObject pack=new JSONObject(new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8)); JSONObject item=new JSONObject(); item.put("code",pack.getString("code")); item.put("name",pack.getString("name")); item.put("version",pack.getInt("version")); item.put("level",pack.getString("level")); items.put(item); }catch(Exception ignored){} } JSONObject status=new JSONObject(); status.put("busy",busy); status.put("error",error); status.put("installed",items); return status.toString(); }catch(Exception fallback){return "{\"busy\":false,\"error\":\"status\",\"installed\":[]}"; } }
}
