package io.github.caldaro.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchBeforeSetupOpensTheWizard() {
        Host host = new Host();
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, SetupActivity.class.getName()));
        assertEquals(BuildActivity.class, host.top().getClass());
        assertTrue(host.top().getWindow().getDecorView().findViewById(android.R.id.content)
                .toString().length() > 0);
    }
}
