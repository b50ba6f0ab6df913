/*
 * Gives typed access to the views of the activity_prodetail layout, whose root is a LinearLayout.
 * The two inflate methods inflate that layout and delegate to bind, the only path to the private
 * constructor. bind resolves each required child by id in a fixed order and casts it to its field
 * type. The included section under layout_international_pay becomes an
 * IncludeInternationalPayContentBinding, and the custom MixADView is bound like any other view.
 * The first id not found stops the process with an exception naming that id, so a usable instance
 * always has every field set.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syravio.temon_base.widget.MixADView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import vi.com.temon.R;

public final class ActivityProdetailBinding implements ViewBinding {
  /**
   * Root of the tree, returned by getRoot as a LinearLayout; bind casts the passed root to that
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the binding of the included section, not the included view itself; bind creates it from
   * the view found under layout_international_pay.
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
  public final LinearLayout mLayoutDetail;

  @NonNull
  public final LinearLayout mLayoutDetailPic;

  @NonNull
  public final LinearLayout mLayoutInternationalPay;

  @NonNull
  public final ConstraintLayout mLayoutQr;

  @NonNull
  public final LinearLayout mLayoutQr1;

  @NonNull
  public final LinearLayout mLayoutQr2;

  @NonNull
  public final RelativeLayout mLayoutVideo;

  /**
   * Custom view class from the base widget package; the view under R.id.mMixADView must be an
   * instance of it, or the cast in bind fails.
   */
  @NonNull
  public final MixADView mMixADView;

  /**
   * Declared as a plain TextView here, so only TextView behaviour is reachable through this field
   * without a further cast.
   */
  @NonNull
  public final TextView mTvCancel;

  @NonNull
  public final TextView mTvCount;

  @NonNull
  public final TextView mTvName;

  @NonNull
  public final TextView mTvPrice;

  @NonNull
  public final TextView mTvQr1;

  @NonNull
  public final TextView mTvQr2;

  /**
   * Only bind calls this, after each view has been found, so no argument reaching it is null.
   */
  private ActivityProdetailBinding(@NonNull LinearLayout rootView,
      @NonNull IncludeInternationalPayContentBinding mInternationalPayContent,
      @NonNull ImageView mIvPic, @NonNull ImageView mIvQr1, @NonNull ImageView mIvQr2,
      @NonNull LinearLayout mLayoutDetail, @NonNull LinearLayout mLayoutDetailPic,
      @NonNull LinearLayout mLayoutInternationalPay, @NonNull ConstraintLayout mLayoutQr,
      @NonNull LinearLayout mLayoutQr1, @NonNull LinearLayout mLayoutQr2,
      @NonNull RelativeLayout mLayoutVideo, @NonNull MixADView mMixADView,
      @NonNull TextView mTvCancel, @NonNull TextView mTvCount, @NonNull TextView mTvName,
      @NonNull TextView mTvPrice, @NonNull TextView mTvQr1, @NonNull TextView mTvQr2) {
    this.rootView = rootView;
    this.mInternationalPayContent = mInternationalPayContent;
    this.mIvPic = mIvPic;
    this.mIvQr1 = mIvQr1;
    this.mIvQr2 = mIvQr2;
    this.mLayoutDetail = mLayoutDetail;
    this.mLayoutDetailPic = mLayoutDetailPic;
    this.mLayoutInternationalPay = mLayoutInternationalPay;
    this.mLayoutQr = mLayoutQr;
    this.mLayoutQr1 = mLayoutQr1;
    this.mLayoutQr2 = mLayoutQr2;
    this.mLayoutVideo = mLayoutVideo;
    this.mMixADView = mMixADView;
    this.mTvCancel = mTvCancel;
    this.mTvCount = mTvCount;
    this.mTvName = mTvName;
    this.mTvPrice = mTvPrice;
    this.mTvQr1 = mTvQr1;
    this.mTvQr2 = mTvQr2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and without attaching; the caller adds getRoot to a
   * container later.
   */
  @NonNull
  public static ActivityProdetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; parent, if present, only provides layout parameters
    // for the root.
    View root = inflater.inflate(R.layout.activity_prodetail, parent, false);
    // Setting attachToParent needs a non-null parent, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    // Because binding happens after addView, a missing view raises the exception with the root
    // already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityProdetailBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // id is assigned just before each lookup, so after a break out of this block it names exactly
    // the view that was not found.
    missingId: {
      id = R.id.layout_international_pay;
      View layoutInternationalPay = ViewBindings.findChildViewById(rootView, id);
      if (layoutInternationalPay == null) {
        break missingId;
      }
      // The view under layout_international_pay is passed to its own binding class right away,
      // before the lookups that follow.
      IncludeInternationalPayContentBinding mInternationalPayContent = IncludeInternationalPayContentBinding.bind(layoutInternationalPay);

      id = R.id.mIvPic;
      // findChildViewById searches the root's descendants by id; a match of the wrong class fails
      // this cast with ClassCastException instead of the NullPointerException below.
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

      id = R.id.mLayoutDetail;
      LinearLayout mLayoutDetail = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutDetail == null) {
        break missingId;
      }

      id = R.id.mLayoutDetailPic;
      LinearLayout mLayoutDetailPic = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutDetailPic == null) {
        break missingId;
      }

      id = R.id.mLayoutInternationalPay;
      LinearLayout mLayoutInternationalPay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutInternationalPay == null) {
        break missingId;
      }

      id = R.id.mLayoutQr;
      ConstraintLayout mLayoutQr = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutQr == null) {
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

      id = R.id.mLayoutVideo;
      RelativeLayout mLayoutVideo = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutVideo == null) {
        break missingId;
      }

      id = R.id.mMixADView;
      // Same lookup as the others, cast to MixADView, so the layout must declare that class for
      // this id.
      MixADView mMixADView = (MixADView) ViewBindings.findChildViewById(rootView, id);
      if (mMixADView == null) {
        break missingId;
      }

      id = R.id.mTvCancel;
      TextView mTvCancel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvCancel == null) {
        break missingId;
      }

      id = R.id.mTvCount;
      TextView mTvCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvCount == null) {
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

      // Runs only after all lookups succeed; the root is cast to LinearLayout, so a root of any
      // other type fails here.
      return new ActivityProdetailBinding((LinearLayout) rootView, mInternationalPayContent, mIvPic,
          mIvQr1, mIvQr2, mLayoutDetail, mLayoutDetailPic, mLayoutInternationalPay, mLayoutQr,
          mLayoutQr1, mLayoutQr2, mLayoutVideo, mMixADView, mTvCancel, mTvCount, mTvName, mTvPrice,
          mTvQr1, mTvQr2);
    }
    // Example: if mTvCount is missing, id still equals R.id.mTvCount, and getResourceName yields
    // its full package:type/entry name, ending in id/mTvCount.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix with that name; the lookups run in order, so only the
    // first absent id is reported even if more are missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
