/*
 * Fetches the client config from the cloud pad service with one blocking HTTP GET and parses the
 * JSON reply into an OperatingResult of ClientConfig. It keeps no state beyond the base uri, and
 * it can block for up to the connect and read timeouts, so it belongs off the main thread.
 */
package com.draronex.dcloud;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ClientConfig;
import com.draronex.dcloud.models.OperatingResult;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the cloud pad service at uri for the client config (GET api/clientconfig).
 */
public class DiagConfigService {
    private static final String TAG = "DiagConfigService";
    private final String uri;

    public DiagConfigService(String uri) {
        this.uri = uri;
    }

    /**
     * @return the service's reply, or null when it can't be reached or read.
     */
    public OperatingResult<ClientConfig> getClientConfig() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "api/clientconfig").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the whole body at once; an empty body
                // throws, which ends in the catch with a null result.
                return JSON.parseObject(scanner.useDelimiter("\\A").next(), new TypeReference<OperatingResult<ClientConfig>>() {});
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "get client config failed: " + e);
            return null;
        }
    }
}
