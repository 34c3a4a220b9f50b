/**
 * A breakable block standing in for a map tile listed in GameCanvas.tileSwaps. One hit breaks
 * it; it then counts under the low byte of its parameter and the map cell takes its alternate
 * tile.
 */
public final class TileObject extends MapObject {
    int countType;

    // The palette only picks the tile art, which the flat placeholder does not need.
    public static TileObject create(int id, short param, byte palette) {
        TileObject object = new TileObject();
        object.init(id);
        // Only the low byte counts: a param of 0x0103 gives count type 3.
        object.countType = param & 0xff;
        object.kind = 2;
        object.layer = 1;
        object.width = 32;
        object.height = 32;
        object.breakable = true;
        object.collidable = true;
        object.active = true;
        register(object);
        return object;
    }

    void takeHit(int amount) {
        super.takeHit(amount);
        if (removed) {
            // The cell is the pixel position at 32 pixels per cell, so x 70 is column 2. The cell
            // is remapped only once the block is removed.
            GameCanvas.remapCell(x / 32, y / 32);
        }
    }

    int countType() {
        return countType;
    }
}
