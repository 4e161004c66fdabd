/*
 * Checks Borrow handling without a server. BorrowApi.parseBorrow must take the id and the image
 * URL from the JSON keys id and imgurl, and a Borrow with only its amount set must report a
 * progress of "0".
 */
package com.nornenex.ezhouxing.api;

import static org.junit.Assert.assertEquals;

import com.nornenex.ezhouxing.bean.Borrow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BorrowApiTest {

    @Test
    public void parseBorrowReadsIdAndImageUnderTheirKeys() throws Exception {
        JSONObject jo = new JSONObject("{\"id\":\"88\",\"name\":\"周转标\",\"amount\":\"10000\",\"balance\":\"5000\","
                + "\"interest\":\"12\",\"term\":\"3\",\"termtype\":\"1\",\"investtimes\":\"4\",\"mininvest\":\"100\","
                + "\"maxinvest\":\"0\",\"expire\":\"2016-01-01\",\"publish\":\"2015-12-01\",\"imgurl\":\"http://127.0.0.1/b.png\","
                + "\"actimgurl\":\"\",\"actdesc\":\"\"}");
        // The JSON carries every key as a string, including an empty actimgurl, but only the two
        // fields under test are asserted.
        Borrow borrow = BorrowApi.parseBorrow(jo);
        assertEquals("88", borrow.getId());
        assertEquals("http://127.0.0.1/b.png", borrow.getImgUrl());
    }

    @Test
    public void progressOfABorrowWithoutItsNeedIsZero() {
        Borrow borrow = new Borrow();
        borrow.setAmount("10000");
        assertEquals("0", borrow.getProgress());
    }
}
