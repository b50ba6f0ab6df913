/*
 * Holds typed references to the activity_launch layout: a ConstraintLayout root plus an
 * EffectColorButton, an ImageView, a TextView and a ProgressBar. Either inflate overload builds
 * the view tree and delegates to bind. bind resolves each child by ID, fails on the first one
 * absent, and otherwise returns a binding whose fields never change afterwards.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syravio.temon_base.widget.EffectColorButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

public final class ActivityLaunchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EffectColorButton mBtnCheckPerm;

  @NonNull
  public final ImageView mIvLogo;

  @NonNull
  public final TextView mTvHint;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Private, so bind is the only way to create an instance, and it calls this only after all four
   * lookups succeed; no field can be null.
   */
  private ActivityLaunchBinding(@NonNull ConstraintLayout rootView,
      @NonNull EffectColorButton mBtnCheckPerm, @NonNull ImageView mIvLogo,
      @NonNull TextView mTvHint, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.mBtnCheckPerm = mBtnCheckPerm;
    this.mIvLogo = mIvLogo;
    this.mTvHint = mTvHint;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment; the caller must place the returned
    // root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below keeps attachment under this method's control.
    // The parent only supplies layout params to the inflated root.
    View root = inflater.inflate(R.layout.activity_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLaunchBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block gives one shared failure path: any failed lookup breaks out with id still
    // set to the view it was searching for. For example, if mBtnCheckPerm is found but mIvLogo is
    // not, the error names mIvLogo's ID.
    missingId: {
      id = R.id.mBtnCheckPerm;
      // If a view with this ID exists but is not an EffectColorButton, the cast throws
      // ClassCastException instead of the missing-view error.
      EffectColorButton mBtnCheckPerm = (EffectColorButton) ViewBindings.findChildViewById(rootView, id);
      if (mBtnCheckPerm == null) {
        break missingId;
      }

      id = R.id.mIvLogo;
      ImageView mIvLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mIvLogo == null) {
        break missingId;
      }

      id = R.id.mTvHint;
      TextView mTvHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvHint == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new ActivityLaunchBinding((ConstraintLayout) rootView, mBtnCheckPerm, mIvLogo, mTvHint,
          progressBar);
    }
    // Reached only by a break, so id always refers to a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
