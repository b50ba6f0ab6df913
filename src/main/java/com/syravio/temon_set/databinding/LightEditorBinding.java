package com.syravio.temon_set.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.syravio.temon_set.R;

/**
 * Typed references to the views of the light_editor layout, looked up once by id.
 */
public final class LightEditorBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final LightControlEditorBinding lightControlEditor;

  private LightEditorBinding(@NonNull android.widget.LinearLayout rootView, @NonNull LightControlEditorBinding lightControlEditor) {
    this.rootView = rootView;
    this.lightControlEditor = lightControlEditor;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LightEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LightEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.light_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LightEditorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.lightControlEditor;
      View lightControlEditorView = ViewBindings.findChildViewById(rootView, id);
      if (lightControlEditorView == null) {
        break missingId;
      }
      LightControlEditorBinding lightControlEditor = LightControlEditorBinding.bind(lightControlEditorView);

      return new LightEditorBinding((android.widget.LinearLayout) rootView, lightControlEditor);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
