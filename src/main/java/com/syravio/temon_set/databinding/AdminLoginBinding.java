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
 * Typed references to the views of the admin_login layout, looked up once by id.
 */
public final class AdminLoginBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final android.widget.TextView tvTitle;

  @NonNull
  public final android.widget.TextView tvCountdown;

  @NonNull
  public final android.widget.TextView btnClose;

  @NonNull
  public final android.widget.LinearLayout layoutQr;

  @NonNull
  public final android.widget.ImageView ivQrCode;

  @NonNull
  public final android.widget.LinearLayout layoutInput;

  @NonNull
  public final android.widget.TextView tvDeviceId;

  @NonNull
  public final android.widget.EditText etAccount;

  @NonNull
  public final android.widget.EditText etPassword;

  @NonNull
  public final android.widget.TextView tvSwitchLogin;

  @NonNull
  public final android.widget.TextView tvTemporaryKey;

  @NonNull
  public final android.widget.Button btnConfirm;

  private AdminLoginBinding(@NonNull android.widget.LinearLayout rootView, @NonNull android.widget.TextView tvTitle, @NonNull android.widget.TextView tvCountdown, @NonNull android.widget.TextView btnClose, @NonNull android.widget.LinearLayout layoutQr, @NonNull android.widget.ImageView ivQrCode, @NonNull android.widget.LinearLayout layoutInput, @NonNull android.widget.TextView tvDeviceId, @NonNull android.widget.EditText etAccount, @NonNull android.widget.EditText etPassword, @NonNull android.widget.TextView tvSwitchLogin, @NonNull android.widget.TextView tvTemporaryKey, @NonNull android.widget.Button btnConfirm) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.tvCountdown = tvCountdown;
    this.btnClose = btnClose;
    this.layoutQr = layoutQr;
    this.ivQrCode = ivQrCode;
    this.layoutInput = layoutInput;
    this.tvDeviceId = tvDeviceId;
    this.etAccount = etAccount;
    this.etPassword = etPassword;
    this.tvSwitchLogin = tvSwitchLogin;
    this.tvTemporaryKey = tvTemporaryKey;
    this.btnConfirm = btnConfirm;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdminLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdminLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.admin_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdminLoginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tvTitle;
      android.widget.TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvCountdown;
      android.widget.TextView tvCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdown == null) {
        break missingId;
      }

      id = R.id.btnClose;
      android.widget.TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.layoutQr;
      android.widget.LinearLayout layoutQr = ViewBindings.findChildViewById(rootView, id);
      if (layoutQr == null) {
        break missingId;
      }

      id = R.id.ivQrCode;
      android.widget.ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.layoutInput;
      android.widget.LinearLayout layoutInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutInput == null) {
        break missingId;
      }

      id = R.id.tvDeviceId;
      android.widget.TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.etAccount;
      android.widget.EditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.etPassword;
      android.widget.EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.tvSwitchLogin;
      android.widget.TextView tvSwitchLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvSwitchLogin == null) {
        break missingId;
      }

      id = R.id.tvTemporaryKey;
      android.widget.TextView tvTemporaryKey = ViewBindings.findChildViewById(rootView, id);
      if (tvTemporaryKey == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      android.widget.Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      return new AdminLoginBinding((android.widget.LinearLayout) rootView, tvTitle, tvCountdown, btnClose, layoutQr, ivQrCode, layoutInput, tvDeviceId, etAccount, etPassword, tvSwitchLogin, tvTemporaryKey, btnConfirm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
