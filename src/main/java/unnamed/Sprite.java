package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds source rectangles in one image from World.images, frames assembled from those
 * rectangles, and timed sequences of frames. load must run before any draw or query.
 */
public final class Sprite {
	
	public int imageIndex;
	public short[] frameRects;
	public byte[] frameOffsets;
	public byte[][] frameData;
	public byte[][] sequenceData;
	public short[] sequenceLengths;
	public byte[] sequenceParams;
	public short[] sequenceExtras;
	public short[] frameSizes;
	private short[] currentFrame;
	private short[] frameTimer;
	
	public final void load(DataInputStream paramDataInputStream)  throws Exception{
		imageIndex = paramDataInputStream.readUnsignedShort();
		int i = paramDataInputStream.readUnsignedShort();
		int j = paramDataInputStream.readByte() & 0xFF;
		// Four values per rectangle: x, y, width, height. They are read as unsigned bytes when the
		// flag byte is zero, otherwise as unsigned shorts.
		frameRects = new short[i * 4];
		if(j == 0) {
			for(int k = 0; k < i; k++) {
				frameRects[(k * 4 + 0)] = (short)(paramDataInputStream.readByte() & 0xFF);
				frameRects[(k * 4 + 1)] = (short)(paramDataInputStream.readByte() & 0xFF);
				frameRects[(k * 4 + 2)] = (short)(paramDataInputStream.readByte() & 0xFF);
				frameRects[(k * 4 + 3)] = (short)(paramDataInputStream.readByte() & 0xFF);
			}
		} else {
			for(int k = 0; k < i; k++) {
				frameRects[(k * 4 + 0)] = (short)paramDataInputStream.readUnsignedShort();
				frameRects[(k * 4 + 1)] = (short)paramDataInputStream.readUnsignedShort();
				frameRects[(k * 4 + 2)] = (short)paramDataInputStream.readUnsignedShort();
				frameRects[(k * 4 + 3)] = (short)paramDataInputStream.readUnsignedShort();
			}
		}
		i = paramDataInputStream.readUnsignedShort();
		// Each frame reserves 8 offset bytes. A 4-byte half is filled only when flag bit 0x80 or
		// 0x40 is set; otherwise it stays zero.
		frameOffsets = new byte[i * 2 * 4];
		frameData = new byte[i][];
		frameSizes = new short[i * 2];
		for(int k = 0; k < i; k++) {
			paramDataInputStream.readUnsignedByte();
			int n = paramDataInputStream.readUnsignedByte();
			int i1 = paramDataInputStream.readUnsignedByte();
			// Each part takes 4 bytes: rectangle index, flip flags, signed x offset, signed y
			// offset.
			frameData[k] = new byte[i1 * 4];
			paramDataInputStream.readFully(frameData[k], 0, i1 * 4);
			if((n & 0x80) != 0) {
				paramDataInputStream.readFully(frameOffsets, k * 8, 4);
			}
			if((n & 0x40) != 0) {
				paramDataInputStream.readFully(frameOffsets, k * 8 + 4, 4);
			}
		}
		i = paramDataInputStream.readUnsignedShort();
		sequenceLengths = new short[i];
		sequenceData = new byte[i][];
		currentFrame = new short[i];
		frameTimer = new short[i];
		sequenceParams = new byte[i];
		sequenceExtras = new short[i * 4];
		for(int k = 0; k < i; k++) {
			int m = paramDataInputStream.readUnsignedByte();
			int n = paramDataInputStream.readUnsignedByte();
			sequenceLengths[k] = (short)n;
			// Entries are byte pairs of frame index and duration in ticks.
			sequenceData[k] = new byte[n * 2];
			paramDataInputStream.readFully(sequenceData[k], 0, n * 2);
			sequenceParams[k] = (byte)paramDataInputStream.readUnsignedByte();
			// m is the record length in bytes. After the count byte, the pairs and the param byte,
			// the remainder is read as shorts. Example: m = 14, n = 3 gives (14 - 1 - 6 - 1) / 2 =
			// 3 shorts. Each sequence has only 4 slots.
			int i1 = (m - 1 - n * 2 - 1) / 2;
			for(int i3 = 0; i3 < i1; i3++) {
				sequenceExtras[(k * 4 + i3)] = paramDataInputStream.readShort();
			}
		}
		// compute the bounding size of every frame from its parts
		int i2;
		int i4;
		int i5;
		int i6;
		for(int k = 0; k < frameSizes.length / 2; k++) {
			// Bounds start at 0, so the origin always lies inside the box. A part at x offset 5
			// with width 10 gives width 15.
			i2 = 0;
			i4 = 0;
			i5 = 0;
			i6 = 0;
			for(int m = 0; m < frameData[k].length; m += 4) {
				int n = frameRects[((frameData[k][(m + 0)] & 0xFF) * 4 + 2)];
				int i1 = frameRects[((frameData[k][(m + 0)] & 0xFF) * 4 + 3)];
				int i3 = frameData[k][(m + 2)];
				int i7 = frameData[k][(m + 3)];
				if(i3 < i2) {
					i2 = i3;
				}
				if(i4 < i3 + n) {
					i4 = i3 + n;
				}
				if(i7 < i5) {
					i5 = i7;
				}
				if(i6 < i7 + i1) {
					i6 = i7 + i1;
				}
			}
			frameSizes[(k * 2)] = (short)(i4 - i2);
			frameSizes[(k * 2 + 1)] = (short)(i6 - i5);
		}
	}

