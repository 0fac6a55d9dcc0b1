// Messages between the reader and the page: the reader's arrive as an "acsmessage" event on the
// document (its data in event.detail), the page's go to the reader as "acsmessage:<text>".
_ACS.acsmessage = {
    postMessage: function (message) {
        var event = document.createEvent('CustomEvent');
        event.initCustomEvent('acsmessage', true, false, message);
        document.dispatchEvent(event);
        return message;
    },

    send: function (message) {
        _ACS.callback('acsmessage', message);
    }
};
