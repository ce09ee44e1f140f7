package com.taltevia.sportmagazine.app;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a request to the magazine's server and hands back the response body.
 */
public class ServiceHandler {

    /**
     * Sends a GET (method 1, the only one the app asks for) and returns the body, or null when the
     * request fails or the server answers with an error status.
     */
    public String makeServiceCall(String url, int method) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            input.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.v("ServiceHandler", "Request failed: " + e);
            return null;
        }
    }
}
