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
 * Typed references to the views of the fragment_relay_environment layout, looked up once by id.
 */
public final class EnvironmentBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final android.widget.LinearLayout mActiveRow1;

  @NonNull
  public final android.widget.ImageView mIvActiveEnable1;

  @NonNull
  public final android.widget.TextView mTvActiveMode1;

  @NonNull
  public final android.widget.EditText mEtActiveTarget1;

  @NonNull
  public final android.widget.EditText mEtActiveHysteresis1;

  @NonNull
  public final android.widget.EditText mEtActiveScheduleStart1;

  @NonNull
  public final android.widget.EditText mEtActiveScheduleEnd1;

  @NonNull
  public final android.widget.LinearLayout mLayoutActiveHumidity1;

  @NonNull
  public final android.widget.TextView mTvActiveHumiditySwitch1;

  @NonNull
  public final android.widget.EditText mEtActiveHumidityThreshold1;

  @NonNull
  public final android.widget.LinearLayout mActiveRow2;

  @NonNull
  public final android.widget.ImageView mIvActiveEnable2;

  @NonNull
  public final android.widget.TextView mTvActiveMode2;

  @NonNull
  public final android.widget.EditText mEtActiveTarget2;

  @NonNull
  public final android.widget.EditText mEtActiveHysteresis2;

  @NonNull
  public final android.widget.EditText mEtActiveScheduleStart2;

  @NonNull
  public final android.widget.EditText mEtActiveScheduleEnd2;

  @NonNull
  public final android.widget.LinearLayout mLayoutActiveHumidity2;

  @NonNull
  public final android.widget.TextView mTvActiveHumiditySwitch2;

  @NonNull
  public final android.widget.EditText mEtActiveHumidityThreshold2;

  @NonNull
  public final android.widget.LinearLayout mActiveRow3;

  @NonNull
  public final android.widget.ImageView mIvActiveEnable3;

  @NonNull
  public final android.widget.TextView mTvActiveMode3;

  @NonNull
  public final android.widget.EditText mEtActiveTarget3;

  @NonNull
  public final android.widget.EditText mEtActiveHysteresis3;

  @NonNull
  public final android.widget.EditText mEtActiveScheduleStart3;

  @NonNull
  public final android.widget.EditText mEtActiveScheduleEnd3;

  @NonNull
  public final android.widget.LinearLayout mLayoutActiveHumidity3;

  @NonNull
  public final android.widget.TextView mTvActiveHumiditySwitch3;

  @NonNull
  public final android.widget.EditText mEtActiveHumidityThreshold3;

  @NonNull
  public final android.widget.LinearLayout runtimeLayout;

  @NonNull
  public final android.widget.EditText mEtCoolingPrepareMin;

  @NonNull
  public final android.widget.EditText mEtHeatingPrepareMin;

  @NonNull
  public final android.widget.EditText mEtCompressorMaxRunMin;

  @NonNull
  public final android.widget.EditText mEtCompressorRestMin;

  @NonNull
  public final RelayLightModeBinding lightControlEditor;

  private EnvironmentBinding(@NonNull android.widget.LinearLayout rootView, @NonNull android.widget.LinearLayout mActiveRow1, @NonNull android.widget.ImageView mIvActiveEnable1, @NonNull android.widget.TextView mTvActiveMode1, @NonNull android.widget.EditText mEtActiveTarget1, @NonNull android.widget.EditText mEtActiveHysteresis1, @NonNull android.widget.EditText mEtActiveScheduleStart1, @NonNull android.widget.EditText mEtActiveScheduleEnd1, @NonNull android.widget.LinearLayout mLayoutActiveHumidity1, @NonNull android.widget.TextView mTvActiveHumiditySwitch1, @NonNull android.widget.EditText mEtActiveHumidityThreshold1, @NonNull android.widget.LinearLayout mActiveRow2, @NonNull android.widget.ImageView mIvActiveEnable2, @NonNull android.widget.TextView mTvActiveMode2, @NonNull android.widget.EditText mEtActiveTarget2, @NonNull android.widget.EditText mEtActiveHysteresis2, @NonNull android.widget.EditText mEtActiveScheduleStart2, @NonNull android.widget.EditText mEtActiveScheduleEnd2, @NonNull android.widget.LinearLayout mLayoutActiveHumidity2, @NonNull android.widget.TextView mTvActiveHumiditySwitch2, @NonNull android.widget.EditText mEtActiveHumidityThreshold2, @NonNull android.widget.LinearLayout mActiveRow3, @NonNull android.widget.ImageView mIvActiveEnable3, @NonNull android.widget.TextView mTvActiveMode3, @NonNull android.widget.EditText mEtActiveTarget3, @NonNull android.widget.EditText mEtActiveHysteresis3, @NonNull android.widget.EditText mEtActiveScheduleStart3, @NonNull android.widget.EditText mEtActiveScheduleEnd3, @NonNull android.widget.LinearLayout mLayoutActiveHumidity3, @NonNull android.widget.TextView mTvActiveHumiditySwitch3, @NonNull android.widget.EditText mEtActiveHumidityThreshold3, @NonNull android.widget.LinearLayout runtimeLayout, @NonNull android.widget.EditText mEtCoolingPrepareMin, @NonNull android.widget.EditText mEtHeatingPrepareMin, @NonNull android.widget.EditText mEtCompressorMaxRunMin, @NonNull android.widget.EditText mEtCompressorRestMin, @NonNull RelayLightModeBinding lightControlEditor) {
    this.rootView = rootView;
    this.mActiveRow1 = mActiveRow1;
    this.mIvActiveEnable1 = mIvActiveEnable1;
    this.mTvActiveMode1 = mTvActiveMode1;
    this.mEtActiveTarget1 = mEtActiveTarget1;
    this.mEtActiveHysteresis1 = mEtActiveHysteresis1;
    this.mEtActiveScheduleStart1 = mEtActiveScheduleStart1;
    this.mEtActiveScheduleEnd1 = mEtActiveScheduleEnd1;
    this.mLayoutActiveHumidity1 = mLayoutActiveHumidity1;
    this.mTvActiveHumiditySwitch1 = mTvActiveHumiditySwitch1;
    this.mEtActiveHumidityThreshold1 = mEtActiveHumidityThreshold1;
    this.mActiveRow2 = mActiveRow2;
    this.mIvActiveEnable2 = mIvActiveEnable2;
    this.mTvActiveMode2 = mTvActiveMode2;
    this.mEtActiveTarget2 = mEtActiveTarget2;
    this.mEtActiveHysteresis2 = mEtActiveHysteresis2;
    this.mEtActiveScheduleStart2 = mEtActiveScheduleStart2;
    this.mEtActiveScheduleEnd2 = mEtActiveScheduleEnd2;
    this.mLayoutActiveHumidity2 = mLayoutActiveHumidity2;
    this.mTvActiveHumiditySwitch2 = mTvActiveHumiditySwitch2;
    this.mEtActiveHumidityThreshold2 = mEtActiveHumidityThreshold2;
    this.mActiveRow3 = mActiveRow3;
    this.mIvActiveEnable3 = mIvActiveEnable3;
    this.mTvActiveMode3 = mTvActiveMode3;
    this.mEtActiveTarget3 = mEtActiveTarget3;
    this.mEtActiveHysteresis3 = mEtActiveHysteresis3;
    this.mEtActiveScheduleStart3 = mEtActiveScheduleStart3;
    this.mEtActiveScheduleEnd3 = mEtActiveScheduleEnd3;
    this.mLayoutActiveHumidity3 = mLayoutActiveHumidity3;
    this.mTvActiveHumiditySwitch3 = mTvActiveHumiditySwitch3;
    this.mEtActiveHumidityThreshold3 = mEtActiveHumidityThreshold3;
    this.runtimeLayout = runtimeLayout;
    this.mEtCoolingPrepareMin = mEtCoolingPrepareMin;
    this.mEtHeatingPrepareMin = mEtHeatingPrepareMin;
    this.mEtCompressorMaxRunMin = mEtCompressorMaxRunMin;
    this.mEtCompressorRestMin = mEtCompressorRestMin;
    this.lightControlEditor = lightControlEditor;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnvironmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnvironmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_relay_environment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnvironmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mActiveRow1;
      android.widget.LinearLayout mActiveRow1 = ViewBindings.findChildViewById(rootView, id);
      if (mActiveRow1 == null) {
        break missingId;
      }

      id = R.id.mIvActiveEnable1;
      android.widget.ImageView mIvActiveEnable1 = ViewBindings.findChildViewById(rootView, id);
      if (mIvActiveEnable1 == null) {
        break missingId;
      }

      id = R.id.mTvActiveMode1;
      android.widget.TextView mTvActiveMode1 = ViewBindings.findChildViewById(rootView, id);
      if (mTvActiveMode1 == null) {
        break missingId;
      }

      id = R.id.mEtActiveTarget1;
      android.widget.EditText mEtActiveTarget1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveTarget1 == null) {
        break missingId;
      }

      id = R.id.mEtActiveHysteresis1;
      android.widget.EditText mEtActiveHysteresis1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveHysteresis1 == null) {
        break missingId;
      }

      id = R.id.mEtActiveScheduleStart1;
      android.widget.EditText mEtActiveScheduleStart1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveScheduleStart1 == null) {
        break missingId;
      }

      id = R.id.mEtActiveScheduleEnd1;
      android.widget.EditText mEtActiveScheduleEnd1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveScheduleEnd1 == null) {
        break missingId;
      }

      id = R.id.mLayoutActiveHumidity1;
      android.widget.LinearLayout mLayoutActiveHumidity1 = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutActiveHumidity1 == null) {
        break missingId;
      }

      id = R.id.mTvActiveHumiditySwitch1;
      android.widget.TextView mTvActiveHumiditySwitch1 = ViewBindings.findChildViewById(rootView, id);
      if (mTvActiveHumiditySwitch1 == null) {
        break missingId;
      }

      id = R.id.mEtActiveHumidityThreshold1;
      android.widget.EditText mEtActiveHumidityThreshold1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveHumidityThreshold1 == null) {
        break missingId;
      }

      id = R.id.mActiveRow2;
      android.widget.LinearLayout mActiveRow2 = ViewBindings.findChildViewById(rootView, id);
      if (mActiveRow2 == null) {
        break missingId;
      }

      id = R.id.mIvActiveEnable2;
      android.widget.ImageView mIvActiveEnable2 = ViewBindings.findChildViewById(rootView, id);
      if (mIvActiveEnable2 == null) {
        break missingId;
      }

      id = R.id.mTvActiveMode2;
      android.widget.TextView mTvActiveMode2 = ViewBindings.findChildViewById(rootView, id);
      if (mTvActiveMode2 == null) {
        break missingId;
      }

      id = R.id.mEtActiveTarget2;
      android.widget.EditText mEtActiveTarget2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveTarget2 == null) {
        break missingId;
      }

      id = R.id.mEtActiveHysteresis2;
      android.widget.EditText mEtActiveHysteresis2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveHysteresis2 == null) {
        break missingId;
      }

      id = R.id.mEtActiveScheduleStart2;
      android.widget.EditText mEtActiveScheduleStart2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveScheduleStart2 == null) {
        break missingId;
      }

      id = R.id.mEtActiveScheduleEnd2;
      android.widget.EditText mEtActiveScheduleEnd2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveScheduleEnd2 == null) {
        break missingId;
      }

      id = R.id.mLayoutActiveHumidity2;
      android.widget.LinearLayout mLayoutActiveHumidity2 = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutActiveHumidity2 == null) {
        break missingId;
      }

      id = R.id.mTvActiveHumiditySwitch2;
      android.widget.TextView mTvActiveHumiditySwitch2 = ViewBindings.findChildViewById(rootView, id);
      if (mTvActiveHumiditySwitch2 == null) {
        break missingId;
      }

      id = R.id.mEtActiveHumidityThreshold2;
      android.widget.EditText mEtActiveHumidityThreshold2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveHumidityThreshold2 == null) {
        break missingId;
      }

      id = R.id.mActiveRow3;
      android.widget.LinearLayout mActiveRow3 = ViewBindings.findChildViewById(rootView, id);
      if (mActiveRow3 == null) {
        break missingId;
      }

      id = R.id.mIvActiveEnable3;
      android.widget.ImageView mIvActiveEnable3 = ViewBindings.findChildViewById(rootView, id);
      if (mIvActiveEnable3 == null) {
        break missingId;
      }

      id = R.id.mTvActiveMode3;
      android.widget.TextView mTvActiveMode3 = ViewBindings.findChildViewById(rootView, id);
      if (mTvActiveMode3 == null) {
        break missingId;
      }

      id = R.id.mEtActiveTarget3;
      android.widget.EditText mEtActiveTarget3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveTarget3 == null) {
        break missingId;
      }

      id = R.id.mEtActiveHysteresis3;
      android.widget.EditText mEtActiveHysteresis3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveHysteresis3 == null) {
        break missingId;
      }

      id = R.id.mEtActiveScheduleStart3;
      android.widget.EditText mEtActiveScheduleStart3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveScheduleStart3 == null) {
        break missingId;
      }

      id = R.id.mEtActiveScheduleEnd3;
      android.widget.EditText mEtActiveScheduleEnd3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveScheduleEnd3 == null) {
        break missingId;
      }

      id = R.id.mLayoutActiveHumidity3;
      android.widget.LinearLayout mLayoutActiveHumidity3 = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutActiveHumidity3 == null) {
        break missingId;
      }

      id = R.id.mTvActiveHumiditySwitch3;
      android.widget.TextView mTvActiveHumiditySwitch3 = ViewBindings.findChildViewById(rootView, id);
      if (mTvActiveHumiditySwitch3 == null) {
        break missingId;
      }

      id = R.id.mEtActiveHumidityThreshold3;
      android.widget.EditText mEtActiveHumidityThreshold3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtActiveHumidityThreshold3 == null) {
        break missingId;
      }

      id = R.id.runtimeLayout;
      android.widget.LinearLayout runtimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (runtimeLayout == null) {
        break missingId;
      }

      id = R.id.mEtCoolingPrepareMin;
      android.widget.EditText mEtCoolingPrepareMin = ViewBindings.findChildViewById(rootView, id);
      if (mEtCoolingPrepareMin == null) {
        break missingId;
      }

      id = R.id.mEtHeatingPrepareMin;
      android.widget.EditText mEtHeatingPrepareMin = ViewBindings.findChildViewById(rootView, id);
      if (mEtHeatingPrepareMin == null) {
        break missingId;
      }

      id = R.id.mEtCompressorMaxRunMin;
      android.widget.EditText mEtCompressorMaxRunMin = ViewBindings.findChildViewById(rootView, id);
      if (mEtCompressorMaxRunMin == null) {
        break missingId;
      }

      id = R.id.mEtCompressorRestMin;
      android.widget.EditText mEtCompressorRestMin = ViewBindings.findChildViewById(rootView, id);
      if (mEtCompressorRestMin == null) {
        break missingId;
      }

      id = R.id.lightControlEditor;
      View lightControlEditorView = ViewBindings.findChildViewById(rootView, id);
      if (lightControlEditorView == null) {
        break missingId;
      }
      RelayLightModeBinding lightControlEditor = RelayLightModeBinding.bind(lightControlEditorView);

      return new EnvironmentBinding((android.widget.LinearLayout) rootView, mActiveRow1, mIvActiveEnable1, mTvActiveMode1, mEtActiveTarget1, mEtActiveHysteresis1, mEtActiveScheduleStart1, mEtActiveScheduleEnd1, mLayoutActiveHumidity1, mTvActiveHumiditySwitch1, mEtActiveHumidityThreshold1, mActiveRow2, mIvActiveEnable2, mTvActiveMode2, mEtActiveTarget2, mEtActiveHysteresis2, mEtActiveScheduleStart2, mEtActiveScheduleEnd2, mLayoutActiveHumidity2, mTvActiveHumiditySwitch2, mEtActiveHumidityThreshold2, mActiveRow3, mIvActiveEnable3, mTvActiveMode3, mEtActiveTarget3, mEtActiveHysteresis3, mEtActiveScheduleStart3, mEtActiveScheduleEnd3, mLayoutActiveHumidity3, mTvActiveHumiditySwitch3, mEtActiveHumidityThreshold3, runtimeLayout, mEtCoolingPrepareMin, mEtHeatingPrepareMin, mEtCompressorMaxRunMin, mEtCompressorRestMin, lightControlEditor);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
