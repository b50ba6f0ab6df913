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
 * Typed references to the views of the activity_version layout, looked up once by id.
 */
public final class ActivityVersionBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mToolBar;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout mCurrentVersion;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout mDownloadedVersion;

  @NonNull
  public final com.syravio.temon_set.ui.view.SetItemLayout mCheckVersion;

  private ActivityVersionBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mToolBar, @NonNull com.syravio.temon_set.ui.view.SetItemLayout mCurrentVersion, @NonNull com.syravio.temon_set.ui.view.SetItemLayout mDownloadedVersion, @NonNull com.syravio.temon_set.ui.view.SetItemLayout mCheckVersion) {
    this.rootView = rootView;
    this.mToolBar = mToolBar;
    this.mCurrentVersion = mCurrentVersion;
    this.mDownloadedVersion = mDownloadedVersion;
    this.mCheckVersion = mCheckVersion;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVersionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mToolBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mToolBar = ViewBindings.findChildViewById(rootView, id);
      if (mToolBar == null) {
        break missingId;
      }

      id = R.id.mCurrentVersion;
      com.syravio.temon_set.ui.view.SetItemLayout mCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (mCurrentVersion == null) {
        break missingId;
      }

      id = R.id.mDownloadedVersion;
      com.syravio.temon_set.ui.view.SetItemLayout mDownloadedVersion = ViewBindings.findChildViewById(rootView, id);
      if (mDownloadedVersion == null) {
        break missingId;
      }

      id = R.id.mCheckVersion;
      com.syravio.temon_set.ui.view.SetItemLayout mCheckVersion = ViewBindings.findChildViewById(rootView, id);
      if (mCheckVersion == null) {
        break missingId;
      }

      return new ActivityVersionBinding((android.widget.LinearLayout) rootView, mToolBar, mCurrentVersion, mDownloadedVersion, mCheckVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
