/*
 * Reads replies laid out as a top-level "status" string plus a "data" member holding an object or
 * an array. Each method forwards to a ResponseBuilder with the "status" or "data" key filled in,
 * so the empty-value fallbacks are ResponseBuilder's.
 */
package it.madein.beaconattitude.rest;

import org.json.JSONArray;

public class ResponseElement {

    ResponseBuilder responseBuilder;

    public ResponseElement(String response) {
        responseBuilder = new ResponseBuilder(response);
    }

    public ResponseElement(JSONArray jsonArray) {
        responseBuilder = new ResponseBuilder(jsonArray);
    }

    /**
     * A body of {"status":"200"} gives "200". An unparsed body, an array reply or a missing status
     * all read as "", which turns into "500".
     */
    public String getStatusCode() {
        String statusCode = responseBuilder.getString("status");
        if (statusCode.equals(""))
            statusCode = "500";
        return statusCode;
    }

    public String getData(String key) {
        return responseBuilder.getString("data", key);
    }

    public String getData(String key, String childKey) {
        return responseBuilder.getString("data", key, childKey);
    }

    public String getString(String key) {
        return responseBuilder.getString(key);
    }

    public int getArraySize() {
        return responseBuilder.getArraySize("data");
    }

    /**
     * This is only non-null for elements built from a JSONArray.
     */
    public JSONArray getJsonArray() {
        return responseBuilder.getJsonArray();
    }

    public JSONArray getJsonArray(String key) {
        return responseBuilder.getArray(key);
    }

    public String getDataAtIndex(String childKey, int index) {
        return responseBuilder.getStringAtIndex("data", childKey, index);
    }

    /**
     * Reads the nested data.item string, or "" when it is absent.
     */
    public String getErrorData() {
        return responseBuilder.getString("data", "item");
    }

    public String getResponse() {
        return responseBuilder.getResponse();
    }

}
