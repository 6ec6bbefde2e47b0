/*
 * Provides the single road-map tile source that the map view uses. It covers zoom 3 to 18 with
 * 256-pixel PNG tiles spread over four server base URLs.
 */
package top.bradaro.nav;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/** 高德瓦片源（GCJ-02 坐标），webrd01..04 四台服务器轮流取。 */
public final class AmapTiles {

    private AmapTiles() {}

    /** 道路图（style=8） */
    public static final OnlineTileSourceBase ROAD = new OnlineTileSourceBase("AmapRoad", 3, 18, 256, ".png",
            new String[]{
                    "https://webrd01.is.autonavi.com/appmaptile",
                    "https://webrd02.is.autonavi.com/appmaptile",
                    "https://webrd03.is.autonavi.com/appmaptile",
                    "https://webrd04.is.autonavi.com/appmaptile"}) {
        @Override public String getTileURLString(long tile) {
            // The request is one base URL from getBaseUrl() plus the x, y and zoom unpacked from
            // the tile index; e.g. zoom 10, x 843, y 388 ends in &x=843&y=388&z=10.
            return getBaseUrl() + "?lang=zh_cn&size=1&scale=1&style=8&x=" + MapTileIndex.getX(tile)
                    + "&y=" + MapTileIndex.getY(tile) + "&z=" + MapTileIndex.getZoom(tile);
        }
    };
}
