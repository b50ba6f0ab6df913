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
 * Typed references to the views of the net_config_layout layout, looked up once by id.
 */
public final class NetConfigLayoutBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final android.widget.TextView tvTitle;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton btnRelease;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton btnDebug;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton btnCustom;

  @NonNull
  public final android.widget.EditText etIp;

  @NonNull
  public final android.widget.Button btnSave;

  private NetConfigLayoutBinding(@NonNull android.widget.LinearLayout rootView, @NonNull android.widget.TextView tvTitle, @NonNull com.syravio.temon_base.widget.EffectColorButton btnRelease, @NonNull com.syravio.temon_base.widget.EffectColorButton btnDebug, @NonNull com.syravio.temon_base.widget.EffectColorButton btnCustom, @NonNull android.widget.EditText etIp, @NonNull android.widget.Button btnSave) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.btnRelease = btnRelease;
    this.btnDebug = btnDebug;
    this.btnCustom = btnCustom;
    this.etIp = etIp;
    this.btnSave = btnSave;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NetConfigLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NetConfigLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.net_config_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NetConfigLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tvTitle;
      android.widget.TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.btnRelease;
      com.syravio.temon_base.widget.EffectColorButton btnRelease = ViewBindings.findChildViewById(rootView, id);
      if (btnRelease == null) {
        break missingId;
      }

      id = R.id.btnDebug;
      com.syravio.temon_base.widget.EffectColorButton btnDebug = ViewBindings.findChildViewById(rootView, id);
      if (btnDebug == null) {
        break missingId;
      }

      id = R.id.btnCustom;
      com.syravio.temon_base.widget.EffectColorButton btnCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnCustom == null) {
        break missingId;
      }

      id = R.id.etIp;
      android.widget.EditText etIp = ViewBindings.findChildViewById(rootView, id);
      if (etIp == null) {
        break missingId;
      }

      id = R.id.btnSave;
      android.widget.Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      return new NetConfigLayoutBinding((android.widget.LinearLayout) rootView, tvTitle, btnRelease, btnDebug, btnCustom, etIp, btnSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
