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
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");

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
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
