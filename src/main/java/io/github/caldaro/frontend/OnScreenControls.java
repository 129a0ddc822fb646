/*
 * Lays touch controls over the game and decides, for each pointer when it goes down, whether a
 * control or the game owns it. hit() picks the owner; stick pointers feed StickInput, game
 * pointers and screen-touch buttons go to SDLActivity.onNativeTouch. After each event publish()
 * folds toggles, held buttons, d-pad directions and stick axes into InputStateAggregator and
 * redraws. load() rebuilds every control from the layout in play, or from the editor's draft while
 * the menu's editor is open, keeping each id's object. Pointers are released before any rebuild,
 * because their owners are list indices.
 */
package io.github.caldaro.frontend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

/**
 * The touch controls laid over the game. Each pointer belongs to one control or to the game: the
 * controls' state goes to InputStateAggregator, touches on no control go to SDL's touch entry
 * point. The menu control opens TouchLayoutEditor, which edits a draft of the saved layout.
 */
final class OnScreenControls extends View {
    /** Owner of a pointer that goes to the game; control owners are ControlLayout indices. */
    private static final int GAME = -1;
    /**
     * The owner read back for a pointer id that is not tracked, so move and up ignore pointers
     * that went down before a release cleared the table.
     */
    private static final int NONE = -2;
    /** Screen-touch button n touches the game with finger id TOUCH_FINGER + n. */
    private static final int TOUCH_FINGER = 1000;
    /** Buttons, the d-pad and the menu win over a stick's activation area. */
    private static final int BUTTON_PRIORITY = 1;
    /**
     * Lower than BUTTON_PRIORITY, so in hit() a button containing the touch wins over a stick even
     * when the stick's centre is nearer.
     */
    private static final int STICK_PRIORITY = 0;
    /**
     * Passed to DPadControl.directions with offsets scaled so the d-pad rect's edge is at 1.
     */
    private static final float DPAD_DEAD_ZONE = 2f;
    /**
     * Colours are ARGB ints: the top byte is the alpha, so IDLE and PRESSED are partly see-through
     * fills.
     */
    private static final int IDLE = 0x66101820;
    private static final int PRESSED = 0xB05A7090;
    private static final int OUTLINE = 0xC0FFFFFF;
    private static final int TEXT = 0xFFF5F7FB;

    /**
     * A built-in control's defaults: its centre is at (fx, fy) of the safe area moved by (dx, dy),
     * and dx, dy, w and h are in dp at size 100.
     */
    private record Default(String id, String name, ControlElement.Type type, int bit,
                           boolean round, float fx, float fy, float dx, float dy, float w,
                           float h) {}

    /**
     * The order here is the order of the first ControlLayout indices and of drawing. Example for
     * "left_stick" at size 100 and density 2 (unit 2): centre x is safe.left + 216 × 2 = safe.left
     * + 432 px, centre y is 76% down the safe area, and the stick is 240 × 240 px. The d-pad's bit
     * is the four direction bits that InputStateAggregator names UP, RIGHT, DOWN and LEFT.
     */
    private static final Default[] DEFAULTS = {
            new Default("dpad", "D-pad", ControlElement.Type.DPAD, 16 | 32 | 64 | 128, false,
                    0, .42f, 104, 0, 130, 130),
            new Default("left_stick", "Left stick", ControlElement.Type.LEFT_ANALOG, 0, true,
                    0, .76f, 216, 0, 120, 120),
            new Default("right_stick", "Right stick", ControlElement.Type.RIGHT_ANALOG, 0, true,
                    1, .76f, -216, 0, 120, 120),
            new Default("l", "L", ControlElement.Type.BUTTON, 1024, false, 0, 0, 64, 30, 104, 44),
            new Default("r", "R", ControlElement.Type.BUTTON, 2048, false, 1, 0, -64, 30, 104, 44),
            new Default("select", "Select", ControlElement.Type.BUTTON, 1, false,
                    .5f, 1, -60, -30, 84, 36),
            new Default("start", "Start", ControlElement.Type.BUTTON, 8, false,
                    .5f, 1, 60, -30, 84, 36),
            new Default("triangle", "Triangle", ControlElement.Type.BUTTON, 4096, true,
                    1, .42f, -100, -52, 52, 52),
            new Default("circle", "Circle", ControlElement.Type.BUTTON, 8192, true,
                    1, .42f, -48, 0, 52, 52),
            new Default("cross", "Cross", ControlElement.Type.BUTTON, 16384, true,
                    1, .42f, -100, 52, 52, 52),
            new Default("square", "Square", ControlElement.Type.BUTTON, 32768, true,
                    1, .42f, -152, 0, 52, 52),
            new Default("menu", "Menu", ControlElement.Type.MENU, 0, true, .5f, 0, 0, 30, 44, 44),
    };
    /** Where an added button starts, in the same terms as DEFAULTS. */
    private static final Default EXTRA = new Default(null, null, null, 0, true, .5f, .5f, 0, 0,
            64, 64);

