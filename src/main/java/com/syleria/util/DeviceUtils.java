/*
 * Runs one pm command inside a su shell and treats a non-zero exit as refusal. installSilently and
 * uninstallSilently turn that into true or false and report the outcome to InstallerActivity with
 * a status code.
 */
package com.syleria.util;

import android.content.Context;

import com.syleria.activities.InstallerActivity;
import com.syleria.util.RootShell.exceptions.RootDeniedException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Installs and uninstalls through the package manager with root rights, via `su`. When root is
 * denied, an install falls back on the system installer.
 */
public class DeviceUtils {

    public static boolean installSilently(String path, Context context) {
        try {
            // -r lets pm replace an installed package; the quotes keep a path with spaces as one
            // argument.
            runAsRoot("pm install -r \"" + path + "\"");
            return true;
        } catch (RootDeniedException e) {
            // The failure is recorded for this path before the system installer takes over.
            InstallerActivity.recordInstallFailure(context, path);
            InstallerActivity.notifyStatus(e, null, 303);
            InstallerActivity.startInstall(context, new File(path), false);
            return false;
        }
    }

    public static boolean uninstallSilently(String packagename) {
        try {
            runAsRoot("pm uninstall " + packagename);
            InstallerActivity.notifyStatus(packagename, 306);
            return true;
        } catch (RootDeniedException e) {
            InstallerActivity.notifyStatus(e, packagename, 307);
            return false;
        }
    }

    private static void runAsRoot(String command) throws RootDeniedException {
        try {
            Process process = Runtime.getRuntime().exec("su");
            try (OutputStream stdin = process.getOutputStream()) {
                // exit with no argument returns the last command's status, so a failing pm also
                // counts as refused.
                stdin.write((command + "\nexit\n").getBytes());
            }
            if (process.waitFor() != 0) {
                throw new RootDeniedException("su refused: " + command);
            }
        } catch (IOException | InterruptedException e) {
            throw new RootDeniedException("su not available: " + e.getMessage());
        }
    }
}
