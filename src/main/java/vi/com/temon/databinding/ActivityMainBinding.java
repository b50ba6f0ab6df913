/*
 * Binds the activity_main layout to twenty typed child fields under a LinearLayout root. inflate
 * creates the view tree, optionally attaches it to a parent, and calls bind. bind resolves every
 * child by ID in a fixed order. The first child that cannot be found stops the whole binding with
 * an exception naming that ID, so any instance that exists has every field set.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syravio.temon_base.widget.VendingHomeStatusView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;
import vi.com.temon.ui.view.HomeTab;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; bind casts the passed view to LinearLayout
   * before storing it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout layoutInfo;

  @NonNull
  public final FrameLayout mFragment;

  @NonNull
  public final VendingHomeStatusView mHomeStatusLayout;

  /**
   * Four separate fields share the HomeTab type, each resolved from its own ID: mHomeTab1,
   * mHomeTabChannelSelection, mHomeTabKefu and mHomeTabLanguage.
   */
  @NonNull
  public final HomeTab mHomeTab1;

  @NonNull
  public final HomeTab mHomeTabChannelSelection;

  @NonNull
  public final LinearLayout mHomeTabContainer;

  @NonNull
  public final HomeTab mHomeTabKefu;

  @NonNull
  public final HomeTab mHomeTabLanguage;

  @NonNull
  public final ImageView mIvSignal;

  @NonNull
  public final ImageView mIvTemp;

  @NonNull
  public final LinearLayout mLayoutTemp;

  @NonNull
  public final LinearLayout mProductStateLayout;

  @NonNull
  public final TextView mTvDevice;

  /**
   * Typed as an ImageView, and bind looks it up and casts it as one.
   */
  @NonNull
  public final ImageView mTvLogo;

  @NonNull
  public final TextView mTvTemp;

  @NonNull
  public final TextView mTvTime;

  @NonNull
  public final TextView productStateMessage;

  @NonNull
  public final ProgressBar productStateProgress;

  /**
   * viewTouch1 and viewTouch2 are plain Views, so bind stores whatever view carries their IDs
   * without a cast.
   */
  @NonNull
  public final View viewTouch1;

  @NonNull
  public final View viewTouch2;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout layoutInfo, @NonNull FrameLayout mFragment,
      @NonNull VendingHomeStatusView mHomeStatusLayout, @NonNull HomeTab mHomeTab1,
      @NonNull HomeTab mHomeTabChannelSelection, @NonNull LinearLayout mHomeTabContainer,
      @NonNull HomeTab mHomeTabKefu, @NonNull HomeTab mHomeTabLanguage, @NonNull ImageView mIvSignal,
      @NonNull ImageView mIvTemp, @NonNull LinearLayout mLayoutTemp,
      @NonNull LinearLayout mProductStateLayout, @NonNull TextView mTvDevice,
      @NonNull ImageView mTvLogo, @NonNull TextView mTvTemp, @NonNull TextView mTvTime,
      @NonNull TextView productStateMessage, @NonNull ProgressBar productStateProgress,
      @NonNull View viewTouch1, @NonNull View viewTouch2) {
    this.rootView = rootView;
    this.layoutInfo = layoutInfo;
    this.mFragment = mFragment;
    this.mHomeStatusLayout = mHomeStatusLayout;
    this.mHomeTab1 = mHomeTab1;
    this.mHomeTabChannelSelection = mHomeTabChannelSelection;
    this.mHomeTabContainer = mHomeTabContainer;
    this.mHomeTabKefu = mHomeTabKefu;
    this.mHomeTabLanguage = mHomeTabLanguage;
    this.mIvSignal = mIvSignal;
    this.mIvTemp = mIvTemp;
    this.mLayoutTemp = mLayoutTemp;
    this.mProductStateLayout = mProductStateLayout;
    this.mTvDevice = mTvDevice;
    this.mTvLogo = mTvLogo;
    this.mTvTemp = mTvTemp;
    this.mTvTime = mTvTime;
    this.productStateMessage = productStateMessage;
    this.productStateProgress = productStateProgress;
    this.viewTouch1 = viewTouch1;
    this.viewTouch2 = viewTouch2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. The parent is used for layout params, and
    // attachment happens only through the explicit addView below. A null parent with
    // attachToParent true throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup assigns id first, so a break out of this block carries the ID of the first
    // missing child to the error path. Lookups are ordered, and later children are never searched
    // once one is missing.
    missingId: {
      id = R.id.layout_info;
      // ViewBindings.findChildViewById searches within rootView's children, not rootView itself,
      // and returns null when nothing matches. A match of the wrong type fails at the cast with
      // ClassCastException rather than at the null check.
      ConstraintLayout layoutInfo = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutInfo == null) {
        break missingId;
      }

      id = R.id.mFragment;
      FrameLayout mFragment = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mFragment == null) {
        break missingId;
      }

      id = R.id.mHomeStatusLayout;
      // Example of the failure path: if layout_info and mFragment are found but this lookup
      // returns null, id is R.id.mHomeStatusLayout when the break runs, and the message names that
      // resource.
      VendingHomeStatusView mHomeStatusLayout = (VendingHomeStatusView) ViewBindings.findChildViewById(rootView, id);
      if (mHomeStatusLayout == null) {
        break missingId;
      }

      id = R.id.mHomeTab1;
      HomeTab mHomeTab1 = (HomeTab) ViewBindings.findChildViewById(rootView, id);
      if (mHomeTab1 == null) {
        break missingId;
      }

      id = R.id.mHomeTabChannelSelection;
      HomeTab mHomeTabChannelSelection = (HomeTab) ViewBindings.findChildViewById(rootView, id);
      if (mHomeTabChannelSelection == null) {
        break missingId;
      }

      id = R.id.mHomeTabContainer;
      // mHomeTabContainer is resolved separately from the four HomeTab children; this binding
      // keeps no parent-child link between them.
      LinearLayout mHomeTabContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mHomeTabContainer == null) {
        break missingId;
      }

      id = R.id.mHomeTabKefu;
      HomeTab mHomeTabKefu = (HomeTab) ViewBindings.findChildViewById(rootView, id);
      if (mHomeTabKefu == null) {
        break missingId;
      }

      id = R.id.mHomeTabLanguage;
      HomeTab mHomeTabLanguage = (HomeTab) ViewBindings.findChildViewById(rootView, id);
      if (mHomeTabLanguage == null) {
        break missingId;
      }

      id = R.id.mIvSignal;
      ImageView mIvSignal = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mIvSignal == null) {
        break missingId;
      }

      id = R.id.mIvTemp;
      ImageView mIvTemp = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mIvTemp == null) {
        break missingId;
      }

      id = R.id.mLayoutTemp;
      LinearLayout mLayoutTemp = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLayoutTemp == null) {
        break missingId;
      }

      id = R.id.mProductStateLayout;
      LinearLayout mProductStateLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mProductStateLayout == null) {
        break missingId;
      }

      id = R.id.mTvDevice;
      TextView mTvDevice = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvDevice == null) {
        break missingId;
      }

      id = R.id.mTvLogo;
      ImageView mTvLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mTvLogo == null) {
        break missingId;
      }

      id = R.id.mTvTemp;
      TextView mTvTemp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvTemp == null) {
        break missingId;
      }

      id = R.id.mTvTime;
      TextView mTvTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvTime == null) {
        break missingId;
      }

      id = R.id.productStateMessage;
      TextView productStateMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (productStateMessage == null) {
        break missingId;
      }

      id = R.id.productStateProgress;
      ProgressBar productStateProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (productStateProgress == null) {
        break missingId;
      }

      id = R.id.view_touch1;
      // No cast is needed because the field type is View.
      View viewTouch1 = ViewBindings.findChildViewById(rootView, id);
      if (viewTouch1 == null) {
        break missingId;
      }

      id = R.id.view_touch2;
      View viewTouch2 = ViewBindings.findChildViewById(rootView, id);
      if (viewTouch2 == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order exactly. The root must be
      // a LinearLayout, or this cast throws ClassCastException.
      return new ActivityMainBinding((LinearLayout) rootView, layoutInfo, mFragment,
          mHomeStatusLayout, mHomeTab1, mHomeTabChannelSelection, mHomeTabContainer, mHomeTabKefu,
          mHomeTabLanguage, mIvSignal, mIvTemp, mLayoutTemp, mProductStateLayout, mTvDevice, mTvLogo,
          mTvTemp, mTvTime, productStateMessage, productStateProgress, viewTouch1, viewTouch2);
    }
    // Reached only by a break, so id always names the view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
