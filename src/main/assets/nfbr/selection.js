// Text selection and highlights. Highlights are spans of class "acs-highlight" carrying the
// annotation id; a tap on one is handed on as "highlight-tapped:<id>", other taps as
// "body-tapped:{x, y, downTime, eventTime, elementName}".
_ACS.Selection = {
    touchEnabled: false,
    downTime: 0,

    setUpTouchEventListeners: function (options) {
        _ACS.Selection.touchEnabled = !!options.enabled;
        if (!_ACS.Selection.listening) {
            _ACS.Selection.listening = true;
            document.addEventListener('touchstart', function () {
                _ACS.Selection.downTime = Date.now();
            }, true);
            document.addEventListener('touchend', function (e) {
                if (!_ACS.Selection.touchEnabled) {
                    return;
                }
                var touch = e.changedTouches[0];
                var node = e.target, name = null;
                for (; node && node.nodeType === 1; node = node.parentNode) {
                    if (node.classList.contains('acs-highlight')) {
                        _ACS.callback('highlight-tapped', node.getAttribute('data-acs-id'));
                        name = 'HIGHLIGHT';
                        break;
                    }
                    var tag = node.nodeName.toLowerCase();
                    if (tag === 'a') {
                        name = 'LINK';
                        break;
                    }
                    if (tag === 'canvas' || tag === 'video' || tag === 'audio' || tag === 'input' || tag === 'button') {
                        name = tag === 'canvas' ? 'CANVAS' : tag.toUpperCase();
                        break;
                    }
                }
                var tap = {x: Math.round(touch.clientX), y: Math.round(touch.clientY),
                    downTime: _ACS.Selection.downTime, eventTime: Date.now()};
                if (name) {
                    tap.elementName = name;
                }
                _ACS.callback('body-tapped', JSON.stringify(tap));
            }, true);
        }
        return _ACS.Selection.touchEnabled;
    },

    getSelectedText: function () {
        return String(window.getSelection());
    },

    wrap: function (range, id, color, type) {
        // Each text node of the range is wrapped on its own, so the range may cross elements.
        var nodes = [];
        var walker = document.createTreeWalker(range.commonAncestorContainer.nodeType === 3
            ? range.commonAncestorContainer.parentNode : range.commonAncestorContainer, NodeFilter.SHOW_TEXT, null, false);
        for (var n = walker.nextNode(); n; n = walker.nextNode()) {
            if (range.intersectsNode(n)) {
                nodes.push(n);
            }
        }
        for (var i = 0; i < nodes.length; i++) {
            var text = nodes[i];
            var start = text === range.startContainer ? range.startOffset : 0;
            var end = text === range.endContainer ? range.endOffset : text.length;
            if (start >= end) {
                continue;
            }
            var middle = text.splitText(start);
            middle.splitText(end - start);
            var span = document.createElement('span');
            span.className = 'acs-highlight acs-' + type;
            span.setAttribute('data-acs-id', id);
            span.style.backgroundColor = color || 'rgba(255,255,0,0.4)';
            middle.parentNode.replaceChild(span, middle);
            span.appendChild(middle);
        }
    },

    // annotations: [{id, ranges: [cfi, ...], color, type}]
    addHighlight: function (annotations) {
        for (var i = 0; i < annotations.length; i++) {
            var a = annotations[i];
            for (var j = 0; a.ranges && j < a.ranges.length; j++) {
                var range = _ACS.EPUBCFI.toRange(a.ranges[j]);
                if (range) {
                    _ACS.Selection.wrap(range, a.id, a.color, a.type || 'normal');
                }
            }
        }
        return annotations.length;
    },

    // Highlights the current selection; gives the new annotation {id, color, text, ranges}.
    addHighlightFromCurrentSelection: function (options) {
        var selection = window.getSelection();
        if (!selection.rangeCount) {
            return null;
        }
        var range = selection.getRangeAt(0);
        var annotation = {id: options.id, color: options.color, text: String(selection),
            ranges: [options.cfi || _ACS.EPUBCFI.fromRange(range)]};
        _ACS.Selection.wrap(range, options.id, options.color, 'normal');
        selection.removeAllRanges();
        return JSON.stringify(annotation);
    },

    remove: function (selector) {
        var spans = document.querySelectorAll(selector);
        for (var i = 0; i < spans.length; i++) {
            var span = spans[i], parent = span.parentNode;
            while (span.firstChild) {
                parent.insertBefore(span.firstChild, span);
            }
            parent.removeChild(span);
            parent.normalize();
        }
        return spans.length;
    },

    clearHighlight: function (options) {
        return _ACS.Selection.remove('span.acs-highlight[data-acs-id="' + String(options.id).replace(/"/g, '\\"') + '"]');
    },

    addExtraHighlightFromEPUBCFI: function (options) {
        var range = _ACS.EPUBCFI.toRange(options.epubcfi);
        if (!range) {
            return null;
        }
        _ACS.Selection.wrap(range, options.id, options.color, 'extra');
        return JSON.stringify({id: options.id, color: options.color, ranges: [options.epubcfi]});
    },

    clearExtraHighlights: function () {
        return _ACS.Selection.remove('span.acs-extra');
    },

    // The rect of the CFI's position: {left, top, right, bottom}, or null.
    getPositionFromCFI: function (options) {
        var range = _ACS.EPUBCFI.toRange(options.epubcfi);
        if (!range) {
            return null;
        }
        var rects = range.getClientRects();
        var r = rects.length ? rects[0] : range.getBoundingClientRect();
        if (!r.width && !r.height && range.startContainer.nodeType === 1) {
            r = range.startContainer.getBoundingClientRect();
        }
        return _ACS.Utils.rectJSON(r);
    }
};
