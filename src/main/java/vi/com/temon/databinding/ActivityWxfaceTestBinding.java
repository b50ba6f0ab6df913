/*
 * Wraps the activity_wxface_test layout so callers get its root LinearLayout and four buttons as
 * typed fields instead of looking each one up. The inflate overloads build the view tree and hand
 * it to bind, which finds every button and fails fast if any is absent.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import vi.com.temon.R;

public final class ActivityWxfaceTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button mBtnBack;

  @NonNull
  public final Button mBtnClose;

  @NonNull
  public final Button mBtnInit;

  @NonNull
  public final Button mBtnRaw;

  private ActivityWxfaceTestBinding(@NonNull LinearLayout rootView, @NonNull Button mBtnBack,
      @NonNull Button mBtnClose, @NonNull Button mBtnInit, @NonNull Button mBtnRaw) {
    this.rootView = rootView;
    this.mBtnBack = mBtnBack;
    this.mBtnClose = mBtnClose;
    this.mBtnInit = mBtnInit;
    this.mBtnRaw = mBtnRaw;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWxfaceTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWxfaceTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added to the parent afterwards, so a non-null
    // parent is required whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_wxface_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWxfaceTestBinding bind(@NonNull View rootView) {
    // The id is declared outside the labelled block so that after a break it still holds the id of
    // the first button that was not found.
    int id;
    missingId: {
      id = R.id.mBtnBack;
      Button mBtnBack = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mBtnBack == null) {
        break missingId;
      }

      id = R.id.mBtnClose;
      Button mBtnClose = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mBtnClose == null) {
        break missingId;
      }

      id = R.id.mBtnInit;
      Button mBtnInit = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mBtnInit == null) {
        break missingId;
      }

      id = R.id.mBtnRaw;
      Button mBtnRaw = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mBtnRaw == null) {
        break missingId;
      }

      // The cast assumes the layout's root view is a LinearLayout.
      return new ActivityWxfaceTestBinding((LinearLayout) rootView, mBtnBack, mBtnClose, mBtnInit,
          mBtnRaw);
    }
    // The resource name of the failed id is used so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
