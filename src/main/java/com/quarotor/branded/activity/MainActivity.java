/*
 * Main screen that hosts ListenLiveWidgetFragment over the whole content area and shows the chosen
 * section only as its window title.
 */
package com.quarotor.branded.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.quarotor.branded.ListenLiveWidgetFragment;

/**
 * The main screen: the listen-now bar, and the section that the last app:// link named as title.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation; after a recreation the fragment manager restores the
		// fragment, and adding it again would stack a second bar.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new ListenLiveWidgetFragment())
					.commitNow();
		}
	}

	/**
	 * Shows the section an app:// link names (listenlive or podcasts), or the title given with it.
	 */
	public void showSection(String url, String title) {
		setTitle(title.isEmpty() ? Uri.parse(url).getHost() : title);
	}
}
