/*
 * Binds the item_bottom_ad_tier_header layout, whose root is a single TextView that serves as both
 * the root and mTvTierTitle. inflate inflates and then calls bind; bind does no child lookups and
 * only casts the root.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syravio.temon_mainboard.R;

public final class ItemBottomAdTierHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView mTvTierTitle;

  private ItemBottomAdTierHeaderBinding(@NonNull TextView rootView, @NonNull TextView mTvTierTitle) {
    this.rootView = rootView;
    this.mTvTierTitle = mTvTierTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBottomAdTierHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBottomAdTierHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bottom_ad_tier_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBottomAdTierHeaderBinding bind(@NonNull View rootView) {
    // Explicit null check, so a null root gives a NullPointerException with the message rootView
    // rather than failing inside the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view itself is the title text.
    TextView mTvTierTitle = (TextView) rootView;

    // Both arguments are the same TextView, so getRoot and mTvTierTitle return one object.
    return new ItemBottomAdTierHeaderBinding((TextView) rootView, mTvTierTitle);
  }
}
