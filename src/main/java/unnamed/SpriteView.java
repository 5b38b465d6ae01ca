package unnamed;

/**
 * The size and offset of a sprite, as copied by GameData.copyDimensions.
 */
public final class SpriteView {
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
}
