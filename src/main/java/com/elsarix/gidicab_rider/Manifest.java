/*
 * Holds the app's custom permission names as string constants in a nested class.
 */
package com.elsarix.gidicab_rider;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elsarix.gidicab_rider.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.elsarix.gidicab_rider.permission.MAPS_RECEIVE";
    }
}
