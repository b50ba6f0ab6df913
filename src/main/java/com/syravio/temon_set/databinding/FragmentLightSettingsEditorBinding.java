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
 * Typed references to the views of the fragment_light_settings_editor layout, looked up once by id.
 */
public final class FragmentLightSettingsEditorBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton alwaysOffButton;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton alwaysOnButton;

  private FragmentLightSettingsEditorBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_base.widget.EffectColorButton alwaysOffButton, @NonNull com.syravio.temon_base.widget.EffectColorButton alwaysOnButton) {
    this.rootView = rootView;
    this.alwaysOffButton = alwaysOffButton;
    this.alwaysOnButton = alwaysOnButton;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLightSettingsEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLightSettingsEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_light_settings_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLightSettingsEditorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.alwaysOffButton;
      com.syravio.temon_base.widget.EffectColorButton alwaysOffButton = ViewBindings.findChildViewById(rootView, id);
      if (alwaysOffButton == null) {
        break missingId;
      }

      id = R.id.alwaysOnButton;
      com.syravio.temon_base.widget.EffectColorButton alwaysOnButton = ViewBindings.findChildViewById(rootView, id);
      if (alwaysOnButton == null) {
        break missingId;
      }

      return new FragmentLightSettingsEditorBinding((android.widget.LinearLayout) rootView, alwaysOffButton, alwaysOnButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
