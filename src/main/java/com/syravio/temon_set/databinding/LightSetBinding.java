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
 * Typed references to the views of the light_set layout, looked up once by id.
 */
public final class LightSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mToolBar;

  @NonNull
  public final android.widget.Spinner mSpGui;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnLight0;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnLight1;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnLight2;

  @NonNull
  public final android.widget.TextView mTvTips;

  private LightSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mToolBar, @NonNull android.widget.Spinner mSpGui, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnLight0, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnLight1, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnLight2, @NonNull android.widget.TextView mTvTips) {
    this.rootView = rootView;
    this.mToolBar = mToolBar;
    this.mSpGui = mSpGui;
    this.mBtnLight0 = mBtnLight0;
    this.mBtnLight1 = mBtnLight1;
    this.mBtnLight2 = mBtnLight2;
    this.mTvTips = mTvTips;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LightSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LightSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.light_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LightSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mToolBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mToolBar = ViewBindings.findChildViewById(rootView, id);
      if (mToolBar == null) {
        break missingId;
      }

      id = R.id.mSpGui;
      android.widget.Spinner mSpGui = ViewBindings.findChildViewById(rootView, id);
      if (mSpGui == null) {
        break missingId;
      }

      id = R.id.mBtnLight0;
      com.syravio.temon_base.widget.EffectColorButton mBtnLight0 = ViewBindings.findChildViewById(rootView, id);
      if (mBtnLight0 == null) {
        break missingId;
      }

      id = R.id.mBtnLight1;
      com.syravio.temon_base.widget.EffectColorButton mBtnLight1 = ViewBindings.findChildViewById(rootView, id);
      if (mBtnLight1 == null) {
        break missingId;
      }

      id = R.id.mBtnLight2;
      com.syravio.temon_base.widget.EffectColorButton mBtnLight2 = ViewBindings.findChildViewById(rootView, id);
      if (mBtnLight2 == null) {
        break missingId;
      }

      id = R.id.mTvTips;
      android.widget.TextView mTvTips = ViewBindings.findChildViewById(rootView, id);
      if (mTvTips == null) {
        break missingId;
      }

      return new LightSetBinding((android.widget.LinearLayout) rootView, mToolBar, mSpGui, mBtnLight0, mBtnLight1, mBtnLight2, mTvTips);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
