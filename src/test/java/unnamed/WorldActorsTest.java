package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The actor pool in a running game, stepped by World.updateActors with the frame loop parked: a
 * map object marked 0x08 loads into the next slot once it comes into view, overlapping
 * collidable actors bounce off each other and are pushed apart, and a dead actor is compacted
 * behind the live ones, where the next spawn takes it again. Terrain probes and path scans see
 * tiles on either side, and shooters and carriers go on when the pool is full.
 */
public class WorldActorsTest {
    static void loadFromMap() {
        // The first object not loaded yet (room 1: type 6, subtype 0) lies above the start screen.
        int i = 0;
        while ((World.mapData[World.objectOffsets[i] + 4] & 12) != 8) {
            ++i;
        }
        final int record = World.objectOffsets[i];
        World.updateActors();
        assertEquals("out of view", 0, World.mapData[record + 4] & 4);
        final int live = World.activeActorNumber;
        final Actor slot = World.actors[live];
        World.cameraY = World.objectBounds[i][3];
        World.updateActors();
        assertEquals(4, World.mapData[record + 4] & 4);
        assertEquals(live + 1, World.activeActorNumber);
        assertEquals(live + 1, World.currentActorNumber);
        assertTrue(slot.active);
        assertEquals(World.mapData[record + 2], slot.type);
        assertEquals(World.mapData[record + 3], slot.subtype);
        // Loaded once per map load.
        World.updateActors();
        assertEquals(live + 1, World.activeActorNumber);
    }

    static void collideAndCompact() {
        final Player player = World.player;
        final Actor a = player.spawn(4, 1, 0);
        final Actor b = player.spawn(4, 1, 0);
        // 120 px above the player, 8 px apart and closing at 2 px per frame each.
        a.posY = player.posY - (120 << 8);
        b.posY = a.posY;
        b.posX = a.posX + (8 << 8);
        a.velX = 512;
        b.velX = -512;
        World.updateActors();
        // Equal masses swap their velocities, raised by half, and separate moves each out by half
        // the overlap, so the boxes just touch.
        assertEquals(-768, a.velX);
        assertEquals(768, b.velX);
        assertEquals(a.boundingBox[2] - a.boundingBox[0], (b.posX - a.posX) >> 8);
        final int before = World.activeActorNumber;
        a.active = false;
        World.updateActors();
        final int live = World.currentActorNumber;
        assertEquals(live, World.activeActorNumber);
        assertEquals(before - 1, live);
        for (int i = 0; i < live; ++i) {
            assertTrue("slot " + i, World.actors[i].active);
        }
        assertSame(a, World.actors[live]);
        assertEquals(0, a.velX);
        assertSame(a, player.spawn(4, 0, 0));
        assertEquals(live + 1, World.activeActorNumber);
    }

    static void wall(final int column, final int row, final int type) {
        World.tileMap[row * World.mapWidth + column] = (short) ((type < 0) ? 0 : 0x2000 | type << 8);
    }

    /** An actor at a tile centre with a 9 px box, in view. */
    static Actor placed(final int column, final int row) {
        final Actor a = World.player.spawn(4, 1, 0);
        a.posX = (column * 16 + 8) << 8;
        a.posY = (row * 16 + 8) << 8;
        a.boundingBox[0] = -4;
        a.boundingBox[1] = -4;
        a.boundingBox[2] = 4;
        a.boundingBox[3] = 4;
        return a;
    }

    static void terrainAndPaths() {
        final int c = World.cameraX / 16 + 1;
        final int row = World.cameraY / 16 + 5;
        final Actor a = placed(c + 4, row);
        // Sideways into a wall.
        wall(c + 5, row, 3);
        a.velX = 8 << 8;
        a.velY = 0;
        assertEquals(3, a.terrainHit());
        // Up into a tile, with nothing to the left: the vertical hit stands.
        wall(c + 4, row - 1, 5);
        wall(c + 3, row, -1);
        a.velX = -8 << 8;
        a.velY = -8 << 8;
        assertEquals(5, a.terrainHit());
        // A wall between the actor and a player on its left blocks the path.
        wall(c + 2, row, 3);
        final int x = World.player.posX;
        World.player.posX = c * 16 + 8 << 8;
        assertFalse(a.clearPathToPlayer());
        World.player.posX = x;
        // A carrier on the map's right edge flies left to its target column and switches to mode
        // 2 once it is within a step of it, before it overshoots and turns.
        for (int i = 0; i < World.mapWidth; ++i) {
            wall(i, row - 5, -1);
        }
        final Actor carrier = World.player.spawn(15, 3, 0);
        carrier.posX = World.mapWidth * 16 - 8 << 8;
        carrier.posY = (row - 5) * 16 + 8 << 8;
        carrier.mode = 1;
        for (int i = 0; i < 40 && carrier.mode == 1; ++i) {
            carrier.update();
        }
        assertEquals(2, carrier.mode);
        assertTrue("no overshoot", carrier.velX < 0);
    }

    /** Shooters fire and a carrier pays out with all 50 slots in use: the shots are lost. */
    static void fullPool() {
        final Player player = World.player;
        final Actor aiming = placed(0, 0);
        aiming.setType(6, 54);
        final Actor chaser = placed(0, 0);
        chaser.setType(6, 8);
        chaser.mode = 2;
        final Actor escort = placed(0, 0);
        escort.setType(30, 0);
        escort.mode = 2;
        final Actor[] shooters = { aiming, chaser, escort };
        for (int i = 0; i < shooters.length; ++i) {
            shooters[i].posX = player.posX + (20 << 8);
            shooters[i].posY = player.posY - (40 << 8);
            shooters[i].health = 10;
        }
        while (World.activeActorNumber < 49) {
            player.spawn(4, 1, 0);
        }
        final Actor carrier = player.spawn(15, 3, 0);
        assertNull(carrier.target);
        for (int i = 0; i < shooters.length; ++i) {
            // Every 20 frames a shooter starts its firing sequence; the shot leaves when it ends.
            shooters[i].age = 20;
            shooters[i].update();
            shooters[i].age = 21;
            shooters[i].animFinished = true;
            shooters[i].update();
        }
        assertEquals(50, World.activeActorNumber);
        carrier.mode = 7;
        carrier.animFinished = true;
        carrier.update();
        assertEquals(8, carrier.mode);
        assertEquals(4, player.mode);
    }

    public static final class Pool implements Runnable {
        public void run() {
            ScreenManagerTest.mainMenu();
            Emulator.key(53);
            GameStartTest.waitForState(4);
            Emulator.betweenFrames(new Runnable() {
                public void run() {
                    loadFromMap();
                    collideAndCompact();
                    terrainAndPaths();
                    fullPool();
                }
            });
        }
    }

    @Test
    public void mapObjectsLoadCollideAndAreCompactedInThePool() throws Exception {
        Emulator.inGame(Pool.class);
    }
}
