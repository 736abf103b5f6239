// Stand-in for the work library's request; compile-only, never built by the app.
package o0;

public class WorkRequest {}
