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
  public final com.syravio.temon_set.ui.view.ToolBarLayout c;

  @NonNull
  public final android.widget.Spinner b;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton f;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton g;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton d;

  @NonNull
  public final android.widget.TextView e;

  private LightSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout c, @NonNull android.widget.Spinner b, @NonNull com.syravio.temon_base.widget.EffectColorButton f, @NonNull com.syravio.temon_base.widget.EffectColorButton g, @NonNull com.syravio.temon_base.widget.EffectColorButton d, @NonNull android.widget.TextView e) {
    this.rootView = rootView;
    this.c = c;
    this.b = b;
    this.f = f;
    this.g = g;
    this.d = d;
    this.e = e;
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
      com.syravio.temon_set.ui.view.ToolBarLayout c = ViewBindings.findChildViewById(rootView, id);
      if (c == null) {
        break missingId;
      }

      id = R.id.mSpGui;
      android.widget.Spinner b = ViewBindings.findChildViewById(rootView, id);
      if (b == null) {
        break missingId;
      }

      id = R.id.mBtnLight0;
      com.syravio.temon_base.widget.EffectColorButton f = ViewBindings.findChildViewById(rootView, id);
      if (f == null) {
        break missingId;
      }

      id = R.id.mBtnLight1;
      com.syravio.temon_base.widget.EffectColorButton g = ViewBindings.findChildViewById(rootView, id);
      if (g == null) {
        break missingId;
      }

      id = R.id.mBtnLight2;
      com.syravio.temon_base.widget.EffectColorButton d = ViewBindings.findChildViewById(rootView, id);
      if (d == null) {
        break missingId;
      }

      id = R.id.mTvTips;
      android.widget.TextView e = ViewBindings.findChildViewById(rootView, id);
      if (e == null) {
        break missingId;
      }

      return new LightSetBinding((android.widget.LinearLayout) rootView, c, b, f, g, d, e);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
