/*
 * The player's vehicle: World.loadLevel loads it from a map record of type 2, 3 or 9 and keeps it
 * in actors[0] for the whole game. Types 2 and 3 drive on land and 8 and 9 are the same vehicle on
 * water; touching a type 18/19 yard switches between them. It steers with the latched phone keys
 * (arrows or 2/4/6/8), fires with FIRE or 5, and leaving the top of the map moves it into the next
 * room. mode is its state: 4 in play, 1 held by a carrier, 0 out of play after a crash. While the
 * world's countdown runs a crash costs nothing; after it a crash takes a bonus life, then a life,
 * and lives below 0 end the game (GameCanvas shows message 67 and opens the name entry).
 * Positions and velocities are 8.8 fixed point like every Actor's.
 */
package unnamed;

public final class Player extends Actor {
    /**
     * Sequences of the player's sprites (2, 3, 8 and 9): driving straight, steering (drawn
     * mirrored when facing left) and the wreck shown while out of play.
     */
    private static final int SEQUENCE_DRIVE = 0;
    private static final int SEQUENCE_STEER = 1;
    private static final int SEQUENCE_WRECK = 2;
    /** Key masks: arrows and 2/4/6/8 steer, FIRE and 5 fire. */
    private static final int KEYS_UP = 16384 | 4;
    private static final int KEYS_DOWN = 32768 | 256;
    private static final int KEYS_LEFT = 4096 | 16;
    private static final int KEYS_RIGHT = 8192 | 64;
    private static final int KEYS_FIRE = 65536 | 32;
    /**
     * 4 px per frame sideways; up gains 1 px per frame each frame up to 16 px per frame, down
     * takes 2 off.
     */
    private static final int STEER_SPEED = 1024;
    private static final int ACCELERATION = 256;
    private static final int BRAKING = 512;
    private static final int MAX_SPEED = 4096;
    /** A ram pushes 8 px per frame sideways, wearing off by friction (1 px per frame). */
    private static final int RAM_SPEED = 2048;
    private static final int FULL_HEALTH = 10;
    /** Frames between gun shots (half at weapon level 3) and between uses of the weapon. */
    private static final int FIRE_DELAY = 4;
    private static final int WEAPON_DELAY = 20;
    /** World.drawAimLine skips the beam at 29 and 27, so it flickers on as it starts. */
    private static final int LASER_TIME = 30;
    private static final int SHIELD_TIME = 60;
    private static final int WRECK_TIME = 30;

    /** Spare lives; applyBonus(1) adds one. Below 0 the game is over. */
    public int lives;
    /** Lives World.checkMilestone adds for every 10000 points once the countdown has run out. */
    public int bonusLives;
    /** Speed step 1..3 for the status strip. */
    public int speedLevel = 1;
    /** The last bonus, shown as the item icon: 1 a life, 2..7 a weapon. */
    public int itemType;
    /**
     * What FIRE uses besides the gun: 1 and 6 the gun only, 2 knock-down (type 0/1), 3 stun
     * (27/28), 4 missile (29), 5 air shot (21/22 subtype 2), 7 laser.
     */
    public int weaponType = 1;
    /** Gun level 1..3: from 2 a second shot leaves the box edge, at 3 the gun fires twice as often. */
    public int weaponLevel = 1;
    /** 1 while the player is not moving up the map; the world's countdown waits meanwhile. */
    public int stopped;
    /** 1 while in play; 0 keeps the world from spawning anything. */
    public int inPlay;
    /** Held by a carrier or out of play; no height points meanwhile. */
    public boolean outOfPlay;
    /** The tile under the player is neither empty (-1) nor type 0. */
    public boolean onSolidTile;
    /** Driving on land (types 2 and 3), not on water. */
    public boolean onLand;
    /** After a respawn: hits are ignored and a type 20 follower shows it. */
    public boolean shieldActive;
    /** Moving up the map and moving down it. */
    public boolean movingUp;
    public boolean movingDown;
    /** The alarm track plays: the countdown is over and no life is left to lose. */
    public boolean alarmActive;
    /** Frames left of the laser; World.aimX and aimY hold its start. */
    public int laserTimer;
    private int fireDelay;
    private int weaponDelay;
    private int shieldTimer;

    /**
     * Bonus 1 is a life; 2 to 7 select that weapon and raise the gun one level, up to 3.
     */
    public final void applyBonus(final int bonus) {
        this.itemType = bonus;
        if (bonus == 1) {
            ++this.lives;
            return;
        }
        this.weaponType = bonus;
        if (this.weaponLevel < 3) {
            ++this.weaponLevel;
        }
    }

    /**
     * After load: the player never leaves the pool (active), moves into every next room
     * (persistent), and is invincible in Actor's sense, so message 10 from its own missile leaves
     * it alone and a turret's damageNearby wrecks both.
     */
    public void initState() {
        super.initState();
        this.active = true;
        this.persistent = true;
        this.invincible = true;
        this.onLand = this.type == 2 || this.type == 3;
        this.setMode(4);
    }

