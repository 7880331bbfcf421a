/*
 * Runs the app for a person rather than checking it: it asserts nothing and only prints the bar's
 * text and the section a tap opens.
 */
package com.quarotor.branded;

import android.widget.Button;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.OnAir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/**
 * Starts the app under Robolectric, its host here (surefire's test patterns leave this class out):
 * mvn -q test -Dtest=StartApp [-Dshow="Show name"]
 * The application comes from the manifest, the on-air show is the station's input, and MainActivity
 * is launched; then what the listen-now bar shows is printed, and its button is tapped once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// The show name comes from the show system property, or Morning Show when it is unset.
		String show = System.getProperty("show", "Morning Show");
		// One OnAir row with goToOnDemand false, so the tap should open the live section.
		Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(new OnAir(show, false)));
		// setup takes the activity through create, start and resume, so the bar is drawn before it
		// is read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView onAirTextView = activity.findViewById(R.id.onAirTextView);
		Button listenNowButton = activity.findViewById(R.id.listenNowButton);
		System.out.println("Listen-now bar: " + onAirTextView.getText() + "  [" + listenNowButton.getText() + " >]");
		listenNowButton.performClick();
		System.out.println("Tapped " + listenNowButton.getText() + ": the main screen shows " + activity.getTitle());
	}
}
