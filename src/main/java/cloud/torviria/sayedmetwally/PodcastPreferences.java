/*
 * Hosts the preferences screen. onCreate sets the layout, puts a PodcastPreferencesFragment into
 * the content container and installs the toolbar as the action bar with an up button. Pressing up
 * finishes the activity. The static helper reads the default play mode from the app's default
 * shared preferences.
 */
package cloud.torviria.sayedmetwally;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  /**
   * @param context context used to read the default shared preferences
   *
   * @return The user's default play mode preference choice as an enumerated type value.
   */
  public static PlayMode getDefaultPlayMode(final Context context) {

    // STREAM is returned when no preferences object is available, and is also the fallback when
    // the key has never been written.
    PlayMode playMode = PlayMode.STREAM;
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    if (sp != null) {
      // The stored value must be the exact name of a PlayMode constant; any other string makes
      // valueOf throw IllegalArgumentException.
      playMode = PlayMode.valueOf(sp.getString("DEFAULT_PLAY_MODE",
              PlayMode.STREAM.name()));
    }

    return playMode;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);

    // replace, rather than add, swaps out whatever fragment already sits in the container, so each
    // onCreate shows one preferences fragment.
    getSupportFragmentManager().beginTransaction().replace
            (R.id.podcast_pref_content,new PodcastPreferencesFragment()).commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The toolbar is only used as the action bar if the layout contains it; otherwise the theme's
    // own action bar, if any, is configured below.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }

  }
  @Override
  public void onResume() {
    super.onResume();
  }
  @Override
  public void onStart() {
    super.onStart();
  }
  @Override
  public void onStop() {
    super.onStop();
    // AdManager is notified only after the superclass has finished stopping.
    AdManager.onActivityStop(this);
  }
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up navigation closes this screen rather than starting a parent activity; the call still
        // falls through to super, whose result is returned.
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }
}
