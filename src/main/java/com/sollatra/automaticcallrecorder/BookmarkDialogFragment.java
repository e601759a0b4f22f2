package com.sollatra.automaticcallrecorder;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sollatra.automaticcallrecorder.adapters.Bookmark;
import com.sollatra.automaticcallrecorder.adapters.BookmarkAdapter;
import com.sollatra.automaticcallrecorder.core.BookmarkProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bottom sheet listing a recording's bookmarks in time order. A tap seeks the player there; each
 * row's menu renames or deletes the bookmark in the database and in the list.
 */
public class BookmarkDialogFragment extends BottomSheetDialogFragment implements BookmarkAdapter.BookmarkAdapterListener {

    private static final int RENAME = 1, DELETE = 2;

    private List<Bookmark> mBookmarks;
    private String mRecordingPath;
    private BookmarkAdapter mAdapter;
    private View mEmptyState;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        List<Bookmark> bookmarks = getArguments().getParcelableArrayList("_PARCELABLE_BOOKMARKS_DATASET");
        mBookmarks = bookmarks != null ? bookmarks : new ArrayList<Bookmark>();
        mRecordingPath = getArguments().getString("_RECORDING_PATH");
        Collections.sort(mBookmarks, new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark lhs, Bookmark rhs) {
                return Long.compare(lhs.getTime(), rhs.getTime());
            }
        });

        mAdapter = new BookmarkAdapter(getContext(), R.layout.layout_bookmark_item, mBookmarks, this);
        ((ListView) view.findViewById(R.id.listview)).setAdapter(mAdapter);
        mEmptyState = view.findViewById(R.id.empty_state);
        updateEmptyState();
        return view;
    }

    private void updateEmptyState() {
        mEmptyState.setVisibility(mBookmarks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBookmarkSelected(Bookmark bookmark) {
        ((PlayerActivity) getActivity()).seekToBookmark(bookmark);
        dismiss();
    }

    @Override
    public void onMenuClick(final Bookmark bookmark, View button) {
        PopupMenu popup = new PopupMenu(getContext(), button);
        popup.getMenu().add(0, RENAME, 0, R.string.rename);
        popup.getMenu().add(0, DELETE, 1, R.string.delete);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == RENAME)
                    rename(bookmark);
                else
                    delete(bookmark);
                return true;
            }
        });
        popup.show();
    }

    private void rename(final Bookmark bookmark) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.rename)
                .widgetColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                .inputRange(3, 50, ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(null, bookmark.getName(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        Bookmark renamed = bookmark.clone();
                        renamed.setName(input.toString());
                        BookmarkProvider.getInstance(getContext()).updateBookmark(mRecordingPath, bookmark, renamed);
                        mBookmarks.set(mBookmarks.indexOf(bookmark), renamed);
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .negativeText(getString(android.R.string.cancel))
                .show();
    }

    private void delete(Bookmark bookmark) {
        BookmarkProvider.getInstance(getContext()).deleteBookmark(mRecordingPath, bookmark);
        mBookmarks.remove(bookmark);
        mAdapter.notifyDataSetChanged();
        updateEmptyState();
    }
}
