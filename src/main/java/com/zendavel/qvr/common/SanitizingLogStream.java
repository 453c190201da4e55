package com.zendavel.qvr.common;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Interposes on {@code System.err} and {@code System.out} so printed lines are
 * <em>rewritten</em>, not suppressed: each line is scrubbed in flight via
 * {@link SensitiveUrlSanitizer#sanitize} before it reaches the original stream.
 */
public final class SanitizingLogStream extends OutputStream {

    /** Where the scrubbed bytes go — the stream that was current at install. */
    private final PrintStream target;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    SanitizingLogStream(PrintStream target) {
        this.target = target;
    }

    /**
     * Wraps whatever streams are current, so a second call stacks another scrubbing layer on top.
     */
    public static void install() {
        System.setErr(wrap(System.err));
        System.setOut(wrap(System.out));
    }

    static PrintStream wrap(PrintStream target) {
        try {
            return new PrintStream(new SanitizingLogStream(target), true,
                    StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return target;   // UTF-8 is mandated; never lose the console to log scrubbing
        }
    }

    @Override
    public synchronized void write(int b) {
        // Splitting on the byte '\n' cannot cut a UTF-8 character, since multi-byte sequences
        // never contain 0x0A.
        if (b != '\n') {
            line.write(b);
            return;
        }

        String clean;
        try {
            clean = SensitiveUrlSanitizer.sanitize(
                    new String(line.toByteArray(), StandardCharsets.UTF_8));
        } catch (RuntimeException | StackOverflowError e) {
            // Fail closed: if this line cannot be cleaned, withhold it rather than write raw.
            clean = "[log line withheld: " + e.getClass().getSimpleName() + "]";
        }
        // The buffer is cleared on both paths so one bad line does not leak into the next.
        line.reset();

        byte[] bytes = clean.getBytes(StandardCharsets.UTF_8);
        target.write(bytes, 0, bytes.length);
        target.write('\n');
        target.flush();
    }

    @Override
    public synchronized void write(byte[] buffer, int off, int len) {
        // Every byte goes through write(int), so a line split across several writes is still
        // scrubbed as a whole.
        for (int i = off; i < off + len; i++) {
            write(buffer[i]);
        }
    }

    @Override
    public synchronized void flush() {
        target.flush();
    }
}
