/*
 * Binds a bottom ad action button layout by inflating it straight into a caller-supplied parent,
 * which then serves as the binding's root. inflate attaches the layout's views to that parent and
 * passes the parent to bind. bind then finds the icon and title children inside it, throwing with
 * the resource name of the first one not found.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import vi.com.temon.R;

public final class ViewBottomAdActionButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView mIvActionIcon;

  @NonNull
  public final AppCompatTextView mTvActionTitle;

  private ViewBottomAdActionButtonBinding(@NonNull View rootView, @NonNull ImageView mIvActionIcon,
      @NonNull AppCompatTextView mTvActionTitle) {
    this.rootView = rootView;
    this.mIvActionIcon = mIvActionIcon;
    this.mTvActionTitle = mTvActionTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBottomAdActionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because the layout is attached to it and it becomes the root view
    // that bind searches.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_bottom_ad_action_button, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewBottomAdActionButtonBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding the ID that was not found,
    // so the error below can name it.
    missingId: {
      id = R.id.mIvActionIcon;
      ImageView mIvActionIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mIvActionIcon == null) {
        break missingId;
      }

      id = R.id.mTvActionTitle;
      AppCompatTextView mTvActionTitle = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvActionTitle == null) {
        break missingId;
      }

      return new ViewBottomAdActionButtonBinding(rootView, mIvActionIcon, mTvActionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
