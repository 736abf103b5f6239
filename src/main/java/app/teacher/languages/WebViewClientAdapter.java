/*
 * Routes each WebView callback through a switch on mode and casts delegate to the type that mode
 * expects, so one class can serve as several different clients. Mode 1 forwards every callback to
 * the wrapped client, but its two URL-loading callbacks check yv0.n first. Mode 0 serves models,
 * packs, levels and bundled assets from the virtual appassets.androidplatform.net host, and it
 * decides which navigations stay, redirect or open outside. Modes 2 and 3 react only to a few
 * callbacks, and any callback a mode does not handle falls back to WebViewClient's default.
 */
package app.teacher.languages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.internal.ads.r80;
import com.google.android.gms.internal.ads.yr;
import com.google.android.gms.internal.ads.yv0;

import adclient.RemoteAdListener;
import adhost.AdWebViewHost;
import adutil.AdLog;
import adutil.ScreenUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * WebViewClient whose behaviour depends on the mode: 0 serves the app's pages for
 * {@link MainActivity}, 1 forwards to another client, 2 handles the consent form
 * and 3 handles an ad web view.
 */
public final class WebViewClientAdapter extends WebViewClient {
  /**
   * Set once at construction and never changed; it selects the branch in every override.
   */
  public final int mode;
  /**
   * Typed per mode: MainActivity for 0, a WebViewClient for 1, a t_2 for 2 and an AdWebViewHost
   * for 3. A mismatched pair fails with ClassCastException at the first callback that casts it.
   */
  public final Object delegate;

  /**
   * Unlike the two typed constructors below, nothing here checks that delegate fits mode.
   */
  public WebViewClientAdapter(int mode, Object delegate) { this.mode = mode; this.delegate = delegate; }

  public WebViewClientAdapter(final WebViewClient parent) { this.mode = 1; this.delegate = parent; }

  public WebViewClientAdapter(final com.google.android.gms.internal.consent_sdk.t_2 webViewClient) {
    this.mode = 2;
    this.delegate = webViewClient;
  }

