/*
 * Shows promoted MediaElements as one wide header holding three elements, followed by single
 * tiles. Position 0 is that header, showing list entries 0, 1 and 2, and each later position p
 * shows entry p + 2. Widths come from the screen height at a 720:400 ratio. Glide loads a low
 * thumbnail and then a medium image for each element. Every tap reports the list index of the
 * tapped element to the listener.
 */
package com.dalravan.paramount.podcast;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.QuoteSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalravan.paramount.R;
import com.dalravan.smv_lib.model.MediaElement;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromoAdapter extends RecyclerView.Adapter {

    /**
     * Receives the list index of the tapped element.
     */
    private OnPromoClickListener clickListener;
    enum ImageQuality {LOW, MEDIUM, HIGH}

    /**
     * The header reads entries 0 to 2, so binding it needs at least three entries.
     */
    private final List<MediaElement> shows;
    private final Activity activity;

    /**
     * Stores only the list and the activity.
     */
    public PromoAdapter(MediaElement show, List<MediaElement> shows, Activity activity) {
        this.shows = shows;
        this.activity = activity;
    }


    /**
     * Keeps a 720:400 ratio, so a width of 486 gives 270.
     */
    private int toHeight(int width){
        return width * 400/720;
    }

    /**
     * Each branch replaces only the width in the GridLayoutManager params, and the heights come
     * from the layout files.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // view type 0 is the triple header, 1 a single tile
        if (viewType == 1) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_tile, parent, false);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            // The cast truncates the height fraction before the integer scaling: with a height of
            // 1080, 305.64 becomes 305, and 305 * 720 / 400 = 549.
            int width = (int) (displaymetrics.heightPixels * 0.283) * 720 / 400;
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            lp.width = width;
            view.setLayoutParams(lp);
            return new PromoAdapter.PromoViewHolder(view);
        } else if (viewType == 0) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.generic_top_media_header, parent, false);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // Here the whole expression stays in double and is cast last: 1080 * 0.6 * 720 / 400 =
            // 1166.4, which becomes 1166.
            int width = (int) ((displaymetrics.heightPixels * 0.6)*720/400);
            lp.width = width;
            view.setLayoutParams(lp);
            // The header layout also holds the views for the second and third images and titles
            // that this holder looks up.
            return new PromoTripleViewHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }


    }

    /**
     * Truncates 45% of the screen width, so 1080 gives 486.
     */
    private int computeTileWidth(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return (int) (displaymetrics.widthPixels * 0.45);
    }

    /**
     * Uses the text after "thumbnail/" as the v parameter and the quality tier to choose the q
     * letter, so "x/thumbnail/42" gives v=42. A path without "thumbnail/" gives an empty v.
     */
    private String buildImageUrl(String v, PromoAdapter.ImageQuality quality) {

        Pattern regex = Pattern.compile("(thumbnail\\/)(.+)");
        Matcher matcher = regex.matcher(v);

        String url = "";
        String videoId = "" ;

        // The greedy group takes the rest of a line on its first match, and a match on a later
        // line replaces it.
        while(matcher.find()){
            videoId = matcher.group(2);
        }

        switch(quality) {
            case LOW:
                url = "https://api.images.example/v2/images?q=L&v="+videoId;
                break;
            case MEDIUM:
                url = "https://api.images.example/v2/images?q=M&v="+videoId;
                break;
            case HIGH:
                url = "https://api.images.example/v2/images?q=H&v="+videoId;
                break;
        }

        return url;
    }


    @Override
    public int getItemCount() {

        // the first three elements share the header item
        return shows.size() - 2;
    }

    /**
     * Loads each element's images into its own header image view and then sets the three titles.
     * No size override is given, so Glide sizes each image to its target view.
     */
    private void bindTriple(PromoTripleViewHolder holder, MediaElement m1, MediaElement m2, MediaElement m3){


        String imageUrl_LOW = buildImageUrl(m1.getThumbnailUrl(), ImageQuality.LOW);
        String imageUrl_MEDIUM = buildImageUrl(m1.getThumbnailUrl(), ImageQuality.MEDIUM);

        // Loads the medium image in full while the low one, center-cropped, shows as a thumbnail.
        // transition changes this same builder, so the crossfade carries into the chain below.
        com.bumptech.glide.RequestBuilder<Drawable> fullRequest = com.bumptech.glide.Glide.with(activity)
                .load(imageUrl_MEDIUM);
        fullRequest.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());

        fullRequest
                .thumbnail(com.bumptech.glide.Glide.with(activity.getApplicationContext())
                        .load(imageUrl_LOW)
                        .centerCrop()).into(holder.firstImage);

        String imageUrl_LOW_2 = buildImageUrl(m2.getThumbnailUrl(), ImageQuality.LOW);
        String imageUrl_MEDIUM_2 = buildImageUrl(m2.getThumbnailUrl(), ImageQuality.MEDIUM);

        com.bumptech.glide.RequestBuilder<Drawable> fullRequest2 = com.bumptech.glide.Glide.with(activity)
                .load(imageUrl_MEDIUM_2);
        fullRequest2.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());

        fullRequest2
                .thumbnail(com.bumptech.glide.Glide.with(activity.getApplicationContext())
                        .load(imageUrl_LOW_2)
                        .centerCrop()).into(holder.secondImage);

        String imageUrl_LOW_3 = buildImageUrl(m3.getThumbnailUrl(), ImageQuality.LOW);
        String imageUrl_MEDIUM_3 = buildImageUrl(m3.getThumbnailUrl(), ImageQuality.MEDIUM);

        com.bumptech.glide.RequestBuilder<Drawable> fullRequest3 = com.bumptech.glide.Glide.with(activity)
                .load(imageUrl_MEDIUM_3);
        fullRequest3.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());

        fullRequest3
                .thumbnail(com.bumptech.glide.Glide.with(activity.getApplicationContext())
                        .load(imageUrl_LOW_3)
                        .centerCrop()).into(holder.thirdImage);


        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int h1 = (int) (displaymetrics.heightPixels * 0.66) * 720 / 400;
        int h2 = (int) (displaymetrics.heightPixels * 0.33) * 720 / 400;

        // Upper-cases each title before buildTitleSpan pads it.
        holder.firstTitle.setText(buildTitleSpan(m1.getTitle().toUpperCase()));
        holder.secondTitle.setText(buildTitleSpan(m2.getTitle().toUpperCase()));
        holder.thirdTitle.setText(buildTitleSpan(m3.getTitle().toUpperCase()));

    }

    /**
     * Adds a space on each side so the white background runs past the first and last letters, so
     * "NEWS" becomes " NEWS " with both spans covering 0 to 6. The transparent QuoteSpan
     * contributes only its leading indent.
     */
    private SpannableString buildTitleSpan(String title) {

        String t = " " + title + " ";

        SpannableString ss = new SpannableString(t);
        ss.setSpan(new BackgroundColorSpan(Color.WHITE), 0, t.length(), 0);
        ss.setSpan(new QuoteSpan(Color.TRANSPARENT), 0, t.length(), 0);
        return ss;
    }

    /**
     * Chooses the binding by the holder's class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        if(holder instanceof PromoViewHolder){

            PromoViewHolder headerViewHolder = (PromoViewHolder) holder;

            // Shifts by two because entries 0 to 2 sit in the header, so position 1 shows entry 3.
            final MediaElement promoLeft = shows.get(position + 2);

            SpannableString ss;

            int width = computeTileWidth(activity);
            int height = toHeight(width);

            {

                String imageUrl_LOW = buildImageUrl(promoLeft.getThumbnailUrl(), ImageQuality.LOW);
                String imageUrl_MEDIUM = buildImageUrl(promoLeft.getThumbnailUrl(), ImageQuality.MEDIUM);

                com.bumptech.glide.RequestBuilder<Drawable> fullRequest = com.bumptech.glide.Glide.with(activity)
                        .load(imageUrl_MEDIUM);
                fullRequest.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());

                fullRequest
                        .thumbnail(com.bumptech.glide.Glide.with(activity.getApplicationContext())
                                .load(imageUrl_LOW)
                                .centerCrop())
                        .into(headerViewHolder.imageView);

                ss = buildTitleSpan(promoLeft.getTitle().toUpperCase());
                headerViewHolder.titleView.setText(ss);
            }



        }else if (holder instanceof PromoTripleViewHolder){

            // This holder type only occurs at position 0, so it always binds the first three
            // entries.
            final MediaElement m1 = shows.get(0);
            final MediaElement m2 = shows.get(1);
            final MediaElement m3 = shows.get(2);

            bindTriple((PromoTripleViewHolder) holder, m1, m2, m3);

        }

    }

    /**
     * Only position 0 is the three-element header.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        }
        return 1;
    }

    /**
     * Replaces any earlier listener.
     */
    public void setOnItemClickListener(PromoAdapter.OnPromoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnPromoClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Only position 0 is the header position.
     */
    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Holds three images with their titles, and each image has its own click handler, so a tap
     * names one element rather than the whole row.
     */
    private class PromoTripleViewHolder extends RecyclerView.ViewHolder {

        public ImageView firstImage;
        private final TextView firstTitle;
        public ImageView secondImage;
        public ImageView thirdImage;
        private final TextView secondTitle;
        private final TextView thirdTitle;

        public PromoTripleViewHolder(View view) {
            super(view);

            firstImage = (ImageView) itemView.findViewById(R.id.thumbnail_image);

            // At adapter position 0 this reports entry 0.
            firstImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener!=null)
                        clickListener.onItemClick(itemView, getAdapterPosition());

                }
            });

            firstTitle = (TextView) itemView.findViewById(R.id.header_title);


            secondImage = (ImageView) itemView.findViewById(R.id.thumbnail_image_2);
            thirdImage = (ImageView) itemView.findViewById(R.id.thumbnail_image_3);

            secondTitle = (TextView) itemView.findViewById(R.id.thumbnail_title_2);
            thirdTitle = (TextView) itemView.findViewById(R.id.thumbnail_title_3);

            // Reports one past the adapter position, which is entry 1.
            secondImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onItemClick(itemView, getAdapterPosition() + 1);

                }
            });

            // Reports two past the adapter position, which is entry 2.
            thirdImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onItemClick(itemView, getAdapterPosition() + 2);

                }
            });

        }
    }

    /**
     * Holds one tile, where a tap anywhere on the item view counts.
     */
    private class PromoViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        ImageView imageView;

        public PromoViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.thumbnail_image);
            titleView = (TextView) itemView.findViewById(R.id.thumbnail_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds the same shift of two as onBindViewHolder, so the tile at position 1
                    // reports entry 3.
                    clickListener.onItemClick(v, getAdapterPosition() + 2);

                }
            });
        }
    }
}
