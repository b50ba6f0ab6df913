/*
 * Binds the large image item layout: a RelativeLayout root holding a ProgressBar and a PhotoView
 * from the PhotoView library. bind looks up the progress bar first and then the image through
 * ViewFinder.findViewById. It throws a NullPointerException naming whichever id it finds missing
 * first. Inflation always ends in bind, so each instance holds both references non-null.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.chrisbanes.photoview.PhotoView;

import unnamed.ViewBinding;
import unnamed.ViewFinder;

import vi.com.temon.R;

public final class ItemShowBigimageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * topViewpagerImageview is typed as PhotoView, so that class's own methods are reachable without
   * a cast.
   */
  @NonNull
  public final PhotoView topViewpagerImageview;

  private ItemShowBigimageBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull PhotoView topViewpagerImageview) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.topViewpagerImageview = topViewpagerImageview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemShowBigimageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemShowBigimageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes root the RelativeLayout itself. addView needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.item_show_bigimage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemShowBigimageBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // With only two lookups there are three outcomes: progressBar missing, the image missing, or
    // both present and the binding returned.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewFinder.findViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.top_viewpager_imageview;
      PhotoView topViewpagerImageview = ViewFinder.findViewById(rootView, id);
      if (topViewpagerImageview == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new ItemShowBigimageBinding((RelativeLayout) rootView, progressBar,
          topViewpagerImageview);
    }
    // id holds the id that failed, so the message ends in id/progressBar or
    // id/top_viewpager_imageview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
