/*
 * Overlays an editing toolbar on the parent view and lets the user select, drag, resize and
 * reshape the touch controls drawn by OnScreenControls, writing each change into the draft
 * returned by controls.draft(). The host routes input through onTouch and back, drawing through
 * draw, size changes through layoutChanged and teardown through detach. Shared state is the
 * current selection, a dirty flag that decides whether leaving asks for confirmation, a
 * target-picking mode, and at most one tracked dialog. Saving calls controls.saveDraft and runs
 * the finish callback only when it succeeds.
 */
package io.github.caldaro.frontend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * In-place editor for the on-screen touch control layout.
 */
final class TouchLayoutEditor {
    /**
     * Shown whenever nothing is selected; select(null) puts it back.
     */
    private static final String HINT = "Tap to select. Drag to move.";
    private static final String TARGET_HINT = "Tap a point on the Vita screen.";
    /**
     * Tool indices: tool i has its centre at tools[2i], tools[2i+1], and the same values are
     * compared with pressedTool and the tool passed to activateTool.
     */
    private static final int OPTIONS = 0;
    private static final int GROW = 1;
    private static final int SHRINK = 2;
    private static final int DIALOG_THEME =
            android.R.style.Theme_DeviceDefault_Dialog_Alert;
    private final Context context;
    private final OnScreenControls controls;
    private final ViewGroup parent;
    private final Runnable finish;
    private final float density;
    private final float touchSlop;
    private final LinearLayout toolbar;
    private final LinearLayout actions;
    private final TextView hint;
    private final Button move;
    private final Button collapse;
    /**
     * One paint is shared by every draw helper, which each set style, colour, width and path
     * effect for what they draw, so a helper must not rely on what the previous one left.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Copy of the selected rect taken at touch down; drags are placed relative to it, and
     * cancelGesture compares against it to tell whether anything moved.
     */
    private final RectF startingRect = new RectF();
    /**
     * Set by every edit; cancel and back finish at once while it is false and ask first when it is
     * true.
     */
    private boolean dirty;
    /**
     * While true, lifting the finger sets the selected button's touch target instead of selecting;
     * select clears it.
     */
    private boolean pickingTarget;
    private boolean bottom;
    private boolean collapsed;
    private OnScreenControls.LayoutControl selected;
    /**
     * Id of the finger that began the gesture; move and up events from other fingers are ignored.
     */
    private int pointer = MotionEvent.INVALID_POINTER_ID;
    private float downX;
    private float downY;
    private boolean dragging;
    /**
     * Seven floats: three tool centres as x,y pairs in view coordinates, then the shared radius at
     * index 6; null when nothing is selected or the safe area is empty.
     */
    private float[] tools;
    private int pressedTool = -1;
    /**
     * Rebuilt only when the unit passed to layoutChanged changes.
     */
    private DashPathEffect dashes;
    private float dashUnit;
    /**
     * The single tracked dialog; show and addDigital dismiss it before opening another.
     */
    private AlertDialog dialog;

    /**
     * Builds a scrollable row holding the four main actions plus the Move and Collapse buttons,
     * with a hint line below, and adds the toolbar to the parent at once, so detach has to remove
     * it.
     */
    TouchLayoutEditor(Context context, OnScreenControls controls,
                      ViewGroup parent, Runnable finish) {
        this.context = context;
        this.controls = controls;
        this.parent = parent;
        this.finish = finish;
        Resources resources = context.getResources();
        density = resources.getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setGravity(Gravity.CENTER_HORIZONTAL);
        toolbar.setPadding(dp(4), 0, dp(4), dp(4));
        // A clickable view consumes touches on its own background.
        toolbar.setClickable(true);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEF18202C);
        background.setCornerRadius(dp(10));
        toolbar.setBackground(background);
        toolbar.setElevation(dp(4));

