/*
 * Binds the activity_ad layout to typed fields. inflate builds the view tree, optionally adds it
 * to a parent, and hands the root to bind. bind looks up four required children by ID and keeps
 * them, with the root RelativeLayout, in final fields. If any child is absent, bind throws a
 * NullPointerException naming the first missing ID, so a caller gets either a complete binding or
 * an exception.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syravio.temon_base.widget.MixADView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

public final class ActivityAdBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout layoutTitle;

  @NonNull
  public final MixADView mMixADView;

  @NonNull
  public final TextView tvDevice;

  @NonNull
  public final TextView tvTime;

  private ActivityAdBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout layoutTitle, @NonNull MixADView mMixADView,
      @NonNull TextView tvDevice, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.layoutTitle = layoutTitle;
    this.mMixADView = mMixADView;
    this.tvDevice = tvDevice;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false gives a root that is detached and has no layout
    // params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach, but the parent is still passed so the root's layout
    // params come from it; attaching happens separately below. With attachToParent true and a null
    // parent, parent.addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id holding the first
    // missing view's ID. The lookups run in a fixed order and stop at the first miss.
    missingId: {
      id = R.id.layout_title;
      RelativeLayout layoutTitle = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.mMixADView;
      MixADView mMixADView = (MixADView) ViewBindings.findChildViewById(rootView, id);
      if (mMixADView == null) {
        break missingId;
      }

      id = R.id.tv_device;
      TextView tvDevice = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDevice == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout; any other root type fails here with a
      // ClassCastException.
      return new ActivityAdBinding((RelativeLayout) rootView, layoutTitle, mMixADView, tvDevice,
          tvTime);
    }
    // Turns the numeric ID into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
