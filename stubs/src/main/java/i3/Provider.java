// Stand-in for the Play deep-link service provider interface; compile-only, never used by the app.
package i3;

public interface Provider {
    Object createDeepLinkService();
}
