/*
 * Binds the home tab layout, a LinearLayout holding an icon and a title, and exposes that root a
 * second time under the mLayoutHome field. Inflation always goes through bind. It finds the icon
 * and the title by id below the root and throws a NullPointerException naming whichever of the two
 * is missing first.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

public final class ViewHomeTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mIvTopIcon;

  /**
   * mLayoutHome refers to the same object as rootView; it is not a separate child view.
   */
  @NonNull
  public final LinearLayout mLayoutHome;

  @NonNull
  public final TextView mTvTitle;

  private ViewHomeTabBinding(@NonNull LinearLayout rootView, @NonNull ImageView mIvTopIcon,
      @NonNull LinearLayout mLayoutHome, @NonNull TextView mTvTitle) {
    this.rootView = rootView;
    this.mIvTopIcon = mIvTopIcon;
    this.mLayoutHome = mLayoutHome;
    this.mTvTitle = mTvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHomeTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHomeTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes root the tab's own LinearLayout. If attachToParent is true,
    // parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.view_home_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHomeTabBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.mIvTopIcon;
      ImageView mIvTopIcon = ViewBindings.findChildViewById(rootView, id);
      if (mIvTopIcon == null) {
        break missingId;
      }

      // The home layout is the root view itself.
      LinearLayout mLayoutHome = (LinearLayout) rootView;

      // The root step does no lookup and cannot fail. So when control reaches the error path, id
      // holds either mIvTopIcon or mTvTitle.
      id = R.id.mTvTitle;
      TextView mTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvTitle == null) {
        break missingId;
      }

      // rootView is cast twice, for the root field and for mLayoutHome. Either cast throws
      // ClassCastException if the root is not a LinearLayout.
      return new ViewHomeTabBinding((LinearLayout) rootView, mIvTopIcon, mLayoutHome, mTvTitle);
    }
    // The message gives the full resource name, for example ending in id/mTvTitle when only the
    // title is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
