package com.zendavel.qvr.face.search;

/**
 * Holds the cursor of a server-side paginated, infinite-scroll result stream.
 * <p>
 * <ul>
 *     <li>{@link #shouldLoadNext(long)} — request the next page iff not already
 *         loading, not exhausted, not within the post-failure retry cooldown, and
 *         the loaded count is still below {@code min(total, MAX_LOADED)}.</li>
 *     <li>{@link #beginLoad()} before dispatch (sets {@code loading}).</li>
 *     <li>{@link #onPage(int, long)} on a successful page: appends, adopts the
 *         refreshed total, and marks exhausted when the page came back short.
 *         Clears the failure flag.</li>
 *     <li>{@link #onPageFailed(long)} on a failed page: clears {@code loading}
 *         and arms the cooldown.</li>
 *     <li>{@link #toggleDir()} flips {@code ASC}/{@code DESC} and resets the
 *         cursor so paging restarts from offset 0.</li>
 * </ul>
 * All timing is passed in by the caller.
 */
public final class FacePager {

    /** Page size; a shorter page means no more rows. */
    public static final int PAGE_SIZE = 50;

    /** Ceiling on how many hits accumulate for one result set. */
    public static final int MAX_LOADED = 2000;

    /** Cool-down after a failed page before the next request may fire. */
    public static final long RETRY_COOLDOWN_MS = 3000L;

    private String dir = "DESC";
    private long total;
    private int loaded;
    private boolean loading;
    private boolean exhausted;
    private boolean failed;
    private long lastFailAtMs;

    public FacePager(int initialLoaded, long initialTotal) {
        // A negative count is clamped to 0 for the cursor.
        this.loaded = Math.max(0, initialLoaded);
        this.total = initialTotal;
        // A first page that came back short means there is nothing more to fetch.
        if (initialLoaded < PAGE_SIZE) {
            this.exhausted = true;
        }
    }

    /** Should the next page be requested now, ignoring the failure cooldown? */
    public boolean shouldLoadNext() {
        // Passing the exact end of the cooldown makes the cooldown test fail. Only loading,
        // exhausted and the cap then decide.
        return shouldLoadNext(lastFailAtMs + RETRY_COOLDOWN_MS);
    }

    /**
     * @param nowMs caller's clock, in the same unit passed to {@link #onPageFailed(long)}
     */
    public boolean shouldLoadNext(long nowMs) {
        if (loading || exhausted) return false;
        if (failed && nowMs < lastFailAtMs + RETRY_COOLDOWN_MS) return false;
        // A non-positive total counts as unknown, so only MAX_LOADED caps. For example, total 0
        // gives a cap of 2000, total 120 gives 120, and total 5000 gives 2000.
        long cap = Math.min(total <= 0 ? MAX_LOADED : total, MAX_LOADED);
        return loaded < cap;
    }

    /** {@code start} cursor for the next page = rows loaded so far. */
    public int nextStart() {
        return loaded;
    }

    /** Mark a page request in flight (call immediately before dispatching). */
    public void beginLoad() {
        this.loading = true;
    }

    /**
     * A page completed successfully.
     * @param pageCount number of rows this page contributed
     * @param newTotal  refreshed total (keeps the prior total if {@code <= 0})
     */
    public void onPage(int pageCount, long newTotal) {
        this.loading = false;
        this.failed = false;
        // A response without a total keeps the prior one, so the cap does not fall back to
        // MAX_LOADED.
        if (newTotal > 0) {
            this.total = newTotal;
        }
        this.loaded += Math.max(0, pageCount);
        // A short page means there are no more rows.
        if (pageCount < PAGE_SIZE) {
            this.exhausted = true;
        }
    }

    /** A page failed: arm the retry cooldown. */
    public void onPageFailed(long nowMs) {
        this.loading = false;
        this.failed = true;
        this.lastFailAtMs = nowMs;
    }

    /** Flip sort dir and reset the cursor — the next query restarts offset 0 in the new order. */
    public String toggleDir() {
        dir = "ASC".equals(dir) ? "DESC" : "ASC";
        reset();
        return dir;
    }

    /** Clear cursor + flags (fresh query). Keeps {@link #dir}. */
    public void reset() {
        // The total is kept as well; only the next successful page with a positive total replaces
        // it.
        this.loaded = 0;
        this.loading = false;
        this.exhausted = false;
        this.failed = false;
        this.lastFailAtMs = 0L;
    }

    public String dir() {
        return dir;
    }

    public long total() {
        return total;
    }

    public int loaded() {
        return loaded;
    }
}
