/*
 * Sends one form-encoded POST and returns the response body as text: the parameter map becomes
 * key=value pairs, the bytes are streamed with a fixed length, and a 200 answer is read line by
 * line. A malformed URL returns an Invalid URL message, while other status codes and I/O errors
 * return an empty string. The connection and the last response are kept in fields between calls.
 */
package ibase.android.BaseE12.Metis;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HTTPURLConnection {

    HttpURLConnection httpCon;
    URL url = null;
    String response = "";

    public String ServerData(String uri, HashMap<String, String> postDataParam) {
        try {
            try {
                url = new URL(uri);
            } catch (MalformedURLException exMal) {
                Log.e("AppUtil", "URL Connection Error: " + uri, exMal);
                response = "Invalid URL: " + uri;
                return response;
            }

            StringBuilder result = new StringBuilder();
            // Pairs follow HashMap iteration order, not insertion order; values are URL-encoded
            // but keys are not, so {A=1, B=x y} gives A=1&B=x+y, and a null value is sent as the
            // text null.
            Iterator<Map.Entry<String, String>> iterator = postDataParam.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                result.append(entry.getKey())
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                if(iterator.hasNext()) {
                    result.append('&');
                }
            }


            byte[] postDataBytes = result.toString().getBytes();

            httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            // Connecting may wait up to 60 seconds, and each read up to 10 seconds.
            httpCon.setReadTimeout(10000);
            httpCon.setConnectTimeout(60000);
            // The body length must be fixed before connecting; writing any other number of bytes
            // makes the request fail.
            httpCon.setFixedLengthStreamingMode(postDataBytes.length);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httpCon.connect();

            OutputStream os = httpCon.getOutputStream();
            os.write(postDataBytes);
            os.close();
            if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                String line;
                StringBuilder body = new StringBuilder();
                // The whole body, line by line, is kept as the response
                while ((line = br.readLine()) != null) {
                    // Each line gets a trailing newline, so a non-empty body always ends with one.
                    body.append(line).append('\n');
                }
                response = body.toString();
                br.close();
            }
            else {
                response = "";
            }
            httpCon.disconnect();
        } catch (IOException e) {
            Log.e("AppUtil", "" + e);
            response = "";
        }

        return response;
    }
}
