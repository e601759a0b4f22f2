package com.sollatra.automaticcallrecorder.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sollatra.automaticcallrecorder.R;

/**
 * Rows of numbers with their names. A row's menu button is reported to the listener; in search
 * mode a row has a check box instead, which reads and sets the number's isChecked.
 */
public class NumbersAdapter extends ArrayAdapter<Number> {

    public interface NumbersAdapterListener {
        void onMenuClick(Number number, View v);
    }

    private final int mResource;
    private final NumbersAdapterListener mListener;
    private boolean searchMode = false;

    public NumbersAdapter(Context context, int resource, NumbersAdapterListener listener) {
        super(context, resource);
        mResource = resource;
        mListener = listener;
    }

    public void setSearchMode() {
        searchMode = true;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);

        final Number number = getItem(position);

        ((TextView) convertView.findViewById(R.id.name)).setText(number.getDisplayName());
        ((TextView) convertView.findViewById(R.id.number)).setText(number.getNumber());

        if (searchMode) {
            CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
            // The listener is cleared first, so restoring a recycled row's state changes no number.
            check.setOnCheckedChangeListener(null);
            check.setChecked(number.isChecked);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    number.isChecked = isChecked;
                }
            });
        } else {
            convertView.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onMenuClick(number, v);
                }
            });
        }
        return convertView;
    }
}
