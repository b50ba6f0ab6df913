/*
 * Binds the product item card. A CardView root holds a content ConstraintLayout, the product
 * image, the name, price and mTvCh texts, two EffectColorButton controls, and a sell-out part made
 * of a RelativeLayout and an image. bind resolves nine child ids through ViewFinder.findViewById
 * in a fixed order and returns only when all nine are non-null; otherwise it throws a
 * NullPointerException naming the first missing id. Both inflate overloads route through bind, so
 * every instance carries the full set of references.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syravio.temon_base.widget.EffectColorButton;

import unnamed.ViewBinding;
import unnamed.ViewFinder;

import vi.com.temon.R;

public final class ItemProductBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * ivSellout and mLayoutSellout come from two distinct ids, iv_sellout and mLayoutSellout, and
   * are held as separate references.
   */
  @NonNull
  public final ImageView ivSellout;

  /**
   * layoutContent is a child found below the card, not the root. getRoot returns the CardView.
   */
  @NonNull
  public final ConstraintLayout layoutContent;

  @NonNull
  public final EffectColorButton mBtnAddCart;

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

  private ItemProductBinding(@NonNull CardView rootView, @NonNull ImageView ivSellout,
      @NonNull ConstraintLayout layoutContent, @NonNull EffectColorButton mBtnAddCart,
      @NonNull EffectColorButton mBtnRemain, @NonNull ImageView mIvProduct,
      @NonNull RelativeLayout mLayoutSellout, @NonNull TextView mTvCh, @NonNull TextView mTvName,
      @NonNull TextView mTvPrice) {
    this.rootView = rootView;
    this.ivSellout = ivSellout;
    this.layoutContent = layoutContent;
    this.mBtnAddCart = mBtnAddCart;
    this.mBtnRemain = mBtnRemain;
    this.mIvProduct = mIvProduct;
    this.mLayoutSellout = mLayoutSellout;
    this.mTvCh = mTvCh;
    this.mTvName = mTvName;
    this.mTvPrice = mTvPrice;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // root is the card itself because inflation is unattached. With attachToParent true, parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.item_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProductBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The lookups run in field order. If only mBtnRemain is absent, the first three succeed, the
    // break leaves id at R.id.mBtnRemain, and the message ends with that entry name.
    missingId: {
      id = R.id.iv_sellout;
      ImageView ivSellout = ViewFinder.findViewById(rootView, id);
      if (ivSellout == null) {
        break missingId;
      }

      id = R.id.layoutContent;
      ConstraintLayout layoutContent = ViewFinder.findViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.mBtnAddCart;
      EffectColorButton mBtnAddCart = ViewFinder.findViewById(rootView, id);
      if (mBtnAddCart == null) {
        break missingId;
      }

      id = R.id.mBtnRemain;
      EffectColorButton mBtnRemain = ViewFinder.findViewById(rootView, id);
      if (mBtnRemain == null) {
        break missingId;
      }

      id = R.id.mIvProduct;
      ImageView mIvProduct = ViewFinder.findViewById(rootView, id);
      if (mIvProduct == null) {
        break missingId;
      }

      id = R.id.mLayoutSellout;
      RelativeLayout mLayoutSellout = ViewFinder.findViewById(rootView, id);
      if (mLayoutSellout == null) {
        break missingId;
      }

      id = R.id.mTvCh;
      TextView mTvCh = ViewFinder.findViewById(rootView, id);
      if (mTvCh == null) {
        break missingId;
      }

      id = R.id.mTvName;
      TextView mTvName = ViewFinder.findViewById(rootView, id);
      if (mTvName == null) {
        break missingId;
      }

      id = R.id.mTvPrice;
      TextView mTvPrice = ViewFinder.findViewById(rootView, id);
      if (mTvPrice == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the inflated root is not a CardView.
      return new ItemProductBinding((CardView) rootView, ivSellout, layoutContent, mBtnAddCart,
          mBtnRemain, mIvProduct, mLayoutSellout, mTvCh, mTvName, mTvPrice);
    }
    // Only the earliest missing id is reported, even when later ones are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
