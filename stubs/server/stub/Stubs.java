package stub;

/** Starts every stand-in server of stubs/ once per class loader: the backend, the chat server and the object storage. */
public final class Stubs {
    private Stubs() {
    }

    public static synchronized void start() throws Exception {
        Backend.start();
        ChatServer.start();
        Storage.start();
    }
}