    /**
     * rect is in view pixels; the control's index in controls equals its element's index in the
     * registry, which is what pointer owners refer to.
     */
    static class LayoutControl {
        final RectF rect = new RectF();
        boolean hidden;
        String name;
        int shape;
        ControlElement element;
        /** Held by at least one pointer. */
        private boolean down;
    }

    /**
     * A Button is also used for the menu; a non-toggle button's bit counts while a pointer holds
     * it.
     */
    static class Button extends LayoutControl {
        /** The extra's slot in TouchLayoutStore; -1 for a built-in button. */
        int slot = -1;
        boolean touchButton;
        float targetX;
        float targetY;
        int bit;
        boolean toggle;
        /** Drawn and hit as a circle while its shape is the default. */
        boolean round;
        private boolean latched;

        /**
         * && binds tighter than ||: circular for SHAPE_CIRCLE, or for DEFAULT_SHAPE only when
         * round is set.
         */
        boolean circular() {
            return shape == TouchLayoutStore.SHAPE_CIRCLE
                    || shape == TouchLayoutStore.DEFAULT_SHAPE && round;
        }
    }

    /**
     * In CLASSIC mode reach equals the drawn radius; other modes take it from
     * AnalogActivation.reach, which position() calls.
     */
    static class Stick extends LayoutControl {
        /** Centre of the drawn base and radius of the area a touch takes the stick in. */
        float homeX;
        float homeY;
        float reach;
        private final StickInput input = new StickInput();
        private JSONObject options = new JSONObject();

        boolean floatingMode() {
            return input.response.mode() == StickInput.FLOATING;
        }
    }

    /**
     * Handed to TouchLayoutEditor, which attaches its own views there.
     */
    private final ViewGroup parent;
    private final TouchLayoutPreferences preferences;
    /**
     * Maps each pointer id to its owner index, GAME or a control, with its last device and
     * position.
     */
    private final TouchInputManager pointers = new TouchInputManager(32);
    private final List<LayoutControl> controls = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * One Runnable instance, so removeCallbacks can find and cancel the pending frame.
     */
    private final Runnable ticker = this::tick;
    private final float density;
    /**
     * Rebuilt by each load(), with room for every default plus TouchLayoutStore.MAX_EXTRAS extras.
     */
    private ControlLayout registry;
    private Stick left;
    private Stick right;
    private LayoutControl dpad;
    /**
     * Recomputed in each publish() and read by drawDpad to light the pressed arrows.
     */
    private int dpadPressed;
    /** The layout in play; draft is the copy the editor changes. */
    private TouchLayoutStore layout;
    private TouchLayoutStore draft;
    private TouchLayoutEditor editor;
    /** A layout is saved in the preferences, so the front end's layoutJson is not used. */
    private boolean stored;
    /**
     * The saved layout couldn't be read; play goes on with the front end's layout or an empty
     * store.
     */
    private boolean readFailed;
    private boolean visible;
    /**
     * Pixels per dp at the chosen size: density × size / 100; density 3 at size 80 gives 2.4.
     */
    private float unit;
    private int alpha = 255;
    private String layoutJson;

    /**
     * Before configure, layoutJson is null and visible false; the first load() runs with a
     * zero-sized view and onSizeChanged places everything again once the view has a size.
     */
    OnScreenControls(Context context, ViewGroup parent) {
        super(context);
        this.parent = parent;
        density = getResources().getDisplayMetrics().density;
        unit = density;
        preferences = new TouchLayoutPreferences(context);
        TouchLayoutStore.LoadResult saved = preferences.load();
        stored = saved.status() == TouchLayoutStore.Status.LOADED;
        readFailed = saved.status() == TouchLayoutStore.Status.INVALID;
        layout = stored ? saved.layout() : new TouchLayoutStore();
        load();
    }

    /**
     * Shows or hides the controls. Size scales them (percent, 100 as laid out) and opacity fades
     * them (percent). layoutJson is the front end's layout in TouchLayoutStore's form: it is used
     * while no layout is saved, and Reset goes back to it. Nothing here reads style or matrix.
     */
    void configure(boolean visible, int style, int size, float[] matrix, int opacity,
                   String layoutJson) {
        // Hiding closes the editor and lets go of every pointer and toggle first, so nothing stays
        // held in the aggregator while the controls are out of sight.
        if (!visible) {
            if (editor != null) closeEditor();
            releaseAll();
        }
        this.visible = visible;
        this.layoutJson = layoutJson;
        unit = density * size / 100f;
        // Percent to 0..255: opacity 100 gives 255, 40 gives round(102.0) = 102.
        alpha = Math.round(opacity * 2.55f);
        // Without a saved layout each configure rebuilds from the latest layoutJson; a saved one
        // stays in play.
        if (!stored) layout = defaults();
        // Places every control again with the new unit.
        load();
    }

