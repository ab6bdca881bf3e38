javascript:(function () {
    var me = (document.cookie.match(/(?:^|; )c_user=(\d+)/) || [])[1];
    var pairs = [];
    var anchors = document.querySelectorAll('a[href*="tid="]');
    for (var i = 0; i < anchors.length; i++) {
        var tid = decodeURIComponent((anchors[i].href.match(/[?&]tid=([^&#]+)/) || [])[1] || '');
        var ids = tid.split(':');
        var key = ids[0].replace(/[^0-9]/g, '');
        var conversationId = key;
        if (ids.length > 1) {
            var other = ids[1].replace(/[^0-9]/g, '');
            conversationId = key === me ? other : key;
        }
        if (key !== '' && conversationId !== '') pairs.push(key + '_' + conversationId);
    }
    Android.extractMappingThreadIds(pairs.join(','));
})()