  @Override
  public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    // Like most callbacks here, only mode 1 does anything different: it hands the call to the
    // wrapped client instead of the default.
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).doUpdateVisitedHistory(view, url, isReload);
        return;
      default:
        super.doUpdateVisitedHistory(view, url, isReload);
    }
  }

  @Override
  public void onFormResubmission(WebView view, Message dontResend, Message resend) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onFormResubmission(view, dontResend, resend);
        return;
      default:
        super.onFormResubmission(view, dontResend, resend);
    }
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onLoadResource(view, url);
        return;
      case 2:
        com.google.android.gms.internal.consent_sdk.t_2 consentForm = (com.google.android.gms.internal.consent_sdk.t_2) delegate;
        if (url != null && url.startsWith("consent://")) {
          consentForm.i.e(url);
        }
        return;
      default:
        super.onLoadResource(view, url);
    }
  }

  @Override
  public void onPageCommitVisible(WebView view, String url) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onPageCommitVisible(view, url);
        return;
      default:
        super.onPageCommitVisible(view, url);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onPageFinished(view, url);
        return;
      case 2:
        com.google.android.gms.internal.consent_sdk.t_2 consentForm = (com.google.android.gms.internal.consent_sdk.t_2) delegate;
        // The j flag makes the log line run once, on the first finished load; later page finishes
        // do nothing.
        if (!consentForm.j) {
          Log.d("UserMessagingPlatform", "Wall html loaded.");
          consentForm.j = true;
        }
        return;
      default:
        super.onPageFinished(view, url);
    }
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onPageStarted(view, url, favicon);
        return;
      default:
        super.onPageStarted(view, url, favicon);
    }
  }

  @Override
  public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onReceivedClientCertRequest(view, request);
        return;
      default:
        super.onReceivedClientCertRequest(view, request);
    }
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onReceivedError(view, errorCode, description, failingUrl);
        return;
      case 2:
        com.google.android.gms.internal.consent_sdk.t_2 consentForm = (com.google.android.gms.internal.consent_sdk.t_2) delegate;
        String message = "WebResourceError(" + errorCode + ", " + failingUrl + "): " + description;
        // The error goes to c on the form's i.n, cast to l_2. In mode 2 only this four-argument
        // overload reports errors; the request-based overload below uses the default.
        yr formError = new yr(message, 2);
        ((com.google.android.gms.internal.consent_sdk.l_2) consentForm.i.n).c(formError);
        return;
      default:
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
  }

  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onReceivedHttpAuthRequest(view, handler, host, realm);
        return;
      default:
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
        return;
    }
  }

  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onReceivedHttpError(view, request, errorResponse);
        return;
      default:
        super.onReceivedHttpError(view, request, errorResponse);
    }
  }

  @Override
  public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onReceivedLoginRequest(view, realm, account, args);
        return;
      default:
        super.onReceivedLoginRequest(view, realm, account, args);
    }
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onReceivedSslError(view, handler, error);
        return;
      default:
        super.onReceivedSslError(view, handler, error);
    }
  }

  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    switch (mode) {
      case 1:
        return ((WebViewClient) delegate).onRenderProcessGone(view, detail);
      case 2:
        // With no view there is nothing to detach or destroy, but returning true still marks the
        // renderer loss as handled, so WebView does not end the app process.
        if (view == null) {
          return true;
        }
        // didCrash() true logs "crashed", and false logs "was stopped by system".
        Log.w("UserMessagingPlatform", "WebView render process " + (true != detail.didCrash() ? "was stopped by system" : "crashed") + ". Renderer priority at exit: " + detail.rendererPriorityAtExit());
        ViewParent parent = view.getParent();
        // The view is taken out of its parent before destroy(), and that parent is cast to a
        // ViewGroup.
        if (parent != null) {
          ((ViewGroup) parent).removeView(view);
        }
        view.destroy();
        return true;
      default:
        return super.onRenderProcessGone(view, detail);
    }
  }

  @Override
  public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onSafeBrowsingHit(view, request, threatType, callback);
        return;
      default:
        super.onSafeBrowsingHit(view, request, threatType, callback);
    }
  }

  @Override
  public void onScaleChanged(WebView view, float oldScale, float newScale) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onScaleChanged(view, oldScale, newScale);
        return;
      default:
        super.onScaleChanged(view, oldScale, newScale);
    }
  }

  @Override
  public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onUnhandledKeyEvent(view, event);
        return;
      default:
        super.onUnhandledKeyEvent(view, event);
    }
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    switch (mode) {
      case 0:
        // Only GET requests to the virtual asset host are served; everything else is forbidden.
        MainActivity main = (MainActivity) delegate;
        Uri url = request.getUrl();
        if ("https".equals(url.getScheme()) && "appassets.androidplatform.net".equals(url.getHost()) && url.getPort() == -1 && "GET".equals(request.getMethod())) {
          String p = url.getPath();
          // Any exception inside, whether from a failed check, a missing file or a store call,
          // skips the return and ends at the 403 response.
          try {
            InputStream stream;
            // Default type for packs and levels, which only replace the stream.
            String contentType = "application/json";
            if (p != null && p.matches("/models/[a-z]{4}/[A-Za-z]+")) {
              // For "/models/abcd/Vocab", split gives ["", "models", "abcd", "Vocab"], so index 2
              // is the language and index 3 the part.
              String[] parts = p.split("/");
              ModelStore models = main.models;
              String language = parts[2];
              String part = parts[3];
              // An uninstalled language throws here, and the catch turns that into the 403
              // response.
              if (!models.isInstalled(language)) throw new FileNotFoundException();
              stream = new FileInputStream(models.partFile(language, part));
              contentType = "application/octet-stream";
            } else if (p != null && p.matches("/packs/[a-z]{2,3}\\.json")) {
              // Cuts the 7-character "/packs/" prefix and the 5-character ".json" suffix, so
              // "/packs/fra.json" opens pack "fra".
              stream = main.packs.openPack(p.substring(7, p.length() - 5));
            } else if (p != null && p.matches("/levels/[a-z]{2,3}/(A2|B1|B2|C1)\\.json")) {
              String[] parts = p.split("/");
              // For "/levels/de/B1.json", parts[3] is "B1.json" and its first two characters give
              // level "B1".
              stream = main.courseLevels.openPack(parts[2], parts[3].substring(0, 2));
            } else if ("/book-page".equals(p) && "GET".equals(request.getMethod())) {
              // Answers 410 with an empty body, a status distinct from the 403 used for refused
              // requests.
              return new WebResourceResponse("text/plain", "UTF-8", 410, "Gone", Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[]{}));
            } else {
              if (p == null || !p.startsWith("/assets/")) throw new IOException();
              // Drops the 8-character "/assets/" prefix, so "/assets/css/app.css" opens
              // "css/app.css" from the app assets.
              String file = p.substring(8);
              // Names are limited to letters, digits and _ . / -, and may neither contain ".." nor
              // start with "/", so the name stays inside the assets tree.
              if (!file.matches("[A-Za-z0-9_./-]+") || file.contains("..") || file.startsWith("/")) throw new IOException();
              // Any other extension, for example ".xml", ends at the 403 response through the
              // catch.
              if (!(file.endsWith(".html") || file.endsWith(".css") || file.endsWith(".js") || file.endsWith(".json") || file.endsWith(".svg") || file.endsWith(".png") || file.endsWith(".wasm") || file.endsWith(".txt"))) throw new IOException();
              stream = main.getAssets().open(file);
              // The type follows the extension; the final else covers .js, the only allowed
              // extension not tested above.
              if (file.endsWith(".html")) contentType = "text/html";
              else if (file.endsWith(".css")) contentType = "text/css";
              else if (file.endsWith(".json")) contentType = "application/json";
              else if (file.endsWith(".svg")) contentType = "image/svg+xml";
              else if (file.endsWith(".png")) contentType = "image/png";
              else if (file.endsWith(".wasm")) contentType = "application/wasm";
              else if (file.endsWith(".txt")) contentType = "text/plain";
              else contentType = "application/javascript";
            }
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cache-Control", "no-store");
            headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self' 'wasm-unsafe-eval'; connect-src 'self'; worker-src 'self'; object-src 'none'");
            // HTML pages are sent without the Content-Security-Policy header, while every other
            // type carries it.
            if (contentType.equals("text/html")) headers.remove("Content-Security-Policy");
            // Binary bodies (wasm, model parts, png) get a null encoding; text types, svg
            // included, are labelled UTF-8.
            String encoding = contentType.equals("application/wasm") || contentType.equals("application/octet-stream") || contentType.equals("image/png") ? null : "UTF-8";
            return new WebResourceResponse(contentType, encoding, 200, "OK", headers, stream);
          } catch (Exception ignored) {}
        }
        // Reached for requests off the virtual host or with another scheme, port or method, and
        // after any exception above.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[]{}));
      case 1:
        return ((WebViewClient)this.delegate).shouldInterceptRequest(view, request);
      default:
        return super.shouldInterceptRequest(view, request);
    }
  }

  @Override
  public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
    switch (mode) {
      case 1:
        return ((WebViewClient)this.delegate).shouldOverrideKeyEvent(view, event);
      default:
        return super.shouldOverrideKeyEvent(view, event);
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    switch (mode) {
      case 0: {
        MainActivity activity = (MainActivity) delegate;
        Uri url = request.getUrl();
        // A main-frame visit to classic.html or language-catalog.html without access is replaced
        // by loading index.html. When accounts is null, no redirect happens.
        if (request.isForMainFrame() && activity.accounts != null && !activity.accounts.hasAccess()
            && ("/assets/classic.html".equals(url.getPath()) || "/assets/language-catalog.html".equals(url.getPath()))) {
          view.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        } else {
          // The app's own pages load in place.
          if (request.isForMainFrame() && "https".equals(url.getScheme())
              && "appassets.androidplatform.net".equals(url.getHost()) && url.getPort() == -1
              && Arrays.asList(new String[]{"/assets/index.html", "/assets/classic.html",
              "/assets/language-catalog.html", "/assets/licenses.txt"}).contains(url.getPath())) {
            return false;
          }
          // External links tapped by the user open in another app.
          if (request.isForMainFrame() && request.hasGesture() && "https".equals(url.getScheme())
              && !"appassets.androidplatform.net".equals(url.getHost())) {
            try {
              // Opened with ACTION_VIEW; if starting it throws, for example because no app takes
              // the link, a message event goes to the page instead.
              activity.startActivity(new Intent("android.intent.action.VIEW", url));
            } catch (Exception e) {
              activity.event("message",
                  "\u041d\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f \u0441\u0441\u044b\u043b\u043a\u0438");
            }
          }
        }
        // Every other navigation is kept out of the WebView, including sub-frames, non-https
        // links, external links without a gesture and other virtual-host paths.
        return true;
      }
      case 1:
        // When yv0.n accepts the URL, the load is claimed here without asking the wrapped client;
        // otherwise that client decides.
        return !yv0.n(request.getUrl().toString()) ? ((WebViewClient) delegate).shouldOverrideUrlLoading(view, request) : true;
      case 2: {
        String url = request.getUrl().toString();
        com.google.android.gms.internal.consent_sdk.t_2 consentForm = (com.google.android.gms.internal.consent_sdk.t_2) delegate;
        if (url != null && url.startsWith("consent://")) {
          consentForm.i.e(url);
          return true;
        }
        return false;
      }
      default:
        return super.shouldOverrideUrlLoading(view, request);
    }
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    switch (mode) {
      case 1:
        ((WebViewClient) delegate).onReceivedError(view, request, error);
        return;
      case 3: {
        // Reports the failure in two calls: onAdFailedToLoad with r80.N(1, null, null), then code
        // 0. The listener is read again before the second call, and a RemoteException from either
        // is only logged.
        AdWebViewHost host = (AdWebViewHost) delegate;
        RemoteAdListener listener = host.listener;
        if (listener != null) {
          try {
            listener.onAdFailedToLoad(r80.N(1, null, null));
          } catch (RemoteException e) {
            AdLog.warn("#007 Could not call remote method.", e);
          }
        }
        listener = host.listener;
        if (listener != null) {
          try {
            listener.onAdFailedToLoadWithCode(0);
          } catch (RemoteException e) {
            AdLog.warn("#007 Could not call remote method.", e);
          }
        }
        return;
      }
      default:
        super.onReceivedError(view, request, error);
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    switch (mode) {
      case 1:
        return !yv0.n(url) ? ((WebViewClient)this.delegate).shouldOverrideUrlLoading(view, url) : true;
      case 2: {
        com.google.android.gms.internal.consent_sdk.t_2 consentForm = (com.google.android.gms.internal.consent_sdk.t_2) delegate;
        if (url == null || !url.startsWith("consent://")) return false;
        consentForm.i.e(url);
        return true;
      }
      case 3: {
        AdWebViewHost host = (AdWebViewHost) delegate;
        String baseUrl = host.getBaseUrl();
        Context context = host.context;
        // URLs under the host's base URL load in the view; every other URL is claimed with true
        // below, whether a branch acts on it or not.
        if (url.startsWith(baseUrl)) {
          return false;
        }
        // Gives r80.N(3) with code 3 here, against r80.N(1) with code 0 for scriptLoadFailed; both
        // then set the ad height to 0.
        if (url.startsWith("gmsg://noAdLoaded")) {
          RemoteAdListener listener = host.listener;
          if (listener != null) {
            try {
              listener.onAdFailedToLoad(r80.N(3, null, null));
            } catch (RemoteException e) {
              AdLog.warn("#007 Could not call remote method.", e);
            }
          }
          listener = host.listener;
          if (listener != null) {
            try {
              listener.onAdFailedToLoadWithCode(3);
            } catch (RemoteException e) {
              AdLog.warn("#007 Could not call remote method.", e);
            }
          }
          host.setAdHeight(0);
        } else if (url.startsWith("gmsg://scriptLoadFailed")) {
          RemoteAdListener listener = host.listener;
          if (listener != null) {
            try {
              listener.onAdFailedToLoad(r80.N(1, null, null));
            } catch (RemoteException e) {
              AdLog.warn("#007 Could not call remote method.", e);
            }
          }
          listener = host.listener;
          if (listener != null) {
            try {
              listener.onAdFailedToLoadWithCode(0);
            } catch (RemoteException e) {
              AdLog.warn("#007 Could not call remote method.", e);
            }
          }
          host.setAdHeight(0);
        } else if (url.startsWith("gmsg://adResized")) {
          RemoteAdListener listener = host.listener;
          if (listener != null) {
            try {
              listener.onAdLoaded();
            } catch (RemoteException e) {
              AdLog.warn("#007 Could not call remote method.", e);
            }
          }
          int height = 0;
          String queryParameter = Uri.parse(url).getQueryParameter("height");
          if (!TextUtils.isEmpty(queryParameter)) {
            try {
              height = ScreenUtil.dpToPixels(context, Integer.parseInt(queryParameter));
            } catch (NumberFormatException e) {}
          }
          host.setAdHeight(height);
        } else if (!url.startsWith("gmsg://")) {
          // Any other link opens outside the ad.
          RemoteAdListener listener = host.listener;
          // Click and left-application share one try, so a RemoteException from the first skips
          // the second; the link then opens with ACTION_VIEW through the host's context.
          if (listener != null) {
            try {
              listener.onAdClicked();
              host.listener.onAdLeftApplication();
            } catch (RemoteException e) {
              AdLog.warn("#007 Could not call remote method.", e);
            }
          }
          Intent intent = new Intent("android.intent.action.VIEW");
          intent.setData(Uri.parse(url));
          context.startActivity(intent);
        }
        return true;
      }
      default:
        return super.shouldOverrideUrlLoading(view, url);
    }
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    switch (mode) {
      case 1:
        // Only mode 1 answers this URL-string overload; other modes, mode 0 included, get the
        // default, and mode 0 serves its files from the request-based overload.
        return ((WebViewClient) delegate).shouldInterceptRequest(view, url);
      default:
        return super.shouldInterceptRequest(view, url);
    }
  }
}
