/*
 * Tests DownloadStore, which keeps in-progress downloads and completed ones under the Hawk keys
 * my_downloads_temp and my_downloads_list, alongside in-memory copies. Writes go through the store
 * and are checked both by reading Hawk directly and through the store's lookups. The list shown to
 * the user merges both collections.
 */
package com.fenvevia.webseries.Utils;

import static org.junit.Assert.*;

import com.fenvevia.webseries.entity.DownloadItem;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    /**
     * Saving empty lists through the store resets Hawk and the in-memory copies together.
     */
    @Before
    public void setUp() {
        // The store's in-memory mirrors outlive one test.
        DownloadStore.saveTempDownloads(new ArrayList<>());
        DownloadStore.saveCompletedDownloads(new ArrayList<>());
    }

    @Test
    public void upsertRemoveAndMoveToCompletedArePersisted() {
        // The two lists match items on the first two constructor values. The fourth value is the
        // download id that findTempByDownloadId searches.
        DownloadItem movie = new DownloadItem(5, null, "movie", 100L, 1000L);
        DownloadItem episode = new DownloadItem(6, 2, "episode", 200L, 2000L);
        DownloadStore.upsertTempDownload(movie);
        DownloadStore.upsertTempDownload(episode);
        DownloadItem movieAgain = new DownloadItem(5, null, "movie", 300L, 1000L);
        movieAgain.setStatus(DownloadStore.STATUS_PAUSED);
        // movieAgain has the same keys as movie (5 and null), so it replaces movie in its slot.
        // Download id 100 can then no longer be found, and the list still holds two items.
        DownloadStore.upsertTempDownload(movieAgain);

        List<DownloadItem> stored = Hawk.get("my_downloads_temp");
        assertEquals(2, stored.size());
        assertEquals(300L, stored.get(0).getDownloadid()); // replaced in place
        assertEquals(DownloadStore.STATUS_PAUSED, DownloadStore.findTempByDownloadId(300L).getStatus());
        assertNull(DownloadStore.findTempByDownloadId(100L));

        // A new object with equal keys is passed in, so matching is by value, not identity. The
        // item leaves the temp list and is stored with STATUS_COMPLETED.
        DownloadStore.moveToCompleted(new DownloadItem(6, 2, "episode", 200L, 2000L));
        assertEquals(1, DownloadStore.getTempDownloads().size());
        List<DownloadItem> completed = Hawk.get("my_downloads_list");
        assertEquals(1, completed.size());
        assertEquals(DownloadStore.STATUS_COMPLETED, completed.get(0).getStatus());

        // The -1 key matches the null that movie was stored with.
        DownloadStore.removeTempDownload(new DownloadItem(5, -1, "movie", 0L, 0L)); // null element keys as -1
        assertTrue(DownloadStore.getTempDownloads().isEmpty());
    }

    @Test
    public void uiListIsNewestFirstWithoutFinishedTempItems() {
        // The expected order is newest first: recent, whose updatedAt is 5000, then completed at
        // 3000, then old at 1000. doneInTemp, at 9000, is left out because a completed item still
        // in the temp list is not shown.
        DownloadItem old = new DownloadItem(1, null, "movie", 1L, 1000L);
        DownloadItem recent = new DownloadItem(2, null, "movie", 2L, 1000L);
        recent.setUpdatedAt(5000L);
        DownloadItem doneInTemp = new DownloadItem(3, null, "movie", 3L, 9000L);
        doneInTemp.setStatus(DownloadStore.STATUS_COMPLETED);
        DownloadItem completed = new DownloadItem(4, null, "movie", 4L, 3000L);
        DownloadStore.saveTempDownloads(List.of(old, recent, doneInTemp));
        DownloadStore.saveCompletedDownloads(List.of(completed));

        List<DownloadItem> ui = DownloadStore.getDownloadsForUi();
        assertEquals(3, ui.size());
        assertEquals(Integer.valueOf(2), ui.get(0).getId());
        assertEquals(Integer.valueOf(4), ui.get(1).getId());
        assertEquals(DownloadStore.STATUS_COMPLETED, ui.get(1).getStatus());
        assertEquals(Integer.valueOf(1), ui.get(2).getId());
    }
}
