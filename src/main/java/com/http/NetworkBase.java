/*
 * Base for HTTP clients: each request method first calls setApiSeverAndHeader, which subclasses
 * override to fill API_SERVER, API_PUSH_SERVER and headers, then hands the prefixed url, the
 * shared headers map and the parameters to AsyncHttpController. makeHttpParameters turns a
 * BaseData object into HttpParameters by reflection through setFieldValue. The server strings and
 * headers are instance fields rewritten on each call, so one instance carries them from call to
 * call.
 */
package com.http;

import android.text.TextUtils;

import com.gizjson.annotation.JSONField;
import com.gizwits.gizwifisdk.api.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class NetworkBase {

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_PATCH = "PATCH";
    public static final String TYPE_FILE_IMAGE = "image";
    public static final String TYPE_FILE_VIDEO = "video";

    /**
     * Empty until setApiSeverAndHeader fills it; the base hook does nothing, so a plain
     * NetworkBase prefixes urls with an empty string.
     */
    public String API_SERVER = "";
    public String API_PUSH_SERVER = "";

    public Map<String, String> headers = new HashMap<>();

    public NetworkBase() {
    }

    protected void setApiSeverAndHeader() {

    }

    protected void request(String url, HttpParameters params,
                           String httpMethod, RequestListener listener) {
        setApiSeverAndHeader();
        AsyncHttpController.request(API_SERVER + url, headers, params, httpMethod, listener);
    }

    protected void downloadRequest(String url, HttpParameters params,
                                   String httpMethod, RequestDownloadFileListener listener) {
        setApiSeverAndHeader();
        // The url is used as given, with no server prefix and without the headers map.
        AsyncHttpController.downloadFile(url, listener);
    }

    protected void requestPushApi(String url, HttpParameters params,
                                  String httpMethod, RequestListener listener) {
        setApiSeverAndHeader();
        AsyncHttpController.request(API_PUSH_SERVER + url, headers, params, httpMethod, listener);
    }

    protected void requestWithoutToken(String url, HttpParameters params,
                                       String httpMethod, RequestListener listener) {
        setApiSeverAndHeader();
        AsyncHttpController.request(API_SERVER + url, headers, params, httpMethod, listener);
    }

    protected void postFile(String type, File path, RequestListener listener) {
        AsyncHttpController.uploadFile(type, path, listener);
    }

    protected void request4Str(String url, String path, String httpMethod, RequestListener listener) {
        AsyncHttpController.request4Str(url, path, httpMethod, listener);
    }

    /**
     * makeRequestBody runs before the fields are read, so values it sets are picked up; entries
     * from getOtherValue are added after the fields.
     */
    protected <T extends BaseData> void makeHttpParameters(T object, HttpParameters httpParameters) {
        object.makeRequestBody();
        Field[] fields = Utils.getField(object);
        setFieldValue(fields, object, httpParameters);

        if (object.getOtherValue() != null) {
            for (String key : object.getOtherValue().keySet()) {
                httpParameters.add(key, object.getOtherValue().get(key));
            }
        }
    }

    public void setFieldValue(Field[] fields, Object object, HttpParameters httpParameters) {
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            f.setAccessible(true);
            try {
                Object value = f.get(object);
                if (value instanceof String) {
                    if (TextUtils.isEmpty((String) value)) {
                        continue;
                    }
                }
                // Null values and values whose text is empty are skipped, but a zero or false is
                // kept because its text is "0" or "false".
                if (value == null || TextUtils.isEmpty(value + "")) {
                    continue;
                }
                // The key is the field name unless a JSONField annotation gives another; a field
                // count annotated with name "total" and holding 3 adds ("total", 3).
                String keyName = f.getName();
                JSONField myAnnotation = f.getAnnotation(JSONField.class);
                if (myAnnotation != null) {
                    keyName = myAnnotation.name();
                }
                httpParameters.add(keyName, f.get(object));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
