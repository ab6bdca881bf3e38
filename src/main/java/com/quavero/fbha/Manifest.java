/*
 * Holds the package's C2D_MESSAGE permission name as a constant nested under permission.
 */
package com.quavero.fbha;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.quavero.fbha.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
