/*
 * Binds the dialog_language_switch layout: inflate builds the view tree and bind resolves the
 * cancel button, options container and title text. bind then wraps those views with the root
 * LinearLayout. All fields are final and set once in the private constructor, so a binding always
 * reflects the tree it was made from. Binding fails with a NullPointerException naming the first
 * view not found.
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

public final class DialogLanguageSwitchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EffectColorButton mBtnCancel;

  @NonNull
  public final LinearLayout mLayoutOptions;

  @NonNull
  public final TextView mTvTitle;

  private DialogLanguageSwitchBinding(@NonNull LinearLayout rootView,
      @NonNull EffectColorButton mBtnCancel, @NonNull LinearLayout mLayoutOptions,
      @NonNull TextView mTvTitle) {
    this.rootView = rootView;
    this.mBtnCancel = mBtnCancel;
    this.mLayoutOptions = mLayoutOptions;
    this.mTvTitle = mTvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLanguageSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the root no container to build layout parameters from, and the view
    // comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLanguageSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_language_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLanguageSwitchBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Lookups run in field order: mBtnCancel, mLayoutOptions, mTvTitle. The first null jumps past
    // the constructor call to the throw below, so at most one missing name is reported.
    missingId: {
      id = R.id.mBtnCancel;
      EffectColorButton mBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (mBtnCancel == null) {
        break missingId;
      }

      id = R.id.mLayoutOptions;
      LinearLayout mLayoutOptions = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutOptions == null) {
        break missingId;
      }

      id = R.id.mTvTitle;
      TextView mTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException.
      return new DialogLanguageSwitchBinding((LinearLayout) rootView, mBtnCancel, mLayoutOptions,
          mTvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
