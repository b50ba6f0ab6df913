/*
 * Binds the fragment_cell layout, whose root LinearLayout must contain a ChannelNumberPadView with
 * id mChannelNumberPad. inflate builds the tree and delegates to bind. bind either returns a
 * binding holding both views or throws a NullPointerException naming the missing id.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;
import vi.com.temon.ui.view.ChannelNumberPadView;

public final class FragmentCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChannelNumberPadView mChannelNumberPad;

  private FragmentCellBinding(@NonNull LinearLayout rootView,
      @NonNull ChannelNumberPadView mChannelNumberPad) {
    this.rootView = rootView;
    this.mChannelNumberPad = mChannelNumberPad;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters. An attachToParent of true with a null parent
    // throws NullPointerException from addView.
    View root = inflater.inflate(R.layout.fragment_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCellBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.mChannelNumberPad;
      ChannelNumberPadView mChannelNumberPad = ViewBindings.findChildViewById(rootView, id);
      if (mChannelNumberPad == null) {
        break missingId;
      }

      // Only one lookup guards this line. The cast to LinearLayout throws ClassCastException for
      // any other root type.
      return new FragmentCellBinding((LinearLayout) rootView, mChannelNumberPad);
    }
    // With a single required view, the reported name is always that of mChannelNumberPad.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
