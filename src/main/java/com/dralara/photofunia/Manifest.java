package com.dralara.photofunia;

/**
 * Holds the package-scoped permission names: C2D_MESSAGE used for GCM, UPLOAD that the upload
 * services require of the broadcasts that hand them files.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dralara.photofunia.permission.C2D_MESSAGE";
        public static final String UPLOAD="com.dralara.photofunia.permission.UPLOAD";
    }
}
