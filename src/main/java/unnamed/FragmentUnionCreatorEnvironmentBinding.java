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
 * Typed references to the views of the fragment_union_creator_environment layout, looked up once by id.
 */
public final class FragmentUnionCreatorEnvironmentBinding implements ViewBinding {
  @NonNull
  private final android.widget.ScrollView rootView;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnUnionGroup1;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnUnionGroup2;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnUnionRollback;

  @NonNull
  public final com.syravio.temon_base.widget.EffectColorButton mBtnUnionVersion;

  @NonNull
  public final android.widget.EditText mEtUnionCompressorHighMax;

  @NonNull
  public final android.widget.EditText mEtUnionCompressorHighMin;

  @NonNull
  public final android.widget.EditText mEtUnionCompressorHighStart;

  @NonNull
  public final android.widget.EditText mEtUnionCompressorHighStop;

  @NonNull
  public final android.widget.EditText mEtUnionCompressorLowMax;

  @NonNull
  public final android.widget.EditText mEtUnionCompressorLowMin;

  @NonNull
  public final android.widget.EditText mEtUnionDoorHeat;

  @NonNull
  public final android.widget.EditText mEtUnionLightHighLevel;

  @NonNull
  public final android.widget.EditText mEtUnionLightHighStart;

  @NonNull
  public final android.widget.EditText mEtUnionLightHighStop;

  @NonNull
  public final android.widget.EditText mEtUnionLightLowLevel;

  @NonNull
  public final android.widget.EditText mEtUnionRollbackChannel;

  @NonNull
  public final android.widget.Switch mSwitchUnionCompressor;

  @NonNull
  public final android.widget.Switch mSwitchUnionLight;

  @NonNull
  public final android.widget.TextView mTvUnionOnline;

  @NonNull
  public final android.widget.TextView mTvUnionOperation;

  @NonNull
  public final android.widget.TextView mTvUnionState;

  @NonNull
  public final android.widget.TextView mTvUnionStatusTitle;

  @NonNull
  public final android.widget.TextView mTvUnionTelemetry;

  @NonNull
  public final android.widget.TextView mTvUnionVersion;

  private FragmentUnionCreatorEnvironmentBinding(@NonNull android.widget.ScrollView rootView, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnUnionGroup1, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnUnionGroup2, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnUnionRollback, @NonNull com.syravio.temon_base.widget.EffectColorButton mBtnUnionVersion, @NonNull android.widget.EditText mEtUnionCompressorHighMax, @NonNull android.widget.EditText mEtUnionCompressorHighMin, @NonNull android.widget.EditText mEtUnionCompressorHighStart, @NonNull android.widget.EditText mEtUnionCompressorHighStop, @NonNull android.widget.EditText mEtUnionCompressorLowMax, @NonNull android.widget.EditText mEtUnionCompressorLowMin, @NonNull android.widget.EditText mEtUnionDoorHeat, @NonNull android.widget.EditText mEtUnionLightHighLevel, @NonNull android.widget.EditText mEtUnionLightHighStart, @NonNull android.widget.EditText mEtUnionLightHighStop, @NonNull android.widget.EditText mEtUnionLightLowLevel, @NonNull android.widget.EditText mEtUnionRollbackChannel, @NonNull android.widget.Switch mSwitchUnionCompressor, @NonNull android.widget.Switch mSwitchUnionLight, @NonNull android.widget.TextView mTvUnionOnline, @NonNull android.widget.TextView mTvUnionOperation, @NonNull android.widget.TextView mTvUnionState, @NonNull android.widget.TextView mTvUnionStatusTitle, @NonNull android.widget.TextView mTvUnionTelemetry, @NonNull android.widget.TextView mTvUnionVersion) {
    this.rootView = rootView;
    this.mBtnUnionGroup1 = mBtnUnionGroup1;
    this.mBtnUnionGroup2 = mBtnUnionGroup2;
    this.mBtnUnionRollback = mBtnUnionRollback;
    this.mBtnUnionVersion = mBtnUnionVersion;
    this.mEtUnionCompressorHighMax = mEtUnionCompressorHighMax;
    this.mEtUnionCompressorHighMin = mEtUnionCompressorHighMin;
    this.mEtUnionCompressorHighStart = mEtUnionCompressorHighStart;
    this.mEtUnionCompressorHighStop = mEtUnionCompressorHighStop;
    this.mEtUnionCompressorLowMax = mEtUnionCompressorLowMax;
    this.mEtUnionCompressorLowMin = mEtUnionCompressorLowMin;
    this.mEtUnionDoorHeat = mEtUnionDoorHeat;
    this.mEtUnionLightHighLevel = mEtUnionLightHighLevel;
    this.mEtUnionLightHighStart = mEtUnionLightHighStart;
    this.mEtUnionLightHighStop = mEtUnionLightHighStop;
    this.mEtUnionLightLowLevel = mEtUnionLightLowLevel;
    this.mEtUnionRollbackChannel = mEtUnionRollbackChannel;
    this.mSwitchUnionCompressor = mSwitchUnionCompressor;
    this.mSwitchUnionLight = mSwitchUnionLight;
    this.mTvUnionOnline = mTvUnionOnline;
    this.mTvUnionOperation = mTvUnionOperation;
    this.mTvUnionState = mTvUnionState;
    this.mTvUnionStatusTitle = mTvUnionStatusTitle;
    this.mTvUnionTelemetry = mTvUnionTelemetry;
    this.mTvUnionVersion = mTvUnionVersion;
  }

  @Override
  @NonNull
  public android.widget.ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUnionCreatorEnvironmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUnionCreatorEnvironmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_union_creator_environment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUnionCreatorEnvironmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mBtnUnionGroup1;
      com.syravio.temon_base.widget.EffectColorButton mBtnUnionGroup1 = ViewBindings.findChildViewById(rootView, id);
      if (mBtnUnionGroup1 == null) {
        break missingId;
      }

