/*
 * Serializes HTTP parameters to a JSON body. Exactly one source is used, in this order: a list in
 * mValuesList wrapped under "data", then a single mValue, then the key/value pairs one key at a
 * time.
 */
package com.http.openApiRequest;

import com.gizjson.GizSONObject;
import com.gizwits.gizwifisdk.api.Utils;
import com.http.HttpParameters;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenApiHttpParameters extends HttpParameters {
    @Override
    public JSONObject toJSONObject() {
        JSONObject mData = new JSONObject();
        try {
            if (mValuesList != null && mValuesList.size() > 0) {
                JSONArray jay = new JSONArray(GizSONObject.toJSONString(mValuesList));
                setListEnumValue(jay, mValuesList);
                mData.put("data", jay);
                // Clearing the list means a second call falls through to mValue or the key/value
                // pairs.
                mValuesList.clear();
            } else if (mValue != null) {
                // A custom parameter object becomes the whole body, not a "data" entry; its enum
                // fields are rewritten by setEnumValue after GizSONObject serializes it.
                if (Utils.isCoustomParam(mValue.getClass())) {
                    mData = new JSONObject(GizSONObject.toJSONString(mValue));
                    setEnumValue(mData, mValue);
                }else{
                    mData.put("data", mValue);
                }
            } else {
                for (int i = 0; i < mKeys.size(); i++) {
                    String key = getKey(i);
                    Object value = getValue(key);
                    if (value != null) {
                        if (value instanceof List) {
                            JSONArray jay = new JSONArray(GizSONObject.toJSONString(value));
                            setListEnumValue(jay, value);
                            mData.put(key, jay);
                        } else if (value.getClass().isEnum()) {
                            mData.put(key, getEmunValue(value));
                        } else if (value.getClass() == ConcurrentHashMap.class) {
                            JSONObject jsonObject = new JSONObject(GizSONObject.toJSONString(value));
                            mData.put(key, jsonObject);
                        }else if(Utils.isCoustomParam(value.getClass())){
                            JSONObject jsonObject = new JSONObject(GizSONObject.toJSONString(value));
                            setEnumValue(jsonObject, value);
                            mData.put(key, jsonObject);
                        }else {
                            mData.put(key, value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mData;
    }
}
