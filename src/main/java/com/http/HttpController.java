/*
 * Builds and executes blocking Apache HttpClient requests. requestUrl turns an HttpParameters and
 * a header map into a GET query string, or a JSON body for POST, DELETE or PUT, and returns the
 * raw response. requestString posts a raw string and checks a status field in the JSON reply.
 * uploadFile sends a multipart file, and download reads a whole body into a byte array with
 * byteMerger. Only requestUrl and requestString take their client from getNewHttpClient and its
 * timeout settings; uploadFile and download use a default client.
 */
package com.http;

import android.content.Context;
import android.util.Log;

import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request builds a new client of its own, so requests on several threads do not share one.
 */
public class HttpController {
	private static final String tag = "HttpController";

	public static HttpResponse requestUrl(String url, String method,
			HttpParameters httpParameters, Map<String, String> header)
			throws HttpException {

		// A null argument becomes an empty set, so GET requests url followed by a bare "?" and the
		// body methods send the empty set's JSON.
		if (httpParameters == null) {
			httpParameters = new HttpParameters();
		}

		HttpClient httpClient = getNewHttpClient();
		try {
			HttpUriRequest request = null;
			// The method is compared by value with "GET", "POST", "DELETE" and "PUT". Any other
			// string leaves request null.
			if ("GET".equals(method)) {
				// For pairs a=1 and q="x y", the URL becomes url?a=1&q=x+y.
				HttpGet httpGet = new HttpGet(url + "?"
						+ httpParameters.toUrl());
				request = httpGet;
				SDKLog.d(url + httpParameters.toUrl());
			} else if ("POST".equals(method)) {
				HttpPost httpPost = new HttpPost(url);
				JSONObject object = httpParameters.toJSONObject();
				// The body is whatever toJSONObject returns for these parameters, sent as UTF-8
				// text.
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				httpPost.setEntity(se);
				request = httpPost;
				SDKLog.d(url + object.toString());
			} else if ("DELETE".equals(method)) {
				GizHttpDelete httpDelete = new GizHttpDelete(url);
				JSONObject object = httpParameters.toJSONObject();
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				httpDelete.setEntity(se);
				request = httpDelete;
				SDKLog.d(url + object.toString());
			} else if ("PUT".equals(method)) {
				HttpPut httpPut = new HttpPut(url);
				JSONObject object = httpParameters.toJSONObject();
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				httpPut.setEntity(se);
				request = httpPut;
				SDKLog.d(url + object.toString());
			}

			// A null header map, or a null request from an unknown method, throws here or in
			// execute and comes out as HttpException from the catch below.
			for (String key : header.keySet()) {
				request.setHeader(key, header.get(key));
				SDKLog.d("header:"+key);
			}

			// https on port 443 is registered with the standard SSL socket factory on the freshly
			// built client before the request runs.
			httpClient
					.getConnectionManager()
					.getSchemeRegistry()
					.register(
							new Scheme("https",
									SSLSocketFactory.getSocketFactory(), 443));
			return httpClient.execute(request);
		} catch (Exception e) {
			throw new HttpException(e);
		}
	}

	// / 请求
	// /<param name="url">请求的url</param>
	// /<param name="params">请求的param</param>
	// /<param name="httpMethod">请求的方法</param>
	// /<returns></returns>
	public static String requestString(String url, String params,
			String httpMethod) throws HttpException {

		HttpClient httpClient = getNewHttpClient();

		try {
			HttpUriRequest request = null;
			// Only POST builds a request here. Any other method fails with HttpException.
			if (!"GET".equals(httpMethod)) {// 请求方法
				if ("POST".equals(httpMethod)) {
					HttpPost postMethod = new HttpPost(url);
					postMethod.setEntity(new StringEntity(params, "UTF-8"));
					request = postMethod;
				}
			}
			if (request == null) {
				throw new HttpException("unsupported method: " + httpMethod);
			}

			HttpResponse response = httpClient.execute(request);
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			System.out.println(result + "result");
			// A reply whose JSON status is not 1 becomes an HttpException with the URL-encoded
			// message and that status; {"status":1} passes and the raw text is returned. A reply
			// that is not JSON, or that lacks status, is only logged and still returned.
			try {
				JSONObject jo = new JSONObject(result);
				if (jo.getInt("status") != 1) {
					throw new HttpException(CharsetHandle.toUrlEncode(
							jo.getString("message"), "UTF-8"), jo
							.getInt("status"));
				}
			} catch (JSONException ex) {
				Log.e(tag, ex.toString());
			}
			return result;
		} catch (IOException e) {
			throw new HttpException(e); // 抛出异常
		}
	}

