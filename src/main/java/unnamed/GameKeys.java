/*
 * Gives fixed negative key codes for the left and right soft keys, fire, the four directions and
 * an action key, each from its own static method; isEnabled always returns false.
 */
package unnamed;

public final class GameKeys {
	
	public static final boolean isEnabled() {
		return false;
	}
	
	public static final int softKeyLeft() {
		return -1;
	}
	
	public static final int softKeyRight() {
		return -2;
	}
	
	public static final int keyFire() {
		return -3;
	}
	
	public static final int keyUp() {
		return -4;
	}
	
	public static final int keyDown() {
		return -5;
	}
	
	public static final int keyLeft() {
		return -6;
	}
	
	public static final int keyRight() {
		return -7;
	}

	public static final int keyAction() {
		return -11;
	}
}
