package app.teacher.languages;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Base of the monetization object: holds the activity, the accounts and the listener, and
 * publishes status() to the page as the "monetization" event.
 */
public abstract class MonetizationBase {
    public final Activity activity;
    public final AccountManager accounts;
    public final MainActivityCallback listener;

    /**
     * Only stores the three values: the subclass fields are not set yet, so nothing is published
     * from here.
     */
    MonetizationBase(Activity activity, AccountManager accounts, MainActivityCallback listener) {
        this.activity = activity;
        this.accounts = accounts;
        this.listener = listener;
    }

    static MonetizationBase create(MainActivity activity, AccountManager accounts, MainActivityCallback listener) {
        return new PlayMonetization(activity, accounts, listener);
    }

    /**
     * Sends the current status to the page. event() posts to the main thread, so any thread may
     * call this.
     */
    final void changed() { listener.activity.onMonetizationEvent(status()); }

    public abstract void resumed();
    public abstract void paused();
    public abstract void close();
    public abstract String status();
    public abstract void buy();
    public abstract void restore();
    public abstract void privacy();
    public abstract void manage();
    public abstract void accountChanged();
    public abstract void attachBannerHost(LinearLayout host);
    public abstract void audience();
    public abstract void boundary();
}
