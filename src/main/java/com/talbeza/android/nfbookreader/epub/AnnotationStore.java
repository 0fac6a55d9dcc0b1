/*
 * Sorts JSON annotations by the content item their first CFI range points into, and keeps those
 * that match no item, plus any non-object values loaded by addAll, in a separate orphan list. The
 * entries and the id lookup are built once in the constructor, and findEntry decides where each
 * added annotation goes. A listener, if set, hears of added annotations whose type is absent or
 * "normal", and of every removal by id. collectByHref returns an item's stored annotations, and
 * toString serializes everything in the reduced export form.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.util.epub.cfi.CFISyntaxException;
import com.talbeza.util.epub.cfi.CfiParser;
import com.talbeza.util.epub.cfi.CfiStep;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnnotationStore {
    /**
     * One entry per content reference, in the order the constructor received them; never added to
     * or removed from afterwards.
     */
    final List<AnnotationEntry> entries;
    /**
     * Typed as Object because addAll also keeps array elements that are not JSON objects; toString
     * writes those back unchanged.
     */
    final List<Object> orphans;
    /**
     * Keyed by each item's title; items with a null title are left out, and for duplicate titles
     * the later entry overwrites the earlier one.
     */
    private final Map<String, AnnotationEntry> idMap;

    /**
     * Listener notified when annotations are added or removed.
     */
    public interface AnnotationListener {
        void onAdded(JSONObject annotation);

        void onRemoved(JSONObject annotation);
    }

    AnnotationListener listener;

    public AnnotationStore(List<ContentReference> actual) {
        entries = new ArrayList<>(actual.size());
        for (ContentReference ref : actual) {
            entries.add(new AnnotationEntry(ref));
        }
        idMap = new HashMap<>(entries.size());
        for (AnnotationEntry entry : entries) {
            String id = entry.item.title;
            if (id != null) {
                idMap.put(id, entry);
            }
        }
        orphans = new ArrayList<>();
    }

    /**
     * The annotation is stored whether or not it matches an item; the listener gets an export
     * copy, not the stored object.
     */
    public final void addAnnotation(JSONObject annotation) {
        AnnotationEntry entry = findEntry(annotation);
        if (entry != null) {
            entry.annotations.add(annotation);
        } else {
            orphans.add(annotation);
        }

        String type = annotation.optString("type", "normal");
        if (listener != null && type.contentEquals("normal")) {
            listener.onAdded(toExportJson(annotation));
        }
    }

    /**
     * Only the first range string is used, and a missing ranges array or an unparsable CFI yields
     * null. The last step's bracketed assertion is tried as a title first. Failing that, a path of
     * exactly two steps whose first index is 6 matches the entry whose item index equals the
     * second step's index, so steps 6 and 4 pick the item with index 4.
     */
    private AnnotationEntry findEntry(JSONObject annotation) {
        String cfi;
        try {
            JSONArray ranges = annotation.getJSONArray("ranges");
            cfi = ranges.getString(0);
        } catch (JSONException e) {
            return null;
        }

        List<CfiStep> steps;
        try {
            steps = CfiParser.parse(cfi).steps;
        } catch (CFISyntaxException e) {
            return null;
        }

        CfiStep pathEnd = steps.get(steps.size() - 1);
        if (pathEnd.assertion != null) {
            AnnotationEntry entry = idMap.get(pathEnd.assertion);
            if (entry != null) {
                return entry;
            }
        }

        // no id -> fallback to index
        if (steps.size() != 2) {
            return null;
        }
        CfiStep top = steps.get(0);
        if (top.index == 6) {
            for (AnnotationEntry entry : entries) {
                if (entry.item.index == pathEnd.index) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Round-tripping through the string gives an independent copy, so forcing type to "normal"
     * leaves the caller's object unchanged.
     */
    private static JSONObject copyAsNormal(JSONObject annotation) {
        try {
            JSONObject normalAnnotation = new JSONObject(annotation.toString());
            normalAnnotation.put("type", "normal");
            return normalAnnotation;
        } catch (JSONException e) {
            throw new RuntimeException(e); // should not happen
        }
    }

    /**
     * Only the five named keys are copied, so the result never carries type or any other stored
     * field.
     */
    static JSONObject toExportJson(JSONObject annotation) {
        JSONObject exportAnnotation;
        try {
            exportAnnotation = new JSONObject(annotation, new String[]{"format", "id", "text", "color", "ranges"});
        } catch (JSONException e) {
            throw new RuntimeException(e); // should not happen
        }
        exportAnnotation.remove("type");
        return exportAnnotation;
    }

    /**
     * Every object is stored as a normal copy, so each one also reaches the listener through
     * addAnnotation. The method returns true in every case.
     */
    public final boolean addAll(JSONArray annotations) {
        for (int i = 0; i < annotations.length(); ++i) {
            Object loaded = annotations.opt(i);
            if (loaded instanceof JSONObject) {
                JSONObject annotation = copyAsNormal((JSONObject)loaded);
                addAnnotation(annotation);
            } else if (loaded != null) {
                orphans.add(loaded);
            }
        }
        return true;
    }

    /**
     * Removes every annotation with this id, both in entries and in orphans, and passes the stored
     * object itself to the listener for each removal.
     */
    public final void removeById(String id) {
        for (AnnotationEntry entry : entries) {
            AnnotationListener listener = this.listener;
            for (Iterator<JSONObject> iter = entry.annotations.iterator(); iter.hasNext(); ) {
                JSONObject annotation = iter.next();
                if (id.equals(annotation.optString("id", null))) {
                    iter.remove();
                    if (listener != null) {
                        listener.onRemoved(annotation);
                    }
                }
            }
        }
        for (Iterator<Object> iter = orphans.iterator(); iter.hasNext(); ) {
            Object annotation = iter.next();
            if (annotation instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject)annotation;
                if (id.equals(jsonObj.optString("id", null))) {
                    iter.remove();
                    if (listener != null) {
                        listener.onRemoved(jsonObj);
                    }
                }
            }
        }
    }

    /**
     * Returns the URI of the content item the given CFI points into, or null.
     *
     * @param cfi CFI of the location
     */
    public final URI uriFor(String cfi) {
        // Wraps the CFI in a minimal annotation so that findEntry's matching rules apply
        // unchanged.
        JSONObject annotation = new JSONObject();
        JSONArray ranges = new JSONArray();
        try {
            ranges.put(0, cfi);
            annotation.put("ranges", ranges);
        } catch (JSONException e) {
            throw new RuntimeException();
        }
        AnnotationEntry entry = findEntry(annotation);
        return entry == null ? null : entry.item.resolvedUri;
    }

    /**
     * Annotations without an id are ignored.
     */
    public final void removeAnnotation(JSONObject annotation) {
        String id = annotation.optString("id", null);
        if (id != null) {
            removeById(id);
        }
    }

    /**
     * Matches by exact string equality with the resolved URI. For each matching entry, the
     * writeNormal output comes before the writeExtra output.
     */
    public final JSONArray collectByHref(String path) {
        JSONArray annotations = new JSONArray();
        for (AnnotationEntry entry : entries) {
            if (entry.item.resolvedUri.toString().contentEquals(path)) {
                entry.writeNormal(annotations);
                entry.writeExtra(annotations);
            }
        }
        return annotations;
    }


    /**
     * Entries are written first, without "extra" annotations, and orphans follow, with JSON
     * objects reduced to export form.
     */
    @Override
    public final String toString() {
        JSONArray array = new JSONArray();
        for (AnnotationEntry entry : entries) {
            entry.writeAll(array);
        }
        for (Object annotation : orphans) {
            if (annotation instanceof JSONObject) {
                array.put(toExportJson((JSONObject)annotation));
            } else {
                array.put(annotation);
            }
        }
        return array.toString();
    }

    static final class AnnotationEntry {
        final ContentReference item;
        final List<JSONObject> annotations;

        public AnnotationEntry(ContentReference item) {
            // An entry needs its item for matching by title, index and URI, so a null item is
            // rejected at once.
            if (item == null) {
                throw new NullPointerException();
            }
            this.item = item;
            annotations = new ArrayList<>();
        }

        /**
         * Writes export copies and skips annotations typed "extra"; an annotation with no type
         * counts as normal.
         */
        public final void writeAll(JSONArray output) {
            for (JSONObject annotation : annotations) {
                if (!annotation.optString("type", "normal").contentEquals("extra")) {
                    output.put(toExportJson(annotation));
                }
            }
        }

        /**
         * Writes the stored objects themselves, with type kept, for every annotation not typed
         * "extra".
         */
        public final void writeNormal(JSONArray output) {
            for (JSONObject annotation : annotations) {
                if (!annotation.optString("type", "normal").contentEquals("extra")) {
                    output.put(annotation);
                }
            }
        }

        /**
         * Writes every stored annotation whose type is not "normal", including those with no
         * type... no: an annotation with no type counts as "normal" here and is skipped.
         */
        public final void writeExtra(JSONArray output) {
            for (JSONObject annotation : annotations) {
                if (!annotation.optString("type", "normal").contentEquals("normal")) {
                    output.put(annotation);
                }
            }
        }
    }

}
