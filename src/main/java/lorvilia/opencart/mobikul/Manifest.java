/*
 * Holds one custom permission name as Manifest.permission.C2D_MESSAGE.
 */
package lorvilia.opencart.mobikul;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.exampleshop.android.permission.C2D_MESSAGE";
    }
}
