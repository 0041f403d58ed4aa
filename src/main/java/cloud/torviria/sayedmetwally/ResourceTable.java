package cloud.torviria.sayedmetwally;

/**
 * Resource arrays used by the layout classes, gathered in one place.
 */
final class ResourceTable {

    private ResourceTable() {
    }

    static final class Styleable {

        private Styleable() {
        }

        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
