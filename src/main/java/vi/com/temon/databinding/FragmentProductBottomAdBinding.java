/*
 * Binds the views of the fragment_product_bottom_ad layout to typed final fields, so callers reach
 * each view without repeating lookups. Both inflate overloads inflate the layout and pass the new
 * root to bind. bind looks up every required child by id and stops at the first one that is
 * missing, throwing a NullPointerException that names it. When every child is found, bind passes
 * them all to the private constructor. The object only holds references to views that live in the
 * inflated tree, and getRoot returns the top of that tree for the caller to place on screen.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syravio.temon_base.widget.MixADView;

import com.syravio.temon_mainboard.R;
import vi.com.temon.ui.view.BottomAdActionButton;
import vi.com.temon.ui.view.UserInteractionLinearLayout;

/**
 * Implementing ViewBinding lets code that only knows the interface still get the root view through
 * getRoot.
 */
public final class FragmentProductBottomAdBinding implements ViewBinding {
  /**
   * Typed as UserInteractionLinearLayout because bind casts the supplied root to that class; it is
   * private and is read only through getRoot.
   */
  @NonNull
  private final UserInteractionLinearLayout rootView;

  /**
   * Declared as plain View, so a view of any class carrying this id satisfies the lookup in bind.
   */
  @NonNull
  public final View mActionBarDivider;

  @NonNull
  public final LinearLayout mBottomActionBar;

  @NonNull
  public final TextView mBtnCartCheckout;

  @NonNull
  public final TextView mBtnCartCollapse;

  /**
   * The five BottomAdActionButton fields share one type and differ only by the id each is looked
   * up with, so which field gets which view depends entirely on the ids in the layout.
   */
  @NonNull
  public final BottomAdActionButton mBtnChannel;

  @NonNull
  public final BottomAdActionButton mBtnKefu;

  @NonNull
  public final BottomAdActionButton mBtnLanguage;

  @NonNull
  public final BottomAdActionButton mBtnMultiBuy;

  @NonNull
  public final BottomAdActionButton mBtnSingleBuy;

  @NonNull
  public final LinearLayout mCardCartPanel;

  @NonNull
  public final LinearLayout mCartOverlay;

  @NonNull
  public final FrameLayout mCartPanelClip;

  @NonNull
  public final FrameLayout mContentArea;

  @NonNull
  public final ImageView mIvCartBag;

  @NonNull
  public final ImageView mIvScrollMoreArrow;

  @NonNull
  public final FrameLayout mLayoutBottomAd;

  @NonNull
  public final LinearLayout mLayoutCartBar;

  @NonNull
  public final LinearLayout mLayoutCartHint;

  @NonNull
  public final LinearLayout mLayoutCartSubRow;

  @NonNull
  public final LinearLayout mLayoutScrollMore;

  /**
   * A view with this id that is not a MixADView makes bind fail with a ClassCastException rather
   * than the missing-view NullPointerException.
   */
  @NonNull
  public final MixADView mMixADView;

  @NonNull
  public final LinearLayout mProductArea;

  @NonNull
  public final RecyclerView mRecyclerCart;

  /**
   * Both RecyclerView fields are told apart only by their ids, mRecyclerCart and mRecyclerView,
   * and not by type.
   */
  @NonNull
  public final RecyclerView mRecyclerView;

  @NonNull
  public final LinearLayout mTierShortcutContainer;

  /**
   * The layout must use a ScrollView, or a subclass of it, under this id, or bind fails on the
   * assignment.
   */
  @NonNull
  public final ScrollView mTierShortcutScroll;

  @NonNull
  public final TextView mTvCartBarClear;

  @NonNull
  public final TextView mTvCartBarTap;

  @NonNull
  public final TextView mTvCartHintCount;

  @NonNull
  public final TextView mTvCartHintPrefix;

  @NonNull
  public final TextView mTvCartHintSuffix;

  @NonNull
  public final TextView mTvCartTitle;

