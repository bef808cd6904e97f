/*
 * Fills a RecyclerView grid with one large header for a featured MediaElement, followed by tiles
 * for the entries of a list. getItemViewType marks position 0 as the header and every other
 * position as a tile. onCreateViewHolder sizes each inflated view from the screen width, and
 * onBindViewHolder loads its images through Glide and styles its title with spans. Both holders
 * pass taps to the listener given to setOnItemClickListener and ignore them while none is set. The
 * header's content comes from the show field, and tile position p shows shows.get(p), so
 * shows.get(0) appears in no tile.
 */
package com.dalravan.paramount.podcast;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class CarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerView.OnItemTouchListener{

    /**
     * The featured element; it is drawn only in the header.
     */
    MediaElement show;
    /**
     * Its size is the item count, and the tile at position p reads index p.
     */
    List<MediaElement> shows;
    private OnItemClickListener clickListener;
    /**
     * Picks the q letter that buildImageUrl puts into the image URL.
     */
    enum ImageQuality {LOW, MEDIUM, HIGH}
    /**
     * Supplies the window metrics that size the views and serves as the Glide context.
     */
    Activity activity;

    public CarouselAdapter(MediaElement show, List<MediaElement> shows, Activity activity) {
        this.show = show;
        this.shows = shows;
        this.activity = activity;
    }

    /**
     * Keeps a 720:400 aspect ratio in integer math, multiplying before dividing so precision is
     * kept: a width of 1080 gives 432000 / 720 = 600.
     */
    private int toHeight(int width){

        return width * 400/720;
    }

    /**
     * Undoes a shift of one: onBindViewHolder passes position + 1, so the tile at position 3 reads
     * shows.get(3).
     */
    private MediaElement getShow(int position) {
        return shows.get(position - 1);
    }


    /**
     * Each branch replaces only the height in the GridLayoutManager params and keeps the width
     * from the layout file, and the cast requires the RecyclerView to use a grid layout manager.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // view type 0 is the header, 1 a tile
        if (viewType == 0) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.generic_top_media_header, parent, false);
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // On a screen 1080 pixels wide, the header is 600 pixels tall.
            lp.height = toHeight(displaymetrics.widthPixels);
            view.setLayoutParams(lp);
            return new CarouselAdapter.HeaderViewHolder(view);
        } else if (viewType == 1) {
            // On a screen 1080 wide, the tile width is 486 and toHeight gives 486 * 400 / 720 =
            // 270.
            int width = computeTileWidth(activity);
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_tile, parent, false);
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            lp.height = toHeight(width);
            view.setLayoutParams(lp);
            return new CarouselAdapter.TileViewHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

    }

    /**
     * Takes the text after "thumbnail/" as the v parameter and lets the quality tier choose the q
     * letter, so "media/thumbnail/abc" gives v=abc. A path without "thumbnail/" leaves v empty.
     */
    private String buildImageUrl(String v, CarouselAdapter.ImageQuality quality) {

        Pattern regex = Pattern.compile("(thumbnail\\/)(.+)");
        Matcher matcher = regex.matcher(v);

        String url = "";
        String videoId = "" ;

        // The greedy group takes the rest of the line on the first match, so
        // "a/thumbnail/b/thumbnail/c" yields "b/thumbnail/c". Only a later line can replace it,
        // and the last match wins.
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

    /**
     * Truncates 45% of the current screen width, so 1080 gives 486. The metrics are read on each
     * call, so the result follows rotation.
     */
    private int computeTileWidth(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        return (int) (displaymetrics.widthPixels * 0.45);
    }

    @Override
    public int getItemCount() {
        // The header takes position 0 out of this count, so tiles fill positions 1 to size - 1.
        return shows.size();
    }


    /**
     * Replaces any earlier listener. Passing null turns reporting off, because both holders check
     * for it.
     */
    public void setOnItemClickListener(CarouselAdapter.OnItemClickListener listener) {
        clickListener = listener;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {



        if(holder instanceof CarouselAdapter.HeaderViewHolder){

            CarouselAdapter.HeaderViewHolder headerViewHolder = (CarouselAdapter.HeaderViewHolder) holder;

            String imageUrl_LOW = buildImageUrl(show.getThumbnailUrl(), CarouselAdapter.ImageQuality.LOW);
            String imageUrl_MEDIUM = buildImageUrl(show.getThumbnailUrl(), CarouselAdapter.ImageQuality.MEDIUM);
            String imageUrl_BANNER = buildImageUrl(show.getThumbnailUrl(), CarouselAdapter.ImageQuality.HIGH);

            // The full request loads the medium image while the low one, center-cropped and loaded
            // with the application context, shows as its thumbnail. transition changes this same
            // builder, so the crossfade carries into the chain below.
            com.bumptech.glide.RequestBuilder<Drawable> fullRequest = com.bumptech.glide.Glide.with(activity)
                    .load(imageUrl_MEDIUM);
            fullRequest.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());

            // Decodes at 1440 by 800, the same 720:400 ratio as the header view.
            fullRequest
                    .thumbnail(com.bumptech.glide.Glide.with(activity.getApplicationContext())
                            .load(imageUrl_LOW)
                            .centerCrop())
            .override(1440, 800).into(headerViewHolder.imageView);

            Spanned htmlTitle = Html.fromHtml("<b>"+show.getSubtitle()+"</b>");

            // Pads a copy of the title with a space on each side, so the white background extends
            // past the first and last letters; the element keeps its title.
            String t = " "+show.getTitle()+" ";
            // The index is -1 when the title has no line break, and it is used only inside the
            // contains check below. Indices come from t before upper-casing and are applied to the
            // upper-cased copy.
            int subtitleStart = t.indexOf("\n");
            int subtitleEnd = t.length();
            SpannableString ss = new SpannableString(t.toUpperCase());
            ss.setSpan(new BackgroundColorSpan(Color.WHITE), 0, t.length(), 0);


            // Restyles everything after the first line break. For the title "Show\nEp 1", t is "
            // Show\nEp 1 " with the newline at 5, so spans 6 to 11 cover "EP 1 ": the transp
            // colour over the white background, black text and bold italic.
            if(t.contains("\n")){

                ss.setSpan(new BackgroundColorSpan(androidx.core.content.ContextCompat.getColor(activity.getApplicationContext(), R.color.transp)), subtitleStart + 1, subtitleEnd, 0); // set color
                ss.setSpan(new ForegroundColorSpan(Color.BLACK), subtitleStart + 1, subtitleEnd, 0);
                ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), subtitleStart + 1, subtitleEnd, 0);

            }

            headerViewHolder.titleView.setText(ss);


        }else if(holder instanceof CarouselAdapter.TileViewHolder){

            // getShow subtracts the one added here, so the tile at position p binds shows.get(p).
            MediaElement s = getShow(position + 1);

            CarouselAdapter.TileViewHolder tileViewHolder = (CarouselAdapter.TileViewHolder) holder;

            String imageUrl_LOW = buildImageUrl(s.getThumbnailUrl(), CarouselAdapter.ImageQuality.LOW);
            String imageUrl_MEDIUM = buildImageUrl(s.getThumbnailUrl(), CarouselAdapter.ImageQuality.MEDIUM);
            String imageUrl_HIGH = buildImageUrl(s.getThumbnailUrl(), CarouselAdapter.ImageQuality.HIGH);

            // Recomputes the size that onCreateViewHolder gave the tile, so Glide decodes at the
            // tile's own dimensions.
            int width = computeTileWidth(activity);
            int height = toHeight(width);

            com.bumptech.glide.RequestBuilder<Drawable> fullRequest = com.bumptech.glide.Glide.with(activity)
                    .load(imageUrl_MEDIUM);
            fullRequest.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());

            fullRequest
                    .thumbnail(com.bumptech.glide.Glide.with(activity.getApplicationContext())
                            .load(imageUrl_LOW)
                            .centerCrop())
                    .override(width, height).into(tileViewHolder.imageView);

            // The upper-cased, padded title is a new string; the element keeps its title.
            String t = " "+s.getTitle().toUpperCase()+" ";

            SpannableString ss = new SpannableString(t);
            ss.setSpan(new BackgroundColorSpan(Color.WHITE), 0, t.length(), 0);
            // QuoteSpan indents the text by its leading margin, and with a transparent stripe only
            // that indent shows, not a bar.
            ss.setSpan(new QuoteSpan(Color.TRANSPARENT), 0, t.length(), 0);

            tileViewHolder.titleView.setText(ss);
        }

    }

    /**
     * Only position 0 is the header, so a non-empty list has exactly one header row.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        }

        return 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Finds the image and title views once, so that binding only has to set content.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        ImageView imageView;

        public HeaderViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.topMedia_image);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the item view with the unshifted adapter position, so the header
                    // reports 0.
                    if(clickListener!=null)
                        clickListener.onItemClick(view, getAdapterPosition());
                }
            });
            titleView = (TextView) view.findViewById(R.id.header_title);
        }

    }

    class TileViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        private final TextView titleView;

        public TileViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the adapter position plus one, so the tile at position 2, which
                    // displays shows.get(2), reports 3.
                    if(clickListener!=null)
                        clickListener.onItemClick(view, getAdapterPosition() + 1);
                }
            });
            imageView = (ImageView) view.findViewById(R.id.thumbnail_image);
            titleView = (TextView) view.findViewById(R.id.thumbnail_title);
        }

    }

    /**
     * These touch callbacks do nothing. onInterceptTouchEvent returning false lets touches reach
     * the children, so taps get to the holders' click listeners.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    /**
     * Receives the tapped item view and the position reported by its holder.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

}
