/*
 * Represents one game unit: its stats, position, timed actions, movement and drawing. The (int,
 * int) constructor reads a fixed-layout record from the shared byte table Game.unitData through a
 * read cursor, reads three names, loads frame images and then calls reset(). startAction begins an
 * action and resets the timers that draw() and updateTimers() advance. draw() also counts down the
 * caption and chooses the sprite frame from facing, tick parity and whether the unit moved since
 * the last draw. markerFrames and effectFrames are static, so all units share them, and
 * releaseFrames() clears them for every unit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Unit {
    int level;
    int experience;
    int money = 300;
    int hp;
    int maxHp;
    int mana = 100;
    int maxMana = 100;
    int stamina = 100;
    int maxStamina = 100;
    int attack;
    int defense;
    int hitRate = 70;
    int attributePoints;
    int skillPoints;
    int strength;
    int agility;
    int vitality;
    int spirit;
    String label;
    boolean hasJobFrames = false;
    int spawnIndex;
    int typeId;
    String deathScript;
    int attackMode;
    boolean active;
    boolean hittable;
    int kind;
    private boolean captionActive;
    int captionDuration;
    int captionTimer;
    String[] captionLines;
    boolean visible = true;
    public boolean wantsRespawn;
    public int attackPhase = 0;
    public int attackStep = 0;
    /**
     * 1 while a started action runs; updateTimers() sets it back to 0 when actionTimer reaches
     * actionDuration, and draw() nudges the sprite only while it is 1.
     */
    public int busy = 0;
    /**
     * Code of the running action, 0 when idle: 1 calls monsterAttack, 2 is the mana-spending
     * action and 3 sets wantsRespawn.
     */
    public byte pendingAction = 0;
    int actionTimer;
    int actionDuration;
    int boxWidth;
    int boxHeight;
    int speedParam;
    int frameCount;
    int moveSpeed;
    public boolean talksOnTouch;
    int animKind;
    /**
     * Filled only by faceOpposite() for diagonal directions, with the two cardinal directions that
     * make up the diagonal.
     */
    byte[] directionPair = new byte[2];
    int moveDirection;
    String spriteKey;
    String talkScript;
    int posX;
    int posY;
    int worldX;
    int worldY;
    int animFrame;
    byte facing;
    Image[] frames;
    static Image[] markerFrames;
    static Image[] effectFrames;
    /**
     * markerTimer and effectTimer count draw() calls, not milliseconds; startAction resets them to
     * 0 to open a display window.
     */
    int markerTimer;
    int effectTimer;
    int hitboxX;
    int hitboxY;
    int hitboxW;
    int hitboxH;
    int tick;
    int lastX;
    int lastY;
    int frameIndex;
    /**
     * Counts milliseconds from Game.frameDelay; the bar shows only while the value is in [0,
     * 1000).
     */
    int healthBarTimer = 2000;
    byte offsetXAnim;
    byte offsetYAnim;
    /**
     * Cursor into Game.unitData; readByte, readShort and readName each advance it past what they
     * read.
     */
    int readPos;
    Tileset spritePack;
    /**
     * Indexed by draw()'s parity: 0 always gives TRANS_NONE, and 1 gives TRANS_MIRROR on odd ticks
     * while moving, so still units never mirror through this table.
     */
    int[] walkFlips = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR};

    /**
     * Copies only kind, world position, hitbox, speed and facing. Every other field keeps its
     * declared default, so frames is null and hittable and active are false until set.
     */
    public Unit(Unit other) {
        kind = other.kind;
        worldX = other.worldX;
        worldY = other.worldY;
        hitboxX = other.hitboxX;
        hitboxY = other.hitboxY;
        hitboxW = other.hitboxW;
        hitboxH = other.hitboxH;
        moveSpeed = other.moveSpeed;
        facing = other.facing;
    }

    /**
     * Records start after a 2-byte header, and record index starts at 2 + index * Game.encryptKey.
     * The fields run: one skipped byte, animKind, four big-endian shorts (hp, maxHp, attack,
     * defense), five single bytes, the talk flag, then four hitbox bytes, 20 bytes in all. Single
     * bytes are signed, so values above 127 come out negative. The constructor then reads three
     * 8-byte names, so a full record is 44 bytes.
     */
    public void loadFromStream(int index) {
        readPos = 2 + (index * Game.encryptKey);
        readByte();
        animKind = readByte();
        hp = readShort();
        maxHp = readShort();
        attack = readShort();
        defense = readShort();
        boxWidth = readByte();
        boxHeight = readByte();
        speedParam = readByte();
        frameCount = readByte();
        moveSpeed = readByte();
        // Only a byte of exactly 1 sets talksOnTouch, and nothing here clears it, so a unit that had
        // it keeps it after a reload.
        if (readByte() == 1) {
            talksOnTouch = true;
        }
        hitboxX = readByte();
        hitboxY = readByte();
        hitboxW = readByte();
        hitboxH = readByte();
        // Stamina and mana caps and level are reset on every load, while current mana and stamina
        // are left as they are.
        maxStamina = 100;
        maxMana = 100;
        level = 0;
    }

    public Unit(int typeId, int spawnIndex) {
        this.typeId = typeId;
        this.spawnIndex = spawnIndex;
        loadFromStream(typeId);
        // The hitbox is raised 4 pixels and made 2 pixels taller after loading. A later call to
        // loadFromStream alone would restore the unadjusted values.
        hitboxY -= 4;
        hitboxH += 2;
        spriteKey = readName();
        talkScript = readName();
        deathScript = readName();
        // Sprites come from the local pack when its listing contains the key, otherwise from the
        // common pack.
        if (Game.localPack.indexOf(spriteKey) >= 0) {
            spritePack = Game.localPack;
        } else {
            spritePack = Game.commonPack;
        }
        // Type 0 takes a fixed 25×35 sheet from the common pack. draw() later swaps it for the
        // job-change sheet when its frame count is 9.
        if (typeId != 0) {
            frames = App.game.loadCachedImages(spritePack, spriteKey, boxWidth, boxHeight, false, false);
        } else {
            frames = App.game.splitFrames(Game.commonPack.loadImage("/rl.png"), 25, 35);
        }
        if (markerFrames == null) {
            markerFrames = App.game.splitFrames(Game.commonPack.loadImage("/m0.png"), 38, 29);
        }
        // Effect frames are loaded here only when neither screen dimension matches these values.
        // Otherwise draw() loads them on first use.
        if (Screen.screenWidth != 128 && Screen.screenHeight != 204 && effectFrames == null) {
            effectFrames = App.game.splitFrames(Game.commonPack.loadImage("/m1.png"), 42, 64);
        }
        // reset() runs last, so any position set before it is overwritten with zeros.
        reset();
    }

    private byte readByte() {
        byte b = Game.unitData[readPos];
        readPos++;
        return b;
    }

    /**
     * Reads an unsigned big-endian 16-bit value in 0..65535; for example bytes 0x01, 0x2C give 256
     * + 44 = 300.
     */
    private int readShort() {
        int hi = Game.unitData[readPos] & 0xFF;
        readPos++;
        int lo = Game.unitData[readPos] & 0xFF;
        readPos++;
        return (hi << 8) | lo;
    }

    /**
     * Reads a fixed 8-byte field with the platform default charset and trims it. A blank field
     * gives null, and any other gives the name with a leading slash, ready for use as a resource
     * path.
     */
    private String readName() {
        String raw = new String(Game.unitData, readPos, 8);
        readPos += 8;
        String trimmed = raw.trim();
        if (trimmed.length() > 0) {
            return "/" + trimmed;
        }
        return null;
    }

    /**
     * Setting both timers to 200 keeps the marker window (under 20) closed. The effect window
     * (under 30 × skill level) also stays closed while skill level 1 is 6 or less, until
     * startAction resets them.
     */
    public void reset() {
        posY = 0;
        posX = 0;
        worldY = 0;
        worldX = 0;
        facing = 1;
        hittable = true;
        active = true;
        effectTimer = 200;
        markerTimer = 200;
    }

    public void showHealthBar() {
        healthBarTimer = 0;
    }

    public void showCaption(String text, int duration) {
        // Lines are wrapped to two thirds of the screen width, so 160 pixels on a 240-pixel
        // screen. captionTimer is not reset here, only when a caption expires in draw().
        captionLines = Game.wrapText(text, (2 * Screen.screenWidth) / 3);
        captionDuration = duration;
        captionActive = true;
    }

    public boolean isCaptionShowing() {
        return captionActive;
    }

    public void hideCaption() {
        captionActive = false;
        // Hiding a caption, by timeout or directly, also moves the shared script state to 3.
        Game.scriptState = 3;
    }

    /**
     * A new action starts only when none is pending and the previous duration has fully elapsed.
     * Otherwise the call is ignored and the duration argument is discarded.
     */
    public void startAction(byte action, int duration) {
        if (pendingAction == 0 && actionTimer >= actionDuration) {
            pendingAction = action;
            actionDuration = duration;
            actionTimer = 0;
            busy = 1;
            tick = 0;
            switch (pendingAction) {
                case 1:
                    App.game.monsterAttack(this);
                    break;
                case 2:
                    // The cost comes from column 5 of the data row for this unit's attackMode, and
                    // the action type from column 1 of the row for Game.savedAttackMode.
                    int cost = App.game.getDataValue(attackMode, 5);
                    int actionType = App.game.getDataValue(Game.savedAttackMode, 1);
                    // Units of any kind other than 1 pay nothing and are forced into mode 2.
                    if (kind != 1) {
                        cost = 0;
                        attackMode = 2;
                    }
                    if (mana < cost && mana < cost * 2) {
                        // With too little mana, a blank caption shows for 500 ms and banner 1 is
                        // shown. No timer is reset and no effect is spawned, but the action stays
                        // pending for its duration.
                        showCaption(" ", 500);
                        App.game.showBanner(1);
                    } else {
                        // Mode 0 opens the 20-draw marker window and mode 1 opens the skill-1 aura
                        // window in draw().
                        if (attackMode == 0) {
                            markerTimer = 0;
                        } else if (attackMode == 1) {
                            effectTimer = 0;
                        }
                        // The effect is spawned and mana is spent only at action type 2, and in
                        // mode 0 only while the player is below full health.
                        if (actionType == 2 && (attackMode != 0 || Game.player.hp < Game.player.maxHp)) {
                            ParticleEffect le = new ParticleEffect((byte) 0, this, App.game, worldX, worldY);
                            Game.effects.addElement(le);
                            // Without a flat cost, the double cost is paid when affordable,
                            // otherwise the single cost. With cost 10, mana 25 pays 20 and
                            // mana 15 pays 10.
                            if (Game.guardPetDead) {
                                mana -= cost;
                            } else if (mana >= cost * 2) {
                                mana -= cost * 2;
                            } else if (mana >= cost) {
                                mana -= cost;
                            }
                        }
                    }
                    break;
                case 3:
                    // The unit only flags the respawn. Acting on wantsRespawn is left to whoever
                    // reads it.
                    wantsRespawn = true;
                    break;
            }
        }
    }

    public void updateTimers() {
        // Must be called once per frame. For example, with frameDelay 50 and duration 300, the
        // action clears on the sixth call.
        actionTimer += Game.frameDelay;
        // healthBarTimer starts at 2000, so the health bar stays hidden until showHealthBar() sets it to
        // 0. The bar then shows until healthBarTimer reaches 1000.
        healthBarTimer += Game.frameDelay;
        if (pendingAction != 0) {
            if (actionTimer == Game.frameDelay * 5 || actionTimer == Game.frameDelay * 10) {
                startAction(pendingAction, 0);
            }
            // Clearing both fields here lets startAction accept the next action.
            if (actionTimer >= actionDuration) {
                pendingAction = 0;
                busy = 0;
            }
        }
    }

    public void drawCaption(Graphics graphics) {
        int i;
        if (captionActive) {
            int lineCount = captionLines.length;
            // Lines stack 14 pixels apart, starting 15 pixels per line above the unit's top in
            // screen space, so a 3-line caption starts 45 pixels up.
            int baseY = (worldY + App.game.cameraY) - (15 * lineCount);
            graphics.setColor(0);
            for (i = 0; i < lineCount; i++) {
                // Each line is centred on the screen, then shifted by half the distance from the
                // screen centre to the unit's centre. On a 240-wide screen with the unit centred
                // at 180, the shift is (180 − 120) / 2 = 30 pixels right.
                App.game.drawOutlinedString(graphics, captionLines[i],
                        (Screen.screenWidth - Screen.font.stringWidth(captionLines[i])) / 2 + (((App.game.cameraX + worldX) + (boxWidth / 2)) - (Screen.screenWidth / 2)) / 2,
                        baseY + (i * 14), 0, 16776960);
            }
        }
    }

    public void draw(Graphics graphics, int offsetX, int offsetY) {
        byte offX;
        byte offY;
        int parity = 0;
        int moved = 0;
        // The caption expires here and not in drawCaption, so it only times out while draw() is
        // being called.
        if (captionActive) {
            captionTimer += Game.frameDelay;
            if (captionTimer > captionDuration) {
                hideCaption();
                captionLines = null;
                captionTimer = 0;
            }
        }
        tick++;
        markerTimer++;
        effectTimer++;
        int absX = worldX + offsetX;
        int absY = worldY + offsetY;
        // The recoil nudge set by setDirection applies for the first 2 draws of an action for most
        // units and for the first 5 for kind 1.
        if (busy == 1 && tick <= 2 && kind != 1) {
            offX = offsetXAnim;
            offY = offsetYAnim;
        } else {
            offY = 0;
            offX = 0;
        }
        if (busy == 1 && tick <= 5 && kind == 1) {
            offX = offsetXAnim;
            offY = offsetYAnim;
        }
        graphics.setColor(0);
        // A black ellipse the size of the hitbox, minus 3 in height, is drawn under the sprite as
        // a shadow.
        graphics.fillArc(worldX + offsetX + hitboxX + 2, worldY + offsetY + hitboxY + 6, hitboxW, hitboxH - 3, 0, 360);
        // With light effects on, the skill-1 aura lasts 30 draws per level of skill 1 after
        // effectTimer is reset, and blinks on even ticks.
        if (App.game.lightEffects && effectTimer < 30 * Game.skillLevels[1]) {
            if (effectFrames == null) {
                effectFrames = App.game.splitFrames(Game.commonPack.loadImage("/m1.png"), 42, 64);
            }
            if (tick % 2 == 0 && effectFrames != null) {
                graphics.drawImage(effectFrames[0], (absX + offX) - 10, absY - 28, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The marker shows for 20 draws after markerTimer is reset, but only while the player is
        // hurt. Small or forced-large UIs show a single frame on even counts, and others alternate
        // two frames by tick.
        if (markerTimer < 20 && Game.player.hp < Game.player.maxHp) {
            if (markerFrames == null) {
                markerFrames = App.game.splitFrames(Game.commonPack.loadImage("/m0.png"), 38, 29);
            }
            if (Screen.screenWidth != 128 && !Game.forceLargeUi) {
                graphics.drawImage(markerFrames[tick % 2], (absX + offX) - 9, absY + 18, Graphics.TOP | Graphics.LEFT);
            } else if (markerTimer % 2 == 0) {
                graphics.drawImage(markerFrames[0], (absX + offX) - 9, absY + 18, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (healthBarTimer >= 0 && healthBarTimer < 1000) {
            graphics.setColor(16711680);
            // The red bar is 20 pixels at full health and scales with hp, so 30 of 60 hp gives 10
            // pixels; maxHp must be nonzero while the bar shows. It is centred over the box by
            // offsetting (20 − boxWidth) / 2.
            graphics.fillRect(absX - (20 - boxWidth) / 2, absY - 3, (hp * 20) / maxHp, 3);
            graphics.setColor(0);
            graphics.drawRect(absX - (20 - boxWidth) / 2 - 1, absY - 4, 21, 4);
        }
        // Movement is detected by comparing with the position saved at the end of the last draw,
        // so moved is 1 only on draws after a position change.
        if (lastX != worldX || lastY != worldY) {
            parity = tick % 2;
            moved = 1;
        }
        switch (animKind) {
            case 0:
                // Rows are per facing with frameCount frames each; facing 3, frameCount 4 and
                // animFrame 1 give index 9. Indexes past the sheet are clamped to the last frame.
                frameIndex = ((facing - 1) * frameCount) + animFrame;
                if (frameIndex >= frames.length) {
                    frameIndex = frames.length - 1;
                }
                App.game.drawImage(graphics, frames[frameIndex], absX + offX, absY + offY);
                break;
            case 1:
                int index = 0;
                int flip = Sprite.TRANS_NONE;
                // The frame count of the sheet selects its layout. Facing 4 reuses facing 2's
                // frame with flip 2. Facings 1 and 3 alternate flips from walkFlips while
                // moving.
                switch (frames.length) {
                    case 3:
                        switch (facing) {
                            case 1:
                                index = 0;
                                flip = walkFlips[parity];
                                break;
                            case 2:
                                index = 1;
                                break;
                            case 3:
                                index = 2;
                                flip = walkFlips[parity];
                                break;
                            case 4:
                                index = 1;
                                flip = Sprite.TRANS_MIRROR;
                                break;
                        }
                        Screen.drawRegion(graphics, frames[index], 0, 0,
                                frames[index].getWidth(), frames[index].getHeight(), flip, absX + offX, absY + offY);
                        break;
                    case 4:
                        switch (facing) {
                            case 1:
                                index = 0;
                                flip = walkFlips[parity];
                                break;
                            case 2:
                                index = 1 + parity;
                                break;
                            case 3:
                                index = 3;
                                flip = walkFlips[parity];
                                break;
                            case 4:
                                index = 1 + parity;
                                flip = Sprite.TRANS_MIRROR;
                                break;
                        }
                        Screen.drawRegion(graphics, frames[index], 0, 0,
                                frames[index].getWidth(), frames[index].getHeight(), flip, absX + offX, absY + offY);
                        break;
                    // Nine-frame layout: three rows of three, with facing 1 at 0–2, facing 3 at
                    // 3–5 and facings 2 and 4 at 6–8. The pattern 0,1,2,1 walks through each row
                    // by tick.
                    case 9:
                        int[] pattern = {0, 1, 2, 1};
                        // The sheet is swapped only once. hasJobFrames stops it being reloaded on
                        // every draw.
                        if (Game.jobChanged && !hasJobFrames) {
                            hasJobFrames = true;
                            frames = App.game.splitFrames(Game.commonPack.loadImage("/rl2.png"), 25, 35);
                        }
                        switch (facing) {
                            case 1:
                                index = pattern[tick % 4];
                                break;
                            case 2:
                                index = pattern[tick % 4] + 6;
                                break;
                            case 3:
                                index = pattern[tick % 4] + 3;
                                break;
                            case 4:
                                flip = Sprite.TRANS_MIRROR;
                                index = pattern[tick % 4] + 6;
                                break;
                        }
                        // standing still: show the neutral frame for the facing
                        if (moved == 0 && pendingAction == 0 && kind == 1) {
                            if (facing == 1) {
                                index = 1;
                            } else if (facing == 2) {
                                index = 7;
                            } else if (facing == 3) {
                                index = 4;
                            } else if (facing == 4) {
                                flip = Sprite.TRANS_MIRROR;
                                index = 7;
                            }
                        }
                        Screen.drawRegion(graphics, frames[index], 0, 0,
                                frames[index].getWidth(), frames[index].getHeight(), flip, absX + offX, absY + offY);
                        break;
                }
                // Both paths record the drawn position for the next draw's movement check. Sheets
                // of any other length under animKind 1 draw nothing.
                lastX = worldX;
                lastY = worldY;
                return;
            default:
                break;
        }
        lastX = worldX;
        lastY = worldY;
    }

    /**
     * The bound is checked on the position before the step, so a unit can end up to one step past
     * it. With posY = minY + 1 and step 3, posY becomes minY − 2. Moves blocked at a bound neither
     * animate nor change worldX or worldY.
     */
    public void move(int direction, int minX, int minY, int maxX, int maxY) {
        int verticalStep = moveSpeed;
        // Vertical steps are halved by integer division when moveDirection is above 4, so speed 3
        // moves 1 vertically while horizontal moves stay at 3.
        if (moveDirection > 4) {
            verticalStep /= 2;
        }
        switch (direction) {
            case 1:
                if (posY > minY) {
                    posY -= verticalStep;
                    step(direction);
                    return;
                }
                return;
            case 2:
                if (posX < maxX) {
                    posX += moveSpeed;
                    step(direction);
                    return;
                }
                return;
            case 3:
                if (posY < maxY) {
                    posY += verticalStep;
                    step(direction);
                    return;
                }
                return;
            case 4:
                if (posX > minX) {
                    posX -= moveSpeed;
                    step(direction);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Moves the world position by the same amounts move() applies to posX and posY and advances
     * the walk frame every other tick. With frameCount 0 or 1, animFrame stays at 0.
     */
    public void step(int direction) {
        if (tick % 2 == 0) {
            animFrame++;
        }
        if (animFrame >= frameCount) {
            animFrame = 0;
        }
        int delta = moveSpeed;
        if (moveDirection > 4) {
            delta /= 2;
        }
        switch (direction) {
            case 1:
                worldY -= delta;
                break;
            case 2:
                worldX += moveSpeed;
                break;
            case 3:
                worldY += delta;
                break;
            case 4:
                worldX -= moveSpeed;
                break;
        }
    }

    /**
     * Edges are inclusive, so a hitbox W wide covers W + 1 pixel columns. The test is always false
     * while hittable is false.
     */
    public boolean hitTest(int px, int py) {
        if (hittable) {
            int left = worldX + hitboxX;
            int top = worldY + hitboxY;
            if (px >= left && py >= top && px <= left + hitboxW && py <= top + hitboxH) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same inclusive rule as hitTest, but against the full box from worldX and worldY rather than
     * the adjusted hitbox.
     */
    public boolean containsPoint(int px, int py) {
        return hittable && px >= worldX && py >= worldY && px <= worldX + boxWidth && py <= worldY + boxHeight;
    }

    /**
     * Sets facing and a nudge opposite to it (facing 1 nudges down, facing 2 nudges left). draw()
     * applies the nudge for the first few draws of an action. Cardinal nudges are 2 pixels for
     * kind 1 and 4 for others, and diagonals 5–8 are always 2.
     */
    public void setDirection(int direction) {
        offsetYAnim = 0;
        offsetXAnim = 0;
        switch (direction) {
            case 1:
                facing = 1;
                if (kind == 1) {
                    offsetYAnim = 2;
                    return;
                } else {
                    offsetYAnim = 4;
                    return;
                }
            case 2:
                facing = 2;
                if (kind == 1) {
                    offsetXAnim = -2;
                    return;
                } else {
                    offsetXAnim = -4;
                    return;
                }
            case 3:
                facing = 3;
                if (kind == 1) {
                    offsetYAnim = -2;
                    return;
                } else {
                    offsetYAnim = -4;
                    return;
                }
            case 4:
                facing = 4;
                if (kind == 1) {
                    offsetXAnim = 2;
                    return;
                } else {
                    offsetXAnim = 4;
                    return;
                }
            case 5:
                facing = 5;
                offsetXAnim = -2;
                offsetYAnim = -2;
                return;
            case 6:
                facing = 6;
                offsetXAnim = 2;
                offsetYAnim = -2;
                return;
            case 7:
                facing = 7;
                offsetXAnim = -2;
                offsetYAnim = 2;
                return;
            case 8:
                facing = 8;
                offsetXAnim = 2;
                offsetYAnim = 2;
                return;
            default:
                return;
        }
    }

    /**
     * Turns to the reverse direction: 1↔3, 2↔4, 5↔8, 6↔7. For a diagonal it also stores its two
     * cardinals: 5 is 1 with 4, 6 is 1 with 2, 7 is 3 with 4, 8 is 3 with 2. Cardinal input leaves
     * directionPair as it was.
     */
    public void faceOpposite(int direction) {
        switch (direction) {
            case 1:
                setDirection(3);
                return;
            case 2:
                setDirection(4);
                return;
            case 3:
                setDirection(1);
                return;
            case 4:
                setDirection(2);
                return;
            case 5:
                setDirection(8);
                directionPair[0] = 1;
                directionPair[1] = 4;
                return;
            case 6:
                setDirection(7);
                directionPair[0] = 1;
                directionPair[1] = 2;
                return;
            case 7:
                setDirection(6);
                directionPair[0] = 3;
                directionPair[1] = 4;
                return;
            case 8:
                setDirection(5);
                directionPair[0] = 3;
                directionPair[1] = 2;
                return;
            default:
                return;
        }
    }

    /**
     * Clearing the static arrays affects every unit. The constructor and draw() reload
     * markerFrames and effectFrames when they are null, and nothing here reloads this unit's own
     * frames.
     */
    public void releaseFrames() {
        frames = null;
        markerFrames = null;
        effectFrames = null;
    }
}
