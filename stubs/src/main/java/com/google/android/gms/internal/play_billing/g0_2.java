// Stand-in for the billing library's outlined string joins; the app uses g(a, b) to build file names.
package com.google.android.gms.internal.play_billing;

public final class g0_2 {
    public static String f(String text, int value) { return text + value; }

    public static String g(String first, String second) { return first + second; }

    public static String h(String first, String second, String third) { return first + second + third; }

    public static String i(StringBuilder builder, String text, int value) { return builder.append(text).append(value).toString(); }
}
