// Stand-in for Realm written for this project: io.realm.Case.
package io.realm;

public enum Case { SENSITIVE, INSENSITIVE }
