// Stand-in for the outside payment SDK's resource holder: the view ids and texts its list adapters use.
package com.zenbevio.secure.c;

public class f {

    /** View ids of the rows built in a, l and n. */
    public static final class i {
        public static final int h = 0x7e000001;
        public static final int i = 0x7e000002;
        public static final int ad = 0x7e000003;
        public static final int ae = 0x7e000004;
        public static final int af = 0x7e000005;
        public static final int ag = 0x7e000006;
        public static final int ah = 0x7e000007;
    }

    /** Texts. */
    public static final class j {
        public static final String l = "储蓄卡";
        public static final String m = "信用卡";
        public static final String w = "默认";
        public static final String x = "暂不可用";
        public static final String z = "尾号%s";
    }
}
