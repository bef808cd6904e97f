/*
 * Turns a JSON page response into an SmvPage. parsePage walks data.elements and hands each element
 * to four type parsers, each returning an empty list unless the element's "type" matches its own,
 * so every element adds at most one item. Each parser copies fields from the nested object named
 * after the type, then the shared cell fields through applyCellInfo; VOD URLs get the access token
 * through UrlFactory. After the items, applyPageHeader sets the page type, capitalized title and
 * header details. JSON errors are caught and printed, so callers always receive an SmvPage,
 * possibly with no items.
 */
package com.dalravan.smv_lib.parser;

import android.util.Log;

import com.dalravan.smv_lib.UrlFactory;
import com.dalravan.smv_lib.model.ItemType;
import com.dalravan.smv_lib.model.MediaElement;
import com.dalravan.smv_lib.model.SMV_PageType;
import com.dalravan.smv_lib.model.SmvImageItem;
import com.dalravan.smv_lib.model.SmvLinkItem;
import com.dalravan.smv_lib.model.SmvPage;
import com.dalravan.smv_lib.model.SmvTextItem;
import com.dalravan.smv_lib.model.VodElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageParser {
    /**
     * Tag for the debug log of the raw elements array in parsePage.
     */
    private static final String TAG = "a";

    /**
     * Returns zero or one item; live.id is kept as the link and has_video as the enabled flag, and
     * a "live" type without a "live" object throws, dropping the element in parsePage.
     */
    private List<MediaElement> parseLiveElements(JSONObject jsonObject) throws JSONException {
        List<MediaElement> mediaElements = new ArrayList();
        if (jsonObject.has("type")) {
            if (jsonObject.getString("type").equals("live")) {
                SmvLinkItem smvLinkItem = new SmvLinkItem();
                JSONObject jsonObject2 = jsonObject.getJSONObject("live");
                if (jsonObject2.has("id")) {
                    smvLinkItem.setLink(jsonObject2.getString("id"));
                }
                if (jsonObject2.has("has_video")) {
                    smvLinkItem.setEnabled(jsonObject2.getBoolean("has_video"));
                }
                applyCellInfo(jsonObject, smvLinkItem);
                smvLinkItem.setType(ItemType.LIVE);
                mediaElements.add(smvLinkItem);
            }
        }
        return mediaElements;
    }

    /**
     * Returns zero or one item whose text is menu.key, the key of the menu it points to.
     */
    private List<MediaElement> parseMenuElements(JSONObject jsonObject) throws JSONException {
        List<MediaElement> mediaElements = new ArrayList();
        if (jsonObject.has("type")) {
            if (jsonObject.getString("type").equals("menu")) {
                SmvTextItem smvTextItem = new SmvTextItem();
                JSONObject jsonObject2 = jsonObject.getJSONObject("menu");
                if (jsonObject2.has("key")) {
                    smvTextItem.setText(jsonObject2.getString("key"));
                }
                smvTextItem.setType(ItemType.MENU);
                applyCellInfo(jsonObject, smvTextItem);
                mediaElements.add(smvTextItem);
            }
        }
        return mediaElements;
    }

    /**
     * Returns zero or one item that stores webpage.baseurl as its label and webpage.body as its
     * icon, both exactly as received.
     */
    private List<MediaElement> parseWebpageElements(JSONObject jsonObject) throws JSONException {
        List<MediaElement> mediaElements = new ArrayList();
        if (jsonObject.has("type")) {
            if (jsonObject.getString("type").equals("webpage")) {
                SmvImageItem smvImageItem = new SmvImageItem();
                JSONObject jsonObject2 = jsonObject.getJSONObject("webpage");
                if (jsonObject2.has("baseurl")) {
                    smvImageItem.setLabel(jsonObject2.getString("baseurl"));
                }
                if (jsonObject2.has("body")) {
                    smvImageItem.setIcon(jsonObject2.getString("body"));
                }
                smvImageItem.setType(ItemType.WEBPAGE);
                applyCellInfo(jsonObject, smvImageItem);
                mediaElements.add(smvImageItem);
            }
        }
        return mediaElements;
    }

    /**
     * Returns zero or one item; the url gets access_token appended through UrlFactory, so
     * preferences must be loaded before parsing.
     */
    private List<MediaElement> parseVodElements(JSONObject jsonObject) throws JSONException {
        List<MediaElement> mediaElements = new ArrayList();
        if (jsonObject.has("type")) {
            if (jsonObject.getString("type").equals("vod")) {
                VodElement vodElement = new VodElement();
                JSONObject jsonObject2 = jsonObject.getJSONObject("vod");
                if (jsonObject2.has("id")) {
                    vodElement.setId(jsonObject2.getString("id"));
                }
                if (jsonObject2.has("skey")) {
                    vodElement.setSkey(jsonObject2.getString("skey"));
                }
                if (jsonObject2.has("has_video")) {
                    vodElement.setEnabled(jsonObject2.getBoolean("has_video"));
                }
                if (jsonObject2.has("url")) {
                    vodElement.setUrl(UrlFactory.appendAccessToken(jsonObject2.getString("url")));
                }
                // Sets the video title even when cell.title is empty, unlike applyCellInfo, which
                // skips empty titles.
                if (jsonObject.has("cell") && jsonObject.getJSONObject("cell").has("title") && jsonObject.getJSONObject("cell").getString("title") != null) {
                    vodElement.setVideoTitle(jsonObject.getJSONObject("cell").getString("title"));
                }
                vodElement.setType(ItemType.VOD);
                applyCellInfo(jsonObject, vodElement);
                mediaElements.add(vodElement);
            }
        }
        return mediaElements;
    }

    /**
     * Expects {"data": {"elements": [...], "type", "title", "header"}}; without data or elements
     * the outer catch returns a page with no items set.
     */
    public SmvPage parsePage(JSONObject data) {
        SmvPage smvPage = new SmvPage();
        List<MediaElement> mediaElements = new ArrayList();
        try {
            // data is rebound to the inner object, so applyPageHeader reads type, title and header
            // from it.
            data = data.getJSONObject("data");
            JSONArray jsonArray = data.getJSONArray("elements");
            for (int i = 0; i < jsonArray.length(); i++) {
                // A malformed element is skipped; the remaining ones are still parsed
                try {
                    JSONObject elementObject = jsonArray.getJSONObject(i);
                    mediaElements.addAll(this.parseLiveElements(elementObject));
                    mediaElements.addAll(this.parseMenuElements(elementObject));
                    mediaElements.addAll(this.parseVodElements(elementObject));
                    mediaElements.addAll(this.parseWebpageElements(elementObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Logs the whole elements array, not the parsed items.
            Log.d(PageParser.TAG, jsonArray.toString());
            // The elements are stored before the header is parsed, so a malformed header keeps them.
            smvPage.setItemList(mediaElements);
            applyPageHeader(smvPage, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return smvPage;
    }

    private void applyPageHeader(SmvPage smvPage, JSONObject data) throws JSONException {
        // Only "menu", "serie" and "news-list" set a type; any other value leaves the page's
        // default type.
        if (data.has("type")) {
            if (data.getString("type").equals("menu")) {
                smvPage.setType(SMV_PageType.MENU);
            }
            if (data.getString("type").equals("serie")) {
                smvPage.setType(SMV_PageType.SERIE);
            }
            if (data.getString("type").equals("news-list")) {
                smvPage.setType(SMV_PageType.NEWS);
            }
        }
        // The length check keeps substring(0, 1) from failing on an empty title; "news" becomes
        // "News", using the default locale for the upper case.
        if (data.has("title") && data.getString("title").length() > 0) {
            smvPage.setTitle(data.getString("title"));
            smvPage.setTitle(smvPage.getTitle().substring(0, 1).toUpperCase() + smvPage.getTitle().substring(1));
        }
        if (data.has("header")) {
            // data is rebound to the header object, so every lookup below reads header fields.
            data = data.getJSONObject("header");
            if (data.has("title")) {
                smvPage.getHeader().setTitle(data.getString("title"));
            }
            if (data.has("synopsis")) {
                smvPage.getHeader().setSynopsis(data.getString("synopsis"));
            }
            if (data.has("episode_count")) {
                // getString turns a numeric count into text, so 12 is stored as "12".
                smvPage.getHeader().setEpisodeCount(data.getString("episode_count"));
            }
            if (data.has("duration")) {
                smvPage.getHeader().setDuration(data.getString("duration"));
            }
            if (data.has("creators")) {
                smvPage.getHeader().setCreators(data.getString("creators"));
            }
            if (data.has("stars")) {
                smvPage.getHeader().setStars(data.getString("stars"));
            }
        }
    }

    /**
     * Only a non-empty title is copied, while thumbnail and description are copied even when
     * empty; an element with no cell object keeps its defaults.
     */
    private void applyCellInfo(JSONObject sourceObject, MediaElement smvItem) throws JSONException {
        if (sourceObject.has("cell")) {
            JSONObject jsonObject = sourceObject.getJSONObject("cell");
            if (jsonObject.has("title") && !jsonObject.getString("title").isEmpty()) {
                smvItem.setTitle(jsonObject.getString("title"));
            }
            if (jsonObject.has("thumbnail")) {
                smvItem.setThumbnailUrl(jsonObject.getString("thumbnail"));
            }
            if (jsonObject.has("description")) {
                smvItem.setDescription(jsonObject.getString("description"));
            }
        }
    }
}
