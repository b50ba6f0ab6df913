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
 * Typed references to the views of the light_control_editor layout, looked up once by id.
 */
public final class LightControlEditorBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton btnAlwaysOff;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton btnAlwaysOn;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton btnScheduled;

  @NonNull
  public final android.widget.LinearLayout scheduleGroup;

  @NonNull
  public final android.widget.CheckBox scheduleEnabled1;

  @NonNull
  public final android.widget.EditText startTime1;

  @NonNull
  public final android.widget.EditText endTime1;

  @NonNull
  public final android.widget.CheckBox scheduleEnabled2;

  @NonNull
  public final android.widget.EditText startTime2;

  @NonNull
  public final android.widget.EditText endTime2;

  @NonNull
  public final android.widget.CheckBox scheduleEnabled3;

  @NonNull
  public final android.widget.EditText startTime3;

  @NonNull
  public final android.widget.EditText endTime3;

  private LightControlEditorBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_base.widget.EffectColorButton btnAlwaysOff, @NonNull com.syravio.temon_base.widget.EffectColorButton btnAlwaysOn, @NonNull com.syravio.temon_base.widget.EffectColorButton btnScheduled, @NonNull android.widget.LinearLayout scheduleGroup, @NonNull android.widget.CheckBox scheduleEnabled1, @NonNull android.widget.EditText startTime1, @NonNull android.widget.EditText endTime1, @NonNull android.widget.CheckBox scheduleEnabled2, @NonNull android.widget.EditText startTime2, @NonNull android.widget.EditText endTime2, @NonNull android.widget.CheckBox scheduleEnabled3, @NonNull android.widget.EditText startTime3, @NonNull android.widget.EditText endTime3) {
    this.rootView = rootView;
    this.btnAlwaysOff = btnAlwaysOff;
    this.btnAlwaysOn = btnAlwaysOn;
    this.btnScheduled = btnScheduled;
    this.scheduleGroup = scheduleGroup;
    this.scheduleEnabled1 = scheduleEnabled1;
    this.startTime1 = startTime1;
    this.endTime1 = endTime1;
    this.scheduleEnabled2 = scheduleEnabled2;
    this.startTime2 = startTime2;
    this.endTime2 = endTime2;
    this.scheduleEnabled3 = scheduleEnabled3;
    this.startTime3 = startTime3;
    this.endTime3 = endTime3;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LightControlEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LightControlEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.light_control_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LightControlEditorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnAlwaysOff;
      com.syravio.temon_base.widget.EffectColorButton btnAlwaysOff = ViewBindings.findChildViewById(rootView, id);
      if (btnAlwaysOff == null) {
        break missingId;
      }

      id = R.id.btnAlwaysOn;
      com.syravio.temon_base.widget.EffectColorButton btnAlwaysOn = ViewBindings.findChildViewById(rootView, id);
      if (btnAlwaysOn == null) {
        break missingId;
      }

      id = R.id.btnScheduled;
      com.syravio.temon_base.widget.EffectColorButton btnScheduled = ViewBindings.findChildViewById(rootView, id);
      if (btnScheduled == null) {
        break missingId;
      }

      id = R.id.scheduleGroup;
      android.widget.LinearLayout scheduleGroup = ViewBindings.findChildViewById(rootView, id);
      if (scheduleGroup == null) {
        break missingId;
      }

      id = R.id.scheduleEnabled1;
      android.widget.CheckBox scheduleEnabled1 = ViewBindings.findChildViewById(rootView, id);
      if (scheduleEnabled1 == null) {
        break missingId;
      }

      id = R.id.startTime1;
      android.widget.EditText startTime1 = ViewBindings.findChildViewById(rootView, id);
      if (startTime1 == null) {
        break missingId;
      }

      id = R.id.endTime1;
      android.widget.EditText endTime1 = ViewBindings.findChildViewById(rootView, id);
      if (endTime1 == null) {
        break missingId;
      }

      id = R.id.scheduleEnabled2;
      android.widget.CheckBox scheduleEnabled2 = ViewBindings.findChildViewById(rootView, id);
      if (scheduleEnabled2 == null) {
        break missingId;
      }

      id = R.id.startTime2;
      android.widget.EditText startTime2 = ViewBindings.findChildViewById(rootView, id);
      if (startTime2 == null) {
        break missingId;
      }

      id = R.id.endTime2;
      android.widget.EditText endTime2 = ViewBindings.findChildViewById(rootView, id);
      if (endTime2 == null) {
        break missingId;
      }

      id = R.id.scheduleEnabled3;
      android.widget.CheckBox scheduleEnabled3 = ViewBindings.findChildViewById(rootView, id);
      if (scheduleEnabled3 == null) {
        break missingId;
      }

      id = R.id.startTime3;
      android.widget.EditText startTime3 = ViewBindings.findChildViewById(rootView, id);
      if (startTime3 == null) {
        break missingId;
      }

      id = R.id.endTime3;
      android.widget.EditText endTime3 = ViewBindings.findChildViewById(rootView, id);
      if (endTime3 == null) {
        break missingId;
      }

      return new LightControlEditorBinding((android.widget.LinearLayout) rootView, btnAlwaysOff, btnAlwaysOn, btnScheduled, scheduleGroup, scheduleEnabled1, startTime1, endTime1, scheduleEnabled2, startTime2, endTime2, scheduleEnabled3, startTime3, endTime3);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
