/*
 * Binds the fragment_qr layout: bind finds the page QR ImageView and the title TextView inside the
 * root ConstraintLayout, and inflate builds that tree first and then delegates to bind. The
 * binding is fixed at construction and exposes the two views as public final fields, with getRoot
 * returning the ConstraintLayout itself.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

public final class FragmentQrBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView mIvPageQr;

  @NonNull
  public final TextView mTvTitle;

  private FragmentQrBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView mIvPageQr,
      @NonNull TextView mTvTitle) {
    this.rootView = rootView;
    this.mIvPageQr = mIvPageQr;
    this.mTvTitle = mTvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQrBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root is returned unattached and gets
    // no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here. Attaching is left to addView below, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQrBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // mIvPageQr is checked before mTvTitle, so when both are missing the message names mIvPageQr.
    missingId: {
      id = R.id.mIvPageQr;
      ImageView mIvPageQr = ViewBindings.findChildViewById(rootView, id);
      if (mIvPageQr == null) {
        break missingId;
      }

      id = R.id.mTvTitle;
      TextView mTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvTitle == null) {
        break missingId;
      }

      // Needs a ConstraintLayout root; any other root type throws ClassCastException here.
      return new FragmentQrBinding((ConstraintLayout) rootView, mIvPageQr, mTvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
