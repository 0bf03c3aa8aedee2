import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder art and data into src/main/resources. Not part of the game's
 * build: run it from the project root with `java tools/MakeData.java`.
 *
 * Art: every PNG the code names is a blank (transparent) image, large enough for every region
 * the code and the data cut from it.
 *
 * Data, each in the layout its reader expects (GameState.loadAnimations, loadWorld, loadMap,
 * loadStrings, loadBattleAnims, GameCanvas.loadSounds):
 * - anim.bin: one record per sprite kind 0 to 16 (iconPaths), 32 one-frame animations each;
 *   animations 4 to 7 walk down, up, left and right.
 * - world.bin: the actors of levels 0 to 8; map.bin: a 64 x 64 tile map per level, walled round
 *   by blocking tiles (bit 0x100).
 * - s.bin: 112 placeholder lines for each of the string blocks 0 to 4, each naming its index.
 * - x0.bin to x2.bin: the battle animation tables; sound.bin: two tiny MIDI tracks.
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");
    static final int MAP_SIZE = 64;
    static final int ANIMATIONS = 32;

    // Event bits of an actor: 1 stops and talks on select, 2 talks on touch, 4 starts a battle,
    // 8 shows it.
    static final int SHOWN = 8, TALKS = 1 | SHOWN, AUTO_TALKS = 2 | TALKS, FIGHTS = 4 | SHOWN;

    static final String[] IMAGES = {
        "P1", "splogo", "logo", "splash", "Package_tile", "interface", "talk",
        "fightscreen", "FightMenu", "FightMenu1", "Xiaowei0", "Xiaowei1", "Xiaowei2",
        "Xiaowei_yz", "Xiaowei_tb", "Xiaowei_dt", "Xiaowei_yk", "Xiaowei_tk", "Xiaowei_dj",
        "NPC", "Bug", "Flower", "Ghost", "Pig", "actor1", "brock", "Guanyu_1", "Xiaodao",
        "Effect", "Dragon", "Snake", "Solider", "Fire_light",
        "newtilecity", "tilekit", "indoor_tile", "tilkt2",
    };

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        for (String name : IMAGES) {
            ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png",
                    new File(OUT, name + ".png"));
        }
        ByteArrayOutputStream anim = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(anim);
        out.write(new byte[8]);
        out.writeShort(17);
        for (int kind = 0; kind < 17; kind++) {
            out.writeShort(0);
            writeFrames(out, kind);
        }
        write("anim.bin", anim.toByteArray());
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream blockOut = new DataOutputStream(block);
            blockOut.write(new byte[8]);
            writeFrames(blockOut, 0);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream fileOut = new DataOutputStream(file);
            fileOut.writeShort(block.size());
            fileOut.write(block.toByteArray());
            write("x" + i + ".bin", file.toByteArray());
        }
        byte[][] worlds = new byte[9][];
        byte[][] maps = new byte[9][];
        for (int level = 0; level < 9; level++) {
            worlds[level] = world(level);
            maps[level] = map();
        }
        write("world.bin", levelFile(worlds));
        write("map.bin", levelFile(maps));
        write("s.bin", strings());
        write("sound.bin", sounds());
    }

    /** Item.load's layout: one 16 x 24 part per frame, drawn above the actor's foot point. */
    static void writeFrames(DataOutputStream out, int imageIndex) throws IOException {
        out.writeShort(imageIndex);
        out.writeShort(1);
        out.write(new byte[] {0, 0, 16, 24});
        out.writeShort(1);
        out.write(new byte[] {0, 1, 0, 0, -8, -24});
        out.writeShort(ANIMATIONS);
        for (int a = 0; a < ANIMATIONS; a++) {
            // Walking moves 2 pixels a frame (512 in 8.8 fixed point): flag 1 moves along x
            // with offset 0, flag 2 along y with offset 1.
            int flags = a == 4 || a == 5 ? 2 : a == 6 || a == 7 ? 1 : 0;
            int speed = a == 5 || a == 6 ? -512 : 512;
            out.write(new byte[] {8, 1, 0, 4, (byte) flags});
            out.writeShort(flags == 1 ? speed : 0);
            out.writeShort(flags == 2 ? speed : 0);
        }
    }

    /** The actors of one level; record 0 is the player. Kinds 12 and 16 are the battle's. */
    static byte[] world(int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = level == 0 ? 14 : level == 1 ? 4 : 3;
        out.writeShort(count);
        actor(out, 0, 0, 160, 160, "\u5c0f\u4f1f", 1, SHOWN, 6);
        actor(out, 12, 0, 0, 0, "\u654c", 1, 0, 6);
        actor(out, 16, 0, 0, 0, "\u53cb", 1, 0, 6);
        if (level == 0) {
            actor(out, 3, 0, 220, 160, "\u5218\u5907", 1, TALKS, 6);
            actor(out, 3, 0, 280, 160, "\u699c\u6587", 1, AUTO_TALKS, 6);
            actor(out, 3, 0, 340, 160, "\u5546\u4eba", 1, TALKS, 6);
            actor(out, 3, 0, 400, 160, "H", 1, TALKS, 6);
            actor(out, 3, 0, 460, 160, "\u963f\u82b1", 1, TALKS, 6);
            actor(out, 7, 0, 220, 260, "\u732a\u5927\u6212", 1, TALKS, 6);
            actor(out, 3, 0, 300, 260, "\u9274\u5b9a\u4eba", 1, TALKS, 6);
            actor(out, 5, 0, 220, 360, "\u98df\u4eba\u82b1", 1, FIGHTS, 6);
            actor(out, 14, 0, 320, 360, "\u5c0f\u86c7", 2, FIGHTS, 6);
            actor(out, 8, 7, 420, 360, "\u5b9d\u7bb1", 5, SHOWN, 6);
            actor(out, 8, 0, 600, 40, "\u5317\u95e8", 1, SHOWN, 0);
        } else if (level == 1) {
            actor(out, 8, 0, 100, 900, "\u56de\u57ce", 1, SHOWN, 0);
        }
        return bytes.toByteArray();
    }

    /**
     * One world.bin record: kind, animation, facing bits, position in pixels, name, level, event
     * bits, then the touch box and the solid box (left, top, right, bottom from the position).
     */
    static void actor(DataOutputStream out, int kind, int animation, int x, int y, String name,
            int level, int events, int solid) throws IOException {
        out.writeShort(0);
        out.write(new byte[] {(byte) kind, (byte) animation, 0, 0});
        out.writeShort(x);
        out.writeShort(y);
        out.writeUTF(name);
        out.write(new byte[] {(byte) level, (byte) events});
        for (int edge : new int[] {-12, -12, 12, 12}) {
            out.writeShort(edge);
        }
        for (int edge : new int[] {-solid, -solid, solid, solid}) {
            out.writeShort(edge);
        }
    }

    /** A map block: width and height in tiles, then the tiles; a short wall stands at column 8. */
    static byte[] map() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[3]);
        out.writeShort(MAP_SIZE);
        out.writeShort(MAP_SIZE);
        out.write(new byte[4]);
        for (int y = 0; y < MAP_SIZE; y++) {
            for (int x = 0; x < MAP_SIZE; x++) {
                boolean edge = x == 0 || y == 0 || x == MAP_SIZE - 1 || y == MAP_SIZE - 1;
                boolean wall = x == 8 && y >= 5 && y <= 15;
                out.writeShort(edge || wall ? 0x101 : 0);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * GameState.openBinary's layout: 2 bytes, a count, then big-endian offsets measured from the
     * end of the table; level n starts at entry n - 1 and level 0 right after the table.
     */
    static byte[] levelFile(byte[][] levels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(levels.length - 1);
        int offset = 0;
        for (int i = 0; i < levels.length - 1; i++) {
            offset += levels[i].length;
            out.writeInt(offset);
        }
        for (byte[] level : levels) {
            out.write(level);
        }
        return bytes.toByteArray();
    }

    /** loadStrings' layout: little-endian count and offsets, then per block a count and lines. */
    static byte[] strings() throws IOException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int[] offsets = new int[5];
        for (int block = 0; block < 5; block++) {
            offsets[block] = blocks.size();
            DataOutputStream out = new DataOutputStream(blocks);
            out.write(112);
            for (int line = 0; line < 112; line++) {
                out.writeUTF("line " + line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeIntLE(bytes, offsets.length);
        for (int offset : offsets) {
            writeIntLE(bytes, offset);
        }
        bytes.write(blocks.toByteArray());
        return bytes.toByteArray();
    }

    /** GameCanvas.loadSounds' layout: little-endian count N and N offsets, then N - 1 tracks. */
    static byte[] sounds() throws IOException {
        byte[][] tracks = {midi(60), midi(67)};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeIntLE(bytes, tracks.length + 1);
        int offset = 0;
        writeIntLE(bytes, offset);
        for (byte[] track : tracks) {
            offset += track.length;
            writeIntLE(bytes, offset);
        }
        for (byte[] track : tracks) {
            bytes.write(track);
        }
        return bytes.toByteArray();
    }

    /** A one-note standard MIDI file. */
    static byte[] midi(int note) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        byte[] events = {0, (byte) 0x90, (byte) note, 100, (byte) 0x83, 0, (byte) 0x80, (byte) note, 0,
            0, (byte) 0xff, 0x2f, 0};
        out.writeBytes("MTrk");
        out.writeInt(events.length);
        out.write(events);
        return bytes.toByteArray();
    }

    static void writeIntLE(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> (8 * i));
        }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
