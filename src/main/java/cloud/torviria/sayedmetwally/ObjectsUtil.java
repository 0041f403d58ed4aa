package cloud.torviria.sayedmetwally;

final class ObjectsUtil {

  private ObjectsUtil() {
  }

  /** Null-safe equality: two nulls are equal. */
  static boolean equal(final Object a, final Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
