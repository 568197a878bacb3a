/*
 * Wraps a JSON reply body so lookups never throw. The string constructor parses an object, while
 * the array constructor only stores the array. Each getter checks the parsed object first and
 * falls back when the body did not parse, the key is absent or null, or the library throws:
 * strings become "", objects and arrays become null, and sizes become 0. The nested getters build
 * on getObject and getArray, so a missing parent gives the same fallbacks. Errors are printed and
 * never rethrown.
 */
package it.madein.beaconattitude.rest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBuilder {

    /**
     * Raw body as passed to the string constructor, and null for a builder made from an array.
     */
    private String response;
    /**
     * This is null when parsing failed or when the builder was made from an array, which is why
     * every key getter checks it first.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;

    public ResponseBuilder(String response) {
        try {
            // The body is stored before parsing, so getResponse still returns it when it is not
            // valid JSON.
            this.response = response;
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            // With a null object, each key lookup returns its fallback instead of failing later.
            jsonObject = null;
        }
    }

    public ResponseBuilder(JSONArray array) {
        jsonArray = array;
    }

    public String getString(String key) {
        try {
            if (jsonObject == null)
                return "";

            // isNull is true for an absent key as well as an explicit JSON null, so both give "".
            if (jsonObject.isNull(key))
                return "";

            return jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public JSONObject getObject(String key) {
        try {
            if (jsonObject == null)
                return null;

            if (jsonObject.isNull(key))
                return null;

            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray getArray(String key) {
        try {
            if (jsonObject == null)
                return null;

            if (jsonObject.isNull(key))
                return null;

            return jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This is only set by the array constructor, so a string-built builder returns null here.
     */
    public JSONArray getJsonArray() {
        return jsonArray;
    }

    /**
     * Reads key.child, so {"data":{"id":"7"}} with ("data","id") gives "7". A missing child makes
     * getString throw, which ends in "".
     */
    public String getString(String key, String child) {
        try {
            JSONObject jObject = getObject(key);
            if (jObject == null)
                return "";
            return jObject.getString(child);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads three levels, key.child.paramKey, and a missing level at any depth ends in "".
     */
    public String getString(String key, String child, String paramKey) {
        try {
            JSONObject jObject = getObject(key);
            if (jObject == null)
                return "";
            JSONObject jParamObject = jObject.getJSONObject(child);
            if (jParamObject == null)
                return "";
            return jParamObject.getString(paramKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns 0 both for an empty array and for a missing or unparsed one.
     */
    public int getArraySize(String key) {
        JSONArray jArray = getArray(key);
        if (jArray == null)
            return 0;
        return jArray.length();
    }

    /**
     * Reads childKey from the element at index, so {"data":[{"n":"a"},{"n":"b"}]} with
     * ("data","n",1) gives "b". An index out of range or a non-object element throws and yields
     * "".
     */
    public String getStringAtIndex(String key, String childKey, int index) {
        JSONArray jArray = getArray(key);
        if (jArray == null)
            return "";
        try {
            JSONObject jObject = jArray.getJSONObject(index);
            if (jObject == null || jObject.isNull(childKey))
                return "";
            return jObject.getString(childKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    public String getResponse() {
        return response;
    }

}
