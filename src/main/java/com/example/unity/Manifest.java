/*
 * Holds the same two permission name constants, C2D_MESSAGE and RECEIVE_ADM_MESSAGE, in this
 * package.
 */
package com.example.unity;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.vellalia.superskater.permission.C2D_MESSAGE";
        public static final java.lang.String RECEIVE_ADM_MESSAGE="com.vellalia.superskater.permission.RECEIVE_ADM_MESSAGE";
    }
}
