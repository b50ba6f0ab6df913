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
 * Typed references to the views of the activity_func_set layout, looked up once by id.
 */
public final class ActivityFuncSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout titleBar;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout itemQrCode;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout itemWxFace;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout itemLanguage;

  private ActivityFuncSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout titleBar, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout itemQrCode, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout itemWxFace, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout itemLanguage) {
    this.rootView = rootView;
    this.titleBar = titleBar;
    this.itemQrCode = itemQrCode;
    this.itemWxFace = itemWxFace;
    this.itemLanguage = itemLanguage;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFuncSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFuncSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_func_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFuncSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.titleBar;
      com.syravio.temon_set.ui.view.ToolBarLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.itemQrCode;
      com.syravio.temon_set.ui.view.FuncItemLayout itemQrCode = ViewBindings.findChildViewById(rootView, id);
      if (itemQrCode == null) {
        break missingId;
      }

      id = R.id.itemWxFace;
      com.syravio.temon_set.ui.view.FuncItemLayout itemWxFace = ViewBindings.findChildViewById(rootView, id);
      if (itemWxFace == null) {
        break missingId;
      }

      id = R.id.itemLanguage;
      com.syravio.temon_set.ui.view.FuncItemLayout itemLanguage = ViewBindings.findChildViewById(rootView, id);
      if (itemLanguage == null) {
        break missingId;
      }

      return new ActivityFuncSetBinding((android.widget.LinearLayout) rootView, titleBar, itemQrCode, itemWxFace, itemLanguage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
