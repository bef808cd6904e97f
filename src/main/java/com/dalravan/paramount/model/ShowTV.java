/*
 * Serializable programme entry holding a start time, texts and a picture URL, with an on-air flag
 * that starts false; setPicture strips width and height query parameters before storing the URL.
 */
package com.dalravan.paramount.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ShowTV implements Serializable {
    public long diffusion_time; //in millisecondi
    public String synoptic;
    public String title;
    public String picture;
    public boolean isOnline;

    public ShowTV(){
        isOnline=false;
    }

    /**
     * Removes the first occurrence of each "&width..." and "&height..." segment:
     * "p?a=1&width=300&height=200" becomes "p?a=1". A parameter right after "?" is kept, since its
     * split piece does not start with width or height.
     */
    private String deleteWidthAndHeight(String url){
        String[] params = url.split("&");
        StringBuffer p2 = new StringBuffer(url);
        ArrayList<String> util = new ArrayList<>();
        for(String param : params){
            if(param.startsWith("width"))
                util.add("&"+param);
            if(param.startsWith("height"))
                util.add("&"+param);
        }
        int i=0;
        for (;i<util.size();i++){
            int index = p2.indexOf(util.get(i));
            p2.delete(index,index+util.get(i).length());
        }
        return p2.toString();
    }

    public long getDiffusion_time() {
        return diffusion_time;
    }

    public String getPicture() {
        return picture;
    }

    public String getSynoptic() {
        return synoptic;
    }

    public String getTitle() {
        return title;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setDiffusion_time(long diffusion_time) {
        this.diffusion_time = diffusion_time;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    /**
     * Stores the URL only after deleteWidthAndHeight has removed its size parameters, so callers
     * needing the original must keep it themselves.
     */
    public void setPicture(String picture) {
        this.picture = deleteWidthAndHeight(picture);
    }

    public void setSynoptic(String synoptic) {
        this.synoptic = synoptic;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
