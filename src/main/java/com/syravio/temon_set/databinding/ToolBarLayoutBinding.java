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
 * Typed references to the views of the tool_bar_layout layout, looked up once by id.
 */
public final class ToolBarLayoutBinding implements ViewBinding {
  @NonNull
  private final android.widget.RelativeLayout rootView;

  @NonNull
  public final android.widget.RelativeLayout container;

  @NonNull
  public final android.widget.ImageView arrow;

  @NonNull
  public final android.widget.TextView title;

  @NonNull
  public final android.widget.TextView subtitle;

  @NonNull
  public final android.widget.ImageView func;

  private ToolBarLayoutBinding(@NonNull android.widget.RelativeLayout rootView, @NonNull android.widget.RelativeLayout container, @NonNull android.widget.ImageView arrow, @NonNull android.widget.TextView title, @NonNull android.widget.TextView subtitle, @NonNull android.widget.ImageView func) {
    this.rootView = rootView;
    this.container = container;
    this.arrow = arrow;
    this.title = title;
    this.subtitle = subtitle;
    this.func = func;
  }

  @Override
  @NonNull
  public android.widget.RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tool_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolBarLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      android.widget.RelativeLayout container = (android.widget.RelativeLayout) rootView;

      id = R.id.arrow;
      android.widget.ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.title;
      android.widget.TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.subtitle;
      android.widget.TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.func;
      android.widget.ImageView func = ViewBindings.findChildViewById(rootView, id);
      if (func == null) {
        break missingId;
      }

      return new ToolBarLayoutBinding((android.widget.RelativeLayout) rootView, container, arrow, title, subtitle, func);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
