// Stand-in for Google Play services' TileProvider (maps), which android-maps-utils 0.4.3
// (heatmaps) implements. The real maps code runs inside the Play services app on a device, which
// no registry serves. Nothing here adds a tile overlay, so no map asks a provider for tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {

	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
