/*
 * Holds an Open API response: setResponse reads error_code and error_message from the JSON text
 * and either marks success and parses the whole text into data, or maps the number to a
 * GizWifiErrorCode. isSuccess then reports whether code is GIZ_SDK_SUCCESS.
 */
package com.http.openApiRequest.bean;

import android.text.TextUtils;

import com.gizjson.GizSONObject;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.http.BaseData;
import com.http.BaseResult;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenApiResult<T> extends BaseResult {
    private GizWifiErrorCode code;
    private String message;
    private T data;

    public OpenApiResult() {
    }

    public OpenApiResult(GizWifiErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public GizWifiErrorCode getCode() {
        return code;
    }

    public void setCode(GizWifiErrorCode code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public boolean isSuccess() {
        return code == GizWifiErrorCode.GIZ_SDK_SUCCESS;
    }

    @Override
    public void makeResultBody(String response) {
        // Runs the hook only when data's direct superclass is BaseData; data must be set first.
        if (data.getClass().getSuperclass() == BaseData.class) {
            ((BaseData) data).makeResultBody(response);
        }
    }

    @Override
    public void setResponse(String src, Type type) {
        if (!TextUtils.isEmpty(src)) {
            int code = -1;
            String message = "";
            try {
                JSONObject jsonObject = new JSONObject(src);
                code = jsonObject.getInt("error_code");
                message = jsonObject.getString("error_message");
            } catch (JSONException e) {
            }
            // No readable error_code, as in {"did":"x"} or text that is not JSON, leaves code at
            // -1 and counts as success; if error_code is present but error_message is missing, the
            // message stays empty and the error branch runs.
            if (code == -1) {
                this.code = GizWifiErrorCode.GIZ_SDK_SUCCESS;
                // type must be a ParameterizedType; its first argument, such as X in
                // OpenApiResult<X>, is the class data is parsed into.
                Class<T> aClass = (Class<T>) (((ParameterizedType)type).getActualTypeArguments()[0]);
                data = GizSONObject.parseObject(src, aClass);
            } else {
                this.code = GizWifiErrorCode.valueOf(code);
                this.message = message;
            }
        }
    }

    @Override
    public String dataName() {
        return "";
    }
}
