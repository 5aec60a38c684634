package commanders;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The soft keys arrive in keyPressed as the raw key codes -6 and -7. The CommandListener side
 * serves only the settings list's Back command.
 */
class GameCanvas extends FullCanvas implements Runnable, CommandListener 
{
    //Midlet reference and all the other objects needed
    Display display;
    /**
     * Used only for destroyApp when Exit is chosen from the main or pause menu.
     */
    Commanders midlet;
    
    //Some more objects
    Form nameForm = null;
    /**
     * Created together with nameForm the first time a score needs a name; its label is rewritten
     * with the rank and points at each game over that places.
     */
    TextField nameField;
    FormCommandListener nameListener; //This takes care of the name saving
    /**
     * Opened in pairs. For each image, sizeDataFile yields the byte length and unitDataFile the
     * next that many bytes of encoded image, so both streams must advance in step;
     * releaseDataFiles closes and drops both.
     */
    ResourceStream unitDataFile;    //This holds the picture data
    ResourceStream sizeDataFile;    //This holds the picture sizes data
    /**
     * Taken from the Graphics of the first logo paint in drawLogo and reused by drawIntro,
     * drawPlayerSelect, drawTerrain and drawUnits for raw pixel and rotated drawing, so those
     * draws depend on the logo state being painted first.
     */
    DirectGraphics directGraphics;
    /**
     * Two checkboxes, sound and vibrate, shown in place of the canvas; commandAction copies them
     * back into soundOn and vibrateOn.
     */
    List settingsList;
    /**
     * All five sounds are created at the end of loadAllImages from the .ott resources; playSound
     * catches the exception if one is played before that.
     */
    Sound introSound;
    Sound gameOverSound;
    Sound bombSound;
    Sound gunSound;
    Sound menuSound;
    /**
     * Added to settingsList; commandAction compares against this instance to recognise the return
     * to the game.
     */
    Command backCommand = new Command("Back", Command.SCREEN, 1);

    //This will get us all the random data need
    Random random = new Random();
    
    //State types
    static final int STATE_LOGO = 0;
    /**
     * The state values are arbitrary codes matched in the switches of paint, keyPressed and
     * updateState; a new state needs a case in each switch that should react to it.
     */
    static final int STATE_SPLASH = 111;
    static final int STATE_INTRO_FLASH = 1;
    static final int STATE_HIGH_SCORES = 2;
    static final int STATE_PLAYER_SELECT = 9;
    static final int STATE_MAP_SELECT = 10;
    static final int STATE_GAME_OVER = 11;
    static final int STATE_MENU = 13;
    static final int STATE_START = 14;
    static final int STATE_PLAYING = 15;
    static final int STATE_PAUSED = 16;
    static final int STATE_OPTIONS = 21;
    static final int STATE_INSTRUCTIONS = 22;
    static final int STATE_CREDITS = 23;
    static final int STATE_LEVEL_SELECT = 24;
    static final int STATE_HELP = 26;
    static final int STATE_LOADING_BAR = 27;
    static final int STATE_LOADING = 28;
    static final int STATE_PAUSE_MENU = 29;
    static final int STATE_SAVING = 30;
    static final int STATE_NAME_ENTRY = 11;
    
    //Key type constants
    static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    
    //Screen properties
    static final int MAX_PERCENT = 100;
    static final int SCREEN_HEIGHT_REF = 240;
    static final int SCREEN_WIDTH_REF = 360;
    static final int DEFAULT_DELAY_MS = 30;

    //Indexes and directions
    static final int INDEX_FIRST = 0;
    static final int INDEX_NONE = -1;
    static final int DIR_LEFT = 0;
    static final int DIR_RIGHT = 1;
    
    //Teams and levels
    static final int TEAM_PLAYER = 0;
    static final int TEAM_ENEMY_A = 1;
    static final int TEAM_ENEMY_B = 2;
    static final int TEAM_ENEMY_C = 3;
    static final int TEAM_ENEMY_D = 4;
    
    static final int LEVEL_EASY = 0;
    static final int LEVEL_NORMAL = 1;
    static final int LEVEL_HARD = 2;

    //Sizes and slots
    static final int EXPLOSION_FRAMES = 12;
    static final int ROTATION_STEPS = 4;
    static final int ITEM_FIRST = 0;
    static final int ITEM_SECOND = 1;
    static final int SLOT_FIRST = 0;
    static final int SLOT_SECOND = 1;
    static final int SLOT_THIRD = 3;
    
    static final int SHOT_COOLDOWN = 25;
    static final int MAX_DIRECTIONS = 8;
    
    static final int SPAWN_CHANCE = 50;
    static final int THRESHOLD_HIGH = 200;

    //Menu item types
    static final int MODE_FIRST = 0;
    static final int MODE_SECOND = 1;
    static final int MODE_THIRD = 2;
    
    static final int SHOT_RANGE_LIMIT = 80;
    
    //Ammo settings
    static final int MAX_BOMBS = 3;
    
    //Key codes
    static final int KEY_SOFT_LEFT = -6; //Soft key 1
    /**
     * keyPressed compares raw key codes against these two values for the soft keys before it looks
     * at game actions.
     */
    static final int KEY_SOFT_RIGHT = -7; //Soft key 2
    
    //All the images
    Image startImages[] = new Image[ 2 ]; //Start images
    /**
     * Indexed by tile number as stored in the map file; each entry is a 20×20 tile as 400 ARGB
     * 4444 pixels, loaded on demand by loadUnitImages and left null for tiles the current map does
     * not use.
     */
    short tileData[][] = new short[ 82 ][]; //All the map tiles
    /**
     * Small sprites for the four tank types in the same 16-bit pixel format, sized by unitSizes
     * and drawn on the intro and tank selection screens.
     */
    short unitSprites[][] = new short[ 4 ][]; // Tank sprites
    /**
     * Indexed [unit type][frame]: frames 0–3 are the facings for directions 0–3, drawn rotated 180
     * degrees for directions 4–7, and frame 4 is the wreck. loadUnitImages fills only the types
     * present on the current map.
     */
    Image unitFrames[][] = new Image[ 6 ][ 5 ]; // Tank frames
    Image bulletImages[] = new Image[ 2 ]; // Machine gun bullets
    Image shellImages[] = new Image[ 3 ]; // Cannon shell frames
    /**
     * Twelve frames in three runs of four; drawUnitExplosion picks a run by unit type, and the
     * intro and bomb animations use frames 0–3.
     */
    Image expImages[] = new Image[ 12 ]; // Explosion animations
    Image spareImages[] = new Image[ 7 ];
    Image tankIcons[] = new Image[ 4 ]; // Tank selection page images
    Image counterImages[] = new Image[ 2 ];
    Image overheadMarkers[] = new Image[ 2 ]; // Unit markers above the tanks
    Image energyIcon; //Energy
    Image statusIcons[] = new Image[ 2 ]; //Energy status
    Image weaponIcons[] = new Image[ 2 ]; //Selected weapon icons
    Image bombIcon; //Bomb life icon
    Image boostIcons[] = new Image[ 3 ]; //Active powerup icons
    Image minimapMarkers[] = new Image[ 2 ]; //Tank map colors
    Image bombImage; // Bomb images
    /**
     * Indexed by flashType as set in applyPowerUp and shown while flashTimer counts down.
     */
    Image flashImages[] = new Image[ 5 ]; // Powerup flashes
    Image titleImage; //Splash screen image
    /**
     * Indexed by unitState minus 2, so states 2, 3 and 4 show frames 0, 1 and 2 over a unit that
     * was just hit.
     */
    Image impactImages[] = new Image[ 3 ]; // Hit impact images
    Image healthBarFrame; //Health bar frame image
    Image helpImage; //Help screen image
    
    //Map color values
    int tileColors[] = {0xFFCC00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00,
                    0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00,
                    0xFFCC00, 0xFFCC00, 0xFFCC00, 0xFFCC00,
                    0x00EE00, 0xCCFFFF, 0xCCFFFF, 0xCCFFFF, 0xCCFFFF,
                    0xCCFFFF, 0xCCFFFF, 0xCCFFFF, 0xCCFFFF, 0xFFFFFF,
                    0xFFCC00, 0xFFCC00, 0xFFCC00, 0xFFCC00,
                    0xCCCCCC, 0x00CC00, 0x888888, 0x888888, 0x888888,
                    0x888888, 0x888888, 0x888888, 0x00CC00,
                    0x00CC00, 0x00CC00, 0x888888, 0x888888, 0x888888,
                    0x00EEFF, 0x00CC00, 0x00CC00, 0x00CC00, 0x00CC00,
                    0x00AA00, 0x00AA00, 0x00AA00, 0x00AA00,
                    0x00CC00, 0x00CC00, 0x00CC00, 0x00CC00,
                    0x888888, 0x888888, 0x888888, 0x888888, 0x888888,
                    0x888888, 0x888888, 0x888888, 0x888888,
                    0x888888, 0x888888, 0x888888,
                    0xCCCCCC, 0xCCCCCC, 0xCCCCCC, 0xCCCCCC, 0xCCCCCC, 0xCCCCCC,
                    0x888888, 0x888888,
                    0x888888, 0x888888, 0x888888, 0x888888, 0x888888, 0x888888,
                    0xCCCCCC, 0xCCCCCC};
    
    int unitHitPoints[] = {72, 82, 85, 45, 55, 115, 30, 65 };
    int unitRange[] = {72, 63, 80, 70, 115, 40, 75, 65 };
    
    //First Column = Hitpoints
    //Second column = Speed
    //Third column = Fire power
    //Fourth column = Fire range
    //Fifth column = Cannon blast
    int unitStats[] = { 90, 4, 30, 140, 40,
                        80, 4, 25, 180, 50,
                        100, 3, 35, 120, 36,
                        80, 5, 20, 200, 60,
                        40, 0, 20, 150, 40,
                        10, 2, 15, 80, 30 };
    
    //player starting power
    //health, speed, power, range, explosion
    int baseStats[] = { 50, 0, 10, 0, 0 };
    /**
     * Divisors that scale each stat to a 0–45 reading on the tank selection screen, in the same
     * column order as unitStats.
     */
    int statMaxima[] = { 150, 8, 45, 200, 60 };
    /**
     * Player start as x, y pixel pairs, one pair per map in mapIndex order; setupLevel reads
     * entries mapIndex*2 and mapIndex*2+1, so map 3 starts at (150, 570).
     */
    int startPositions[] = { 150, 260,  150, 350, 
                             180, 220,  150, 570,
                             350, 350,  350, 410,
                             170, 470,  300, 480 };

    
    //Spawn tanks all across the map
    int unitCounts[] = { 6, 8, 6, 10, 5, 7, 8, 10 };
    /**
     * One x, y pair per enemy, grouped by map in the order of unitCounts, 60 pairs in all. A map's
     * group starts after the sum of the counts of all earlier maps, so map 2's first enemy is pair
     * 14, at (40, 160).
     */
    int spawnPositions[] = { 150, 30, 220, 40, 80, 40, 140, 80,
                             120, 260, 180, 260, 150, 90, 35, 80,
                             220, 40, 150, 160, 45, 300, 240, 260,
                             115, 350, 190, 360, 40, 160, 320, 160,
                             80, 60, 280, 60, 270, 280, 120, 320,
                             50, 250, 210, 50, 70, 50, 60, 350,
                             230, 340, 70, 420, 230, 420, 150, 260,
                             230, 230, 130, 155, 50, 150, 200, 30,
                             130, 60, 360, 70, 40, 330, 90, 350,
                             420, 270, 125, 135, 310, 55, 250, 285,
                             150, 200, 350, 200, 165, 255, 370, 270,
                             290, 150, 150, 130, 430, 70, 470, 330,
                             470, 420, 200, 230, 80, 180, 520, 180,
                             300, 70, 240, 260, 440, 400, 80, 300,
                             520, 300, 80, 480, 300, 400, 520, 480 };
    /**
     * Parallel to spawnPositions, one entry per enemy. Values 0 and 1 choose between two tank
     * types depending on the player's tank, while 2 and 3 become unit types 4 and 5, which
     * countKill scores as battery and soldier.
     */
    int unitTypeIndex[] = { 0, 3, 3, 3, 3, 3,
                            1, 2, 2, 3, 3, 3, 3, 3,
                            0, 1, 2, 3, 3, 3,
                            0, 1, 2, 2, 2, 3, 3, 3, 3, 3,
                            0, 0, 1, 3, 3,
                            0, 0, 1, 2, 3, 3, 3,
                            0, 0, 1, 1, 2, 3, 3, 3,
                            0, 0, 0, 1, 1, 2, 3, 3, 3, 3 };

    //Map sizes info
    static final int mapSizes[][] = { { 15, 15 },
                                {  15, 20 },
                                {  18, 18 },
                                {  15, 30 },
                                {  20, 20 },
                                {  25, 25 },
                                {  25, 25 },
                                {  30, 30 } };
    /**
     * Read when the object is built; the layout fields below, such as mbox_x and screenCenterX,
     * are computed from these two values at the same moment.
     */
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    //Tile map data
    int[] mapTiles;
    /**
     * Every per-unit array has 11 slots: slot 0 is the player and 1–10 are enemies, so no map may
     * list more than 10 units. The bullet arrays give each unit four machine-gun bullets.
     */
    int maxSpeed, unitX[] = new int[ 11 ], unitY[] = new int[ 11 ], unitDirection[] = new int[ 11 ], unitType[] = new int[ 11 ], unitState[] = new int[ 11 ], deathTimer[] = new int[ 11 ], unitHealth[] = new int[ 11 ], speed[] = new int[ 11 ], throttle[] = new int[ 11 ], shellX[] = new int[ 11 ], shellY[] = new int[ 11 ], weaponPower[] = new int[ 11 ], shellDirection[] = new int[ 11 ], shellTimer[] = new int[ 11 ], bulletX[][] = new int[ 11 ][ 4 ], bulletY[][] = new int[ 11 ][ 4 ], bulletDirection[][] = new int[ 11 ][ 4 ], bulletState[][] = new int[ 11 ][ 4 ];
    /**
     * flashTimer counts down from 16 after a powerup; flashType picks the flashImages frame shown
     * meanwhile.
     */
    int flashTimer, flashType;
    int[] activeBoosts = new int[ 3 ]; //Powerup timers
    /**
     * bombDisplayTimer is 0 when no bomb is falling and runs 1–24 during the drop, which freezes
     * play. statBonus is scratch for unitStat, and secondBlast is 1 while the player's shell
     * repeats its blast under the third powerup.
     */
    int bombsLeft, bombDisplayTimer, statBonus, secondBlast;
    /**
     * moveSpeed, aimRange and scratch pass results between helpers: probeAhead leaves the adjusted
     * step count in moveSpeed, direction keeps its last grid size in aimRange, and the AI uses
     * scratch for turn arithmetic. shotReady is 1 while the cannon power dial charges, reloadTimer
     * is that dial from 0 to 12, and gamePhase holds one of the STATE_ codes.
     */
    int mapWidth, mapHeight, tileDrawX, tileDrawY, viewY, viewX, moveSpeed, shotReady, playerAlive, reloadTimer, selectedWeapon, mapIndex, aimRange, scratch, blastDistanceSq, blastRadiusSq, gamePhase, frameCounter, mainMenuSel;
    /**
     * Scores read from records 1–7 by loadPlayerNames for the high score table.
     */
    int[] highScores = new int[ 7 ];
    int[] scores = new int[ 4 ]; /*0. tanks destroyed, 1. batteries destroyed, 2. soldiers killed, 3. points*/
    /**
     * Set when fire is pressed while the player's shell is still out; cleared when the cannon
     * fires, when a double blast finishes and by resetGame.
     */
    int fireQueued;
    /**
     * stepTime is the sleep in milliseconds between updates: 250 on menus and screens, 100 for
     * most of the intro, 20 while playing. difficultyLevel runs 0–9 and scales the AI's chance to
     * act as (level + 1) × 10 percent.
     */
    int stepTime, difficultyLevel;
    /**
     * Zero-based rank from getPlayerRank; 7 or more means the name form is skipped.
     */
    int playerRank; //1st, 2nd, 3rd,...
    /**
     * Index of the first of the seven instruction lines shown.
     */
    int scrollLine;
    /**
     * Centres a 120 × 110 box; on a 176-px wide screen mbox_x is (176 − 120) >> 1 = 28.
     */
    int mbox_x = (screenWidth - 120) >> 1; //menu box position X
    int mbox_y = (screenHeight - 110) >> 1; //menu box position Y
    int screenCenterX = screenWidth >> 1; //screen centre X
    int screenCenterY = screenHeight >> 1; //screen centre Y
    /**
     * Highlighted row of pauseMenuItems.
     */
    int pauseSel;
    /**
     * Incremented by every drawLoadingBar paint and not reset in this class.
     */
    int progressBars; // progress bars
    
