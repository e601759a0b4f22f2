/*
 * ArrayAdapter that renders each Bookmark as a row with its name and its time as mm:ss. Row taps
 * and menu-button taps are forwarded to the BookmarkAdapterListener supplied by the owner, and the
 * adapter itself does nothing more with the bookmark.
 */
package com.sollatra.automaticcallrecorder.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sollatra.automaticcallrecorder.R;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<Bookmark> {

    public interface BookmarkAdapterListener {
        void onMenuClick(Bookmark bookmark, View button);
        void onBookmarkSelected(Bookmark bookmark);
    }

    @NonNull
    private BookmarkAdapterListener mListener;

    public BookmarkAdapter(Context context, int resource, List<Bookmark> objects, @NonNull BookmarkAdapterListener listener) {
        super(context, resource, objects);
        mListener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled rows are reused, so every text and listener below is set again on each call.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_bookmark_item, parent, false);

        final Bookmark bookmark = getItem(position);

        ((TextView) convertView.findViewById(R.id.tittle)).setText(bookmark.getName());

        // Milliseconds become whole seconds, then minutes and seconds: 75000 gives 75, shown as
        // "01:15".
        long time = bookmark.getTime() / 1000L;

        ((TextView) convertView.findViewById(R.id.current)).setText(String.format("%02d:%02d", time/60, time%60));

        // Events
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onBookmarkSelected(bookmark);
            }
        });

        // The tapped button view is passed to the listener along with the bookmark.
        convertView.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onMenuClick(bookmark, v);
            }
        });
        return convertView;
    }

}
