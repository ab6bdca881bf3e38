var data = xxxxx;
var params = [];
for (var key in data) {
    params.push(encodeURIComponent(key) + '=' + encodeURIComponent(data[key]));
}
var xhr = new XMLHttpRequest();
xhr.open('POST', 'zzzzz', true);
xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
xhr.onreadystatechange = function () {
    if (xhr.readyState === 4) {
        Android.messageRespondCallback(xhr.responseText, 'yyyyy');
    }
};
xhr.send(params.join('&'));
