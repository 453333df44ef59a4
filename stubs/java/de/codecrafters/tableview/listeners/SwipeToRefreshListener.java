// Stand-in for the table view library's pull-to-refresh listener.
package de.codecrafters.tableview.listeners;

public interface SwipeToRefreshListener {

    /**
     * Called when the table is pulled down; the spinner shows until refreshIndicator.hide().
     */
    void onRefresh(RefreshIndicator refreshIndicator);

    interface RefreshIndicator {
        void hide();
    }
}
