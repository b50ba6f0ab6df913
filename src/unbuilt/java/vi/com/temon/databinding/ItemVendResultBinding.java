/*
 * Wraps one vend result item layout, whose root is a ConstraintLayout, with typed references to
 * its product image, result text, channel text, product name text and divider. The inflate methods
 * build the layout unattached and add it to the parent themselves only when asked, then hand the
 * new root to bind. bind resolves the five children in a fixed order and throws a
 * NullPointerException naming the first required ID it cannot find.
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

import unnamed.cf1;
import unnamed.df1;
import vi.com.temon.R;

public final class ItemVendResultBinding implements cf1 {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView mIvResultProduct;

  @NonNull
  public final TextView mTvItemVendResult;

  @NonNull
  public final TextView mTvResultChannel;

  @NonNull
  public final TextView mTvResultProductName;

  @NonNull
  public final View mVResultDivider;

  private ItemVendResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView mIvResultProduct, @NonNull TextView mTvItemVendResult,
      @NonNull TextView mTvResultChannel, @NonNull TextView mTvResultProductName,
      @NonNull View mVResultDivider) {
    this.rootView = rootView;
    this.mIvResultProduct = mIvResultProduct;
    this.mTvItemVendResult = mTvItemVendResult;
    this.mTvResultChannel = mTvResultChannel;
    this.mTvResultProductName = mTvResultProductName;
    this.mVResultDivider = mVResultDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVendResultBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflated root is neither attached nor given layout params generated by a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVendResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout params; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.item_vend_result, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVendResultBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order declared; for example, if the channel text is missing, id still
    // holds R.id.mTvResultChannel when the block is left.
    missingId: {
      id = R.id.mIvResultProduct;
      // Each result is cast to its expected widget type, so a view of another type under this ID
      // throws a ClassCastException.
      ImageView mIvResultProduct = (ImageView) df1.a(rootView, id);
      if (mIvResultProduct == null) {
        break missingId;
      }

      id = R.id.mTvItemVendResult;
      TextView mTvItemVendResult = (TextView) df1.a(rootView, id);
      if (mTvItemVendResult == null) {
        break missingId;
      }

      id = R.id.mTvResultChannel;
      TextView mTvResultChannel = (TextView) df1.a(rootView, id);
      if (mTvResultChannel == null) {
        break missingId;
      }

      id = R.id.mTvResultProductName;
      TextView mTvResultProductName = (TextView) df1.a(rootView, id);
      if (mTvResultProductName == null) {
        break missingId;
      }

      id = R.id.mVResultDivider;
      View mVResultDivider = df1.a(rootView, id);
      if (mVResultDivider == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all five children are found, so a root of
      // another type fails here.
      return new ItemVendResultBinding((ConstraintLayout) rootView, mIvResultProduct,
          mTvItemVendResult, mTvResultChannel, mTvResultProductName, mVResultDivider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
