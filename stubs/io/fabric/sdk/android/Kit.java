// Stand-in for Fabric's kit base class (io.fabric.sdk.android:fabric): a kit that does nothing.
package io.fabric.sdk.android;

/**
 * No abstract methods here, unlike Fabric's Kit, which requires getIdentifier, getVersion and
 * doInBackground.
 */
public abstract class Kit<Result> {
}
