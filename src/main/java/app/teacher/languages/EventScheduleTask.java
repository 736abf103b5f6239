/*
 * Runs one of two deferred actions picked by kind, with arguments held in Object fields and cast
 * back in run. Kind 0 forwards a purchase update to PlayMonetization. Any other kind, which the
 * first constructor sets, schedules a transport event through a named backend.
 */
package app.teacher.languages;

import java.util.List;
import java.util.logging.Logger;

public final class EventScheduleTask implements Runnable {

    public final int kind;
    public final Object backend;
    public final Object event;
    public final Object context;

    /**
     * Sets kind 1, so run takes the scheduling branch.
     */
    public EventScheduleTask(l1.b_2 backend, g1.i_2 event, NoOpProgressListener callback, g1.h_2 context) { this.kind = 1;
this.backend = backend;
this.context = context; this.event = event; }

    public EventScheduleTask(PlayMonetization backend, c1.b_2 event, List context) { this.kind = 0;
this.backend = backend; this.event = event; this.context = context; }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                PlayMonetization.purchasesUpdated(((PlayMonetization)backend), ((c1.b_2)event), ((List)context)); return;
            default:
                // Any exception in this branch is caught and logged as a warning, so run does not
                // throw from here.
                l1.b_2 scheduler = ((l1.b_2)backend); g1.i_2 transportContext = (g1.i_2) event; String backendName = transportContext.a; g1.h_2 transportEvent = (g1.h_2) context; scheduler.getClass(); Logger logger = l1.b_2.f; try {
                    // A null result for this name means the backend is not registered. Only a
                    // warning is logged and no work is queued; otherwise the event is passed
                    // through the backend and queued on the work scheduler.
                    h1.e_2 transportBackend = scheduler.c.a(backendName); if (transportBackend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered"; logger.warning(message);
                        new IllegalArgumentException(message);
                    } else { transportEvent = ((e1.c_2)transportBackend).a(transportEvent);
            o1.c_2 workScheduler = scheduler.e;
            l1.a_2 scheduleTask = new l1.a_2(0, scheduler, transportContext, transportEvent); ((n1.h_2)workScheduler).g(scheduleTask); }
        }
        catch (Exception e) { logger.warning("Error scheduling event " + e.getMessage()); }
        return;
        }
    }
}
