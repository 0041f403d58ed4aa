/*
 * Abstract ContentProvider base that holds a per-thread flag named inTransaction.
 */
package cloud.torviria.sayedmetwally;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
