/*
 * Holds direct references to the views of one inflated layout so callers reach them without
 * repeated id lookups. inflate turns R.layout.fragment_m10x_environment into a view tree and hands
 * its root to bind. bind looks up every required child by id in a fixed order, wraps the view
 * under R.id.lightControlEditor with IncludedBinding.bind, and passes everything to the
 * constructor only when all lookups succeed. The first id not found ends the search and becomes a
 * NullPointerException naming that id. Once built, the object is read-only: callers use getRoot
 * and the public final fields.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syravio.temon_set.R;

/**
 * Each instance is tied to exactly one view tree. All 47 fields are final and set once, so
 * inflating the layout again needs a new binding rather than an update to this one. Holding an
 * instance keeps every referenced view reachable, so a binding kept after its views leave the
 * screen keeps the whole tree in memory.
 */
public final class EnvironmentBinding implements ViewBinding {
    /**
     * Root of the inflated tree: the same view passed to bind and returned by getRoot. bind casts
     * the root to ScrollView only at the very end, so a root of another type passes every child
     * lookup and then fails with ClassCastException, not with the missing-view exception.
     */
    @NonNull
    public final ScrollView scrollRoot;
    /**
     * Nested binding, built in bind by calling IncludedBinding.bind on the view found under
     * R.id.lightControlEditor. That id is looked up first, so its absence is reported before any
     * other. The child view itself is not kept as a field; only this binding of it is.
     */
    @NonNull
    public final IncludedBinding includedBinding;
    /**
     * Three LinearLayouts found under R.id.mActiveRow1, mActiveRow2 and mActiveRow3, in that
     * order. Most fields below come in trios numbered 1 to 3, and the number at the end of each
     * field name matches the number at the end of its id.
     */
    @NonNull
    public final LinearLayout activeRow1;
    @NonNull
    public final LinearLayout activeRow2;
    @NonNull
    public final LinearLayout activeRow3;
    /**
     * EditTexts from R.id.mEtActiveHumidityThreshold1 to 3, looked up right after the three rows.
     * The field names drop parts of the ids, so trace a view back to the layout by its id, not by
     * the field name.
     */
    @NonNull
    public final EditText thresholdInput1;
    @NonNull
    public final EditText thresholdInput2;
    @NonNull
    public final EditText thresholdInput3;
    /**
     * Come from R.id.mEtActiveHysteresis1 to 3. Like every field here, these point at live
     * widgets, so reading their text returns what is on screen at the time of the call, not a
     * value captured when bind ran.
     */
    @NonNull
    public final EditText hysteresisInput1;
    @NonNull
    public final EditText hysteresisInput2;
    @NonNull
    public final EditText hysteresisInput3;
    /**
     * Come from R.id.mEtActiveScheduleEnd1 to 3. bind looks these up before all of the start
     * inputs, so a layout missing both the end and the start input for the same number reports the
     * end id.
     */
    @NonNull
    public final EditText scheduleEndInput1;
    @NonNull
    public final EditText scheduleEndInput2;
    @NonNull
    public final EditText scheduleEndInput3;
    /**
     * Come from R.id.mEtActiveScheduleStart1 to 3, checked right after all three end inputs and
     * before the target inputs.
     */
    @NonNull
    public final EditText scheduleStartInput1;
    @NonNull
    public final EditText scheduleStartInput2;
    @NonNull
    public final EditText scheduleStartInput3;
    /**
     * Come from R.id.mEtActiveTarget1 to 3. These are the last numbered EditTexts in the lookup
     * chain before the four unnumbered ones that follow.
     */
    @NonNull
    public final EditText targetInput1;
    @NonNull
    public final EditText targetInput2;
    @NonNull
    public final EditText targetInput3;
    /**
     * Single EditText from R.id.mEtCompressorMaxRunMin; the field name drops the Min ending of the
     * id. This field and the next three have no numbered copies.
     */
    @NonNull
    public final EditText compressorMaxRunInput;
    /**
     * From R.id.mEtCompressorRestMin, looked up directly after the max-run input.
     */
    @NonNull
    public final EditText compressorRestInput;
    /**
     * From R.id.mEtCoolingPrepareMin. The next field comes from R.id.mEtHeatingPrepareMin and is
     * the last EditText bind checks before it moves on to the ImageViews.
     */
    @NonNull
    public final EditText coolingPrepareInput;
    @NonNull
    public final EditText heatingPrepareInput;
    /**
     * ImageViews from R.id.mIvActiveEnable1 to 3. bind casts each found view to ImageView, so if a
     * layout change gives one of these ids to another widget type, bind fails at that lookup with
     * ClassCastException instead of reporting the id.
     */
    @NonNull
    public final ImageView enableIcon1;
    @NonNull
    public final ImageView enableIcon2;
    @NonNull
    public final ImageView enableIcon3;
    /**
     * Containers from R.id.mLayoutActiveHumidity1 to 3. They are separate views from the three
     * mActiveRow layouts, even though all six are LinearLayouts. Because the types match, mixing
     * the two groups up in calling code still compiles.
     */
    @NonNull
    public final LinearLayout humidityLayout1;
    @NonNull
    public final LinearLayout humidityLayout2;
    @NonNull
    public final LinearLayout humidityLayout3;
    /**
     * From R.id.mLayoutActiveRuntime. It has no numbered copies, and neither does the thermostat
     * layout that follows, which comes from R.id.mLayoutActiveThermostat.
     */
    @NonNull
    public final LinearLayout runtimeLayout;
    @NonNull
    public final LinearLayout thermostatLayout;
    /**
     * TextViews from R.id.mTvActiveHumidityLabel1 to 3. From here to the last field every view is
     * a TextView, so all remaining casts in bind are to TextView.
     */
    @NonNull
    public final TextView humidityLabel1;
    @NonNull
    public final TextView humidityLabel2;
    @NonNull
    public final TextView humidityLabel3;
    /**
     * Declared as TextView and found under R.id.mTvActiveHumiditySwitch1 to 3. Java casts accept
     * subclasses, so the layout may put TextView or any subclass of it under these ids without
     * breaking the cast in bind.
     */
    @NonNull
    public final TextView humiditySwitch1;
    @NonNull
    public final TextView humiditySwitch2;
    @NonNull
    public final TextView humiditySwitch3;
    /**
     * From R.id.mTvActiveMode1 to 3; the Label part of the field name does not appear in the ids.
     */
    @NonNull
    public final TextView modeLabel1;
    @NonNull
    public final TextView modeLabel2;
    @NonNull
    public final TextView modeLabel3;
    /**
     * From R.id.mTvActiveScheduleDivider1 to 3, looked up just before the last trio.
     */
    @NonNull
    public final TextView scheduleDivider1;
    @NonNull
    public final TextView scheduleDivider2;
    @NonNull
    public final TextView scheduleDivider3;
    /**
     * From R.id.mTvActiveScheduleLabel1 to 3. mTvActiveScheduleLabel3 is the last lookup in bind,
     * and bind builds the object only after it is found.
     */
    @NonNull
    public final TextView scheduleLabel1;
    @NonNull
    public final TextView scheduleLabel2;
    @NonNull
    public final TextView scheduleLabel3;

