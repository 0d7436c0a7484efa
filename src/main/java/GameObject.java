import javax.microedition.lcdui.Graphics;

/**
 * Every object of the play field: the camera, the hero, guards, zones, pickups, doors and the
 * puppets of scripted scenes. Positions are fixed point with 8 fraction bits in world units (16
 * a tile); the origin is the feet.
 */
public final class GameObject {
    public static short[] trigTable;
    public static GameObject camera;
    public static GameObject hero;
    // The pair the camera centres on while fighting.
    public static GameObject linkedFirst;
    public static GameObject linkedSecond;
    // Power pages 7 to 12 need bits 1, 2, 4, 8, 16 and 64.
    public static int unlockFlags;
    // Combo keys shown in the HUD slots; lastItemIndex -1 is none.
    public static int[] items = new int[3];
    public static int lastItemIndex = -1;
    public static boolean indicatorOn;
    public int x;
    public int y;
    public int sx;
    public int sy;
    public int flags;
    public int kind;
    public int layer;
    public int id = -1;
    public int state;
    public int health;
    public int eventId;
    public int animation;
    public int frameIndex;
    public int frameTime;
    public int pose;
    public int poseFrame;
    public int poseTimer;
    public int palette;
    public int[] params = new int[14];
    public SpriteSheet sheet;

    /**
     * The camera.
     */
    public GameObject() {
    }

    /**
     * A level object at (x, y) world units; it registers itself with the canvas.
     */
    public GameObject(int kind, int sprite, int x, int y, int[] params) {
        this.kind = kind;
        this.x = x << 8;
        this.y = y << 8;
        if (params != null) {
            System.arraycopy(params, 0, this.params, 0, 14);
        }
        if (sprite >= 0) {
            sheet = PopGameCanvas.sceneSprites[sprite];
        }
        layer = 1;
        health = 100;
        eventId = -1;
        switch (kind) {
            case 262145:
            case 458754:
                layer = 2;
                break;
            case 15:
                layer = 0;
                flags |= 0x8000000;
                break;
        }
        setAnimation(0);
        PopGameCanvas.addObject(this);
    }

    /**
     * A puppet of a scripted scene; arg is its palette. Puppets are not registered.
     */
    public GameObject(int kind, int sprite, int x, int y, int arg) {
        this.kind = kind;
        this.x = x << 8;
        this.y = y << 8;
        if (sprite >= 0 && sprite < PopGameCanvas.sceneSprites.length) {
            sheet = PopGameCanvas.sceneSprites[sprite];
        }
        palette = arg;
        layer = 1;
        setAnimation(0);
    }

    /**
     * Puts the hero at a fixed-point position, alive and idle.
     */
    public final void place(int x, int y, boolean facingLeft) {
        this.x = x;
        this.y = y;
        flags = facingLeft ? 1 : 0;
        health = 100;
        state = 1;
        setAnimation(0);
    }

    public final void step() {
    }

    public final void onEvent(int value) {
    }

    public final void setAnimation(int a) {
        animation = a;
        restartAnimation();
    }

    public final void restartAnimation() {
        frameIndex = 0;
        frameTime = 0;
    }

    private final int[] frames() {
        if (sheet == null || sheet.animations == null || animation < 0 || animation >= sheet.animations.length) {
            return null;
        }
        return sheet.animations[animation];
    }

    public final boolean isAnimationDone() {
        int[] a = frames();
        if (a == null || a.length == 0) {
            return true;
        }
        return frameIndex >= a.length / 2 - 1 && frameTime >= a[a.length - 1];
    }

    public final void animate() {
        // poseTimer -1 holds the pose; hidden objects don't animate.
        if (poseTimer == -1 || (flags & 0x20000000) != 0) {
            return;
        }
        int[] a = frames();
        if (a == null || a.length == 0) {
            return;
        }
        if (++frameTime < a[frameIndex * 2 + 1]) {
            return;
        }
        if (frameIndex < a.length / 2 - 1) {
            frameIndex++;
            frameTime = 0;
        } else if ((flags & 0x8000000) != 0) {
            restartAnimation();
        } else {
            frameTime = a[frameIndex * 2 + 1];
        }
    }

    public final void updateScreenPosition() {
        sx = ((x + camera.x) >> 8) * 5 / 8;
        sy = ((y + camera.y) >> 8) * 5 / 8 + 23;
    }

    /**
     * Whether the object stands within the screen and a margin of the given tiles.
     */
    public final boolean isInRange(int tiles) {
        updateScreenPosition();
        int margin = tiles * 10;
        return sx >= -margin && sx < 176 + margin && sy >= 23 - margin && sy < 206 + margin;
    }

    public final void draw(Graphics g) {
        if (sheet == null || (flags & 0x20000000) != 0) {
            return;
        }
        updateScreenPosition();
        int a = animation;
        int f = frameIndex;
        if (poseTimer == -1) {
            if (pose >= 0) {
                a = pose;
            }
            if (poseFrame >= 0) {
                f = poseFrame;
            }
        }
        int frame = 0;
        if (sheet.animations != null && a >= 0 && a < sheet.animations.length && f * 2 < sheet.animations[a].length) {
            frame = sheet.animations[a][f * 2];
        }
        sheet.drawFrame(g, frame, sx, sy, flags & 1, palette, 0);
    }

    /**
     * A checkpoint snapshot: id, position, flags, state, health, animation and params.
     */
    public final int[] saveState() {
        int[] s = new int[21];
        s[0] = id;
        s[1] = x;
        s[2] = y;
        s[3] = flags;
        s[4] = state;
        s[5] = health;
        s[6] = animation;
        System.arraycopy(params, 0, s, 7, 14);
        return s;
    }

    public final void restoreState(int[] s) {
        x = s[1];
        y = s[2];
        flags = s[3];
        state = s[4];
        health = s[5];
        setAnimation(s[6]);
        System.arraycopy(s, 7, params, 0, 14);
    }
}
