package com.zendavel.qvr.export;

/**
 * Bound check for GOP buffer sizes read from the stream, so a corrupt length field is
 * refused instead of being allocated.
 */
public final class GopReadGuard {

    /** Largest GOP buffer that will be allocated. */
    public static final int MAX_GOP_BUFFER_SIZE = 16 * 1024 * 1024;

    private GopReadGuard() {
    }

    /** True when a GOP buffer of {@code size} bytes is safe to allocate. */
    public static boolean check(int size) {
        // Negative sizes are refused too. Exactly 16 MiB (16,777,216 bytes) is accepted.
        return size >= 0 && size <= MAX_GOP_BUFFER_SIZE;
    }
}
