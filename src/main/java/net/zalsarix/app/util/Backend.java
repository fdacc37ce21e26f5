/*
 * Sends HTTP requests through one shared OkHttp client and hands the parsed result to a callback
 * on the main thread. call builds a request with an optional multipart form body and the WebView
 * CookieManager's cookies for the request's scheme and host, queues a BackendTask on the AsyncTask
 * thread pool and returns the Call. The task executes the call and expects a JSON envelope with
 * "status" and "body". After a successful parse it stores Set-Cookie headers back into the
 * CookieManager. Each failing step records an exception, and onPostExecute then calls onResponse
 * or onFailure depending on whether one was set.
 */
package net.zalsarix.app.util;

import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class Backend
{
	private static final String TAG = Backend.class.getSimpleName();

	private static final int CONNECT_TIMEOUT 	= 20; // in secs, so 20 secs
	private static final int WRITE_TIMEOUT 		= 20;
	private static final int READ_TIMEOUT 		= 20;

	/**
	 * Built on the first getClient call and reused for every later request, so the interceptor and
	 * timeouts set there apply to all calls.
	 */
	private static OkHttpClient client;

	/***********************************************************************************************
	 * STATIC METHODS
	 **********************************************************************************************/

	public static OkHttpClient getClient()
	{
		if ( client == null )
		{
			Log.v( TAG, "getClient, create client singleton" );
			// A network interceptor sees each request as it goes on the wire, after OkHttp has
			// added its default headers, so the User-Agent it sets replaces the default one.
			client = new OkHttpClient.Builder()
					.addNetworkInterceptor( new LogInterceptor() )
					.connectTimeout( CONNECT_TIMEOUT, TimeUnit.SECONDS )
					.writeTimeout( WRITE_TIMEOUT, TimeUnit.SECONDS )
					.readTimeout( READ_TIMEOUT, TimeUnit.SECONDS )
					.build();
		}
		return client;
	}

	/***********************************************************************************************
	 * CALL
	 **********************************************************************************************/

	public static Call call( String requestUrl, BackendCallback callback )
	{
		// Sends a GET with no body and expects the result as a map.
		return call( requestUrl, "GET", null, callback, false );
	}

	public static Call call( String requestUrl, String method, Map< String, Object > postData, BackendCallback callback )
	{
		// bWantBodyAsString defaults to false here, so the callback reports failure unless the
		// body is a JSON object or array.
		return call( requestUrl, method, postData, callback, false );
	}

	/**
	 * Returns null without starting a task when the URL is null; otherwise the returned Call's
	 * request is already queued for execution when this returns.
	 */
	public static Call call( String requestUrl, String method, Map< String, Object > postData, BackendCallback callback, boolean bWantBodyAsString )
	{
		if ( requestUrl == null )
		{
			return null;
		}

		Request.Builder builder = new Request.Builder();

		builder.url( requestUrl );

		// A null method falls back to GET.
		if ( method == null )
		{
			method = "GET";
		}

		RequestBody requestBody = createRequestBody( postData );

		// OkHttp's Request.Builder.method rejects a body for GET, so postData must be null or
		// empty when the method is GET.
		builder.method( method, requestBody );

		addCookies( builder, requestUrl );

		Request request = builder.build();

		Call call = getClient().newCall( request );

		BackendTask backendTask = new BackendTask( call, callback, bWantBodyAsString );
		// THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
		// AsyncTask's serial default executor.
		backendTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

		return call;
	}

	protected static void addCookies( Request.Builder builder, String callUrl )
	{
		String baseUrl = getBaseUrl( callUrl );
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie( baseUrl );
		if ( cookie != null )
		{
			Log.v( TAG, "addCookies: " + cookie );
			builder.header( "Cookie", cookie ).build();
		}
	}

	protected static RequestBody createRequestBody( Map< String, Object > postData )
	{
		MultipartBody.Builder builder = null;

		if ( postData != null )
		{
			builder = new MultipartBody.Builder().setType( MultipartBody.FORM );
			// Collection values become indexed fields such as key[0] and key[1]. Any other value
			// is sent as its text, as the collection items are.
			for ( String postDataKey : postData.keySet() )
			{
				if ( postData.get( postDataKey ) instanceof Collection )
				{
					int i = 0;
					// The index restarts at 0 for each key, so {"ids": [7, 9]} gives the parts
					// ids[0]=7 and ids[1]=9; an empty collection adds no part.
					for ( Object listItemObject : (Collection) postData.get( postDataKey ) )
					{
						String itemKey = postDataKey + "[" + i + "]";
						String itemValue = listItemObject + "";

						builder.addFormDataPart( itemKey, itemValue );

						i++;

						Log.v( TAG, "createRequestBody, postData, added: " + itemKey + " => " + itemValue );
					}
				}
				else
				{
					// Concatenating with an empty string sends a null value as the text null, and
					// any other object as its toString.
					String itemValue = postData.get( postDataKey ) + "";

					builder.addFormDataPart( postDataKey, itemValue );

					Log.v( TAG, "createRequestBody, postData, added: " + postDataKey + " => " + itemValue );
				}
			}
		}

		RequestBody requestBody = null;

		// A null or empty map gives a null body, because MultipartBody refuses to build with no
		// parts.
		if ( builder != null && ! postData.isEmpty() )
		{
			requestBody = builder.build();
		}

		return requestBody;
	}

	/*******************************************************************************************************************
	 * CALL RESPONSE PARSING
	 ******************************************************************************************************************/

	private static Object parseJsonResponse( JSONObject jsonObject ) throws Exception
	{
		if ( jsonObject == null )
		{
			return null;
		}
		// An empty object is rejected before the status check, so the error names the actual
		// problem instead of a missing status.
		if ( jsonObject.toString().equals( "{}" ) )
		{
			throw new Exception( "Empty JSON {}" );
		}
		if ( ! jsonObject.has( "status" ) )
		{
			throw new Exception( "Missing 'status' in response" );
		}
		Object status = jsonObject.get( "status" );
		// Only the exact string "ok" passes, so "OK" or a JSON true both count as a failed status.
		if ( ! "ok".equals( status ) ) // compare by value, status may be any JSON type
		{
			// A non-empty msg array becomes a BackendException that carries the list.
			// onPostExecute then passes that list to onFailure as errorMsg in place of the HTTP
			// reason phrase.
			if ( jsonObject.has( "msg" ) && ( jsonObject.get( "msg" ) instanceof JSONArray ) )
			{
				JSONArray msgArray = jsonObject.getJSONArray( "msg" );
				if ( msgArray.length() > 0 )
				{
					List msgList = HJSON.arrayToList( msgArray );
					if ( msgList != null )
					{
						BackendException bex = new BackendException( "Response in head status: " + status + ", messages: " + msgList );
						bex.setMsgs( msgList );
						throw bex;
					}
				}
			}
			if ( ! jsonObject.has( "body" ) )
			{
				throw new Exception( "Response in head status: " + status + ", no body" );
			}
			else
			{
				throw new Exception( "Response in head status: " + status + ", body: " + jsonObject.get( "body" ) );
			}
		}
		if ( ! jsonObject.has( "body" ) )
		{
			throw new Exception( "Missing 'body' in response" );
		}
		Object body = jsonObject.get( "body" );
		// Object bodies are flattened one level. Nested objects go through HJSON.objectToMap,
		// arrays through HJSON.arrayToList (empty ones as a new ArrayList), and every other value
		// through getString. Numbers and booleans therefore arrive as strings, so {"n": 5} gives
		// "5".
		if ( body instanceof JSONObject )
		{
			Map resultJSON = new HashMap();

			JSONObject bodyJSON = (JSONObject) body;
			for ( Iterator keys = bodyJSON.keys(); keys.hasNext(); )
			{
				String k = (String) keys.next();
				Object value;

				if ( bodyJSON.get( k ) instanceof JSONObject )
				{
					value = HJSON.objectToMap( bodyJSON.getJSONObject( k ) );
				}
				else if ( bodyJSON.get( k ) instanceof JSONArray )
				{
					JSONArray arr = bodyJSON.getJSONArray( k );
					if ( arr.length() == 0 )
					{
						value = new ArrayList();
					}
					else
					{
						value = HJSON.arrayToList( arr );
					}
				}
				else
				{
					value = bodyJSON.getString( k );
				}

				resultJSON.put( k, value );
			}

			return resultJSON;
		}
		else if ( body instanceof JSONArray )
		{
			// Array bodies come back as a List, which BackendTask wraps in a map under the key
			// "list".
			JSONArray resultJSON = (JSONArray) body;
			if ( resultJSON.length() == 0 )
			{
				return new ArrayList();
			}
			else
			{
				return HJSON.arrayToList( resultJSON );
			}
		}
		else if ( body instanceof String )
		{
			// A string body is returned unchanged; only this form satisfies a request made with
			// bWantBodyAsString.
			return body;
		}
		else
		{
			// A number, boolean or JSON null body gives null, which BackendTask reports as a
			// failure.
			return null;
		}
	}

	private static String getBaseUrl( String requestUrl )
	{
		URL url;
		try
		{
			url = new URL( requestUrl );
		}
		catch ( Exception e )
		{
			Log.e( TAG, "getBaseUrl, Exception: " + e.getMessage() );
			url = null;
		}
		if ( url == null ) return null;
		return url.getProtocol() + "://" + url.getAuthority();
	}

	/*******************************************************************************************************************
	 * CALLBACK INTERFACE
	 ******************************************************************************************************************/

	public interface BackendCallback
	{
		// on success
		void onResponse( Call call, Response response, Map< String, Object > bodyAsJsonMap, String bodyAsString );

		// on error
		void onFailure( Call call, int code, Object errorMsg, Exception exception );
	}

	/*******************************************************************************************************************
	 * BACKEND TASK
	 ******************************************************************************************************************/

	public static class BackendTask extends AsyncTask< Void, Void, Void >
	{
		private static final String TAG = Backend.class.getSimpleName() + " > BackendTask";

		protected final Call call;
		private final BackendCallback callback;
		private final boolean bWantBodyAsString;

		/**
		 * doInBackground writes these fields on a worker thread and onPostExecute reads them on
		 * the main thread; AsyncTask orders the two steps, so no extra locking is used.
		 */
		protected Response response;
		protected Map< String, Object > bodyAsMap;
		protected String bodyAsString;
		protected int code;
		/**
		 * Holds the HTTP reason phrase for a non-2xx response; onPostExecute replaces it with the
		 * server's message list when a BackendException carries one.
		 */
		protected Object errorMsg;
		/**
		 * A non-null value means failure. Most steps set it and return at once, but the final form
		 * check sets it after cookies have already been stored.
		 */
		protected Exception exception;

		public BackendTask( Call call, BackendCallback callback, boolean bWantBodyAsString )
		{
			this.call 				= call;
			this.callback 			= callback;
			this.bWantBodyAsString 	= bWantBodyAsString;
		}

		@Override
		protected Void doInBackground( Void... voids )
		{
			Log.v( TAG, "doInBackground: " + getCallRequestString() );

			if ( this.call == null )
			{
				this.exception = new Exception( "Call is null" );
				return null;
			}

			String bodyString;

			try
			{
				// execute blocks this worker thread. A network error or a cancelled call ends here
				// as an IOException, with code still 0.
				this.response = this.call.execute();
			}
			catch ( IOException ex )
			{
				this.exception = ex;
				return null;
			}

			this.code = this.response.code();

			if ( ! this.response.isSuccessful() )
			{
				this.exception = new IOException( "Unexpected code " + this.response );
				this.errorMsg = this.response.message();
				// The response is closed here, so on this path onFailure gets the HTTP status in
				// code but no readable body.
				this.response.close();
				return null;
			}

			try
			{
				ResponseBody body = this.response.body();
				// string() reads the whole body and closes it, so the Response later passed to
				// onResponse has no body left to read.
				bodyString = body != null ? body.string() : null;
			}
			catch ( IOException ex )
			{
				this.exception = ex;
				return null;
			}

			if ( bodyString == null )
			{
				this.exception = new Exception( "Body string is null" );
				return null;
			}

			try
			{
				// The JSONObject constructor throws for text that is not an object, such as a bare
				// array or HTML, and the catch below records that as the failure.
				Object bodyObject = parseJsonResponse( new JSONObject( bodyString ) );

				if ( bodyObject == null )
				{
					this.exception = new Exception( "Response JSON result is null" );
					return null;
				}

				if ( bodyObject instanceof String )
				{
					this.bodyAsString = (String) bodyObject;
				}
				else if ( bodyObject instanceof Map )
				{
					this.bodyAsMap = (Map< String, Object >) bodyObject;
				}
				else if ( bodyObject instanceof List )
				{
					// Wrapping the list under "list" lets array bodies travel through the map
					// parameter of onResponse.
					this.bodyAsMap = new HashMap<>();
					this.bodyAsMap.put( "list", bodyObject );
				}
			}
			catch ( Exception ex )
			{
				this.exception = ex;
				return null;
			}

			// Cookies are stored only once the envelope parsed with status ok. This happens before
			// the form check, so a result in the wrong form still updates cookies.
			parseReceivedCookies();

			// The requested form decides success. With the flag false, a body of [] passes as
			// {"list": []}, while a string body fails.
			if ( bWantBodyAsString )
			{
				if ( bodyAsString == null )
				{
					this.exception = new Exception( "Response body string is null" );
				}
			}
			else
			{
				if ( bodyAsMap == null )
				{
					this.exception = new Exception( "Response body map is null" );
				}
			}

			return null;
		}

		protected void parseReceivedCookies()
		{
			if ( this.response == null )
			{
				return;
			}
			if ( ! this.response.headers( "Set-Cookie" ).isEmpty() )
			{
				String baseUrl = getCallBaseUrl();

				List< HttpCookie > cookieList;
				long maxAge;
				String path, domain, cookieString;
				CookieManager cookieManager = CookieManager.getInstance();
				for ( String singleCookie : this.response.headers( "Set-Cookie" ) )
				{
					// Only the first cookie of each header is used.
					cookieList = HttpCookie.parse( singleCookie );
					HttpCookie httpCookie = cookieList.get( 0 );
					if ( httpCookie != null )
					{
						maxAge = httpCookie.getMaxAge();
						path = httpCookie.getPath();
						domain = httpCookie.getDomain();

						cookieString = httpCookie.getName() + "=" + httpCookie.getValue();

						// getMaxAge is -1 when no lifetime was given, so no expires attribute is
						// written. Otherwise, for example, a max-age of 3600 gives an expiry
						// 3,600,000 ms from now, formatted by HTime.ms2gmt.
						if ( maxAge > -1L )
						{
							cookieString += "; expires=" + HTime.ms2gmt( System.currentTimeMillis() + maxAge * 1000 );
						}
						if ( path != null )
						{
							cookieString += "; path=" + path;
						}
						if ( domain != null )
						{
							cookieString += "; domain=" + domain;
						}

						Log.v( TAG, "parseReceivedCookies, cookie to set in manager: " + cookieString );

						// The cookie is stored under the request's scheme and authority, the same
						// key addCookies uses for its lookup; the cookie's own domain travels
						// inside the string.
						cookieManager.setCookie( baseUrl, cookieString );
					}
				}
				// From API 22 on, flush writes the cookies to storage. Older releases go through
				// CookieSyncManager, whose getInstance throws if no instance was created
				// beforehand, so that failure is only logged here.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 )
				{
					cookieManager.flush();
				}
				else
				{
					try
					{
						CookieSyncManager.getInstance().sync();
					}
					catch ( Exception ex )
					{
						Log.e( TAG, "parseReceivedCookies, exception: " + ex.getMessage() );
					}
				}
			}
		}

		@Override
		protected void onPostExecute( Void ignore )
		{
			// Runs on the main thread. On success the callback gets either the map or the string,
			// with the other left null.
			if ( this.exception == null )
			{
				Log.v( TAG, "onPostExecute: backend response is OK, for: " + getCallRequestString() );
				if ( this.callback != null )
				{
					this.callback.onResponse( this.call, this.response, this.bodyAsMap, this.bodyAsString );
				}
			}
			else
			{
				Log.e( TAG, "onPostExecute, FAILURE, "
						+ "code: " + this.code + ", "
						+ "errorMsg: " + this.errorMsg + ", "
						+ this.exception.getClass().getSimpleName() + ": " + this.exception.getMessage()
						+ ", for: " + getCallRequestString() );
				if ( this.callback != null )
				{
					if ( this.exception instanceof BackendException )
					{
						Object msgs = ( (BackendException) this.exception ).getMsgs();
						if ( msgs != null )
						{
							this.errorMsg = msgs;
						}
					}
					this.callback.onFailure( this.call, this.code, this.errorMsg, this.exception );
				}
			}
			// Without a callback the outcome is only logged.
			if ( this.callback == null )
			{
				Log.w( TAG, "onPostExecute: callback is null, do nothing, for: " + getCallRequestString() );
			}
		}

		protected String getCallRequestString()
		{
			if ( this.call == null )
			{
				return null;
			}
			String s = null;
			if ( this.call.request() != null )
			{
				s = this.call.request().toString();
			}
			return s;
		}

		/**
		 * Applies the same scheme and authority reduction as getBaseUrl, but to the URL of the
		 * request that was actually sent.
		 */
		private String getCallBaseUrl()
		{
			if ( this.call == null )
			{
				return null;
			}
			if ( this.call.request() == null )
			{
				return null;
			}

			URL url;
			try
			{
				url = this.call.request().url().url();
			}
			catch ( Exception e )
			{
				Log.e( TAG, "getCallBaseUrl, Exception: " + e.getMessage() );
				url = null;
			}
			if ( url == null ) return null;
			return url.getProtocol() + "://" + url.getAuthority();
		}
	}

	/*******************************************************************************************************************
	 * LOG INTERCEPTOR
	 ******************************************************************************************************************/

	static class LogInterceptor implements Interceptor
	{
		private static final String TAG = Backend.class.getSimpleName() + " > LogInterceptor";

		/**
		 * Sets User-Agent to the system http.agent with non-ASCII removed. NFD first splits
		 * accented letters into a base letter plus a combining mark, so é becomes e, while
		 * characters with no ASCII base disappear.
		 */
		@Override
		public Response intercept( Chain chain ) throws IOException
		{
			Request request = chain.request();

			// strip non-ASCII characters from the user agent
			String agent = System.getProperty( "http.agent" );
			String decomposed = Normalizer.normalize( agent, Normalizer.Form.NFD );
			String asciiAgent = decomposed.replaceAll( "[^\\p{ASCII}]", "" );

			Request newRequest = request.newBuilder()
					.header( "User-Agent", asciiAgent )
					.build();

			// The timing covers only the exchange below this interceptor and is logged in
			// milliseconds with one decimal place.
			long t1 = System.nanoTime();

			Log.v( TAG, String.format( "SENDING: request %s on %s%n%s", newRequest.url(), chain.connection(), newRequest.headers() ) );

			Response response = chain.proceed( newRequest );

			long t2 = System.nanoTime();

			String message = String.format("RECEIVED: response for %s%nCODE: %s, protocol: %s, in: %.1f ms%n%s",
					response.request().url(), response.code(), response.protocol(), ( t2 - t1 ) / 1e6d, response.headers() );

			// A non-2xx response is logged at error level but returned unchanged, leaving the
			// decision to BackendTask.
			if ( response.isSuccessful() )
			{
				Log.v( TAG, message );
			}
			else
			{
				Log.e( TAG, message );
			}

			return response;
		}
	}

	/**
	 * Carries the server's message list from parseJsonResponse to onPostExecute alongside the
	 * exception text.
	 */
	static class BackendException extends Exception
	{
		private Object msgsList;

		public BackendException( String message )
		{
			super( message );
		}

		public void setMsgs( Object msgsList )
		{
			this.msgsList = msgsList;
		}

		public Object getMsgs()
		{
			return msgsList;
		}
	}
}
