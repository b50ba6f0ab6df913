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
 * Typed references to the views of the log_record layout, looked up once by id.
 */
public final class LogRecordBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mToolBar;

  @NonNull
  public final android.widget.TextView mTvTime;

  @NonNull
  public final android.widget.EditText mEtInput;

  @NonNull
  public final android.widget.Button mBtnSearch;

  @NonNull
  public final android.widget.TextView mTvTips;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView mRecyclerView;

  private LogRecordBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mToolBar, @NonNull android.widget.TextView mTvTime, @NonNull android.widget.EditText mEtInput, @NonNull android.widget.Button mBtnSearch, @NonNull android.widget.TextView mTvTips, @NonNull androidx.recyclerview.widget.RecyclerView mRecyclerView) {
    this.rootView = rootView;
    this.mToolBar = mToolBar;
    this.mTvTime = mTvTime;
    this.mEtInput = mEtInput;
    this.mBtnSearch = mBtnSearch;
    this.mTvTips = mTvTips;
    this.mRecyclerView = mRecyclerView;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.log_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogRecordBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mToolBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mToolBar = ViewBindings.findChildViewById(rootView, id);
      if (mToolBar == null) {
        break missingId;
      }

      id = R.id.mTvTime;
      android.widget.TextView mTvTime = ViewBindings.findChildViewById(rootView, id);
      if (mTvTime == null) {
        break missingId;
      }

      id = R.id.mEtInput;
      android.widget.EditText mEtInput = ViewBindings.findChildViewById(rootView, id);
      if (mEtInput == null) {
        break missingId;
      }

      id = R.id.mBtnSearch;
      android.widget.Button mBtnSearch = ViewBindings.findChildViewById(rootView, id);
      if (mBtnSearch == null) {
        break missingId;
      }

      id = R.id.mTvTips;
      android.widget.TextView mTvTips = ViewBindings.findChildViewById(rootView, id);
      if (mTvTips == null) {
        break missingId;
      }

      id = R.id.mRecyclerView;
      androidx.recyclerview.widget.RecyclerView mRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (mRecyclerView == null) {
        break missingId;
      }

      return new LogRecordBinding((android.widget.LinearLayout) rootView, mToolBar, mTvTime, mEtInput, mBtnSearch, mTvTips, mRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
