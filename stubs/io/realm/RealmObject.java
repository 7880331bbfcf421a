/*
 * isValid is fixed at true, whereas Realm reports false for deleted objects.
 */
package io.realm;

/**
 * Stand-in for Realm's RealmObject (Realm's Android library needs native code that can't run
 * here): a row of the in-memory store in Realm.java.
 */
public abstract class RealmObject {
	public boolean isValid() {
		return true;
	}
}
