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
 * Typed references to the views of the onboard_temp_editor layout (three dw105-style thermostat rows), looked up once by id.
 */
public final class TempEditorBinding implements ViewBinding {
  @NonNull
  private final android.widget.LinearLayout rootView;

  @NonNull
  public final android.widget.LinearLayout mDw105Row1;

  @NonNull
  public final android.widget.LinearLayout mDw105Row2;

  @NonNull
  public final android.widget.LinearLayout mDw105Row3;

  @NonNull
  public final android.widget.EditText mEtDw105Dead1;

  @NonNull
  public final android.widget.EditText mEtDw105Dead2;

  @NonNull
  public final android.widget.EditText mEtDw105Dead3;

  @NonNull
  public final android.widget.EditText mEtDw105DefrostDuration1;

  @NonNull
  public final android.widget.EditText mEtDw105DefrostDuration2;

  @NonNull
  public final android.widget.EditText mEtDw105DefrostDuration3;

  @NonNull
  public final android.widget.EditText mEtDw105DefrostPeriod1;

  @NonNull
  public final android.widget.EditText mEtDw105DefrostPeriod2;

  @NonNull
  public final android.widget.EditText mEtDw105DefrostPeriod3;

  @NonNull
  public final android.widget.EditText mEtDw105Target1;

  @NonNull
  public final android.widget.EditText mEtDw105Target2;

  @NonNull
  public final android.widget.EditText mEtDw105Target3;

  @NonNull
  public final android.widget.ImageView mIvDw105Enable1;

  @NonNull
  public final android.widget.ImageView mIvDw105Enable2;

  @NonNull
  public final android.widget.ImageView mIvDw105Enable3;

  @NonNull
  public final android.widget.LinearLayout mLayoutDw105;

  @NonNull
  public final android.widget.TextView mTvDw105DeadLabel1;

  @NonNull
  public final android.widget.TextView mTvDw105DeadLabel2;

  @NonNull
  public final android.widget.TextView mTvDw105DeadLabel3;

  @NonNull
  public final android.widget.TextView mTvDw105DefrostDivider1;

  @NonNull
  public final android.widget.TextView mTvDw105DefrostDivider2;

  @NonNull
  public final android.widget.TextView mTvDw105DefrostDivider3;

  @NonNull
  public final android.widget.TextView mTvDw105DefrostLabel1;

  @NonNull
  public final android.widget.TextView mTvDw105DefrostLabel2;

  @NonNull
  public final android.widget.TextView mTvDw105DefrostLabel3;

  @NonNull
  public final android.widget.TextView mTvDw105Mode1;

  @NonNull
  public final android.widget.TextView mTvDw105Mode2;

  @NonNull
  public final android.widget.TextView mTvDw105Mode3;

  @NonNull
  public final android.widget.TextView mTvDw105SectionTitle;

