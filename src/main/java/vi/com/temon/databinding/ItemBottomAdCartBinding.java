/*
 * Binds the item_bottom_ad_cart layout, whose root is a ConstraintLayout, to six typed child
 * views. inflate inflates the layout without attaching it and then calls bind. bind looks up each
 * child by id in field order and throws a NullPointerException naming the first id it cannot find;
 * otherwise it returns a fully populated instance.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syravio.temon_mainboard.R;

public final class ItemBottomAdCartBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView mBtnCartMinus;

  @NonNull
  public final TextView mBtnCartPlus;

  @NonNull
  public final ImageView mIvCartProduct;

  @NonNull
  public final TextView mTvCartCount;

  @NonNull
  public final TextView mTvCartName;

  @NonNull
  public final TextView mTvCartPrice;

  /**
   * Private, so the only way to get an instance is through bind or inflate.
   */
  private ItemBottomAdCartBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView mBtnCartMinus, @NonNull TextView mBtnCartPlus,
      @NonNull ImageView mIvCartProduct, @NonNull TextView mTvCartCount,
      @NonNull TextView mTvCartName, @NonNull TextView mTvCartPrice) {
    this.rootView = rootView;
    this.mBtnCartMinus = mBtnCartMinus;
    this.mBtnCartPlus = mBtnCartPlus;
    this.mIvCartProduct = mIvCartProduct;
    this.mTvCartCount = mTvCartCount;
    this.mTvCartName = mTvCartName;
    this.mTvCartPrice = mTvCartPrice;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBottomAdCartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBottomAdCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the return value is the item root; parent still supplies its
    // layout params, and attaching happens separately below.
    View root = inflater.inflate(R.layout.item_bottom_ad_cart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBottomAdCartBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      // A missing mBtnCartMinus is reported even if later ids such as mTvCartPrice are also
      // absent, because the first failed check leaves the block.
      id = R.id.mBtnCartMinus;
      TextView mBtnCartMinus = ViewBindings.findChildViewById(rootView, id);
      if (mBtnCartMinus == null) {
        break missingId;
      }

      id = R.id.mBtnCartPlus;
      TextView mBtnCartPlus = ViewBindings.findChildViewById(rootView, id);
      if (mBtnCartPlus == null) {
        break missingId;
      }

      id = R.id.mIvCartProduct;
      ImageView mIvCartProduct = ViewBindings.findChildViewById(rootView, id);
      if (mIvCartProduct == null) {
        break missingId;
      }

      id = R.id.mTvCartCount;
      TextView mTvCartCount = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartCount == null) {
        break missingId;
      }

      id = R.id.mTvCartName;
      TextView mTvCartName = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartName == null) {
        break missingId;
      }

      id = R.id.mTvCartPrice;
      TextView mTvCartPrice = ViewBindings.findChildViewById(rootView, id);
      if (mTvCartPrice == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other class fails this cast with
      // ClassCastException after all six children have been found.
      return new ItemBottomAdCartBinding((ConstraintLayout) rootView, mBtnCartMinus, mBtnCartPlus,
          mIvCartProduct, mTvCartCount, mTvCartName, mTvCartPrice);
    }
    // id holds the id whose lookup returned null, so the message names exactly that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
