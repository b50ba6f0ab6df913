package com.syravio.temon_set.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.syravio.temon_set.R;

/**
 * Typed references to the views of the activity_ui_set layout, looked up once by id.
 */
public final class ActivityUiSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mTitleBar;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemUiType;

  @NonNull
  public final android.widget.LinearLayout mLayoutUiTypeSub;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemProductScale;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemProductCount;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemAdScale;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemMargin;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemProDetail;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemChannelSelection;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemCh;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemRemain;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemHideSoldOutProducts;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemTierShortcut;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemShoppingCart;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemLocalAd;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemMix;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemVoice;

  @NonNull
  public final android.widget.Button mBtnSave;

  private ActivityUiSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mTitleBar, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemUiType, @NonNull android.widget.LinearLayout mLayoutUiTypeSub, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemProductScale, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemProductCount, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemAdScale, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemMargin, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemProDetail, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemChannelSelection, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemCh, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemRemain, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemHideSoldOutProducts, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemTierShortcut, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemShoppingCart, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemLocalAd, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemMix, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemVoice, @NonNull android.widget.Button mBtnSave) {
    this.rootView = rootView;
    this.mTitleBar = mTitleBar;
    this.mItemUiType = mItemUiType;
    this.mLayoutUiTypeSub = mLayoutUiTypeSub;
    this.mItemProductScale = mItemProductScale;
    this.mItemProductCount = mItemProductCount;
    this.mItemAdScale = mItemAdScale;
    this.mItemMargin = mItemMargin;
    this.mItemProDetail = mItemProDetail;
    this.mItemChannelSelection = mItemChannelSelection;
    this.mItemCh = mItemCh;
    this.mItemRemain = mItemRemain;
    this.mItemHideSoldOutProducts = mItemHideSoldOutProducts;
    this.mItemTierShortcut = mItemTierShortcut;
    this.mItemShoppingCart = mItemShoppingCart;
    this.mItemLocalAd = mItemLocalAd;
    this.mItemMix = mItemMix;
    this.mItemVoice = mItemVoice;
    this.mBtnSave = mBtnSave;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUiSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUiSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_ui_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUiSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mTitleBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (mTitleBar == null) {
        break missingId;
      }

      id = R.id.mItemUiType;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemUiType = ViewBindings.findChildViewById(rootView, id);
      if (mItemUiType == null) {
        break missingId;
      }

      id = R.id.mLayoutUiTypeSub;
      android.widget.LinearLayout mLayoutUiTypeSub = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutUiTypeSub == null) {
        break missingId;
      }

      id = R.id.mItemProductScale;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemProductScale = ViewBindings.findChildViewById(rootView, id);
      if (mItemProductScale == null) {
        break missingId;
      }

      id = R.id.mItemProductCount;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemProductCount = ViewBindings.findChildViewById(rootView, id);
      if (mItemProductCount == null) {
        break missingId;
      }

      id = R.id.mItemAdScale;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemAdScale = ViewBindings.findChildViewById(rootView, id);
      if (mItemAdScale == null) {
        break missingId;
      }

      id = R.id.mItemMargin;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemMargin = ViewBindings.findChildViewById(rootView, id);
      if (mItemMargin == null) {
        break missingId;
      }

      id = R.id.mItemProDetail;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemProDetail = ViewBindings.findChildViewById(rootView, id);
      if (mItemProDetail == null) {
        break missingId;
      }

      id = R.id.mItemChannelSelection;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemChannelSelection = ViewBindings.findChildViewById(rootView, id);
      if (mItemChannelSelection == null) {
        break missingId;
      }

      id = R.id.mItemCh;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemCh = ViewBindings.findChildViewById(rootView, id);
      if (mItemCh == null) {
        break missingId;
      }

      id = R.id.mItemRemain;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemRemain = ViewBindings.findChildViewById(rootView, id);
      if (mItemRemain == null) {
        break missingId;
      }

      id = R.id.mItemHideSoldOutProducts;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemHideSoldOutProducts = ViewBindings.findChildViewById(rootView, id);
      if (mItemHideSoldOutProducts == null) {
        break missingId;
      }

      id = R.id.mItemTierShortcut;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemTierShortcut = ViewBindings.findChildViewById(rootView, id);
      if (mItemTierShortcut == null) {
        break missingId;
      }

      id = R.id.mItemShoppingCart;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemShoppingCart = ViewBindings.findChildViewById(rootView, id);
      if (mItemShoppingCart == null) {
        break missingId;
      }

      id = R.id.mItemLocalAd;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemLocalAd = ViewBindings.findChildViewById(rootView, id);
      if (mItemLocalAd == null) {
        break missingId;
      }

      id = R.id.mItemMix;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemMix = ViewBindings.findChildViewById(rootView, id);
      if (mItemMix == null) {
        break missingId;
      }

      id = R.id.mItemVoice;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemVoice = ViewBindings.findChildViewById(rootView, id);
      if (mItemVoice == null) {
        break missingId;
      }

      id = R.id.mBtnSave;
      android.widget.Button mBtnSave = ViewBindings.findChildViewById(rootView, id);
      if (mBtnSave == null) {
        break missingId;
      }

      return new ActivityUiSetBinding((android.widget.LinearLayout) rootView, mTitleBar, mItemUiType, mLayoutUiTypeSub, mItemProductScale, mItemProductCount, mItemAdScale, mItemMargin, mItemProDetail, mItemChannelSelection, mItemCh, mItemRemain, mItemHideSoldOutProducts, mItemTierShortcut, mItemShoppingCart, mItemLocalAd, mItemMix, mItemVoice, mBtnSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
