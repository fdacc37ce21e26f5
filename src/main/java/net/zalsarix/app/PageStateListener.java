/*
 * Callbacks for page start and finish, a share URL and a finished timer.
 */
package net.zalsarix.app;

interface PageStateListener {
    void onPageStarted(String url, String title);
    void onPageFinished(String url, String title);
    void onFbShare(String url);
    void onTimerFinished(String url, String title);
}
