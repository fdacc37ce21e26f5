/*
 * Sends HTTP requests with OkHttp and hands each result back on the main thread through a
 * BackendCallback. call builds either a multipart body (when files are given) or a url-encoded
 * form body from a Multimap of params, creates a Call on a lazily built client, and starts a
 * BackendTask on the thread pool. The task runs the call, reads the body as text and passes it
 * through parseResponse, which subclasses override to validate and convert replies.
 * multipartFileName and multipartMediaType are the other two hooks subclasses use to shape
 * uploaded file parts.
 */
package net.zalsarix.app;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Backend {

    private static final String TAG = "Backend";

    public Context ctx;

    /**
     * Values are seconds and each applies on its own: one limit for connecting, one for sending
     * the body and one for reading the reply.
     */
    private final int CONNECT_TIMEOUT = 20; // Timeout für Verbindungsaufbau
    private final int READ_TIMEOUT = 20; // Timeout beim Lesen der Antwort
    private final int WRITE_TIMEOUT = 20; // Timeout beim Senden

    /**
     * Built on first use by getClient and reused for every call of this instance, so its requests
     * share one connection pool and interceptor; each Backend instance builds its own client.
     */
    private OkHttpClient client;

    /**
     * Both methods are called from BackendTask.onPostExecute, so they run on the main thread, and
     * each started call reaches exactly one of them when a callback is set.
     */
    public interface BackendCallback {
        public void onFailure(Call call, Exception exception);
        public void onResponse(Call call, Response response, final Object body);
    }

    public Backend(Context context) {
        ctx = context;
    }

    private OkHttpClient getClient() {
        if (client == null) {
            Log.v(TAG, "getClient, create client singleton");
            client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new LogInterceptor())
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Passes no files, so the request always takes the url-encoded form branch, or no body for GET
     * and HEAD.
     */
    public Call call(String url, String method, Multimap<String, String> params, BackendCallback callback) {
        return call(url, method, params, null, callback);
    }

    /**
     * Returns null without starting anything when url is null. params must not be null, because
     * both branches iterate over it. With data present the body is multipart, otherwise it is
     * url-encoded form, except for GET and HEAD, which are sent without a body.
     */
    public Call call(String url, String method, Multimap<String, String> params, HashMap<String, File> data, BackendCallback callback) {

        if (url == null)
            return null;

        // request
        if (method == null)
            method = "GET";

        Log.v(TAG, "method: "+method);

        Request.Builder reqb = new Request.Builder();
        reqb.url(url);

        // Any non-null map, even an empty one, selects multipart; OkHttp's MultipartBody build
        // throws when no part was added, so data and params must not both be empty here.
        if (data != null) {

            // MULTIPART POST:
            MultipartBody.Builder multipartB = new MultipartBody.Builder().setType(MultipartBody.FORM);

            for (String key : data.keySet()) {
                File file = data.get(key);
                // Name and media type come from overridable hooks, so a subclass changes what the
                // server sees for each file without touching this loop.
                String filename = multipartFileName(file);
                String mediaType = multipartMediaType(file);
                Log.v(TAG, "call, data, key: "+key+", file: "+filename+", type: "+mediaType+", exist: "+file.exists()+(file.exists()?", size: "+Utils.readableFileSize(file.length()):""));
                // The file body is read when the request is written on the background task, so the
                // file must still exist until the call finishes.
                multipartB.addFormDataPart(key, filename, RequestBody.create(MediaType.parse(mediaType), file));
            }

            // add also post params...
            for (String key : params.keySet()) {
                // A Multimap may hold several values per key and each becomes its own part, e.g.
                // tag=>a and tag=>b give two "tag" parts.
                Collection<String> values = params.get(key);
                for (String value : values) {
                    Log.v(TAG, "call, param, addFormDataPart: "+key+" => "+value);
                    multipartB.addFormDataPart(key, value);
                }
            }

            // set method and body (multipart)...
            reqb.method(method, multipartB.build());

        } else {

            // POST:
            FormBody.Builder postB = new FormBody.Builder();

            for (String key : params.keySet()) {
                Collection<String> values = params.get(key);
                for (String value : values) {
                    Log.v(TAG, "call, param, add: "+key+" => "+value);
                    postB.add(key, value);
                }
            }

            // set method and body (form); GET and HEAD take no body...
            reqb.method(method, method.equals("GET") || method.equals("HEAD") ? null : postB.build());
        }

        // call
        Call call = getClient().newCall(reqb.build());

        // start backend task
        new BackendTask(call, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Returned before the request completes, so the caller can cancel it; the task was started
        // on the thread pool executor, so several calls run in parallel rather than queued one
        // after another.
        return call;
    }

    /**
     * Registered as a network interceptor, so it runs for each request actually sent over the
     * wire, including redirects, and chain.connection() is available for the log line.
     */
    class LogInterceptor implements Interceptor {

        private final String TAG = "Backend:LogInterceptor";

        @Override
        public Response intercept(Chain chain) throws IOException {

            // add user-agent:
            String useragent = System.getProperty("http.agent").concat(ctx.getResources().getString(R.string.userAgent));

            Log.v(TAG, useragent);

            // header() replaces any User-Agent already set; the value is the platform's http.agent
            // property with the app's userAgent string appended directly, with no separator added
            // here.
            Request request = chain.request().newBuilder()
                    .header("User-Agent",  useragent)
                    .build();

            // The elapsed nanoseconds are divided by 1e6 for the log, e.g. 12,345,678 ns prints as
            // "12.3 ms".
            long t1 = System.nanoTime();
            Log.v(TAG, String.format("SENDING: request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            String resFormat = String.format("RECEIVED: response for %s%nCODE: %s, protocol: %s, in: %.1f ms%n%s",
                    response.request().url(), response.code(), response.protocol(), (t2 - t1) / 1e6d, response.headers());

            // isSuccessful covers codes 200 to 299; any other code, e.g. 404, is only logged at
            // error level here and the response is passed on unchanged, BackendTask then turns it
            // into a failure.
            if (response.isSuccessful())
                Log.v(TAG, resFormat);
            else
                Log.e(TAG, resFormat);

            return response;
        }
    }

    /**
     * doInBackground runs the blocking call off the main thread and leaves either body or
     * exception set; onPostExecute then runs on the main thread and routes that result to the
     * callback.
     */
    class BackendTask extends AsyncTask<Void, Void, Void> {

        private final String TAG = "BackendTask";
        private Call call;
        private Response response;
        private Object body;
        /**
         * Set by every failing step; onPostExecute picks onFailure exactly when this is non-null,
         * so each failure path in doInBackground sets it before returning.
         */
        private Exception exception;
        private BackendCallback callback;

        public BackendTask(Call call, BackendCallback callback) {
            this.call = call;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Log.v(TAG, "doInBackground: " + getCallRequestString());

            // request befehl:
            if (call == null) {
                exception = new Exception("Call is null");
                return null;
            }

            // execute
            try {
                // Blocks this worker thread until the response headers arrive or one of the
                // client's timeouts fires, which surfaces as an IOException.
                response = call.execute();
            } catch (IOException e) {
                exception = e;
                return null;
            }

            // The response is closed unread, which releases its connection.
            if (!response.isSuccessful()) {
                exception = new IOException("Unexpected code " + response);
                response.close();
                return null;
            }

            // response body
            String responseStr = null;
            try {
                // string() reads the whole body into memory and closes it, so the Response later
                // given to onResponse has a consumed body; callbacks must use the parsed body
                // argument instead.
                responseStr = response.body().string();
            } catch (IOException e) {
                exception = e;
                return null;
            }

            Log.v(TAG, "doInBackground. response body: " + responseStr);

            if (responseStr == null) {
                exception = new Exception("Body string is null");
                return null;
            }

            // parse...
            try {
                // Any exception the subclass hook throws, such as a JSON error, becomes the
                // failure; the raw text has already been logged above.
                body = parseResponse(responseStr);
            } catch (Exception e) {
                exception = e;
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (exception == null) {

                // normal, callback with response:
                Log.v(TAG, "onPostExecute: backend response is OK, for: " + getCallRequestString());

                if (callback != null)
                    callback.onResponse(call, response, body);

            } else {

                // Fehler:
                Log.e(TAG, "onPostExecute: FAILURE" + (exception != null ? ", " + exception.getClass().getSimpleName() + ": " +  exception.getMessage() : "") + ", for: " + getCallRequestString());
                exception.printStackTrace();

                if (callback != null)
                    callback.onFailure(call, exception);
            }

            if (callback == null)
                Log.w(TAG, "onPostExecute: callback is null, do nothing, for: " + getCallRequestString());
        }

        /**
         * Used only to label log messages; yields null instead of throwing when there is no call
         * or request.
         */
        private String getCallRequestString() {
            if (call ==  null)
                return null;
            if (call.request() == null)
                return null;
            return call.request().toString();
        }
    }

    /**
     * Default part name is the file's own name; BackendPhoto replaces it with a numbered name.
     */
    protected String multipartFileName(File file) {
        return file.getName();
    }

    protected String multipartMediaType(File file) {
        return "application/octet-stream";
    }

    /**
     * Returns the text unchanged, so with this class the body argument of onResponse is a String;
     * subclasses return their own type or throw to report failure.
     */
    protected Object parseResponse(String data) throws Exception {
        return data;
    }
}
