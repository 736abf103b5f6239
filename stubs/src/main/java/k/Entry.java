// Stand-in for a library future-helper type; compile-only, never built by the app.
package k;

public class Entry {}
