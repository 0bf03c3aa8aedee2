/*
 * Holds the drawing and animation tables for one sprite type: source rectangles cut from one
 * image, frames built from several placed rectangles, and per-animation frame sequences with
 * timings and movement offsets. Either load fills the tables; getFrameIndex turns an animation and
 * step into a frame number, and draw blits that frame's parts onto the 176 by 208 screen. Actor
 * reads frameTiming, frameCounts, actionFlags and actionOffsets directly to advance frames and to
 * set its speed.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Frame and animation tables for one sprite type. the two load methods fill the same layout.
 */
public final class Item {

    int imageIndex;      // 关联的图片在 GameState.icons 中的索引
    int imageSetIndex;   // 图片组索引 (大于0时使用 GameState.battleAnimImages[imageSetIndex - 1])
    short[] partRects;   // 子区域矩形列表，每项4个short: [x, y, w, h]
    byte[][] partData;   // 帧部件数据，每帧为若干个 [partId, flags, offsetX, offsetY] 组合
    byte[][] frameTiming; // 每帧的信息（交替存储：帧ID, 持续时间）
    byte[] frameCounts;  // 每个动画的总帧数
    byte[] actionFlags;  // 每个动画的标志字节 (bit0: 水平位移, bit1: 垂直位移)
    short[] actionOffsets;  // 每个动画的偏移量数组 (每个动画最多4个short)

