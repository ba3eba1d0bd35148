/*
 * Holds the full name of the app's own C2D_MESSAGE permission as a string constant.
 */
package com.fenvirel.taxicom423.driver;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenvirel.taxicom423.driver.permission.C2D_MESSAGE";
    }
}
