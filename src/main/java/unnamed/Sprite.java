/*
 * Reads a sprite from a binary stream and draws its frames, each built from parts that copy one
 * rectangle of a shared image with an offset and flip or rotate flags. load fills the rectangles,
 * each frame's parts, the timed sequences and each frame's bounding size. drawFrame draws a
 * frame's parts at a point, drawFrameAligned first moves that point by the frame's size for an
 * anchor, and playSequence steps a sequence once per call through currentFrame and frameTimer.
 * release drops the image from World.images and the loaded tables.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds source rectangles in one image from World.images, frames assembled from those
 * rectangles, and timed sequences of frames. load must run before any draw or query.
 */
public final class Sprite {
	
	public int imageIndex;
	/**
	 * Four shorts per rectangle: source x, y, width and height in the image.
	 */
	public short[] frameRects;
	/**
	 * Eight bytes per frame: the first four when frame flag 0x80 is set, the next four when 0x40
	 * is set, zero otherwise.
	 */
	public byte[] frameOffsets;
	/**
	 * Four bytes per part: rectangle index, flip/rotate flags, then signed x and y offsets.
	 */
	public byte[][] frameData;
	/**
	 * Byte pairs per sequence: frame index, then how many playSequence calls that frame stays
	 * shown.
	 */
	public byte[][] sequenceData;
	public short[] sequenceLengths;
	public byte[] sequenceParams;
	/**
	 * Up to four shorts per sequence, read from the end of each sequence record.
	 */
	public short[] sequenceExtras;
	public short[] frameSizes;
	/**
	 * Per sequence: index of the pair shown, starting at 0, or -1 once a non-looping sequence has
	 * finished.
	 */
	private short[] currentFrame;
	private short[] frameTimer;
	
	public final void load(DataInputStream in)  throws Exception{
		imageIndex = in.readUnsignedShort();
		int count = in.readUnsignedShort();
		// Format 0 stores each rectangle value as one unsigned byte; any other format uses
		// unsigned shorts.
		int rectFormat = in.readByte() & 0xFF;
		frameRects = new short[count * 4];
		if(rectFormat == 0) {
			for(int k = 0; k < count; k++) {
				frameRects[(k * 4 + 0)] = (short)(in.readByte() & 0xFF);
				frameRects[(k * 4 + 1)] = (short)(in.readByte() & 0xFF);
				frameRects[(k * 4 + 2)] = (short)(in.readByte() & 0xFF);
				frameRects[(k * 4 + 3)] = (short)(in.readByte() & 0xFF);
			}
		} else {
			for(int k = 0; k < count; k++) {
				frameRects[(k * 4 + 0)] = (short)in.readUnsignedShort();
				frameRects[(k * 4 + 1)] = (short)in.readUnsignedShort();
				frameRects[(k * 4 + 2)] = (short)in.readUnsignedShort();
				frameRects[(k * 4 + 3)] = (short)in.readUnsignedShort();
			}
		}
		count = in.readUnsignedShort();
		frameOffsets = new byte[count * 2 * 4];
		frameData = new byte[count][];
		frameSizes = new short[count * 2];
		for(int k = 0; k < count; k++) {
			// The first byte of each frame record is read and skipped.
			in.readUnsignedByte();
			int flags = in.readUnsignedByte();
			int partCount = in.readUnsignedByte();
			frameData[k] = new byte[partCount * 4];
			in.readFully(frameData[k], 0, partCount * 4);
			// Flags 0x80 and 0x40 each bring four more bytes after the parts, in that order.
			if((flags & 0x80) != 0) {
				in.readFully(frameOffsets, k * 8, 4);
			}
			if((flags & 0x40) != 0) {
				in.readFully(frameOffsets, k * 8 + 4, 4);
			}
		}
		count = in.readUnsignedShort();
		sequenceLengths = new short[count];
		sequenceData = new byte[count][];
		currentFrame = new short[count];
		frameTimer = new short[count];
		sequenceParams = new byte[count];
		sequenceExtras = new short[count * 4];
		for(int k = 0; k < count; k++) {
			int recordLength = in.readUnsignedByte();
			int length = in.readUnsignedByte();
			sequenceLengths[k] = (short)length;
			sequenceData[k] = new byte[length * 2];
			in.readFully(sequenceData[k], 0, length * 2);
			sequenceParams[k] = (byte)in.readUnsignedByte();
			// recordLength is the record length in bytes. After the count byte, the pairs and the
			// param byte, the remainder is read as shorts. Example: recordLength = 14, length = 3
			// gives (14 - 1 - 6 - 1) / 2 = 3 shorts. Each sequence has only 4 slots.
			int extraCount = (recordLength - 1 - length * 2 - 1) / 2;
			for(int j = 0; j < extraCount; j++) {
				sequenceExtras[(k * 4 + j)] = in.readShort();
			}
		}
		// compute the bounding size of every frame from its parts
		int minX;
		int maxX;
		int minY;
		int maxY;
		for(int k = 0; k < frameSizes.length / 2; k++) {
			// Bounds start at 0, so the box always includes the origin. Example: parts at x = -5
			// width 10 and x = 3 width 4 give minX = -5, maxX = 7, width 12. Sizes are the
			// rectangle's own, whatever the part's 0x4 flag.
			minX = 0;
			maxX = 0;
			minY = 0;
			maxY = 0;
			for(int j = 0; j < frameData[k].length; j += 4) {
				int width = frameRects[((frameData[k][(j + 0)] & 0xFF) * 4 + 2)];
				int height = frameRects[((frameData[k][(j + 0)] & 0xFF) * 4 + 3)];
				int x = frameData[k][(j + 2)];
				int y = frameData[k][(j + 3)];
				if(x < minX) {
					minX = x;
				}
				if(maxX < x + width) {
					maxX = x + width;
				}
				if(y < minY) {
					minY = y;
				}
				if(maxY < y + height) {
					maxY = y + height;
				}
			}
			frameSizes[(k * 2)] = (short)(maxX - minX);
			frameSizes[(k * 2 + 1)] = (short)(maxY - minY);
		}
	}