    /**
     * Width and height of each unitSprites image; the width doubles as the scan length for
     * drawPixels, and width × height × 2 is the byte count read for the sprite.
     */
    int[][] unitSizes = { {18, 27},
                          {16, 29},
                          {18, 31},
                          {14, 24},
                        };
    /**
     * paused is set by hideNotify and cleared by showNotify, running keeps run looping, and
     * settingsFromPause tells commandAction which menu to return to.
     */
    boolean paused, running, soundOn, vibrateOn, settingsFromPause;
    String playerName;
    
     /**
      * Order matches the stat columns, so entry i labels unitStat(0, i) on the selection screen.
      */
     public static final String[] statLabels = { "Defence:", "Speed:", "Power:", "Range:", "Explosion:" };
     /**
      * Order matches scores[0] to scores[3] on the game-over sheet.
      */
     public static final String[] totalLabels = { "Tank", "Battery", "Soldier", "Total" };
     /**
      * Twenty-eight lines, shown seven at a time by drawScrollList.
      */
     public static final String[] instructionLines = { "You are the",
                                                       "commander of a",
                                                       "tank far in to",
                                                       "enemy territory.",
                                                       "Surrounded by",
                                                       "enemy tank,",
                                                       "machine guns and",
                                                       "soldiers you will",
                                                       "have quite a",
                                                       "fight on your",
                                                       "hands. You need",
                                                       "to move quickly",
                                                       "and shot first to",
                                                       "survive this one.",
                                                       "To rotate : ",
                                                       "Left/right arrow",
                                                       "To move :",
                                                       "Up/down arrow",
                                                       "To shoot : ",
                                                       "Push OK, push",
                                                       "again once dial",
                                                       "has reached",
                                                       "wanted power.",
                                                       "To change the",
                                                       "weapon :",
                                                       "push key 1",
                                                       "To use the bomb: ",
                                                       "push key 3" };

     static final String[] creditLines = {  "Game Studio", 
                                            "www.gamestudio.example", 
                                            "Mobile Publisher", 
                                            "www.mobilepublisher.example" };
     
     /**
      * Positions matter: keyPressed acts on mainMenuSel 0–6 in this order, and drawMenuFrame
      * titles sub-screens with the selected entry.
      */
     static final String[] mainMenuItems = { "New game", 
                                             "Level", 
                                             "High scores", 
                                             "Settings", 
                                             "Instructions", 
                                             "Credits", 
                                             "Exit" };
     /**
      * Positions match the pauseSel cases in keyPressed; entry 0 opens the help screen,
      * STATE_PAUSED.
      */
     static final String[] pauseMenuItems = { "Pause", 
                                              "Resume", 
                                              "Restart", 
                                              "Settings", 
                                              "Back to menu", 
                                              "Exit" };
     /**
      * Index 0 is treated as sound and index 1 as vibrate, both in commandAction and when
      * keyPressed shows the list.
      */
     static final String[] settingsItems = { "Sound on", 
                                             "Vibrate on" };
     /**
      * Default names: initHighScores writes these bytes as records 8–14, and loadPlayerNames
      * replaces each entry with a numbered display line such as 1.Top  140.
      */
     String[] scoreLines = { "Top       ", 
                              "Slh       ", 
                              "Hls       ", 
                              "Ddd       ", 
                              "Eee       ", 
                              "Fff       ", 
                              "Gaa       " };

     
    //Construct func
    GameCanvas(Display display, Commanders midlet)
    {
        // Only settings, flags and the record store are prepared here; images and sounds wait for
        // the STATE_LOGO step of updateState.
        this.display = display;
        this.midlet = midlet;

        //Settings
        settingsList = new List( "Settings", List.MULTIPLE, settingsItems, null);
        settingsList.addCommand( backCommand);
        settingsList.setCommandListener( this);
        
        running = true;
        // A 250 ms tick for the logo and loading phases.
        stepTime = 250;
        
        //Set them all ON
        soundOn = true;
        vibrateOn = true;
        // Level 2 of 0–9 gives the AI a 30 percent chance when a roll says it may act.
        difficultyLevel = 2;

        //Fill the scores
        initHighScores();
        
        gamePhase = STATE_LOGO;
    }
    /**
     * Plays sound 0 intro, 1 menu click, 2 gun, 3 bomb or 4 game over once; other numbers do
     * nothing. Every caller in this class checks soundOn first, and any exception, including a
     * sound not yet created, is printed and ignored.
     */
    public void playSound( int sound )
    {
        try 
        {
            switch ( sound ) 
            {
                case 0:
                    introSound.play( 1 );
                    break;
                case 1:
                    menuSound.play(1);
                    break;
                case 2:
                    gunSound.play(1);
                    break;
                case 3:
                    bombSound.play(1);
                    break;
                case 4:
                    gameOverSound.play(1);
            }
        } 
        catch( Exception e ) 
        {
            System.out.println( e );
        }
    }
    
    //Handle the back command of the settings list
    public void commandAction(Command c, Displayable d)
    {
        //Check if we are goin back;
        if ( c == backCommand)
            {
                //Read the settings
                soundOn = settingsList.isSelected( 0 );
                // List index 0 is sound and 1 is vibrate, matching settingsItems.
                vibrateOn = settingsList.isSelected( 1 );
                
                //Go back
                if (settingsFromPause)
                        gamePhase = STATE_PAUSE_MENU;
                else    gamePhase = STATE_MENU;
                
                // Cleared after use; both menu entries set it again before showing the list.
                settingsFromPause = false;
                
                //Going to the menu
                display.setCurrent(this);
                
                //Paint all
                repaint(0, 0, screenWidth, screenHeight);
            }
    }
    
    
    
    //Create the default high scores if there is no store yet
    public void initHighScores()
    {
        //Open or create an empty slot
        RecordStore store = null;
        
        // The first open passes false; if it throws, the catch opens with true and seeds seven
        // default scores and names. When the first open succeeds, the existing records are left
        // untouched.
        try 
        {
            store = new RecordStore("commanders", false);

        } 
        catch (Exception e) 
        {
            try 
            {
                //Empty file
                store = new RecordStore("commanders", true);

                // Each score is four bytes, most significant first: 140 becomes 0, 0, 0, 140, with
                // the last stored as the signed byte -116, and readers mask each byte with 0xFF to
                // restore the value.
                byte[] scoreArray = new byte[4];
                // Decremented before each write, so the defaults are 140, 130 and so on down to
                // 80.
                int num = 150;

                for (int i = 0; i < 7; i++) 
                {
                    num -= 10;

                    //Save it
                    scoreArray[0] = (byte) ((num & 0xFF000000) >> 24);
                    scoreArray[1] = (byte) ((num & 0x00FF0000) >> 16);
                    scoreArray[2] = (byte) ((num & 0x0000FF00) >> 8);
                    scoreArray[3] = (byte) (num & 0x000000FF);

                    //Write the Record
                    store.addRecord(scoreArray);
                }

                //Write down the players' names
                for (int i = 0; i < 7; i++) 
                {
                    // Names are added after the seven scores, so they are read back as records 8
                    // to 14.
                    store.addRecord( scoreLines[ i ].getBytes() );
                }
            } 
            catch (Exception ex) {
            }
        } 
        finally 
        {
            // Closes whichever open succeeded; errors while closing are ignored.
            try 
            {
                //Close the set
                if ( store != null ) store.close();
            } 
            catch (Exception e) 
            {
            }
        }
    }
    
    
    //Resets the game (start)
    void resetGame()
    {
        // Clears the per-game player state; unit positions and health are set by setupLevel below.
        shotReady = 0;
        reloadTimer = 0;
        playerAlive = 1; //Signalize you are alive
        flashTimer = 0;
        flashType = 0;
        secondBlast = 0;
        fireQueued = 0;
        bombDisplayTimer = 0;
        // One bomb at the start; applyPowerUp can raise the stock to five.
        bombsLeft = 1;
        for ( int i=0; i<3; i++ )
            activeBoosts[i] = 0; //Current active boosts
        selectedWeapon = 0;
        // Tank, battery and soldier counts and the point total all start from zero.
        for ( int i=0; i<4; i++ ) scores[i] = 0;
        
        //Now start the level
        setupLevel();
        
    }
    
    
    //Start the level
    void setupLevel()
    {
        // Sizes are in 20-px tiles and must match the map in mapTiles, which loadMap read when
        // drawMapSelect last painted for this mapIndex.
        mapWidth = mapSizes[mapIndex][0];
        mapHeight = mapSizes[mapIndex][1];
        
        
        //Count # units the previous levels have
        int unitIndex = 0;
        // Offset of this map's first enemy in the spawnPositions pairs and in unitTypeIndex: map 2
        // starts at 6 + 8 = 14.
        for ( int i=0; i<mapIndex; i++ ) unitIndex += unitCounts[i];
        
        //Dead men and shells
        for ( int k=0; k<11; k++ )
        {
            // All 11 slots are cleared, so slots past this map's enemy count stay in state 0 and
            // no shell or bullet from an earlier game survives.
            unitState[k] = 0;
            shellTimer[k] = 0;
            deathTimer[k] = 0;
            for ( int l=0; l<4; l++ )
                bulletState[k][l] = 0;
        }

        // Place the enemy units
        for ( int i=0; i<unitCounts[mapIndex]; i++ )
        {
            //Set the units
            unitX[1+i] = spawnPositions[(unitIndex + i)*2];
            unitY[1+i] = spawnPositions[(unitIndex + i)*2+1];
            // Values 0 and 1 are tanks: they become types 0 or 1 when the player drives type 2 or
            // 3, and types 2 or 3 when the player drives type 0 or 1, so enemies never share the
            // player's pair of tank types. Values 2 and 3 become types 4 and 5.
            if (unitTypeIndex[unitIndex + i] < 2)
            {
               unitType[1+i] = unitTypeIndex[unitIndex + i];
               if ( unitType[0]<2 ) unitType[1+i] += 2;
            }
            else
            {
                // Example: value 3 becomes type 5, whose stats are the sixth row of unitStats.
                unitType[1+i] = unitTypeIndex[unitIndex + i] + 2;
            }
                        
            // State 1 marks the slot alive for updateUnits, the AI and drawing.
            unitState[1+i] = 1;
            unitDirection[1+i] = 0;
            // Full health from the type's first stat column; enemies get no bonus.
            unitHealth[1+i] = unitStat(1+i,0);
            speed[1+i] = 0;
            throttle[1+i] = 0;
        }
        
        // Reset our tank
        unitX[0] = startPositions[mapIndex*2];
        unitY[0] = startPositions[mapIndex*2+1];
        unitState[0] = 1;
        unitDirection[0] = 0;
        // The player's maximum health includes baseStats[0], so a type-0 tank starts at 90 + 50 =
        // 140.
        unitHealth[0] = unitStat(0,0);
        speed[0] = 0;
        throttle[0] = 0;
        // A restart from the pause menu keeps the images already loaded; coming from map
        // selection, the map's tiles and unit frames are read now.
        if ( gamePhase != STATE_PAUSE_MENU )
        {
            try
            {
                // Loading errors are swallowed, leaving any image not read as null.
                loadUnitImages();
            }
            catch ( Exception e ){}
        }
        
    }
    
    //Read a resource file into a byte array
    public byte[] readResource( String file, int totalBytes )
    {
        // Reads exactly totalBytes bytes from the resource root; readFully blocks until all arrive
        // or throws. Exceptions are swallowed after the array is allocated, so a short or absent
        // file yields an array that is partly or wholly zero.
        byte[] dataByte = null;
        try
        {
            //Set the file in a stream
            InputStream myInputStream = this.getClass().getResourceAsStream( "/" + file );
            
            //Set the bytes
            dataByte = new byte[totalBytes];
                    
            //Read from the stream to our bytes
            new DataInputStream( myInputStream ).readFully( dataByte, 0, totalBytes );
                    
            //Close em all
            myInputStream.close();
        }
        catch ( Exception e ){}
        return dataByte;
    }
    
    //Get all short pixel info
    public short[] readShortResource( String file, int byteBlocks )
    {
        //Fill with BYTE resource stream
        byte[] byteData = readResource( file, byteBlocks );
        // One short per two bytes, so the 800 bytes of a 20×20 tile become 400 pixels.
        short[] shortData = new short[ byteBlocks >> 1 ];

        for ( int i=0; i<(byteData.length >> 1); i++ )
        {
            // Big-endian pair: bytes 0x12 and 0x34 give 0x1234. Masking the low byte with 0xFF
            // keeps its sign bit from spilling into the high byte.
            shortData[i] = (short)((byteData[ i*2 ] << 8) & 0xFF00 | (byteData[ i*2 + 1 ] & 0xFF));
        }
        
        return shortData;
    }
    
    //Load the tiles of the map and the frames of the units in it
    void loadUnitImages() throws Exception 
    {
        int i;
        
        // The loading state makes paint draw the animated Loading strip during the repaints below;
        // the keyPressed caller sets STATE_START once resetGame returns.
        gamePhase = STATE_LOADING;
        // frameCounter sets the number of dots in the Loading text and is cleared again at the
        // end.
        frameCounter = 0;
        
        //Loading - Map tiles
        for ( i=0; i<tileData.length; i++ ) tileData[i] = null;
        // Releasing the previous map's tiles before reading new ones keeps both sets from being
        // held at once.
        System.gc();
        for ( i=0; i<mapTiles.length; i++ )
        {
            // A tile number is read from its file the first time it appears in the map and reused
            // for every later occurrence.
            if ( tileData[mapTiles[i]]==null )
            {
                tileData[mapTiles[i]] = readShortResource( "tileImage" + mapTiles[i] + ".bin", 20*20*2 );
            }
            // Every 32 tiles the strip is repainted and flushed so the dots advance.
            if ((i & 0x1F) == 0) 
            {
                frameCounter++;
                repaint(0, screenCenterY - 10, screenWidth, 20);
                serviceRepaints();
            }
        }
        
        //Free the old unit frames
        for ( i=0; i<6; i++ )
            for ( int j=0; j<5; j++ )
            {
                // All frames are dropped so only the unit types of this map are read back below.
                unitFrames[i][j] = null;
            }
        
        repaint(0, screenCenterY - 10, screenWidth, 20);
        serviceRepaints();
        
        System.gc();
        
        // Slots 0 through unitCounts[mapIndex] are the player and this map's enemies; their types
        // come from setupLevel's unit loop, so this must run after it.
        for ( int i1=0; i1<unitCounts[mapIndex]+1; i1++ )
        {
            // Frame 0 being present means this type's five frames were already read for an earlier
            // slot.
            if ( unitFrames[unitType[i1]][0]==null )
            {
                unitDataFile = new ResourceStream( "unit" + unitType[i1] + ".dat" );
                sizeDataFile = new ResourceStream( "size" + unitType[i1] + ".dat" );
                for ( int j1=0; j1<5; j1++ )
                {
                    // The value read is used as the byte length of the next encoded image.
                    int imgW = sizeDataFile.readInt();
                    unitFrames[unitType[i1]][j1] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
                }
                // Closing here lets the next unit type open its own pair of files.
                releaseDataFiles();
                frameCounter++;
                repaint(0, screenCenterY - 10, screenWidth, 20);
                serviceRepaints();

            }
        }
        
        frameCounter = 0;
    }
    
    
    
    //Load the map to memory
    void loadMap( final int width, final int height )
    {
        // The old array is dropped before reading so only one map is held.
        mapTiles = null;
        // Read resource from file to byte array
        byte[] dataArray = readResource( "map" + mapIndex + ".dat", width * height );

        // Build int resource array from byte array
        mapTiles = new int[dataArray.length];
        // One byte per tile in row-major order, matching mapTile's tileY*mapWidth+tileX indexing;
        // the bytes are signed, so tile numbers run up to 127.
        for ( int i = 0; i<(mapTiles.length); i++ )
        {
            //Image values
            mapTiles[ i ] = dataArray[ i ];
        }

        //Free stack
        dataArray = null;
    }
    
    
    
