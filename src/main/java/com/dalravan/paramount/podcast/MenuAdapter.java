/*
 * Lists fixed navigation entries and tells a listener which section was tapped. The constructor
 * fills items in display order. onCreateViewHolder saves the parent's context before building each
 * holder, whose constructor needs that context to load the bold font from assets. bind records the
 * item on the holder, so the click handler can report that item's section.
 */
package com.dalravan.paramount.podcast;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    private final MenuAdapter.OnMenuSectionListener listener;
    List<MenuItem> items;
    private Context context;

    public MenuAdapter(MenuAdapter.OnMenuSectionListener listener) {
        this.listener = listener;
        // Builds the items here, so getItemCount is valid before the adapter is attached.
        buildItems();
    }

    /**
     * Replaces the list with a new one on each call, and the order of adds is the display order.
     * RADIOS has no entry.
     */
    public void buildItems() {

        items = new ArrayList<MenuItem>();
        items.add(new MenuItem("VIDEOS", MenuSection.VIDEOS));
        items.add(new MenuItem("LIVE TV", MenuSection.LIVE));
        items.add(new MenuItem("GRILLE TV", MenuSection.EPG));
        items.add(new MenuItem("CHANNEL STORY", MenuSection.PARAMOUNT_STORY));
        items.add(new MenuItem("PODCASTS", MenuSection.PODCASTS));
        items.add(new MenuItem("INFOS", MenuSection.INFOS));

    }

    @Override
    public void onBindViewHolder(final MenuAdapter.MenuViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MenuAdapter.MenuViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View itemView = null;

        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_item, parent, false);

        // Has to be assigned before the holder below is constructed, because its constructor reads
        // context to load the font.
        context = parent.getContext();

        return new MenuAdapter.MenuViewHolder(itemView);
    }

    /**
     * Holds the label, section and icon resource for one menu row.
     */
    public static class MenuItem {
        private String label;
        public MenuAdapter.MenuSection section;

        private int iconRes;

        public MenuItem(String label, MenuSection section, int iconRes) {
            this.label = label;
            this.section = section;
            this.iconRes = iconRes;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Leaves iconRes at 0, and every item that buildItems creates uses this constructor.
         */
        public MenuItem(String label, MenuAdapter.MenuSection section) {
            this.label = label;
            this.section = section;
        }
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public MenuAdapter.MenuItem item;
        private final ImageView iconView;

        public MenuViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.title_section);
            iconView = (ImageView) view.findViewById(R.id.icon_section);

            // Creates the font from assets once per holder, not on each bind.
            Typeface mediumFace = Typeface.createFromAsset(context.getAssets(),"fonts/OPENSANS-BOLD.TTF");

            titleView.setTypeface(mediumFace);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads item, which bind sets, so a tap reports the section of the row the
                    // holder currently shows.
                    listener.onSectionClick(item.section);

                }
            });

        }

        public void bind(MenuAdapter.MenuItem item) {

            titleView.setText(item.getLabel());
            this.item = item;
            iconView.setImageResource(item.iconRes);

        }
    }

    public enum MenuSection{
        VIDEOS, LIVE, PARAMOUNT_STORY, RADIOS, EPG, INFOS, PODCASTS
    }

    public interface OnMenuSectionListener {
        void onSectionClick(MenuAdapter.MenuSection section);
    }

}
