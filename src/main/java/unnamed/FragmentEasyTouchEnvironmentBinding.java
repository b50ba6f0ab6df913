package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.syravio.temon_set.R;

/**
 * Typed references to the views of the fragment_easytouch_environment layout, looked up once by id.
 */
public final class FragmentEasyTouchEnvironmentBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final android.widget.LinearLayout cabinetTypeContainer;

  @NonNull
  public final android.widget.HorizontalScrollView cabinetTypePanel;

  @NonNull
  public final android.widget.LinearLayout emptyView;

  @NonNull
  public final android.widget.LinearLayout environmentContainer;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton restoreInventoryButton;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton restorePriceButton;

  private FragmentEasyTouchEnvironmentBinding(@NonNull android.widget.LinearLayout rootView, @NonNull android.widget.LinearLayout cabinetTypeContainer, @NonNull android.widget.HorizontalScrollView cabinetTypePanel, @NonNull android.widget.LinearLayout emptyView, @NonNull android.widget.LinearLayout environmentContainer, @NonNull com.syravio.temon_base.widget.EffectColorButton restoreInventoryButton, @NonNull com.syravio.temon_base.widget.EffectColorButton restorePriceButton) {
    this.rootView = rootView;
    this.cabinetTypeContainer = cabinetTypeContainer;
    this.cabinetTypePanel = cabinetTypePanel;
    this.emptyView = emptyView;
    this.environmentContainer = environmentContainer;
    this.restoreInventoryButton = restoreInventoryButton;
    this.restorePriceButton = restorePriceButton;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEasyTouchEnvironmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEasyTouchEnvironmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_easytouch_environment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEasyTouchEnvironmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mEasyTouchCabinetSelector;
      android.widget.LinearLayout cabinetTypeContainer = ViewBindings.findChildViewById(rootView, id);
      if (cabinetTypeContainer == null) {
        break missingId;
      }

      id = R.id.mEasyTouchCabinetSelectorScroll;
      android.widget.HorizontalScrollView cabinetTypePanel = ViewBindings.findChildViewById(rootView, id);
      if (cabinetTypePanel == null) {
        break missingId;
      }

      id = R.id.mLayoutEasyTouchEmpty;
      android.widget.LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.mEasyTouchCabinetContainer;
      android.widget.LinearLayout environmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (environmentContainer == null) {
        break missingId;
      }

      id = R.id.mBtnEasyTouchRestoreInventory;
      com.syravio.temon_base.widget.EffectColorButton restoreInventoryButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreInventoryButton == null) {
        break missingId;
      }

      id = R.id.mBtnEasyTouchRestorePrice;
      com.syravio.temon_base.widget.EffectColorButton restorePriceButton = ViewBindings.findChildViewById(rootView, id);
      if (restorePriceButton == null) {
        break missingId;
      }

      return new FragmentEasyTouchEnvironmentBinding((android.widget.LinearLayout) rootView, cabinetTypeContainer, cabinetTypePanel, emptyView, environmentContainer, restoreInventoryButton, restorePriceButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
