package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.bottomsheet.WheelView;

import java.util.List;

/** A bottom sheet with a wheel of labels; Done tells the listener the label picked and closes the sheet. */
public class ListBottomSheet extends BottomSheetDialog {

    public interface ListChangeListener {
        /** From the position picked before (or the one the sheet opened at) to the one picked now, and its label. */
        void onListChangeListener(WheelView wheelView, int oldPosition, int newPosition, String label);
    }

    final WheelView wheelView;
    int pickedPosition;

    public ListBottomSheet(Context context, final List<String> labels, int position, final ListChangeListener listener) {
        super(context);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_bottom_sheet, null);
        wheelView = view.findViewById(R.id.listSheetWheel);
        wheelView.setLabels(labels);
        wheelView.setValue(position);
        pickedPosition = position;
        view.findViewById(R.id.listSheetDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newPosition = wheelView.getValue();
                listener.onListChangeListener(wheelView, pickedPosition, newPosition, labels.get(newPosition));
                pickedPosition = newPosition;
                dismiss();
            }
        });
        setContentView(view);
    }
}
