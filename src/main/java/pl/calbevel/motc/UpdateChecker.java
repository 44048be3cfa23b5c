/*
 * Asks a fixed update endpoint whether a newer client build exists and returns the fixed APK
 * download URL when the reply announces one, or an empty string otherwise. The request is a JSON
 * POST with the current version and the JVM's os.arch value. Any non-200 status, network error or
 * malformed reply gives an empty string.
 */
package pl.calbevel.motc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateChecker {

    private static final String CHECK_UPDATE_URL = "https://client.example/android.php";
    private static final String PRODUCTION_APK_URL = "https://client.example/client.apk";

    public static String checkForUpdate(int currentClientVersion) {
        String downloadUrl = "";
        try {
            URL url = new URL(CHECK_UPDATE_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            String arch = System.getProperty("os.arch");

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("version", currentClientVersion);
            jsonRequest.put("arch", arch);

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonRequest.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = in.readLine()) != null) {
                    // Lines are trimmed and joined with nothing between them, which keeps JSON
                    // intact as long as no string value spans lines.
                    response.append(responseLine.trim());
                }
                in.close();

                JSONObject jsonResponse = new JSONObject(response.toString());
                // A reply without a "url" key makes getString throw, which the outer catch turns
                // into an empty result.
                String updateUrl = jsonResponse.getString("url");

                // Without a "version" field any announced url counts as an update
                boolean hasUpdate = true;
                if (jsonResponse.has("version")) {
                    int version = jsonResponse.getInt("version");
                    // With current version 10, a reply version of 12 counts as an update; a reply
                    // version of 10 or 9 does not.
                    hasUpdate = version > currentClientVersion;
                }

                // isNull rejects a url given as JSON null, which getString does not treat as
                // missing. The returned link is always the fixed APK URL, never the url from the
                // reply.
                if (hasUpdate && !jsonResponse.isNull("url") && !updateUrl.isEmpty()) {
                    downloadUrl = PRODUCTION_APK_URL;
                }
            } else {
                System.out.println("Error: " + responseCode);
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are printed and reported as no update, so callers get "" both when no update
            // exists and when the check failed.
            return "";
        }

        return downloadUrl;
    }
}
