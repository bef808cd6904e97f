/*
 * Caches a list row's three text views, stored as the row's tag.
 */
package com.dalravan.paramount.podcast;

import android.widget.TextView;

public class ShowViewHolder {


    public TextView titleText;
    public TextView synopsisText;
    public TextView timeText;
}
