package stubs;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Starts stubs/servers.py once per test run (unless the README's start command already did) and waits for it. */
public final class StandIns {
    public static final String HOST = "http://127.0.0.1:";
    private static Process process;

    private StandIns() {}

    public static synchronized void start() throws Exception {
        if (process != null || listening(8703)) return;
        process = new ProcessBuilder("python3", "stubs/servers.py")
                .redirectErrorStream(true).redirectOutput(new File("target/stand-ins.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !listening(8703); i++) Thread.sleep(100);
    }

    /** Logs in as the backend's student and asks it for a playback OTP: {otp, playbackInfo}. */
    public static JSONObject otp(String videoId) throws Exception {
        start();
        String token = post("api/login/", "{\"email\":\"student@tafa.example\",\"password\":\"tafa1234\"}", null)
                .getJSONObject("details").getString("token");
        return post("api/videos/" + videoId + "/otp/", "{}", token);
    }

    private static JSONObject post(String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + "8701/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
