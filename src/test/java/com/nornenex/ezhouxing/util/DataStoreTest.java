/*
 * Checks DataStore's set, get and remove of a keyed string, and that a PrefsStore built without a
 * context still keeps a committed value in memory while external storage is unavailable.
 */
package com.nornenex.ezhouxing.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    @Test
    public void storesReadsAndRemovesAValue() {
        Context context = RuntimeEnvironment.getApplication();
        DataStore.setInternalData(context, "user_account_", "zhangsan");
        assertEquals("zhangsan", DataStore.getInternalData(context, "user_account_"));
        // The extra true argument gives the same value back here.
        assertEquals("zhangsan", DataStore.getInternalData(context, "user_account_", true));
        DataStore.removeInternalData(context, "user_account_");
        // After removal a read gives an empty string, not null.
        assertEquals("", DataStore.getInternalData(context, "user_account_"));
    }

    @Test
    public void storeWithoutContextOrStorageKeepsValuesInMemory() {
        // Storage is marked as removed before the store is built, so it cannot fall back to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PrefsStore store = new PrefsStore();
        PrefsStore.PrefsEditor editor = store.edit();
        editor.putString("user_account_", "zhangsan");
        editor.commit();
        // The committed value can be read back from the same store.
        assertEquals("zhangsan", store.read().getString("user_account_", null));
    }
}
