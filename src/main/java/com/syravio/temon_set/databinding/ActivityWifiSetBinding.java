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
 * Typed references to the views of the activity_wifi_set layout, looked up once by id.
 */
public final class ActivityWifiSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout toolbar;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout wifiSwitch;

  @NonNull
  public final android.widget.TextView wifiOffHint;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout connectedCard;

  @NonNull
  public final android.widget.Button scanButton;

  @NonNull
  public final android.widget.TextView scanHint;

  @NonNull
  public final android.widget.TextView networkHeader;

  @NonNull
  public final android.widget.LinearLayout networkList;

  @NonNull
  public final android.widget.TextView savedHeader;

  @NonNull
  public final android.widget.TextView savedEmpty;

  @NonNull
  public final android.widget.LinearLayout savedList;

  private ActivityWifiSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout toolbar, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout wifiSwitch, @NonNull android.widget.TextView wifiOffHint, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout connectedCard, @NonNull android.widget.Button scanButton, @NonNull android.widget.TextView scanHint, @NonNull android.widget.TextView networkHeader, @NonNull android.widget.LinearLayout networkList, @NonNull android.widget.TextView savedHeader, @NonNull android.widget.TextView savedEmpty, @NonNull android.widget.LinearLayout savedList) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.wifiSwitch = wifiSwitch;
    this.wifiOffHint = wifiOffHint;
    this.connectedCard = connectedCard;
    this.scanButton = scanButton;
    this.scanHint = scanHint;
    this.networkHeader = networkHeader;
    this.networkList = networkList;
    this.savedHeader = savedHeader;
    this.savedEmpty = savedEmpty;
    this.savedList = savedList;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWifiSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWifiSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_wifi_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWifiSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      com.syravio.temon_set.ui.view.ToolBarLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.wifiSwitch;
      com.syravio.temon_set.ui.view.FuncItemLayout wifiSwitch = ViewBindings.findChildViewById(rootView, id);
      if (wifiSwitch == null) {
        break missingId;
      }

      id = R.id.wifiOffHint;
      android.widget.TextView wifiOffHint = ViewBindings.findChildViewById(rootView, id);
      if (wifiOffHint == null) {
        break missingId;
      }

      id = R.id.connectedCard;
      com.syravio.temon_set.ui.view.FuncItemLayout connectedCard = ViewBindings.findChildViewById(rootView, id);
      if (connectedCard == null) {
        break missingId;
      }

      id = R.id.scanButton;
      android.widget.Button scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.scanHint;
      android.widget.TextView scanHint = ViewBindings.findChildViewById(rootView, id);
      if (scanHint == null) {
        break missingId;
      }

      id = R.id.networkHeader;
      android.widget.TextView networkHeader = ViewBindings.findChildViewById(rootView, id);
      if (networkHeader == null) {
        break missingId;
      }

      id = R.id.networkList;
      android.widget.LinearLayout networkList = ViewBindings.findChildViewById(rootView, id);
      if (networkList == null) {
        break missingId;
      }

      id = R.id.savedHeader;
      android.widget.TextView savedHeader = ViewBindings.findChildViewById(rootView, id);
      if (savedHeader == null) {
        break missingId;
      }

      id = R.id.savedEmpty;
      android.widget.TextView savedEmpty = ViewBindings.findChildViewById(rootView, id);
      if (savedEmpty == null) {
        break missingId;
      }

      id = R.id.savedList;
      android.widget.LinearLayout savedList = ViewBindings.findChildViewById(rootView, id);
      if (savedList == null) {
        break missingId;
      }

      return new ActivityWifiSetBinding((android.widget.LinearLayout) rootView, toolbar, wifiSwitch, wifiOffHint, connectedCard, scanButton, scanHint, networkHeader, networkList, savedHeader, savedEmpty, savedList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