    /** Back closes or asks the editor while it is open; otherwise it is not the controls'. */
    boolean back() {
        // Not handled here, so GameActivity passes Back on to SDLActivity.
        if (editor == null) return false;
        editor.back();
        return true;
    }

    /** Play is left: every pointer, held button and toggle is released. */
    void releaseAll() {
        // Cancels the editor's gesture, lifts game touches and screen-touch buttons, rests the
        // sticks, clears every latched toggle, then publishes so the aggregator holds no bits.
        if (editor != null) editor.cancelGesture();
        releasePointers();
        for (LayoutControl control : controls) {
            if (control instanceof Button button) button.latched = false;
        }
        publish();
    }

    /**
     * Null while the editor is closed.
     */
    TouchLayoutStore draft() {
        return draft;
    }

    /** Centres the control at x, y with the given size, kept inside the safe area. */
    void position(LayoutControl control, float x, float y, float width, float height, int shape) {
        // Shrinks first, then clamps the centre: in a safe area from 0 to 1000, a 130-wide control
        // asked at x 20 is centred at 65.
        RectF safe = safeBounds();
        width = Math.min(width, safe.width());
        height = Math.min(height, safe.height());
        x = Math.max(safe.left + width / 2, Math.min(safe.right - width / 2, x));
        y = Math.max(safe.top + height / 2, Math.min(safe.bottom - height / 2, y));
        control.rect.set(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
        control.shape = shape;
        // Sticks also move their home and reach; reach reads the stick's options with margin 24
        // and activationScale 1.5 when unset.
        if (control instanceof Stick stick) {
            stick.homeX = x;
            stick.homeY = y;
            float radius = Math.min(width, height) / 2;
            stick.reach = stick.input.response.mode() == StickInput.CLASSIC ? radius
                    : AnalogActivation.reach(radius,
                            (float) stick.options.optDouble("margin", 24), unit,
                            (float) stick.options.optDouble("activationScale", 1.5));
        }
        invalidate();
    }

    /** Writes the control's geometry into the draft: centre in the safe area, size in units. */
    void rememberPosition(LayoutControl control) {
        // The inverse of add(): centre as a fraction of the safe area, size divided by unit, so it
        // survives a change of size setting. A 260 px wide rect at unit 2 is stored as 130. Needs
        // the draft, so only while the editor is open.
        RectF safe = safeBounds();
        draft.setGeometry(control.element.id, new TouchLayoutStore.Geometry(
                (control.rect.centerX() - safe.left) / safe.width(),
                (control.rect.centerY() - safe.top) / safe.height(),
                control.rect.width() / unit, control.rect.height() / unit, control.shape));
    }

    /** The view less the display cutout. */
    RectF safeBounds() {
        // Only the cutout's safe insets are taken off; without insets, before attachment, the
        // whole view counts.
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        WindowInsets insets = getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
            bounds.left += cutout.getSafeInsetLeft();
            bounds.top += cutout.getSafeInsetTop();
            bounds.right -= cutout.getSafeInsetRight();
            bounds.bottom -= cutout.getSafeInsetBottom();
        }
        return bounds;
    }

    /** Stores the draft; on success play goes on with it. */
    boolean saveDraft() {
        // On failure nothing changes and play keeps its layout.
        if (!preferences.save(draft)) return false;
        layout = draft.copy();
        // A saved layout stops configure from replacing the layout with layoutJson.
        stored = true;
        readFailed = false;
        return true;
    }

    void resetDraft() {
        // The front end's layout, or an empty store when layoutJson is missing or can't be loaded,
        // so every control falls back to DEFAULTS.
        draft = defaults();
        load();
    }

    /** Every control in ControlLayout order, hidden ones included. */
    List<LayoutControl> editableControls() {
        // The live list: each load() clears and refills it.
        return controls;
    }

    void restoreControl(LayoutControl control) {
        control.hidden = false;
        // Also written into the draft, so the next load() keeps the control shown.
        draft.setHidden(control.element.id, false);
        invalidate();
    }

    /** Builds the controls again from the draft, keeping each id's object. */
    void refreshEditingLayout() {
        // While the editor is open, load() reads the draft.
        load();
    }

    boolean isMenu(LayoutControl control) {
        return control.element.type == ControlElement.Type.MENU;
    }

    /** A toggle: its bits stay pressed until the next tap or until play is left. */
    boolean isLatch(LayoutControl control) {
        return control instanceof Button button && button.toggle;
    }

    boolean isLeftStick(LayoutControl control) {
        return control == left;
    }

