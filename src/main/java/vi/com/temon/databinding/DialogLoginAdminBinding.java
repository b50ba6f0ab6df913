package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syravio.temon_base.widget.EffectColorButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

/**
 * Holds the views of R.layout.dialog_login_admin, each found once by id. Every field is non-null
 * because bind throws rather than build a partial binding.
 */
public final class DialogLoginAdminBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EffectColorButton mBtnNegative;

  @NonNull
  public final EffectColorButton mBtnPosition;

  @NonNull
  public final EditText mEtName;

  @NonNull
  public final EditText mEtPwd;

  @NonNull
  public final ImageView mIvQr;

  @NonNull
  public final LinearLayout mLayoutInput;

  @NonNull
  public final ConstraintLayout mLayoutQr;

  @NonNull
  public final TextView mTvAccount;

  @NonNull
  public final TextView mTvOfflineCode;

  @NonNull
  public final TextView mTvOfflineDevice;

  @NonNull
  public final TextView mTvTime;

  @NonNull
  public final TextView mTvTitle;

  /**
   * Private so that instances come only from bind, after every view has been found.
   */
  private DialogLoginAdminBinding(@NonNull LinearLayout rootView,
      @NonNull EffectColorButton mBtnNegative, @NonNull EffectColorButton mBtnPosition,
      @NonNull EditText mEtName, @NonNull EditText mEtPwd, @NonNull ImageView mIvQr,
      @NonNull LinearLayout mLayoutInput, @NonNull ConstraintLayout mLayoutQr,
      @NonNull TextView mTvAccount, @NonNull TextView mTvOfflineCode,
      @NonNull TextView mTvOfflineDevice, @NonNull TextView mTvTime, @NonNull TextView mTvTitle) {
    this.rootView = rootView;
    this.mBtnNegative = mBtnNegative;
    this.mBtnPosition = mBtnPosition;
    this.mEtName = mEtName;
    this.mEtPwd = mEtPwd;
    this.mIvQr = mIvQr;
    this.mLayoutInput = mLayoutInput;
    this.mLayoutQr = mLayoutQr;
    this.mTvAccount = mTvAccount;
    this.mTvOfflineCode = mTvOfflineCode;
    this.mTvOfflineDevice = mTvOfflineDevice;
    this.mTvTime = mTvTime;
    this.mTvTitle = mTvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoginAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not resolved against a container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoginAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attach false, so the parent only supplies layout params and attaching
    // is left to addView below. Passing attachToParent true with a null parent throws a
    // NullPointerException there.
    View root = inflater.inflate(R.layout.dialog_login_admin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoginAdminBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the first missing view in
    // this order. Reordering the steps changes which name the error reports.
    missingId: {
      id = R.id.mBtnNegative;
      EffectColorButton mBtnNegative = ViewBindings.findChildViewById(rootView, id);
      if (mBtnNegative == null) {
        break missingId;
      }

      id = R.id.mBtnPosition;
      EffectColorButton mBtnPosition = ViewBindings.findChildViewById(rootView, id);
      if (mBtnPosition == null) {
        break missingId;
      }

      id = R.id.mEtName;
      EditText mEtName = ViewBindings.findChildViewById(rootView, id);
      if (mEtName == null) {
        break missingId;
      }

      id = R.id.mEtPwd;
      EditText mEtPwd = ViewBindings.findChildViewById(rootView, id);
      if (mEtPwd == null) {
        break missingId;
      }

      id = R.id.mIvQr;
      ImageView mIvQr = ViewBindings.findChildViewById(rootView, id);
      if (mIvQr == null) {
        break missingId;
      }

      id = R.id.mLayoutInput;
      LinearLayout mLayoutInput = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutInput == null) {
        break missingId;
      }

      id = R.id.mLayoutQr;
      ConstraintLayout mLayoutQr = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutQr == null) {
        break missingId;
      }

      id = R.id.mTvAccount;
      TextView mTvAccount = ViewBindings.findChildViewById(rootView, id);
      if (mTvAccount == null) {
        break missingId;
      }

      id = R.id.mTvOfflineCode;
      TextView mTvOfflineCode = ViewBindings.findChildViewById(rootView, id);
      if (mTvOfflineCode == null) {
        break missingId;
      }

      id = R.id.mTvOfflineDevice;
      TextView mTvOfflineDevice = ViewBindings.findChildViewById(rootView, id);
      if (mTvOfflineDevice == null) {
        break missingId;
      }

      id = R.id.mTvTime;
      TextView mTvTime = ViewBindings.findChildViewById(rootView, id);
      if (mTvTime == null) {
        break missingId;
      }

      id = R.id.mTvTitle;
      TextView mTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, even when every
      // child was found.
      return new DialogLoginAdminBinding((LinearLayout) rootView, mBtnNegative, mBtnPosition,
          mEtName, mEtPwd, mIvQr, mLayoutInput, mLayoutQr, mTvAccount, mTvOfflineCode,
          mTvOfflineDevice, mTvTime, mTvTitle);
    }
    // Reached only through a break. The message carries the full resource name of the missing id,
    // for example the one for mEtPwd, not the raw int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
