/*
 * Binds the store screen's configured actions into a row of cells, each showing the action's name
 * and an icon looked up by drawable name in the app's resources. Cell and icon sizes come from the
 * screen width given to the constructor. They are fixed once, when a view holder is made.
 */
package com.jalvivio.client.android.app.orderahead.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivio.client.android.app.orderahead.R;
import com.jalvivio.client.android.app.orderahead.activity.StoreInfoActivity;

import java.util.List;

/**
 * The action row of the store screen: one cell a configured action, its icon (a drawable named in the config)
 * over its name; a cell is a fifth of the screen wide, its icon a tenth.
 */
public class StoreInfoActionAdapter extends RecyclerView.Adapter<StoreInfoActionAdapter.ViewHolder> {

    Context context;
    List<StoreInfoActivity.StoreInfoActionInfo> actionInfoList;
    int screenWidth;

    public StoreInfoActionAdapter(Context context, List<StoreInfoActivity.StoreInfoActionInfo> actionInfoList, int screenWidth, int screenHeight) {
        this.context = context;
        this.actionInfoList = actionInfoList;
        this.screenWidth = screenWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching so the RecyclerView adds it, while its layout params already
        // exist and can be resized.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_info_action_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // A width of 0 or less keeps the layout's own sizes; with 1080 px the cell is 216 px wide
        // and the icon 108 px square.
        if (screenWidth > 0) {
            view.getLayoutParams().width = screenWidth / 5;
            holder.actionImageView.getLayoutParams().width = screenWidth / 10;
            holder.actionImageView.getLayoutParams().height = screenWidth / 10;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StoreInfoActivity.StoreInfoActionInfo actionInfo = actionInfoList.get(position);
        holder.actionTextView.setText(actionInfo.getActionName());
        // The icon is resolved by name, as a drawable in this app's package, on each bind.
        holder.actionImageView.setImageResource(context.getResources().getIdentifier(actionInfo.getIconName(), "drawable", context.getPackageName()));
    }

    @Override
    public int getItemCount() {
        return actionInfoList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView actionImageView;
        final TextView actionTextView;

        ViewHolder(View itemView) {
            super(itemView);
            actionImageView = (ImageView) itemView.findViewById(R.id.storeInfoActionImageView);
            actionTextView = (TextView) itemView.findViewById(R.id.storeInfoActionTextView);
        }
    }
}
