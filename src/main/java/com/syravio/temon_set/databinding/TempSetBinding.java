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
 * Typed references to the views of the activity_temp_set layout, looked up once by id.
 */
public final class TempSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mToolBar;

  @NonNull
  public final android.widget.LinearLayout mLayoutTempMode;

  @NonNull
  public final android.widget.TextView mTvTempModeTitle;

  @NonNull
  public final android.widget.TextView mTvTempModeSubtitle;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnSwitchControlSource;

  @NonNull
  public final android.widget.TextView mTvValidationReport;

  @NonNull
  public final android.widget.LinearLayout mEnvironmentFragmentContainer;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnSave;

  private TempSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mToolBar, @NonNull android.widget.LinearLayout mLayoutTempMode, @NonNull android.widget.TextView mTvTempModeTitle, @NonNull android.widget.TextView mTvTempModeSubtitle, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnSwitchControlSource, @NonNull android.widget.TextView mTvValidationReport, @NonNull android.widget.LinearLayout mEnvironmentFragmentContainer, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnSave) {
    this.rootView = rootView;
    this.mToolBar = mToolBar;
    this.mLayoutTempMode = mLayoutTempMode;
    this.mTvTempModeTitle = mTvTempModeTitle;
    this.mTvTempModeSubtitle = mTvTempModeSubtitle;
    this.mBtnSwitchControlSource = mBtnSwitchControlSource;
    this.mTvValidationReport = mTvValidationReport;
    this.mEnvironmentFragmentContainer = mEnvironmentFragmentContainer;
    this.mBtnSave = mBtnSave;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TempSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TempSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_temp_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TempSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mToolBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mToolBar = ViewBindings.findChildViewById(rootView, id);
      if (mToolBar == null) {
        break missingId;
      }

      id = R.id.mLayoutTempMode;
      android.widget.LinearLayout mLayoutTempMode = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutTempMode == null) {
        break missingId;
      }

      id = R.id.mTvTempModeTitle;
      android.widget.TextView mTvTempModeTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvTempModeTitle == null) {
        break missingId;
      }

      id = R.id.mTvTempModeSubtitle;
      android.widget.TextView mTvTempModeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvTempModeSubtitle == null) {
        break missingId;
      }

      id = R.id.mBtnSwitchControlSource;
      com.syravio.temon_base.widget.EffectColorButton mBtnSwitchControlSource = ViewBindings.findChildViewById(rootView, id);
      if (mBtnSwitchControlSource == null) {
        break missingId;
      }

      id = R.id.mTvValidationReport;
      android.widget.TextView mTvValidationReport = ViewBindings.findChildViewById(rootView, id);
      if (mTvValidationReport == null) {
        break missingId;
      }

      id = R.id.mEnvironmentFragmentContainer;
      android.widget.LinearLayout mEnvironmentFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mEnvironmentFragmentContainer == null) {
        break missingId;
      }

      id = R.id.mBtnSave;
      com.syravio.temon_base.widget.EffectColorButton mBtnSave = ViewBindings.findChildViewById(rootView, id);
      if (mBtnSave == null) {
        break missingId;
      }

      return new TempSetBinding((android.widget.LinearLayout) rootView, mToolBar, mLayoutTempMode, mTvTempModeTitle, mTvTempModeSubtitle, mBtnSwitchControlSource, mTvValidationReport, mEnvironmentFragmentContainer, mBtnSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
