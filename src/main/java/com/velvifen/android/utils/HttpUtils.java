/*
 * Sends HTTP GET and POST requests (URL-encoded form or multipart) through one lazily built,
 * shared client and hands JSON results to a CallBack. The blocking methods return the response
 * text, or null for any status but 200, and let timeouts and I/O errors propagate. The CallBack
 * wrappers run those methods in an AsyncTask, turn each exception into a code "1" to "4" carried
 * in the same String as the body, and on the main thread map codes to onTimeOut, null or empty
 * text to onFinish(null), and other text to a Map parsed by Jackson. Each wrapper calls onStart
 * first, then one of onNetError, onTimeOut or onFinish.
 */
package com.velvifen.android.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class HttpUtils {
	/**
	 * Created on the first getInstance call; every request in this class goes through this one
	 * client and its connection pool.
	 */
	private static HttpClient httpClient = null;
	/**
	 * Cap on open connections across all requests at once: with 10 in use, an eleventh request
	 * waits in the pool for up to timeout ms before ConnectionPoolTimeoutException.
	 */
	private static final int max_total_connections = 10;
	// 获取连接的最大等待时间
	private static final int timeout = 10000;
	// 连接超时和等待数据超时时间均为10秒钟
	private static final int connection_timeout = 10 * 1000;
	private static final int so_timeout = 10 * 1000;
	/**
	 * Passed to the client as its default content charset; the form entity below names its charset
	 * separately.
	 */
	private static final String http_content_encoding = "utf-8";

	/**
	 * 获取单例DefaultHttpClient；
	 */
	private synchronized static HttpClient getInstance() {

		// Lazy creation under the class lock, so two threads arriving together still get a single
		// client and a single pool.
		if (httpClient == null) {
			HttpParams httpParams = new BasicHttpParams();
			// 设置版本
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

			HttpProtocolParams.setContentCharset(httpParams,
					http_content_encoding);

			// With expect-continue on, POST requests send the headers and ask the server to accept
			// them before the body follows.
			HttpProtocolParams.setUseExpectContinue(httpParams, true);

			ConnManagerParams.setMaxTotalConnections(httpParams,
					max_total_connections);
			ConnManagerParams.setTimeout(httpParams, timeout);

			HttpConnectionParams.setConnectionTimeout(httpParams,
					connection_timeout);
			HttpConnectionParams.setSoTimeout(httpParams, so_timeout);

			SchemeRegistry schReg = new SchemeRegistry();

			// Plain http on port 80 and https, with the platform's certificate and host checks, on 443.
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			// The thread-safe manager lets several AsyncTask threads use the shared client at
			// once, each leasing its own pooled connection.
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					httpParams, schReg);
			httpClient = new DefaultHttpClient(conMgr, httpParams);
		}
		return httpClient;
	}

	/**
	 * Blocking form POST: returns the response body as text, or null on any status but 200, and
	 * leaves exception-to-code mapping to the caller.
	 */
	private static String httpPost(String uri, List<NameValuePair> params)
			throws ConnectionPoolTimeoutException, ConnectTimeoutException,
			SocketTimeoutException, IOException {
		HttpClient httpClient = HttpUtils.getInstance();
		HttpPost httpPost = new HttpPost(uri);
		// With null params the POST is sent with no body.
		if (params != null) {

			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		}
		HttpResponse httpResponse;
		
		httpResponse = httpClient.execute(httpPost);
		// Only exactly 200 counts as success; 201 or 204, for example, return null just like 500.
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			httpPost.abort(); // 终止请求
			return null;
		} else {
			HttpEntity httpEntity = httpResponse.getEntity();
			// The body is read fully into a String before abort, so dropping the connection
			// afterwards does not affect the returned text.
			String json = EntityUtils.toString(httpEntity);
			// 关闭连接
			httpPost.abort();
			return json;
		}
	}
	
	/**
	 * Multipart form of the POST above, with the same status check and abort handling; the entity
	 * is sent as given, or no body when it is null.
	 */
	private static String httpPost(String uri, MultipartEntity params) throws ConnectionPoolTimeoutException,
			ConnectTimeoutException, SocketTimeoutException, IOException{
		HttpClient httpClient = HttpUtils.getInstance();
		HttpPost httpPost = new HttpPost(uri);
		if (params != null) {
			httpPost.setEntity(params);
		}
		HttpResponse httpResponse;
		
		httpResponse = httpClient.execute(httpPost);
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			httpPost.abort(); // 终止请求
			return null;
		} else {
			HttpEntity httpEntity = httpResponse.getEntity();
			String json = EntityUtils.toString(httpEntity);
			// 关闭连接
			httpPost.abort();
			return json;
		}
	}

	/**
	 * Blocking GET with the same contract as the POST methods; it holds the calling thread for up
	 * to the connect and read timeouts, so the CallBack overload runs it on an AsyncTask thread
	 * instead.
	 */
	public static String httpGet(String uri)
			throws ConnectionPoolTimeoutException, ConnectTimeoutException,
			SocketTimeoutException, IOException {
		HttpClient httpClient = HttpUtils.getInstance();
		HttpGet httpGet = new HttpGet(uri);
		HttpResponse httpResponse;
		
		httpResponse = httpClient.execute(httpGet);
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			httpGet.abort(); // 终止请求
			return null;
		} else {
			HttpEntity httpEntity = httpResponse.getEntity();
			String json = EntityUtils.toString(httpEntity);
			// 关闭连接
			httpGet.abort();
			return json;
		}
	}

	/**
	 * onStart and onNetError run on the thread that calls this method; onTimeOut and onFinish run
	 * later from onPostExecute on the main thread. callBack must not be null, because onStart is
	 * called on it before anything else.
	 */
	public static void httpPost(final String uri, final List<NameValuePair> params,
			final CallBack callBack) {
		System.out.println(uri);
		callBack.onStart();
		if (Tools.netWorkAvailable()) {
			callBack.onNetError();
		} else {
			new AsyncTask<Object, Void, String>() {

				@Override
				protected String doInBackground(Object... obj) {
					// A plain IOException becomes "4", a timeout like the others. A non-200
					// response returns null and ends as onFinish(null).
					String code = "";
					try {
						code = httpPost(uri, params);
					} catch (ConnectionPoolTimeoutException e) {
						code = "1";
					} catch (ConnectTimeoutException e) {
						code = "2";
					} catch (SocketTimeoutException e) {
						code = "3";
					} catch (IOException e) {
						code = "4";
					}
					return code;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					System.out.println("code:" + result);
					// Codes share the string with the response body, so a body of exactly "1", "2",
					// "3" or "4" is also reported as a timeout.
					if ("1".equals(result) || "2".equals(result)
							|| "3".equals(result) || "4".equals(result))
						callBack.onTimeOut();
					else {
						try {
							// A new mapper per response; reading into Map.class turns a JSON
							// object into nested Maps, Lists, Strings and numbers.
							ObjectMapper mapper = new ObjectMapper();
							// A null body (non-200 status) and an empty body both end as
							// onFinish(null) without any parsing.
							if(TextUtils.isEmpty(result)){
								callBack.onFinish(null);
							}else{
								// The top-level JSON must be an object. A parse or mapping failure
								// is logged and ends as onFinish(null).
								callBack.onFinish(mapper.readValue(result,Map.class));
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
							callBack.onFinish(null);
						} catch (JsonMappingException e) {
							e.printStackTrace();
							callBack.onFinish(null);
						} catch (IOException e) {
							e.printStackTrace();
							callBack.onFinish(null);
						}
						
					}
				}
			}.execute();
		}
	}

	/**
	 * GET counterpart of the form POST wrapper, with the same callback order and the same code and
	 * JSON handling.
	 */
	public static void httpGet(final String uri,final CallBack callBack) {
		System.out.println(uri);
		callBack.onStart();
		if (Tools.netWorkAvailable()) {
			callBack.onNetError();
		} else {
			new AsyncTask<Object, Void, String>() {
				@Override
				protected String doInBackground(Object... params) {
					// Starts at "1", so a ConnectionPoolTimeoutException, whose catch is empty,
					// still reports code "1"; a completed call overwrites it with the body or
					// null.
					String code = "1";
					try {
						code = httpGet(uri);
					} catch (ConnectionPoolTimeoutException e) {
					} catch (ConnectTimeoutException e) {
						code = "2";
					} catch (SocketTimeoutException e) {
						code = "3";
					} catch (IOException e) {
						code = "4";
					}
					return code;
				}

				// Codes "1" to "4" give onTimeOut, null or empty text gives onFinish(null), and
				// any other text is parsed as a JSON object, with parse failures ending in
				// onFinish(null).
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					System.out.println(result);
					if ("1".equals(result) || "2".equals(result)
							|| "3".equals(result) || "4".equals(result))
						callBack.onTimeOut();
					else {
						try {
							ObjectMapper mapper = new ObjectMapper();
							if(TextUtils.isEmpty(result)){
								callBack.onFinish(null);
							}else{
								callBack.onFinish(mapper.readValue(result,Map.class));
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
							callBack.onFinish(null);
						} catch (JsonMappingException e) {
							e.printStackTrace();
							callBack.onFinish(null);
						} catch (IOException e) {
							e.printStackTrace();
							callBack.onFinish(null);
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Uploads a multipart entity through the blocking multipart POST and reports through the same
	 * CallBack sequence as the other wrappers.
	 */
	public static void httpPostFile(final String uri, final MultipartEntity params, final CallBack callBack) {
		System.out.println(uri);
		callBack.onStart();
		if (Tools.netWorkAvailable()) {
			callBack.onNetError();
		} else {
			new AsyncTask<Object, Void, String>() {
				@Override
				protected String doInBackground(Object... obj) {
					// A pool wait timeout leaves this default "1" unchanged, since that catch
					// assigns nothing.
					String code = "1";
					try {
						code = httpPost(uri, params);
					} catch (ConnectionPoolTimeoutException e) {
					} catch (ConnectTimeoutException e) {
						code = "2";
					} catch (SocketTimeoutException e) {
						code = "3";
					} catch (IOException e) {
						code = "4";
					}
					return code;
				}
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if ("1".equals(result) || "2".equals(result)
							|| "3".equals(result) || "4".equals(result))
						callBack.onTimeOut();
					else {
						try {
							ObjectMapper mapper = new ObjectMapper();
							if(TextUtils.isEmpty(result)){
								callBack.onFinish(null);
							}else{
								callBack.onFinish(mapper.readValue(result,Map.class));
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
							callBack.onFinish(null);
						} catch (JsonMappingException e) {
							e.printStackTrace();
							callBack.onFinish(null);
						} catch (IOException e) {
							e.printStackTrace();
							callBack.onFinish(null);
						}
						
					}
				}
			}.execute();
		}
	}

	/**
	 * Receives the outcome of one request; after onStart, one of the other three methods follows.
	 */
	public interface CallBack {
		void onStart();

		void onNetError();
		
		void onTimeOut();

		/**
		 * map is null when the response body was empty or not a JSON object, or the status was not 200.
		 */
		void onFinish(Map<String,Object> map);
	}
}
