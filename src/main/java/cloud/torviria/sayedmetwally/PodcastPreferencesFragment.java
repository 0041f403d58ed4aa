/*
 * Builds the preference screen from XML and keeps each list preference's summary showing its
 * chosen entry. The change listener is registered in onResume and removed in onPause, so summary
 * updates only arrive while the fragment is in the foreground.
 */
package cloud.torviria.sayedmetwally;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Fragment for the preferences screen.
 * */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);

    // The key must match the one getDefaultPlayMode reads, so both sides see the same setting.
    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");



  }

  @Override
  public void onPause() {
    super.onPause();
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences
            (getActivity());
    if (sp != null) {
      // Unregistering here pairs with the registration in onResume, so callbacks stop once the
      // fragment is paused.
      sp.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {

    super.onResume();
    // playModePreference is assigned in onCreatePreferences; if it were still null this would throw.
    playModePreference.setSummary(playModePreference.getEntry().toString());

    // The summary is set before registering, so it is correct even when nothing changes while the
    // fragment is visible.
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sp != null) {
      sp.registerOnSharedPreferenceChangeListener(this);
    }

  }

  @Override
  public void onSharedPreferenceChanged
          (final SharedPreferences sharedPreferences, final String key) {

    final Preference preference = findPreference(key);

    // Keys with no preference on this screen give null and fail the instanceof test; such keys and
    // non-list preferences are ignored.
    if (preference instanceof ListPreference) {
      final ListPreference listPreference = (ListPreference) preference;
      preference.setSummary(listPreference.getEntry());
    }
  }
}
