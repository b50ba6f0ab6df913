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
 * Typed references to the views of the activity_custom_func_set layout, looked up once by id.
 */
public final class ActivityCustomFuncSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout titleBar;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout itemInternationalPayment;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout itemNailMachine;

  @NonNull
  public final com.syravio.temon_set.ui.view.FuncItemLayout itemDouyinCoupon;

  private ActivityCustomFuncSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout titleBar, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout itemInternationalPayment, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout itemNailMachine, @NonNull com.syravio.temon_set.ui.view.FuncItemLayout itemDouyinCoupon) {
    this.rootView = rootView;
    this.titleBar = titleBar;
    this.itemInternationalPayment = itemInternationalPayment;
    this.itemNailMachine = itemNailMachine;
    this.itemDouyinCoupon = itemDouyinCoupon;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomFuncSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomFuncSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_custom_func_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomFuncSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.titleBar;
      com.syravio.temon_set.ui.view.ToolBarLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.itemInternationalPayment;
      com.syravio.temon_set.ui.view.FuncItemLayout itemInternationalPayment = ViewBindings.findChildViewById(rootView, id);
      if (itemInternationalPayment == null) {
        break missingId;
      }

      id = R.id.itemNailMachine;
      com.syravio.temon_set.ui.view.FuncItemLayout itemNailMachine = ViewBindings.findChildViewById(rootView, id);
      if (itemNailMachine == null) {
        break missingId;
      }

      id = R.id.itemDouyinCoupon;
      com.syravio.temon_set.ui.view.FuncItemLayout itemDouyinCoupon = ViewBindings.findChildViewById(rootView, id);
      if (itemDouyinCoupon == null) {
        break missingId;
      }

      return new ActivityCustomFuncSetBinding((android.widget.LinearLayout) rootView, titleBar, itemInternationalPayment, itemNailMachine, itemDouyinCoupon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
