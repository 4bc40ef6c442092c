/*
 * Performs blocking HttpURLConnection requests for GET, POST, file download, file upload,
 * bare-method calls and reachability probes, and reports every outcome as a status code rather
 * than throwing. Each request goes through CreateConnection, which turns a timeout in seconds into
 * connect and read timeouts. Get and Post return an untyped (code, body) Pair that callers unpack
 * with GetCode and GetBody; the other requests return only the code. When DownloadAs, Upload or
 * Call gets HTTP 403 on a request that carries headers, it checks for a skewed request time,
 * passes the response Date header to native code through UpdateServerTime, and may return
 * REQUEST_TIME_TOO_SKEWED.
 */
package com.fennenia.frameworkV3.utils;

import android.util.Pair;

import com.fennenia.frameworkV3.DDMActivity;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 * Status codes returned besides HTTP codes: 0 means no response was obtained, -1
 * (REQUEST_TIME_TOO_SKEWED) means the server rejected the request time as skewed, and -2 means a
 * TLS handshake failure.
 */
public class HttpClient {

    final static String TAG = "HttpClient";

    /**
     * Indexed by a 4-bit value to produce uppercase percent-escape digits.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Together with ASCII letters and digits, these are the only characters that ToUrlEncoded
     * leaves unescaped.
     */
    private static final String ALLOWED_CURL_ESCAPE_CHARS = "-._~";

    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final int REQUEST_TIME_TOO_SKEWED = -1;

    /**
     * In seconds, like every timeout passed to CreateConnection; it is used by Call.
     */
    final static int kTimeOutS3ObjectExistOrRemove = 10;
    public static final int DEFAULT_REQUEST_TIMEOUT = 60;
    /**
     * In milliseconds. It caps the connect timeout, while the read timeout uses the full request
     * timeout.
     */
    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 20*1000;//20 seconds

    /**
     * Hands the response's Date header to native code and returns whatever native code returns for
     * it, or 0 when the header is missing or empty.
     */
    public static long UpdateServerTime(HttpURLConnection conn){
        String dateStr = conn.getHeaderField("Date");
        if(dateStr != null && !dateStr.isEmpty()) {
            return nativeOnServerDateTime(dateStr);
        }
        return 0;
    }

    protected static HttpURLConnection CreateConnection(String _url, int timeout) throws IOException
    {
        // Converts seconds to milliseconds. For example, 60 gives a read timeout of 60000 ms and a
        // connect timeout of min(60000, 20000) = 20000 ms, while 5 gives 5000 ms for both.
        timeout = timeout*1000;
        URL url = new URL(_url);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(Math.min(timeout, DEFAULT_HTTP_CONNECT_TIMEOUT));
        urlConnection.setReadTimeout(timeout);
        return urlConnection;
    }

    /**
     * ASCII-only test, so every non-ASCII character is escaped.
     */
    private static boolean isAllowed(char c) {
        return (c >= 'A' && c <= 'Z') ||
                (c >= 'a' && c <= 'z') ||
                (c >= '0' && c <= '9') ||
                ALLOWED_CURL_ESCAPE_CHARS.indexOf(c) != -1;
    }

