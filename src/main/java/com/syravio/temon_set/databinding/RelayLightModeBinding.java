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
 * Typed references to the views of the relay_light_mode layout, looked up once by id.
 */
public final class RelayLightModeBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton alwaysOffButton;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton alwaysOnButton;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton scheduledButton;

  private RelayLightModeBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_base.widget.EffectColorButton alwaysOffButton, @NonNull com.syravio.temon_base.widget.EffectColorButton alwaysOnButton, @NonNull com.syravio.temon_base.widget.EffectColorButton scheduledButton) {
    this.rootView = rootView;
    this.alwaysOffButton = alwaysOffButton;
    this.alwaysOnButton = alwaysOnButton;
    this.scheduledButton = scheduledButton;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RelayLightModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RelayLightModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.relay_light_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RelayLightModeBinding bind(@NonNull View rootView) {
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

      id = R.id.scheduledButton;
      com.syravio.temon_base.widget.EffectColorButton scheduledButton = ViewBindings.findChildViewById(rootView, id);
      if (scheduledButton == null) {
        break missingId;
      }

      return new RelayLightModeBinding((android.widget.LinearLayout) rootView, alwaysOffButton, alwaysOnButton, scheduledButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
