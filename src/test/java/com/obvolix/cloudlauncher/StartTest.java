/*
 * Starts the launcher with three apps installed and checks what a first start shows: the sorted
 * app drawer, the letter index, the hidden loading view, the tutorial, the first analytics hit and
 * the widget host. The application object must be CLApplication, so startup goes through it.
 */
package com.obvolix.cloudlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The home screen comes up through CLApplication; also the README's start command. */
public class StartTest extends LauncherTestBase {

    @Test
    public void homeScreenComesUpWithTheInstalledApps() throws Exception {
        install("Zebra");
        install("éclair");
        install("apple");
        MainActivity activity = start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof CLApplication);
        // The order ignores case and accents. Plain String order would give Zebra, apple, éclair.
        assertEquals(Arrays.asList("apple", "éclair", "Zebra"), drawerRows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.wait).getVisibility());
        LinearLayout alphabet = activity.findViewById(R.id.alphabet_ll);
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < alphabet.getChildCount(); i++) {
            letters.append(((TextView) alphabet.getChildAt(i)).getText());
        }
        // There is one letter per distinct initial, and "é" files under E.
        assertEquals("AEZ", letters.toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tot).getVisibility());
        // Hits are read back from the log lines that the Tracker writes.
        assertTrue(hits().get(0).contains("screenview"));
        assertTrue(activity.mWidgetManager.getAppWidgetHost() != null);
        System.out.println("App drawer: " + drawerRows(activity));
    }
}
