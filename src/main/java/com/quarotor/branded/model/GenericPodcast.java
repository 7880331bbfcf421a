/*
 * Immutable value object holding a podcast's show, title and URL; getSelectedPodcast builds it
 * from a stored row, and the players and analytics read it.
 */
package com.quarotor.branded.model;

/**
 * What a player plays: a podcast's show, title and URL, readable after its Realm is closed.
 */
public class GenericPodcast {
	private final String show;
	private final String title;
	private final String url;

	public GenericPodcast(String show, String title, String url) {
		this.show = show;
		this.title = title;
		this.url = url;
	}

	public String getShow() {
		return show;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
