/*
 * Keeps a list of advertisements read from JSON, each placed after a page, and manages their views
 * inside a FrameLayout. View work is posted to a Handler bound to the thread that called
 * setContainer, and each posted task takes the manager's lock again because the state may change
 * before it runs. setVisibleArea gives each ad its bounds, and updateViews creates views for ads
 * whose ids match the labels of the pages on screen and removes the others. setContainer must come
 * before updateViews, and setVisibleArea before any view is created.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.talbeza.android.nfbookreader.render.PageInfo;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdvertisementManager {
    public final class Advertisement {
        public String id;
        public int afterPage;
        public int sequence;
        public View view;
        public Rect bounds;
        /**
         * Scratch flag for one updateViews pass: true when the ad belongs to one of the given
         * pages, so its view is kept.
         */
        boolean retained;
        /**
         * Set by showAdvertisement, cleared by clearShownFlags, and turned into VISIBLE or
         * INVISIBLE by applyVisibility.
         */
        boolean shown;

        public Advertisement(String id, int afterPage) {
            this.id = id;
            this.afterPage = afterPage;
            view = null;
            bounds = null;
            shown = false;
        }
    }
    private FrameLayout container;
    private ArrayList<Advertisement> advertisements = new ArrayList<Advertisement>();
    private Handler handler;

    public int lastPage = Integer.MIN_VALUE;
    /**
     * Cleared together with the ad list by loadAdvertisements.
     */
    public TreeMap<Integer, Integer> pageAdIndex = new java.util.TreeMap<Integer, Integer>();

    /**
     * The no-argument Handler binds to the calling thread's Looper, so call this on the thread
     * that owns the container; null drops both, after which updateViews and removeAllViews do
     * nothing.
     */
    public void setContainer(FrameLayout container) {
        if (container == null) {
            this.container = null;
            handler = null;
        } else {
            this.container = container;
            handler = new Handler();
        }
    }

    private int version;

    /**
     * Expects {"version": int, "advertisements": [{"ID": string, "afterPage": int}]}. Old views
     * are removed first, while the container is still known. A null json leaves the list empty and
     * returns true. A JSONException returns false but keeps the entries parsed before it: if the
     * second entry lacks afterPage, the first stays loaded.
     */
    public synchronized boolean loadAdvertisements(String json) {
        removeAllViews();
        advertisements.clear();
        pageAdIndex.clear();
        if (json != null) {
            try {
                JSONObject root = new JSONObject(json);
                version = root.getInt("version");
                JSONArray adArray = root.getJSONArray("advertisements");
                for (int i = 0; i < adArray.length(); i++) {
                    JSONObject ad = adArray.getJSONObject(i);
                    String id = ad.getString("ID");
                    int afterPage = ad.getInt("afterPage");
                    Advertisement advertisement = new Advertisement(id, afterPage);
                    advertisements.add(advertisement);
                }
           } catch (JSONException je) {
                return false;
           }
        }
    return true;
    }

    /**
     * Linear search for an exact id match; with duplicate ids the first in list order wins, and a
     * null id gives null.
     */
    public synchronized Advertisement findAdvertisement(String id) {
        if (advertisements == null || id == null) return null;
        for (Advertisement advertisement: advertisements) {
            if (id.compareTo(advertisement.id) == 0) return advertisement;
        }
        return null;
    }

    /**
     * Drops every ad with afterPage at or above page; for page 5, of the ads after pages 4, 5 and
     * 7 only the one after 4 stays. Matches are collected first so the list is not changed while
     * it is being iterated.
     */
    public synchronized void removeAfterPage(int page) {
        if(advertisements == null)return;
        if(advertisements.size() == 0)return;
        ArrayList<Advertisement> removals = new ArrayList<Advertisement>();
        for (Advertisement ad: advertisements) {
            if (ad.afterPage >= page) {
                removals.add(ad);
            }
        }
        for(Advertisement ad: removals) {
            advertisements.remove(ad);
            // A removed ad's view stays in the container and is only hidden, on the handler's
            // thread.
            if (container != null && ad.view != null && handler != null) {
                final Advertisement ad2 = ad;
                handler.post(new Runnable() {
                    public void run() {
                        ad2.view.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }


    /**
     * Returns the ads whose afterPage equals page exactly, in list order, and an empty array when
     * none match.
     */
    public synchronized Advertisement[] getAdvertisementsForPage(int page){
        if(advertisements == null)return null;
        ArrayList<Advertisement> a = new ArrayList<Advertisement>();
        for(Advertisement ad : advertisements){
            if(ad.afterPage == page)a.add(ad);
        }
        return a.toArray(new Advertisement[0]);
    }
    
    /**
     * One NamedValue per ad, with the id as name and afterPage as value, in list order.
     */
    public synchronized NamedValue[] getAdvertisementInfos(){
        if(advertisements == null)return null;
        ArrayList<NamedValue> a = new ArrayList<NamedValue>();
        for(Advertisement ad : advertisements){
            NamedValue nv = new NamedValue();
            nv.name = ad.id;
            nv.value = ad.afterPage;
            a.add(nv);
        }
        return a.toArray(new NamedValue[0]);
    }
    
    
    /**
     * Runs on the handler thread in three passes: clear every retained flag, mark the ads that
     * match the pages' source labels and create their views if needed, then remove the views of
     * ads left unmarked. The pages array is captured by reference, so entries changed before the
     * task runs are seen.
     */
    public synchronized void updateViews(final ViewFactory factory, final PageInfo[] pages) {
        if(factory == null)return;
        if(advertisements == null)return;
        if(handler == null)return;
        handler.post(new Runnable() {
            public void run() {
              synchronized (AdvertisementManager.this) {
                if(factory == null)return;
                if(advertisements == null)return;
                if(container == null)return;
                for (Advertisement a : advertisements) {
                    a.retained = false;
                }
                boolean hasChild = false;
                for (PageInfo pageInfo : pages) {
                    if (pageInfo == null || pageInfo.page == null) continue;
                    String adId = pageInfo.page.source.label;
                    if (adId == null) continue;
                    Advertisement a = findAdvertisement(adId);
                    if (a == null) continue;
                    View view = a.view;
                    a.retained = true;
                    if (view == null) {
                        // A new view takes its size from the bounds set by setVisibleArea and
                        // starts invisible; only showAdvertisement or applyVisibility reveals it.
                        view = factory.createView(a.id, a.bounds.width(), a.bounds.height());
                        a.view = view;
                        a.view.setVisibility(View.INVISIBLE);
                        container.addView(a.view);
                        hasChild = true;
                    }
                }
                for (Advertisement a : advertisements) {
                    if (a.retained) continue;
                    if (a.view == null) continue;
                    new StringBuilder("AdvertisementManager::removeView() id=").append(a.id);
                    DebugLog.debugDetail();
                    container.removeView(a.view);
                    a.view = null;
                    hasChild = true;
                }
                // When any view was added or removed, the container's first child is invalidated
                // so that it redraws.
                if (hasChild) {
                    View v = container.getChildAt(0);
                    if (v != null) {
                        v.invalidate();
                    }
                }
              }
            }
        });
    }
    
    /**
     * Same passes as the array form, run over the left, center and right pages; null pages are
     * skipped.
     */
    public synchronized void updateViews(final ViewFactory factory, PageInfo left, PageInfo center, PageInfo right) {
        if(factory == null)return;
        if(advertisements == null)return;
        final PageInfo[] pages = new PageInfo[]{ left, center, right };
        if(handler == null)return;
        handler.post(new Runnable() {
            public void run() {
              synchronized (AdvertisementManager.this) {
                if(factory == null)return;
                if(advertisements == null)return;
                if(container == null)return;
                for (Advertisement a : advertisements) {
                    a.retained = false;
                }
                boolean hasChild = false;
                for (PageInfo pageInfo : pages) {
                    if (pageInfo == null || pageInfo.page == null) continue;
                    String adId = pageInfo.page.source.label;
                    if (adId == null) continue;
                    Advertisement a = findAdvertisement(adId);
                    if (a == null) continue;
                    View view = a.view;
                    a.retained = true;
                    if (view == null) {
                        view = factory.createView(a.id, a.bounds.width(), a.bounds.height());
                        a.view = view;
                        a.view.setVisibility(View.INVISIBLE);
                        container.addView(a.view);
                        hasChild = true;
                    }
                }
                for (Advertisement a : advertisements) {
                    if (a.retained) continue;
                    if (a.view == null) continue;
                    new StringBuilder("AdvertisementManager::removeView() id=").append(a.id);
                    DebugLog.debugDetail();
                    container.removeView(a.view);
                    a.view = null;
                    hasChild = true;
                }
                if (hasChild) {
                    View v = container.getChildAt(0);
                    if (v != null) {
                        v.invalidate();
                    }
                }
              }
            }
        });
    }
    
    /**
     * Areas with zero width or height are ignored. Ads are visited in order: a view that already
     * matches the area's size ends the call at once and leaves later ads untouched, and a view of
     * another size is removed so that updateViews builds it again. Each ad reached gets this same
     * Rect object as its bounds.
     */
    public synchronized void setVisibleArea(Rect area) {
        if (advertisements == null) return;
        if (area.width() == 0 || area.height() == 0) return;
        for (Advertisement a: advertisements) {
            View view = a.view;
            if (view != null) {
                if (view.getWidth() == area.width() &&
                    view.getHeight() == area.height()
                ) {
                    return;
                } else {
                    new StringBuilder("AdvertisementManager::removeView() id=").append(a.id);
                    DebugLog.debugDetail();
                    if (container != null) container.removeView(view);
                    a.view = null;
                }
            }
            a.bounds = area;
        }
    }

    /**
     * Drops views only; the ad entries stay, and nothing happens while the container is null.
     */
    public synchronized void removeAllViews() {
        if (container != null && advertisements != null) {
            for (Advertisement a : advertisements) {
                if (a.view != null) {
                    new StringBuilder("AdvertisementManager::removeView() id=").append(a.id);
                    DebugLog.debugDetail();
                    container.removeView(a.view);
                    a.view = null;
                }
            }
        }
    }

    public synchronized void clearShownFlags() {
        if(advertisements == null)return;
        for(Advertisement ad : advertisements){
            ad.shown = false;
        }
    }
    
    /**
     * Static and unlocked: marks the ad shown and makes an existing view visible at once.
     */
    public static void showAdvertisement(Advertisement ad){
        if(ad == null)return;
        ad.shown = true;
        if(ad.view != null)ad.view.setVisibility(View.VISIBLE);
    }

    /**
     * After clearShownFlags and one showAdvertisement call per ad to display, this hides every
     * view whose ad was not marked since the clear.
     */
    public synchronized void applyVisibility(){
        if(advertisements == null)return;
        for(Advertisement ad : advertisements){
            if(ad.view == null)continue;
            if(ad.shown){
                ad.view.setVisibility(View.VISIBLE);
            }else{
                ad.view.setVisibility(View.INVISIBLE);
            }
        }
    }
    
}
