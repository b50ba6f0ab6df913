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
 * Typed references to the views of the fragment_external_temp_board layout, looked up once by id.
 */
public final class EnvironmentFragmentBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final android.widget.LinearLayout baudRateRow;

  @NonNull
  public final android.widget.TextView baudRateText;

  @NonNull
  public final TempEditorBinding onboardTempEditor;

  @NonNull
  public final android.widget.ImageView serialIcon;

  @NonNull
  public final android.widget.LinearLayout serialPortRow;

  @NonNull
  public final android.widget.TextView serialPortText;

  @NonNull
  public final android.widget.TextView serialTitle;

  @NonNull
  public final android.widget.LinearLayout serialToggleRow;

  private EnvironmentFragmentBinding(@NonNull android.widget.LinearLayout rootView, @NonNull android.widget.LinearLayout baudRateRow, @NonNull android.widget.TextView baudRateText, @NonNull TempEditorBinding onboardTempEditor, @NonNull android.widget.ImageView serialIcon, @NonNull android.widget.LinearLayout serialPortRow, @NonNull android.widget.TextView serialPortText, @NonNull android.widget.TextView serialTitle, @NonNull android.widget.LinearLayout serialToggleRow) {
    this.rootView = rootView;
    this.baudRateRow = baudRateRow;
    this.baudRateText = baudRateText;
    this.onboardTempEditor = onboardTempEditor;
    this.serialIcon = serialIcon;
    this.serialPortRow = serialPortRow;
    this.serialPortText = serialPortText;
    this.serialTitle = serialTitle;
    this.serialToggleRow = serialToggleRow;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnvironmentFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnvironmentFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_external_temp_board, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnvironmentFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mRowExternalTempBaud;
      android.widget.LinearLayout baudRateRow = ViewBindings.findChildViewById(rootView, id);
      if (baudRateRow == null) {
        break missingId;
      }

      id = R.id.mTvExternalTempBaud;
      android.widget.TextView baudRateText = ViewBindings.findChildViewById(rootView, id);
      if (baudRateText == null) {
        break missingId;
      }

      id = R.id.onboardTempEditor;
      View onboardTempEditorView = ViewBindings.findChildViewById(rootView, id);
      if (onboardTempEditorView == null) {
        break missingId;
      }
      TempEditorBinding onboardTempEditor = TempEditorBinding.bind(onboardTempEditorView);

      id = R.id.mIvExternalTempUse;
      android.widget.ImageView serialIcon = ViewBindings.findChildViewById(rootView, id);
      if (serialIcon == null) {
        break missingId;
      }

      id = R.id.mRowExternalTempPort;
      android.widget.LinearLayout serialPortRow = ViewBindings.findChildViewById(rootView, id);
      if (serialPortRow == null) {
        break missingId;
      }

      id = R.id.mTvExternalTempPort;
      android.widget.TextView serialPortText = ViewBindings.findChildViewById(rootView, id);
      if (serialPortText == null) {
        break missingId;
      }

      id = R.id.mTvExternalTempProtocol;
      android.widget.TextView serialTitle = ViewBindings.findChildViewById(rootView, id);
      if (serialTitle == null) {
        break missingId;
      }

      id = R.id.mRowExternalTempUse;
      android.widget.LinearLayout serialToggleRow = ViewBindings.findChildViewById(rootView, id);
      if (serialToggleRow == null) {
        break missingId;
      }

      return new EnvironmentFragmentBinding((android.widget.LinearLayout) rootView, baudRateRow, baudRateText, onboardTempEditor, serialIcon, serialPortRow, serialPortText, serialTitle, serialToggleRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
