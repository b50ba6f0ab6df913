/*
 * Wraps the dialog_version layout so callers get its views as typed fields instead of repeated id
 * lookups. Both inflate overloads build the view tree and pass it to bind. bind resolves six
 * required children by id and stores them, with the LinearLayout root, in a holder whose fields
 * never change afterwards. Because every route ends in bind, a layout missing any required id
 * fails in the same way.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syravio.temon_base.widget.EffectColorButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

public final class DialogVersionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EffectColorButton mBtnInstall;

  @NonNull
  public final TextView mTvTitle;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so bind is the only way to create an instance, and it calls this only after all six
   * lookups returned non-null views.
   */
  private DialogVersionBinding(@NonNull LinearLayout rootView,
      @NonNull EffectColorButton mBtnInstall, @NonNull TextView mTvTitle,
      @NonNull ProgressBar progressBar, @NonNull TextView tvCancel, @NonNull TextView tvProgress,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.mBtnInstall = mBtnInstall;
    this.mTvTitle = mTvTitle;
    this.progressBar = progressBar;
    this.tvCancel = tvCancel;
    this.tvProgress = tvProgress;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVersionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root rather than
    // the parent. Attaching, when asked, is done by addView, so a caller passing true must also
    // pass a non-null parent.
    View root = inflater.inflate(R.layout.dialog_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVersionBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before searching. When a break leaves the labelled block, id therefore
    // holds the first missing view in field order: a layout lacking both tvCancel and tvVersion
    // reports tvCancel.
    missingId: {
      id = R.id.mBtnInstall;
      EffectColorButton mBtnInstall = ViewBindings.findChildViewById(rootView, id);
      if (mBtnInstall == null) {
        break missingId;
      }

      id = R.id.mTvTitle;
      TextView mTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvTitle == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvCancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view handed to bind is not a LinearLayout.
      return new DialogVersionBinding((LinearLayout) rootView, mBtnInstall, mTvTitle, progressBar,
          tvCancel, tvProgress, tvVersion);
    }
    // getResourceName turns the int id into its package:type/entry name so the exception message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
