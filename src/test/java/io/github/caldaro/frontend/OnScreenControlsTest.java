/*
 * Drives the game screen's touch controls end to end. Each test starts GameActivity through Host,
 * waits until the running game logs that it runs, then feeds hand-built MotionEvents straight into
 * the OnScreenControls view. It then checks the pressed button bits and axes in
 * InputStateAggregator, the game's touch log, or the layout saved through TouchLayoutPreferences.
 * Layouts are seeded as JSON before start() so the game reads them at launch. The editor is worked
 * through its menu, dialogs and tool handles, with host.settle() after each step that posts work
 * to the main looper.
 */
package io.github.caldaro.frontend;

import static io.github.caldaro.frontend.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game's on-screen controls and their layout editor, as GameActivity runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-hdpi")
public class OnScreenControlsTest {
    /**
     * Short names for the three single-pointer actions; events with more fingers go through
     * pointer() to carry the index of the finger that changed.
     */
    private static final int DOWN = MotionEvent.ACTION_DOWN;
    private static final int MOVE = MotionEvent.ACTION_MOVE;
    private static final int UP = MotionEvent.ACTION_UP;
    /**
     * Supplies the application, the activity stack and the looper helpers, settle() and
     * runUntil(), used throughout.
     */
    private final Host host = new Host();
    /**
     * Set by start() and cleared by stop(); null means no game is running, which end() checks.
     */
    private GameActivity game;
    /**
     * The controls view that start() finds inside the game's layout; every touch() is sent to it
     * directly.
     */
    private OnScreenControls controls;