  private TempEditorBinding(@NonNull android.widget.LinearLayout rootView, @NonNull android.widget.LinearLayout mDw105Row1, @NonNull android.widget.LinearLayout mDw105Row2, @NonNull android.widget.LinearLayout mDw105Row3, @NonNull android.widget.EditText mEtDw105Dead1, @NonNull android.widget.EditText mEtDw105Dead2, @NonNull android.widget.EditText mEtDw105Dead3, @NonNull android.widget.EditText mEtDw105DefrostDuration1, @NonNull android.widget.EditText mEtDw105DefrostDuration2, @NonNull android.widget.EditText mEtDw105DefrostDuration3, @NonNull android.widget.EditText mEtDw105DefrostPeriod1, @NonNull android.widget.EditText mEtDw105DefrostPeriod2, @NonNull android.widget.EditText mEtDw105DefrostPeriod3, @NonNull android.widget.EditText mEtDw105Target1, @NonNull android.widget.EditText mEtDw105Target2, @NonNull android.widget.EditText mEtDw105Target3, @NonNull android.widget.ImageView mIvDw105Enable1, @NonNull android.widget.ImageView mIvDw105Enable2, @NonNull android.widget.ImageView mIvDw105Enable3, @NonNull android.widget.LinearLayout mLayoutDw105, @NonNull android.widget.TextView mTvDw105DeadLabel1, @NonNull android.widget.TextView mTvDw105DeadLabel2, @NonNull android.widget.TextView mTvDw105DeadLabel3, @NonNull android.widget.TextView mTvDw105DefrostDivider1, @NonNull android.widget.TextView mTvDw105DefrostDivider2, @NonNull android.widget.TextView mTvDw105DefrostDivider3, @NonNull android.widget.TextView mTvDw105DefrostLabel1, @NonNull android.widget.TextView mTvDw105DefrostLabel2, @NonNull android.widget.TextView mTvDw105DefrostLabel3, @NonNull android.widget.TextView mTvDw105Mode1, @NonNull android.widget.TextView mTvDw105Mode2, @NonNull android.widget.TextView mTvDw105Mode3, @NonNull android.widget.TextView mTvDw105SectionTitle) {
    this.rootView = rootView;
    this.mDw105Row1 = mDw105Row1;
    this.mDw105Row2 = mDw105Row2;
    this.mDw105Row3 = mDw105Row3;
    this.mEtDw105Dead1 = mEtDw105Dead1;
    this.mEtDw105Dead2 = mEtDw105Dead2;
    this.mEtDw105Dead3 = mEtDw105Dead3;
    this.mEtDw105DefrostDuration1 = mEtDw105DefrostDuration1;
    this.mEtDw105DefrostDuration2 = mEtDw105DefrostDuration2;
    this.mEtDw105DefrostDuration3 = mEtDw105DefrostDuration3;
    this.mEtDw105DefrostPeriod1 = mEtDw105DefrostPeriod1;
    this.mEtDw105DefrostPeriod2 = mEtDw105DefrostPeriod2;
    this.mEtDw105DefrostPeriod3 = mEtDw105DefrostPeriod3;
    this.mEtDw105Target1 = mEtDw105Target1;
    this.mEtDw105Target2 = mEtDw105Target2;
    this.mEtDw105Target3 = mEtDw105Target3;
    this.mIvDw105Enable1 = mIvDw105Enable1;
    this.mIvDw105Enable2 = mIvDw105Enable2;
    this.mIvDw105Enable3 = mIvDw105Enable3;
    this.mLayoutDw105 = mLayoutDw105;
    this.mTvDw105DeadLabel1 = mTvDw105DeadLabel1;
    this.mTvDw105DeadLabel2 = mTvDw105DeadLabel2;
    this.mTvDw105DeadLabel3 = mTvDw105DeadLabel3;
    this.mTvDw105DefrostDivider1 = mTvDw105DefrostDivider1;
    this.mTvDw105DefrostDivider2 = mTvDw105DefrostDivider2;
    this.mTvDw105DefrostDivider3 = mTvDw105DefrostDivider3;
    this.mTvDw105DefrostLabel1 = mTvDw105DefrostLabel1;
    this.mTvDw105DefrostLabel2 = mTvDw105DefrostLabel2;
    this.mTvDw105DefrostLabel3 = mTvDw105DefrostLabel3;
    this.mTvDw105Mode1 = mTvDw105Mode1;
    this.mTvDw105Mode2 = mTvDw105Mode2;
    this.mTvDw105Mode3 = mTvDw105Mode3;
    this.mTvDw105SectionTitle = mTvDw105SectionTitle;
  }

  @Override
  @NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TempEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TempEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.onboard_temp_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TempEditorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mDw105Row1;
      android.widget.LinearLayout mDw105Row1 = ViewBindings.findChildViewById(rootView, id);
      if (mDw105Row1 == null) {
        break missingId;
      }

      id = R.id.mDw105Row2;
      android.widget.LinearLayout mDw105Row2 = ViewBindings.findChildViewById(rootView, id);
      if (mDw105Row2 == null) {
        break missingId;
      }

      id = R.id.mDw105Row3;
      android.widget.LinearLayout mDw105Row3 = ViewBindings.findChildViewById(rootView, id);
      if (mDw105Row3 == null) {
        break missingId;
      }

