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
 * Typed references to the views of the activity_out_set layout, looked up once by id (OutSetActivity; the field names are the ones the activity uses).
 */
public final class ActivityOutSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mToolBar;

  @NonNull
  public final com.syravio.temon_set.ui.view.OutLayout mOutTemp;

  @NonNull
  public final com.syravio.temon_set.ui.view.OutLayout mOutLift;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnSave;

  private ActivityOutSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mToolBar, @NonNull com.syravio.temon_set.ui.view.OutLayout mOutTemp, @NonNull com.syravio.temon_set.ui.view.OutLayout mOutLift, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnSave) {
    this.rootView = rootView;
    this.mToolBar = mToolBar;
    this.mOutTemp = mOutTemp;
    this.mOutLift = mOutLift;
    this.mBtnSave = mBtnSave;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOutSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOutSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_out_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOutSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mToolBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mToolBar = ViewBindings.findChildViewById(rootView, id);
      if (mToolBar == null) {
        break missingId;
      }

      id = R.id.mOutTemp;
      com.syravio.temon_set.ui.view.OutLayout mOutTemp = ViewBindings.findChildViewById(rootView, id);
      if (mOutTemp == null) {
        break missingId;
      }

      id = R.id.mOutLift;
      com.syravio.temon_set.ui.view.OutLayout mOutLift = ViewBindings.findChildViewById(rootView, id);
      if (mOutLift == null) {
        break missingId;
      }

      id = R.id.mBtnSave;
      com.syravio.temon_base.widget.EffectColorButton mBtnSave = ViewBindings.findChildViewById(rootView, id);
      if (mBtnSave == null) {
        break missingId;
      }

      return new ActivityOutSetBinding((android.widget.LinearLayout) rootView, mToolBar, mOutTemp, mOutLift, mBtnSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
