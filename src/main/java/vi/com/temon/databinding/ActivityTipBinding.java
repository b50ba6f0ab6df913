/*
 * Holds typed references to the views of the activity_tip layout under a ConstraintLayout root.
 * Both inflate methods funnel into bind, which finds each view by id and casts it before calling
 * the private constructor. A view that is not found ends bind with an exception naming its id.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syravio.temon_base.widget.EffectColorButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import vi.com.temon.R;

public final class ActivityTipBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView mTvDevice;

  @NonNull
  public final TextView mTvHint;

  @NonNull
  public final TextView mTvMessage;

  /**
   * Typed as the base library's EffectColorButton, so the view under R.id.mTvTry must be that
   * class or a subclass, or the cast in bind fails.
   */
  @NonNull
  public final EffectColorButton mTvTry;

  private ActivityTipBinding(@NonNull ConstraintLayout rootView, @NonNull TextView mTvDevice,
      @NonNull TextView mTvHint, @NonNull TextView mTvMessage, @NonNull EffectColorButton mTvTry) {
    this.rootView = rootView;
    this.mTvDevice = mTvDevice;
    this.mTvHint = mTvHint;
    this.mTvMessage = mTvMessage;
    this.mTvTry = mTvTry;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; parent, when given, only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_tip, parent, false);
    // Attaching requires a non-null parent, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTipBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // Each lookup sets id first; a break out of this block leaves id naming the view that was
    // missing.
    missingId: {
      id = R.id.mTvDevice;
      TextView mTvDevice = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvDevice == null) {
        break missingId;
      }

      id = R.id.mTvHint;
      TextView mTvHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvHint == null) {
        break missingId;
      }

      id = R.id.mTvMessage;
      TextView mTvMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTvMessage == null) {
        break missingId;
      }

      id = R.id.mTvTry;
      EffectColorButton mTvTry = (EffectColorButton) ViewBindings.findChildViewById(rootView, id);
      if (mTvTry == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast to ConstraintLayout means a differently
      // rooted tree fails here.
      return new ActivityTipBinding((ConstraintLayout) rootView, mTvDevice, mTvHint, mTvMessage,
          mTvTry);
    }
    // Example: if mTvMessage is absent, id is R.id.mTvMessage and the message ends with its
    // resource name, ending in id/mTvMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
