package cloud.torviria.sayedmetwally;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens: sets the screen's layout through the {@link #setContentView()}
 * hook, installs the toolbar as the action bar and handles the up button.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  protected Toolbar toolbar;

  /**
   * Tells whether a screen can go up to a parent: it can when its own class is not one of the
   * top-level classes that it lists.
   */
  public static class ParentChecker {

    public boolean isReachable(final AndromoActivity activity, final String style) {
      final String[] parents = activity.getParentClassNamesArray();
      final String name = activity.getClass().getName();
      for (final String parent : parents) {
        if (name.equals(activity.getPackageName() + "." + parent)) {
          return false;
        }
      }
      return parents.length > 0;
    }
  }

  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isParentReachable();

  protected abstract boolean isDetailActivity();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  public abstract String[] getParentClassNamesArray();

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();

    if (isToolbarEnabled()) {
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      final boolean up = isDetailActivity() || isParentReachable();
      actionBar.setDisplayHomeAsUpEnabled(up);
      actionBar.setHomeButtonEnabled(up);
    }

    // The toolbar is drawn in the theme's primary colour; the screens colour their own headers
    // to match. -1 for the body colour lets them take it from the toolbar theme. Both run once the
    // screen's onCreate is done, so the views it inflates there exist.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        onToolbarSwatchReady(ThemeUtil.getColor(AndromoActivity.this), -1);
        onDelayedAdLoad();
      }
    });
  }

  protected void setToolbarTitle(final int titleResId) {
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleResId);
    } else {
      setTitle(titleResId);
    }
  }

  /** Called once the toolbar colour is known; -1 means no colour. */
  protected void onToolbarSwatchReady(final int swatchColor, final int darkColor) {
  }

  /** Called after the screen is shown, when banners may load. */
  public void onDelayedAdLoad() {
  }

  /** The menu was inflated by the screen; it is shown when display is true. */
  protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean display) {
    return display;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == android.R.id.home && (isDetailActivity() || isParentReachable())) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
