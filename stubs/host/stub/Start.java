package stub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: starts the stand-ins of stubs/ on this machine, then runs the app in its host,
 * Robolectric, from the manifest's launcher for stub.seconds seconds (15 by default), printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) throws Exception {
        Stubs.start();
        System.setProperty("stub.print", "true");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        new AppHost().launch().run(Long.getLong("stub.seconds", 15) * 1000);
    }
}
