// Stands in for Realm's CompactOnLaunchCallback: decides whether a file is compacted when first opened.
package io.realm;

public interface CompactOnLaunchCallback {
    boolean shouldCompact(long totalBytes, long usedBytes);
}
