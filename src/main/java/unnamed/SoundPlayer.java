/*
 * Plays one sound track at a time through MIDP media players, one player slot per resource path.
 * setSources must succeed first: it copies the paths and media types and sets loaded, and prepare,
 * play, stop and the unload methods do nothing until then. Players are built by prepare, or by
 * play when a track has none, and kept in players until unload or unloadAll closes them. play
 * stops every started player before starting its track, then yields until the player is started or
 * playerUpdate reports a start or end. Media errors are caught and dropped in those methods.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	
	private boolean loaded;
	private String[] resourcePaths;
	private String[] mediaTypes;
	private Player[] players;
	/**
	 * Track play last waited on; -1 until then, and nothing here sets it back, so isPlaying also
	 * checks the player's state.
	 */
	public int currentTrack = -1;
	public boolean enabled = true;
	/**
	 * One bit per track started with loop set; stop clears the bit of each player it stops.
	 */
	private long loopMask;
	/**
	 * Written by playerUpdate, which the media API may call on another thread, so it is volatile
	 * for play's wait loop to see the write.
	 */
	private volatile boolean startReported;

	public SoundPlayer() {
	}

	/**
	 * Takes effect only for two non-null arrays of equal length; otherwise the earlier sources
	 * stay. Both arrays are copied, so later changes by the caller don't reach this player.
	 */
	public final void setSources(String[] paths, String[] types) {
		if((paths != null) && (types != null)
				&& (paths.length == types.length)) {
			resourcePaths = new String[paths.length];
			System.arraycopy(paths, 0, resourcePaths, 0, paths.length);
			mediaTypes = new String[types.length];
			System.arraycopy(types, 0, mediaTypes, 0, types.length);
			players = new Player[resourcePaths.length];
			loaded = true;
		}
	}

	/**
	 * Builds, realizes and prefetches a player for track from its resource, replacing any player
	 * already in the slot.
	 */
	public final void prepare(int track) {
		if((loaded) && (track >= 0) && (track <= resourcePaths.length)) {
			Player player = null;
			InputStream stream = null;
			try {
				// unload stops every started player, not only this track, and closes the old
				// player, so a failure below leaves the slot null.
				unload(track);
				String path = resourcePaths[track];
				// A leading slash makes getResourceAsStream resolve from the class path root
				// instead of the class's package. Example: sfx.mid becomes /sfx.mid.
				if(!path.startsWith("/")) {
					path = new StringBuffer().append("/").append(path).toString();
				}
				stream = ".".getClass().getResourceAsStream(path);

				player = Manager.createPlayer(stream, mediaTypes[track]);
				player.realize();
				// Each wait yields to other threads until the player reports the state before the
				// next step runs.
				while (player.getState() != Player.REALIZED) {
					Thread.yield();
				}
				player.prefetch();
				while (player.getState() != Player.PREFETCHED) {
					Thread.yield();
				}
				player.addPlayerListener(this);
				stream.close();
				// The player is stored only after every step succeeded.
				players[track] = player;
			} catch(Exception e) {
				// A track that fails to load releases its stream and player.
				try {
					if(stream != null) {
						stream.close();
					}
					if(player != null) {
						player.close();
					}
				} catch(Exception ignored) {
				}
			}
		}
	}

	public final void play(int track, boolean loop) {
		if((!loaded) || (!enabled)) {
			return;
		}
		try {
			// Asking for the track already playing does nothing, so a repeated call does not
			// restart it.
			if((track == currentTrack) && (isPlaying())) {
				return;
			}
			stop();
			// Loads the track on first use; if prepare fails the slot stays null, the next line
			// throws, and the catch leaves currentTrack unchanged.
			if(players[track] == null) {
				prepare(track);
			}
			Player player = players[track];
			VolumeControl volume = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");

			volume.setLevel(100);
			if(loop) {
				loopMask |= 1 << track;
				player.setLoopCount(255);
			} else {
				player.setLoopCount(1);
			}
			// Rewinds so a track played before starts from its beginning.
			player.setMediaTime(0L);
			// Cleared before start so an event from an earlier start cannot end the wait early.
			startReported = false;
			player.start();
			// currentTrack is set once the player is STARTED, or has reported that it started or
			// already played to its end (a very short clip).
			while ((player.getState() != Player.STARTED) && (!startReported)) {
				Thread.yield();
			}
			currentTrack = track;
		} catch(Exception e) {
		}
	}

	public final void stop() {
		if(!loaded) {
			return;
		}
		try {
			for (int i = 0; i < players.length; i++) {
				if((players[i] != null) && (players[i].getState() == Player.STARTED)) {
					players[i].stop();
					// This parses as (1 << i) ^ -1, the int with every bit set except bit i,
					// widened with its sign so the upper 32 bits stay set. Example: i = 2 gives
					// ...11111011, clearing only bit 2.
					loopMask &= (1 << i ^ 0xFFFFFFFF);
				}
			}
		} catch(Exception e) {
		}
	}

	public final void unload(int track) {
		if((!loaded) || (track < 0) || (track > resourcePaths.length)) {
			return;
		}
		try {
			stop();
			if(players[track] != null) {
				players[track].close();
				players[track] = null;
			}
		} catch(Exception e) {
		}
	}

	public final void unloadAll() {
		if(!loaded) {
			return;
		}
		try {
			stop();
			for (int i = 0; i < players.length; i++) {
				if(players[i] != null) {
					players[i].close();
					players[i] = null;
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * False before any track has started, after its player was unloaded, or once it has finished
	 * or been stopped.
	 */
	public final boolean isPlaying() {
		if(currentTrack == -1) {
			return false;
		}
		Player player = players[currentTrack];
		if(player == null) {
			return false;
		}
		return player.getState() == Player.STARTED;
	}

	/**
	 * Only STARTED and END_OF_MEDIA are used, to end play's wait. isPlaying polls the state.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if(STARTED.equals(event) || END_OF_MEDIA.equals(event)) {
			startReported = true;
		}
	}
}
