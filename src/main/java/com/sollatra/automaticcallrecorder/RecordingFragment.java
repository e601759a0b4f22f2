/*
 * Shows the recorded calls in a sectioned RecyclerView and drives selection, search and bulk
 * actions on them. visibleCalls is the list on screen; it is the same instance handed to
 * CallAdapter, and initiateAdapter re-sorts it in place and then rebuilds the date or name
 * sections for ChronologicalSectionAdapter. Row taps and selection toggles come back from
 * CallAdapter as Handler messages, which open the player or update the selection count in the host
 * activity. The host must be MainActivity, and mActivity is only set in onActivityCreated, so
 * handler messages and action-mode calls rely on that having run.
 */
package com.sollatra.automaticcallrecorder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sollatra.automaticcallrecorder.adapters.Call;
import com.sollatra.automaticcallrecorder.adapters.CallAdapter;
import com.sollatra.automaticcallrecorder.adapters.ChronologicalSectionAdapter;
import com.sollatra.automaticcallrecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordingFragment extends Fragment {

    public RecordingFragment() {
    }

    private MainActivity mActivity;
    private RecyclerView mRecyclerView;
    CallAdapter mCallAdapter;
    ChronologicalSectionAdapter mSectionAdapter;
    /**
     * Receives the PLAY and CHECKED_CHANGED messages posted by CallAdapter's row listeners.
     */
    private final Handler mHandler = new Handler(new MessageHandler());
    private ChronologicalSectionAdapter.Section[] mSections;
    private View rootView;
    /**
     * Full list saved while a search is active, so an empty query can restore it; null when no
     * search is running.
     */
    private List<Call> dataRecovery = null;
    /**
     * List currently shown; it starts empty so onCreateView can build the adapter before
     * setDataset is ever called.
     */
    private List<Call> visibleCalls = new ArrayList<>();

    // 0 groups by date, anything else by name
    private int groupMode = 0;
    private View emptyStateView;

    /**
     * Before onCreateView has built the adapters this only stores the list, which onCreateView
     * then displays.
     */
    public void setDataset(List<Call> calls) {
        visibleCalls = calls;
        if (mSectionAdapter != null)
            initiateAdapter(groupMode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException unless the host activity is MainActivity.
        this.mActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recording, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        emptyStateView = rootView.findViewById(R.id.empty_state);

        mRecyclerView.setHasFixedSize(true); // Avoiding measuring calls
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Both adapters are created here, so initiateAdapter does nothing until the view exists.
        mCallAdapter = new CallAdapter(getContext(), visibleCalls, mHandler);
        mSectionAdapter = new ChronologicalSectionAdapter(getContext(), mCallAdapter);

        mRecyclerView.setAdapter(mSectionAdapter);

        initiateAdapter(groupMode);


        return rootView;
    }

    public void setGroupMode(int groupMode) {
        this.groupMode = groupMode;
        initiateAdapter(this.groupMode);
    }

    /**
     * Sorts visibleCalls in place, hands it to CallAdapter, derives sections from the sorted order
     * and only then notifies, so rows and section headers change together.
     */
    private void initiateAdapter(int groupMode) {
        if (mCallAdapter == null)
            return;

        // The empty state appears only when nothing is visible, for example when a search matches
        // no call.
        emptyStateView.setVisibility(visibleCalls.size() == 0 ? View.VISIBLE : View.GONE);

        // Ordering items for sections
        if (this.groupMode == 0) {
            Collections.sort(visibleCalls, new Utils.DateComparator());
        } else {
            Collections.sort(visibleCalls, new Utils.NameComparator());
        }

        // Data feeding
        mCallAdapter.setData(visibleCalls);

        ChronologicalSectionAdapter.Section[] sections = Utils.generateSections(visibleCalls, groupMode);

        mSectionAdapter.setSections(sections);
        mCallAdapter.notifyDataSetChanged();
    }

    private class MessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            // PLAY carries the tapped Call as obj; CHECKED_CHANGED carries nothing and only
            // triggers a recount. Other codes return false, so the Handler falls back to its own
            // handleMessage.
            if (msg.what == CallAdapter.PLAY) {
                Call call = (Call) msg.obj;

                if (call == null)
                    return true;

                // Any open selection bar or search bar is closed before leaving for the player.
                mActivity.closeEditBox();
                mActivity.closeSearchBox();

                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                intent.putExtra(PlayerActivity.CALL_ITEM, call);
                // Started from the activity rather than the fragment, so PLAYER_RESULT is delivered
                // to the activity's onActivityResult.
                getActivity().startActivityForResult(intent, MainActivity.PLAYER_RESULT);

                return true;
            } else if (msg.what == CallAdapter.CHECKED_CHANGED) {
                updateSelection();
                return true;
            }
            return false;
        }
    }

    /**
     * Clears every selection flag and pending check animation when the action mode ends, so the
     * rebind draws plain rows without animating.
     */
    public void onActionModeDestroyed() {

        for (Call call : visibleCalls) {
            if (call.isSelected) {
                call.isSelected = false;
                call.setShowCheckAnimation(false);
            }
        }

        if (mCallAdapter != null) {
            mCallAdapter.notifyDataSetChanged();
        }
    }

    public void onActionModeItemClick(int menuItemId) {
        // Selected calls are collected before the switch, so each action works on the calls
        // selected at the moment of the click.
        List<Call> selectedCalls = new ArrayList<>();
        for (Call call : visibleCalls) {
            if (call.isSelected) {
                selectedCalls.add(call);
            }
        }

        switch (menuItemId) {
            case R.id.add_favourite:
                addToFavourite(selectedCalls);
                break;
            case R.id.delete:
                // This only shows a confirmation dialog; the deletion runs later in its positive
                // callback, after the edit box below has already been closed.
                deleteMultiAlert(selectedCalls);
                break;
            // Select-all returns early so the edit box stays open and updateSelection shows the
            // new count; the other actions close the box afterwards.
            case R.id.selectAll:
                for (Call call : visibleCalls) {
                    call.isSelected = true;
                }
                mCallAdapter.notifyDataSetChanged();
                updateSelection();
                return;
            case R.id.share:
                shareMultiple(selectedCalls);
                break;
        }

        mActivity.closeEditBox();
    }


    /**
     * Counts the selected visible calls and shows the count in the activity's edit box, e.g. three
     * selected shows "3"; with none selected it closes the box.
     */
    public void updateSelection() {
        int itemChecked = 0;
        for (Call call : visibleCalls) {
            if (call.isSelected)
                itemChecked++;
        }

        if (itemChecked > 0)
            mActivity.openEditBox(itemChecked + "");
        else
            mActivity.closeEditBox();
    }

    /**
     * The first non-empty query saves the full list in dataRecovery, and later queries filter that
     * saved list rather than the previous result, so a query can both narrow and widen. An empty
     * query restores the saved list, or does nothing if no search was active.
     */
    public void search(String query) {
        if (query.equals("")) {
            if (dataRecovery == null)
                return;
            visibleCalls = dataRecovery;
            dataRecovery = null;
        } else {
            if (dataRecovery == null)
                dataRecovery = visibleCalls;

            // A new list is built, so sorting the filtered results never reorders the saved full
            // list.
            visibleCalls = new ArrayList<>();
            for (Call call : dataRecovery) {
                if (Utils.match(call, query))
                    visibleCalls.add(call);
            }
        }

        initiateAdapter(groupMode);
    }

    public void deleteMultiAlert(final List<Call> calls) {
        // getActivity and getString need the fragment to be attached.
        if (!isAdded())
            return;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_allert)
                .content(calls.size() + " " + getString(R.string.multi_records_deleting_alert))
                .positiveText(getString(android.R.string.yes))
                .negativeText(getString(android.R.string.cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // For example, three calls give "3 calls deleted" and one call gives "1
                        // call deleted".
                        int size = calls.size();
                        mActivity.deleteCalls(calls);
                        mActivity.showMessage(size > 1 ? size + " calls deleted" : "1 call deleted");
                        mActivity.initiateData();
                        mCallAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    /**
     * Toggles each selected call on its own rather than giving them all one state: with one
     * favourite and one plain call selected, the first goes to listRemoved and the second to
     * listAdded, and both lists go to the activity.
     */
    private void addToFavourite(List<Call> selectedItems) {

        List<Call> listAdded = new ArrayList<>();
        List<Call> listRemoved = new ArrayList<>();
        for (Call call : selectedItems) {
            boolean newState = !call.isFavouriteCall();
            call.setFavourite(newState);

            if (newState) {
                listAdded.add(call);
            }else{
                listRemoved.add(call);
            }
        }

        mActivity.updateFavourites(listAdded, listRemoved);
    }

    /**
     * Shares the selected recordings as content URIs from the FileProvider whose authority is the
     * package name followed by ".provider"; the read-grant flag lets the receiving app open them.
     */
    private void shareMultiple(List<Call> selectedItems) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<Uri> files = new ArrayList<>();
        for (Call call : selectedItems) {
            File file = new File(call.getRecordingPath());
            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", file);
            files.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(Intent.createChooser(intent, "Share via"));
    }
}
