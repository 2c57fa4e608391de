package com.obvolix.cloudlauncher;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Codecs for the lists kept in the preferences, and the JSON fetch of the suggested apps.
 */
public class Util {
    private static final String SEPARATOR = ",";

    /**
     * Joined with commas and read back by StringToIntArray; an empty list gives "", which reads
     * back as an empty array.
     */
    public static String IntArrayToString(List<Integer> list) {
        return TextUtils.join(SEPARATOR, list);
    }

    /**
     * "" gives an empty array and "-1" gives {-1}.
     */
    public static int[] StringToIntArray(String s) {
        String[] parts = StringToStringArray(s);
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not an integer throws NumberFormatException; nothing here catches it.
            ids[i] = Integer.parseInt(parts[i]);
        }
        return ids;
    }

    /**
     * The names are package and class names, which hold no comma.
     */
    public static String StringArrayToString(List<String> list) {
        return TextUtils.join(SEPARATOR, list);
    }

    public static String[] StringToStringArray(String s) {
        if (s == null || s.length() == 0)
            return new String[0];
        // String.split drops trailing empty parts, so "a,b," gives two names.
        return s.split(SEPARATOR);
    }

    /**
     * GETs the url and parses the body as a JSON object; null when it can't be reached or is not
     * JSON.
     */
    public static JSONObject httpGetJson(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and ten for each read, so a stalled server cannot hold the
            // caller indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 gives null, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read reports the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (connection != null)
                connection.disconnect();
        }
    }
}
