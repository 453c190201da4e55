package com.zendavel.qvr.serverlogin;

import android.view.View;
import android.widget.Button;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * UI-facing helper for the QID cloud-account login flow: decides whether the QID button
 * is shown for a profile and wires its click.
 */
public final class QidLoginHelper {

    private QidLoginHelper() {}

    /**
     * True when the profile has the QID login capability (capability 2) and is not a
     * Center service.
     */
    public static boolean isQidCapableProfile(QCL_Server server) {
        // A null profile is never QID-capable, which also keeps isQidLoginProfile from calling
        // getLoginMethod on null.
        return server != null
                && server.hasLoginCapability(2)
                && !isCenterService(server);
    }

    /**
     * True when the profile is QID-capable and set up to use QID login (login method 2).
     */
    public static boolean isQidLoginProfile(QCL_Server server) {
        return isQidCapableProfile(server)
                && server.getLoginMethod() == 2;
    }

    /**
     * True when this profile represents a QVR Center service row (detected via
     * {@link ServerServiceType#fromServer(QCL_Server)}).
     */
    private static boolean isCenterService(QCL_Server server) {
        return ServerServiceType.fromServer(server) == ServerServiceType.CENTER;
    }

    /**
     * Shows the QID button when {@link #isQidCapableProfile} allows it, and wires it so that
     * tapping it switches the profile's login method to QID (2) and invokes {@code onPicked}.
     */
    public static void wireLoginButton(Button qidLoginButton, QCL_Server server, Runnable onPicked) {
        // This method only ever shows the button; on an early return its visibility and listener
        // are left as they were.
        if (qidLoginButton == null || !isQidCapableProfile(server)) {
            return;
        }
        qidLoginButton.setVisibility(View.VISIBLE);
        qidLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The method changes on tap, not when wiring, so merely showing the button leaves
                // the profile as it was; nothing is persisted here.
                server.setLoginMethod(2);
                if (onPicked != null) {
                    onPicked.run();
                }
            }
        });
    }
}
