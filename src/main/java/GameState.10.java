/*
 * Holds the game's shared static state: fonts, the player, the enemy, the ally, and battle and
 * menu counters that other code reads and writes directly. totalStat combines one of the player's
 * base stats with the bonuses stored per equipment slot. saveOrLoad turns the static player into
 * one fixed-size record in a MIDP RecordStore, or fills the player back in from that record. The
 * record has no field tags, so the save branch and the load branch must walk the player's fields
 * in the same order and with the same widths. Both methods use the static player, so it must be
 * set before either is called.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState
{
  /**
   * Built once when the class loads and shared by every caller, so drawing code needs no font
   * lookups of its own.
   */
  public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final int[] itemData;
  public static final int[] consumableList;
  public static final int[] accessoryList;
  public static Item[] items;
  public static Image frameImage;
  /**
   * Read by totalStat and saveOrLoad and never null-checked there, so it must be assigned first.
   */
  public static GameCharacter player;
  public static Actor enemy;
  public static Actor ally;
  public static boolean dirty;
  public static int playerName;
  public static int dummyInt;
  public static String dialogText;
  public static Actor activeScene;
  public static int attack;
  public static int counter;
  public static int charOffset;
  public static boolean actionPressed;
  public static boolean armorName;
  public static boolean accessoryName;
  public static int battleState;
  public static int damageTotal;
  public static int frameCounter;
  public static boolean paused;
  public static int agility2;
  public static int defenseValue;
  public static int damageBase;
  public static int damageBonus;
  public static int attackStat;
  public static int comboTimer;
  public static int agilityStat;
  public static int selectedRow;
  static int menuCursor;
  public static boolean menuOpen;
  public static int animFrame;
  public static boolean featureFlag;
  static String statusText;
  private int stateValue;
  
  /**
   * Base value of a stat slot plus the bonuses of the five equipment slots.
   * Slots 0 and 1 take percentage bonuses; the others take flat bonuses,
   * except for the last equipment slot, which always adds a percentage.
   */
  public static final int totalStat(int slot)
  {
    int base = 0;
    int total = 0;
    switch (slot)
    {
      case 0: 
        base = player.maxHp;
        break;
      case 1: 
        base = player.maxMp;
        break;
      case 2: 
        base = ((Actor)player).attackPower;
        break;
      case 3: 
        base = ((Actor)player).defensePower;
        break;
      case 4: 
        base = ((Actor)player).agility;
    }
    // Each percentage term is truncated on its own. Slot 0 with maxHp 150, weapon bonus 10 and
    // armor bonus 5 gives 150 + 15 + 7 = 172, because 150*5/100 truncates 7.5 to 7. Slot 3 with
    // defense 40, weapon 2, shield 6 and charm 25 gives 40 + 2 + 6 + 10 = 58, since only the charm
    // term is a percentage there.
    total = slot < 2 ? 
      base + base * player.weaponBonus[slot] / 100 + base * player.bodyArmorBonus[slot] / 100 + base * player.helmBonus[slot] / 100 + base * player.shieldBonus[slot] / 100 + base * player.charmBonus[slot] / 100 : 
      base + player.weaponBonus[slot] + player.bodyArmorBonus[slot] + player.helmBonus[slot] + player.shieldBonus[slot] + base * player.charmBonus[slot] / 100;
    return total;
  }
  
  /**
   * Writes the player to the save record, or reads it back when save is false.
   * useEpass selects the shared epass store instead of the numbered slot and,
   * when saving, resets the position and map first.
   */
  public final void saveOrLoad(boolean save, boolean useEpass)
  {
    RecordStore store = null;
    // The whole buffer is written whatever length is used, so the record is always 1000 bytes and
    // its unused tail stays zero. If the layout outgrows the buffer, an
    // ArrayIndexOutOfBoundsException is thrown and handled by the catch below.
    byte[] buf = new byte[1000];
    int offset = 0;
    try
    {
      // The create flag is true, so loading from a store that does not exist creates an empty one.
      // The load branch then finds no records and leaves the player unchanged.
      if (useEpass) {
        store = RecordStore.openRecordStore("/epass.sav", true);
      } else {
        store = RecordStore.openRecordStore("/" + GameSession.saveSlot + "x.sav", true);
      }
      if (save)
      {
        // Fixed header in bytes 0 to 27. Multi-byte values are big-endian: experience and gold
        // take 4 bytes, while mp, hp, maxHp, maxMp, attack, defense and agility take 2 bytes each.
        buf[0] = player.typeCode;
        buf[1] = ((byte)(((Actor)player).experience >> 24));
        buf[2] = ((byte)(((Actor)player).experience >> 16 & 0xFF));
        buf[3] = ((byte)(((Actor)player).experience >> 8 & 0xFF));
        buf[4] = ((byte)(((Actor)player).experience & 0xFF));
        buf[5] = ((byte)(((Actor)player).mp >> 8));
        buf[6] = ((byte)(((Actor)player).mp & 0xFF));
        buf[7] = ((byte)(player.hp >> 8));
        buf[8] = ((byte)(player.hp & 0xFF));
        buf[9] = ((byte)(player.maxHp >> 8));
        buf[10] = ((byte)(player.maxHp & 0xFF));
        buf[11] = ((byte)(player.maxMp >> 8));
        buf[12] = ((byte)(player.maxMp & 0xFF));
        
        buf[13] = ((byte)(player.gold >> 24));
        buf[14] = ((byte)(player.gold >> 16 & 0xFF));
        buf[15] = ((byte)(player.gold >> 8 & 0xFF));
        buf[16] = ((byte)(player.gold & 0xFF));
        // The reset changes the player object itself, so the new position stays in effect after
        // the save. 55552 is 217*256, so it is stored as bytes 0 and 217, and the load's shift by
        // 8 rebuilds exactly 55552. A position with a nonzero low byte loses that byte in the
        // round trip.
        if (useEpass)
        {
          ((Actor)player).posX = 55552;
          ((Actor)player).posY = 36352;
        }
        // positions are fixed-point; only the integer part is stored
        buf[17] = ((byte)(((Actor)player).posX >> 16));
        buf[18] = ((byte)(((Actor)player).posX >> 8 & 0xFF));
        buf[19] = ((byte)(((Actor)player).posY >> 16));
        buf[20] = ((byte)(((Actor)player).posY >> 8 & 0xFF));
        buf[21] = ((byte)(((Actor)player).attackPower >> 8));
        buf[22] = ((byte)(((Actor)player).attackPower & 0xFF));
        buf[23] = ((byte)(((Actor)player).defensePower >> 8));
        buf[24] = ((byte)(((Actor)player).defensePower & 0xFF));
        buf[25] = ((byte)(((Actor)player).agility >> 8));
        buf[26] = ((byte)(((Actor)player).agility & 0xFF));
        if (useEpass) {
          ((Actor)player).mapId = 1;
        }
        // Stored as one byte and read back with sign extension, so only mapId values from -128 to
        // 127 return unchanged.
        buf[27] = ((byte)((Actor)player).mapId);
        // Everything after the header has a variable length, so each field's position depends on
        // the lengths of the names written before it.
        offset = 28;
        byte[] data = null;
        // Each equipment slot is written as a name-length byte, the UTF-8 name and five one-byte
        // bonuses. Slots 0 to 3 then add a 2-byte value at index 5. The charm adds a one-byte
        // index 5 and a 2-byte index 6, which is why the load reads six single bytes for it.
        for (int i = 0; i < 5; i++)
        {
          int[] values = null;
          if (i == 0)
          {
            data = player.weaponName.getBytes("UTF8");
            values = player.weaponBonus;
          }
          else if (i == 1)
          {
            data = player.bodyArmorName.getBytes("UTF8");
            values = player.bodyArmorBonus;
          }
          else if (i == 2)
          {
            data = player.helmName.getBytes("UTF8");
            values = player.helmBonus;
          }
          else if (i == 3)
          {
            data = player.shieldName.getBytes("UTF8");
            values = player.shieldBonus;
          }
          else if (i == 4)
          {
            data = player.charmName.getBytes("UTF8");
            values = player.charmBonus;
          }
          // A single length byte limits each name to 255 bytes when written. The load reads the
          // byte signed, so a name longer than 127 bytes does not read back.
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
          for (int j = 0; j < 5; j++) {
            buf[(offset++)] = ((byte)values[j]);
          }
          if (i != 4)
          {
            buf[(offset++)] = ((byte)(values[5] >> 8));
            buf[(offset++)] = ((byte)(values[5] & 0xFF));
          }
          else
          {
            buf[(offset++)] = ((byte)values[5]);
            
            buf[(offset++)] = ((byte)(values[6] >> 8));
            buf[(offset++)] = ((byte)(values[6] & 0xFF));
          }
        }
        // Ten bag names are written first, then the 60 bag values as ten groups of six.
        for (int i = 0; i < 10; i++)
        {
          data = player.bagNames[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        for (int i = 0; i < 60; i++) {
          // The last value in each group of six, at i = 5, 11 and so on, takes two bytes. Each
          // group is therefore 7 bytes, and the 60 values take 70 bytes.
          if ((i + 1) % 6 != 0)
          {
            buf[(offset++)] = ((byte)player.bagData[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.bagData[i] >> 8));
            buf[(offset++)] = ((byte)(player.bagData[i] & 0xFF));
          }
        }
        // The storage, dialog and archive pairs share one loop here. Each gets five names and then
        // 30 values in groups of six, with the sixth value in 2 bytes. The load handles them in
        // three separate blocks in this same order.
        String[] strings = null;
        for (int i = 0; i < 3; i++)
        {
          int[] values = null;
          if (i == 0)
          {
            strings = player.storageNames;
            values = player.storageData;
          }
          else if (i == 1)
          {
            strings = player.dialogs;
            values = player.dialogData;
          }
          else if (i == 2)
          {
            strings = player.archiveNames;
            values = player.archiveData;
          }
          for (int j = 0; j < 5; j++)
          {
            data = strings[j].getBytes("UTF8");
            buf[(offset++)] = ((byte)data.length);
            for (int k = 0; k < data.length; k++) {
              buf[(offset++)] = data[k];
            }
          }
          for (int j = 0; j < 30; j++) {
            if ((j + 1) % 6 != 0)
            {
              buf[(offset++)] = ((byte)values[j]);
            }
            else
            {
              buf[(offset++)] = ((byte)(values[j] >> 8));
              buf[(offset++)] = ((byte)(values[j] & 0xFF));
            }
          }
        }
        for (int i = 0; i < 5; i++)
        {
          data = player.skillNames[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        // Skill values come in five groups of seven, and only the seventh value in each group
        // takes two bytes.
        for (int i = 0; i < 35; i++) {
          if ((i + 1) % 7 != 0)
          {
            buf[(offset++)] = ((byte)player.skillData[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.skillData[i] >> 8));
            buf[(offset++)] = ((byte)(player.skillData[i] & 0xFF));
          }
        }
        for (int i = 0; i < 10; i++)
        {
          data = player.questNames[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        for (int i = 0; i < 70; i++) {
          // Quest values come in ten groups of seven. Here the 2-byte value sits at position 5 of
          // each group rather than at the end.
          if (i % 7 != 5)
          {
            buf[(offset++)] = ((byte)player.questData[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.questData[i] >> 8));
            buf[(offset++)] = ((byte)(player.questData[i] & 0xFF));
          }
        }
        for (int i = 0; i < 5; i++)
        {
          data = player.partyNames[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        for (int i = 0; i < 30; i++) {
          // Party values come in groups of six with the 2-byte value at position 1. The load casts
          // it to short, so values above 32767 come back negative.
          if (i % 6 != 1)
          {
            buf[(offset++)] = ((byte)player.partyData[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.partyData[i] >> 8));
            buf[(offset++)] = ((byte)(player.partyData[i] & 0xFF));
          }
        }
        for (int i = 0; i < 6; i++)
        {
          data = player.markerNames[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        for (int i = 0; i < 18; i++) {
          // Marker values come in six groups of three with the 2-byte value at position 1, cast to
          // short on load just like the party values.
          if (i % 3 != 1)
          {
            buf[(offset++)] = ((byte)player.markerData[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.markerData[i] >> 8));
            buf[(offset++)] = ((byte)(player.markerData[i] & 0xFF));
          }
        }
        // The flags close the layout. Each is stored as a single byte and read back sign-extended.
        for (byte i = 0; i < 10; i = (byte)(i + 1)) {
          buf[(offset++)] = ((byte)player.flags[i]);
        }
        // In a fresh store, addRecord creates record 1. Every later save overwrites that same id,
        // so the store holds a single save record. Nothing is written until the whole buffer has
        // been built, so an exception during encoding leaves the previous record as it was.
        if (store.getNumRecords() == 0) {
          store.addRecord(buf, 0, buf.length);
        } else {
          store.setRecord(1, buf, 0, buf.length);
        }
      }
      else if (store.getNumRecords() > 0)
      {
        // Reads into the same 1000-byte buffer. From this point every offset has to match the save
        // branch exactly, or all later fields shift.
        store.getRecord(1, buf, 0);
        
        player.typeCode = buf[0];
        ((Actor)player).experience = ((buf[1] & 0xFF) << 24) + ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
        ((Actor)player).mp = ((buf[5] & 0xFF) << 8) + (buf[6] & 0xFF);
        player.hp = ((buf[7] & 0xFF) << 8) + (buf[8] & 0xFF);
        player.maxHp = ((buf[9] & 0xFF) << 8) + (buf[10] & 0xFF);
        player.maxMp = ((buf[11] & 0xFF) << 8) + (buf[12] & 0xFF);
        // All four gold bytes are combined, so the full 32-bit value round-trips, including
        // negative values.
        player.gold = ((buf[13] & 0xFF) << 24) + ((buf[14] & 0xFF) << 16) + ((buf[15] & 0xFF) << 8) + (buf[16] & 0xFF);
        ((Actor)player).posX = (((buf[17] & 0xFF) << 8) + (buf[18] & 0xFF) << 8);
        ((Actor)player).posY = (((buf[19] & 0xFF) << 8) + (buf[20] & 0xFF) << 8);
        ((Actor)player).attackPower = ((buf[21] & 0xFF) << 8) + (buf[22] & 0xFF);
        ((Actor)player).defensePower = ((buf[23] & 0xFF) << 8) + (buf[24] & 0xFF);
        ((Actor)player).agility = ((buf[25] & 0xFF) << 8) + (buf[26] & 0xFF);
        ((Actor)player).mapId = buf[27];
        // The load mirrors the save's variable section, reading each name's length and then
        // advancing the offset by that many bytes.
        offset = 28;
        int length = 0;
        length = buf[(offset++)];
        player.weaponName = new String(buf, offset, length, "UTF8");
        offset += length;
        for (int i = 0; i < 5; i++) {
          // Bonus bytes are sign-extended, so negative bonuses from -128 to 127 survive. The
          // trailing 2-byte value is read unsigned, from 0 to 65535.
          player.weaponBonus[i] = buf[(offset++)];
        }
        player.weaponBonus[5] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        length = buf[(offset++)];
        player.bodyArmorName = new String(buf, offset, length, "UTF8");
        offset += length;
        for (int i = 0; i < 5; i++) {
          player.bodyArmorBonus[i] = buf[(offset++)];
        }
        player.bodyArmorBonus[5] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        length = buf[(offset++)];
        player.helmName = new String(buf, offset, length, "UTF8");
        offset += length;
        for (int i = 0; i < 5; i++) {
          player.helmBonus[i] = buf[(offset++)];
        }
        player.helmBonus[5] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        length = buf[(offset++)];
        player.shieldName = new String(buf, offset, length, "UTF8");
        offset += length;
        for (int i = 0; i < 5; i++) {
          player.shieldBonus[i] = buf[(offset++)];
        }
        player.shieldBonus[5] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        length = buf[(offset++)];
        player.charmName = new String(buf, offset, length, "UTF8");
        offset += length;
        // The charm is the only slot with six single-byte bonuses and a 2-byte value at index 6,
        // which matches the extra byte written by the save.
        for (int i = 0; i < 6; i++) {
          player.charmBonus[i] = buf[(offset++)];
        }
        player.charmBonus[6] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        for (int i = 0; i < 10; i++)
        {
          length = buf[(offset++)];
          player.bagNames[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        // Mirrors the save's grouping, where (i + 1) % 6 == 0 marks the 2-byte entries.
        for (int i = 0; i < 60; i++) {
          if ((i + 1) % 6 != 0)
          {
            player.bagData[i] = buf[(offset++)];
          }
          else
          {
            player.bagData[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.storageNames[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 30; i++) {
          if ((i + 1) % 6 != 0)
          {
            player.storageData[i] = buf[(offset++)];
          }
          else
          {
            player.storageData[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.dialogs[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 30; i++) {
          if ((i + 1) % 6 != 0)
          {
            player.dialogData[i] = buf[(offset++)];
          }
          else
          {
            player.dialogData[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.archiveNames[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 30; i++) {
          if ((i + 1) % 6 != 0)
          {
            player.archiveData[i] = buf[(offset++)];
          }
          else
          {
            player.archiveData[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.skillNames[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        // Groups of seven, with the seventh entry in 2 bytes, as in the save.
        for (int i = 0; i < 35; i++) {
          if ((i + 1) % 7 != 0)
          {
            player.skillData[i] = buf[(offset++)];
          }
          else
          {
            player.skillData[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 10; i++)
        {
          length = buf[(offset++)];
          player.questNames[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        // Position 5 of each group of seven is the 2-byte entry, the same test the save uses.
        for (int i = 0; i < 70; i++) {
          if (i % 7 != 5)
          {
            player.questData[i] = buf[(offset++)];
          }
          else
          {
            player.questData[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.partyNames[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 30; i++) {
          if (i % 6 != 1)
          {
            player.partyData[i] = buf[(offset++)];
          }
          else
          {
            // The short cast makes this field signed, unlike the unsigned 2-byte fields read
            // elsewhere.
            player.partyData[i] = ((short)(((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF)));
            offset += 2;
          }
        }
        for (int i = 0; i < 6; i++)
        {
          length = buf[(offset++)];
          player.markerNames[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 18; i++) {
          if (i % 3 != 1)
          {
            player.markerData[i] = buf[(offset++)];
          }
          else
          {
            player.markerData[i] = ((short)(((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF)));
            offset += 2;
          }
        }
        // The final ten single-byte flags. They end at the last offset the save wrote.
        for (byte i = 0; i < 10; i = (byte)(i + 1)) {
          player.flags[i] = buf[(offset++)];
        }
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      // Prints how far the cursor got, which points to the field in the layout where encoding or
      // decoding failed.
      System.out.println(offset);
    }
  }
}
