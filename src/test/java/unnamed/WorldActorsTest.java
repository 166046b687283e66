package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The actor pool in a running game, stepped by World.updateActors with the frame loop parked: a
 * map object marked 0x08 loads into the next slot once it comes into view, overlapping
 * collidable actors bounce off each other and are pushed apart, and a dead actor is compacted
 * behind the live ones, where the next spawn takes it again.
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

    public static final class Pool implements Runnable {
        public void run() {
            ScreenManagerTest.mainMenu();
            Emulator.key(53);
            GameStartTest.waitForState(4);
            Emulator.betweenFrames(new Runnable() {
                public void run() {
                    loadFromMap();
                    collideAndCompact();
                }
            });
        }
    }

    @Test
    public void mapObjectsLoadCollideAndAreCompactedInThePool() throws Exception {
        Emulator.inGame(Pool.class);
    }
}
