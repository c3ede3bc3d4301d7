// filer.flip(path, span): shows the folder's listing in the span after the one clicked; the next click hides it.
var filer = {
  flip: function(path, span) {
    var target = span.nextSibling;
    if (target.innerHTML) {
      target.innerHTML = '';
    } else {
      ajax.include('filer?p=' + encodeURIComponent(path), target);
    }
  }
};
