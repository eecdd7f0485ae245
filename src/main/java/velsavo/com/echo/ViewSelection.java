/*
 * The APA view currently selected. Each selection is a new ViewInfo, so frames captured for an
 * earlier selection, even of the same view id, are no longer active.
 */
package velsavo.com.echo;

final class ViewSelection {
    static final class ViewInfo {
        final int id;

        ViewInfo(int id) {
            this.id = id;
        }
    }

    private volatile ViewInfo current;

    ViewInfo select(int id) {
        current = new ViewInfo(id);
        return current;
    }

    ViewInfo current() {
        return current;
    }

    boolean isActive(ViewInfo view) {
        return view != null && view == current;
    }
}
