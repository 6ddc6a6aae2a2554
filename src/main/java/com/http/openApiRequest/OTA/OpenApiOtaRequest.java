/*
 * Builds OTA requests: updateAndCheck posts version and firmware-type parameters for a device, and
 * downloadFile fetches a file by full URL; both go through the checks and headers in
 * OpenApiNetworkBase.
 */
package com.http.openApiRequest.OTA;

import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.http.HttpParameters;
import com.http.RequestDownloadFileListener;
import com.http.RequestListener;
import com.http.openApiRequest.OTA.bean.OpenApiUpdateAndCheckResult;
import com.http.openApiRequest.OpenApiHttpParameters;
import com.http.openApiRequest.OpenApiNetworkBase;
import com.http.openApiRequest.bean.OpenApiResult;

public class OpenApiOtaRequest extends OpenApiNetworkBase {
    public void updateAndCheck(String did, GizOTAFirmwareType type, String hardVer, String softVer,
                               RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>> requestListener){
        HttpParameters httpParameters = new OpenApiHttpParameters();
        httpParameters.add("hard_version", hardVer);
        httpParameters.add("soft_version", softVer);
        httpParameters.add("https", 1);
        // Module maps to type 1 and MCU to type 2; any other firmware type sends no type key.
        switch (type){
            case GizOTAFirmareModule:
                httpParameters.add("type", 1);
                break;
            case GizOTAFirmareMcu:
                httpParameters.add("type", 2);
                break;
        }
        SDKLog.e("openApiHttpParameters" + httpParameters.toString());
        // The device id is appended as the last path segment; request fails through the listener
        // when the server url or the token is empty.
        request("app/ota/v4.1/update_and_check/" + did, httpParameters, "POST", requestListener);
    }

    public void downloadFile(String url, RequestDownloadFileListener requestListener){
        downloadRequest(url, null, "GET", requestListener);
    }
}
