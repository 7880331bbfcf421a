/*
 * Realm row for the on-air show; StreamService's notification shows the first stored row's name.
 * Realm needs the empty constructor.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show on air now; goToOnDemand sends the listen-now bar to the podcasts instead.
 */
public class OnAir extends RealmObject {
	private String name;
	private boolean goToOnDemand;

	public OnAir() {
	}

	public OnAir(String name, boolean goToOnDemand) {
		this.name = name;
		this.goToOnDemand = goToOnDemand;
	}

	public String getName() {
		return name;
	}

	public boolean isGoToOnDemand() {
		return goToOnDemand;
	}
}
