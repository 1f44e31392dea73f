/*
 * Tracks which rows are checked, marked one by one or all at once, and maps those positions back
 * to items.
 */
package adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

// The selection that the fragments' action modes read, kept by position.
public abstract class SelectableAdapter<T> extends ArrayAdapter<T> {

    /**
     * Holds only checked positions; unchecking deletes the key, so size() is the number selected.
     */
    private SparseBooleanArray selected = new SparseBooleanArray();

    public SelectableAdapter(Context context, int layout, List<T> items)
    {
        super(context, layout, items);
    }

    public void setItemSelected(int position, boolean checked)
    {
        if( checked )
            selected.put(position, true);
        else
            selected.delete(position);
    }

    public void selectAll()
    {
        // Covers the rows present now; rows added later start unselected.
        for( int i = 0; i < getCount(); i ++ )
        {
            selected.put(i, true);
        }
    }

    public void clearSelection()
    {
        selected.clear();
    }

    public List<T> getSelectedItems()
    {
        List<T> items = new ArrayList<>();
        // Keys come out ascending, so items follow list order: checking 2 then 0 returns item 0,
        // then item 2.
        for( int i = 0; i < selected.size(); i ++ )
        {
            items.add(getItem(selected.keyAt(i)));
        }
        return items;
    }
}
