/*
 * Keeps a list that can be replaced for an Android BaseAdapter. setList swaps the list and tells
 * the attached view to redraw, getCount reports 0 until a list is set, and each position doubles
 * as its item id.
 */
package adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter over a list that setList replaces; subclasses build the views. columns is the number
 * of columns of the grid that shows it.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    protected Context context;
    protected int columns;
    private ArrayList<?> list = null;

    public BaseListAdapter(Context context, int columns) {
        this.context = context;
        this.columns = columns;
    }

    public void setList(ArrayList<?> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Expects a list to have been set and a position below getCount, because there is no null
        // check here.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
