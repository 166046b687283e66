package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds one Player per track, created on demand. Exceptions are swallowed, so a failed load only
 * leaves a slot null.
 */
public final class SoundPlayer implements PlayerListener {
	
	private boolean loaded;
	private String[] resourcePaths;
	private String[] mediaTypes;
	private Player[] players;
	public int currentTrack = -1;
	public boolean enabled = true;
	private long loopMask;
	private volatile boolean startReported;

	public SoundPlayer() {
	}

	/**
	 * Null arrays or arrays of unequal length are ignored, and the player stays unloaded.
	 */
	public final void setSources(String[] paramArrayOfString1, String[] paramArrayOfString2) {
		if((paramArrayOfString1 != null) && (paramArrayOfString2 != null)
				&& (paramArrayOfString1.length == paramArrayOfString2.length)) {
			resourcePaths = new String[paramArrayOfString1.length];
			System.arraycopy(paramArrayOfString1, 0, resourcePaths, 0, paramArrayOfString1.length);
			mediaTypes = new String[paramArrayOfString2.length];
			System.arraycopy(paramArrayOfString2, 0, mediaTypes, 0, paramArrayOfString2.length);
			players = new Player[resourcePaths.length];
			loaded = true;
		}
	}

	public final void prepare(int paramInt) {
		if((loaded) && (paramInt >= 0) && (paramInt <= resourcePaths.length)) {
			Player localPlayer = null;
			InputStream localInputStream = null;
			try {
				unload(paramInt);
				String str = resourcePaths[paramInt];
				// Class.getResourceAsStream resolves relative names against the class's package.
				// The leading slash makes the path absolute.
				if(!str.startsWith("/")) {
					str = new StringBuffer().append("/").append(str).toString();
				}
				localInputStream = ".".getClass().getResourceAsStream(str);

				localPlayer = Manager.createPlayer(localInputStream, mediaTypes[paramInt]);
				localPlayer.realize();
				// 200 is Player.REALIZED, 300 is PREFETCHED, and 400 is STARTED.
				while (localPlayer.getState() != 200) {
					Thread.yield();
				}
				localPlayer.prefetch();
				while (localPlayer.getState() != 300) {
					Thread.yield();
				}
				localPlayer.addPlayerListener(this);
				localInputStream.close();
				players[paramInt] = localPlayer;
			} catch(Exception localException) {
				// A track that fails to load releases its stream and player.
				try {
					if(localInputStream != null) {
						localInputStream.close();
					}
					if(localPlayer != null) {
						localPlayer.close();
					}
				} catch(Exception localException2) {
				}
			}
		}
	}

	public final void play(int paramInt, boolean paramBoolean) {
		if((!loaded) || (!enabled)) {
			return;
		}
		try {
			if((paramInt == currentTrack) && (isPlaying())) {
				return;
			}
			// Only one track sounds at a time, so any started player is stopped first.
			stop();
			if(players[paramInt] == null) {
				prepare(paramInt);
			}
			Player localPlayer = players[paramInt];
			VolumeControl localVolumeControl = (VolumeControl) ((Controllable) localPlayer)
					.getControl("VolumeControl");

			localVolumeControl.setLevel(100);
			if(paramBoolean) {
				// Bit i of loopMask marks looping tracks.
				loopMask |= 1 << paramInt;
				localPlayer.setLoopCount(255);
			} else {
				localPlayer.setLoopCount(1);
			}
			localPlayer.setMediaTime(0L);
			startReported = false;
			localPlayer.start();
			// currentTrack is set once the player is STARTED, or has reported that it started or
			// already played to its end (a very short clip).
			while ((localPlayer.getState() != 400) && (!startReported)) {
				Thread.yield();
			}
			currentTrack = paramInt;
		} catch(Exception localException) {
		}
	}

	public final void stop() {
		if(!loaded) {
			return;
		}
		try {
			for (int i = 0; i < players.length; i++) {
				if((players[i] != null) && (players[i].getState() == 400)) {
					players[i].stop();
					loopMask &= (1 << i ^ 0xFFFFFFFF);
				}
			}
		} catch(Exception localException) {
		}
	}

	public final void unload(int paramInt) {
		if((!loaded) || (paramInt < 0) || (paramInt > resourcePaths.length)) {
			return;
		}
		try {
			stop();
			if(players[paramInt] != null) {
				players[paramInt].close();
				players[paramInt] = null;
			}
		} catch(Exception localException) {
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
		} catch(Exception localException) {
		}
	}

	public final boolean isPlaying() {
		if(currentTrack == -1) {
			return false;
		}
		Player localPlayer = players[currentTrack];
		if(localPlayer == null) {
			return false;
		}
		return localPlayer.getState() == 400;
	}

	/**
	 * Only STARTED and END_OF_MEDIA are used, to end play's wait. isPlaying polls the state.
	 */
	public final void playerUpdate(Player paramPlayer, String paramString, Object paramObject) {
		if(STARTED.equals(paramString) || END_OF_MEDIA.equals(paramString)) {
			startReported = true;
		}
	}
}