      id = R.id.mBtnUnionGroup2;
      com.syravio.temon_base.widget.EffectColorButton mBtnUnionGroup2 = ViewBindings.findChildViewById(rootView, id);
      if (mBtnUnionGroup2 == null) {
        break missingId;
      }

      id = R.id.mBtnUnionRollback;
      com.syravio.temon_base.widget.EffectColorButton mBtnUnionRollback = ViewBindings.findChildViewById(rootView, id);
      if (mBtnUnionRollback == null) {
        break missingId;
      }

      id = R.id.mBtnUnionVersion;
      com.syravio.temon_base.widget.EffectColorButton mBtnUnionVersion = ViewBindings.findChildViewById(rootView, id);
      if (mBtnUnionVersion == null) {
        break missingId;
      }

      id = R.id.mEtUnionCompressorHighMax;
      android.widget.EditText mEtUnionCompressorHighMax = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionCompressorHighMax == null) {
        break missingId;
      }

      id = R.id.mEtUnionCompressorHighMin;
      android.widget.EditText mEtUnionCompressorHighMin = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionCompressorHighMin == null) {
        break missingId;
      }

      id = R.id.mEtUnionCompressorHighStart;
      android.widget.EditText mEtUnionCompressorHighStart = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionCompressorHighStart == null) {
        break missingId;
      }

      id = R.id.mEtUnionCompressorHighStop;
      android.widget.EditText mEtUnionCompressorHighStop = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionCompressorHighStop == null) {
        break missingId;
      }

      id = R.id.mEtUnionCompressorLowMax;
      android.widget.EditText mEtUnionCompressorLowMax = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionCompressorLowMax == null) {
        break missingId;
      }

      id = R.id.mEtUnionCompressorLowMin;
      android.widget.EditText mEtUnionCompressorLowMin = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionCompressorLowMin == null) {
        break missingId;
      }

      id = R.id.mEtUnionDoorHeat;
      android.widget.EditText mEtUnionDoorHeat = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionDoorHeat == null) {
        break missingId;
      }

      id = R.id.mEtUnionLightHighLevel;
      android.widget.EditText mEtUnionLightHighLevel = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionLightHighLevel == null) {
        break missingId;
      }

      id = R.id.mEtUnionLightHighStart;
      android.widget.EditText mEtUnionLightHighStart = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionLightHighStart == null) {
        break missingId;
      }

      id = R.id.mEtUnionLightHighStop;
      android.widget.EditText mEtUnionLightHighStop = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionLightHighStop == null) {
        break missingId;
      }

      id = R.id.mEtUnionLightLowLevel;
      android.widget.EditText mEtUnionLightLowLevel = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionLightLowLevel == null) {
        break missingId;
      }

      id = R.id.mEtUnionRollbackChannel;
      android.widget.EditText mEtUnionRollbackChannel = ViewBindings.findChildViewById(rootView, id);
      if (mEtUnionRollbackChannel == null) {
        break missingId;
      }

      id = R.id.mSwitchUnionCompressor;
      android.widget.Switch mSwitchUnionCompressor = ViewBindings.findChildViewById(rootView, id);
      if (mSwitchUnionCompressor == null) {
        break missingId;
      }

      id = R.id.mSwitchUnionLight;
      android.widget.Switch mSwitchUnionLight = ViewBindings.findChildViewById(rootView, id);
      if (mSwitchUnionLight == null) {
        break missingId;
      }

      id = R.id.mTvUnionOnline;
      android.widget.TextView mTvUnionOnline = ViewBindings.findChildViewById(rootView, id);
      if (mTvUnionOnline == null) {
        break missingId;
      }

      id = R.id.mTvUnionOperation;
      android.widget.TextView mTvUnionOperation = ViewBindings.findChildViewById(rootView, id);
      if (mTvUnionOperation == null) {
        break missingId;
      }

      id = R.id.mTvUnionState;
      android.widget.TextView mTvUnionState = ViewBindings.findChildViewById(rootView, id);
      if (mTvUnionState == null) {
        break missingId;
      }

      id = R.id.mTvUnionStatusTitle;
      android.widget.TextView mTvUnionStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvUnionStatusTitle == null) {
        break missingId;
      }

      id = R.id.mTvUnionTelemetry;
      android.widget.TextView mTvUnionTelemetry = ViewBindings.findChildViewById(rootView, id);
      if (mTvUnionTelemetry == null) {
        break missingId;
      }

      id = R.id.mTvUnionVersion;
      android.widget.TextView mTvUnionVersion = ViewBindings.findChildViewById(rootView, id);
      if (mTvUnionVersion == null) {
        break missingId;
      }

      return new FragmentUnionCreatorEnvironmentBinding((android.widget.ScrollView) rootView, mBtnUnionGroup1, mBtnUnionGroup2, mBtnUnionRollback, mBtnUnionVersion, mEtUnionCompressorHighMax, mEtUnionCompressorHighMin, mEtUnionCompressorHighStart, mEtUnionCompressorHighStop, mEtUnionCompressorLowMax, mEtUnionCompressorLowMin, mEtUnionDoorHeat, mEtUnionLightHighLevel, mEtUnionLightHighStart, mEtUnionLightHighStop, mEtUnionLightLowLevel, mEtUnionRollbackChannel, mSwitchUnionCompressor, mSwitchUnionLight, mTvUnionOnline, mTvUnionOperation, mTvUnionState, mTvUnionStatusTitle, mTvUnionTelemetry, mTvUnionVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