    boolean layoutReadFailed() {
        return readFailed;
    }

    private TouchLayoutStore defaults() {
        // An empty store has no geometry, so add() uses each Default's placement.
        TouchLayoutStore given = TouchLayoutStore.load(layoutJson).layout();
        return given != null ? given : new TouchLayoutStore();
    }

    /**
     * Registers and places every control from the layout in use, the editor's draft while it is
     * open. Pointers are released first, since their owners are the old indices.
     */
    private void load() {
        // The editor's draft while it is open, otherwise the layout in play.
        TouchLayoutStore store = editor != null ? draft : layout;
        // Must run before controls is cleared: releasing reads owners as indices into the old list
        // and lifts touch buttons through it.
        releasePointers();
        Map<String, LayoutControl> old = new HashMap<>();
        // Objects kept by id, so a control the editor is holding stays the same object after a
        // rebuild.
        for (LayoutControl control : controls) old.put(control.element.id, control);
        controls.clear();
        registry = new ControlLayout(DEFAULTS.length + TouchLayoutStore.MAX_EXTRAS);
        for (Default item : DEFAULTS) {
            LayoutControl control = old.get(item.id());
            if (control == null) {
                // The DPAD type gets a plain LayoutControl, BUTTON and MENU a Button, the two
                // analog types a Stick.
                control = item.type() == ControlElement.Type.DPAD ? new LayoutControl()
                        : item.type() == ControlElement.Type.BUTTON
                        || item.type() == ControlElement.Type.MENU ? new Button() : new Stick();
            }
            control.name = item.name();
            // The menu is never hidden, whatever the store says.
            control.hidden = item.type() != ControlElement.Type.MENU && store.hidden(item.id());
            if (control instanceof Button button) {
                button.bit = item.bit();
                button.round = item.round();
            } else if (control instanceof Stick stick) {
                boolean isLeft = item.type() == ControlElement.Type.LEFT_ANALOG;
                // The response is built before add() places the stick, since position() reads its
                // mode to choose the reach; it also scales the radius by the current unit.
                stick.options = store.analog(isLeft);
                stick.input.response = response(stick.options);
                if (isLeft) left = stick;
                else right = stick;
            } else {
                dpad = control;
            }
            add(control, item.id(), item.type(), item.bit(), item, store);
        }
        // Extras come after all defaults, so their indices follow DEFAULTS.length.
        for (TouchLayoutStore.Extra extra : store.extras()) {
            LayoutControl found = old.get(extra.id());
            Button button = found != null ? (Button) found : new Button();
            button.slot = extra.slot();
            button.bit = extra.mask();
            button.toggle = extra.toggle();
            button.touchButton = extra.touch();
            button.targetX = extra.targetX();
            button.targetY = extra.targetY();
            button.round = EXTRA.round();
            button.name = extra.touch() ? "Screen touch"
                    : ButtonAppearance.label(extra.mask()) + (extra.toggle() ? " toggle" : "");
            button.hidden = store.hidden(extra.id());
            add(button, extra.id(), ControlElement.Type.BUTTON, extra.mask(), EXTRA, store);
        }
        // The editor hears of the rebuild after every control is placed, with the unit in use.
        if (editor != null) editor.layoutChanged(unit);
        publish();
    }

    /** Registers the control under its id and places it as the store says, or by default. */
    private void add(LayoutControl control, String id, ControlElement.Type type, int mask,
                     Default item, TouchLayoutStore store) {
        // Sticks get STICK_PRIORITY and all other controls BUTTON_PRIORITY, which hit() compares.
        control.element = new ControlElement(id, type,
                control instanceof Stick ? STICK_PRIORITY : BUTTON_PRIORITY, mask);
        // Registering and adding together keep registry and controls index for index.
        registry.register(control.element);
        controls.add(control);
        RectF safe = safeBounds();
        TouchLayoutStore.Geometry geometry = store.geometry(id);
        // A stored geometry wins. Otherwise, for "l" at unit 2, the centre is (safe.left + 128,
        // safe.top + 60) and the size 208 × 88.
        if (geometry != null) {
            position(control, safe.left + geometry.x() * safe.width(),
                    safe.top + geometry.y() * safe.height(), geometry.width() * unit,
                    geometry.height() * unit, geometry.shape());
        } else {
            position(control, safe.left + item.fx() * safe.width() + item.dx() * unit,
                    safe.top + item.fy() * safe.height() + item.dy() * unit, item.w() * unit,
                    item.h() * unit, TouchLayoutStore.DEFAULT_SHAPE);
        }
    }

