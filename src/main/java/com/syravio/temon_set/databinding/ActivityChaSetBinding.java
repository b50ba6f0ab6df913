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
 * Typed references to the views of the activity_cha_set layout, looked up once by id.
 */
public final class ActivityChaSetBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_set.ui.view.ToolBarLayout titleBar;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView rvTier;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView rvContent;

  @NonNull
  public final android.widget.Button btnFull;

  @NonNull
  public final android.widget.Button btnConfirm;

  private ActivityChaSetBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout titleBar, @NonNull androidx.recyclerview.widget.RecyclerView rvTier, @NonNull androidx.recyclerview.widget.RecyclerView rvContent, @NonNull android.widget.Button btnFull, @NonNull android.widget.Button btnConfirm) {
    this.rootView = rootView;
    this.titleBar = titleBar;
    this.rvTier = rvTier;
    this.rvContent = rvContent;
    this.btnFull = btnFull;
    this.btnConfirm = btnConfirm;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChaSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChaSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_cha_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChaSetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.titleBar;
      com.syravio.temon_set.ui.view.ToolBarLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.rvTier;
      androidx.recyclerview.widget.RecyclerView rvTier = ViewBindings.findChildViewById(rootView, id);
      if (rvTier == null) {
        break missingId;
      }

      id = R.id.rvContent;
      androidx.recyclerview.widget.RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.btnFull;
      android.widget.Button btnFull = ViewBindings.findChildViewById(rootView, id);
      if (btnFull == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      android.widget.Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      return new ActivityChaSetBinding((android.widget.LinearLayout) rootView, titleBar, rvTier, rvContent, btnFull, btnConfirm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
