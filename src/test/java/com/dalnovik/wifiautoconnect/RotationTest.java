/*
 * Checks that a configuration change on the launcher keeps the same activity instance but sets its
 * layout again. The new views are then rebound to the stored access point and to the add button.
 * The qualifiers are switched to landscape before configurationChange, so resources resolve for
 * the new orientation.
 */
package com.dalnovik.wifiautoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.res.Configuration;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A rotation sets the current layout again and rebinds it. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

	@Test
	public void rotationRebindsTheScreen() {
		long schema = ContentUris.parseId(AccessPointListTest.insertSchema("Cafe", "u=%id", "1;%id:text:%id"));
		AccessPointListTest.insertWiFi("Work", "Cafe", schema, "%id=bob");
		ActivityController<WiFiAutoConnectActivity> controller = Robolectric.buildActivity(WiFiAutoConnectActivity.class).setup();
		WiFiAutoConnectActivity activity = controller.get();
		LinearLayout before = (LinearLayout) activity.findViewById(R.id.list);

		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);

		// The controller still holds the same activity, so the change was handled in place rather
		// than by recreating the activity.
		assertEquals(activity, controller.get());
		LinearLayout after = (LinearLayout) activity.findViewById(R.id.list);
		// A different list view shows that the content view was inflated again.
		assertNotSame(before, after);
		assertEquals("Work", ((TextView) after.getChildAt(0).findViewById(R.id.name)).getText().toString());
		// The add button of the new layout is wired and starts NewAccessPointActivity.
		activity.findViewById(R.id.button).performClick();
		assertEquals(NewAccessPointActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
