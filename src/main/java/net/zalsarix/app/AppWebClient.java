/*
 * WebViewClient that decides, for each navigation, whether the WebView loads the URL itself, hands
 * it to another app through an ACTION_VIEW intent, or passes it to listeners as a Facebook share.
 * It keeps a growing list of base domains. The list is seeded from the constructor URL and
 * extended by redirects and by navigations made without a user gesture, and links to those domains
 * stay inside the WebView. Page start, page finish, a 3-second timer after each start and Facebook
 * shares are sent to weakly held PageStateListeners, each with the URL and the WebView's tag.
 * Errors are only logged.
 */
package net.zalsarix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.zalsarix.app.util.Log;

class AppWebClient extends WebViewClient {

    private static final String TAG = "AppWebClient";

    private List<String> baseDomains;
    /**
     * Weak references let a listener be garbage collected without unregistering; cleared entries
     * are skipped during dispatch but stay in the list.
     */
    private List<WeakReference<PageStateListener>> pageListeners;

    AppWebClient(String url){
        addBaseDomainOfUrl(url);
    }

    void addPageStateListener(PageStateListener listener){
        if(pageListeners == null){
            pageListeners = new ArrayList<>();
        }
        pageListeners.add(new WeakReference<>(listener));
    }

    @Override
    public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
        Log.v(TAG, view.getTag() + ", onPageStarted: " + url);
        super.onPageStarted(view, url, favicon);