    public void onModeChanged(final int newMode) {
        switch (newMode) {
            case 4: {
                this.ready = true;
                this.health = Player.FULL_HEALTH;
                this.inPlay = 1;
                this.outOfPlay = false;
                break;
            }
            case 0:
            case 1: {
                // Not targetable while wrecked or carried.
                this.ready = false;
                this.inPlay = 0;
                this.outOfPlay = true;
                this.laserTimer = 0;
                this.shieldActive = false;
                break;
            }
        }
    }

    public void update() {
        this.onScreen = this.updateOnScreen();
        switch (this.mode) {
            case 4: {
                this.play();
                break;
            }
            case 0: {
                // The wreck stays for WRECK_TIME frames, then the crash is paid for.
                if (this.countdown > 0 && --this.countdown == 0) {
                    this.loseLife();
                }
                break;
            }
        }
        if (this.laserTimer > 0) {
            --this.laserTimer;
            World.aimX = this.posX;
            World.aimY = this.posY + (this.boundingBox[1] << 8);
        }
        this.onLand = this.type == 2 || this.type == 3;
        this.stopped = (this.velY == 0) ? 1 : 0;
        this.movingUp = this.velY < 0;
        this.movingDown = this.velY > 0;
        final int speed = -this.velY;
        this.speedLevel = (speed < Player.MAX_SPEED / 3) ? 1 : ((speed < Player.MAX_SPEED * 2 / 3) ? 2 : 3);
        this.alarmActive = this.mode == 4 && World.timeLeft <= 0L && this.lives == 0 && this.bonusLives == 0;
        ++this.age;
    }

    // One frame in play: keys, movement, terrain, firing.
    private void play() {
        // The countdown is started again whenever the world has stopped it (level start, pause).
        if (World.timedIsStopped) {
            World.timedIsStopped = false;
            World.startTimer();
        }
        if (this.knockedBack) {
            // A ram or a bounce carries the player sideways until friction has used it up.
            this.velX += (this.velX > 0) ? -this.friction : this.friction;
            if (Math.abs(this.velX) < this.friction) {
                this.velX = 0;
                this.knockedBack = false;
            }
            if (this.velY > 0) {
                this.velY = Math.max(this.velY - this.friction, 0);
            }
        }
        else if (GameCanvas.isKeyHeld(Player.KEYS_LEFT)) {
            this.velX = -Player.STEER_SPEED;
            this.facingLeft = true;
        }
        else if (GameCanvas.isKeyHeld(Player.KEYS_RIGHT)) {
            this.velX = Player.STEER_SPEED;
            this.facingLeft = false;
        }
        else {
            this.velX = 0;
        }
        this.bouncing = false;
        if (GameCanvas.isKeyHeld(Player.KEYS_UP)) {
            this.velY -= Player.ACCELERATION;
        }
        else if (GameCanvas.isKeyHeld(Player.KEYS_DOWN)) {
            this.velY = Math.min(this.velY + Player.BRAKING, 0);
        }
        if (!this.knockedBack) {
            this.velY = this.clampRange(this.velY, 0, -Player.MAX_SPEED);
        }
        else if (this.velY < -Player.MAX_SPEED) {
            this.velY = -Player.MAX_SPEED;
        }
        final int sequence = (this.velX == 0) ? Player.SEQUENCE_DRIVE : Player.SEQUENCE_STEER;
        if (this.subtype != sequence) {
            this.setAnim(sequence, 16);
        }
        this.posX += this.velX;
        this.posY += this.velY;
        // The camera only moves up, so the player is kept above the bottom of the 184 px view.
        if ((this.posY >> 8) + this.boundingBox[3] > World.cameraY + 184) {
            this.posY = World.cameraY + 184 - this.boundingBox[3] << 8;
        }
        this.terrainType = this.terrainAt();
        this.onSolidTile = this.terrainType != -1 && this.terrainType != 0;
        switch (this.terrainType) {
            case 20: {
                // Above the map: the next room.
                this.leaveRoom();
                return;
            }
            case 8: {
                this.posX += 2048;
                break;
            }
            case 11: {
                this.posX -= 2048;
                break;
            }
            case 0: {
                this.posY -= this.velY;
                this.velY = 0;
                break;
            }
            case 2:
            case 10:
            case 15:
            case 16: {
                this.crash();
                return;
            }
            case 4:
            case 9: {
                // Water sinks the vehicle on land.
                if (this.onLand) {
                    this.crash();
                    return;
                }
                break;
            }
            case 3: {
                // Land stops the vehicle on water.
                if (!this.onLand) {
                    this.crash();
                    return;
                }
                break;
            }
        }
        // Another actor (a turret's damageNearby) may have taken all health.
        if (this.health <= 0) {
            this.crash();
            return;
        }
        if (this.shieldTimer > 0 && --this.shieldTimer == 0) {
            this.shieldActive = false;
        }
        if (this.fireDelay > 0) {
            --this.fireDelay;
        }
        if (this.weaponDelay > 0) {
            --this.weaponDelay;
        }
        if (GameCanvas.isKeyHeld(Player.KEYS_FIRE)) {
            this.fire();
        }
    }

