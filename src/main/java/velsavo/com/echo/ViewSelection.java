/*
 * The APA view currently selected; frames carry the view they were captured for.
 */
package velsavo.com.echo;

final class ViewSelection {
    static final class ViewInfo {
        final int id;

        ViewInfo(int id) {
            this.id = id;
        }
    }

    ViewInfo current() {
        return null;
    }

    boolean isActive(ViewInfo view) {
        return false;
    }
}
