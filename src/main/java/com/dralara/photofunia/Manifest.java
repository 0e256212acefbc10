package com.dralara.photofunia;

/**
 * Holds the package-scoped C2D_MESSAGE permission name used for GCM.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dralara.photofunia.permission.C2D_MESSAGE";
    }
}