    // Gun shots every few frames, the selected weapon every WEAPON_DELAY frames.
    private void fire() {
        // A moveCode of 1 makes the spawned actor face left; 256 passes this velocity on.
        final int facing = this.facingLeft ? 1 : 0;
        final int moveCode = 256 | facing;
        // Mode 0 (altTheme) uses the even type of each pair, as the world's spawns do.
        final boolean even = World.altTheme;
        if (this.fireDelay == 0) {
            this.spawn(even ? 21 : 22, 0, moveCode);
            if (this.weaponLevel >= 2) {
                // counter > 0 starts the shot at the box edge instead of the middle.
                this.counter = 1;
                this.spawn(even ? 21 : 22, 0, moveCode);
                this.counter = 0;
            }
            this.fireDelay = (this.weaponLevel >= 3) ? Player.FIRE_DELAY / 2 : Player.FIRE_DELAY;
        }
        if (this.weaponDelay > 0) {
            return;
        }
        switch (this.weaponType) {
            case 2: {
                this.spawn(even ? 0 : 1, 0, facing);
                break;
            }
            case 3: {
                this.spawn(even ? 27 : 28, 0, moveCode);
                break;
            }
            case 4: {
                this.spawn(29, 0, moveCode);
                break;
            }
            case 5: {
                this.spawn(even ? 21 : 22, 2, moveCode);
                break;
            }
            case 7: {
                if (this.laserTimer == 0) {
                    this.laserTimer = Player.LASER_TIME;
                }
                break;
            }
            default: {
                return;
            }
        }
        this.weaponDelay = Player.WEAPON_DELAY;
    }

    /**
     * The room change: mode 0 (altTheme) picks the next room from the room graph, mode 1 takes the
     * next of rooms 24..30 and counts the room left as cleared; changeLevel then loads it and
     * carries the player, persistent, to the bottom part of the new map.
     */
    private void leaveRoom() {
        if (World.altTheme) {
            World.chooseNextRoom();
        }
        else {
            World.markCollected(World.currentRoom - 24);
            World.advanceLevel();
        }
        World.changeLevel();
    }

    private void crash() {
        this.health = 0;
        this.velX = 0;
        this.velY = 0;
        this.knockedBack = false;
        this.countdown = Player.WRECK_TIME;
        this.setAnim(Player.SEQUENCE_WRECK, 16);
        this.setMode(0);
    }

    /**
     * Free while the countdown runs; then a bonus life goes first, then a life. With a life left
     * the player comes back on the nearest free column of its row, shielded for a while.
     */
    private void loseLife() {
        if (World.timeLeft <= 0L) {
            if (this.bonusLives > 0) {
                --this.bonusLives;
            }
            else {
                --this.lives;
            }
        }
        if (this.lives < 0) {
            return;
        }
        this.setAnim(Player.SEQUENCE_DRIVE, 16);
        final int x = this.posX;
        for (int step = 0; step <= 20; ++step) {
            // Columns 0, +1, -1, +2, -2 ... from the wreck, 16 px each.
            final int column = ((step & 1) == 0) ? -(step / 2) : ((step + 1) / 2);
            this.posX = x + (column * 16 << 8);
            if (this.terrainAt() == -1) {
                break;
            }
            this.posX = x;
        }
        this.setMode(4);
        this.shieldActive = true;
        this.shieldTimer = Player.SHIELD_TIME;
        this.spawn(20, 0, 0);
    }

    /**
     * 1 shot, 11 hazard and 12 dive wreck the player unless shielded; 3 rams it sideways (argument
     * 2: from the right, 1: from the left); 5, the first touch of a yard, switches land and water.
     * 7 and 8 come only from its own weapons and are ignored; 4 and 10 are Actor's.
     */
    public void handleMessage(final Actor sender, final int message, final int argument) {
        switch (message) {
            case 1:
            case 11:
            case 12: {
                if (this.mode == 4 && this.ready && !this.shieldActive) {
                    this.crash();
                }
                return;
            }
            case 3: {
                if (this.mode == 4) {
                    this.velX = (argument == 2) ? -Player.RAM_SPEED : Player.RAM_SPEED;
                    this.knockedBack = true;
                }
                return;
            }
            case 5: {
                this.setType(this.onLand ? (this.type + 6) : (this.type - 6), -1);
                this.onLand = this.type == 2 || this.type == 3;
                this.mapIndex = (this.type << 8) + this.actorId;
                this.setAnim(this.subtype, 16);
                return;
            }
            case 7:
            case 8: {
                return;
            }
        }
        super.handleMessage(sender, message, argument);
    }
}
