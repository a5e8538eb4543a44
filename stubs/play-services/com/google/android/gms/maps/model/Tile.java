// Stand-in for Google Play services' Tile (maps), as android-maps-utils 0.4.3 (heatmaps) makes it.
// The real maps code runs inside the Play services app on a device, which no registry serves.
// Here it is the same plain value: a tile image's size and encoded bytes.
package com.google.android.gms.maps.model;

public final class Tile {

	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
