package com.talbeza.android.nfbookreader.epub;

import android.graphics.RectF;
import android.os.Message;

import com.talbeza.android.nfbookreader.util.RethrowingCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the page's SVG image bounds (a JSON array of {left, top, right, bottom}) and sends their
 * union as a PageRegion in the message; no images, or no answer, sends no region.
 */
final class PageFinishedCallback extends RethrowingCallback<String> {
    final EpubWebRenderer.RenderingCallback owner;
    final Message message;

    PageFinishedCallback(EpubWebRenderer.RenderingCallback owner, Message message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void onSuccess(String json) {
        RectF union = null;
        if (json != null) {
            try {
                JSONArray images = new JSONArray(json);
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    RectF rect = new RectF((float) image.getDouble("left"), (float) image.getDouble("top"),
                        (float) image.getDouble("right"), (float) image.getDouble("bottom"));
                    if (union == null) {
                        union = rect;
                    } else {
                        union.union(rect);
                    }
                }
            } catch (JSONException e) {
                union = null;
            }
        }
        message.obj = union == null ? null : new PageRegion(PageRegion.RegionKind.DEFAULT, union);
        message.sendToTarget();
    }
}
