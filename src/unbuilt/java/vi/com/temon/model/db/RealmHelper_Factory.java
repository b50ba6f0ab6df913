/*
 * Supplies RealmHelper objects through one shared, stateless factory instance whose get() builds a
 * new RealmHelper on every call.
 */
package vi.com.temon.model.db;

import g2.b_2;

public final class RealmHelper_Factory implements b_2<RealmHelper> {
    private static final RealmHelper_Factory INSTANCE = new RealmHelper_Factory();

    public static b_2<RealmHelper> create() {
        return INSTANCE;
    }

    @Override
    public RealmHelper get() {
        return new RealmHelper();
    }
}
