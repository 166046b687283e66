/*
 * Keeps the whole game state in static fields and runs each room of play. Map objects become
 * pooled actors as they scroll into view, and each frame those actors are updated, compacted,
 * sorted and collided while enemies and items spawn on a frame interval. Loading is split over
 * successive frames by loadForState and enterState, which switch on GameCanvas.frame; later room
 * moves go through chooseNextRoom or advanceLevel, which set nextLevel and the shift offsets, and
 * then changeLevel loads the new room. The map is drawn through a 208x208 buffer reused
 * cyclically, so only newly visible tile strips are painted, and packed resources must be read as
 * openFileInputStream, getPackedSize, closePacked because they share packedOffsets. Score,
 * countdown, milestones, achievements and medals live here too, the last two stored in GameUtil
 * records 3 and 4.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World {
  /**
   * Read and cleared by trySpawnEnemy on its next spawn tick, where it sets slot 6 after all theme
   * rules have run.
   */
  public static boolean forceSpecial;

  /**
   * Filled by loadSprites; slots 36 and 37 hold the HUD sprite for mode 1 and for the other modes.
   */
  public static Sprite[] sprites;
  /**
   * Parallel to resourceNames by index and sized 41 by loadImages; slot tileDataIds holds the
   * current tileset.
   */
  public static Image[] images;

  /**
   * Raw object records of the current room: a big-endian unsigned short count at 0, then records
   * from offset 2, each with a length field at its start, a type byte at +2, a flag byte at +4 and
   * bounds at +10 to +17. Flag bit 8 lets updateActors spawn the record and bit 4 marks it as
   * already loaded.
   */
  public static byte[] mapData;
  public static int objectCount;
  public static short[][] objectBounds;  // left, top, right, bottom
  /**
   * Start offset of each record in mapData, cast to short, so it indexes correctly only while
   * records start below 32768.
   */
  public static short[] objectOffsets;
  /**
   * loadLevel creates it only when null, so it carries over room changes until resetActors(true)
   * clears it; loadLevel puts it in the first actor slot.
   */
  public static Player player;

  public static boolean altTheme;
  public static boolean isSpecialMode;
  public static boolean isCrouching;
  public static boolean levelAdvanced;
  /**
   * Lets the alternative theme spawn its roaming item once; trySpawnEnemy clears it, and
   * resetActors and chooseNextRoom set it again.
   */
  public static boolean firstSpawn = true;
  /**
   * Frames left for the current message; setMessage sets 32 and drawMessage counts down.
   */
  public static int notificationTimer;

  public static int[] tempIds;

  /**
   * Pool of 50 actors reused across loads: live ones at the front in mapIndex order, released ones
   * behind them ready for Actor.load.
   */
  public static Actor[] actors;
  // buffers used to split the actors into alive and released ones
  public static Actor[] actorsBufA = new Actor[50];
  public static Actor[] actorsBufB = new Actor[50];
  /**
   * Live actors that update, draw and collide; objects loaded this frame sit between this count
   * and activeActorNumber and are first updated on the next frame.
   */
  public static int currentActorNumber;
  /**
   * Next free pool slot; updateActors sets it back to the live count after compaction.
   */
  public static int activeActorNumber;

  /**
   * One-based room number for changeLevel, which reads file nextLevel - 1.
   */
  public static int nextLevel;
  /**
   * Offsets in whole tiles that changeLevel applies to persistent actors and then zeroes.
   */
  public static int lastAdjustX;
  public static int lastAdjustY;

  /**
   * True when player.type is 8 or 9; then updateActors runs trySpawnItem instead of trySpawnEnemy.
   */
  public static boolean playerOnWater;
  public static int messageId;
  /**
   * Fixed point with 8 fraction bits; drawAimLine shifts by 8 to get pixels.
   */
  public static int aimX;
  public static int aimY;

  /**
   * Indexed by pickEnemyFlag when it is below 6.
   */
  public static final int[] ENEMY_SUBTYPES = {0, 5, 12, 17, 20, 23, 30, 16};
  /**
   * 80 frames, or 70 in the alternative theme, minus pmDifficultyAdjust; with the adjust in 0 to
   * 40, as increaseDifficulty and resetCounters keep it, this ranges 40 to 80 or 30 to 70 and is
   * never zero, so the modulo tests stay defined.
   */
  public static int spawnEnemyInterval;
  public static int pickEnemyFlag;
  public static boolean specialBonusInit;
  public static int pmDifficultyAdjust;
  /**
   * Enemy spawns counted against roaming item spawns in spawnedLoopCount; when their integer ratio
   * passes 8 a roaming item is forced. spawnedLoopCount starts at 1, so the first ratio divides by
   * one.
   */
  public static int spawnedEnemyTotal;
  public static int spawnedLoopCount = 1;
  public static final int[] ITEM_SUBTYPES = {0, 1};
  /**
   * Gate for the single item of slot 2 in trySpawnItem; cleared on spawn and set again by
   * resetCounters.
   */
  public static boolean pmHandMadeSpawnItem = true;
  public static boolean pmSpecialItemRoaming = true;
  /**
   * While positive, or while the player is out of play, rolls for slot 1 fall back to slot 0.
   */
  public static int pmSlowDelay;
  /**
   * While positive, or while the player is out of play, rolls for slot 7 fall back to slot 2.
   */
  public static int pmGlassDelay;

  /**
   * Cached HUD sprite shared by drawScoreBar and drawStatusBar.
   */
  private static Sprite hudSprite;
  /**
   * HUD sequence shown for the speed level; drawStatusBar recomputes it on every call.
   */
  private static int statusFrame = 3;
  /**
   * Holds the speedLevel that last started a flash, not a sequence index.
   */
  private static int lastStatusFrame = 2;
  /**
   * False while the 20-frame flash that follows a speed change is running.
   */
  private static boolean speedFlashDone = true;
  public static boolean reloadHudSprite;
  private static int speedFlashFrames;
  private static int liveFrame;

  /**
   * Rebuilt by drawScoreBar only when score differs from lastScore, and set to 0 when a new game
   * loads.
   */
  private static TextLabel scoreLabel = new TextLabel("0");
  private static TextLabel timerLabel = new TextLabel("999");
  public static TextLabel livesLabel;
  public static TextLabel bonusLivesLabel;
  /**
   * Wall-clock marks for the countdown; lastMillis is the time of the last tick.
   */
  public static long curMillis = System.currentTimeMillis();
  public static long lastMillis = System.currentTimeMillis();
  /**
   * Counted down by drawScoreBar while timerOn is set, and refilled to 999 by resetTimer.
   */
  public static long timeLeft = 999L;           // go to next stage timer
  public static boolean timerOn;
  public static boolean timedIsStopped;
  public static boolean gameOver;

  /**
   * Map file id loaded by enterState, copied from initLevel at frame 1.
   */
  public static int loadingLevel;
  /**
   * Stays -1 until resetStartLevel sets 0 or 23; enterState frame 13 sets it back to -1.
   */
  public static int initLevel = -1;

  /**
   * Raw tileset bytes and palette read in the alternative theme, from which rebuildTileset makes
   * palette variants.
   */
  public static byte[] altTileData;
  public static byte[] altTilePalette;
  public static int paletteIndex;

  /**
   * Resource file names from loadStringTable; loadImages reads the first 41, so the table must
   * hold at least that many.
   */
  public static String[] resourceNames;

  /**
   * Entry count and big-endian end offsets of the packed file opened last; closePacked drops the
   * offsets.
   */
  public static int packedEntryCount;
  public static byte[] packedOffsets;

  /**
   * World pixel of the view's top-left corner; the view is 176 by 184 pixels.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Largest camera position, the map size in pixels minus the view, set by loadMap.
   */
  public static int cameraAdjustXMax;
  public static int cameraAdjustYMax;
  /**
   * Screen row on which the camera keeps the player, clamped to 115..161 by updateCamera.
   */
  public static int cameraAdjustY;
  /**
   * Makes drawLayerRegionTile repaint the whole view, and while set lets updateCamera move the
   * camera down.
   */
  public static boolean drawBackground;

  /**
   * Index into images of the tileset for the current map, read from the map file.
   */
  public static int tileDataIds;
  public static Image tilesetImage;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Tiles per row of tilesetImage, its width divided by 16.
   */
  private static int tilesetColumns;
  /**
   * Row-major map of mapWidth times mapHeight shorts: the low byte is the tile index, 0x4000 and
   * 0x8000 are flip flags, and 0x2000 marks a tile type held in bits 8 to 12.
   */
  public static short[] tileMap;

  // tile range already drawn into the cyclic buffer
  private static int drawnLeftTile;
  private static int drawnTopTile;
  private static int drawnRightTile;
  private static int drawnBottomTile;

  /**
   * 208 is 13 tiles of 16 pixels; the view spans at most 12 columns and 13 rows of tiles, so no
   * buffer cell is needed twice at once.
   */
  public static Image imgBuf;
  public static Graphics bufGraphics;

  public static int score;
  public static int lastScore;
  /**
   * Frame at which timeOut was last seen clear; updateTimeOut measures the timeout from it.
   */
  public static int checkedTimeAdded;
  public static int timedNextChecked;
  public static boolean timeOut;
  /**
   * Y pixel the player must rise 35 pixels above to earn the next height bonus.
   */
  public static int continueFallThreshholdPos;
  public static int playerFallingPosY;
  public static boolean firstHighFall = true;
  /**
   * Milestones passed so far; the next bonus life comes at (milestoneStage + 1) * disSpMilestone
   * points.
   */
  public static int milestoneStage;
  public static int disSpMilestone = 10000;
  /**
   * One flag per achievement, 1 when earned, stored as record 3.
   */
  public static int[] achievements = new int[5];
  /**
   * Incremented for each level start in enterState and each wrap in advanceLevel; a count above 12
   * earns achievement 2.
   */
  public static int levelLimitCount;
  public static int scoreEvents;
  public static int kills;
  /**
   * Bit mask filled by markCollected.
   */
  public static int clearedLevels;
  /**
   * Achievements earned this session as bits; a change from savedAchievementBits triggers a save.
   */
  public static int achievementBits;
  public static int savedAchievementBits;
  /**
   * One byte per medal, 1 when earned, stored as record 4.
   */
  public static byte[] medals = new byte[3];
  public static boolean medalEarned;
  public static boolean isBonusItem;
  public static int lastMedal;
  public static boolean notice;
  public static int newMedals;
  /**
   * Score needed for medals 0, 1 and 2.
   */
  public static int[] medalScores = {10000, 15000, 25000};
  public static int[] medalIds = {0, 1, 2};
  /**
   * Room the player came from, used with currentRoom to route the next room.
   */
  public static int origin = 1;
  public static int currentRoom = 1;
  /**
   * Palette of the current room, set from nextPalette by rebuildTileset.
   */
  public static int roomPalette;
  public static int nextPalette;
  /**
   * Hub room entries counted by chooseNextRoom and tested by isSpecialEvent.
   */
  public static int hubVisits;

  /**
   * Runs one simulation step: spawn, load visible objects, update, release and compact, sort, then
   * collide.
   */
  public static final void updateActors() {
    if (player.type != 8 && player.type != 9) {
      playerOnWater = false;
    } else {
      playerOnWater = true;
    }
    if (!playerOnWater) {
      trySpawnEnemy(GameCanvas.frame);
    } else {
      trySpawnItem(GameCanvas.frame);
    }
    pmSpecialItemRoaming = true;

    // load the map objects that came into view and are not loaded yet
    for (int i = 0; i < objectCount; i++) {
      // An object loads only while its flag byte lacks bit 4 and has bit 8, it passes isOnScreen,
      // and a pool slot is free; the slot at activeActorNumber holds a released actor from an
      // earlier compaction or a fresh one from loadLevel.
      if ((mapData[objectOffsets[i] + 4] & 4) == 0 && isOnScreen(cameraX, cameraY, i)
          && (mapData[objectOffsets[i] + 4] & 8) != 0 && activeActorNumber < 50) {
        actors[activeActorNumber++].load(mapData, objectOffsets[i]);
        // Setting bit 4 stops the same record from loading again on later frames.
        mapData[objectOffsets[i] + 4] |= 4;
      }
    }

    // Only the live prefix is updated; actors loaded just above sit past currentActorNumber and
    // first update on the next frame.
    for (int i = 0; i < currentActorNumber; i++) {
      actors[i].update();
    }

    int liveActorCount = 0;
    int deadActorCount = 0;
    for (int i = 0; i < activeActorNumber; i++) {
      if (actors[i].active) {
        // A live actor releases only when it is flagged doRelease and doomed, is not blocked, and
        // canRelease allows it; if awardKillScore returns false it stays active and doomed and
        // loses only the doRelease flag.
        if (actors[i].doRelease && !actors[i].isBlocked(0) && actors[i].doomed && actors[i].canRelease()) {
          if (actors[i].awardKillScore()) {
            actors[i].doomed = false;
            actors[i].active = false;
          }
          actors[i].doRelease = false;
        }
        // An actor deactivated just above is still kept in the live list this frame, so it is
        // compacted out on the next call.
        actorsBufA[liveActorCount++] = actors[i];
      } else {
        // A dead actor that is still flagged releases here without checking isBlocked and
        // regardless of the awardKillScore result.
        if (actors[i].doRelease && actors[i].canRelease() && actors[i].doomed) {
          actors[i].doomed = false;
          actors[i].awardKillScore();
          actors[i].doRelease = false;
        }
        // Dead actors have their motion reset before they are parked at the back for reuse.
        actors[i].resetMotion();
        actorsBufB[deadActorCount++] = actors[i];
      }
    }

    // alive actors first, released ones behind them for reuse
    System.arraycopy(actorsBufA, 0, actors, 0, liveActorCount);
    System.arraycopy(actorsBufB, 0, actors, liveActorCount, deadActorCount);

    // Both counts become the live count, so the next free slot is the first one behind the live
    // actors.
    currentActorNumber = liveActorCount;
    activeActorNumber = liveActorCount;
    if (currentActorNumber + 10 > 50) {
      new StringBuffer().append("Current Active Actor Number is ").append(currentActorNumber).toString();
    }

    // Quicksort orders the live actors by mapIndex for draw order; only the live prefix is sorted,
    // released slots behind it keep their positions.
    sortByDrawOrder(0, currentActorNumber - 1, actors);
    // Runs after sorting, so pairs are met in draw order.
    resolveCollisions();
  }

  /**
   * Draws only live actors that pass isOnScreenVertically and have idle set; array order follows
   * mapIndex, so higher mapIndex draws on top, and the aim line and message then draw over every
   * actor.
   */
  public static final void render() {
    for (int i = 0; i < currentActorNumber; i++) {
      if (actors[i].isOnScreenVertically() && actors[i].idle) {
        actors[i].drawAnim(cameraX, cameraY);
      }
    }
    if (player.laserTimer > 0) {
      drawAimLine();
    }
    drawMessage();
  }

  /**
   * A new message replaces the current one and shows for 32 frames.
   */
  public static final void setMessage(int textId) {
    messageId = textId;
    notificationTimer = 32;
  }

  public static final void drawMessage() {
    if (notificationTimer > 0) {
      --notificationTimer;
      // Anchor 3 is HCENTER | VCENTER, which centers the text on the point (88, 73).
      GameCanvas.fonts[0].drawText(GameCanvas.graphics, 88, 73, GameUtil.getText(messageId), 3);
    }
  }

  /**
   * Draws a beam four pixels wide from the aim point up to the top of the screen, except when
   * laserTimer is 29 or 27.
   */
  public static final void drawAimLine() {
    if (player.laserTimer == 29 || player.laserTimer == 27) {
      return;
    }
    int aimScreenX = (aimX >> 8) - cameraX;
    int aimScreenY = (aimY >> 8) - cameraY;
    int topY = 0;

    GameCanvas.graphics.setColor(0xF8F7FD);
    GameCanvas.graphics.drawLine(aimScreenX - 1, aimScreenY, aimScreenX - 1, topY);
    GameCanvas.graphics.drawLine(aimScreenX, aimScreenY, aimScreenX, topY);
    // The outer two columns turn blue when laserTimer & 3 is nonzero: laserTimer 26 gives 2 and
    // blue edges, while 28 gives 0 and all four columns keep the light color.
    if ((player.laserTimer & 3) != 0) {
      GameCanvas.graphics.setColor(0x089FF8);
    }
    GameCanvas.graphics.drawLine(aimScreenX - 2, aimScreenY, aimScreenX - 2, topY);
    GameCanvas.graphics.drawLine(aimScreenX + 1, aimScreenY, aimScreenX + 1, topY);
  }

  public static final void resolveCollisions() {
    // Each solid pair is handled once, i < j; handleMessage runs in phase 0 before and phase 1
    // after separate, and separate runs only from the lower index.
    for (int i = 0; i < currentActorNumber - 1; i++) {
      if (actors[i].isCollidable()) {
        for (int j = i + 1; j < currentActorNumber; j++) {
          // Overlap is tested once, from actor i's side.
          if (actors[j].isCollidable() && actors[i].overlaps(actors[j])) {
            actors[i].handleMessage(actors[j], 4, 0);
            actors[j].handleMessage(actors[i], 4, 0);
            actors[i].bounce(actors[j]);
            actors[j].bounce(actors[i]);
            actors[i].separate(actors[j]);
            actors[i].handleMessage(actors[j], 4, 1);
            actors[j].handleMessage(actors[i], 4, 1);
          }
        }
      }
    }
  }

  /**
   * Steps 0, 10, 20, 30, 40 and then stays at 40, so the enemy interval falls from 80 to no less
   * than 40 frames.
   */
  public static final void increaseDifficulty() {
    pmDifficultyAdjust = pmDifficultyAdjust + 10;
    if (pmDifficultyAdjust > 40)
      pmDifficultyAdjust = 40;
  }

  /**
   * Every spawnEnemyInterval frames this rolls a slot from 0 to 10, applies the theme and item
   * rules, then spawns the matching enemy, escort or roaming item through player.spawn.
   */
  public static final void trySpawnEnemy(int frame) {
    if (altTheme)
      spawnEnemyInterval = 70 - pmDifficultyAdjust;
    else
      spawnEnemyInterval = 80 - pmDifficultyAdjust;

    // if enemy spawning paused
    if (Actor.allStopped || player.inPlay == 0) {
      return;
    }
    // The +1 offsets the trigger so frame 0 never spawns; e.g. with interval 80 spawns happen at
    // frames 79, 159, and so on.
    if ((frame + 1) % spawnEnemyInterval != 0) {   // +1 to avoid first turn spawn
      return;
    }
    // Both themes roll 0 to 139.
    if (altTheme)
      pickEnemyFlag = randomInt(140);
    else
      pickEnemyFlag = randomInt(140);

    // Rolls map as 0-14 to slot 0, 15-19 to 1, 20-29 to 2, 30-44 to 3, 45-59 to 4, 60-74 to 5,
    // 75-84 to 6, 85-99 to 7, 100-109 to 8, 110-129 to 9 and 130-139 to 10; for example 92 gives
    // slot 7 when pmGlassDelay allows it, and slot 2 otherwise.
    if (pickEnemyFlag < 15) {
      pickEnemyFlag = 0;
      spawnedEnemyTotal++;
    } else if (pickEnemyFlag < 20) {
      if (pmSlowDelay <= 0 && player.inPlay != 0)
        pickEnemyFlag = 1;
      else
        pickEnemyFlag = 0;
      spawnedEnemyTotal++;
    } else if (pickEnemyFlag < 30) {
      pickEnemyFlag = 2;
      spawnedEnemyTotal++;
    } else if (pickEnemyFlag < 45) {
      pickEnemyFlag = 3;
      spawnedEnemyTotal++;
    } else if (pickEnemyFlag < 60) {
      pickEnemyFlag = 4;
      spawnedEnemyTotal++;
    } else if (pickEnemyFlag < 75) {
      pickEnemyFlag = 5;
      spawnedEnemyTotal++;
    } else if (pickEnemyFlag < 85) {
      // Slot 6 needs specialBonusInit; otherwise the roll counts as slot 0.
      if (specialBonusInit)
        pickEnemyFlag = 6;
      else
        pickEnemyFlag = 0;
      spawnedEnemyTotal++;
    } else if (pickEnemyFlag < 100) {
      if (pmGlassDelay <= 0 && player.inPlay != 0) {
        pickEnemyFlag = 7;
        // Picking a roaming item counts toward spawnedLoopCount instead of spawnedEnemyTotal.
        spawnedLoopCount++;
      } else {
        pickEnemyFlag = 2;
        spawnedEnemyTotal++;
      }
    } else if (pickEnemyFlag < 110) {
      pickEnemyFlag = 8;
      spawnedEnemyTotal++;
    } else if (pickEnemyFlag < 130) {
      pickEnemyFlag = 9;
      spawnedEnemyTotal++;
    } else if (pickEnemyFlag < 140) {
      pickEnemyFlag = 10;
      spawnedEnemyTotal++;
    }
    // The alternative theme has no slots 8 to 10 and rerolls them as 0 to 6.
    if (altTheme && (pickEnemyFlag == 9 || pickEnemyFlag == 10 || pickEnemyFlag == 8)) {
      pickEnemyFlag = randomInt(7);
    }

    // force a roaming item after too many enemies
    if (pickEnemyFlag != 7 && spawnedLoopCount != 0 && spawnedEnemyTotal / spawnedLoopCount > 8
        && player.inPlay != 0) {
      pickEnemyFlag = 7;
      spawnedLoopCount++;
    }

    // In mode 1 an earned medal sets isBonusItem, and from then on every spawn tick picks the
    // roaming item while the player is in play.
    if (GameCanvas.mode == 1 && pickEnemyFlag != 7 && isBonusItem && player.inPlay != 0) {
      pickEnemyFlag = 7;
    }
    // roaming item appears only once in the alternative theme
    if (pickEnemyFlag == 7 && altTheme) {
      if (firstSpawn) {
        firstSpawn = false;
      } else {
        pickEnemyFlag = randomInt(5);
      }
    }
    // So in the alternative theme an escort comes only through forceSpecial, which is applied
    // after this.
    if (altTheme && pickEnemyFlag == 6) {
      pickEnemyFlag = randomInt(5);
    }

    if (forceSpecial) {
      pickEnemyFlag = 6;
      forceSpecial = false;
    }
    // While any active slot holds a type 14 or 15 actor with one of these subtypes, no roaming
    // item spawns and this tick spawns nothing at all.
    if (pickEnemyFlag == 7) {
      boolean itemAbsent = true;
      for (int i = 0; i < activeActorNumber; i++) {
        Actor actor = actors[i];
        if ((actor.type == 15 || actor.type == 14)
            && (actor.subtype == 3 || actor.subtype == 5 || actor.subtype == 6 || actor.subtype == 7 || actor.subtype == 9))
          itemAbsent = false;
      }
      if (!itemAbsent) {
        return;  // such an item is already present
      }
    }

    // Slots 0..5 index ENEMY_SUBTYPES; randomInt(7) and randomInt(5) above keep the
    // alternative theme at 6 or below.
    if (pickEnemyFlag < 6) {
      if (altTheme) {
        // The alternative theme spawns type 6 enemies and the other theme type 7, from the same
        // subtype table.
        player.spawn(6, ENEMY_SUBTYPES[pickEnemyFlag], 0);
        return;
      }
      player.spawn(7, ENEMY_SUBTYPES[pickEnemyFlag], 0);
      return;
    }
    // bonus item
    if (pickEnemyFlag == 6) {
      // pmSpecialItemRoaming is set true at the top of every updateActors call and cleared by a
      // living escort's update, so a new escort spawns only while none is out.
      if (pmSpecialItemRoaming) {
        pmSpecialItemRoaming = false;
        Actor escort;
        if (altTheme)
          escort = player.spawn(30, 0, 0);
        else
          escort = player.spawn(31, 0, 0);
        if (escort != null) {
          escort.state = 21;
          escort.timer = 20;
        }
      }
      return;
    }
    // roaming item
    if (pickEnemyFlag == 7) {
      Actor roamingItem;
      if (altTheme)
        roamingItem = player.spawn(15, 3, 0);
      else
        roamingItem = player.spawn(14, 3, 0);
      if (roamingItem != null)
        roamingItem.state = 14;
      return;
    }
    if (pickEnemyFlag == 8) {
      if (altTheme)
        return;
      player.spawn(7, 27, 0);
      return;
    }
    if (pickEnemyFlag == 9) {
      if (altTheme)
        return;
      player.spawn(7, 34, 0);
      return;
    }
    if (pickEnemyFlag == 10) {
      if (altTheme)
        return;
      player.spawn(7, 54, 0);
    }
  }

  /**
   * Runs instead of trySpawnEnemy while playerOnWater is set and shares spawnEnemyInterval; once
   * every interval it rolls for one of four items.
   */
  public static final void trySpawnItem(int frame) {
    if (altTheme)
      spawnEnemyInterval = 70 - pmDifficultyAdjust;
    else
      spawnEnemyInterval = 80 - pmDifficultyAdjust;

    // if enemy spawning paused
    if (Actor.allStopped || player.inPlay == 0) {
      return;
    }
    // No +1 here, so frame 0 spawns when frame is a multiple of the interval.
    if (frame % spawnEnemyInterval != 0) {
      return;
    }
    int roll;
    // The alternative theme rolls 0 to 99 and so reaches only slots 0 and 1; the other theme rolls
    // 0 to 199, a quarter for each slot, so for example 137 gives slot 2.
    if (altTheme)
      roll = randomInt(100);
    else
      roll = randomInt(200);

    if (roll < 50) {
      roll = 0;
    } else if (roll < 100) {
      roll = 1;
    } else if (roll < 150) {
      roll = 2;
    } else if (roll < 200) {
      roll = 3;
    }
    switch (roll) {
    case 0:
    case 1:
      // Slots 0 and 1 spawn subtypes 0 and 1, as type 10 in the alternative theme and type 11
      // otherwise.
      if (altTheme) {
        player.spawn(10, ITEM_SUBTYPES[roll], 0);
        return;
      }
      player.spawn(11, ITEM_SUBTYPES[roll], 0);
      return;
    case 2:
      if (altTheme)
        return;
      // This item spawns again once the last one is cleared or resetCounters sets the flag.
      if (pmHandMadeSpawnItem) {
        pmHandMadeSpawnItem = false;
        Actor item = player.spawn(11, 29, 0);
        if (item != null)
          item.state = 11;
        return;
      }
      // With the flag clear, slot 2 spawns nothing this tick.
      break;
    case 3:
      if (altTheme)
        return;
      player.spawn(11, 5, 0);
      break;
    default:
      break;
    }
  }

  /**
   * Draws the top bar: the score or the timeout text, text 84 at the right and the countdown, and
   * advances the countdown.
   */
  public static final void drawScoreBar() {
    // The origin moves down 14 pixels, so items drawn at y -14 land on the top screen row, and the
    // clip starts there.
    GameCanvas.graphics.translate(0, 14);
    GameCanvas.graphics.setClip(0, -14, 176, 234);

    // The HUD sprite is picked again after reloadHudSprite is raised, e.g. after the mode changes.
    if (hudSprite == null || reloadHudSprite) {
      hudSprite = sprites[GameCanvas.mode == 1 ? 36 : 37];
      reloadHudSprite = false;
    }
    // Sequence 0 is anchored by its bottom-left corner on translated row 0, which is screen row
    // 14, so it fills the bar above that row.
    hudSprite.playSequence(0, 88, 0, Graphics.BOTTOM | Graphics.LEFT, false, false, true);

    if (!timeOut) {
      if (lastScore != score)
        scoreLabel = new TextLabel(score + "");
      GameCanvas.fonts[0].drawText(GameCanvas.graphics, 5, -14, scoreLabel, Graphics.TOP | Graphics.LEFT);
    } else {
      // While timeOut is set, text 103 replaces the score.
      GameCanvas.fonts[0].drawText(GameCanvas.graphics, 5, -14, GameUtil.getText(103), Graphics.TOP | Graphics.LEFT);
    }

    // top right
    GameCanvas.fonts[0].drawText(GameCanvas.graphics, 171, -14, GameUtil.getText(84), Graphics.TOP | Graphics.RIGHT);

    if (timerOn) {
      // A tick needs more than 83 ms since the last one, so a full count of 999 lasts at least
      // about 84 seconds; time beyond one tick between calls is not carried over.
      curMillis = System.currentTimeMillis();
      // The countdown ticks once every 83 ms or more, about 12 times a second, and pauses while
      // player.stopped is 1; at zero the timer turns itself off.
      if (curMillis - lastMillis > 83L) {
        lastMillis = curMillis;
        if (timeLeft > 0L) {
          if (player.stopped != 1) {
            timeLeft--;
          }
        } else {
          timerOn = false;
        }
      }
    }
    // The label is rebuilt on every call.
    timerLabel = new TextLabel(timeLeft + "");
    GameCanvas.fonts[0].drawText(GameCanvas.graphics, 88, -14, timerLabel, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Draws the lives or item icon, the speed frame, the facing arrow and the bonus lives in the
   * 22-pixel strip at rows 184 to 205, then restores the full-screen clip.
   */
  public static final void drawStatusBar() {
    // A change of speedLevel shows the speedLevel + 3 frame for 20 frames (counted by
    // speedFlashFrames below), then returns to the plain speedLevel frame.
    if (lastStatusFrame == player.speedLevel && speedFlashDone) {
      statusFrame = player.speedLevel;
    } else if (lastStatusFrame != player.speedLevel && speedFlashDone) {
      statusFrame = player.speedLevel + 3;
      lastStatusFrame = player.speedLevel;
      speedFlashDone = false;
    } else if (lastStatusFrame == player.speedLevel && !speedFlashDone) {
      statusFrame = player.speedLevel + 3;
    } else {
      // Reached when speedLevel changes again during a flash: the plain frame shows and
      // lastStatusFrame is left as it is, so a new flash starts once the current one ends.
      statusFrame = player.speedLevel;
    }

    // Maps speed frames 1, 2, 3 to sequences 3, 2, 1 and flash frames 4, 5, 6 to sequences 8, 7,
    // 6; any other value shows 1. For example, speedLevel going from 1 to 2 gives 5, shown as
    // sequence 7 for 20 calls, then 2, shown as 2.
    switch (statusFrame) {
    case 1:
      statusFrame = 3;
      break;
    case 2:
      statusFrame = 2;
      break;
    case 3:
      statusFrame = 1;
      break;
    case 4:
      statusFrame = 8;
      break;
    case 5:
      statusFrame = 7;
      break;
    case 6:
      statusFrame = 6;
      break;
    default:
      statusFrame = 1;
      break;
    }

    GameCanvas.graphics.setClip(0, 184, 176, 22);
    int fontH = GameCanvas.fonts[0].getHeight();

    if (hudSprite == null)
      hudSprite = sprites[GameCanvas.mode == 1 ? 36 : 37];

    // status strip background
    hudSprite.playSequence(0, 88, 184, Graphics.TOP | Graphics.LEFT, false, false, true);

    // The lives count shows only with itemType 1; items 4, 5 and 7 show an icon only in mode 1.
    if (player.lives > 0 && player.itemType == 1) {
      hudSprite.playSequence(4, 3, 195, Graphics.VCENTER | Graphics.LEFT, false, false, true);
      livesLabel = new TextLabel("X" + player.lives);
      // The label sits 2 pixels right of the icon, centered in the strip: a font 12 pixels high
      // gives y = 184 + 5 = 189.
      GameCanvas.fonts[0].drawText(GameCanvas.graphics, 3 + hudSprite.getMaxWidth(4) + 2, 184 + (22 - fontH) / 2, livesLabel, Graphics.TOP | Graphics.LEFT);
    } else if (player.itemType == 2) {
      hudSprite.playSequence(13, 3, 195, Graphics.VCENTER | Graphics.LEFT, false, false, true);
    } else if (player.itemType == 3) {
      hudSprite.playSequence(14, 3, 195, Graphics.VCENTER | Graphics.LEFT, false, false, true);
    } else if (GameCanvas.mode == 1) {
      if (player.itemType == 4) {
        hudSprite.playSequence(11, 3, 195, Graphics.VCENTER | Graphics.LEFT, false, false, true);
      } else if (player.itemType == 5) {
        hudSprite.playSequence(12, 3, 195, Graphics.VCENTER | Graphics.LEFT, false, false, true);
      } else if (player.itemType == 7) {
        hudSprite.playSequence(15, 3, 195, Graphics.VCENTER | Graphics.LEFT, false, false, true);
      }
    }
    // liveFrame follows GameCanvas.frame only during a flash, and the check below wraps it into
    // the sequence length.
    if (!speedFlashDone) {
      speedFlashFrames++;
      liveFrame = GameCanvas.frame;
    }
    // After 20 counted calls the flash ends and the counter is reset.
    if (speedFlashFrames == 20) {
      speedFlashDone = true;
      speedFlashFrames = 0;
    }

    if (liveFrame > hudSprite.sequenceLengths[statusFrame] - 1) {
      liveFrame = GameCanvas.frame % hudSprite.sequenceLengths[statusFrame];
    }

    // The status frame shows always in mode 1, otherwise only once the countdown has run out
    // and bonus lives remain.
    if (GameCanvas.mode == 1 || timeLeft <= 0L && player.bonusLives > 0) {
      if (!GameCanvas.hideHud)
        hudSprite.playSequence(statusFrame, 111, 195, Graphics.VCENTER | Graphics.LEFT, false, false, true);
    }
    // facing direction
    hudSprite.playSequence(player.facingLeft ? 10 : 9, 73, 195, Graphics.VCENTER | Graphics.LEFT, false, false, true);

    if (!GameCanvas.hideHud) {
      hudSprite.playSequence(5, 174, 195, Graphics.VCENTER | Graphics.RIGHT, false, false, true);
    }

    // bonus lives
    if (timeLeft <= 0L && player.bonusLives > 0) {
      GameCanvas.fonts[0].drawText(GameCanvas.graphics, 111 + hudSprite.getMaxWidth(statusFrame) + 2,
          184 + (22 - fontH) / 2, bonusLivesLabel, Graphics.TOP | Graphics.LEFT);
    }
    GameCanvas.graphics.setClip(0, 0, 176, 220);
  }

  /**
   * Both marks are reset, so the first tick waits a full 83 ms from now and paused time is not
   * counted.
   */
  public static final void startTimer() {
    timerOn = true;
    curMillis = System.currentTimeMillis();
    lastMillis = System.currentTimeMillis();
  }

  /**
   * Makes the same resets as startTimer, but turns the countdown off and raises timedIsStopped.
   */
  public static final void stopTimer() {
    timerOn = false;
    timedIsStopped = true;
    curMillis = System.currentTimeMillis();
    lastMillis = System.currentTimeMillis();
  }

  /**
   * Stops the countdown and refills it to 999.
   */
  public static final void resetTimer() {
    timerOn = false;
    timeLeft = 999L;
    curMillis = System.currentTimeMillis();
    lastMillis = System.currentTimeMillis();
  }

  // quicksort by the sort key, used as drawing order
  public static final void sortByDrawOrder(int start, int end, Actor[] list) {
    // Ranges of zero or one actor return at once, including end -1 when no actor is live.
    if (end <= start)
      return;
    // The pivot is the last key; the left scan stops at the pivot slot at the latest and the right
    // scan stops at start. For example, keys 3, 1, 2: low stops at 3 and high at 1, and they swap
    // to 1, 3, 2; next low stops at 3 and high at slot 0, so the scans cross and 3 swaps with the
    // pivot, giving 1, 2, 3.
    int low = start - 1;
    int high = end;
    int pivot = list[end].mapIndex;
    do {
      while (list[++low].mapIndex < pivot);

      while (pivot < list[--high].mapIndex && high != start);

      // When the scans cross, the pivot is swapped into its final slot low and both sides are
      // sorted recursively; deep recursion on already sorted input is bounded by the 50 actor
      // slots.
      if (low >= high) {
        Actor tmp = list[low];
        list[low] = list[end];
        list[end] = tmp;
        sortByDrawOrder(start, low - 1, list);
        sortByDrawOrder(low + 1, end, list);
        return;
      }
      Actor tmp = list[low];
      list[low] = list[high];
      list[high] = tmp;
    } while (true);
  }

  /**
   * Only the object's bottom edge is compared vertically: the object passes when the camera top is
   * at or above that edge and it spans some of the 176 visible columns.
   */
  private static boolean isOnScreen(int x, int y, int index) {
    if (y <= objectBounds[index][3] && x <= objectBounds[index][2] && x + 176 >= objectBounds[index][0]) {
      return true;
    }
    return false;
  }

  /**
   * Parses mapData for a first room: it fills the object tables, creates the player from its
   * record if none exists, and fills the rest of the 50-slot pool with fresh actors.
   */
  public static final void loadLevel() {
    objectCount = readUShort(mapData, 0);
    objectBounds = new short[objectCount][];
    objectOffsets = new short[objectCount];
    actors = new Actor[50];
    int offset = 2;
    for (int i = 0; i < objectCount; i++) {
      objectOffsets[i] = (short) offset;

      // load player
      if (mapData[offset + 2] == 3 || mapData[offset + 2] == 9 || mapData[offset + 2] == 2) {
        if (player == null) {
          player = new Player();
          player.load(mapData, offset);
          firstHighFall = true;
        }
        // Player records of type 3, 9 or 2 are marked loaded so updateActors never makes a second
        // actor from them; an existing player is kept as it is.
        mapData[offset + 4] |= 4;
      }

      objectBounds[i] = new short[4];
      objectBounds[i][0] = (short) readUShort(mapData, offset + 10);
      objectBounds[i][1] = (short) readUShort(mapData, offset + 12);
      objectBounds[i][2] = (short) readUShort(mapData, offset + 14);
      objectBounds[i][3] = (short) readUShort(mapData, offset + 16);
      // The length field counts the record minus one byte: a field of 19 at offset 2 puts the next
      // record at 22.
      offset += 1 + readUShort(mapData, offset);
    }
    // The player goes into slot activeActorNumber, which is slot 0 after resetActors.
    actors[activeActorNumber++] = player;     // the first one is the player
    for (int i = activeActorNumber; i < 50; i++) {
      actors[i] = new Actor();
      actors[i].actorId = i;
    }
  }

  /**
   * Runs one loading step per value of GameCanvas.frame: sprites at 3, shared images at 5, medals
   * and a fresh session at 7, menu 1 at 11, and a garbage collection for any frame other than
   * these and 1. Exceptions are swallowed, so a failing step leaves its fields as far as it got.
   */
  public static final void loadForState() {
    try {
      switch (GameCanvas.frame) {
      case 1:
        break;
      case 3:
        loadSprites();
        break;
      case 5:
        // With -1, loadImages loads only images shared by both themes and leaves tilesetImage
        // alone.
        loadImages(-1);
        break;
      case 7:
        loadMedals();
        medalEarned = false;
        resetCounters();
        newMedals = 0;
        score = 0;
        scoreLabel = new TextLabel(score + "");
        resetMilestone();
        timerOn = false;
        timedIsStopped = true;
        gameOver = false;
        break;
      case 11:
        GameCanvas.openMenu(1);
        break;
      default:
        collectGarbage();
        break;
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Loads a level over several frames, in an order that matters: frame 1 reads mapData, and frame
   * 3 parses it and reads the tile map, which sets the tileDataIds that loadImages needs at frame
   * 5.
   */
  public static final void enterState() {
    try {
      switch (GameCanvas.frame) {
      case 1:
        ensureBuffer();
        levelLimitCount++;
        // initLevel is refreshed by resetStartLevel inside resetActors, which runs only when
        // actors exists; otherwise the earlier value of initLevel is used.
        if (actors != null)
          resetActors(true);
        loadingLevel = initLevel;
        loadMapData(loadingLevel);
        break;
      case 2:
      case 4:
      case 6:
      case 8:
      case 9:
      case 10:
      case 12:
        break;
      case 3:
        loadLevel();    // objects
        loadMap(loadingLevel);  // tiles
        break;
      case 5:
        loadImages(loadingLevel);
        break;
      case 7:
        loadAltTileset();
        break;
      case 11:
        GameCanvas.loadScores(GameCanvas.mode);
        break;
      // Finishes the load: scores for the mode, a cleared score, milestone and timer, then state
      // 4.
      case 13:
        initLevel = -1;
        GameCanvas.loadScores(GameCanvas.mode);
        score = 0;
        scoreLabel = new TextLabel(score + "");
        resetMilestone();
        resetTimer();
        timeOut = false;
        GameCanvas.setState(4);
        timedIsStopped = true;
        gameOver = false;
        break;
      default:
        collectGarbage();
        break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Runs System.gc, then yields up to ten times, returning early as soon as free memory reads
   * lower than before the collection.
   */
  public static final void collectGarbage() {
    long freeMemory = Runtime.getRuntime().freeMemory();
    System.gc();
    for (int attempt = 0; attempt < 10; attempt++) {
      Thread.yield();
      if (Runtime.getRuntime().freeMemory() < freeMemory) {
        return;
      }
    }
  }

  /**
   * Drops the actor pool, every image, the map and the room state, and sets the room route back to
   * the theme's start; images must already exist, since its length is read. Passing false keeps
   * player for the next loadLevel.
   */
  public static final void resetActors(boolean resetPlayer) {
    if (actors != null) {
      for (int i = 0; i < actors.length; i++) {
        actors[i] = null;
      }
      actors = null;
    }
    tilesetImage = null;
    for (int i = 0; i < images.length; i++) {
      images[i] = null;
    }
    if (resetPlayer)
      player = null;
    tempIds = null;
    tileMap = null;
    activeActorNumber = 0;
    currentActorNumber = 0;
    mapData = null;
    notificationTimer = 0;
    specialBonusInit = false;
    origin = 1;
    resetStartLevel();
    roomPalette = 0;
    nextPalette = 0;
    hubVisits = 0;
    isSpecialMode = false;
    firstSpawn = true;
    System.gc();
  }

  public static final void loadSprites() {
    try {
      // The sprite file has an 8-byte header and an unsigned short count, then for each sprite 2
      // skipped bytes followed by what Sprite.load reads; a failure leaves the later slots null.
      DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
      stream.skipBytes(8);
      int count = stream.readUnsignedShort();
      sprites = new Sprite[count];
      for (int i = 0; i < count; ++i) {
        stream.skipBytes(2);
        sprites[i] = new Sprite();
        sprites[i].load(stream);
      }
      stream.close();
    } catch (Exception exception) {
    }
  }

  // loads the images needed now and drops the ones of the other theme
  public static final void loadImages(int level) {
    try {
      if (images == null) {
        images = new Image[41];
      }

      for (int i = 0; i < images.length; i++) {
        String name = resourceNames[i];
        boolean needed;
        if (level < 0) {
          // With level < 0 the theme-specific images starting with "o" or "n" are skipped;
          // otherwise the other theme's prefix and "gs.png" are excluded.
          needed = !name.startsWith("o") && !name.startsWith("n");
        } else if (altTheme) {
          needed = !name.startsWith("n") && !name.equals("gs.png");
        } else {
          needed = !name.startsWith("o") && !name.equals("gs.png");
        }
        // Acts only when need and state differ: a needed image that is null is loaded, an unneeded
        // image that is loaded is dropped, and each change is followed by a collection.
        if (needed == (images[i] == null)) {
          if (needed) {
            images[i] = Image.createImage(new StringBuffer().append('/').append(name).toString());
            collectGarbage();
          } else {
            images[i] = null;
            collectGarbage();
          }
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    // Needs tileDataIds from loadMap; the tileset width sets the column count used by drawTiles.
    if (level >= 0) {
      tilesetImage = images[tileDataIds];
      tilesetColumns = tilesetImage.getWidth() / 16;
    }
  }

  /**
   * Reads the raw tileset bytes and palette only in the alternative theme, for rebuildTileset, and
   * clears them otherwise.
   */
  public static final void loadAltTileset() {
    if (altTheme) {
      altTileData = GameUtil.loadResource("/oa.png");
      altTilePalette = GameUtil.loadResource("/oa.pal");
      return;
    }
    altTileData = null;
    altTilePalette = null;
  }

  // recreates the tileset image with the palette of the current room
  public static final void rebuildTileset() {
    // Updates both palette fields and replaces the image slot; drawBackground makes the next draw
    // repaint every buffered tile with the new image.
    roomPalette = nextPalette;
    paletteIndex = nextPalette;
    images[tileDataIds] = GameUtil.createVariant(altTileData, altTilePalette, paletteIndex);
    tilesetImage = images[tileDataIds];
    drawBackground = true;
  }

  /**
   * Reads map file "/p" + id: one skipped byte, the tileset image index, width and height in
   * tiles, four skipped bytes, then width times height signed shorts in row order.
   */
  public static final void loadMap(int id) {
    try {
      DataInputStream stream = new DataInputStream("".getClass()
          .getResourceAsStream(new StringBuffer().append("/p").append(id).toString()));
      stream.skipBytes(1);
      tileDataIds = stream.readUnsignedShort();
      mapWidth = stream.readUnsignedShort();   // width and height in tiles
      mapHeight = stream.readUnsignedShort();
      stream.skipBytes(4);
      int count = mapWidth * mapHeight;
      tileMap = new short[count];
      for (int i = 0; i < count; ++i) {
        tileMap[i] = stream.readShort();
      }
      stream.close();

      // For example, a map of 40 by 30 tiles gives maxima of 640 - 176 = 464 and 480 - 184 = 296;
      // the camera starts at the bottom-left.
      cameraAdjustXMax = mapWidth * 16 - 176;
      cameraAdjustYMax = mapHeight * 16 - 184;
      cameraX = 0;
      cameraY = cameraAdjustYMax;
      drawBackground = true;
    } catch (Exception exception) {
    }
  }

  /**
   * Moves to room nextLevel: it loads the room's map and objects, deactivates non-persistent
   * actors, shifts persistent ones by lastAdjustX and lastAdjustY, and recenters the camera. Call
   * it after chooseNextRoom or advanceLevel has set those fields.
   */
  public static final void changeLevel() {
    int id = nextLevel - 1;
    // origin takes the room being left, which chooseNextRoom reads on the next move.
    origin = currentRoom;
    currentRoom = nextLevel;
    tempIds = null;
    tileMap = null;
    mapData = null;

    loadMap(id);
    loadMapData(id);

    // In the alternative theme the tileset stays as it is; rebuildTileset handles its palette.
    if (!altTheme) {
      tilesetImage = images[tileDataIds];
      tilesetColumns = tilesetImage.getWidth() / 16;
    }

    objectCount = readUShort(mapData, 0);
    objectBounds = new short[objectCount][];
    objectOffsets = new short[objectCount];
    int offset = 2;
    for (int i = 0; i < objectCount; i++) {
      objectOffsets[i] = (short) offset;

      // Player records are marked loaded, since the existing player moves along.
      if (mapData[offset + 2] == 2 || mapData[offset + 2] == 3 || mapData[offset + 2] == 9) {
        mapData[offset + 4] |= 4;
      }
      objectBounds[i] = new short[4];
      objectBounds[i][0] = (short) readUShort(mapData, offset + 10);
      objectBounds[i][1] = (short) readUShort(mapData, offset + 12);
      objectBounds[i][2] = (short) readUShort(mapData, offset + 14);
      objectBounds[i][3] = (short) readUShort(mapData, offset + 16);
      offset += 1 + readUShort(mapData, offset);
    }

    // persistent actors move along into the new room, the others are dropped
    for (int i = 0; i < activeActorNumber; i++) {
      if (!actors[i].persistent) {
        // Deactivated actors are compacted into the free part of the pool on the next
        // updateActors.
        actors[i].active = false;
      } else {
        // lastAdjustX tiles times 16 pixels, shifted into fixed point: -11 gives -176 pixels, or
        // -45056 units.
        actors[i].posX += lastAdjustX * 16 << 8;
        // Y moves by mapHeight - lastAdjustY tiles of the new map: a height of 50 with lastAdjustY
        // 40 moves actors 10 tiles, 160 pixels, down.
        actors[i].posY += (mapHeight - lastAdjustY) * 16 << 8;
      }
    }
    lastAdjustY = 0;
    lastAdjustX = 0;
    // loadMap set drawBackground, so this call may also move the camera down to reach the player.
    updateCamera(true);
    firstHighFall = true;
  }

  /**
   * Creates the 13 by 13 tile buffer once and keeps it across levels.
   */
  private static void ensureBuffer() {
    if (imgBuf == null) {
      imgBuf = Image.createImage(208, 208);
      bufGraphics = imgBuf.getGraphics();
    }
  }

  /**
   * Reads entry id of packed file "/c" into mapData; the size must be taken before closePacked
   * clears the offsets.
   */
  public static final void loadMapData(int id) {
    try {
      DataInputStream stream = openFileInputStream("/c", id);
      int size = getPackedSize(id);
      mapData = new byte[size];
      stream.readFully(mapData, 0, size);
      closePacked(stream);
    } catch (Exception exception) {
    }
  }

  /**
   * File "/s" holds a byte count followed by that many strings in the format read by
   * DataInputStream.readUTF.
   */
  public static final void loadStringTable(int num) {
    try {
      String path = "/s";
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      int count = stream.readUnsignedByte();
      resourceNames = new String[count];
      for (int i = 0; i < count; i++) {
        resourceNames[i] = stream.readUTF();
      }
      stream.close();
    } catch (Exception exception) {
    }
  }

  /**
   * After 2 skipped bytes and an unsigned short count comes a table of big-endian ints, each the
   * end of one entry measured from the end of the table; entry id starts where entry id - 1 ends,
   * and entry 0 starts at 0. The stream is returned positioned at that start.
   */
  public static final DataInputStream openFileInputStream(String file, int id) throws Exception {
    DataInputStream stream = new DataInputStream(file.getClass().getResourceAsStream(file));
    stream.skipBytes(2);
    packedEntryCount = stream.readUnsignedShort();
    packedOffsets = new byte[packedEntryCount * 4];
    stream.readFully(packedOffsets, 0, packedEntryCount * 4);   // offset table of the packed entries
    int start = 0;
    if (id > 0)
      start = readInt(packedOffsets, (id - 1) * 4);
    stream.skip(start);
    return stream;
  }

  /**
   * For example, with a table of 120, 300: entry 0 is 120 bytes and entry 1 is 300 - 120 = 180
   * bytes.
   */
  public static final int getPackedSize(int id) {
    int start = 0;
    if (id > 0)
      start = readInt(packedOffsets, (id - 1) * 4);
    return readInt(packedOffsets, id * 4) - start;
  }

  public static final void closePacked(DataInputStream stream) throws Exception {
    stream.close();
    // The offset table is dropped after reading; getPackedSize must run before this.
    packedOffsets = null;
  }

  /**
   * Big-endian; the bytes 0, 0, 1, 44 give 300.
   */
  public static final int readInt(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16)
        + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
  }

  /**
   * Big-endian and unsigned; the bytes 1, 44 give 300.
   */
  public static final int readUShort(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF);
  }

  // follow the player, keeping the camera inside the map
  public static final void updateCamera(boolean forceUpdate) {
    if (cameraAdjustY < 115)
      cameraAdjustY = 115;
    else if (cameraAdjustY > 161)
      cameraAdjustY = 161;

    // The camera jumps straight to the target, with the player at screen column 88 and row
    // cameraAdjustY: a player at x 500 gives cameraX 412 before clamping.
    int dx = (player.posX >> 8) - (cameraX + 88);
    int dy = (player.posY >> 8) - (cameraY + cameraAdjustY);

    // Unless a full redraw is pending, the camera never moves down, only up or sideways.
    if (!drawBackground && dy > 0) {
      dy = 0;
    }

    cameraX += dx;
    cameraY += dy;
    if (cameraX < 0)
      cameraX = 0;
    else if (cameraX > cameraAdjustXMax)
      cameraX = cameraAdjustXMax;

    if (cameraY < 0) {
      cameraY = 0;
      return;
    }
    if (cameraY > cameraAdjustYMax)
      cameraY = cameraAdjustYMax;
  }

  // draws newly visible tiles into the 208x208 cyclic buffer and copies it to the screen
  public static final void drawLayerRegionTile() {
    // Tile columns and rows spanned by the view, inclusive.
    int leftTile = cameraX >> 4;
    int topTile = cameraY >> 4;
    int rightTile = cameraX + 176 >> 4;
    int bottomTile = cameraY + 184 >> 4;

    // A full redraw sets the drawn range; loadMap, rebuildTileset and updateCamera's callers raise
    // drawBackground when the buffer contents no longer match.
    if (drawBackground) {
      drawTiles(leftTile, topTile, rightTile, bottomTile);
      drawnLeftTile = leftTile;
      drawnRightTile = rightTile;
      drawnTopTile = topTile;
      drawnBottomTile = bottomTile;
      drawBackground = false;
    } else {
      // Only the newly exposed column strip is painted, using the new row range, and the drawn
      // range then follows the camera.
      if (leftTile != drawnLeftTile || rightTile != drawnRightTile) {
        if (rightTile > drawnRightTile) {
          drawTiles(drawnRightTile + 1, topTile, rightTile, bottomTile);
        } else if (leftTile < drawnLeftTile) {
          drawTiles(leftTile, topTile, drawnLeftTile - 1, bottomTile);
        }
        drawnLeftTile = leftTile;
        drawnRightTile = rightTile;
      }
      // The row strip uses the new columns, so the corner it shares with the column strip is
      // covered.
      if (topTile != drawnTopTile || bottomTile != drawnBottomTile) {
        if (bottomTile > drawnBottomTile) {
          drawTiles(leftTile, drawnBottomTile + 1, rightTile, bottomTile);
        } else if (topTile < drawnTopTile) {
          drawTiles(leftTile, topTile, rightTile, drawnTopTile - 1);
        }
        drawnTopTile = topTile;
        drawnBottomTile = bottomTile;
      }
    }

    // Buffer cells repeat every 208 pixels, so the view's top-left maps to the world position mod
    // 208 and the copy wraps at the buffer edges in up to four pieces. For example, cameraX 300
    // gives srcX 92 and endX 60: 116 columns from buffer x 92 go to screen x 0, then 60 columns
    // from buffer x 0 go to screen x 116.
    int srcX = cameraX % 208;
    int srcY = cameraY % 208;
    int endX = (cameraX + 176) % 208;
    int endY = (cameraY + 184) % 208;

    // srcX 32 gives endX 0, so the wrapping path runs with a second piece of zero width.
    boolean noWrapX = srcX < endX;
    boolean noWrapY = srcY < endY;

    if (noWrapX && noWrapY) {
      drawBufferRegion(srcX, srcY, 176, 184, 0, 0);
      return;
    }
    if (noWrapY) {
      int leftWidth = 208 - srcX;
      drawBufferRegion(srcX, srcY, leftWidth, 184, 0, 0);
      drawBufferRegion(0, srcY, endX, 184, leftWidth, 0);
      return;
    }
    if (noWrapX) {
      int topHeight = 208 - srcY;
      drawBufferRegion(srcX, srcY, 176, topHeight, 0, 0);
      drawBufferRegion(srcX, 0, 176, endY, 0, topHeight);
      return;
    }
    int leftWidth = 208 - srcX;
    int topHeight = 208 - srcY;
    drawBufferRegion(srcX, srcY, leftWidth, topHeight, 0, 0);
    drawBufferRegion(0, srcY, endX, topHeight, leftWidth, 0);
    drawBufferRegion(srcX, 0, leftWidth, endY, 0, topHeight);
    drawBufferRegion(0, 0, endX, endY, leftWidth, topHeight);
  }

  /**
   * Paints the tiles of an inclusive range into their cells of the cyclic buffer, wrapping map
   * coordinates by the map size.
   */
  public static final void drawTiles(int left, int top, int right, int bottom) {
    for (int row = top; row <= bottom; row++) {
      for (int col = left; col <= right; col++) {
        short tile = tileMap[row % mapHeight * mapWidth + col % mapWidth];
        // position in the cyclic buffer
        int localX = col % 13 << 4;
        int localY = row % 13 << 4;
        // For example, tile 0x4012 with 10 tileset columns: index 18 comes from pixel (128, 16)
        // and is mirrored horizontally.
        int index = tile & 0xff;
        int transform = flipFlags((tile & 0x4000) != 0, (tile & 0x8000) != 0);
        int srcX = index % tilesetColumns << 4;
        int srcY = index / tilesetColumns << 4;
        bufGraphics.setClip(localX, localY, 16, 16);
        // An untransformed tile is drawn by clipping to its cell and placing the whole tileset so
        // the wanted tile lands there; flipped tiles use drawRegion.
        if (transform == 0) {
          bufGraphics.drawImage(tilesetImage, localX - srcX, localY - srcY, Graphics.TOP | Graphics.LEFT);
        } else {
          bufGraphics.drawRegion(tilesetImage, srcX, srcY, 16, 16, transform, localX, localY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /**
   * Copies one piece of the buffer to the screen by clipping the destination and offsetting the
   * whole buffer image; it does nothing while GameCanvas.graphics is null.
   */
  public static final void drawBufferRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
    if (GameCanvas.graphics != null) {
      GameCanvas.graphics.setClip(destX, destY, width, height);
      GameCanvas.graphics.drawImage(imgBuf, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Results are MIDP Sprite transform values: 0 for none, 2 for a mirror, 1 for a mirror with a
   * 180 degree rotation, which is a vertical flip, and 3 for a 180 degree rotation when both flips
   * are set.
   */
  public static final int flipFlags(boolean flipH, boolean flipV) {
    if (!flipH && !flipV) {
      return 0;
    }
    if (flipH && !flipV) {
      return 2;
    }
    if (!flipH && flipV) {
      return 1;
    }
    return 3;
  }

  /**
   * Returns -1 for an index outside tileMap or a tile without bit 0x2000; otherwise returns bits 8
   * to 12 as a value from 0 to 31, so for example 0x2305 gives 3.
   */
  public static final int getTileType(int index) {
    int marker = -1;
    if (index >= 0 && index < tileMap.length && (tileMap[index] & 0x2000) != 0) {
      marker = (tileMap[index] & 0x1f00) >> 8;
    }
    return marker;
  }

  /**
   * Draws again until the value is not negative, so results lie between 0 and Integer.MAX_VALUE;
   * the value is also left in GameCanvas.randomValue.
   */
  public static final int nextRandom() {
    GameCanvas.randomValue = GameCanvas.random.nextInt();
    while (GameCanvas.randomValue < 0) {
      GameCanvas.randomValue = GameCanvas.random.nextInt();
    }
    return GameCanvas.randomValue;
  }

  /**
   * For a positive range the result is 0 to range - 1; a range of 0 gives 0 without drawing a
   * number.
   */
  public static final int randomInt(int range) {
    int result = 0;
    if (range != 0) {
      result = nextRandom();
      if (result < 0) {
        result = -result;
      }
      result %= range;
    }
    return result;
  }

  /**
   * Each argument comes back with even odds.
   */
  public static final int pickRandom(int first, int second) {
    if (randomInt(2) == 0)
      return first;
    return second;
  }

  /**
   * Points are dropped while timeOut is set; the clamp keeps negative points from taking the score
   * below zero.
   */
  public static final void addScore(int points) {
    if (!timeOut) {
      score += points;
      scoreEvents++;
    }
    if (score < 0) {
      score = 0;
    }
  }

  /**
   * For example, with the last clear at frame 100 and timeOut raised at 101, frames up to 148 stay
   * timed out; frame 149 is 49 frames on, so timeOut clears and tracking resumes.
   */
  public static final void updateTimeOut() {
    timedNextChecked = GameCanvas.frame;
    // timeOut lasts while 48 or fewer frames have passed since the last frame it was clear; after
    // that it clears.
    if (timedNextChecked - checkedTimeAdded <= 48 && timeOut) {
      timeOut = true;
    } else if (timedNextChecked - checkedTimeAdded > 0 && timeOut) {
      timeOut = false;
    }
    if (!timeOut) {
      checkedTimeAdded = timedNextChecked;
    }
  }

  // extra points for every 35 pixels of height gained
  public static final void updateFall() {
    playerFallingPosY = player.posY >> 8;
    if (firstHighFall) {
      // The first threshold sits 20 pixels below the start, so the first bonus needs a rise of 15
      // pixels: from y 500 the threshold is 520, the first 10 points come at y 485 and the next at
      // 450. The points are added directly, bypassing addScore, so scoreEvents does not count
      // them.
      continueFallThreshholdPos = (player.posY >> 8) + 20;
      firstHighFall = false;
    }
    // Y grows downward, so a drop in posY of 35 or more while grounded awards 10 points.
    if (continueFallThreshholdPos - playerFallingPosY >= 35 && !timeOut && !player.outOfPlay) {
      score += 10;
      continueFallThreshholdPos = playerFallingPosY;
    }
  }

  /**
   * At most one milestone passes per call: with disSpMilestone at 10000, stage 0 waits for 10000
   * points and stage 1 for 20000, and a score that jumps past several is caught up over later
   * calls.
   */
  public static final void checkMilestone() {
    if (score >= (milestoneStage + 1) * disSpMilestone) {
      player.bonusLives++;
      milestoneStage++;
    }
    // Once bonus lives exist, the label is rebuilt on every call.
    if (player.bonusLives > 0) {
      bonusLivesLabel = new TextLabel("X" + player.bonusLives);
    }
  }

  public static final void resetMilestone() {
    milestoneStage = 0;
    bonusLivesLabel = new TextLabel("X0");
  }

  /**
   * Marks each achievement once and raises its bit; any new bit saves the record and, outside the
   * alternative theme, shows message 91.
   */
  public static final void updateAchievements() {
    if (score >= 50000 && achievements[0] != 1) {
      achievements[0] = 1;
      achievementBits |= 1;
    }
    // True only when clearedLevels is exactly 0x3f, the bits markCollected sets for levels 1 to 6.
    if ((clearedLevels ^ 0x3f) == 0 && achievements[1] != 1) {
      achievements[1] = 1;
      achievementBits |= 2;
    }
    if (levelLimitCount > 12 && achievements[2] != 1) {
      achievements[2] = 1;
      achievementBits |= 4;
    }
    if (scoreEvents >= 100 && achievements[3] != 1) {
      achievements[3] = 1;
      achievementBits |= 8;
    }
    if (kills >= 10 && achievements[4] != 1) {
      achievements[4] = 1;
      achievementBits |= 0x10;
    }
    if (achievementBits != savedAchievementBits) {
      if (!altTheme)
        setMessage(91);
      savedAchievementBits = achievementBits;
      saveAchievements();
    }
  }

  /**
   * Record 3 is a count byte followed by one big-endian int per achievement.
   */
  public static final void saveAchievements() {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);
      int count = achievements.length;
      output.writeByte(count);
      if (achievements != null) {
        for (int j = 0; j < count; j++) {
          output.writeInt(achievements[j]);
        }
      }
      byte[] data = buffer.toByteArray();
      buffer.close();
      if (data != null) {
        GameUtil.writeRecord(3, data);
        GameUtil.saveRecord(3);
      }
    } catch (Exception exception) {
    }
  }

  /**
   * A missing record resets and saves every achievement; otherwise the array takes the record's
   * length.
   */
  public static final void loadAchievements() {
    try {
      byte[] data = GameUtil.readRecord(3, true);
      if (data == null) {
        resetAchievements();
        return;
      }
      ByteArrayInputStream buffer = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(buffer);
      int count = input.readUnsignedByte();
      achievements = new int[count];
      for (int j = 0; j < count; j++) {
        achievements[j] = input.readInt();
      }
      buffer.close();
    } catch (Exception exception) {
      return;
    }
  }

  public static final void resetAchievements() {
    achievements = new int[5];
    for (int i = 0; i < 5; i++) {
      achievements[i] = 0;
    }
    saveAchievements();
  }

  /**
   * Level n sets bit n - 1, so for example level 3 sets 4; levels below 1 are ignored.
   */
  public static final void markCollected(int level) {
    if (level - 1 >= 0)
      clearedLevels = 1 << level - 1 | clearedLevels;
  }

  /**
   * Clears the session counters and spawn gates for a new game; saved achievements and medals
   * stay.
   */
  public static final void resetCounters() {
    levelLimitCount = 0;
    scoreEvents = 0;
    kills = 0;
    clearedLevels = 0;
    achievementBits = 0;
    savedAchievementBits = 0;
    pmHandMadeSpawnItem = true;
    pmSpecialItemRoaming = true;
    pmDifficultyAdjust = 0;
  }

  /**
   * Each medal is earned once, when score reaches its threshold; earning one saves the record,
   * adds its bit to newMedals and sets isBonusItem, which trySpawnEnemy reads in mode 1.
   */
  public static final void updateMedals() {
    for (int i = 0; i < medalIds.length; i++) {
      if (score >= medalScores[i] && medals[i] != 1) {
        medals[i] = 1;
        newMedals |= 1 << i;
        medalEarned = true;
        notice = true;
        isBonusItem = true;
        lastMedal = i;
        saveMedals();
      }
    }
    // Outside the alternative theme, message 74 shows once for a call that earned any medal.
    if (!altTheme && notice) {
      setMessage(74);
      notice = false;
    }
  }

  public static final boolean isMedalEarned(int medal) {
    // Medal numbers start at 3, so medal 3..5 map to medals 0..2.
    if (medals[medal - 3] == 1)
      return true;
    return false;
  }

  /**
   * Record 4 is a count byte followed by one byte per medal.
   */
  public static final void saveMedals() {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);
      int count = medals.length;
      output.writeByte(count);
      if (medals != null) {
        for (int j = 0; j < count; j++) {
          output.writeByte(medals[j]);
        }
      }
      byte[] data = buffer.toByteArray();
      buffer.close();
      if (data != null) {
        GameUtil.writeRecord(4, data);
        GameUtil.saveRecord(4);
      }
    } catch (Exception exception) {
    }
  }

  /**
   * A missing record resets and saves every medal; otherwise the array takes the record's length.
   */
  public static final void loadMedals() {
    try {
      byte[] data = GameUtil.readRecord(4, true);
      if (data == null) {
        resetMedals();
        return;
      }
      ByteArrayInputStream buffer = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(buffer);
      int count = input.readUnsignedByte();
      medals = new byte[count];
      for (int j = 0; j < count; j++) {
        medals[j] = input.readByte();
      }
      buffer.close();
    } catch (Exception exception) {
      return;
    }
  }

  public static final void resetMedals() {
    medals = new byte[3];
    for (int i = 0; i < 3; i++) {
      medals[i] = 0;
    }
    newMedals = 0;
    isBonusItem = false;
    lastMedal = 0;
    saveMedals();
  }

  /**
   * True while the camera is within half a screen, 88 pixels, of the map's left edge.
   */
  public static final boolean isNearLeftEdge() {
    if (cameraX <= 88)
      return true;
    return false;
  }

  /**
   * True for hubVisits 5 and for even values above 6, such as 8 and 10.
   */
  public static final boolean isSpecialEvent() {
    if (hubVisits != 5 && (hubVisits <= 6 || hubVisits % 2 != 0)) {
      return false;
    }
    return true;
  }

  // picks the next room from the current room and the room it was entered from
  public static final void chooseNextRoom() {
    switch (currentRoom) {
    case 1:
    case 4:
    case 8:
    case 9:
    case 10:
    case 11:
    case 14:
    case 17:
    case 20:
    case 23:
      // Hub rooms send a player left of x 88 to room 2 and any other to room 3, counting the
      // visit.
      if (player.posX >> 8 < 88) {
        nextLevel = 2;
      } else {
        nextLevel = 3;
      }
      hubVisits++;
      if (isSpecialEvent()) {
        setMessage(66);
      }
      break;
    case 2:
      // Rooms 2 and 3 route by the room entered from, sometimes also by palette or at random; an
      // origin not listed leaves nextLevel as it was.
      switch (origin) {
      case 1:
      case 17:
      case 23:
        nextLevel = 4;
        nextPalette = 5;
        break;
      case 4:
        nextLevel = 9;
        nextPalette = 2;
        break;
      case 8:
        nextLevel = 11;
        nextPalette = 2;
        break;
      case 9:
        nextLevel = pickRandom(12, 15);
        nextPalette = 0;
        break;
      case 10:
        nextLevel = 15;
        nextPalette = 0;
        break;
      case 11:
        if (roomPalette == 2) {
          nextLevel = 11;
          nextPalette = 3;
          break;
        }
        nextLevel = 4;
        nextPalette = 5;
        break;
      case 14:
      case 20:
        nextLevel = 11;
        nextPalette = 3;
        break;
      default:
        break;
      }
      // A special event overrides the room palette id with 4, which also sets isSpecialMode below.
      if (isSpecialEvent()) {
        nextPalette = 4;
      }
      // levelAdvanced is set here and in case 3 and is not cleared in this method.
      levelAdvanced = true;
      break;
    case 3:
      switch (origin) {
      case 1:
      case 8:
        nextLevel = 11;
        nextPalette = 2;
        break;
      case 4:
      case 9:
        nextLevel = 10;
        nextPalette = 1;
        break;
      case 10:
        nextLevel = 12;
        nextPalette = 0;
        break;
      case 11:
        if (roomPalette == 3) {
          nextLevel = pickRandom(18, 21);
          nextPalette = 0;
          break;
        }
        nextLevel = 10;
        nextPalette = 1;
        break;
      case 14:
      case 20:
        nextLevel = 11;
        nextPalette = pickRandom(2, 3);
        break;
      case 17:
        nextLevel = 4;
        nextPalette = 1;
        break;
      case 23:
        nextLevel = 4;
        nextPalette = 5;
        break;
      default:
        break;
      }
      if (isSpecialEvent()) {
        nextPalette = 4;
      }
      levelAdvanced = true;
      break;
    case 5:
      nextLevel = 7;
      break;
    case 6:
      nextLevel = 5;
      break;
    case 7:
      if (isNearLeftEdge()) {
        nextLevel = 6;
        break;
      }
      nextLevel = 8;
      // -11 tiles is one 176-pixel screen; changeLevel shifts persistent actors by it.
      lastAdjustX = -11;
      break;
    case 12:
    case 18:
      setMessage(65);
      // falls through
    case 15:
    case 21:
      // The message cases join 15 and 21 in the same move: one screen right, into the next room.
      lastAdjustX = 11;
      nextLevel = currentRoom + 1;
      break;
    case 13:
    case 16:
    case 19:
    case 22:
      if (isNearLeftEdge()) {
        nextLevel = 5;
        break;
      }
      lastAdjustX = -11;
      nextLevel = currentRoom + 1;
      break;
    default:
      break;
    }
    // Rooms that set no palette keep the earlier nextPalette, so isSpecialMode can carry over.
    isSpecialMode = nextPalette == 4;
    // With lastAdjustY 40, changeLevel moves persistent actors by the new map height less 40
    // tiles.
    lastAdjustY = 40;
    // Sets firstSpawn again, so the alternative theme may spawn one more roaming item.
    if (levelAdvanced)
      firstSpawn = true;
  }

  /**
   * For example, from room 30 the next room is 31, which wraps to 24, raises the difficulty and
   * counts toward the level limit achievement.
   */
  public static final void advanceLevel() {
    nextLevel = currentRoom + 1;
    if (nextLevel >= 31) {   // past the last room, wrap around and get harder
      nextLevel = 24;
      increaseDifficulty();
      levelLimitCount++;
    }
    lastAdjustX = 0;
    lastAdjustY = 20;
  }

  public static final void resetStartLevel() {
    // Start room index differs by theme; currentRoom is the room number, one above the index.
    initLevel = altTheme ? 0 : 23;
    // The alternative theme starts in room 1, file 0; the other theme starts in room 24, file 23,
    // the same room advanceLevel wraps to.
    currentRoom = initLevel + 1;
  }
}
