/*
 * Gives typed access to the views of the activity_show_pic layout, whose root is a RelativeLayout.
 * inflate builds the tree and calls bind; bind looks up the child views by id and passes them to
 * the private constructor. The root is also exposed as layoutBg. A missing child stops bind with
 * an exception naming that child's id.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import vi.com.temon.R;

public final class ActivityShowPicBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The same object as rootView: bind assigns the root itself here rather than searching for it.
   */
  @NonNull
  public final RelativeLayout layoutBg;

  @NonNull
  public final TextView tvPageindex;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final ViewPager viewpager;

  private ActivityShowPicBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout layoutBg,
      @NonNull TextView tvPageindex, @NonNull TextView tvTime, @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.layoutBg = layoutBg;
    this.tvPageindex = tvPageindex;
    this.tvTime = tvTime;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShowPicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShowPicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater; parent only supplies layout parameters, and attaching happens
    // in the next step when requested.
    View root = inflater.inflate(R.layout.activity_show_pic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShowPicBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // findChildViewById searches only below the root and never matches the root itself, so the
      // root, which serves as this view, is taken by a direct cast.
      RelativeLayout layoutBg = (RelativeLayout) rootView;

      id = R.id.tv_pageindex;
      TextView tvPageindex = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPageindex == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = (ViewPager) ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      // The root is passed twice, once as the binding root and once as layoutBg.
      return new ActivityShowPicBinding((RelativeLayout) rootView, layoutBg, tvPageindex, tvTime,
          viewpager);
    }
    // Example: if tv_time is absent, id still holds R.id.tv_time, and the message ends with its
    // full resource name, ending in id/tv_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