    /**
     * Runs after every test, including one stopped by a failed assertion, so a game still running
     * is finished either way.
     */
    @After
    public void end() {
        // Finishing ends the stand-in's play loop.
        if (game != null) stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gameShowsTheControlsAndReceivesPressesDragsAndOtherTouches() throws IOException {
        start();
        // Under native graphics the whole decor view is drawn into a bitmap and written to target/
        // as a PNG; nothing below reads it back.
        View root = game.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/on-screen-controls.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A press on the cross's centre sets 16384 in the aggregated mask and lifting clears it,
        // so the mask holds only what fingers hold now.
        RectF cross = control("cross").rect;
        touch(DOWN, at(0, cross.centerX(), cross.centerY()));
        assertEquals(16384, InputStateAggregator.buttons());
        touch(UP, at(0, cross.centerX(), cross.centerY()));
        assertEquals(0, InputStateAggregator.buttons());

        // A Classic stick measures from where the finger came down.
        OnScreenControls.Stick stick = (OnScreenControls.Stick) control("left_stick");
        // Worked example: with radius r, the finger lands r/2 right of the drawn centre, giving no
        // deflection, then moves to 1.5r, exactly r from where it landed, giving full deflection
        // on axis 0 and none on axis 1.
        float radius = stick.rect.width() / 2;
        touch(DOWN, at(0, stick.homeX + radius / 2, stick.homeY));
        assertEquals(0f, InputStateAggregator.axis(0), 0f);
        touch(MOVE, at(0, stick.homeX + radius * 1.5f, stick.homeY));
        assertEquals(1f, InputStateAggregator.axis(0), 1e-4f);
        assertEquals(0f, InputStateAggregator.axis(1), 1e-4f);
        touch(UP, at(0, stick.homeX + radius * 1.5f, stick.homeY));
        assertEquals(0f, InputStateAggregator.axis(0), 0f);

        // The middle of the view, which lies on no control, so the touch goes to the game and is
        // logged as 0.500 0.500.
        float x = (controls.getWidth() - 1) / 2f;
        float y = (controls.getHeight() - 1) / 2f;
        touch(DOWN, at(0, x, y));
        touch(UP, at(0, x, y));
        assertTrue(log().contains("touch down finger 0 at 0.500 0.500"));
        assertTrue(log().contains("touch up finger 0 at 0.500 0.500"));
    }

    @Test
    public void comboAddedInTheEditorAndDraggedIsThereWhenTheGameStartsAgain() {
        start();
        // The menu control opens the layout editor; its Buttons entry opens a list dialog whose
        // entries item() picks by label.
        tap("menu");
        click("Buttons");
        item("Add button or combo…");
        // The chooser lists buttons as check boxes; with L and R checked, one new control presses
        // both.
        AlertDialog chooser = latest();
        ((CheckBox) find(chooser.getWindow().getDecorView(), "L")).setChecked(true);
        ((CheckBox) find(chooser.getWindow().getDecorView(), "R")).setChecked(true);
        confirm(chooser);
        // Copied, because the control's rect is changed in place as it is dragged.
        RectF added = new RectF(control("custom_0").rect);
        // Moves the new control 120 px right and 60 px down; Save then writes the layout and
        // closes the editor, so no Save button is left.
        drag(added.centerX(), added.centerY(), 120, 60);
        click("Save");
        assertNull(find(game.getWindow().getDecorView(), "Save"));
        // Restarting reloads the layout from preferences, so the combo must come back at the
        // dragged spot, within a pixel, and press both bits, 1024 | 2048, at once.
        stop();

        start();
        RectF again = control("custom_0").rect;
        assertEquals(added.centerX() + 120, again.centerX(), 1);
        assertEquals(added.centerY() + 60, again.centerY(), 1);
        touch(DOWN, at(0, again.centerX(), again.centerY()));
        assertEquals(1024 | 2048, InputStateAggregator.buttons());
    }

    @Test
    public void editorActionsChangeTheLayoutAndPersistOnSave() throws Exception {
        start();
        tap("menu");
        // In the editor a tap selects a control and shows its name with the drag hint instead of
        // pressing it.
        tap("cross");
        assertNotNull(find(game.getWindow().getDecorView(), "Cross   ·   Drag to move"));
        float width = control("cross").rect.width();
        // Grow, grow, shrink leaves one step of growth, expected as 1.1 times the start width
        // within half a pixel; on the cross the options tool then leaves it square, while on the
        // stick below it opens a dialog.
        tool("cross", 1);
        tool("cross", 1);
        tool("cross", 2);
        assertEquals(width * 1.1f, control("cross").rect.width(), .5f);
        tool("cross", 0);
        assertEquals(TouchLayoutStore.SHAPE_SQUARE, control("cross").shape);

        tap("left_stick");
        tool("left_stick", 0);
        // The stick's options dialog holds one spinner; entry 2 is the mode the saved layout later
        // reports as 2 and floatingMode() reports as floating.
        AlertDialog options = latest();
        ((Spinner) find(options.getWindow().getDecorView(), Spinner.class)).setSelection(2);
        confirm(options);
        assertTrue(((OnScreenControls.Stick) control("left_stick")).floatingMode());

        click("Buttons");
        // A screen touch button takes its target from the next tap on the view: here a quarter of
        // the width and half the height, so target x is .25.
        item("Add screen touch button");
        touch(DOWN, at(0, controls.getWidth() / 4f, controls.getHeight() / 2f));
        touch(UP, at(0, controls.getWidth() / 4f, controls.getHeight() / 2f));
        OnScreenControls.Button touch = (OnScreenControls.Button) control("custom_0");
        assertEquals(.25f, touch.targetX, .01f);
        click("Buttons");
        // The duplicate keeps the touch flag and target but is placed elsewhere; removing it after
        // confirming leaves custom_0 as the only extra.
        item("Duplicate selected");
        OnScreenControls.Button copy = (OnScreenControls.Button) control("custom_1");
        assertTrue(copy.touchButton);
        assertEquals(touch.targetX, copy.targetX, 0f);
        assertNotEquals(touch.rect.centerX(), copy.rect.centerX());
        click("Buttons");
        item("Remove selected");
        confirm(latest());
        assertNull(control("custom_1"));

        // Each hide needs a confirmation; the restore list's first entry then brings back triangle
        // alone, so square is still hidden when saved.
        for (String id : new String[] {"triangle", "square"}) {
            tap(id);
            click("Buttons");
            item("Hide selected");
            confirm(latest());
            assertTrue(control(id).hidden);
        }
        click("Buttons");
        item("Restore hidden controls…");
        shadowOf(latest()).clickOnItem(0);
        assertFalse(control("triangle").hidden);
        click("Save");

        // Reads back what Save wrote: widths are stored divided by the screen density, so at hdpi,
        // 1.5, a width of 150 px is stored as 100.
        TouchLayoutStore saved = new TouchLayoutPreferences(game).load().layout();
        TouchLayoutStore.Geometry cross = saved.geometry("cross");
        assertEquals(TouchLayoutStore.SHAPE_SQUARE, cross.shape());
        assertEquals(width * 1.1f / game.getResources().getDisplayMetrics().density,
                cross.width(), .5f);
        assertEquals(2, saved.analog(true).getInt("mode"));
        assertEquals(1, saved.extras().size());
        assertEquals(.25f, saved.extras().get(0).targetX(), .01f);
        assertTrue(saved.hidden("square"));
        assertFalse(saved.hidden("triangle"));
    }

    @Test
    public void cancelDiscardsBackOffersToSaveAndResetGoesBackToDefaults() {
        start();
        // Copied, since dragging changes the rect in place.
        RectF home = new RectF(control("circle").rect);
        tap("menu");
        // Cancel, once confirmed, drops the drag, so the circle is back exactly where it was.
        drag(home.centerX(), home.centerY(), -80, 0);
        click("Cancel");
        confirm(latest());
        assertEquals(home, control("circle").rect);

        tap("menu");
        drag(home.centerX(), home.centerY(), -80, 0);
        // Back in the editor asks about saving; confirming keeps the circle 80 px left and stores
        // a geometry for it.
        game.onBackPressed();
        confirm(latest());
        assertEquals(home.centerX() - 80, control("circle").rect.centerX(), 1);
        assertNotNull(new TouchLayoutPreferences(game).load().layout().geometry("circle"));

        tap("menu");
        // Reset then Save puts the circle back at its default spot and removes its saved geometry;
        // none of this finishes the game.
        click("Reset");
        confirm(latest());
        click("Save");
        assertEquals(home, control("circle").rect);
        assertNull(new TouchLayoutPreferences(game).load().layout().geometry("circle"));
        assertFalse(game.isFinishing());
    }

    @Test
    public void oppositeDirectionsCancelAndCombosWithBothAreRefused() {
        // Opposite pairs cancel, as these masks show: 16 with 64 and 32 with 128 drop out while
        // other bits stay, and 16 | 32 has no pair so it is kept. A combo mask holding a
        // cancelling pair is invalid.
        assertEquals(8192, InputStateAggregator.resolveOpposites(16 | 64 | 8192));
        assertEquals(16, InputStateAggregator.resolveOpposites(16 | 32 | 128));
        assertEquals(16 | 32, InputStateAggregator.resolveOpposites(16 | 32));
        assertFalse(TouchLayoutStore.validMask(32 | 128));
        assertTrue(TouchLayoutStore.validMask(16 | 32));

        // The d-pad's up and an added down button, held together, reach the game as neither.
        save("{\"extra_buttons\":[{\"slot\":0,\"bit\":64}]}");
        // One extra button with bit 64 was seeded before this start so the game loads it.
        start();
        RectF pad = control("dpad").rect;
        RectF down = control("custom_0").rect;
        // Two pixels below the pad's top edge gives 16; the extra button's 64 under a second
        // finger cancels the pair to 0, and lifting that finger brings 16 back.
        touch(DOWN, at(0, pad.centerX(), pad.top + 2));
        assertEquals(16, InputStateAggregator.buttons());
        // Pointer index 1 changed; each event still lists both fingers, since a MotionEvent
        // carries every pointer that is down.
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), at(0, pad.centerX(), pad.top + 2),
                at(1, down.centerX(), down.centerY()));
        assertEquals(0, InputStateAggregator.buttons());
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), at(0, pad.centerX(), pad.top + 2),
                at(1, down.centerX(), down.centerY()));
        assertEquals(16, InputStateAggregator.buttons());
    }

    @Test
    public void fixedAndFloatingSticksTakeTheirReachAndButtonsWinOverIt() {
        // Left stick in mode 1; right stick in mode 2 with smoothing .5.
        save("{\"analog_settings\":{\"left\":{\"mode\":1},"
                + "\"right\":{\"mode\":2,\"smoothing\":.5}}}");
        start();
        // Pixels per dp, 1.5 under the hdpi qualifier, so 30 dp is 45 px.
        float dp = game.getResources().getDisplayMetrics().density;
        // Fixed: deflection from the drawn centre at once, past the base within the reach.
        OnScreenControls.Stick fixed = (OnScreenControls.Stick) control("left_stick");
        // 30 dp right of the drawn centre gives at once (.5 − .08) / .92 ≈ 0.457 on axis 0; a
        // landing 90 dp left, past the drawn base, still gives a full −1.
        touch(DOWN, at(0, fixed.homeX + 30 * dp, fixed.homeY));
        assertEquals((.5f - .08f) / .92f, InputStateAggregator.axis(0), 1e-3f);
        touch(UP, at(0, fixed.homeX + 30 * dp, fixed.homeY));
        touch(DOWN, at(0, fixed.homeX - 90 * dp, fixed.homeY));
        assertEquals(-1f, InputStateAggregator.axis(0), 1e-3f);
        touch(UP, at(0, fixed.homeX - 90 * dp, fixed.homeY));

        // Floating: the base starts under the finger; smoothing eases in frame by frame.
        OnScreenControls.Stick floating = (OnScreenControls.Stick) control("right_stick");
        // Landing 90 dp below the centre gives 0 because the base forms under the finger; moving
        // 60 dp further does not show until settle() lets the frames run, and then axis 3 reads 1.
        touch(DOWN, at(0, floating.homeX, floating.homeY + 90 * dp));
        assertEquals(0f, InputStateAggregator.axis(3), 0f);
        touch(MOVE, at(0, floating.homeX, floating.homeY + 150 * dp));
        assertEquals(0f, InputStateAggregator.axis(3), 0f);
        host.settle();
        assertEquals(1f, InputStateAggregator.axis(3), 0f);
        touch(UP, at(0, floating.homeX, floating.homeY + 150 * dp));

        // A d-pad corner inside the fixed stick's reach is the d-pad's.
        touch(DOWN, at(0, 150 * dp, 250 * dp));
        // Expected: both corner bits, 32 | 64, set and no motion on axis 0.
        assertEquals(32 | 64, InputStateAggregator.buttons());
        assertEquals(0f, InputStateAggregator.axis(0), 0f);
    }

    @Test
    public void eachPointerKeepsTheControlItCameDownOn() {
        start();
        RectF cross = control("cross").rect;
        OnScreenControls.Stick stick = (OnScreenControls.Stick) control("left_stick");
        float radius = stick.rect.width() / 2;
        // Finger 0 goes down on the cross, then finger 1 on the stick's centre.
        float[] onCross = at(0, cross.centerX(), cross.centerY());
        touch(DOWN, onCross);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), onCross,
                at(1, stick.homeX, stick.homeY));
        // The cross finger slides over the stick, the stick finger moves right.
        touch(MOVE, at(0, stick.homeX, stick.homeY), at(1, stick.homeX + radius, stick.homeY));
        // Finger 0 is now over the stick, yet the cross stays pressed, and the stick follows only
        // finger 1, one radius right, which is full deflection.
        assertEquals(16384, InputStateAggregator.buttons());
        assertEquals(1f, InputStateAggregator.axis(0), 1e-4f);
        // A held stick takes no second finger: that one goes to the game.
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), at(0, stick.homeX, stick.homeY),
                at(1, stick.homeX + radius, stick.homeY), at(2, stick.homeX, stick.homeY));
        // Finger 2, at the centre of the held stick, appears in the game's log while axis 0 stays
        // at 1.
        assertTrue(log().contains("touch down finger 2"));
        assertEquals(1f, InputStateAggregator.axis(0), 1e-4f);
        // Lifting index 1, the stick's finger, releases the stick only; the cross remains pressed.
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), at(0, stick.homeX, stick.homeY),
                at(1, stick.homeX + radius, stick.homeY), at(2, stick.homeX, stick.homeY));
        assertEquals(0f, InputStateAggregator.axis(0), 0f);
        assertEquals(16384, InputStateAggregator.buttons());
        // Leaving play lifts the game's finger there too.
        host.stack.peek().pause();
        // Expected: the cross's bit cleared too.
        assertEquals(0, InputStateAggregator.buttons());
        assertTrue(log().contains("touch up finger 2"));
    }

    @Test
    public void toggleStaysPressedUntilTappedAgainOrPlayIsLeftAndScreenTouchTouchesItsTarget() {
        // custom_0 toggles bit 1024; custom_1 is a screen touch button aimed at .25, .5, placed at
        // .5, .3 with a size of 64 × 64.
        save("{\"extra_buttons\":[{\"slot\":0,\"bit\":1024,\"toggle\":true},"
                + "{\"slot\":1,\"touch\":true,\"targetX\":.25,\"targetY\":.5}],"
                + "\"custom_1\":{\"x\":.5,\"y\":.3,\"w\":64,\"h\":64}}");
        start();
        // Each tap flips the toggle: on, off, then on again, which the pause clears.
        tap("custom_0");
        assertEquals(1024, InputStateAggregator.buttons());
        tap("custom_0");
        assertEquals(0, InputStateAggregator.buttons());
        tap("custom_0");
        host.stack.peek().pause();
        assertEquals(0, InputStateAggregator.buttons());

        // Tapping the touch button sends a down and an up to the game at its target, logged as
        // finger 1001 at the position TouchTargetMap gives for .25, .5 at this view's size.
        tap("custom_1");
        int width = controls.getWidth();
        int height = controls.getHeight();
        String at = String.format(Locale.ROOT, "finger 1001 at %.3f %.3f",
                TouchTargetMap.screenX(.25f, width, height),
                TouchTargetMap.screenY(.5f, width, height));
        assertTrue(log().contains("touch down " + at));
        assertTrue(log().contains("touch up " + at));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hiddenControlsLetGoDrawNothingAndPassTouchesOn() {
        // Cross hidden from the start.
        save("{\"hidden_buttons\":{\"cross\":true}}");
        start();
        RectF cross = control("cross").rect;
        // A hidden control takes no press: the touch on its spot reaches the game as finger 0.
        touch(DOWN, at(0, cross.centerX(), cross.centerY()));
        assertEquals(0, InputStateAggregator.buttons());
        assertTrue(log().contains("touch down finger 0"));
        touch(UP, at(0, cross.centerX(), cross.centerY()));

        RectF circle = control("circle").rect;
        touch(DOWN, at(0, circle.centerX(), circle.centerY()));
        assertEquals(8192, InputStateAggregator.buttons());
        // Turning the controls off while the circle is held releases its 8192 once settled, and a
        // new finger on the circle goes to the game.
        game.configureOnScreenControls(false, 0, 100, null, 100, null);
        host.settle();
        assertEquals(0, InputStateAggregator.buttons());
        touch(DOWN, at(1, circle.centerX(), circle.centerY()));
        assertEquals(0, InputStateAggregator.buttons());
        assertTrue(log().contains("touch down finger 1"));
        // The controls draw nothing: the result equals a newly created ARGB_8888 bitmap, which is
        // fully transparent.
        Bitmap drawn = Bitmap.createBitmap(controls.getWidth(), controls.getHeight(),
                Bitmap.Config.ARGB_8888);
        controls.draw(new Canvas(drawn));
        assertTrue(drawn.sameAs(Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(),
                Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void unreadableSavedLayoutShowsDefaultsAndAsksBeforeReplacingIt() {
        // Records the default cross position before an unreadable layout is written.
        start();
        RectF home = new RectF(control("cross").rect);
        stop();
        // Writes straight into the touch-layout preferences a layout whose cross entry is a bare
        // number, which the load that follows cannot read.
        host.app.getSharedPreferences("touch-layout", 0).edit()
                .putString("layout", "{\"cross\": 5}").commit();
        start();
        // A failed read falls back to the defaults, and the editor shows a notice.
        assertTrue(controls.layoutReadFailed());
        assertEquals(home, control("cross").rect);
        tap("menu");
        assertNotNull(find(game.getWindow().getDecorView(),
                "Saved layout could not be read. Showing defaults."));
        // Save after a failed read asks first; confirming writes the current layout, clears the
        // flag and makes the next load report LOADED.
        click("Save");
        assertEquals("Replace the unreadable touch layout?",
                shadowOf(latest()).getTitle().toString());
        confirm(latest());
        assertFalse(controls.layoutReadFailed());
        assertEquals(TouchLayoutStore.Status.LOADED,
                new TouchLayoutPreferences(game).load().status());
    }

    /** Starts the game as the app does; the front-end stand-in shows the controls. */
    private void start() {
        // Waits, with a limit of 10 passed to runUntil, for the game's log to say it runs, then
        // settles so the controls are laid out before any lookup.
        game = host.start(new Intent().setClassName(host.app, GameActivity.class.getName()));
        assertTrue(host.runUntil(() -> log().contains("game: running"), 10));
        host.settle();
        // The controls sit among the children of the first view under the content frame; if more
        // than one matched, the last would be kept.
        ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content))
                .getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof OnScreenControls found) controls = found;
        }
    }

    /**
     * Clearing game tells end() there is nothing left to finish.
     */
    private void stop() {
        game.finish();
        host.settle();
        game = null;
    }

    /**
     * Parses the JSON the way the store does and writes it to the application's preferences; call
     * before start() so the game loads it.
     */
    private void save(String json) {
        assertTrue(new TouchLayoutPreferences(host.app).save(TouchLayoutStore.load(json).layout()));
    }

    /** The stand-in's log of what the game received. */
    private String log() {
        // Searches the whole external files tree for the log by name; until the game writes it,
        // the result is empty.
        try (Stream<Path> files = Files.walk(game.getExternalFilesDir(null).toPath())) {
            Path file = files.filter(p -> p.endsWith("vita3k.log")).findFirst().orElse(null);
            return file == null ? "" : Files.readString(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Linear search by element id; gives null when no control has the id, which the assertNull
     * checks rely on.
     */
    private OnScreenControls.LayoutControl control(String id) {
        for (OnScreenControls.LayoutControl control : controls.editableControls()) {
            if (control.element.id.equals(id)) return control;
        }
        return null;
    }

    /**
     * A pointer as {id, x, y}; the id is held as a float and cast back in touch().
     */
    private static float[] at(int id, float x, float y) {
        return new float[] {id, x, y};
    }

    /**
     * Shift binds tighter than |, so the index lands in the pointer-index bits:
     * ACTION_POINTER_DOWN, 5, for index 1 gives 5 | 1 << 8 = 261.
     */
    private static int pointer(int action, int index) {
        return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    /**
     * Builds one finger-type event holding every given pointer at pressure 1 and hands it to the
     * controls view alone, not through the window; callers must list every finger still down.
     */
    private void touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] properties =
                new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) points[i][0];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][1];
            coords[i].y = points[i][2];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // The zeros and ones are meta state, button state, x and y precision, device id and edge
        // flags; the source marks the event as a touchscreen's.
        MotionEvent event = MotionEvent.obtain(now, now, action, points.length, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        controls.dispatchTouchEvent(event);
        // Returned to the pool obtain() draws from, once dispatch is done.
        event.recycle();
    }

    /**
     * A down and an up at the control's centre, with no move between.
     */
    private void tap(String id) {
        RectF rect = control(id).rect;
        touch(DOWN, at(0, rect.centerX(), rect.centerY()));
        touch(UP, at(0, rect.centerX(), rect.centerY()));
    }

    /**
     * Moves in two halves before lifting: a drag of 120, 60 passes 60, 30 and ends at 120, 60 from
     * the start.
     */
    private void drag(float x, float y, float dx, float dy) {
        touch(DOWN, at(0, x, y));
        touch(MOVE, at(0, x + dx / 2, y + dy / 2));
        touch(MOVE, at(0, x + dx, y + dy));
        touch(UP, at(0, x + dx, y + dy));
    }

    /** Taps one of the editor's tools for the selected control: 0 options, 1 grow, 2 shrink. */
    private void tool(String id, int tool) {
        // The handles are placed relative to the safe area, so the rect goes in shifted by its
        // left and top and the result is shifted back; tools holds x, y pairs, so tool 2 reads
        // elements 4 and 5.
        RectF rect = control(id).rect;
        RectF safe = controls.safeBounds();
        float[] tools = EditorGeometry.tools(rect.left - safe.left, rect.top - safe.top,
                rect.right - safe.left, rect.bottom - safe.top, safe.width(), safe.height(),
                game.getResources().getDisplayMetrics().density);
        float x = tools[tool * 2] + safe.left;
        float y = tools[tool * 2 + 1] + safe.top;
        touch(DOWN, at(0, x, y));
        touch(UP, at(0, x, y));
    }

    /**
     * Clicks the view in the window showing this text, then runs what the click posted.
     */
    private void click(String text) {
        find(game.getWindow().getDecorView(), text).performClick();
        host.settle();
    }

    /** The dialog's positive button; its click runs from the main looper. */
    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * The most recently shown AlertDialog, as Robolectric records it.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Matches list entries by equals against the label; a label that is not there fails the test
     * rather than clicking nothing.
     */
    private void item(String label) {
        ListAdapter items = latest().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).equals(label)) {
                shadowOf(latest()).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No item " + label);
    }

}
