/*
 * Models one pooled game object: its fixed-point position and velocity, animation, collision boxes
 * and a per-type behaviour, all driven once per frame by update(). update() picks a routine from
 * type and subtype. Most routines steer toward or around World.player, probe tiles with terrainAt
 * or terrainHit, take damage through takeShotDamage and end in applyPhysics or checkLaser. Objects
 * come from World.actors: load() fills one from a level record, spawn() claims the next free slot,
 * and both finish in initState(), which sets flags, placement, health and the state code that
 * awardKillScore reads. setAnim writes the sequence number into subtype, so a change of animation
 * also changes which branch of update runs on the next frame, while animFinished from drawAnim
 * gates most transitions. Static fields such as tempActor, the edge and tile scratch values and
 * lastChoice are shared by every instance.
 */
package unnamed;

public class Actor {
    public boolean idle;
    /**
     * Category code chosen by initState from type and subtype. awardKillScore keys its score on
     * it, applyPhysics exempts states 14 and 34 from some rules, handleMessage ignores knock-down
     * and stun at 34, and takeShotDamage skips shots in state 33.
     */
    public int state;
    /**
     * Set by several update branches while a crash or finish sequence plays. Message 7 only knocks
     * down actors that are not grounded, so a wreck cannot be knocked again.
     */
    public boolean grounded;
    /**
     * Counted down by updateEscort; once it is below zero and the actor is off screen, the escort
     * is retired.
     */
    public int timer;
    // Positions and velocities are fixed-point values with 8 fractional bits.
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * Velocity captured by message 4 with param 0. When knockback friction reverses or zeroes the
     * velocity, applyPhysics restores this value, and bounce uses it as the pre-collision velocity
     * of both bodies.
     */
    public int savedVelX;
    public int savedVelY;
    /**
     * Message 10 leaves an invincible actor alive, and message 4 keeps collided set when either
     * side is invincible. In damageNearby, overlapping an invincible actor zeroes both healths.
     */
    public boolean invincible;
    public int type;
    /**
     * Sprite picked from World.sprites by type. It supplies the sequence lengths, frame durations,
     * box offsets and the per-sequence velocity extras read by loadVelocity.
     */
    public Sprite anim;
    /**
     * Doubles as the current animation sequence: setAnim stores its sequence argument here. The
     * switches in update dispatch on this value, so starting another sequence can move the actor
     * to a different behaviour branch on the next frame.
     */
    public int subtype;
    /**
     * Pixel offsets from the position in the order left, top, right, bottom. updateFrame refills
     * them from the current frame and mirrors them when facingLeft. load and spawn allocate the
     * array once and reuse it after that.
     */
    public int[] boundingBox;
    /**
     * Second box read from frame offsets 4 to 7. overlapsBox, hitBoxLeft, hitBoxTop and
     * isOnScreenVertically use it.
     */
    public int[] hitBox;
    /**
     * drawAnim sets this when a sequence runs past its end, and setAnim clears it. Unless
     * holdOnEnd is set, drawAnim clears it again on its next call, so the update code normally
     * sees it for one frame only.
     */
    public boolean animFinished;
    public int frameIndex;
    /**
     * Frames already spent on the current frame. drawAnim advances frameIndex once this reaches
     * the duration stored for that frame.
     */
    public byte frameTimer;
    public int frameId;
    public byte extraLength;
    /**
     * Copy of the record's trailing payload, made by load only when the record declares a positive
     * length. With a length of zero the array from an earlier occupant of the slot is left in
     * place.
     */
    public byte[] extraData;
    public boolean active;
    public boolean facingLeft;
    public int counter;
    /**
     * Set to 10, or to 60 for types 14 and 15, by initState. takeShotDamage subtracts the shot's
     * own health, while message 10 and checkLaser set it to 0. Behaviour routines treat 0 or less
     * as destroyed. Type 33 uses it to count finished loops instead.
     */
    public int health;
    /**
     * Mass used by computeBounce and separate; resetFlags sets it to 100. A mass of 10000 makes an
     * actor's share in separate close to zero, so it is barely pushed.
     */
    public int mass;
    /**
     * Frames since the slot was last reset. update increments it at its end, and periodic work
     * keys on it: shots every 20, 30 or 40 frames, and a 30-frame grace before off-screen actors
     * are retired.
     */
    public int age;
    public int countdown;
    public boolean onScreen;
    public boolean ready;
    public boolean firstContact;
    /**
     * Low eight bits of the code passed to spawn. Types 0/1, 21/22 and 27 to 29 face left when it
     * is nonzero. Type 25/26 subtypes 6 and 7 read it as one of eight directions.
     */
    public int moveCode;
    public int actorId;
    /**
     * Computed as (type << 8) + actorId; e.g. type 6 in slot 3 gives 1539. Type 25/26 subtypes 4
     * and 5 overwrite it with -256 + actorId every frame.
     */
    public int mapIndex;
    /**
     * Limit passed to brakeBy by type 4/5 subtypes 1 and 4. The default of 128 removes up to half
     * a pixel per frame of speed on each axis.
     */
    public int turnLimitX;
    public int turnLimitY;
    /**
     * Scratch distances recomputed by each routine before use. computeSector stores this actor
     * minus the player, while most other routines store player minus this actor, so the sign
     * depends on the last writer.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Last tile type read by a routine. updateEscort reads it in mode 6 before refreshing it, so
     * there it holds the previous frame's value.
     */
    public int terrainType;
    /**
     * Index into the current behaviour's state machine. Messages 7 and 8 set 90, which the chase
     * routines treat as a stop for vertical motion. Modes 7 and 8 are the all-stopped upward drift
     * in the routines that have one.
     */
    public int mode;
    /**
     * Set by the type 6 and type 30 cases just before they fall through into the type 7 and 31
     * code, and cleared by resetFlags. Callers pass it on to pick shot type 26 instead of 25.
     */
    public boolean reversed;
    /**
     * For carriers of type 14/15 above subtype 2, the pickup spawned by initState. update moves it
     * along with the carrier until the carrier hands over the bonus or is retired.
     */
    public Actor target;
    /**
     * Same as the bounding box with its top raised by 32 px; refreshed in updateFrame.
     */
    public int[] drawBox;
    public boolean reachable;
    public int spawnRounds;
    /**
     * While true, applyPhysics applies friction each frame until a velocity component changes sign
     * or reaches zero. It then restores savedVelX and savedVelY.
     */
    public boolean knockedBack;
    /**
     * One-frame flag set by bounce. applyPhysics counts the consecutive frames it was set in
     * bounceTimer and clears it.
     */
    public boolean bouncing;
    /**
     * Speed removed per frame during knockback; 256 is one pixel. initState sets 10240 / mass for
     * some subtypes, e.g. mass 60 gives 170.
     */
    public int friction;
    /**
     * When set, chase routines switch to their drift mode, rising 8 px (2048) per frame, and
     * applyPhysics lifts most actors a further 16 px (4096).
     */
    public static boolean allStopped;
    /**
     * Written as fastSpeed (50) or slowSpeed (20) by the carrier routines.
     */
    public static int cooldown;
    private static int fastSpeed = 50;
    private static int slowSpeed = 20;
    /**
     * Shared scratch used by types 18 and 19 to test overlap against a copy of the player shifted
     * down by copyFrom. It is reused by every instance on every frame.
     */
    private static Actor tempActor = new Actor();
    /**
     * Pickup choice made by the last non-special carrier; the roll in initState repeats until it
     * differs from this.
     */
    public static int lastChoice = -1;
    /**
     * Velocity before this frame's friction step, kept so applyPhysics can detect a sign change.
     */
    public int prevVelX;
    public int prevVelY;
    /**
     * Consecutive frames of bouncing. On the sixth, bounceVel picks a random 6 px (1536) push to
     * the left or right, and velX is forced to it from the seventh on.
     */
    public int bounceTimer;
    public int bounceVel;
    /**
     * Shared countdown for knock-down and stun; both messages start it at 30.
     */
    public int fallTimer;
    /**
     * Set by message 7. Message 4 clears it when neither side is invincible, and applyPhysics
     * clears it when recoverTimer is negative. A crash into terrain while it is set awards the
     * kill score and clears it.
     */
    public boolean collided;
    public int recoverTimer;
    public int timeout;
    /**
     * The turret sequence is only restarted when this differs from turretAnim. setAnim with flag
     * 0x10 would otherwise restart it on every frame and never let it play.
     */
    private int prevTurretAnim;
    private int turretAnim;
    /**
     * Turret shot counter; it also limits the total number of shots.
     */
    private int repeatCount;
    /**
     * 2048 is 8 px per frame. Directional shots use it on each axis, so diagonal shots cover about
     * 11.3 px per frame.
     */
    public static int maxSpeedX = 2048;
    public static int maxSpeedY = 2048;
    /**
     * Direction to the player from 1 to 8, filled in by computeSector. When no range test matches,
     * it keeps its previous value.
     */
    private int sector;
    /**
     * Set once the player has been hit from that side, so message 3 is sent only once per side.
     * The pair also picks the sequence in chasePlayer.
     */
    private boolean touchLeft;
    private boolean touchRight;
    /**
     * Frames left before chasePlayer mode 1 sets a fresh horizontal velocity; reloaded with 5.
     */
    private int turnTimer;
    private int maxVolleys;
    private int volleyCount;
    public boolean facingRight;
    private int aimAnim;
    private int fireAnim;
    private int prevAimAnim;
    /**
     * Shooter velocity copied into a shot at launch. driftWithCarry and setSpinVelocity add it to
     * the shot's own motion.
     */
    public int carriedX;
    public int carriedY;
    /**
     * Set when a firing sequence starts. The shot is spawned when that sequence finishes, and
     * computeSector is skipped meanwhile so the aim stays fixed.
     */
    private boolean shotPending;
    /**
     * Call counter in setSpinVelocity; ready is set again on every fourth call.
     */
    private int tick;
    /**
     * 20480 is 80 px. navigateTowardBoat compares deltaY against multiples of it.
     */
    private int pursuitRange;
    private int targetY;
    /**
     * Static scratch written by findEdges and read right after by the caller. Every instance
     * shares these, so the values hold only within one routine call.
     */
    private static int leftEdgeTile;
    private static int rightEdgeTile;
    private static int playerTile;
    private static int ownTile;
    private static int rowTarget;
    private static int colTarget;
    /**
     * Set by message 8. navigateTowardBoat mode 1 zeroes the velocity for one frame and clears it.
     */
    public boolean turnAround;
    /**
     * Fixed-point x destination of the land carriers, set in mode 0.
     */
    public int targetX;
    /**
     * Set by navigateTowardBoat mode 4 when terrainHit reports type 0. Mode 8 then heads for the
     * left edge of the row and keeps its vertical speed positive.
     */
    public boolean stuck;
    public int targetTile;
    private int animCode;
    private int shotCount;
    private int prevAnimCode;
    private int wobbleTimer;
    public boolean playBackwards;
    public boolean holdOnEnd;
    /**
     * Signed overlap in pixels from the last overlaps or overlapsBox call. It is negative when
     * this box lies left of or above the other, and zero when the boxes do not meet. separate uses
     * it.
     */
    public int overlapX;
    public int overlapY;
    /**
     * When true, separate pushes the pair apart along x, otherwise along y. overlapsVertically
     * sets it on both actors.
     */
    public boolean collidesVertically;
    /**
     * Knock-down and stun flags consumed by applyPhysics, which counts them down through
     * fallTimer.
     */
    public boolean knockedDown;
    public boolean stunned;
    /**
     * Read by World.updateActors, which has a doomed actor flagged with doRelease scored by
     * awardKillScore; persistent actors move along into the next room in World.changeLevel.
     */
    public boolean doRelease;
    public boolean doomed;
    public boolean persistent;
    /**
     * Elasticity percentage passed to computeBounce.
     */
    public static int restitution = 100;
    
    /**
     * Trackers such as turretAnim, aimAnim and animCode start at -1 so the first comparison with a
     * real sequence differs and triggers setAnim.
     */
    public Actor() {
        this.idle = true;
        this.mass = 100;
        this.ready = true;
        this.firstContact = true;
        this.turnLimitX = 128;
        this.turnLimitY = 128;
        this.friction = 256;
        this.prevTurretAnim = -1;
        this.turretAnim = -1;
        this.turnTimer = 5;
        this.maxVolleys = 3;
        this.facingRight = true;
        this.aimAnim = -1;
        this.fireAnim = -1;
        this.prevAimAnim = -1;
        this.tick = 0;
        this.pursuitRange = 20480;
        this.animCode = -1;
        this.prevAnimCode = -1;
        this.knockedDown = false;
        this.stunned = false;
    }
    
    /**
     * Copies the position and shares the other actor's bounding box array by reference instead of
     * copying it. The box values therefore follow the source's later frames.
     */
    public final void copyFrom(final Actor actor) {
        this.posX = actor.posX;
        this.posY = actor.posY;
        this.boundingBox = actor.boundingBox;
        // Moves down by half the box height; e.g. top -8 and bottom 8 give 16 << 7 = 2048, i.e. 8
        // px.
        this.posY += (Math.abs(this.boundingBox[1]) + Math.abs(this.boundingBox[3])) << 7;
    }
    
