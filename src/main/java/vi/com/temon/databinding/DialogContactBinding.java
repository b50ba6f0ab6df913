/*
 * Binds the dialog_contact layout to typed fields: bind finds the QR image and the countdown
 * EffectColorButton inside the root RelativeLayout. It stores them, with the root, in a new
 * binding whose fields never change. Both inflate overloads build the view tree and then call
 * bind, so every entry point goes through the same checks.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syravio.temon_base.widget.EffectColorButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

public final class DialogContactBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView mIvQr;

  @NonNull
  public final EffectColorButton mTvCountDown;

  private DialogContactBinding(@NonNull RelativeLayout rootView, @NonNull ImageView mIvQr,
      @NonNull EffectColorButton mTvCountDown) {
    this.rootView = rootView;
    this.mIvQr = mIvQr;
    this.mTvCountDown = mTvCountDown;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters here; attaching happens below via addView.
    // addView needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.mIvQr;
      ImageView mIvQr = ViewBindings.findChildViewById(rootView, id);
      if (mIvQr == null) {
        break missingId;
      }

      id = R.id.mTvCountDown;
      EffectColorButton mTvCountDown = ViewBindings.findChildViewById(rootView, id);
      if (mTvCountDown == null) {
        break missingId;
      }

      // This line is reached only when both lookups found their views. A root that isn't a
      // RelativeLayout fails this cast with ClassCastException.
      return new DialogContactBinding((RelativeLayout) rootView, mIvQr, mTvCountDown);
    }
    // getResourceName turns the id of the first view not found into its resource name for the
    // exception message. With both views missing, mIvQr is the one reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
