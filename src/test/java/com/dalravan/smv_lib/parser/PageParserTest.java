/*
 * Feeds hand-written JSON to PageParser and checks the SmvPage it returns. The tests cover which
 * element types become which item classes, which malformed entries are dropped without failing,
 * and how page type, title and header fields are read. setUp puts the token "tok" into
 * SmvManager.preferences, because VOD stream URLs come back with that token appended.
 */
package com.dalravan.smv_lib.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalravan.smv_lib.SmvManager;
import com.dalravan.smv_lib.model.ItemType;
import com.dalravan.smv_lib.model.MediaElement;
import com.dalravan.smv_lib.model.SMV_PageType;
import com.dalravan.smv_lib.model.SmvImageItem;
import com.dalravan.smv_lib.model.SmvLinkItem;
import com.dalravan.smv_lib.model.SmvPage;
import com.dalravan.smv_lib.model.SmvTextItem;
import com.dalravan.smv_lib.model.VodElement;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The page rules the video grids rest on. */
@RunWith(RobolectricTestRunner.class)
public class PageParserTest {

    @Before
    public void setUp() {
        // A preferences file of its own; only the access token is needed here.
        SmvManager.preferences = RuntimeEnvironment.getApplication().getSharedPreferences("parser", Context.MODE_PRIVATE);
        SmvManager.preferences.edit().putString("access_token", "tok").commit();
    }

    private static SmvPage parse(String data) throws Exception {
        // Wraps the page under "data", the shape parsePage reads items from.
        return new PageParser().parsePage(new JSONObject("{\"data\":" + data + "}"));
    }

    @Test
    public void eachTypeBecomesItsItemAndVodUrlsCarryTheAccessToken() throws Exception {
        // Five elements go in; the "other" type maps to no item and is dropped, leaving four in
        // their original order.
        List<MediaElement> items = parse("{\"elements\":["
                + "{\"type\":\"live\",\"live\":{\"id\":\"7\",\"has_video\":\"true\"},\"cell\":{\"title\":\"Live\"}},"
                + "{\"type\":\"menu\",\"menu\":{\"key\":\"home\"},\"cell\":{\"title\":\"\"}},"
                + "{\"type\":\"webpage\",\"webpage\":{\"baseurl\":\"https://w.example/\",\"body\":\"<p/>\"}},"
                + "{\"type\":\"vod\",\"vod\":{\"id\":\"v1\",\"skey\":\"s\",\"has_video\":true,\"url\":\"https://c.example/v.m3u8?q=1\"},"
                + "\"cell\":{\"title\":\"Film\",\"thumbnail\":\"https://i.example/thumbnail/v1\",\"description\":\"\"}},"
                + "{\"type\":\"other\",\"other\":{}}]}").getItemList();
        assertEquals(4, items.size());
        SmvLinkItem live = (SmvLinkItem) items.get(0);
        assertEquals(ItemType.LIVE, live.getType());
        assertEquals("7", live.getLink());
        // has_video given as the string "true" still enables the live item, as the boolean true
        // does for the VOD element.
        assertTrue(live.getEnabled());
        assertEquals("Live", live.getTitle());
        SmvTextItem menu = (SmvTextItem) items.get(1);
        assertEquals(ItemType.MENU, menu.getType());
        assertEquals("home", menu.getText());
        // An empty cell title becomes null.
        assertNull(menu.getTitle());
        SmvImageItem page = (SmvImageItem) items.get(2);
        assertEquals(ItemType.WEBPAGE, page.getType());
        // A web page keeps its baseurl as the label and its body as the icon.
        assertEquals("https://w.example/", page.getLabel());
        assertEquals("<p/>", page.getIcon());
        VodElement vod = (VodElement) items.get(3);
        assertEquals(ItemType.VOD, vod.getType());
        assertEquals("v1", vod.getId());
        assertEquals("s", vod.getSkey());
        assertTrue(vod.isEnabled());
        // The token is added with "&", since the URL already holds "?q=1".
        assertEquals("https://c.example/v.m3u8?q=1&access_token=tok", vod.getStreamUrl());
        assertEquals("Film", vod.getVideoTitle());
        assertEquals("https://i.example/thumbnail/v1", vod.getThumbnailUrl());
        // An empty description stays "", unlike the empty title of the menu item.
        assertEquals("", vod.getDescription());
    }

    @Test
    public void malformedElementsAndHeaderAreSkipped() throws Exception {
        // A string header, a vod element without its object, null, a bare string and a live
        // element whose value is a string are all skipped without an exception; only the vod with
        // id "ok" remains.
        SmvPage page = parse("{\"header\":\"none\",\"elements\":[{\"type\":\"vod\"},null,\"text\",{\"type\":\"live\",\"live\":\"x\"},"
                + "{\"type\":\"vod\",\"vod\":{\"id\":\"ok\"}}]}");
        assertEquals(1, page.getItemList().size());
        assertEquals("ok", ((VodElement) page.getItemList().get(0)).getId());
        // That vod has no url, so its stream URL is null and no token is appended.
        assertNull(((VodElement) page.getItemList().get(0)).getStreamUrl());
        // Without the "data" wrapper no elements are read and the list is empty.
        assertEquals(0, new PageParser().parsePage(new JSONObject("{\"elements\":[]}")).getItemList().size());
    }

    @Test
    public void pageAndHeaderFields() throws Exception {
        SmvPage page = parse("{\"type\":\"serie\",\"title\":\"paramount buzz\",\"elements\":[],\"header\":{\"title\":\"Buzz\","
                + "\"synopsis\":\"Syn\",\"episode_count\":12,\"duration\":\"90\",\"creators\":\"C\",\"stars\":\"S\"}}");
        assertEquals(SMV_PageType.SERIE, page.getType());
        // The first letter of the title is capitalized.
        assertEquals("Paramount buzz", page.getTitle());
        SmvPage.SMV_PageHeader header = page.getHeader();
        assertEquals("Buzz", header.getTitle());
        assertEquals("Syn", header.getSynopsis());
        // A numeric episode_count comes back as the string "12".
        assertEquals("12", header.getEpisodeCount());
        assertEquals("90", header.getDuration());
        assertEquals("C", header.getCreators());
        assertEquals("S", header.getStars());
        // "news-list" maps to NEWS, while an unknown type such as "grid" falls back to MENU.
        assertEquals(SMV_PageType.NEWS, parse("{\"type\":\"news-list\",\"elements\":[]}").getType());
        SmvPage untyped = parse("{\"type\":\"grid\",\"title\":\"\",\"elements\":[]}");
        assertEquals(SMV_PageType.MENU, untyped.getType());
        // An empty page title, like an empty cell title, becomes null.
        assertNull(untyped.getTitle());
    }
}
