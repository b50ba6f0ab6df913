/*
 * Binds the cart product item layout under a ConstraintLayout root: a product image, name, price
 * and count, plus minus and plus controls typed as TextView. Lookups go through
 * ViewFinder.findViewById, and the null check after each call treats a null result as a missing
 * view. Inflation leads to bind, which resolves the six children in order. The first absent id
 * ends binding with a NullPointerException naming it. The references are final once built.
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

import unnamed.ViewBinding;
import unnamed.ViewFinder;

import vi.com.temon.R;

public final class ItemCartProductBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * mBtnCartMinus and mBtnCartPlus are typed as TextView, so only TextView members can be used
   * through them.
   */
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

  private ItemCartProductBinding(@NonNull ConstraintLayout rootView,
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
  public static ItemCartProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCartProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is unattached so that root is the item's ConstraintLayout. Attaching afterwards
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_cart_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCartProductBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Each lookup writes id before searching. A break therefore leaves id equal to the one that
    // failed. If only mTvCartCount is missing, the first three lookups succeed and id ends as
    // R.id.mTvCartCount.
    missingId: {
      id = R.id.mBtnCartMinus;
      TextView mBtnCartMinus = ViewFinder.findViewById(rootView, id);
      if (mBtnCartMinus == null) {
        break missingId;
      }

      id = R.id.mBtnCartPlus;
      TextView mBtnCartPlus = ViewFinder.findViewById(rootView, id);
      if (mBtnCartPlus == null) {
        break missingId;
      }

      id = R.id.mIvCartProduct;
      ImageView mIvCartProduct = ViewFinder.findViewById(rootView, id);
      if (mIvCartProduct == null) {
        break missingId;
      }

      id = R.id.mTvCartCount;
      TextView mTvCartCount = ViewFinder.findViewById(rootView, id);
      if (mTvCartCount == null) {
        break missingId;
      }

      id = R.id.mTvCartName;
      TextView mTvCartName = ViewFinder.findViewById(rootView, id);
      if (mTvCartName == null) {
        break missingId;
      }

      id = R.id.mTvCartPrice;
      TextView mTvCartPrice = ViewFinder.findViewById(rootView, id);
      if (mTvCartPrice == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ItemCartProductBinding((ConstraintLayout) rootView, mBtnCartMinus, mBtnCartPlus,
          mIvCartProduct, mTvCartCount, mTvCartName, mTvCartPrice);
    }
    // getResourceName turns the failed int id into its full name, so the message shows which child
    // is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
