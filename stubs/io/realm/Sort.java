package io.realm;

/** Stand-in for Realm's Sort: the order RealmResults.sort gives. */
public enum Sort { ASCENDING, DESCENDING }
