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
  public final com.syravio.temon_set.ui.view.ToolBarLayout s;

  @NonNull
  public final android.widget.TextView t;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton e;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton b;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton d;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton f;

  @NonNull
  public final android.widget.EditText etHigh;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton c;

  @NonNull
  public final android.widget.EditText g;

  @NonNull
  public final android.widget.EditText h;

  @NonNull
  public final android.widget.EditText i;

  @NonNull
  public final android.widget.EditText j;

  @NonNull
  public final android.widget.EditText k;

  @NonNull
  public final android.widget.EditText l;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton r;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView q;

  private ActivityTestLiftBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_set.ui.view.ToolBarLayout s, @NonNull android.widget.TextView t, @NonNull com.syravio.temon_base.widget.EffectColorButton e, @NonNull com.syravio.temon_base.widget.EffectColorButton b, @NonNull com.syravio.temon_base.widget.EffectColorButton d, @NonNull com.syravio.temon_base.widget.EffectColorButton f, @NonNull android.widget.EditText etHigh, @NonNull com.syravio.temon_base.widget.EffectColorButton c, @NonNull android.widget.EditText g, @NonNull android.widget.EditText h, @NonNull android.widget.EditText i, @NonNull android.widget.EditText j, @NonNull android.widget.EditText k, @NonNull android.widget.EditText l, @NonNull com.syravio.temon_base.widget.EffectColorButton r, @NonNull androidx.recyclerview.widget.RecyclerView q) {
    this.rootView = rootView;
    this.s = s;
    this.t = t;
    this.e = e;
    this.b = b;
    this.d = d;
    this.f = f;
    this.etHigh = etHigh;
    this.c = c;
    this.g = g;
    this.h = h;
    this.i = i;
    this.j = j;
    this.k = k;
    this.l = l;
    this.r = r;
    this.q = q;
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
      com.syravio.temon_set.ui.view.ToolBarLayout s = ViewBindings.findChildViewById(rootView, id);
      if (s == null) {
        break missingId;
      }

      id = R.id.mTvHigh;
      android.widget.TextView t = ViewBindings.findChildViewById(rootView, id);
      if (t == null) {
        break missingId;
      }

      id = R.id.mBtnUp;
      com.syravio.temon_base.widget.EffectColorButton e = ViewBindings.findChildViewById(rootView, id);
      if (e == null) {
        break missingId;
      }

      id = R.id.mBtnDown;
      com.syravio.temon_base.widget.EffectColorButton b = ViewBindings.findChildViewById(rootView, id);
      if (b == null) {
        break missingId;
      }

      id = R.id.mBtnStop;
      com.syravio.temon_base.widget.EffectColorButton d = ViewBindings.findChildViewById(rootView, id);
      if (d == null) {
        break missingId;
      }

      id = R.id.mBtnReset;
      com.syravio.temon_base.widget.EffectColorButton f = ViewBindings.findChildViewById(rootView, id);
      if (f == null) {
        break missingId;
      }

      id = R.id.etHigh;
      android.widget.EditText etHigh = ViewBindings.findChildViewById(rootView, id);
      if (etHigh == null) {
        break missingId;
      }

      id = R.id.mBtnHigh;
      com.syravio.temon_base.widget.EffectColorButton c = ViewBindings.findChildViewById(rootView, id);
      if (c == null) {
        break missingId;
      }

      id = R.id.mEtHigh1;
      android.widget.EditText g = ViewBindings.findChildViewById(rootView, id);
      if (g == null) {
        break missingId;
      }

      id = R.id.mEtHigh2;
      android.widget.EditText h = ViewBindings.findChildViewById(rootView, id);
      if (h == null) {
        break missingId;
      }

      id = R.id.mEtHigh3;
      android.widget.EditText i = ViewBindings.findChildViewById(rootView, id);
      if (i == null) {
        break missingId;
      }

      id = R.id.mEtHigh4;
      android.widget.EditText j = ViewBindings.findChildViewById(rootView, id);
      if (j == null) {
        break missingId;
      }

      id = R.id.mEtHigh5;
      android.widget.EditText k = ViewBindings.findChildViewById(rootView, id);
      if (k == null) {
        break missingId;
      }

      id = R.id.mEtHigh6;
      android.widget.EditText l = ViewBindings.findChildViewById(rootView, id);
      if (l == null) {
        break missingId;
      }

      id = R.id.mBtnSave;
      com.syravio.temon_base.widget.EffectColorButton r = ViewBindings.findChildViewById(rootView, id);
      if (r == null) {
        break missingId;
      }

      id = R.id.mRvChannel;
      androidx.recyclerview.widget.RecyclerView q = ViewBindings.findChildViewById(rootView, id);
      if (q == null) {
        break missingId;
      }

      return new ActivityTestLiftBinding((android.widget.LinearLayout) rootView, s, t, e, b, d, f, etHigh, c, g, h, i, j, k, l, r, q);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