        HorizontalScrollView strip = new HorizontalScrollView(context);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout actionRow = new LinearLayout(context);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        strip.addView(actionRow);
        toolbar.addView(strip);
        // The four main actions sit in their own group so updateToolbar can hide them together
        // while Move and Collapse stay in the outer row.
        actions = new LinearLayout(context);
        actionRow.addView(actions);
        button(actions, "Buttons", this::showButtons);
        button(actions, "Reset", this::confirmReset);
        button(actions, "Cancel", this::cancel);
        button(actions, "Save", this::save).setBackground(
                buttonBackground(0xFF294E70));
        move = button(actionRow, "Move down", this::moveToolbar);
        collapse = button(actionRow, "Collapse", this::toggleToolbar);
        hint = new TextView(context);
        hint.setTextColor(0xFFF1F3F7);
        hint.setTextSize(13);
        hint.setGravity(Gravity.CENTER);
        // When the stored layout could not be read, the hint warns about it; the first select call
        // replaces this text.
        hint.setText(controls.layoutReadFailed()
                ? "Saved layout could not be read. Showing defaults."
                : HINT);
        toolbar.addView(hint);
        // Layout params are built here first, so addView keeps the RelativeLayout rules from
        // updateToolbar.
        updateToolbar();
        parent.addView(toolbar);
    }

    /**
     * Creates a styled 44dp-high button, wires its click to the action, appends it to the row and
     * returns it so callers can restyle or relabel it.
     */
    private Button button(LinearLayout row, String text, Runnable action) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setTextColor(0xFFF5F7FB);
        // setMinWidth is the TextView limit and setMinimumWidth the View limit; a Button respects
        // both, so both are set.
        button.setMinWidth(dp(44));
        button.setMinimumWidth(dp(44));
        button.setBackground(buttonBackground(0xFF2B3745));
        button.setPadding(dp(9), 0, dp(9), 0);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(44));
        params.setMargins(dp(2), dp(4), dp(2), dp(3));
        row.addView(button, params);
        return button;
    }

    private RippleDrawable buttonBackground(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(6));
        // With a null mask the ripple is clipped to the rounded content shape.
        return new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), shape, null);
    }

    private int dp(float value) {
        // Rounds to whole pixels; with density 2.75, dp(4) is 11.
        return Math.round(value * density);
    }

    private void moveToolbar() {
        bottom = !bottom;
        updateToolbar();
    }

    private void toggleToolbar() {
        collapsed = !collapsed;
        updateToolbar();
    }

    /**
     * Params are rebuilt on every call so only one of the top or bottom alignment rules is ever
     * present. Margins keep the toolbar inside controls.safeBounds(): for a 1080-pixel-high view
     * with a safe bottom of 1040 and density 2, bottomMargin is 40 + 8 = 48.
     */
    private void updateToolbar() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(bottom ? RelativeLayout.ALIGN_PARENT_BOTTOM
                : RelativeLayout.ALIGN_PARENT_TOP);
        RectF bounds = controls.safeBounds();
        params.topMargin = Math.round(bounds.top) + dp(4);
        params.bottomMargin = Math.round(controls.getHeight() - bounds.bottom) + dp(4);
        params.leftMargin = Math.round(bounds.left);
        params.rightMargin = Math.round(controls.getWidth() - bounds.right);
        toolbar.setLayoutParams(params);
        move.setText(bottom ? "Move up" : "Move down");
        collapse.setText(collapsed ? "Show tools" : "Collapse");
        actions.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        // Move follows the actions group, so a collapsed toolbar shows only the Show tools button.
        move.setVisibility(actions.getVisibility());
        hint.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        if (collapsed) toolbar.setPadding(dp(4), 0, dp(4), 0);
        else toolbar.setPadding(dp(4), 0, dp(4), dp(4));
    }

    void detach() {
        // The dialog goes first so none stays open after the toolbar is removed.
        dismissDialog();
        parent.removeView(toolbar);
    }

    private void cancel() {
        // Nothing changed, so there is nothing to confirm.
        if (!dirty) { finish.run(); return; }
        show(builder()
                .setTitle("Discard touch layout changes?")
                .setPositiveButton("Discard", (d, w) -> finish.run())
                .setNegativeButton("Keep editing", null));
    }

    /**
     * Back first leaves target picking; only after that does it behave like cancel, with Save
     * offered as well.
     */
    void back() {
        if (pickingTarget) { stopPicking(); return; }
        if (!dirty) { finish.run(); return; }
        show(builder()
                .setTitle("Save touch layout changes?")
                .setPositiveButton("Save", (d, w) -> save())
                .setNegativeButton("Discard", (d, w) -> finish.run())
                .setNeutralButton("Keep editing", null));
    }

    private void save() {
        // An unreadable stored layout is overwritten only after the user confirms.
        if (controls.layoutReadFailed()) {
            show(builder()
                    .setTitle("Replace the unreadable touch layout?")
                    .setMessage("Saving replaces the stored layout with the controls shown here.")
                    .setPositiveButton("Save", (d, w) -> persist())
                    .setNegativeButton("Keep editing", null));
            return;
        }
        persist();
    }

    private void persist() {
        // Commits any drag still in progress so the saved draft holds its final position; on
        // failure the editor stays open with dirty unchanged.
        cancelGesture();
        if (controls.saveDraft()) finish.run();
        else notify("Could not save the touch layout. Try again.");
    }

    private void confirmReset() {
        show(builder()
                .setTitle("Reset touch layout?")
                .setMessage("Save to keep the default layout.")
                .setPositiveButton("Reset", (d, w) -> {
                    // Selection is cleared before the draft is reset so nothing stays selected
                    // from the old layout.
                    select(null);
                    controls.resetDraft();
                    dirty = true;
                })
                .setNegativeButton("Keep editing", null));
    }

    /**
     * Labels and actions are built as parallel lists so the tapped item index picks its action.
     * Entries depend on the selection: menu controls offer no duplicate, remove or hide, latches
     * offer no duplicate, and a button with slot >= 0 is removed from the draft while any other
     * control is only hidden.
     */
    private void showButtons() {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        option(labels, actions, "Add button or combo…", this::addDigital);
        option(labels, actions, "Add screen touch button", () -> {
            // Adds a touch button with no Vita bits and a centred target, then enters picking so
            // the user places the target straight away.
            if (addExtra(0, false, true, 0.5f, 0.5f, null, 1) != null) startPicking();
        });
        if (selected instanceof OnScreenControls.Button) {
            OnScreenControls.Button source = (OnScreenControls.Button) selected;
            if (!controls.isMenu(source) && !controls.isLatch(source))
                option(labels, actions, "Duplicate selected", () -> duplicate(source));
        }
        if (selected != null && !controls.isMenu(selected)) {
            boolean extra = selected instanceof OnScreenControls.Button
                    && ((OnScreenControls.Button) selected).slot >= 0;
            option(labels, actions, extra ? "Remove selected" : "Hide selected",
                    this::confirmRemove);
        }
        if (selected instanceof OnScreenControls.Button
                && ((OnScreenControls.Button) selected).touchButton) {
            option(labels, actions, "Set touch target", this::startPicking);
        }
        // The restore entry appears once if any editable control is hidden; the loop stops at the
        // first one.
        for (OnScreenControls.LayoutControl control : controls.editableControls())
            if (control.hidden) {
                option(labels, actions, "Restore hidden controls…", this::restoreHidden);
                break;
            }
        show(builder()
                .setTitle("Buttons")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run()));
    }

    private static void option(List<String> labels, List<Runnable> actions,
                               String label, Runnable action) {
        labels.add(label);
        actions.add(action);
    }

    /**
     * Each checked box ORs its bit into the mask; Up plus Cross gives 16 | 16384 = 16400.
     * TouchLayoutStore.validMask rejects an empty mask and, as the message says, two directions on
     * one axis.
     */
    private void addDigital() {
        String[] names = {
                "Select", "Start", "Up", "Right", "Down", "Left",
                "L", "R", "Triangle", "Circle", "Cross", "Square"
        };
        // Vita button bits, in the same order as the names above
        int[] masks = {
                1, 8,
                16, 32,
                64, 128,
                1024, 2048,
                4096, 8192,
                16384, 32768
        };
        AlertDialog.Builder builder = builder().setTitle("Add button or combo");
        // Views are built from the builder's context so they pick up the dialog theme.
        Context themed = builder.getContext();
        LinearLayout layout = new LinearLayout(themed);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), 0, dp(20), 0);
        TextView description = new TextView(themed);
        description.setText("Choose one or more Vita buttons. A toggle stays pressed "
                + "until the next tap or until you leave gameplay.");
        layout.addView(description);
        CheckBox toggle = new CheckBox(themed);
        toggle.setText("Toggle on and off");
        layout.addView(toggle);
        CheckBox[] boxes = new CheckBox[names.length];
        for (int i = 0; i < names.length; i++) {
            boxes[i] = new CheckBox(themed);
            boxes[i].setText(names[i]);
            layout.addView(boxes[i]);
        }
        ScrollView scroller = new ScrollView(themed);
        scroller.addView(layout);
        // show() is bypassed here because the dialog object is needed to replace its Add handler,
        // so the previous dialog is dismissed by hand.
        dismissDialog();
        AlertDialog chooser = trackDialog(builder.setView(scroller)
                .setPositiveButton("Add", null)
                .setNegativeButton("Cancel", null)
                .show());
        // Replacing the positive button's listener after show stops the automatic dismiss, so an
        // invalid choice keeps the dialog open with the toast.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            int mask = 0;
            for (int i = 0; i < boxes.length; i++) if (boxes[i].isChecked()) mask |= masks[i];
            if (!TouchLayoutStore.validMask(mask)) {
                notify(mask == 0 ? "Choose at least one Vita button."
                        : "Choose only one direction per axis.");
                return;
            }
            if (addExtra(mask, toggle.isChecked(), false, 0.5f, 0.5f, null, 1) != null)
                chooser.dismiss();
        });
    }

    /**
     * Appends an extra to the draft, refreshes the editing layout and finds the new control by id.
     * The draft returns null when it is full, which the toast reports as 24 buttons. With
     * copiedRect, the copy is placed 24dp right of and below the source centre at the source's
     * size. Returns the selected new control, or null when full.
     */
    private OnScreenControls.LayoutControl addExtra(
            int mask, boolean toggle, boolean touch, float targetX, float targetY,
            RectF copiedRect, int shape) {
        TouchLayoutStore.Extra extra = controls.draft().addExtra(
                mask, toggle, touch, targetX, targetY);
        if (extra == null) {
            notify("You can add up to 24 buttons.");
            return null;
        }
        select(null);
        controls.refreshEditingLayout();
        for (OnScreenControls.LayoutControl control : controls.editableControls()) {
            if (!control.element.id.equals(extra.id())) continue;
            if (copiedRect != null) {
                float offset = dp(24);
                controls.position(control, copiedRect.centerX() + offset,
                        copiedRect.centerY() + offset,
                        copiedRect.width(), copiedRect.height(), shape);
            }
            // The position is recorded even when the default placement is kept.
            controls.rememberPosition(control);
            select(control);
            dirty = true;
            return control;
        }
        // The refresh produced no control with the new extra's id.
        throw new IllegalStateException("Added touch control is missing");
    }

    private void duplicate(OnScreenControls.Button source) {
        // Shape 0 follows the button's round flag; resolve it to circle (1) or rectangle (3)
        int shape = source.shape == TouchLayoutStore.DEFAULT_SHAPE
                ? (source.round ? TouchLayoutStore.SHAPE_CIRCLE : TouchLayoutStore.RECTANGLE)
                : source.shape;
        // The copy keeps the source's bits, toggle mode, touch flag, target and size.
        addExtra(source.bit, source.toggle, source.touchButton,
                source.targetX, source.targetY, source.rect, shape);
    }

    private void confirmRemove() {
        // Captured now so the confirm action works on this control even if the selection changes
        // while the dialog is open.
        OnScreenControls.LayoutControl control = selected;
        boolean extra = control instanceof OnScreenControls.Button
                && ((OnScreenControls.Button) control).slot >= 0;
        String action = extra ? "Remove" : "Hide";
        show(builder()
                .setTitle(action + " " + control.name + "?")
                .setPositiveButton(action, (d, w) -> {
                    select(null);
                    // Added extras are deleted from the draft by slot; built-in controls are only
                    // marked hidden by id.
                    if (extra) controls.draft().removeExtra(
                            ((OnScreenControls.Button) control).slot);
                    else controls.draft().setHidden(control.element.id, true);
                    controls.refreshEditingLayout();
                    dirty = true;
                })
                .setNegativeButton("Cancel", null));
    }

    private void restoreHidden() {
        // The list is captured when the dialog opens, so the tapped index maps to the names shown.
        List<OnScreenControls.LayoutControl> hidden = new ArrayList<>();
        for (OnScreenControls.LayoutControl control : controls.editableControls())
            if (control.hidden) hidden.add(control);
        String[] names = new String[hidden.size()];
        for (int i = 0; i < names.length; i++) names[i] = hidden.get(i).name;
        show(builder()
                .setTitle("Restore hidden controls")
                .setItems(names, (d, which) -> {
                    OnScreenControls.LayoutControl control = hidden.get(which);
                    controls.restoreControl(control);
                    select(control);
                    dirty = true;
                }));
    }

    private void startPicking() {
        pickingTarget = true;
        hint.setText(TARGET_HINT);
        // Redrawing matters because draw skips the selection frame and tools while picking.
        controls.invalidate();
    }

    private void stopPicking() {
        pickingTarget = false;
        // Reselecting the current control clears picking mode and restores its hint and tools.
        select(selected);
    }

    /**
     * Points outside the mapped Vita screen give a toast and leave picking mode on. Picking only
     * starts with a touch button selected, and any other select call ends it, which the cast
     * relies on. The target is stored both on the button and in the draft for its slot.
     */
    private void pickTarget(float x, float y) {
        int width = controls.getWidth();
        int height = controls.getHeight();
        if (!TouchTargetMap.inside(x, y, width, height)) {
            notify("Choose a point inside the Vita screen.");
            return;
        }
        OnScreenControls.Button button = (OnScreenControls.Button) selected;
        button.targetX = TouchTargetMap.vitaX(x, width, height);
        button.targetY = TouchTargetMap.vitaY(y, width, height);
        controls.draft().setTarget(button.slot, button.targetX, button.targetY);
        dirty = true;
        stopPicking();
    }

    /**
     * Every selection change goes through here, null included, so hint, tools and picking mode
     * never go stale.
     */
    private void select(OnScreenControls.LayoutControl control) {
        selected = control;
        pickingTarget = false;
        hint.setText(control == null ? HINT : control.name + "   ·   Drag to move");
        updateTools();
        controls.invalidate();
    }

    void layoutChanged(float unit) {
        // Dashes are 8 units on and 6 off; with unit 2 that is 16 and 12 pixels.
        if (dashes == null || unit != dashUnit) {
            dashUnit = unit;
            dashes = new DashPathEffect(new float[]{unit * 8, unit * 6}, 0);
        }
        updateToolbar();
        updateTools();
    }

    /**
     * EditorGeometry works in coordinates relative to the safe area, so the three centres are
     * shifted back by its left and top edges; the radius at index 6 needs no shift.
     */
    private void updateTools() {
        if (selected == null) { tools = null; return; }
        RectF safe = controls.safeBounds();
        RectF source = selected.rect;
        if (safe.width() <= 0 || safe.height() <= 0) { tools = null; return; }
        tools = EditorGeometry.tools(source.left - safe.left, source.top - safe.top,
                source.right - safe.left, source.bottom - safe.top,
                safe.width(), safe.height(), density);
        for (int i = 0; i < 3; i++) {
            tools[i * 2] += safe.left;
            tools[i * 2 + 1] += safe.top;
        }
    }

    /**
     * Checks OPTIONS, GROW and SHRINK in that order and returns the first whose circle contains
     * the point, or -1.
     */
    private int toolAt(float x, float y) {
        if (tools != null) for (int i = 0; i < 3; i++) {
            float dx = x - tools[i * 2];
            float dy = y - tools[i * 2 + 1];
            float radius = tools[6];
            if (dx * dx + dy * dy <= radius * radius) return i;
        }
        return -1;
    }

    /**
     * Walks the list from the end and, among visible controls whose rect contains the point, keeps
     * the one whose centre is nearest; on a tie the strict comparison keeps the one found first,
     * nearer the list end.
     */
    private OnScreenControls.LayoutControl controlAt(float x, float y) {
        List<OnScreenControls.LayoutControl> items = controls.editableControls();
        OnScreenControls.LayoutControl best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = items.size() - 1; i >= 0; i--) {
            OnScreenControls.LayoutControl item = items.get(i);
            RectF bounds = item.rect;
            if (item.hidden || !bounds.contains(x, y)) continue;
            float dx = x - bounds.centerX();
            float dy = y - bounds.centerY();
            float distance = dx * dx + dy * dy;
            boolean circularHit = item instanceof OnScreenControls.Stick
                    || item.shape == TouchLayoutStore.SHAPE_CIRCLE
                    || (item instanceof OnScreenControls.Button
                    && ((OnScreenControls.Button) item).circular());
            // Round controls reject corner hits outside their inscribed circle: for a 100-wide
            // rect, an offset of (45, 45) gives 4050 > 2500 and misses.
            if (circularHit && distance > bounds.width() * bounds.width() / 4) continue;
            if (distance < bestDistance) {
                best = item;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Consumes every event. A press on a tool takes priority over selecting; while picking, down
     * only records the pointer and the target is chosen on lift.
     */
    boolean onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointer = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            if (!pickingTarget) {
                pressedTool = toolAt(downX, downY);
                if (pressedTool < 0) {
                    select(controlAt(downX, downY));
                    if (selected != null) startingRect.set(selected.rect);
                }
                controls.invalidate();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) { cancelGesture(); return true; }
        int index = event.findPointerIndex(pointer);
        // The tracked finger is gone from this event, so it is ignored.
        if (index < 0) return true;
        float x = event.getX(index), y = event.getY(index);
        // Positions come from startingRect plus the total offset rather than adding per-event
        // deltas, so the control cannot drift. Dragging starts past the touch slop and then stays
        // on even if the finger returns; with a slop of 24, an offset of (10, 10) gives 200 < 576
        // and no drag.
        if (action == MotionEvent.ACTION_MOVE && !pickingTarget && pressedTool < 0
                && selected != null) {
            float dx = x - downX, dy = y - downY;
            if (dragging || dx * dx + dy * dy > touchSlop * touchSlop) {
                dragging = true;
                controls.position(selected,
                        startingRect.centerX() + dx, startingRect.centerY() + dy,
                        startingRect.width(), startingRect.height(), selected.shape);
            }
            return true;
        }
        // Only lifting the tracked finger ends the gesture; a tool fires only if the finger lifts
        // over the same tool it pressed.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                && event.getActionIndex() == index) {
            if (pickingTarget) pickTarget(x, y);
            else if (pressedTool >= 0 && pressedTool == toolAt(x, y))
                activateTool(pressedTool);
            cancelGesture();
        }
        return true;
    }

    /**
     * A drag counts as an edit only when the rect really changed; this is then saved, marked dirty
     * and the tools are repositioned.
     */
    void cancelGesture() {
        if (dragging && selected != null && !selected.rect.equals(startingRect)) {
            controls.rememberPosition(selected);
            dirty = true;
            updateTools();
        }
        dragging = false;
        pressedTool = -1;
        pointer = MotionEvent.INVALID_POINTER_ID;
        controls.invalidate();
    }

    /**
     * Stick options open the analog settings dialog, whose callback writes the draft. Button
     * options cycle shape 1, 2, 3 and back to 1, after resolving shape 0 from the round flag, and
     * resize from the shorter side: a 200x100 rectangle becomes a 100x100 circle, and reaching
     * shape 3 gives width twice the height. Other controls toggle between circle and the default
     * shape.
     */
    private void activateTool(int tool) {
        if (tool == OPTIONS && selected instanceof OnScreenControls.Stick) {
            boolean left = controls.isLeftStick(selected);
            dismissDialog();
            trackDialog(AnalogOptions.show(context, left, controls.draft().analog(left), settings -> {
                controls.draft().setAnalog(left, settings);
                controls.refreshEditingLayout();
                dirty = true;
            }));
            controls.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            return;
        }
        RectF source = selected.rect;
        float width = source.width();
        float height = source.height();
        int shape = selected.shape;
        if (tool == OPTIONS && selected instanceof OnScreenControls.Button) {
            OnScreenControls.Button button = (OnScreenControls.Button) selected;
            // Resolve shape 0 from the round flag, then cycle 1 -> 2 -> 3 -> 1
            if (shape == TouchLayoutStore.DEFAULT_SHAPE)
                shape = button.round ? TouchLayoutStore.SHAPE_CIRCLE : TouchLayoutStore.RECTANGLE;
            if (shape == TouchLayoutStore.RECTANGLE)
                shape = TouchLayoutStore.SHAPE_CIRCLE;
            else shape++;
            float size = Math.min(source.width(), source.height());
            height = size;
            width = shape == TouchLayoutStore.RECTANGLE ? size * 2f : size;
        } else if (tool == OPTIONS) {
            shape = shape == TouchLayoutStore.SHAPE_CIRCLE
                    ? TouchLayoutStore.DEFAULT_SHAPE : TouchLayoutStore.SHAPE_CIRCLE;
        } else {
            // Shrink uses about 1/1.1, so grow then shrink returns near the original: 100 to 110
            // and back to 100.
            float factor = tool == GROW ? 1.1f : 0.9090909f;
            width *= factor;
            height *= factor;
        }
        controls.position(selected, source.centerX(), source.centerY(), width, height, shape);
        // Tool edits are recorded at once, unlike drags which wait for cancelGesture.
        controls.rememberPosition(selected);
        updateTools();
        dirty = true;
        controls.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    /**
     * frame holds x, y, radius triples drawn as dashed circles, followed by stick activation
     * areas; the dash effect is then removed so the selection outline, touch target and tools draw
     * solid.
     */
    void draw(Canvas canvas, float[] frame,
              OnScreenControls.Stick left, OnScreenControls.Stick right, float unit) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 1.5f);
        paint.setPathEffect(dashes);
        paint.setColor(0xBAFFDC79);
        for (int i = 0; i < frame.length; i += 3)
            canvas.drawCircle(frame[i], frame[i + 1], frame[i + 2], paint);
        paint.setColor(0xCC38C7EE);
        drawActivation(canvas, left);
        drawActivation(canvas, right);
        paint.setPathEffect(null);
        if (selected != null) {
            if (selected instanceof OnScreenControls.Button
                    && ((OnScreenControls.Button) selected).touchButton)
                drawTarget(canvas, (OnScreenControls.Button) selected, unit);
            if (!pickingTarget) {
                paint.setColor(0xFFFFDC79);
                paint.setStrokeWidth(2 * density);
                canvas.drawRoundRect(selected.rect, 8 * density, 8 * density, paint);
                if (!dragging && tools != null) drawTools(canvas);
            }
        }
    }

    private void drawActivation(Canvas canvas, OnScreenControls.Stick stick) {
        // Because && binds tighter, the circle is skipped for a hidden stick, or for a
        // non-floating one unless it is selected.
        if (stick.hidden || !stick.floatingMode() && selected != stick) return;
        canvas.drawCircle(stick.homeX, stick.homeY, stick.reach, paint);
    }

    /**
     * Marks the touch target with a circle and crosshair at the pixel position mapped back from
     * the stored target.
     */
    private void drawTarget(Canvas canvas, OnScreenControls.Button button, float unit) {
        int width = controls.getWidth(), height = controls.getHeight();
        float x = TouchTargetMap.pixelX(button.targetX, width, height);
        float y = TouchTargetMap.pixelY(button.targetY, width, height);
        paint.setColor(0xFFFF6B6B);
        canvas.drawCircle(x, y, 12 * unit, paint);
        canvas.drawLine(x - 20 * unit, y, x + 20 * unit, y, paint);
        canvas.drawLine(x, y - 20 * unit, x, y + 20 * unit, paint);
    }

    /**
     * Each tool is a filled disc with an outline 1 pixel inside, then a glyph: a gear for stick
     * options, an overlapping square and circle for other options, a minus for shrink and a plus
     * for grow.
     */
    private void drawTools(Canvas canvas) {
        for (int i = 0; i < 3; i++) {
            float x = tools[i * 2], y = tools[i * 2 + 1], radius = tools[6];
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressedTool == i ? 0xFF967B31 : 0xED29323F);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFF5F5F5);
            canvas.drawCircle(x, y, radius - 1, paint);
            float half = radius * 0.4f;
            if (i == OPTIONS && selected instanceof OnScreenControls.Stick) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(radius * 1.3f);
                canvas.drawText("⚙", x, y - (paint.ascent() + paint.descent()) / 2f, paint);
                continue;
            }
            if (i == OPTIONS) {
                canvas.drawRect(x - half, y - half, x + half * 0.45f,
                        y + half * 0.45f, paint);
                canvas.drawCircle(x + half * 0.35f, y + half * 0.35f, half * 0.8f, paint);
                continue;
            }
            canvas.drawLine(x - half, y, x + half, y, paint);
            if (i == GROW) canvas.drawLine(x, y - half, x, y + half, paint);
        }
        // Leaves the shared paint stroking after the filled glyphs.
        paint.setStyle(Paint.Style.STROKE);
    }

    private AlertDialog.Builder builder() {
        return new AlertDialog.Builder(context, DIALOG_THEME);
    }

    private void dismissDialog() {
        if (dialog != null) {
            AlertDialog current = dialog;
            // The field is cleared before dismiss, so the dismiss listener's identity check finds
            // nothing to clear.
            dialog = null;
            current.dismiss();
        }
    }

    private AlertDialog trackDialog(AlertDialog created) {
        dialog = created;
        // The field is cleared only if it still holds this dialog, so a late dismiss of an older
        // dialog cannot forget a newer one.
        created.setOnDismissListener(ignored -> {
            if (dialog == created) dialog = null;
        });
        return created;
    }

    private void show(AlertDialog.Builder builder) {
        dismissDialog();
        trackDialog(builder.show());
    }

    private void notify(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
