/*
 * Gives typed access to the fragment_web layout. Its LinearLayout root holds a WebView, two
 * EffectColorButtons, two EditTexts, a TextView and three further LinearLayouts. The inflate
 * overloads funnel into bind, which resolves these nine children by id in a fixed order and builds
 * one immutable holder. If any id is absent, bind throws an exception naming the first one
 * missing, so no partly filled binding ever exists. Code using the layout reads the public fields
 * directly.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syravio.temon_base.widget.EffectColorButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vi.com.temon.R;

public final class FragmentWebBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EffectColorButton mBtnJumpTest;

  @NonNull
  public final EffectColorButton mBtnTestVend;

  @NonNull
  public final EditText mEtTestChannel;

  @NonNull
  public final EditText mEtTestUrl;

  @NonNull
  public final LinearLayout mLayoutDebug;

  @NonNull
  public final LinearLayout mLayoutDebugContent;

  @NonNull
  public final LinearLayout mLayoutDebugHeader;

  @NonNull
  public final TextView mTvDebugToggle;

  /**
   * Resolved from R.id.web_view, the only field in this class whose id name differs from its field
   * name.
   */
  @NonNull
  public final WebView webView;

  private FragmentWebBinding(@NonNull LinearLayout rootView,
      @NonNull EffectColorButton mBtnJumpTest, @NonNull EffectColorButton mBtnTestVend,
      @NonNull EditText mEtTestChannel, @NonNull EditText mEtTestUrl,
      @NonNull LinearLayout mLayoutDebug, @NonNull LinearLayout mLayoutDebugContent,
      @NonNull LinearLayout mLayoutDebugHeader, @NonNull TextView mTvDebugToggle,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.mBtnJumpTest = mBtnJumpTest;
    this.mBtnTestVend = mBtnTestVend;
    this.mEtTestChannel = mEtTestChannel;
    this.mEtTestUrl = mEtTestUrl;
    this.mLayoutDebug = mLayoutDebug;
    this.mLayoutDebugContent = mLayoutDebugContent;
    this.mLayoutDebugHeader = mLayoutDebugHeader;
    this.mTvDebugToggle = mTvDebugToggle;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebBinding inflate(@NonNull LayoutInflater inflater) {
    // A shorthand for a detached root with no parent layout params, which suits callers that
    // attach the view themselves later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while keeping attachToRoot false lets the inflater build layout params
    // for the root from that parent without adding it. Adding happens only below, and only when
    // attachToParent is true, in which case the parent must not be null.
    View root = inflater.inflate(R.layout.fragment_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebBinding bind(@NonNull View rootView) {
    int id;
    // findChildViewById searches the descendants of rootView, not rootView itself, so a required
    // id placed on the root would count as missing. Every null result jumps past the return to the
    // error path with id still holding the failed lookup.
    missingId: {
      id = R.id.mBtnJumpTest;
      EffectColorButton mBtnJumpTest = ViewBindings.findChildViewById(rootView, id);
      if (mBtnJumpTest == null) {
        break missingId;
      }

      id = R.id.mBtnTestVend;
      EffectColorButton mBtnTestVend = ViewBindings.findChildViewById(rootView, id);
      if (mBtnTestVend == null) {
        break missingId;
      }

      id = R.id.mEtTestChannel;
      EditText mEtTestChannel = ViewBindings.findChildViewById(rootView, id);
      if (mEtTestChannel == null) {
        break missingId;
      }

      id = R.id.mEtTestUrl;
      EditText mEtTestUrl = ViewBindings.findChildViewById(rootView, id);
      if (mEtTestUrl == null) {
        break missingId;
      }

      id = R.id.mLayoutDebug;
      LinearLayout mLayoutDebug = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutDebug == null) {
        break missingId;
      }

      id = R.id.mLayoutDebugContent;
      LinearLayout mLayoutDebugContent = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutDebugContent == null) {
        break missingId;
      }

      id = R.id.mLayoutDebugHeader;
      LinearLayout mLayoutDebugHeader = ViewBindings.findChildViewById(rootView, id);
      if (mLayoutDebugHeader == null) {
        break missingId;
      }

      id = R.id.mTvDebugToggle;
      TextView mTvDebugToggle = ViewBindings.findChildViewById(rootView, id);
      if (mTvDebugToggle == null) {
        break missingId;
      }

      // If the layout's web_view is not a WebView, assigning the generic result throws
      // ClassCastException here rather than reaching the null check.
      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new FragmentWebBinding((LinearLayout) rootView, mBtnJumpTest, mBtnTestVend,
          mEtTestChannel, mEtTestUrl, mLayoutDebug, mLayoutDebugContent, mLayoutDebugHeader,
          mTvDebugToggle, webView);
    }
    // Converts the numeric id into its full resource name for the message. For example, a missing
    // debug toggle would be reported by its mTvDebugToggle entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
