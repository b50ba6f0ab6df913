/*
 * Gives typed access to the activity_pay_wxface layout: QR code images with their labels and
 * logos, name, price and hint texts, two EffectColorButton buttons, several container layouts and
 * a nested binding for an included sub-layout. inflate builds the tree, and bind resolves every id
 * against it, failing with the name of the first required view it cannot find. Three containers
 * are optional: bind stores null for them instead of failing, so code that reads those fields must
 * check for null, while every other field is non-null. The constructor is private and every field
 * final, so a binding reflects exactly one inflated tree.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syravio.temon_base.widget.EffectColorButton;
import com.syravio.temon_mainboard.R;

public final class ActivityPayWxfaceBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final EffectColorButton mBtnPayWx;

    /**
     * Holds a binding object rather than a View, so the included sub-layout's views are reached
     * through this nested binding's own fields.
     */
    @NonNull
    public final IncludeInternationalPayContentBinding mInternationalPayContent;

    @NonNull
    public final ImageView mIvPic;

    @NonNull
    public final ImageView mIvQr1;

    @NonNull
    public final ImageView mIvQr2;

    @NonNull
    public final ImageView mIvQrLogoAli;

    @NonNull
    public final ImageView mIvQrLogoWx;

    @NonNull
    public final LinearLayout mLayoutHintMixLogo;

    @NonNull
    public final LinearLayout mLayoutInternationalPay;

    /**
     * Nullable because bind never checks this lookup: the field is null when the inflated tree has
     * no view with this id.
     */
    @Nullable
    public final LinearLayout mLayoutPayInfo;

    /**
     * Same rule as mLayoutPayInfo: null when the tree has no view with this id, and bind does not
     * fail.
     */
    @Nullable
    public final LinearLayout mLayoutProductList;

    @NonNull
    public final ConstraintLayout mLayoutQRCode;

    @NonNull
    public final LinearLayout mLayoutQr1;

    @NonNull
    public final LinearLayout mLayoutQr2;

    /**
     * The third unchecked lookup in bind; null when absent, so callers must test it before use.
     */
    @Nullable
    public final LinearLayout mLayoutQrPanel;

    @NonNull
    public final EffectColorButton mTvCancel;

    @NonNull
    public final TextView mTvHint;

    @NonNull
    public final TextView mTvName;

    @NonNull
    public final TextView mTvPrice;

    @NonNull
    public final TextView mTvQr1;

    @NonNull
    public final TextView mTvQr2;

    /**
     * The argument order must match the call at the end of bind. Many arguments share a type, so a
     * swapped pair would still compile but would store the wrong views in the wrong fields.
     */
    private ActivityPayWxfaceBinding(@NonNull ConstraintLayout rootView,
            @NonNull EffectColorButton mBtnPayWx,
            @NonNull IncludeInternationalPayContentBinding mInternationalPayContent,
            @NonNull ImageView mIvPic, @NonNull ImageView mIvQr1, @NonNull ImageView mIvQr2,
            @NonNull ImageView mIvQrLogoAli, @NonNull ImageView mIvQrLogoWx,
            @NonNull LinearLayout mLayoutHintMixLogo, @NonNull LinearLayout mLayoutInternationalPay,
            @Nullable LinearLayout mLayoutPayInfo, @Nullable LinearLayout mLayoutProductList,
            @NonNull ConstraintLayout mLayoutQRCode, @NonNull LinearLayout mLayoutQr1,
            @NonNull LinearLayout mLayoutQr2, @Nullable LinearLayout mLayoutQrPanel,
            @NonNull EffectColorButton mTvCancel, @NonNull TextView mTvHint,
            @NonNull TextView mTvName, @NonNull TextView mTvPrice, @NonNull TextView mTvQr1,
            @NonNull TextView mTvQr2) {
        this.rootView = rootView;
        this.mBtnPayWx = mBtnPayWx;
        this.mInternationalPayContent = mInternationalPayContent;
        this.mIvPic = mIvPic;
        this.mIvQr1 = mIvQr1;
        this.mIvQr2 = mIvQr2;
        this.mIvQrLogoAli = mIvQrLogoAli;
        this.mIvQrLogoWx = mIvQrLogoWx;
        this.mLayoutHintMixLogo = mLayoutHintMixLogo;
        this.mLayoutInternationalPay = mLayoutInternationalPay;
        this.mLayoutPayInfo = mLayoutPayInfo;
        this.mLayoutProductList = mLayoutProductList;
        this.mLayoutQRCode = mLayoutQRCode;
        this.mLayoutQr1 = mLayoutQr1;
        this.mLayoutQr2 = mLayoutQr2;
        this.mLayoutQrPanel = mLayoutQrPanel;
        this.mTvCancel = mTvCancel;
        this.mTvHint = mTvHint;
        this.mTvName = mTvName;
        this.mTvPrice = mTvPrice;
        this.mTvQr1 = mTvQr1;
        this.mTvQr2 = mTvQr2;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPayWxfaceBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root gets no container layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPayWxfaceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root gets its layout params; attachToRoot stays false,
        // and attaching happens below only when asked for.
        View root = inflater.inflate(com.syravio.temon_mainboard.R.layout.activity_pay_wxface, parent, false);
        // attachToParent true requires a non-null parent, otherwise addView is called on null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPayWxfaceBinding bind(@NonNull View rootView) {
        // A missing required view breaks out with its id for the error message;
        // optional views may be null.
        int id;
        missingId: {
            // Lookups run top to bottom, and the first missing required view ends the block. With
            // several views absent, the exception names only the earliest: if mIvQr1 and mTvPrice
            // are both missing, the message reports mIvQr1.
            id = com.syravio.temon_mainboard.R.id.mBtnPayWx;
            EffectColorButton mBtnPayWx = ViewBindings.findChildViewById(rootView, id);
            if (mBtnPayWx == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mInternationalPayContent;
            // Found as a plain View, because only the included root is needed here; its contents
            // are resolved by the nested bind below.
            View mInternationalPayContent = ViewBindings.findChildViewById(rootView, id);
            if (mInternationalPayContent == null) {
                break missingId;
            }
            // The nested bind runs before the remaining lookups, so any failure it raises surfaces
            // ahead of a later missing view in this layout. Only the resulting binding is kept,
            // not the raw view.
            IncludeInternationalPayContentBinding binding_mInternationalPayContent = IncludeInternationalPayContentBinding.bind(mInternationalPayContent);

            id = com.syravio.temon_mainboard.R.id.mIvPic;
            ImageView mIvPic = ViewBindings.findChildViewById(rootView, id);
            if (mIvPic == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mIvQr1;
            ImageView mIvQr1 = ViewBindings.findChildViewById(rootView, id);
            if (mIvQr1 == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mIvQr2;
            ImageView mIvQr2 = ViewBindings.findChildViewById(rootView, id);
            if (mIvQr2 == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mIvQrLogoAli;
            ImageView mIvQrLogoAli = ViewBindings.findChildViewById(rootView, id);
            if (mIvQrLogoAli == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mIvQrLogoWx;
            ImageView mIvQrLogoWx = ViewBindings.findChildViewById(rootView, id);
            if (mIvQrLogoWx == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mLayoutHintMixLogo;
            LinearLayout mLayoutHintMixLogo = ViewBindings.findChildViewById(rootView, id);
            if (mLayoutHintMixLogo == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mLayoutInternationalPay;
            LinearLayout mLayoutInternationalPay = ViewBindings.findChildViewById(rootView, id);
            if (mLayoutInternationalPay == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mLayoutPayInfo;
            // There is no null check here, so a missing view is passed on as null. id is
            // overwritten by the next assignment before any break, so an optional miss never
            // decides the error message.
            LinearLayout mLayoutPayInfo = ViewBindings.findChildViewById(rootView, id);

            id = com.syravio.temon_mainboard.R.id.mLayoutProductList;
            LinearLayout mLayoutProductList = ViewBindings.findChildViewById(rootView, id);

            id = com.syravio.temon_mainboard.R.id.mLayoutQRCode;
            // Declared as ConstraintLayout: the generic lookup casts at this assignment, so a view
            // of another type with this id throws ClassCastException rather than the missing-view
            // error.
            ConstraintLayout mLayoutQRCode = ViewBindings.findChildViewById(rootView, id);
            if (mLayoutQRCode == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mLayoutQr1;
            LinearLayout mLayoutQr1 = ViewBindings.findChildViewById(rootView, id);
            if (mLayoutQr1 == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mLayoutQr2;
            LinearLayout mLayoutQr2 = ViewBindings.findChildViewById(rootView, id);
            if (mLayoutQr2 == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mLayoutQrPanel;
            // Optional like mLayoutPayInfo: the value may be null, and the next required lookup
            // reassigns id first.
            LinearLayout mLayoutQrPanel = ViewBindings.findChildViewById(rootView, id);

            id = com.syravio.temon_mainboard.R.id.mTvCancel;
            EffectColorButton mTvCancel = ViewBindings.findChildViewById(rootView, id);
            if (mTvCancel == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mTvHint;
            TextView mTvHint = ViewBindings.findChildViewById(rootView, id);
            if (mTvHint == null) {
                break missingId;
            }

            // R here is the imported com.syravio.temon_mainboard.R, the same class as the fully
            // qualified references around it.
            id = R.id.mTvName;
            TextView mTvName = ViewBindings.findChildViewById(rootView, id);
            if (mTvName == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mTvPrice;
            TextView mTvPrice = ViewBindings.findChildViewById(rootView, id);
            if (mTvPrice == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mTvQr1;
            TextView mTvQr1 = ViewBindings.findChildViewById(rootView, id);
            if (mTvQr1 == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mTvQr2;
            TextView mTvQr2 = ViewBindings.findChildViewById(rootView, id);
            if (mTvQr2 == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout, or the cast throws after all lookups have
            // succeeded.
            return new ActivityPayWxfaceBinding((ConstraintLayout) rootView, mBtnPayWx,
                    binding_mInternationalPayContent, mIvPic, mIvQr1, mIvQr2, mIvQrLogoAli,
                    mIvQrLogoWx, mLayoutHintMixLogo, mLayoutInternationalPay, mLayoutPayInfo,
                    mLayoutProductList, mLayoutQRCode, mLayoutQr1, mLayoutQr2, mLayoutQrPanel,
                    mTvCancel, mTvHint, mTvName, mTvPrice, mTvQr1, mTvQr2);
        }
        // Reached only through a break; id holds the id of the required view that was missing,
        // converted to its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