    public final void load(DataInputStream in) throws Exception {
        imageIndex = in.readUnsignedShort();
        int numRects = in.readUnsignedShort();
        // Four shorts per rectangle, each byte read unsigned, so every coordinate and size lies in
        // 0..255.
        partRects = new short[numRects * 4];
        for (int i = 0; i < numRects; i++) {
            partRects[4 * i] = (short) (in.readByte() & 0xFF);
            partRects[4 * i + 1] = (short) (in.readByte() & 0xFF);
            partRects[4 * i + 2] = (short) (in.readByte() & 0xFF);
            partRects[4 * i + 3] = (short) (in.readByte() & 0xFF);
        }
        int frameCount = in.readUnsignedShort();
        partData = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // The first byte of each frame record is read and discarded; only the part count is
            // kept.
            in.readUnsignedByte();
            int partCount = in.readUnsignedByte();
            // Each part is four bytes, which draw reads as rectangle index, flag bits, signed x
            // offset and signed y offset.
            partData[i] = new byte[partCount << 2];
            in.readFully(partData[i], 0, partCount << 2);
        }
        int numAnimations = in.readUnsignedShort();
        frameCounts = new byte[numAnimations];
        frameTiming = new byte[numAnimations][];
        actionFlags = new byte[numAnimations];
        // Four slots per animation; Actor.loadActionParams takes slot 0 as horizontal speed and
        // slot 1 as vertical speed.
        actionOffsets = new short[numAnimations << 2];
        for (int i = 0; i < numAnimations; i++) {
            // blockSize counts the bytes of this animation record after itself: frame count, timing
            // pairs, flag byte, then offsets. blockSize 10 with 3 frames leaves (10 - 1 - 6 - 1) >> 1
            // = 1 offset. Only four offsets fit in an animation's slots.
            int blockSize = in.readUnsignedByte();
            int numFrames = in.readUnsignedByte();
            frameCounts[i] = (byte) numFrames;
            frameTiming[i] = new byte[numFrames << 1];
            in.readFully(frameTiming[i], 0, numFrames << 1);
            actionFlags[i] = (byte) in.readUnsignedByte();
            int numOffsets = (blockSize - 1 - (numFrames << 1) - 1) >> 1;
            for (int j = 0; j < numOffsets; j++) {
                actionOffsets[(i << 2) + j] = in.readShort();
            }
        }
    }

    /**
     * Same layout as load(DataInputStream), read big-endian from a buffer whose first 8 bytes are skipped. An
     * imagesOffset above 0 selects GameState.battleAnimImages[imagesOffset - 1] instead of
     * GameState.icons[imageIndex].
     */
    public final void load(byte[] rawData, int imagesOffset) {
        int pos = 8;
        // Big-endian unsigned 16-bit value: bytes 0x01 and 0x2C give 300.
        imageIndex = ((rawData[pos] & 0xFF) << 8) + (rawData[pos + 1] & 0xFF);
        pos += 2;
        int numRects = ((rawData[pos] & 0xFF) << 8) + (rawData[pos + 1] & 0xFF);
        pos += 2;
        partRects = new short[numRects * 4];
        for (int i = 0; i < numRects; i++) {
            partRects[4 * i] = (short) (rawData[pos++] & 0xFF);
            partRects[4 * i + 1] = (short) (rawData[pos++] & 0xFF);
            partRects[4 * i + 2] = (short) (rawData[pos++] & 0xFF);
            partRects[4 * i + 3] = (short) (rawData[pos++] & 0xFF);
        }
        int frameCount = ((rawData[pos] & 0xFF) << 8) + (rawData[pos + 1] & 0xFF);
        pos += 2;
        partData = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // Skips the unused byte of each frame record, matching the stream version.
            pos++;
            int partCount = rawData[pos++] & 0xFF;
            partData[i] = new byte[partCount << 2];
            for (int j = 0; j < partData[i].length; j++) {
                partData[i][j] = rawData[pos++];
            }
        }
        int numAnimations = ((rawData[pos] & 0xFF) << 8) + (rawData[pos + 1] & 0xFF);
        pos += 2;
        frameCounts = new byte[numAnimations];
        frameTiming = new byte[numAnimations][];
        actionFlags = new byte[numAnimations];
        actionOffsets = new short[numAnimations << 2];
        for (int i = 0; i < numAnimations; i++) {
            int blockSize = rawData[pos++] & 0xFF;
            int numFrames = rawData[pos++] & 0xFF;
            frameCounts[i] = (byte) numFrames;
            frameTiming[i] = new byte[numFrames << 1];
            for (int j = 0; j < frameTiming[i].length; j++) {
                frameTiming[i][j] = rawData[pos++];
            }
            // Stored raw here, which gives the same bits as the masked read and cast in the stream
            // version.
            actionFlags[i] = rawData[pos++];
            int numOffsets = (blockSize - 1 - (numFrames << 1) - 1) >> 1;
            for (int j = 0; j < numOffsets; j++) {
                actionOffsets[(i << 2) + j] = (short) (((rawData[pos] & 0xFF) << 8) + (rawData[pos + 1] & 0xFF));
                pos += 2;
            }
        }
        // Only this load sets imageSetIndex; the stream version leaves it as it was.
        imageSetIndex = imagesOffset;
    }

    public final int getFrameIndex(int animId, int frameNum) {
        // Even entries of a timing row are frame numbers and odd ones durations used by
        // Actor.draw; animation 2, step 1 reads frameTiming[2][2], masked to 0..255.
        return frameTiming[animId][frameNum << 1] & 0xFF;
    }

    public final void draw(int destX, int destY, boolean flipX, int frameIdx) {
        Image img;
        if (imageSetIndex > 0) {
            img = GameState.battleAnimImages[imageSetIndex - 1];
        } else {
            img = GameState.icons[imageIndex];
        }
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        byte[] frameParts = partData[frameIdx];
        for (int part = 0; part < frameParts.length; part += 4) {
            // A rectangle index of 3 gives offset 12 into partRects.
            int rectOffset = (frameParts[part] & 0xFF) << 2;
            // Only bit 0, horizontal flip combined with flipX, and bit 1, vertical flip, are used.
            int partFlags = frameParts[part + 1] & 0xFFFF;
            short srcX = partRects[rectOffset];
            short srcY = partRects[rectOffset + 1];
            short srcW = partRects[rectOffset + 2];
            short srcH = partRects[rectOffset + 3];
            // Crops the source rectangle to the image; a part with nothing left is skipped.
            if (srcX + srcW > imgW) {
                srcW = (short) (imgW - srcX);
            }
            if (srcY + srcH > imgH) {
                srcH = (short) (imgH - srcY);
            }
            if (srcW <= 0 || srcH <= 0) {
                continue;
            }
            boolean flipH = flipX ^ ((partFlags & 1) != 0);
            boolean flipV = (partFlags & 2) != 0;
            // Mirroring negates the x offset about destX and, with flipH, moves left by the width:
            // offset 10 and width 8 span destX-18 to destX-10, the mirror of destX+10 to destX+18.
            int partX = destX + (flipX ? -frameParts[part + 2] : frameParts[part + 2]);
            int partY = destY + frameParts[part + 3];
            if (flipH) {
                partX -= srcW;
            }
            if (flipV) {
                partY -= srcH;
            }
            int regionTransform = GameState.getFlipMode(flipH, flipV);
            // Parts wholly outside the 176 by 208 screen are skipped before clipping.
            if (partX + srcW < 0 || partX >= 176 || partY + srcH < 0 || partY >= 208) {
                continue;
            }
            int clipX = partX;
            int clipY = partY;
            int clipW = srcW;
            int clipH = srcH;
            // Trims the clip rectangle to the visible screen on each side.
            if (clipY < 0) {
                clipH += clipY;
                clipY = 0;
            }
            if (clipY + clipH > 208) {
                clipH = 208 - clipY;
            }
            if (clipX < 0) {
                clipW += clipX;
                clipX = 0;
            }
            if (clipX + clipW > 176) {
                clipW = 176 - clipX;
            }
            // The clip limits drawing to this part, which matters most when the whole image is
            // drawn below.
            GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
            GameCanvas.graphics.clipRect(clipX, clipY, clipW, clipH);
            // With no transform the whole image is drawn so that the source rectangle lands at
            // partX and partY; with flipH its place in the mirrored image starts at imgW - srcX -
            // srcW.
            int drawOffX = partX - (flipH ? imgW - srcX - srcW : srcX);
            int drawOffY = partY - (flipV ? imgH - srcY - srcH : srcY);
            if (regionTransform == 0) {
                // Anchor 20 is the MIDP TOP | LEFT combination.
                GameCanvas.graphics.drawImage(img, drawOffX, drawOffY, 20);
            } else {
                GameCanvas.graphics.drawRegion(img, srcX, srcY, srcW, srcH, regionTransform, partX, partY, 20);
            }
        }
        // Restores the full-screen clip so later drawing is not limited to the last part.
        GameCanvas.graphics.setClip(0, 0, 176, 208);
        GameCanvas.graphics.clipRect(0, 0, 176, 208);
    }
}
