/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package lv.bravinia.norgate.norgatebasic;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "lv.bravinia.norgate.norgatebasic.permission.C2D_MESSAGE";
    }
}
