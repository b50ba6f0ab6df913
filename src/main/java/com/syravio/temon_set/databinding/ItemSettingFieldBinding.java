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
 * Typed references to the views of the item_setting_field layout, looked up once by id.
 */
public final class ItemSettingFieldBinding implements ViewBinding {
  @NonNull
  private final android.widget.FrameLayout rootView;

  @NonNull
  public final android.widget.LinearLayout clickArea;

  @NonNull
  public final android.widget.TextView titleText;

  @NonNull
  public final android.widget.TextView valueText;

  @NonNull
  public final android.widget.Switch switchView;

  @NonNull
  public final android.widget.ImageView arrowView;

  private ItemSettingFieldBinding(@NonNull android.widget.FrameLayout rootView, @NonNull android.widget.LinearLayout clickArea, @NonNull android.widget.TextView titleText, @NonNull android.widget.TextView valueText, @NonNull android.widget.Switch switchView, @NonNull android.widget.ImageView arrowView) {
    this.rootView = rootView;
    this.clickArea = clickArea;
    this.titleText = titleText;
    this.valueText = valueText;
    this.switchView = switchView;
    this.arrowView = arrowView;
  }

  @Override
  @NonNull
  public android.widget.FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_setting_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingFieldBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.clickArea;
      android.widget.LinearLayout clickArea = ViewBindings.findChildViewById(rootView, id);
      if (clickArea == null) {
        break missingId;
      }

      id = R.id.titleText;
      android.widget.TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.valueText;
      android.widget.TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = R.id.switchView;
      android.widget.Switch switchView = ViewBindings.findChildViewById(rootView, id);
      if (switchView == null) {
        break missingId;
      }

      id = R.id.arrowView;
      android.widget.ImageView arrowView = ViewBindings.findChildViewById(rootView, id);
      if (arrowView == null) {
        break missingId;
      }

      return new ItemSettingFieldBinding((android.widget.FrameLayout) rootView, clickArea, titleText, valueText, switchView, arrowView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
