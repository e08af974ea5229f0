// The bundled offline shell: once the app reports the network back, it leaves fallback mode and
// loads the origin again.
window.addEventListener('im:native-network', function (event) {
  if (!event.detail || !event.detail.online) return;
  if (window.LocalIMAndroid) window.LocalIMAndroid.releaseOfflineShell();
  location.replace(location.origin + '/');
});
