/*
 * Gives typed access to a coupon dialog layout whose root is a UserInteractionConstraintLayout and
 * which holds ten required child views, among them a TemonKeyboardView, an input box with a caret
 * view, and text views for the code, status, countdown and title. inflate builds the tree and
 * passes its root to bind. bind resolves each id in turn and throws, naming the first missing
 * view, or builds the binding. Because bind never accepts a null view, every field is guaranteed
 * non-null.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syravio.temon_base.widget.TemonKeyboardView;
import com.syravio.temon_mainboard.R;

import vi.com.temon.ui.view.UserInteractionConstraintLayout;

public final class DialogDouyinCouponBinding implements ViewBinding {
    /**
     * getRoot returns this specific type, so callers can use UserInteractionConstraintLayout's own
     * members without a cast.
     */
    @NonNull
    private final UserInteractionConstraintLayout rootView;

    @NonNull
    public final ImageButton mBtnClose;

    @NonNull
    public final TextView mBtnConfirm;

    /**
     * Typed as plain View, so any view class carrying this id satisfies bind.
     */
    @NonNull
    public final View mCaret;

    @NonNull
    public final TemonKeyboardView mCouponKeyboard;

    @NonNull
    public final FrameLayout mInputBox;

    @NonNull
    public final ConstraintLayout mPanel;

    @NonNull
    public final TextView mTvCountdown;

    @NonNull
    public final TextView mTvCouponCode;

    @NonNull
    public final TextView mTvStatus;

    @NonNull
    public final TextView mTvTitle;

    /**
     * Private, so only bind creates instances, after all ten lookups have succeeded.
     */
    private DialogDouyinCouponBinding(@NonNull UserInteractionConstraintLayout rootView,
            @NonNull ImageButton mBtnClose, @NonNull TextView mBtnConfirm, @NonNull View mCaret,
            @NonNull TemonKeyboardView mCouponKeyboard, @NonNull FrameLayout mInputBox,
            @NonNull ConstraintLayout mPanel, @NonNull TextView mTvCountdown,
            @NonNull TextView mTvCouponCode, @NonNull TextView mTvStatus,
            @NonNull TextView mTvTitle) {
        this.rootView = rootView;
        this.mBtnClose = mBtnClose;
        this.mBtnConfirm = mBtnConfirm;
        this.mCaret = mCaret;
        this.mCouponKeyboard = mCouponKeyboard;
        this.mInputBox = mInputBox;
        this.mPanel = mPanel;
        this.mTvCountdown = mTvCountdown;
        this.mTvCouponCode = mTvCouponCode;
        this.mTvStatus = mTvStatus;
        this.mTvTitle = mTvTitle;
    }

    @Override
    @NonNull
    public UserInteractionConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogDouyinCouponBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root receives no container layout params and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDouyinCouponBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates detached even when a parent is given; the parent only supplies layout params,
        // and attaching is done below when requested.
        View root = inflater.inflate(com.syravio.temon_mainboard.R.layout.dialog_douyin_coupon, parent, false);
        // attachToParent true requires a non-null parent, otherwise addView is called on null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogDouyinCouponBinding bind(@NonNull View rootView) {
        // A missing required view breaks out with its id for the error message.
        int id;
        missingId: {
            // Every lookup here is required, and the first miss ends the block. If mCaret and
            // mTvStatus were both absent, the message would name mCaret, because it is checked
            // first.
            id = com.syravio.temon_mainboard.R.id.mBtnClose;
            ImageButton mBtnClose = ViewBindings.findChildViewById(rootView, id);
            if (mBtnClose == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mBtnConfirm;
            TextView mBtnConfirm = ViewBindings.findChildViewById(rootView, id);
            if (mBtnConfirm == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mCaret;
            View mCaret = ViewBindings.findChildViewById(rootView, id);
            if (mCaret == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mCouponKeyboard;
            // The generic lookup casts at this assignment, so a view with this id that is not a
            // TemonKeyboardView throws ClassCastException instead of the missing-view error.
            TemonKeyboardView mCouponKeyboard = ViewBindings.findChildViewById(rootView, id);
            if (mCouponKeyboard == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mInputBox;
            FrameLayout mInputBox = ViewBindings.findChildViewById(rootView, id);
            if (mInputBox == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mPanel;
            ConstraintLayout mPanel = ViewBindings.findChildViewById(rootView, id);
            if (mPanel == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mTvCountdown;
            TextView mTvCountdown = ViewBindings.findChildViewById(rootView, id);
            if (mTvCountdown == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mTvCouponCode;
            TextView mTvCouponCode = ViewBindings.findChildViewById(rootView, id);
            if (mTvCouponCode == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.mTvStatus;
            TextView mTvStatus = ViewBindings.findChildViewById(rootView, id);
            if (mTvStatus == null) {
                break missingId;
            }

            // R here is the imported com.syravio.temon_mainboard.R, the same class as the fully
            // qualified references.
            id = R.id.mTvTitle;
            TextView mTvTitle = ViewBindings.findChildViewById(rootView, id);
            if (mTvTitle == null) {
                break missingId;
            }

            // The root must be a UserInteractionConstraintLayout or a subclass of it; otherwise
            // this cast throws after all ten children were found.
            return new DialogDouyinCouponBinding((UserInteractionConstraintLayout) rootView,
                    mBtnClose, mBtnConfirm, mCaret, mCouponKeyboard, mInputBox, mPanel,
                    mTvCountdown, mTvCouponCode, mTvStatus, mTvTitle);
        }
        // Reached only by a break; id still holds the failing view's id, converted to its full
        // resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