    /**
     * Called for a doomed actor; the return value says whether the state counts as a scored kill.
     * Most states add a fixed score. States 22 to 24 set World.timeOut and count a kill instead,
     * state 14 is accepted without score, and every other state, including 0, returns false.
     */
    public final boolean awardKillScore() {
        switch (this.state) {
            case 13: {
                World.addScore(500);
                return true;
            }
            case 12: {
                World.addScore(150);
                return true;
            }
            case 15: {
                World.addScore(150);
                return true;
            }
            case 11: {
                World.addScore(700);
                return true;
            }
            case 17: {
                World.addScore(700);
                return true;
            }
            case 18: {
                World.addScore(150);
                return true;
            }
            case 19: {
                World.addScore(500);
                return true;
            }
            case 21: {
                World.addScore(700);
                return true;
            }
            case 25: {
                World.addScore(300);
                return true;
            }
            case 20: {
                World.addScore(700);
                return true;
            }
            case 26: {
                World.addScore(500);
                return true;
            }
            case 24:
            case 23:
            case 22: {
                World.timeOut = true;
                ++World.kills;
                return true;
            }
            case 14: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * isBlocked and canRelease are asked by World.updateActors before awardKillScore; nothing
     * blocks or forbids a release.
     */
    public final boolean isBlocked(final int n) {
        return false;
    }
    
    public final boolean canRelease() {
        return true;
    }
    
    /**
     * Reads one level record starting at offset. Two bytes are skipped, then come type, subtype, a
     * flag byte, the payload length, x and y as unsigned pixel shorts, eight unused bytes and the
     * payload. actorId must already be set, because mapIndex is built from it. moveCode is not
     * part of the record and keeps its previous value when initState reads it.
     */
    public final void load(final byte[] data, final int offset) {
        int index = offset + 2;
        this.type = data[index++];
        this.anim = World.sprites[this.type];
        this.subtype = data[index++];
        // Bit 0 gives facingLeft and bit 3 gives active; the other bits are ignored here.
        final byte flags = data[index++];
        this.facingLeft = ((flags & 0x1) != 0);
        this.active = ((flags & 0x8) != 0);
        final byte dataLength = data[index++];
        // Pixel coordinates become fixed point, e.g. 100 becomes 25600.
        this.posX = World.readUShort(data, index) << 8;
        index += 2;
        this.posY = World.readUShort(data, index) << 8;
        index += 2;
        index += 8;
        // The box arrays are allocated only once per slot, so a reused slot keeps its arrays and
        // updateFrame overwrites their values.
        if (this.boundingBox == null) {
            this.boundingBox = new int[4];
        }
        if (this.drawBox == null) {
            this.drawBox = new int[4];
        }
        if (this.hitBox == null) {
            this.hitBox = new int[4];
        }
        if (dataLength > 0) {
            this.extraData = null;
            this.extraData = new byte[dataLength];
            System.arraycopy(data, index, this.extraData, 0, dataLength);
        }
        this.mapIndex = (this.type << 8) + this.actorId;
        this.velX = 0;
        this.velY = 0;
        // initState runs last because it needs type, subtype, the position and the boxes already
        // in place.
        this.initState();
    }
    
    /**
     * Switches to another type's sprite and restarts the frame count without calling initState. A
     * negative subtype keeps the current one.
     */
    public final void setType(final int type, final int subtype) {
        this.type = type;
        this.anim = World.sprites[this.type];
        this.frameIndex = 0;
        this.frameTimer = 0;
        if (subtype >= 0) {
            this.subtype = subtype;
        }
    }
    
    /**
     * Claims World.actors[activeActorNumber] only while fewer than 50 are in use, and returns null
     * when the pool is full, so callers must check. The slot's previous contents are reused. Only
     * the fields written here and the ones reset by initState change, so velocity carries over
     * unless bit 0x100 copies the spawner's.
     */
    public final Actor spawn(final int type, final int subtype, final int moveCode) {
        Actor spawned = null;
        if (World.activeActorNumber < 50) {
            spawned = World.actors[World.activeActorNumber++];
        }
        if (spawned != null) {
            spawned.type = type;
            spawned.subtype = subtype;
            spawned.anim = World.sprites[type];
            spawned.posX = this.posX;
            spawned.posY = this.posY;
            // Bit 0x100 makes the spawned actor inherit this actor's velocity.
            if ((moveCode & 0x100) != 0) {
                spawned.velX = this.velX;
                spawned.velY = this.velY;
            }
            spawned.onScreen = true;
            // e.g. spawn(25, 7, 38) gives moveCode 38 with no inherited velocity, and spawn(17, 1,
            // 256) gives moveCode 0 with the spawner's velocity.
            spawned.moveCode = (moveCode & 0xFF);
            spawned.facingLeft = false;
            spawned.active = true;
            spawned.mode = 0;
            spawned.reachable = true;
            // Same key layout as load.
            spawned.mapIndex = (spawned.type << 8) + spawned.actorId;
            if (spawned.boundingBox == null) {
                spawned.boundingBox = new int[4];
            }
            if (spawned.drawBox == null) {
                spawned.drawBox = new int[4];
            }
            if (spawned.hitBox == null) {
                spawned.hitBox = new int[4];
            }
            // Placement starts from the spawner's position; initState may move the actor again,
            // e.g. through placeOnFreeTiles.
            spawned.initState();
        }
        return spawned;
    }
    
    /**
     * Clears motion, health, age and target. Nothing in this class calls it, so these values
     * otherwise survive slot reuse.
     */
    public final void resetMotion() {
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.health = 0;
        this.age = 0;
        this.target = null;
    }
    
    /**
     * Run first by initState so flags from the slot's previous occupant do not leak into the new
     * one.
     */
    public final void resetFlags() {
        this.mass = 100;
        this.grounded = false;
        this.idle = true;
        this.knockedBack = false;
        this.bouncing = false;
        this.collided = false;
        this.repeatCount = 0;
        this.state = 0;
        this.ready = true;
        this.knockedDown = false;
        this.stunned = false;
        this.firstContact = true;
        this.shotPending = false;
        this.reversed = false;
    }
    
    /**
     * Sets the starting state for the current type and subtype. The first switch places the actor
     * and sets health, mass and the state code. setAnim(subtype, 16) then starts the matching
     * sequence and loads its velocity, and the second switch reapplies velocity caps that
     * loadVelocity may have replaced. If placement fails or lands on terrain 0, 1, 4, 10 or 14,
     * ready and active are cleared so the actor is dropped.
     */
    public void initState() {
        this.resetFlags();
        // True when the actor enters at the top of the screen; it selects the 95% rather than the
        // 130% cap on velY.
        boolean fromAbove = false;
        int launchVelY = 0;
        boolean placed = true;
        switch (this.type) {
            case 0:
            case 1: {
                // (boundingBox[3] + 0) << 8: the shift binds after the addition, so this moves
                // down by the player's box bottom in pixels.
                this.facingLeft = (this.moveCode != 0);
                this.posY += World.player.boundingBox[3] + 0 << 8;
                break;
            }
            case 6:
            case 7: {
                // These subtypes enter at the top when the player is moving up faster than 26 px
                // per frame (-6656) or on a 30% roll, and at the bottom otherwise.
                if (this.subtype == 0 || this.subtype == 5 || this.subtype == 12 || this.subtype == 20 || this.subtype == 23 || this.subtype == 27 || this.subtype == 17 || this.subtype == 54) {
                    fromAbove = (World.player.velY < -6656 || World.randomInt(100) < 30);
                    placed = this.placeOnFreeTiles(fromAbove, false);
                }
                // Subtype 5 is placed a second time with an 8 px threshold, and the second result
                // decides placed.
                if (this.subtype == 5 || this.subtype == 34) {
                    placed = this.placeOnFreeTiles(World.player.velY < -2048, false);
                }
                // Pixel-contact flags and the volley count are reset here because the slot may
                // have held another actor.
                this.health = 10;
                this.touchLeft = false;
                this.touchRight = false;
                this.volleyCount = 0;
                // Each subtype gets its starting upward speed of 14 px (-3584) and its state code.
                // With mass 60, friction becomes 10240 / 60 = 170.
                switch (this.subtype) {
                    case 23: {
                        this.velY = -3584;
                        this.velX = 0;
                        this.state = 24;
                        break;
                    }
                    case 34: {
                        this.velX = 0;
                        this.velY = -3584;
                        this.mass = 60;
                        this.friction = 10240 / this.mass;
                        this.state = 25;
                        break;
                    }
                    case 54: {
                        this.velX = 0;
                        this.velY = -3584;
                        this.mass = 60;
                        this.friction = 10240 / this.mass;
                        this.state = 26;
                        break;
                    }
                    case 17: {
                        this.velY = -3584;
                        this.velX = 0;
                        this.state = 23;
                        break;
                    }
                    case 12: {
                        this.velX = 0;
                        this.velY = -3584;
                        this.mass = 60;
                        this.friction = 10240 / this.mass;
                        this.state = 15;
                        break;
                    }
                    case 0: {
                        this.velY = -3584;
                        this.velX = 0;
                        this.friction = 10240 / this.mass;
                        this.mass = 40;
                        this.state = 18;
                        break;
                    }
                    case 5: {
                        this.state = 19;
                        break;
                    }
                    case 27: {
                        this.velX = 0;
                        this.velY = -3584;
                        this.mass = 60;
                        this.friction = 10240 / this.mass;
                        this.state = 17;
                        break;
                    }
                    case 20: {
                        this.velY = -3584;
                        this.velX = 0;
                        this.state = 22;
                        break;
                    }
                }
                // Rejects a failed placement or a start on one of the listed tile types by
                // clearing ready and active.
                final int terrainAt = this.terrainAt();
                if (!placed || (terrainAt == 0 || terrainAt == 1) || terrainAt == 4 || terrainAt == 14 || terrainAt == 10) {
                    this.ready = false;
                    this.active = false;
                }
                // Math.min keeps whichever is more upward. e.g. with the player at -4000 from
                // below, the 130% cap gives -5200, which beats -3584. This break leaves the outer
                // switch; the same cap runs again after setAnim.
                if (!World.isCrouching) {
                    if (fromAbove) {
                        this.velY = Math.min(this.velY, World.player.velY * 95 / 100);
                    }
                    else {
                        this.velY = Math.min(this.velY, World.player.velY * 130 / 100);
                    }
                    break;
                }
                break;
            }
            case 10:
            case 11: {
                // Subtypes 2 to 4 skip placement and only face the terrain check, with placed
                // still true.
                if (this.subtype != 2 && this.subtype != 3 && this.subtype != 4) {
                    if (this.subtype == 29) {
                        placed = this.placeOnFreeTiles(true, false);
                    }
                    else {
                        fromAbove = (World.player.velY < -2048 || World.randomInt(100) < 30);
                        placed = this.placeOnFreeTiles(fromAbove, false);
                    }
                    this.health = 10;
                    this.spawnRounds = 0;
                    switch (this.subtype) {
                        case 29: {
                            // Subtype 29 cannot be pushed by separate at this mass.
                            this.mass = 10000;
                            this.state = 11;
                            break;
                        }
                        case 5: {
                            this.state = 20;
                            break;
                        }
                        case 1: {
                            this.velY = -2048;
                            this.state = 13;
                            break;
                        }
                        case 0: {
                            this.velY = -2048;
                            this.state = 12;
                            break;
                        }
                    }
                }
                final int terrainAt = this.terrainAt();
                if (placed && terrainAt != 0 && terrainAt != 1 && terrainAt != 4 && terrainAt != 14 && terrainAt != 10) {
                    break;
                }
                this.ready = false;
                this.active = false;
                break;
            }
            // Placed on the bottom row with type-0 tiles counted as free; the result is not
            // checked.
            case 12:
            case 13: {
                this.mass = 10000;
                this.health = 10;
                this.placeOnFreeTiles(false, true);
                break;
            }
            case 14:
            case 15: {
                this.mass = 10000;
                this.health = 60;
                // Subtypes up to 2 are the bottom-entering carriers. The others enter at the top
                // and carry a pickup chosen below.
                if (this.subtype <= 2) {
                    this.placeOnFreeTiles(false, true);
                    break;
                }
                // Top placement for pickup carriers; placeOnFreeTiles puts these at the first free
                // slot.
                placed = this.placeOnFreeTiles(true, false);
                int choice;
                if (World.isSpecialMode) {
                    choice = World.randomInt(3);
                }
                else {
                    // Rolls 0 to 5. A roll of 3 to 5 stands only if World.isMedalEarned accepts
                    // it, otherwise it is rerolled within 0 to 2. The loop repeats until the
                    // result differs from lastChoice; e.g. a roll of 4 for an unearned medal
                    // becomes one of 0 to 2.
                    do {
                        if ((choice = World.randomInt(6)) >= 3 && !World.isMedalEarned(choice)) {
                            choice = World.randomInt(3);
                        }
                    } while (choice == Actor.lastChoice);
                    // A pending bonus item overrides the roll with lastMedal + 3 and is consumed.
                    if (World.isBonusItem) {
                        World.isBonusItem = false;
                        choice = World.lastMedal + 3;
                    }
                    Actor.lastChoice = choice;
                }
                // The choice becomes the pickup's subtype: type 16 in special mode, type 17
                // otherwise, inheriting this carrier's velocity. spawn may return null when the
                // pool is full, which leaves target null.
                switch (choice) {
                    case 0: {
                        if (World.isSpecialMode) {
                            this.target = this.spawn(16, 1, 256);
                            break;
                        }
                        this.target = this.spawn(17, 1, 256);
                        break;
                    }
                    case 1: {
                        if (World.isSpecialMode) {
                            this.target = this.spawn(16, 0, 256);
                        }
                        else {
                            this.target = this.spawn(17, 0, 256);
                        }
                        // Only choice 1 sets specialBonusInit.
                        World.specialBonusInit = true;
                        break;
                    }
                    case 2: {
                        if (World.isSpecialMode) {
                            this.target = this.spawn(16, 2, 256);
                            break;
                        }
                        this.target = this.spawn(17, 2, 256);
                        break;
                    }
                    case 3: {
                        if (World.isSpecialMode) {
                            break;
                        }
                        this.target = this.spawn(17, 3, 256);
                        break;
                    }
                    case 4: {
                        if (World.isSpecialMode) {
                            break;
                        }
                        this.target = this.spawn(17, 4, 256);
                        break;
                    }
                    case 5: {
                        if (World.isSpecialMode) {
                            break;
                        }
                        this.target = this.spawn(17, 5, 256);
                        break;
                    }
                }
                final int terrainAt = this.terrainAt();
                if (placed && terrainAt != 0 && terrainAt != 1 && terrainAt != 4 && terrainAt != 14 && terrainAt != 10) {
                    break;
                }
                this.ready = false;
                this.active = false;
                // A rejected carrier also disables its pickup so it is not left behind alone.
                if (this.target != null) {
                    this.target.active = false;
                    this.target.ready = false;
                }
                break;
            }
            case 21:
            case 22: {
                this.health = 10;
                // Adds 24 px per frame upward to whatever velocity the slot already holds.
                this.velY -= 6144;
                this.facingLeft = (this.moveCode != 0);
                // While the player's counter is positive, the shot starts at the player's box
                // edge: the right value when the player faces left, the left value otherwise.
                if (World.player.counter > 0) {
                    this.posX += (((Actor)World.player).facingLeft ? World.player.boundingBox[2] : World.player.boundingBox[0]) << 8;
                }
                this.posY += World.player.boundingBox[1] << 8;
                switch (this.subtype) {
                    // Subtype 2 becomes state 33, which takeShotDamage skips. Its speed is the
                    // player's plus 10 px upward.
                    case 2: {
                        this.state = 33;
                        this.velY = -2560 + World.player.velY;
                        break;
                    }
                }
                break;
            }
            case 23:
            case 24: {
                // Subtype 0 rises and subtype 1 falls at 10 px per frame, both timing out through
                // hoverAttack. Subtypes 3 and 4 drift 4 px per frame right or left.
                switch (this.subtype) {
                    case 0: {
                        this.timeout = 30;
                        this.velY = -2560;
                        break;
                    }
                    case 1: {
                        this.timeout = 30;
                        this.velY = 2560;
                        break;
                    }
                    case 3: {
                        this.velX = 1024;
                        break;
                    }
                    case 4: {
                        this.velX = -1024;
                        break;
                    }
                }
                break;
            }
            case 25:
            case 26: {
                // Keeps the inherited vertical speed and takes one step with it now. setAnim below
                // may overwrite velY, so subtypes 0 and 1 add this back afterwards.
                launchVelY = this.velY;
                this.posY += this.velY;
                break;
            }
            case 27:
            case 28: {
                this.facingLeft = (this.moveCode != 0);
                // Adds 20 px per frame downward; type 29 below uses the same amount upward and
                // starts at the player's box top instead of the bottom.
                this.velY += 5120;
                this.posY += World.player.boundingBox[3] + 0 << 8;
                break;
            }
            case 29: {
                this.facingLeft = (this.moveCode != 0);
                this.velY -= 5120;
                this.posY += World.player.boundingBox[1] << 8;
                break;
            }
            case 30:
            case 31: {
                // Bottom-row placement, ignoring the result.
                this.placeOnFreeTiles(false, false);
                this.health = 10;
                this.state = 21;
                break;
            }
            case 34: {
                // One pixel per frame to the right.
                this.velX = 256;
                break;
            }
        }
        // Flag 0x10 forces the sequence to restart even if subtype already equals it, so its
        // velocity extras are always applied.
        this.setAnim(this.subtype, 16);
        // These caps come after setAnim because loadVelocity may have replaced the velocities set
        // above.
        switch (this.type) {
            case 10:
            case 11: {
                switch (this.subtype) {
                    case 5:
                    case 1:
                    case 0: {
                        if (fromAbove) {
                            this.velY = Math.min(this.velY, World.player.velY * 95 / 100);
                            break;
                        }
                        this.velY = Math.min(this.velY, World.player.velY * 130 / 100);
                        break;
                    }
                }
                break;
            }
            case 25:
            case 26: {
                switch (this.subtype) {
                    case 1:
                    case 0: {
                        // Subtypes 0 and 1 regain the saved launch speed. If the player is not
                        // climbing faster than 18 px (-4608), they sink 4 px more per frame.
                        this.velY += launchVelY;
                        if (World.player.velY > -4608) {
                            this.velY += 1024;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 6:
            case 7: {
                if (!World.isCrouching) {
                    if (fromAbove) {
                        this.velY = Math.min(this.velY, World.player.velY * 95 / 100);
                        break;
                    }
                    this.velY = Math.min(this.velY, World.player.velY * 130 / 100);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Runs one frame of behaviour. onScreen is refreshed first because many branches retire the
     * actor when it is false. Branches either call a routine or inline short movement, and age is
     * incremented at the end.
     */
    public void update() {
        this.onScreen = this.updateOnScreen();
        switch (this.type) {
            case 0:
            case 1: {
                this.knockDownOverlapping();
                break;
            }
            case 4:
            case 5: {
                // Subtype 0 switches to sequence 1 once it ends. That makes subtype 1, so from the
                // next frame this actor takes the braking branch.
                if (this.subtype == 0) {
                    if (this.animFinished) {
                        this.setAnim(1, 16);
                    }
                }
                else if (this.subtype == 1) {
                    // brakeBy sets an acceleration that cuts each axis by at most the limit; e.g.
                    // velX 600 with limit 128 gets -128 and becomes 472, then 344, down to 0.
                    this.brakeBy(this.turnLimitX, this.turnLimitY);
                    this.velX += this.accelX;
                    this.velY += this.accelY;
                    this.posX += this.velX;
                    this.posY += this.velY;
                }
                else if (this.subtype == 3) {
                    if (this.animFinished) {
                        // After its sequence ends, subtype 3 looks at the tile under its position:
                        // no tile or off map (-1) gives sequence 5, anything else gives 4.
                        final int tileIndexAt = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
                        final int tileType = (tileIndexAt == -1) ? -1 : World.getTileType(tileIndexAt);
                        if (tileType == -1) {
                            this.setAnim(5, 16);
                        }
                        else {
                            this.setAnim(4, 16);
                        }
                    }
                }
                else if (this.subtype == 4) {
                    this.brakeBy(this.turnLimitX, this.turnLimitY);
                    this.velX += this.accelX;
                    this.velY += this.accelY;
                    this.posX += this.velX;
                    this.posY += this.velY;
                }
                else if ((this.subtype == 5 || this.subtype == 2) && this.animFinished) {
                    this.active = false;
                }
                // Off-screen actors of this type are retired at once, with no grace period.
                if (!this.onScreen) {
                    this.active = false;
                    break;
                }
                break;
            }
            // No break: type 6 sets reversed and then runs the type 7 code.
            case 6: {
                this.reversed = true;
            }
            case 7: {
                switch (this.subtype) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        this.chasePlayer();
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        this.patrolChase(this.reversed);
                        this.posX += this.velX;
                        this.posY += this.velY;
                        break;
                    }
                    case 12: {
                        this.trackPlayer();
                        break;
                    }
                    // These subtypes fall through into case 15: they move vertically, then share
                    // the retire-when-finished or off-screen check.
                    case 13:
                    case 14:
                    case 16:
                    case 28:
                    case 32: {
                        this.grounded = true;
                        this.posY += this.velY;
                    }
                    case 15: {
                        this.grounded = true;
                        if (this.animFinished || !this.onScreen) {
                            this.active = false;
                            break;
                        }
                        break;
                    }
                    case 17:
                    case 18: {
                        this.ascendWave();
                        break;
                    }
                    case 19:
                    case 22:
                    case 25: {
                        this.grounded = true;
                        this.posX += this.velX;
                        this.posY += this.velY;
                        if (this.animFinished) {
                            this.active = false;
                            break;
                        }
                        break;
                    }
                    case 20:
                    case 21: {
                        this.ascendFlap();
                        break;
                    }
                    case 23:
                    case 24: {
                        this.ascendStraight();
                        break;
                    }
                    case 26:
                    case 30: {
                        this.grounded = true;
                        if (this.animFinished) {
                            this.active = false;
                            break;
                        }
                        break;
                    }
                    case 27: {
                        this.hoverNearPlayer();
                        break;
                    }
                    case 29:
                    case 34:
                    case 35: {
                        this.diveAtPlayer();
                        break;
                    }
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61: {
                        this.aimAndShoot();
                        break;
                    }
                }
                // Actors are placed at the screen's top or bottom edge, so a 30-frame grace keeps
                // them alive while they enter.
                if (!this.onScreen && this.age > 30) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 10:
            case 11: {
                switch (this.subtype) {
                    case 0: {
                        this.dropMinesAndDrift();
                        break;
                    }
                    case 1: {
                        this.shootAndDrift();
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 33:
                    case 34: {
                        this.grounded = true;
                        if (this.animFinished) {
                            this.active = false;
                            break;
                        }
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        this.chaseAndFire();
                        break;
                    }
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32: {
                        this.turretUpdate();
                        break;
                    }
                }
                if (!this.onScreen && this.age > 30) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 12:
            case 13: {
                // Carrier movement stops while the game is paused, but the off-screen retirement
                // below still runs.
                if (!GameCanvas.paused) {
                    this.ferryPlayer();
                }
                if (!this.onScreen) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                // Subtypes up to 2 run the land-carrier routine, which may carry them off screen
                // early, so they get the same 30-frame grace.
                if (this.subtype <= 2) {
                    if (!GameCanvas.paused) {
                        this.navigateOnLandB();
                    }
                    if (!this.onScreen && this.age > 30) {
                        this.active = false;
                    }
                    break;
                }
                // Subtypes 3, 5, 6, 7 and 9 go straight to navigation. Subtype 4 switches to
                // sequence 6 when finished and falls into case 8, which switches to 3 when its own
                // sequence ends. Any other subtype only ages and returns.
                switch (this.subtype) {
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 9: {
                        break;
                    }
                    // setAnim clears animFinished, so after switching to 6 the case-8 test below
                    // sees false on this frame.
                    case 4: {
                        if (this.animFinished) {
                            this.setAnim(6, 16);
                        }
                    }
                    case 8: {
                        if (this.animFinished) {
                            this.setAnim(3, 16);
                            break;
                        }
                        break;
                    }
                    default: {
                        ++this.age;
                        return;
                    }
                }
                // The pickup rides at the carrier's position each frame.
                this.navigateTowardBoat();
                if (this.target != null) {
                    this.target.posX = this.posX;
                    this.target.posY = this.posY;
                }
                // If navigation retired the carrier this frame, its pickup goes too.
                if (!this.active && this.target != null) {
                    this.target.active = false;
                    this.target = null;
                }
                break;
            }
            case 18:
            case 19: {
                // tempActor becomes a copy of the player moved down by half its height, sharing
                // the player's box array.
                Actor.tempActor.copyFrom(World.player);
                // Message 5 is sent on the first contact only.
                if (this.firstContact && this.overlaps(Actor.tempActor)) {
                    World.player.handleMessage(this, 5, 0);
                    this.firstContact = false;
                }
                // Every contact undoes the player's horizontal step and stops it, so the actor
                // acts like a wall.
                if (this.overlaps(Actor.tempActor)) {
                    World.player.posX -= World.player.velX;
                    World.player.velX = 0;
                }
                // Released only after it has left the screen below the player.
                if (!this.onScreen && this.posY > World.player.posY) {
                    this.active = false;
                    new StringBuffer().append("Release boat yard id ").append(this.actorId).toString();
                    break;
                }
                break;
            }
            case 20: {
                this.followPlayerShield();
                break;
            }
            case 21:
            case 22: {
                // Subtypes 0, 1 and 5 and up use expireAfterFourFrames, which removes them after
                // four frames. Subtypes 2 to 4 run the stages in playStagesThenEnd.
                if (this.subtype <= 1) {
                    // Subtypes 0 and 1 and those above 4 share the same short-lived routine.
                    this.expireAfterFourFrames();
                }
                else if (this.subtype >= 2 && this.subtype <= 4) {
                    this.playStagesThenEnd();
                    if (this.subtype == 4 && this.animFinished) {
                        this.active = false;
                    }
                }
                else {
                    this.expireAfterFourFrames();
                }
                if (!this.onScreen) {
                    this.active = false;
                }
                // Movement runs after the checks, so a retired shot still takes this frame's step.
                this.posX += this.velX;
                this.posY += this.velY;
                break;
            }
            case 23:
            case 24: {
                switch (this.subtype) {
                    case 0:
                    case 1: {
                        this.hoverAttack(this.subtype);
                        break;
                    }
                    case 2: {
                        this.hover();
                        break;
                    }
                    case 3:
                    case 4: {
                        this.drift();
                        break;
                    }
                }
                if (!this.onScreen) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 25:
            case 26: {
                switch (this.subtype) {
                    case 0:
                    case 1: {
                        this.launchThenWait();
                        this.posX += this.velX;
                        this.posY += this.velY;
                        break;
                    }
                    case 2:
                    case 3: {
                        this.driftWithCarry();
                        break;
                    }
                    case 4: {
                        // Subtypes 4 and 5 keep a negative key while they exist.
                        this.mapIndex = -256 + this.actorId;
                        if (this.animFinished) {
                            // When its sequence ends, subtype 4 is retired if it touches tile type
                            // 2, 9 or 4. Otherwise it switches to sequence 5 and so becomes
                            // subtype 5.
                            if (this.touchesTile(2, 9, 4)) {
                                this.active = false;
                                break;
                            }
                            this.setAnim(5, 16);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        this.mapIndex = -256 + this.actorId;
                        // Subtype 5 sends message 11 on every frame of contact.
                        if (this.overlaps(World.player)) {
                            World.player.handleMessage(this, 11, 0);
                        }
                        if (!this.onScreen) {
                            this.active = false;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        this.setDiagonalVelocity();
                        break;
                    }
                    case 7: {
                        this.setSpinVelocity();
                        break;
                    }
                }
                if (!this.onScreen) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 27:
            case 28: {
                this.stunOverlapping();
                this.posX += this.velX;
                this.posY += this.velY;
                break;
            }
            case 29: {
                this.killOverlapping();
                this.posX += this.velX;
                this.posY += this.velY;
                break;
            }
            case 30: {
                this.reversed = true;
            }
            case 31: {
                if (this.subtype == 8) {
                    this.posY += this.velY;
                    if (this.animFinished) {
                        this.active = false;
                        break;
                    }
                    break;
                }
                this.updateEscort(this.reversed);
                break;
            }
            case 33: {
                // Pinned 120 px right of and 15 px below the camera's top-left corner.
                this.posX = World.cameraX + 120 << 8;
                this.posY = World.cameraY + 15 << 8;
                if (this.animFinished) {
                    ++this.health;
                }
                // health counts finished loops of the sequence; the actor is retired after the
                // third.
                if (this.health >= 3) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 34: {
                this.posX += this.velX;
                this.posY += this.velY;
                if (!this.onScreen) {
                    this.active = false;
                    break;
                }
                break;
            }
        }
        // The type 14/15 default branch returns early and increments age itself.
        ++this.age;
    }
    
    /**
     * Post-move adjustments shared by the drifting routines: all-stopped lift, knockback friction,
     * bounce push, knock-down and stun handling, and an upward-only clamp on velY. It does not
     * integrate velocity; each routine moves the actor before calling it.
     */
    private void applyPhysics() {
        // States 14 and 34 are not lifted.
        if (Actor.allStopped && this.state != 14 && this.state != 34) {
            this.posY -= 4096;
        }
        // e.g. velX 1000 with friction 256 goes 744, 488, 232, then -24. The sign change ends
        // knockback and restores the saved velocity.
        if (this.knockedBack) {
            this.prevVelX = this.velX;
            this.prevVelY = this.velY;
            this.velX += ((this.velX > 0) ? (-this.friction) : this.friction);
            this.velY += ((this.velY > 0) ? (-this.friction) : this.friction);
            if (this.prevVelX * this.velX < 0 || this.velY * this.prevVelY < 0 || this.velX == 0 || this.velY == 0) {
                this.velX = this.savedVelX;
                this.velY = this.savedVelY;
                this.knockedBack = false;
            }
        }
        if (this.recoverTimer < 0) {
            this.collided = false;
        }
        // bouncing is cleared here each frame, so bounceTimer only keeps rising while bounce is
        // called every frame before this.
        if (this.bouncing) {
            ++this.bounceTimer;
            if (this.bounceTimer == 6) {
                this.bounceVel = (World.randomInt(2) == 1 ? -1536 : 1536);
            }
            else if (this.bounceTimer > 6) {
                this.velX = this.bounceVel;
            }
            this.bouncing = false;
        }
        else {
            this.bounceTimer = 0;
        }
        // fallTimer starts at 30, so the post-decrement test matches on the first frame only. It
        // turns vertical speed into sideways speed: velY -3000 gives velX -3000 or +3000, while
        // velY 1000 gives -2048 or -1000.
        if (this.knockedDown) {
            if (this.fallTimer-- == 30) {
                final int leftSpeed = Math.min(this.velY, -2048);
                this.velX = ((World.randomInt(2) == 1) ? leftSpeed : (-this.velY));
                this.accelX = 0;
                this.velY = 0;
            }
            // While knocked down, the vertical step the routine already took is undone, so the
            // actor only moves sideways.
            if (this.velY != 0) {
                this.posY -= this.velY;
                this.velY = 0;
            }
            this.velY = 0;
            // The knock-down ends when fallTimer reaches 0, 30 calls after it was set.
            if (this.fallTimer == 0) {
                this.knockedDown = false;
            }
        }
        // The step taken this frame is undone and the velocity zeroed, so a stunned actor stays in
        // place until fallTimer passes 0.
        if (this.stunned) {
            if (this.velX != 0) {
                this.posX -= this.velX;
            }
            if (this.velY != 0) {
                this.posY -= this.velY;
            }
            this.velX = 0;
            this.velY = 0;
            if (this.fallTimer-- == 0) {
                this.stunned = false;
            }
        }
        // Limits velY to between 0 and 28 px upward, so these actors never move downward; state 14
        // is exempt.
        if (this.state != 14) {
            this.velY = this.clampRange(this.velY, 0, -7168);
        }
        this.checkLaser();
    }
    
    /**
     * Drifts by its velocity, drops type 23 or 24 subtype 1 every 40 frames while it is at or
     * above the player, reacts to terrain, and switches to wreck sequence 3 on death. Sequence 3
     * makes subtype 3, which update routes to the retire-when-finished branch.
     */
    private void shootAndDrift() {
        this.posX += this.velX;
        this.posY += this.velY;
        this.terrainType = this.terrainAt();
        if (this.age % 40 == 0) {
            // There are six spawn rounds (spawnRounds 0 to 5). After that every 40th frame returns
            // here, skipping terrain, health and physics for that frame.
            if (this.spawnRounds++ > 5) {
                return;
            }
            if (World.isSpecialMode) {
                if (this.posY <= World.player.posY) {
                    this.spawn(23, 1, 0);
                }
            }
            else if (this.posY <= World.player.posY) {
                this.spawn(24, 1, 0);
            }
        }
        // Tiles 8 and 11 push the actor 8 px right or left. Tiles 10 and 15 undo this frame's
        // step, stop it and start the wreck sequence, scoring 500 if it was knocked into them.
        switch (this.terrainType) {
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            case 10:
            case 15: {
                this.posX -= this.velX;
                this.posY -= this.velY;
                this.velX = 0;
                this.velY = 0;
                if (this.collided) {
                    World.addScore(500);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(3, 16);
                break;
            }
        }
        // A single overlapping shot can take all 10 starting health.
        this.takeShotDamage();
        if (this.health <= 0) {
            this.transitionTo(500, 3, 16, 0, 0);
        }
        this.applyPhysics();
    }
    
    /**
     * Faces the player through one of eight sequences and fires directional shots. Sequences 25 to
     * 32 are all in the subtype list that update routes here, so switching them keeps the actor in
     * this routine.
     */
    private void turretUpdate() {
        this.prevTurretAnim = this.turretAnim;
        // Sector to sequence: 1 to 6 map to 27 to 32, 7 to 25 and 8 to 26.
        this.computeSector();
        switch (this.sector) {
            case 1: {
                this.turretAnim = 27;
                break;
            }
            case 2: {
                this.turretAnim = 28;
                break;
            }
            case 3: {
                this.turretAnim = 29;
                break;
            }
            case 4: {
                this.turretAnim = 30;
                break;
            }
            case 5: {
                this.turretAnim = 31;
                break;
            }
            case 6: {
                this.turretAnim = 32;
                break;
            }
            case 7: {
                this.turretAnim = 25;
                break;
            }
            case 8: {
                this.turretAnim = 26;
                break;
            }
        }
        if (this.prevTurretAnim != this.turretAnim) {
            this.setAnim(this.turretAnim, 16);
        }
        // && short-circuits, so repeatCount grows only on firing frames, which limits the turret
        // to five shots at ages divisible by 30. The shot's moveCode is the sequence number, which
        // setDiagonalVelocity reads as a direction. e.g. sector 1 (right of the player and not
        // below it) gives 27, a shot moving left at 8 px per frame.
        if (this.age % 30 == 0 && this.repeatCount++ < 5) {
            this.spawn(25, 6, this.turretAnim);
        }
        this.takeShotDamage();
        // Contact with another actor may also end the turret; see damageNearby.
        this.damageNearby();
        // pmHandMadeSpawnItem is set once the turret leaves the screen or dies.
        if (!this.onScreen) {
            World.pmHandMadeSpawnItem = true;
        }
        if (this.health <= 0) {
            World.pmHandMadeSpawnItem = true;
            this.transitionTo(700, 33, 16, 0, 0);
        }
        this.checkLaser();
    }
    
    /**
     * Like shootAndDrift, but it spawns type 23/24 subtype 2 every 40 frames at any height and
     * stops only on terrain 10.
     */
    private void dropMinesAndDrift() {
        this.posX += this.velX;
        this.posY += this.velY;
        this.terrainType = this.terrainAt();
        if (this.age % 40 == 0) {
            if (this.spawnRounds++ > 5) {
                return;
            }
            if (World.isSpecialMode) {
                this.spawn(23, 2, 0);
            }
            else {
                this.spawn(24, 2, 0);
            }
        }
        switch (this.terrainType) {
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            // Only tile 10 stops this actor. Wreck sequence 2 makes subtype 2, which update
            // retires when its sequence ends.
            case 10: {
                this.posX -= this.velX;
                this.posY -= this.velY;
                this.velX = 0;
                this.velY = 0;
                if (this.collided) {
                    World.addScore(150);
                    this.collided = false;
                    this.knockedBack = false;
                }
                this.setAnim(2, 16);
                break;
            }
        }
        this.takeShotDamage();
        if (this.health <= 0) {
            this.transitionTo(150, 2, 16, 0, 0);
        }
        this.applyPhysics();
    }
    
    /**
     * score is a score (-1 for none), sequence the new sequence and so the new subtype, flags the
     * setAnim flags. Knockback is ended so applyPhysics does not restore the saved velocity over
     * the one set here.
     */
    public final void transitionTo(final int score, final int sequence, final int flags, final int velX, final int velY) {
        this.velX = velX;
        this.velY = velY;
        if (score != -1) {
            World.addScore(score);
        }
        this.setAnim(sequence, flags);
        this.knockedBack = false;
    }
    
    /**
     * Retires the actor once it is four frames old. Before that, subtypes 0, 5 and 7 step to the
     * next sequence when theirs ends, using flags 0 so nothing restarts.
     */
    private void expireAfterFourFrames() {
        if (this.age >= 4) {
            this.active = false;
        }
        if ((this.subtype == 0 || this.subtype == 5 || this.subtype == 7) && this.animFinished) {
            this.setAnim(this.subtype + 1, 0);
        }
    }
    
    /**
     * For the first 11 frames on screen, sends message 7 to every collidable actor it overlaps;
     * after that, or once off screen, it is retired.
     */
    private void knockDownOverlapping() {
        if (this.onScreen && this.age <= 10) {
            if (this.subtype == 0) {
                this.setAnim(1, 0);
            }
            // Scans every slot up to currentActorNumber.
            for (int i = 0; i < World.currentActorNumber; ++i) {
                final Actor other;
                if ((other = World.actors[i]).isCollidable() && this.overlaps(other)) {
                    other.handleMessage(this, 7, 0);
                }
            }
        }
        else {
            this.active = false;
        }
    }
    
    /**
     * Subtypes below 5 step one sequence per frame, and each setAnim makes the next subtype, so 0
     * reaches 5 after five frames and is retired on the sixth. It is also retired as soon as it
     * leaves the screen or the player's health is 0.
     */
    private void stunOverlapping() {
        if (this.onScreen && this.subtype != 5 && World.player.health != 0) {
            if (this.subtype < 5) {
                this.setAnim(this.subtype + 1, 0);
            }
            for (int i = 0; i < World.currentActorNumber; ++i) {
                final Actor other;
                if ((other = World.actors[i]).isCollidable() && this.overlaps(other)) {
                    other.handleMessage(this, 8, 0);
                }
            }
        }
        else {
            this.active = false;
        }
    }
    
    /**
     * Same as stunOverlapping, but it sends message 10, which kills any actor that is not
     * invincible.
     */
    private void killOverlapping() {
        if (this.onScreen && this.subtype != 5 && World.player.health != 0) {
            if (this.subtype < 5) {
                this.setAnim(this.subtype + 1, 0);
            }
            for (int i = 0; i < World.currentActorNumber; ++i) {
                final Actor other;
                if ((other = World.actors[i]).isCollidable() && this.overlaps(other)) {
                    other.handleMessage(this, 10, 0);
                }
            }
        }
        else {
            this.active = false;
        }
    }
    
    /**
     * Stays on the player and ends when the player's shield drops or the player is no longer
     * ready.
     */
    private void followPlayerShield() {
        this.posX = World.player.posX;
        this.posY = World.player.posY;
        if (!World.player.shieldActive || !World.player.ready) {
            this.active = false;
        }
    }
    
    /**
     * Three-stage sequence player: in mode 0 subtype 2 waits for its sequence to end and starts 3,
     * mode 1 starts 4, and mode 2 retires the actor when that ends. Both branches of each
     * special-mode test pick the same sequence.
     */
    private void playStagesThenEnd() {
        switch (this.mode) {
            case 0: {
                if (this.subtype == 2 && this.animFinished) {
                    if (World.isSpecialMode) {
                        this.setAnim(3, 16);
                    }
                    else {
                        this.setAnim(3, 16);
                    }
                    this.mode = 1;
                    return;
                }
                break;
            }
            case 1: {
                if (this.animFinished) {
                    if (World.isSpecialMode) {
                        this.setAnim(4, 16);
                    }
                    else {
                        this.setAnim(4, 16);
                    }
                    this.mode = 2;
                    return;
                }
                break;
            }
            case 2: {
                if (this.animFinished) {
                    this.active = false;
                }
                break;
            }
        }
    }
    
    /**
     * Moves vertically and hits the player. The post-decrement lets timeout run 30 down to 0 and
     * past it, so the actor is retired on the 32nd call.
     */
    private void hoverAttack(final int variant) {
        this.posY += this.velY;
        this.hitPlayer();
        if (this.timeout-- < 0) {
            this.active = false;
        }
    }
    
    private void hover() {
        this.hitPlayer();
    }
    
    private void drift() {
        this.posX += this.velX;
        this.posY += this.velY;
        this.hitPlayer();
    }
    
    /**
     * Vertical motion uses the shooter's velocity saved at launch, not velY.
     */
    private void driftWithCarry() {
        this.posX += this.velX;
        this.posY += this.carriedY;
        this.hitPlayer();
    }
    
    /**
     * At age 9 it switches to sequence 4. As subtype follows the sequence, update sends the actor
     * to the subtype 4 branch from then on.
     */
    private void launchThenWait() {
        if (this.age == 9) {
            this.setAnim(4, 16);
        }
        this.hitPlayer();
        if (this.age > 13) {
            this.setAnim(4, 0);
        }
    }
    
    /**
     * moveCode is a turret sequence, 25 to 32, picking one of eight directions at full speed on
     * each moving axis: 25 up, 26 up-left, 27 left, 28 down-left, 29 down, 30 down-right, 31 right
     * and 32 up-right.
     */
    private void setDiagonalVelocity() {
        switch (this.moveCode) {
            case 25: {
                this.velX = 0;
                this.velY = -Actor.maxSpeedY;
                break;
            }
            case 26: {
                this.velX = -Actor.maxSpeedX;
                this.velY = -Actor.maxSpeedY;
                break;
            }
            case 27: {
                this.velX = -Actor.maxSpeedX;
                this.velY = 0;
                break;
            }
            case 28: {
                this.velX = -Actor.maxSpeedX;
                this.velY = Actor.maxSpeedY;
                break;
            }
            case 29: {
                this.velX = 0;
                this.velY = Actor.maxSpeedY;
                break;
            }
            case 32: {
                this.velX = Actor.maxSpeedX;
                this.velY = -Actor.maxSpeedY;
                break;
            }
            case 31: {
                this.velX = Actor.maxSpeedX;
                this.velY = 0;
                break;
            }
            case 30: {
                this.velX = Actor.maxSpeedX;
                this.velY = Actor.maxSpeedY;
                break;
            }
        }
        this.posX += this.velX;
        this.posY += this.velY;
        this.hitPlayer();
    }
    
    /**
     * moveCode is an aim-and-shoot firing sequence, 36 to 43. The shooter's carried velocity is
     * added to the directional speed, e.g. 38 with carriedX 512 gives velX -1536.
     */
    private void setSpinVelocity() {
        if (this.tick++ % 4 == 0) {
            this.ready = true;
        }
        switch (this.moveCode) {
            case 37: {
                this.velX = 0 + this.carriedX;
                this.velY = Actor.maxSpeedY + this.carriedY;
                break;
            }
            case 36: {
                this.velX = 0 + this.carriedX;
                this.velY = -Actor.maxSpeedY + this.carriedY;
                break;
            }
            case 38: {
                this.velX = -Actor.maxSpeedX + this.carriedX;
                this.velY = 0 + this.carriedY;
                break;
            }
            case 39: {
                this.velX = Actor.maxSpeedX + this.carriedX;
                this.velY = 0 + this.carriedY;
                break;
            }
            case 40: {
                this.velX = -Actor.maxSpeedX + this.carriedX;
                this.velY = -Actor.maxSpeedY + this.carriedY;
                break;
            }
            case 41: {
                this.velX = Actor.maxSpeedX + this.carriedX;
                this.velY = -Actor.maxSpeedY + this.carriedY;
                break;
            }
            case 42: {
                this.velX = -Actor.maxSpeedX + this.carriedX;
                this.velY = Actor.maxSpeedY + this.carriedY;
                break;
            }
            case 43: {
                this.velX = Actor.maxSpeedX + this.carriedX;
                this.velY = Actor.maxSpeedY + this.carriedY;
                break;
            }
        }
        this.posX += this.velX;
        this.posY += this.velY;
        this.hitPlayer();
    }
    
    // Splits the direction to the player into eight sectors using the slope (scaled by 256).
    private int computeSector() {
        // deltaX is this actor minus the player here, so positive means the actor is to the right.
        this.deltaX = this.posX - World.player.posX;
        this.deltaY = this.posY - World.player.posY;
        // A zero deltaX becomes 1 so the slope division cannot divide by zero.
        this.deltaX = ((this.deltaX == 0) ? 1 : this.deltaX);
        // e.g. deltaX 2560 and deltaY -2560 (10 px right of and 10 px above the player) give slope
        // (2560 << 8) / 2560 = 256, which lies between 147 and 443, so sector 2.
        final int slope = (-this.deltaY << 8) / this.deltaX;
        if (this.deltaX >= 0 && this.deltaY <= 0) {
            if (slope <= 147) {
                this.sector = 1;
            }
            if (slope > 147 && slope <= 443) {
                this.sector = 2;
            }
            if (slope > 443) {
                this.sector = 3;
            }
        }
        if (this.deltaX < 0 && this.deltaY <= 0) {
            if (slope < -443) {
                this.sector = 3;
            }
            if (slope > -443 && slope <= -147) {
                this.sector = 4;
            }
            if (slope >= -147) {
                this.sector = 5;
            }
        }
        if (this.deltaX < 0 && this.deltaY > 0) {
            if (slope >= -147) {
                this.sector = 5;
            }
            if (slope > -443 && slope <= -147) {
                this.sector = 6;
            }
            if (slope < -443) {
                this.sector = 7;
            }
        }
        if (this.deltaX > 0 && this.deltaY > 0) {
            if (slope < -443) {
                this.sector = 7;
            }
            if (slope > -443 && slope <= -147) {
                this.sector = 8;
            }
            if (slope >= -147) {
                this.sector = 1;
            }
        }
        return this.sector;
    }
    
    /**
     * Chaser that climbs alongside the player and rams it. chooseApproach and clearPathToPlayer
     * pick the mode, the mode sets accelerations, and the velocity is clamped to at most 8 px
     * sideways and 7 to 28 px upward. Contact sends message 3 once per side and picks a sequence,
     * and terrain and health decide the crash.
     */
    private void chasePlayer() {
        if (this.subtype == 1 && this.animFinished) {
            this.setAnim(2, 16);
        }
        this.posX += this.velX;
        this.posY += this.velY;
        this.deltaY = World.player.posY - this.posY;
        // chooseApproach may set mode 1, 2 or 3. A blocked path then forces 0 and allStopped
        // forces 7, in that order of priority.
        this.chooseApproach();
        if (!this.clearPathToPlayer()) {
            this.mode = 0;
        }
        if (Actor.allStopped) {
            this.mode = 7;
        }
        switch (this.mode) {
            case 7: {
                this.posY -= 2048;
                if (!Actor.allStopped) {
                    this.mode = 0;
                    break;
                }
                break;
            }
            case 3: {
                this.accelX = 0;
                this.accelY = 0;
                break;
            }
            case 1: {
                // Below the player it accelerates up by 1 px. Further than 30 px sideways it stops
                // horizontally and takes the player's vertical speed minus 0 to 4 px. Otherwise
                // every 5 frames it sets a 4 px sideways speed, positive when right of the player.
                if (this.posY > World.player.posY) {
                    this.accelY = -256;
                    if (Math.abs(this.posX - World.player.posX) > 7680) {
                        this.velX = 0;
                        this.accelX = 0;
                        this.turnTimer = 0;
                        this.velY = World.player.velY + (-World.randomInt(5) << 8);
                    }
                    else if (this.turnTimer == 0 && this.posX > World.player.posX) {
                        this.accelX = 0;
                        this.velX = 1024;
                        this.turnTimer = 5;
                    }
                    else if (this.turnTimer == 0) {
                        this.velX = -1024;
                        this.accelX = 0;
                        this.turnTimer = 5;
                    }
                    else {
                        --this.turnTimer;
                    }
                }
                if (this.posY < World.player.posY) {
                    this.accelY = 256;
                    break;
                }
                break;
            }
            case 2: {
                if (this.posX > World.player.posX) {
                    this.accelX = -1024;
                }
                else {
                    this.accelX = 1024;
                }
                if (this.posY < World.player.posY) {
                    this.accelY = 256;
                    break;
                }
                if (this.posY > World.player.posY) {
                    this.accelY = -256;
                    break;
                }
                this.accelY = 0;
                break;
            }
            case 0: {
                this.accelX = 0;
                this.velX = 0;
                this.accelY = 0;
                break;
            }
            case 90: {
                this.velY = 0;
                this.accelY = 0;
                break;
            }
        }
        this.velY += this.accelY;
        this.velX += this.accelX;
        // After the clamp, velY always lies between -1792 and -7168, so the chaser keeps climbing
        // at least 7 px per frame.
        this.velX = this.clampAbs(this.velX, 2048);
        this.velY = this.clampRange(this.velY, -1792, -7168);
        // Contact needs this hit box to overlap the player's bounding box, a ready player and less
        // than 24 px of vertical gap. The param is 2 when this actor is right of the player and 1
        // otherwise.
        if (this.overlapsBox(World.player) && World.player.ready && Math.abs(this.posY - World.player.posY) < 6144) {
            if (this.posX > World.player.posX) {
                if (!this.touchLeft) {
                    World.player.handleMessage(this, 3, 2);
                }
                this.touchLeft = true;
            }
            else {
                if (!this.touchRight) {
                    World.player.handleMessage(this, 3, 1);
                }
                this.touchRight = true;
            }
        }
        // The sequence choice keeps the actor within subtypes 0 to 4, all routed back here.
        if (this.touchRight && !this.touchLeft && this.subtype != 4) {
            this.setAnim(4, 16);
        }
        if (!this.touchRight && this.touchLeft && this.subtype != 3) {
            this.setAnim(3, 16);
        }
        if (this.touchRight && this.touchLeft && this.subtype != 0) {
            this.setAnim(0, 16);
        }
        this.terrainType = this.terrainAt();
        // Tile 14 retires the chaser, 4 and 9 start sequence 26, 8 and 11 push it, and 2, 10, 15
        // and 16 start crash sequence 13. Tile 0 undoes the vertical step. A crash while collided
        // scores 150.
        switch (this.terrainType) {
            case 14: {
                this.active = false;
                break;
            }
            case 4:
            case 9: {
                if (this.collided) {
                    World.addScore(150);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(26, 16);
                break;
            }
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            case 16:
            case 15:
            case 10:
            case 2: {
                if (this.collided) {
                    World.addScore(150);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(13, 16);
                break;
            }
            case 0: {
                this.posY -= this.velY;
                break;
            }
        }
        this.takeShotDamage();
        // Death scores 150 on every frame that health stays at 0 or below while this routine still
        // runs.
        if (this.health <= 0) {
            World.addScore(150);
            this.setAnim(13, 16);
        }
        this.applyPhysics();
    }
    
    /**
     * Mode 0 leads to 1, which rises 8 px per frame until within 10 px (2560) of the player's
     * height. Mode 2 shadows the player and fires. Mode 3 leaves at 20 px per frame once the
     * volleys exceed maxVolleys or the player has no health.
     */
    private void patrolChase(final boolean alternate) {
        // After a turn sequence ends, it settles into the matching side pose: 7 goes to 9 and 6 to
        // 8.
        if (this.subtype == 7 && this.animFinished) {
            this.setAnim(9, 16);
        }
        if (this.subtype == 6 && this.animFinished) {
            this.setAnim(8, 16);
        }
        this.deltaY = World.player.posY - this.posY;
        if (Actor.allStopped) {
            this.mode = 7;
        }
        switch (this.mode) {
            case 7: {
                this.posY -= 2048;
                if (!Actor.allStopped) {
                    this.mode = 0;
                    break;
                }
                break;
            }
            case 3: {
                this.setAnim(5, 16);
                this.velY = -5120;
                break;
            }
            case 2: {
                this.deltaY = World.player.posY - this.posY;
                this.deltaX = World.player.posX - this.posX;
                // With the player not moving vertically it rises 4 px. More than 20 px away
                // vertically it nudges 1 px per frame toward the player; otherwise it matches the
                // player's speed with a random 1 px offset.
                if (World.player.velY == 0) {
                    this.velY = -1024;
                }
                else if (Math.abs(this.deltaY) > 5120) {
                    if (this.deltaY > 0) {
                        this.velY += 256;
                    }
                    else {
                        this.velY -= 256;
                    }
                }
                else {
                    this.velY = World.player.velY + ((World.randomInt(2) == 1) ? -256 : 256);
                }
                if (this.posX > World.player.posX && this.subtype == 8) {
                    this.setAnim(9, 16);
                }
                if (this.posX <= World.player.posX && this.subtype == 9) {
                    this.setAnim(8, 16);
                }
                // Every 20 frames, subtype 9 starts firing sequence 10 aimed right and subtype 8
                // starts sequence 11 aimed left. Both stay in the 5 to 11 range routed here, and
                // the volley is counted.
                if (this.age % 20 == 0) {
                    if (this.subtype == 9) {
                        this.shotPending = true;
                        this.setAnim(10, 16);
                        this.facingRight = true;
                    }
                    if (this.subtype == 8) {
                        this.setAnim(11, 16);
                        this.shotPending = true;
                        this.facingRight = false;
                    }
                    ++this.volleyCount;
                }
                // The shot leaves when the firing sequence ends, from the hit box's top-left
                // corner plus one frame of motion, carrying this velocity.
                if (this.shotPending && this.animFinished) {
                    Actor shot;
                    if (this.facingRight) {
                        this.setAnim(9, 16);
                        if (!alternate) {
                            shot = this.spawn(25, 3, 256);
                        }
                        else {
                            shot = this.spawn(26, 3, 256);
                        }
                    }
                    else {
                        this.setAnim(8, 16);
                        if (!alternate) {
                            shot = this.spawn(25, 2, 256);
                        }
                        else {
                            shot = this.spawn(26, 2, 256);
                        }
                    }
                    this.velY = this.clampRange(this.velY, 0, -7168);
                    if (shot != null) {
                        shot.carriedX = this.velX;
                        shot.carriedY = this.velY;
                        shot.posX = this.hitBoxLeft() + this.velX;
                        shot.posY = this.hitBoxTop() + this.velY;
                    }
                    this.shotPending = false;
                }
                // maxVolleys is 3, so counting the fourth volley switches to mode 3.
                if (this.volleyCount <= this.maxVolleys && World.player.health > 0) {
                    break;
                }
                this.mode = 3;
                break;
            }
            case 1: {
                this.velY = -2048;
                if (Math.abs(this.posY - World.player.posY) < 2560) {
                    this.mode = 2;
                    if (this.posX > World.player.posX) {
                        this.setAnim(7, 16);
                    }
                    else {
                        this.setAnim(6, 16);
                    }
                }
                break;
            }
            case 0: {
                this.mode = 1;
                break;
            }
            case 90: {
                this.velY = 0;
                this.accelY = 0;
                break;
            }
        }
        this.terrainType = this.terrainAt();
        switch (this.terrainType) {
            case 14: {
                this.active = false;
                break;
            }
            case 4:
            case 9: {
                if (this.collided) {
                    World.addScore(500);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(26, 16);
                break;
            }
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            case 16:
            case 15:
            case 10:
            case 2: {
                if (this.collided) {
                    World.addScore(500);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(14, 16);
                break;
            }
            case 0: {
                this.posY -= this.velY;
                break;
            }
        }
        this.takeShotDamage();
        if (this.health <= 0) {
            World.addScore(500);
            this.setAnim(14, 16);
        }
        this.applyPhysics();
    }
    
    /**
     * Like patrolChase, but in mode 2 it matches the player's vertical speed exactly and fires
     * type 24 shots at once, without waiting for the sequence. Subtype 9 fires subtype 4, which
     * drifts left, and subtype 8 fires subtype 3, which drifts right.
     */
    private void chaseAndFire() {
        this.posX += this.velX;
        this.posY += this.velY;
        if ((this.subtype == 7 || this.subtype == 10) && this.animFinished) {
            this.setAnim(9, 16);
        }
        if ((this.subtype == 6 || this.subtype == 11) && this.animFinished) {
            this.setAnim(8, 16);
        }
        this.deltaY = World.player.posY - this.posY;
        if (Actor.allStopped) {
            this.mode = 7;
        }
        switch (this.mode) {
            case 7: {
                this.posY -= 2048;
                if (!Actor.allStopped) {
                    this.mode = 0;
                    break;
                }
                break;
            }
            case 3: {
                this.setAnim(5, 16);
                this.velY = -5120;
                break;
            }
            case 2: {
                this.velY = World.player.velY;
                if (this.posX > World.player.posX && this.subtype == 8) {
                    this.setAnim(9, 16);
                }
                if (this.posX <= World.player.posX && this.subtype == 9) {
                    this.setAnim(8, 16);
                }
                if (this.age % 20 == 0) {
                    if (this.subtype == 9) {
                        this.setAnim(10, 16);
                        this.spawn(24, 4, 256);
                    }
                    if (this.subtype == 8) {
                        this.setAnim(11, 16);
                        this.spawn(24, 3, 256);
                    }
                    ++this.volleyCount;
                }
                if (this.volleyCount <= this.maxVolleys && World.player.health > 0) {
                    break;
                }
                this.mode = 3;
                break;
            }
            case 1: {
                this.velY = -2048;
                if (Math.abs(this.posY - World.player.posY) < 2560) {
                    this.mode = 2;
                    if (this.posX > World.player.posX) {
                        this.setAnim(7, 16);
                    }
                    else {
                        this.setAnim(6, 16);
                    }
                }
                break;
            }
            case 0: {
                this.mode = 1;
                break;
            }
        }
        this.terrainType = this.terrainAt();
        // Tile 10 undoes this frame's step, stops the actor and starts wreck sequence 34, which
        // update retires when finished; a knocked-in crash scores 700.
        switch (this.terrainType) {
            case 9: {
                this.setAnim(26, 16);
                break;
            }
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            case 10: {
                this.posX -= this.velX;
                this.posY -= this.velY;
                this.velY = 0;
                this.velX = 0;
                if (this.collided) {
                    World.addScore(700);
                    this.collided = false;
                    this.knockedBack = false;
                }
                this.setAnim(34, 16);
                break;
            }
        }
        this.takeShotDamage();
        if (this.health <= 0) {
            this.transitionTo(700, 34, 16, 0, 0);
        }
        this.applyPhysics();
    }
    
    /**
     * Limits the magnitude to limit and keeps the sign; e.g. clampAbs(-3000, 2048) is -2048. Zero
     * passes through unchanged.
     */
    public final int clampAbs(int value, final int limit) {
        if (value < 0) {
            value = Math.max(value, -limit);
        }
        else if (value > 0) {
            value = Math.min(value, limit);
        }
        return value;
    }
    
    /**
     * max is the upper bound and min the lower, and the lower bound is applied last. As used for
     * velocities, (v, -1792, -7168) turns -1000 into -1792 and -8000 into -7168.
     */
    public final int clampRange(int value, final int max, final int min) {
        if (value > max) {
            value = max;
        }
        if (value < min) {
            value = min;
        }
        return value;
    }
    
    /**
     * Within 15 px vertically (3840) mode is 2. Within 60 px it is 1 and sequence 1 starts.
     * Further away the mode is left alone. A player with no vertical speed or not ready forces 3.
     * e.g. a 19 px gap (4864) gives mode 1.
     */
    public final void chooseApproach() {
        this.deltaY = World.player.posY - this.posY;
        this.deltaX = World.player.posX - this.posX;
        if (Math.abs(this.deltaY) < 3840) {
            this.mode = 2;
        }
        else if (Math.abs(this.deltaY) < 15360) {
            if (this.subtype != 1) {
                this.setAnim(1, 16);
            }
            this.mode = 1;
        }
        if (World.player.velY == 0 || !World.player.ready) {
            this.mode = 3;
        }
    }
    
    /**
     * Mode transitions used by trackPlayer and hoverNearPlayer every fourth frame. Closeness
     * compares the pixel gap with the player's box bottom offset, e.g. a 10 px gap with a bottom
     * of 12 gives mode 2. Mode 0 goes to 1, 2 or 3 and to 6 when the player has no vertical speed.
     * Mode 3 goes to 4 when the actor is more than 16 px away sideways and not close vertically,
     * and mode 2 goes to 6 beyond 60 px.
     */
    public final void updateMode() {
        this.deltaY = World.player.posY - this.posY;
        this.deltaX = World.player.posX - this.posX;
        switch (this.mode) {
            case 0: {
                if (Math.abs(this.posY - World.player.posY) < 15360) {
                    this.mode = 1;
                }
                if (Math.abs(this.posY - World.player.posY) >> 8 < World.player.boundingBox[3] * 1) {
                    this.mode = 2;
                }
                else if (Math.abs(this.deltaY) < 15360) {
                    this.mode = 3;
                }
                if (World.player.velY == 0) {
                    this.mode = 6;
                    break;
                }
                break;
            }
            case 1: {
                if (Math.abs(this.posY - World.player.posY) >> 8 < World.player.boundingBox[3] * 1) {
                    this.mode = 2;
                    break;
                }
                if (Math.abs(this.deltaY) < 15360) {
                    this.mode = 3;
                    break;
                }
                break;
            }
            case 2: {
                if (Math.abs(this.deltaY) > 15360) {
                    this.mode = 6;
                    break;
                }
                break;
            }
            case 3: {
                if (Math.abs(this.posY - World.player.posY) >> 8 < World.player.boundingBox[3] * 1) {
                    this.mode = 2;
                }
                if (Math.abs(this.deltaX) > 4096 && Math.abs(this.posY - World.player.posY) >> 8 > World.player.boundingBox[3] * 1) {
                    this.mode = 4;
                    break;
                }
                break;
            }
            case 4: {
                if (Math.abs(this.posY - World.player.posY) >> 8 < World.player.boundingBox[3] * 1) {
                    this.mode = 2;
                    break;
                }
                break;
            }
            // Mode 5 always leaves: to 2 when close, otherwise back to 0.
            case 5: {
                if (Math.abs(this.posY - World.player.posY) >> 8 < World.player.boundingBox[3] * 1) {
                    this.mode = 2;
                    break;
                }
                this.mode = 0;
                break;
            }
            case 6: {
                if (Math.abs(this.posY - World.player.posY) >> 8 < World.player.boundingBox[3] * 1) {
                    this.mode = 2;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Every 20 frames, outside special mode, it swaps between sequences 23 and 24 and climbs at 14
     * or 21 px per frame. velY is written after setAnim, so it overrides whatever loadVelocity
     * took from the sequence. In special mode the sequence stays, so the speed stays that of the
     * current subtype.
     */
    private void ascendStraight() {
        if (this.age % 20 == 0) {
            if (this.subtype == 23) {
                if (!World.isSpecialMode) {
                    this.setAnim(24, 16);
                }
                this.velY = -3584;
                this.velX = 0;
            }
            else if (this.subtype == 24) {
                if (!World.isSpecialMode) {
                    this.setAnim(23, 16);
                }
                this.velY = -5376;
                this.velX = 0;
            }
        }
        this.posY += this.velY;
        this.posX += this.velX;
        // terrainHit looks one step ahead, but the step has already been taken above, so the probe
        // reaches a frame further.
        this.terrainType = this.terrainHit();
        switch (this.terrainType) {
            case 14: {
                this.active = false;
                break;
            }
            case 4:
            case 9: {
                this.setAnim(26, 16);
                break;
            }
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            // Crash sequence 25 makes subtype 25, which update moves until its sequence ends. A
            // crash while collided counts a kill through timeOut.
            case 16:
            case 15:
            case 10:
            case 2: {
                this.setAnim(25, 16);
                if (this.collided) {
                    World.timeOut = true;
                    ++World.kills;
                    this.knockedBack = false;
                    this.collided = false;
                }
                break;
            }
            case 0: {
                this.posY -= this.velY;
                break;
            }
        }
        this.takeShotDamage();
        if (this.health <= 0) {
            this.setAnim(25, 16);
            World.timeOut = true;
            ++World.kills;
        }
        this.applyPhysics();
    }
    
    /**
     * Same pattern as ascendStraight with sequences 20 and 21. A crash counts a kill when
     * knockedBack is set, not collided, and knockedBack is left as it is.
     */
    private void ascendFlap() {
        if (this.age % 20 == 0) {
            if (this.subtype == 20) {
                if (!World.isSpecialMode) {
                    this.setAnim(21, 16);
                }
                this.velY = -3584;
            }
            else if (this.subtype == 21) {
                if (!World.isSpecialMode) {
                    this.setAnim(20, 16);
                }
                this.velY = -5376;
            }
        }
        this.posY += this.velY;
        this.posX += this.velX;
        this.terrainType = this.terrainHit();
        switch (this.terrainType) {
            case 0: {
                this.posY -= this.velY;
                break;
            }
            case 2:
            case 10:
            case 15:
            case 16: {
                this.setAnim(22, 16);
                if (this.knockedBack) {
                    World.timeOut = true;
                    ++World.kills;
                }
                break;
            }
            case 4:
            case 9: {
                this.setAnim(26, 16);
                break;
            }
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            case 14: {
                this.active = false;
                break;
            }
        }
        this.takeShotDamage();
        if (this.health <= 0) {
            this.setAnim(22, 16);
            World.timeOut = true;
            ++World.kills;
        }
        this.applyPhysics();
    }
    
    /**
     * Same as ascendStraight with subtypes 17 and 18; crash sequence 19 drifts until it ends.
     */
    private void ascendWave() {
        if (this.age % 20 == 0) {
            if (this.subtype == 17) {
                if (!World.isSpecialMode) {
                    this.setAnim(18, 16);
                }
                this.velY = -3584;
            }
            else if (this.subtype == 18) {
                if (!World.isSpecialMode) {
                    this.setAnim(17, 16);
                }
                this.velY = -5376;
            }
        }
        this.posY += this.velY;
        this.posX += this.velX;
        this.terrainType = this.terrainHit();
        switch (this.terrainType) {
            case 0: {
                this.posY -= this.velY;
                break;
            }
            case 2:
            case 10:
            case 15:
            case 16: {
                this.setAnim(19, 16);
                if (this.collided) {
                    World.timeOut = true;
                    ++World.kills;
                    this.knockedBack = false;
                    this.collided = false;
                }
                break;
            }
            case 4:
            case 9: {
                this.setAnim(26, 16);
                break;
            }
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            case 14: {
                this.active = false;
                break;
            }
        }
        this.takeShotDamage();
        if (this.health <= 0) {
            this.setAnim(19, 16);
            World.timeOut = true;
            ++World.kills;
        }
        this.applyPhysics();
    }
    
    /**
     * Tracks the player in two dimensions with small accelerations, using updateMode every fourth
     * frame. Terrain is read before this frame's step, the player being unreachable or not ready
     * forces mode 6, and death starts sequence 15 with 150 points.
     */
    private void trackPlayer() {
        if (Actor.allStopped) {
            this.mode = 8;
        }
        switch (this.mode) {
            case 0: {
                if (this.posY > World.player.posY) {
                    this.accelY = -128;
                }
                if (this.posY < World.player.posY) {
                    this.accelY = 128;
                }
                if (this.velX == 0) {
                    this.accelX = 0;
                    break;
                }
                // Mode 0 damps sideways speed by 0.5 px per frame toward zero while accelerating
                // vertically toward the player.
                this.accelX = this.velX > 0 ? -128 : 128;
                break;
            }
            case 1: {
                this.accelY = this.velY > World.player.velY ? -128 : 128;
                break;
            }
            case 2: {
                this.velY = World.player.velY;
                if (this.posX > World.player.posX) {
                    this.accelX = -512;
                }
                else {
                    this.accelX = 512;
                }
                if (this.posY < World.player.posY) {
                    this.accelY = 256;
                    break;
                }
                if (this.posY > World.player.posY) {
                    this.accelY = -256;
                    break;
                }
                this.accelY = 0;
                break;
            }
            case 3: {
                if (this.posY > World.player.posY) {
                    this.accelY = -128;
                }
                else {
                    this.accelY = 128;
                }
                if (this.moreRoomOnLeft()) {
                    this.accelX = -128;
                    break;
                }
                this.accelX = 128;
                break;
            }
            case 4: {
                this.accelX = 0;
                if (this.posY > World.player.posY) {
                    this.accelY = -256;
                    break;
                }
                this.accelY = 256;
                break;
            }
            case 5: {
                this.accelX = 0;
                this.accelY = 0;
                break;
            }
            case 6: {
                this.velX = 0;
                this.accelX = 0;
                this.accelY = -128;
                break;
            }
            case 8: {
                this.posY -= 2048;
                if (!Actor.allStopped) {
                    this.mode = 0;
                }
                break;
            }
            case 90: {
                this.velY = 0;
                this.accelY = 0;
                break;
            }
        }
        this.velY += this.accelY;
        this.velX += this.accelX;
        // 655360 is 2560 px per frame, so in practice only the vertical clamp limits this actor.
        this.velX = this.clampAbs(this.velX, 655360);
        this.velY = this.clampRange(this.velY, -1792, -7168);
        this.reachable = this.clearPathToPlayer();
        if (!World.player.ready || !this.reachable) {
            this.velX = 0;
            this.mode = 6;
        }
        // Terrain is read before the move below, so the crash check uses last frame's position.
        this.terrainType = this.terrainAt();
        this.posX += this.velX;
        this.posY += this.velY;
        this.deltaY = World.player.posY - this.posY;
        this.deltaX = World.player.posX - this.posX;
        if (GameCanvas.frame % 4 == 0) {
            this.updateMode();
        }
        switch (this.terrainType) {
            case 0: {
                this.posY -= this.velY;
                break;
            }
            case 2:
            case 10:
            case 15:
            case 16: {
                if (this.collided) {
                    World.addScore(150);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(15, 16);
                break;
            }
            case 4:
            case 9: {
                if (this.collided) {
                    World.addScore(150);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(26, 16);
                break;
            }
            case 14: {
                this.active = false;
                break;
            }
        }
        if (this.health <= 0) {
            World.addScore(150);
            this.setAnim(15, 16);
        }
        this.applyPhysics();
    }
    
    /**
     * Same mode machine as trackPlayer, but it moves before choosing accelerations, runs
     * updateMode before the switch and caps sideways speed at 10 px. Death scores 700 and starts
     * sequence 28.
     */
    private void hoverNearPlayer() {
        this.deltaY = World.player.posY - this.posY;
        this.deltaX = World.player.posX - this.posX;
        this.posX += this.velX;
        this.posY += this.velY;
        if (GameCanvas.frame % 4 == 0) {
            this.updateMode();
        }
        switch (this.mode) {
            case 0: {
                if (this.posY > World.player.posY) {
                    this.accelY = -128;
                }
                if (this.posY < World.player.posY) {
                    this.accelY = 128;
                }
                if (this.velX == 0) {
                    this.accelX = 0;
                    break;
                }
                this.accelX = this.velX > 0 ? -128 : 128;
                break;
            }
            case 1: {
                this.accelY = this.velY > World.player.velY ? -128 : 128;
                break;
            }
            case 2: {
                this.velY = World.player.velY;
                if (this.posX > World.player.posX) {
                    this.accelX = -512;
                }
                else {
                    this.accelX = 512;
                }
                if (this.posY < World.player.posY) {
                    this.accelY = 256;
                    break;
                }
                if (this.posY > World.player.posY) {
                    this.accelY = -256;
                    break;
                }
                this.accelY = 0;
                break;
            }
            case 3: {
                if (this.posY > World.player.posY) {
                    this.accelY = -128;
                }
                else {
                    this.accelY = 128;
                }
                if (this.moreRoomOnLeft()) {
                    this.accelX = -128;
                    break;
                }
                this.accelX = 128;
                break;
            }
            case 4: {
                this.accelX = 0;
                if (this.posY > World.player.posY) {
                    this.accelY = -256;
                    break;
                }
                this.accelY = 256;
                break;
            }
            case 5: {
                this.accelX = 0;
                this.accelY = 0;
                break;
            }
            case 6: {
                this.velX = 0;
                this.accelX = 0;
                this.accelY = -128;
                break;
            }
            case 90: {
                this.velY = 0;
                this.accelY = 0;
                break;
            }
        }
        this.velY += this.accelY;
        this.velX += this.accelX;
        this.velX = this.clampAbs(this.velX, 2560);
        this.velY = this.clampRange(this.velY, -1792, -7168);
        this.reachable = this.clearPathToPlayer();
        if (!World.player.ready || !this.reachable) {
            this.velX = 0;
            this.mode = 6;
        }
        this.terrainType = this.terrainAt();
        switch (this.terrainType) {
            case 0: {
                this.posY -= this.velY;
                break;
            }
            case 2:
            case 10:
            case 15:
            case 16: {
                if (this.collided) {
                    World.addScore(700);
                    this.collided = false;
                    this.knockedBack = false;
                }
                this.setAnim(28, 16);
                break;
            }
            case 4:
            case 9: {
                if (this.collided) {
                    World.addScore(700);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(26, 16);
                break;
            }
            case 14: {
                this.active = false;
                break;
            }
        }
        if (this.health <= 0) {
            World.addScore(700);
            this.setAnim(28, 16);
        }
        this.applyPhysics();
    }
    
    /**
     * Three-phase dive: mode 0 gets into position beneath the player, mode 1 shakes while its
     * sequence plays, and mode 2 accelerates upward, sending message 12 on contact. Subtypes 29,
     * 34 and 35, the sequences it uses, all route back here.
     */
    private void diveAtPlayer() {
        this.posY += this.velY;
        this.posX += this.velX;
        this.deltaY = World.player.posY - this.posY;
        this.deltaX = World.player.posX - this.posX;
        switch (this.mode) {
            case 0: {
                // More than 64 px away vertically, it accelerates 2 px per frame toward the
                // player.
                if (Math.abs(this.deltaY) > 16384) {
                    if (this.deltaY > 0) {
                        this.velY += 512;
                    }
                    else {
                        this.velY -= 512;
                    }
                }
                // deltaY is player minus this, so negative means the player is above. It steers
                // sideways by 1 px per frame until within 10 px, then arms when 45 to 64 px below
                // the player.
                if (this.deltaY < 0) {
                    if (Math.abs(this.deltaX) > 2560) {
                        if (this.deltaX > 0) {
                            this.velX += 256;
                            break;
                        }
                        this.velX -= 256;
                        break;
                    }
                    if (Math.abs(this.deltaY) < 16384 && Math.abs(this.deltaY) > 11520) {
                        this.mode = 1;
                        this.setAnim(35, 16);
                        this.velY = World.player.velY;
                        this.velX = 0;
                    }
                }
                break;
            }
            case 1: {
                final int shake;
                // Random shake of 0 to 3 px; even rolls go right and odd rolls left.
                if ((shake = World.randomInt(4)) % 2 == 0) {
                    this.velX = shake << 8;
                }
                else {
                    this.velX = -(shake << 8);
                }
                if (this.animFinished) {
                    this.mode = 2;
                    this.setAnim(29, 16);
                    this.velX = 0;
                }
                break;
            }
            case 2: {
                // Mode 2 gains 2 px per frame of upward speed, limited by the clamp below to 28
                // px.
                this.velY -= 512;
                if (this.overlapsBox(World.player) && World.player.ready) {
                    if (this.posX > World.player.posX) {
                        World.player.handleMessage(this, 12, 2);
                        break;
                    }
                    World.player.handleMessage(this, 12, 1);
                }
                break;
            }
            case 90: {
                this.velY = 0;
                this.accelY = 0;
                break;
            }
        }
        this.velY = this.clampRange(this.velY, -1792, -7168);
        this.terrainType = this.terrainHit();
        switch (this.terrainType) {
            case 0: {
                this.posY -= this.velY;
                break;
            }
            case 2:
            case 10:
            case 15:
            case 16: {
                if (this.collided) {
                    World.addScore(300);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(30, 16);
                break;
            }
            case 4:
            case 9: {
                if (this.collided) {
                    World.addScore(300);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(26, 16);
                break;
            }
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            case 14: {
                this.active = false;
                break;
            }
        }
        this.takeShotDamage();
        if (this.health <= 0) {
            World.addScore(300);
            this.setAnim(30, 16);
        }
        this.applyPhysics();
    }
    
    /**
     * Aims at the player with one of eight aim sequences, 54 to 61, and every 20 frames plays the
     * matching firing sequence, 36 to 43, then launches a type 25 subtype 7 shot. The firing
     * sequence number becomes the shot's moveCode, so setSpinVelocity sends it the same way; e.g.
     * sector 1 gives 38, a shot moving left.
     */
    private void aimAndShoot() {
        this.prevAimAnim = this.aimAnim;
        if (!this.shotPending) {
            this.computeSector();
        }
        switch (this.sector) {
            case 1: {
                this.aimAnim = 56;
                this.fireAnim = 38;
                break;
            }
            case 2: {
                this.aimAnim = 57;
                this.fireAnim = 42;
                break;
            }
            case 3: {
                this.aimAnim = 58;
                this.fireAnim = 37;
                break;
            }
            case 4: {
                this.aimAnim = 59;
                this.fireAnim = 43;
                break;
            }
            case 5: {
                this.aimAnim = 60;
                this.fireAnim = 39;
                break;
            }
            case 6: {
                this.aimAnim = 61;
                this.fireAnim = 41;
                break;
            }
            case 7: {
                this.aimAnim = 54;
                this.fireAnim = 36;
                break;
            }
            case 8: {
                this.aimAnim = 55;
                this.fireAnim = 40;
                break;
            }
        }
        // While a shot is pending the aim sequence is not restarted, so the firing sequence can
        // run to its end.
        if (!this.shotPending && this.prevAimAnim != this.aimAnim) {
            this.setAnim(this.aimAnim, 16);
        }
        if (this.age % 20 == 0 && !Actor.allStopped) {
            this.shotPending = true;
            this.setAnim(this.fireAnim, 16);
        }
        if (this.shotPending && this.animFinished) {
            this.setAnim(this.aimAnim, 16);
            final Actor shot = this.spawn(25, 7, this.fireAnim);
            // spawn gives null while all 50 slots are in use; the shot is then lost.
            if (shot != null) {
                shot.carriedX = this.velX;
                shot.carriedY = this.velY;
                shot.posX = this.hitBoxLeft() + this.velX;
                shot.posY = this.hitBoxTop() + this.velY;
            }
            this.shotPending = false;
        }
        this.posY += this.velY;
        this.posX += this.velX;
        this.terrainType = this.terrainHit();
        switch (this.terrainType) {
            case 0: {
                this.posY -= this.velY;
                break;
            }
            case 2:
            case 10:
            case 15:
            case 16: {
                if (this.collided) {
                    World.addScore(500);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(32, 16);
                break;
            }
            case 4:
            case 9: {
                if (this.collided) {
                    World.addScore(500);
                    this.knockedBack = false;
                    this.collided = false;
                }
                this.setAnim(26, 16);
                break;
            }
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            case 14: {
                this.active = false;
                break;
            }
        }
        this.takeShotDamage();
        if (this.health <= 0) {
            World.addScore(500);
            this.setAnim(32, 16);
        }
        this.applyPhysics();
    }
    
    /**
     * The wreck is type 6 after a type 15 carrier and type 7 otherwise, subtype 16, with this
     * velocity. It then falls until its sequence ends.
     */
    private void spawnWreck() {
        if (this.type == 15) {
            this.spawn(6, 16, 256);
        }
        else {
            this.spawn(7, 16, 256);
        }
    }
    
    /**
     * Carrier that collects the player and drops it with a bonus. Modes 0 to 3 and 10 approach and
     * position, mode 5 tracks and picks the player up, modes 4, 6 and 7 carry and land, and mode 8
     * leaves. Static tile scratch from findEdges is recomputed before each use. Afterwards the
     * tile under the centre can wreck the carrier or push it, and damage is skipped while it
     * carries the player.
     */
    private void navigateTowardBoat() {
        this.deltaX = World.player.posX - this.posX;
        this.deltaY = World.player.posY - this.posY;
        Actor.ownTile = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
        switch (this.mode) {
            case 0: {
                this.stuck = false;
                // Pursuit starts once the player is more than 80 px above with a clear row; a
                // blocked row sends the carrier away in mode 8.
                if (this.clearPathToPlayer() && this.deltaY < -this.pursuitRange) {
                    this.mode = 1;
                }
                if (!this.clearPathToPlayer()) {
                    this.mode = 8;
                }
                break;
            }
            case 1: {
                Actor.playerTile = this.tileIndexAt(World.player.posX >> 8, World.player.posY >> 8);
                this.findEdges(Actor.playerTile);
                // Uses the wall farther from the player's tile and aims at the midpoint between it
                // and the player. e.g. with mapWidth 15, player tile 37 and edges 31 and 44, edge
                // 44 gives midTile 40, column 10, and destX (10 * 16 + 8) << 8, i.e. 168 px.
                final int edge = (Math.abs(Actor.rightEdgeTile - Actor.playerTile) > Math.abs(Actor.leftEdgeTile - Actor.playerTile)) ? Actor.rightEdgeTile : Actor.leftEdgeTile;
                final int midTile = (edge + Actor.playerTile) / 2;
                Actor.colTarget = Actor.ownTile + (midTile % World.mapWidth - Actor.ownTile % World.mapWidth);
                Actor.rowTarget = midTile - World.mapWidth * 3;
                // Any non-empty tile between its own column and the target column on its row gives
                // up pursuit through mode 3.
                for (int tile = Math.min(Actor.ownTile, Actor.colTarget); tile < Math.max(Actor.ownTile, Actor.colTarget); ++tile) {
                    if (World.getTileType(tile) != -1) {
                        this.mode = 3;
                        break;
                    }
                }
                final int destX = (Actor.colTarget % World.mapWidth * 16 + 8) << 8;
                final int playerVelY = World.player.velY;
                // Accelerates upward by 3 px per frame, but Math.max keeps it from climbing faster
                // than the player.
                this.accelY = -768;
                this.velY += this.accelY;
                this.velY = Math.max(this.velY, playerVelY);
                this.velX = 2048;
                this.velX = ((destX > this.posX) ? this.velX : (-this.velX));
                if (this.turnAround) {
                    this.velX = 0;
                    this.velY = 0;
                    this.turnAround = false;
                }
                this.posX += this.velX;
                this.posY += this.velY;
                // Touching the player's box, with the vertical gap widened by one frame's speed,
                // ends the approach through mode 3.
                if (Math.abs(this.posX - World.player.posX >> 8) < (World.player.boundingBox[2] - World.player.boundingBox[0] + (this.boundingBox[2] - this.boundingBox[0])) / 2 && Math.abs(this.posY - World.player.posY >> 8) < (World.player.boundingBox[3] - World.player.boundingBox[1] + (this.boundingBox[3] - this.boundingBox[1])) / 2 + Math.abs(this.velY >> 8)) {
                    this.mode = 3;
                    break;
                }
                if (Math.abs(destX - this.posX) < Math.abs(this.velX)) {
                    this.mode = 2;
                }
                break;
            }
            case 2: {
                Actor.playerTile = this.tileIndexAt(World.player.posX >> 8, World.player.posY >> 8);
                this.findEdges(Actor.playerTile);
                // Targets one tile inside the farther wall and scans its own column upward to
                // three rows above that edge tile.
                final int edge = (Math.abs(Actor.rightEdgeTile - Actor.playerTile) > Math.abs(Actor.leftEdgeTile - Actor.playerTile)) ? Actor.rightEdgeTile - 1 : Actor.leftEdgeTile + 1;
                Actor.colTarget = Actor.ownTile + (edge % World.mapWidth - Actor.ownTile % World.mapWidth);
                Actor.rowTarget = edge - World.mapWidth * 3;
                for (int tile = Actor.ownTile; tile > Actor.rowTarget; tile -= World.mapWidth) {
                    if (World.getTileType(tile) != -1) {
                        this.mode = 3;
                        break;
                    }
                }
                this.targetY = Actor.rowTarget / World.mapWidth * 16 + 8;
                this.targetY <<= 8;
                this.velX = 0;
                int minVelY;
                // Within 80 px, a player below gives a limit of the player's speed minus 20 px and
                // 10 px of upward acceleration, and a player above gives minus 4 px and 2 px.
                // Farther away it is five times the player's speed with 8 px.
                if (Math.abs(World.player.posY - this.posY) < 20480) {
                    if (World.player.posY > this.posY) {
                        minVelY = World.player.velY - 5120;
                        this.accelY = -2560;
                    }
                    else {
                        minVelY = World.player.velY - 1024;
                        this.accelY = -512;
                    }
                }
                else {
                    minVelY = World.player.velY * 5;
                    this.accelY = -2048;
                }
                this.velY += this.accelY;
                this.velY = Math.max(this.velY, minVelY);
                this.posX += this.velX;
                this.posY += this.velY;
                // Once the player is more than 80 px below, it starts sequence 4 and enters pickup
                // mode 5 with an 80-frame countdown.
                if (this.deltaY > 20480) {
                    this.setAnim(4, 16);
                    this.mode = 5;
                    this.countdown = 80;
                }
                if (World.player.posY - (World.player.boundingBox[1] << 8) - (this.posY - (this.boundingBox[1] << 8)) > 0 && Math.abs(this.posX - World.player.posX >> 8) < (World.player.boundingBox[2] - World.player.boundingBox[0] + (this.boundingBox[2] - this.boundingBox[0])) / 2 && Math.abs(this.posY - World.player.posY >> 8) < (World.player.boundingBox[3] - World.player.boundingBox[1] + (this.boundingBox[3] - this.boundingBox[1])) / 2 + Math.abs(this.velY >> 8) / 2) {
                    this.mode = 3;
                }
                break;
            }
            case 3: {
                // Mode 3 sinks 2 px per frame. More than 160 px below the player it centres itself
                // in its row's open span, and beyond 320 px it switches to mode 10.
                this.velY = 512;
                if (this.deltaY < -this.pursuitRange * 2) {
                    Actor.ownTile = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
                    this.findEdges(Actor.ownTile);
                    final int midTile = (Actor.rightEdgeTile + Actor.leftEdgeTile) / 2;
                    Actor.colTarget = Actor.ownTile + (midTile % World.mapWidth - Actor.ownTile % World.mapWidth);
                    this.posX = (Actor.colTarget % World.mapWidth * 16 + 8) << 8;
                    if (this.deltaY < -this.pursuitRange * 4) {
                        this.mode = 10;
                    }
                }
                this.posY += this.velY;
                break;
            }
            case 4: {
                // Carrying: creeps right 4 px and up 1 px. A type 0 hit marks it stuck; any other
                // hit lands it in mode 7 if the tile under its box bottom is solid, otherwise mode
                // 6 drifts on.
                Actor.cooldown = Actor.slowSpeed;
                this.velY = -256;
                this.velX = 1024;
                this.terrainType = this.terrainHit();
                if (this.terrainType == 0) {
                    this.stuck = true;
                }
                if (this.terrainType != -1 && this.terrainType != 0) {
                    Actor.playerTile = this.tileIndexAt(this.posX >> 8, (this.posY >> 8) + this.boundingBox[3]);
                    final int tileType;
                    if ((tileType = World.getTileType(Actor.playerTile)) != -1 && tileType != 0) {
                        this.mode = 7;
                        this.setAnim(7, 16);
                    }
                    else {
                        this.mode = 6;
                    }
                }
                this.posX += this.velX;
                this.posY += this.velY;
                break;
            }
            case 5: {
                this.velX = 1024;
                // Approaches at 4 px per frame and covers the last few pixels exactly by setting
                // velX to the remaining distance.
                this.velX = ((this.posX - World.player.posX > 0) ? (-this.velX) : this.velX);
                if (Math.abs(this.posX - World.player.posX) < 1024) {
                    this.velX = -(this.posX - World.player.posX);
                }
                // The countdown starts at 80 and first drops on a boost (below); after that it
                // drops every frame, and reaching 0 gives up through setMode(8).
                if (this.countdown < 80) {
                    --this.countdown;
                    if (World.player.velY > -5376) {
                        this.velY = World.player.velY;
                    }
                }
                else {
                    this.velY = World.player.velY * 3 / 4;
                }
                if (this.velY > -5376 && World.player.posY - this.posY >> 8 < this.boundingBox[3] - this.boundingBox[1]) {
                    this.velY = -5376;
                    --this.countdown;
                }
                // Pickup needs the carrier within 2 px horizontally and a vertical gap smaller
                // than the sum of both box bottoms. The player is then put in mode 1 and stopped,
                // and the carrier goes to mode 4.
                if (Math.abs(this.posX - World.player.posX >> 8) <= 2 && Math.abs(this.posY - World.player.posY >> 8) < Math.abs(this.boundingBox[3]) + Math.abs(World.player.boundingBox[3])) {
                    this.setAnim(8, 16);
                    World.player.setMode(1);
                    World.player.movingUp = false;
                    World.player.movingDown = false;
                    World.player.velX = 0;
                    World.player.velY = 0;
                    this.mode = 4;
                }
                else if (this.countdown == 0) {
                    // setMode also calls onModeChanged, unlike assigning mode directly.
                    this.setMode(8);
                }
                this.posX += this.velX;
                this.posY += this.velY;
                break;
            }
            case 6: {
                // Drifts right and down while dragging the player's x until it finds solid ground
                // under its box bottom.
                this.velX = 512;
                this.velY = 256;
                this.posX += this.velX;
                this.posY += this.velY;
                World.player.posX = this.posX;
                Actor.playerTile = this.tileIndexAt(this.posX >> 8, (this.posY >> 8) + this.boundingBox[3]);
                final int tileType;
                if ((tileType = World.getTileType(Actor.playerTile)) != -1 && tileType != 0) {
                    this.mode = 7;
                    this.setAnim(7, 16);
                }
                break;
            }
            case 7: {
                Actor.cooldown = Actor.slowSpeed;
                this.velY = 0;
                this.velX = 0;
                // When the landing sequence ends, the player is put at the carrier's box bottom
                // and released, the bonus is applied, and the carrier climbs off at 20 px per
                // frame in mode 8.
                if (this.animFinished) {
                    World.player.posX = this.posX;
                    World.player.posY = this.posY + (this.boundingBox[3] << 8);
                    if (World.player.type == 2) {
                        World.player.setMode(4);
                    }
                    if (World.player.type == 3) {
                        World.player.setMode(4);
                    }
                    // The pickup's subtype picks the bonus: 0 gives 1, 1 gives 2, 2 gives 3, 3
                    // gives 5, 4 gives 7 and 5 gives 4. Subtype 0 also shows the "X1" text. With
                    // no pickup (the pool was full when it was spawned) there is no bonus.
                    switch ((this.target == null) ? -1 : this.target.subtype) {
                        case 0: {
                            this.setAnim(9, 16);
                            this.target.active = false;
                            this.target = null;
                            World.player.applyBonus(1);
                            World.livesLabel = new TextLabel("X1");
                            break;
                        }
                        case 1: {
                            this.setAnim(9, 16);
                            this.target.active = false;
                            this.target = null;
                            World.player.applyBonus(2);
                            break;
                        }
                        case 2: {
                            this.setAnim(9, 16);
                            this.target.active = false;
                            this.target = null;
                            World.player.applyBonus(3);
                            break;
                        }
                        case 3: {
                            this.setAnim(9, 16);
                            this.target.active = false;
                            this.target = null;
                            World.player.applyBonus(5);
                            break;
                        }
                        case 4: {
                            this.setAnim(9, 16);
                            this.target.active = false;
                            this.target = null;
                            World.player.applyBonus(7);
                            break;
                        }
                        case 5: {
                            this.setAnim(9, 16);
                            this.target.active = false;
                            this.target = null;
                            World.player.applyBonus(4);
                            break;
                        }
                    }
                    // onSolidTile is derived from the tile at the player's new position, with -1
                    // and 0 counting as not solid.
                    World.player.setMode(4);
                    World.player.outOfPlay = false;
                    final int playerTileIndex = this.tileIndexAt(World.player.posX >> 8, World.player.posY >> 8);
                    final int tileType = World.getTileType(playerTileIndex);
                    World.player.onSolidTile = (tileType != -1 && tileType != 0);
                    this.velX = 0;
                    this.velY = -5120;
                    World.player.posX = this.posX;
                    this.mode = 8;
                }
                break;
            }
            case 8: {
                Actor.ownTile = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
                this.findEdges(Actor.ownTile);
                // Leaves toward the middle of its row's open span, or the left edge when stuck, at
                // 4 px per frame. It snaps to destX once within one step, accelerating upward 2 px
                // per frame.
                int destTile = (Actor.leftEdgeTile + Actor.rightEdgeTile) / 2;
                if (this.stuck) {
                    destTile = Actor.leftEdgeTile;
                }
                final int destX = (destTile % World.mapWidth * 16 + 8) << 8;
                this.velX = 1024;
                this.velX = ((this.posX > destX) ? (-this.velX) : this.velX);
                this.accelY = -512;
                this.velY += this.accelY;
                // With the player more than 80 px above, it drops back to sinking 1 px per frame.
                if (this.deltaY < -20480) {
                    this.velY = 256;
                }
                if (this.stuck) {
                    this.velY = Math.abs(this.velY);
                }
                this.posY += this.velY;
                if (Math.abs(this.posX - destX) < Math.abs(this.velX)) {
                    this.posX = destX;
                }
                else {
                    this.posX += this.velX;
                }
                if (!this.onScreen) {
                    this.active = false;
                }
                break;
            }
            case 9: {
                // Mode 9 sets a velocity and probes terrain but does not move the carrier in this
                // routine.
                this.velY = -512;
                this.velX = 1024;
                this.terrainType = this.terrainHit();
                break;
            }
            case 10: {
                // Snaps to the middle of its row's open span and moves at twice the player's
                // vertical velocity.
                Actor.ownTile = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
                this.findEdges(Actor.ownTile);
                final int midTile = (Actor.rightEdgeTile + Actor.leftEdgeTile) / 2;
                Actor.colTarget = Actor.ownTile + (midTile % World.mapWidth - Actor.ownTile % World.mapWidth);
                this.posX = (Actor.colTarget % World.mapWidth * 16 + 8) << 8;
                this.velY = World.player.velY * 2;
                this.posY += this.velY;
                if (this.deltaY < -this.pursuitRange * 2) {
                    this.mode = 1;
                }
                break;
            }
        }
        // A player in mode 0 ends any mission: sequence 9 and leave.
        if (World.player.mode == 0) {
            this.setAnim(9, 16);
            this.mode = 8;
        }
        Actor.ownTile = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
        this.terrainType = World.getTileType(Actor.ownTile);
        // The tile under the centre, not the box: 0 switches to mode 9; 2, 4 and 9 wreck the
        // carrier; 10 wrecks it unless it is carrying (modes 4 and 7); 8 and 11 push it only while
        // it leaves.
        switch (this.terrainType) {
            case 0: {
                this.mode = 9;
                break;
            }
            case 2: {
                this.spawnWreck();
                this.active = false;
                break;
            }
            case 4:
            case 9: {
                this.spawnWreck();
                this.active = false;
                break;
            }
            case 8: {
                if (this.mode != 8 && this.mode != 9) {
                    break;
                }
                this.posX += 2048;
                break;
            }
            case 10: {
                if (this.mode != 7 && this.mode != 4) {
                    this.spawnWreck();
                    this.active = false;
                }
                break;
            }
            case 11: {
                if (this.mode != 8 && this.mode != 9) {
                    break;
                }
                this.posX -= 2048;
                break;
            }
        }
        // Shots and death are ignored while the player is aboard (modes 4 and 7).
        if (this.mode != 4 && this.mode != 7) {
            this.takeShotDamage();
        }
        if (this.health <= 0 && this.mode != 4 && this.mode != 7) {
            this.spawnWreck();
            this.active = false;
        }
        this.applyPhysics();
    }
    
    // Widens from startTile to the nearest walls on its row.
    private void findEdges(final int startTile) {
        // Each scan stops at the row's end column or at the first tile of another type, so the
        // edges are the first blocking tiles or the row ends. e.g. from 37 with 38 to 43 empty and
        // 44 solid, rightEdgeTile is 44.
        Actor.leftEdgeTile = startTile - 1;
        Actor.rightEdgeTile = startTile + 1;
        int leftType = World.getTileType(Actor.leftEdgeTile);
        int rightType = World.getTileType(Actor.rightEdgeTile);
        while (Actor.rightEdgeTile % World.mapWidth != World.mapWidth - 1 && (rightType == -1 || rightType == 11 || rightType == 0)) {
            ++Actor.rightEdgeTile;
            rightType = World.getTileType(Actor.rightEdgeTile);
        }
        while (Actor.leftEdgeTile % World.mapWidth != 0 && (leftType == -1 || leftType == 8 || leftType == 0)) {
            --Actor.leftEdgeTile;
            leftType = World.getTileType(Actor.leftEdgeTile);
        }
    }
    
    /**
     * Land carrier that lifts the player from the bottom of the screen and sets it down. Mode 0
     * picks targetX, mode 1 rises, mode 2 flies across, mode 3 sinks to solid ground, mode 4 drops
     * the player when the landing sequence ends, and mode 5 leaves. It ends in checkLaser instead
     * of applyPhysics.
     */
    private void navigateOnLandB() {
        switch (this.mode) {
            case 0: {
                this.terrainType = this.terrainHit();
                // Nudges a position at or past the map's right or bottom edge back by one pixel so
                // tileIndexAt returns a tile.
                if (this.posX >> 8 >= World.mapWidth * 16) {
                    this.posX -= 256;
                }
                if (this.posY >> 8 >= World.mapHeight * 16) {
                    this.posY -= 256;
                }
                final int startTile = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
                // Tile at the bottom-right pixel of the 240 x 232 view; its column caps the
                // destination below.
                final int cornerTile = this.tileIndexAt(World.cameraX + 240 - 1, World.cameraY + 232 - 1);
                int left = startTile;
                int right = startTile;
                int leftType = World.getTileType(left);
                int rightType = World.getTileType(right);
                // Widen left and right along the row through tiles of type -1 or 0, stopping at
                // the row ends.
                while ((leftType == -1 || leftType == 0) && left % World.mapWidth != 0) {
                    --left;
                    leftType = World.getTileType(left);
                }
                while ((rightType == -1 || rightType == 0) && right % World.mapWidth != World.mapWidth - 1) {
                    ++right;
                    rightType = World.getTileType(right);
                }
                final boolean atLeft = left == startTile;
                final boolean atRight = right == startTile;
                int destTile;
                if (this.terrainType != -1 && this.terrainType != 0) {
                    int from = 0;
                    int scan = 0;
                    if (atLeft) {
                        from = right;
                        scan = right + 1;
                    }
                    if (atRight) {
                        from = left;
                        scan = left + 1;
                    }
                    if (!atRight && !atLeft) {
                        if (Math.abs(startTile - left) > Math.abs(right - startTile)) {
                            from = right;
                            scan = right;
                        }
                        else {
                            from = left;
                            scan = left;
                        }
                    }
                    // Walks away from the chosen side until the first tile that is neither -1 nor
                    // 0, then steps back one, landing on the last open tile. e.g. from 20 with 21
                    // and 22 open and 23 solid, scan ends at 22.
                    while (World.getTileType(scan) == -1 || World.getTileType(scan) == 0) {
                        if (from < scan) {
                            ++scan;
                        }
                        else {
                            --scan;
                        }
                    }
                    if (from < scan) {
                        --scan;
                    }
                    else {
                        ++scan;
                    }
                    destTile = ((scan > from) ? scan : from);
                }
                else {
                    // Both branches of this choice give right, the end of the row's open run.
                    destTile = ((right % World.mapWidth < World.mapWidth - 1) ? right : right);
                }
                if (destTile % World.mapWidth > cornerTile % World.mapWidth) {
                    destTile = cornerTile;
                }
                // Unlike the other routines, the target is the tile's left edge, not its centre.
                this.targetX = destTile % World.mapWidth * 16 + 0;
                this.targetX <<= 8;
                this.mode = 1;
                break;
            }
            case 1: {
                World.player.bouncing = false;
                this.velX = 256;
                this.velY = -1280;
                this.posX += this.velX;
                this.posY += this.velY;
                World.player.posX = this.posX;
                // Rises 5 px and moves right 1 px per frame until its y is within 133 px of the
                // camera top.
                if ((this.posY >> 8) - World.cameraY <= 133) {
                    this.mode = 2;
                    break;
                }
                break;
            }
            case 2: {
                this.velX = 1280;
                this.velX = ((this.posX < this.targetX) ? this.velX : (-this.velX));
                this.velY = 256;
                this.posX += this.velX;
                this.posY += this.velY;
                World.player.posX = this.posX;
                this.terrainType = this.terrainHit();
                // Arrival snaps to targetX. Solid ground under the box bottom starts landing mode
                // 4, otherwise mode 3 sinks further.
                if (Math.abs(this.posX - this.targetX) < Math.abs(this.velX)) {
                    this.posX = this.targetX;
                    Actor.playerTile = this.tileIndexAt(this.posX >> 8, (this.posY >> 8) + this.boundingBox[3]);
                    final int tileType;
                    if ((tileType = World.getTileType(Actor.playerTile)) != -1 && tileType != 0) {
                        this.mode = 4;
                        this.setAnim(1, 16);
                        break;
                    }
                    this.mode = 3;
                }
                break;
            }
            case 3: {
                this.velX = 512;
                this.velY = 256;
                this.posX += this.velX;
                this.posY += this.velY;
                World.player.posX = this.posX;
                Actor.playerTile = this.tileIndexAt(this.posX >> 8, (this.posY >> 8) + this.boundingBox[3]);
                final int tileType;
                if ((tileType = World.getTileType(Actor.playerTile)) != -1 && tileType != 0) {
                    Actor.cooldown = Actor.fastSpeed;
                    this.mode = 4;
                    this.setAnim(1, 16);
                    break;
                }
                break;
            }
            case 4: {
                if (this.animFinished) {
                    World.player.posX = this.posX;
                    World.player.posY = this.posY + (this.boundingBox[3] << 8);
                    this.setAnim(2, 16);
                    World.player.setMode(4);
                    final int playerTileIndex = this.tileIndexAt(World.player.posX >> 8, World.player.posY >> 8);
                    final int tileType = World.getTileType(playerTileIndex);
                    World.player.onSolidTile = (tileType != -1 && tileType != 0);
                    this.mode = 5;
                    this.velX = -1024;
                    this.velY = -2688;
                    Actor.ownTile = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
                    this.findEdges(Actor.ownTile);
                    this.targetTile = (Actor.leftEdgeTile + Actor.rightEdgeTile) / 2;
                    break;
                }
                break;
            }
            case 5: {
                final int destX = (this.targetTile % World.mapWidth * 16 + 8) << 8;
                this.velX = 1024;
                this.velX = ((this.posX > destX) ? (-this.velX) : this.velX);
                this.accelY = -512;
                this.velY += this.accelY;
                if (Math.abs(this.posX - destX) < Math.abs(this.velX)) {
                    this.posX = destX;
                }
                else {
                    this.posX += this.velX;
                }
                this.posY += this.velY;
                break;
            }
        }
        this.terrainType = this.terrainAt();
        this.takeShotDamage();
        if (this.health <= 0) {
            this.spawnWreck();
            this.active = false;
        }
        this.checkLaser();
    }
    
    /**
     * Ferry that picks a target column like navigateOnLandB but without the screen cap. It rises
     * to 133 px below the camera top, flies across while dragging the player's x, sets the player
     * down on arrival and leaves in mode 5. On death it spawns type 10 or 11 subtype 4.
     */
    private void ferryPlayer() {
        switch (this.mode) {
            case 0: {
                this.terrainType = this.terrainHit();
                if (this.posX >> 8 >= World.mapWidth * 16) {
                    this.posX -= 256;
                }
                if (this.posY >> 8 >= World.mapHeight * 16) {
                    this.posY -= 256;
                }
                final int startTile = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
                int left = startTile;
                int right = startTile;
                int leftType = World.getTileType(left);
                int rightType = World.getTileType(right);
                while ((leftType == -1 || leftType == 0) && left % World.mapWidth != 0) {
                    --left;
                    leftType = World.getTileType(left);
                }
                while ((rightType == -1 || rightType == 0) && right % World.mapWidth != World.mapWidth - 1) {
                    ++right;
                    rightType = World.getTileType(right);
                }
                final boolean atLeft = left == startTile;
                final boolean atRight = right == startTile;
                int destTile;
                if (this.terrainType != -1 && this.terrainType != 0) {
                    int from = 0;
                    int scan = 0;
                    if (atLeft) {
                        from = right;
                        scan = right + 1;
                    }
                    if (atRight) {
                        from = left;
                        scan = left + 1;
                    }
                    if (!atRight && !atLeft) {
                        if (Math.abs(startTile - left) > Math.abs(right - startTile)) {
                            from = right;
                            scan = right;
                        }
                        else {
                            from = left;
                            scan = left;
                        }
                    }
                    while (World.getTileType(scan) == -1 || World.getTileType(scan) == 0) {
                        if (from < scan) {
                            ++scan;
                        }
                        else {
                            --scan;
                        }
                    }
                    if (from < scan) {
                        --scan;
                    }
                    else {
                        ++scan;
                    }
                    destTile = ((scan > from) ? scan : from);
                }
                else {
                    destTile = ((right % World.mapWidth < World.mapWidth - 1) ? right : right);
                }
                this.targetX = destTile % World.mapWidth * 16;
                this.targetX <<= 8;
                this.mode = 1;
                break;
            }
            case 1: {
                World.player.bouncing = false;
                // animFinished is cleared on every rising frame.
                if (this.animFinished) {
                    this.animFinished = false;
                }
                this.velX = 256;
                this.velY = -1280;
                this.posX += this.velX;
                this.posY += this.velY;
                World.player.posX = this.posX;
                if ((this.posY >> 8) - World.cameraY <= 133) {
                    Actor.cooldown = Actor.fastSpeed;
                    this.mode = 2;
                }
                break;
            }
            case 2: {
                this.velX = 1280;
                this.velX = ((this.posX < this.targetX) ? this.velX : (-this.velX));
                this.velY = 256;
                if (this.posY + (this.boundingBox[3] << 8) > 266 + World.cameraY) {
                    this.velY = 0;
                }
                this.posX += this.velX;
                this.posY += this.velY;
                World.player.posX = this.posX;
                this.terrainType = this.terrainHit();
                // On arrival the player is placed at the ferry's box bottom and released in mode
                // 4, and the ferry climbs away.
                if (Math.abs(this.posX - this.targetX) < Math.abs(this.velX)) {
                    this.posX = this.targetX;
                    World.player.posX = this.posX;
                    World.player.posY = this.posY + (this.boundingBox[3] << 8);
                    World.player.setMode(4);
                    final int playerTileIndex = this.tileIndexAt(World.player.posX >> 8, World.player.posY >> 8);
                    final int tileType = World.getTileType(playerTileIndex);
                    World.player.onSolidTile = (tileType != -1 && tileType != 0);
                    this.setAnim(1, 16);
                    this.mode = 5;
                    this.velX = 0;
                    this.velY = -2688;
                }
                break;
            }
            case 5: {
                Actor.ownTile = this.tileIndexAt(this.posX >> 8, this.posY >> 8);
                this.findEdges(Actor.ownTile);
                // Heads for the middle of its row's open span, snapping once within one step.
                final int destX = ((Actor.leftEdgeTile + Actor.rightEdgeTile) / 2 % World.mapWidth * 16 + 8) << 8;
                this.velX = 1024;
                this.velX = ((this.posX > destX) ? (-this.velX) : this.velX);
                this.accelY = -512;
                this.velY += this.accelY;
                this.posY += this.velY;
                if (Math.abs(this.posX - destX) < Math.abs(this.velX)) {
                    this.posX = destX;
                    break;
                }
                this.posX += this.velX;
                break;
            }
        }
        this.terrainType = this.terrainAt();
        switch (this.terrainType) {
            case 10: {
                if (this.mode == 3) {
                    if (World.isSpecialMode) {
                        this.spawn(10, 4, 0);
                    }
                    else {
                        this.spawn(11, 4, 0);
                    }
                    this.active = false;
                    this.knockedBack = false;
                }
                break;
            }
        }
        this.takeShotDamage();
        if (this.health <= 0) {
            this.active = false;
            if (World.isSpecialMode) {
                this.spawn(10, 4, 0);
            }
            else {
                this.spawn(11, 4, 0);
            }
            this.knockedBack = false;
        }
        this.applyPhysics();
    }
    
    /**
     * Scans tiles on this actor's row, from the smaller of the two x positions (not left of the
     * camera) up to but not including the tile of the larger one. Tiles -1, 8 and 11 count as
     * clear.
     */
    public final boolean clearPathToPlayer() {
        int startX = ((World.player.posX < this.posX) ? World.player.posX : this.posX) >> 8;
        if (startX < World.cameraX) {
            startX = World.cameraX;
        }
        final int endX = ((World.player.posX < this.posX) ? this.posX : World.player.posX) >> 8;
        final int rowY = this.posY >> 8;
        final int startTile = this.tileIndexAt(startX, rowY);
        final int endTile = this.tileIndexAt(endX, rowY);
        int i = startTile;
        int tileType = 0;
        while (i < endTile) {
            tileType = World.getTileType(i);
            if (tileType != -1 && tileType != 8 && tileType != 11) {
                return false;
            }
            ++i;
        }
        return true;
    }
    
    /**
     * Probes 15 tiles, 240 px, one screen width, from the camera's left on one row: the top row or
     * the row 250 px down. It reuses World.tempIds as free (0) or blocked (1) markers and puts the
     * actor on the pick-th free one. Tile -1 is free, and with allowSolidZero type 0 is too.
     * Returns whether any tile was free.
     */
    public final boolean placeOnFreeTiles(final boolean atTop, final boolean allowSolidZero) {
        if (World.tempIds == null) {
            World.tempIds = new int[15];
        }
        int firstTile;
        if (atTop) {
            firstTile = this.tileIndexAt(World.cameraX, World.cameraY);
        }
        else {
            firstTile = this.tileIndexAt(World.cameraX, World.cameraY + 266 - 16);
        }
        int freeCount = 0;
        for (int j = 0; j < World.tempIds.length; ++j) {
            World.tempIds[j] = firstTile + j;
            final int tileType = World.getTileType(World.tempIds[j]);
            boolean blocked;
            if (allowSolidZero) {
                blocked = (tileType != -1 && tileType != 0);
            }
            else {
                blocked = (tileType != -1);
            }
            if (blocked) {
                World.tempIds[j] = 1;
            }
            else {
                World.tempIds[j] = 0;
                ++freeCount;
            }
        }
        int pick;
        // Carriers with subtype up to 2 take the second-last free slot (or the only one); those
        // above 2 take the first free slot. Everything else takes a random free slot, with 0
        // bumped to 1 when more than one is free.
        if ((this.type == 15 && this.subtype <= 2) || (this.type == 14 && this.subtype <= 2)) {
            if ((pick = freeCount > 2 ? freeCount - 2 : freeCount - 1) < 0) {
                pick = 0;
            }
        }
        else if ((this.type == 15 && this.subtype > 2) || (this.type == 14 && this.subtype > 2)) {
            pick = 0;
        }
        else if ((pick = World.randomInt(freeCount)) == 0 && freeCount > 1) {
            pick = 1;
        }
        // Finds the index of the pick-th free entry; e.g. markers 1, 0, 1, 0 with pick 1 give slot
        // 3.
        int slot = 0;
        for (int k = 0; k < World.tempIds.length; ++k) {
            if (World.tempIds[k] == 0) {
                if (slot == pick) {
                    slot = k;
                    break;
                }
                ++slot;
            }
        }
        // x is the chosen column's left edge. y is the top of the screen or 266 px below it, the
        // screen height, independent of the probed row.
        this.posX = (firstTile + slot) % World.mapWidth * 16 << 8;
        if ((this.type == 15 && this.subtype <= 2) || (this.type == 14 && this.subtype <= 2)) {
            this.posY = World.cameraY + 266 << 8;
        }
        else if ((this.type == 15 && this.subtype > 2) || (this.type == 14 && this.subtype > 2)) {
            this.posY = World.cameraY << 8;
        }
        else if (atTop) {
            this.posY = World.cameraY << 8;
        }
        else {
            this.posY = World.cameraY + 266 << 8;
        }
        return freeCount != 0;
    }
    
    /**
     * Escort that climbs past the player, holds a position above it and fires. Modes: 1 climbs, 2
     * holds and shoots, 3 leaves upward, 6 backs off up-left. Facing comes from computeSector, and
     * only special shots damage it.
     */
    private void updateEscort(final boolean mirrored) {
        if (this.timer-- < 0 && !this.onScreen) {
            this.active = false;
        }
        World.pmSpecialItemRoaming = false;
        // Pixels here, not fixed point.
        this.deltaY = World.player.posY - this.posY >> 8;
        if (Actor.allStopped || World.player.mode == 0) {
            this.mode = 3;
        }
        final int screenY = (this.posY >> 8) - World.cameraY;
        switch (this.mode) {
            case 6: {
                if (this.terrainType != 0 && this.terrainType != 3 && !World.player.onLand) {
                    this.mode = 0;
                }
                this.posY -= 2048;
                this.posX -= 2048;
                break;
            }
            case 3: {
                // Leaves at least 20 px per frame upward, or 2 px faster than the player.
                this.velY = Math.min(-5120, World.player.velY - 512);
                this.posY += this.velY;
                break;
            }
            case 0: {
                this.mode = 1;
                break;
            }
            case 1: {
                // Climbs 6 px faster than the player until more than 100 px above it.
                this.velY = World.player.velY - 1536;
                this.posY += this.velY;
                if (this.posY - World.player.posY < -25600) {
                    this.mode = 2;
                    break;
                }
                break;
            }
            case 2: {
                // Below the player it climbs 0.5 px faster than the player. More than 25 px above
                // it sinks 1.5 px relative, within 5 px it climbs, and otherwise it takes the
                // player's speed but at least 2 px upward. Lower than 120 px on screen, it climbs
                // 1 px faster.
                if (this.posY > World.player.posY) {
                    this.velY = World.player.velY - 128;
                }
                else if (World.player.posY - this.posY > 6400) {
                    this.velY = World.player.velY + 384;
                }
                else if (World.player.posY - this.posY < 1280) {
                    this.velY = World.player.velY - 128;
                }
                else {
                    this.velY = Math.min(World.player.velY, -512);
                }
                if (screenY > 120) {
                    this.velY = World.player.velY - 256;
                }
                final int distY = Math.abs(this.posY - World.player.posY);
                final int distX = Math.abs(this.posX - World.player.posX);
                int inRange;
                int fireInterval;
                // Within 60 x 40 px it fires every 20 frames, within 150 x 50 px every 50, and
                // otherwise not at all.
                if (distY < 15360 && distX < 10240) {
                    inRange = 1;
                    fireInterval = 20;
                }
                else if (distY < 38400 && distX < 12800) {
                    inRange = 1;
                    fireInterval = 50;
                }
                else {
                    inRange = 0;
                    fireInterval = 20;
                }
                this.posY += this.velY;
                // Right of the player with no wobble running, it starts a 4-frame drift left of 0
                // to 4 px per frame. Left of the player, a rightward drift is restarted each
                // frame.
                if (Math.abs(this.wobbleTimer) == 0 && this.posX > World.player.posX) {
                    this.wobbleTimer = 4;
                    this.velX = -World.randomInt(5) << 8;
                }
                if (this.posX < World.player.posX) {
                    this.wobbleTimer = 4;
                    this.velX = World.randomInt(5) << 8;
                }
                if (this.wobbleTimer != 0) {
                    --this.wobbleTimer;
                    this.posX += this.velX;
                }
                if (inRange != 0 && this.age % fireInterval == 0) {
                    ++this.shotCount;
                    Actor shot;
                    if (!mirrored) {
                        shot = this.spawn(25, 1, 256);
                    }
                    else {
                        shot = this.spawn(26, 1, 256);
                    }
                    if (shot != null) {
                        // Shots get a half-pixel sideways speed toward the player.
                        shot.velX = ((this.posX > World.player.posX) ? -128 : 128);
                    }
                }
                // After six shots it leaves in mode 3.
                if (this.shotCount > 5) {
                    this.shotCount = 0;
                    this.mode = 3;
                    break;
                }
                break;
            }
        }
        this.prevAnimCode = this.animCode;
        this.computeSector();
        // Sector to facing sequence 0 to 7; setAnim runs only when it changes.
        switch (this.sector) {
            case 1: {
                this.animCode = 2;
                break;
            }
            case 2: {
                this.animCode = 7;
                break;
            }
            case 3: {
                this.animCode = 1;
                break;
            }
            case 4: {
                this.animCode = 5;
                break;
            }
            case 5: {
                this.animCode = 3;
                break;
            }
            case 6: {
                this.animCode = 4;
                break;
            }
            case 7: {
                this.animCode = 0;
                break;
            }
            case 8: {
                this.animCode = 6;
                break;
            }
        }
        this.terrainType = this.terrainAt();
        // Tiles 0, 3 and 14 or a player on land send it to back-off mode 6.
        if (this.terrainType == 0 || this.terrainType == 3 || this.terrainType == 14 || World.player.onLand) {
            this.mode = 6;
        }
        if (this.prevAnimCode != this.animCode) {
            this.setAnim(this.animCode, 16);
        }
        this.takeSpecialShotDamage();
        if (this.health <= 0) {
            // pmSpecialItemRoaming is cleared every frame above and set only on the frame it dies.
            World.pmSpecialItemRoaming = true;
            World.addScore(700);
            this.setAnim(8, 16);
        }
        this.checkLaser();
    }
    
    // Flag bits: 0x1 plays backwards, 0x2 holds on the last frame, 0x10 restarts the same sequence.
    public final void setAnim(final int subtype, final int flags) {
        // frameIndex and frameTimer are reset even when the call returns early below, so calling
        // it every frame with the current sequence and no 0x10 holds the first frame.
        this.frameIndex = 0;
        this.frameTimer = 0;
        final boolean force = (flags & 0x10) != 0x0;
        if (subtype == this.subtype && !force) {
            return;
        }
        this.playBackwards = ((flags & 0x1) != 0x0);
        this.holdOnEnd = ((flags & 0x2) != 0x0);
        this.animFinished = false;
        this.subtype = subtype;
        if (this.playBackwards) {
            // Backward playback starts on the sequence's last frame.
            this.frameIndex = this.anim.sequenceLengths[this.subtype] - 1;
        }
        this.frameId = this.anim.getSequenceFrame(this.subtype, this.frameIndex);
        this.updateFrame();
        // The new frame's boxes and the sequence's velocity extras take effect at once, before the
        // next update step.
        this.loadVelocity();
    }
    
    /**
     * Draws the current frame relative to the camera, resets the clip to the full 240 x 266
     * screen, refreshes the boxes and advances the animation clock. The second byte of each
     * two-byte frame entry in sequenceData is its duration; e.g. a duration of 3 advances on every
     * third call.
     */
    public final void drawAnim(int cameraX, int cameraY) {
        this.frameId = this.anim.getSequenceFrame(this.subtype, this.frameIndex);
        this.anim.drawFrame((this.posX >> 8) - cameraX, (this.posY >> 8) - cameraY + 0, this.facingLeft, this.frameId, this.extraLength, true);
        GameCanvas.graphics.setClip(0, 0, 240, 266);
        this.updateFrame();
        if (this.animFinished && this.holdOnEnd) {
            return;
        }
        this.animFinished = false;
        if (++this.frameTimer < (this.anim.sequenceData[this.subtype][(this.frameIndex << 1) + 1] & 0xFF)) {
            return;
        }
        this.frameTimer = 0;
        // Past the last frame (or before the first, going backward) it sets animFinished. The
        // index wraps to the start, or stays on the end frame with holdOnEnd.
        if (!this.animFinished) {
            if (this.playBackwards) {
                if (--this.frameIndex < 0) {
                    this.animFinished = true;
                    this.frameIndex = (this.holdOnEnd ? 0 : (this.anim.sequenceLengths[this.subtype] - 1));
                }
            }
            else if (++this.frameIndex > this.anim.sequenceLengths[this.subtype] - 1) {
                this.animFinished = true;
                this.frameIndex = (this.holdOnEnd ? (this.anim.sequenceLengths[this.subtype] - 1) : 0);
            }
        }
    }
    
    /**
     * Copies frame offsets, eight per frame: 0 to 3 form the bounding box and 4 to 7 the hit box.
     * Facing left mirrors x by negating and swapping: offsets -4 and 6 become -6 and 4. Negative
     * frame ids and sprites without offsets leave the boxes unchanged.
     */
    private void updateFrame() {
        if (this.frameId >= 0 && this.anim.frameOffsets != null) {
            final int offset = this.frameId << 3;
            this.boundingBox[1] = this.anim.frameOffsets[offset + 1];
            this.boundingBox[3] = this.anim.frameOffsets[offset + 3];
            if (this.facingLeft) {
                this.boundingBox[0] = (byte)(-this.anim.frameOffsets[offset + 2]);
                this.boundingBox[2] = (byte)(-this.anim.frameOffsets[offset + 0]);
            }
            else {
                this.boundingBox[0] = this.anim.frameOffsets[offset + 0];
                this.boundingBox[2] = this.anim.frameOffsets[offset + 2];
            }
            this.drawBox[0] = this.boundingBox[0];
            this.drawBox[1] = this.boundingBox[1] - 32;
            this.drawBox[2] = this.boundingBox[2];
            this.drawBox[3] = this.boundingBox[3];
            if (this.hitBox == null) {
                return;
            }
            this.hitBox[1] = this.anim.frameOffsets[offset + 1 + 4];
            this.hitBox[3] = this.anim.frameOffsets[offset + 3 + 4];
            if (this.facingLeft) {
                this.hitBox[0] = (byte)(-this.anim.frameOffsets[offset + 2 + 4]);
                this.hitBox[2] = (byte)(-this.anim.frameOffsets[offset + 0 + 4]);
            }
            else {
                this.hitBox[0] = this.anim.frameOffsets[offset + 0 + 4];
                this.hitBox[2] = this.anim.frameOffsets[offset + 2 + 4];
            }
        }
    }
    
    /**
     * Bits 0x1 to 0x8 of the sequence's params choose which of its four extras replace velX, velY,
     * accelX and accelY. The multiply and shift cancel, so each extra is used directly as a
     * fixed-point amount, e.g. 128 is half a pixel per frame. velX is mirrored when facing left.
     */
    public final void loadVelocity() {
        byte params;
        if (((params = this.anim.sequenceParams[this.subtype]) & 0x1) != 0x0) {
            this.velX = this.anim.sequenceExtras[this.subtype << 2] * 256 >> 8;
            if (this.facingLeft) {
                this.velX = -this.velX;
            }
        }
        if ((params & 0x2) != 0x0) {
            this.velY = this.anim.sequenceExtras[(this.subtype << 2) + 1] * 256 >> 8;
        }
        if ((params & 0x4) != 0x0) {
            this.accelX = this.anim.sequenceExtras[(this.subtype << 2) + 2] * 256 >> 8;
        }
        if ((params & 0x8) != 0x0) {
            this.accelY = this.anim.sequenceExtras[(this.subtype << 2) + 3] * 256 >> 8;
        }
    }
    
    /**
     * Tests this bounding box, stretched along the relative sideways motion, against the other's
     * bounding box. It records the signed overlap in overlapX and overlapY, and on a hit also sets
     * the collision axis through overlapsVertically. e.g. this at 100 px and the other at 110 px,
     * both boxes -8 to 8, give offsetX -10 and overlapX -(16 - 10) = -6.
     */
    public final boolean overlaps(final Actor actor) {
        if (actor == this) {
            return false;
        }
        final int relVelX = this.velX - actor.velX;
        final int savedLeft = this.boundingBox[0];
        final int savedRight = this.boundingBox[2];
        // Temporarily stretch the box along the relative motion.
        if (relVelX > 0) {
            this.boundingBox[0] -= relVelX >> 8;
        }
        else {
            this.boundingBox[2] -= relVelX >> 8;
        }
        final int offsetX = (this.posX >> 8) + this.boundingBox[0] - (actor.posX >> 8) - actor.boundingBox[0];
        final int offsetY = (this.posY >> 8) + this.boundingBox[1] - (actor.posY >> 8) - actor.boundingBox[1];
        boolean hit = false;
        int overlapX = this.boundingBox[2] - this.boundingBox[0];
        int overlapY = this.boundingBox[3] - this.boundingBox[1];
        // The width that counts is that of the box starting further left: this one's when offsetX
        // <= 0, the other's when offsetX is positive. The same rule applies to heights below.
        if (offsetX > 0) {
            overlapX = actor.boundingBox[2] - actor.boundingBox[0];
        }
        if (offsetY > 0) {
            overlapY = actor.boundingBox[3] - actor.boundingBox[1];
        }
        this.overlapX = overlapX - Math.abs(offsetX);
        this.overlapY = overlapY - Math.abs(offsetY);
        if (this.overlapX < 0 || this.overlapY < 0) {
            this.overlapY = (this.overlapX = 0);
        }
        else {
            if (offsetX < 0) {
                this.overlapX = -this.overlapX;
            }
            if (offsetY < 0) {
                this.overlapY = -this.overlapY;
            }
            hit = true;
            this.overlapsVertically(actor);
        }
        // Restores the stretched box edges so the stretch never outlives the call.
        this.boundingBox[0] = savedLeft;
        this.boundingBox[2] = savedRight;
        return hit;
    }
    
    /**
     * Repeats the overlap test at the positions one step back, the position minus velocity. If the
     * y ranges already overlapped then, or there is no relative y speed, the result is true.
     * Otherwise, if x already overlapped or there is no x speed, it is false. Otherwise it
     * compares the frames each gap takes to close, scaled by 256, and is true when the y gap takes
     * longer.
     */
    public final boolean overlapsVertically(final Actor actor) {
        if (actor == this) {
            return false;
        }
        final int offsetX = (this.posX - this.velX >> 8) + this.boundingBox[0] - (actor.posX - actor.velX >> 8) - actor.boundingBox[0];
        final int offsetY = (this.posY - this.velY >> 8) + this.boundingBox[1] - (actor.posY - actor.velY >> 8) - actor.boundingBox[1];
        boolean collidesVertically = false;
        int spanX = this.boundingBox[2] - this.boundingBox[0];
        int spanY = this.boundingBox[3] - this.boundingBox[1];
        if (offsetX > 0) {
            spanX = actor.boundingBox[2] - actor.boundingBox[0];
        }
        if (offsetY > 0) {
            spanY = actor.boundingBox[3] - actor.boundingBox[1];
        }
        final int prevOverlapX = spanX - Math.abs(offsetX);
        final int prevOverlapY = spanY - Math.abs(offsetY);
        final int relSpeedX = Math.abs(this.velX - actor.velX);
        final int relSpeedY = Math.abs(this.velY - actor.velY);
        if (prevOverlapY >= 0 || relSpeedY == 0) {
            collidesVertically = true;
        }
        else if (prevOverlapX >= 0 || relSpeedX == 0) {
            collidesVertically = false;
        }
        else {
            final int framesY = (-prevOverlapY << 8) / relSpeedY;
            final int framesX = (-prevOverlapX << 8) / relSpeedX;
            collidesVertically = (framesY > framesX);
        }
        actor.collidesVertically = collidesVertically;
        this.collidesVertically = collidesVertically;
        return collidesVertically;
    }
    
    /**
     * Hit-box left edge (hitBoxTop: top edge) in fixed point, truncated to a whole pixel. Shots
     * spawn there.
     */
    private int hitBoxLeft() {
        return ((this.posX >> 8) + this.hitBox[0]) << 8;
    }
    
    private int hitBoxTop() {
        return ((this.posY >> 8) + this.hitBox[1]) << 8;
    }
    
    /**
     * This actor's hit box against the other's bounding box, without motion stretch or axis test;
     * it updates overlapX and overlapY the same way.
     */
    public final boolean overlapsBox(final Actor actor) {
        if (actor == this) {
            return false;
        }
        final int offsetX = (this.posX >> 8) + this.hitBox[0] - (actor.posX >> 8) - actor.boundingBox[0];
        final int offsetY = (this.posY >> 8) + this.hitBox[1] - (actor.posY >> 8) - actor.boundingBox[1];
        boolean hit = false;
        int overlapX = this.hitBox[2] - this.hitBox[0];
        int overlapY = this.hitBox[3] - this.hitBox[1];
        if (offsetX > 0) {
            overlapX = actor.boundingBox[2] - actor.boundingBox[0];
        }
        if (offsetY > 0) {
            overlapY = actor.boundingBox[3] - actor.boundingBox[1];
        }
        this.overlapX = overlapX - Math.abs(offsetX);
        this.overlapY = overlapY - Math.abs(offsetY);
        if (this.overlapX < 0 || this.overlapY < 0) {
            this.overlapY = (this.overlapX = 0);
        }
        else {
            if (offsetX < 0) {
                this.overlapX = -this.overlapX;
            }
            if (offsetY < 0) {
                this.overlapY = -this.overlapY;
            }
            hit = true;
        }
        return hit;
    }
    
    /**
     * Walks outward one tile at a time from both box edges along the actor's row, counting empty
     * (-1) tiles until either side meets a tile. It returns whether the left run is longer.
     * Leaving the map on the left returns true when the actor is more than 120 px in; a left probe
     * below 0 returns false; leaving on the right returns true past camera x + 120, and a right
     * probe past 240 returns true.
     */
    public final boolean moreRoomOnLeft() {
        int leftX = (this.posX >> 8) + this.boundingBox[0];
        final int leftY = this.posY >> 8;
        int rightX = (this.posX >> 8) + this.boundingBox[2];
        final int rightY = this.posY >> 8;
        int leftFree = 0;
        int rightFree = 0;
        boolean blocked = false;
        while (!blocked) {
            final int leftTile;
            if ((leftTile = this.tileIndexAt(leftX, leftY)) == -1) {
                if (this.posX >> 8 > 120) {
                    return true;
                }
                return false;
            }
            if (World.getTileType(leftTile) == -1) {
                ++leftFree;
            }
            else {
                blocked = true;
            }
            leftX -= 16;
            if (leftX < 0) {
                return false;
            }
            final int rightTile;
            if ((rightTile = this.tileIndexAt(rightX, rightY)) == -1) {
                if (this.posX >> 8 > World.cameraX + 120) {
                    return true;
                }
                return false;
            }
            if (World.getTileType(rightTile) == -1) {
                ++rightFree;
            }
            else {
                blocked = true;
            }
            rightX += 16;
            if (rightX > 240) {
                return true;
            }
        }
        if (leftFree > rightFree) {
            return true;
        }
        return false;
    }
    
    /**
     * Predicts the tile type the box will meet after this frame's step; -1 means nothing or no
     * motion. Moving vertically, it scans the row of the leading edge across the box width. Only
     * if that finds nothing does it scan the leading x edge's column top to bottom. It returns 20
     * above the map, 15 left of it and 16 right of it.
     */
    public final int terrainHit() {
        int tileType = -1;
        if (this.velX == 0 && this.velY == 0) {
            return -1;
        }
        if (this.velY != 0) {
            final int leftX = (this.posX >> 8) + this.boundingBox[0];
            final int edgeY = (this.posY + this.velY >> 8) + this.boundingBox[(this.velY < 0) ? 1 : 3];
            final int rightX = (this.posX >> 8) + this.boundingBox[2];
            if (edgeY < 0) {
                return 20;
            }
            if (leftX < 0) {
                return 15;
            }
            if (rightX >= World.mapWidth * 16) {
                return 16;
            }
            final int firstTile = this.tileIndexAt(leftX, edgeY);
            final int lastTile = this.tileIndexAt(rightX, edgeY);
            for (int i = firstTile; i <= lastTile; ++i) {
                if ((tileType = World.getTileType(i)) != -1) {
                    break;
                }
            }
        }
        if (tileType == -1 && this.velX != 0) {
            final int edgeX = (this.posX + this.velX >> 8) + this.boundingBox[(this.velX < 0) ? 0 : 2];
            final int topY = (this.posY >> 8) + this.boundingBox[1];
            final int bottomY = (this.posY >> 8) + this.boundingBox[3];
            if (edgeX < 0) {
                return 15;
            }
            if (edgeX >= World.mapWidth * 16) {
                return 16;
            }
            final int firstTile = this.tileIndexAt(edgeX, topY);
            final int lastTile = this.tileIndexAt(edgeX, bottomY);
            for (int j = firstTile; j <= lastTile; j += World.mapWidth) {
                if ((tileType = World.getTileType(j)) != -1) {
                    break;
                }
            }
        }
        return tileType;
    }
    
    /**
     * True when any tile on the position's row across the box width is one of the three types; off
     * the top, left or right it is false.
     */
    public final boolean touchesTile(final int typeA, final int typeB, final int typeC) {
        final int leftX = (this.posX >> 8) + this.boundingBox[0];
        final int rowY = this.posY >> 8;
        final int rightX = (this.posX >> 8) + this.boundingBox[2];
        if (rowY < 0) {
            return false;
        }
        if (leftX < 0) {
            return false;
        }
        if (rightX > World.mapWidth * 16) {
            return false;
        }
        final int firstTile = this.tileIndexAt(leftX, rowY);
        final int lastTile = this.tileIndexAt(rightX, rowY);
        if (firstTile >= 0) {
            for (int i = firstTile; i <= lastTile; ++i) {
                final int tileType;
                if ((tileType = World.getTileType(i)) == typeA || tileType == typeB || tileType == typeC) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Type of the first non-empty tile on the position's row across the box width, or -1. The
     * border codes match terrainHit: 20 above, 15 left, 16 right.
     */
    public final int terrainAt() {
        int tileType = -1;
        final int leftX = (this.posX >> 8) + this.boundingBox[0];
        final int rowY = this.posY >> 8;
        final int rightX = (this.posX >> 8) + this.boundingBox[2];
        if (rowY < 0) {
            return 20;
        }
        if (leftX < 0) {
            return 15;
        }
        if (rightX > World.mapWidth * 16) {
            return 16;
        }
        final int firstTile = this.tileIndexAt(leftX, rowY);
        final int lastTile = this.tileIndexAt(rightX, rowY);
        if (firstTile < 0) {
            return tileType;
        }
        for (int i = firstTile; i <= lastTile; ++i) {
            if ((tileType = World.getTileType(i)) != -1) {
                break;
            }
        }
        return tileType;
    }
    
    /**
     * Row-major index of the 16 px tile holding pixel (x, y), or -1 outside the map; e.g. (40,
     * 20) with mapWidth 15 gives 2 + 1 * 15 = 17.
     */
    public final int tileIndexAt(final int x, final int y) {
        if (x < 0 || x >= World.mapWidth * 16 || y < 0 || y >= World.mapHeight * 16) {
            return -1;
        }
        return x / 16 + y / 16 * World.mapWidth;
    }
    
    /**
     * Hit-box top within 0 to 266 px below the camera top. Below the screen it still counts while
     * knocked down.
     */
    public final boolean isOnScreenVertically() {
        final int screenY = (this.posY >> 8) + this.hitBox[1] - World.cameraY;
        if (screenY < 0) {
            return false;
        }
        if (screenY > 266) {
            if (this.knockedDown) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * x within the 240 px width and y plus offsetY not below 266. Message 7 passes the box top
     * offset.
     */
    public final boolean isVisible(final int offsetY) {
        final int screenX = (this.posX >> 8) - World.cameraX;
        final int screenY = (this.posY >> 8) - World.cameraY;
        return screenX >= 0 && screenX <= 240 && screenY + offsetY <= 266;
    }
    
    /**
     * Box left and top compared with the camera, with the camera y capped at the map height in
     * pixels. On the near side the allowed distance shrinks to the box size, so the box counts
     * until it has fully passed the camera edge. e.g. camera x 100, box left 90 and width 16 give
     * a distance of 10, within 16. The result is stored in onScreen as well as returned.
     */
    public final boolean updateOnScreen() {
        int rangeX = 240;
        int rangeY = 266;
        if ((this.posX >> 8) + this.boundingBox[0] < World.cameraX) {
            rangeX = this.boundingBox[2] - this.boundingBox[0];
        }
        final int cameraY = World.cameraY - 0;
        int cappedCameraY;
        if (cameraY < World.mapHeight * 16) {
            cappedCameraY = cameraY;
        }
        else {
            cappedCameraY = World.mapHeight * 16;
        }
        if ((this.posY >> 8) + this.boundingBox[1] < cappedCameraY) {
            rangeY = this.boundingBox[3] - this.boundingBox[1];
        }
        return this.onScreen = (Math.abs(World.cameraX - ((this.posX >> 8) + this.boundingBox[0])) <= rangeX && Math.abs(cappedCameraY - ((this.posY >> 8) + this.boundingBox[1])) <= rangeY);
    }
    
    /**
     * Message codes: 10 kills unless invincible. 4 is a collision notice: param 0 saves the
     * velocity that knockback later restores; otherwise a carrier drags its pickup. 7 knocks down,
     * 8 stuns, 6 is ignored. State 34 ignores 7 and 8.
     */
    public void handleMessage(final Actor sender, final int message, final int param) {
        // Non-final so a subclass can extend it.
        switch (message) {
            case 10: {
                if (!this.invincible) {
                    this.health = 0;
                    break;
                }
                break;
            }
            case 4: {
                if (param == 0) {
                    this.savedVelX = this.velX;
                    this.savedVelY = this.velY;
                }
                else if (((this.type == 15 && this.subtype > 2) || (this.type == 14 && this.subtype > 2)) && this.target != null && this.target.active) {
                    this.target.posX = this.posX;
                    this.target.posY = this.posY;
                }
                // When neither side is invincible, collided is cleared, so a knocked actor stops
                // scoring on a later crash.
                if (!sender.invincible && !this.invincible) {
                    this.collided = false;
                    return;
                }
                break;
            }
            case 7: {
                if (this.state == 34) {
                    return;
                }
                // Only actors that are airborne, not already down, active and visible are knocked
                // down. This starts 30 frames of knock-down and knockback, marks them collided and
                // sets mode 90, except for state 14.
                if (!this.grounded && !this.knockedDown && this.active && this.isVisible(this.boundingBox[1])) {
                    this.knockedDown = true;
                    this.fallTimer = 30;
                    this.knockedBack = true;
                    this.collided = true;
                    this.recoverTimer = 20;
                    if (this.state != 14) {
                        this.mode = 90;
                        return;
                    }
                }
                break;
            }
            case 8: {
                if (this.state == 34) {
                    return;
                }
                // Stun has no airborne or visibility test; it only skips state 34.
                this.turnAround = true;
                this.stunned = true;
                this.fallTimer = 30;
                if (this.state != 14) {
                    this.mode = 90;
                    return;
                }
                break;
            }
            case 6: {
                return;
            }
        }
    }
    
    /**
     * One hit per actor: message 1 goes to a ready, overlapping player, and this actor is then
     * retired.
     */
    public final boolean hitPlayer() {
        if (this.overlaps(World.player) && World.player.ready) {
            World.player.handleMessage(this, 1, 0);
            this.active = false;
            return true;
        }
        return false;
    }
    
    /**
     * Only types 21 and 22 with subtypes 2 to 4 hurt this actor. Only the first overlapping one
     * counts each frame; its health is subtracted and it is retired.
     */
    public final boolean takeSpecialShotDamage() {
        for (int i = 0; i < World.currentActorNumber; ++i) {
            final Actor other;
            if ((other = World.actors[i]) != null && (other.type == 22 || other.type == 21) && this.overlaps(other) && other.subtype >= 2 && other.subtype <= 4) {
                this.health -= other.health;
                other.active = false;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Handles only the first actor it overlaps and returns true for any overlap. Types 0, 1, 5, 29
     * and invincible actors zero both healths, types 12 and 13 zero only this one's, and any other
     * overlap costs nothing.
     */
    public final boolean damageNearby() {
        for (int i = 0; i < World.currentActorNumber; ++i) {
            final Actor other;
            if ((other = World.actors[i]) != null && this.overlaps(other)) {
                if (other.type == 0 || other.type == 1 || other.type == 29 || other.type == 5 || other.invincible) {
                    other.health = 0;
                    this.health = 0;
                    return true;
                }
                if (other.type == 13 || other.type == 12) {
                    this.health = 0;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Any type 21 or 22 actor except state 33 counts; e.g. health 10 hit by a shot of health 10
     * drops to 0. At most one shot is used per frame.
     */
    public final boolean takeShotDamage() {
        for (int i = 0; i < World.currentActorNumber; ++i) {
            final Actor other;
            if ((other = World.actors[i]) != null && other.state != 33 && (other.type == 22 || other.type == 21) && this.overlaps(other)) {
                this.health -= other.health;
                other.active = false;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Bounces each axis only when the saved velocities show the pair closing on it, e.g. this on
     * the left and moving right faster than the other. The result of computeBounce is scaled by
     * 1.5 and knockback is started.
     */
    public final void bounce(final Actor actor) {
        if ((this.savedVelX < actor.savedVelX) ^ this.posX < actor.posX) {
            this.velX = this.computeBounce(this.mass, this.savedVelX, actor.mass, actor.savedVelX, Actor.restitution);
            this.velX = this.velX * 3 / 2;
            this.knockedBack = true;
            this.bouncing = true;
        }
        if ((this.savedVelY < actor.savedVelY) ^ this.posY < actor.posY) {
            this.velY = this.computeBounce(this.mass, this.savedVelY, actor.mass, actor.savedVelY, Actor.restitution);
            this.velY = this.velY * 3 / 2;
            this.knockedBack = true;
            this.bouncing = true;
        }
    }
    
    /**
     * Splits the overlap so each actor moves in proportion to the other's mass. With masses 100
     * and 100 each share is 128, so overlapX -6 moves this 3 px left and the other 3 px right. A
     * mass of 10000 against 100 gives it a share of only 2.
     */
    public final void separate(final Actor actor) {
        final int ownShare = (actor.mass << 8) / (this.mass + actor.mass);
        final int otherShare = -(this.mass << 8) / (this.mass + actor.mass);
        if (this.collidesVertically) {
            this.posX += this.overlapX * ownShare;
            actor.posX += this.overlapX * otherShare;
            return;
        }
        this.posY += this.overlapY * ownShare;
        actor.posY += this.overlapY * otherShare;
    }
    
    // Velocity after a collision between two masses; elasticity is a percentage.
    private int computeBounce(final int massA, final int velA, final int massB, final int velB, final int elasticity) {
        // e.g. equal masses of 100 at elasticity 100, with velocities 1000 and -1000, give (0 *
        // 1000 + 200 * 100 * -1000) / 200 / 100 = -1000: the velocities swap.
        return ((100 * massA - elasticity * massB) * velA + (100 + elasticity) * massB * velB) / (massA + massB) / 100;
    }
    
    /**
     * Only ready actors of types 2 to 15 receive the messages sent by knockDownOverlapping,
     * stunOverlapping and killOverlapping.
     */
    public final boolean isCollidable() {
        return this.ready && this.type >= 2 && this.type <= 15;
    }
    
    /**
     * onModeChanged fires only on an actual change.
     */
    public final void setMode(final int newMode) {
        if (this.mode != newMode) {
            this.mode = newMode;
            this.onModeChanged(this.mode);
        }
    }
    
    /**
     * Does nothing here; as it is not final, a subclass can override it to react to setMode.
     */
    public void onModeChanged(final int newMode) {
    }
    
    /**
     * A negative limit leaves that axis alone. Otherwise the acceleration pulls the velocity
     * toward zero by at most the limit, and cancels it exactly when it is already within the
     * limit.
     */
    public final void brakeBy(final int limitX, final int limitY) {
        if (limitX >= 0) {
            if (this.velX > limitX) {
                this.accelX = -limitX;
            }
            else if (this.velX < -limitX) {
                this.accelX = limitX;
            }
            else {
                this.accelX = -this.velX;
            }
        }
        if (limitY >= 0) {
            if (this.velY > limitY) {
                this.accelY = -limitY;
                return;
            }
            if (this.velY < -limitY) {
                this.accelY = limitY;
                return;
            }
            this.accelY = -this.velY;
        }
    }
    
    /**
     * While the player's laser is active, kills any actor whose box bottom is above World.aimY
     * and whose box spans World.aimX; both are compared in fixed point.
     */
    public final void checkLaser() {
        if (World.player.laserTimer > 0 && this.posY + (this.boundingBox[3] << 8) < World.aimY && this.posX + (this.boundingBox[0] << 8) < World.aimX && this.posX + (this.boundingBox[2] << 8) > World.aimX) {
            this.health = 0;
            new StringBuffer().append("Actor ").append(this.actorId).append(" meet laser").toString();
        }
    }
}