	public final int getSequenceFrame(int paramInt1, int paramInt2) {
		// The first byte of the pair is read unsigned.
		return sequenceData[paramInt1][paramInt2 << 1] & 0xFF;
	}

	public final void drawFrame(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3,
			int paramInt4, boolean paramBoolean2) {
		Image localImage = World.images[imageIndex];
		int i = localImage.getWidth();
		int j = localImage.getHeight();
		byte[] arrayOfByte = frameData[paramInt3];
		for(int k = 0; k < arrayOfByte.length; k += 4) {
			int m = (arrayOfByte[k] & 0xFF) * 4;
			int n = arrayOfByte[(k + 1)] & 0xFF;
			int i1 = frameRects[m];
			int i2 = frameRects[(m + 1)];
			int i3 = frameRects[(m + 2)];
			int i4 = frameRects[(m + 3)];
			int i5 = paramInt1;
			int i6 = paramInt2;
			int i7;
			int i8;
			if(paramBoolean) {
				// Mirroring negates the x offset and toggles bit 0, so each part flips as well.
				i5 -= arrayOfByte[(k + 2)];
				n ^= 0x1;
			} else {
				i5 += arrayOfByte[(k + 2)];
			}
			i6 += arrayOfByte[(k + 3)];
			// Bit 0x4 swaps width and height. i7 and i8 hold the drawn width and height.
			if((n & 0x4) != 0) {
				if((n & 0x1) == 0) {
					i5 -= i4;
				}
				if((n & 0x2) != 0) {
					i6 -= i3;
				}
				i7 = i4;
				i8 = i3;
			} else {
				if((n & 0x1) != 0) {
					i5 -= i3;
				}
				if((n & 0x2) != 0) {
					i6 -= i4;
				}
				i7 = i3;
				i8 = i4;
			}
			// map the part's flip/rotate flags to a drawRegion transform
			int i9;
			// The results are Sprite transform constants. Bit 0 is a horizontal mirror, bit 1 a
			// vertical one, both together give ROT180, and bit 2 adds a quarter turn.
			switch(n) {
			case 1:
				i9 = 2;
				break;
			case 2:
				i9 = 1;
				break;
			case 3:
				i9 = 3;
				break;
			case 4:
				i9 = 5;
				break;
			case 5:
				i9 = 4;
				break;
			case 6:
				i9 = 7;
				break;
			case 7:
				i9 = 6;
				break;
			case 0:
			default:
				i9 = 0;
			}
			// The source region is cut to the image bounds, because drawRegion rejects regions
			// outside the image. Empty parts are skipped.
			if(i1 + i3 > i) {
				i3 = i - i1;
			}
			if(i2 + i4 > j) {
				i4 = j - i2;
			}
			if((i3 > 0) && (i4 > 0)) {
				if(paramBoolean2) {
					// Parts wholly outside x 0..240 and y 0..266 are skipped. Vertical overhang is
					// clipped.
					if((i6 > 266) || (i6 + i8 < 0) || (i5 > 240) || (i5 + i7 < 0)) {
						continue;
					}
					if(i6 + i8 > 266) {
						GameCanvas.graphics.setClip(i5, i6, i7, 266 - i6);
					} else if(i6 < 0) {
						GameCanvas.graphics.setClip(i5, 0, i7, i8 + i6);
					} else {
						GameCanvas.graphics.setClip(i5, i6, i7, i8);
					}
				}
				// 20 is TOP | LEFT.
				GameCanvas.graphics.drawRegion(localImage, i1, i2, i3, i4, i9, i5, i6, 20);
			}
		}
	}

