/*
 * Realm row for one stored episode: the players open podcastURL, Android Auto lists the episode
 * under podcastId, and playlistId links it to a PodcastPlaylist's id.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A podcast episode of the playlist whose id is playlistId.
 */
public class Podcast extends RealmObject {
	private String podcastId;
	/**
	 * podcastURL and playlistId appear as strings in Realm queries, so renaming these fields
	 * breaks those lookups.
	 */
	private String podcastURL;
	private String title;
	private String show;
	private String playlistId;

	public Podcast() {
	}

	public Podcast(String podcastId, String podcastURL, String title, String show, String playlistId) {
		this.podcastId = podcastId;
		this.podcastURL = podcastURL;
		this.title = title;
		this.show = show;
		this.playlistId = playlistId;
	}

	public String getPodcastId() {
		return podcastId;
	}

	public String getPodcastURL() {
		return podcastURL;
	}

	public String getTitle() {
		return title;
	}

	public String getShow() {
		return show;
	}
}
