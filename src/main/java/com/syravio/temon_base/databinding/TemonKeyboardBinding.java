package com.syravio.temon_base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syravio.temon_base.R;

/**
 * Views of R.layout.temon_keyboard. Every view must exist or bind throws, so no field is ever null.
 */
public final class TemonKeyboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout digitKeyboard;

  @NonNull
  public final LinearLayout letterKeyboard;

  @NonNull
  public final ImageView shiftKey;

  private TemonKeyboardBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout digitKeyboard, @NonNull LinearLayout letterKeyboard, @NonNull ImageView shiftKey) {
    this.rootView = rootView;
    this.digitKeyboard = digitKeyboard;
    this.letterKeyboard = letterKeyboard;
    this.shiftKey = shiftKey;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TemonKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TemonKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.temon_keyboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TemonKeyboardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.digitKeyboard;
      LinearLayout digitKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (digitKeyboard == null) {
        break missingId;
      }

      id = R.id.letterKeyboard;
      LinearLayout letterKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (letterKeyboard == null) {
        break missingId;
      }

      id = R.id.shiftKey;
      ImageView shiftKey = ViewBindings.findChildViewById(rootView, id);
      if (shiftKey == null) {
        break missingId;
      }

      return new TemonKeyboardBinding((LinearLayout) rootView, digitKeyboard, letterKeyboard, shiftKey);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
