/*
 * Binds the fragment_product layout by resolving seventeen child views by id and passing them,
 * with the root LinearLayout, to the private constructor. The views are the cart buttons, cart
 * layouts and texts, the product content and list containers, the video layout, a MixADView, two
 * RecyclerViews, and the tier shortcut container and scroll. inflate builds the tree and calls
 * bind, so both entry points apply the same checks. The binding is immutable once created. Lookups
 * run in field order and stop at the first missing view, which is named in a NullPointerException.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.syravio.temon_base.widget.MixADView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;
import vi.com.temon.ui.view.FloatingCartLayout;

public final class FragmentProductBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Checkout and clear are typed as TextView rather than Button, so the layout may use any
   * TextView subclass for them.
   */
  @NonNull
  public final TextView mBtnCartCheckout;

  @NonNull
  public final TextView mBtnCartClear;

  @NonNull
  public final FloatingCartLayout mLayoutCart;

  @NonNull
  public final LinearLayout mLayoutCartAction;

  @NonNull
  public final LinearLayout mLayoutCartButtons;

  @NonNull
  public final LinearLayout mLayoutCartInfo;

  /**
   * This field is declared as ViewGroup rather than a concrete layout. The layout can therefore
   * use any ViewGroup subclass for mLayoutProductContent without failing the typed assignment in
   * bind.
   */
  @NonNull
  public final ViewGroup mLayoutProductContent;

  @NonNull
  public final LinearLayout mLayoutProductList;

  @NonNull
  public final RelativeLayout mLayoutVideo;

  @NonNull
  public final MixADView mMixADView;

  /**
   * There are two RecyclerViews of the same type, mRecyclerCart and mRecyclerView. Swapping their
   * ids in the layout would still bind without error, but each field would then point at the other
   * list.
   */
  @NonNull
  public final RecyclerView mRecyclerCart;

  @NonNull
  public final RecyclerView mRecyclerView;

  @NonNull
  public final LinearLayout mTierShortcutContainer;

  /**
   * Typed as FrameLayout. If the view with this id is of another type, the assignment in bind
   * throws ClassCastException.
   */
  @NonNull
  public final FrameLayout mTierShortcutScroll;

  @NonNull
  public final TextView mTvCartBadge;

  @NonNull
  public final TextView mTvCartSummary;

  @NonNull
  public final TextView mTvCartTitle;

  /**
   * Argument order matches the lookup order in bind. Besides the root, five parameters are
   * LinearLayouts, five are TextViews and two are RecyclerViews, so a reordered call would still
   * compile but mix up fields.
   */
  private FragmentProductBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mBtnCartCheckout, @NonNull TextView mBtnCartClear,
      @NonNull FloatingCartLayout mLayoutCart, @NonNull LinearLayout mLayoutCartAction,
      @NonNull LinearLayout mLayoutCartButtons, @NonNull LinearLayout mLayoutCartInfo,
      @NonNull ViewGroup mLayoutProductContent, @NonNull LinearLayout mLayoutProductList,
      @NonNull RelativeLayout mLayoutVideo, @NonNull MixADView mMixADView,
      @NonNull RecyclerView mRecyclerCart, @NonNull RecyclerView mRecyclerView,
      @NonNull LinearLayout mTierShortcutContainer, @NonNull FrameLayout mTierShortcutScroll,
      @NonNull TextView mTvCartBadge, @NonNull TextView mTvCartSummary,
      @NonNull TextView mTvCartTitle) {
    this.rootView = rootView;
    this.mBtnCartCheckout = mBtnCartCheckout;
    this.mBtnCartClear = mBtnCartClear;
    this.mLayoutCart = mLayoutCart;
    this.mLayoutCartAction = mLayoutCartAction;
    this.mLayoutCartButtons = mLayoutCartButtons;
    this.mLayoutCartInfo = mLayoutCartInfo;
    this.mLayoutProductContent = mLayoutProductContent;
    this.mLayoutProductList = mLayoutProductList;
    this.mLayoutVideo = mLayoutVideo;
    this.mMixADView = mMixADView;
    this.mRecyclerCart = mRecyclerCart;
    this.mRecyclerView = mRecyclerView;
    this.mTierShortcutContainer = mTierShortcutContainer;
    this.mTierShortcutScroll = mTierShortcutScroll;
    this.mTvCartBadge = mTvCartBadge;
    this.mTvCartSummary = mTvCartSummary;
    this.mTvCartTitle = mTvCartTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; the root is attached separately so bind always
    // receives the inflated root, not the parent. A true attachToParent requires a non-null
    // parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProductBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // With seventeen checks, the order decides which view is reported. For example, if mLayoutCart
    // and mTvCartTitle are both missing, id stops at R.id.mLayoutCart and only that name appears
    // in the message.
    missingId: {
      id = R.id.mBtnCartCheckout;
      TextView mBtnCartCheckout = ViewBindings.findChildViewById(rootView, id);
      if (mBtnCartCheckout == null) {
        break missingId;
      }

      id = R.id.mBtnCartClear;
      TextView mBtnCartClear = ViewBindings.findChildViewById(rootView, id);
      if (mBtnCartClear == null) {
        break missingId;
      }

      id = R.id.mLayoutCart;
      FloatingCartLayout mLayoutCart = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutCart == null) {
        break missingId;
      }

      id = R.id.mLayoutCartAction;
      LinearLayout mLayoutCartAction = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutCartAction == null) {
        break missingId;
      }

      id = R.id.mLayoutCartButtons;
      LinearLayout mLayoutCartButtons = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutCartButtons == null) {
        break missingId;
      }

      id = R.id.mLayoutCartInfo;
      LinearLayout mLayoutCartInfo = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutCartInfo == null) {
        break missingId;
      }

      id = R.id.mLayoutProductContent;
      ViewGroup mLayoutProductContent = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutProductContent == null) {
        break missingId;
      }

      id = R.id.mLayoutProductList;
      LinearLayout mLayoutProductList = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutProductList == null) {
        break missingId;
      }

      id = R.id.mLayoutVideo;
      RelativeLayout mLayoutVideo = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutVideo == null) {
        break missingId;
      }

      id = R.id.mMixADView;
      MixADView mMixADView = ViewBindings.findChildViewById(rootView, id);
      if (mMixADView == null) {
        break missingId;
      }

      id = R.id.mRecyclerCart;
      RecyclerView mRecyclerCart = ViewBindings.findChildViewById(rootView, id);
      if (mRecyclerCart == null) {
        break missingId;
      }

      id = R.id.mRecyclerView;
      RecyclerView mRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (mRecyclerView == null) {
        break missingId;
      }

      id = R.id.mTierShortcutContainer;
      LinearLayout mTierShortcutContainer = ViewBindings.findChildViewById(rootView, id);
      if (mTierShortcutContainer == null) {
        break missingId;
      }

      id = R.id.mTierShortcutScroll;
      FrameLayout mTierShortcutScroll = ViewBindings.findChildViewById(rootView, id);
      if (mTierShortcutScroll == null) {
        break missingId;
      }

      id = R.id.mTvCartBadge;
      TextView mTvCartBadge = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartBadge == null) {
        break missingId;
      }

      id = R.id.mTvCartSummary;
      TextView mTvCartSummary = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartSummary == null) {
        break missingId;
      }

      id = R.id.mTvCartTitle;
      TextView mTvCartTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartTitle == null) {
        break missingId;
      }

      // The root cast to LinearLayout runs only after all seventeen lookups succeed. A different
      // root type throws ClassCastException rather than the NullPointerException below.
      return new FragmentProductBinding((LinearLayout) rootView, mBtnCartCheckout, mBtnCartClear,
          mLayoutCart, mLayoutCartAction, mLayoutCartButtons, mLayoutCartInfo, mLayoutProductContent,
          mLayoutProductList, mLayoutVideo, mMixADView, mRecyclerCart, mRecyclerView,
          mTierShortcutContainer, mTierShortcutScroll, mTvCartBadge, mTvCartSummary, mTvCartTitle);
    }
    // getResourceName resolves the id recorded just before the failed lookup into its full
    // resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
