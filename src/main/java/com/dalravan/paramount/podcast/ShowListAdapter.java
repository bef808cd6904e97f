/*
 * Backs a ListView with one row per ShowTV, showing its title, synopsis, start time and a live or
 * offline marker. getView reuses recycled rows through a ShowViewHolder kept as the row's tag, so
 * the text views are looked up only when a row is first inflated. getItem and getItemId return
 * fixed values, null and 0, instead of reading the list.
 */
package com.dalravan.paramount.podcast;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalravan.paramount.R;
import com.dalravan.paramount.model.ShowTV;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ShowListAdapter extends BaseAdapter {

    private Activity activity = null;
    private ArrayList<ShowTV> shows = null;

    public ShowListAdapter(Activity activity, ArrayList<ShowTV> shows) {
        this.activity = activity;
        this.shows = shows;
    }

    @Override
    public int getCount() {
        return shows.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ShowTV s = shows.get(position);
        String t = s.getTitle();
        String synopsis = s.getSynoptic();
        // Turns the broadcast time, in epoch milliseconds, into a 24-hour "HH:mm" in the device's
        // default time zone, so 9:05 pm shows as 21:05.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(s.getDiffusion_time());
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");

        
        ShowViewHolder holder = null;

        if(convertView == null) {
            // Inflates with no parent, so the root's layout attributes from the XML are not
            // applied during inflation.
            convertView = (View) this.activity.getLayoutInflater().inflate(R.layout.tv_list_item, null);
            // Both typefaces load the same asset, once for each newly inflated row.
            Typeface myCustomFont = Typeface.createFromAsset(activity.getApplication().getAssets(), "fonts/OPENSANS-REGULAR.TTF");
            Typeface synopsisCustomFont = Typeface.createFromAsset(activity.getApplication().getAssets(), "fonts/OPENSANS-REGULAR.TTF");
            holder = new ShowViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.thumbnail_title);
            holder.titleText.setTypeface(myCustomFont);

            ImageView img = (ImageView) convertView.findViewById(R.id.tvListItemImage);
            holder.timeText = (TextView) convertView.findViewById(R.id.tvListItemTime);
            holder.timeText.setTypeface(myCustomFont);
            holder.synopsisText = (TextView) convertView.findViewById(R.id.tvListItemSynopsis);
            holder.synopsisText.setTypeface(synopsisCustomFont);
            holder.synopsisText.setText(synopsis);

            holder.titleText.setText(t);
            holder.timeText.setText(format.format(c.getTime()));
            // The tag lets later calls with this row skip the view lookups.
            convertView.setTag(holder);
        }
        else {
            // A recycled row keeps the fonts from its inflation, so only the texts change here.
            holder = (ShowViewHolder) convertView.getTag();
            holder.titleText.setText(t);
            holder.synopsisText.setText(synopsis);
            holder.timeText.setText(format.format(c.getTime()));
        }

        // Looked up on every call, because the holder does not cache this view.
        ImageView channelLiveImage = (ImageView) convertView.findViewById(R.id.tvListChannelLiveImage);

        // Both branches set the time colour and the icon, so a recycled row never keeps the
        // previous show's live state.
        if(s.isOnline()){
            holder.timeText.setTextColor(Color.parseColor("#57B3AE"));
            channelLiveImage.setImageResource(R.drawable.channel_live);
        }else{
            holder.timeText.setTextColor(Color.parseColor("#FFFFFF"));
            channelLiveImage.setImageResource(R.drawable.channel_offline);

        }
        return convertView;
    }
}