    public EnvironmentBinding(@NonNull final ScrollView scrollRoot,
                              @NonNull final IncludedBinding includedBinding,
                              @NonNull final LinearLayout activeRow1,
                              @NonNull final LinearLayout activeRow2,
                              @NonNull final LinearLayout activeRow3,
                              @NonNull final EditText thresholdInput1,
                              @NonNull final EditText thresholdInput2,
                              @NonNull final EditText thresholdInput3,
                              @NonNull final EditText hysteresisInput1,
                              @NonNull final EditText hysteresisInput2,
                              @NonNull final EditText hysteresisInput3,
                              @NonNull final EditText scheduleEndInput1,
                              @NonNull final EditText scheduleEndInput2,
                              @NonNull final EditText scheduleEndInput3,
                              @NonNull final EditText scheduleStartInput1,
                              @NonNull final EditText scheduleStartInput2,
                              @NonNull final EditText scheduleStartInput3,
                              @NonNull final EditText targetInput1,
                              @NonNull final EditText targetInput2,
                              @NonNull final EditText targetInput3,
                              @NonNull final EditText compressorMaxRunInput,
                              @NonNull final EditText compressorRestInput,
                              @NonNull final EditText coolingPrepareInput,
                              @NonNull final EditText heatingPrepareInput,
                              @NonNull final ImageView enableIcon1,
                              @NonNull final ImageView enableIcon2,
                              @NonNull final ImageView enableIcon3,
                              @NonNull final LinearLayout humidityLayout1,
                              @NonNull final LinearLayout humidityLayout2,
                              @NonNull final LinearLayout humidityLayout3,
                              @NonNull final LinearLayout runtimeLayout,
                              @NonNull final LinearLayout thermostatLayout,
                              @NonNull final TextView humidityLabel1,
                              @NonNull final TextView humidityLabel2,
                              @NonNull final TextView humidityLabel3,
                              @NonNull final TextView humiditySwitch1,
                              @NonNull final TextView humiditySwitch2,
                              @NonNull final TextView humiditySwitch3,
                              @NonNull final TextView modeLabel1,
                              @NonNull final TextView modeLabel2,
                              @NonNull final TextView modeLabel3,
                              @NonNull final TextView scheduleDivider1,
                              @NonNull final TextView scheduleDivider2,
                              @NonNull final TextView scheduleDivider3,
                              @NonNull final TextView scheduleLabel1,
                              @NonNull final TextView scheduleLabel2,
                              @NonNull final TextView scheduleLabel3) {
        // Assignments follow the parameter order one to one. Every field is final, so each must be
        // assigned exactly once here, or the class does not compile.
        this.scrollRoot = scrollRoot;
        this.includedBinding = includedBinding;
        this.activeRow1 = activeRow1;
        this.activeRow2 = activeRow2;
        this.activeRow3 = activeRow3;
        this.thresholdInput1 = thresholdInput1;
        this.thresholdInput2 = thresholdInput2;
        this.thresholdInput3 = thresholdInput3;
        this.hysteresisInput1 = hysteresisInput1;
        this.hysteresisInput2 = hysteresisInput2;
        this.hysteresisInput3 = hysteresisInput3;
        this.scheduleEndInput1 = scheduleEndInput1;
        this.scheduleEndInput2 = scheduleEndInput2;
        this.scheduleEndInput3 = scheduleEndInput3;
        this.scheduleStartInput1 = scheduleStartInput1;
        this.scheduleStartInput2 = scheduleStartInput2;
        this.scheduleStartInput3 = scheduleStartInput3;
        this.targetInput1 = targetInput1;
        this.targetInput2 = targetInput2;
        this.targetInput3 = targetInput3;
        this.compressorMaxRunInput = compressorMaxRunInput;
        this.compressorRestInput = compressorRestInput;
        this.coolingPrepareInput = coolingPrepareInput;
        this.heatingPrepareInput = heatingPrepareInput;
        this.enableIcon1 = enableIcon1;
        this.enableIcon2 = enableIcon2;
        this.enableIcon3 = enableIcon3;
        this.humidityLayout1 = humidityLayout1;
        this.humidityLayout2 = humidityLayout2;
        this.humidityLayout3 = humidityLayout3;
        this.runtimeLayout = runtimeLayout;
        this.thermostatLayout = thermostatLayout;
        this.humidityLabel1 = humidityLabel1;
        this.humidityLabel2 = humidityLabel2;
        this.humidityLabel3 = humidityLabel3;
        this.humiditySwitch1 = humiditySwitch1;
        this.humiditySwitch2 = humiditySwitch2;
        this.humiditySwitch3 = humiditySwitch3;
        this.modeLabel1 = modeLabel1;
        this.modeLabel2 = modeLabel2;
        this.modeLabel3 = modeLabel3;
        this.scheduleDivider1 = scheduleDivider1;
        this.scheduleDivider2 = scheduleDivider2;
        this.scheduleDivider3 = scheduleDivider3;
        this.scheduleLabel1 = scheduleLabel1;
        this.scheduleLabel2 = scheduleLabel2;
        this.scheduleLabel3 = scheduleLabel3;
    }

