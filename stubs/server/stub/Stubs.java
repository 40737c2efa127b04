package stub;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Starts every stand-in server of stubs/ once per class loader: the backend, the chat server and the object storage. */
public final class Stubs {
    private Stubs() {
    }

    /** Daemon threads for a stand-in server, so that they never keep the JVM alive. */
    static ExecutorService daemonThreads(String name) {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized void start() throws Exception {
        Backend.start();
        ChatServer.start();
        Storage.start();
    }
}
