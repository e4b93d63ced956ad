/*
 * Holds the permission name string for cloud-to-device messages in this package.
 */
package com.mobile.bizo.fiszki.es;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.mobile.bizo.fiszki.es.permission.C2D_MESSAGE";
    }
}
