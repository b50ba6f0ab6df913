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
 * Typed references to the views of the activity_out_ext layout, looked up once by id.
 */
public final class ActivityOutExtBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mTitleBar;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemDriver;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemAutoDetectPort;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemPort;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemBaudRate;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemBoardCapacity;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout mItemHidden;

  @NonNull
  public final android.widget.TextView mTvSettingsTitle;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView mRvSettings;

  @NonNull
  public final android.widget.TextView mTvStatus;

  @NonNull
  public final android.widget.ProgressBar mProgress;

  @NonNull
  public final android.widget.Button mBtnConnect;

  private ActivityOutExtBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mTitleBar, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemDriver, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemAutoDetectPort, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemPort, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemBaudRate, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemBoardCapacity, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout mItemHidden, @NonNull android.widget.TextView mTvSettingsTitle, @NonNull androidx.recyclerview.widget.RecyclerView mRvSettings, @NonNull android.widget.TextView mTvStatus, @NonNull android.widget.ProgressBar mProgress, @NonNull android.widget.Button mBtnConnect) {
    this.rootView = rootView;
    this.mTitleBar = mTitleBar;
    this.mItemDriver = mItemDriver;
    this.mItemAutoDetectPort = mItemAutoDetectPort;
    this.mItemPort = mItemPort;
    this.mItemBaudRate = mItemBaudRate;
    this.mItemBoardCapacity = mItemBoardCapacity;
    this.mItemHidden = mItemHidden;
    this.mTvSettingsTitle = mTvSettingsTitle;
    this.mRvSettings = mRvSettings;
    this.mTvStatus = mTvStatus;
    this.mProgress = mProgress;
    this.mBtnConnect = mBtnConnect;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOutExtBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOutExtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_out_ext, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOutExtBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mTitleBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (mTitleBar == null) {
        break missingId;
      }

      id = R.id.mItemDriver;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemDriver = ViewBindings.findChildViewById(rootView, id);
      if (mItemDriver == null) {
        break missingId;
      }

      id = R.id.mItemAutoDetectPort;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemAutoDetectPort = ViewBindings.findChildViewById(rootView, id);
      if (mItemAutoDetectPort == null) {
        break missingId;
      }

      id = R.id.mItemPort;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemPort = ViewBindings.findChildViewById(rootView, id);
      if (mItemPort == null) {
        break missingId;
      }

      id = R.id.mItemBaudRate;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemBaudRate = ViewBindings.findChildViewById(rootView, id);
      if (mItemBaudRate == null) {
        break missingId;
      }

      id = R.id.mItemBoardCapacity;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemBoardCapacity = ViewBindings.findChildViewById(rootView, id);
      if (mItemBoardCapacity == null) {
        break missingId;
      }

      id = R.id.mItemHidden;
      com.syravio.temon_set.ui.view.FuncItemLayout mItemHidden = ViewBindings.findChildViewById(rootView, id);
      if (mItemHidden == null) {
        break missingId;
      }

      id = R.id.mTvSettingsTitle;
      android.widget.TextView mTvSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvSettingsTitle == null) {
        break missingId;
      }

      id = R.id.mRvSettings;
      androidx.recyclerview.widget.RecyclerView mRvSettings = ViewBindings.findChildViewById(rootView, id);
      if (mRvSettings == null) {
        break missingId;
      }

      id = R.id.mTvStatus;
      android.widget.TextView mTvStatus = ViewBindings.findChildViewById(rootView, id);
      if (mTvStatus == null) {
        break missingId;
      }

      id = R.id.mProgress;
      android.widget.ProgressBar mProgress = ViewBindings.findChildViewById(rootView, id);
      if (mProgress == null) {
        break missingId;
      }

      id = R.id.mBtnConnect;
      android.widget.Button mBtnConnect = ViewBindings.findChildViewById(rootView, id);
      if (mBtnConnect == null) {
        break missingId;
      }

      return new ActivityOutExtBinding((android.widget.LinearLayout) rootView, mTitleBar, mItemDriver, mItemAutoDetectPort, mItemPort, mItemBaudRate, mItemBoardCapacity, mItemHidden, mTvSettingsTitle, mRvSettings, mTvStatus, mProgress, mBtnConnect);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