    /**
     * Covariant override of ViewBinding.getRoot. Returning ScrollView instead of View lets callers
     * use the root's scroll methods without a cast. It returns the field set at construction, so
     * every call gives the same object.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return scrollRoot;
    }

    /**
     * Inflates the layout and binds it in one step. parent may be null only when attachToParent is
     * false, because the true branch calls parent.addView. A non-null parent still matters when
     * not attaching: the inflater uses it to build layout params for the root, so size attributes
     * on the layout's root take effect.
     */
    @NonNull
    public static EnvironmentBinding inflate(@NonNull final LayoutInflater inflater,
                                            @Nullable final ViewGroup parent,
                                            final boolean attachToParent) {
        // Inflation always passes false for attaching, whatever the caller asked for. With true,
        // LayoutInflater.inflate returns the parent instead of the new root, and bind would then
        // search the parent and try to cast it to ScrollView.
        final View root = inflater.inflate(R.layout.fragment_m10x_environment, parent, false);
        // Attaching by hand after inflating keeps root pointing at the inflated view while still
        // giving the caller the attach behavior it asked for.
        if (attachToParent) {
            // addView with a single argument appends root as the last child of parent.
            parent.addView(root);
        }
        // A failure in bind, such as a missing id, surfaces from inflate as well. When
        // attachToParent is true, root has already been added to parent by then.
        return bind(root);
    }