  @NonNull
  public final TextView mTvCartTotal;

  @NonNull
  public final TextView mTvScrollMore;

  /**
   * Private, so instances come only from bind, either directly or through inflate. By the time
   * bind calls it, every argument has already passed its null check.
   */
  private FragmentProductBottomAdBinding(@NonNull UserInteractionLinearLayout rootView,
      @NonNull View mActionBarDivider, @NonNull LinearLayout mBottomActionBar,
      @NonNull TextView mBtnCartCheckout, @NonNull TextView mBtnCartCollapse,
      @NonNull BottomAdActionButton mBtnChannel, @NonNull BottomAdActionButton mBtnKefu,
      @NonNull BottomAdActionButton mBtnLanguage, @NonNull BottomAdActionButton mBtnMultiBuy,
      @NonNull BottomAdActionButton mBtnSingleBuy, @NonNull LinearLayout mCardCartPanel,
      @NonNull LinearLayout mCartOverlay, @NonNull FrameLayout mCartPanelClip,
      @NonNull FrameLayout mContentArea, @NonNull ImageView mIvCartBag,
      @NonNull ImageView mIvScrollMoreArrow, @NonNull FrameLayout mLayoutBottomAd,
      @NonNull LinearLayout mLayoutCartBar, @NonNull LinearLayout mLayoutCartHint,
      @NonNull LinearLayout mLayoutCartSubRow, @NonNull LinearLayout mLayoutScrollMore,
      @NonNull MixADView mMixADView, @NonNull LinearLayout mProductArea,
      @NonNull RecyclerView mRecyclerCart, @NonNull RecyclerView mRecyclerView,
      @NonNull LinearLayout mTierShortcutContainer, @NonNull ScrollView mTierShortcutScroll,
      @NonNull TextView mTvCartBarClear, @NonNull TextView mTvCartBarTap,
      @NonNull TextView mTvCartHintCount, @NonNull TextView mTvCartHintPrefix,
      @NonNull TextView mTvCartHintSuffix, @NonNull TextView mTvCartTitle,
      @NonNull TextView mTvCartTotal, @NonNull TextView mTvScrollMore) {
    this.rootView = rootView;
    this.mActionBarDivider = mActionBarDivider;
    this.mBottomActionBar = mBottomActionBar;
    this.mBtnCartCheckout = mBtnCartCheckout;
    this.mBtnCartCollapse = mBtnCartCollapse;
    this.mBtnChannel = mBtnChannel;
    this.mBtnKefu = mBtnKefu;
    this.mBtnLanguage = mBtnLanguage;
    this.mBtnMultiBuy = mBtnMultiBuy;
    this.mBtnSingleBuy = mBtnSingleBuy;
    this.mCardCartPanel = mCardCartPanel;
    this.mCartOverlay = mCartOverlay;
    this.mCartPanelClip = mCartPanelClip;
    this.mContentArea = mContentArea;
    this.mIvCartBag = mIvCartBag;
    this.mIvScrollMoreArrow = mIvScrollMoreArrow;
    this.mLayoutBottomAd = mLayoutBottomAd;
    this.mLayoutCartBar = mLayoutCartBar;
    this.mLayoutCartHint = mLayoutCartHint;
    this.mLayoutCartSubRow = mLayoutCartSubRow;
    this.mLayoutScrollMore = mLayoutScrollMore;
    this.mMixADView = mMixADView;
    this.mProductArea = mProductArea;
    this.mRecyclerCart = mRecyclerCart;
    this.mRecyclerView = mRecyclerView;
    this.mTierShortcutContainer = mTierShortcutContainer;
    this.mTierShortcutScroll = mTierShortcutScroll;
    this.mTvCartBarClear = mTvCartBarClear;
    this.mTvCartBarTap = mTvCartBarTap;
    this.mTvCartHintCount = mTvCartHintCount;
    this.mTvCartHintPrefix = mTvCartHintPrefix;
    this.mTvCartHintSuffix = mTvCartHintSuffix;
    this.mTvCartTitle = mTvCartTitle;
    this.mTvCartTotal = mTvCartTotal;
    this.mTvScrollMore = mTvScrollMore;
  }

