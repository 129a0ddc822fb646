/*
 * Builds a scrolling dialog that edits one stick's JSON settings. Each widget helper reads its
 * starting value from config and adds a Runnable to a shared save list. Pressing Apply runs that
 * list to write every value back through TouchLayoutStore.put, then hands the same config object
 * to on_apply. Cancel writes no widget values, but the visibilityVersion step near the top has
 * already changed config by then. The mode spinner switches two widget groups on and off: one for
 * non-Classic modes and one for Floating only.
 */
package io.github.caldaro.frontend;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AnalogOptions {
    private AnalogOptions() {}

    static AlertDialog show(Context context, boolean left, JSONObject config,
                            Consumer<JSONObject> on_apply) {
        // Widgets are built from the builder's themed context, so they match the dialog's theme.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context,
                                                            android.R.style.Theme_DeviceDefault_Dialog_Alert);
        Context themed = dialog.getContext();
        LinearLayout box = new LinearLayout(themed);
        box.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; at density 2.0 the padding is 32 px.
        int padding = Math.round(16f * context.getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(themed);
        scroll.addView(box);
        TextView help = new TextView(themed);
        help.setText("Classic uses the original stick response and ignores the activation and response options below. Fixed uses the drawn center; Floating starts where you touch inside its activation area. Buttons and Vita touch spots always take priority.");
        box.addView(help);
        // A config without visibilityVersion, or below 1, loses its idle key, so the idle check
        // box starts from its fallback of false; the version is then written as 1.
        if (config.optInt("visibilityVersion", 0) < 1) config.remove("idle");
        TouchLayoutStore.put(config, "visibilityVersion", 1);
        List<Runnable> save = new ArrayList<>();
        List<View> advanced = new ArrayList<>();
        List<View> floating_only = new ArrayList<>();
        // The chosen position is compared with StickInput.CLASSIC and StickInput.FLOATING, so this
        // array's order has to match those constants.
        Spinner mode = choice(box, config, save, "mode", "Mode",
                              new String[] {"Classic", "Fixed", "Floating"}, null);
        // The last number is the ratio between slider units and stored units: an activation area
        // of 150 % is saved as 1.5, while a margin of 24 dp is saved as 24.
        number(box, config, save, "activationScale", "Activation area (%)",
               150, 100, 300, 100f, advanced);
        number(box, config, save, "margin", "Activation margin (dp)",
               24, 0, 80, 1f, advanced);
        number(box, config, save, "radius", "Stick travel radius (dp)",
               60, 20, 160, 1f, advanced);
        number(box, config, save, "sx", "X sensitivity (%)",
               100, 10, 300, 100f, advanced);
        number(box, config, save, "sy", "Y sensitivity (%)",
               100, 10, 300, 100f, advanced);
        number(box, config, save, "dead", "Deadzone (%)",
               8, 0, 80, 100f, advanced);
        number(box, config, save, "maximum", "Maximum output (%)",
               100, 10, 100, 100f, advanced);
        number(box, config, save, "smoothing", "Smoothing (%)",
               0, 0, 100, 100f, advanced);
        choice(box, config, save, "curve", "Response curve",
               new String[] {"Linear", "Precision", "Fast"}, advanced);
        choice(box, config, save, "restrict", "Direction lock",
               new String[] {"360°", "4-way", "8-way", "Horizontal", "Vertical"},
               advanced);
        // This box belongs only to the floating group, not the advanced one, so it is disabled in
        // both Classic and Fixed modes.
        check(box, config, save, "follow", "Floating base follows finger",
              false, floating_only);
        check(box, config, save, "invertX", "Invert X", false, advanced);
        check(box, config, save, "invertY", "Invert Y", false, advanced);
        // Views given no group stay enabled in every mode.
        check(box, config, save, "base", "Show base", true, null);
        check(box, config, save, "knob", "Show knob", true, null);
        check(box, config, save, "idle",
              "Show floating stick while idle", false, floating_only);
        Runnable update_enabled = () -> {
            int selected = mode.getSelectedItemPosition();
            set_group_enabled(advanced, selected != StickInput.CLASSIC);
            set_group_enabled(floating_only, selected == StickInput.FLOATING);
        };
        // Run once here, so the groups match the stored mode before the user picks anything.
        update_enabled.run();
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent,
                                                 View view, int position,
                                                 long id) {
                update_enabled.run();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        return dialog.setTitle(left ? "Left stick" : "Right stick")
            .setView(scroll)
            .setPositiveButton("Apply", (click, result) -> {
                // Every saver runs, including those for disabled widgets, so values hidden by the
                // mode are still written back.
                for (Runnable put : save) put.run();
                on_apply.accept(config);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private static void set_group_enabled(List<View> views, boolean enabled) {
        // Disabled views ignore input and are drawn at 45 % opacity.
        float opacity = enabled ? 1f : 0.45f;
        for (View view : views) {
            view.setEnabled(enabled);
            view.setAlpha(opacity);
        }
    }

    private static Spinner choice(LinearLayout box, JSONObject config,
                                  List<Runnable> save, String name,
                                  String label, String[] values,
                                  List<View> group) {
        Context context = box.getContext();
        TextView text = new TextView(context);
        text.setText(label);
        box.addView(text);
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(new ArrayAdapter<>(context,
            android.R.layout.simple_spinner_dropdown_item, values));
        // The stored index is clamped to the list, so a missing key gives 0 and a stored 7 with
        // three entries gives 2.
        spinner.setSelection(Math.max(0, Math.min(values.length - 1,
                             config.optInt(name, 0))));
        box.addView(spinner);
        if (group != null) {
            group.add(text);
            group.add(spinner);
        }
        // The setting is saved as the item's position, not its label.
        save.add(() -> TouchLayoutStore.put(config, name,
                                           spinner.getSelectedItemPosition()));
        return spinner;
    }

    private static void number(LinearLayout box, JSONObject config,
                               List<Runnable> save, String name,
                               String label, int fallback, int minimum,
                               int maximum, float scale,
                               List<View> group) {
        TextView text = new TextView(box.getContext());
        SeekBar bar = new SeekBar(box.getContext());
        // The slider's range starts at 0, so it holds the offset from minimum; the radius slider
        // (20–160) has a maximum of 140.
        bar.setMax(maximum - minimum);
        // The stored value is converted to slider units. A missing key defaults to fallback /
        // scale, which converts back to fallback: 150 / 100 = 1.5, and 1.5 × 100 = 150.
        double saved = config.optDouble(name, fallback / scale) * scale;
        // A stored value outside the range is clamped, so a deadzone of 0.95 becomes 95 and then
        // 80. A non-finite result uses fallback instead.
        int start = Double.isFinite(saved)
            ? (int)Math.round(Math.max(minimum, Math.min(maximum, saved)))
            : fallback;
        bar.setProgress(start - minimum);
        text.setText(label + " — " + start);
        box.addView(text);
        box.addView(bar);
        if (group != null) {
            group.add(text);
            group.add(bar);
        }
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar changed,
                                                    int value, boolean user) {
                // The label shows slider units, such as 8 for the deadzone, not the stored 0.08.
                text.setText(label + " — " + (value + minimum));
            }
            @Override public void onStartTrackingTouch(SeekBar changed) {}
            @Override public void onStopTrackingTouch(SeekBar changed) {}
        });
        // The slider position is converted back to stored units; a deadzone slider at 8 saves 8 /
        // 100 = 0.08.
        save.add(() -> TouchLayoutStore.put(config, name,
                                           (bar.getProgress() + minimum) / scale));
    }

    private static void check(LinearLayout box, JSONObject config,
                              List<Runnable> save, String name,
                              String label, boolean fallback,
                              List<View> group) {
        CheckBox value = new CheckBox(box.getContext());
        value.setText(label);
        // A missing key shows the fallback.
        value.setChecked(config.optBoolean(name, fallback));
        box.addView(value);
        if (group != null) group.add(value);
        save.add(() -> TouchLayoutStore.put(config, name, value.isChecked()));
    }
}
