package com.zendavel.qvr.export;

/** Which buttons the export dialog shows in its current state. */
public final class ExportDialogActions {
    public final boolean cancel;    // cancel control
    public final boolean dismiss;   // dismiss control
    public final boolean share;     // share control

    private ExportDialogActions(boolean cancel, boolean dismiss, boolean share) {
        this.cancel = cancel;
        this.dismiss = dismiss;
        this.share = share;
    }

    /** Export in flight: only the cancel control. */
    public static ExportDialogActions running() { return new ExportDialogActions(true, false, false); }

    /** A finished result. {@code shareable} controls whether Share is offered. */
    public static ExportDialogActions result(boolean shareable) {
        // result(false) shows the same buttons as failure(); they differ only when shareable is
        // true.
        return new ExportDialogActions(false, true, shareable);
    }

    /** Failure: only the dismiss control. */
    public static ExportDialogActions failure() { return new ExportDialogActions(false, true, false); }

    /**
     * Each factory yields one or two buttons: running 1, failure 1, result 1 or 2.
     */
    public int buttonCount() {
        return (cancel ? 1 : 0) + (dismiss ? 1 : 0) + (share ? 1 : 0);
    }

    /**
     * Whether the export dialog may be left; true only when the dismiss
     * control is shown.
     */
    public boolean canLeave() {
        // Only the running state cannot be left, because it alone hides dismiss.
        return dismiss;
    }
}
