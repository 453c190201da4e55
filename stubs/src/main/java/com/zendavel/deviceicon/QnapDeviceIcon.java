/*
 * Stand-in for the maker's device-icon library (com.zendavel.deviceicon.QnapDeviceIcon). The
 * maker's icon updates from its cloud can't be had: every model gets the same plain device icon
 * (an SVG of a box with drive bays, in the colour of the style the app sets), and checkUpdate
 * finds nothing new.
 */
package com.zendavel.deviceicon;

import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.deviceicon.imp.IconData;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class QnapDeviceIcon {
    private static Context sContext = null;
    private static String sColorStyle = "light";
    private static boolean sChina = false;
    private static final CopyOnWriteArrayList<IDeviceIcon.DataChangeCallback> sCallbacks = new CopyOnWriteArrayList<>();

    /** Keeps the application context. */
    public static void initContext(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Sets the icon colour style ("light" draws dark icons for light backgrounds, "dark" light ones). */
    public static void setColorStyle(String style) {
        sColorStyle = style == null ? "light" : style;
    }

    /** Sets whether the China icon server would be used. */
    public static void setChina(boolean china) {
        sChina = china;
    }

    /** Checks the icon server for new icons; the stand-in has none to fetch. */
    public static void checkUpdate(int type) {
        DebugLog.log("device icon update (type " + type + ", china=" + sChina + "): icon server unavailable");
    }

    /** The debug configuration of the icon server; none in the stand-in. */
    public static Object getDebugConfig() {
        return null;
    }

    /**
     * Calls {@code callback} when the stored icons change; when {@code owner} is a
     * LifecycleOwner the callback is dropped once it is destroyed.
     */
    public static void observeDataChange(Context owner, IDeviceIcon.DataChangeCallback callback) {
        if (callback == null)
            return;
        sCallbacks.addIfAbsent(callback);
        if (owner instanceof LifecycleOwner) {
            ((LifecycleOwner) owner).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(LifecycleOwner source) {
                    sCallbacks.remove(callback);
                }
            });
        }
    }

    /** The icon of the model (every model gets the plain device icon). */
    public static IconData getIconData(String modelName, String type) {
        String color = "dark".equalsIgnoreCase(sColorStyle) ? "#E0E0E0" : "#455A64";
        String svg = String.format(Locale.US,
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"96\" height=\"96\" viewBox=\"0 0 96 96\">"
                        + "<rect x=\"20\" y=\"8\" width=\"56\" height=\"80\" rx=\"6\" fill=\"%1$s\"/>"
                        + "<rect x=\"28\" y=\"20\" width=\"40\" height=\"10\" rx=\"2\" fill=\"#FFFFFF\"/>"
                        + "<rect x=\"28\" y=\"36\" width=\"40\" height=\"10\" rx=\"2\" fill=\"#FFFFFF\"/>"
                        + "<rect x=\"28\" y=\"52\" width=\"40\" height=\"10\" rx=\"2\" fill=\"#FFFFFF\"/>"
                        + "<circle cx=\"48\" cy=\"75\" r=\"4\" fill=\"#4CAF50\"/></svg>", color);
        return new IconData(modelName == null ? "" : modelName.toLowerCase(Locale.US), svg);
    }
}
