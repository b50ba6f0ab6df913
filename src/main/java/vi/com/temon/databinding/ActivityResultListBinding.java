/*
 * Gives typed references to the views of the activity_result_list layout under a LinearLayout
 * root. inflate builds the tree and calls bind, which finds each view by id, casts it and passes
 * it to the private constructor. A missing view stops bind with an exception naming that view's
 * id.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import vi.com.temon.R;

public final class ActivityResultListBinding implements ViewBinding {
  /**
   * Root view, exposed only through getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mIvStatus;

  @NonNull
  public final ProgressBar mProgressStatus;

  @NonNull
  public final TextView mTvItemDetail;

  @NonNull
  public final TextView mTvOrderNo;

  @NonNull
  public final TextView mTvProgress;

  @NonNull
  public final TextView mTvStatus;

  /**
   * Reached only through bind, so each argument has been found and cast before it is stored.
   */
  private ActivityResultListBinding(@NonNull LinearLayout rootView, @NonNull ImageView mIvStatus,
      @NonNull ProgressBar mProgressStatus, @NonNull TextView mTvItemDetail,
      @NonNull TextView mTvOrderNo, @NonNull TextView mTvProgress, @NonNull TextView mTvStatus) {
    this.rootView = rootView;
    this.mIvStatus = mIvStatus;
    this.mProgressStatus = mProgressStatus;
    this.mTvItemDetail = mTvItemDetail;
    this.mTvOrderNo = mTvOrderNo;
    this.mTvProgress = mTvProgress;
    this.mTvStatus = mTvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityResultListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityResultListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching; parent, if given, only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_result_list, parent, false);
    // Needs a non-null parent whenever attachToParent is true, as addView is called on parent
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityResultListBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // Any failed lookup breaks out of this block; at that point id is the id that was not found.
    missingId: {
      id = R.id.mIvStatus;
      ImageView mIvStatus = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mIvStatus == null) {
        break missingId;
      }

      id = R.id.mProgressStatus;
      // The found view must be a ProgressBar or a subclass of it; a view of any other class with
      // this id fails the cast.
      ProgressBar mProgressStatus = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (mProgressStatus == null) {
        break missingId;
      }

      id = R.id.mTvItemDetail;
      TextView mTvItemDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvItemDetail == null) {
        break missingId;
      }

      id = R.id.mTvOrderNo;
      TextView mTvOrderNo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvOrderNo == null) {
        break missingId;
      }

      id = R.id.mTvProgress;
      TextView mTvProgress = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvProgress == null) {
        break missingId;
      }

      id = R.id.mTvStatus;
      TextView mTvStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvStatus == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a tree with a different root class fails even
      // when all children exist.
      return new ActivityResultListBinding((LinearLayout) rootView, mIvStatus, mProgressStatus,
          mTvItemDetail, mTvOrderNo, mTvProgress, mTvStatus);
    }
    // Example: if mTvProgress is absent, id holds R.id.mTvProgress and the message ends with its
    // resource name, ending in id/mTvProgress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
