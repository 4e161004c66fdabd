/*
 * Checks that Md5Util.md5 returns the lowercase hexadecimal MD5 digest of "abc".
 */
package com.nornenex.ezhouxing.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5UtilTest {

    @Test
    public void md5OfAKnownString() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
    }
}
