// Stand-in for the event-transport scheduler; compile-only, never built by the app.
package l1;

import java.util.logging.Logger;

public final class b_2 {
    public static final Logger f = Logger.getLogger("Transport");
    public Backends c;
    public o1.c_2 e;

    /** The registry of transport backends, by name. */
    public static final class Backends {
        public h1.e_2 a(String name) { return null; }
    }
}
