/*
 * Adds lazy loading and an optional extra back step to the base web fragment. When
 * simulateStartUrlHistory is set and the WebView has no real history, the first back press loads a
 * start page and wipes history once it has finished. A page opened directly can then go back to
 * the start page exactly once.
 */
package net.zalsarix.app;

import android.text.TextUtils;

public class FrgWeb extends FrgWebBase {

  private boolean simulateStartUrlHistory = false;
  private boolean clearHistoryOnFinished = false;
  private String startUrlOnBackHistory;

  @Override
  public void onResume() {
    log("onResume");
    super.onResume();

    // Checken ob das aktuelle FrgWeb das last resumed ist
    if (getActivity() instanceof MainActivity)
      if (((MainActivity) getActivity()).getLastFragment() == this)
        resumeWebView();

    // The URL is loaded only once; openUrl clears isLoaded while the fragment is not resumed, so a
    // new URL gets loaded here.
    if (!isLoaded && url != null) {
      setSwipeRefreshing(true);
      webContent.loadUrl(url);
      isLoaded = true;
    }
  }

  public void setSimulateStartUrlHistory(boolean state, String startUrl) {
    simulateStartUrlHistory = state;
    startUrlOnBackHistory = startUrl;
  }

  public boolean canGoBack() {
    log("canGoBack, simulateStartUrlHistory: " + simulateStartUrlHistory);
    if (simulateStartUrlHistory)
      return true;
    else {
      log("canGoBack, webContent.canGoBack: " + webContent.canGoBack());
      return webContent.canGoBack();
    }
  }

  public void goBack() {
    log("goBack. simulateStartUrlHistory: " + simulateStartUrlHistory);
    setSwipeRefreshing(false);
    if (simulateStartUrlHistory && !webContent.canGoBack()) {
      simulateStartUrlHistory = false;
      clearHistoryOnFinished = true;
      setSwipeRefreshing(true);
      // Falls back to the fragment's own url when no start URL was given. clearHistoryOnFinished
      // makes onPageFinished drop the entries before it, and because the flag is now cleared the
      // next back press uses real history.
      webContent.loadUrl(TextUtils.isEmpty(startUrlOnBackHistory) ? url : startUrlOnBackHistory);
    }
    else
      webContent.goBack();
  }

  public void onPageFinished(String urlLast, String title) {
    super.onPageFinished(urlLast, title);
    log("onPageFinished");
    setSwipeRefreshing(false);
    if (clearHistoryOnFinished) {
      clearHistoryOnFinished = false;
      webContent.clearHistory();
    }
  }

}
