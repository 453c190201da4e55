/*
 * Exposes a single permission name as a nested string constant.
 */
package com.zendavel.qvr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zendavel.qvrproclient.permission.C2D_MESSAGE";
    }
}
