package ibase.android.BaseE12.Metis;

/**
 * <p>
 * Provides the constants for the permission names defined in the apps' manifest
 */
public final class Manifest {
    /**
     * Permission name for registering for messages.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "ibase.android.BaseE12.Metis.permission.C2D_MESSAGE";
    }
}
