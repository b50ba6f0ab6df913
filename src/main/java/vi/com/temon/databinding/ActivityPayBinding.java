/*
 * Holds typed references to the views of the activity_pay layout, so callers read fields instead
 * of searching the tree themselves. Both inflate methods build the view tree and pass it to bind.
 * bind looks up each required child by id, casts it to its declared type and hands them all to the
 * private constructor; it can also be called on a tree inflated elsewhere. The included section
 * under layout_international_pay is wrapped in its own IncludeInternationalPayContentBinding
 * instead of being kept as a plain view. All fields are final, so the references never change once
 * the object exists.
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

import com.syravio.temon_base.widget.EffectColorButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import vi.com.temon.R;

public final class ActivityPayBinding implements ViewBinding {
  /**
   * Root of the inflated tree; it is kept private and exposed only through getRoot, whose return
   * type is narrowed from View to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A nested binding rather than a View: bind builds it from the view under
   * layout_international_pay, which is a different id from the one that fills
   * mLayoutInternationalPay.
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
  public final LinearLayout mLayoutHintMixLogo;

  @NonNull
  public final LinearLayout mLayoutInternationalPay;

  @NonNull
  public final ConstraintLayout mLayoutQRCode;

  @NonNull
  public final LinearLayout mLayoutQr1;

  @NonNull
  public final LinearLayout mLayoutQr2;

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
   * Private, so instances come only from bind, which has already checked that every argument was
   * found before storing it.
   */
  private ActivityPayBinding(@NonNull ConstraintLayout rootView,
      @NonNull IncludeInternationalPayContentBinding mInternationalPayContent,
      @NonNull ImageView mIvPic, @NonNull ImageView mIvQr1, @NonNull ImageView mIvQr2,
      @NonNull LinearLayout mLayoutHintMixLogo, @NonNull LinearLayout mLayoutInternationalPay,
      @NonNull ConstraintLayout mLayoutQRCode, @NonNull LinearLayout mLayoutQr1,
      @NonNull LinearLayout mLayoutQr2, @NonNull EffectColorButton mTvCancel,
      @NonNull TextView mTvHint, @NonNull TextView mTvName, @NonNull TextView mTvPrice,
      @NonNull TextView mTvQr1, @NonNull TextView mTvQr2) {
    this.rootView = rootView;
    this.mInternationalPayContent = mInternationalPayContent;
    this.mIvPic = mIvPic;
    this.mIvQr1 = mIvQr1;
    this.mIvQr2 = mIvQr2;
    this.mLayoutHintMixLogo = mLayoutHintMixLogo;
    this.mLayoutInternationalPay = mLayoutInternationalPay;
    this.mLayoutQRCode = mLayoutQRCode;
    this.mLayoutQr1 = mLayoutQr1;
    this.mLayoutQr2 = mLayoutQr2;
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

  /**
   * Passes a null parent and no attach, so layout attributes on the root element have no parent to
   * resolve against until the view is added somewhere.
   */
  @NonNull
  public static ActivityPayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; parent, when given, only supplies layout parameters
    // for the root.
    View root = inflater.inflate(R.layout.activity_pay, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown while the root
    // is already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPayBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // A failed lookup breaks out of this labeled block straight to the throw below; id always
    // holds the id of the last lookup tried, which is the one that failed.
    missingId: {
      id = R.id.layout_international_pay;
      View layoutInternationalPay = ViewBindings.findChildViewById(rootView, id);
      if (layoutInternationalPay == null) {
        break missingId;
      }
      // The included view is handed to its own binding class at once, before the remaining lookups
      // here run.
      IncludeInternationalPayContentBinding mInternationalPayContent = IncludeInternationalPayContentBinding.bind(layoutInternationalPay);

      id = R.id.mIvPic;
      // findChildViewById matches only on id; a view with this id but of another class fails the
      // cast with ClassCastException, not with the NullPointerException below.
      ImageView mIvPic = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mIvPic == null) {
        break missingId;
      }

      id = R.id.mIvQr1;
      ImageView mIvQr1 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mIvQr1 == null) {
        break missingId;
      }

      id = R.id.mIvQr2;
      ImageView mIvQr2 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mIvQr2 == null) {
        break missingId;
      }

      id = R.id.mLayoutHintMixLogo;
      LinearLayout mLayoutHintMixLogo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutHintMixLogo == null) {
        break missingId;
      }

      id = R.id.mLayoutInternationalPay;
      LinearLayout mLayoutInternationalPay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutInternationalPay == null) {
        break missingId;
      }

      id = R.id.mLayoutQRCode;
      ConstraintLayout mLayoutQRCode = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutQRCode == null) {
        break missingId;
      }

      id = R.id.mLayoutQr1;
      LinearLayout mLayoutQr1 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutQr1 == null) {
        break missingId;
      }

      id = R.id.mLayoutQr2;
      LinearLayout mLayoutQr2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutQr2 == null) {
        break missingId;
      }

      id = R.id.mTvCancel;
      EffectColorButton mTvCancel = (EffectColorButton) ViewBindings.findChildViewById(rootView, id);
      if (mTvCancel == null) {
        break missingId;
      }

      id = R.id.mTvHint;
      TextView mTvHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvHint == null) {
        break missingId;
      }

      id = R.id.mTvName;
      TextView mTvName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvName == null) {
        break missingId;
      }

      id = R.id.mTvPrice;
      TextView mTvPrice = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvPrice == null) {
        break missingId;
      }

      id = R.id.mTvQr1;
      TextView mTvQr1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvQr1 == null) {
        break missingId;
      }

      id = R.id.mTvQr2;
      TextView mTvQr2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvQr2 == null) {
        break missingId;
      }

      // Reached only when every lookup found a view; the root itself is cast to ConstraintLayout,
      // so a layout whose root is another type fails here.
      return new ActivityPayBinding((ConstraintLayout) rootView, mInternationalPayContent, mIvPic,
          mIvQr1, mIvQr2, mLayoutHintMixLogo, mLayoutInternationalPay, mLayoutQRCode, mLayoutQr1,
          mLayoutQr2, mTvCancel, mTvHint, mTvName, mTvPrice, mTvQr1, mTvQr2);
    }
    // Example: if mTvHint is absent, id still holds R.id.mTvHint, and getResourceName returns its
    // full name in package:type/entry form, ending in id/mTvHint.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException is used, so callers of bind and inflate declare nothing
    // and see the failure at runtime.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
