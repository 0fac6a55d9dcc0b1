// Ranges of the current document from and to full CFIs: epubcfi(<spine step>!<path>) for a point,
// epubcfi(<spine step>!<common>,<start>,<end>) for a range.
_ACS.EPUBCFI = {
    local: function (cfi) {
        var m = /^epubcfi\((.*)\)$/.exec(cfi);
        var inner = m ? m[1] : cfi;
        var bang = inner.indexOf('!');
        return bang < 0 ? inner : inner.substring(bang + 1);
    },

    toRange: function (cfi) {
        var parts = _ACS.EPUBCFI.local(cfi).split(',');
        var start = _ACS.CFI.resolve(parts.length === 3 ? parts[0] + parts[1] : parts[0]);
        var end = parts.length === 3 ? _ACS.CFI.resolve(parts[0] + parts[2]) : start;
        if (!start || !end) {
            return null;
        }
        var range = document.createRange();
        range.setStart(start.node, Math.min(start.offset, start.node.nodeType === 3 ? start.node.length : start.node.childNodes.length));
        range.setEnd(end.node, Math.min(end.offset, end.node.nodeType === 3 ? end.node.length : end.node.childNodes.length));
        return range;
    },

    fromRange: function (range) {
        return 'epubcfi(!,' + _ACS.CFI.generate(range.startContainer, range.startOffset)
            + ',' + _ACS.CFI.generate(range.endContainer, range.endOffset) + ')';
    }
};
