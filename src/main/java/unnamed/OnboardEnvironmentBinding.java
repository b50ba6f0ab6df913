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
 * Typed references to the views of the fragment_onboard_environment layout, looked up once by id.
 */
public final class OnboardEnvironmentBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final IncludedBinding lightControlEditor;

  @NonNull
  public final TempEditorBinding onboardTempEditor;

  private OnboardEnvironmentBinding(@NonNull android.widget.LinearLayout rootView, @NonNull IncludedBinding lightControlEditor, @NonNull TempEditorBinding onboardTempEditor) {
    this.rootView = rootView;
    this.lightControlEditor = lightControlEditor;
    this.onboardTempEditor = onboardTempEditor;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardEnvironmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardEnvironmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_onboard_environment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardEnvironmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.lightControlEditor;
      View lightControlEditorView = ViewBindings.findChildViewById(rootView, id);
      if (lightControlEditorView == null) {
        break missingId;
      }
      IncludedBinding lightControlEditor = IncludedBinding.bind(lightControlEditorView);

      id = R.id.onboardTempEditor;
      View onboardTempEditorView = ViewBindings.findChildViewById(rootView, id);
      if (onboardTempEditorView == null) {
        break missingId;
      }
      TempEditorBinding onboardTempEditor = TempEditorBinding.bind(onboardTempEditorView);

      return new OnboardEnvironmentBinding((android.widget.LinearLayout) rootView, lightControlEditor, onboardTempEditor);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
