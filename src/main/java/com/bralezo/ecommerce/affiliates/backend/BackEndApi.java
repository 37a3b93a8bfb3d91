/*
 * Sends user and app data to backend endpoints as JSON POST requests and fetches the remote JSON
 * configuration. Each Post method builds a JSONObject and hands it to PostPayload, which reports
 * success only for HTTP 200 or 204. Most of these methods put the gzipped, Base64-encoded payload
 * under "content" alongside an app id. GetData chooses the shipping or development config file by
 * build type and downloads it through GetJsonObjectFromUrl and GetDataFromUrl. Failures are logged
 * and returned as false or null. The network calls block, so on Android they cannot run on the
 * main thread.
 */
package com.bralezo.ecommerce.affiliates.backend;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackEndApi {

    /**
     * Posts only when both the profile mail and the configured API key are non-empty. The key is
     * sent as HTTP Basic credentials under a fixed user name, and NO_WRAP keeps newlines out of
     * the header value.
     */
    public static boolean PostMarketingMail (String postUrl){
        boolean result = false;
        UserData data = UserData.Instance();
        String mail = data.getProfile().getProperty("mail");
        String marketingAPIKey = UserData.Instance().GetConfigOptionString("OPTIONS","mailchimpApiKey");
        if (!mail.isEmpty() && !marketingAPIKey.isEmpty()) {
            try {
                URL url = new URL(postUrl);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email_address", mail);
                String finalAuth = "fotografia" + ":" + marketingAPIKey;
                String userCredentials = Base64.encodeToString(finalAuth.getBytes(), Base64.NO_WRAP);
                result = PostPayload(url,jsonObject, userCredentials);
            } catch (Exception ex) {
                Log.Error("PostMarketingMail Error ", ex);
            }
        }

        return result;
    }

    public static boolean PostMail(String content) {
        boolean result = false;
        try {
            JSONObject jsonObject = new JSONObject();
            // The content is gzipped and Base64-encoded. If that helper throws, it returns an
            // empty string, and that empty string is still posted.
            jsonObject.put("content", ObfuscateString(content));
            jsonObject.put("appid","fotografia");

            URL url = new URL("https://backend.example/sm");
            result = PostPayload(url,jsonObject, "");
        } catch (Exception ex) {
            Log.Error("PostMail Error ", ex);
        }

        return result;
    }

    public static boolean PostContactForm (String json) {
        boolean result = false;
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("content", ObfuscateString(json));
            jsonObject.put("appid","fotografia");

            URL url = new URL("https://backend.example/sc");
            result = PostPayload(url,jsonObject, "");
        } catch (Exception ex) {
            Log.Error("PostContact Error: ", ex);
        }

        return result;
    }

    /**
     * Differs from the other posts: the app id is "contact", and the recipient comes from the
     * producerMail config option. The subject embeds type; for example, type "quiz" gives
     * "Resultado del quiz de la App fotografia".
     */
    public static boolean PostAppData (String json, String type) {
        boolean result = false;
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("content", ObfuscateString(json));
            jsonObject.put("appid","contact");
            jsonObject.put("to", UserData.Instance().GetConfigOption("OPTIONS","producerMail"));
            jsonObject.put("subject","Resultado del " + type + " de la App fotografia");

            URL url = new URL("https://backend.example/sd");
            result = PostPayload(url,jsonObject, "");
        } catch (Exception ex) {
            Log.Error("PostContact Error: ", ex);
        }

        return result;
    }

    public static boolean PostUserProfile(String data) {
        boolean result = false;
        try {
            UserData userData = UserData.Instance();
            Context context = userData.GetUserContext();
            // The device's ANDROID_ID is sent as userid, so profiles are keyed per device. This
            // requires UserData to already hold a context.
            String deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("content", ObfuscateString(data));
            jsonObject.put("appid","fotografia");
            jsonObject.put("userid",deviceid);

            URL url = new URL("https://backend.example/profile");
            result = PostPayload(url,jsonObject,"");
        } catch (Exception ex) {
            Log.Error("PostUserProfile Error: ", ex);
        }

        return result;
    }

    // Gzips the text and encodes it as Base64.
    private static String ObfuscateString(String json) {
        // Returns an empty string when compression or encoding throws. Base64.DEFAULT inserts line
        // breaks, and the JSON serializer escapes them inside the content string.
        String obfuscated = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);

            byte[] b = Utils.S2B(json);
            gzip.write(b);

            gzip.flush();
            // Closing the gzip stream writes its trailer. Reading the buffer before close would
            // yield an incomplete gzip stream.
            gzip.close();

            obfuscated = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        } catch (Throwable ex) {
            Log.Error("OfuscateString Error: ",ex);
        }

        return obfuscated;
    }

    /**
     * Blocks until the server answers. Returns true only for 200 OK or 204 No Content. Any other
     * status gives false, and so does any step that throws, because responseCode then stays 0.
     */
    private static boolean PostPayload(URL url, JSONObject jsonObject, String Basic64String) {
        HttpURLConnection conn;
        int responseCode = 0;

        try {
            conn = (HttpURLConnection) url.openConnection();

            byte[] payload = Utils.S2B(jsonObject.toString());

            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Authorization is added only when credentials are given; callers pass an empty string
            // to send none.
            if (!Basic64String.isEmpty())
                conn.addRequestProperty("Authorization","Basic " + Basic64String);
            // Content-Length is the byte count of the encoded payload, not the string length, so
            // it matches exactly what is written.
            conn.addRequestProperty("Content-Length", Integer.toString(payload.length));
            conn.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestMethod("POST");

            // open the connection and post the data
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.flush();

            //Try to get a response code.
            conn.connect();
            // getOutputStream has already opened the connection, so the connect call above changes
            // nothing. The status is read only after the whole body has been written.
            responseCode = conn.getResponseCode();

            conn.disconnect();

        } catch (Exception ex) {
            Log.Error("PostPayload " + url + " Error: ", ex);
        }
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT)
            return true;
        else
            return false;
    }

    /**
     * Returns the parsed config, or null when the download fails or the JSON is malformed.
     * Shipping builds read config_v1.json and all other builds read config_dev.json.
     */
    public static JSONObject GetData() {
        JSONObject general = null;

        try {
            String filename = "";
            if (Utils.IsShippingBuild())
                filename = "config_v1.json";
            else
                filename = "config_dev.json";

            String url = "https://storage.example/shopbucket/hotmart/verticals/fotografia/" + filename;

            general = GetJsonObjectFromUrl(url);
            if (general != null)
                return general;
        } catch (JSONException e) {
            Log.Error("GetData: " +e.getMessage());
        }

        return null;
    }

    /**
     * An IOException is logged and becomes a null result. Malformed text throws JSONException to
     * the caller, which GetData catches.
     */
    private static JSONObject GetJsonObjectFromUrl(String url) throws JSONException {
        JSONObject json = null;

        try {
            String jsonText = GetDataFromUrl(url);
            json = new JSONObject(jsonText);
        } catch (IOException e) {
            Log.Debug("IOException: " + e.getMessage());
        }

        return json;
    }

    @SuppressWarnings("unused")
    private static JSONArray GetJsonArrayFromUrl(String url) throws JSONException {
        JSONArray json = null;

        try {
            String jsonText = GetDataFromUrl(url);
            json = new JSONArray(jsonText);
        } catch (IOException e) {
            Log.Debug("GetJsonArrayFromUrl: " + e.getMessage());
        }

        return json;
    }

    private static String GetDataFromUrl(String url) throws IOException {
        // Reads the whole body into memory as UTF-8, one char at a time. The stream is closed in
        // finally even when reading throws, and the IOException still propagates.
        InputStream is = new URL(url).openStream();

        try {
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(is, Charset.forName("UTF-8")));

            StringBuilder sb = new StringBuilder();
            int cp;
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }

            return sb.toString();
        } finally {
            is.close();
        }
    }
}
