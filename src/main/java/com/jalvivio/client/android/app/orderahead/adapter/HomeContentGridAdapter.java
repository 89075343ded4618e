package com.jalvivio.client.android.app.orderahead.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.orderahead.R;
import com.jalvivio.client.android.app.orderahead.activity.HomeActivity;
import com.jalvivio.client.android.app.orderahead.helper.PreferencesManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home tiles, one process-wide instance. A tile opens what its row names: "checkin" checks in, "recharge"
 * opens the recharge screen once the account's email is settled, a url opens that link, any other page the screen
 * of that name in the activity package. The check-in tile shows the live check-in code in place of its icon.
 */
public class HomeContentGridAdapter extends RecyclerView.Adapter<HomeContentGridAdapter.ViewHolder> {

    private static HomeContentGridAdapter instance;

    Context context;
    int displayHeight;
    List<HomeActivity.HomeContentInfo> contentList;
    /** The validity of the check-in code when the tiles were made: "valid" + validMinutes + validUnit. */
    String validMinutes;
    String validUnit;
    /** The bound view holder of each tile, by page. */
    final Map<String, ViewHolder> viewHolders = new HashMap<>();

    private HomeContentGridAdapter(Context context, int displayHeight, List<HomeActivity.HomeContentInfo> contentList,
                                   String validMinutes, String validUnit) {
        this.context = context;
        this.displayHeight = displayHeight;
        this.contentList = contentList;
        this.validMinutes = validMinutes;
        this.validUnit = validUnit;
    }

    /** Makes the instance; tiles are a sixth of the display high, the check-in tile shows the stored code. */
    public static HomeContentGridAdapter GetInstance(Context context, int displayWidth, int displayHeight, List<HomeActivity.HomeContentInfo> contentList,
                                                     Store selectedStore, String checkInCode, String validMinutes, String validUnit) {
        instance = new HomeContentGridAdapter(context, displayHeight, contentList, validMinutes, validUnit);
        return instance;
    }

    /** The instance made last, or null after clear. */
    public static HomeContentGridAdapter GetInstance() {
        return instance;
    }

    /** Drops the tiles and this instance. */
    public void clear() {
        contentList.clear();
        viewHolders.clear();
        notifyDataSetChanged();
        if (instance == this) {
            instance = null;
        }
    }

    /** The view holder that shows the tile of that page, or null. */
    public ViewHolder getViewHolder(HomeActivity.HomeContentInfo contentInfo) {
        return viewHolders.get(contentInfo.getPage());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_content_grid_item, parent, false);
        view.getLayoutParams().height = displayHeight / 6;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HomeActivity.HomeContentInfo contentInfo = contentList.get(position);
        contentInfo.setPosition(position);
        viewHolders.values().remove(holder);
        viewHolders.put(contentInfo.getPage(), holder);
        holder.contentTextView.setText(contentInfo.getName());
        holder.contentImageView.setImageDrawable(ContextCompat.getDrawable(context,
                context.getResources().getIdentifier(contentInfo.getIcon(), "drawable", context.getPackageName())));
        String code = new PreferencesManager(context).getStringValue("CheckInCode");
        boolean showCode = contentInfo.getPage().equalsIgnoreCase("checkin") && !TextUtils.isEmpty(code);
        holder.optionsLayout.setVisibility(showCode ? View.GONE : View.VISIBLE);
        holder.checkInLayout.setVisibility(showCode ? View.VISIBLE : View.GONE);
        holder.checkInCodeTextView.setText(code);
        if (showCode && holder.checkInValidityTextView.length() == 0 && !TextUtils.isEmpty(validMinutes)) {
            holder.checkInValidityTextView.setText(context.getString(R.string.home_code_valid) + validMinutes.trim() + validUnit);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open((HomeActivity) v.getContext(), contentInfo);
            }
        });
    }

    /** Opens the tile's page from the home that shows it (the adapter may outlive the home it was made with). */
    void open(HomeActivity homeActivity, HomeActivity.HomeContentInfo contentInfo) {
        if (contentInfo.getPage().equalsIgnoreCase("checkin")) {
            homeActivity.new CheckInProcess(true, homeActivity).execute();
        } else if (contentInfo.getPage().equalsIgnoreCase("recharge")) {
            homeActivity.new RetrieveUserInformationRecharge().execute();
        } else if (!TextUtils.isEmpty(contentInfo.getUrl())) {
            homeActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contentInfo.getUrl())));
        } else {
            homeActivity.startActivity(new Intent().setClassName(homeActivity,
                    homeActivity.getPackageName() + ".activity." + contentInfo.getPage()));
        }
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final View optionsLayout;
        final View checkInLayout;
        final TextView contentTextView;
        final ImageView contentImageView;
        final TextView checkInCodeTextView;
        final TextView checkInValidityTextView;

        ViewHolder(View itemView) {
            super(itemView);
            optionsLayout = itemView.findViewById(R.id.homeContentOptionsLayout);
            checkInLayout = itemView.findViewById(R.id.homeContentCheckInLayout);
            contentTextView = (TextView) itemView.findViewById(R.id.homeContentTextView);
            contentImageView = (ImageView) itemView.findViewById(R.id.homeContentImageView);
            checkInCodeTextView = (TextView) itemView.findViewById(R.id.homeContentCheckInCodeTextView);
            checkInValidityTextView = (TextView) itemView.findViewById(R.id.homeContentCheckInValidityTextView);
        }

        public View getOptionsLayout() {
            return optionsLayout;
        }

        public View getCheckInLayout() {
            return checkInLayout;
        }

        public TextView getContentTextView() {
            return contentTextView;
        }

        public ImageView getContentImageView() {
            return contentImageView;
        }

        public TextView getCheckInCodeTextView() {
            return checkInCodeTextView;
        }

        public TextView getCheckInValidityTextView() {
            return checkInValidityTextView;
        }
    }
}
