/*
 * Hosts an AppWebView inside a SwipeRefreshLayout and keeps the refresh spinner in step with the
 * page events reported through PageStateListener. The URL comes from the "url" argument, its
 * scheme and host become the base for the WebViewClient, and a subclass loads it. openUrl either
 * loads at once or stores the URL for the next resume. Back navigation, bottom-navigation loads
 * and Facebook sharing of a link taken from a share URL all go through the same WebView.
 */
package net.zalsarix.app;

import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.net.URL;

import net.zalsarix.app.util.Log;

public abstract class FrgWebBase extends Fragment
    implements PageStateListener {

  private static final String TAG = "FrgWebBase";

  /**
   * Package-visible so FrgWeb can load pages, go back and clear history on it; null until
   * onCreateView.
   */
  AppWebView webContent;
  String url;
  private String urlLast;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * False means url still has to be loaded; FrgWeb sets it after loading in onResume, and openUrl
   * resets it.
   */
  boolean isLoaded = false;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      if (args.containsKey("url")) {
        url = args.getString("url");
      }
    }
    log("onCreate");
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    log("onCreateView");
    View v = inflater.inflate(R.layout.frg_web, container, false);
    webContent = v.findViewById(R.id.content);
    swipeRefresh = v.findViewById(R.id.swipeRefresh);
    initWebContent();
    initSwipeRefresh();
    return v;
  }

  /**
   * Called by FrgWeb only when MainActivity reports it as the last fragment; does nothing before
   * the view exists, and resumeTimers applies to all WebViews of the process.
   */
  void resumeWebView() {
    if (webContent == null) return;
    log("resumeWebView");
    webContent.onResume();
    webContent.resumeTimers();
  }

  @Override
  public void onPause() {
    log("onPause");
    super.onPause();
    pauseWebView();
  }

  void pauseWebView() {
    if (webContent == null) return;
    log("pauseWebView");
    // Only onPause is called here, not pauseTimers, so the timers resumed above are left running.
    webContent.onPause();
  }

  void openUrl(String newUrl) {
    log("openUrl, url: " + newUrl);
    // While the fragment is not resumed the WebView may not exist yet, so the URL is kept and
    // isLoaded cleared; FrgWeb.onResume then loads it.
    if (isResumed()) {
      log("openUrl, isResumed");
      setSwipeRefreshing(true);
      webContent.loadUrl(newUrl);
    }
    else {
      log("openUrl, notResumed");
      url = newUrl;
      isLoaded = false;
    }
  }


  // Web View Setup
  private void initWebContent() {
    log("initWebContent");
    String baseUrl = null;

    if (url != null)
    try {
      URL _url = new URL(url);
      baseUrl =  _url.getProtocol() + "://" + _url.getAuthority();
    }
    catch (Exception e) {
      log("initWebContent, exception: " + e, true);
    }

    AppWebClient client = new AppWebClient(baseUrl == null ? getString(R.string.urlBase) : baseUrl);
    client.addPageStateListener(this);
    webContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    webContent.setWebViewClient(client);
    // The fragment tag becomes the WebView's tag, or "content" when the fragment has no tag.
    webContent.setTag(getTag() != null ? getTag() : "content");

    webContent.getSettings().setUseWideViewPort(false);
    webContent.getSettings().setJavaScriptEnabled(true);
    webContent.getSettings().setAllowFileAccess(true);
    webContent.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    webContent.getSettings().setDomStorageEnabled(true);
    webContent.getSettings().setDatabaseEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
    // The app's user-agent suffix is appended to the WebView default, so servers see the normal
    // browser string followed by it.
    String ua = webContent.getSettings().getUserAgentString()
        .concat(getResources().getString(R.string.userAgent));
    webContent.getSettings().setUserAgentString(ua);
  }

  // SwipeRefresh Setup
  private void initSwipeRefresh() {
    // Background-Farbe setzen
    swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.colorBackground);
    swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorHighlight);

    // onRefresh default
    swipeRefresh.setOnRefreshListener (
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            log("onRefresh, url: " + url);
            // Pull-to-refresh reloads whatever page the WebView currently shows, which need not be
            // url.
            refresh();
          }
        });
  }

  // Page Aktion: Seite neu laden
  private void refresh() {
    log("refresh");
    webContent.reload();
  }

  // ----------------
  // Back History
  // ----------------
  public boolean canGoBack() {
    log("canGoBack, webContent.canGoBack: " + webContent.canGoBack());
    return webContent.canGoBack();
  }

  public void goBack() {
    log("goBack, simulateStartUrlHistory");
    setSwipeRefreshing(false);
    webContent.goBack();
  }


  // ----------------
  // SwipeRefresh Actions
  // ----------------
  public void setSwipeRefreshing(boolean state) {
    if (swipeRefresh == null) return;
    // Calls setRefreshing only when the state actually changes, so repeated start or finish
    // callbacks neither log nor touch the layout; before onCreateView it does nothing.
    if (swipeRefresh.isRefreshing() && state) return;
    if (!swipeRefresh.isRefreshing() && !state) return;
      log("setSwipeRefreshing: " + state);
      swipeRefresh.setRefreshing(state);
  }


  // ----------------
  // WebViewClient
  // ----------------
  @Override
  public void onPageStarted(String pageUrl, String title) {
    // urlLast is read only for logging in bottomNavPressed.
    urlLast = pageUrl;
    setSwipeRefreshing(true);
  }

  @Override
  public void onTimerFinished(String url, String title) {
    // A finished timer is treated like the end of a load and stops the spinner.
    setSwipeRefreshing(false);
  }

  @Override
  public void onPageFinished(String pageUrl, String title) {
    urlLast = pageUrl;
    setSwipeRefreshing(false);
  }


  // ---------------
  // Facebook
  // ---------------
  @Override
  public void onFbShare(String url) {
    // The query parameter "u" of the share URL holds the link to share; unregistered parameters
    // must be allowed, or the sanitizer would discard it.
    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
    sanitizer.setAllowUnregisteredParamaters(true);
    sanitizer.parseUrl(url);
    log("FB url: " + sanitizer.getValue("u"));
    // Without a link there is nothing to share.
    if (sanitizer.getValue("u") == null) return;

    ShareLinkContent content =
        new ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(sanitizer.getValue("u")))
            .build();

    ShareDialog share = new ShareDialog(this);
    share.show(content);
  }


  // Bottom Navigation
  void bottomNavPressed(String pageUrl) {
    log("bottomNavPressed, urlLast: " + urlLast + ", home: " + pageUrl);
    setSwipeRefreshing(true);
    webContent.loadUrl(pageUrl);
  }


  // --------------------------------
  // Logging
  // --------------------------------
  void log(String msg) {
    log(msg, false);
  }

  /**
   * Builds "msg, ClassName, tag: t, url: u", leaving out the tag and url parts when they are null;
   * errors go to Log.e and everything else to Log.v, both under TAG.
   */
  private void log(String msg, boolean isError) {
    String output = "";
    if (msg != null)
      output += msg + ", ";
    output += getLogTag();
    if (isError)
      Log.e(TAG, output);
    else
      Log.v(TAG, output);
  }

  private String getLogTag() {
    String output = "" + getClass().getSimpleName();
    if (getTag() != null)
      output += ", tag: " + getTag();
    if (url != null)
      output += ", url: " + url;

    return output;
  }

}
