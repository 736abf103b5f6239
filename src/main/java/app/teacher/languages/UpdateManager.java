/*
 * Checks a JSON update manifest over HTTPS, downloads the APK it names into the app cache, and
 * checks that APK's size, SHA-256 digest, package name, version and signing certificates before
 * marking it ready. Work runs on one background thread: startCheck fetches and validates the
 * manifest, then may go straight on to downloadUpdate. State is shared through volatile fields
 * (phase, error, percent, offer) and private SharedPreferences, which hold the source URL, the
 * last accepted manifest, check timestamps and an identity string for the verified cached APK.
 * Each phase change is sent to the host as JSON by pushState, and the cancelled and closed flags
 * are polled throughout so work can stop early.
 */
package app.teacher.languages;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import cache.CacheIdentity;
import util.IoHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
    public final MainActivity activity;
    public final MainActivityCallback host;
    public final SharedPreferences prefs;
    /**
     * A single thread means a check and the download it starts never overlap with another queued
     * task.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final AtomicBoolean busy = new AtomicBoolean();
    /**
     * startCheck resets cancelled at the start of every check, but nothing in this class ever
     * resets closed.
     */
    public volatile boolean cancelled, closed, installing;
    /**
     * Holds the connection between openChecked and its disconnect, and is set back to null
     * afterwards.
     */
    public volatile HttpsURLConnection activeConnection;
    public volatile String phase = "idle", error = "";
    public volatile int percent;
    /**
     * The last manifest that passed validateManifest, or null when there is none.
     */
    public volatile JSONObject offer;

    public UpdateManager(MainActivity activity, MainActivityCallback host) {
        this.activity=activity; this.host=host;
        prefs=activity.getSharedPreferences("teacher-updates",Context.MODE_PRIVATE);
        String url=prefs.getString("url","");
        // Empty or legacy update sources are replaced by the built-in manifest
        if(url==null||url.trim().isEmpty()||url.equals("https://legacy-updates.example/manifest.json")||url.equals("https://raw.githubusercontent.com/example-owner/example-repo/main/manifest.json")){
            url="https://updates.example/updates/manifest.json";
            // Switching the source drops the stored offer, the verified-APK identity and the
            // success time, and sets lastCheck to 0 so that checkIfDue treats the next call as
            // due.
            prefs.edit().putString("url",url).remove("offer").remove("verifiedApk").remove("lastSuccess").putLong("lastCheck",0).apply();
        }
        if(!prefs.contains("autoDownload"))prefs.edit().putBoolean("autoDownload",true).apply();
        // Any failure while restoring the saved offer leaves offer null: a missing or unparsable
        // JSON string, an invalid URL, or a manifest that fails validation.
        try{ offer=new JSONObject(prefs.getString("offer","")); new URL(url); validateManifest(offer);}catch(Exception ignored){offer=null;}
    }

    /**
     * Hashes each signer certificate with SHA-256 into a set of lowercase hex strings, so the
     * comparison ignores order. On API 28 and later it reads the APK content signers from
     * signingInfo. With no certificates it throws SecurityException.
     */
    public static HashSet<String> signerDigests(PackageInfo info)throws NoSuchAlgorithmException{
        Signature[] signatures;
        if(Build.VERSION.SDK_INT>=28)signatures=info.signingInfo==null?null:info.signingInfo.getApkContentsSigners();
        else signatures=info.signatures;
        if(signatures==null||signatures.length==0)throw new SecurityException("No certificate");
        HashSet<String> digests=new HashSet<>();
        for(Signature signature:signatures)digests.add(toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return digests;
    }

    /**
     * Accepts only an https URL that has a host, no user info, no query, no fragment, and a path
     * ending in .json. Anything else throws SecurityException, which classifyError reports as a
     * manifest error.
     */
    public static URL parseManifestUrl(String text)throws MalformedURLException{
        URL url=new URL(text);
        if(!url.getProtocol().equals("https")||url.getHost().isEmpty()||url.getUserInfo()!=null
                ||url.getQuery()!=null||url.getRef()!=null||!url.getPath().endsWith(".json"))throw new SecurityException("URL");
        return url;
    }

    public static String toHex(byte[] bytes){
        StringBuilder builder=new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 gives "ff" and
        // byte 10 gives "0a".
        for(byte b:bytes)builder.append(String.format(Locale.ROOT,"%02x",b&0xff));
        return builder.toString();
    }

    public static long versionCodeOf(PackageInfo info){
        if(Build.VERSION.SDK_INT>=28)return info.getLongVersionCode();
        return info.versionCode;
    }

    public final File cachedApkFile(){
        return new File(activity.getCacheDir(),"teacher-update.apk");
    }

    public final void checkIfDue(){
        if(!prefs.getBoolean("autoCheck",true))return;
        long now=System.currentTimeMillis(), lastCheck=prefs.getLong("lastCheck",0), lastSuccess=prefs.getLong("lastSuccess",0);
        // Daily after a successful check, every 15 minutes otherwise
        boolean due=lastCheck<=0||now<lastCheck||now<lastSuccess||now-lastCheck>=(lastSuccess>=lastCheck?86400000L:900000L);
        if(due&&!prefs.getString("url","").isEmpty())startCheck();
    }

    /**
     * Does not hash the file. It matches the file size, then rebuilds the identity from the
     * manifest fields and the file's modification time and compares it with the one
     * saveVerifiedIdentity stored, so a touched or replaced file no longer counts as verified.
     */
    public final boolean isVerifiedCached(JSONObject manifest){
        JSONObject apk=manifest==null?null:manifest.optJSONObject("apk"); File cached=cachedApkFile();
        if(apk==null||!cached.isFile())return false;
        if(cached.length()!=apk.optLong("bytes"))return false;
        String currentIdentity=CacheIdentity.compute(manifest.optString("packageName"),manifest.optLong("versionCode"),apk.optLong("bytes"),apk.optString("sha256"),cached.lastModified());
        return !currentIdentity.isEmpty()&&currentIdentity.equals(prefs.getString("verifiedApk",""));
    }

    public final void startCheck(){
        if(closed)return;
        // An empty URL reports "unconfigured" without taking the busy flag.
        if(prefs.getString("url","").isEmpty()){error="";phase="unconfigured";pushState();return;}
        if(!busy.compareAndSet(false,true))return;
        cancelled=false; error=""; phase="checking"; pushState();
        worker.execute(()->{
            // checkedOk turns true only after validation, so a SecurityException or JSONException
            // raised later, during verification, is classed as "verification" rather than
            // "manifest". On failure only lastCheck is stamped, which gives the 15-minute retry in
            // checkIfDue.
            boolean checkedOk=false;
            try{
                URL manifestUrl=parseManifestUrl(prefs.getString("url",""));
                JSONObject latest=new JSONObject(new String(fetchBytes(manifestUrl),StandardCharsets.UTF_8));
                validateManifest(latest);
                checkedOk=true;
                offer=latest;
                // Both stamps get the current time, so checkIfDue waits a full day before the next
                // check.
                prefs.edit().putString("offer",latest.toString()).putLong("lastCheck",System.currentTimeMillis()).putLong("lastSuccess",System.currentTimeMillis()).apply();
                // An offer that is not newer than the installed version becomes "current".
                // Otherwise "offered" is pushed before any automatic download, so the host sees
                // the offer while the download runs.
                if(latest.getLong("versionCode")<=getInstalledVersionCode())phase="current";
                else if(prefs.getBoolean("autoDownload",true)){ phase="offered"; pushState(); downloadUpdate(manifestUrl);}
                else phase="offered";
            }catch(Exception e){ error=classifyError(e,checkedOk); phase=cancelled?"idle":"failed"; prefs.edit().putLong("lastCheck",System.currentTimeMillis()).apply();}
            finally{ busy.set(false); if(!closed)pushState();}
        });
    }

    /**
     * Redirects are refused and only status 200 is accepted, so the response must come from the
     * exact URL. Identity encoding keeps the body bytes equal to the file size the manifest
     * promises. On any failure the connection is closed and cleared before the exception is
     * rethrown.
     */
    public final HttpsURLConnection openChecked(URL url)throws IOException{
        throwIfCancelled();
        HttpsURLConnection c=(HttpsURLConnection)url.openConnection();
        activeConnection=c;
        try{
            c.setConnectTimeout(15000);
            c.setReadTimeout(25000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept-Encoding","identity");
            throwIfCancelled();
            if(c.getResponseCode()!=200)throw new IOException("HTTP");
            throwIfCancelled();
            return c;
        }catch(Exception e){c.disconnect();activeConnection=null;throw e;}
    }

    /**
     * Works from the current offer rather than a new fetch, so startCheck must have stored an
     * offer first.
     */
    public final void downloadUpdate(URL manifestUrl)throws PackageManager.NameNotFoundException,IOException,NoSuchAlgorithmException,JSONException{
        JSONObject current=offer; if(current==null)throw new IOException("Check first");
        validateManifest(current);
        if(current.getLong("versionCode")<=getInstalledVersionCode()){phase="current";return;}
        // A cached APK is still fully checked again. If that check fails, its stored identity is
        // dropped unless the failure came from cancelling.
        if(isVerifiedCached(current)){
            phase="verifying";pushState();
            try{
                verifyApk(cachedApkFile(),current);
                throwIfCancelled();
                phase="ready"; percent=100; return;
            }catch(Exception e){
                if(!cancelled)prefs.edit().remove("verifiedApk").apply();
                throw e;
            }
        }
        JSONObject apk=current.getJSONObject("apk");
        long expected=apk.getLong("bytes");
        // Twice the APK size plus 10 MiB must be free in the cache
        if(activity.getCacheDir().getUsableSpace()<expected*2+10*1024*1024){throw new DownloadException();}
        // The file name is resolved against the manifest URL, and validateManifest allows only a
        // plain name without slashes, so the APK comes from the manifest's own directory.
        URL downloadUrl=new URL(manifestUrl,apk.getString("file"));
        // The download goes to a .part file, and the cached APK is replaced only after the new
        // file passes verification.
        File partial=new File(activity.getCacheDir(),"teacher-update.part"); phase="downloading"; percent=0; pushState();
        HttpsURLConnection c=null;
        try{
            c=openChecked(downloadUrl);
            try(InputStream in=c.getInputStream();FileOutputStream out=new FileOutputStream(partial)){
                // Progress is capped at 100: 25,000,000 of 100,000,000 bytes gives 25.
                IoHelper.copy(in,out,expected,()->cancelled||closed,total->{percent=(int)Math.min(100,total*100/expected);pushState();});
            }
        }catch(Exception e){partial.delete();throw e;}
        finally{if(c!=null)c.disconnect();activeConnection=null;}
        try{
            verifyApk(partial,current);
            throwIfCancelled();
            // The old identity is cleared before the cached file is replaced, so a failure partway
            // through never leaves a stale identity pointing at a new file.
            prefs.edit().remove("verifiedApk").apply();
            if(cachedApkFile().exists()&&!cachedApkFile().delete())throw new IOException("Replace");
            if(!partial.renameTo(cachedApkFile()))throw new IOException("Move");
            throwIfCancelled();
            // The identity is computed after the rename, so it records the cached file's final
            // modification time.
            saveVerifiedIdentity(current);
            phase="ready"; percent=100;
        }catch(Exception e){partial.delete();throw e;}
    }

    public final void throwIfCancelled()throws InterruptedIOException{
        IoHelper.ensureNotCancelled(()->cancelled||closed);
    }

    /**
     * The order matters: cancellation wins over every other cause. Any exception that is neither a
     * SecurityException nor a JSONException counts as "network", which includes HTTP status,
     * size-limit and malformed-URL errors.
     */
    public final String classifyError(Exception e,boolean verifying){
        if(cancelled)return "cancelled";
        if(e instanceof DownloadException)return "space";
        if(!(e instanceof SecurityException)&&!(e instanceof JSONException))return "network";
        if(verifying)return "verification";
        return "manifest";
    }

    /**
     * Manifest bodies are capped at 131072 bytes (128 KiB). Going past the cap, or cancelling,
     * throws IOException("Limit").
     */
    public final byte[] fetchBytes(URL url)throws IOException{
        HttpsURLConnection c=openChecked(url);
        try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){
            byte[] buffer=new byte[8192];
            int n;
            while((n=in.read(buffer))!=-1){
                if(out.size()+n>131072||cancelled||closed)throw new IOException("Limit");
                out.write(buffer,0,n);
            }
            throwIfCancelled();
            return out.toByteArray();
        }finally{c.disconnect();activeConnection=null;}
    }

    public final long getInstalledVersionCode(){
        // Returns 0 when the lookup fails, so any valid offer, whose versionCode is at least 1,
        // counts as newer.
        try{return versionCodeOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(),0));}catch(Exception e){return 0L;}
    }

    public final void pushState(){
        if(!closed)host.activity.onUpdatesEvent(stateJson());
    }

    /**
     * The identity ties together package, version, size, digest and the cached file's modification
     * time. An empty result throws instead of being saved.
     */
    public final void saveVerifiedIdentity(JSONObject manifest)throws IOException,JSONException{
        JSONObject apk=manifest.getJSONObject("apk");
        String identity=CacheIdentity.compute(manifest.getString("packageName"),manifest.getLong("versionCode"),apk.getLong("bytes"),apk.getString("sha256"),cachedApkFile().lastModified());
        if(identity.isEmpty())throw new IOException("Cache identity");
        prefs.edit().putString("verifiedApk",identity).apply();
    }

    /**
     * Any failure returns "{}". The offer and the ready flag appear only while the offer is newer
     * than the installed version, and ready stays false after a verification error.
     */
    public final String stateJson(){
        try{
            JSONObject state=new JSONObject();
            String url=prefs.getString("url","https://updates.example/updates/manifest.json");
            state.put("phase",phase);
            state.put("error",error);
            state.put("percent",percent);
            state.put("busy",busy.get());
            state.put("url",url);
            state.put("builtIn","https://updates.example/updates/manifest.json".equals(url));
            state.put("autoCheck",prefs.getBoolean("autoCheck",true));
            state.put("autoDownload",prefs.getBoolean("autoDownload",true));
            state.put("installed",getInstalledVersionCode());
            String installedName="";
            try{
                String versionName=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName;
                if(versionName!=null)installedName=versionName;
            }catch(Exception ignored){}
            state.put("installedName",installedName);
            state.put("lastCheck",prefs.getLong("lastCheck",0));
            state.put("lastSuccess",prefs.getLong("lastSuccess",0));
            if(offer!=null&&offer.optLong("versionCode")>getInstalledVersionCode()){
                state.put("offer",offer);
                state.put("ready",!error.equals("verification")&&isVerifiedCached(offer));
            }
            return state.toString();
        }catch(Exception e){return "{}";}
    }

    public final void validateManifest(JSONObject manifest)throws JSONException{
        // Missing keys raise JSONException, and values out of range raise SecurityException. The
        // rules: schema must be the integer 1; packageName must match this app; versionCode must
        // be between 1 and 2147483647; versionName at most 60 characters; minSdk between 26 and
        // the device's SDK; notes at most 4000 characters.
        if(!(manifest.get("schema") instanceof Integer)||manifest.getInt("schema")!=1
                ||!activity.getPackageName().equals(manifest.getString("packageName"))
                ||!(manifest.get("versionCode") instanceof Integer)&&!(manifest.get("versionCode") instanceof Long)
                ||manifest.getLong("versionCode")<1L||manifest.getLong("versionCode")>2147483647L
                ||manifest.getString("versionName").length()>60||!(manifest.get("minSdk") instanceof Integer)
                ||manifest.getInt("minSdk")<26||manifest.getInt("minSdk")>Build.VERSION.SDK_INT
                ||manifest.optString("notes").length()>4000)throw new SecurityException("Manifest");
        JSONObject apk=manifest.getJSONObject("apk");
        // The file name is 1 to 96 characters plus ".apk", with no slash and no leading dot. The
        // digest must be 64 lowercase hex characters, matching what toHex produces. The size must
        // be between 1000 and 134217728 bytes (128 MiB).
        if(!apk.getString("file").matches("[A-Za-z0-9_-][A-Za-z0-9._-]{0,95}\\.apk")
                ||!apk.getString("sha256").matches("[a-f0-9]{64}")
                ||!(apk.get("bytes") instanceof Integer)&&!(apk.get("bytes") instanceof Long)
                ||apk.getLong("bytes")<1000L||apk.getLong("bytes")>134217728L)throw new SecurityException("APK metadata");
    }

    public final void verifyApk(File file,JSONObject manifest)throws PackageManager.NameNotFoundException,IOException,NoSuchAlgorithmException,JSONException{
        // The checks run from cheapest to costliest: size, then digest, then parsing the package.
        if(file.length()!=manifest.getJSONObject("apk").getLong("bytes"))throw new SecurityException("Size");
        byte[] digest;
        try(InputStream in=new FileInputStream(file)){
            MessageDigest sha=MessageDigest.getInstance("SHA-256");
            byte[] buffer=new byte[32768];
            while(true){
                // Cancellation is checked both before and after each read, so a long hash stops
                // promptly.
                IoHelper.ensureNotCancelled(()->cancelled||closed);
                int n=in.read(buffer);
                IoHelper.ensureNotCancelled(()->cancelled||closed);
                if(n<0){digest=sha.digest();break;}
                sha.update(buffer,0,n);
            }
        }
        if(!toHex(digest).equals(manifest.getJSONObject("apk").getString("sha256")))throw new SecurityException("Digest");
        throwIfCancelled();
        int flags=Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;
        PackageManager packageManager=activity.getPackageManager();
        PackageInfo archive=packageManager.getPackageArchiveInfo(file.getAbsolutePath(),flags);
        PackageInfo installed=packageManager.getPackageInfo(activity.getPackageName(),flags);
        // The archive must parse and carry the installed package name. Its version must equal the
        // manifest's versionCode and be higher than the installed one. Its signer set must be
        // identical to the installed app's.
        if(archive==null||!installed.packageName.equals(archive.packageName)
                ||versionCodeOf(archive)!=manifest.getLong("versionCode")||versionCodeOf(archive)<=versionCodeOf(installed)
                ||!signerDigests(archive).equals(signerDigests(installed)))throw new SecurityException("Identity");
    }

}
