/*
 * Runs one attack's burst of particles from a source unit. The constructor picks a frame sheet
 * from the source's attack mode and seeds the particle array; update advances each particle once
 * per tick and applies hits; render draws the live particles. Kind -1 gives short red sparks
 * pulled by gravity, while kinds 2 to 7 give sprite projectiles that fly straight, fall, fan out
 * in sixteen directions or orbit the source. A source whose kind is 1 damages units in
 * Game.sprites, and any other source damages Game.player. The frame counter is shared: update
 * increments it and render wraps it per kind, and once every slot is empty or spent update sets
 * finished, after which both calls return at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleEffect {
    /**
     * Holds 1 to 16, so sequence[k] is k + 1; the values are direction codes for
     * directionalParticle and render, and the offsets added to source.facing pick neighbouring
     * codes.
     */
    byte[] sequence;
    // Cosine and sine in 15-degree steps, scaled by 1000.
    int[] cosTable;
    /**
     * Both tables have 24 entries, one full turn, which is why render reads them at frame % 24.
     */
    int[] sinTable;
    static int[] frameWidths;
    static int[] frameHeights;
    /**
     * Set by update once every slot is spent; after that, update and render do nothing.
     */
    boolean finished;
    byte type;
    /**
     * Unit that fired the effect; its attackMode, kind, facing, attack and world position drive
     * spawning, targeting and damage.
     */
    Unit source;
    Game game;
    /**
     * Tick counter: update adds one per call and render wraps it back to 0 at a per-kind limit
     * before it picks an image.
     */
    int frame;
    /**
     * Upper slots may be null when the doubled shot is not spawned; the array itself is null for
     * kinds with no spawn rule and after the effect ends.
     */
    Particle[] particles;
    /**
     * Frame sheet for kinds 2 to 7; kind -1 leaves it null and draws rectangles instead.
     */
    Image[] frames;
    /**
     * Starts as source.facing; render overwrites it for kinds 4, 5 and 7 before it maps the code
     * to a sheet row.
     */
    byte direction;
    /**
     * Copy of source.attackMode; -1 and 2 to 7 have spawn and draw rules, and any other value
     * spawns nothing.
     */
    int kind;
    /**
     * One entry per kind 2 to 7, read as sharedFrames[kind - 2]; each entry starts as a
     * one-element array holding null.
     */
    public static Image[][] sharedFrames;

    /**
     * initParticles runs last because it reads kind, the source and the game's pet and boost state
     * set up before it.
     */
    public ParticleEffect(final byte type, final Unit source, final Game game, final int originX, final int originY) {
        this.sequence = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        this.cosTable = new int[]{1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966};
        this.sinTable = new int[]{0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256};
        this.type = type;
        this.source = source;
        this.game = game;
        this.finished = false;
        this.kind = this.source.attackMode;
        // Only kinds 2 to 7 get a sheet, since kind -1 sparks are plain filled rectangles.
        if (this.kind >= 2 && this.kind <= 7 && this.frames == null) {
            // Sources of kind 1 reuse the shared sheet for their attack kind; other sources load a
            // sheet chosen by attack strength.
            if (this.source.kind != 1) {
                // Units with attack of 700 or more use the larger 26x26 sheet, others the 15x15
                // sheet.
                if (this.source.attack >= 700) {
                    this.frames = this.game.loadCachedImages(Game.commonPack, "/m6.png", 26, 26, true, false);
                } else {
                    this.frames = this.game.loadCachedImages(Game.commonPack, "/m2.png", 15, 15, true, false);
                }
            } else {
                // kind - 2 maps kinds 2 to 7 onto indexes 0 to 5 of sharedFrames.
                this.frames = ParticleEffect.sharedFrames[this.kind - 2];
            }
        }
        this.initParticles(originX, originY);
    }

    /**
     * Spawns a particle scattered around the source: nextInt can be negative and % keeps the sign,
     * so each random offset lies in -39..39, and y is also raised by posY and shifted down 10. It
     * drifts sideways by -1, 0 or 1 per tick and falls 5 per tick for 36 ticks, 180 pixels in all.
     */
    public Particle randomParticle() {
        final Particle particle = new Particle();
        particle.x = this.source.worldX + (Screen.random.nextInt() % 40);
        particle.y = this.source.worldY - this.source.posY + (Screen.random.nextInt() % 40) + 10;
        particle.vx = Screen.random.nextInt() % 2;
        particle.vy = 5;
        particle.gravity = 0;
        particle.life = 36;
        particle.size = 0;
        return particle;
    }

    /**
     * Spawns a still particle on the source that lasts 72 ticks; vx and vy stay 0 because render
     * places kind-5 particles on an orbit itself.
     */
    public Particle centerParticle() {
        final Particle particle = new Particle();
        particle.x = this.source.worldX;
        particle.y = this.source.worldY;
        particle.vx = 0;
        particle.vy = 0;
        particle.gravity = 0;
        particle.life = 72;
        particle.size = 0;
        return particle;
    }

    /**
     * Spawns a particle flying along one of 16 direction codes for 20 ticks. The offset shifts the
     * start away from the source's world position; the straight codes zero the offset along their
     * flight axis, and some diagonal codes negate offsetX so paired shots sit on mirrored sides. A
     * code outside 1 to 16 leaves both velocities at 0.
     */
    public Particle directionalParticle(final int direction, int offsetX, int offsetY) {
        int velocityY = 0;
        int velocityX = 0;
        final Particle particle = new Particle();
        // Integer division shapes the diagonals: speed * 7 / 5 is 28 / 5 = 5 on each axis for
        // codes 5 to 8, while speed * 4 / 5 = 3 and speed * 9 / 5 = 7 give the shallow and steep
        // codes 9 to 16.
        final int speed = 4;
        switch (direction) {
            case 1: {
                velocityX = 0;
                // Codes 1 to 4 are straight down, left, up and right at 2 * speed = 8 pixels per
                // tick, so over 20 ticks they cover 160 pixels.
                velocityY = speed * 2;
                offsetY = 0;
                break;
            }
            case 2: {
                velocityX = -speed * 2;
                velocityY = 0;
                offsetX = 0;
                break;
            }
            case 3: {
                velocityX = 0;
                velocityY = -speed * 2;
                offsetY = 0;
                break;
            }
            case 4: {
                velocityX = speed * 2;
                velocityY = 0;
                offsetX = 0;
                break;
            }
            case 5: {
                velocityX = -speed * 7 / 5;
                velocityY = -speed * 7 / 5;
                offsetX = -offsetX;
                break;
            }
            case 6: {
                velocityX = speed * 7 / 5;
                velocityY = -speed * 7 / 5;
                break;
            }
            case 7: {
                velocityX = -speed * 7 / 5;
                velocityY = speed * 7 / 5;
                break;
            }
            case 8: {
                velocityX = speed * 7 / 5;
                velocityY = speed * 7 / 5;
                offsetX = -offsetX;
                break;
            }
            case 9: {
                velocityX = -speed * 4 / 5;
                velocityY = speed * 9 / 5;
                offsetX = -offsetX;
                break;
            }
            case 10: {
                velocityX = -speed * 9 / 5;
                velocityY = -speed * 4 / 5;
                break;
            }
            case 11: {
                velocityX = speed * 4 / 5;
                velocityY = -speed * 9 / 5;
                offsetX = -offsetX;
                break;
            }
            case 12: {
                velocityX = speed * 9 / 5;
                velocityY = speed * 4 / 5;
                break;
            }
            case 13: {
                velocityX = -speed * 9 / 5;
                velocityY = speed * 4 / 5;
                offsetX = -offsetX;
                break;
            }
            case 14: {
                velocityX = -speed * 4 / 5;
                velocityY = -speed * 9 / 5;
                break;
            }
            case 15: {
                velocityX = speed * 9 / 5;
                velocityY = -speed * 4 / 5;
                offsetX = -offsetX;
                break;
            }
            case 16: {
                velocityX = speed * 4 / 5;
                velocityY = speed * 9 / 5;
                break;
            }
        }
        particle.x = this.source.worldX + offsetX;
        particle.y = this.source.worldY + offsetY;
        particle.vx = velocityX;
        particle.vy = velocityY;
        particle.gravity = 0;
        // Range follows from life times speed, e.g. code 5 moves 20 * 5 = 100 pixels on each axis.
        particle.life = 20;
        particle.size = 0;
        return particle;
    }

    /**
     * Fills particles according to kind. Arrays are sized for double shot. Without it, the upper
     * slots stay null; update counts them as spent and render skips them.
     */
    private void initParticles(final int originX, final int originY) {
        // Kinds 2 and 6 fire along the source's facing, so direction must be set before the
        // switch.
        this.direction = this.source.facing;
        // Kind -1 spark burst: ten particles spawned at the given origin rather than at the
        // source.
        if (this.kind == -1) {
            this.particles = new Particle[10];
            for (int i = 0; i < 10; ++i) {
                this.particles[i] = new Particle();
                // Each position offset is nextInt() % 5, so it lies within -4..4 of the origin.
                this.particles[i].x = originX + (Screen.random.nextInt() % 5);
                this.particles[i].y = originY + (Screen.random.nextInt() % 5);
                // Parsed as (nextInt() % 7) * 200, giving -1200 to 1200 in steps of 200; update
                // divides by 200, so the first step moves -6..6 pixels.
                this.particles[i].vx = (Screen.random.nextInt() % 7 * 200);
                this.particles[i].vy = (Screen.random.nextInt() % 7 * 200);
                this.particles[i].gravity = 100;
                // Six ticks of life; size is 0 to 3 pixels, and a size of 0 makes fillRect draw
                // nothing.
                this.particles[i].life = 6;
                this.particles[i].size = Math.abs(Screen.random.nextInt()) % 4;
            }
        } else {
            // For kinds 2 to 6 the upper part of the array is filled only while
            // Game.attackPetOwned is set and Game.attackPetDead is not; kind 7 rebuilds its own
            // slots instead. A kind with no case leaves particles null, so update and render
            // return at once.
            switch (this.kind) {
                case 2: {
                    this.particles = new Particle[2];
                    // One bolt at offset (0, 10); a straight code zeroes one offset axis, so
                    // facing 2 keeps offsetY 10 and flies left.
                    this.particles[0] = this.directionalParticle(this.direction, 0, 10);
                    if (Game.attackPetOwned && !Game.attackPetDead) {
                        this.particles[1] = this.directionalParticle(this.direction, 20, 15);
                    }
                    this.direction = this.source.facing;
                    break;
                }
                case 3: {
                    // Boost level 0 or lower: two parallel bolts, plus two more at wider offsets
                    // for the pet.
                    if (Game.skillBoosts[3] <= 0) {
                        this.particles = new Particle[4];
                        this.particles[0] = this.directionalParticle(this.direction, -5, 0);
                        this.particles[1] = this.directionalParticle(this.direction, 2, 5);
                        if (Game.attackPetOwned && !Game.attackPetDead) {
                            this.particles[2] = this.directionalParticle(this.direction, 15, 5);
                            this.particles[3] = this.directionalParticle(this.direction, 22, 10);
                        }
                        break;
                    }
                    // Boost level 1: a three-way spread, the facing's own code flanked by the two
                    // nearest shallow or steep codes; since sequence[k] is k + 1, each index is
                    // one less than the code it yields. Boost levels above 1 leave particles null.
                    if (Game.skillBoosts[3] <= 1) {
                        this.particles = new Particle[6];
                        // Facing 1 fans into codes 9, 1 and 16: straight down between the two
                        // steep downward diagonals (-3, 7) and (3, 7).
                        if (this.source.facing == 1) {
                            this.particles[0] = this.directionalParticle(this.sequence[this.source.facing + 7], 0, 0);
                            this.particles[1] = this.directionalParticle(this.sequence[this.source.facing - 1], 0, 0);
                            this.particles[2] = this.directionalParticle(this.sequence[this.source.facing + 14], 0, 0);
                            if (Game.attackPetOwned && !Game.attackPetDead) {
                                this.particles[3] = this.directionalParticle(this.sequence[this.source.facing + 7], 20, 5);
                                this.particles[4] = this.directionalParticle(this.sequence[this.source.facing - 1], 20, 5);
                                this.particles[5] = this.directionalParticle(this.sequence[this.source.facing + 14], 20, 5);
                            }
                            break;
                        }
                        // Facings 2 to 4 give codes facing + 8, facing and facing + 11; e.g.
                        // facing 3 gives 11, 3 and 14, straight up between (3, -7) and (-3, -7).
                        if (this.source.facing <= 4) {
                            this.particles[0] = this.directionalParticle(this.sequence[this.source.facing + 7], 0, 0);
                            this.particles[1] = this.directionalParticle(this.sequence[this.source.facing - 1], 0, 0);
                            this.particles[2] = this.directionalParticle(this.sequence[this.source.facing + 10], 0, 0);
                            if (Game.attackPetOwned && !Game.attackPetDead) {
                                this.particles[3] = this.directionalParticle(this.sequence[this.source.facing + 7], 20, 5);
                                this.particles[4] = this.directionalParticle(this.sequence[this.source.facing - 1], 20, 5);
                                this.particles[5] = this.directionalParticle(this.sequence[this.source.facing + 10], 20, 5);
                            }
                            break;
                        }
                        // Facings 5 and 6 give codes facing + 5, facing and facing + 9; e.g.
                        // facing 5 gives 10, 5 and 14, the diagonal (-5, -5) between (-7, -3) and
                        // (-3, -7).
                        if (this.source.facing <= 6) {
                            this.particles[0] = this.directionalParticle(this.sequence[this.source.facing + 4], 0, 0);
                            this.particles[1] = this.directionalParticle(this.sequence[this.source.facing - 1], 0, 0);
                            this.particles[2] = this.directionalParticle(this.sequence[this.source.facing + 8], 0, 0);
                            if (Game.attackPetOwned && !Game.attackPetDead) {
                                this.particles[3] = this.directionalParticle(this.sequence[this.source.facing + 4], 20, 5);
                                this.particles[4] = this.directionalParticle(this.sequence[this.source.facing - 1], 20, 5);
                                this.particles[5] = this.directionalParticle(this.sequence[this.source.facing + 8], 20, 5);
                            }
                            break;
                        }
                        // Facing 7 gives codes 9, 7 and 13: the diagonal (-5, 5) between (-3, 7)
                        // and (-7, 3).
                        if (this.source.facing == 7) {
                            this.particles[0] = this.directionalParticle(this.sequence[this.source.facing + 1], 0, 0);
                            this.particles[1] = this.directionalParticle(this.sequence[this.source.facing - 1], 0, 0);
                            this.particles[2] = this.directionalParticle(this.sequence[this.source.facing + 5], 0, 0);
                            if (Game.attackPetOwned && !Game.attackPetDead) {
                                this.particles[3] = this.directionalParticle(this.sequence[this.source.facing + 1], 20, 5);
                                this.particles[4] = this.directionalParticle(this.sequence[this.source.facing - 1], 20, 5);
                                this.particles[5] = this.directionalParticle(this.sequence[this.source.facing + 5], 20, 5);
                            }
                            break;
                        }
                        // Facing 8 gives codes 12, 8 and 16; a facing above 8 matches no branch,
                        // leaves all six slots null and ends the effect on its first update.
                        if (this.source.facing == 8) {
                            this.particles[0] = this.directionalParticle(this.sequence[this.source.facing + 3], 0, 0);
                            this.particles[1] = this.directionalParticle(this.sequence[this.source.facing - 1], 0, 0);
                            this.particles[2] = this.directionalParticle(this.sequence[this.source.facing + 7], 0, 0);
                            if (Game.attackPetOwned && !Game.attackPetDead) {
                                this.particles[3] = this.directionalParticle(this.sequence[this.source.facing + 3], 20, 5);
                                this.particles[4] = this.directionalParticle(this.sequence[this.source.facing - 1], 20, 5);
                                this.particles[5] = this.directionalParticle(this.sequence[this.source.facing + 7], 20, 5);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // Falling particles: 3, 6 or 9 per shot for boost levels 0 or lower, 1, and 2
                    // or higher, each count doubled for the pet.
                    if (Game.skillBoosts[4] <= 0) {
                        this.particles = new Particle[6];
                        for (int i = 0; i < 3; ++i) {
                            this.particles[i] = this.randomParticle();
                        }
                        if (Game.attackPetOwned && !Game.attackPetDead) {
                            for (int j = 3; j < 6; ++j) {
                                this.particles[j] = this.randomParticle();
                            }
                        }
                        break;
                    }
                    if (Game.skillBoosts[4] <= 1) {
                        this.particles = new Particle[12];
                        for (int i = 0; i < 6; ++i) {
                            this.particles[i] = this.randomParticle();
                        }
                        if (Game.attackPetOwned && !Game.attackPetDead) {
                            for (int j = 6; j < 12; ++j) {
                                this.particles[j] = this.randomParticle();
                            }
                        }
                        break;
                    }
                    this.particles = new Particle[18];
                    for (int i = 0; i < 9; ++i) {
                        this.particles[i] = this.randomParticle();
                    }
                    if (Game.attackPetOwned && !Game.attackPetDead) {
                        for (int j = 9; j < 18; ++j) {
                            this.particles[j] = this.randomParticle();
                        }
                    }
                    break;
                }
                case 5: {
                    // Two stationary particles; render sets their positions on the orbit every
                    // frame.
                    this.particles = new Particle[2];
                    this.particles[0] = this.centerParticle();
                    if (Game.attackPetOwned && !Game.attackPetDead) {
                        this.particles[1] = this.centerParticle();
                    }
                    break;
                }
                case 6: {
                    this.particles = new Particle[4];
                    // Offsets (-12, 12) and (12, -12) with one axis zeroed by a straight code
                    // place the pair 24 pixels apart across the flight line.
                    this.particles[0] = this.directionalParticle(this.direction, -12, 12);
                    this.particles[1] = this.directionalParticle(this.direction, 12, -12);
                    if (Game.attackPetOwned && !Game.attackPetDead) {
                        this.particles[2] = this.directionalParticle(this.direction, 8, 17);
                        this.particles[3] = this.directionalParticle(this.direction, 32, -7);
                    }
                    break;
                }
                case 7: {
                    // One particle per direction code 1 to 16, forming a full ring.
                    this.particles = new Particle[16];
                    for (int i = 0; i < 16; ++i) {
                        this.particles[i] = this.directionalParticle(this.sequence[i], 0, 0);
                    }
                    // With the pet, the same 16 slots are rebuilt at offset (20, 5) rather than
                    // added to, so the ring stays at 16 particles.
                    if (Game.attackPetOwned && !Game.attackPetDead) {
                        for (int i = 0; i < 16; ++i) {
                            this.particles[i] = this.directionalParticle(this.sequence[i], 20, 5);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Advances each live particle by one tick and lets each touch at most one target: sparks only
     * move under gravity, while projectiles test overlap against units or the player. Null slots
     * and particles out of life are counted, and the effect ends when the count covers the whole
     * array.
     */
    public void update() {
        if (this.finished) {
            return;
        }
        // Incremented before the null check, so frame still advances while particles is null.
        ++this.frame;
        int deadCount = 0;
        if (this.particles == null) {
            return;
        }
        final int length = this.particles.length;
        if (length <= 0) {
            return;
        }
        for (int i = 0; i < length; ++i) {
            if (this.particles[i] != null) {
                if (this.particles[i].life > 0) {
                    if (this.kind == -1) {
                        // Spark velocities are scaled by 200, so a vx of 1200 moves 6 pixels per
                        // tick.
                        this.particles[i].x += this.particles[i].vx / 200;
                        this.particles[i].y += this.particles[i].vy / 200;
                        // divisor is 0 to 19 with 0 replaced by 1, so vy grows each tick by
                        // between 100 / 19 = 5 and 100, and the fall speeds up unevenly.
                        final int divisor = (Math.abs(Screen.random.nextInt()) + 1) % 20;
                        this.particles[i].vy += this.particles[i].gravity / ((divisor == 0) ? 1 : divisor);
                        --this.particles[i].life;
                    } else {
                        // Projectiles move a full velocity step per tick, and life is spent
                        // whether or not they hit.
                        this.particles[i].x += this.particles[i].vx;
                        this.particles[i].y += this.particles[i].vy;
                        --this.particles[i].life;
                        // The 20 by 20 hit box sits at world position plus camera offset, the same
                        // space as the unit boxes tested against it.
                        final int hitX = this.particles[i].x + this.game.cameraX;
                        final int hitY = this.particles[i].y + this.game.cameraY;
                        final int hitWidth = 20;
                        final int hitHeight = 20;
                        if (this.source.kind == 1) {
                            // Player-owned effect: test against every other unit.
                            for (int size = Game.sprites.size(), j = 1; j < size; ++j) {
                                // Index 0 of Game.sprites is skipped, and only units with non-zero
                                // maxHp are tested.
                                final Unit unit = (Unit) Game.sprites.elementAt(j);
                                if (unit.maxHp != 0) {
                                    // A unit's box starts at its world position plus camera plus
                                    // its posX/posY offset and is boxWidth by boxHeight.
                                    final int unitX = unit.worldX + this.game.cameraX + unit.posX;
                                    final int unitY = unit.worldY + this.game.cameraY + unit.posY;
                                    final int unitWidth = unit.boxWidth;
                                    final int unitHeight = unit.boxHeight;
                                    // Contacts count only for units in view and only while
                                    // Game.gameState is 11.
                                    if (this.game.isInView(unit) && Game.gameState == 11 && Game.rectsOverlap(hitX, hitY, hitWidth, hitHeight, unitX, unitY, unitWidth, unitHeight)) {
                                        // The roll gives 1..100, so a hitRate of 100 always hits
                                        // and 0 never does.
                                        if (Math.abs(Screen.random.nextInt() % 100) + 1 <= Game.player.hitRate) {
                                            // Base damage is the kind's skill power plus a tenth
                                            // of the player's maxMana, e.g. power 40 with maxMana
                                            // 175 gives 40 + 17 = 57.
                                            int damage = this.game.getSkillPower(this.kind) + Game.player.maxMana / 10;
                                            // maxHp values 10001 to 10005 mark units that only
                                            // kinds 3 to 7 respectively can damage; any other kind
                                            // deals 0 to them.
                                            if (unit.maxHp == 10001 && this.kind != 3) {
                                                damage = 0;
                                            }
                                            if (unit.maxHp == 10002 && this.kind != 4) {
                                                damage = 0;
                                            }
                                            if (unit.maxHp == 10003 && this.kind != 5) {
                                                damage = 0;
                                            }
                                            if (unit.maxHp == 10004 && this.kind != 6) {
                                                damage = 0;
                                            }
                                            if (unit.maxHp == 10005 && this.kind != 7) {
                                                damage = 0;
                                            }
                                            // The boost adds a tenth of the damage per level plus
                                            // one, in integer division: 57 at boost 2 gives 57 /
                                            // 10 = 5, times 3 = 15, for 72. Damage below 10 gains
                                            // nothing.
                                            if (((Game.skillBoosts[this.kind] != 0) & (damage != 0))) {
                                                damage += (damage / 10) * (Game.skillBoosts[this.kind] + 1);
                                            }
                                            // hp may go below 0; the check after this treats any
                                            // hp of 0 or less as a kill.
                                            unit.hp -= damage;
                                        }
                                        // A kind-5 orbiter loses 5 extra life per contact, so it
                                        // can strike several times; other kinds are spent on first
                                        // contact, even when the hit roll fails.
                                        if (this.kind == 5) {
                                            this.particles[i].life -= 5;
                                        } else {
                                            this.particles[i].life = 0;
                                        }
                                        // Units with attack above 0 show their health bar on every
                                        // contact, hit or miss.
                                        if (unit.attack > 0) {
                                            unit.showHealthBar();
                                        }
                                        if (unit.hp <= 0) {
                                            this.game.rewardAfterKill(unit, unit.spawnIndex);
                                        }
                                        // Stops at the first overlapping unit, so one particle
                                        // touches at most one unit per tick.
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Shots from other sources test the particle's centre, found from the
                            // first frame's size, against the player.
                            if (Game.player.containsPoint(this.particles[i].x + this.frames[0].getWidth() / 2, this.particles[i].y + this.frames[0].getHeight() / 2)) {
                                // The result is never below 1, even when defense exceeds attack.
                                int damage = this.source.attack - Game.player.defense;
                                if (damage <= 0) {
                                    damage = 1;
                                }
                                // abs(nextInt() % 100) is 0 to 99 and 81 of those values pass, so
                                // about 81 in 100 overlapping ticks land; a miss leaves the
                                // particle alive to try again next tick.
                                if (Math.abs(Screen.random.nextInt() % 100) <= 80) {
                                    // Once the player's hp is 0 or below, damage goes to
                                    // Game.guardPetReserve instead, unless the guard pet is dead
                                    // or game.autoHealing is set.
                                    if (Game.player.hp <= 0) {
                                        if (!Game.guardPetDead && !this.game.autoHealing) {
                                            // attackMode 1 sources drain a fifth of the damage and
                                            // others a half, e.g. damage 30 takes 6 or 15.
                                            if (this.source.attackMode == 1) {
                                                Game.guardPetReserve -= damage / 5;
                                            } else {
                                                Game.guardPetReserve -= damage / 2;
                                            }
                                        }
                                    } else {
                                        Game.player.hp -= damage;
                                    }
                                    this.particles[i].life = 0;
                                }
                                // Runs on every overlap, whether the roll landed or not.
                                this.game.checkDefeat();
                                // This break leaves the whole particle loop, so later particles
                                // are not moved this tick and deadCount cannot reach length on
                                // this call.
                                break;
                            }
                        }
                    }
                } else {
                    ++deadCount;
                }
            } else {
                ++deadCount;
            }
        }
        // Empty slots and particles whose life has run out are counted. Both arrays are released
        // once the effect ends.
        if (deadCount >= length) {
            this.finished = true;
            this.frames = null;
            this.particles = null;
        }
    }

    /**
     * Draws each live particle at its stored position plus the given offset. Sparks are filled
     * squares; projectiles pick an image by kind, frame counter and a sheet row derived from the
     * direction code. For kind 5 it also moves the orbiting particles, so their positions change
     * only when render runs.
     */
    public void render(final Graphics graphics, final int offsetX, final int offsetY) {
        if (this.particles == null) {
            return;
        }
        if (this.finished) {
            return;
        }
        // Any exception thrown while drawing is swallowed, which ends the rest of this call's
        // drawing.
        try {
            final int length = this.particles.length;
            for (int i = 0; i < length; ++i) {
                if (this.particles[i] != null && this.particles[i].life > 0) {
                    if (this.kind == -1) {
                        // 16711680 is 0xFF0000, pure red in the 0xRRGGBB form that setColor takes.
                        graphics.setColor(16711680);
                        graphics.fillRect(this.particles[i].x + offsetX, this.particles[i].y + offsetY, this.particles[i].size, this.particles[i].size);
                    } else if (this.kind > 1) {
                        // Kind 7 uses each slot's own code i + 1, the same code it was spawned
                        // with; kind 5 does too, but its branch sets row to -1, so the code has no
                        // effect there.
                        if (this.kind == 7) {
                            this.direction = this.sequence[i];
                        }
                        if (this.kind == 5) {
                            this.direction = this.sequence[i];
                        }
                        // Kind 4 always uses code 3, which maps to row 0.
                        if (this.kind == 4) {
                            this.direction = 3;
                        }
                        // Row of the frame sheet for the current direction.
                        int row = 0;
                        int imageIndex = 0;
                        // Codes 3, 6, 11, 15 give row 0; 1, 7, 9, 13 give 3; 4, 8, 12, 16 give 5;
                        // 2, 5, 10, 14 give 6; any other code keeps row 0.
                        switch (this.direction) {
                            case 1: {
                                row = 3;
                                break;
                            }
                            case 2: {
                                row = 6;
                                break;
                            }
                            case 3: {
                                row = 0;
                                break;
                            }
                            case 4: {
                                row = 5;
                                break;
                            }
                            case 5: {
                                row = 6;
                                break;
                            }
                            case 6: {
                                row = 0;
                                break;
                            }
                            case 7: {
                                row = 3;
                                break;
                            }
                            case 8: {
                                row = 5;
                                break;
                            }
                            case 9: {
                                row = 3;
                                break;
                            }
                            case 10: {
                                row = 6;
                                break;
                            }
                            case 11: {
                                row = 0;
                                break;
                            }
                            case 12: {
                                row = 5;
                                break;
                            }
                            case 13: {
                                row = 3;
                                break;
                            }
                            case 14: {
                                row = 6;
                                break;
                            }
                            case 15: {
                                row = 0;
                                break;
                            }
                            case 16: {
                                row = 5;
                                break;
                            }
                        }
                        if (this.kind == 2) {
                            if (this.source.kind == 1) {
                                // For kind-1 sources the frame wraps at the sheet length and
                                // alternates images 0 and 1 before the row offset.
                                if (this.frame >= this.frames.length) {
                                    this.frame = 0;
                                }
                                imageIndex = this.frame % 2;
                            } else {
                                // Other sources get 1 here, which the check after the row offset
                                // replaces with frame % frames.length.
                                imageIndex = 1;
                            }
                        } else if (this.kind == 3) {
                            if (this.frame >= this.frames.length) {
                                this.frame = 0;
                            }
                            // Cycles images 0, 1 and 2 within the row's block.
                            imageIndex = this.frame % 3;
                        } else if (this.kind == 4) {
                            // Kind 4 wraps at 24 and draws directly in this branch, bypassing both
                            // the row offset and the shared draw call.
                            if (this.frame >= 24) {
                                this.frame = 0;
                            }
                            imageIndex = this.frame;
                            // Slots 0-2, 3-5 and 6-8 use image pairs 0/1, 2/3 and 4/5, switching
                            // each frame.
                            if (i == 0 || i == 1 || i == 2) {
                                App.game.drawImage(graphics, this.frames[imageIndex % 2], this.particles[i].x + offsetX, this.particles[i].y + offsetY);
                            }
                            if (i == 3 || i == 4 || i == 5) {
                                App.game.drawImage(graphics, this.frames[imageIndex % 2 + 2], this.particles[i].x + offsetX, this.particles[i].y + offsetY);
                            }
                            if (i == 6 || i == 7 || i == 8) {
                                App.game.drawImage(graphics, this.frames[imageIndex % 2 + 4], this.particles[i].x + offsetX, this.particles[i].y + offsetY);
                            }
                        } else if (this.kind == 5) {
                            // Kind 5 wraps at 72 and sets row to -1, so no row offset is added.
                            if (this.frame >= 72) {
                                this.frame = 0;
                            }
                            row = -1;
                            imageIndex = this.frame % 2;
                            // Orbit around the source at a radius of 40.
                            this.particles[0].x = this.source.worldX + 40 * this.cosTable[this.frame % 24] / 1000;
                            // frame % 24 steps 15 degrees per frame, a full circle every 24
                            // frames; at frame 6 cos is 0 and sin 1000, placing particle 0 at
                            // (worldX, worldY + 40).
                            this.particles[0].y = this.source.worldY + 40 * this.sinTable[this.frame % 24] / 1000;
                            if (Game.attackPetOwned && !Game.attackPetDead) {
                                // Swapping sin and cos mirrors particle 0 across the diagonal, so
                                // particle 1 circles the opposite way; at frame 6 it sits at
                                // (worldX + 40, worldY).
                                this.particles[1].x = this.source.worldX + 40 * this.sinTable[this.frame % 24] / 1000;
                                this.particles[1].y = this.source.worldY + 40 * this.cosTable[this.frame % 24] / 1000;
                            }
                        } else if (this.kind == 7) {
                            if (this.frame >= this.frames.length) {
                                this.frame = 0;
                            }
                            // Codes 1-4 take image 0, 5-8 image 1 and 9-16 image 2, before the row
                            // offset.
                            if (this.sequence[i] <= 4) {
                                imageIndex = 0;
                            } else if (this.sequence[i] <= 8) {
                                imageIndex = 1;
                            } else if (this.sequence[i] <= 16) {
                                imageIndex = 2;
                            }
                        } else if (this.kind == 6) {
                            if (this.frame >= this.frames.length) {
                                this.frame = 0;
                            }
                            imageIndex = this.frame % 2;
                        }
                        // The sheet is read as four equal blocks in row order 0, 6, 3, 5; e.g. a
                        // 12-image sheet adds 0, 3, 6 or 9, and integer division drops any
                        // remainder.
                        switch (row) {
                            case 3: {
                                imageIndex += this.frames.length / 4 * 2;
                                break;
                            }
                            case 5: {
                                imageIndex += this.frames.length / 4 * 3;
                                break;
                            }
                            case 6: {
                                imageIndex += this.frames.length / 4;
                                break;
                            }
                        }
                        // Kind-2 shots from other sources ignore direction and cycle through the
                        // whole sheet.
                        if (this.kind == 2 && this.source.kind != 1) {
                            imageIndex = this.frame % this.frames.length;
                        }
                        // Kind 4 was already drawn in its own branch.
                        if (this.kind != 4) {
                            if (this.kind == 6 || this.kind == 7) {
                                // Kinds 6 and 7 are drawn 4 pixels left, and kind 3 from a source
                                // facing 1 or 3 is drawn 4 pixels right.
                                this.game.drawImage(graphics, this.frames[imageIndex], this.particles[i].x + offsetX - 4, this.particles[i].y + offsetY);
                            } else if (this.kind == 3 && (this.source.facing == 1 || this.source.facing == 3)) {
                                this.game.drawImage(graphics, this.frames[imageIndex], this.particles[i].x + offsetX + 4, this.particles[i].y + offsetY);
                            } else {
                                this.game.drawImage(graphics, this.frames[imageIndex], this.particles[i].x + offsetX, this.particles[i].y + offsetY);
                            }
                            if (this.kind == 5) {
                                graphics.setColor(0);
                                // A black 16 by 8 filled oval, shifted by (width - 10) / 2 - 2
                                // across and starting 5 pixels above particle y plus the image
                                // height.
                                graphics.fillArc(this.particles[i].x + offsetX - 2 + (this.frames[imageIndex].getWidth() - 10) / 2, this.particles[i].y + offsetY + this.frames[imageIndex].getHeight() - 5, 16, 8, 0, 360);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {}
    }

    static {
        // Six width/height pairs matched by index with frameHeights.
        ParticleEffect.frameWidths = new int[]{13, 7, 20, 29, 26, 32};
        ParticleEffect.frameHeights = new int[]{15, 18, 35, 28, 26, 33};
        // Six rows, one per kind 2 to 7, each holding a single null Image until assigned.
        ParticleEffect.sharedFrames = new Image[6][1];
    }
}
