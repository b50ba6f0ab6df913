/*
 * Hands out ImplPreferencesHelper objects through one shared, stateless factory whose get()
 * constructs a fresh instance on each call.
 */
package vi.com.temon.model.prefs;

import g2.b_2;

public final class ImplPreferencesHelper_Factory implements b_2<ImplPreferencesHelper> {
    private static final ImplPreferencesHelper_Factory INSTANCE = new ImplPreferencesHelper_Factory();

    /**
     * create() always returns the same INSTANCE and never a new factory.
     */
    public static b_2<ImplPreferencesHelper> create() {
        return INSTANCE;
    }

    @Override
    public ImplPreferencesHelper get() {
        return new ImplPreferencesHelper();
    }
}
