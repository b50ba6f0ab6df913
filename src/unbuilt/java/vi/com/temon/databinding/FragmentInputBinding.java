/*
 * Binds the fragment_input layout: bind resolves the number display, input container, submit
 * container, progress bar, ten digit keys, a clear key and an enter key. It passes them, with the
 * root LinearLayout, to the private constructor. inflate builds the tree from the layout and then
 * calls bind, so both paths share its checks. Each lookup goes through
 * ViewFinder.findChildViewById, and the first null result ends in a NullPointerException naming
 * that id. The fields are final, so one binding always points at the views of one inflated tree.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import unnamed.ViewBinding;
import unnamed.ViewFinder;

import vi.com.temon.R;

public final class FragmentInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * mEtNumber is typed as TextView, so the layout view with this id may be any TextView, including
   * an EditText, since EditText extends TextView.
   */
  @NonNull
  public final TextView mEtNumber;

  @NonNull
  public final ConstraintLayout mLayoutInput;

  @NonNull
  public final FrameLayout submitContainer;

  @NonNull
  public final ProgressBar submitProgress;

  /**
   * tv0 to tv9 are bound from the ids tv_0 to tv_9. The field names drop the underscore, so search
   * the layout for tv_N when tracing a key.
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

  @NonNull
  public final TextView tvClear;

  @NonNull
  public final TextView tvEnt;

  /**
   * Parameter order follows bind's lookup order. Thirteen parameters are TextViews, so a swapped
   * argument would compile and point a field at the wrong key.
   */
  private FragmentInputBinding(@NonNull LinearLayout rootView, @NonNull TextView mEtNumber,
      @NonNull ConstraintLayout mLayoutInput, @NonNull FrameLayout submitContainer,
      @NonNull ProgressBar submitProgress, @NonNull TextView tv0, @NonNull TextView tv1,
      @NonNull TextView tv2, @NonNull TextView tv3, @NonNull TextView tv4, @NonNull TextView tv5,
      @NonNull TextView tv6, @NonNull TextView tv7, @NonNull TextView tv8, @NonNull TextView tv9,
      @NonNull TextView tvClear, @NonNull TextView tvEnt) {
    this.rootView = rootView;
    this.mEtNumber = mEtNumber;
    this.mLayoutInput = mLayoutInput;
    this.submitContainer = submitContainer;
    this.submitProgress = submitProgress;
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
  public static FragmentInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; addView below attaches the root, so bind gets the
    // inflated root and not the parent that attachToRoot true would return. If attachToParent is
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInputBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Order matters for the message. If tv_3 and tvEnt are both missing, id stops at R.id.tv_3 and
    // only that name is reported.
    missingId: {
      id = R.id.mEtNumber;
      TextView mEtNumber = ViewFinder.findChildViewById(rootView, id);
      if (mEtNumber == null) {
        break missingId;
      }

      id = R.id.mLayoutInput;
      ConstraintLayout mLayoutInput = ViewFinder.findChildViewById(rootView, id);
      if (mLayoutInput == null) {
        break missingId;
      }

      id = R.id.submitContainer;
      FrameLayout submitContainer = ViewFinder.findChildViewById(rootView, id);
      if (submitContainer == null) {
        break missingId;
      }

      id = R.id.submitProgress;
      ProgressBar submitProgress = ViewFinder.findChildViewById(rootView, id);
      if (submitProgress == null) {
        break missingId;
      }

      id = R.id.tv_0;
      TextView tv0 = ViewFinder.findChildViewById(rootView, id);
      if (tv0 == null) {
        break missingId;
      }

      id = R.id.tv_1;
      TextView tv1 = ViewFinder.findChildViewById(rootView, id);
      if (tv1 == null) {
        break missingId;
      }

      id = R.id.tv_2;
      TextView tv2 = ViewFinder.findChildViewById(rootView, id);
      if (tv2 == null) {
        break missingId;
      }

      id = R.id.tv_3;
      TextView tv3 = ViewFinder.findChildViewById(rootView, id);
      if (tv3 == null) {
        break missingId;
      }

      id = R.id.tv_4;
      TextView tv4 = ViewFinder.findChildViewById(rootView, id);
      if (tv4 == null) {
        break missingId;
      }

      id = R.id.tv_5;
      TextView tv5 = ViewFinder.findChildViewById(rootView, id);
      if (tv5 == null) {
        break missingId;
      }

      id = R.id.tv_6;
      TextView tv6 = ViewFinder.findChildViewById(rootView, id);
      if (tv6 == null) {
        break missingId;
      }

      id = R.id.tv_7;
      TextView tv7 = ViewFinder.findChildViewById(rootView, id);
      if (tv7 == null) {
        break missingId;
      }

      id = R.id.tv_8;
      TextView tv8 = ViewFinder.findChildViewById(rootView, id);
      if (tv8 == null) {
        break missingId;
      }

      id = R.id.tv_9;
      TextView tv9 = ViewFinder.findChildViewById(rootView, id);
      if (tv9 == null) {
        break missingId;
      }

      id = R.id.tvClear;
      TextView tvClear = ViewFinder.findChildViewById(rootView, id);
      if (tvClear == null) {
        break missingId;
      }

      id = R.id.tvEnt;
      TextView tvEnt = ViewFinder.findChildViewById(rootView, id);
      if (tvEnt == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root. Any other root type throws ClassCastException here,
      // after all sixteen lookups have passed.
      return new FragmentInputBinding((LinearLayout) rootView, mEtNumber, mLayoutInput,
          submitContainer, submitProgress, tv0, tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9, tvClear,
          tvEnt);
    }
    // getResourceName turns the recorded id of the first missing view into the resource name used
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
