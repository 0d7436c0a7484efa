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
    // Hero and guard motion per frame, fixed point; fallY is the top of the hero's current fall.
    public int vx;
    public int vy;
    public int fallY;
    // Frames left: the hero's power, a guard's next blow, a door's hold on the camera.
    public int timer;
    // Combo rows in HUD key codes (4 left, 6 right, 2 up, 8 down, 5 fire); row r shows banner 57 + r.
    static final int[][] COMBOS = {{6, 5, 5}, {8, 6, 5}, {8, 2, 5}, {4, 6, 5}, {6, 6, 5}, {5, 5, 5}};
    // Key masks and the HUD codes they put into the combo slots.
    static final int[] COMBO_KEYS = {0x1010, 4, 0x2040, 6, 0x404, 2, 0x900, 8, 0x4020, 5};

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
                layer = 2;
                break;
            case 458754:
                layer = 2;
                palette = this.params[0];
                health = this.params[1] != 0 ? this.params[1] : 50;
                break;
            case 131080:
                eventId = this.params[0];
                // It must count down its hold on the camera wherever it is.
                flags |= 0x40000000;
                break;
            case 5:
            case 11:
            case 524304:
            case 524305:
                // Zones can be larger than the screen, so they act out of range too.
                flags |= 0x40000000;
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
        // The hero acts and animates out of range too: below the map, or off an auto camera view.
        flags = (facingLeft ? 1 : 0) | 0x40000000;
        health = 100;
        state = 1;
        timer = 0;
        // A double tap made in the menus must not roll the hero.
        PopGameCanvas.tapState = 0;
        setAnimation(0);
    }

    /**
     * One frame of the kind's logic. Hero states: 1 on the ground, 2 in the air, 3 busy with a
     * strike, roll or hard landing, 27 getting up, 9 dying. Guards: 0 waiting, 3 striking, 9
     * dying. Doors, switches and checkpoints: 0 closed or unused, 1 open, pressed or lit.
     */
    public final void step() {
        // Scenes freeze their actors.
        if ((flags & 0x800000) != 0) {
            return;
        }
        switch (kind) {
            case 262145:
                stepHero();
                return;
            case 458754:
                stepGuard();
                return;
            case 131080:
                if (timer > 0 && --timer == 0 && PopGameCanvas.cameraTarget == this) {
                    PopGameCanvas.cameraTarget = null;
                }
                return;
        }
        // Nothing else touches a dead hero.
        if (hero.state == 9) {
            return;
        }
        switch (kind) {
            case 5:
                if (holdsHero()) {
                    // Removed, its id is recorded, so a reparse after a later checkpoint skips it.
                    PopGameCanvas.removeObject(this);
                    PopGameCanvas.handleEvent(params[2], params[3]);
                }
                break;
            case 6:
                // One blow per contact, not one per frame.
                if (!touches()) {
                    state = 0;
                } else if (state == 0) {
                    state = 1;
                    hurtHero(params[0] != 0 ? params[0] : 100);
                }
                break;
            case 9:
                if (state == 0 && touches()) {
                    state = 1;
                    setAnimation(1);
                    PopGameCanvas.handleEvent(params[0], params[1]);
                }
                break;
            case 10:
                if (state == 0 && touches()) {
                    state = 1;
                    setAnimation(1);
                    PopGameCanvas.setCheckpoint(x >> 8, y >> 8, (hero.flags & 1) != 0, params[0]);
                }
                break;
            case 11:
                if (holdsHero() && PopGameCanvas.hintsOn) {
                    if (PopGameCanvas.hintIndex != params[2]) {
                        PopGameCanvas.showHint(params[2]);
                    }
                    state = 1;
                } else if (state == 1) {
                    state = 0;
                    PopGameCanvas.clearHint();
                }
                break;
            case 524304:
                if (holdsHero()) {
                    // The view position is in level units, scaled like positions.
                    PopGameCanvas.camOffsetX = params[2] * 8 / 5 << 8;
                    PopGameCanvas.camOffsetY = params[3] * 8 / 5 << 8;
                }
                break;
            case 524305:
                if (holdsHero()) {
                    hero.health = 0;
                }
                break;
            case 524306:
                if (touches()) {
                    unlockFlags |= params[0] != 0 ? params[0] : 1;
                    hero.params[5] = 100;
                    PopGameCanvas.removeObject(this);
                }
                break;
            case 19:
                if (touches()) {
                    hero.health = hero.health > 50 ? 100 : hero.health + 50;
                    PopGameCanvas.removeObject(this);
                }
                break;
            case 196621:
                if (touches()) {
                    hero.params[5] = hero.params[5] > 75 ? 100 : hero.params[5] + 25;
                    PopGameCanvas.removeObject(this);
                }
                break;
        }
    }

    private final void stepHero() {
        int held = PopGameCanvas.keysHeld;
        int pressed = PopGameCanvas.keysNewlyPressed;
        // The power's slow motion ends after its 36 frames, dead or alive.
        if (timer > 0 && --timer == 0) {
            PopGameCanvas.shakeState = 3;
            PopGameCanvas.gameSpeed = 1;
        }
        if (state == 9) {
            return;
        }
        if (health <= 0 || y >> 12 >= PopGameCanvas.mapH) {
            health = 0;
            state = 9;
            flags &= ~0x20000;
            setAnimation(8);
            return;
        }
        // The fight lasts while any guard engages the hero; the camera frames the pair.
        GameObject foe = null;
        for (int i = 0; i < PopGameCanvas.guardCount; i++) {
            if (PopGameCanvas.guardObjs[i].engages()) {
                foe = PopGameCanvas.guardObjs[i];
            }
        }
        if (foe != null) {
            if ((flags & 0x80000) == 0) {
                PopGameCanvas.playSound(1);
            }
            flags |= 0xC0000;
            linkedFirst = this;
            linkedSecond = foe;
        } else {
            flags &= ~0xC0000;
            linkedFirst = null;
            linkedSecond = null;
            lastItemIndex = -1;
        }
        if ((pressed & 0x40000) != 0 && timer == 0 && params[5] >= 25) {
            params[5] -= 25;
            timer = 36;
            PopGameCanvas.gameSpeed = 2;
            PopGameCanvas.shakeState = 1;
        }
        if (state == 3 || state == 27) {
            // A roll slides on until its animation ends.
            if (animation == 6) {
                moveX(vx);
            }
            if (!isAnimationDone()) {
                return;
            }
            state = 1;
        }
        if (state != 2 && !blocked(x >> 8, y >> 8)) {
            // Walked or rolled off an edge.
            state = 2;
            vy = 0;
            fallY = y;
        }
        if (state == 2) {
            // Blocked, the jump keeps its speed, so it gets over a ledge once the feet clear it.
            moveX(vx);
            int ny = y + vy;
            vy = vy + 512 > 3072 ? 3072 : vy + 512;
            if (ny < y && blocked(x >> 8, (ny >> 8) - 44)) {
                // The head hits a ceiling.
                ny = y;
                vy = 0;
            } else if (ny > y && blocked(x >> 8, ny >> 8)) {
                // Lands on top of the tile the feet reached.
                y = ny >> 12 << 12;
                state = 1;
                vx = 0;
                if (y - fallY > 64 << 8) {
                    hurtHero(20);
                    PopGameCanvas.shakeTicks = 6;
                    state = 3;
                    setAnimation(9);
                }
                return;
            }
            y = ny;
            if (y < fallY) {
                fallY = y;
            }
            show(vy < 0 ? 2 : 3);
            return;
        }
        // On the ground: while fighting, each new key press goes into the combo slots.
        boolean combo = false;
        if ((flags & 0x80000) != 0) {
            for (int i = 0; i < COMBO_KEYS.length; i += 2) {
                if ((pressed & COMBO_KEYS[i]) != 0) {
                    combo = addItem(COMBO_KEYS[i + 1]);
                    break;
                }
            }
        }
        int tap = PopGameCanvas.tapState;
        if (tap == 4 || tap == 6) {
            PopGameCanvas.tapState = 0;
            PopGameCanvas.extraMoves++;
            vx = tap == 4 ? -1536 : 1536;
            face();
            flags &= ~0x20000;
            state = 3;
            setAnimation(6);
            return;
        }
        if ((pressed & 0x4020) != 0) {
            strike(combo ? 50 : 25);
            flags &= ~0x20000;
            state = 3;
            setAnimation(5);
            return;
        }
        // Up jumps straight up; digits 1 and 3 (bits 2 and 8) jump left and right.
        if ((pressed & 0x40E) != 0) {
            vx = (pressed & 2) != 0 ? -1024 : (pressed & 8) != 0 ? 1024 : 0;
            face();
            flags &= ~0x20000;
            state = 2;
            vy = -3072;
            fallY = y;
            show(2);
            return;
        }
        vx = 0;
        if ((held & 0x900) != 0) {
            flags |= 0x20000;
        } else {
            flags &= ~0x20000;
            vx = (held & 0x1010) != 0 ? -1024 : (held & 0x2040) != 0 ? 1024 : 0;
            face();
            if (vx != 0 && !moveX(vx)) {
                vx = 0;
            }
        }
        show((flags & 0x20000) != 0 ? 4 : vx != 0 ? 1 : 0);
    }

    private final void stepGuard() {
        if (state == 9) {
            if (isAnimationDone()) {
                PopGameCanvas.removeObject(this);
            }
            return;
        }
        if (health <= 0) {
            state = 9;
            setAnimation(8);
            return;
        }
        if (state == 3) {
            if (!isAnimationDone()) {
                return;
            }
            state = 0;
        }
        if (!engages()) {
            show(0);
            return;
        }
        vx = hero.x < x ? -512 : 512;
        face();
        int dist = Math.abs(hero.x - x);
        if (dist > 20 << 8) {
            // Walks to striking distance, keeping to its floor.
            if (blocked((x + vx >> 8) + (vx < 0 ? -6 : 6), y >> 8)) {
                moveX(vx);
            }
            show(33);
        } else if (--timer <= 0) {
            timer = 6 + PopGameCanvas.random.nextInt(18);
            state = 3;
            setAnimation(5);
            // A crouching or jumping hero escapes the blow.
            if (dist <= 28 << 8 && (hero.flags & 0x20000) == 0 && Math.abs(hero.y - y) < 16 << 8) {
                hurtHero(10);
                hero.params[0] = 1;
            }
        } else {
            show(32);
        }
    }

    /**
     * A guard alive within 5 tiles of a live hero on its floor.
     */
    private final boolean engages() {
        int dy = y - hero.y;
        return state != 9 && hero.state != 9 && Math.abs(hero.x - x) <= 80 << 8 && dy > -(8 << 8) && dy < 48 << 8;
    }

    /**
     * The hero's blow: guards in front within reach on its floor take the damage.
     */
    private final void strike(int damage) {
        for (int i = 0; i < PopGameCanvas.guardCount; i++) {
            GameObject g = PopGameCanvas.guardObjs[i];
            int d = (flags & 1) != 0 ? x - g.x : g.x - x;
            if (g.state != 9 && d > -(8 << 8) && d <= 28 << 8 && Math.abs(g.y - y) < 16 << 8) {
                g.health -= damage;
                g.params[0] = 1;
            }
        }
    }

    /**
     * Puts a key code into the combo slots, dropping the oldest; true when the three complete a
     * row, which is counted, shown and cleared.
     */
    private static final boolean addItem(int code) {
        if (lastItemIndex == 2) {
            items[0] = items[1];
            items[1] = items[2];
        } else {
            lastItemIndex++;
        }
        items[lastItemIndex] = code;
        if (lastItemIndex < 2) {
            return false;
        }
        for (int r = 0; r < COMBOS.length; r++) {
            if (COMBOS[r][0] == items[0] && COMBOS[r][1] == items[1] && COMBOS[r][2] == items[2]) {
                PopGameCanvas.showBanner(57 + r);
                lastItemIndex = -1;
                return true;
            }
        }
        return false;
    }

    private static final void hurtHero(int damage) {
        hero.health = hero.health > damage ? hero.health - damage : 0;
        PopGameCanvas.playSound(-1);
    }

    private final void face() {
        if (vx < 0) {
            flags |= 1;
        } else if (vx > 0) {
            flags &= ~1;
        }
    }

    /**
     * Moves by dx unless the leading edge of the body (6 wide each side, 44 tall) meets a wall.
     */
    private final boolean moveX(int dx) {
        int ex = (x + dx >> 8) + (dx < 0 ? -6 : 6);
        for (int h = 1; h < 48; h += 14) {
            if (blocked(ex, (y >> 8) - h)) {
                return false;
            }
        }
        x += dx;
        return true;
    }

    /**
     * Whether a world point is solid: a solid tile, the map's sides and top, or a closed door.
     * Below the map is open, so a fall out of it can kill.
     */
    private static final boolean blocked(int wx, int wy) {
        int t = PopGameCanvas.tileAt(wx >> 4, wy >> 4);
        if (t == 1 || t == -1 && wy >> 4 < PopGameCanvas.mapH) {
            return true;
        }
        for (int i = 0; i < PopGameCanvas.mainObjCount; i++) {
            GameObject d = PopGameCanvas.mainObjList[i];
            if (d.kind == 131080 && d.state == 0 && Math.abs(wx - (d.x >> 8)) < 6 && wy < d.y >> 8 && wy > (d.y >> 8) - 52) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the object's origin lies within the hero's body (12 either side, 48 up, 4 down).
     */
    private final boolean touches() {
        return Math.abs(hero.x - x) < 12 << 8 && y <= hero.y + (4 << 8) && y >= hero.y - (48 << 8);
    }

    /**
     * Whether a point half a tile above the hero's feet lies in the zone params[0] x params[1]
     * (level units) from (x, y).
     */
    private final boolean holdsHero() {
        int px = (hero.x - x >> 8);
        int py = (hero.y - y >> 8) - 8;
        return px >= 0 && px < params[0] * 8 / 5 && py >= 0 && py < params[1] * 8 / 5;
    }

    /**
     * Shows an animation (the sword-drawn one, 32 on, while flag 0x40000), looping it.
     */
    private final void show(int a) {
        if ((flags & 0x40000) != 0) {
            a += 32;
        }
        if (animation != a) {
            setAnimation(a);
        } else if (isAnimationDone()) {
            restartAnimation();
        }
    }

    /**
     * Doors: 1 opens, holding the camera on the door for 24 frames; 0 closes.
     */
    public final void onEvent(int value) {
        if (kind != 131080) {
            return;
        }
        state = value == 1 ? 1 : 0;
        setAnimation(state);
        if (state == 1) {
            PopGameCanvas.cameraTarget = this;
            timer = 24;
        }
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