      id = R.id.mEtDw105Dead1;
      android.widget.EditText mEtDw105Dead1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105Dead1 == null) {
        break missingId;
      }

      id = R.id.mEtDw105Dead2;
      android.widget.EditText mEtDw105Dead2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105Dead2 == null) {
        break missingId;
      }

      id = R.id.mEtDw105Dead3;
      android.widget.EditText mEtDw105Dead3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105Dead3 == null) {
        break missingId;
      }

      id = R.id.mEtDw105DefrostDuration1;
      android.widget.EditText mEtDw105DefrostDuration1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105DefrostDuration1 == null) {
        break missingId;
      }

      id = R.id.mEtDw105DefrostDuration2;
      android.widget.EditText mEtDw105DefrostDuration2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105DefrostDuration2 == null) {
        break missingId;
      }

      id = R.id.mEtDw105DefrostDuration3;
      android.widget.EditText mEtDw105DefrostDuration3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105DefrostDuration3 == null) {
        break missingId;
      }

      id = R.id.mEtDw105DefrostPeriod1;
      android.widget.EditText mEtDw105DefrostPeriod1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105DefrostPeriod1 == null) {
        break missingId;
      }

      id = R.id.mEtDw105DefrostPeriod2;
      android.widget.EditText mEtDw105DefrostPeriod2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105DefrostPeriod2 == null) {
        break missingId;
      }

      id = R.id.mEtDw105DefrostPeriod3;
      android.widget.EditText mEtDw105DefrostPeriod3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105DefrostPeriod3 == null) {
        break missingId;
      }

      id = R.id.mEtDw105Target1;
      android.widget.EditText mEtDw105Target1 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105Target1 == null) {
        break missingId;
      }

      id = R.id.mEtDw105Target2;
      android.widget.EditText mEtDw105Target2 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105Target2 == null) {
        break missingId;
      }

      id = R.id.mEtDw105Target3;
      android.widget.EditText mEtDw105Target3 = ViewBindings.findChildViewById(rootView, id);
      if (mEtDw105Target3 == null) {
        break missingId;
      }

      id = R.id.mIvDw105Enable1;
      android.widget.ImageView mIvDw105Enable1 = ViewBindings.findChildViewById(rootView, id);
      if (mIvDw105Enable1 == null) {
        break missingId;
      }

      id = R.id.mIvDw105Enable2;
      android.widget.ImageView mIvDw105Enable2 = ViewBindings.findChildViewById(rootView, id);
      if (mIvDw105Enable2 == null) {
        break missingId;
      }

      id = R.id.mIvDw105Enable3;
      android.widget.ImageView mIvDw105Enable3 = ViewBindings.findChildViewById(rootView, id);
      if (mIvDw105Enable3 == null) {
        break missingId;
      }

      android.widget.LinearLayout mLayoutDw105 = (android.widget.LinearLayout) rootView;
      id = R.id.mTvDw105DeadLabel1;
      android.widget.TextView mTvDw105DeadLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105DeadLabel1 == null) {
        break missingId;
      }

      id = R.id.mTvDw105DeadLabel2;
      android.widget.TextView mTvDw105DeadLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105DeadLabel2 == null) {
        break missingId;
      }

      id = R.id.mTvDw105DeadLabel3;
      android.widget.TextView mTvDw105DeadLabel3 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105DeadLabel3 == null) {
        break missingId;
      }

      id = R.id.mTvDw105DefrostDivider1;
      android.widget.TextView mTvDw105DefrostDivider1 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105DefrostDivider1 == null) {
        break missingId;
      }

      id = R.id.mTvDw105DefrostDivider2;
      android.widget.TextView mTvDw105DefrostDivider2 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105DefrostDivider2 == null) {
        break missingId;
      }

      id = R.id.mTvDw105DefrostDivider3;
      android.widget.TextView mTvDw105DefrostDivider3 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105DefrostDivider3 == null) {
        break missingId;
      }

      id = R.id.mTvDw105DefrostLabel1;
      android.widget.TextView mTvDw105DefrostLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105DefrostLabel1 == null) {
        break missingId;
      }

      id = R.id.mTvDw105DefrostLabel2;
      android.widget.TextView mTvDw105DefrostLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105DefrostLabel2 == null) {
        break missingId;
      }

      id = R.id.mTvDw105DefrostLabel3;
      android.widget.TextView mTvDw105DefrostLabel3 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105DefrostLabel3 == null) {
        break missingId;
      }

      id = R.id.mTvDw105Mode1;
      android.widget.TextView mTvDw105Mode1 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105Mode1 == null) {
        break missingId;
      }

      id = R.id.mTvDw105Mode2;
      android.widget.TextView mTvDw105Mode2 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105Mode2 == null) {
        break missingId;
      }

      id = R.id.mTvDw105Mode3;
      android.widget.TextView mTvDw105Mode3 = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105Mode3 == null) {
        break missingId;
      }

      id = R.id.mTvDw105SectionTitle;
      android.widget.TextView mTvDw105SectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (mTvDw105SectionTitle == null) {
        break missingId;
      }

      return new TempEditorBinding((android.widget.LinearLayout) rootView, mDw105Row1, mDw105Row2, mDw105Row3, mEtDw105Dead1, mEtDw105Dead2, mEtDw105Dead3, mEtDw105DefrostDuration1, mEtDw105DefrostDuration2, mEtDw105DefrostDuration3, mEtDw105DefrostPeriod1, mEtDw105DefrostPeriod2, mEtDw105DefrostPeriod3, mEtDw105Target1, mEtDw105Target2, mEtDw105Target3, mIvDw105Enable1, mIvDw105Enable2, mIvDw105Enable3, mLayoutDw105, mTvDw105DeadLabel1, mTvDw105DeadLabel2, mTvDw105DeadLabel3, mTvDw105DefrostDivider1, mTvDw105DefrostDivider2, mTvDw105DefrostDivider3, mTvDw105DefrostLabel1, mTvDw105DefrostLabel2, mTvDw105DefrostLabel3, mTvDw105Mode1, mTvDw105Mode2, mTvDw105Mode3, mTvDw105SectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
