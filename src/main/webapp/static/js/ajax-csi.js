// Requests for the pages: get(url, callback) calls back with the finished XMLHttpRequest,
// include(url, element) puts the HTML that comes back into the element.
var ajax = {
  get: function(url, callback) {
    var xhr = new XMLHttpRequest();
    xhr.onreadystatechange = function() {
      if (xhr.readyState == 4 && callback) {
        callback(xhr);
      }
    };
    xhr.open('GET', url, true);
    xhr.send(null);
  },
  include: function(url, element) {
    ajax.get(url, function(xhr) {
      if (xhr.status == 200) {
        element.innerHTML = xhr.responseText;
      }
    });
  }
};
