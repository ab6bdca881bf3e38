var ajax = {
    post4message: function (data) {
        var body = [];
        for (var key in data) {
            body.push(encodeURIComponent(key) + '=' + encodeURIComponent(data[key]));
        }
        var request = new XMLHttpRequest();
        request.open('POST', '/ajax/mercury/thread_info.php', true);
        request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
        request.onload = function () {
            Android.messageRespondCallback(request.responseText.replace('for (;;);', ''));
        };
        request.send(body.join('&'));
    }
};
