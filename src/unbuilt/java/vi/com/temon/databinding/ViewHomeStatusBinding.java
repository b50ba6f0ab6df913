/*
 * Binds the view_home_status layout, whose root is a ConstraintLayout, to four typed children: an
 * EffectColorButton, an ImageView, a TextView and a ProgressBar. The inflate overloads build the
 * tree and pass it to bind. bind fetches the children in a fixed order and returns a holder only
 * when all four are present; otherwise it throws with the missing id's name. The ViewBinding and
 * ViewBindings types come from the p0 package rather than androidx.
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

import p0.ViewBinding;
import p0.ViewBindings;

import vi.com.temon.R;

public final class ViewHomeStatusBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EffectColorButton mBtnOperate;

  @NonNull
  public final ImageView mIvStatus;

  @NonNull
  public final TextView mTvHint;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Private, so bind's successful path is the only creator, and every field is set exactly once.
   */
  private ViewHomeStatusBinding(@NonNull ConstraintLayout rootView,
      @NonNull EffectColorButton mBtnOperate, @NonNull ImageView mIvStatus,
      @NonNull TextView mTvHint, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.mBtnOperate = mBtnOperate;
    this.mIvStatus = mIvStatus;
    this.mTvHint = mTvHint;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHomeStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHomeStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeps attachToRoot false so the inflater returns this layout's root, then adds it by hand
    // when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.view_home_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHomeStatusBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id before searching. A null result breaks out with id naming the
    // first missing child, e.g. a layout lacking mTvHint and progressBar reports mTvHint.
    missingId: {
      id = R.id.mBtnOperate;
      EffectColorButton mBtnOperate = ViewBindings.findChildViewById(rootView, id);
      if (mBtnOperate == null) {
        break missingId;
      }

      id = R.id.mIvStatus;
      ImageView mIvStatus = ViewBindings.findChildViewById(rootView, id);
      if (mIvStatus == null) {
        break missingId;
      }

      id = R.id.mTvHint;
      TextView mTvHint = ViewBindings.findChildViewById(rootView, id);
      if (mTvHint == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is handed a root that is not a
      // ConstraintLayout.
      return new ViewHomeStatusBinding((ConstraintLayout) rootView, mBtnOperate, mIvStatus, mTvHint,
          progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
