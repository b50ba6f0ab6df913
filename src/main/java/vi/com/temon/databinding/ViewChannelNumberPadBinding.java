/*
 * Binds the channel number pad layout: a number display, ten digit keys, a clear key and an enter
 * key, thirteen TextViews in all, found by id under a LinearLayout root. Inflation always finishes
 * in bind, which looks the views up in declared order and stops at the first absent id. When
 * several are missing, the error names only the earliest. The binding keeps no state beyond these
 * final references, which callers reach through the public fields.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

public final class ViewChannelNumberPadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * mEtNumber is typed as TextView, so only TextView members are reachable through this field,
   * even if the inflated view is a subclass.
   */
  @NonNull
  public final TextView mEtNumber;

  /**
   * Fields tv0 to tv9 come from ids tv_0 to tv_9, each field dropping the underscore of its id.
   */
  @NonNull
  public final TextView tv0;

  @NonNull
  public final TextView tv1;

  @NonNull
  public final TextView tv2;

  @NonNull
  public final TextView tv3;

  @NonNull
  public final TextView tv4;

  @NonNull
  public final TextView tv5;

  @NonNull
  public final TextView tv6;

  @NonNull
  public final TextView tv7;

  @NonNull
  public final TextView tv8;

  @NonNull
  public final TextView tv9;

  /**
   * tvClear and tvEnt come from ids tv_clear and tv_ent.
   */
  @NonNull
  public final TextView tvClear;

  @NonNull
  public final TextView tvEnt;

  private ViewChannelNumberPadBinding(@NonNull LinearLayout rootView, @NonNull TextView mEtNumber,
      @NonNull TextView tv0, @NonNull TextView tv1, @NonNull TextView tv2, @NonNull TextView tv3,
      @NonNull TextView tv4, @NonNull TextView tv5, @NonNull TextView tv6, @NonNull TextView tv7,
      @NonNull TextView tv8, @NonNull TextView tv9, @NonNull TextView tvClear,
      @NonNull TextView tvEnt) {
    this.rootView = rootView;
    this.mEtNumber = mEtNumber;
    this.tv0 = tv0;
    this.tv1 = tv1;
    this.tv2 = tv2;
    this.tv3 = tv3;
    this.tv4 = tv4;
    this.tv5 = tv5;
    this.tv6 = tv6;
    this.tv7 = tv7;
    this.tv8 = tv8;
    this.tv9 = tv9;
    this.tvClear = tvClear;
    this.tvEnt = tvEnt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChannelNumberPadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChannelNumberPadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so that root is the pad itself. Attaching then goes
    // through parent.addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_channel_number_pad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChannelNumberPadBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The labeled block lets each failed lookup jump to the shared error path below with a single
    // break, rather than repeating a throw thirteen times.
    missingId: {
      id = R.id.mEtNumber;
      TextView mEtNumber = ViewBindings.findChildViewById(rootView, id);
      if (mEtNumber == null) {
        break missingId;
      }

      // The digit keys are checked from 0 up to 9. If tv_3 and tv_7 are both absent, the lookup
      // stops at tv_3, and only tv_3 is reported.
      id = R.id.tv_0;
      TextView tv0 = ViewBindings.findChildViewById(rootView, id);
      if (tv0 == null) {
        break missingId;
      }

      id = R.id.tv_1;
      TextView tv1 = ViewBindings.findChildViewById(rootView, id);
      if (tv1 == null) {
        break missingId;
      }

      id = R.id.tv_2;
      TextView tv2 = ViewBindings.findChildViewById(rootView, id);
      if (tv2 == null) {
        break missingId;
      }

      id = R.id.tv_3;
      TextView tv3 = ViewBindings.findChildViewById(rootView, id);
      if (tv3 == null) {
        break missingId;
      }

      id = R.id.tv_4;
      TextView tv4 = ViewBindings.findChildViewById(rootView, id);
      if (tv4 == null) {
        break missingId;
      }

      id = R.id.tv_5;
      TextView tv5 = ViewBindings.findChildViewById(rootView, id);
      if (tv5 == null) {
        break missingId;
      }

      id = R.id.tv_6;
      TextView tv6 = ViewBindings.findChildViewById(rootView, id);
      if (tv6 == null) {
        break missingId;
      }

      id = R.id.tv_7;
      TextView tv7 = ViewBindings.findChildViewById(rootView, id);
      if (tv7 == null) {
        break missingId;
      }

      id = R.id.tv_8;
      TextView tv8 = ViewBindings.findChildViewById(rootView, id);
      if (tv8 == null) {
        break missingId;
      }

      id = R.id.tv_9;
      TextView tv9 = ViewBindings.findChildViewById(rootView, id);
      if (tv9 == null) {
        break missingId;
      }

      id = R.id.tv_clear;
      TextView tvClear = ViewBindings.findChildViewById(rootView, id);
      if (tvClear == null) {
        break missingId;
      }

      id = R.id.tv_ent;
      TextView tvEnt = ViewBindings.findChildViewById(rootView, id);
      if (tvEnt == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the inflated root is not a LinearLayout.
      return new ViewChannelNumberPadBinding((LinearLayout) rootView, mEtNumber, tv0, tv1, tv2, tv3,
          tv4, tv5, tv6, tv7, tv8, tv9, tvClear, tvEnt);
    }
    // id still holds the last id tried, which is the one that came back null, and getResourceName
    // gives its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
