javascript:(function () {
    var found = document.URL.match(/[?&]tid=([^&]+)/);
    if (found !== null) {
        Android.updateConversationID(decodeURIComponent(found[1]));
    }
})()
