package com.eltedex.rtpi;

/**
 * Holds the app's custom permission names as string constants, grouped in a nested permission
 * class.
 */
public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "com.eltedex.rtpi.permission.MAPS_RECEIVE";

        public static final String C2D_MESSAGE = "com.eltedex.rtpi.permission.C2D_MESSAGE";
    }
}
