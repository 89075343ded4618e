package com.jalvivio.client.android.app.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/** A bottom sheet listing labels; the listener styles each row and hears which one is picked. */
public class BottomSheetComponent {

    public interface OnItemClickListener {
        /** The row picked, by its label and its position in the list given. */
        void onItemClick(String item, int position);

        /** Sets the row's label on its TextView. */
        void onSetTextValue(TextView textView, int position, SpannableString item);
    }

    final Context context;
    final ArrayList<String> items;
    OnItemClickListener onItemClickListener;

    public BottomSheetComponent(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /** Builds, without showing it, the sheet with one row per label (the list has the id android.R.id.list). */
    public BottomSheetDialog createListBottomSheet() {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        ListView listView = new ListView(dialog.getContext());
        listView.setId(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                if (onItemClickListener != null) {
                    onItemClickListener.onSetTextValue(row, position, new SpannableString(items.get(position)));
                }
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(items.get(position), position);
                }
            }
        });
        dialog.setContentView(listView);
        return dialog;
    }
}
