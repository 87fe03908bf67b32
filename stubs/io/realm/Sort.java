// Stand-in for Realm written for this project: io.realm.Sort.
package io.realm;

public enum Sort { ASCENDING, DESCENDING }
