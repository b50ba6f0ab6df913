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
 * Typed references to the views of the activity_set layout, looked up once by id.
 */
public final class SetActivityBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout titleBar;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout channelItem;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout userItem;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout funcItem;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout channelTestItem;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout tempItem;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout outExtItem;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout otherItem;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout uiItem;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout versionItem;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout maintenanceItem;

  @NonNull
  public final android.widget.ImageView technicalSupportLogo;

  @NonNull
  public final android.widget.TextView technicalSupportText;

  private SetActivityBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout titleBar, @NonNull com.syravio.temon_set.ui.view.SetItemLayout channelItem, @NonNull com.syravio.temon_set.ui.view.SetItemLayout userItem, @NonNull com.syravio.temon_set.ui.view.SetItemLayout funcItem, @NonNull com.syravio.temon_set.ui.view.SetItemLayout channelTestItem, @NonNull com.syravio.temon_set.ui.view.SetItemLayout tempItem, @NonNull com.syravio.temon_set.ui.view.SetItemLayout outExtItem, @NonNull com.syravio.temon_set.ui.view.SetItemLayout otherItem, @NonNull com.syravio.temon_set.ui.view.SetItemLayout uiItem, @NonNull com.syravio.temon_set.ui.view.SetItemLayout versionItem, @NonNull com.syravio.temon_set.ui.view.SetItemLayout maintenanceItem, @NonNull android.widget.ImageView technicalSupportLogo, @NonNull android.widget.TextView technicalSupportText) {
    this.rootView = rootView;
    this.titleBar = titleBar;
    this.channelItem = channelItem;
    this.userItem = userItem;
    this.funcItem = funcItem;
    this.channelTestItem = channelTestItem;
    this.tempItem = tempItem;
    this.outExtItem = outExtItem;
    this.otherItem = otherItem;
    this.uiItem = uiItem;
    this.versionItem = versionItem;
    this.maintenanceItem = maintenanceItem;
    this.technicalSupportLogo = technicalSupportLogo;
    this.technicalSupportText = technicalSupportText;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SetActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SetActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SetActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.titleBar;
      com.syravio.temon_set.ui.view.ToolBarLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.channelItem;
      com.syravio.temon_set.ui.view.SetItemLayout channelItem = ViewBindings.findChildViewById(rootView, id);
      if (channelItem == null) {
        break missingId;
      }

      id = R.id.userItem;
      com.syravio.temon_set.ui.view.SetItemLayout userItem = ViewBindings.findChildViewById(rootView, id);
      if (userItem == null) {
        break missingId;
      }

      id = R.id.funcItem;
      com.syravio.temon_set.ui.view.SetItemLayout funcItem = ViewBindings.findChildViewById(rootView, id);
      if (funcItem == null) {
        break missingId;
      }

      id = R.id.channelTestItem;
      com.syravio.temon_set.ui.view.SetItemLayout channelTestItem = ViewBindings.findChildViewById(rootView, id);
      if (channelTestItem == null) {
        break missingId;
      }

      id = R.id.tempItem;
      com.syravio.temon_set.ui.view.SetItemLayout tempItem = ViewBindings.findChildViewById(rootView, id);
      if (tempItem == null) {
        break missingId;
      }

      id = R.id.outExtItem;
      com.syravio.temon_set.ui.view.SetItemLayout outExtItem = ViewBindings.findChildViewById(rootView, id);
      if (outExtItem == null) {
        break missingId;
      }

      id = R.id.otherItem;
      com.syravio.temon_set.ui.view.SetItemLayout otherItem = ViewBindings.findChildViewById(rootView, id);
      if (otherItem == null) {
        break missingId;
      }

      id = R.id.uiItem;
      com.syravio.temon_set.ui.view.SetItemLayout uiItem = ViewBindings.findChildViewById(rootView, id);
      if (uiItem == null) {
        break missingId;
      }

      id = R.id.versionItem;
      com.syravio.temon_set.ui.view.SetItemLayout versionItem = ViewBindings.findChildViewById(rootView, id);
      if (versionItem == null) {
        break missingId;
      }

      id = R.id.maintenanceItem;
      com.syravio.temon_set.ui.view.SetItemLayout maintenanceItem = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceItem == null) {
        break missingId;
      }

      id = R.id.technicalSupportLogo;
      android.widget.ImageView technicalSupportLogo = ViewBindings.findChildViewById(rootView, id);
      if (technicalSupportLogo == null) {
        break missingId;
      }

      id = R.id.technicalSupportText;
      android.widget.TextView technicalSupportText = ViewBindings.findChildViewById(rootView, id);
      if (technicalSupportText == null) {
        break missingId;
      }

      return new SetActivityBinding((android.widget.LinearLayout) rootView, titleBar, channelItem, userItem, funcItem, channelTestItem, tempItem, outExtItem, otherItem, uiItem, versionItem, maintenanceItem, technicalSupportLogo, technicalSupportText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
