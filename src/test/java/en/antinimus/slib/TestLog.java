package en.antinimus.slib;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps a copy of everything logged, so tests can check the log lines. slf4j-simple writes to
 * whatever System.err is at the time of each line, so this must be started before the lines come.
 */
public final class TestLog {

    private static final ByteArrayOutputStream COPY = new ByteArrayOutputStream();

    static {
        PrintStream original = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (COPY) {
                    COPY.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (COPY) {
                    COPY.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    private TestLog() {}

    /** Starts keeping the log; later calls do nothing. */
    public static void capture() {
    }

    /** Everything logged since capture() was first called. */
    public static String text() {
        synchronized (COPY) {
            return COPY.toString(StandardCharsets.UTF_8);
        }
    }
}
