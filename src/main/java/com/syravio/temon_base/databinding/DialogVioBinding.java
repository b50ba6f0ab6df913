package com.syravio.temon_base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syravio.temon_base.R;
import com.syravio.temon_base.widget.EffectColorButton;
import com.syravio.temon_base.widget.MaxHeightListView;
import com.syravio.temon_base.widget.MaxHeightScrollView;

/**
 * Views of R.layout.dialog_vio. Every view must exist or bind throws, so no field is ever null.
 */
public final class DialogVioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EffectColorButton mBtnNegative;

  @NonNull
  public final EffectColorButton mBtnPositive;

  @NonNull
  public final EditText mEtInput;

  @NonNull
  public final MaxHeightListView mLvItems;

  @NonNull
  public final MaxHeightListView mLvMultiChoice;

  @NonNull
  public final MaxHeightScrollView mMessageContainer;

  @NonNull
  public final TextView mTvMessage;

  @NonNull
  public final TextView mTvTitle;

  private DialogVioBinding(@NonNull LinearLayout rootView, @NonNull EffectColorButton mBtnNegative, @NonNull EffectColorButton mBtnPositive, @NonNull EditText mEtInput, @NonNull MaxHeightListView mLvItems, @NonNull MaxHeightListView mLvMultiChoice, @NonNull MaxHeightScrollView mMessageContainer, @NonNull TextView mTvMessage, @NonNull TextView mTvTitle) {
    this.rootView = rootView;
    this.mBtnNegative = mBtnNegative;
    this.mBtnPositive = mBtnPositive;
    this.mEtInput = mEtInput;
    this.mLvItems = mLvItems;
    this.mLvMultiChoice = mLvMultiChoice;
    this.mMessageContainer = mMessageContainer;
    this.mTvMessage = mTvMessage;
    this.mTvTitle = mTvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_vio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVioBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mBtnNegative;
      EffectColorButton mBtnNegative = ViewBindings.findChildViewById(rootView, id);
      if (mBtnNegative == null) {
        break missingId;
      }

      id = R.id.mBtnPositive;
      EffectColorButton mBtnPositive = ViewBindings.findChildViewById(rootView, id);
      if (mBtnPositive == null) {
        break missingId;
      }

      id = R.id.mEtInput;
      EditText mEtInput = ViewBindings.findChildViewById(rootView, id);
      if (mEtInput == null) {
        break missingId;
      }

      id = R.id.mLvItems;
      MaxHeightListView mLvItems = ViewBindings.findChildViewById(rootView, id);
      if (mLvItems == null) {
        break missingId;
      }

      id = R.id.mLvMultiChoice;
      MaxHeightListView mLvMultiChoice = ViewBindings.findChildViewById(rootView, id);
      if (mLvMultiChoice == null) {
        break missingId;
      }

      id = R.id.mMessageContainer;
      MaxHeightScrollView mMessageContainer = ViewBindings.findChildViewById(rootView, id);
      if (mMessageContainer == null) {
        break missingId;
      }

      id = R.id.mTvMessage;
      TextView mTvMessage = ViewBindings.findChildViewById(rootView, id);
      if (mTvMessage == null) {
        break missingId;
      }

      id = R.id.mTvTitle;
      TextView mTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvTitle == null) {
        break missingId;
      }

      return new DialogVioBinding((LinearLayout) rootView, mBtnNegative, mBtnPositive, mEtInput, mLvItems, mLvMultiChoice, mMessageContainer, mTvMessage, mTvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