	// / <summary>
	// / Get a new HTTP client
	// / </summary>
	// /<returns></returns>
	static HttpClient getNewHttpClient() {

		// Connect and read timeouts are both 20000 ms, that is 20 s, with an 8192-byte socket
		// buffer and redirects followed.
		HttpParams httpParams = new BasicHttpParams();

		// /Set timeout and chunk length
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		// Set options for redirecting
		HttpClientParams.setRedirecting(httpParams, true);

		// Set user agent
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
		HttpProtocolParams.setUserAgent(httpParams, userAgent);

		return new DefaultHttpClient(httpParams);
	}

	/** 上传文件 */
	public static String uploadFile(String url, File file) throws HttpException,
			Exception {
		// Null arguments are only logged; the method carries on with them.
		if (url == null || file == null) {
			Log.e(tag, "upoadfile not found");
		}
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);// 创建httpPost连接对象及url
		HttpResponse response = null;
		String rspvalue = null;
		try {
			MultipartEntity reqEntity = new MultipartEntity();
			FileBody filebody = new FileBody(file);
			// The file travels as the multipart part named "file1".
			reqEntity.addPart("file1", filebody);
			httpPost.setEntity(reqEntity);
			response = client.execute(httpPost);
		} catch (Exception _ex) {
			// A network error or a missing file is reported as it is, not as an empty response.
			throw new HttpException(_ex);
		}
		// Status 200 returns the body text; any other status returns the status line itself, for
		// example "HTTP/1.1 500 Internal Server Error", so callers receive a string in both cases.
		if (response != null
				&& response.getStatusLine().getStatusCode() == 200) {
			Log.d("r-base.net", MessageFormat.format(
					"upload xml success! url = [{0}],file size = [{1}]",
					url, file.length()));
			rspvalue = EntityUtils.toString(response.getEntity());
		} else {

			rspvalue = response.getStatusLine().toString();

		}

		return rspvalue;// response
	}

	public static InputStream getInputStreamFromFile(String Path,
			Context mContext) throws Exception {
		// Reads the whole file into memory in 1024-byte chunks, logs it as text and hands back an
		// in-memory stream, so the file is closed before the caller reads.
		Log.i("home", Path);
		File file = new File(Path);
		FileInputStream inStream = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		Log.i("home", new String(data));
		InputStream is = new ByteArrayInputStream(data);
		outStream.close();
		inStream.close();
		return is;
	}

	/*
	 * 下载数据
	 */
	public static byte[] download(String url) {

		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = client.execute(httpget);
			HttpEntity entity = response.getEntity();

			InputStream is = entity.getContent();
			final int unitLength = 1024;
			int ch = -1;
			byte[] buff = new byte[unitLength];
			byte[] ts = new byte[0];
			// A short read copies only its ch bytes before merging; a 2500-byte body read as 1024,
			// 1024 and 452 bytes ends with ts of length 2500.
			while ((ch = is.read(buff)) != -1) {

				if (ch < unitLength) {
					byte[] newbuf = new byte[ch];
					System.arraycopy(buff, 0, newbuf, 0, ch);
					ts = byteMerger(ts, newbuf);
				} else
					ts = byteMerger(ts, buff);
			}
			is.close();
			return ts;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the connection, and with it the stream, on success and failure alike.
			client.getConnectionManager().shutdown();
		}
		// Reached only after an exception, so callers see null rather than an error.
		return null;
	}

	public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
		// Concatenates bt1 then bt2 into a new array: [1,2] and [3] give [1,2,3]; a null argument
		// throws.
		byte[] bt3 = new byte[bt1.length + bt2.length];
		System.arraycopy(bt1, 0, bt3, 0, bt1.length);
		System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
		return bt3;
	}

}
