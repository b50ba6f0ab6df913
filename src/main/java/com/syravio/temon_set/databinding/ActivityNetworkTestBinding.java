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
 * Typed references to the views of the activity_network_test layout, looked up once by id.
 */
public final class ActivityNetworkTestBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout toolbar;

  @NonNull
  public final android.widget.TextView networkInfo;

  @NonNull
  public final android.widget.EditText urlInput;

  @NonNull
  public final android.widget.Button startButton;

  @NonNull
  public final android.widget.TextView summaryText;

  @NonNull
  public final android.widget.TextView baiduResult;

  @NonNull
  public final android.widget.TextView temonResult;

  @NonNull
  public final android.widget.TextView customResult;

  private ActivityNetworkTestBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout toolbar, @NonNull android.widget.TextView networkInfo, @NonNull android.widget.EditText urlInput, @NonNull android.widget.Button startButton, @NonNull android.widget.TextView summaryText, @NonNull android.widget.TextView baiduResult, @NonNull android.widget.TextView temonResult, @NonNull android.widget.TextView customResult) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.networkInfo = networkInfo;
    this.urlInput = urlInput;
    this.startButton = startButton;
    this.summaryText = summaryText;
    this.baiduResult = baiduResult;
    this.temonResult = temonResult;
    this.customResult = customResult;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNetworkTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNetworkTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_network_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNetworkTestBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      com.syravio.temon_set.ui.view.ToolBarLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.networkInfo;
      android.widget.TextView networkInfo = ViewBindings.findChildViewById(rootView, id);
      if (networkInfo == null) {
        break missingId;
      }

      id = R.id.urlInput;
      android.widget.EditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      id = R.id.startButton;
      android.widget.Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.summaryText;
      android.widget.TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.baiduResult;
      android.widget.TextView baiduResult = ViewBindings.findChildViewById(rootView, id);
      if (baiduResult == null) {
        break missingId;
      }

      id = R.id.temonResult;
      android.widget.TextView temonResult = ViewBindings.findChildViewById(rootView, id);
      if (temonResult == null) {
        break missingId;
      }

      id = R.id.customResult;
      android.widget.TextView customResult = ViewBindings.findChildViewById(rootView, id);
      if (customResult == null) {
        break missingId;
      }

      return new ActivityNetworkTestBinding((android.widget.LinearLayout) rootView, toolbar, networkInfo, urlInput, startButton, summaryText, baiduResult, temonResult, customResult);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
