/*
 * Three independent Robolectric tests, each driving one helper through a fixed call order and
 * checking one outcome: the home page tile count after a release-then-add transaction, the
 * partition list after adding to what is already stored, and a tracker rebuilt from a Parcel.
 */
package com.daltano.wdm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.preference.PreferenceManager;

import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.CachedThumbnail;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The app's helpers as its screens and service hold them: id reuse, the partition list, the value tracker. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void homepageTilesAddedAfterARemovalKeepEveryTile() {
        Realm realm = Realm.getDefaultInstance();
        // Taken before the transaction: one row deleted and two tiles added must leave exactly one
        // more, so with 5 before the check wants 6.
        long tiles = realm.where(Bookmark.class).count();
        realm.executeTransaction(r -> {
            // as the home page removes a tile
            Bookmark first = r.where(Bookmark.class).findFirst();
            DownloadManager.idGenerator.releaseHomepageId(first.getRowId());
            first.deleteFromRealm();
            for (String url : new String[]{"https://a.example/", "https://b.example/"}) {
                CachedThumbnail thumb = new CachedThumbnail();
                thumb.setUrl(url);
                thumb.addToHomepage(r);
            }
        });
        assertEquals(tiles + 1, realm.where(Bookmark.class).count());
        realm.close();
    }

    @Test
    public void partitionsAddedTogetherJoinTheStoredOnes() {
        PartitionList partitions = new PartitionList(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), null);
        String stored = partitions.get(0);
        partitions.addAll(Arrays.asList("/storage/1234-5678"));
        assertTrue(partitions.contains(stored));
        assertTrue(partitions.contains("/storage/1234-5678"));
    }

    @Test
    public void trackerRestoredFromAParcelTakesNewValues() {
        TwoValueTracker<Boolean> tracker = new TwoValueTracker<>((oldValue, newValue) -> { });
        tracker.addValue(false);
        Parcel parcel = Parcel.obtain();
        tracker.writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from where writeToParcel began.
        parcel.setDataPosition(0);
        TwoValueTracker<Boolean> restored = TwoValueTracker.CREATOR.createFromParcel(parcel);
        // A restored tracker must still accept values: true added after the stored false becomes
        // the latest.
        restored.addValue(true);
        assertEquals(true, restored.getLatest());
    }
}
