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
 * Typed references to the views of the out_layout layout, looked up once by id.
 */
public final class OutLayoutBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final android.widget.TextView titleText;

  @NonNull
  public final android.widget.CheckBox useCheckBox;

  @NonNull
  public final android.widget.LinearLayout ckButton;

  @NonNull
  public final android.widget.TextView ckText;

  @NonNull
  public final android.widget.LinearLayout baudRateButton;

  @NonNull
  public final android.widget.TextView baudRateText;

  @NonNull
  public final android.widget.LinearLayout boardTypeLayout;

  @NonNull
  public final android.widget.TextView boardTypeLabel;

  @NonNull
  public final android.widget.TextView protocolText;

  @NonNull
  public final android.widget.TextView hardwareSummaryText;

  private OutLayoutBinding(@NonNull android.widget.LinearLayout rootView, @NonNull android.widget.TextView titleText, @NonNull android.widget.CheckBox useCheckBox, @NonNull android.widget.LinearLayout ckButton, @NonNull android.widget.TextView ckText, @NonNull android.widget.LinearLayout baudRateButton, @NonNull android.widget.TextView baudRateText, @NonNull android.widget.LinearLayout boardTypeLayout, @NonNull android.widget.TextView boardTypeLabel, @NonNull android.widget.TextView protocolText, @NonNull android.widget.TextView hardwareSummaryText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.useCheckBox = useCheckBox;
    this.ckButton = ckButton;
    this.ckText = ckText;
    this.baudRateButton = baudRateButton;
    this.baudRateText = baudRateText;
    this.boardTypeLayout = boardTypeLayout;
    this.boardTypeLabel = boardTypeLabel;
    this.protocolText = protocolText;
    this.hardwareSummaryText = hardwareSummaryText;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OutLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OutLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.out_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OutLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.titleText;
      android.widget.TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.useCheckBox;
      android.widget.CheckBox useCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (useCheckBox == null) {
        break missingId;
      }

      id = R.id.ckButton;
      android.widget.LinearLayout ckButton = ViewBindings.findChildViewById(rootView, id);
      if (ckButton == null) {
        break missingId;
      }

      id = R.id.ckText;
      android.widget.TextView ckText = ViewBindings.findChildViewById(rootView, id);
      if (ckText == null) {
        break missingId;
      }

      id = R.id.baudRateButton;
      android.widget.LinearLayout baudRateButton = ViewBindings.findChildViewById(rootView, id);
      if (baudRateButton == null) {
        break missingId;
      }

      id = R.id.baudRateText;
      android.widget.TextView baudRateText = ViewBindings.findChildViewById(rootView, id);
      if (baudRateText == null) {
        break missingId;
      }

      id = R.id.boardTypeLayout;
      android.widget.LinearLayout boardTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (boardTypeLayout == null) {
        break missingId;
      }

      id = R.id.boardTypeLabel;
      android.widget.TextView boardTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (boardTypeLabel == null) {
        break missingId;
      }

      id = R.id.protocolText;
      android.widget.TextView protocolText = ViewBindings.findChildViewById(rootView, id);
      if (protocolText == null) {
        break missingId;
      }

      id = R.id.hardwareSummaryText;
      android.widget.TextView hardwareSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (hardwareSummaryText == null) {
        break missingId;
      }

      return new OutLayoutBinding((android.widget.LinearLayout) rootView, titleText, useCheckBox, ckButton, ckText, baudRateButton, baudRateText, boardTypeLayout, boardTypeLabel, protocolText, hardwareSummaryText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