    //Close the image streams
    void releaseDataFiles()
    {
       // Both streams must be open; each caller opens a pair before calling this.
       unitDataFile.close();
       sizeDataFile.close();
       unitDataFile = null;
       sizeDataFile = null;
    }
    
    
    //Load all images and sounds
    void loadAllImages()
    {
        // Runs on the game-loop thread during STATE_LOADING_BAR. Each repaint of the bar's
        // rectangle followed by serviceRepaints draws one more progress segment before the next
        // read.
        try
        {
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
        
            //Small unit images
            for ( int i=0; i<4; i++ )
            {
                // Each sprite is width × height pixels of two bytes each, taken from unitSizes.
                unitSprites[i] = readShortResource( "unitImage" + i + ".bin", unitSizes[i][0] * unitSizes[i][1]*2 );
            }
            
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();

            // Twelve explosion frames, each length from expsize.dat and its bytes from
            // expimage.dat.
            unitDataFile = new ResourceStream( "expimage.dat" );
            sizeDataFile = new ResourceStream( "expsize.dat" );
            for ( int i=0; i<expImages.length; i++ )
            {
                int imgW = sizeDataFile.readInt();
                expImages[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            releaseDataFiles();
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            // The remaining images share one pair of files, so the read order below must match
            // them exactly: shellImages 3, bulletImages 2, titleImage, overheadMarkers 2,
            // bombIcon, impactImages 3, startImages 2, energyIcon, statusIcons 2, flashImages 5,
            // boostIcons 3, minimapMarkers 2, tankIcons 4, helpImage, bombImage, healthBarFrame,
            // weaponIcons 2.
            // Inserting or moving one shifts everything after it.
            unitDataFile = new ResourceStream( "ectimage.dat" );                
            sizeDataFile = new ResourceStream( "ectsize.dat" );
            for ( int i=0; i<shellImages.length; i++ )
            {
                int imgW = sizeDataFile.readInt();
                shellImages[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();

            for ( int i=0; i<bulletImages.length; i++ )
            {
                int imgW = sizeDataFile.readInt();
                bulletImages[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
        
            //Title image
            int imgW = sizeDataFile.readInt();
            titleImage = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            //Rest...
            for ( int i=0; i<overheadMarkers.length; i++ )
            {
                imgW = sizeDataFile.readInt();
                overheadMarkers[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            imgW = sizeDataFile.readInt();
            bombIcon = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            for ( int i=0; i<3; i++ )
            {
                imgW = sizeDataFile.readInt();
                impactImages[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            for ( int i=0; i<startImages.length; i++ )
            {
                imgW = sizeDataFile.readInt();
                startImages[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            imgW = sizeDataFile.readInt();
            energyIcon = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            for ( int i=0; i<statusIcons.length; i++ )
            {
                imgW = sizeDataFile.readInt();
                statusIcons[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            for ( int i=0; i<5; i++ )
            {
                imgW = sizeDataFile.readInt();
                flashImages[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            for ( int i=0; i<3; i++ )
            {
                imgW = sizeDataFile.readInt();
                boostIcons[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            for ( int i=0; i<2; i++ )
            {
                imgW = sizeDataFile.readInt();
                minimapMarkers[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            //Get the tank icon images
            for ( int i=0; i<tankIcons.length; i++ )
            {
                imgW = sizeDataFile.readInt();
                tankIcons[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            }
                        
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            imgW = sizeDataFile.readInt();
            helpImage = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            
            imgW = sizeDataFile.readInt();
            bombImage = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            imgW = sizeDataFile.readInt();
            healthBarFrame = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
    
                for ( int i=0; i<weaponIcons.length; i++ )
                {
                    imgW = sizeDataFile.readInt();
                    weaponIcons[i] = Image.createImage( unitDataFile.readBytes( imgW ), 0, imgW );
                }
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            // The byte counts passed to readResource must not exceed the files' sizes, since
            // readFully throws on a short file and the array then keeps zeros.
            byte[][] midiData = new byte[5][];
            
            //Read the tunes
            midiData[ 0 ] = readResource( "intro.ott", 92 );
            midiData[ 1 ] = readResource( "menu.ott", 14 );
            midiData[ 2 ] = readResource( "gun.ott", 11 );
            midiData[ 3 ] = readResource( "bomb.ott", 16 );
            midiData[ 4 ] = readResource( "gameover.ott", 40 );
            
            
            //Load the tunes
            introSound = new Sound( midiData[0], 1 );
            // Format 1 is the tone format, matching the .ott resources.
            menuSound = new Sound( midiData[1], 1 );
            gunSound = new Sound( midiData[2], 1 );
            bombSound = new Sound( midiData[3], 1 );
            gameOverSound = new Sound( midiData[4], 1 );
            
            
            repaint( 23, screenHeight-16, 74, 12 );
            serviceRepaints();
            
            //Close em all
            releaseDataFiles();
        }
        catch (Exception e){}
        // Reached even when loading stopped partway, since the catch swallows the error and leaves
        // later images and sounds null.
        System.gc();
    }
    
    
    //Respawn enemies
    void respawnUnit( int slotNum )
    {
        // Same placement rule as setupLevel for a single slot: slot s uses entry unitIndex + s −
        // 1, so slot 1 gets the map's first spawn point and type again.
        int unitIndex = 0;
        for ( int i=0; i<mapIndex; i++ ) unitIndex += unitCounts[i];

        unitX[slotNum] = spawnPositions[(unitIndex + slotNum-1)*2];
        unitY[slotNum] = spawnPositions[(unitIndex + slotNum-1)*2+1];
        if (unitTypeIndex[unitIndex + slotNum-1] < 2)
        {
           unitType[slotNum] = unitTypeIndex[unitIndex + slotNum-1];
           if ( unitType[TEAM_PLAYER]<2 ) unitType[slotNum] += 2;
        }
        else
        {
            unitType[slotNum] = unitTypeIndex[unitIndex + slotNum-1] + 2;
        }

        unitState[slotNum] = 1;
        unitDirection[slotNum] = 0;
        // A respawned unit returns with full health at its starting spot, facing up and standing
        // still.
        unitHealth[slotNum] = unitStat(slotNum, 0);
        speed[slotNum] = 0;
        throttle[slotNum] = 0;
    }
    //Stat of a unit; the player gets the base values and active boosts on top
    int unitStat( int slotNum, int statType )
    {
        // Slot 0 is the player: baseStats adds to every stat, and active boosts add 2 to speed
        // (boost 1) or 30 to range (boost 0). A type-0 player with boost 0 has range 140 + 0 + 30
        // = 170.
        if ( slotNum == 0 )
        {
            statBonus = baseStats[statType];
            if ( activeBoosts[1] != 0 && statType == 1 )
                       statBonus += 2;
            else if ( activeBoosts[0] != 0 && statType == 3 )
                         statBonus += 30;
            // Stats are stored five per type, so type 2's power is unitStats[2*5 + 2] =
            // unitStats[12] = 35.
            return (unitStats[ unitType[slotNum]*5 + statType ] + statBonus);
        }
        else
        {
            return unitStats[ unitType[slotNum]*5 + statType ];
        }
    }
    
    //Get the tile at a map position
    int mapTile(int tileX, int tileY)
    {
        // Requires 0 ≤ tileX < mapWidth and 0 ≤ tileY < mapHeight; probeAhead tests the pixel
        // position against the map before calling.
        return mapTiles[ tileY*mapWidth + tileX ];
    }
    
    //Move the units and handle their hits
    void updateUnits()
    {
        int steps=0;
        // Slots above this count are not updated.
        int unitCount = unitCounts[mapIndex] + 1;
        
        for ( int i1=0; i1<unitCount; i1++ )
        {
            //Do the tank work
            if ( unitState[i1] < 5 )
            {
                // Read every tick, so the speed boost raises the player's limit only while it
                // lasts.
                maxSpeed = unitStat( i1, 1 );
                // throttle is -1 to reverse, 0 to coast and 1 to go forward. speed is the
                // velocity; it changes by 1 per tick up to ±maxSpeed, and coasting moves it one
                // step toward 0. A speed stat of 0 (unit type 4) keeps speed at 0, so that type
                // never moves.
                switch ( throttle[i1] )
                {					            
                    case -1:
                        if ( speed[i1] > -maxSpeed ) speed[i1]--;
                        break;
                    case 0:
                        if ( speed[i1] > 0 ) speed[i1]--;
                        else if ( speed[i1] < 0 ) speed[i1]++;
                        break;
                    case 1:
                        if ( speed[i1] < maxSpeed ) speed[i1]++;
                }
                // probeAhead turns speed into moveSpeed, the number of one-pixel steps for this
                // tick after terrain and diagonal adjustments.
                if ( speed[i1] != 0 )
                {
                    probeAhead( i1);
                    steps = absolute( moveSpeed );
                    // Moving one pixel at a time lets collisions and terrain be checked after
                    // every pixel rather than only at the end of the move.
                    for ( int k=0; k<steps; k++ )
                    {
                        // Directions run clockwise from 0 = up: 2 is right, 4 down, 6 left and odd
                        // values diagonal; a negative moveSpeed moves the unit backward.
                        switch ( unitDirection[i1] )
                        {
                            case 0:
                                unitY[i1] -= sign(moveSpeed);
                                break;
                            case 1:
                                unitY[i1] -= sign(moveSpeed);
                                unitX[i1] += sign(moveSpeed);
                                break;
                            case 2:
                                unitX[i1] += sign(moveSpeed);
                                break;
                            case 3:
                                unitY[i1] += sign(moveSpeed);
                                unitX[i1] += sign(moveSpeed);
                                break;
                            case 4:
                                unitY[i1] += sign(moveSpeed);
                                break;
                            case 5:
                                unitY[i1] += sign(moveSpeed);
                                unitX[i1] -= sign(moveSpeed);
                                break;
                            case 6:
                                unitX[i1] -= sign(moveSpeed);
                                break;
                            case 7:
                                unitY[i1] -= sign(moveSpeed);
                                unitX[i1] -= sign(moveSpeed);
                        }
                        // Each pair is checked once, by the lower-numbered unit; units in state 5
                        // are passed through.
                        for ( int j=i1+1; j<unitCount; j++ )
                        {
                            if ( unitState[j] < 5 )
                            {
                                int combined_x = absolute( unitX[i1] - unitX[j] );
                                int combined_y = absolute( unitY[i1] - unitY[j] );
                                // A cheap box test first, then the exact distance: centres closer
                                // than 26 px collide, since 26² = 676. Offsets (20, 15) give 400 +
                                // 225 = 625, a collision.
                                if ( (combined_x < 26) && (combined_y < 26) && ((square(combined_x) + square(combined_y)) < 676))
                                {
                                    // Colliding units stop, flip their throttles so they back
                                    // away, and are pushed one pixel apart along each axis.
                                    throttle[i1] = -throttle[i1];
                                    throttle[j] = -throttle[j];
                                    speed[i1] = 0;
                                    speed[j] = 0;
                                    unitX[i1] += sign( unitX[i1] - unitX[j] );
                                    unitY[i1] += sign( unitY[i1] - unitY[j] );
                                    unitX[j] -= sign( unitX[i1] - unitX[j] );
                                    unitY[j] -= sign( unitY[i1] - unitY[j] );
                                }
                            }
                        }
                        // Re-probing after each pixel lets a blocked tile set moveSpeed to 0
                        // mid-move; the remaining iterations then move by sign(0) = 0.
                        probeAhead( i1);
                    }
                }

                // States 2–4 are the three hit frames started by damage; after state 4 the unit
                // recovers to 1 if it has health left, otherwise it is destroyed.
                if ( unitState[i1] > 1 )
                {
                    if ( unitState[i1] < 4 ) unitState[i1]++;
                    else if ( unitHealth[i1] > 0 ) unitState[i1] = 1;
                    else
                    {
                        if ( i1==0 )
                            //The player is dead
                            playerAlive = 0;
                        else
                        {
                            // randomRange(0, 3) gives 0, 1 or 2, so one enemy death in three gives
                            // the player a powerup.
                            if ( randomRange( INDEX_FIRST, 3 ) == 2 )
                                //Drop a powerup
                                applyPowerUp();
                            countKill( unitType[i1] );
                            // Starts the respawn countdown; the player's slot never gets one, so
                            // its wreck stays until the game ends.
                            deathTimer[i1] = 1;
                        }
                        // State 5 takes the unit out of the AI, hits and collisions and makes
                        // drawUnits show its wreck frame.
                        unitState[i1] = 5;
                    }
                }

            }
            else
            {
                if ( deathTimer[i1] > 0 )
                {
                    // About 80 ticks after destruction the enemy respawns at its original spawn
                    // point.
                    if ( deathTimer[i1] < 80 ) deathTimer[i1]++;
                    else
                    {
                        //Respawn
                        deathTimer[i1] = 0;
                        respawnUnit( i1 );
                    }
                }
            }
        }
    }
    
    //Count a destroyed unit
    void countKill( int unitType )
    {
        // Types 0–3 count as tanks, 4 as batteries and 5 as soldiers, matching totalLabels.
        switch ( unitType )
        {
            case 0:
            case 1:
            case 2:
            case 3:
                    scores[0]++;
                    break;
            case 4:
                    scores[1]++;
                    break;
            case 5:
                    scores[2]++;
        }
    }
    
    //Look at the tile in front of the unit and set the move speed
    void probeAhead( int unitIndex )
    {
        // Samples the point 14 px from the unit's centre in the direction of travel, which is
        // opposite the facing when the unit reverses.
        int preshotX = unitX[unitIndex];
        int preshotY = unitY[unitIndex];
        
        int tileType = 0; 
        int localDirection = 0;
        // moveSpeed starts at the current speed and is adjusted below; updateUnits reads it after
        // this returns.
        moveSpeed = speed[unitIndex];
        
        //See if we are backing
        if ( speed[unitIndex] < 0 )
                localDirection = (unitDirection[unitIndex] + 4) & (MAX_DIRECTIONS-1);
        else localDirection = unitDirection[unitIndex];
        
        switch ( localDirection )
        {            
            case 0:
                preshotY -= 14;
                break;
            case 1:
                preshotY -= 14;
                preshotX += 14;
                break;
            case 2:
                preshotX += 14;
                break;
            case 3:
                preshotY += 14;
                preshotX += 14;
                break;
            case 4:
                preshotY += 14;
                break;
            case 5:
                preshotY += 14;
                preshotX -= 14;
                break;
            case 6:
                preshotX -= 14;
                break;
            case 7:
                preshotY -= 14;
                preshotX -= 14;
        }
        
        //Outside of the map counts as a blocking tile
        if ((preshotX >= 0) && (preshotX < mapWidth*20) && (preshotY >= 0) && (preshotY < mapHeight*20))
             tileType = mapTile( preshotX/20, preshotY/20 );
        else tileType = 100;
        
        // Tile 27 adds one step, tiles 28–34 remove one without going below a magnitude of 1, and
        // tiles 35 and up, or any point outside the map, stop the unit and flip its throttle so it
        // backs off.
        if ( tileType == 27 )         //faster
        {
            if ( moveSpeed < 0 ) moveSpeed--;
            else if ( moveSpeed > 0 ) moveSpeed++;
        }
        else if ( (tileType > 27) && (tileType < 35) )    //slower
        {
            if ( moveSpeed < -1 ) moveSpeed++;
            else if ( moveSpeed > 1 ) moveSpeed--;
        }
        else if ( tileType > 34 )    //blocked
        {
            moveSpeed = 0;
            speed[unitIndex] = 0;
            throttle[unitIndex] = -throttle[unitIndex];
        }
        
        // Diagonal steps move both axes, so their count is cut to two thirds: speed 4 gives 8 / 3
        // = 2 diagonal steps of about 1.41 px each. Reversing adds 4 to the direction, which keeps
        // its parity, so testing the facing is enough.
        if ( (unitDirection[unitIndex] & 1) == 1 )
                  moveSpeed = (moveSpeed << 1) / 3;
    }
    
    //Move the cannon shells and let them explode
    void updateCannonShells()
    {
        int i;
        int target;
        int unitCount = unitCounts[mapIndex] + 1;
        
        // Each slot owns at most one shell, tracked by shellTimer and the shell arrays.
        for ( i=0; i<unitCount; i++ )
        {
            if ( shellTimer[i] > 0 )
            {
                if ( shellTimer[i] <= 5 )
                {
                    // Flight moves weaponPower px per tick straight, or two thirds of it on each
                    // axis diagonally, so a power of 21 covers 105 px straight over ticks 1–5 and
                    // 14 px per axis on each diagonal tick.
                    switch ( shellDirection[i] )
                    {
                        case 0:
                            shellY[i] -= weaponPower[i];
                            break;
                        case 1:
                            shellY[i] -= (weaponPower[i] << 1) / 3;
                            shellX[i] += (weaponPower[i] << 1) / 3;
                            break;
                        case 2:
                            shellX[i] += weaponPower[i];
                            break;
                        case 3:
                            shellY[i] += (weaponPower[i] << 1) / 3;
                            shellX[i] += (weaponPower[i] << 1) / 3;
                            break;
                        case 4:
                            shellY[i] += weaponPower[i];
                            break;
                        case 5:
                            shellY[i] += (weaponPower[i] << 1) / 3;
                            shellX[i] -= (weaponPower[i] << 1) / 3;
                            break;
                        case 6:
                            shellX[i] -= weaponPower[i];
                            break;
                        case 7:
                            shellY[i] -= (weaponPower[i] << 1) / 3;
                            shellX[i] -= (weaponPower[i] << 1) / 3;
                    }
                }
                else
                {
                    if ( shellTimer[i] == 7 )
                    {
                        // The blast radius is the shooter's stat 4; damage reaches every unit in
                        // states 1–4 inside it, the shooter included.
                        int blastRadius = unitStat( i, 4 );
                        for ( target=0; target<unitCount; target++)
                        {
                            if ( unitState[target] > 0 && unitState[target] < 5 )
                            {
                                int distX = absolute( shellX[i] - unitX[target]);
                                int distY = absolute( shellY[i] - unitY[target]);
                                // The box test skips the multiplications for units clearly outside
                                // the radius.
                                if (distX < blastRadius && distY < blastRadius )
                                {
                                    blastRadiusSq = square( blastRadius );
                                    blastDistanceSq = square( distX ) + square( distY );
                                    if ( blastDistanceSq < blastRadiusSq )
                                    {
                                        // Damage falls off with squared distance: power × ((R² −
                                        // d²) >> 7) / (R² >> 7). With R = 40 and power 40, as for
                                        // a type-0 player, a target at offset (10, 10) has d² =
                                        // 200 and loses 40 × 10 / 12 = 33.
                                        unitHealth[target] -= unitStat( i, 2 ) * (blastRadiusSq - blastDistanceSq >> 7) / (blastRadiusSq >> 7);
                                        // Starts the hit frames; updateUnits decides on its next
                                        // passes whether the unit recovers or dies.
                                        unitState[target] = 2;
                                        if (target == 0 && soundOn )
                                        {
                                            try 
                                            {
                                                if (vibrateOn)
                                                {
                                                    // Vibrates for 150 ms when the player is hit, only
                                                    // with both sound and vibration switched on.
                                                    DeviceControl.startVibra(50, 150);
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                        }
                                        // Health is floored at 0 so the health bars never draw a
                                        // negative width.
                                        if (unitHealth[target] <= 0) unitHealth[target] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                
                // shellTimer is the shell's clock and advances one per tick. Values 1–5 are flight
                // (the shell moves), 6–9 are blast frames with damage applied once at 7, and 10
                // frees the cannon.
                shellTimer[i]++;
                
                if ( shellTimer[i] == 10 )
                {
                    shellTimer[i] = 0; 
                    weaponPower[i] = 0;
                    if ( i == 0 )
                    {
                        //The third powerup makes the shell explode twice
                        if ( activeBoosts[2] != 0 )
                        {
                            // With the third powerup, the first expiry rewinds the timer to 7 so
                            // the blast and its damage happen a second time at the same spot; the
                            // second expiry ends the shot.
                            if ( secondBlast == 0 )
                            {
                                shellTimer[0] = 7; 
                                secondBlast = 1;
                            }
                            else
                            {
                                secondBlast = 0;
                                fireQueued = 0;
                            }
                        }
                        // Clears the power dial for the player's next shot.
                        reloadTimer = 0;
                    }
                }
            }
        }
        // Checked after the loop: the player's timer reads 5 right after its fourth flight tick,
        // so the bomb sound plays once per shot during the last flight tick; the repeated blast
        // restarts at 7 and never passes through 5.
        if ( shellTimer[0] == 5 && soundOn && secondBlast == 0 )
        {
            playSound( 3 );
        }
    }
    
    //Move the machine gun bullets
    void updateBullets()
    {
        int unitIndex;
        int target;
        int unitCount = unitCounts[mapIndex] + 1;
        
        for ( unitIndex=0; unitIndex<unitCount; unitIndex++ )
        {
            for ( int k=0; k<4; k++ )
            {
                // Each unit has four bullet slots; states 1–7 fly, 8 marks a hit shown for one
                // frame, then the slot is freed.
                if ( bulletState[unitIndex][k] > 0 )
                {
                    if ( bulletState[unitIndex][k] < 8 )
                    {
                        // Eight px per tick straight and four on each axis diagonally, so seven
                        // flying ticks carry a bullet 56 px beyond its start 14 px ahead of the
                        // tank.
                        switch ( bulletDirection[unitIndex][k] )
                        {
                            case 0: 
                                bulletY[unitIndex][k] -= 8;
                                break;
                            case 1: 
                                bulletX[unitIndex][k] += 4; 
                                bulletY[unitIndex][k] -= 4;
                                break;
                            case 2: 
                                bulletX[unitIndex][k] += 8;
                                break;
                            case 3: 
                                bulletX[unitIndex][k] += 4; 
                                bulletY[unitIndex][k] += 4;
                                break;
                            case 4: 
                                bulletY[unitIndex][k] += 8;
                                break;
                            case 5: 
                                bulletX[unitIndex][k] -= 4; 
                                bulletY[unitIndex][k] += 4;
                                break;
                            case 6: 
                                bulletX[unitIndex][k] -= 8;
                                break;
                            case 7: 
                                bulletX[unitIndex][k] -= 4; 
                                bulletY[unitIndex][k] -= 4;
                        }
                        
                        // scratch records whether this bullet hit something this tick.
                        scratch = 0;
                        for ( target = 0; target < unitCount; target++ )
                        {
                            
                            // Hits the first unit, in slot order, whose centre is within 12 px on
                            // both axes; the spawn offset plus the first move put the bullet 22 px
                            // ahead of its tank before the first check. Units in state 5 are
                            // passed through.
                            if ( (absolute( unitX[target] - bulletX[unitIndex][k] ) < 12) &&
                                    (absolute( unitY[target] - bulletY[unitIndex][k] ) < 12 ) &&
                                    (unitState[target] < 5) )
                            {
                                // Each bullet hit removes 3 health, so a 140-health player
                                // survives 46 hits.
                                unitHealth[target] -= 3;
                                bulletState[unitIndex][k] = 8;
                                scratch = 1;
                                if ( unitHealth[target] <= 0 )
                                {
                                    unitHealth[target] = 0;
                                    // Only a unit in state 1 is moved into the hit frames; one
                                    // already in states 2–4 finishes them and is destroyed at the
                                    // end.
                                    if ( unitState[target] == 1 )
                                        unitState[target] = 2;
                                }
                                break;
                            }
                        }
                        // A bullet that reaches state 8 by flying out, not by hitting, is also
                        // drawn with the hit image for one frame before its slot frees.
                        if ( scratch == 0 ) bulletState[unitIndex][k]++;
                    }
                    else bulletState[unitIndex][k] = 0;
                }
            }
        }
    }
    
    //The overall AI set rules
    void updateAI()
    {
        // Difficulty 0–9 gives a 10 to 100 percent chance that a successful roll is acted on.
        int actChance = (difficultyLevel + 1) * 10;
        int unitCount = unitCounts[mapIndex] + 1;
        
        for ( int i=1; i<unitCount; i++ )
        {
            // Enemies with a shell out, or destroyed, do nothing this tick, which also keeps them
            // from firing a new shell before the old blast ends.
            if ( shellTimer[i] == 0 && unitState[i] < 5 )
            {
                // Mode 1 sets aimRange to the enemy's fire range, which the mode-2 and mode-0
                // calls below divide or triple; those calls depend on this one coming first.
                int cell = direction( i, 1 );
                // cell 0 means the player is in the centre cell. One tick in 8 (plus the
                // difficulty roll) checks the inner third; failing that, one in 25 tries the
                // cannon; otherwise the enemy backs off.
                if ( cell == 0 )
                {
                    if ( (randomRange( 0, 8 ) == 0) && (randomRange( 0, 100 ) < actChance) )
                    {
                        // aim 0 means the player is inside the small centre cell, 1–8 give the
                        // direction toward the player plus one, and 9 means outside the small
                        // grid, which does nothing.
                        int aim = direction( i, 2 );
                        if ( aim == 0 )
                        {
                            // Faces the reverse of the player's heading, starts backing up and
                            // fires, all in one tick.
                            unitDirection[i] = (unitDirection[0] + 4) & (MAX_DIRECTIONS-1);
                            throttle[i] = -1;
                            fireBullet(i);
                        }
                        else if ( aim < 9 )
                        {
                            // aim − 1 is the facing that points at the player, so the machine gun
                            // fires only when already facing it.
                            if ( unitDirection[i] == (aim-1) ) fireBullet(i);
                            else
                            {
                                // scratch is how many steps clockwise the enemy is past the
                                // target, 0–7; up to 4 it turns counterclockwise, otherwise
                                // clockwise, one step per acting tick. Facing 6 with target 1
                                // gives 5, so it turns to 7, then 0, then 1.
                                scratch = unitDirection[i] - (aim-1);
                                if ( scratch < 0 ) scratch += MAX_DIRECTIONS;
                                if ( scratch <= (MAX_DIRECTIONS>>1) )
                                      unitDirection[i] = (unitDirection[i] + (MAX_DIRECTIONS-1)) & (MAX_DIRECTIONS-1);
                                else unitDirection[i] = (unitDirection[i] + 1) & (MAX_DIRECTIONS-1);
                            }
                        }
                    }
                    else if ( (randomRange( 0, 25 ) == 0) && (randomRange( 0, 100 ) < actChance) )
                    {
                        int aim = direction( i, 2 );
                        if ( unitDirection[i] == (aim-1) )
                        {
                            speed[i] = 0;
                            // Power is three quarters of the Manhattan distance to the player,
                            // capped at the range stat, over 5 ticks of flight. Range 140 with the
                            // player 100 px right and 40 px down gives min(140, 140 × 3 >> 2 =
                            // 105) / 5 = 21.
                            weaponPower[i] = minimum( unitStat( i, 3 ), (absolute( unitX[i] - unitX[0] ) + absolute( unitY[i] - unitY[0] )) * 3 >> 2 ) / 5;
                            fireCannon(i);
                        }
                        else
                        {
                            scratch = unitDirection[i] - (aim-1);
                            if ( scratch < 0 ) scratch += MAX_DIRECTIONS;
                            if ( scratch <= (MAX_DIRECTIONS>>1) )
                                     unitDirection[i] = (unitDirection[i] + (MAX_DIRECTIONS-1)) & (MAX_DIRECTIONS-1);
                            else unitDirection[i] = (unitDirection[i] + 1) & (MAX_DIRECTIONS-1);
                        }
                    }
                    else throttle[i] = -1;
                }
                else if ( cell == 9 )
                {
                    // Cell 9, outside the grid: one tick in three, with the difficulty chance, the
                    // enemy drives forward, turning first.
                    if ( (randomRange( 0, 3 ) == 0) && (randomRange( 0, 100 ) < actChance) )
                    {
                        // Mode 0 triples the range left in aimRange by the mode-1 call, to look
                        // over a wider grid.
                        int aim = direction( i, 0 );
                        // A reversing enemy turns one step right (1 + 0) or left (1 + 6 = 7,
                        // modulo 8) at random; otherwise it faces the player directly if the wide
                        // grid places the player in an outer cell.
                        if ( throttle[i] == -1 ) unitDirection[i] = (unitDirection[i] + 1 + randomRange( INDEX_FIRST, 2 ) * 6) & (MAX_DIRECTIONS-1);
                        else if ( (aim < 9) && (aim > 0) ) unitDirection[i] = aim-1;
                        throttle[i] = 1;
                    }
                }
                else if ( (randomRange( 0, 25 ) == 0) && (randomRange( 0, 100 ) < actChance) )
                {
                    // Player in an outer cell: one tick in 25, with the difficulty chance, the
                    // enemy fires the cannon if facing the player or turns one step toward it; on
                    // other ticks it drives forward.
                    if ( unitDirection[i] == (cell-1) )
                    {
                        speed[i] = 0;
                        weaponPower[i] = minimum( unitStat( i, 3 ), (absolute( unitX[i] - unitX[0] ) + absolute( unitY[i] - unitY[0] )) * 3 >> 2 ) / 5;
                        fireCannon( i );
                    }
                    else
                    {
                        scratch = unitDirection[i]-(cell-1);
                        if (scratch < 0) scratch += MAX_DIRECTIONS;
                        if (scratch <= (MAX_DIRECTIONS>>1))
                                 unitDirection[i] = (unitDirection[i] + (MAX_DIRECTIONS-1)) & (MAX_DIRECTIONS-1);
                        else unitDirection[i] = (unitDirection[i] + 1) & (MAX_DIRECTIONS-1);
                    }
                }
                else throttle[i] = 1;
            }
        }
    }
    
    //Direction (1-8) from the unit to the player in a 3x3 grid, 0 when close, 9 when out of range
    int direction( int i, int mode )
    {
        // aimRange is a field, so modes 2 and 0 scale whatever the previous call left: mode 1 with
        // range 140 followed by mode 2 gives 46, and mode 1 followed by mode 0 gives 420.
        if ( mode == 2 ) aimRange /= 3;
        else if ( mode == 0 )
                aimRange = (aimRange << 1) + aimRange;
           else aimRange = unitStat( i, 3 );
        // Adding half the range centres a 3×3 grid of range-sized cells on the unit. With range
        // 140, gridX is dx + 70, so the middle column covers dx from -69 to 69 and the outer
        // columns reach 209 px. A value exactly on a cell border (0, aimRange, 2*aimRange) matches
        // no cell and falls through to 9.
        int gridX = unitX[0] - unitX[i] + (aimRange >> 1);
        int gridY = unitY[0] - unitY[i] + (aimRange >> 1);
        // The left column returns 8, 7, 6 from top to bottom, the middle column 1, 0, 5 and the
        // right column 2, 3, 4, so every result other than 0 and 9 is the clockwise direction
        // toward the player plus one.
        if ( ( gridX > -aimRange ) && ( gridX < 0 ) )
        {
            if ( ( gridY > -aimRange ) && ( gridY < 0 ) ) return 8;
            if ( ( gridY > 0 ) && (gridY < aimRange) ) return 7;
            if ( ( gridY > aimRange ) && ( gridY < (aimRange << 1) ) ) return 6;
        }
        else if ( ( gridX>0 ) && (gridX < aimRange) )
        {
            if ( (gridY > -aimRange ) && ( gridY < 0 ) ) return 1;
            if ( ( gridY > 0 ) && ( gridY < aimRange ) ) return 0;
            if ( ( gridY > aimRange ) && ( gridY < (aimRange << 1) ) ) return 5;
        }
        else if ( ( gridX > aimRange) && ( gridX < (aimRange << 1) ) )
        {
            if ( ( gridY > -aimRange ) && ( gridY < 0 ) ) return 2;
            if ( ( gridY > 0 ) && ( gridY < aimRange ) ) return 3;
            if ( ( gridY > aimRange ) && ( gridY < (aimRange << 1) ) ) return 4;
        }
        return 9;
    }
    
    //Fire the cannon
    void fireCannon( int i )
    {
        //Offsets from origin (middle of pic) to the cannon
        shellX[i] = unitX[i]; 
        shellY[i] = unitY[i];
        // The shell starts 7 px from the tank's centre toward its facing and keeps that direction
        // for its whole flight.
        shellDirection[i] = unitDirection[i];
        
        switch ( shellDirection[i] )
        {  
            case 0:
                shellY[i] -= 7;
                break;
            case 1:
                shellY[i] -= 7;
                shellX[i] += 7;
                break;
            case 2:
                shellX[i] += 7;
                break;
            case 3:
                shellY[i] += 7;
                shellX[i] += 7;
                break;
            case 4:
                shellY[i] += 7;
                break;
            case 5:
                shellY[i] += 7;
                shellX[i] -= 7;
                break;
            case 6:
                shellX[i] -= 7;
                break;
            case 7:
                shellY[i] -= 7;
                shellX[i] -= 7;
        }        
        // Timer 1 starts the flight in updateCannonShells; callers set weaponPower before calling
        // this.
        shellTimer[i] = 1;
    }
    
    //Fire the machine gun into the first free slot
    void fireBullet( int i )
    {
       // Uses the first free slot of four; with all four in flight the shot is dropped.
       for ( int j=0; j<4; j++ )
       {
           if ( bulletState[i][j] == 0 )
           {
               bulletX[i][j] = unitX[i]; 
               bulletY[i][j] = unitY[i]; 
               bulletDirection[i][j] = unitDirection[i];
               // Bullets start 14 px out along the facing, on both axes for diagonals.
               switch ( bulletDirection[i][j] )
               {  
                    case 0: 
                        bulletY[i][j] -= 14;
                        break;
                    case 1: 
                        bulletY[i][j] -= 14;
                        bulletX[i][j] += 14;
                        break;
                    case 2: 
                        bulletX[i][j] += 14;
                        break;
                    case 3: 
                        bulletY[i][j] += 14;
                        bulletX[i][j] += 14;
                        break;
                    case 4: 
                        bulletY[i][j] += 14;
                        break;
                    case 5: 
                        bulletY[i][j] += 14;
                        bulletX[i][j] -= 14;
                        break;
                    case 6: 
                        bulletX[i][j] -= 14;
                        break;
                    case 7: 
                        bulletY[i][j] -= 14;
                        bulletX[i][j] -= 14;
               }
               bulletState[i][j] = 1;
               break;
           }
       }
    }
    
    //Move the power dial of the cannon
    void updateReload()
    {
        // Called only while shotReady is 1: the dial rises one step per tick to 12, and on the
        // next tick it resets and charging stops, so a shot not released in time is cancelled.
        if ( reloadTimer < 12 ) reloadTimer++;
        else
        {
            reloadTimer = 0;                    //Reset
            shotReady = 0;                      //Stop charging
        }
    }
    
    //Count down the powerup timers
    void updatePowerups()
    {
        // Runs once per playing tick, so boosts set to 200 last 200 ticks.
        if ( flashTimer != 0 ) flashTimer--;
        for ( int i=0; i<3; i++ )
            if ( activeBoosts[i] != 0 ) activeBoosts[i]--;
        // Ends a pending double blast as soon as the third boost runs out.
        if ( activeBoosts[2] == 0 ) secondBlast = 0;
    }
    
    //Give the player a random powerup
    void applyPowerUp()
    {
        flashTimer = 16;
        // randomRange(0, 5) picks 0–4 with equal chance; each case sets flashType to the flash
        // image shown for 16 ticks.
        int powerUp = randomRange( INDEX_FIRST, 5 );
        switch ( powerUp )
        {
            case 0: 
                // Boost 0 adds 30 to the player's range stat through unitStat.
                activeBoosts[0] = 200;     
                flashType = 2;
                break;
            case 1: 
                // Boost 1 adds 2 to the player's speed limit.
                activeBoosts[1] = 200;
                flashType = 1;
                break;
            case 4: 
                // Boost 2 makes the player's shell blast twice in updateCannonShells.
                activeBoosts[2] = 200;
                flashType = 4;
                break;
            case 2:
                // Heals a third of maximum health, capped at the maximum: 50 of 140 becomes
                // min(140, 50 + 46) = 96.
                unitHealth[0] = minimum(unitStat(0, 0), unitHealth[0] + unitStat(0, 0)/3);
                flashType = 3;
                break;
            case 3: 
                // The bomb stock stops growing at five.
                if ( bombsLeft < 5 ) bombsLeft++;
                flashType = 0;
        }
    }
    
    //When the player is destroyed
    void checkGameOver()
    {
        // Runs after updateUnits in each playing tick, which sets state 5 on the tick the player's
        // hit frames end with no health left.
        if ( unitState[0] == 5 )
        {
            // Points weight kills by map index and difficulty: on map 0 at difficulty 2, tanks
            // earn 12, batteries 5 and soldiers 4, so 3 tanks, 1 battery and 2 soldiers total 49.
            scores[3] = scores[0] * (10 + mapIndex + difficultyLevel) + scores[1] * (3 + mapIndex + difficultyLevel) + scores[2] * (2 + mapIndex + difficultyLevel);
            gamePhase = STATE_GAME_OVER;
            if ( soundOn )
            {
            playSound(4);
            }
        }
    }
    
    //The bomb hits all enemies on screen
    void damageUnitsInView()
    {
        // Runs once when the bomb animation ends; it hits the live enemies in view but not the
        // player.
        for ( int i=1; i<unitCounts[mapIndex]+1; i++ )
        {
            if ( unitState[i] < 5 && isOnScreen(unitX[i], unitY[i]) )
            {
                unitState[i] = 2;
                // Damage equals the player's power stat, 30 + 10 = 40 for a type-0 tank; setting
                // state 2 lets updateUnits decide whether the enemy dies.
                unitHealth[i] -= unitStat(0, 2);
                if (unitHealth[i] < 0)
                {
                    unitHealth[i] = 0;
                }
            }
        }
    }
    
    //Only draw whats comin' down!
    boolean isOnScreen( int x, int y )
    {
        // Coordinates are map pixels; the visible rectangle is widened by 20 px on every side so
        // units partly on screen are still drawn.
        if ( x >= viewX-20 && y >= viewY-20 && x <= viewX + screenWidth + 20 && y <= viewY + screenHeight + 20 ) return true;
        else return false;
    }
    
    int square( int n1 )
    {
        return n1 * n1;
    }
    
    //Set the sign for the direction
    int sign( int n1 )
    {
        // Returns -1, 0 or 1.
        return ( n1 < 0 ) ? -1 : ( n1 > 0 ) ? 1 : n1;
    }
    
    int absolute( int n1 )
    {
        return ( n1 < 0 ) ? -n1 : n1;
    }
    
    //Random number
    int randomRange( int n1, int n2 )
    {
        // Returns a value from n1 to n2 − 1, so randomRange(0, 3) gives 0, 1 or 2; equal bounds
        // return n1 without drawing a number.
        if ( n1 == n2 ) return n1;
        int n = random.nextInt();
        if ( n < 0 ) n = -n;
        return n % (n2 - n1) + n1;
    }
    
    int minimum( int n1, int n2 )
    {
        return ( n1 < n2 ) ? n1 : n2;
    }
    
    //Save the top 7 scores including the player's
    void saveHighScore()
    {
        //Load old scores...
        int[] newHigherScores = loadHighScores();
        // loadHighScores returns null when the store could not be opened, and then nothing is
        // written.
        if ( newHigherScores == null ) return;
        
        // Each of the seven sorted scores becomes four big-endian bytes for records 1–7; the names
        // in records 8–14 are left for savePlayerName.
        byte[][] slotData = new byte[7][4];
        
        for ( int i=0; i<7; i++ )
        {
            slotData[i][0] = (byte)(newHigherScores[i] >> 24);
            slotData[i][1] = (byte)(newHigherScores[i] >> 16);
            slotData[i][2] = (byte)(newHigherScores[i] >> 8);
            slotData[i][3] = (byte)(newHigherScores[i]);
        }
        
        RecordStore store = null;
        try 
        {
            //Open the slot
            store = new RecordStore( "commanders", false );
            
            for ( int j=0; j<7; j++ )
            {
                // Overwrites the score records in rank order, best first.
                store.setRecord( j + 1, slotData[j] );
            }
        } 
        catch (Exception e) 
        {
        } 
        finally 
        {
            try 
            {
                //Save the store
                if ( store != null ) store.close();
                store = null;
            } 
            catch (Exception e) 
            {
            }
        }
    }
    
    //Stored scores plus the player's, sorted, top 7
    int[] loadHighScores()
    {
        // Seven stored scores plus the player's total in the last slot.
        int[] hiWithPlayerResults = new int[8];
        
        RecordStore store = null;
        try 
        {
            //Open the slot
            store = new RecordStore( "commanders", false );
            
            for ( int i=0; i<7; i++ )
            {
                //Go get score
                byte[] slotData = store.getRecord( i + 1 );
                //Save it
                hiWithPlayerResults[i] = (slotData[0] << 24) & 0xFF000000 | (slotData[1] << 16) & 0x00FF0000 | (slotData[2] << 8) & 0x0000FF00 | (slotData[3]) & 0x000000FF;
            }
            // The player's total from checkGameOver joins the stored scores before sorting.
            hiWithPlayerResults[7] = scores[3];
        } 
        catch (Exception e) 
        {
        } 
        finally 
        {
            try 
            {
                //Close it
                if ( store != null ) store.close();
            } 
            catch (Exception e) 
            {
            }
        }
        // A store that never opened is still null here, since the finally block does not clear it.
        if ( store == null ) return null;
        
        int i = 0;
        //Sort all of em
        for ( int j=0; j<7; j++ )
        {
            // Exchange sort, largest first: after pass j, index j holds the largest remaining
            // score, and the lowest of the eight drops off when only the first seven are copied.
            for ( int k=j+1; k<8; k++ )
            {
                if ( hiWithPlayerResults[j] < hiWithPlayerResults[k] )
                {
                    i = hiWithPlayerResults[j];
                    hiWithPlayerResults[j] = hiWithPlayerResults[k];
                    hiWithPlayerResults[k] = i;
                }
            }
        }
        
        
        int[] hiOnly = new int[7];
        for ( int j=0; j<7; j++ ) hiOnly[j] = hiWithPlayerResults[j];
        
        return hiOnly;
    }
    
    //Load the scores and names and show the high score table
    void loadPlayerNames()
    {
        RecordStore store = null;
        
        try
        {
            //Open the slot
            store = new RecordStore( "commanders", false );
        
            // Scores come from records 1–7 and names from records 8–14, the layout initHighScores
            // created.
            for ( int i=0; i<7; i++ )
            {
                byte[] slotData = store.getRecord( i + 1 );
                highScores[i] = (slotData[0] << 24) & 0xFF000000 | (slotData[1] << 16) & 0x00FF0000 | (slotData[2] << 8) & 0x0000FF00 | (slotData[3]) & 0x000000FF;
            }
            for ( int j=0; j<7; j++ )
            {
                scoreLines[ j ] = new String( store.getRecord( 8 + j ) );
                // Builds display lines such as 1.Top  140; trim drops the padding spaces the names
                // are stored with.
                scoreLines[ j ] = (j+1) + "." + scoreLines[ j ].trim() + "  " + highScores[j];
            }
        } 
        catch (Exception e) 
        {
        } 
        finally 
        {
            try 
            {
                //Close the store
                if ( store != null ) store.close();
            } 
            catch (Exception e) 
            {
            }
        }
        // The table is shown only if the store opened; otherwise the menu state stays.
        if ( store == null ) return;
        
        gamePhase = STATE_HIGH_SCORES;
        repaint(0, 0, screenWidth, screenHeight);
    }
    
    //Calc the rank posting for the player
    public int getPlayerRank()
    {
        // Starts at 7, one past last place, and moves up once per stored score at or below the
        // player's total. saveHighScore has already stored the player's score, so that entry
        // counts too: with stored 140, 130, 120, 110, 100, 95, 90 and a total of 95, two scores
        // qualify and the rank is 5, the player's zero-based position.
        int playerPostingRank = 7;
        RecordStore store = null;
        
        try 
        {
            //Open record
            store = new RecordStore( "commanders", false );
            
            for ( int i=0; i<7; i++ )
            {
                byte[] slotData = store.getRecord( i + 1 );
                if ( ((slotData[0] << 24) & 0xFF000000 | (slotData[1] << 16) & 0x00FF0000 | (slotData[2] << 8) & 0x0000FF00 | (slotData[3]) & 0x000000FF) <= scores[3] ) playerPostingRank--;
            }
        } 
        catch (Exception e) 
        {
        } 
        finally 
        {
            try 
            {
                if ( store != null ) store.close();
            } 
            catch (Exception e) 
            {
            }
        }
        // 100 signals that the store could not be opened, which keyPressed treats as no placing.
        if ( store == null ) return 100;
        return playerPostingRank;
    }
    
    //Insert the player's name at the given rank
    public void savePlayerName( int playerRank )
    {
        // Brings the canvas back from the name form and paints the Save strip before the store
        // work.
        display.setCurrent( this );
        //Set the state
        gamePhase = STATE_SAVING;
        repaint( 0, 0, screenWidth, screenHeight );
        serviceRepaints();
        byte[][] slotData = new byte[7][];
        
        RecordStore store = null;
        
        try 
        {
            //Open Record
            store = new RecordStore( "commanders", false );
            
            // Reads all seven names from records 8–14.
            for ( int i=0; i<7; i++ ) slotData[i] = store.getRecord( 8 + i );
            // Shifts the names from playerRank down by one place, dropping the last, to open a
            // slot matching the score saveHighScore already inserted. For rank 2, names 5, 4, 3
            // and 2 move to 6, 5, 4 and 3.
            for ( int j=5; j>(playerRank-1); j-- ) slotData[j+1] = slotData[j];
            
            //Pad the name with spaces
            slotData[playerRank] = new byte[10];
            // Names are stored as 10 bytes: positions past the name are spaces (32), and the
            // name's bytes fill the front.
            for ( int k=playerName.length(); k<slotData[playerRank].length; k++ ) 
                slotData[playerRank][k] = 32;
            
            byte[] dataBytes = playerName.getBytes();
            for ( int l=0; l<dataBytes.length; l++ ) 
                slotData[playerRank][l] = dataBytes[l];
            
            //Save all name slots
            for ( int l1=0; l1<7; l1++ )
                store.setRecord(8 + l1, slotData[ l1 ] );
        } 
        catch (Exception e) 
        {
        }
        finally 
        {
            try 
            {
                if ( store != null ) store.close();
                store = null;
            } 
            catch (Exception e) 
            {
            }
        }
    }
    
    
    //Main logic
    public void run()
    {
        //Run from the Game Loop...
        while ( running )
        {
            // An exception in one step is caught, so the loop keeps running.
            try 
            {
                // The sleep comes first, so stepTime also sets how often the screen repaints
                // during play.
                Thread.sleep( stepTime );
                // While hidden, the loop keeps sleeping but no state advances.
                if (!paused) updateState();
            } 
            catch (Exception e) 
            {
            }
        }
    }
    
    /**
     * Only draws; state changes happen in keyPressed and updateState. Most states draw the full
     * screen, while the loading and saving states fill a 20-px strip over what is already shown.
     */
    public void paint(Graphics g)
    {
        switch ( gamePhase )
        {
            
                case STATE_LOGO:
                // drawLogo tells the two logo states apart by gamePhase.
                case STATE_SPLASH: drawLogo( g );
                                    break;
                case STATE_INTRO_FLASH: drawIntro( g );
                                    break;
                case STATE_HIGH_SCORES: drawHighScores( g );
                                    break;
                case STATE_PLAYER_SELECT: drawPlayerSelect( g );
                                    break;
                case STATE_MAP_SELECT: drawMapSelect( g );
                                    break;
                case STATE_GAME_OVER: drawGameWorld( g );
                                    drawStatistics( g );
                                    break;
                case STATE_MENU: drawMainMenu( g );
                                    break;
                case STATE_START: drawGameWorld( g );
                                    // startImages[0] shows for the first five START ticks and
                                    // startImages[1] after that, until play begins at tick 10.
                                    if (frameCounter < 5)
                                         g.drawImage( startImages[0], screenCenterX, screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
                                    else g.drawImage( startImages[1], screenCenterX, screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
                                    break;
                case STATE_PLAYING: drawGameWorld( g );
                                    break;
                case STATE_PAUSED: drawGameWorld( g );
                                    g.drawImage( helpImage, screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER );
                                    g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM ) );
                                    g.setColor( 0x000000 );
                                    g.drawString( "Back", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                                    break;
                case STATE_INSTRUCTIONS: drawScrollList( g, instructionLines );
                                    break;
                case STATE_CREDITS: drawCredits( g );
                                    break;
                case STATE_LEVEL_SELECT: drawLevelSelector( g, 10, difficultyLevel + 1 );
                                    break;
                case STATE_LOADING_BAR: drawLoadingBar( g );
                                               break;
                case STATE_LOADING:
                                    g.setColor( 0x000000 );
                                    g.fillRect( 0, screenCenterY-10, screenWidth, 20 );
                                    g.setColor( 0xEEEEEE );
                                    g.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ));
                                    String loadingText = null;
                                    // frameCounter & 3 cycles through zero to three dots as
                                    // loadUnitImages advances it.
                                    switch ( frameCounter & 3 )
                                    {
                                        case 0: loadingText = "Loading"; break;
                                        case 1: loadingText = "Loading."; break;
                                        case 2: loadingText = "Loading.."; break;
                                        case 3: loadingText = "Loading...";
                                    }
                                    g.drawString(loadingText, screenWidth >> 2, screenCenterY-6, ANCHOR_TOP_LEFT);
                                    break;
                case STATE_PAUSE_MENU: drawPauseMenu( g );
                                    break;
                case STATE_SAVING: g.setColor( 0x000000 );
                                    g.fillRect( 0, screenCenterY-10, screenWidth, 20 );
                                    g.setColor( 0xEEEEEE );
                                    g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ) );
                                    g.drawString( "Save", screenWidth >> 2, screenCenterY-6, ANCHOR_TOP_LEFT );
                                    break;
        }
    }
    
    //Take the loading screen and show it's state
    void drawLoadingBar( Graphics localGraphics )
    {
        localGraphics.setColor(0x0000FF);
        // The frame matches the region loadAllImages repaints; each paint adds one 4-px segment,
        // so its 18 repaint requests fill 72 px when each yields one paint.
        localGraphics.drawRect(23, screenHeight-16, 73, 11);
        //Add the progress bar lines
        progressBars++;
        
        for ( int i=0; i<progressBars; i++ )
        {
            // Each segment's red drops by 4 from 0xFF at the left.
            localGraphics.setColor(0xFF - (i << 2), 0x21, 0x21);
            localGraphics.fillRect(24 + (i << 2), screenHeight-15, 4, 10);
        }
    }
    
    void drawLogo( Graphics logoGraphics )
    {
        Image logoImage = null;
        
        if ( gamePhase == STATE_LOGO )
        {
            // Captured on the first logo paint and kept for all later pixel drawing, so STATE_LOGO
            // must be painted before the intro.
            directGraphics = DirectUtils.getDirectGraphics(logoGraphics);
            try
            {
                //The presentation logo
                logoImage = Image.createImage("/logos.png");
                logoGraphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
            }
            catch ( Exception e ){}
        }
        else
        {
            try
            {
                //The second logo on white
                logoGraphics.setColor( 0xFFFFFF );
                logoGraphics.fillRect( 0, 0, screenWidth, screenHeight );
                logoImage = Image.createImage("/tsunami.png");
                logoGraphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            catch ( Exception e ){}
        }
        //Free the image
        logoImage = null;
        // Each logo image is created for one paint and released straight after, so it is not kept
        // in memory.
        System.gc();
    }
    
    //Intro animation
    void drawIntro( Graphics introGraphics )
    {
        introGraphics.setColor( 0x000000 );
        introGraphics.fillRect( 0, 0, screenWidth, screenHeight );
        // frameCounter drives the sequence: frames 0–3 fade the side panels in through darker
        // reds, from frame 4 the four tank sprites drive in, frames 12–34 show bombs, and from
        // frame 36 the title and a blinking prompt appear.
        switch( frameCounter )
        {
            case 0:
            case 1: introGraphics.setColor( 0x000000 ); break;
            case 2: introGraphics.setColor( 0x990000 ); break;
            case 3: introGraphics.setColor( 0xCC0000 ); break;
            default: introGraphics.setColor( 0xFF0000 ); break;
        }
        // The two panels leave a 70-px strip down the centre, as drawBackground does for the
        // menus.
        introGraphics.fillRect( 0, 0, screenWidth / 2 - 35, screenHeight );
        introGraphics.fillRect( screenWidth / 2 + 35, 0, screenWidth / 2 - 35, screenHeight );
        if ( frameCounter > 3 )
        {
            // The tanks sit 20 px apart, 10, 30, 50 and 70 px from tanksX, in a 100-px group.
            int tanksX = (screenWidth - 100) >> 1;
            int offset = 0;
            
            //The tanks drive in from the top and the bottom
            if ( frameCounter < 14 ) offset = screenCenterY / 10 * (frameCounter - 4);
            else offset = screenCenterY;
            
            for ( int i=0; i<4; i++ )
            {
                // Tanks 0 and 1 rise from the bottom at screenHeight − offset − 10 and tanks 2 and
                // 3 descend to offset − 10. On a 240-px screen offset grows 12 per frame, so at
                // frame 9 they are at 170 and 50, and from frame 14 all four meet at 110.
                directGraphics.drawPixels(unitSprites[i], true, 0, unitSizes[i][0], tanksX + (20 * (i+1) - 10), (screenHeight - offset) - 10 - (i / 2) * (screenHeight - (2 * offset)), unitSizes[i][0], unitSizes[i][1], 0, 4444);
            }
        }
        // bombDisplayTimer counts these frames; updateState advances it from frame 12.
        if ( frameCounter > 11 && frameCounter < 35 )
        {
            // Bombs climb step px per tick; on a 240-px screen step is 290 / 18 = 16.
            int step = (screenHeight + 50) / 18;
            // Each blast sits at a height that changes only every fourth tick, t − (t & 3) + 1
            // steps up, while t & 3 animates frames 0–3; the three columns use staggered frames.
            introGraphics.drawImage( expImages[bombDisplayTimer & 3], screenCenterX, (screenHeight + 28) - ((bombDisplayTimer - (bombDisplayTimer & 3) + 1) * step), Graphics.VCENTER | Graphics.HCENTER );
            introGraphics.drawImage( expImages[bombDisplayTimer + 1 & 3], screenCenterX - 40, (screenHeight + 43) - ((bombDisplayTimer - (bombDisplayTimer & 3) + 1) * step), Graphics.VCENTER | Graphics.HCENTER );
            introGraphics.drawImage( expImages[bombDisplayTimer + 2 & 3], screenCenterX + 40, (screenHeight + 53) - ((bombDisplayTimer - (bombDisplayTimer & 3) + 1) * step), Graphics.VCENTER | Graphics.HCENTER );
            introGraphics.drawImage( bombImage, screenCenterX, (screenHeight + 13) - (bombDisplayTimer * step), Graphics.VCENTER | Graphics.HCENTER );
            introGraphics.drawImage( bombImage, screenCenterX - 40, (screenHeight + 28) - (bombDisplayTimer * step), Graphics.VCENTER | Graphics.HCENTER );
            introGraphics.drawImage( bombImage, screenCenterX + 40, (screenHeight + 38) - (bombDisplayTimer * step), Graphics.VCENTER | Graphics.HCENTER );
        }
        if ( frameCounter > 35 )
        {
            introGraphics.drawImage( titleImage, screenCenterX, 10, Graphics.TOP | Graphics.HCENTER );
            // Blinks on odd frames; keyPressed accepts a key from the same frame 36.
            if ( frameCounter % 2 == 1 )
            {
                introGraphics.setColor( 0xEEEEEE );
                introGraphics.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
                introGraphics.drawString( "Press any key", screenCenterX, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER );
            }
        }
    }
    /**
     * A black screen with red panels either side of a 70-px centre strip, the backdrop for the
     * menus and screens.
     */
    void drawBackground( Graphics panelGraphics )
    {
        panelGraphics.setColor(0);
        panelGraphics.fillRect(0, 0, screenWidth, screenHeight);
        panelGraphics.setColor(0xFF0000);
        panelGraphics.fillRect(0, 0, screenCenterX - 35, screenHeight);
        panelGraphics.fillRect(screenCenterX + 35, 0, screenCenterX - 35, screenHeight);
    }
    
    //Main menu
    void drawMainMenu( Graphics menuGraphics )
    {
        drawBackground( menuGraphics );
        menuGraphics.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ));
        for ( int i=0; i<mainMenuItems.length; i++ )
        {
            if ( i == mainMenuSel ) menuGraphics.setColor( 0x33FF33 );
            else menuGraphics.setColor( 0xEEEEEE );
            // Items 16 px apart from y = 5, the selected one in green.
            menuGraphics.drawString( mainMenuItems[i], screenWidth >> 1, 5+i*16, Graphics.TOP | Graphics.HCENTER );
        }
        menuGraphics.setColor( 0xDDDDDD );
        menuGraphics.drawString( "Select", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
    }
    
    //High score screen
    void drawHighScores( Graphics scoreGraphics )
    {
        drawBackground( scoreGraphics );
        scoreGraphics.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ));
        scoreGraphics.setColor( 0xEEEEEE );
        scoreGraphics.drawString( "High scores", screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER );
        scoreGraphics.drawString( "Back", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
        // A monospaced font keeps the padded name and score columns aligned.
        scoreGraphics.setFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        for ( int i=0; i<scoreLines.length; i++ )
        {
            scoreGraphics.drawString( scoreLines[i], 1, 25 + (i * 14), ANCHOR_TOP_LEFT );
        }
    }

    //Menu box with the title of the selected menu item
    void drawMenuFrame( Graphics boxGraphics )
    {
        // Backdrop, then a black 120 × 107 box at mbox_x, mbox_y with a light outline, the
        // selected main-menu item as title and the right soft-key label.
        drawBackground( boxGraphics );
        boxGraphics.setColor( 0 );
        boxGraphics.fillRect( mbox_x, mbox_y, 120, 107 );
        boxGraphics.setColor( 0xEEEEEE );
        boxGraphics.drawRect( mbox_x, mbox_y, 119, 106 );
        boxGraphics.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ));
        boxGraphics.setColor( 0xEEEEEE );
        boxGraphics.drawString( mainMenuItems[ mainMenuSel ], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        String commString = null;
        // Level selection labels the right soft key OK and the other screens Back; in both cases
        // keyPressed returns to the menu on that key.
        if(gamePhase == STATE_LEVEL_SELECT)
        {
            commString = "OK";
        }
        else
        {
            commString = "Back";
        }
        boxGraphics.drawString( commString, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    //Credit screen
    void drawCredits( Graphics creditGraphics )
    {
        drawMenuFrame( creditGraphics );
        creditGraphics.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ) );
        for ( int i=0; i<creditLines.length; i++ )
        {
            creditGraphics.drawString( creditLines[i], screenWidth >> 1, 36 + (i * 18), Graphics.TOP | Graphics.HCENTER);
        }
    }

    //Scrollable text with a scroll bar
    void drawScrollList( Graphics listGraphics, String[] dataItems )
    {
        drawBackground( listGraphics );
        drawMenuFrame( listGraphics );
        listGraphics.setColor( 0xEEEEEE );
        // The scroll track runs down the right side inside the box, 95 px tall.
        listGraphics.drawLine( screenWidth - 3 - mbox_x, mbox_y + 5, screenWidth - 3 - mbox_x, mbox_y + 100);
        listGraphics.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        // Draws seven lines from scrollLine; keyPressed keeps scrollLine at most length - 7.
        for (int i=scrollLine; i<scrollLine + 7; i++ )
        {
            listGraphics.drawString(dataItems[i], mbox_x + 3, mbox_y+5+((i - scrollLine)*14), ANCHOR_TOP_LEFT);
        }
        // The thumb splits 100 px over the possible first lines plus one: 28 instruction lines
        // give 100 / 22 = 4 px, moving 4 px per line, and at the last position, 21, it is pinned
        // to the bottom. dataItems needs at least seven entries for the loop above and more than
        // six for this division.
        int barSize = 100 / (dataItems.length - 6);
        if ( scrollLine < (dataItems.length - 7) ) listGraphics.fillRect( screenWidth - 4 - mbox_x, mbox_y + 5 + scrollLine * barSize, 3, barSize);
        else listGraphics.fillRect( screenWidth - 4 - mbox_x, mbox_y + 100 - barSize, 3, barSize);
    }

    //Menu level selector
    void drawLevelSelector( Graphics levelGraphics, int levels, int level )
    {
        drawMenuFrame( levelGraphics );
        levelGraphics.setFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        // A 114-px bar, one step per level: 10 levels give 11 px each, so level 3 fills 31 px.
        // The green rises by 2 per px and stays at 0xFF past 127.
        int stepWidth = 114 / levels;
        int barY = screenCenterY - 8;
        levelGraphics.fillRect( mbox_x + 3, barY, 114, 16 );
        int barWidth = stepWidth * level - 2;
        for ( int i=0; i<barWidth; i++ )
        {
            levelGraphics.setColor( 0xAA, i > 127 ? 0xFF : (i << 1), 0xAA );
            levelGraphics.drawLine( mbox_x + 4 + i, barY + 2, mbox_x + 4 + i, barY + 13 );
        }
        levelGraphics.setColor( 0xEEEEEE );
        levelGraphics.drawString( level + "/" + levels, 19, barY + 22, ANCHOR_TOP_LEFT );
    }

    //Player tank selection screen
    void drawPlayerSelect( Graphics playerGraphics )
    {
        // A 100-px band centred vertically, holding the stats.
        int boxY = (screenHeight - 100) >> 1;
        
        drawBackground( playerGraphics );
        
        playerGraphics.setColor( 0xFFFFFF );
        playerGraphics.drawRect( 0, boxY, screenWidth - 1, 99 );
        playerGraphics.setColor( 0x0099FF );
        playerGraphics.fillRect( 1, boxY + 1, screenWidth - 2, 98 );
        // The chosen tank type's sprite, 20 px in from the left.
        directGraphics.drawPixels(unitSprites[unitType[0]], true, 0, unitSizes[unitType[0]][0], 20, screenCenterY - 10, unitSizes[unitType[0]][0], unitSizes[unitType[0]][1], 0, 4444);
        playerGraphics.drawImage( tankIcons[unitType[0]], screenCenterX, boxY, Graphics.BOTTOM | Graphics.HCENTER );
        playerGraphics.setColor( 0 );
        playerGraphics.setFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        for (int i=0; i<statLabels.length; i++ )
        {
            // Each stat is scaled to a 0–45 reading against statMaxima: a type-0 tank shows
            // defence (90 + 50) × 45 / 150 = 42 and range 140 × 45 / 200 = 31. unitStat includes
            // baseStats and any active boosts.
            playerGraphics.drawString( statLabels[i] + ((unitStat( 0, i) * 45) / statMaxima[i]), screenCenterX - 20, boxY + 10 + (i * 18), ANCHOR_TOP_LEFT );
        }
        playerGraphics.setColor( 0xEEEEEE );
        playerGraphics.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ) );
        playerGraphics.drawString( "Select", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
        playerGraphics.drawString( "Menu", 0, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM );
    }

    //Map selection
    void drawMapSelect( Graphics mapSelectGraphics )
    {
        int i, j;
        
        drawBackground( mapSelectGraphics );
        
        // Sets mapWidth and mapHeight and reloads the map file on every paint, so mapTiles holds
        // the map last previewed; setupLevel and loadUnitImages rely on this.
        mapWidth = mapSizes[mapIndex][0];
        mapHeight = mapSizes[mapIndex][1];
        loadMap( mapWidth, mapHeight );
        mapSelectGraphics.setColor( 0xFFFFFF );
        // Three pixels per tile, centred: a 15-tile map is 45 px wide, drawn from screenCenterX −
        // 22, with a one-pixel border around it.
        mapSelectGraphics.drawRect( screenCenterX - mapWidth - (mapWidth >> 1) - 1, screenCenterY - mapHeight - (mapHeight >> 1) - 1, (3 * mapWidth) + 1, (3 * mapHeight) + 1 );
        int rowY = screenCenterY - mapHeight - (mapHeight >> 1);
        for ( i=0; i<mapHeight; i++ )
        {
            int colX = screenCenterX - mapWidth - (mapWidth >> 1);
            for ( j=0; j<mapWidth; j++ )
            {
                // tileColors maps each tile number to its preview colour.
                mapSelectGraphics.setColor( tileColors[mapTile( j, i )] );
                mapSelectGraphics.fillRect( colX, rowY, 3, 3 );
                colX += 3;
            }
            rowY += 3;
        }
        mapSelectGraphics.setColor( 0xEEEEEE );
        mapSelectGraphics.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ));
        mapSelectGraphics.drawString( "Select map", screenCenterX, 3, Graphics.TOP | Graphics.HCENTER );
        mapSelectGraphics.drawString( "Select", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
        mapSelectGraphics.drawString( "Menu", 0, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM );
    }

    //Pause menu
    void drawPauseMenu( Graphics pauseGraphics )
    {
        drawBackground( pauseGraphics );
        pauseGraphics.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ));
        for ( int i=0; i<pauseMenuItems.length; i++ )
        {
            if ( i == pauseSel ) pauseGraphics.setColor( 0x33FF33 );
            else pauseGraphics.setColor( 0xEEEEEE );
            // Rows 16 px apart from y = 16.
            pauseGraphics.drawString( pauseMenuItems[i], screenWidth >> 1, 16 + (i * 16), Graphics.TOP | Graphics.HCENTER );
        }
        pauseGraphics.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL ) );
        pauseGraphics.setColor( 0xEEEEEE );
        pauseGraphics.drawString( "Select", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
    }

    //Draw in game images
    void drawGameWorld( Graphics worldGraphics )
    {
        // Drawn back to front: terrain, units, shells, bullets, then the HUD, falling bombs and
        // the powerup flash on top. drawTerrain must come first because it sets viewX and viewY
        // for the rest.
        drawTerrain( worldGraphics );
        drawUnits( worldGraphics );
        drawCannonShells( worldGraphics );
        drawBullets( worldGraphics );
        drawHud( worldGraphics );
        if ( bombDisplayTimer != 0 ) drawBombs( worldGraphics );
        if ( flashTimer != 0 ) worldGraphics.drawImage( flashImages[flashType], screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER );
    }

    //Falling bombs
    void drawBombs( Graphics bombGraphics )
    {
        // The same animation as the intro with step (screenHeight + 50) / 24, 12 on a 240-px
        // screen, while bombDisplayTimer runs 1–24. At t = 6 the centre bomb is at 253 − 72 = 181
        // and its blast at 268 − 5 × 12 = 208 with frame 2.
        bombGraphics.drawImage( expImages[bombDisplayTimer & 3], screenCenterX, (screenHeight + 28) - ((bombDisplayTimer - (bombDisplayTimer & 3) + 1) * ((screenHeight + 50) / 24)), Graphics.HCENTER | Graphics.VCENTER );
        bombGraphics.drawImage( expImages[bombDisplayTimer + 1 & 3], screenCenterX - 40, (screenHeight + 43) - ((bombDisplayTimer - (bombDisplayTimer & 3) + 1) * ((screenHeight + 50) / 24)), Graphics.HCENTER | Graphics.VCENTER );
        bombGraphics.drawImage( expImages[bombDisplayTimer + 2 & 3], screenCenterX + 40, (screenHeight + 53) - ((bombDisplayTimer - (bombDisplayTimer & 3) + 1) * ((screenHeight + 50) / 24)), Graphics.HCENTER | Graphics.VCENTER );
        bombGraphics.drawImage( bombImage, screenCenterX, (screenHeight + 13) - (bombDisplayTimer * ((screenHeight + 50) / 24)), Graphics.HCENTER | Graphics.VCENTER );
        bombGraphics.drawImage( bombImage, screenCenterX - 40, (screenHeight + 28) - (bombDisplayTimer * ((screenHeight + 50) / 24)), Graphics.HCENTER | Graphics.VCENTER );
        bombGraphics.drawImage( bombImage, screenCenterX + 40, (screenHeight + 38) - (bombDisplayTimer * ((screenHeight + 50) / 24)), Graphics.HCENTER | Graphics.VCENTER );
    }

    //Map drawing section
    void drawTerrain( Graphics terrainGraphics )
    {
        // Tiles are 20 px, so (w << 4) + (w << 2) gives the map width in pixels, 20 × w.
        int mapPixelWidth = (mapWidth << 4) + (mapWidth << 2);
        int mapPixelHeight = (mapHeight << 4) + (mapHeight << 2);
        // The camera centres the player but stops at the map edges: on a 128-px wide view of a
        // 300-px map, a player at x = 280 is past 300 − 64 = 236, so viewX = 300 − 128 = 172.
        if ( unitX[0] < screenCenterX ) viewX = 0;
        else if ( unitX[0] > (mapPixelWidth - screenCenterX) ) viewX = mapPixelWidth - screenWidth;
        else viewX = unitX[0] - screenCenterX;
        if ( unitY[0] < screenCenterY ) viewY = 0;
        else if ( unitY[0] > (mapPixelHeight - screenCenterY) ) viewY = mapPixelHeight - screenHeight;
        else viewY = unitY[0] - screenCenterY;
        // Drawing starts at the tile holding the view's corner, shifted left and up by the
        // corner's offset inside that tile; the last row and column stop at the map edge.
        int offsetX = viewX % 20;
        int offsetY = viewY % 20;
        tileDrawX = -offsetX;
        tileDrawY = -offsetY;
        int firstRow = (viewY / 20) * mapWidth;
        int lastRow = minimum( mapHeight - 1, (viewY + screenHeight) / 20 ) * mapWidth;
        int firstCol = viewX / 20;
        int lastCol = minimum( mapWidth - 1, (viewX + screenWidth) / 20 );
        for ( int i = firstRow; i <= lastRow; i += mapWidth )
        {
            for ( int col = firstCol; col <= lastCol; col++ )
            {
                // Each tile is 400 pixels in 4444 ARGB format, drawn without transparency.
                directGraphics.drawPixels(tileData[mapTiles[ i + col ]], false, 0, 20, tileDrawX, tileDrawY, 20, 20, 0, 4444);
                tileDrawX += 20;
            }
            tileDrawX = -offsetX;
            tileDrawY += 20;
        }
    }

    //Unit paint time..
    void drawUnits( Graphics unitGraphics )
    {
        int unitPosX;
        int unitPosY;
        int j;
        // A health bar's corner sits 10 px left of and 15 px below the unit's centre on screen,
        // and the markers are drawn 18 px above it.
        int barOffsetX = viewX + 10;
        int barOffsetY = viewY - 15;
        int markerOffsetY = viewY + 18;
        int unitCount = unitCounts[mapIndex] + 1;
        
        
        for ( int i=0; i<unitCount; i++ )
            {
            if ( isOnScreen(unitX[i], unitY[i]) )
            {
                // Destroyed units show wreck frame 4; slots in state 0 are not drawn.
                if ( unitState[i] == 5 )
                {
                    unitGraphics.drawImage( unitFrames[unitType[i]][4], unitX[i] - viewX, unitY[i] - viewY, Graphics.HCENTER | Graphics.VCENTER );
                }
                else if ( unitState[i] > 0 && unitState[i] < 5 )
                    {
                        // Four facing frames cover directions 0–3, and directions 4–7 reuse them
                        // rotated 180 degrees, so direction 6 draws frame 2 turned round.
                        directGraphics.drawImage( unitFrames[unitType[i]][unitDirection[i] & 3], unitX[i] - viewX, unitY[i] - viewY, Graphics.HCENTER | Graphics.VCENTER, 180 * (unitDirection[i] >> 2) );
                        if ( unitState[i] > 1 )
                        {
                            unitGraphics.drawImage( impactImages[unitState[i] - 2], unitX[i] - viewX, unitY[i] - viewY, Graphics.HCENTER | Graphics.VCENTER );
                        }
                        if ( i > 0 )
                        {
                            unitPosX = unitX[i] - barOffsetX;
                            unitPosY = unitY[i] - barOffsetY;
                            // The bar length is health × 20 / maximum, so 45 of 90 health gives 10
                            // px.
                            j = ((unitHealth[i] << 4) + (unitHealth[i] << 2)) / unitStat(i,0);
                            
                            //Draw Bot's health bar
                            unitGraphics.drawImage(healthBarFrame, unitPosX, unitPosY, ANCHOR_TOP_LEFT);
                            unitGraphics.setColor(0xFF0000);
                            unitGraphics.fillRect(unitPosX + 1, unitPosY + 1, j, 3);
                            unitGraphics.drawImage(overheadMarkers[1], unitX[i] - viewX, unitY[i] - markerOffsetY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else
                        {
                            // The player gets marker 0 and no health bar here; its health is on
                            // the HUD.
                            unitGraphics.drawImage( overheadMarkers[0], unitX[i] - viewX, unitY[i] - markerOffsetY, Graphics.HCENTER | Graphics.VCENTER );
                        }
                    }
            }
        }
    }

    //Cannon shells in flight and their blasts
    void drawCannonShells(Graphics shellGraphics)
    {
        int unitCount = unitCounts[mapIndex] + 1;
        for ( int i=0; i<unitCount; i++ )
        {
            // Shells outside the widened view are skipped, both in flight and while exploding.
            if ( shellTimer[i] > 0 && isOnScreen( shellX[i], shellY[i] ) )
            {
                if ( shellTimer[i] <= 5 )
                {
                    // Timers 1–5 show shell frames 0, 1, 2, 2, 1; timers 6–9 draw the blast.
                    int phase = 0;
                    switch ( shellTimer[i] )
                    {
                        case 2:
                        case 5: phase++;
                            break;
                        case 3:
                        case 4: phase += 2;
                    }
                    shellGraphics.drawImage(shellImages[phase], shellX[i] - viewX, shellY[i] - viewY, Graphics.HCENTER | Graphics.VCENTER);
                }
                else drawUnitExplosion( shellGraphics, i );
            }
        }
    }

    /**
     * Draws every unit's bullets in use that fall inside the widened view.
     */
    void drawBullets( Graphics bulletGraphics )
    {
        int unitCount = unitCounts[mapIndex] + 1;
        for ( int i=0; i<unitCount; i++ )
        {
            for ( int j=0; j<4; j++ )
            {
                if ( bulletState[i][j] > 0 )
                {
                    // bulletImages[state >> 3] is 0 while flying (1–7) and 1 on the hit tick (8).
                    if ( isOnScreen( bulletX[i][j], bulletY[i][j] ) )
                        bulletGraphics.drawImage( bulletImages[ bulletState[i][j] >> 3 ], bulletX[i][j] - viewX, bulletY[i][j] - viewY, Graphics.HCENTER | Graphics.VCENTER );
                }
            }
        }
    }

    //Draw the blast of a cannon shell
    void drawUnitExplosion( Graphics unitExplosionGraphics, int unitIndex )
    {
        int phase = 0;
        // Picks the run of four explosion frames by unit type for timers 6–9: types 0 and 2 use
        // 0–3, types 1 and 3 use 4–7, and types 4 and 5 use 8–11.
        switch ( unitType[unitIndex] )
        {
            case 0:
            case 2: phase = shellTimer[unitIndex] - 6;
                                break;
            case 1:
            case 3: phase = shellTimer[unitIndex] - 2;
                                break;
            case 4:
            case 5: phase = shellTimer[unitIndex] + 2;
        }
        unitExplosionGraphics.drawImage( expImages[phase], shellX[unitIndex] - viewX, shellY[unitIndex] - viewY, Graphics.HCENTER | Graphics.VCENTER );
    }
    
    //Draw HUD stuff
    void drawHud( Graphics hudGraphics )
    {
        int barY = screenHeight - 16;
        int infoY = barY + 8;
        hudGraphics.drawImage( statusIcons[0], 2, barY, ANCHOR_TOP_LEFT);
        hudGraphics.drawImage( statusIcons[1], 2, infoY, ANCHOR_TOP_LEFT);
        hudGraphics.drawImage( energyIcon, 35, barY, ANCHOR_TOP_LEFT);
        hudGraphics.drawImage( energyIcon, 35, infoY, ANCHOR_TOP_LEFT);
        hudGraphics.setColor( 0xFF );
        // The power dial is reloadTimer × 40 / 12 px, full at 12; (r << 5) + (r << 3) is r × 40.
        hudGraphics.fillRect( 36, barY + 1, ((reloadTimer << 5) + (reloadTimer << 3)) / 12, 5 );
        hudGraphics.setColor( 0xFF00 );
        // The health bar is health × 40 / maximum, so 70 of 140 gives 20 px.
        hudGraphics.fillRect( 36, infoY + 1, ((unitHealth[TEAM_PLAYER] << 5) + (unitHealth[TEAM_PLAYER] << 3)) / unitStat(TEAM_PLAYER, 0), 5 );
        hudGraphics.drawImage( weaponIcons[selectedWeapon], screenWidth - 39, barY, ANCHOR_TOP_LEFT);
        // playerAlive drops to 0 when the player is destroyed, so the minimap is hidden behind the
        // game-over sheet.
        if ( playerAlive != 0 )
        {
            //Minimap
            int mapX = (screenWidth - 5) - mapWidth;
            int unitCount = unitCounts[mapIndex] + 1;
            drawPanel( hudGraphics, mapX - 2, 3, mapWidth + 4, mapHeight + 4 );
            for ( int i=1; i<unitCount; i++ )
            {
                // Live enemies are drawn first so the player's marker stays on top.
                if ( unitState[i] < 5 ) hudGraphics.drawImage( minimapMarkers[1], mapX + unitX[i] / 20, 5 + (unitY[i] / 20), Graphics.HCENTER | Graphics.VCENTER );
            }
            hudGraphics.drawImage( minimapMarkers[0], mapX + unitX[0] / 20, 5 + (unitY[0] / 20), Graphics.HCENTER | Graphics.VCENTER );
        }
        // Bomb icons 15 px apart along the top left.
        for ( int i=0; i<bombsLeft; i++ ) hudGraphics.drawImage( bombIcon, 3 + (i * 15), 3, ANCHOR_TOP_LEFT);
        for ( int i=0; i<3; i++ )
        {
            // Icons for the active boosts, 10 px apart above the bottom bar.
            if ( activeBoosts[i] != 0 ) hudGraphics.drawImage( boostIcons[i], 3, (screenHeight - 50) + (i * 10), ANCHOR_TOP_LEFT);
        }
    }

    //White panel with a black border
    void drawPanel( Graphics miniMapGraphics, final int miniMapX, final int miniMapY, final int miniMapWidth, final int miniMapHeight )
    {
        // The border is drawn on the outer edge and white fills the inside.
        miniMapGraphics.setColor( 0 );
        miniMapGraphics.drawRect( miniMapX, miniMapY, miniMapWidth - 1, miniMapHeight - 1 );
        miniMapGraphics.setColor( 0xFFFFFF );
        miniMapGraphics.fillRect( miniMapX + 1, miniMapY + 1, miniMapWidth - 2, miniMapHeight - 2 );
    }

    //Score sheet and game over
    void drawStatistics( Graphics statisticsGraphics )
    {
        int boxX = (screenWidth - 120) >> 1;
        int boxY = (screenHeight - 80) >> 1;
        drawPanel( statisticsGraphics, boxX, boxY, 120, 80 );
        statisticsGraphics.setColor( 0 );
        // Three horizontal lines and one vertical split the 120 × 80 box into four 20-px rows of
        // label and value.
        for ( int i=0; i<3; i++ ) statisticsGraphics.drawLine( boxX, boxY + (20 * (i + 1)), boxX + 120, boxY + (20 * (i + 1)) );
        statisticsGraphics.drawLine( boxX + 60, boxY, boxX + 60, boxY + 80 );
        statisticsGraphics.setFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        for ( int i=0; i<4; i++ )
        {
            statisticsGraphics.drawString( totalLabels[i], boxX + 30, (boxY + 5) + (i * 20), Graphics.TOP | Graphics.HCENTER );
            statisticsGraphics.drawString( "" + scores[i], boxX + 90, (boxY + 5) + (i * 20), Graphics.TOP | Graphics.HCENTER );
        }
    }

    public void keyPressed(int keyCode)
    {
        // Soft keys are tested by raw key code, movement and fire through the game action.
        int gameAction = getGameAction(keyCode);
        switch ( gamePhase )
        {
            case STATE_INTRO_FLASH:
                // Keys are ignored until the title is up at frame 36; then the intro sound stops,
                // the tick returns to 250 ms and the title image is released.
                if ( frameCounter > 35 )
                {
                    frameCounter = 0;
                    stepTime = 250;
                    introSound.stop();
                    gamePhase = STATE_MENU;
                    repaint( 0, 0, screenWidth, screenHeight );
                    titleImage = null;
                }
                return;
                
            case STATE_HIGH_SCORES:
            case STATE_CREDITS:
                // Only the right soft key leaves these two screens.
                if ( keyCode == KEY_SOFT_RIGHT )
                {
                    gamePhase = STATE_MENU;
                    repaint( 0, 0, screenWidth, screenHeight );
                }
                return;
                
            case STATE_PLAYER_SELECT:
                // Confirming the tank goes to map selection, starting from map 0.
                if ( keyCode == KEY_SOFT_RIGHT || gameAction == Canvas.FIRE )
                {
                    frameCounter = 0;
                    mapIndex = 0;
                    gamePhase = STATE_MAP_SELECT;
                    repaint(0, 0, screenWidth, screenHeight);
                    return;
                }
                if ( keyCode == KEY_SOFT_LEFT )
                {
                    frameCounter = 0;
                    mapIndex = 0;
                    gamePhase = STATE_MENU;
                    repaint( 0, 0, screenWidth, screenHeight );
                    return;
                }
                
                switch ( gameAction )
                {
                    case Canvas.LEFT:
                        // Adding 3 and masking with 3 steps back through types 0–3 with
                        // wrap-around, so 0 becomes 3.
                        unitType[0] = (unitType[0] + 3) & 3;
                        repaint(0, 0, screenWidth, screenHeight);
                        if (soundOn) 
                        {
                            playSound( 1 );
                        }
                        break;
                    case Canvas.RIGHT:
                        unitType[0] = (unitType[0] + 1) & 3;
                        repaint( 0, 0, screenWidth, screenHeight );
                        if (soundOn) 
                        {
                            playSound( 1 );
                        }
                }
                return;
            
            case STATE_MAP_SELECT:
                if ( keyCode == KEY_SOFT_RIGHT || gameAction == Canvas.FIRE )
                {
                    // resetGame runs setupLevel, which loads the map's images under STATE_LOADING;
                    // STATE_START is set only after it returns.
                    resetGame();
                    gamePhase = STATE_START;
                    frameCounter = 0;
                    return;
                }
                if ( keyCode == KEY_SOFT_LEFT )
                {
                    frameCounter = 0;
                    mapIndex = 0;
                    gamePhase = STATE_MENU;
                    repaint( 0, 0, screenWidth, screenHeight );
                    return;
                }
                switch ( gameAction )
                {
                    case Canvas.LEFT:
                        // Cycles through the eight maps with wrap-around; each repaint loads the
                        // newly selected map for the preview.
                        mapIndex = (mapIndex + 8 - 1) % 8;
                        repaint( 0, 0, screenWidth, screenHeight );
                        if (soundOn) 
                        {
                            playSound( 1 );
                        }
                        break;
                    case Canvas.RIGHT:
                        mapIndex = (mapIndex + 1) % 8;
                        repaint( 0, 0, screenWidth, screenHeight );
                        if (soundOn) 
                        {
                            playSound( 1 );
                        }
                }
                return;
                
            case STATE_GAME_OVER:
                // Waits nine ticks so that updateState has run saveHighScore at frame 0 before the
                // rank is computed from the stored scores.
                if ( frameCounter > 8 )
                {
                    gameOverSound.stop();
                    if ( (playerRank = getPlayerRank()) < 7 )
                    {
                        // The form and its listener are built once and reused in later games.
                        if ( nameForm == null )
                        {
                            nameForm = new Form( "Input your name" );
                            nameField = new TextField( "", "", 10, 0 );
                            nameForm.append( nameField );
                            
                            //Set Listener for OK
                            nameListener = new FormCommandListener( nameForm, this );
                            nameForm.setCommandListener( nameListener );
                        }
                        
                        //Show the rank and the points
                        nameField.setLabel( "No. " + (playerRank + 1) + " : " + scores[3] + " points" );
                        // The name form replaces the canvas; savePlayerName later brings the
                        // canvas back.
                        display.setCurrent( nameForm );
                        stepTime = 250;
                        //Let the listener do it..
                        nameListener.enabled = true;
                    }
                    else
                    {
                        // No placing, rank 7 or the store error value 100, goes straight back to
                        // the main menu.
                        gamePhase = STATE_MENU;
                        frameCounter = 0;
                        stepTime = 250;
                        repaint( 0, 0, screenWidth, screenHeight );
                    }
                }
                return;
                
            case STATE_MENU:
                // Acts on the highlighted main-menu entry, in the order of mainMenuItems.
                if ( keyCode == KEY_SOFT_RIGHT || gameAction == Canvas.FIRE )
                {
                    switch (mainMenuSel)
                    {
                        case MODE_FIRST:
                                gamePhase = STATE_PLAYER_SELECT;
                                repaint( 0, 0, screenWidth, screenHeight );
                                break;
                        case MODE_SECOND:
                                gamePhase = STATE_LEVEL_SELECT;
                                repaint( 0, 0, screenWidth, screenHeight );
                                break;
                        case MODE_THIRD:
                                loadPlayerNames();
                                return; 
                        case 3:
                            display.setCurrent( settingsList );
                            settingsList.setSelectedIndex( 0, soundOn);
                            settingsList.setSelectedIndex( 1, vibrateOn);
                            settingsFromPause = false;
                            return;
                        case 4:
                                gamePhase = STATE_INSTRUCTIONS;
                                scrollLine = 0;
                                repaint( 0, 0, screenWidth, screenHeight );
                                break;
                        case 5:
                                gamePhase = STATE_CREDITS;
                                repaint( 0, 0, screenWidth, screenHeight );
                                break;
                        case 6:
                            midlet.destroyApp(true);
                    }
                }
                
                // The selection switch above either returns or falls through to here; only UP and
                // DOWN move the highlight.
                switch (gameAction)
                {
                    case Canvas.UP:
                        if ( mainMenuSel > INDEX_FIRST ) mainMenuSel--;
                        repaint(0, 0, screenWidth, screenHeight);
                        if (soundOn) 
                        {
                            playSound( 1 );
                        }
                        break;
                    case Canvas.DOWN:
                        if (mainMenuSel < mainMenuItems.length - 1) mainMenuSel++;
                        repaint(0, 0, screenWidth, screenHeight);
                        if (soundOn) 
                        {
                            playSound( 1 );
                        }
                }
                return;
                
            case STATE_PLAYING:
                // Either soft key opens the pause menu with its first entry highlighted.
                if ( keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT)
                {
                    gamePhase = STATE_PAUSE_MENU;
                    pauseSel = 0;
                    repaint( 0, 0, screenWidth, screenHeight );
                    return;
                }
                
                //Key 1 switches between cannon and machine gun
                if ( keyCode == Canvas.KEY_NUM1 )
                {
                    // Leaving the cannon for the machine gun cancels a charging power dial.
                    if ( selectedWeapon == 0 )
                    {
                        shotReady = 0; 
                        reloadTimer = 0; 
                        selectedWeapon = 1;
                    }
                    else selectedWeapon = 0;
                }
                else if ( keyCode == Canvas.KEY_NUM3 )
                {
                    // Starts the 24-tick bomb drop; updateState freezes play until it ends.
                    if ( bombsLeft > 0 )
                    {
                        bombsLeft--;
                        bombDisplayTimer = 1;
                    }
                }
                
                // Driving and firing are blocked once the player is destroyed and while a bomb
                // falls.
                if ( unitState[0] < 5 && bombDisplayTimer == 0 )
                {
                    switch (gameAction)
                    {
                        case Canvas.UP:
                            // UP and DOWN move throttle one step within −1 to 1, so going from
                            // reverse to forward takes two presses.
                            if ( throttle[0] < 1 ) throttle[0]++;
                            break;
                        case Canvas.LEFT:
                            // Each press rotates one of eight steps, wrapping with & 7.
                            unitDirection[TEAM_PLAYER] = (unitDirection[TEAM_PLAYER] + 7) & 7;
                            break;
                        case Canvas.RIGHT:
                            unitDirection[TEAM_PLAYER] = (unitDirection[TEAM_PLAYER] + 1) & 7;
                            break;
                        case Canvas.DOWN:
                            if ( throttle[TEAM_PLAYER] > -1 ) throttle[TEAM_PLAYER]--;
                            break;
                        case Canvas.FIRE:
                            // Neither weapon fires while the player's shell is out; the press only
                            // sets fireQueued.
                            if ( shellTimer[0] == 0 )
                            {
                                if ( selectedWeapon == 0 )
                                {
                                    //First press starts the power dial, second press fires
                                    if ( shotReady == 0 ) { shotReady = 1; break; }
                                    if ( soundOn ) playSound( 2 );
                                    shotReady = 0; 
                                    speed[0] = 0;
                                    // Power grows with how long the dial ran: a type-0 tank (range
                                    // 140) released at reloadTimer 10 gets 140 × 12 / 12 / 5 = 28,
                                    // and one released at 0 gets 280 / 12 / 5 = 4.
                                    weaponPower[0] = unitStat( TEAM_PLAYER, 3 ) * (reloadTimer + 2) / 12 / 5;
                                    fireQueued = 0;
                                    fireCannon(0);
                                    break;
                                }
                                if ( soundOn ) playSound( 2 );
                                fireBullet(0);
                                break;
                            }
                            fireQueued = 1;
                            break;
                    }
                }
                return;
                
            case STATE_PAUSED:
                if (keyCode == KEY_SOFT_RIGHT)
                {
                    gamePhase = STATE_PAUSE_MENU;
                    repaint( 0, 0, screenWidth, screenHeight );
                }
                return;
                
            case STATE_INSTRUCTIONS:
                if (keyCode == KEY_SOFT_RIGHT)
                {
                    gamePhase = STATE_MENU;
                    repaint( 0, 0, screenWidth, screenHeight );
                    return;
                }
                switch ( gameAction )
                {
                    case Canvas.UP:
                        if ( scrollLine > 0 ) scrollLine--;
                        repaint(0, 0, screenWidth, screenHeight);
                        break;
                    case Canvas.DOWN:
                        // Stops at 28 − 7 = 21, the last position that still fills seven rows.
                        if (scrollLine < instructionLines.length - 7) scrollLine++;
                        repaint(0, 0, screenWidth, screenHeight);
                }
                return;
                
            case STATE_LEVEL_SELECT:
                if (keyCode == KEY_SOFT_RIGHT)
                {
                    gamePhase = STATE_MENU;
                    repaint( 0, 0, screenWidth, screenHeight );
                    return;
                }
                switch (gameAction)
                {
                    case Canvas.LEFT:
                        if (difficultyLevel > 0) difficultyLevel--;
                        repaint(0, 0, screenWidth, screenHeight);
                        break;
                    case Canvas.RIGHT:
                        // Difficulty stays within 0–9, shown as 1–10 by drawLevelSelector.
                        if ( difficultyLevel < 9 ) difficultyLevel++;
                        repaint(0, 0, screenWidth, screenHeight);
                }
                return;
                
            case STATE_PAUSE_MENU:
                if ( keyCode == KEY_SOFT_RIGHT || gameAction == Canvas.FIRE )
                {
                    switch (pauseSel)
                    {
                        case MODE_FIRST:
                            gamePhase = STATE_PAUSED;
                            repaint(0, 0, screenWidth, screenHeight);
                            return;
                        case MODE_SECOND:
                            gamePhase = STATE_PLAYING;
                            return;
                        case MODE_THIRD:
                            // gamePhase is still STATE_PAUSE_MENU during setupLevel here, so the
                            // images already loaded are reused.
                            resetGame();
                            gamePhase = STATE_START;
                            stepTime = 250;
                            frameCounter = 0;
                            return;
                        case 3:
                            // The settings list replaces the canvas; commandAction brings back the
                            // pause menu because settingsFromPause is set.
                            display.setCurrent( settingsList );
                            settingsList.setSelectedIndex( 0, soundOn);
                            settingsList.setSelectedIndex( 1, vibrateOn);
                            settingsFromPause = true;
                            break;
                        case 4:
                            stepTime = 250;
                            gamePhase = STATE_MENU;
                            repaint(0, 0, screenWidth, screenHeight);
                            return;
                        case 5:
                            midlet.destroyApp(true);
                            break;
                    }
                }
                switch (gameAction)
                {
                    case Canvas.UP:
                        if ( pauseSel > INDEX_FIRST ) pauseSel--;
                        repaint( 0, 0, screenWidth, screenHeight );
                        if ( soundOn ) playSound( 1 );
                        return;
                    case Canvas.DOWN:
                        if ( pauseSel < pauseMenuItems.length - 1 ) pauseSel++;
                        repaint(0, 0, screenWidth, screenHeight);
                        if ( soundOn ) playSound( 1 );
                }
                return;
        }
    }
    
    //One step of the game loop
    void updateState()
    {
        switch ( gamePhase )
        {
            case STATE_LOGO:
                // Runs once, on the game thread: it sleeps 2.5 s on the first logo and 1 s on the
                // second, then loads all images and sounds while the bar is drawn, so the loop
                // does nothing else meanwhile.
                repaint(0, 0, screenWidth, screenHeight);
                
                //Show the first logo
                try
                {Thread.sleep(2500);}
                catch ( Exception e ){}
                
                //Show the second logo
                gamePhase = STATE_SPLASH;
                repaint( 0, 0, screenWidth, screenHeight );
                try
                {Thread.sleep(1000);}
                catch ( Exception e ){}
                
                // The bar is drawn over the second logo while everything loads.
                gamePhase = STATE_LOADING_BAR;
                loadAllImages();
                gamePhase = STATE_INTRO_FLASH;
                frameCounter = 0;
                if ( soundOn ) playSound( 0 );
                return;
            
            // The intro ticks every 100 ms from frame 3 until frame 35, then slows to 250 ms for
            // the blinking prompt.
            case STATE_INTRO_FLASH: if ( frameCounter == 3 ) stepTime = 100;
                            else if ( frameCounter == 35 ) stepTime = 250;
                            if ( frameCounter > 11 ) bombDisplayTimer++;
                            repaint( 0, 0, screenWidth, screenHeight );
                            frameCounter++;
                            return;
            // Units keep moving behind the score sheet, and destroyed enemies still count down to
            // respawn.
            case STATE_GAME_OVER: updateUnits();
                            repaint( 0, 0, screenWidth, screenHeight );
                            // The score is saved on the first game-over tick, before keyPressed
                            // can ask for a rank.
                            if ( frameCounter == 0 ) saveHighScore();
                            frameCounter++;
                            return;
            case STATE_START: repaint( 0, 0, screenWidth, screenHeight );
                                // Ten ticks of 250 ms show the start images before play begins at
                                // 20 ms per tick.
                                if ( frameCounter > 9 )
                                {
                                    gamePhase = STATE_PLAYING;
                                    frameCounter = 0;
                                    stepTime = 20;
                                    return;
                                }
                                else frameCounter++;
                                return;
            case STATE_PLAYING:
                // Order matters: the AI sets throttle and facing before updateUnits moves the
                // units, shells and bullets then use the new positions, and checkGameOver sees a
                // death set in the same tick.
                if ( bombDisplayTimer == 0 )
                {
                    updatePowerups();
                    updateAI();
                    updateUnits();
                    updateCannonShells();
                    updateBullets();
                    if ( shotReady == 1 ) updateReload();
                    checkGameOver();
                }
                repaint( 0, 0, screenWidth, screenHeight );
                serviceRepaints();
                // After 24 ticks the bomb animation ends and its damage lands; until then only the
                // drawing advances.
                if ( bombDisplayTimer > 0 )
                {
                    if ( bombDisplayTimer < 24 ) bombDisplayTimer++;
                    else
                    {
                        bombDisplayTimer = 0;
                        damageUnitsInView();	
                    }
                    repaint( 0, 0, screenWidth, screenHeight );
                }
                break;
        }
    }
    
    //Pause the loop while the canvas is hidden
    public void hideNotify()
    {
        // run keeps looping but skips updateState while this is set.
        paused = true;
    }
    /**
     * Lets run resume calling updateState on its next tick.
     */
    public void showNotify()
    {
        paused = false;
    }
}
