/*
 * Turns each installed app into a list row with its icon, name and version name; the
 * position-keyed selection comes from SelectableAdapter.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.apk.backup.R;

import models.AppInfo;

import java.util.List;

public class AppListAdapter extends SelectableAdapter<AppInfo> {

    public AppListAdapter(Context context, List<AppInfo> apps)
    {
        super(context, R.layout.item_app, apps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row already has the item_app layout and is only refilled; attachToRoot false
        // leaves adding the row to the ListView.
        if( convertView == null )
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_app, parent, false);

        // All three views are set on every call, since a reused row still shows the app last bound
        // to it.
        AppInfo app = getItem(position);
        ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(app.getIcon());
        ((TextView) convertView.findViewById(R.id.app_name)).setText(app.getName());
        ((TextView) convertView.findViewById(R.id.app_version)).setText(app.getVersion());
        return convertView;
    }
}
