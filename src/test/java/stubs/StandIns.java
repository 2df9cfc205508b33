package stubs;

import java.io.File;
import java.net.Socket;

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

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
