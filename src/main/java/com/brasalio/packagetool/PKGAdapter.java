package com.brasalio.packagetool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Binds each PKG to a list_row view, showing its title, version and icon.
 */
public class PKGAdapter extends ArrayAdapter<PKG> {

    public PKGAdapter(Context context, ArrayList<PKG> pkg) {
        // The layout resource is 0 because getView inflates list_row itself, so the base adapter's
        // default text view is never used.
        super(context, 0, pkg);
    }

    // View lookup cache
    public static class ViewHolder {
        TextView title;
        TextView version;
        ImageView icon;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        PKG pkg = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            convertView = inflater.inflate(R.layout.list_row, parent, false);

            viewHolder.title = convertView.findViewById(R.id.listItemPKGTitle);
            viewHolder.version = convertView.findViewById(R.id.listItemPKGVersion);
            viewHolder.icon = convertView.findViewById(R.id.listItemPKGIcon);

            convertView.setTag(viewHolder);
        } else {
            // The cast holds because every row inflated above gets a ViewHolder tag before it can
            // be recycled.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        viewHolder.title.setText(pkg.getTitle());
        viewHolder.version.setText(pkg.getVersion());
        viewHolder.icon.setImageDrawable(pkg.getIcon());

        // Return the completed view to render on screen
        return convertView;
    }
}
