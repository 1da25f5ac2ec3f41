/*
 * Keeps two persisted lists of DownloadItem records, one in progress and one completed, in Hawk
 * under separate keys, and mirrors each in a static in-memory list. Every save writes the mirror
 * first and then Hawk. Every read takes the Hawk list and appends any mirrored item it lacks, so a
 * failed or empty Hawk read still returns what this process last saved. Items are matched by id,
 * element and type, not by object identity. All public methods synchronize on the class, so a
 * read-modify-write such as an upsert runs as a single step.
 */
package com.fenvevia.webseries.Utils;

import com.fenvevia.webseries.entity.DownloadItem;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class DownloadStore {

    /**
     * Only STATUS_COMPLETED is examined in this class; the other values are just set on items.
     */
    public static final String STATUS_QUEUED = "queued";
    public static final String STATUS_DOWNLOADING = "downloading";
    public static final String STATUS_PAUSED = "paused";
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_CANCELED = "canceled";

    private static final String KEY_TEMP = "my_downloads_temp";
    private static final String KEY_COMPLETED = "my_downloads_list";

    // Mirror lists to avoid full data loss if Hawk reads fail temporarily.
    private static final List<DownloadItem> RUNTIME_TEMP = new ArrayList<>();
    private static final List<DownloadItem> RUNTIME_COMPLETED = new ArrayList<>();

    private DownloadStore() {
    }

    /**
     * Builds the identity key for an item. Null parts become -1 or an empty string, so id 12 with
     * a null element and type gives "12_-1_". Items with equal keys are treated as the same
     * download throughout.
     */
    private static String buildKey(DownloadItem item) {
        int id = item.getId() == null ? -1 : item.getId();
        int element = item.getElement() == null ? -1 : item.getElement();
        String type = item.getType() == null ? "" : item.getType();
        return id + "_" + element + "_" + type;
    }

    /**
     * Does a linear search by key and returns the first match. It returns -1 when nothing matches,
     * and also for a null list or item.
     */
    private static int findIndex(List<DownloadItem> list, DownloadItem item) {
        if (list == null || item == null) return -1;
        String key = buildKey(item);
        for (int i = 0; i < list.size(); i++) {
            DownloadItem current = list.get(i);
            if (current == null) continue;
            if (buildKey(current).equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses updatedAt when positive, else createdAt when positive, else 0, which sorts such items
     * last in newest-first order.
     */
    private static long resolveSortTime(DownloadItem item) {
        if (item == null) return 0L;
        long updated = item.getUpdatedAt();
        if (updated > 0L) return updated;
        long created = item.getCreatedAt();
        if (created > 0L) return created;
        return 0L;
    }

    /**
     * Copies the elements rather than keeping the source list, so later adds or removes on the
     * caller's list do not change the mirror.
     */
    private static void replaceRuntimeList(List<DownloadItem> runtime, List<DownloadItem> source) {
        runtime.clear();
        if (source != null) {
            runtime.addAll(source);
        }
    }

    /**
     * Appends to target each mirrored item whose key it lacks; an item already in target keeps its
     * Hawk version.
     */
    private static void mergeMissing(List<DownloadItem> target, List<DownloadItem> runtime) {
        if (target == null || runtime == null) return;
        for (int i = 0; i < runtime.size(); i++) {
            DownloadItem item = runtime.get(i);
            if (item == null) continue;
            if (findIndex(target, item) < 0) {
                target.add(item);
            }
        }
    }

    /**
     * A Hawk exception is treated like an empty read. The caller may edit the returned list, but
     * nothing is stored until it is passed to saveTempDownloads.
     */
    public static synchronized List<DownloadItem> getTempDownloads() {
        List<DownloadItem> list = null;
        try {
            list = Hawk.get(KEY_TEMP);
        } catch (Exception ignored) {
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        if (!RUNTIME_TEMP.isEmpty()) {
            mergeMissing(list, RUNTIME_TEMP);
        }
        return list;
    }

    public static synchronized List<DownloadItem> getCompletedDownloads() {
        List<DownloadItem> list = null;
        try {
            list = Hawk.get(KEY_COMPLETED);
        } catch (Exception ignored) {
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        if (!RUNTIME_COMPLETED.isEmpty()) {
            mergeMissing(list, RUNTIME_COMPLETED);
        }
        return list;
    }

    /**
     * A null list clears the stored downloads. The mirror is replaced before the Hawk write, so it
     * still reflects this save if the write throws.
     */
    public static synchronized void saveTempDownloads(List<DownloadItem> list) {
        List<DownloadItem> safe = list != null ? list : new ArrayList<>();
        replaceRuntimeList(RUNTIME_TEMP, safe);
        try {
            Hawk.put(KEY_TEMP, safe);
        } catch (Exception ignored) {
        }
    }

    public static synchronized void saveCompletedDownloads(List<DownloadItem> list) {
        List<DownloadItem> safe = list != null ? list : new ArrayList<>();
        replaceRuntimeList(RUNTIME_COMPLETED, safe);
        try {
            Hawk.put(KEY_COMPLETED, safe);
        } catch (Exception ignored) {
        }
    }

    /**
     * An existing entry with the same key is replaced in place and keeps its position; otherwise
     * the item is appended. The whole list is then saved.
     */
    public static synchronized void upsertTempDownload(DownloadItem item) {
        if (item == null) return;
        List<DownloadItem> list = getTempDownloads();
        int idx = findIndex(list, item);
        if (idx >= 0) {
            list.set(idx, item);
        } else {
            list.add(item);
        }
        saveTempDownloads(list);
    }

    public static synchronized void upsertCompletedDownload(DownloadItem item) {
        if (item == null) return;
        List<DownloadItem> list = getCompletedDownloads();
        int idx = findIndex(list, item);
        if (idx >= 0) {
            list.set(idx, item);
        } else {
            list.add(item);
        }
        saveCompletedDownloads(list);
    }

    /**
     * Saves only when a matching entry was found, so removing an unknown item writes nothing.
     */
    public static synchronized void removeTempDownload(DownloadItem item) {
        if (item == null) return;
        List<DownloadItem> list = getTempDownloads();
        int idx = findIndex(list, item);
        if (idx >= 0) {
            list.remove(idx);
            saveTempDownloads(list);
        }
    }

    public static synchronized void removeCompletedDownload(DownloadItem item) {
        if (item == null) return;
        List<DownloadItem> list = getCompletedDownloads();
        int idx = findIndex(list, item);
        if (idx >= 0) {
            list.remove(idx);
            saveCompletedDownloads(list);
        }
    }

    /**
     * Returns the first in-progress item with the given download id, or null if none has it.
     */
    public static synchronized DownloadItem findTempByDownloadId(long downloadId) {
        List<DownloadItem> list = getTempDownloads();
        for (int i = 0; i < list.size(); i++) {
            DownloadItem item = list.get(i);
            if (item == null) continue;
            if (item.getDownloadid() == downloadId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds the display list from in-progress items not marked completed, then every completed
     * item, sorted newest first. Completed items are forced to completed status and progress 100
     * on the returned objects, but that change is not saved here.
     */
    public static synchronized List<DownloadItem> getDownloadsForUi() {
        List<DownloadItem> temp = getTempDownloads();
        List<DownloadItem> completed = getCompletedDownloads();
        List<DownloadItem> merged = new ArrayList<>();

        for (int i = 0; i < temp.size(); i++) {
            DownloadItem item = temp.get(i);
            if (item == null) continue;
            // Skipping these keeps a download from being listed twice when it appears in both
            // lists.
            if (STATUS_COMPLETED.equals(item.getStatus())) continue;
            merged.add(item);
        }

        for (int i = 0; i < completed.size(); i++) {
            DownloadItem item = completed.get(i);
            if (item == null) continue;
            item.setStatus(STATUS_COMPLETED);
            item.setProgress(100);
            merged.add(item);
        }

        Collections.sort(merged, new Comparator<DownloadItem>() {
            @Override
            public int compare(DownloadItem o1, DownloadItem o2) {
                long t1 = resolveSortTime(o1);
                long t2 = resolveSortTime(o2);
                // The arguments are reversed to give descending order, newest first.
                return Long.compare(t2, t1);
            }
        });

        return merged;
    }

    /**
     * Marks the item finished and stamps the current time before moving it. The removal from temp
     * and the upsert into completed both match by key, so changing these fields does not break
     * either match.
     */
    public static synchronized void moveToCompleted(DownloadItem source) {
        if (source == null) return;
        source.setStatus(STATUS_COMPLETED);
        source.setProgress(100);
        source.setErrorMessage("");
        source.setUpdatedAt(System.currentTimeMillis());
        removeTempDownload(source);
        upsertCompletedDownload(source);
    }

}
