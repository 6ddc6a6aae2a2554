/*
 * Runs HTTP calls off the calling thread and reports each outcome to a listener. request goes
 * through an AsyncTask: doInBackground calls HttpController.requestUrl, and onPostExecute, on the
 * UI thread, checks the status, reads the body and parses it into the result type declared by the
 * listener's generic interface. From that result it chooses onComplete, onError or onException.
 * request4Str, uploadFile and downloadFile each start a plain Thread, so their listener callbacks
 * run on that worker thread.
 */
package com.http;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.gizjson.GizSONObject;
import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class AsyncHttpController {

    public static void request(final String url, final Map<String, String> header, final HttpParameters params,
                               final String httpMethod, final RequestListener listener) {
        AsyncTask<HttpResponse, Void, HttpResponse> asyncTask = new AsyncTask<HttpResponse, Void, HttpResponse>() {

            @Override
            protected HttpResponse doInBackground(HttpResponse... responses) {//异步请求
                // A failed request is only printed here and returns null; onPostExecute then hits
                // the null response inside its try and reports "response error!".
                HttpResponse reponse = null;
                try {
                    reponse = HttpController.requestUrl(url, httpMethod, params, header);
                } catch (HttpException e) {
                    e.printStackTrace();
                }
                return reponse;
            }

            @Override
            protected void onPostExecute(HttpResponse httprespone) {//请求执行完毕后调用
                super.onPostExecute(httprespone);
                String respone;
                try {
                    // Codes 200 through 400 inclusive go on to parsing; 404 or 500, for example,
                    // become an HttpException carrying the reason phrase and code.
                    if (httprespone.getStatusLine().getStatusCode()<200||httprespone.getStatusLine().getStatusCode()>400) {
                        listener.onException(new HttpException(httprespone.getStatusLine().getReasonPhrase(),httprespone.getStatusLine().getStatusCode()));
                        return;
                    }
                    respone = EntityUtils.toString(httprespone.getEntity(), "UTF-8");
                } catch (Exception e) {
                    listener.onException(new HttpException("response error!"));
                    return;
                }
                if (TextUtils.isEmpty(respone)) {
                    // An empty body is replaced by "{}" so the parser is given a JSON object
                    // rather than an empty string.
                    respone = "{}";
                }
                SDKLog.d("response:" + respone);
                // The result type is the first type argument of the first interface the listener's
                // class declares: an anonymous RequestListener<X> yields X. A listener whose first
                // interface is not parameterized makes this cast fail outside the try.
                Type[] types = listener.getClass().getGenericInterfaces();
                ParameterizedType parameterized = ((ParameterizedType) types[0]);
                Type resultType = parameterized.getActualTypeArguments()[0];
                BaseResult baseResult = (BaseResult) GizSONObject.parseObject(respone, resultType);
                if (baseResult == null) {
                    listener.onException(new HttpException("response error!"));
                } else {
                    baseResult.setResponse(respone, resultType);
                    // Only a result reporting success gets its enum-typed fields set from the raw
                    // JSON and its body built before onComplete; otherwise the parsed result goes
                    // to onError.
                    if (baseResult.isSuccess()) {
                        Utils.setObjectEnumValue(respone, baseResult,
                                baseResult.dataName());
                        baseResult.makeResultBody(respone);
                        listener.onComplete(baseResult);
                    } else {
                        listener.onError(baseResult);
                    }
                }
            }
        };
        // An AsyncTask instance can run only once, which is why a new one is built on every call.
        asyncTask.execute();
    } // request()

    public static void request4Str(final String url, final String params,
                                   final String httpMethod, final RequestListener listener) {
        new Thread() {
            public void run() {//请求
                try {
                    HttpController.requestString(url, params, httpMethod);

                } catch (HttpException e) {
                    e.printStackTrace();
                    listener.onException(e);
                }
            }// run()
        }.start();
    }// request4Str()

    public static void uploadFile(final String url, final File file, final RequestListener listener) {
        new Thread() {
            public void run() {
                try {
                    HttpController.uploadFile(url, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onException(new HttpException(e));
                }
            }
        }.start();
    }// uploadFile()

    public static void downloadFile(final String url, final RequestDownloadFileListener listener) {
        new Thread() {
            public void run() {
                try {
                    byte[] respone = HttpController.download(url);
                    // download returns null instead of throwing when the transfer fails, so
                    // onComplete can receive null.
                    listener.onComplete(respone);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onException(new HttpException(e));
                }
            }
        }.start();
    }// downloadFile()
}
