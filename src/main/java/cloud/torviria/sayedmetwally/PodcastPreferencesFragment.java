package cloud.torviria.sayedmetwally;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Fragment for the preferences screen.
 * */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public final void a() {
    // Needs super.onCreate to have run first and throws otherwise.
    if (a == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    // Install the inflated screen, detaching the previous one if it changed.
    PreferenceScreen preferenceScreen = a.a(d_3, b());
    final PreferenceManager p = a;
    final PreferenceScreen oldRoot = p.c;
    if (preferenceScreen != oldRoot) {
      if (p.c != null) {
        p.c.l();
      }
      p.c = preferenceScreen;
    } else {
      preferenceScreen = null;
    }
    if (preferenceScreen != null) {
      b = true;
      if (c && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // The key must match the one read by PodcastPreferences.getDefaultPlayMode. The cast throws if
    // that preference is not a ListPreference.
    playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");



  }

  @Override
  public void onPause() {
    super.onPause();
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences
            (getActivity());
    if (sp != null) {
      // Pairs with the registration in onResume, so no change callbacks arrive while the screen is
      // paused.
      sp.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {

    super.onResume();
    // playModePreference is assigned in a(); if it were still null this would throw.
    playModePreference.a((CharSequence) playModePreference.f().toString());

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sp != null) {
      sp.registerOnSharedPreferenceChangeListener(this);
    }

  }

  @Override
  public void onSharedPreferenceChanged
          (final SharedPreferences sharedPreferences, final String key) {

    final Preference preference = a(key);

    // Only list preferences have their summary refreshed; other keys are ignored.
    if (preference instanceof ListPreference) {
      final ListPreference listPreference = (ListPreference) preference;
      preference.a(listPreference.f());
    }
  }
}
