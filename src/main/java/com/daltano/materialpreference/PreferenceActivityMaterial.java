package com.daltano.materialpreference;

import android.support.v7.app.AppCompatActivity;

/**
 * Activity hosting PreferenceFragmentMaterial fragments: a PreferenceScreen click replaces the calling fragment with a new
 * one rooted at that screen, on the back stack.
 */
public abstract class PreferenceActivityMaterial extends AppCompatActivity {

    /**
     * Creates the fragment showing the page of the given key; null means the whole tree.
     */
    public abstract PreferenceFragmentMaterial onBuildPreferenceFragment(String rootKey);

    /**
     * The new fragment takes the caller's container and tag, so it is found the same way.
     */
    public boolean onPreferenceStartScreen(PreferenceFragmentMaterial caller, PreferenceScreen preference) {
        PreferenceFragmentMaterial fragment = onBuildPreferenceFragment(preference.getKey());
        getSupportFragmentManager().beginTransaction()
                .replace(caller.getId(), fragment, caller.getTag())
                .addToBackStack(preference.getKey())
                .commit();
        return true;
    }

    // Up goes back one page, and out of the activity from the first one.
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