    /**
     * Looks up every required view below rootView and builds the binding, or throws if any is
     * missing. Each lookup uses ViewBindings.findChildViewById, which returns null when no view
     * with that id is found, and any null ends the chain. The order is fixed, so the exception
     * names only the first absent id in that order. Example: if both mEtActiveHysteresis2 and
     * mTvActiveMode1 are absent, only the hysteresis id appears in the message.
     */
    @NonNull
    public static EnvironmentBinding bind(@NonNull final View rootView) {
        // id is set before each lookup and left alone after a success, so when the chain stops it
        // still holds the id that was not found, and the single throw at the end relies on that. A
        // new lookup must set id before its search; otherwise a failure would report the previous
        // view's id.
        int id;
        // The included editor is checked first. Its view is kept only long enough to be handed to
        // IncludedBinding.bind.
        id = R.id.lightControlEditor;
        final View lightControlEditor = ViewBindings.findChildViewById(rootView, id);
        if (lightControlEditor != null) {
            // This call runs before any other child is looked up, so it runs even when a later id
            // turns out to be missing and no EnvironmentBinding is returned.
            final IncludedBinding includedBinding = IncludedBinding.bind(lightControlEditor);
            id = R.id.mActiveRow1;
            // Each cast runs before its null check. In Java a cast of null yields null, so a
            // missing view reaches the check as null, while a present view of the wrong type
            // throws ClassCastException right here.
            final LinearLayout activeRow1 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (activeRow1 != null) {
                id = R.id.mActiveRow2;
                final LinearLayout activeRow2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                if (activeRow2 != null) {
                    id = R.id.mActiveRow3;
                    final LinearLayout activeRow3 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (activeRow3 != null) {
                        // The blocks from here on differ only in id, type and local name. Nesting
                        // keeps every found view in scope for the constructor call at the
                        // innermost level.
                        id = R.id.mEtActiveHumidityThreshold1;
                        final EditText thresholdInput1 = (EditText) ViewBindings.findChildViewById(rootView, id);
                        if (thresholdInput1 != null) {
                            id = R.id.mEtActiveHumidityThreshold2;
                            final EditText thresholdInput2 = (EditText) ViewBindings.findChildViewById(rootView, id);
                            if (thresholdInput2 != null) {
                                id = R.id.mEtActiveHumidityThreshold3;
                                final EditText thresholdInput3 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                if (thresholdInput3 != null) {
                                    id = R.id.mEtActiveHysteresis1;
                                    final EditText hysteresisInput1 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                    if (hysteresisInput1 != null) {
                                        id = R.id.mEtActiveHysteresis2;
                                        final EditText hysteresisInput2 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                        if (hysteresisInput2 != null) {
                                            id = R.id.mEtActiveHysteresis3;
                                            final EditText hysteresisInput3 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                            if (hysteresisInput3 != null) {
                                                id = R.id.mEtActiveScheduleEnd1;
                                                final EditText scheduleEndInput1 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                if (scheduleEndInput1 != null) {
                                                    id = R.id.mEtActiveScheduleEnd2;
                                                    final EditText scheduleEndInput2 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                    if (scheduleEndInput2 != null) {
                                                        id = R.id.mEtActiveScheduleEnd3;
                                                        final EditText scheduleEndInput3 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                        if (scheduleEndInput3 != null) {
                                                            id = R.id.mEtActiveScheduleStart1;
                                                            final EditText scheduleStartInput1 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                            if (scheduleStartInput1 != null) {
                                                                id = R.id.mEtActiveScheduleStart2;
                                                                final EditText scheduleStartInput2 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                if (scheduleStartInput2 != null) {
                                                                    id = R.id.mEtActiveScheduleStart3;
                                                                    final EditText scheduleStartInput3 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                    if (scheduleStartInput3 != null) {
                                                                        id = R.id.mEtActiveTarget1;
                                                                        final EditText targetInput1 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                        if (targetInput1 != null) {
                                                                            id = R.id.mEtActiveTarget2;
                                                                            final EditText targetInput2 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                            if (targetInput2 != null) {
                                                                                id = R.id.mEtActiveTarget3;
                                                                                final EditText targetInput3 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                                if (targetInput3 != null) {
                                                                                    // The four unnumbered EditTexts are checked after
                                                                                    // all fifteen numbered ones: three each of
                                                                                    // threshold, hysteresis, schedule end, schedule
                                                                                    // start and target.
                                                                                    id = R.id.mEtCompressorMaxRunMin;
                                                                                    final EditText compressorMaxRunInput = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (compressorMaxRunInput != null) {
                                                                                        id = R.id.mEtCompressorRestMin;
                                                                                        final EditText compressorRestInput = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                                        if (compressorRestInput != null) {
                                                                                            id = R.id.mEtCoolingPrepareMin;
                                                                                            final EditText coolingPrepareInput = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                                            if (coolingPrepareInput != null) {
                                                                                                id = R.id.mEtHeatingPrepareMin;
                                                                                                final EditText heatingPrepareInput = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (heatingPrepareInput != null) {
                                                                                                    // The ImageView casts start here; these three are
                                                                                                    // the only ImageViews in the binding.
                                                                                                    id = R.id.mIvActiveEnable1;
                                                                                                    final ImageView enableIcon1 = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (enableIcon1 != null) {
                                                                                                        id = R.id.mIvActiveEnable2;
                                                                                                        final ImageView enableIcon2 = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (enableIcon2 != null) {
                                                                                                            id = R.id.mIvActiveEnable3;
                                                                                                            final ImageView enableIcon3 = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (enableIcon3 != null) {
                                                                                                                // Layout containers come next: the three numbered
                                                                                                                // humidity layouts, then the runtime and thermostat
                                                                                                                // layouts.
                                                                                                                id = R.id.mLayoutActiveHumidity1;
                                                                                                                final LinearLayout humidityLayout1 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (humidityLayout1 != null) {
                                                                                                                    id = R.id.mLayoutActiveHumidity2;
                                                                                                                    final LinearLayout humidityLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (humidityLayout2 != null) {
                                                                                                                        id = R.id.mLayoutActiveHumidity3;
                                                                                                                        final LinearLayout humidityLayout3 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (humidityLayout3 != null) {
                                                                                                                            id = R.id.mLayoutActiveRuntime;
                                                                                                                            final LinearLayout runtimeLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                                            if (runtimeLayout != null) {
                                                                                                                                id = R.id.mLayoutActiveThermostat;
                                                                                                                                final LinearLayout thermostatLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                if (thermostatLayout != null) {
                                                                                                                                    // Fifteen TextView lookups follow, in trios of
                                                                                                                                    // humidity label, humidity switch, mode, schedule
                                                                                                                                    // divider and schedule label.
                                                                                                                                    id = R.id.mTvActiveHumidityLabel1;
                                                                                                                                    final TextView humidityLabel1 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                    if (humidityLabel1 != null) {
                                                                                                                                        id = R.id.mTvActiveHumidityLabel2;
                                                                                                                                        final TextView humidityLabel2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                        if (humidityLabel2 != null) {
                                                                                                                                            id = R.id.mTvActiveHumidityLabel3;
                                                                                                                                            final TextView humidityLabel3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                            if (humidityLabel3 != null) {
                                                                                                                                                id = R.id.mTvActiveHumiditySwitch1;
                                                                                                                                                final TextView humiditySwitch1 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                if (humiditySwitch1 != null) {
                                                                                                                                                    id = R.id.mTvActiveHumiditySwitch2;
                                                                                                                                                    final TextView humiditySwitch2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                    if (humiditySwitch2 != null) {
                                                                                                                                                        id = R.id.mTvActiveHumiditySwitch3;
                                                                                                                                                        final TextView humiditySwitch3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                        if (humiditySwitch3 != null) {
                                                                                                                                                            id = R.id.mTvActiveMode1;
                                                                                                                                                            final TextView modeLabel1 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                            if (modeLabel1 != null) {
                                                                                                                                                                id = R.id.mTvActiveMode2;
                                                                                                                                                                final TextView modeLabel2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                if (modeLabel2 != null) {
                                                                                                                                                                    id = R.id.mTvActiveMode3;
                                                                                                                                                                    final TextView modeLabel3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                    if (modeLabel3 != null) {
                                                                                                                                                                        id = R.id.mTvActiveScheduleDivider1;
                                                                                                                                                                        final TextView scheduleDivider1 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                        if (scheduleDivider1 != null) {
                                                                                                                                                                            id = R.id.mTvActiveScheduleDivider2;
                                                                                                                                                                            final TextView scheduleDivider2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                            if (scheduleDivider2 != null) {
                                                                                                                                                                                id = R.id.mTvActiveScheduleDivider3;
                                                                                                                                                                                final TextView scheduleDivider3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                                if (scheduleDivider3 != null) {
                                                                                                                                                                                    id = R.id.mTvActiveScheduleLabel1;
                                                                                                                                                                                    final TextView scheduleLabel1 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                                    if (scheduleLabel1 != null) {
                                                                                                                                                                                        id = R.id.mTvActiveScheduleLabel2;
                                                                                                                                                                                        final TextView scheduleLabel2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                                        if (scheduleLabel2 != null) {
                                                                                                                                                                                            id = R.id.mTvActiveScheduleLabel3;
                                                                                                                                                                                            final TextView scheduleLabel3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                                            // Reaching this block means all 46 child lookups
                                                                                                                                                                                            // succeeded: the included editor plus 45 directly
                                                                                                                                                                                            // bound views.
                                                                                                                                                                                            if (scheduleLabel3 != null) {
                                                                                                                                                                                                // The root is cast to ScrollView only here, after
                                                                                                                                                                                                // every child lookup, so a root of another type is
                                                                                                                                                                                                // reported as ClassCastException and never as a
                                                                                                                                                                                                // missing id. This is the only return in bind, which
                                                                                                                                                                                                // is why bind can promise a non-null result.
                                                                                                                                                                                                return new EnvironmentBinding((ScrollView) rootView,
                                                                                                                                                                                                        includedBinding,
                                                                                                                                                                                                        activeRow1,
                                                                                                                                                                                                        activeRow2,
                                                                                                                                                                                                        activeRow3,
                                                                                                                                                                                                        thresholdInput1,
                                                                                                                                                                                                        thresholdInput2,
                                                                                                                                                                                                        thresholdInput3,
                                                                                                                                                                                                        hysteresisInput1,
                                                                                                                                                                                                        hysteresisInput2,
                                                                                                                                                                                                        hysteresisInput3,
                                                                                                                                                                                                        scheduleEndInput1,
                                                                                                                                                                                                        scheduleEndInput2,
                                                                                                                                                                                                        scheduleEndInput3,
                                                                                                                                                                                                        scheduleStartInput1,
                                                                                                                                                                                                        scheduleStartInput2,
                                                                                                                                                                                                        scheduleStartInput3,
                                                                                                                                                                                                        targetInput1,
                                                                                                                                                                                                        targetInput2,
                                                                                                                                                                                                        targetInput3,
                                                                                                                                                                                                        compressorMaxRunInput,
                                                                                                                                                                                                        compressorRestInput,
                                                                                                                                                                                                        coolingPrepareInput,
                                                                                                                                                                                                        heatingPrepareInput,
                                                                                                                                                                                                        enableIcon1,
                                                                                                                                                                                                        enableIcon2,
                                                                                                                                                                                                        enableIcon3,
                                                                                                                                                                                                        humidityLayout1,
                                                                                                                                                                                                        humidityLayout2,
                                                                                                                                                                                                        humidityLayout3,
                                                                                                                                                                                                        runtimeLayout,
                                                                                                                                                                                                        thermostatLayout,
                                                                                                                                                                                                        humidityLabel1,
                                                                                                                                                                                                        humidityLabel2,
                                                                                                                                                                                                        humidityLabel3,
                                                                                                                                                                                                        humiditySwitch1,
                                                                                                                                                                                                        humiditySwitch2,
                                                                                                                                                                                                        humiditySwitch3,
                                                                                                                                                                                                        modeLabel1,
                                                                                                                                                                                                        modeLabel2,
                                                                                                                                                                                                        modeLabel3,
                                                                                                                                                                                                        scheduleDivider1,
                                                                                                                                                                                                        scheduleDivider2,
                                                                                                                                                                                                        scheduleDivider3,
                                                                                                                                                                                                        scheduleLabel1,
                                                                                                                                                                                                        scheduleLabel2,
                                                                                                                                                                                                        scheduleLabel3);
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null, since every fully successful path returns
        // above. getResourceName turns the numeric id into its full name in package:type/entry
        // form; when the second target input is absent, for example, the name ends in
        // :id/mEtActiveTarget2.
        final String missingId = rootView.getResources().getResourceName(id);
        // Throwing NullPointerException instead of returning null keeps the @NonNull promise of
        // bind and inflate. Callers that need to handle a layout without these views must catch
        // it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
