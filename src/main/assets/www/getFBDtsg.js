javascript:(function () {
    var input = document.querySelector('input[name="fb_dtsg"]');
    if (input !== null && input.value) {
        Android.getFBDtsg('fb_dtsg=' + encodeURIComponent(input.value));
    }
})()
