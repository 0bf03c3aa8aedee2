/*
 * Saves and restores game progress in RecordStore records, loads and frees per-level resources,
 * and places the player and named actors when a level is entered. runAction is the dispatcher:
 * each call runs the one step picked by GameCanvas.frameCount. A save writes the global state,
 * then the actor states. A level change releases old data, then loads animations, world, saved
 * actor state, map, strings, layout and sprites, and finally places the camera. The static arrays
 * (items, icons, actors, buttons, animFrames, backgroundImages) are shared by all these steps.
 * dropTimer picks the level being entered, and animTick keys the saved actor record.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState
{
    /**
     * Cleared element by element and then set to null by releaseLevelData, so it must be non-null
     * whenever that method runs.
     */
    public static Item[] items;
    public static Image[] icons;
    public static Actor[] actors;
    /**
     * releaseLevelData walks this with the length of actors, so it must hold at least as many
     * slots as actors.
     */
    public static Actor[] buttons;
    public static Character player;
    public static int counter;
    public static int battleState;
    public static int frameCounter;
    public static int attackStat;
    public static int comboTimer;
    public static int agilityStat;
    /**
     * Shared scene actor; nothing in these methods reads or writes it.
     */
    public static Actor activeScene;
    public static boolean paused;
    // Progress values persisted by persistGlobalState; the number is the byte offset in the save record.
    public int eventState1, eventState2, eventState3, eventState10, eventState11, eventState6, eventState12;
    public int eventState4, eventState5, eventState7, eventState20, eventState8, eventState17;
    private int attackRange2;
    /**
     * Saved and restored whole at byte offset 9 of the global save record, between eventState8 and
     * eventState10.
     */
    public byte flags = 0;
    public int eventState13, eventState14, eventState15;
    public int eventState16;
    public int eventState18;
    public int eventState22, eventState23, eventState19, eventState21;
    public int eventState24;
    private int flagA;
    /**
     * Resource paths read by loadBackgrounds for indexes 0 to 2, parallel to backgroundImagePaths;
     * each resource is a length-prefixed byte block.
     */
    public static final String[] backgroundResourcePaths;
    public static final String[] backgroundImagePaths;
    /**
     * Three entries built by loadBackgrounds and dropped by unloadBackgrounds or releaseLevelData;
     * null while no backgrounds are loaded.
     */
    public static Item[] animFrames;
    public static Image[] backgroundImages;
    /**
     * Written at byte 0 of the global record. It is also the action number passed to
     * persistActorStates on save, so it picks which per-area actor store is written, and in
     * applyLevelLayout's first case it picks the entry point.
     */
    public static int animTick;
    /**
     * dropTimer selects the level for the loading steps in runAction and for applyLevelLayout; on
     * the final step it is copied into animTick.
     */
    public static int dropTimer, fadeTick, actionCode;
    public static int cameraY, lastDropCount, debugMode;
    public static Image panelImage;
    public static int cursorX;
    public static short[] frameDurations;
    public static Image buffer;
    public static Graphics screenGraphics;
    public static int drawOffsetX, drawOffsetY;
    
    // Per actor: one byte (low nibble = flags, bit 4 = active); some named actors also store 4 position bytes.
    public final void persistActorStates(int action, boolean isSave)
    {
        // Stays null if opening fails; the catch then swallows the exception and nothing is read
        // or written.
        RecordStore save = null;
        // The whole 80-byte buffer is written on every save. Each actor takes one byte, and each
        // position-tracked actor takes four more, so actors.length plus four per tracked actor
        // must fit in 80. Otherwise indexing throws, the catch swallows it and no record is
        // written.
        byte[] data = new byte[80];
        int pointer = 0;
        try
        {
            // One store per slot and action, e.g. saveSlot 1 and action 4 give "/14.sav". Opening
            // with create set to true makes an empty store on a first load; the record-count check
            // below then skips the read and the actors keep their current values.
            save = RecordStore.openRecordStore("/" + (String.valueOf(GameCanvas.saveSlot) + (String.valueOf(action) + ".sav")), true);
            // The action decides which actor names also get their positions stored. Actions 0, 4
            // and 1 each track different names, the listed others track none, and any unlisted
            // value such as 6 opens the store but reads and writes nothing.
            switch(action)
            {
            case 0: 
                if(isSave)
                {
                    for(int i2 = 0; i2 < actors.length; i2++)
                    {
                        // Packs the low-nibble flags with the active bit (value 16) into one byte;
                        // the load side splits them again with masks 15 and 16.
                        data[pointer++] = (byte)(actors[i2].actorFlags | (actors[i2].active ? 16 : 0));
                        // The load branch repeats this exact name test. Both must match, or every
                        // later actor reads its byte from the wrong offset.
                        if(actors[i2].name.equals("\u5218\u5907") || actors[i2].name.equals("\u72EE\u5B50\u5934") || actors[i2].name.equals("cursor"))
                        {
                            // Keeps bits 8 to 23 of the position as two bytes and drops the low 8
                            // bits. E.g. posX 120320 gives the bytes 1 and 214, and loading
                            // rebuilds (1<<16)+(214<<8) = 120320; a value that is not a multiple
                            // of 256 comes back rounded down.
                            data[pointer++] = (byte)(((Actor) (actors[i2])).posX >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i2])).posX >> 8 & 255);
                            data[pointer++] = (byte)(((Actor) (actors[i2])).posY >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i2])).posY >> 8 & 255);
                        }
                    }

                    // The first save adds the record, which becomes record id 1; later saves
                    // overwrite id 1, which the load branch also reads.
                    if(save.getNumRecords() == 0)
                        save.addRecord(data, 0, data.length);
                    else
                        save.setRecord(1, data, 0, data.length);
                } else
                if(save.getNumRecords() > 0)
                {
                    // The record is read back into the same 80-byte buffer. The actors must be the
                    // same set in the same order as when saved, since bytes are matched to actors
                    // purely by position.
                    save.getRecord(1, data, 0);
                    for(int j2 = 0; j2 < actors.length; j2++)
                    {
                        ((actors[j2])).actorFlags = (byte)(data[pointer] & 15);
                        ((actors[j2])).active = (data[pointer] & 16) != 0;
                        // Moves past the flag byte before the optional four position bytes,
                        // keeping the same stride the save loop used.
                        pointer++;
                        // Each byte is masked with 255 before shifting so that negative bytes do
                        // not sign-extend into the rebuilt position.
                        if(actors[j2].name.equals("\u5218\u5907") || actors[j2].name.equals("\u72EE\u5B50\u5934") || actors[j2].name.equals("cursor"))
                        {
                            ((Actor) (actors[j2])).posX = ((data[pointer] & 255) << 16) + ((data[pointer + 1] & 255) << 8);
                            ((Actor) (actors[j2])).posY = ((data[pointer + 2] & 255) << 16) + ((data[pointer + 3] & 255) << 8);
                            pointer += 4;
                        }
                    }

                }
                break;
                
            // Same layout as action 0, but only the actor with this one name has its position
            // stored.
            case 4: // '\004'
                if(isSave)
                {
                    for(int k2 = 0; k2 < actors.length; k2++)
                    {
                        data[pointer++] = (byte)(actors[k2].actorFlags | (actors[k2].active ? 16 : 0));
                        if(actors[k2].name.equals("\u5E86\u5AC2\u7684\u513F\u5B50"))
                        {
                            data[pointer++] = (byte)(((Actor) (actors[k2])).posX >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[k2])).posX >> 8 & 255);
                            data[pointer++] = (byte)(((Actor) (actors[k2])).posY >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[k2])).posY >> 8 & 255);
                        }
                    }

                    if(save.getNumRecords() == 0)
                        save.addRecord(data, 0, data.length);
                    else
                        save.setRecord(1, data, 0, data.length);
                } else
                if(save.getNumRecords() > 0)
                {
                    save.getRecord(1, data, 0);
                    for(int l2 = 0; l2 < actors.length; l2++)
                    {
                        ((actors[l2])).actorFlags = (byte)(data[pointer] & 15);
                        ((actors[l2])).active = (data[pointer] & 16) != 0;
                        pointer++;
                        if(actors[l2].name.equals("\u5E86\u5AC2\u7684\u513F\u5B50"))
                        {
                            ((Actor) (actors[l2])).posX = ((data[pointer] & 255) << 16) + ((data[pointer + 1] & 255) << 8);
                            ((Actor) (actors[l2])).posY = ((data[pointer + 2] & 255) << 16) + ((data[pointer + 3] & 255) << 8);
                            pointer += 4;
                        }
                    }

                }
                break;
            // Same layout again, with a different single position-tracked name.
            case 1: // '\001'
                if(isSave)
                {
                    for(int i3 = 0; i3 < actors.length; i3++)
                    {
                        data[pointer++] = (byte)(actors[i3].actorFlags | (actors[i3].active ? 16 : 0));
                        if(actors[i3].name.equals("\u732A\u5927\u6212"))
                        {
                            data[pointer++] = (byte)(((Actor) (actors[i3])).posX >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i3])).posX >> 8 & 255);
                            data[pointer++] = (byte)(((Actor) (actors[i3])).posY >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i3])).posY >> 8 & 255);
                        }
                    }

                    if(save.getNumRecords() == 0)
                        save.addRecord(data, 0, data.length);
                    else
                        save.setRecord(1, data, 0, data.length);
                } else
                if(save.getNumRecords() > 0)
                {
                    save.getRecord(1, data, 0);
                    for(int j3 = 0; j3 < actors.length; j3++)
                    {
                        ((actors[j3])).actorFlags = (byte)(data[pointer] & 15);
                        ((actors[j3])).active = (data[pointer] & 16) != 0;
                        pointer++;
                        if(actors[j3].name.equals("\u732A\u5927\u6212"))
                        {
                            ((Actor) (actors[j3])).posX = ((data[pointer] & 255) << 16) + ((data[pointer + 1] & 255) << 8);
                            ((Actor) (actors[j3])).posY = ((data[pointer + 2] & 255) << 16) + ((data[pointer + 3] & 255) << 8);
                            pointer += 4;
                        }
                    }

                }
                break;
            // These actions store one flag byte per actor and no positions.
            case 2: // '\002'
            case 3: // '\003'
            case 5: // '\005'
            case 7: // '\007'
            case 8: // '\b'
                if(isSave)
                {
                    for(int k3 = 0; k3 < actors.length; k3++)
                        data[pointer++] = (byte)(actors[k3].actorFlags | (actors[k3].active ? 16 : 0));

                    if(save.getNumRecords() == 0)
                        save.addRecord(data, 0, data.length);
                    else
                        save.setRecord(1, data, 0, data.length);
                } else
                if(save.getNumRecords() > 0)
                {
                    save.getRecord(1, data, 0);
                    for(int l3 = 0; l3 < actors.length; l3++)
                    {
                        ((actors[l3])).actorFlags = (byte)(data[pointer] & 15);
                        ((actors[l3])).active = (data[pointer] & 16) != 0;
                        pointer++;
                    }

                }
                break;
            }
            // Reached only when no exception occurred earlier in the block.
            save.closeRecordStore();
        } catch(Exception exception) { }
    }

    /**
     * Stores the progress counters in their own record per slot, separate from the per-action
     * actor stores. runAction always calls it before the actor states when saving.
     */
    public final void persistGlobalState(boolean isSave)
    {
        RecordStore save = null;
        byte[] data = new byte[80];
        int pointer = 0;
        try
        {
            // Store name per slot, e.g. saveSlot 2 gives "/2s.sav".
            save = RecordStore.openRecordStore("/" + (String.valueOf(GameCanvas.saveSlot) + "s.sav"), true);
            if(isSave)
            {
                // Offset 0 holds animTick, offset N holds eventStateN, and offset 9 holds flags.
                // Bytes 25 to 79 are always written as zero. Each value keeps only its low 8 bits.
                data[0] = (byte)animTick;
                data[1] = (byte)eventState1;
                data[2] = (byte)eventState2;
                data[3] = (byte)eventState3;
                data[4] = (byte)eventState4;
                data[5] = (byte)eventState5;
                data[6] = (byte)eventState6;
                data[7] = (byte)eventState7;
                data[8] = (byte)eventState8;
                data[9] = flags;
                data[10] = (byte)eventState10;
                data[11] = (byte)eventState11;
                data[12] = (byte)eventState12;
                data[13] = (byte)eventState13;
                data[14] = (byte)eventState14;
                data[15] = (byte)eventState15;
                data[16] = (byte)eventState16;
                data[17] = (byte)eventState17;
                data[18] = (byte)eventState18;
                data[19] = (byte)eventState19;
                data[20] = (byte)eventState20;
                data[21] = (byte)eventState21;
                data[22] = (byte)eventState22;
                data[23] = (byte)eventState23;
                data[24] = (byte)eventState24;
                // The first save adds record 1 and later saves overwrite it, the same convention
                // as the actor stores.
                if(save.getNumRecords() == 0)
                    save.addRecord(data, 0, data.length);
                else
                    save.setRecord(1, data, 0, data.length);
            } else
            if(save.getNumRecords() > 0)
            {
                // On a fresh slot there are no records, so the fields keep their current values.
                save.getRecord(1, data, 0);
                // Each byte widens with sign extension, so only values from -128 to 127
                // round-trip. E.g. a stored 200 comes back as -56.
                animTick = data[0];
                eventState1 = data[1];
                eventState2 = data[2];
                eventState3 = data[3];
                eventState4 = data[4];
                eventState5 = data[5];
                eventState6 = data[6];
                eventState7 = data[7];
                eventState8 = data[8];
                flags = data[9];
                eventState10 = data[10];
                eventState11 = data[11];
                eventState12 = data[12];
                eventState13 = data[13];
                eventState14 = data[14];
                eventState15 = data[15];
                eventState16 = data[16];
                eventState17 = data[17];
                eventState18 = data[18];
                eventState19 = data[19];
                eventState20 = data[20];
                eventState21 = data[21];
                eventState22 = data[22];
                eventState23 = data[23];
                eventState24 = data[24];
            }
            save.closeRecordStore();
        } catch(Exception exception) { }
    }

    public final void loadBackgrounds()
    {
        // Fresh arrays replace any earlier ones, so slots left unfilled after a failure stay null.
        animFrames = new Item[3];
        backgroundImages = new Image[3];
        int i = 0;
        try
        {
            // The index is declared outside the loop, so the first exception ends loading and
            // leaves this and every later slot null.
            for(; i < 3; i++)
            {
                // Resource layout: unsigned short length followed by that many bytes.
                DataInputStream in = new DataInputStream(backgroundResourcePaths[i].getClass().getResourceAsStream(backgroundResourcePaths[i]));
                // The length prefix is unsigned, so a block can be 0 to 65535 bytes; a length of
                // zero makes an empty array.
                int argByte = in.readUnsignedShort();
                byte[] data = new byte[argByte];
                for(int j = 0; j < argByte; j++)
                    data[j] = in.readByte();

                animFrames[i] = new Item();
                // Item.load receives the raw block and the 1-based index of the background (1 to
                // 3).
                animFrames[i].load(data, i + 1);
                // The image loads only after its animation data succeeds, so a failed block also
                // leaves its image slot null.
                backgroundImages[i] = Image.createImage(backgroundImagePaths[i]);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * There is no null check and no catch, so this needs loadBackgrounds to have run since the
     * last release; otherwise it throws NullPointerException.
     */
    public final void unloadBackgrounds()
    {
        for(int i = 0; i < 3; i++)
        {
            ((animFrames[i])) = null;
            backgroundImages[i] = null;
        }

        animFrames = null;
        backgroundImages = null;
        // Asks the VM to reclaim the dropped images right away rather than waiting.
        System.gc();
    }

    /**
     * Runs one step per call, chosen by GameCanvas.frameCount. Any exception, including an
     * interrupted sleep, is swallowed and the step is simply abandoned.
     */
    public final void runAction()
    {
        try
        {
            // Only odd values do work. Reading the cases in order, 1 and 3 save, 5 to 21 load a
            // level in sequence, and 23 saves the new level and changes state; all other values
            // just collect garbage and pause.
            switch(GameCanvas.frameCount)
            {
            case 1: // '\001'
                persistGlobalState(true);
                // Global progress is written first, then saveOrLoad runs with the save flag; actor
                // states follow in a separate step.
                saveOrLoad(true, false);
                break;

            case 3: // '\003'
                // The actor store is keyed by animTick, so it is written under the area last
                // recorded, not the one in dropTimer.
                persistActorStates(animTick, true);
                // Marks which slot now holds data, before saveOrLoadProgress is told a save
                // finished.
                if(GameCanvas.saveSlot == 0)
                    GameCanvas.gameStarted = true;
                else
                if(GameCanvas.saveSlot == 1)
                    GameCanvas.slot1Saved = true;
                else
                    GameCanvas.slot2Saved = true;
                GameCanvas.saveOrLoadProgress(true);
                break;

            case 5: // '\005'
                // This nulls actors, icons and items, so every step after it that touches actors
                // depends on the later loading steps rebuilding them.
                releaseLevelData();
                break;

            case 7: // '\007'
                loadAnimations();
                break;

            case 9: // '\t'
                // dropTimer names the level being entered for this and the later loading steps.
                loadWorld(dropTimer);
                break;

            case 11: // '\013'
                saveOrLoad(false, false);
                break;

            case 13: // '\r'
                // Restores flags and positions for dropTimer's store after saveOrLoad has run. It
                // reads the actors array, so the arrays must already be rebuilt by this point.
                persistActorStates(dropTimer, false);
                break;

            case 15: // '\017'
                loadMap(dropTimer);
                break;

            case 17: // '\021'
                loadStrings(dropTimer);
                break;

            case 19: // '\023'
                // Layout runs before the sprite images load, and it can overwrite the flags and
                // positions just restored from the actor store.
                applyLevelLayout();
                loadSpriteImages();
                break;

            case 21: // '\025'
                // Camera placement is the last loading step, after the layout has set the player's
                // position.
                updateCamera(true);
                break;

            case 23: // '\027'
                // Makes the entered level the current one before saving, so global state and the
                // actor store are both written under the new key.
                animTick = dropTimer;
                persistGlobalState(true);
                persistActorStates(animTick, true);
                saveOrLoad(true, false);
                // Leaves the loading sequence once the new level has been saved.
                GameCanvas.changeState(4);
                break;

            default:
                System.gc();
                // Idle steps sleep 50 ms so the loop does not spin while waiting for the next
                // step.
                Thread.sleep(50L);
                break;
            }
        } catch(Exception exception) { }
    }

    /**
     * Drops every per-level reference so the garbage collector can reclaim it before the next
     * level loads. items, icons, actors and buttons must be non-null here, because only animFrames
     * is checked.
     */
    public final void releaseLevelData()
    {
        for(int i = 0; i < items.length; i++)
            items[i] = null;

        items = null;
        System.gc();
        // Backgrounds may already have been unloaded, so this block alone is guarded.
        if(animFrames != null)
        {
            for(int j = 0; j < animFrames.length; j++)
            {
                animFrames[j] = null;
                // Assumes backgroundImages has at least as many slots as animFrames, which holds
                // when both come from loadBackgrounds.
                backgroundImages[j] = null;
            }

            animFrames = null;
            backgroundImages = null;
            System.gc();
        }
        for(int k = 0; k < icons.length; k++)
            icons[k] = null;

        icons = null;
        System.gc();
        // buttons is cleared with actors' length in the same loop, so it must be at least that
        // long.
        for(int l = 0; l < actors.length; l++)
        {
            actors[l] = null;
            buttons[l] = null;
        }

        actors = null;
        buttons = null;
        System.gc();
        // Screen buffer and panel are freed as well, so they must be rebuilt before anything draws
        // again.
        releaseGraphics();
        clearStrings();
        try
        {
            // The short pause gives the collections above time to complete; a failed sleep is
            // ignored.
            Thread.sleep(100L);
        }
        catch(Exception exception) { }
    }

    public final void releaseGraphics()
    {
        frameDurations = null;
        panelImage = null;
        System.gc();
        buffer = null;
        screenGraphics = null;
        System.gc();
    }

    /**
     * Uses animTick rather than dropTimer, so it reloads the map of the level recorded last, then
     * re-centres the camera on it.
     */
    public final void restoreLevel()
    {
        loadMap(animTick);
        updateCamera(true);
    }

    /**
     * Places the player and adjusts named actors for the level in dropTimer after its map and
     * saved state are loaded. Bit value 8 of actorFlags is set with |= 8 and cleared with &= -9.
     * Cases that set no facing keep the player's previous one.
     */
    public final void applyLevelLayout()
    {
        // A dropTimer value outside 0 to 8 changes nothing.
        switch(dropTimer)
        {
        // Level 0 has several entry points chosen by animTick (1 to 8); each one sets its own
        // player position and facing.
        case 0:
            // This bit is cleared for the named actor before any branch, so every entry point into
            // level 0 starts from that state.
            for(int i = 0; i < actors.length; i++)
                if(actors[i].name.equals("cursor"))
                    ((actors[i])).actorFlags &= -9;

            // The coordinates are multiples of 256, e.g. 120320 = 470 × 256, so they survive the
            // actor-store encoding, which drops the low 8 bits.
            if(animTick == 1)
            {
                ((Actor) (player)).posX = 120320;
                ((Actor) (player)).posY = 14080;
                ((Actor) (player)).facing = 0;
            } else
            if(animTick == 2)
            {
                ((Actor) (player)).posX = 12800;
                ((Actor) (player)).posY = 79360;
                ((Actor) (player)).facing = 3;
                // These placements apply only at this progress value, and they override whatever
                // the actor store restored for the same actors.
                if(eventState10 == 3)
                {
                    for(int j = 0; j < actors.length; j++)
                        if(actors[j].name.equals("\u5F20\u98DE"))
                            ((actors[j])).actorFlags |= 8;
                        else
                        if(actors[j].name.equals("\u5218\u5907"))
                        {
                            ((Actor) (actors[j])).posX = 180736;
                            ((Actor) (actors[j])).posY = 184320;
                        } else
                        if(actors[j].name.equals("\u72EE\u5B50\u5934"))
                        {
                            ((actors[j])).actorFlags |= 8;
                            ((actors[j])).actorFlags |= 2;
                            ((Actor) (actors[j])).posX = 172032;
                            ((Actor) (actors[j])).posY = 188416;
                        }

                }
            } else
            if(animTick == 3)
            {
                // The branch tests progress before placing the player, but the player's position
                // does not depend on it.
                if(eventState3 == 14)
                {
                    for(int k = 0; k < actors.length; k++)
                    {
                        if(actors[k].name.equals("\u5218\u5907"))
                            ((actors[k])).actorFlags &= -9;
                        if(actors[k].name.equals("\u5BA2\u6808"))
                            ((actors[k])).actorFlags |= 8;
                    }

                }
                ((Actor) (player)).posX = 204800;
                ((Actor) (player)).posY = 126720;
                ((Actor) (player)).facing = 2;
            } else
            if(animTick == 4)
            {
                ((Actor) (player)).posX = 121600;
                ((Actor) (player)).posY = 200960;
                ((Actor) (player)).facing = 1;
            } else
            if(animTick == 5)
            {
                ((Actor) (player)).posX = 180480;
                ((Actor) (player)).posY = 124160;
                ((Actor) (player)).facing = 0;
                // The conditions on eventState3 are exclusive and checked in order: 11, then 15,
                // then any value of 18 or more.
                if(eventState3 == 11)
                {
                    for(int l = 0; l < actors.length; l++)
                        if(actors[l].name.equals("\u5F20\u98DE\u5BB6"))
                            ((actors[l])).actorFlags |= 8;
                        else
                        if(actors[l].name.equals("\u5BA2\u6808"))
                            ((actors[l])).actorFlags &= -9;
                        else
                        if(actors[l].name.equals("cursor"))
                        {
                            ((actors[l])).actorFlags |= 8;
                            ((Actor) (actors[l])).posX = 176128;
                            ((Actor) (actors[l])).posY = 172032;
                        }

                    // Entering here at this progress value also changes eventState7, which the
                    // next global save will persist.
                    eventState7 = 2;
                } else
                if(eventState3 == 15)
                {
                    for(int i1 = 0; i1 < actors.length; i1++)
                        if(actors[i1].name.equals("\u62A5\u540D\u5B98"))
                            ((actors[i1])).actorFlags |= 8;

                } else
                if(eventState3 >= 18)
                {
                    for(int j1 = 0; j1 < actors.length; j1++)
                        if(actors[j1].name.equals("\u5357\u95E8"))
                            ((actors[j1])).actorFlags |= 8;

                }
            } else
            if(animTick == 6)
            {
                ((Actor) (player)).posX = 33280;
                ((Actor) (player)).posY = 80640;
                ((Actor) (player)).facing = 0;
                // The actor keeps its restored flags except bit value 2, which is set, and is
                // moved next to the player's entry point.
                if(eventState3 == 24)
                {
                    for(int k1 = 0; k1 < actors.length; k1++)
                        if(actors[k1].name.equals("\u5218\u5907"))
                        {
                            ((actors[k1])).actorFlags |= 2;
                            ((Actor) (actors[k1])).posX = 49152;
                            ((Actor) (actors[k1])).posY = 74752;
                        }

                }
            } else
            if(animTick == 7)
            {
                ((Actor) (player)).posX = 176640;
                ((Actor) (player)).posY = 186880;
                ((Actor) (player)).facing = 0;
                // The facing change sits inside the loop, so the player turns only if an actor
                // with this name exists.
                if(eventState3 == 11)
                {
                    for(int l1 = 0; l1 < actors.length; l1++)
                        if(actors[l1].name.equals("\u5218\u5907"))
                        {
                            ((actors[l1])).actorFlags |= 8;
                            ((actors[l1])).actorFlags |= 2;
                            ((Actor) (actors[l1])).posX = 176640;
                            ((Actor) (actors[l1])).posY = 180992;
                            ((Actor) (player)).facing = 1;
                        }

                } else
                if(eventState3 == 26)
                {
                    // Both named actors are checked on every pass, so one actor could match both
                    // tests.
                    for(int i2 = 0; i2 < actors.length; i2++)
                    {
                        if(actors[i2].name.equals("\u5218\u5907"))
                        {
                            ((actors[i2])).actorFlags |= 8;
                            ((Actor) (actors[i2])).posX = 165120;
                            ((Actor) (actors[i2])).posY = 179200;
                        }
                        if(actors[i2].name.equals("\u963F\u82B1\u5BB6"))
                            ((actors[i2])).actorFlags &= -9;
                    }
                }
            } else
            if(animTick == 8)
            {
                ((Actor) (player)).posX = 49664;
                ((Actor) (player)).posY = 183808;
                ((Actor) (player)).facing = 0;
                // Two separate passes over actors: the first places one named actor, the second
                // clears the bit on another.
                if(eventState3 == 22)
                {
                    for(int j2 = 0; j2 < actors.length; j2++)
                        if(actors[j2].name.equals("\u5218\u5907"))
                        {
                            ((actors[j2])).actorFlags |= 8;
                            ((actors[j2])).actorFlags |= 2;
                            ((Actor) (actors[j2])).posX = 77824;
                            ((Actor) (actors[j2])).posY = 183296;
                        }
                    for(int k2 = 0; k2 < actors.length; k2++)
                        if(actors[k2].name.equals("\u5BA2\u6808"))
                            ((actors[k2])).actorFlags &= -9;

                }
            }
            break;

        // Position only; the player's facing carries over from before.
        case 1: // '\001'
            ((Actor) (player)).posX = 74752;
            ((Actor) (player)).posY = 247552;
            // When this counter is 1, the bit is cleared for both named actors.
            if(eventState12 == 1)
            {
                for(int k = 0; k < actors.length; k++)
                {
                    if(actors[k].name.equals("\u5C0F\u5200"))
                        ((actors[k])).actorFlags &= -9;
                    if(actors[k].name.equals("\u5173\u7FBD"))
                        ((actors[k])).actorFlags &= -9;
                }

            }
            break;

        case 2: // '\002'
            ((Actor) (player)).posX = 158976;
            ((Actor) (player)).posY = 43776;
            ((Actor) (player)).facing = 2;
            break;

        case 3: // '\003'
            ((Actor) (player)).posX = 13056;
            ((Actor) (player)).posY = 32512;
            ((Actor) (player)).facing = 3;
            break;

        case 4: // '\004'
            ((Actor) (player)).posX = 36608;
            ((Actor) (player)).posY = 17408;
            ((Actor) (player)).facing = 0;
            // The bit is set only at exactly this progress value; other values keep the restored
            // flags.
            if(eventState10 == 8)
            {
                for(int l = 0; l < actors.length; l++)
                    if(actors[l].name.equals("\u5907\u513F"))
                        ((actors[l])).actorFlags |= 8;

            }
            break;

        case 5: // '\005'
            ((Actor) (player)).posX = 41984;
            ((Actor) (player)).posY = 45824;
            // Exactly one of the two branches runs, so the named actor's bit is always set or
            // cleared on entering this level.
            if(eventState4 == 4)
            {
                for(int l1 = 0; l1 < actors.length; l1++)
                    if(actors[l1].name.equals("\u963F\u82B1"))
                        ((actors[l1])).actorFlags |= 8;
                    else
                    if(actors[l1].name.equals("\u5218\u5907"))
                        ((actors[l1])).actorFlags &= -9;

            } else
            {
                for(int i2 = 0; i2 < actors.length; i2++)
                    if(actors[i2].name.equals("\u5218\u5907"))
                        ((actors[i2])).actorFlags |= 8;

            }
            break;

        // Same player position as the previous case, but no actor flags are touched.
        case 6: // '\006'
            ((Actor) (player)).posX = 41984;
            ((Actor) (player)).posY = 45824;
            break;

        case 7: // '\007'
            ((Actor) (player)).posX = 20992;
            ((Actor) (player)).posY = 45056;
            // Both tests run independently, so either or both adjustments can apply.
            if(eventState10 >= 7)
            {
                for(int l2 = 0; l2 < actors.length; l2++)
                    if(actors[l2].name.equals("\u5173\u7FBD"))
                        ((actors[l2])).actorFlags |= 8;

            }
            // Strictly greater than 11, so the bit is cleared from progress value 12 onward.
            if(eventState3 > 11)
            {
                for(int j2 = 0; j2 < actors.length; j2++)
                    if(actors[j2].name.equals("\u5218\u5907"))
                        ((actors[j2])).actorFlags &= -9;

            }
            break;

        // Position only, with no progress checks.
        case 8: // '\b'
            ((Actor) (player)).posX = 32512;
            ((Actor) (player)).posY = 58368;
            break;
        }
    }

   
}
