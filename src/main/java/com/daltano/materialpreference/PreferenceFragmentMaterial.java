package com.daltano.materialpreference;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * PreferenceFragmentCompat that shows either the whole tree or, when its arguments name a root
 * key, only the children of that PreferenceScreen. Opening a PreferenceScreen is handed to the
 * hosting activity (PreferenceActivityMaterial).
 */
public abstract class PreferenceFragmentMaterial extends PreferenceFragmentCompat {

    public static final String ARG_PREFERENCE_ROOT =
            "com.daltano.materialpreference.PreferenceFragmentMaterial.PREFERENCE_ROOT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreatePreferences runs inside super.onCreate with the whole tree, so every key can be
        // looked up there; the page named by the root key is picked only afterwards.
        super.onCreate(savedInstanceState);
        String rootKey = getArguments() == null ? null : getArguments().getString(ARG_PREFERENCE_ROOT);
        if (rootKey == null || getPreferenceScreen() == null) return;
        android.support.v7.preference.Preference root = getPreferenceScreen().findPreference(rootKey);
        if (!(root instanceof PreferenceScreen)) return;
        PreferenceScreen page = (PreferenceScreen) root;
        android.support.v7.preference.PreferenceScreen screen =
                getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
        screen.setTitle(page.getTitle());
        // The children move to the new screen, keeping the listeners set on them.
        while (page.getPreferenceCount() > 0) {
            android.support.v7.preference.Preference child = page.getPreference(0);
            page.removePreference(child);
            screen.addPreference(child);
        }
        setPreferenceScreen(screen);
    }

    /**
     * Looks a key up in the shown tree; null when it is not there.
     */
    public Preference findMaterialPreference(CharSequence key) {
        return (Preference) findPreference(key);
    }

    /**
     * Title of the shown page.
     */
    public CharSequence getScreenTitle() {
        return getPreferenceScreen() == null ? null : getPreferenceScreen().getTitle();
    }

    @Override
    public boolean onPreferenceTreeClick(android.support.v7.preference.Preference preference) {
        if (preference instanceof PreferenceScreen && getActivity() instanceof PreferenceActivityMaterial)
            return ((PreferenceActivityMaterial) getActivity()).onPreferenceStartScreen(this, (PreferenceScreen) preference);
        return super.onPreferenceTreeClick(preference);
    }
}
