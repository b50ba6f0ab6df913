/*
 * Wraps the tier header item layout, whose root is a lone TextView, so bind needs no id lookup and
 * has no missing-child case. That single view is exposed both through getRoot and as mTvTierTitle.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.ViewBinding;

import vi.com.temon.R;

public final class ItemProductTierHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView mTvTierTitle;

  private ItemProductTierHeaderBinding(@NonNull TextView rootView,
      @NonNull TextView mTvTierTitle) {
    this.rootView = rootView;
    this.mTvTierTitle = mTvTierTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProductTierHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProductTierHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes root the TextView itself. If attachToParent is true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.item_product_tier_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProductTierHeaderBinding bind(@NonNull View rootView) {
    // A null root is rejected with the name rootView before the cast, despite the NonNull
    // annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // mTvTierTitle is the root itself, and any root that is not a TextView throws
    // ClassCastException here.
    TextView mTvTierTitle = (TextView) rootView;

    return new ItemProductTierHeaderBinding((TextView) rootView, mTvTierTitle);
  }
}
