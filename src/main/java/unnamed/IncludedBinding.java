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
 * Typed references to the views of the light_mode_buttons layout (always off / always on / scheduled), looked up once by id.
 */
public final class IncludedBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton offButton;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton onButton;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton extraButton;

  private IncludedBinding(@NonNull android.widget.LinearLayout rootView, @NonNull com.syravio.temon_base.widget.EffectColorButton offButton, @NonNull com.syravio.temon_base.widget.EffectColorButton onButton, @NonNull com.syravio.temon_base.widget.EffectColorButton extraButton) {
    this.rootView = rootView;
    this.offButton = offButton;
    this.onButton = onButton;
    this.extraButton = extraButton;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.light_mode_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mTvLightAlwaysOff;
      com.syravio.temon_base.widget.EffectColorButton offButton = ViewBindings.findChildViewById(rootView, id);
      if (offButton == null) {
        break missingId;
      }

      id = R.id.mTvLightAlwaysOn;
      com.syravio.temon_base.widget.EffectColorButton onButton = ViewBindings.findChildViewById(rootView, id);
      if (onButton == null) {
        break missingId;
      }

      id = R.id.mTvLightScheduled;
      com.syravio.temon_base.widget.EffectColorButton extraButton = ViewBindings.findChildViewById(rootView, id);
      if (extraButton == null) {
        break missingId;
      }

      return new IncludedBinding((android.widget.LinearLayout) rootView, offButton, onButton, extraButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
