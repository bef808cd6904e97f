/*
 * A guide day: a date and its shows, one of which updateCurrentShowTv can flag as on air.
 */
package com.dalravan.paramount.model;

import java.util.ArrayList;

public class EPGDay {
    private String date;
    private ArrayList<ShowTV> showsTV;

    public EPGDay() { showsTV = new ArrayList<>(); }

    public String getDate() {
        return date;
    }

    public ArrayList<ShowTV> getShowsTV() {
        return showsTV;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * With ascending start times, i lands on the first show not yet started: times 100, 200, 300
     * at now 250 give i=2, flagging index 1. Nothing is flagged before the first start or after
     * the last, and no flag is ever cleared.
     */
    public void updateCurrentShowTv(){
        if(showsTV.isEmpty())
            return;

        Long currentTime = System.currentTimeMillis();

        int i=0;
        while(i<showsTV.size() && currentTime>=showsTV.get(i).getDiffusion_time()){
            i++;
        }

        if(i==0 && currentTime<showsTV.get(i).getDiffusion_time())
            return;

        if(i==showsTV.size())
            return;

        if(i>0)
            showsTV.get(i-1).setIsOnline(true);
        else
            showsTV.get(0).setIsOnline(true);
        }
}
