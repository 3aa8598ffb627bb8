// 各页面共用：内容来自服务器的 .nsf 地址（app.* 占位符由 App 的 WebView 填写，并缓存）
var NSF = "http://app.server_address/app.ou/galdaro_wpportal.nsf/";

function query(name) {
    var m = new RegExp("[?&]" + name + "=([^&]*)").exec(location.search);
    return m ? decodeURIComponent(m[1]) : "";
}

function loadInto(id, url, done) {
    var xhr = new XMLHttpRequest();
    xhr.onreadystatechange = function () {
        if (xhr.readyState == 4 && xhr.status == 200) {
            document.getElementById(id).innerHTML = xhr.responseText;
            if (done) done();
        }
    };
    xhr.open("GET", url, true);
    xhr.send();
}

// 列表页：refresh 为 'true' 时取最新内容，'false' 时先用缓存
function getIndexData(refresh, n) {
    loadInto("content", NSF + PAGE + ".xsp?param=" + PAGE + "," + n + "&db=app.ou/galdaro_wpportal.nsf&refresh=" + refresh);
}

function refreshPage() {
    if (typeof PAGE != "undefined") getIndexData("false", 0);
}
