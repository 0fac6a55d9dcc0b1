// The reader's script namespace. The page answers the reader through alert("-acs-callback:<name>:<arg>"),
// which the reader's WebChromeClient takes and confirms.
var _ACS = window._ACS || {};
window._ACS = _ACS;

_ACS.callback = function (name, arg) {
    alert('-acs-callback:' + name + ':' + (arg === undefined || arg === null ? '' : arg));
};

_ACS.Utils = _ACS.Utils || {};

// A rectangle in page coordinates.
_ACS.Utils.Rect = function (left, top, width, height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.right = left + width;
    this.bottom = top + height;
};

_ACS.Utils.Rect.prototype.contains = function (x, y) {
    return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
};

_ACS.Utils.rectJSON = function (r) {
    return JSON.stringify({left: r.left, top: r.top, right: r.right, bottom: r.bottom});
};

// Called once every script is loaded: the page may now talk to the reader.
_ACS.postReady = function () {
    _ACS.ready = true;
    var event = document.createEvent('Event');
    event.initEvent('acsready', true, false);
    document.dispatchEvent(event);
    return 'ready';
};
