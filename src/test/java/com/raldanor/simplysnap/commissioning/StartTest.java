/*
 * Starts the app with App.start and checks the first screen: the custom action bar title on the
 * site list reads "Installation Sites", and the access code dialog is titled "Enter Access Code".
 */
package com.raldanor.simplysnap.commissioning;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsSiteListAndAsksForAccessCodeOnNewInstall() {
        SiteListActivity activity = App.start();

        TextView title = activity.getActionBar().getCustomView().findViewById(R.id.actionBarTitleTextView);
        assertEquals("Installation Sites", title.getText().toString());
        assertEquals("Enter Access Code", App.title(App.accessCodeDialog()));
    }
}
