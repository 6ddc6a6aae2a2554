/*
 * Holds request parameters as two parallel lists, mKeys and mValues, where index i of one pairs
 * with index i of the other; every method here that adds or removes pairs touches both. Keys may
 * repeat, lookups by key find the first match, and toUrl encodes the pairs as a query string. The
 * reflection helpers walk an object's fields and rewrite a JSONObject: empty strings are removed,
 * enums are replaced by their getResult value, and lists and custom types are descended into.
 */
package com.http;

import android.text.TextUtils;

import com.gizwits.gizwifisdk.api.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class HttpParameters {
    public ArrayList<String> mKeys;
    public ArrayList<Object> mValues;
    public HttpParameters httpParameters = null;

    public Object mValue;
    public List<Object> mValuesList;

    public HttpParameters() {
        mKeys = new ArrayList<String>();
        mValues = new ArrayList<Object>();
        mValuesList = new ArrayList<Object>();
    }

    /**
     * Keeps the given set in httpParameters without copying its pairs; the new instance starts
     * with no keys.
     */
    public HttpParameters(HttpParameters parameters) {
        mKeys = new ArrayList<String>();
        mValues = new ArrayList<Object>();
        mValuesList = new ArrayList<Object>();
        this.httpParameters = parameters;
    }


    public void add(String key, Object value) {
        mKeys.add(key);
        mValues.add(value);
    }

    public void setValueList(List list) {
        mValuesList = list;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public void remove(String key) {
        int position = mKeys.indexOf(key);
        if (position >= 0) {
            // if found, remove the first occurrence of the pair
            mKeys.remove(position);
            mValues.remove(position);
        }
    }

    /**
     * Only the upper bound is checked: an index past the end is ignored, while a negative one
     * throws from ArrayList.
     */
    public void remove(int i) {
        if (i < mKeys.size()) {
            mKeys.remove(i);
            mValues.remove(i);
        }
    }

    /**
     * Returns the first index of key, or -1 when it is absent.
     */
    private int getLocation(String key) {
        int location = -1;
        if (mKeys.contains(key)) {
            location = mKeys.indexOf(key);
        }
        return location;
    }

    /**
     * Out-of-range indexes give "" here and null from getValue rather than an exception.
     */
    public String getKey(int i) {
        String key = "";
        if (0 <= i && i < mKeys.size()) {
            key = mKeys.get(i);
        }
        return key;
    }

    public Object getValue(String key) {
        Object value = null;
        int location = getLocation(key);
        if (0 <= location && location < mKeys.size()) {
            value = mValues.get(location);
        }
        return value;
    }

    public Object getValue(int i) {
        Object value = null;
        if (0 <= i && i < mKeys.size()) {
            value = mValues.get(i);
        }
        return value;
    }

    public int size() {
        return mKeys.size();
    }

    /**
     * Appends the other set's pairs in order, duplicates included, so keys present in both sets
     * end up twice.
     */
    public void addAll(HttpParameters other) {
        for (int i = 0; i < other.size(); i++) {
            add(other.getKey(i), other.getValue(i));
        }
    }

    /**
     * Leaves mValue and mValuesList as they are.
     */
    public void clear() {
        mKeys.clear();
        mValues.clear();
    }

    public String toUrl() {
        StringBuilder stringBuffer = new StringBuilder();
        boolean first = true;
        for (int loc = 0; loc < mKeys.size(); loc++) {
            if (first) {
                first = false;
            } else {
                stringBuffer.append("&");
            }
            // The null check and the pair both use the value at loc, also with duplicate keys.
            Object _value = getValue(loc);
            // A null value writes no pair; key and value are encoded with URLEncoder's default
            // charset, so "x y" becomes "x+y".
            if (_value != null) {
                stringBuffer.append(URLEncoder.encode(getKey(loc)) + "="
                        + URLEncoder.encode("" + _value));
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Returns an empty object in this class; requestUrl sends its text, "{}", as the POST, DELETE
     * and PUT body.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        return jsonObject;
    }

    /**
     * Tests the argument, not this instance: true for null or for zero pairs.
     */
    public boolean isBundleEmpty(HttpParameters pairs) {
        return pairs == null || pairs.size() == 0;
    }

    public void setEnumValue(JSONObject jsonObject, Object object) {
        setFieldValue(object, jsonObject);
    }

    public void setListEnumValue(JSONArray jsonArray, Object object) {
        try {
            // Element i of the list is matched with element i of the array, so the list needs at
            // least as many elements as the array; a shorter list throws
            // IndexOutOfBoundsException, which this catch does not handle.
            List<Object> objList = ((List) object);
            for (int i = 0; i < jsonArray.length(); i++) {
                if (Utils.isArray(objList.get(i).getClass())) {//二维数组
                    JSONArray array = jsonArray.getJSONArray(i);
                    setListEnumValue(array, objList.get(i));
                } else if (Utils.isCoustomParam(objList.get(i).getClass())) {
                    JSONObject itemJson = jsonArray.getJSONObject(i);
                    setFieldValue(objList.get(i), itemJson);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFieldValue(Object object, JSONObject jsonObject) {
        Field[] fields = Utils.getField(object);
        for (int j = 0; j < fields.length; j++) {
            Field field = fields[j];
            field.setAccessible(true);

            try {
                Object obj = field.get(object);
                // A null field leaves its JSON key untouched.
                if (obj == null) continue;
                if (obj instanceof String && TextUtils.isEmpty((String) obj)) {
                    // An empty string removes the key named after the field from the JSON.
                    jsonObject.remove(field.getName());
                } else if (obj != null && !TextUtils.isEmpty("" + obj)) {
                    if (obj.getClass().isEnum()) {
                        // The enum's getResult value replaces the JSON entry; when none is found,
                        // the entry stays unchanged.
                        obj = getEmunValue(field.get(object));
                        if (obj != null) {
                            jsonObject.put(field.getName(), obj);
                        }
                    } else {
                        if (Utils.isArray(obj.getClass())) {//直接数组本身一直是Object
                            // A missing or mistyped key throws JSONException, which is printed
                            // before the loop moves on to the next field.
                            setListEnumValue(jsonObject.getJSONArray(field.getName()), obj);

                        } else if (Utils.isCoustomParam(obj.getClass())) {
                            setEnumValue(jsonObject.getJSONObject(field.getName()), obj);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Object getEmunValue(Object object) {
        Object obj = null;
        if (object.getClass().isEnum()) {
            Method method;
            try {
                // Calls a public no-argument getResult on the enum constant; any failure,
                // including a missing method, yields null.
                method = object.getClass().getMethod("getResult");//枚举处理
                obj = method.invoke(object);
            } catch (Exception e) {
            }
        }
        return obj;
    }
}
