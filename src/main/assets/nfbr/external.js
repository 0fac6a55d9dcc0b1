// Links are not followed by the page: a tapped link is handed to the reader as "link-tapped:<href>".
(function () {
    document.addEventListener('click', function (e) {
        var node = e.target;
        while (node && node.nodeName && node.nodeName.toLowerCase() !== 'a') {
            node = node.parentNode;
        }
        if (node && node.getAttribute && node.getAttribute('href')) {
            e.preventDefault();
            e.stopPropagation();
            _ACS.callback('link-tapped', node.getAttribute('href'));
        }
    }, true);
})();
