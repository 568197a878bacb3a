/*
 * Collects a URL and POST parameters, sends them through BeaconAttitudeApp.restCommunicator on an
 * AsyncTask, and hands the wrapped reply to a RunnableCallback. Calls go in order: start from a
 * new builder or clear, chain addUrlParam and addParam, then call one send method. Each send
 * creates a new task. Its background step reads the builder's current urlParam and params and
 * wraps the body in a ResponseElement. Its post-execute step then passes that element to the
 * callback on the main thread.
 */
package it.madein.beaconattitude.rest;

import android.os.AsyncTask;

import it.madein.beaconattitude.app.BeaconAttitudeApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class RestRequestBuilder {

    /**
     * Parameters keyed by name, where adding an existing key replaces its value.
     */
    HashMap<String, String> params = new HashMap<>();
    /**
     * The URL starts at BASE_URL and grows with each addUrlParam call.
     */
    String urlParam = RestAPI.BASE_URL;

    public RestRequestBuilder clear() {
        params.clear();
        // clear resets the URL to BASE_URL, as a new builder has it.
        urlParam = RestAPI.BASE_URL;
        return this;
    }

    public RestRequestBuilder addParam(String key, String val) {
        params.put(key, val);
        return this;
    }

    /**
     * Appends one path segment per call, so addUrlParam(RestAPI.USER_LOGIN) on a fresh builder
     * gives BASE_URL + "/login.php". A second call adds another segment, so a reused builder needs
     * clear first.
     */
    public RestRequestBuilder addUrlParam(String val) {
        urlParam += "/" + val;
        return this;
    }

    /**
     * An AsyncTask instance can only be executed once, so every send builds a new task. Its
     * doInBackground runs on a worker thread and its onPostExecute runs on the main thread.
     */
    public void sendPostRequest(RunnableCallback runnableCallback) {
        SendPostRequest sendPostRequest = new SendPostRequest();
        sendPostRequest.setRunnableCallback(runnableCallback);
        sendPostRequest.execute();
    }

    public void sendGetRequest(RunnableCallback runnableCallback) {
        SendGetRequest sendGetRequest = new SendGetRequest();
        sendGetRequest.setRunnableCallback(runnableCallback);
        sendGetRequest.execute();
    }

    /**
     * Fetches with GET like sendGetRequest, but tries to parse the body as a JSON array first.
     */
    public void sendJsonArrayRequest(RunnableCallback runnableCallback) {
        SendJsonArrayRequest sendJSArrayRequest = new SendJsonArrayRequest();
        sendJSArrayRequest.setRunnableCallback(runnableCallback);
        sendJSArrayRequest.execute();
    }

    /**
     * Returns the live map rather than a copy, so changes through it affect later sends.
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    public String getUrlParam() {
        return urlParam;
    }

    private class SendPostRequest extends AsyncTask<String, Void, String> {

        private RunnableCallback runnableCallback;
        private ResponseElement responseElement;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // The task reads the builder's fields at this point rather than at send time, so
            // changes made between send and the background step are included.
            String response = BeaconAttitudeApp.restCommunicator.postMode(RestRequestBuilder.this.urlParam, RestRequestBuilder.this.params);
            // responseElement is a field of the task, so requests sent from one builder each keep
            // their own result.
            responseElement = new ResponseElement(response);
            // This string is only a marker, and onPostExecute does not use it.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The callback is skipped when none was set. It receives this request's result.
            if (runnableCallback != null)
                runnableCallback.finish(responseElement);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        public void setRunnableCallback(RunnableCallback runnableCallback) {
            this.runnableCallback = runnableCallback;
        }

    }

    private class SendGetRequest extends AsyncTask<String, Void, String> {

        private RunnableCallback runnableCallback;
        private ResponseElement responseElement;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // A GET request carries only the URL, and parameters added with addParam are not sent.
            String response = BeaconAttitudeApp.restCommunicator.getMode(RestRequestBuilder.this.urlParam);
            responseElement = new ResponseElement(response);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (runnableCallback != null)
                runnableCallback.finish(responseElement);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        public void setRunnableCallback(RunnableCallback runnableCallback) {
            this.runnableCallback = runnableCallback;
        }

    }

    private class SendJsonArrayRequest extends AsyncTask<String, Void, String> {

        private RunnableCallback runnableCallback;
        private ResponseElement responseElement;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String response = BeaconAttitudeApp.restCommunicator.getMode(RestRequestBuilder.this.urlParam);
            try {
                // If the body is not a JSON array, the callback gets the body as an object reply,
                // whose status is "500" unless the body carries one.
                JSONArray jArray = new JSONArray(response);
                // For an array-built element, getJsonArray returns the list, while the key getters
                // see no object, so getStatusCode reads "500".
                responseElement = new ResponseElement(jArray);
            } catch (JSONException e) {
                e.printStackTrace();
                responseElement = new ResponseElement(response);
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (runnableCallback != null)
                runnableCallback.finish(responseElement);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        public void setRunnableCallback(RunnableCallback runnableCallback) {
            this.runnableCallback = runnableCallback;
        }

    }

}
