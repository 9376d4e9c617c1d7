/*
 * Exposes one permission name as a compile-time string constant, grouped under a nested class.
 */
package com.alledex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alledex.gcm.permission.C2D_MESSAGE";
    }
}
