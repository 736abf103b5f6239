// Stand-in for the ad SDK's executors; compile-only, the app keeps ads off.
package d2;

import java.util.concurrent.Executor;

public final class b_2 {
    public static Executor a, b;
}
