// Stand-in for the maker's login library (com.lanmetro.base.wrapper): progress of a station installation.
package com.lanmetro.base.wrapper.loginmanager;

/** Told the progress (percent) of a station installation. */
public interface QBW_ProgressUpdateCallback {
    void onProgressUpdate(int progress);
}
