// Stand-in for the outside HTTP library's string helpers.
package org.kymjs.kjframe.b;

import java.util.regex.Pattern;

public class d {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean a(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean b(CharSequence email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
