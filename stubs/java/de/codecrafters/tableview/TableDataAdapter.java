// Stand-in for the table view library's data adapter: holds the rows and gives the view of each cell.
package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class TableDataAdapter<T> {

    private final List<T> data;

    public TableDataAdapter(Context context, List<T> data) {
        this.data = data;
    }

    public T getRowData(int rowIndex) {
        return data.get(rowIndex);
    }

    int getRowCount() {
        return data.size();
    }

    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);
}