    //Curl style escaping
    public static String ToUrlEncoded(String subj) {
        // Null and empty input both give "". Input made only of allowed characters is returned as
        // the same instance without allocating a builder.
        if(subj == null || subj.isEmpty()) {
            return "";
        }

        int stringLength = subj.length();
        StringBuilder sb = null;
        // Each pass copies one run of allowed characters, then percent-encodes the UTF-8 bytes of
        // the following run of disallowed characters. For example, "a b/c" gives "a" + "%20" + "b"
        // + "%2F" + "c" = "a%20b%2Fc".
        for (int i = 0; i < stringLength; ) {
            int j = i;
            while (j < stringLength && isAllowed(subj.charAt(j))) {
                j++;
            }
            if (j == stringLength) {
                if (i == 0) {
                    return subj;
                }
                // sb is non-null here, because i only moves past 0 after a pass that created it.
                return sb.append(subj, i, stringLength).toString();
            }

            if (sb == null) {
                sb = new StringBuilder();
            }
            if (j > i) {
                sb.append(subj, i, j);
            }

            // Position j is known to be disallowed, so the scan for the end of the disallowed run
            // starts after it.
            i = j + 1;
            while (i < stringLength
                    && !isAllowed(subj.charAt(i))) {
                i++;
            }
            // The whole disallowed run is encoded at once, so a surrogate pair stays together and
            // encodes as one 4-byte UTF-8 sequence.
            String part = subj.substring(j, i);

            byte[] bytes = null;
            try {
                bytes = part.getBytes(DEFAULT_ENCODING);
            }
            catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
            for (byte b : bytes) {
                sb.append('%');
                // Masking first makes negative bytes work. For example, byte 0xC3 gives (0xC3 &
                // 0xF0) >> 4 = 12 -> 'C' and 0xC3 & 0x0F = 3 -> '3'.
                sb.append(HEX_DIGITS[(b & 0xF0) >> 4]);
                sb.append(HEX_DIGITS[b & 0x0F]);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the whole body as a String. For error statuses getInputStream throws, so the error
     * stream is read instead; when neither is available the result is "".
     */
    private static String GetResponse(HttpURLConnection urlConnection) throws Exception
    {
        InputStream in;
        try {
            in = urlConnection.getInputStream();
        } catch (Exception e) {
            in = urlConnection.getErrorStream();
        }
        if(in == null) {
            return "";
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int length; (length = in.read(buffer)) != -1; ) {
            result.write(buffer, 0, length);
        }
        // Decodes with the platform default charset.
        String response = result.toString();
        in.close();
        result.close();
        return response;
    }

    /**
     * Returns Pair(code, body) as an Object. On failure the code is 0, or -2 for a TLS handshake
     * failure, and the body holds the exception message.
     */
    public static Object Get(String address)
    {
        int responseCode = 0;
        try {
            HttpURLConnection httpCon = CreateConnection(address, DEFAULT_REQUEST_TIMEOUT);
            httpCon.setRequestMethod("GET");
            httpCon.setDoInput(true);
            responseCode = httpCon.getResponseCode();

            Pair<Integer, String> ret = new Pair<>(responseCode, GetResponse(httpCon));
            httpCon.disconnect();
            return ret;

        } catch (Exception e) {
            if(e instanceof SSLHandshakeException){
                DDMActivity.sInstance.Log("SSLHandshakeException:"+e.getMessage()+ " Get:"+address);
                responseCode = -2;
            }
            // If the exception came after a real status code was read, for example while reading
            // the body, that code is kept and the body is "".
            return new Pair<>(responseCode, responseCode<=0?e.getMessage(): "");
        }
    }

    /**
     * The json argument takes precedence: when it is non-empty it replaces query as the body and
     * sets a JSON content type; otherwise query is sent form-encoded. When both are empty, no body
     * is written. The return value and its error cases match Get.
     */
    public static Object Post(String address, String query, String json) {
        int responseCode = 0;
        try {
            HttpURLConnection urlConnection = CreateConnection(address, DEFAULT_REQUEST_TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);

            if (!json.isEmpty()) {
                urlConnection.setRequestProperty("Content-Type", "application/json");
                query = json;
            } else {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

            if (!query.isEmpty()) {
                urlConnection.setDoOutput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                writer.write(query);
                // Closing the writer flushes the body before getResponseCode sends the request.
                writer.close();
            }
            responseCode = urlConnection.getResponseCode();

            Pair<Integer, String> ret = new Pair<>(responseCode, GetResponse(urlConnection));
            urlConnection.disconnect();
            return ret;

        } catch (Exception e) {
            if(e instanceof SSLHandshakeException){
                DDMActivity.sInstance.Log("SSLHandshakeException:"+e.getMessage()+ " Post:"+address);
                responseCode = -2;
            }
            return new Pair<>(responseCode, responseCode<=0?e.getMessage(): "");
        }
    }

    /**
     * Passes no headers, so a 403 from this overload is never checked for a skewed time.
     */
    public static int DownloadAs(String from, final String to, final int timeoutS) {
        return DownloadAs(from, to, timeoutS, null);
    }

    /**
     * Adds each entry as a request property; this must happen before the connection is opened by
     * getResponseCode or getOutputStream.
     */
    static void setupHeader(HttpURLConnection conn, Map<String, String> headers){
        for (Map.Entry<String, String> e : headers.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
    }

    /**
     * Downloads to a temporary "<to>_t" file and renames it over `to` only after a full 200
     * response. It returns the HTTP code, 0 when the request fails or the rename fails, -2 on a
     * TLS handshake failure, or REQUEST_TIME_TOO_SKEWED.
     */
    public static int DownloadAs(String from, final String to, final int timeoutS, Map<String, String> headers) {
        int responseCode = 0;
        try {
            String temp = to + "_t";
            File tempFile = new File(temp);
            // Clears a leftover temp file so the new download does not mix with stale content.
            if (tempFile.exists()) {
                tempFile.delete();
            }

                HttpURLConnection httpCon = CreateConnection(from, timeoutS);
                httpCon.setDoInput(true);
                if(headers != null) {
                    setupHeader(httpCon, headers);
                }
                responseCode = httpCon.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = httpCon.getInputStream();
                         FileOutputStream outputStream = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();
                    }
                    // The existing destination is deleted first so that renameTo can replace it.
                    File f = new File(to);
                    if (f.exists()) {
                        f.delete();
                    }
                    if (!tempFile.renameTo(f)) {
                        responseCode = 0;
                    }
                }

                // The skew check needs the error body, which GetResponse reads from the error
                // stream for this status.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN && headers != null) {
                    String resp = GetResponse(httpCon);
                    if (resp.contains("RequestTimeTooSkewed")) {
                        DDMActivity.sInstance.Log("RequestTimeTooSkewed: DownloadAs:" + from);
                        UpdateServerTime(httpCon);
                        responseCode = REQUEST_TIME_TOO_SKEWED;
                    }
                }
                httpCon.disconnect();
        }
        catch (Exception e) {
            responseCode = 0;
            if(e instanceof SSLHandshakeException){
                DDMActivity.sInstance.Log("SSLHandshakeException:"+e.getMessage()+ " DownloadAs:"+from);
                responseCode = -2;
            }
        }
        return responseCode;
    }

    /**
     * PUTs the bytes of localFile and returns the HTTP code. A missing local file returns 0 before
     * any connection is made. The 403 skew handling and the -2 code match DownloadAs.
     */
    public static int Upload(String to, String localFile, final int timeoutS, Map<String, String> headers) {
        int responseCode = 0;
        try {
            File f = new File(localFile);
            if (!f.exists()) {
                return 0;
            }

                HttpURLConnection urlConnection = CreateConnection(to, timeoutS);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("PUT");
                if (headers != null) {
                    setupHeader(urlConnection, headers);
                }

                // Getting the output stream switches the connection into request-body mode, so the
                // method and headers must already be set.
                DataOutputStream dStream = new DataOutputStream(urlConnection.getOutputStream());

                int bytesRead;
                byte[] buffer = new byte[1024];
                FileInputStream fileInputStream = new FileInputStream(localFile);
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    dStream.write(buffer, 0, bytesRead);
                }
                fileInputStream.close();

                responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN && headers != null) {
                    String resp = GetResponse(urlConnection);
                    if (resp.contains("RequestTimeTooSkewed")) {
                        DDMActivity.sInstance.Log("RequestTimeTooSkewed: Upload:" + to);
                        UpdateServerTime(urlConnection);
                        responseCode = REQUEST_TIME_TOO_SKEWED;
                    }
                }
                urlConnection.disconnect();

        }
        catch (Exception e) {
            responseCode = 0;
            if(e instanceof SSLHandshakeException){
                DDMActivity.sInstance.Log("SSLHandshakeException:"+e.getMessage()+ " Upload:"+to);
                responseCode = -2;
            }
        }
        return responseCode;
    }

