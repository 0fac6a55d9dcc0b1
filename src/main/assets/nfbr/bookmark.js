// Reading positions: the first text in a view rectangle as {nodeIndex, offset}, nodeIndex counting
// the document's text nodes in order, and back from such a position to a point {left, top}.
_ACS.Bookmark = {
    textNodes: function () {
        var list = [];
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
        for (var n = walker.nextNode(); n; n = walker.nextNode()) {
            if (/\S/.test(n.nodeValue)) {
                list.push(n);
            }
        }
        return list;
    },

    getACSPosition: function (rect, options) {
        var nodes = _ACS.Bookmark.textNodes();
        var range = document.createRange();
        for (var i = 0; i < nodes.length; i++) {
            var text = nodes[i];
            for (var offset = 0; offset < text.length; offset++) {
                range.setStart(text, offset);
                range.setEnd(text, offset + 1);
                var rects = range.getClientRects();
                if (rects.length) {
                    var r = rects[0];
                    // A vertical document reads from the right edge of a character, a horizontal one
                    // from its left.
                    var x = options && options.isVerticalDocument ? r.right - 1 : r.left;
                    if (rect.contains(x, r.top)) {
                        return JSON.stringify({nodeIndex: i, offset: offset});
                    }
                }
            }
        }
        return null;
    },

    getBookmarkPoint: function (nodeIndex, offset) {
        var text = _ACS.Bookmark.textNodes()[nodeIndex];
        if (!text) {
            return null;
        }
        var range = document.createRange();
        range.setStart(text, Math.min(offset, text.length));
        range.setEnd(text, Math.min(offset + 1, text.length));
        var rects = range.getClientRects();
        var r = rects.length ? rects[0] : text.parentNode.getBoundingClientRect();
        return JSON.stringify({left: Math.round(r.left), top: Math.round(r.top)});
    }
};
'bookmark';
