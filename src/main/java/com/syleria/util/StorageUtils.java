package com.syleria.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.syleria.models.StorageDevice;

import java.io.File;
import java.util.ArrayList;

/**
 * The removable storage volumes (SD cards) that downloads can go to, each with its download
 * folder and free space.
 */
public class StorageUtils {

    public static ArrayList<StorageDevice> getStorageDevices(Context context) {
        ArrayList<StorageDevice> devices = new ArrayList<>();
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // The first one is the device's own storage.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                int android = path.indexOf("/Android/");
                String root = android > 0 ? path.substring(0, android) : path;
                StorageDevice device = new StorageDevice(root + new PathUtils().getAppFolderName(context));
                device.setRemovable(true);
                device.setFreeSpace(new File(root).getFreeSpace());
                devices.add(device);
            }
        }
        return devices;
    }
}
