/*
 * Shows one of two fixed web pages in a WebView with a matching title, picked by the "type" extra
 * "agb" or "datenschutz" of the starting intent. The WebView is configured before any page loads,
 * and the back key steps through its history before leaving the activity.
 */
package net.zalsarix.app;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import net.zalsarix.app.util.Log;

public class BrowserActivity extends AppCompatActivity {

    private static final String TAG = "ActBrowser";

    private WebView webContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);

        AppCompatTextView textTitle = findViewById(R.id.title);
        webContent = findViewById(R.id.webContent);

        initWebContent();

        // A missing type, or any value other than the two below, leaves the layout's title and an
        // empty WebView.
        String type = getIntent().getStringExtra("type");

        if (type == null)
            return;

        if (type.equals("agb")) {
            textTitle.setText(R.string.titleAGB);
            webContent.loadUrl(getString(R.string.urlAgb));

        } else if (type.equals("datenschutz")) {
            textTitle.setText(R.string.titleDatenschutz);
            webContent.loadUrl(getString(R.string.urlDatenschutz));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first moves through pages visited inside the WebView; only at its first page does
        // the activity close.
        if (webContent.canGoBack())
            webContent.goBack();
        else
            super.onBackPressed();
    }

    private void initWebContent() {

        AppWebClient webClient = new AppWebClient(getString(R.string.urlBase));

        webContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webContent.setWebViewClient(webClient);
        webContent.setWebChromeClient(new WebChromeClient());
        webContent.setTag("content");
        webContent.getSettings().setUseWideViewPort(false);
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.getSettings().setAllowFileAccess(true);
        webContent.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webContent.getSettings().setDomStorageEnabled(true);
        webContent.getSettings().setDatabaseEnabled(true);

        // setMixedContentMode exists only from API 21 and TEXT_AUTOSIZING only from API 19, so
        // older devices keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        // Appends the same userAgent resource that Backend's interceptor appends for API requests,
        // so both page loads and API traffic carry it.
        String userAgent = webContent.getSettings().getUserAgentString();
        userAgent += getResources().getString(R.string.userAgent);
        webContent.getSettings().setUserAgentString(userAgent);
    }
}