    /** The stick's response from AnalogOptions' settings, with the dialog's defaults. */
    private StickInput.Response response(JSONObject options) {
        // Radius is 60 dp when unset, turned into pixels by unit; the other defaults are used as
        // they stand.
        return new StickInput.Response(options.optInt("mode", StickInput.CLASSIC),
                (float) options.optDouble("radius", 60) * unit,
                (float) options.optDouble("sx", 1), (float) options.optDouble("sy", 1),
                (float) options.optDouble("dead", .08), (float) options.optDouble("maximum", 1),
                (float) options.optDouble("smoothing", 0), options.optInt("curve", 0),
                options.optInt("restrict", 0), options.optBoolean("follow", false),
                options.optBoolean("invertX", false), options.optBoolean("invertY", false));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Every fraction-of-safe-area placement depends on the view size, so a new size means a
        // full rebuild.
        load();
    }

    private void openEditor() {
        // Released first, so no button or toggle is left held while editing.
        releaseAll();
        draft = layout.copy();
        // The editor exists before load(), so load() builds from the draft and calls
        // layoutChanged.
        editor = new TouchLayoutEditor(getContext(), this, parent, this::closeEditor);
        load();
    }

    private void closeEditor() {
        // editor is cleared before load(), so play rebuilds from layout and an unsaved draft is
        // dropped.
        editor.detach();
        editor = null;
        draft = null;
        load();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While editing, every touch is the editor's and nothing reaches the game.
        if (editor != null) return editor.onTouch(event);
        int action = event.getActionMasked();
        boolean animating = false;
        // Down and up concern only the action's pointer; one MOVE event carries every pointer, so
        // all are read.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            animating = down(event, event.getActionIndex());
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) animating |= move(event, i);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            up(event, event.getActionIndex());
        } else if (action == MotionEvent.ACTION_CANCEL) {
            releasePointers();
        }
        // A stick is smoothing: any pending frame is removed before one is posted, so at most one
        // waits.
        if (animating) {
            removeCallbacks(ticker);
            postOnAnimation(ticker);
        }
        publish();
        // Always consumed, also for touches passed on to the game.
        return true;
    }

    private boolean down(MotionEvent event, int index) {
        int id = event.getPointerId(index);
        float x = event.getX(index);
        float y = event.getY(index);
        // While the controls are hidden, every touch goes to the game.
        int owner = visible ? hit(x, y) : GAME;
        pointers.put(id, owner);
        pointers.remember(id, event.getDeviceId(), x, y);
        if (owner == GAME) {
            touchGame(event.getDeviceId(), id, MotionEvent.ACTION_DOWN, x, y,
                    event.getPressure(index));
            return false;
        }
        LayoutControl control = controls.get(owner);
        if (control instanceof Stick stick) {
            // The stick takes the pointer; press returns whether smoothing needs more frames.
            return stick.input.press(id, x, y, stick.homeX, stick.homeY,
                    stick.rect.width() / 2, event.getEventTime());
        }
        if (control instanceof Button button) {
            // A toggle flips on touch down; its up does nothing.
            if (button.toggle) button.latched = !button.latched;
            else if (button.touchButton && holders(owner) == 1) {
                touchTarget(button, MotionEvent.ACTION_DOWN, event.getDeviceId());
            }
        }
        return false;
    }

    private boolean move(MotionEvent event, int index) {
        int id = event.getPointerId(index);
        // NONE for pointers that were never put or were cleared.
        int owner = pointers.get(id, NONE);
        if (owner == NONE) return false;
        float x = event.getX(index);
        float y = event.getY(index);
        pointers.remember(id, event.getDeviceId(), x, y);
        if (owner == GAME) {
            touchGame(event.getDeviceId(), id, MotionEvent.ACTION_MOVE, x, y,
                    event.getPressure(index));
        } else if (controls.get(owner) instanceof Stick stick) {
            return stick.input.move(x, y, stick.rect.width() / 2, event.getEventTime());
        }
        return false;
    }

    private void up(MotionEvent event, int index) {
        int id = event.getPointerId(index);
        int owner = pointers.get(id, NONE);
        if (owner == NONE) return;
        // Deleted before holders, so 0 means the last finger left the button.
        pointers.delete(id);
        if (owner == GAME) {
            touchGame(event.getDeviceId(), id, MotionEvent.ACTION_UP, event.getX(index),
                    event.getY(index), event.getPressure(index));
            return;
        }
        LayoutControl control = controls.get(owner);
        // The menu opens on lift, not on touch.
        if (control instanceof Stick stick) stick.input.release();
        else if (isMenu(control)) openEditor();
        else if (control instanceof Button button && button.touchButton
                && holders(owner) == 0) {
            touchTarget(button, MotionEvent.ACTION_UP, event.getDeviceId());
        }
    }

    /** Lets go of every pointer: the game's are lifted there, the sticks go back to rest. */
    private void releasePointers() {
        // Game pointers are lifted with pressure 0; each screen-touch button is lifted once, by
        // its first entry.
        for (int i = 0; i < pointers.size(); i++) {
            int owner = pointers.valueAt(i);
            if (owner == GAME) {
                touchGame(pointers.deviceAt(i), pointers.keyAt(i), MotionEvent.ACTION_UP,
                        pointers.xAt(i), pointers.yAt(i), 0f);
            } else if (controls.get(owner) instanceof Button button && button.touchButton
                    && firstHolder(i)) {
                touchTarget(button, MotionEvent.ACTION_UP, pointers.deviceAt(i));
            }
        }
        pointers.clear();
        // The sticks are reset below, so no smoothing frame should run.
        removeCallbacks(ticker);
        if (left != null) left.input.release();
        if (right != null) right.input.release();
    }

    private int holders(int owner) {
        int count = 0;
        for (int i = 0; i < pointers.size(); i++) if (pointers.valueAt(i) == owner) count++;
        return count;
    }

    /**
     * True only for the lowest index with this owner: with owners [3, 5, 3], index 0 is true and
     * index 2 false.
     */
    private boolean firstHolder(int index) {
        for (int i = 0; i < index; i++) {
            if (pointers.valueAt(i) == pointers.valueAt(index)) return false;
        }
        return true;
    }

    /**
     * The control a touch at x, y takes: the highest priority one that contains it, the one whose
     * centre is nearest among equals; GAME when none does.
     */
    private int hit(float x, float y) {
        int best = GAME;
        int bestPriority = Integer.MIN_VALUE;
        float bestDistance = Float.MAX_VALUE;
        // registry.size() equals controls.size(), since add() fills both.
        for (int i = 0; i < registry.size(); i++) {
            LayoutControl control = controls.get(i);
            if (control.hidden || !contains(control, x, y)) continue;
            float dx = x - control.rect.centerX();
            float dy = y - control.rect.centerY();
            // Squared distance is enough, since it is only compared.
            float distance = dx * dx + dy * dy;
            int priority = registry.get(i).priority;
            // Higher priority wins outright; among equals the nearer centre wins.
            if (priority > bestPriority || priority == bestPriority && distance < bestDistance) {
                best = i;
                bestPriority = priority;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static boolean contains(LayoutControl control, float x, float y) {
        RectF rect = control.rect;
        // A stick takes one pointer, within its reach around the drawn centre.
        if (control instanceof Stick stick) {
            // A stick already held by a pointer takes no second one; its area is reach around
            // home, not its rect.
            return stick.input.pointer < 0
                    && Math.hypot(x - stick.homeX, y - stick.homeY) <= stick.reach;
        }
        // The shape check also makes a circular d-pad hit as a circle.
        if (control.shape == TouchLayoutStore.SHAPE_CIRCLE
                || control instanceof Button button && button.circular()) {
            return Math.hypot(x - rect.centerX(), y - rect.centerY()) <= rect.width() / 2;
        }
        return rect.contains(x, y);
    }

    private void touchGame(int device, int finger, int action, float x, float y, float pressure) {
        // Positions go to SDL as fractions of the view's size.
        SDLActivity.onNativeTouch(device, finger, action, TouchTargetMap.normalize(x, getWidth()),
                TouchTargetMap.normalize(y, getHeight()), pressure);
    }

    private void touchTarget(Button button, int action, int device) {
        // Each extra slot has its own finger id, so several screen-touch buttons can be down
        // together.
        SDLActivity.onNativeTouch(device, TOUCH_FINGER + button.slot, action,
                TouchTargetMap.screenX(button.targetX, getWidth(), getHeight()),
                TouchTargetMap.screenY(button.targetY, getWidth(), getHeight()), 1f);
    }

    /** Smoothing goes on between touch events, one step a frame. */
    private void tick() {
        // left and right are set by load(), which the constructor runs.
        long now = SystemClock.uptimeMillis();
        boolean animating = left.input.tick(now);
        // |= always ticks the right stick too, even when the left already animates.
        animating |= right.input.tick(now);
        publish();
        // Frames go on while either stick still moves.
        if (animating) postOnAnimation(ticker);
    }

    /** Hands the controls' state to InputStateAggregator and redraws. */
    private void publish() {
        int pressed = 0;
        dpadPressed = 0;
        for (LayoutControl control : controls) {
            // down is rebuilt from the pointers on every publish.
            control.down = false;
            // A latched toggle counts whether or not a finger is on it.
            if (control instanceof Button button && button.latched) pressed |= button.bit;
        }
        for (int i = 0; i < pointers.size(); i++) {
            int owner = pointers.valueAt(i);
            // GAME owners are negative and own no control.
            if (owner < 0) continue;
            LayoutControl control = controls.get(owner);
            control.down = true;
            if (control == dpad) {
                RectF rect = dpad.rect;
                // Offsets are scaled to the d-pad's half size: a pointer on the right edge at
                // centre height gives (1, 0).
                dpadPressed |= DPadControl.directions(
                        (pointers.xAt(i) - rect.centerX()) / (rect.width() / 2),
                        (pointers.yAt(i) - rect.centerY()) / (rect.height() / 2),
                        DPAD_DEAD_ZONE);
            } else if (control instanceof Button button && !button.toggle) {
                pressed |= button.bit;
            }
        }
        // InputStateAggregator clears opposite directions pressed together.
        InputStateAggregator.update(pressed | dpadPressed, left.input.x, left.input.y,
                right.input.x, right.input.y);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while hidden, though publish still runs.
        if (!visible) return;
        // One layer faded as a whole, so overlapping controls don't add their alphas; the editor
        // draws after it at full opacity.
        int layer = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha);
        for (LayoutControl control : controls) {
            if (control.hidden) continue;
            if (control instanceof Stick stick) drawStick(canvas, stick);
            else if (control == dpad) drawDpad(canvas);
            else drawButton(canvas, (Button) control, control.down);
        }
        canvas.restoreToCount(layer);
        if (editor != null) editor.draw(canvas, frame(), left, right, unit);
    }

    /** Circles the editor outlines where a stick draws no base. */
    private float[] frame() {
        // One triple of x, y and radius for each shown stick whose base isn't drawn.
        List<Stick> bare = new ArrayList<>();
        for (Stick stick : new Stick[] {left, right}) {
            if (!stick.hidden && !baseShown(stick)) bare.add(stick);
        }
        float[] frame = new float[bare.size() * 3];
        for (int i = 0; i < bare.size(); i++) {
            frame[i * 3] = bare.get(i).homeX;
            frame[i * 3 + 1] = bare.get(i).homeY;
            frame[i * 3 + 2] = bare.get(i).rect.width() / 2;
        }
        return frame;
    }

    /** A floating stick shows nothing while idle unless its options say so. */
    private static boolean shown(Stick stick) {
        // Non-floating sticks are always shown; floating ones while held or when the idle option
        // is set.
        return !stick.floatingMode() || stick.input.pointer >= 0
                || stick.options.optBoolean("idle", false);
    }

    private static boolean baseShown(Stick stick) {
        // The base option defaults to true.
        return shown(stick) && stick.options.optBoolean("base", true);
    }

    private void drawStick(Canvas canvas, Stick stick) {
        if (!shown(stick)) return;
        StickInput input = stick.input;
        boolean classic = input.response.mode() == StickInput.CLASSIC;
        boolean held = input.pointer >= 0;
        // A held non-classic stick is drawn where its input centre is; a classic one stays at
        // home.
        float x = held && !classic ? input.centerX : stick.homeX;
        float y = held && !classic ? input.centerY : stick.homeY;
        float radius = stick.rect.width() / 2;
        if (baseShown(stick)) {
            fill(held ? PRESSED : IDLE);
            canvas.drawCircle(x, y, radius, paint);
            outline();
            canvas.drawCircle(x, y, radius, paint);
        }
        if (stick.options.optBoolean("knob", true)) {
            // The knob moves axis × travel: an x of 0.5 with a travel of 60 puts it 30 px right.
            float travel = classic ? radius : input.response.travelRadius();
            fill(held ? 0xE0C8D4E4 : 0xA0C8D4E4);
            canvas.drawCircle(x + input.x * travel, y + input.y * travel, radius * .45f, paint);
        }
    }

    private void drawDpad(Canvas canvas) {
        RectF rect = dpad.rect;
        float x = rect.centerX();
        float y = rect.centerY();
        // A sixth each side, so each arm is a third of the size wide.
        float armX = rect.width() / 6;
        float armY = rect.height() / 6;
        path.reset();
        if (dpad.shape == TouchLayoutStore.SHAPE_CIRCLE) {
            path.addOval(rect, Path.Direction.CW);
        } else {
            // A plus: arms a third of the size wide.
            path.moveTo(x - armX, rect.top);
            path.lineTo(x + armX, rect.top);
            path.lineTo(x + armX, y - armY);
            path.lineTo(rect.right, y - armY);
            path.lineTo(rect.right, y + armY);
            path.lineTo(x + armX, y + armY);
            path.lineTo(x + armX, rect.bottom);
            path.lineTo(x - armX, rect.bottom);
            path.lineTo(x - armX, y + armY);
            path.lineTo(rect.left, y + armY);
            path.lineTo(rect.left, y - armY);
            path.lineTo(x - armX, y - armY);
            path.close();
        }
        fill(IDLE);
        canvas.drawPath(path, paint);
        outline();
        canvas.drawPath(path, paint);
        int[] directions = {16, 32, 64, 128};
        // Arrows sit two half-arms from the centre, a third of the size out; a pressed one gets a
        // circle of size / 7.
        float[][] offsets = {{0, -2}, {2, 0}, {0, 2}, {-2, 0}};
        float size = Math.min(rect.width(), rect.height());
        for (int i = 0; i < 4; i++) {
            float cx = x + offsets[i][0] * armX;
            float cy = y + offsets[i][1] * armY;
            if ((dpadPressed & directions[i]) != 0) {
                fill(PRESSED);
                canvas.drawCircle(cx, cy, size / 7, paint);
            }
            drawSymbol(canvas, ButtonAppearance.symbol(directions[i]), cx, cy, size / 14,
                    TEXT);
        }
    }

    private void drawButton(Canvas canvas, Button button, boolean down) {
        RectF rect = button.rect;
        float size = Math.min(rect.width(), rect.height());
        // Square shape rounds its corners by a fifth of the smaller side, other shapes by half,
        // giving pill ends.
        float corner = size * (button.shape == TouchLayoutStore.SHAPE_SQUARE ? .2f : .5f);
        // Fill then outline, drawn with the same geometry.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) fill(down || button.latched ? PRESSED : IDLE);
            else outline();
            if (button.circular()) canvas.drawOval(rect, paint);
            else canvas.drawRoundRect(rect, corner, corner, paint);
        }
        float x = rect.centerX();
        float y = rect.centerY();
        // 0 means no symbol, so the button gets a text label.
        int symbol = ButtonAppearance.symbol(button.bit);
        if (isMenu(button)) {
            // Drawn with the outline paint left by the second pass: three lines, the menu mark.
            paint.setStrokeWidth(size * .07f);
            for (int i = -1; i <= 1; i++) {
                canvas.drawLine(x - size * .22f, y + i * size * .15f, x + size * .22f,
                        y + i * size * .15f, paint);
            }
        } else if (button.touchButton) {
            drawLabel(canvas, "TOUCH", rect);
        } else if (symbol != 0) {
            drawSymbol(canvas, symbol, x, y, size * .24f, ButtonAppearance.faceColor(button.bit));
        } else {
            drawLabel(canvas, ButtonAppearance.label(button.bit), rect);
        }
        // A dot at the top marks a toggle, yellow while latched.
        if (button.toggle) {
            fill(button.latched ? 0xFFFFDC79 : OUTLINE);
            canvas.drawCircle(x, rect.top + size * .12f, size * .05f, paint);
        }
    }

    /** ButtonAppearance's symbols: 1-4 the face shapes, 6-9 arrows up, right, down, left. */
    private void drawSymbol(Canvas canvas, int symbol, float x, float y, float radius, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * .22f);
        path.reset();
        switch (symbol) {
            case 1:
                path.moveTo(x, y - radius);
                path.lineTo(x + radius * .87f, y + radius * .5f);
                path.lineTo(x - radius * .87f, y + radius * .5f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case 2:
                canvas.drawCircle(x, y, radius, paint);
                break;
            case 3:
                // The cross's arms reach three quarters of the radius.
                float arm = radius * .75f;
                canvas.drawLine(x - arm, y - arm, x + arm, y + arm, paint);
                canvas.drawLine(x - arm, y + arm, x + arm, y - arm, paint);
                break;
            case 4:
                float side = radius * .75f;
                canvas.drawRect(x - side, y - side, x + side, y + side, paint);
                break;
            default:
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(x, y - radius);
                path.lineTo(x + radius, y + radius * .6f);
                path.lineTo(x - radius, y + radius * .6f);
                path.close();
                canvas.save();
                // Arrow 6 points up; each step turns 90 degrees, so 7 right, 8 down, 9 left.
                canvas.rotate((symbol - 6) * 90, x, y);
                canvas.drawPath(path, paint);
                canvas.restore();
        }
    }

    /** Text centred in the rect, made smaller until it fits four fifths of its width. */
    private void drawLabel(Canvas canvas, String text, RectF rect) {
        fill(TEXT);
        paint.setTextAlign(Paint.Align.CENTER);
        // Starts at 0.42 of the smaller side.
        paint.setTextSize(Math.min(rect.width(), rect.height()) * .42f);
        float width = paint.measureText(text);
        if (width > rect.width() * .8f) {
            // Text measuring 100 px in a 100 px wide rect is scaled by 80 / 100, to 0.8 of its
            // size.
            paint.setTextSize(paint.getTextSize() * rect.width() * .8f / width);
        }
        // ascent is negative, so taking half of ascent + descent centres the text vertically.
        canvas.drawText(text, rect.centerX(),
                rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    private void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    private void outline() {
        paint.setStyle(Paint.Style.STROKE);
        // The outline grows with the size setting.
        paint.setStrokeWidth(1.5f * unit);
        paint.setColor(OUTLINE);
    }
}
