/*
 * Binds the item_bottom_ad_product layout to typed fields, where the root ConstraintLayout is also
 * exposed as layoutContent. inflate inflates the layout without attaching it and calls bind. bind
 * casts the root, then looks up six children by id in field order. It throws a
 * NullPointerException naming the first id that is missing, and otherwise builds an instance.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syravio.temon_base.widget.EffectColorButton;

import com.syravio.temon_mainboard.R;

public final class ItemBottomAdProductBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the same object as the private root, so changes made through layoutContent also
   * change what getRoot returns.
   */
  @NonNull
  public final ConstraintLayout layoutContent;

  @NonNull
  public final EffectColorButton mBtnRemain;

  @NonNull
  public final ImageView mIvProduct;

  @NonNull
  public final RelativeLayout mLayoutSellout;

  @NonNull
  public final TextView mTvCh;

  @NonNull
  public final TextView mTvName;

  @NonNull
  public final TextView mTvPrice;

  private ItemBottomAdProductBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layoutContent, @NonNull EffectColorButton mBtnRemain,
      @NonNull ImageView mIvProduct, @NonNull RelativeLayout mLayoutSellout,
      @NonNull TextView mTvCh, @NonNull TextView mTvName, @NonNull TextView mTvPrice) {
    this.rootView = rootView;
    this.layoutContent = layoutContent;
    this.mBtnRemain = mBtnRemain;
    this.mIvProduct = mIvProduct;
    this.mLayoutSellout = mLayoutSellout;
    this.mTvCh = mTvCh;
    this.mTvName = mTvName;
    this.mTvPrice = mTvPrice;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBottomAdProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBottomAdProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bottom_ad_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast before any child is looked up, so a root that is not a ConstraintLayout fails
   * with ClassCastException even if every child is present.
   */
  @NonNull
  public static ItemBottomAdProductBinding bind(@NonNull View rootView) {
    // The root view itself is the content layout.
    ConstraintLayout layoutContent = (ConstraintLayout) rootView;

    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      id = R.id.mBtnRemain;
      EffectColorButton mBtnRemain = ViewBindings.findChildViewById(rootView, id);
      if (mBtnRemain == null) {
        break missingId;
      }

      id = R.id.mIvProduct;
      ImageView mIvProduct = ViewBindings.findChildViewById(rootView, id);
      if (mIvProduct == null) {
        break missingId;
      }

      id = R.id.mLayoutSellout;
      RelativeLayout mLayoutSellout = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutSellout == null) {
        break missingId;
      }

      id = R.id.mTvCh;
      TextView mTvCh = ViewBindings.findChildViewById(rootView, id);
      if (mTvCh == null) {
        break missingId;
      }

      // Uses the same R class as the import, so this lookup behaves like the others.
      id = com.syravio.temon_mainboard.R.id.mTvName;
      TextView mTvName = ViewBindings.findChildViewById(rootView, id);
      if (mTvName == null) {
        break missingId;
      }

      id = R.id.mTvPrice;
      TextView mTvPrice = ViewBindings.findChildViewById(rootView, id);
      if (mTvPrice == null) {
        break missingId;
      }

      // rootView is cast a second time here; it is the same object as layoutContent, so both
      // constructor arguments point to one view.
      return new ItemBottomAdProductBinding((ConstraintLayout) rootView, layoutContent, mBtnRemain,
          mIvProduct, mLayoutSellout, mTvCh, mTvName, mTvPrice);
    }
    // Reached only by a break, with id holding the value of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
