package io.github.caldaro.frontend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the parts of Android that Robolectric only records: the package installer's (the native
 * library folder), the activity stack (starting what the app starts, handing results back) and
 * the service starts. Pickers and other intents with no component of the app's go to the
 * answer function given by the caller; null answers cancel.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    Function<Intent, Intent> answer = intent -> null;

    Host() {
        // On a device the package installer points this at the app's native libraries.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
    }

    /** Starts an activity as the launcher or the system would. */
    <T extends Activity> T start(Intent intent) {
        launch(intent);
        settle();
        @SuppressWarnings("unchecked") T top = (T) top();
        return top;
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.peek().pause();
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread and what the app starts until nothing more happens at once. */
    void settle() {
        for (int round = 0; round < 200 && step(); round++) {}
    }

    /** Lets time pass (the app's polls, the workers' posts) until the condition holds. */
    boolean runUntil(BooleanSupplier done, long seconds) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
        settle();
        return done.getAsBoolean();
    }

    /** One round: returns whether anything was started or finished. */
    private boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            startService(service);
            return true;
        }
        ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            boolean ours = started.getComponent() != null
                    && started.getComponent().getPackageName().equals(app.getPackageName());
            if (ours) {
                launch(started);
            } else if (forResult != null && !stack.isEmpty()) {
                Intent result = answer.apply(started);
                shadowOf(top()).receiveResult(started,
                        result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
            }
            return true;
        }
        if (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Activity finished = done.get();
            ShadowActivity shadow = shadowOf(finished);
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                Intent request = finished.getIntent();
                if (shadow.getResultIntent() != null || shadow.getResultCode() != 0) {
                    shadowOf(top()).receiveResult(request, shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                stack.peek().resume();
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>)
                    Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first view under the activity's window that is of the given class, shows exactly the
     * given text, or shows text the given pattern finds; null if none.
     */
    static View find(Activity activity, Object what) {
        return activity == null ? null : find(activity.getWindow().getDecorView(), what);
    }

    static View find(View view, Object what) {
        if (what instanceof Class<?> type ? type.isInstance(view)
                : view instanceof TextView text && (what instanceof Pattern pattern
                        ? pattern.matcher(text.getText()).find()
                        : text.getText().toString().equals(what))) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
