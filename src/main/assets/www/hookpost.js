if (!XMLHttpRequest.prototype.fbhaSend) {
    XMLHttpRequest.prototype.fbhaSend = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.send = function (body) {
        if (typeof body === 'string') {
            Android.extractFBDtsg(body);
        }
        return this.fbhaSend.apply(this, arguments);
    };
}
