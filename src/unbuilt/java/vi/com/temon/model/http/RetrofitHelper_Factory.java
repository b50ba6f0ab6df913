/*
 * Builds RetrofitHelper objects, each wrapping a CommonApis value pulled from the stored a_2
 * source when get() runs.
 */
package vi.com.temon.model.http;

import g2.b_2;

import o3.a_2;

import vi.com.temon.model.http.api.CommonApis;

public final class RetrofitHelper_Factory implements b_2<RetrofitHelper> {
    private final a_2<CommonApis> mCommonApisProvider;

    public RetrofitHelper_Factory(a_2<CommonApis> mCommonApisProvider) {
        this.mCommonApisProvider = mCommonApisProvider;
    }

    public static b_2<RetrofitHelper> create(a_2<CommonApis> mCommonApisProvider) {
        return new RetrofitHelper_Factory(mCommonApisProvider);
    }

    @Override
    public RetrofitHelper get() {
        // The source is read on every call rather than once, so each RetrofitHelper receives
        // whatever CommonApis it yields at that moment.
        return new RetrofitHelper(mCommonApisProvider.get());
    }
}
