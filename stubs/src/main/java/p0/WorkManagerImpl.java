// Stand-in for the work library's manager (it shares AppHelpers' leftover enqueue); compile-only, never built by the app.
package p0;

import java.util.concurrent.Executor;

public abstract class WorkManagerImpl extends app.teacher.util.AppHelpers {
    public Executor taskExecutor;
}
