/*
 * Maps a frame number from 0 to 7 to the Sprite transform that Engine.transformX and transformY
 * switch on.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * The Sprite transform of each frame number.
 */
public final class FrameTable {
    public static int[] transforms = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180,
        Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90
    };
}
