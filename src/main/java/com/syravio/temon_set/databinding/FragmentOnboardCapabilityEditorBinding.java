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
 * Typed references to the views of the fragment_onboard_capability_editor layout, looked up once by id.
 */
public final class FragmentOnboardCapabilityEditorBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final android.widget.LinearLayout onboardTempEditor;

  @NonNull
  public final android.widget.CheckBox syncClock;

  private FragmentOnboardCapabilityEditorBinding(@NonNull android.widget.LinearLayout rootView, @NonNull android.widget.LinearLayout onboardTempEditor, @NonNull android.widget.CheckBox syncClock) {
    this.rootView = rootView;
    this.onboardTempEditor = onboardTempEditor;
    this.syncClock = syncClock;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardCapabilityEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardCapabilityEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_onboard_capability_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardCapabilityEditorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.onboardTempEditor;
      android.widget.LinearLayout onboardTempEditor = ViewBindings.findChildViewById(rootView, id);
      if (onboardTempEditor == null) {
        break missingId;
      }

      id = R.id.syncClock;
      android.widget.CheckBox syncClock = ViewBindings.findChildViewById(rootView, id);
      if (syncClock == null) {
        break missingId;
      }

      return new FragmentOnboardCapabilityEditorBinding((android.widget.LinearLayout) rootView, onboardTempEditor, syncClock);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