    /**
     * Sends a body-less request with the given method and headers, using the short
     * kTimeOutS3ObjectExistOrRemove timeout, and returns the HTTP code, 0 or -2 on failure, or
     * REQUEST_TIME_TOO_SKEWED.
     */
    public static int Call(String address, String method, Map<String, String> headers) {
        int responseCode = 0;
        try {
            // Read before the request so it reflects the offset that was in force when the request
            // was made.
            long timeOffset = HttpClient.nativeGetServerTimeDifference();
            HttpURLConnection urlConnection = CreateConnection(address, kTimeOutS3ObjectExistOrRemove);
            setupHeader(urlConnection, headers);
            urlConnection.setRequestMethod(method);
            responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN && headers != null) {
                // when the known offset was in range, refresh it; a large new offset means the request time was skewed
                if (timeOffset > -880 && timeOffset < 880) {
                    // For example, with a stored offset of 0 and a new offset of 1000, the result
                    // is REQUEST_TIME_TOO_SKEWED, while a new offset of 500 leaves the 403
                    // unchanged. When the stored offset is already outside the range, no refresh
                    // is attempted.
                    long t = UpdateServerTime(urlConnection);
                    if (t > 880 || t < -880) {
                        DDMActivity.sInstance.Log("RequestTimeTooSkewed: Call " + method + ":" + address);
                        responseCode = REQUEST_TIME_TOO_SKEWED;
                    }
                }
            }

            urlConnection.disconnect();

        } catch (Exception e) {
            responseCode = 0;
            if(e instanceof SSLHandshakeException){
                DDMActivity.sInstance.Log("SSLHandshakeException:"+e.getMessage()+ " Call:"+method+":"+address);
                responseCode = -2;
            }
        }
        return responseCode;
    }

    /**
     * Sends a HEAD request with a 5-second timeout and returns its status, 0 when no response
     * arrives, or -2 on a TLS handshake failure.
     */
    public static int NetworkExists(String address) {
        int responseCode = 0;
        try {
            HttpURLConnection urlConnection = CreateConnection(address, 5);
            urlConnection.setRequestMethod("HEAD");
            responseCode = urlConnection.getResponseCode();
            urlConnection.disconnect();

        } catch (Exception e) {
            responseCode = 0;
            if(e instanceof SSLHandshakeException){
                DDMActivity.sInstance.Log("SSLHandshakeException:"+e.getMessage()+ " NetworkExists:"+address);
                responseCode = -2;
            }
        }

        return responseCode;
    }

    /**
     * Accepts only the Pair objects returned by Get and Post; any other object fails the cast.
     */
    public static int GetCode(Object response) {
        Pair<Integer, String> ret = (Pair<Integer, String>) response;
        return ret.first;
    }

    public static String GetBody(Object response) {
        Pair<Integer, String> ret = (Pair<Integer, String>) response;
        return ret.second;
    }

    /**
     * Takes an HTTP Date header value and returns a long, which UpdateServerTime passes on; Call
     * compares both of these values against ±880.
     */
    public native static long nativeOnServerDateTime(String dateTime);
    public native static long nativeGetServerTimeDifference();

}