	public final int getSequenceFrame(int sequence, int index) {
		// index << 1 picks the frame byte of pair index, read as 0 to 255.
		return sequenceData[sequence][index << 1] & 0xFF;
	}

	public final void drawFrame(int x, int y, boolean mirrored, int frame,
			int paramInt4, boolean clipToScreen) {
		Image image = World.images[imageIndex];
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		byte[] parts = frameData[frame];
		for(int k = 0; k < parts.length; k += 4) {
			int rect = (parts[k] & 0xFF) * 4;
			int flags = parts[(k + 1)] & 0xFF;
			int srcX = frameRects[rect];
			int srcY = frameRects[(rect + 1)];
			int srcWidth = frameRects[(rect + 2)];
			int srcHeight = frameRects[(rect + 3)];
			int drawX = x;
			int drawY = y;
			int drawWidth;
			int drawHeight;
			// Mirroring negates the x offset and toggles 0x1. Example: a part at offset 5, width 8
			// covers x+5 to x+13; mirrored, drawX = x - 5 and the 0x1 step subtracts 8, covering
			// x-13 to x-5.
			if(mirrored) {
				drawX -= parts[(k + 2)];
				flags ^= 0x1;
			} else {
				drawX += parts[(k + 2)];
			}
			drawY += parts[(k + 3)];
			// Bit 0x4 swaps width and height. drawWidth and drawHeight hold the drawn width and
			// height.
			if((flags & 0x4) != 0) {
				// With 0x4 set, x moves back by the drawn width when 0x1 is clear rather than set,
				// and 0x2 moves y back by the drawn height.
				if((flags & 0x1) == 0) {
					drawX -= srcHeight;
				}
				if((flags & 0x2) != 0) {
					drawY -= srcWidth;
				}
				drawWidth = srcHeight;
				drawHeight = srcWidth;
			} else {
				if((flags & 0x1) != 0) {
					drawX -= srcWidth;
				}
				if((flags & 0x2) != 0) {
					drawY -= srcHeight;
				}
				drawWidth = srcWidth;
				drawHeight = srcHeight;
			}
			// map the part's flip/rotate flags to a drawRegion transform
			int transform;
			// The values are MIDP Sprite transform constants: 0x1 gives TRANS_MIRROR (2), 0x2
			// TRANS_MIRROR_ROT180 (1), both TRANS_ROT180 (3), and 4 gives TRANS_ROT90 (5); flags
			// above 7 get no transform.
			switch(flags) {
			case 1:
				transform = 2;
				break;
			case 2:
				transform = 1;
				break;
			case 3:
				transform = 3;
				break;
			case 4:
				transform = 5;
				break;
			case 5:
				transform = 4;
				break;
			case 6:
				transform = 7;
				break;
			case 7:
				transform = 6;
				break;
			case 0:
			default:
				transform = 0;
			}
			// The source is cut at the image's right and bottom edges; a rectangle starting past
			// an edge gets size 0 or less and is skipped.
			if(srcX + srcWidth > imageWidth) {
				srcWidth = imageWidth - srcX;
			}
			if(srcY + srcHeight > imageHeight) {
				srcHeight = imageHeight - srcY;
			}
			if((srcWidth > 0) && (srcHeight > 0)) {
				// Parts wholly outside the 240 by 266 area from (0,0) are skipped; the clip is cut
				// only at its top or bottom and stays set after return.
				if(clipToScreen) {
					if((drawY > 266) || (drawY + drawHeight < 0) || (drawX > 240) || (drawX + drawWidth < 0)) {
						continue;
					}
					if(drawY + drawHeight > 266) {
						GameCanvas.graphics.setClip(drawX, drawY, drawWidth, 266 - drawY);
					} else if(drawY < 0) {
						GameCanvas.graphics.setClip(drawX, 0, drawWidth, drawHeight + drawY);
					} else {
						GameCanvas.graphics.setClip(drawX, drawY, drawWidth, drawHeight);
					}
				}
				GameCanvas.graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Moves x, y from the anchor to the frame's top-left by its bounding size. Example: width 30
	 * with HCENTER gives x - 15, with RIGHT x - 30. HCENTER wins over RIGHT and VCENTER over
	 * BOTTOM; minX and minY are not added.
	 */
	public final void drawFrameAligned(int x, int y, int anchor,
			boolean mirrored, int frame, boolean clipToScreen) {
		if((anchor & Graphics.HCENTER) != 0) {
			x -= (frameSizes[frame * 2] >> 1);
		} else if((anchor & Graphics.RIGHT) != 0) {
			x -= frameSizes[frame * 2];
		}
		if((anchor & Graphics.VCENTER) != 0) {
			y -= (frameSizes[(frame * 2 + 1)] >> 1);
		} else if((anchor & Graphics.BOTTOM) != 0) {
			y -= frameSizes[(frame * 2 + 1)];
		}
		drawFrame(x, y, mirrored, frame, 0, clipToScreen);
	}

	/**
	 * Draws the current pair's frame, then counts this call against its duration. Example:
	 * duration 3 shows the frame on three calls; 0 or 1 moves on every call. Past the last pair a
	 * looping sequence restarts at 0; a non-looping one, having drawn its last frame, becomes -1
	 * and returns false, and later calls draw nothing.
	 */
	public final boolean playSequence(int sequence, int x, int y,
			int anchor, boolean mirrored, boolean clipToScreen, boolean loop) {
		if(currentFrame[sequence] == -1) {
			return false;
		}
		drawFrameAligned(x, y, anchor, mirrored,
				sequenceData[sequence][(currentFrame[sequence] * 2)] & 0xFF, clipToScreen);
		frameTimer[sequence] += 1;
		if(frameTimer[sequence] >= (sequenceData[sequence][(currentFrame[sequence] * 2 + 1)] & 0xFF)) {
			frameTimer[sequence] = 0;
			currentFrame[sequence] += 1;
			if(currentFrame[sequence] >= sequenceLengths[sequence]) {
				if(!loop) {
					currentFrame[sequence] = -1;
					return false;
				}
				currentFrame[sequence] = 0;
			}
		}
		return true;
	}

	/**
	 * Clears the World.images slot for every sprite sharing imageIndex; currentFrame and
	 * frameTimer stay, and drawing again needs load.
	 */
	public final void release() {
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
	 * Largest bounding width among the frames the sequence lists; 0 for an empty sequence.
	 */
	public final int getMaxWidth(int sequence) {
		int maxWidth = 0;
		for(int width, j = 0; j < sequenceLengths[sequence]; j++) {
			if((width = frameSizes[((sequenceData[sequence][(j * 2)] & 0xFF) * 2)]) > maxWidth) {
				maxWidth = width;
			}
		}
		return maxWidth;
	}
}
