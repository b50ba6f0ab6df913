/*
 * Binds the dialog_channel_selection layout to typed fields: inflate turns the layout into a view
 * tree, and bind looks up the close button, channel number pad, countdown text and title text by
 * id. bind then passes those views and the root to the private constructor. Callers read getRoot
 * and the public final fields, which nothing changes after construction. A missing child view
 * stops binding with a NullPointerException naming that view's id.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;
import vi.com.temon.ui.view.ChannelNumberPadView;
import vi.com.temon.ui.view.UserInteractionConstraintLayout;

public final class DialogChannelSelectionBinding implements ViewBinding {
  @NonNull
  private final UserInteractionConstraintLayout rootView;

  @NonNull
  public final ImageButton mBtnClose;

  @NonNull
  public final ChannelNumberPadView mChannelNumberPad;

  @NonNull
  public final TextView mTvCountdown;

  @NonNull
  public final TextView mTvTitle;

  private DialogChannelSelectionBinding(@NonNull UserInteractionConstraintLayout rootView,
      @NonNull ImageButton mBtnClose, @NonNull ChannelNumberPadView mChannelNumberPad,
      @NonNull TextView mTvCountdown, @NonNull TextView mTvTitle) {
    this.rootView = rootView;
    this.mBtnClose = mBtnClose;
    this.mChannelNumberPad = mChannelNumberPad;
    this.mTvCountdown = mTvCountdown;
    this.mTvTitle = mTvTitle;
  }

  @Override
  @NonNull
  public UserInteractionConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChannelSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChannelSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets parent supply the root's layout parameters.
    // Attaching is done separately by addView, so bind always gets the inflated root rather than
    // the parent, which inflate would return when attaching. When attachToParent is true, parent
    // must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_channel_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChannelSelectionBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.mBtnClose;
      ImageButton mBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (mBtnClose == null) {
        break missingId;
      }

      id = R.id.mChannelNumberPad;
      ChannelNumberPadView mChannelNumberPad = ViewBindings.findChildViewById(rootView, id);
      if (mChannelNumberPad == null) {
        break missingId;
      }

      id = R.id.mTvCountdown;
      TextView mTvCountdown = ViewBindings.findChildViewById(rootView, id);
      if (mTvCountdown == null) {
        break missingId;
      }

      id = R.id.mTvTitle;
      TextView mTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a UserInteractionConstraintLayout. Any other
      // root type throws ClassCastException here, and only after all four lookups have passed.
      return new DialogChannelSelectionBinding((UserInteractionConstraintLayout) rootView, mBtnClose,
          mChannelNumberPad, mTvCountdown, mTvTitle);
    }
    // id still holds the first lookup that failed. For example, with mChannelNumberPad and
    // mTvTitle both missing, only mChannelNumberPad is named in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
