package com.zendavel.qvr.qtshttp.qvrstation;

import java.util.HashMap;
import java.util.Map;

/**
 * One recording block of a camera, as listed by qplay.cgi cmd=searchfile. The entry keeps the
 * server's item as it came (its "prototype").
 */
public class QVRPlaybackFileEntry {
    private Map<String, Object> mFilePrototype = new HashMap<>();

    /** Keeps the item of the server's file list; a null item leaves the entry empty. */
    public void setFilePrototype(Map<String, Object> filePrototype) {
        mFilePrototype = filePrototype != null ? filePrototype : new HashMap<String, Object>();
    }

    /** The server's item of this block. */
    public Map<String, Object> getFilePrototype() {
        return mFilePrototype;
    }
}
