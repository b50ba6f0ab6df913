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
 * Typed references to the views of the union_creator_basic_control layout, looked up once by id.
 */
public final class UnionCreatorBasicControlBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final android.widget.TextView commStatusText;

  @NonNull
  public final android.widget.TextView deviceStateText;

  @NonNull
  public final android.widget.TextView versionText;

  @NonNull
  public final android.widget.TextView temperatureText;

  @NonNull
  public final android.widget.TextView runStatusText;

  @NonNull
  public final android.widget.TextView lastOperationText;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton group1Button;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton group2Button;

  @NonNull
  public final android.widget.EditText channelInput;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton readVersionButton;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton rollbackButton;

  private UnionCreatorBasicControlBinding(@NonNull android.widget.LinearLayout rootView, @NonNull android.widget.TextView commStatusText, @NonNull android.widget.TextView deviceStateText, @NonNull android.widget.TextView versionText, @NonNull android.widget.TextView temperatureText, @NonNull android.widget.TextView runStatusText, @NonNull android.widget.TextView lastOperationText, @NonNull com.syravio.temon_base.widget.EffectColorButton group1Button, @NonNull com.syravio.temon_base.widget.EffectColorButton group2Button, @NonNull android.widget.EditText channelInput, @NonNull com.syravio.temon_base.widget.EffectColorButton readVersionButton, @NonNull com.syravio.temon_base.widget.EffectColorButton rollbackButton) {
    this.rootView = rootView;
    this.commStatusText = commStatusText;
    this.deviceStateText = deviceStateText;
    this.versionText = versionText;
    this.temperatureText = temperatureText;
    this.runStatusText = runStatusText;
    this.lastOperationText = lastOperationText;
    this.group1Button = group1Button;
    this.group2Button = group2Button;
    this.channelInput = channelInput;
    this.readVersionButton = readVersionButton;
    this.rollbackButton = rollbackButton;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnionCreatorBasicControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UnionCreatorBasicControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.union_creator_basic_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnionCreatorBasicControlBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.commStatusText;
      android.widget.TextView commStatusText = ViewBindings.findChildViewById(rootView, id);
      if (commStatusText == null) {
        break missingId;
      }

      id = R.id.deviceStateText;
      android.widget.TextView deviceStateText = ViewBindings.findChildViewById(rootView, id);
      if (deviceStateText == null) {
        break missingId;
      }

      id = R.id.versionText;
      android.widget.TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.temperatureText;
      android.widget.TextView temperatureText = ViewBindings.findChildViewById(rootView, id);
      if (temperatureText == null) {
        break missingId;
      }

      id = R.id.runStatusText;
      android.widget.TextView runStatusText = ViewBindings.findChildViewById(rootView, id);
      if (runStatusText == null) {
        break missingId;
      }

      id = R.id.lastOperationText;
      android.widget.TextView lastOperationText = ViewBindings.findChildViewById(rootView, id);
      if (lastOperationText == null) {
        break missingId;
      }

      id = R.id.group1Button;
      com.syravio.temon_base.widget.EffectColorButton group1Button = ViewBindings.findChildViewById(rootView, id);
      if (group1Button == null) {
        break missingId;
      }

      id = R.id.group2Button;
      com.syravio.temon_base.widget.EffectColorButton group2Button = ViewBindings.findChildViewById(rootView, id);
      if (group2Button == null) {
        break missingId;
      }

      id = R.id.channelInput;
      android.widget.EditText channelInput = ViewBindings.findChildViewById(rootView, id);
      if (channelInput == null) {
        break missingId;
      }

      id = R.id.readVersionButton;
      com.syravio.temon_base.widget.EffectColorButton readVersionButton = ViewBindings.findChildViewById(rootView, id);
      if (readVersionButton == null) {
        break missingId;
      }

      id = R.id.rollbackButton;
      com.syravio.temon_base.widget.EffectColorButton rollbackButton = ViewBindings.findChildViewById(rootView, id);
      if (rollbackButton == null) {
        break missingId;
      }

      return new UnionCreatorBasicControlBinding((android.widget.LinearLayout) rootView, commStatusText, deviceStateText, versionText, temperatureText, runStatusText, lastOperationText, group1Button, group2Button, channelInput, readVersionButton, rollbackButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
