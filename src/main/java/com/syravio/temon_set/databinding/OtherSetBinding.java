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
 * Typed references to the views of the activity_other_set layout, looked up once by id.
 */
public final class OtherSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout mToolBar;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout switchTestModel;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout switchNoSerial;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout switchDemoMode;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout btnClearData;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout btnNetSet;

  private OtherSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout mToolBar, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout switchTestModel, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout switchNoSerial, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout switchDemoMode, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout btnClearData, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout btnNetSet) {
    this.rootView = rootView;
    this.mToolBar = mToolBar;
    this.switchTestModel = switchTestModel;
    this.switchNoSerial = switchNoSerial;
    this.switchDemoMode = switchDemoMode;
    this.btnClearData = btnClearData;
    this.btnNetSet = btnNetSet;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OtherSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OtherSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_other_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OtherSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mToolBar;
      com.syravio.temon_set.ui.view.ToolBarLayout mToolBar = ViewBindings.findChildViewById(rootView, id);
      if (mToolBar == null) {
        break missingId;
      }

      id = R.id.switchTestModel;
      com.syravio.temon_set.ui.view.FuncItemLayout switchTestModel = ViewBindings.findChildViewById(rootView, id);
      if (switchTestModel == null) {
        break missingId;
      }

      id = R.id.switchNoSerial;
      com.syravio.temon_set.ui.view.FuncItemLayout switchNoSerial = ViewBindings.findChildViewById(rootView, id);
      if (switchNoSerial == null) {
        break missingId;
      }

      id = R.id.switchDemoMode;
      com.syravio.temon_set.ui.view.FuncItemLayout switchDemoMode = ViewBindings.findChildViewById(rootView, id);
      if (switchDemoMode == null) {
        break missingId;
      }

      id = R.id.btnClearData;
      com.syravio.temon_set.ui.view.FuncItemLayout btnClearData = ViewBindings.findChildViewById(rootView, id);
      if (btnClearData == null) {
        break missingId;
      }

      id = R.id.btnNetSet;
      com.syravio.temon_set.ui.view.FuncItemLayout btnNetSet = ViewBindings.findChildViewById(rootView, id);
      if (btnNetSet == null) {
        break missingId;
      }

      return new OtherSetBinding((android.widget.LinearLayout) rootView, mToolBar, switchTestModel, switchNoSerial, switchDemoMode, btnClearData, btnNetSet);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
