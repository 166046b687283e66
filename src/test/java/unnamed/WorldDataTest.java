package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * The world's data in a running game: every sprite, image and room loads through World's readers
 * with the sequences its actors play, and a new game in each mode runs on from its start room.
 * Rectangle and frame indices, durations and lengths in a sprite are unsigned bytes.
 * The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldDataTest {
    /**
     * Sequences each sprite needs: Actor plays the subtype as the sequence (player 0..2, 18-20,
     * 33 and 34 the placed subtype); 36/37 are the HUD and 38 the press-key title.
     */
    static final int[] SEQUENCES = {2, 2, 3, 3, 6, 6, 62, 62, 3, 3, 35, 35, 2, 2, 10, 10, 6, 6, 1, 1, 1,
        9, 9, 5, 5, 8, 8, 6, 6, 6, 9, 9, 0, 1, 1, 0, 16, 16, 2};

    /**
     * 129 one-part frames, frame i showing rectangle i of width i + 1, and one sequence: frame 128
     * for 200 ticks, then frame 0. Played once, it is still on its first entry after two ticks.
     */
    static void unsignedSprite() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final Sprite sprite = new Sprite();
        try {
            out.writeShort(World.sprites[0].imageIndex);
            out.writeShort(129);
            out.writeByte(0);
            for (int i = 0; i < 129; ++i) {
                out.write(new byte[] { 0, 0, (byte) (i + 1), 1 });
            }
            out.writeShort(129);
            for (int i = 0; i < 129; ++i) {
                out.write(new byte[] { 0, 0, 1, (byte) i, 0, 0, 0 });
            }
            out.writeShort(1);
            out.write(new byte[] { 6, 2, (byte) 128, (byte) 200, 0, 1, 0 });
            sprite.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        } catch (final Exception e) {
            throw new RuntimeException(e.toString());
        }
        assertEquals(129, sprite.frameSizes[128 * 2]);
        assertEquals(129, sprite.getMaxWidth(0));
        assertTrue(sprite.playSequence(0, 0, 0, 20, false, false, false));
        assertTrue(sprite.playSequence(0, 0, 0, 20, false, false, false));
    }

    public static final class Load implements Runnable {
        public void run() {
            ScreenManagerTest.mainMenu();
            World.loadSprites();
            World.loadImages(-1);
            assertEquals(SEQUENCES.length, World.sprites.length);
            for (int i = 0; i < SEQUENCES.length; ++i) {
                final Sprite sprite = World.sprites[i];
                assertTrue("sprite " + i, sprite.sequenceData.length >= SEQUENCES[i]);
                for (int q = 0; q < sprite.sequenceData.length; ++q) {
                    assertTrue("sprite " + i + " sequence " + q, sprite.sequenceLengths[q] > 0);
                    for (int e = 0; e < sprite.sequenceLengths[q]; ++e) {
                        assertTrue(sprite.getSequenceFrame(q, e) < sprite.frameData.length);
                    }
                }
                assertNotNull("image of sprite " + i, World.images[sprite.imageIndex]);
            }
            for (int id = 0; id < 30; ++id) {
                World.altTheme = id < 23;
                World.loadMapData(id);
                World.loadMap(id);
                World.loadImages(id);
                assertNotNull("tileset of room " + id, World.tilesetImage);
                assertEquals(World.mapWidth * World.mapHeight, World.tileMap.length);
                int players = 0;
                for (int i = 0, p = 2; i < World.readUShort(World.mapData, 0); ++i, p += 1 + World.readUShort(World.mapData, p)) {
                    final int type = World.mapData[p + 2];
                    assertTrue("room " + id, World.mapData[p + 3] < World.sprites[type].sequenceData.length);
                    players += (type == 2 || type == 3) ? 1 : 0;
                }
                // Only the start rooms of the two modes hold the player.
                assertEquals("room " + id, (id == 0 || id == 23) ? 1 : 0, players);
            }
            World.altTheme = GameCanvas.mode == 0;
            Emulator.betweenFrames(new Runnable() {
                public void run() {
                    unsignedSprite();
                }
            });
        }
    }

    @Test
    public void test1EverySpriteImageAndRoomLoads() throws Exception {
        Emulator.inGame(Load.class);
    }

    /** Drives up for a while: the room changes and the frame loop keeps going. */
    static void driveFrom(final int startRoom, final int playerType) {
        ScreenManagerGameTest.waitForState(4);
        assertEquals(startRoom, World.currentRoom);
        assertEquals(playerType, World.player.type);
        final int frame = GameCanvas.frame;
        Emulator.send(-1, true);
        for (int i = 0; i < 6; ++i) {
            Emulator.frames(50);
        }
        Emulator.send(-1, false);
        assertTrue("frame loop", GameCanvas.frame >= frame + 300);
        assertEquals(4, GameCanvas.state);
        assertTrue(World.currentRoom != startRoom);
    }

    public static final class Play implements Runnable {
        public void run() {
            Emulator.key(53);
            driveFrom(1, 2);
            ScreenManagerGameTest.newGameInMode1();
            driveFrom(24, 3);
        }
    }

    @Test
    public void test2ANewGameInEachModeRunsFromItsStartRoom() throws Exception {
        Emulator.inGame(Play.class);
    }
}
