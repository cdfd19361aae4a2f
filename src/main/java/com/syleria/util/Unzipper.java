/*
 * Checks and unpacks .xapk zips for an XapkInstallationListener, which is told of each stage,
 * progress, lack of space and failure. unzip first sums the entry sizes against the free space,
 * then copies the .apk entries flat into destDir and the obb entries to external storage. cancel()
 * can be called from another thread and stops both the entry loop and copy.
 */
package com.syleria.util;

import android.os.Environment;

import com.syleria.core.listener.XapkInstallationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks an .xapk: a zip holding the app's .apk and, under Android/obb/, its expansion files,
 * which go to the device's obb folder.
 */
public class Unzipper {
    /**
     * volatile so that a cancel() from another thread is seen by the copy loops.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    /**
     * True at the first entry whose name ends in .apk, at any depth. Its content is not read.
     */
    public boolean isValidXapk(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                if (entries.nextElement().getName().endsWith(".apk")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when every file was written; false when cancelled or short of space. Of an
     * .xapk with split APKs, the base APK is the one reported as unzipped. A file that can't be
     * read is reported as a failed installation.
     */
    public boolean unzip(File source, File destDir, XapkInstallationListener listener) throws IOException {
        // Cleared so that a cancel from an earlier run does not stop this one.
        cancelled = false;
        try (ZipFile zip = new ZipFile(source)) {
            long needed = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                // getSize() is -1 when the size is unknown; max(0, …) counts such entries as zero.
                needed += Math.max(0, entries.nextElement().getSize());
            }
            if (destDir.getUsableSpace() < needed) {
                listener.notEnoughSpace();
                return false;
            }
            entries = zip.entries();
            while (entries.hasMoreElements() && !cancelled) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Directories are skipped. Entries that are neither .apk nor under Android/obb/
                // are ignored.
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.endsWith(".apk")) {
                    listener.unzippingApk();
                    // Only the file name is kept, so an APK in a subfolder of the zip lands
                    // directly in destDir.
                    File apk = new File(destDir, new File(name).getName());
                    if (!copy(zip, entry, apk, listener)) {
                        return false;
                    }
                    if (!apk.getName().startsWith("split_")) {
                        listener.unzippedApk(apk);
                    }
                } else if (name.startsWith("Android/obb/")) {
                    File obb = new File(Environment.getExternalStorageDirectory(), name);
                    obb.getParentFile().mkdirs();
                    listener.unzippingObb(obb);
                    if (!copy(zip, entry, obb, listener)) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            // Any read or write failure, including one inside copy, is reported with no file and
            // then rethrown.
            listener.installationFailed(null);
            throw e;
        }
        // A copy that returned false already returned above. Here cancelled only tells a complete
        // run from a stopped one.
        if (!cancelled) {
            listener.installingApk();
        }
        return !cancelled;
    }

    private boolean copy(ZipFile zip, ZipEntry entry, File target, XapkInstallationListener listener) throws IOException {
        // max(1, …) avoids dividing by zero for an empty entry or an unknown size. 4096 of 8192
        // bytes reports 50.
        long total = Math.max(1, entry.getSize());
        long done = 0;
        try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                listener.updateProgress((int) (done * 100 / total));
            }
        }
        return true;
    }
}
