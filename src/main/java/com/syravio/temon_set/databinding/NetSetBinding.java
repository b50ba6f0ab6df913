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
 * Typed references to the views of the activity_net_set layout, looked up once by id.
 */
public final class NetSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mToolBar;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton btnRelease;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton btnTest;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton btnConfirm;

  private NetSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mToolBar, @NonNull com.syravio.temon_base.widget.EffectColorButton btnRelease, @NonNull com.syravio.temon_base.widget.EffectColorButton btnTest, @NonNull com.syravio.temon_base.widget.EffectColorButton btnConfirm) {
    this.rootView = rootView;
    this.mToolBar = mToolBar;
    this.btnRelease = btnRelease;
    this.btnTest = btnTest;
    this.btnConfirm = btnConfirm;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NetSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NetSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_net_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NetSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mToolBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mToolBar = ViewBindings.findChildViewById(rootView, id);
      if (mToolBar == null) {
        break missingId;
      }

      id = R.id.btnRelease;
      com.syravio.temon_base.widget.EffectColorButton btnRelease = ViewBindings.findChildViewById(rootView, id);
      if (btnRelease == null) {
        break missingId;
      }

      id = R.id.btnTest;
      com.syravio.temon_base.widget.EffectColorButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      com.syravio.temon_base.widget.EffectColorButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      return new NetSetBinding((android.widget.LinearLayout) rootView, mToolBar, btnRelease, btnTest, btnConfirm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
