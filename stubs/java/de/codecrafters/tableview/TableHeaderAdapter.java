// Stand-in for the table view library's header adapter: gives the header view of each column.
package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class TableHeaderAdapter {

    public TableHeaderAdapter(Context context) {
    }

    public abstract View getHeaderView(int columnIndex, ViewGroup parentView);
}
