/*
 * Gives typed access to the six child views of the activity_maintenance layout so callers can
 * reach them without repeated id lookups. inflate builds the view tree from a LayoutInflater and
 * hands its root to bind. bind looks up each child by id and either builds the binding or throws,
 * naming the first id it could not find. Every field is final and set once in the private
 * constructor, so a binding always holds views from a single inflated tree.
 */
package vi.com.temon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityMaintenanceBinding implements ViewBinding {
    /**
     * Root of the inflated layout, kept private and reached through getRoot, which returns it as a
     * ConstraintLayout rather than a plain View.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout maintenanceContent;

    @NonNull
    public final AppCompatTextView maintenanceCountdown;

    @NonNull
    public final ImageView maintenanceLogo;

    @NonNull
    public final TextView maintenanceMessage;

    @NonNull
    public final ScrollView maintenanceMessageScroll;

    @NonNull
    public final TextView maintenanceTitle;

    /**
     * Private, so instances come only from bind, which has already checked that every argument is
     * non-null.
     */
    private ActivityMaintenanceBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout maintenanceContent,
            @NonNull AppCompatTextView maintenanceCountdown, @NonNull ImageView maintenanceLogo,
            @NonNull TextView maintenanceMessage, @NonNull ScrollView maintenanceMessageScroll,
            @NonNull TextView maintenanceTitle) {
        this.rootView = rootView;
        this.maintenanceContent = maintenanceContent;
        this.maintenanceCountdown = maintenanceCountdown;
        this.maintenanceLogo = maintenanceLogo;
        this.maintenanceMessage = maintenanceMessage;
        this.maintenanceMessageScroll = maintenanceMessageScroll;
        this.maintenanceTitle = maintenanceTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMaintenanceBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root receives no layout params from a container and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMaintenanceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false: a non-null parent only supplies layout params
        // for the root, and attaching happens separately below, so the View returned here is the
        // layout root itself.
        View root = inflater.inflate(com.syravio.temon_mainboard.R.layout.activity_maintenance, parent, false);
        // attachToParent true requires a non-null parent, otherwise addView is called on null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMaintenanceBinding bind(@NonNull View rootView) {
        // A missing required view breaks out with its id for the error message.
        int id;
        missingId: {
            id = com.syravio.temon_mainboard.R.id.maintenance_content;
            // findChildViewById is generic, so the cast to LinearLayout happens at this
            // assignment; a view with this id but of another type throws ClassCastException
            // instead of the missing-view error.
            LinearLayout maintenanceContent = ViewBindings.findChildViewById(rootView, id);
            if (maintenanceContent == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.maintenance_countdown;
            AppCompatTextView maintenanceCountdown = ViewBindings.findChildViewById(rootView, id);
            if (maintenanceCountdown == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.maintenance_logo;
            ImageView maintenanceLogo = ViewBindings.findChildViewById(rootView, id);
            if (maintenanceLogo == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.maintenance_message;
            TextView maintenanceMessage = ViewBindings.findChildViewById(rootView, id);
            if (maintenanceMessage == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.maintenance_message_scroll;
            ScrollView maintenanceMessageScroll = ViewBindings.findChildViewById(rootView, id);
            if (maintenanceMessageScroll == null) {
                break missingId;
            }

            id = com.syravio.temon_mainboard.R.id.maintenance_title;
            TextView maintenanceTitle = ViewBindings.findChildViewById(rootView, id);
            if (maintenanceTitle == null) {
                break missingId;
            }

            // The cast assumes the layout root is a ConstraintLayout; any other root type throws
            // ClassCastException here, and only after every child was found.
            return new ActivityMaintenanceBinding((ConstraintLayout) rootView, maintenanceContent,
                    maintenanceCountdown, maintenanceLogo, maintenanceMessage,
                    maintenanceMessageScroll, maintenanceTitle);
        }
        // Reached only by a break, with id still holding the failing view's id; getResourceName
        // turns that number into its package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