        // call callback on timer-finished. Maybe page has been loaded but not recognized it
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onTimerFinished(view, url);
            }
        }, 3000);

        if(pageListeners != null && pageListeners.size() != 0){
            for(WeakReference<PageStateListener> listenerWeak : pageListeners){
                PageStateListener listener = listenerWeak.get();
                if(listener != null){
                    // The WebView's tag must be a String or null, otherwise this cast throws
                    // ClassCastException; the other dispatch loops cast it the same way.
                    listener.onPageStarted(url, (String) view.getTag());
                }
            }
        }
    }

    private void onTimerFinished(WebView view, String url){
        Log.v(TAG, view.getTag() + ", onTimerFinished: " + url);
        if(pageListeners != null && pageListeners.size() != 0){
            for(WeakReference<PageStateListener> listenerWeak : pageListeners){
                PageStateListener listener = listenerWeak.get();
                if(listener != null){
                    listener.onTimerFinished(url, (String) view.getTag());
                }
            }
        }
    }

    @Override
    public void onPageFinished(final WebView view, final String url){

        Log.v(TAG, view.getTag() + ", onPageFinished: " + url);
        super.onPageFinished(view, url);

        if(pageListeners != null && pageListeners.size() != 0){
            for(WeakReference<PageStateListener> listenerWeak : pageListeners){
                PageStateListener listener = listenerWeak.get();
                if(listener != null){
                    listener.onPageFinished(url, (String) view.getTag());
                }
            }
        }
    }

    private void onFbShare(String url){
        Log.v(TAG, "onFbShare: " + url);
        if(pageListeners != null && pageListeners.size() != 0){
            for(WeakReference<PageStateListener> listenerWeak : pageListeners){
                PageStateListener listener = listenerWeak.get();
                if(listener != null){
                    listener.onFbShare(url);
                }
            }
        }
    }

    /**
     * Returning false lets the WebView load the URL itself. Redirects (checked only on API 24 and
     * up, where isRedirect exists) and requests without a user gesture are loaded and also have
     * their domain added to baseDomains, so later tapped links to those hosts stay in the WebView.
     * Gesture-initiated requests go to the base implementation, which routes them to the String
     * overload below.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        if(request != null) {
            String url = request.getUrl() + "";
            Log.v(TAG, "shouldOverrideUrlLoading (N), url: " + url
                    + ", method: " + request.getMethod()
                    + ", isForMainFrame: " + request.isForMainFrame()
                    + ", hasGesture: " + request.hasGesture()
            );

            // change url type
            // e.g. http to https
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect()) {
                Log.v(TAG, "shouldOverrideUrlLoading (N), isRedirect:  " + url);
                addBaseDomainOfUrl(url);
                return false;
            }

            // different domain in body, e.g. ad+navi+content
            if (!request.hasGesture()) {
                Log.v(TAG, "shouldOverrideUrlLoading (N), not gesture:  " + url);
                addBaseDomainOfUrl(url);
                return false;
            }
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.v(TAG, "shouldOverrideUrlLoading:  " + url);

        // The order of checks matters: blank comes before share, and share before the allowed
        // list. The .pdf check comes after isAllowed, so an allowed PDF URL still loads inside the
        // WebView.
        UrlMatcher matcher = new UrlMatcher();

        // ignore null = "blank"
        if(matcher.isBlank(url)){
            return false;
        }

        // fb share
        if(matcher.isFacebookShare(url) && ShareDialog.canShow(ShareLinkContent.class)){
            Log.v(TAG, "shouldOverrideUrlLoading. onFbShare");
            onFbShare(url);
            // Returning true stops the WebView from loading the URL; only the listeners act on it.
            return true;
        }
        // navi, content
        else if(matcher.isAllowed(url)){
            showSwiperIfPossiple(view);
            return false;
        }
        else if(url.endsWith(".pdf")) {
            try {
                Log.v(TAG, "shouldOverrideUrlLoading, pdf, intent open");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Hands the PDF to whatever app handles ACTION_VIEW for it. If starting the
                // activity fails, a short toast is shown instead, and true is returned either way.
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.unsupported_action), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        // ad domains etc.
        else if(isUrlDomainInBaseDomains(url)) {
            // Domains collected earlier (constructor URL, redirects, non-gesture loads) load in
            // the WebView with the refresh spinner turned on.
            showSwiperIfPossiple(view);
            return false;
        }
        // other => intent
        else {
            try {
                Log.v(TAG, "shouldOverrideUrlLoading, intent open");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.unsupported_action), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }

    /**
     * Turns on the swipe-refresh spinner as a loading indicator only when the WebView lives in
     * MainActivity and that activity's last fragment is a FrgWebBase; otherwise it does nothing.
     */
    private void showSwiperIfPossiple(WebView webView){
        if(webView != null
                && webView.getContext() instanceof MainActivity
                && ((MainActivity) webView.getContext()).getLastFragment() instanceof FrgWebBase){
            ((FrgWebBase) ((MainActivity) webView.getContext()).getLastFragment()).setSwipeRefreshing(true);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(TAG, "onReceivedError: "
                + "request url: " + request.getUrl()
                + ", code: " + error.getErrorCode()
                + ", desc: " + error.getDescription()
                + ", " + view.getTag()
        );
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "onReceivedError: "
                + "failingUrl: " + failingUrl
                + ", code: " + errorCode
                + ", desc: " + description
                + ", " + view.getTag()
        );
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.e(TAG, "onReceivedHttpError: "
                + "request url: " + request.getUrl()
                + ", status code: " + errorResponse.getStatusCode()
                + ", reason: " + errorResponse.getReasonPhrase()
                + ", " + view.getTag()
        );
    }

    // domain
    private boolean isUrlDomainInBaseDomains(String url){
        if(baseDomains == null || url == null){
            return false;
        }
        else{
            String domain = getBaseDomainOfUrl(url);
            return domain != null && baseDomains.contains(domain);
        }
    }

    private void addBaseDomainOfUrl(String url){
        if(url == null){
            return;
        }
        if(baseDomains == null){
            baseDomains = new ArrayList<>();
        }
        String domain = getBaseDomainOfUrl(url);
        // Duplicates are ignored, so each domain appears in the list at most once.
        if(domain != null && !baseDomains.contains(domain)){
            baseDomains.add(domain);
            Log.v(TAG, "addBaseDomainOfUrl: " + url + ", all: " + baseDomains);
        }
    }

    private String getBaseDomainOfUrl(String url){
        if(url == null){
            return null;
        }
        url = url.toLowerCase();
        url = url.replace("http://", "");
        url = url.replace("https://", "");
        // Strips the leading slashes of protocol-relative URLs such as "//cdn.example.com/x".
        url = url.replace("//", "");
        StringTokenizer tokenizer = new StringTokenizer(url, "/");
        String baseDomain = tokenizer.nextToken();
        if(baseDomain.startsWith("www.")){
            baseDomain = baseDomain.replace("www.", "");
        }
        return baseDomain;
    }
}
