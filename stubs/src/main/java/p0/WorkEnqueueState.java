// Stand-in for the work library's enqueue state; compile-only, never built by the app.
package p0;

import java.util.ArrayList;
import java.util.List;

public final class WorkEnqueueState {
    public static final String TAG = "WorkContinuationImpl";
    public boolean enqueued;
    public final List<String> allIds = new ArrayList<>();

    public WorkEnqueueState(WorkManagerImpl manager, List requests) {}
}
