/*
 * Adds Open API specifics to NetworkBase: server URLs and application headers come from Utils on
 * every call, and each request is refused through listener.onError before any network work when
 * the server url is empty, or, for request and requestPushApi, when the user token is empty.
 */
package com.http.openApiRequest;

import android.text.TextUtils;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.http.HttpParameters;
import com.http.NetworkBase;
import com.http.RequestListener;
import com.http.openApiRequest.bean.OpenApiResult;

public class OpenApiNetworkBase extends NetworkBase{

    @Override
    protected void setApiSeverAndHeader() {
        // Recomputed on every request, so a change in Utils takes effect on the next call.
        API_SERVER = "https://" + Utils.getUrl() + "/";
        API_PUSH_SERVER = "https://" + Utils.getPushUrl() + "/";
        headers.put("Content-Type", "application/json");
        headers.put("X-Gizwits-Application-Id", Utils.getAppId());
    }

    @Override
    protected void requestWithoutToken(String url, HttpParameters params, String httpMethod, RequestListener listener) {
        if (TextUtils.isEmpty(Utils.getUrl())){
            listener.onError(new OpenApiResult(GizWifiErrorCode.GIZ_SDK_CLIENT_NOT_AUTHEN,""));
            return;
        }
        super.requestWithoutToken(url, params, httpMethod, listener);
    }

    @Override
    protected void request(String url, HttpParameters params, String httpMethod, RequestListener listener){
        // An empty server url gives GIZ_SDK_CLIENT_NOT_AUTHEN and an empty token
        // GIZ_OPENAPI_TOKEN_INVALID; the url check runs first, so with both empty the first code
        // is reported.
        if (TextUtils.isEmpty(Utils.getUrl())){
            listener.onError(new OpenApiResult(GizWifiErrorCode.GIZ_SDK_CLIENT_NOT_AUTHEN,""));
            return;
        }
        String token = Utils.getToken();
        if (TextUtils.isEmpty(token)){
            listener.onError(new OpenApiResult(GizWifiErrorCode.GIZ_OPENAPI_TOKEN_INVALID,""));
            return;
        }
        // The token goes into the shared headers map before super.request, whose
        // setApiSeverAndHeader call only puts other keys.
        headers.put("X-Gizwits-User-token", token);
        super.request(url, params, httpMethod,listener);
    }

    @Override
    protected void requestPushApi(String url, HttpParameters params, String httpMethod, RequestListener listener) {
        if (TextUtils.isEmpty(Utils.getUrl())){
            listener.onError(new OpenApiResult(GizWifiErrorCode.GIZ_SDK_CLIENT_NOT_AUTHEN,""));
            return;
        }
        String token = Utils.getToken();
        if (TextUtils.isEmpty(token)){
            listener.onError(new OpenApiResult(GizWifiErrorCode.GIZ_OPENAPI_TOKEN_INVALID,""));
            return;
        }
        headers.put("X-Gizwits-User-token", token);
        super.requestPushApi(url, params, httpMethod, listener);
    }
}
