// Stand-in for the maker's common library (com.lanmetro.common.library): an event posted on the event bus.
package com.lanmetro.common.library.util;

import android.os.Message;

/**
 * An event on the app's event bus; what it means is in message (what, obj).
 */
public class QCL_MessageEvent {
    public Message message;
}
