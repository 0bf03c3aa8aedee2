/*
 * Loads a sprite set from a binary stream and draws its frames onto a 128 by 128 area through
 * MainCanvas. Rectangles cut from one shared image (RpgGame.frameSetImages[imageIndex]) are
 * combined into frames, and animations list steps whose first byte names a frame. load must run
 * before getFrameId or drawFrame, which only read the arrays it fills.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class FrameSet {
    int imageIndex;
    /**
     * Four shorts per rectangle (x, y, width, height in the image), each read as an unsigned byte,
     * so 0 to 255.
     */
    short[] frameRects;
    /**
     * Per frame, four bytes per part: rectangle index, flags, then signed x and y offsets from the
     * anchor.
     */
    byte[][] frameData;
    /**
     * Per animation, two bytes per step; getFrameId uses the first byte of each step.
     */
    byte[][] animData;
    byte[] animLength;
    byte[] animFlags;
    /**
     * Four slots per animation, starting at animation index times four.
     */
    short[] animOffsets;

    public final void load(DataInputStream stream) throws Exception {
        this.imageIndex = stream.readUnsignedShort();
        int rectCount = stream.readUnsignedShort();
        this.frameRects = new short[rectCount * 4];
        for (int i = 0; i < rectCount; i++) {
            this.frameRects[4 * i] = (short) (stream.readByte() & 255);
            this.frameRects[(4 * i) + 1] = (short) (stream.readByte() & 255);
            this.frameRects[(4 * i) + 2] = (short) (stream.readByte() & 255);
            this.frameRects[(4 * i) + 3] = (short) (stream.readByte() & 255);
        }
        int frameCount = stream.readUnsignedShort();
        this.frameData = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // A leading byte per frame is read and discarded so the stream stays aligned.
            stream.readUnsignedByte();
            int partCount = stream.readUnsignedByte();
            this.frameData[i] = new byte[partCount * 4];
            stream.readFully(this.frameData[i], 0, partCount * 4);
        }
        int animCount = stream.readUnsignedShort();
        this.animLength = new byte[animCount];
        this.animData = new byte[animCount][];
        this.animFlags = new byte[animCount];
        this.animOffsets = new short[animCount * 4];
        for (int i = 0; i < animCount; i++) {
            // blockSize covers the step-count byte, the steps, the flags byte and the offsets; for
            // example 8 with 2 steps gives (8-1-4-1)/2 = 1 offset.
            int blockSize = stream.readUnsignedByte();
            int stepCount = stream.readUnsignedByte();
            this.animLength[i] = (byte) stepCount;
            this.animData[i] = new byte[stepCount * 2];
            stream.readFully(this.animData[i], 0, stepCount * 2);
            this.animFlags[i] = (byte) stream.readUnsignedByte();
            // The rest of the block after count, steps and flags holds 16-bit offsets.
            int offsetCount = ((blockSize - 1) - (stepCount * 2) - 1) / 2;
            for (int j = 0; j < offsetCount; j++) {
                this.animOffsets[(i * 4) + j] = stream.readShort();
            }
        }
    }

    public final int getFrameId(int action, int index) {
        // Shifting by one skips two bytes per step, so step 3 reads byte 6.
        return this.animData[action][index << 1] & 255;
    }

    public final void drawFrame(int x, int y, boolean flipped, int frameId) {
        Image image = RpgGame.frameSetImages[this.imageIndex];
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] parts = this.frameData[frameId];
        for (int p = 0; p < parts.length; p += 4) {
            int rectOffset = (parts[p] & 255) << 2;
            // Bit 0 mirrors the part horizontally and bit 1 vertically.
            int partFlags = parts[p + 1] & 65535;
            short srcX = this.frameRects[rectOffset];
            short srcY = this.frameRects[rectOffset + 1];
            short srcW = this.frameRects[rectOffset + 2];
            short srcH = this.frameRects[rectOffset + 3];
            // Trims the rectangle to the image; one lying fully outside gets a width or height of
            // zero or less and is skipped below.
            if (srcX + srcW > width) {
                srcW = (short) (width - srcX);
            }
            if (srcY + srcH > height) {
                srcH = (short) (height - srcY);
            }
            if (srcW > 0 && srcH > 0) {
                // Flipping the whole frame toggles each part's own horizontal mirror.
                boolean flipX = flipped ^ (partFlags & 1) != 0;
                boolean flipY = (partFlags & 2) != 0;
                int drawX;
                if (flipped) {
                    drawX = x - parts[p + 2];
                } else {
                    drawX = x + parts[p + 2];
                }
                int drawY = y + parts[p + 3];
                // A mirrored part is shifted back by its width so it spans the same screen area.
                if (flipX) {
                    drawX -= srcW;
                }
                if (flipY) {
                    drawY -= srcH;
                }
                int manipulation = RpgGame.calcTileFlip(flipX, flipY);
                // Parts wholly outside the 128 by 128 area are not drawn.
                if (drawX + srcW >= 0 && drawX < 128 && drawY + srcH >= 0 && drawY < 128) {
                    int clipX = drawX;
                    int clipY = drawY;
                    int clipW = srcW;
                    int clipH = srcH;
                    if (clipY < 0) {
                        clipH += clipY;
                        clipY = 0;
                    }
                    if (clipY + clipH > 128) {
                        clipH = 128 - clipY;
                    }
                    if (clipX < 0) {
                        clipW += clipX;
                        clipX = 0;
                    }
                    if (clipX + clipW > 128) {
                        clipW = 128 - clipX;
                    }
                    MainCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
                    MainCanvas.graphics.clipRect(clipX, clipY, clipW, clipH);
                    // Mirroring moves the rectangle within the image to width-srcX-srcW; with
                    // width 64, srcX 10 and srcW 16 it starts at 38, so the image is drawn at
                    // drawX-38.
                    int imageX = drawX - (flipX ? (width - srcX) - srcW : srcX);
                    int imageY = drawY - (flipY ? (height - srcY) - srcH : srcY);
                    // Manipulation 0 means no flip, so plain drawImage is enough; 20 is the
                    // top-left anchor.
                    if (manipulation == 0) {
                        MainCanvas.graphics.drawImage(image, imageX, imageY, 20);
                    } else {
                        MainCanvas.directGraphics.drawImage(image, imageX, imageY, 20, manipulation);
                    }
                }
            }
        }
        // Resets the clip so later drawing is not confined to the last part's rectangle.
        MainCanvas.graphics.setClip(0, 0, 128, 128);
        MainCanvas.graphics.clipRect(0, 0, 128, 128);
    }
}
