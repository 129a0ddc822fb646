/*
 * Checks that the launcher intent aimed at SetupActivity, with nothing set up yet, leaves
 * BuildActivity on top showing the setup wizard's title and its add-files button.
 */
package io.github.caldaro.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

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
        assertNotNull(Host.find(host.top(), "Set up Demo Game"));
        assertNotNull(Host.find(host.top(), "Add the game's files…"));
    }
}
