/*
 * Inflates or wraps the international pay content layout and hands back typed references to one
 * EffectColorButton and two TextViews found by id under a LinearLayout root. Both inflate
 * overloads end in bind, and the constructor is private, so bind is the only way to build an
 * instance. It checks each child in a fixed order and either returns a binding with every
 * reference non-null or throws a NullPointerException naming the first id it could not find.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syravio.temon_base.widget.EffectColorButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

public final class IncludeInternationalPayContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EffectColorButton mBtnInternationalPay;

  @NonNull
  public final TextView mTvInternationalHint;

  @NonNull
  public final TextView mTvInternationalTitle;

  private IncludeInternationalPayContentBinding(@NonNull LinearLayout rootView,
      @NonNull EffectColorButton mBtnInternationalPay, @NonNull TextView mTvInternationalHint,
      @NonNull TextView mTvInternationalTitle) {
    this.rootView = rootView;
    this.mBtnInternationalPay = mBtnInternationalPay;
    this.mTvInternationalHint = mTvInternationalHint;
    this.mTvInternationalTitle = mTvInternationalTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeInternationalPayContentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_* attributes of the inflated root have nothing to resolve against
    // and are dropped, and the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeInternationalPayContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, which bind
    // needs, while a non-null parent still shapes the root's layout params. When attachToParent is
    // true, parent must not be null, because addView is then called on it directly.
    View root = inflater.inflate(R.layout.include_international_pay_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeInternationalPayContentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // ViewBindings.findChildViewById searches only below rootView and returns null when nothing
    // matches, so the root itself can never satisfy these ids. Any null breaks out with id still
    // holding the id that failed.
    missingId: {
      id = R.id.mBtnInternationalPay;
      EffectColorButton mBtnInternationalPay = ViewBindings.findChildViewById(rootView, id);
      if (mBtnInternationalPay == null) {
        break missingId;
      }

      id = R.id.mTvInternationalHint;
      TextView mTvInternationalHint = ViewBindings.findChildViewById(rootView, id);
      if (mTvInternationalHint == null) {
        break missingId;
      }

      id = R.id.mTvInternationalTitle;
      TextView mTvInternationalTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvInternationalTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new IncludeInternationalPayContentBinding((LinearLayout) rootView,
          mBtnInternationalPay, mTvInternationalHint, mTvInternationalTitle);
    }
    // getResourceName turns the int id into its full package:type/entry name, so when only the
    // hint is absent the message ends in id/mTvInternationalHint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