  /**
   * Returns the same root view that was passed to bind, without another lookup.
   */
  @Override
  @NonNull
  public UserInteractionLinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached to anything. The caller must add getRoot to a view hierarchy.
   */
  @NonNull
  public static FragmentProductBottomAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, the inflater uses it to build the root's layout params. attachToParent
   * only decides whether the root is also added to parent here.
   */
  @NonNull
  public static FragmentProductBottomAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot set to false so that the return value is always the layout's own
    // root. Passing true would return parent instead, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_product_bottom_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Called only after any attach, so a missing child still throws even though the root may
    // already be in parent.
    return bind(root);
  }

  /**
   * Accepts any already inflated tree, so the same layout can be bound from a root created
   * elsewhere. All required ids must be present below rootView.
   */
  @NonNull
  public static FragmentProductBottomAdBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      // Ids are checked in field order, and that order decides which id is reported when several
      // are absent. For example, if both mBtnKefu and mTvScrollMore are missing, the message names
      // mBtnKefu because it is checked first.
      id = R.id.mActionBarDivider;
      // ViewBindings.findChildViewById searches the children of rootView and their descendants,
      // not rootView itself. The result is cast to the declared type by the assignment.
      View mActionBarDivider = ViewBindings.findChildViewById(rootView, id);
      if (mActionBarDivider == null) {
        break missingId;
      }

      id = R.id.mBottomActionBar;
      LinearLayout mBottomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (mBottomActionBar == null) {
        break missingId;
      }

      id = R.id.mBtnCartCheckout;
      TextView mBtnCartCheckout = ViewBindings.findChildViewById(rootView, id);
      if (mBtnCartCheckout == null) {
        break missingId;
      }

      id = R.id.mBtnCartCollapse;
      TextView mBtnCartCollapse = ViewBindings.findChildViewById(rootView, id);
      if (mBtnCartCollapse == null) {
        break missingId;
      }

      id = R.id.mBtnChannel;
      BottomAdActionButton mBtnChannel = ViewBindings.findChildViewById(rootView, id);
      if (mBtnChannel == null) {
        break missingId;
      }

      id = R.id.mBtnKefu;
      BottomAdActionButton mBtnKefu = ViewBindings.findChildViewById(rootView, id);
      if (mBtnKefu == null) {
        break missingId;
      }

      id = R.id.mBtnLanguage;
      BottomAdActionButton mBtnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (mBtnLanguage == null) {
        break missingId;
      }

      id = R.id.mBtnMultiBuy;
      BottomAdActionButton mBtnMultiBuy = ViewBindings.findChildViewById(rootView, id);
      if (mBtnMultiBuy == null) {
        break missingId;
      }

      id = R.id.mBtnSingleBuy;
      BottomAdActionButton mBtnSingleBuy = ViewBindings.findChildViewById(rootView, id);
      if (mBtnSingleBuy == null) {
        break missingId;
      }

      id = R.id.mCardCartPanel;
      LinearLayout mCardCartPanel = ViewBindings.findChildViewById(rootView, id);
      if (mCardCartPanel == null) {
        break missingId;
      }

      id = R.id.mCartOverlay;
      LinearLayout mCartOverlay = ViewBindings.findChildViewById(rootView, id);
      if (mCartOverlay == null) {
        break missingId;
      }

      id = R.id.mCartPanelClip;
      FrameLayout mCartPanelClip = ViewBindings.findChildViewById(rootView, id);
      if (mCartPanelClip == null) {
        break missingId;
      }

      id = R.id.mContentArea;
      FrameLayout mContentArea = ViewBindings.findChildViewById(rootView, id);
      if (mContentArea == null) {
        break missingId;
      }

      id = R.id.mIvCartBag;
      ImageView mIvCartBag = ViewBindings.findChildViewById(rootView, id);
      if (mIvCartBag == null) {
        break missingId;
      }

      id = R.id.mIvScrollMoreArrow;
      ImageView mIvScrollMoreArrow = ViewBindings.findChildViewById(rootView, id);
      if (mIvScrollMoreArrow == null) {
        break missingId;
      }

      id = R.id.mLayoutBottomAd;
      FrameLayout mLayoutBottomAd = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutBottomAd == null) {
        break missingId;
      }

      id = R.id.mLayoutCartBar;
      LinearLayout mLayoutCartBar = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutCartBar == null) {
        break missingId;
      }

      id = R.id.mLayoutCartHint;
      LinearLayout mLayoutCartHint = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutCartHint == null) {
        break missingId;
      }

      id = R.id.mLayoutCartSubRow;
      LinearLayout mLayoutCartSubRow = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutCartSubRow == null) {
        break missingId;
      }

      id = R.id.mLayoutScrollMore;
      LinearLayout mLayoutScrollMore = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutScrollMore == null) {
        break missingId;
      }

      id = R.id.mMixADView;
      MixADView mMixADView = ViewBindings.findChildViewById(rootView, id);
      if (mMixADView == null) {
        break missingId;
      }

      id = R.id.mProductArea;
      LinearLayout mProductArea = ViewBindings.findChildViewById(rootView, id);
      if (mProductArea == null) {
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
      ScrollView mTierShortcutScroll = ViewBindings.findChildViewById(rootView, id);
      if (mTierShortcutScroll == null) {
        break missingId;
      }

      id = R.id.mTvCartBarClear;
      TextView mTvCartBarClear = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartBarClear == null) {
        break missingId;
      }

      id = R.id.mTvCartBarTap;
      TextView mTvCartBarTap = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartBarTap == null) {
        break missingId;
      }

      id = R.id.mTvCartHintCount;
      TextView mTvCartHintCount = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartHintCount == null) {
        break missingId;
      }

      id = R.id.mTvCartHintPrefix;
      TextView mTvCartHintPrefix = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartHintPrefix == null) {
        break missingId;
      }

      id = R.id.mTvCartHintSuffix;
      TextView mTvCartHintSuffix = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartHintSuffix == null) {
        break missingId;
      }

      id = R.id.mTvCartTitle;
      TextView mTvCartTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartTitle == null) {
        break missingId;
      }

      id = R.id.mTvCartTotal;
      TextView mTvCartTotal = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartTotal == null) {
        break missingId;
      }

      id = R.id.mTvScrollMore;
      TextView mTvScrollMore = ViewBindings.findChildViewById(rootView, id);
      if (mTvScrollMore == null) {
        break missingId;
      }

      // The root is cast only after every child lookup has succeeded, so a missing child is
      // reported before a root of the wrong class would fail with ClassCastException.
      return new FragmentProductBottomAdBinding((UserInteractionLinearLayout) rootView,
          mActionBarDivider, mBottomActionBar, mBtnCartCheckout, mBtnCartCollapse, mBtnChannel,
          mBtnKefu, mBtnLanguage, mBtnMultiBuy, mBtnSingleBuy, mCardCartPanel, mCartOverlay,
          mCartPanelClip, mContentArea, mIvCartBag, mIvScrollMoreArrow, mLayoutBottomAd,
          mLayoutCartBar, mLayoutCartHint, mLayoutCartSubRow, mLayoutScrollMore, mMixADView,
          mProductArea, mRecyclerCart, mRecyclerView, mTierShortcutContainer, mTierShortcutScroll,
          mTvCartBarClear, mTvCartBarTap, mTvCartHintCount, mTvCartHintPrefix, mTvCartHintSuffix,
          mTvCartTitle, mTvCartTotal, mTvScrollMore);
    }
    // id still holds the value of the lookup that failed, and getResourceName turns it into a
    // readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so callers never receive a
    // partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
