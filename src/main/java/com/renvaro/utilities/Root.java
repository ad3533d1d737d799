/*
 * Reports root when the build tags contain "test-keys" or when any fixed su or Superuser path
 * exists. The checks run in that order, and the first one that is true ends the test.
 */
package com.renvaro.utilities;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Detects a rooted device: a build signed with test keys, or an su binary or Superuser app in
 * one of the places root tools install them.
 */
public class Root {
    /**
     * hasSuBinary checks these in order and stops at the first path that exists.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
    };

    public boolean isDeviceRooted(Context context) {
        return isTestKeysBuild() || hasSuBinary();
    }

    private static boolean isTestKeysBuild() {
        String tags = Build.TAGS;
        // Build.TAGS can be null, and that counts as not a test-keys build.
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
