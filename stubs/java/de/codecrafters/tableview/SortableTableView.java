// Stand-in for the table view library's table: a header row over the data rows, with column
// weights and pull-to-refresh. The column count comes from the layout attribute
// tableView_columnCount.
package de.codecrafters.tableview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.codecrafters.tableview.listeners.SwipeToRefreshListener;

import java.util.Arrays;

public class SortableTableView extends LinearLayout {

    private final int[] columnWeights;
    private final LinearLayout headerRow;
    private final LinearLayout dataRows;
    private final SwipeRefreshLayout refreshLayout;

    public SortableTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SortableTableView);
        columnWeights = new int[attributes.getInt(R.styleable.SortableTableView_tableView_columnCount, 1)];
        attributes.recycle();
        Arrays.fill(columnWeights, 1);

        headerRow = new LinearLayout(context);
        addView(headerRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dataRows = new LinearLayout(context);
        dataRows.setOrientation(VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(dataRows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshLayout = new SwipeRefreshLayout(context);
        refreshLayout.addView(scrollView);
        refreshLayout.setEnabled(false);
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setHeaderAdapter(TableHeaderAdapter headerAdapter) {
        headerRow.removeAllViews();
        for (int column = 0; column < columnWeights.length; column++) {
            headerRow.addView(headerAdapter.getHeaderView(column, headerRow), cellParams(column));
        }
    }

    /**
     * Adds one row per item of the adapter, in the adapter's order.
     */
    public void setDataAdapter(TableDataAdapter<?> dataAdapter) {
        dataRows.removeAllViews();
        for (int rowIndex = 0; rowIndex < dataAdapter.getRowCount(); rowIndex++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int column = 0; column < columnWeights.length; column++) {
                row.addView(dataAdapter.getCellView(rowIndex, column, row), cellParams(column));
            }
            dataRows.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Sets the share of the width that the column gets, in the header and in every row.
     */
    public void setColumnWeight(int columnIndex, int columnWeight) {
        columnWeights[columnIndex] = columnWeight;
        if (columnIndex < headerRow.getChildCount()) {
            headerRow.getChildAt(columnIndex).setLayoutParams(cellParams(columnIndex));
        }
        for (int rowIndex = 0; rowIndex < dataRows.getChildCount(); rowIndex++) {
            ((LinearLayout) dataRows.getChildAt(rowIndex)).getChildAt(columnIndex).setLayoutParams(cellParams(columnIndex));
        }
    }

    public void setSwipeToRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

    public void setSwipeToRefreshListener(final SwipeToRefreshListener listener) {
        final SwipeToRefreshListener.RefreshIndicator refreshIndicator = new SwipeToRefreshListener.RefreshIndicator() {
            @Override
            public void hide() {
                refreshLayout.setRefreshing(false);
            }
        };
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(refreshIndicator);
            }
        });
    }

    private LayoutParams cellParams(int column) {
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, columnWeights[column]);
    }
}
