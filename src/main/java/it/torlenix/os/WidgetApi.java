/*
 * Fetches one month of widget data as JSON over HTTPS, sending the stored account secret as a
 * bearer token. Malformed input and 401 or 403 responses raise Expired so callers can ask the user
 * to relink. Any other non-200 status, an oversize body or a network failure raises a plain
 * Exception.
 */
package it.torlenix.os;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class WidgetApi {
    static final class Expired extends Exception {}

    static JSONObject fetch(String secret, String month) throws Exception {
        // The secret must be 64 lowercase hex characters, and the month must be a year from 2000
        // to 2099 followed by a month from 01 to 12.
        if (!secret.matches("[a-f0-9]{64}") || !month.matches("20[0-9]{2}-(0[1-9]|1[0-2])")) throw new Expired();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://www.acme.example/api/app-widgets/data?month=" + month).openConnection();
        // A redirect is not followed, so its 3xx status falls through to the non-200 failure
        // below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(16000);
        connection.setRequestProperty("Authorization", "Bearer " + secret);
        connection.setRequestProperty("Cache-Control", "no-store");
        try {
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new Expired();
            if (status != 200) throw new Exception("Aggiornamento non disponibile");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The size is checked before writing, so the buffered body never exceeds 2
                    // MiB, while a body of exactly 2 MiB is still accepted.
                    if (body.size() + count > 2 * 1024 * 1024) throw new Exception("Risposta troppo grande");
                    body.write(buffer, 0, count);
                }
                return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }
}
