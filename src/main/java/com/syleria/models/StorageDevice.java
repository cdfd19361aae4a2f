/*
 * Describes one storage volume by a path fixed at construction. Whether it is removable and how
 * much space is free are set afterwards by whoever probes the volume. Until then they read as
 * false and 0.
 */
package com.syleria.models;

/**
 * A storage volume that downloads can go to.
 */
public class StorageDevice {
    private final String path;
    private boolean removable;
    private long freeSpace;

    public StorageDevice(String path) {
        this.path = path;
    }

    public String getPath() { return path; }
    public boolean isRemovable() { return removable; }
    public void setRemovable(boolean removable) { this.removable = removable; }
    public long getFreeSpace() { return freeSpace; }
    public void setFreeSpace(long freeSpace) { this.freeSpace = freeSpace; }
}