	public final void drawFrameAligned(int paramInt1, int paramInt2, int paramInt3,
			boolean paramBoolean, int paramInt4, boolean paramBoolean2) {
		// Graphics anchor bits: 0x1 centers and 0x8 right-aligns, 0x2 centers and 0x20
		// bottom-aligns. Example: width 30 with 0x1 moves x left by 15.
		if((paramInt3 & 0x1) != 0) {
			paramInt1 -= (frameSizes[paramInt4 * 2] >> 1);
		} else if((paramInt3 & 0x8) != 0) {
			paramInt1 -= frameSizes[paramInt4 * 2];
		}
		if((paramInt3 & 0x2) != 0) {
			paramInt2 -= (frameSizes[(paramInt4 * 2 + 1)] >> 1);
		} else if((paramInt3 & 0x20) != 0) {
			paramInt2 -= frameSizes[(paramInt4 * 2 + 1)];
		}
		drawFrame(paramInt1, paramInt2, paramBoolean, paramInt4, 0, paramBoolean2);
	}

	public final boolean playSequence(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4, boolean paramBoolean, boolean paramBoolean2, boolean paramBoolean3) {
		// -1 marks a finished non-looping sequence. Nothing is drawn.
		if(currentFrame[paramInt1] == -1) {
			return false;
		}
		drawFrameAligned(paramInt2, paramInt3, paramInt4, paramBoolean,
				sequenceData[paramInt1][(currentFrame[paramInt1] * 2)] & 0xFF, paramBoolean2);
		frameTimer[paramInt1] += 1;
		if(frameTimer[paramInt1] >= (sequenceData[paramInt1][(currentFrame[paramInt1] * 2 + 1)] & 0xFF)) {
			frameTimer[paramInt1] = 0;
			currentFrame[paramInt1] += 1;
			// Past the last entry it wraps to 0 when looping. Otherwise it returns false even
			// though this frame was drawn.
			if(currentFrame[paramInt1] >= sequenceLengths[paramInt1]) {
				if(!paramBoolean3) {
					currentFrame[paramInt1] = -1;
					return false;
				}
				currentFrame[paramInt1] = 0;
			}
		}
		return true;
	}

	public final void release() {
		// This also clears the shared image slot.
		World.images[imageIndex] = null;
		frameRects = null;
		frameOffsets = null;
		frameData = null;
		sequenceData = null;
		sequenceLengths = null;
		sequenceParams = null;
		sequenceExtras = null;
		frameSizes = null;
	}

	/**
	 * Returns the largest frame width among the sequence's entries.
	 */
	public final int getMaxWidth(int paramInt1) {
		int i = 0;
		for(int i1, j = 0; j < sequenceLengths[paramInt1]; j++) {
			if((i1 = frameSizes[((sequenceData[paramInt1][(j * 2)] & 0xFF) * 2)]) > i) {
				i = i1;
			}
		}
		return i;
	}
}
