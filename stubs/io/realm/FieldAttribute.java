// Stand-in for Realm written for this project: io.realm.FieldAttribute.
package io.realm;

/**
 * Only PRIMARY_KEY exists here; Realm also has INDEXED and REQUIRED.
 */
public enum FieldAttribute { PRIMARY_KEY }
