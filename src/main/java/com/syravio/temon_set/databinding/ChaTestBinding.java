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
 * Typed references to the views of the cha_test layout, looked up once by id.
 */
public final class ChaTestBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout toolbar;

  @NonNull
  public final android.widget.Button bankButton;

  @NonNull
  public final android.widget.Button testAllButton;

  @NonNull
  public final android.widget.TextView statusText;

  @NonNull
  public final android.widget.TextView resultText;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView channelList;

  private ChaTestBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout toolbar, @NonNull android.widget.Button bankButton, @NonNull android.widget.Button testAllButton, @NonNull android.widget.TextView statusText, @NonNull android.widget.TextView resultText, @NonNull androidx.recyclerview.widget.RecyclerView channelList) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.bankButton = bankButton;
    this.testAllButton = testAllButton;
    this.statusText = statusText;
    this.resultText = resultText;
    this.channelList = channelList;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChaTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChaTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cha_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChaTestBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      com.syravio.temon_set.ui.view.ToolBarLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.bankButton;
      android.widget.Button bankButton = ViewBindings.findChildViewById(rootView, id);
      if (bankButton == null) {
        break missingId;
      }

      id = R.id.testAllButton;
      android.widget.Button testAllButton = ViewBindings.findChildViewById(rootView, id);
      if (testAllButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      android.widget.TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.resultText;
      android.widget.TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.channelList;
      androidx.recyclerview.widget.RecyclerView channelList = ViewBindings.findChildViewById(rootView, id);
      if (channelList == null) {
        break missingId;
      }

      return new ChaTestBinding((android.widget.LinearLayout) rootView, toolbar, bankButton, testAllButton, statusText, resultText, channelList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
