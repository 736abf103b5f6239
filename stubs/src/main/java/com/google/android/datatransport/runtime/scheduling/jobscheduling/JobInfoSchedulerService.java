// Stand-in for the event-transport job service; compile-only, never built by the app.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobService;

public abstract class JobInfoSchedulerService extends JobService {}
