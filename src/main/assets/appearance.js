// Follows the system theme that the app reports, now and on each im:native-theme.
(function () {
  function apply() {
    var dark = window.LocalIMAndroid ? window.LocalIMAndroid.systemDark() : false;
    document.documentElement.classList.toggle('dark', dark);
  }
  apply();
  window.addEventListener('im:native-theme', apply);
})();
