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
 * Typed references to the views of the activity_test_lift layout, looked up once by id (TestLiftActivity; the field names are the ones the activity uses).
 */
public final class ActivityTestLiftBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mToolBar;

  @NonNull
  public final android.widget.TextView mTvHigh;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnUp;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnDown;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnStop;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnReset;

  @NonNull
  public final android.widget.EditText etHigh;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnHigh;

  @NonNull
  public final android.widget.EditText mEtHigh1;

  @NonNull
  public final android.widget.EditText mEtHigh2;

  @NonNull
  public final android.widget.EditText mEtHigh3;

  @NonNull
  public final android.widget.EditText mEtHigh4;

  @NonNull
  public final android.widget.EditText mEtHigh5;

  @NonNull
  public final android.widget.EditText mEtHigh6;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnSave;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView mRvChannel;

  private ActivityTestLiftBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mToolBar, @NonNull android.widget.TextView mTvHigh, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnUp, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnDown, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnStop, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnReset, @NonNull android.widget.EditText etHigh, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnHigh, @NonNull android.widget.EditText mEtHigh1, @NonNull android.widget.EditText mEtHigh2, @NonNull android.widget.EditText mEtHigh3, @NonNull android.widget.EditText mEtHigh4, @NonNull android.widget.EditText mEtHigh5, @NonNull android.widget.EditText mEtHigh6, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnSave, @NonNull androidx.recyclerview.widget.RecyclerView mRvChannel) {
    this.rootView = rootView;
    this.mToolBar = mToolBar;
    this.mTvHigh = mTvHigh;
    this.mBtnUp = mBtnUp;
    this.mBtnDown = mBtnDown;
    this.mBtnStop = mBtnStop;
    this.mBtnReset = mBtnReset;
    this.etHigh = etHigh;
    this.mBtnHigh = mBtnHigh;
    this.mEtHigh1 = mEtHigh1;
    this.mEtHigh2 = mEtHigh2;
    this.mEtHigh3 = mEtHigh3;
    this.mEtHigh4 = mEtHigh4;
    this.mEtHigh5 = mEtHigh5;
    this.mEtHigh6 = mEtHigh6;
    this.mBtnSave = mBtnSave;
    this.mRvChannel = mRvChannel;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestLiftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestLiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_test_lift, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestLiftBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mToolBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mToolBar = ViewBindings.findChildViewById(rootView, id);
      if (mToolBar == null) {
        break missingId;
      }

      id = R.id.mTvHigh;
      android.widget.TextView mTvHigh = ViewBindings.findChildViewById(rootView, id);
      if (mTvHigh == null) {
        break missingId;
      }

      id = R.id.mBtnUp;
      com.syravio.temon_base.widget.EffectColorButton mBtnUp = ViewBindings.findChildViewById(rootView, id);
      if (mBtnUp == null) {
        break missingId;
      }

      id = R.id.mBtnDown;
      com.syravio.temon_base.widget.EffectColorButton mBtnDown = ViewBindings.findChildViewById(rootView, id);
      if (mBtnDown == null) {
        break missingId;
      }

      id = R.id.mBtnStop;
      com.syravio.temon_base.widget.EffectColorButton mBtnStop = ViewBindings.findChildViewById(rootView, id);
      if (mBtnStop == null) {
        break missingId;
      }

      id = R.id.mBtnReset;
      com.syravio.temon_base.widget.EffectColorButton mBtnReset = ViewBindings.findChildViewById(rootView, id);
      if (mBtnReset == null) {
        break missingId;
      }

      id = R.id.etHigh;
      android.widget.EditText etHigh = ViewBindings.findChildViewById(rootView, id);
      if (etHigh == null) {
        break missingId;
      }

      id = R.id.mBtnHigh;
      com.syravio.temon_base.widget.EffectColorButton mBtnHigh = ViewBindings.findChildViewById(rootView, id);
      if (mBtnHigh == null) {
        break missingId;
      }

      id = R.id.mEtHigh1;
      android.widget.EditText mEtHigh1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtHigh1 == null) {
        break missingId;
      }

      id = R.id.mEtHigh2;
      android.widget.EditText mEtHigh2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtHigh2 == null) {
        break missingId;
      }

      id = R.id.mEtHigh3;
      android.widget.EditText mEtHigh3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtHigh3 == null) {
        break missingId;
      }

      id = R.id.mEtHigh4;
      android.widget.EditText mEtHigh4 = ViewBindings.findChildViewById(rootView, id);
      if (mEtHigh4 == null) {
        break missingId;
      }

      id = R.id.mEtHigh5;
      android.widget.EditText mEtHigh5 = ViewBindings.findChildViewById(rootView, id);
      if (mEtHigh5 == null) {
        break missingId;
      }

      id = R.id.mEtHigh6;
      android.widget.EditText mEtHigh6 = ViewBindings.findChildViewById(rootView, id);
      if (mEtHigh6 == null) {
        break missingId;
      }

      id = R.id.mBtnSave;
      com.syravio.temon_base.widget.EffectColorButton mBtnSave = ViewBindings.findChildViewById(rootView, id);
      if (mBtnSave == null) {
        break missingId;
      }

      id = R.id.mRvChannel;
      androidx.recyclerview.widget.RecyclerView mRvChannel = ViewBindings.findChildViewById(rootView, id);
      if (mRvChannel == null) {
        break missingId;
      }

      return new ActivityTestLiftBinding((android.widget.LinearLayout) rootView, mToolBar, mTvHigh, mBtnUp, mBtnDown, mBtnStop, mBtnReset, etHigh, mBtnHigh, mEtHigh1, mEtHigh2, mEtHigh3, mEtHigh4, mEtHigh5, mEtHigh6, mBtnSave, mRvChannel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
