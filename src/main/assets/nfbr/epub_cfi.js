// EPUB canonical fragment identifiers inside one document: the path after "!" of
// epubcfi(/6/4[id]!/4/2/1:10). Element children take even steps (2, 4, ...), the text between them
// odd ones; ":n" is a character offset.
_ACS.CFI = {
    escape: function (s) {
        return s.replace(/[\^\[\]\(\),;=]/g, '^$&');
    },

    // The path of a point (node, offset) from the document element.
    generate: function (node, offset) {
        var steps = [];
        var textOffset = offset;
        if (node.nodeType === 3) {
            // Adjacent text nodes count as one: the offset runs over them.
            var prev = node.previousSibling;
            while (prev && prev.nodeType === 3) {
                textOffset += prev.nodeValue.length;
                prev = prev.previousSibling;
            }
        }
        while (node && node !== document) {
            var parent = node.parentNode;
            if (!parent || parent === document) {
                break;
            }
            var step = 0, lastWasElement = true;
            for (var c = parent.firstChild; c; c = c.nextSibling) {
                if (c.nodeType === 1) {
                    step += lastWasElement ? 2 : 1;
                    lastWasElement = true;
                } else if (lastWasElement) {
                    step += 1;
                    lastWasElement = false;
                }
                if (c === node) {
                    break;
                }
            }
            var id = node.nodeType === 1 && node.id ? '[' + _ACS.CFI.escape(node.id) + ']' : '';
            steps.unshift('/' + step + id);
            node = parent;
        }
        return steps.join('') + (textOffset !== undefined && textOffset !== null ? ':' + textOffset : '');
    },

    // The point (node, offset) of a path, or null.
    resolve: function (path) {
        var m = /^((?:\/\d+(?:\[[^\]]*\])?)*)(?::(\d+))?$/.exec(path);
        if (!m) {
            return null;
        }
        var node = document.documentElement;
        var steps = m[1].split('/').slice(2);
        for (var i = 0; i < steps.length && node; i++) {
            var want = parseInt(steps[i], 10);
            var step = 0, lastWasElement = true, found = null, c;
            for (c = node.firstChild; c; c = c.nextSibling) {
                if (c.nodeType === 1) {
                    step += lastWasElement ? 2 : 1;
                    lastWasElement = true;
                } else if (lastWasElement) {
                    step += 1;
                    lastWasElement = false;
                }
                if (step === want) {
                    found = c;
                    break;
                }
            }
            node = found;
        }
        if (!node) {
            return null;
        }
        var offset = m[2] !== undefined ? parseInt(m[2], 10) : 0;
        // An offset beyond the first text node runs on over the adjacent ones.
        while (node.nodeType === 3 && offset > node.nodeValue.length && node.nextSibling && node.nextSibling.nodeType === 3) {
            offset -= node.nodeValue.length;
            node = node.nextSibling;
        }
        return {node: node, offset: offset};
    }
};
