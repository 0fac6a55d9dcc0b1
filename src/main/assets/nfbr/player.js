// Media played by the reader's own player: once modifyMediaPlayerForExternal has run, the page's
// audio and video elements hand play, pause and seeks on as
// "externalplayer:{type, playID, arg}" and the reader reports the end with postMediaEnded(playID).
_ACS.Player = {
    players: [],

    modifyMediaPlayerForExternal: function () {
        var media = document.querySelectorAll('audio, video');
        for (var i = 0; i < media.length; i++) {
            (function (element) {
                if (element.getAttribute('data-acs-play-id') !== null) {
                    return;
                }
                var playId = _ACS.Player.players.length;
                _ACS.Player.players.push(element);
                element.setAttribute('data-acs-play-id', playId);
                var source = element.currentSrc || element.src
                    || (element.querySelector('source') ? element.querySelector('source').src : '');
                var report = function (type, arg) {
                    _ACS.callback('externalplayer', JSON.stringify({type: type, playID: playId, arg: arg}));
                };
                element.play = function () {
                    report('play', source);
                };
                element.pause = function () {
                    report('pause', source);
                };
                element.addEventListener('seeking', function () {
                    report('setCurrentTime', Math.round(element.currentTime));
                });
            })(media[i]);
        }
        return media.length;
    },

    postMediaEnded: function (playId) {
        var element = _ACS.Player.players[playId];
        if (element) {
            var event = document.createEvent('Event');
            event.initEvent('ended', false, false);
            element.dispatchEvent(event);
        }
        return playId;
    }
};
