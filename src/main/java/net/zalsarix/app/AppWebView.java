/*
 * WebView subclass that logs every loadUrl and loadDataWithBaseURL call together with its tag, and
 * installs its own WebChromeClient lazily on the first such load. That chrome client logs console
 * errors and plain log messages from the page, and logs JavaScript alerts and confirms before
 * leaving them to the default handling.
 */
package net.zalsarix.app;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.zalsarix.app.util.Log;

public class AppWebView extends WebView {

    private static final String TAG = "AppWebView";

    public AppWebView(Context context) {
        super(context);
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

        Log.v(TAG, "loadDataWithBaseURL, mimeType: " + mimeType + ", encoding: " + encoding
                + ", data " + (data == null ? "= null" : "length: " + data.length())
                + ", " + getTag()

        );

        // Runs before the load so that console output from the new page is already captured.
        checkIfInitialized();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        Log.v(TAG, "loadUrl: " + url + ", " + getTag());
        checkIfInitialized();
        super.loadUrl(url);
    }

    private void checkIfInitialized(){
        // The field tracks only the client created here, so a chrome client set from outside
        // before the first load is replaced, while one set after it is kept.
        if(chromeClient == null){
            AppWebChromeClient webChromeClient = new AppWebChromeClient();
            setWebChromeClient(webChromeClient);
            chromeClient = webChromeClient;
        }
    }

    private WebChromeClient chromeClient;
    class AppWebChromeClient extends WebChromeClient {

        private static final String TAG = "AppWebChromeClient";

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // getTag() here is the enclosing AppWebView's tag, since WebChromeClient has no tag of
            // its own.
            if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                Log.e(TAG, "onConsoleMessage: " + consoleMessage.message()
                        + ", sourceId: " + consoleMessage.sourceId()
                        + ", line: " + consoleMessage.lineNumber()
                        + ", " + getTag());
            }
            else if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                Log.v(TAG, "onConsoleMessage: " + consoleMessage.message() + ", " + getTag());
            }
            // Returning true marks every console message as handled, including the levels that
            // were not logged.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            Log.v(TAG, "onJsConfirm: " + message + ", " + getTag());
            // After logging, the default behaviour decides how the dialog is shown and answered.
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.v(TAG, "onJsAlert: " + message + ", " + getTag());
            return super.onJsAlert(view, url, message, result);
        }
    }
}
