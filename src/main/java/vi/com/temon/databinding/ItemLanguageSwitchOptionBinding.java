/*
 * Wraps the language switch option layout, whose root is itself an EffectColorButton, so bind
 * needs no child lookup and has no missing-view case. Both inflate overloads end in bind, which
 * exposes that one button twice: through getRoot and as mBtnOption.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syravio.temon_base.widget.EffectColorButton;

import androidx.viewbinding.ViewBinding;

import vi.com.temon.R;

public final class ItemLanguageSwitchOptionBinding implements ViewBinding {
  @NonNull
  private final EffectColorButton rootView;

  @NonNull
  public final EffectColorButton mBtnOption;

  private ItemLanguageSwitchOptionBinding(@NonNull EffectColorButton rootView,
      @NonNull EffectColorButton mBtnOption) {
    this.rootView = rootView;
    this.mBtnOption = mBtnOption;
  }

  @Override
  @NonNull
  public EffectColorButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLanguageSwitchOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLanguageSwitchOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.item_language_switch_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLanguageSwitchOptionBinding bind(@NonNull View rootView) {
    // The check catches a null that slipped past the annotation and fails with the name rootView
    // before the cast can throw.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // mBtnOption and rootView are the same object. A root of any other type throws
    // ClassCastException here.
    EffectColorButton mBtnOption = (EffectColorButton) rootView;

    return new ItemLanguageSwitchOptionBinding((EffectColorButton) rootView, mBtnOption);
  }
}
