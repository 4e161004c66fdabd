package com.nornenex.ezhouxing.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    @Test
    public void storesReadsAndRemovesAValue() {
        Context context = RuntimeEnvironment.getApplication();
        DataStore.setInternalData(context, "user_account_", "zhangsan");
        assertEquals("zhangsan", DataStore.getInternalData(context, "user_account_"));
        assertEquals("zhangsan", DataStore.getInternalData(context, "user_account_", true));
        DataStore.removeInternalData(context, "user_account_");
        assertEquals("", DataStore.getInternalData(context, "user_account_"));
    }
}
