/*
 * Runs a side-view treasure hunt game on a 128 by 160 pixel GameCanvas, covering the splash
 * screen, menus, play, popups, name entry and high scores. The constructor loads settings and
 * scores from two record stores and builds the sound players, the map and the player. It then
 * starts one thread whose run loop switches on gameState about every 75 ms, draws the current
 * screen and calls flushGraphics. Key callbacks arrive on the platform's thread and only set
 * shared fields such as lastKey, menuItems, gameState and the name buffer, which the loop reads on
 * its next pass. During play the loop scrolls the camera, paints the map, tests the on-screen
 * sprites, enemies, hazard rectangles and sparks against the player, and sends contacts through
 * handleCollision and handleEnemyHit, which pick a message and then either open a popup or start a
 * death animation.
 */
package rz2.kamesh.kth;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Drives every screen of the game from its own thread. GameCanvas supplies the off-screen buffer
 * that the game field draws into, and flushGraphics at the end of each frame makes it visible.
 */
public final class TreasureHuntCanvas extends GameCanvas implements Runnable {

    /**
     * Owning MIDlet, used here only for vibration and for destroyApp and notifyDestroyed when the
     * player confirms exit from the main menu.
     */
    private TreasureHuntSmall midlet;
    /**
     * Off-screen Graphics from getGraphics, shared by the run loop and every drawing helper; the
     * clip set on it stays in force until reset, which is why updateWorld and the splash code
     * restore a full-screen clip.
     */
    private Graphics game;
    /**
     * Keeps the run loop going; it is cleared when exit is confirmed or when the frame sleep is
     * interrupted.
     */
    private boolean running;
    /**
     * Has package access, and within this class it is written both by the loop thread and by the
     * key callbacks, so a state change made in a callback takes effect on the loop's next pass.
     */
    int gameState;
    /**
     * The gameState to return to when Resume is picked from the pause menu; every pause path sets
     * it while gameState is 9, so resuming goes back to play.
     */
    private int pausedState;
    /**
     * Level number tested by the stage switches in the loader, updateWorld and updateSparks. Only
     * stage 1 has content, and starting a game always sets stage to 1.
     */
    private int stage;
    /*
     * gameState = 0 SPLASH, gameState = 1 MENU, gameState = 2 HIGHSCORES,
     * gameState = 3 GAME START, gameState = 4 LEVEL LOADING,
     * gameState = 5 MESSAGE POPUP, gameState = 6 NAME ENTRY,
     * gameState = 7 ABOUT, gameState = 8 HELP, gameState = 9 GAME PLAY
     */
   
    private int language = 2;
    /**
     * Level passed to each VolumeControl. The menu sets 0, 33, 66 or 100, while loaded settings
     * give the stored level times 33, so a saved HIGH comes back as 99 and still maps to menu row
     * 3.
     */
    private int volume = 66;
    /**
     * Gates the vibra calls made on hits and explosions; saveSettings stores it as bit 2 of the
     * settings byte.
     */
    private boolean vibrationOn = true;
    private byte[] saveData = new byte[1];  //byte 0 => b0: sound(2) = range(0-3), b2: vibration (on/off)
    
    /**
     * True while the menu is shown over a game in progress. It picks the pause menu instead of the
     * main menu when backing out of a submenu, and it picks the wording and the effect of the
     * yes/no confirmation.
     */
    private boolean paused = false;
    /**
     * Which menu updateMenu is driving: 0 main, 1 pause, 2 options, 3 volume, 4 vibration, 5
     * yes/no confirmation, 6 language. menuItems is always switched together with it.
     */
    private int menuState;
    /**
     * Length of the playerName buffer and of the name field in each score record; the score bytes
     * start right after it, at byte 6.
     */
    private static int maxNameLength = 6;
    /**
     * True while keyReleased feeds keypad presses into playerName. A done key clears it once at
     * least one letter exists, and the loop takes the cleared flag as the signal to save the
     * score.
     */
    private boolean nameEntryActive;
    /**
     * Six fixed slots, with a space marking an empty slot; the whole array, spaces included, is
     * drawn and saved as the name.
     */
    private char[] playerName = {' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * Last key event handed from the callbacks to the loop. In the menu and popup states only fire
     * is stored, as -5, while the score, name, help and about screens get the raw key code; the
     * loop zeroes it once it is handled.
     */
    private int lastKey;
    /**
     * Index of the next slot of playerName to fill, from 0 up to 6.
     */
    private int nameLength;
    /**
     * Count of extra taps on the same key inside the multi-tap window; it is added to the key's
     * first letter to pick the letter shown.
     */
    private int nameRepeatCount;
    /**
     * Key code of the previous name-entry press; a press only cycles the last letter when it
     * matches this and the window is still open.
     */
    private int lastNameKey = -1;
    /**
     * Time in milliseconds before which input is held back. Menus set it 200 ms ahead to debounce
     * key repeats, and name entry sets it 2000 ms ahead as the window in which pressing the same
     * key again changes the last letter.
     */
    private long inputDelayUntil;
    private static long nameKeyTimeoutMs = 2000L;
    /**
     * Scroll offsets of the map: cameraX runs from 0 down to -448 and cameraY from 0 down to -520.
     * Adding them to a world coordinate gives a screen coordinate, which is how every level object
     * is placed.
     */
    int cameraX;
    int cameraY;
    /**
     * Title graphic for the current language; loadTitleImage replaces it whenever the language
     * changes, so the menus show the new title at once.
     */
    private Image titleImage = null;
    private TiledLayer map;
    /**
     * Level objects by slot: 0-2 flames, 3-5 keys, 6-8 jetpack items, 9-11 doors, 12 treasure,
     * 13-14 boxes. handleCollision and updateWorld depend on these slot numbers.
     */
    private Sprite[] sprites;
    /**
     * One 12 by 12 tile sprite reused to draw every spark; it is repositioned and given a frame
     * before each paint.
     */
    private Sprite sparkSprite;
    /**
     * World positions of the slots in sprites; screen positions are derived from these plus the
     * camera every frame, and pushes and falls change these values rather than the sprites.
     */
    private int[] spriteX;
    private int[] spriteY;
    /**
     * Per-spark state in step with the starts and tops tables of updateSparks: 40 to 48 is a spark
     * waiting to be collected, 55 to 57 plays the collect frames and 0 means gone.
     */
    private int[] sparkTimers;
    /**
     * Raised only by collecting sparks, 25 each, so one run of stage 1 can score at most 117 times
     * 25, which is 2925.
     */
    private int score;
    private Player2 player;
    /**
     * Slots 0-9 are drawn and tested in the main enemy loop of updateWorld, while slots 10 and 11
     * are the gate monsters, drawn only through the gate clip rectangles.
     */
    private MovingSprite[] enemies;
    /**
     * Loaded the first time a box explodes and kept for the other box.
     */
    private Image explosionImage;
    /**
     * One flag per box, indexed by the box slot minus 13, set when that falling box turns into its
     * explosion.
     */
    private boolean[] boxOpened = new boolean[2];
    /**
     * Set when a box explosion ends touching enemy slot 6; updateWorld then hides that enemy once
     * its frame index reads 0.
     */
    private boolean trapTriggered;
    /**
     * World-space rectangles, one per index across the four hazard arrays: indexes 0-4 are lava,
     * 5-9 poison and 10-12 the door zones that map to door slots 9-11. Index 0, for example, runs
     * from (13, 180) to (116, 217).
     */
    private int[] hazardLeft = {13, 75, 13, 241, 386, 24, 123, 360, 531, 24, 412, 90, 480};
    private int[] hazardTop = {180, 444, 637, 648, 541, 45, 307, 311, 9, 573, 420, 225, 122};
    private int[] hazardRight = {116, 131, 165, 317, 506, 37, 127, 371, 542, 35, 427, 105, 495};
    private int[] hazardBottom = {217, 466, 663, 671, 549, 56, 318, 322, 21, 585, 465, 270, 167};
    /**
     * Four clip rectangles in world space, all at x 450; the first two frame monster slot 11 and
     * the last two monster slot 10, so those monsters show only through the gate openings.
     */
    private int[] gateClipX = {450, 450, 450, 450};
    private int[] gateClipWidth = {39, 37, 37, 37};
    private int[] gateClipY = {356, 412, 557, 621};
    private int[] gateClipHeight = {39, 54, 31, 37};
    /**
     * barrelFound is set by the jetpack item and jetpackFound by either fuel item; either one
     * allows jet flight in keyPressed as long as fuel is above 0. keyFound is only reset here.
     */
    private boolean barrelFound, jetpackFound, keyFound;
    private int menuIndex;
    /**
     * The array updateMenu draws and navigates; it is always one of the per-language arrays below,
     * chosen by language at the moment the menu is entered.
     */
    private String[] menuItems;
    /**
     * The menu arrays come in three sets, Traditional, Simplified and English, whose item
     * positions match, so menuIndex means the same choice whichever language is active.
     */
    private String[] mainMenuTraditional = {"開始", "選擇", "分數", "幫助", "關於", "退出"};
    private String[] optionsMenuTraditional = {"聲音", "振動", "語言", "回上頁"};
    private String[] volumeLevelsTraditional = {"關", "低", "中", "高", "回上頁"};
    private String[] vibrationMenuTraditional = {"開", "關", "回上頁"};
    private String[] yesNoTraditional = {"否", "是"};
    private String[] pauseMenuTraditional = {"重新開始", "聲音", "振動", "語言", "主目錄"};
    private String[] languageMenuTraditional = {"繁體中文", "簡體中文", "英文", "回上頁"};
    private String[] mainMenuSimplified = {"开始", "选择", "分数", "帮助", "关于", "退出"};
    private String[] optionsMenuSimplified = {"声音", "振动", "語言", "回"};
    private String[] volumeLevelsSimplified = {"关", "低", "中", "高", "回"};
    private String[] vibrationMenuSimplified = {"开", "关", "回"};
    private String[] yesNoSimplified = {"否", "是"};
    private String[] pauseMenuSimplified = {"重新开始", "声音", "振动", "語言", "主目录"};
    private String[] languageMenuSimplified = {"繁体中文", "简体中文", "英文", "回"};
    private String[] mainMenuEnglish = {"START", "OPTIONS", "HIGHSCORES", "HELP", "ABOUT", "EXIT"};
    private String[] optionsMenuEnglish = {"SOUNDS", "VIBRATIONS", "LANGUAGE", "BACK"};
    private String[] volumeLevelsEnglish = {"OFF", "LOW", "MEDIUM", "HIGH", "BACK"};
    private String[] vibrationMenuEnglish = {"ON", "OFF", "BACK"};
    private String[] yesNoEnglish = {"NO", "YES"};
    private String[] pauseMenuEnglish = {"RESUME", "SOUNDS", "VIBRATIONS", "LANGUAGE", "MAIN MENU"};
    private String[] languageMenuEnglish = {"TRADITIONAL", "SIMPLIFIED", "ENGLISH", "BACK"};
    /**
     * Popup messages indexed by messageIndex, in the same order in all three languages. Indexes
     * 0-8 are information shown during play and 9-13 are death messages; dismissing a popup whose
     * index is 9 or more ends the run.
     */
    private String[] messagesTraditional = {"按確認鍵繼續",
        "你需要鑰匙打開這扇門",
        "現在你可以飛. 當啟動跳躍動作時請按 0",
        "噴射裝備加油",
        "你找到了鑰匙 ",
        "你找到寶藏了",
        "這桶子似乎很有用",
        "你需要噴射裝備才能飛",
        "你需要將噴射裝備裝滿油才能飛",
        "你失敗了",
        "這真的很危險",
        "壓扁",
        "你輸了",
        "小心熔岩漿"};
    private String[] messagesSimplified = {"按确认键继续 ",
        "你需要钥匙打开这扇门",
        "现在你可以飞. 当启动跳跃动作时请按 0",
        "喷射装备加",
        "你找到了钥匙 ",
        "你找到宝藏了",
        "这桶子似乎很有用",
        "你需要喷射装备才能飞",
        "你需要将喷射装备装满油才能飞",
        "你失败了",
        "这真的很危险",
        "压扁",
        "你输了",
        "小心熔岩浆"};
    private String[] messagesEnglish = {"PRESS FIRE TO CONTINUE ", "YOU NEED A KEY TO OPEN THIS DOOR", "YOU CAN FLY NOW. PRESS 0 WHILE JUMPING TO ACTIVATE", "JETPACK FUEL", "YOU FOUND THE KEY..", "YOU FOUND THE TREASURE", "THIS BARREL SEEMS USEFUL", "YOU NEED JETPACK FOR FLYING", "YOU NEED JETPACK FUEL FOR FLYING", "YOU ARE FRIED", "THIS IS REALLY POISIONOUS", "SQUASHED", "YOU ARE DEAD MEAT", "BEWARE OF HOT LAVA"};
    /**
     * Which message the popup shows; also read by the popup state to decide between resuming play
     * and ending the run.
     */
    private int messageIndex;
    /**
     * A '~' in these texts forces a line break in wrapText, so '~ ~' produces a line holding a
     * single space, which shows as an empty line between entries.
     */
    private String controlsTextTraditional = "控制: ~ ~2/向上鍵為往上移動.~ ~4/向左鍵為往左移動.~ ~6/向右鍵為往右移動.~ ~8/向下鍵為往下移動.~ ~按 0 為啟動噴射裝備. ~ ~按 0 為關閉噴射裝備 .~ ~ 右軟鍵為暫停遊戲.~ ~祝你有個愉快的尋寶之旅";
    private String controlsTextSimplified = "控制: ~ ~2/向上键为往上移动 .~ ~4/向左键为往左移动.~ ~6/向右键为往右移动.~ ~8/向下键为往下移动.~ ~按 0 为启动喷射装备. ~ ~按 0 为关闭射装备.~ ~ 右软键为暂停游戏.~ ~祝你有个愉快的寻宝之旅";
    private String controlsTextEnglish = "CONTROLS: ~ ~2/Joystick Up for Moving Up.~ ~4/Joystick Left for Moving Left.~ ~6/Joystick Right for Moving Right.~ ~8/Joystick Down for Moving Down.~ ~hit 0 for Jetpack Activate. ~ ~hit 0 for Jetpack Deactivate.~ ~ Right Soft key for Pause the game.~ ~Happy Treasure Hunting";
    private String aboutTextTraditional = "我一定要成功-尋寶達人 1.0© 2009. ~ ~版權所有.~ ~遊戲開發和發行: NORTHWIND STUDIO";
    private String aboutTextSimplified = "我一定要成功-寻宝达人 1.0© 2009. ~ ~版权所有.~ ~游戏开发和发行 :NORTHWIND STUDIO";
    private String aboutTextEnglish = "KING'S TREASURE HUNT VERSION 1.0 @ 2009. ~ ~ALL RIGHTS RESERVED.~~GAME DEVELOPED AND PUBLISHED BY NORTHWIND STUDIO";
    /**
     * Set by drawWrappedText from the height it is given; the help and about screens use it to
     * stop scrolling once the last page is on screen.
     */
    private int linesPerPage;
    private Font font;
    /**
     * Character cell size used by wrapText and drawWrappedText. Both call setFontMetrics(0), which
     * fixes it at 10 by 10, so wrapping counts characters rather than measuring the font.
     */
    private int fontCharWidth;
    private int fontHeight;
    /**
     * Output of wrapText, a fresh array of 150 entries per call; unused entries stay null and
     * drawWrappedText skips them.
     */
    private String[] wrappedLines;
    /**
     * Number of lines wrapText produced; scrolling stops when scrollLine plus linesPerPage reaches
     * it.
     */
    private int lineCount;
    /**
     * Index of the first wrapped line drawn; every new text resets it to 0.
     */
    private int scrollLine;
    /**
     * State of the generator in nextRandom, seeded from the clock so splash reveals and spark
     * flicker differ between runs.
     */
    private int randomSeed;
    private Player[] audioPlayers;          //0 : bg 1: spark 2: collision 3: explosion
    /**
     * Shared handle reused by every method that touches storage; each of them opens the store it
     * needs and closes it again before returning, except on an exception.
     */
    private RecordStore recordStore;

    /**
     * Builds everything the loop needs and then starts it: settings, score records, sound players,
     * map and player. The thread is started last because run reads audioPlayers, map and player
     * straight away.
     */
    public TreasureHuntCanvas(TreasureHuntSmall midlet) {
        // Passing false keeps keyPressed and keyReleased coming for game keys, which pausing, the
        // fire key and name entry all depend on.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        randomSeed = (int) System.currentTimeMillis();
        game = getGraphics();
        game.setColor(0);
        // Every coordinate in this class assumes a 128 by 160 screen; this paints that area black
        // before the first frame is drawn.
        game.fillRect(0, 0, 128, 160);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        try {
            // The settings store holds a single one-byte record, id 1, written by saveSettings.
            this.recordStore = RecordStore.openRecordStore("KTHDB", true);
            // On a freshly created store record 1 does not exist yet, so getRecord throws. The
            // catch below keeps the default volume and vibration and closes the store.
            saveData = this.recordStore.getRecord(1);    // Load the saved settings.
            this.recordStore.closeRecordStore();
            // Bits 0 and 1 hold the volume level 0 to 3 and bit 2 the vibration switch. A stored
            // byte of 6, for example, gives (6 & 3) * 33 = 66 and, with bit 2 set, vibration on.
            volume = (saveData[0] & 3) * 33;
            if ((saveData[0] & 4) == 0) {
                vibrationOn = false;
            } else {
                vibrationOn = true;
            }
        } catch (Exception e) {
            System.out.println("cant open settings recordStore for reading" + e);
            try {
                // Closing is tried again here so that a failed read does not leave the store open;
                // any error from that close is ignored.
                this.recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        try {
            // Each score record is a 14-byte slot. A fresh store gets five zeroed ones, so records
            // 1 to 5 always exist for loadHighScores and saveHighScore, and a zero score is never
            // listed.
            this.recordStore = RecordStore.openRecordStore("KTHScoresDB", true);
            if (this.recordStore.getNumRecords() > 0) {
                this.recordStore.closeRecordStore();
            } else {
                byte[] initData = new byte[14];
                this.recordStore.addRecord(initData, 0, initData.length);
                this.recordStore.addRecord(initData, 0, initData.length);
                this.recordStore.addRecord(initData, 0, initData.length);
                this.recordStore.addRecord(initData, 0, initData.length);
                this.recordStore.addRecord(initData, 0, initData.length);
                this.recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("cant write into rs : " + e);
        }
        // Must run before the loop starts, since the splash and menu code call getState on
        // audioPlayers[0].
        updateSound(); //create the players and apply the volume


        running = true;
        // Begin on the splash screen. The stage value set next is replaced by 1 when a game is
        // started.
        gameState = 0;
        stage = 2;
        loadGameAssets();
        // gameThread is still null at this point, so exactly one loop thread is created per
        // canvas.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    /**
     * No initializer, so the field is null when the constructor tests it.
     */
    private Thread gameThread;

    /**
     * Main loop. Each pass draws the screen for gameState, flushes it and then sleeps so that a
     * frame takes at least 75 ms. It owns the splash and menu images as locals, along with the
     * names and scores shown on the high-score screen.
     */
    public final void run() {
        //Indexes for rendering rows/columns and keeping track of animation frames
        int i, j, k, frames = 0;
        // Number of times the splash bar column is drawn in the current frame; it drops by one
        // each frame.
        int fadeRows = 30;
        long tm;
        //Images used in creating Menu
        Image screenImage = null, menuImage = null, popupImage = null, barImage = null;
        // Null means the high scores must be read again before the score screen draws them; it is
        // set back to null on leaving that screen and after saving a new entry.
        String[] names = null;
        // Filled in place by loadHighScores, both before the loop and whenever names is reloaded.
        // scores[4] is the lowest entry, and the popup compares against it to decide whether a
        // finished run gets name entry.
        int[] scores = new int[5];
        try {
            screenImage = Image.createImage("/lg.png");     //Logo Image
            barImage = Image.createImage("/b.png");
            popupImage = Image.createImage("/popup.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // load highscores
        loadHighScores(scores);
        while (running) {
            // Frame start time, used at the end of the pass to work out how long to sleep.
            tm = System.currentTimeMillis();
            switch (gameState) {
                case 0:
                    // Splash timeline by frame count: 1-39 logo with bars, 40-69 five bars, 70
                    // loads the title art, 71-79 reveal it in random patches, 80-99 show it whole,
                    // and frame 100 switches to the main menu, about 7.5 seconds at 75 ms a frame.
                    frames++;
                    if (frames < 40) {
                        // Draw the logo.
                        game.drawImage(screenImage, 64, 60, Graphics.HCENTER | Graphics.TOP);
                        // The ten-bar column is drawn fadeRows times in this frame. Since fadeRows
                        // starts at 30 and falls by one per frame, no bars are drawn here from
                        // frame 31 on.
                        for (k = fadeRows; k > 0; k--) {
                            for (j = 0; j < 10; j++) {
                                game.drawImage(barImage, 64, j * 20 + (80 - 20), Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        fadeRows--;
                    } else if (frames >= 40 && frames < 70) {
                        //Render the splash screen lines
                        for (i = 0; i < 5; i++) {
                            game.drawImage(barImage, 64, i * 20 + (80 - 20), Graphics.HCENTER | Graphics.TOP);
                        }
                    } else if (frames == 70) {
                        // Frame 70 only loads images and draws nothing, so the previous frame
                        // stays on screen.
                        try {
                            // Switch the loading screen image to the game title.
                            screenImage = Image.createImage("/splash.png");
                            loadTitleImage();
                        } catch (IOException e) {
                            System.out.println("cant find splash");
                            e.printStackTrace();
                        }

                    } else if (frames > 70 && frames < 80) {
                        //reveal the title through random small clip areas
                        k = 500;
                        // 500 random 5 by 5 clip squares per frame, over nine frames, reveal the
                        // new title screen piece by piece; nextRandom keeps x below 128 and y
                        // below 160.
                        while (k > 0) {
                            game.setClip(nextRandom(128), nextRandom(160), 5, 5);
                            game.drawImage(screenImage, 0, 0, 0);
                            game.drawImage(titleImage, 10, 20, 0);
                            k--;
                        }
                    } else if (frames >= 80 && frames < 100) {
                        // Restore the full-screen clip left narrowed by the reveal frames,
                        // otherwise only the last random square would be drawn.
                        game.setClip(0, 0, 128, 160);
                        game.drawImage(screenImage, 0, 0, 0);
                        game.drawImage(titleImage, 10, 20, 0);
                    } else {
                        // draw the complete title screen & images for menus
                        game.setClip(0, 0, 128, 160);
                        game.drawImage(screenImage, 0, 0, 0);
                        game.drawImage(titleImage, 10, 20, 0);
                        try {
                            // The bar image is swapped here for the menu highlight, so from now on
                            // barImage means the selection bar.
                            barImage = Image.createImage("/sl.png");
                            menuImage = Image.createImage("/mbg.png");
                        } catch (IOException e) {
                            System.out.println("cant create titleImage " + e);
                            e.printStackTrace();
                        }
                        // Both counters are cleared so that nothing of the splash carries into the
                        // menu screens.
                        frames = 0; //animation counter
                        fadeRows = 0;

                        // Show the main menu.
                        if (language == 0) {
                            menuItems = mainMenuTraditional;
                        } else if (language == 1) {
                            menuItems = mainMenuSimplified;
                        } else {
                            menuItems = mainMenuEnglish;
                        }
                        menuState = 0;
                        // Delay menu input by 200 ms so a key still held from the splash does not
                        // pick a menu item.
                        inputDelayUntil = System.currentTimeMillis() + 200;
                        gameState = 1;
                        lastKey = 0;
                        // Start the looping background music when entering the menu, unless sound
                        // is off or it is already playing.
                        if (volume > 0 && audioPlayers[0].getState() != Player.STARTED) {
                            try {
                                audioPlayers[0].start();
                            } catch (MediaException ex) {
                                ex.printStackTrace();
                            }
                        }

                    }
                    break;
                case 1:
                    // menu
                    fadeRows = 0;
                    // The whole menu screen is redrawn every frame, background first, because the
                    // buffer is not cleared between frames.
                    game.drawImage(screenImage, 0, 0, 0);
                    game.drawImage(titleImage, 10, 20, 0);
                    game.drawImage(menuImage, 5, 0, 0);
                    game.setColor(0x00FBDD4B);
                    game.setFont(font);
                    // The yes/no menu shows a warning above it; while paused, the warning says
                    // that current progress will be lost.
                    if (menuState == 5) {
                        //print text in two lines only when paused and inside exit
                        if (paused) {
                            if (language == 0) {
                                game.drawString("你將會失去現在的進度", 64, 15, Graphics.HCENTER | Graphics.TOP);
                                game.drawString("確定", 64, 28, Graphics.HCENTER | Graphics.TOP);
                            } else if (language == 1) {
                                game.drawString("你将会失去现在的进度", 64, 15, Graphics.HCENTER | Graphics.TOP);
                                game.drawString("在的进度", 64, 28, Graphics.HCENTER | Graphics.TOP);
                            } else {
                                game.drawString("YOU WILL LOSE YOUR", 64, 15, Graphics.HCENTER | Graphics.TOP);
                                game.drawString("CURRENT PROGRESS..", 64, 28, Graphics.HCENTER | Graphics.TOP);
                            }
                        } else {
                            if (language == 0) {
                                game.drawString("確定 ?", 64, 25, Graphics.HCENTER | Graphics.TOP);
                            } else if (language == 1) {
                                game.drawString("确定 ?", 64, 25, Graphics.HCENTER | Graphics.TOP);
                            } else {
                                game.drawString("ARE YOU SURE ?", 64, 25, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    } else {
                        // Other menus only get a heading while a game is paused.
                        if (paused) {
                            if (language == 0) {
                                game.drawString("遊戲暫停", 64, 25, Graphics.HCENTER | Graphics.TOP);
                            } else if (language == 1) {
                                game.drawString("游戏暂停", 64, 25, Graphics.HCENTER | Graphics.TOP);
                            } else {
                                game.drawString("GAME PAUSED", 64, 25, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }
                    // render the menu items.
                    updateMenu();
                    //Render the selection bar image.
                    game.drawImage(barImage, 64, 20 * menuIndex + ((menuState == 3 || menuState == 0) ? 25 : (58 - 1)), Graphics.HCENTER | Graphics.TOP);
                    break;
                case 2:
                    // High-score screen; the title is drawn four times in red, one pixel off in
                    // each diagonal, and then once in yellow on top, giving an outline.
                    game.drawImage(screenImage, 0, 0, 0);
                    game.drawImage(titleImage, 10, 20, 0);
                    game.drawImage(menuImage, 5, 0, 0);
                    game.setColor(0x00FBDD4B);
                    if (language == 0) {
                        //Print Highscores text in shadowed styles
                        //Shadow Effect
                        game.setColor(0x00FF0000);
                        game.drawString("分數", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分數", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分數", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分數", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        //end of shadow effect
                        game.setColor(0x00FBDD4B);
                        game.drawString("分數", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    } else if (language == 1) {
                        game.setColor(0x00FF0000);
                        game.drawString("分数", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分数", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分数", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分数", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("分数", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        game.setColor(0x00FF0000);
                        game.drawString("HIGHSCORES", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("HIGHSCORES", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("HIGHSCORES", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("HIGHSCORES", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("HIGHSCORES", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The table is read on the first frame of this screen only, not every frame.
                    if (names == null) {
                        names = loadHighScores(scores);
                    }

                    //Print names and their corresponding scores
                    for (i = 0; i < scores.length; i++) {
                        //Print highscore entries only if they are >0
                        if (scores[i] > 0) {
                            // Rows start at y 44 and step 12 px, so the five entries sit at 44,
                            // 56, 68, 80 and 92; names are left-aligned at x 15 and scores
                            // right-aligned at x 118.
                            game.setFont(font);
                            game.drawString(names[i],  15, 40 + (i * 12) + 4, Graphics.TOP | Graphics.LEFT);
                            //Right align scores
                            game.drawString("" + scores[i], 118, 40 + (i * 12) + 4, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    if (language == 0) {
                        drawSoftKeys(game, null, "回上頁");
                    } else if (language == 1) {
                        drawSoftKeys(game, null, "回");
                    } else {
                        drawSoftKeys(game, null, "BACK");
                    }


                    // keyPressed stores raw key codes on this screen, and -7 or -22 leave it.
                    if (lastKey == -7 || lastKey == -22) {
                        // Return to the main menu.
                        menuIndex = 0;
                        paused = false;
                        if (language == 0) {
                            menuItems = mainMenuTraditional;
                        } else if (language == 1) {
                            menuItems = mainMenuSimplified;
                        } else {
                            menuItems = mainMenuEnglish;
                        }
                        menuState = 0;
                        inputDelayUntil = System.currentTimeMillis() + 200;
                        gameState = 1;
                        // Forget the high scores so that they get reloaded.
                        names = null;
                        lastKey = 0;
                        //reset keypresses
                        getKeyStates();
                    } else {
                        // Any other key is dropped, and getKeyStates is called to clear the
                        // latched game-key bits so they do not act on the next screen.
                        lastKey = 0;
                        //reset keypresses
                        getKeyStates();
                    }
                    break;
                case 3:
                    // reset the level state
                    cameraX = 0;
                    // Starting a game puts the camera at the top-left of the map and clears all
                    // per-run progress before the level objects are rebuilt.
                    cameraY = 0;
                    map.setPosition(cameraX, 0);
                    stage = 1;
                    score = 0;
                    trapTriggered = false;
                    barrelFound = false;
                    jetpackFound = false;
                    keyFound = false;
                    boxOpened[0] = boxOpened[1] = false;
                    // Allocated once, with one slot for each of the 117 entries in the starts and
                    // tops tables of updateSparks.
                    if (sparkTimers == null) {
                        sparkTimers = new int[117];
                    }
                    for (i = sparkTimers.length - 1; i >= 0; i--) {
                        // Each spark starts at 40, 43 or 46; with the random 0 to 2 added when
                        // drawn, sparks flicker over tile frames 40-42, 43-45 or 46-48.
                        sparkTimers[i] = 40 + nextRandom(3) * 3;
                    }
                    player.resetToIdle();
                    // Player start position in screen coordinates, valid because the camera was
                    // just reset to 0, 0.
                    player.setPosition(212, 12);
                    // fall through to load the level
                case 4: {

                    // Fresh arrays on every start, so items collected, doors opened and boxes
                    // moved in the previous run are gone.
                    spriteX = new int[15];
                    spriteY = new int[15];
                    sprites = new Sprite[15];
                    enemies = new MovingSprite[12];
                    // Only stage 1 has objects; any other stage value would go to play with empty
                    // arrays.
                    switch (stage) {
                        case 1:
                            // flames
                            try {
                                Image img = Image.createImage("/flames.png");
                                sprites[0] = new Sprite(img, 13, 13);
                                // The collision rectangle is larger than the 13 by 13 frame,
                                // widening each flame's reach to the right and downward.
                                sprites[0].defineCollisionRectangle(2, 2, 14, 16);
                                spriteX[0] = 210;
                                spriteY[0] = 457;
                                sprites[1] = new Sprite(img, 13, 13);
                                sprites[1].defineCollisionRectangle(2, 2, 14, 16);
                                spriteX[1] = 476;
                                spriteY[1] = 264;
                                sprites[2] = new Sprite(img, 13, 13);
                                sprites[2].defineCollisionRectangle(2, 2, 14, 16);
                                spriteX[2] = 176;
                                spriteY[2] = 26;

                                img = Image.createImage("/tile.png");
                                // Keys pulse through tile frames 52, 53 and 54 and back;
                                // updateWorld advances the sequence each frame.
                                int[] frameSequence = {52, 53, 54, 53, 52};
                                //keys from tile.png
                                sprites[3] = new Sprite(img, 12, 12);
                                sprites[3].setFrameSequence(frameSequence);
                                spriteX[3] = 510;
                                spriteY[3] = 356;
                                sprites[4] = new Sprite(img, 12, 12);
                                sprites[4].setFrameSequence(frameSequence);
                                spriteX[4] = 330;
                                spriteY[4] = 502;
                                sprites[5] = new Sprite(img, 12, 12);
                                sprites[5].setFrameSequence(frameSequence);
                                spriteX[5] = 150;
                                spriteY[5] = 585;

                                //jetpacks
                                img = Image.createImage("/jetPack.png");
                                sprites[6] = new Sprite(img, 12, 18);
                                spriteX[6] = 157;
                                spriteY[6] = 550;
                                sprites[7] = new Sprite(img, 12, 18);
                                spriteX[7] = 255;
                                spriteY[7] = 450;
                                sprites[8] = new Sprite(img, 12, 18);
                                spriteX[8] = 307;
                                spriteY[8] = 262;

                                // door open/close
                                img = Image.createImage("/door.png");
                                sprites[9] = new Sprite(img, 30, 48);
                                // Frame 1 is the closed door. handleCollision blocks the player
                                // while a door shows frame 1, and picking up a key sets its door
                                // to frame 0.
                                sprites[9].setFrame(1);      //door initially closed
                                spriteX[9] = 397;
                                spriteY[9] = 420;
                                sprites[10] = new Sprite(img, 30, 48);
                                sprites[10].setFrame(1);
                                spriteX[10] = 75;
                                spriteY[10] = 222;
                                sprites[11] = new Sprite(img, 30, 48);
                                sprites[11].setFrame(1);
                                spriteX[11] = 465;
                                spriteY[11] = 122;

                                // treasure
                                img = Image.createImage("/tr.png");
                                sprites[12] = new Sprite(img, 30, 30);
                                spriteX[12] = 450;
                                spriteY[12] = 82;

                                // boxes
                                img = Image.createImage("/box.png");
                                sprites[13] = new Sprite(img, 12, 26);
                                spriteX[13] = 431;
                                spriteY[13] = 37;
                                sprites[14] = new Sprite(img, 12, 26);
                                spriteX[14] = 491;
                                spriteY[14] = 37;

                                // ENEMIES 
                                img = Image.createImage("/e1.png");
                                // Enemy slot numbers matter: handleEnemyHit picks the death
                                // message by slot, slot 6 is the one a box explosion can disable,
                                // and slots 10 and 11 are drawn only through the gate clips.
                                enemies[0] = new MovingSprite(false, 48, 6, 96, 4, img, 30, 30);
                                enemies[7] = new MovingSprite(false, 0, 400, 142, 4, img, 30, 30);

                                img = Image.createImage("/e4.png");
                                enemies[1] = new MovingSprite(false, 502, 112, 168, 4, img, 15, 13);
                                enemies[2] = new MovingSprite(false, 217, 192, 157, 3, img, 15, 13);
                                enemies[3] = new MovingSprite(false, 322, 405, 112, 4, img, 15, 13);

                                img = Image.createImage("/e5.png");
                                enemies[4] = new MovingSprite(false, 251, 192, 161, 4, img, 22, 30);

                                img = Image.createImage("/e6.png");
                                int[] seq = {0, 1, 2, 3};
                                // The four-frame sequence is set explicitly for both enemies that
                                // use this image.
                                enemies[5] = new MovingSprite(false, 542, 192, 75, 3, img, 40, 26);
                                enemies[5].setFrameSequence(seq);
                                enemies[6] = new MovingSprite(false, 82, 399, 101, 3, img, 40, 26);
                                enemies[6].setFrameSequence(seq);

                                img = Image.createImage("/e3.png");
                                enemies[8] = new MovingSprite(false, 142, 12, 120, 6, img, 30, 30);
                                enemies[9] = new MovingSprite(false, 576, 225, 123, 4, img, 30, 30);

                                // monsters at the gates
                                img = Image.createImage("/hh.png");
                                // The two gate monsters are the only enemies created with true as
                                // the first argument.
                                enemies[10] = new MovingSprite(true, 450, 555, 45, 4, img, 37, 59);
                                enemies[11] = new MovingSprite(true, 450, 356, 52, 5, img, 37, 59);

                                System.out.println(" end of the sprites");
                            } catch (Exception e) {
                                System.out.println("Exception while creating sprites.." + e);
                            }
                            break;
                    }
                    // The level is built within this same frame, so the next pass is already
                    // gameplay.
                    gameState = 9;
                }
                break;
                case 5:
                    //popup in game
                    game.drawImage(popupImage, 64, 51, Graphics.HCENTER | Graphics.TOP);
                    drawWrappedText(game, 64, 60, 0, 160);
                    // keyPressed stores -5 here only for the fire game action, so no other key
                    // dismisses the popup.
                    if (lastKey == -5) {
                        // Death messages have index 9 and up, so dismissing one of them ends the
                        // run instead of resuming.
                        if (messageIndex >= 9) {
                            // Beating the lowest stored score is enough for name entry; a score
                            // equal to it restarts the game straight away.
                            if (score > scores[4]) {
                                // The name buffer is emptied before keyReleased starts writing
                                // letters into it.
                                nameLength = 0;
                                playerName[0] = ' ';
                                playerName[1] = ' ';
                                playerName[2] = ' ';
                                playerName[3] = ' ';
                                playerName[4] = ' ';
                                playerName[5] = ' ';
                                nameEntryActive = true;
                                gameState = 6;
                            } else {
                                // Without a new high score, play restarts at once through state 3,
                                // which resets the level.
                                gameState = 3;
                            }
                        } else {
                            // Informational popups, including the treasure one, return to play
                            // where it stopped.
                            gameState = 9;
                        }
                    }
                    // Cleared every frame so that only a fire press made while the popup is up can
                    // dismiss it.
                    lastKey = 0;
                    break;
                case 6:
                    // player entering name after game over with highscore tally..
                    game.drawImage(screenImage, 0, 0, 0);
                    // Name-entry screen; the letters themselves are written by keyReleased, and
                    // this state only draws them and decides when to advance or save.
                    game.drawImage(titleImage, 10, 20, 0);
                    game.drawImage(menuImage, 5, 0, 0);
                    game.setColor(0x00FBDD4B);
                    game.setFont(font);
                    if (language == 0) {
                        //Print 'Enter your name' text in shadowed styles
                        //Shadow Effect
                        game.setColor(0x00FF0000);
                        game.drawString("輸入你的名字", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("輸入你的名字", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("輸入你的名字", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("輸入你的名字", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        //end of shadow effect
                        game.setColor(0x00FBDD4B);
                        game.drawString("輸入你的名字", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    } else if (language == 1) {
                        game.setColor(0x00FF0000);
                        game.drawString("输入你的名字", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("输入你的名字", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("输入你的名字", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("输入你的名字", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("输入你的名字", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        game.setColor(0x00FF0000);
                        game.drawString("ENTER YOUR NAME", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("ENTER YOUR NAME", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("ENTER YOUR NAME", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("ENTER YOUR NAME", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("ENTER YOUR NAME", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    }
                    // Below the last slot, if the next slot already holds a character once the
                    // multi-tap window has closed, entry moves past it and the repeat count
                    // restarts.
                    if (nameLength < maxNameLength - 1) {

                        if ((playerName[nameLength] != ' ') && (inputDelayUntil < System.currentTimeMillis())) {
                            nameLength++;
                            nameRepeatCount = 0;
                        }
                    }
                    // The clear and next soft keys appear once at least one letter exists, which
                    // is also when a done key is accepted.
                    if (nameLength > 0) {
                        if (language == 0) {
                            //Print 'clear/done' soft keys
                            drawSoftKeys(game, "清除", "下一頁");
                        } else if (language == 1) {
                            drawSoftKeys(game, "清除", "下一页");
                        } else {
                            drawSoftKeys(game, "CLEAR", "NEXT");
                        }
                    }
                    //Print the entered name.
                    game.setColor(0x00FBDD4B);
                    // All six slots are drawn, spaces included, centred at x 64.
                    game.drawString(new String(playerName), 64, 80, Graphics.HCENTER | Graphics.TOP);
                    //The done soft key was pressed. Save the score


                    if (!nameEntryActive) {
                        // Save the high score.
                        saveHighScore();
                        nameEntryActive = false;
                        //Return to high score menu
                        // Reload/Forget the high scores
                        names = null;
                        // Going to state 2 with names null makes the score screen read the table
                        // again, including the new entry.
                        gameState = 2;
                        lastKey = 0;
                    }
                    break;
                case 7:
                    // ABOUT menu
                    k = readDirection();
                    // About screen: readDirection gives 1 for down and -1 for up at most once per
                    // 200 ms.
                    game.setColor(0x00FBDD4B);
                    if (k == 1) {
                        // Scrolling stops once the last page is shown; with 20 lines and 8 per
                        // page, scrollLine can range from 0 to 12.
                        if (scrollLine + linesPerPage < lineCount) {
                            scrollLine++;
                        }
                    } else if (k == -1) {
                        if (scrollLine > 0) {
                            scrollLine--;
                        }
                    } else if (lastKey == -7 || lastKey == -22) {
                        // Return to the menu.
                        inputDelayUntil = System.currentTimeMillis() + 200;
                        // Back to the menu; the 200 ms delay set just before stops the same press
                        // from also acting there.
                        gameState = 1;
                    }

                    // Keys other than back are dropped each frame.
                    lastKey = 0;
                    game.drawImage(screenImage, 0, 0, 0);
                    game.drawImage(titleImage, 10, 20, 0);
                    game.drawImage(menuImage, 5, 0, 0);
                    if (language == 0) {
                        //Print ABOUT text in shadowed styles
                        //Shadow Effect
                        game.setColor(0x00FF0000);
                        game.drawString("關於", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("關於", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("關於", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("關於", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        //end of shadow effect
                        game.setColor(0x00FBDD4B);
                        game.drawString("關於", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    } else if (language == 1) {
                        game.setColor(0x00FF0000);
                        game.drawString("关于", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("关于", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("关于", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("关于", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("关于", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        game.setColor(0x00FF0000);
                        game.drawString("ABOUT", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("ABOUT", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("ABOUT", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("ABOUT", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("ABOUT", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    }
                    //Render the about text
                    game.setFont(font);
                    drawWrappedText(game, 70, 30, 2, 120);
                    if (language == 0) {
                        drawSoftKeys(game, null, "回上頁");
                    } else if (language == 1) {
                        drawSoftKeys(game, null, "回");
                    } else {
                        drawSoftKeys(game, null, "BACK");
                    }
                    break;
                case 8:
                    // Help menu.
                    k = readDirection();
                    game.setColor(0x00FBDD4B);
                    if (k == 1) {
                        if (scrollLine + linesPerPage < lineCount) {
                            scrollLine++;
                        }
                    } else if (k == -1) {
                        if (scrollLine > 0) {
                            scrollLine--;
                        }
                    } else if (lastKey == -7 || lastKey == -22) {
                        // Return to the menu.
                        inputDelayUntil = System.currentTimeMillis() + 200;
                        gameState = 1;
                    }
                    lastKey = 0;
                    game.drawImage(screenImage, 0, 0, 0);
                    game.drawImage(titleImage, 10, 20, 0);
                    game.drawImage(menuImage, 5, 0, 0);
                    if (language == 0) {
                        //Print HELP text in shadowed styles
                        //Shadow Effect
                        game.setColor(0x00FF0000);
                        game.drawString("幫助", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("幫助", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("幫助", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("幫助", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        //end of shadow effect
                        game.setColor(0x00FBDD4B);
                        game.drawString("幫助", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    } else if (language == 1) {
                        game.setColor(0x00FF0000);
                        game.drawString("帮助", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("帮助", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("帮助", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("帮助", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("帮助", 64, 15, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        game.setColor(0x00FF0000);
                        game.drawString("HELP", 63, 14, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("HELP", 63, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("HELP", 65, 16, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("HELP", 65, 14, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("HELP", 64, 15, Graphics.HCENTER | Graphics.TOP);

                    }
                    //Render the help text.
                    game.setFont(font);
                    // Same layout as the about screen; the help text was wrapped when Help was
                    // picked in the menu.
                    drawWrappedText(game, 64, 30, 2, 120);
                    if (language == 0) {
                        drawSoftKeys(game, null, "回上頁");
                    } else if (language == 1) {
                        drawSoftKeys(game, null, "回");
                    } else {
                        drawSoftKeys(game, null, "BACK");
                    }
                    break;
                case 9:
                    // Game is running.
                    game.setColor(0x003333FF);
                    // Clear to the background blue, since the map does not necessarily cover every
                    // pixel.
                    game.fillRect(0, 0, 128, 160);
                    // getKeyStates returns the keys pressed since the previous call, so one call
                    // per frame passes the player every key that was pressed in between.
                    player.updateState(getKeyStates());
                    // Adjust the level's scrolling.
                    i = 0;
                    // Horizontal scrolling keeps the player between x 49 and 79 by moving the map
                    // instead. A player at x 40 with cameraX -100 gives i = 9, cameraX -91 and the
                    // player put back at 49. When the camera hits a map end, it is clamped and the
                    // player keeps its position, so it can walk toward the screen edge.
                    if ((j = player.getX()) < 49) {
                        i = 49 - j;
                    } else if (j > (128 - 49)) {
                        i = (128 - 49) - j;
                    }
                    if (i != 0) {
                        cameraX += i;
                        if (cameraX > 0) {
                            cameraX = 0;
                        } else if (cameraX < -448) {
                            // The map is 48 tiles of 12 px, 576 px wide, and 576 - 128 = 448 is
                            // the furthest it can scroll.
                            cameraX = -448;
                        } else {
                            player.setPosition(j + i, player.getY());
                        }
                        map.setPosition(cameraX, map.getY());
                    }
                    i = 0;
                    // Vertically the player is kept between y 60 and 84 in the same way. The map
                    // is 57 rows, 684 px high, and the camera is clamped at -520.
                    if ((j = player.getY()) < 60) {
                        i = 60 - j;
                    } else if (j > (160 - 76)) {
                        i = (160 - 76) - j;
                    }
                    if (i != 0) {
                        cameraY += i;
                        if (cameraY > 0) {
                            cameraY = 0;
                        } else if (cameraY < -520) {
                            cameraY = -520;
                        } else {
                            player.setPosition(player.getX(), j + i);
                        }
                        map.setPosition(map.getX(), cameraY);
                    }
                    // Draw the level first.
                    map.paint(game);
                    //collision detection, sprite movements boxes etc
                    updateWorld();
                    //update to draw player
                    player.paint(game);
                    //spark movements
                    updateSparks();
                    //score display
                    if (language == 0) {
                        game.setColor(0x00FF0000);
                        game.drawString("分數:", 20, 1, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分數:", 20, 3, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分數:", 22, 3, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分數:", 22, 1, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("分數:", 21, 2, Graphics.HCENTER | Graphics.TOP);
                    } else if (language == 1) {
                        game.setColor(0x00FF0000);
                        game.drawString("分数:", 20, 1, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分数:", 20, 3, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分数:", 22, 3, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("分数:", 22, 1, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("分数:", 21, 2, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        game.setColor(0x00FF0000);
                        game.drawString("SCORE:", 20, 1, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("SCORE:", 20, 3, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("SCORE:", 22, 3, Graphics.HCENTER | Graphics.TOP);
                        game.drawString("SCORE:", 22, 1, Graphics.HCENTER | Graphics.TOP);
                        game.setColor(0x00FBDD4B);
                        game.drawString("SCORE:", 21, 2, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The leading spaces push the number to the right of the score label.
                    game.drawString("      " + score, 24, 2, Graphics.TOP | Graphics.LEFT);
                    // The fuel bar is only shown while the player is in state 6, jet flight.
                    if (player.state == 6) {  //jetflying
                        //draw a fuel bar
                        game.setColor(0x00F12A20);
                        // A 118 by 8 red box forms the bar's border, and the fuel fill is drawn 4
                        // px high inside it.
                        game.fillRect(5, 150, 118, 8);       //border
                        game.setColor(0x00FA8717);
                        // The fuel is scaled to a percentage of 500 and then to the 118 px bar
                        // width. For example, 250 fuel gives 50 %, which is 59 px.
                        j = player.fuel * 100 / 500;
                        i = j * 118 / 100;
                        game.fillRect(6, 152, i, 4);
                    }


                    break;
            }
            //update the canvas image
            flushGraphics();
            // Frames aim for 75 ms, about 13 per second: a frame that took 30 ms sleeps for 45 ms,
            // while one that took 75 ms or more only yields.
            if ((i = (int) (System.currentTimeMillis() - tm)) < 75) {
                try {
                    Thread.sleep(75 - i);
                } catch (InterruptedException ex) {
                    // An interrupt during the sleep ends the loop.
                    running = false;
                }
            } else {
                Thread.yield();
            }
        }


    }

    /**
     * Loads the title graphic for the current language; if loading fails, titleImage stays null.
     */
    private void loadTitleImage() {
        titleImage = null;
        try {
            // load the image based on language choice
            if (language == 0) {
                titleImage = Image.createImage("/title_t.png");
            } else if (language == 1) {
                titleImage = Image.createImage("/title_s.png");
            } else {
                titleImage = Image.createImage("/title_e.png");
            }
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage());
        }
    }

    /**
     * Creates the objects that last for the whole session: the spark sprite and tile map from
     * tile.png, and the player. Per-game objects are rebuilt in the loop instead. It is called
     * once, from the constructor.
     */
    private void loadGameAssets() {
        Image tileImg = null;
        try {
            tileImg = Image.createImage("/tile.png");
            sparkSprite = new Sprite(tileImg, 12, 12);
            //build the level map from the tile image
            buildMap(tileImg);
            // The player is given this canvas, together with the image and an 18 by 29 frame size.
            player = new Player2(Image.createImage("/player.png"), 18, 29, this);
        } catch (IOException ex) {
            System.out.println("errar while creating gameAssets");
            ex.printStackTrace();
        }
    }

    /**
     * Called by the platform when the canvas is hidden. It stops the music and, if a game is being
     * played, switches to the pause menu much as the pause key does, so play does not go on
     * unseen.
     */
    protected final void hideNotify() {
        try {
            audioPlayers[0].stop();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
        // Outside play only the music stops; the current screen stays as it was.
        if (gameState == 9) {
            menuIndex = 0;
            paused = true;
            pausedState = gameState;
            if (language == 0) {
                menuItems = pauseMenuTraditional;
            } else if (language == 1) {
                menuItems = pauseMenuSimplified;
            } else {
                menuItems = pauseMenuEnglish;
            }
            menuState = 1;
            gameState = 1;
        }
    }

    /**
     * Moves the touched box and the player together by 8 px in the given direction, or puts the
     * player back into idle state 0 if neither box is touched. Box 13 is tested before box 14, so
     * at most one box moves per call. Box 13, for example, starts at 431, and two left pushes take
     * it to 415, which starts its fall in updateWorld.
     */
    public final void pushBoxes(boolean toRight) {
        if (toRight) {
            if (player.collidesWith(sprites[13], false)) {
                player.move(8, 0);
                spriteX[13] += 8;
            } else if (player.collidesWith(sprites[14], false)) {
                player.move(8, 0);
                spriteX[14] += 8;
            } else {
                player.state = 0;
                player.setFrameSequence(Player2.idleFrames);
            }
        } else {
            if (player.collidesWith(sprites[13], false)) {
                player.move(-8, 0);
                spriteX[13] -= 8;
            } else if (player.collidesWith(sprites[14], false)) {
                player.move(-8, 0);
                spriteX[14] -= 8;
            } else {
                player.state = 0;
                player.setFrameSequence(Player2.idleFrames);
            }
        }
    }

    /**
     * Applies a pickup or hazard by its id: 0-14 are sprite slots, -1 is lava and -2 is poison.
     * Ids above 2 open a popup and pause play. Ids 2 and below are damaging contacts, which get
     * sound, vibration and a death animation instead.
     */
    private void handleCollision(int ID) {
        //show relevant game information through popups
        //Draw popups with a shortly appearing messages
        //Perform movements with it like forward or back penalties etc
        int playerAnim = 0;
        // Sets messageIndex and playerAnim for the contact and applies any pickup; the shared tail
        // below then wraps the message and opens the popup for ids above 2, or plays the death
        // path for the rest.
        switch (ID) {
            // Hazard ids -1 and -2 come from the rectangle tests in updateWorld, not from sprites.
            case -1: // lava pool
                playerAnim = 0;
                messageIndex = 13;
                break;
            case -2: // poisonous area
                playerAnim = 1;
                messageIndex = 10;
                break;
            // Slots 6 and 7 show the fuel message and set jetpackFound.
            case 6: //jetpack fuel 1
            case 7: //jetpack fuel 2
                messageIndex = 3;
                // Each fuel pickup adds 300 fuel. The fuel bar treats 500 as full.
                player.fuel = player.fuel + 300;
                jetpackFound = true;
                // Hiding the sprite also stops it from being painted, and Sprite.collidesWith
                // reports no contact with an invisible sprite, so each pickup happens only once.
                sprites[ID].setVisible(false);
                break;
            case 8: //jetpack
                messageIndex = 2;
                player.fuel = player.fuel + 300;
                // barrelFound and jetpackFound each enable jet flight in keyPressed, given that
                // the fuel is above zero.
                barrelFound = true;
                sprites[ID].setVisible(false);
                break;
            // Keys are hidden when taken, and each one opens one particular door.
            case 3: //keys, each one opens a door
            case 4:
            case 5:
                messageIndex = 4;
                sprites[ID].setVisible(false);
                // 14 - ID maps key slots 3, 4 and 5 to door slots 11, 10 and 9; frame 0 is the
                // open door.
                sprites[14 - ID].setFrame(0);
                break;
            case 0:
            case 1:
            case 2:
                // Flames give the first death message and, since their ids are 2 or below, take
                // the death path.
                messageIndex = 9;
                break;
            // Finding the treasure only shows a popup; play then resumes.
            case 12: // treasure
                messageIndex = 5;
                sprites[ID].setVisible(false);
                break;
            case 13:
            case 14:
                // Boxes react to the player's state: while jet flying the player bounces off,
                // while walking or idle the push starts, and in any other state nothing happens.
                if (player.state == 6) {
                    if (player.facingRight) {
                        // Bounce 8 px back from the facing direction and 8 px up, away from the
                        // box.
                        player.move(-8, -8);
                    } else {
                        player.move(8, -8);
                    }
                    messageIndex = 6;
                } else if (player.state == 1 || player.state == 0) {
                    // Pushing a box.
                    player.setFrameSequence(Player2.pushFrames);
                    // State 7 is the pushing state; animateBox and pushBoxes put the player back
                    // to state 0.
                    player.state = 7;
                    // Move back to avoid multiple collisions with the box.
                    while (player.collidesWith(sprites[ID], false)) {
                        if (player.facingRight) {
                            player.move(-2, 0);
                        } else {
                            player.move(2, 0);
                        }
                    }
                    // After backing out, the 2 px step back toward the box leaves a small overlap,
                    // so pushBoxes still finds the box touching on the next push.
                    if (player.facingRight) {
                        player.move(2, 0); // counteract the box movement
                    } else {
                        player.move(-2, 0);
                    }
                    // Starting a push shows no popup and causes no damage.
                    return;
                } else {
                    return;
                }
                break;
            // Door ids 9-11 come from the door rectangles 10-12 in updateWorld.
            case 9: //doors
            case 10:
            case 11:
                // A closed door throws the player 20 px back, to the left for doors 9 and 11 and
                // to the right for door 10, and explains that a key is needed.
                if (sprites[ID].getFrame() == 1) {      // closed
                    switch (ID) {
                        case 9:
                            player.setPosition(player.getX() - 20, player.getY());
                            break;
                        case 10:
                            player.setPosition(player.getX() + 20, player.getY());
                            break;
                        case 11:
                            player.setPosition(player.getX() - 20, player.getY());
                            break;
                    }
                    messageIndex = 1;
                } else {
                    // An open door lets the player through with no message.
                    return;
                }
                break;
        }
        //update the dialog text
        if (language == 0) {
            // 150 px at the fixed 10 px per character gives lines of up to 15 characters.
            lineCount = wrapText(messagesTraditional[messageIndex], 150, 0);
        } else if (language == 1) {
            lineCount = wrapText(messagesSimplified[messageIndex], 150, 0);
        } else {
            lineCount = wrapText(messagesEnglish[messageIndex], 150, 0);
        }
        // Each new message is shown from its first line.
        scrollLine = 0;
        // Ids 3 and up are pickups, boxes, treasure and doors, which pause play in the popup. Ids
        // 2 and below are flames and hazards, which take the death path and leave gameState as it
        // is.
        if (ID > 2) {
            gameState = 5;
        } else {
            // The hit sound is only started if it is not already playing, so repeated contacts do
            // not restart it.
            if (volume > 0 && audioPlayers[2].getState() != Player.STARTED) {
                try {
                    audioPlayers[2].start();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            }
            if (vibrationOn) {
                midlet.vibra(100);
            }

            // playerAnim 0 is used for lava and 1 for poison; flames keep the default 0.
            player.playDeath(playerAnim);
        }
    }

    /**
     * Handles contact with enemy slot ID. It picks a death message and plays sound, vibration and
     * a death animation. The popup itself is not entered here.
     */
    private void handleEnemyHit(int ID) {
        // Slots 1-3 give message 10, slots 5-6 message 9, slots 0, 4 and 7-9 message 12, and slots
        // 10-11 message 11; the animation is 1 for every slot except 5 and 6, which use 0.
        int playerAnim = 0;
        switch (ID) {
            case 1:
            case 2:
            case 3:
                messageIndex = 10;
                playerAnim = 1;
                break;
            case 5:
            case 6:
                messageIndex = 9;
                playerAnim = 0;
                break;
            case 0:
            case 4:
            case 7:
            case 8:
            case 9:
                messageIndex = 12;
                playerAnim = 1;
                break;
            case 10: //monsters at the gates
            case 11:
                messageIndex = 11;
                playerAnim = 1;
                break;
        }
        //update the dialog text
        if (language == 0) {
            lineCount = wrapText(messagesTraditional[messageIndex], 150, 0);
        } else if (language == 1) {
            lineCount = wrapText(messagesSimplified[messageIndex], 150, 0);
        } else {
            lineCount = wrapText(messagesEnglish[messageIndex], 150, 0);
        }
        scrollLine = 0;
        // Sound and vibration follow the same rules as for the hazard deaths in handleCollision.
        if (volume > 0) {
            if (audioPlayers[2].getState() != Player.STARTED) {
                try {
                    audioPlayers[2].start();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (vibrationOn) {
            midlet.vibra(100);
        }

        player.playDeath(playerAnim);
    }

    /**
     * Advances and draws everything in the level except the map and the player, in a fixed order:
     * item sprites, enemies 0-9, hazard rectangles, falling boxes and then the gate monsters under
     * clips. Every hit test skips player.state 5, and any of them can change gameState, which
     * takes effect on the next pass.
     */
    private void updateWorld() {

        switch (stage) {
            case 1:
                //Stage 1 movements and map details

                //hide the enemy deactivated by an exploded box
                if (trapTriggered && enemies[6].getFrame() == 0) {
                    // animateBox left enemy 6 on index 1 of an eight-entry sequence; it is hidden
                    // when the index reads 0 again.
                    enemies[6].setVisible(false);
                }
                // render the sprites with movement on screen
                for (int i = sprites.length - 1; i >= 0; i--) {
                    // World position plus camera gives the screen rectangle. Only sprites that
                    // overlap the 128 by 160 screen are drawn, animated and tested, so an
                    // off-screen item cannot be touched.
                    int left = spriteX[i] + cameraX;
                    int top = spriteY[i] + cameraY;
                    int right = left + sprites[i].getWidth();
                    int bottom = top + sprites[i].getHeight();
                    //If sprites on screen, render them
                    if (right > 0 && bottom > 0 && left < 128 && top < 160) {
                        sprites[i].setPosition(spriteX[i] + cameraX, spriteY[i] + cameraY);
                        sprites[i].paint(game);
                        // Flames, keys and jetpack items animate every frame and are hit-tested
                        // here. Doors 9-11 are only drawn; their contact comes from the door
                        // rectangles below.
                        if (i < 9) {        //flames, keys, jetpacks
                            //collision to player
                            if (player.state != 5 && player.collidesWith(sprites[i], false)) {
                                handleCollision(i);
                            }
                            sprites[i].nextFrame();
                        } else if (i > 11) { //treasure and boxes
                            if (player.state != 5 && player.collidesWith(sprites[i], false)) {
                                handleCollision(i);
                            }
                        }
                    }
                }
                //enemies
                for (int i = enemies.length - 3; i >= 0; i--) {
                    // enemies.length - 3 covers slots 9 down to 0, leaving slots 10 and 11 to the
                    // gate code below.
                    enemies[i].paintAnimated(game, cameraX, cameraY);
                    if (player.state != 5 && player.collidesWith(enemies[i], false)) {
                        handleEnemyHit(i);
                    }
                }

                //Hazard zones
                for (int i = hazardLeft.length - 1; i >= 0; i--) {
                    // Each rectangle is shifted into screen space by the camera before overlaps
                    // tests the player against it.
                    if (player.state != 5 && player.overlaps(hazardLeft[i] + cameraX, hazardTop[i] + cameraY, hazardRight[i] + cameraX, hazardBottom[i] + cameraY)) {
                        // The rectangle index decides the kind: 0-4 lava, 5-9 poison, 10-12 doors.
                        if (i < 5) {
                            handleCollision(-1);    //lava pool
                        } else if (i < 10) {
                            handleCollision(-2);      // poisons
                        } else {
                            // Rectangles 10, 11 and 12 map to door slots 9, 10 and 11.
                            handleCollision(9 + (i - 10));      //doors
                        }
                    }
                }
                // boxes pushed off their ledge start falling
                if (spriteX[13] < (432 - 16) && sprites[13].isVisible()) {
                    // Box 13 starts at x 431 and box 14 at 491, so two 8 px pushes outward, to 415
                    // or 507, take either past its threshold. From then on animateBox runs every
                    // frame while the box is visible.
                    animateBox(13);
                }
                if (spriteX[14] > (518 - 16) && sprites[14].isVisible()) {
                    animateBox(14);
                }
                //monsters behind the gates are drawn clipped to the gate areas,
                //any contact with them kills the player
                game.setClip(gateClipX[0] + cameraX, gateClipY[0] + cameraY, gateClipWidth[0], gateClipHeight[0]);
                enemies[11].paintAnimated(game, cameraX, cameraY);
                game.setClip(gateClipX[1] + cameraX, gateClipY[1] + cameraY, gateClipWidth[1], gateClipHeight[1]);
                enemies[11].paint(game);
                if (player.state != 5 && player.collidesWith(enemies[11], false)) {
                    handleEnemyHit(11);
                }
                game.setClip(gateClipX[2] + cameraX, gateClipY[2] + cameraY, gateClipWidth[2], gateClipHeight[2]);
                enemies[10].paintAnimated(game, cameraX, cameraY);
                game.setClip(gateClipX[3] + cameraX, gateClipY[3] + cameraY, gateClipWidth[3], gateClipHeight[3]);
                enemies[10].paint(game);
                if (player.state != 5 && player.collidesWith(enemies[10], false)) {
                    handleEnemyHit(10);
                }
                // Restore the full-screen clip before the player and the score are drawn.
                game.setClip(0, 0, 128, 160);
                break;
        }
    }

    /**
     * Runs each frame for a box pushed off its ledge. It drops the box 3 px; once y passes 70 it
     * turns the box into an explosion, plays that out and hides the box. A box starting at y 37
     * passes 70 after 12 frames, at y 73.
     */
    private void animateBox(int ID) {
        // A falling box ends any push in progress.
        if (player.state == 7) {
            player.state = 0;
            player.setFrameSequence(Player2.idleFrames);
        }
        spriteY[ID] += 3;
        if (spriteY[ID] > 70) {
            // Boxes 13 and 14 use flags 0 and 1.
            if (boxOpened[ID - 13]) {
                // The box exploded.
                sprites[ID].nextFrame();
                // Sprite.nextFrame wraps to index 0 after the last explosion frame, which marks
                // the end of the animation.
                if (sprites[ID].getFrame() == 0) {
                    // Deactivate the enemy hit by the explosion
                    if (sprites[ID].collidesWith(enemies[6], false)) {
                        int animation[] = {4, 5, 4, 5, 4, 5, 4, 5};
                        enemies[6].setFrameSequence(animation);
                        enemies[6].nextFrame();
                        trapTriggered = true;
                    }
                    sprites[ID].setVisible(false);
                }
            } else {
                // the falling box explodes
                if (explosionImage == null) {
                    try {
                        // Loaded on first use and kept for the other box.
                        explosionImage = Image.createImage("/exp.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // The explosion sound and a 1000 ms vibration play once, on the frame the box
                // turns into an explosion.
                if (volume > 0 && audioPlayers[3].getState() != Player.STARTED) {
                    try {
                        audioPlayers[3].start();
                    } catch (MediaException ex) {
                        ex.printStackTrace();
                    }
                }
                if (vibrationOn) {
                    midlet.vibra(1000);
                }
                // setImage with a new frame size resets the frame sequence to the image's own
                // frames, starting at 0, so the explosion plays from its first frame.
                sprites[ID].setImage(explosionImage, 40, 45);
                // From the next frame on this box takes the animation branch above.
                boxOpened[ID - 13] = true;
            }
        }
    }

    /**
     * Draws and collects the stage's sparks. starts and tops give each spark's tile column and
     * row, and sparkTimers holds its state. Only on-screen sparks are drawn or advanced, so a
     * spark collected off screen pauses its collect frames until it scrolls back into view.
     */
    private void updateSparks() {
        switch (stage) {
            case 1:

                // Tile columns of the 117 sparks, in step with tops and with sparkTimers.
                int starts[] = {
                    2, 1, 4, 7, 1, 5, 7, 11, 9, 13, 17, 21, 25, 29, 34, 37, 41, 45,
                    13, 17, 19, 21, 22, 25,
                    17, 21, 24, 29,
                    17, 21, 24, 29,
                    17, 20, 24, 29,
                    20, 24, 29,
                    17, 20,
                    13, 17, 20, 29, 33, 37, 41, 45,
                    10, 13, 17, 20, 24, 29, 33, 37, 40, 43,
                    17, 21, 24, 27, 30,
                    17, 21, 24, 27, 30, 33, 36, 39, 42,
                    33, 36, 39, 42,
                    34, 37, 41, 45,
                    34, 37, 41, 45,
                    37, 41, 45,
                    34, 37, 41, 45,
                    34, 37, 41,
                    34, 37, 41, 45,
                    3, 7, 10, 3, 7, 10, 3, 7, 10, 2, 6, 10, 3, 6, 2, 5, 8, 11
                };
                int tops[] = {
                    2, 4, 1, 8, 10, 6, 10, 10, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                    5, 5, 5, 5, 9, 9,
                    13, 13, 13, 13,
                    18, 18, 18, 18,
                    21, 21, 21, 21,
                    27, 27, 27,
                    31, 31,
                    36, 36, 36, 36, 36, 36, 36, 36,
                    42, 42, 42, 42, 42, 42, 42, 42, 42, 42,
                    45, 45, 45, 46, 46,
                    50, 50, 50, 50, 50, 48, 47, 47, 48,
                    53, 53, 53, 53,
                    12, 12, 12, 12,
                    16, 16, 16, 16,
                    20, 20, 20,
                    20, 26, 26, 26,
                    30, 30, 30,
                    8, 8, 8, 8,
                    12, 12, 12, 21, 21, 21, 25, 25, 25, 35, 35, 35, 42, 42, 50, 50, 50, 50
                };
                for (int i = starts.length - 1; i >= 0; i--) {
                    // A timer of 0 marks a collected spark that has finished its animation; it is
                    // skipped for the rest of the run.
                    if (sparkTimers[i] > 0) {

                        // Tile coordinates times 12 give world pixels; column 2, row 2 is world
                        // (24, 24), which the camera then shifts onto the screen.
                        int left = starts[i] * 12 + cameraX;
                        int top = tops[i] * 12 + cameraY;
                        int right = left + 12;
                        int bottom = top + 12;
                        if (right > 0 && bottom > 0 && left < 128 && top < 160) {
                            // A waiting spark flickers over its three frames, timer plus 0 to 2,
                            // and can be collected.
                            if (sparkTimers[i] < 55) {
                                sparkSprite.setPosition(left, top);
                                sparkSprite.setFrame(sparkTimers[i] + nextRandom(3));
                                sparkSprite.paint(game);
                                // The first overlap scores 25 and moves the timer to 55; later
                                // frames take the other branch, so each spark scores only once.
                                if (player.overlaps(left, top, right, bottom)) {
                                    if (volume > 0 && audioPlayers[1].getState() != Player.STARTED) {
                                        try {
                                            audioPlayers[1].start();
                                        } catch (MediaException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    score = score + 25;
                                    sparkTimers[i] = 55;
                                }
                            } else {
                                // Timers 55, 56 and 57 show the collect frames; then (57 + 1) % 58
                                // gives 0, and the spark is gone for the rest of the run.
                                sparkSprite.setPosition(left, top);
                                sparkSprite.setFrame(sparkTimers[i]);
                                sparkSprite.paint(game);
                                //Increase the timer, modulus it so that it doesn't hit 1 on the next update
                                //and cause a new spark to appear.
                                sparkTimers[i] = (sparkTimers[i] + 1) % 58;
                            }
                        }
                    }
                }
        }
    }

    /**
     * Fills the 48 by 57 tile layer, 12 px per tile and so 576 by 684 px, from grid, which is laid
     * out by row so that a cell is grid[y][x]. The values are tile indices into the same image as
     * the sprites.
     */
    private void buildMap(Image img) {
        // Each inner array is one row of 48 tile indices, with 57 rows in all, the map of stage 1.
        int[][] grid = {
            {//Stage 1
                61, 65, 12, 11, 12, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 65, 33, 34, 11, 11, 11, 11, 11, 11, 11, 24, 25, 26, 64, 61
            },
            {
                61, 65, 11, 1, 11, 11, 11, 11, 11, 11, 11, 11, 11, 1, 37, 38, 11, 11, 12, 12, 12, 12, 11, 11, 11, 12, 12, 11, 11, 11, 11, 64, 61, 65, 35, 36, 11, 11, 11, 11, 11, 11, 11, 27, 28, 29, 64, 61
            },
            {
                61, 65, 11, 11, 11, 11, 11, 11, 11, 11, 11, 21, 22, 23, 39, 40, 11, 2, 2, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 12, 11, 64, 61, 65, 11, 11, 1, 1, 1, 11, 11, 11, 11, 30, 31, 32, 64, 61
            },
            {
                61, 24, 25, 26, 11, 11, 11, 11, 11, 11, 3, 5, 3, 4, 4, 4, 4, 3, 3, 7, 4, 7, 4, 7, 4, 4, 7, 4, 7, 7, 8, 70, 61, 65, 11, 11, 11, 12, 1, 11, 11, 11, 11, 11, 11, 11, 64, 61
            },
            {
                61, 27, 28, 29, 11, 11, 1, 11, 11, 11, 13, 15, 15, 14, 63, 61, 63, 14, 14, 16, 14, 16, 14, 14, 63, 61, 61, 61, 61, 61, 52, 70, 61, 65, 11, 11, 11, 11, 11, 11, 12, 11, 11, 11, 11, 11, 64, 61
            },
            {
                61, 30, 31, 32, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 65, 11, 11, 10, 20, 11, 2, 11, 64, 61, 61, 61, 61, 61, 52, 70, 61, 65, 11, 11, 3, 4, 4, 5, 4, 7, 11, 11, 11, 2, 64, 61
            },
            {
                61, 65, 11, 11, 11, 11, 11, 11, 2, 11, 11, 1, 11, 11, 64, 61, 65, 11, 11, 11, 11, 11, 11, 11, 64, 61, 61, 61, 61, 61, 52, 70, 61, 65, 11, 11, 13, 14, 16, 14, 16, 17, 11, 10, 20, 11, 64, 61
            },
            {
                61, 65, 11, 11, 11, 11, 11, 10, 20, 11, 11, 11, 11, 2, 64, 61, 65, 11, 1, 11, 11, 11, 11, 11, 67, 63, 63, 63, 63, 63, 52, 70, 61, 65, 11, 11, 11, 11, 11, 11, 11, 11, 2, 11, 11, 11, 64, 61
            },
            {
                61, 65, 2, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 52, 9, 3, 4, 7, 68, 11, 11, 11, 2, 11, 11, 11, 11, 18, 70, 61, 65, 11, 11, 11, 11, 11, 11, 11, 12, 12, 11, 1, 11, 64, 61
            },
            {
                61, 65, 33, 34, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 52, 70, 61, 61, 61, 65, 2, 11, 11, 11, 11, 11, 11, 11, 18, 70, 61, 3, 5, 7, 4, 7, 7, 4, 7, 4, 3, 5, 7, 11, 64, 61
            },
            {
                61, 65, 35, 36, 11, 11, 2, 11, 11, 11, 2, 11, 2, 11, 64, 61, 52, 70, 61, 61, 61, 65, 11, 11, 11, 11, 11, 12, 11, 11, 18, 70, 61, 65, 14, 14, 14, 16, 14, 14, 14, 16, 14, 14, 17, 11, 64, 61
            },
            {
                61, 65, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 11, 64, 61, 52, 70, 61, 61, 61, 3, 5, 3, 3, 7, 5, 5, 7, 6, 8, 70, 61, 65, 12, 11, 11, 2, 11, 11, 11, 12, 12, 12, 11, 12, 64, 61
            },
            {
                61, 65, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 52, 70, 15, 15, 15, 15, 15, 16, 14, 14, 14, 14, 14, 16, 11, 64, 61, 65, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61
            },
            {
                61, 65, 1, 11, 11, 11, 11, 11, 12, 12, 12, 1, 11, 11, 64, 61, 65, 12, 11, 12, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 65, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 3, 7, 61
            },
            {
                61, 65, 11, 11, 11, 11, 2, 11, 11, 11, 1, 1, 11, 11, 64, 61, 65, 11, 11, 11, 12, 12, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 52, 9, 3, 5, 4, 4, 5, 3, 4, 3, 4, 3, 61, 61, 61
            },
            {
                61, 59, 59, 59, 59, 59, 59, 59, 59, 59, 3, 4, 7, 8, 70, 61, 3, 4, 5, 4, 4, 5, 8, 9, 5, 5, 4, 4, 5, 4, 5, 7, 61, 52, 19, 13, 16, 15, 15, 16, 15, 15, 16, 15, 15, 63, 63, 61
            },
            {
                61, 59, 59, 59, 59, 59, 59, 59, 59, 59, 61, 61, 61, 52, 70, 61, 65, 15, 15, 15, 15, 17, 18, 19, 13, 15, 15, 15, 15, 15, 15, 64, 61, 65, 11, 11, 11, 11, 11, 11, 11, 12, 11, 11, 11, 11, 64, 61
            },
            {
                61, 59, 59, 59, 59, 59, 59, 59, 59, 59, 61, 61, 61, 52, 70, 61, 65, 11, 11, 11, 2, 11, 18, 19, 11, 1, 11, 2, 12, 12, 2, 64, 61, 65, 11, 12, 1, 11, 11, 11, 11, 11, 11, 2, 1, 11, 64, 61
            },
            {
                61, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 52, 70, 61, 65, 21, 22, 23, 11, 11, 18, 19, 11, 11, 11, 1, 11, 11, 11, 64, 61, 3, 3, 3, 3, 4, 7, 4, 4, 5, 3, 3, 5, 8, 70, 61
            },
            {
                61, 65, 11, 11, 1, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 5, 3, 3, 5, 3, 3, 8, 9, 4, 5, 4, 4, 5, 4, 4, 7, 61, 65, 15, 14, 16, 14, 14, 14, 14, 16, 14, 14, 17, 18, 70, 61
            },
            {
                61, 65, 11, 11, 11, 12, 12, 12, 12, 12, 12, 12, 11, 11, 64, 61, 65, 15, 15, 15, 15, 17, 2, 2, 13, 15, 15, 15, 15, 15, 15, 64, 61, 65, 12, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61
            },
            {
                61, 65, 11, 11, 11, 11, 11, 21, 22, 23, 11, 11, 11, 11, 64, 61, 65, 11, 12, 11, 11, 1, 11, 1, 11, 11, 11, 11, 12, 12, 2, 64, 61, 65, 11, 11, 11, 11, 11, 37, 38, 1, 11, 11, 11, 11, 64, 61
            },
            {
                61, 52, 9, 3, 4, 7, 4, 4, 5, 4, 7, 7, 7, 5, 7, 61, 65, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 21, 22, 23, 64, 61, 65, 11, 11, 11, 11, 11, 39, 40, 11, 11, 11, 21, 22, 23, 61
            },
            {
                61, 52, 19, 13, 14, 16, 14, 16, 14, 16, 14, 16, 14, 14, 64, 61, 52, 9, 4, 7, 7, 4, 7, 4, 4, 4, 7, 4, 4, 4, 4, 7, 61, 52, 9, 3, 7, 4, 7, 5, 4, 5, 4, 4, 5, 4, 7, 61
            },
            {
                61, 52, 19, 11, 11, 11, 11, 1, 11, 11, 11, 11, 12, 33, 34, 61, 52, 19, 14, 16, 16, 14, 14, 14, 14, 16, 14, 14, 16, 14, 14, 63, 61, 52, 19, 13, 16, 14, 14, 16, 14, 16, 14, 14, 16, 14, 64, 61
            },
            {
                61, 52, 19, 11, 11, 11, 1, 2, 11, 24, 25, 26, 11, 35, 36, 61, 52, 19, 11, 11, 11, 11, 11, 11, 1, 11, 11, 11, 11, 24, 25, 26, 61, 52, 19, 11, 11, 10, 20, 11, 1, 2, 11, 11, 1, 11, 64, 61
            },
            {
                61, 65, 11, 11, 12, 12, 12, 11, 11, 27, 28, 29, 11, 11, 64, 61, 65, 11, 1, 11, 2, 11, 1, 11, 12, 11, 11, 11, 11, 27, 28, 29, 61, 52, 19, 11, 11, 11, 11, 11, 11, 12, 12, 11, 12, 12, 64, 61
            },
            {
                61, 65, 11, 11, 11, 1, 11, 11, 11, 30, 31, 32, 1, 11, 64, 61, 65, 11, 11, 1, 11, 11, 11, 11, 11, 11, 12, 11, 11, 30, 31, 32, 61, 52, 19, 11, 11, 1, 11, 2, 2, 11, 1, 11, 11, 11, 64, 61
            },
            {
                61, 65, 1, 1, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 65, 11, 11, 1, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 52, 9, 3, 4, 4, 5, 4, 4, 4, 5, 4, 7, 8, 70, 61
            },
            {
                61, 3, 4, 4, 5, 7, 11, 2, 11, 11, 11, 11, 11, 2, 64, 61, 5, 3, 8, 9, 4, 5, 4, 7, 11, 11, 11, 1, 11, 11, 11, 64, 61, 65, 11, 13, 14, 14, 16, 14, 16, 14, 14, 16, 61, 52, 70, 61
            },
            {
                61, 65, 14, 16, 14, 17, 17, 2, 11, 11, 11, 11, 2, 11, 64, 61, 63, 17, 11, 11, 13, 14, 14, 17, 11, 11, 11, 11, 11, 11, 11, 64, 61, 65, 1, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 52, 70, 61
            },
            {
                61, 65, 10, 20, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 65, 11, 11, 11, 12, 12, 11, 11, 11, 66, 3, 6, 7, 4, 8, 70, 61, 65, 11, 11, 11, 11, 11, 11, 1, 1, 11, 64, 61, 52, 70, 61
            },
            {
                61, 65, 11, 1, 2, 11, 11, 11, 2, 2, 3, 4, 5, 8, 70, 61, 65, 11, 11, 1, 11, 11, 1, 11, 11, 64, 61, 61, 61, 61, 52, 70, 61, 65, 2, 2, 11, 11, 11, 11, 11, 11, 2, 64, 61, 52, 70, 61
            },
            {
                61, 65, 11, 11, 2, 11, 11, 11, 11, 2, 13, 16, 17, 18, 70, 61, 65, 1, 11, 11, 1, 11, 11, 11, 11, 64, 61, 61, 61, 61, 52, 70, 61, 3, 4, 4, 5, 4, 4, 5, 4, 4, 4, 7, 61, 52, 70, 61
            },
            {
                61, 65, 11, 11, 12, 11, 11, 1, 11, 11, 11, 11, 11, 18, 70, 61, 7, 3, 5, 3, 3, 5, 6, 7, 8, 70, 61, 61, 61, 61, 52, 70, 63, 69, 14, 14, 16, 14, 14, 16, 14, 16, 14, 17, 11, 52, 70, 61
            },
            {
                61, 65, 11, 11, 1, 11, 11, 11, 12, 12, 11, 1, 11, 11, 67, 63, 69, 14, 14, 14, 14, 14, 64, 61, 52, 70, 61, 65, 2, 10, 20, 1, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61
            },
            {
                61, 65, 11, 11, 3, 5, 7, 11, 11, 11, 3, 5, 7, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 52, 70, 61, 65, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 2, 11, 1, 11, 11, 11, 11, 64, 61
            },
            {
                61, 65, 11, 11, 64, 61, 59, 60, 60, 60, 59, 61, 65, 11, 11, 2, 11, 37, 38, 12, 11, 11, 64, 61, 52, 70, 61, 65, 11, 11, 11, 1, 11, 11, 12, 12, 11, 11, 11, 11, 1, 11, 11, 11, 2, 11, 64, 61
            },
            {
                61, 65, 11, 11, 64, 61, 59, 60, 60, 60, 59, 61, 65, 11, 11, 2, 2, 39, 40, 21, 22, 23, 64, 61, 52, 70, 61, 65, 11, 1, 11, 11, 11, 11, 1, 1, 11, 2, 11, 21, 22, 23, 11, 11, 11, 11, 64, 61
            },
            {
                61, 52, 9, 3, 7, 61, 61, 61, 61, 61, 61, 61, 3, 7, 7, 4, 7, 4, 4, 4, 6, 4, 6, 61, 52, 70, 61, 3, 5, 7, 4, 7, 7, 7, 4, 5, 4, 7, 4, 4, 5, 4, 7, 7, 4, 4, 7, 61
            },
            {
                61, 52, 19, 13, 63, 63, 63, 63, 61, 63, 63, 63, 63, 15, 15, 16, 15, 15, 15, 15, 16, 15, 15, 63, 63, 64, 61, 65, 16, 14, 14, 16, 14, 14, 16, 14, 14, 16, 14, 14, 16, 14, 14, 14, 16, 14, 64, 61
            },
            {
                61, 52, 19, 12, 12, 11, 12, 64, 61, 65, 11, 11, 11, 11, 1, 11, 11, 11, 1, 11, 11, 11, 11, 11, 11, 64, 61, 65, 1, 11, 11, 1, 11, 11, 11, 11, 1, 11, 11, 11, 1, 2, 11, 1, 11, 11, 64, 61
            },
            {
                61, 65, 11, 11, 11, 11, 11, 64, 61, 65, 11, 2, 2, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 65, 11, 11, 11, 12, 12, 1, 12, 11, 12, 12, 11, 11, 1, 11, 11, 11, 11, 11, 64, 61
            },
            {
                61, 65, 11, 1, 11, 11, 11, 64, 61, 3, 4, 4, 7, 4, 7, 4, 7, 4, 7, 8, 9, 3, 4, 4, 4, 7, 61, 65, 11, 1, 2, 1, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61
            },
            {
                61, 65, 2, 2, 11, 11, 11, 67, 63, 63, 15, 15, 15, 15, 63, 61, 63, 15, 63, 52, 19, 13, 14, 16, 14, 63, 61, 3, 4, 7, 4, 7, 11, 11, 3, 7, 11, 11, 3, 7, 11, 11, 3, 4, 7, 52, 70, 61
            },
            {
                61, 3, 4, 4, 7, 11, 11, 33, 34, 11, 11, 11, 11, 11, 64, 61, 65, 11, 11, 11, 11, 11, 11, 11, 11, 64, 61, 61, 61, 61, 61, 61, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 61, 14, 63, 52, 70, 61
            },
            {
                61, 65, 16, 14, 17, 11, 11, 35, 36, 11, 11, 11, 11, 1, 64, 61, 65, 11, 11, 11, 11, 11, 2, 2, 11, 64, 61, 65, 33, 34, 11, 64, 61, 63, 63, 63, 63, 63, 63, 63, 63, 63, 69, 11, 11, 18, 70, 61
            },
            {
                61, 24, 25, 26, 11, 11, 11, 11, 11, 11, 11, 11, 3, 4, 7, 61, 52, 9, 3, 5, 4, 7, 7, 4, 5, 7, 61, 65, 35, 36, 11, 64, 61, 11, 2, 1, 11, 2, 1, 11, 1, 11, 2, 2, 11, 18, 70, 61
            },
            {
                61, 27, 28, 29, 11, 11, 11, 1, 11, 11, 11, 11, 13, 14, 63, 61, 52, 19, 13, 16, 14, 15, 14, 16, 14, 63, 63, 69, 11, 11, 11, 64, 61, 11, 11, 11, 2, 11, 11, 11, 11, 11, 11, 2, 11, 18, 70, 61
            },
            {
                61, 30, 31, 32, 1, 11, 12, 11, 11, 11, 11, 11, 11, 11, 64, 61, 52, 19, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 12, 12, 64, 61, 24, 11, 11, 3, 5, 4, 4, 5, 7, 11, 11, 11, 18, 70, 61
            },
            {
                61, 65, 11, 12, 10, 20, 11, 1, 11, 11, 11, 21, 22, 23, 64, 61, 52, 19, 2, 11, 2, 1, 10, 20, 1, 11, 2, 11, 1, 11, 11, 64, 61, 3, 5, 7, 61, 61, 61, 61, 61, 61, 3, 5, 4, 8, 70, 61
            },
            {
                61, 65, 11, 1, 11, 11, 11, 11, 11, 3, 4, 4, 4, 4, 7, 61, 65, 11, 11, 11, 11, 2, 11, 11, 11, 11, 2, 11, 11, 11, 1, 67, 63, 63, 15, 63, 63, 63, 63, 63, 63, 63, 63, 15, 17, 11, 64, 61
            },
            {
                61, 65, 11, 2, 11, 11, 11, 11, 11, 13, 15, 15, 15, 15, 63, 61, 65, 12, 12, 3, 7, 11, 11, 1, 11, 11, 3, 7, 11, 11, 11, 2, 11, 11, 11, 11, 11, 11, 2, 11, 11, 11, 11, 11, 11, 11, 64, 61
            },
            {
                61, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 61, 65, 1, 11, 61, 11, 11, 11, 11, 11, 11, 11, 61, 11, 11, 11, 11, 1, 1, 11, 2, 11, 11, 11, 2, 11, 11, 2, 11, 12, 11, 64, 61
            },
            {
                61, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 61, 65, 11, 11, 61, 59, 59, 59, 59, 59, 59, 59, 61, 21, 22, 23, 11, 11, 11, 11, 11, 12, 12, 11, 11, 11, 12, 11, 11, 11, 11, 64, 61
            },
            {
                61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 3, 4, 4, 61, 59, 59, 59, 59, 59, 59, 59, 61, 3, 4, 5, 7, 5, 7, 4, 7, 4, 7, 4, 5, 7, 4, 7, 7, 7, 4, 7, 61
            },
            {
                61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 63, 14, 63, 61, 61, 61, 61, 61, 61, 61, 61, 61, 63, 15, 15, 16, 15, 16, 15, 15, 15, 16, 15, 15, 15, 16, 15, 16, 15, 15, 63, 61
            },
        };
        // Arguments are columns, rows, image and tile width and height.
        map = new TiledLayer(48, 57, img, 12, 12);
        map.setPosition(cameraX, 0);
        // fill the tile layout
        for (int x = 47; x >= 0; x--) {
            for (int y = 56; y >= 0; y--) {
                // setCell takes column then row, so the grid is read as row y, column x.
                map.setCell(x, y, grid[y][x]);
            }
        }
    }

    /**
     * Turns the latched key state into one step with 200 ms repeat control: -5 for fire, -1 for
     * up, 1 for down and 0 for none, checked in that order. While the delay is still running it
     * hands back the raw key-state bits instead; callers act only on 1 and -1, and updateMenu also
     * on any nonzero value.
     */
    private int readDirection() {
        // getKeyStates also clears the latched presses, so a press is reported once even if the
        // loop was slow.
        int key = getKeyStates();
        //Check the time for key messages so user doesn't miss the key press.
        if (inputDelayUntil < System.currentTimeMillis()) {
            if ((key & FIRE_PRESSED) != 0) {
                // Action
                key = -5;
                inputDelayUntil = System.currentTimeMillis() + 200;
            } else if ((key & UP_PRESSED) != 0) {
                key = -1;
                inputDelayUntil = System.currentTimeMillis() + 200;
            } else if ((key & DOWN_PRESSED) != 0) {
                key = 1;
                inputDelayUntil = System.currentTimeMillis() + 200;
            } else {
                key = 0;
            }
        }
        return key;
    }

    /**
     * Handles one frame of menu input and drawing for menuState. A fire press, lastKey -5 from
     * keyPressed, acts on menuIndex; up and down move menuIndex with wrap-around; then menuItems
     * is drawn. Choosing an item changes menuItems and menuState together and may set gameState to
     * leave the menu.
     */
    private void updateMenu() {
        int key = readDirection();
        // restart the background music when navigating
        if (key != 0 && volume > 0) {
            // Any navigation step restarts the background music if it has stopped and sound is on.
            if (audioPlayers[0].getState() != Player.STARTED) {
                try {
                    audioPlayers[0].start();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Fire is handled before navigation, so the item chosen is the one highlighted in the
        // previous frame.
        if (lastKey == -5) {
            // the fire key entered. Pull out the selected menu.
            lastKey = 0;
            // The main menu clears paused, so choices made from it are never treated as coming
            // from the pause menu.
            switch (menuState) {
                case 0:
                    // main menu
                    paused = false;
                    switch (menuIndex) {
                        case 0: // Start the game.
                            // State 3 resets and loads the level on the next pass.
                            gameState = 3;
                            break;
                        case 1: // Options menu.
                            if (language == 0) {
                                menuItems = optionsMenuTraditional;
                            } else if (language == 1) {
                                menuItems = optionsMenuSimplified;
                            } else {
                                menuItems = optionsMenuEnglish;
                            }
                            menuState = 2;
                            break;
                        case 2: // High scores menu.
                            gameState = 2;
                            break;
                        case 3: // Help menu.
                            if (language == 0) {
                                // At 108 px, a line broken without punctuation holds at most 10
                                // characters, and one broken at punctuation holds up to 11.
                                lineCount = wrapText(controlsTextTraditional, 108, 0);
                            } else if (language == 1) {
                                lineCount = wrapText(controlsTextSimplified, 108, 0);
                            } else {
                                lineCount = wrapText(controlsTextEnglish, 108, 0);
                            }
                            scrollLine = 0;
                            gameState = 8;
                            break;
                        case 4: // About Menu.
                            if (language == 0) {
                                lineCount = wrapText(aboutTextTraditional, 108, 0);
                            } else if (language == 1) {
                                lineCount = wrapText(aboutTextSimplified, 108, 0);
                            } else {
                                lineCount = wrapText(aboutTextEnglish, 108, 0);
                            }
                            scrollLine = 0;
                            gameState = 7;
                            break;

                        // The last item, exit, asks for confirmation first, with NO highlighted.
                        default:
                            //show confirmation popup while exit
                            menuIndex = 0;
                            if (language == 0) {
                                menuItems = yesNoTraditional;
                            } else if (language == 1) {
                                menuItems = yesNoSimplified;
                            } else {
                                menuItems = yesNoEnglish;
                            }
                            menuState = 5;
                            break;
                    }

                    break;
                case 1:
                    // pause menu(0=>resume, 1=>sound, 2=>vibration, 3=>language, 4=>main menu)
                    switch (menuIndex) {
                        // Resuming restores the saved state, which is 9, so play continues where
                        // it stopped.
                        case 0: // Game resume
                            paused = false;
                            gameState = pausedState;
                            break;
                        case 1: // Options menu - Sound Level
                            // The current volume preselects its row: 0, 33, 66 and 100 give rows 0
                            // to 3, and a loaded 99 also gives 3.
                            menuIndex = volume / 33;
                            if (language == 0) {
                                menuItems = volumeLevelsTraditional;
                            } else if (language == 1) {
                                menuItems = volumeLevelsSimplified;
                            } else {
                                menuItems = volumeLevelsEnglish;
                            }
                            menuState = 3;
                            break;
                        case 2: // Options menu - Vibrations On/Off
                            // Row 0 is ON and row 1 OFF, so the current setting starts
                            // highlighted.
                            if (vibrationOn) {
                                menuIndex = 0;
                            } else {
                                menuIndex = 1;
                            }
                            if (language == 0) {
                                menuItems = vibrationMenuTraditional;
                            } else if (language == 1) {
                                menuItems = vibrationMenuSimplified;
                            } else {
                                menuItems = vibrationMenuEnglish;
                            }
                            menuState = 4;
                            break;
                        case 3: // Options Menu - Languages
                            // The language rows are in the same 0, 1, 2 order as the language
                            // values.
                            menuIndex = language;
                            if (language == 0) {
                                menuItems = languageMenuTraditional;
                            } else if (language == 1) {
                                menuItems = languageMenuSimplified;
                            } else {
                                menuItems = languageMenuEnglish;
                            }
                            menuState = 6;
                            break;
                        case 4: // add YES/NO options while going back.
                            // Leaving a paused game for the main menu asks for confirmation, since
                            // progress would be lost.
                            menuIndex = 0;
                            if (language == 0) {
                                menuItems = yesNoTraditional;
                            } else if (language == 1) {
                                menuItems = yesNoSimplified;
                            } else {
                                menuItems = yesNoEnglish;
                            }
                            menuState = 5;
                            break;
                    }
                    break;
                case 2:
                    // Options menu. ( 0=>sound, 1=>vibration, 2=>language, 3=>back)
                    switch (menuIndex) {
                        case 0: // Sounds Levels
                            menuIndex = volume / 33;
                            if (language == 0) {
                                menuItems = volumeLevelsTraditional;
                            } else if (language == 1) {
                                menuItems = volumeLevelsSimplified;
                            } else {
                                menuItems = volumeLevelsEnglish;
                            }
                            menuState = 3;
                            break;
                        case 1: // vibrations on/off
                            if (vibrationOn) {
                                menuIndex = 0;
                            } else {
                                menuIndex = 1;
                            }
                            if (language == 0) {
                                menuItems = vibrationMenuTraditional;
                            } else if (language == 1) {
                                menuItems = vibrationMenuSimplified;
                            } else {
                                menuItems = vibrationMenuEnglish;
                            }
                            menuState = 4;
                            break;
                        case 2: // Language Menu.
                            menuIndex = language;
                            if (language == 0) {
                                menuItems = languageMenuTraditional;
                            } else if (language == 1) {
                                menuItems = languageMenuSimplified;
                            } else {
                                menuItems = languageMenuEnglish;
                            }
                            menuState = 6;
                            break;
                        default:
                            // BACK returns to whichever menu the options were opened from.
                            if (paused) {
                                if (language == 0) {
                                    menuItems = pauseMenuTraditional;
                                } else if (language == 1) {
                                    menuItems = pauseMenuSimplified;
                                } else {
                                    menuItems = pauseMenuEnglish;
                                }
                                menuState = 1;
                            } else {
                                if (language == 0) {
                                    menuItems = mainMenuTraditional;
                                } else if (language == 1) {
                                    menuItems = mainMenuSimplified;
                                } else {
                                    menuItems = mainMenuEnglish;
                                }
                                menuState = 0;
                            }
                            break;
                    }
                    break;
                case 3:
                    // Sound level Options menu. ( 0=>Off, Level 1,2,3 HIGH )
                    switch (menuIndex) {
                        // Each level is saved and applied at once. Row 4, BACK, matches no case
                        // and changes nothing.
                        case 0: // Sound level OFF
                            volume = 0;
                            saveSettings();
                            updateSound();
                            break;
                        case 1: // Sound level LOW
                            volume = 33;
                            saveSettings();
                            updateSound();
                            break;
                        case 2: // Sound level MEDIUM
                            volume = 66;
                            saveSettings();
                            updateSound();
                            break;
                        case 3: // Sound level HIGH
                            // HIGH is stored as 100 / 33 = 3 and comes back as 99 on the next
                            // start.
                            volume = 100;
                            saveSettings();
                            updateSound();
                            break;
                    }
                    // Leaving this submenu returns to the pause menu during a game and to the
                    // options menu otherwise; the index is reset below.
                    if (paused) {
                        if (language == 0) {
                            menuItems = pauseMenuTraditional;
                        } else if (language == 1) {
                            menuItems = pauseMenuSimplified;
                        } else {
                            menuItems = pauseMenuEnglish;
                        }
                        menuState = 1;
                    } else {
                        //GO BACK to options..
                        if (language == 0) {
                            menuItems = optionsMenuTraditional;
                        } else if (language == 1) {
                            menuItems = optionsMenuSimplified;
                        } else {
                            menuItems = optionsMenuEnglish;
                        }
                        menuState = 2;
                    }
                    break;
                case 4:
                    // vibrations Options menu. ( 0=>On/Off )
                    switch (menuIndex) {
                        case 0: // VIBRATIONS ON
                            vibrationOn = true;
                            // A 1000 ms buzz confirms that vibration is now on.
                            midlet.vibra(1000);
                            saveSettings();
                            break;
                        case 1: // VIBRATIONS OFF
                            vibrationOn = false;
                            saveSettings();
                            break;
                    }
                    if (paused) {
                        if (language == 0) {
                            menuItems = pauseMenuTraditional;
                        } else if (language == 1) {
                            menuItems = pauseMenuSimplified;
                        } else {
                            menuItems = pauseMenuEnglish;
                        }
                        menuState = 1;
                    } else {
                        //GO BACK to options..
                        if (language == 0) {
                            menuItems = optionsMenuTraditional;
                        } else if (language == 1) {
                            menuItems = optionsMenuSimplified;
                        } else {
                            menuItems = optionsMenuEnglish;
                        }
                        menuState = 2;
                    }
                    break;
                case 5:
                    // Are you sure (0 mainMenu Or Resume  1 = Exit)
                    switch (menuIndex) {
                        case 0: // Back to Main Menu 
                            // NO keeps the player where they were: the pause menu during a game,
                            // the main menu otherwise.
                            if (paused) {
                                // if paused, remove warning and resume pause
                                if (language == 0) {
                                    menuItems = pauseMenuTraditional;
                                } else if (language == 1) {
                                    menuItems = pauseMenuSimplified;
                                } else {
                                    menuItems = pauseMenuEnglish;
                                }
                                menuIndex = 0;
                                menuState = 1;
                            } else {
                                if (language == 0) {
                                    menuItems = mainMenuTraditional;
                                } else if (language == 1) {
                                    menuItems = mainMenuSimplified;
                                } else {
                                    menuItems = mainMenuEnglish;
                                }
                                menuIndex = 0;
                                menuState = 0;
                            }
                            break;
                        case 1: // Exit game.
                            // YES during a pause abandons the game and returns to the main menu.
                            if (paused) {
                                if (language == 0) {
                                    menuItems = mainMenuTraditional;
                                } else if (language == 1) {
                                    menuItems = mainMenuSimplified;
                                } else {
                                    menuItems = mainMenuEnglish;
                                }
                                paused = false;
                                menuState = 0;
                            } else {
                                // YES from the main menu stops the loop and the players and ends
                                // the MIDlet.
                                running = false;
                                try {
                                    audioPlayers[0].stop();
                                    audioPlayers[2].stop();
                                    audioPlayers[1].stop();
                                } catch (MediaException ex) {
                                    ex.printStackTrace();
                                }
                                midlet.destroyApp(true);
                                midlet.notifyDestroyed();
                            }
                            break;
                    }
                    break;
                case 6:
                    // Languages Options menu. ( 0= traditional 1 = simplified 2 = english )
                    switch (menuIndex) {
                        case 0: // Traditional
                            // Set the new language.
                            language = 0;
                            // The title art is reloaded at once; the menus below are rebuilt in
                            // the new language.
                            loadTitleImage();
                            break;
                        case 1: // Simplified
                            language = 1;
                            loadTitleImage();
                            break;
                        case 2: // English
                            // Set the new language.
                            language = 2;
                            loadTitleImage();
                            break;
                    }
                    if (paused) {
                        if (language == 0) {
                            menuItems = pauseMenuTraditional;
                        } else if (language == 1) {
                            menuItems = pauseMenuSimplified;
                        } else {
                            menuItems = pauseMenuEnglish;
                        }
                        menuState = 1;
                    } else {
                        //GO BACK to options menu..
                        if (language == 0) {
                            menuItems = optionsMenuTraditional;
                        } else if (language == 1) {
                            menuItems = optionsMenuSimplified;
                        } else {
                            menuItems = optionsMenuEnglish;
                        }
                        menuState = 2;
                    }
                    break;

            }//nested switch
            //If the new menu is not sound level, vibration or language, menu index is reseted to zero
            if (menuState != 3 && menuState != 4 && menuState != 6) {
                // Submenus that preselect the current value keep their index; every other menu
                // starts at its first row.
                menuIndex = 0;
            }
        }//if lastkey
        if (key == 1 || key == -1) {
            do {
                // With six items, up from row 0 gives -1 and wraps to 5, and down from row 5 gives
                // 6 and wraps to 0.
                menuIndex += key;
                //Do some trimming of the menu if out of bounds
                if (menuIndex == -1) {
                    menuIndex = menuItems.length - 1;
                } else if (menuIndex == menuItems.length) {
                    menuIndex = 0;
                }
                //While the menu options begin with a *, continue scrolling up or down
                //in the specified direction until these options are skipped.
            } while (menuItems[menuIndex].charAt(0) == '*');
        }
        //Draw each menu item with a red outline
        // used : 17 font type hcenter with top aligment..
        for (int i = 0; i < menuItems.length; i++) {
            // Items are 20 px apart, from y 30 in the main and volume menus and from y 62 in the
            // others. The run loop draws the highlight bar 5 px above each row, at 25 or 57 plus
            // 20 per row. Each item gets the same four-offset red outline as the headings.
            game.setColor(0x00FF0000);
            game.drawString(menuItems[i], 63, i * 20 + ((menuState == 3 || menuState == 0) ? 30 : 62) - 1, Graphics.HCENTER | Graphics.TOP);
            game.drawString(menuItems[i], 63, i * 20 + ((menuState == 3 || menuState == 0) ? 30 : 62) + 1, Graphics.HCENTER | Graphics.TOP);
            game.drawString(menuItems[i], 65, i * 20 + ((menuState == 3 || menuState == 0) ? 30 : 62) + 1, Graphics.HCENTER | Graphics.TOP);
            game.drawString(menuItems[i], 65, i * 20 + ((menuState == 3 || menuState == 0) ? 30 : 62) - 1, Graphics.HCENTER | Graphics.TOP);
            game.setColor(0x00FBDD4B);
            game.drawString(menuItems[i], 64, i * 20 + ((menuState == 3 || menuState == 0) ? 30 : 62), Graphics.HCENTER | Graphics.TOP);
        }
        // The fire press is consumed whether or not it did anything.
        lastKey = 0;
    }

    /**
     * Packs volume and vibration into one byte and writes it as record 1 of the settings store.
     * Volume 66 with vibration on, for example, gives 66 / 33 = 2, plus 4, which is 6.
     */
    private void saveSettings() {

        saveData[0] = 0;            //bits 3 to 7 not used
        saveData[0] |= volume / 33; // (0 to 3)
        if (vibrationOn) {
            saveData[0] |= 4;
        }
        try {
            recordStore = RecordStore.openRecordStore("KTHDB", true);
            // A non-empty store already has record 1, which is overwritten; an empty one gets it
            // added.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, saveData, 0, 1);
            } else {
                recordStore.addRecord(saveData, 0, 1);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("cant write into rs : " + e);
        }

    }

    /**
     * Reads the five score records into scores, filled in place, and returns their names. Each
     * 14-byte record holds the name in bytes 0-5 and the score in bytes 6-8, low byte first. On a
     * failure, the records not yet read keep their old score values and get null names.
     */
    private String[] loadHighScores(int[] scores) {

        String[] names;
        names = new String[5];
        byte[] data;
        try {
            recordStore = RecordStore.openRecordStore("KTHScoresDB", true);
            //RECORD 1
            data = recordStore.getRecord(1);
            // new String decodes the name bytes with the platform's default encoding.
            names[0] = new String(data, 0, maxNameLength);
            // Three bytes rebuilt low byte first: bytes 0xE8, 0x03, 0x00 give 0xE8 | 0x300 = 1000.
            // Masking each part keeps sign extension out.
            scores[0] = (data[maxNameLength + 0] & 0x000000FF) | (((data[maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[maxNameLength + 2] << 16)) & 0x00FF0000);
            //RECORD 2
            data = recordStore.getRecord(2);
            names[1] = new String(data, 0, maxNameLength);
            scores[1] = (data[maxNameLength + 0] & 0x000000FF) | (((data[maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[maxNameLength + 2] << 16)) & 0x00FF0000);
            //RECORD 3
            data = recordStore.getRecord(3);
            names[2] = new String(data, 0, maxNameLength);
            scores[2] = (data[maxNameLength + 0] & 0x000000FF) | (((data[maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[maxNameLength + 2] << 16)) & 0x00FF0000);
            //RECORD 4
            data = recordStore.getRecord(4);
            names[3] = new String(data, 0, maxNameLength);
            scores[3] = (data[maxNameLength + 0] & 0x000000FF) | (((data[maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[maxNameLength + 2] << 16)) & 0x00FF0000);
            //RECORD 5
            data = recordStore.getRecord(5);
            names[4] = new String(data, 0, maxNameLength);
            scores[4] = (data[maxNameLength + 0] & 0x000000FF) | (((data[maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[maxNameLength + 2] << 16)) & 0x00FF0000);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("cant open scores recordStore " + e);
        }
        return names;
    }

    /**
     * Inserts the current score and playerName into the five-record table, moving lower entries
     * down one place and dropping the last. Scores above the lowest stored one are placed; the
     * others leave the table as it is.
     */
    private void saveHighScore() {
        if(score <=0) return;        //dont waste storage to record zero scores
        // index stays -1 when the score beats no entry, and then nothing is written.
        int i, index = -1;
        int[] scores = new int[5]; //scores buffer
        byte[][] data = new byte[5][14];
        try {
            recordStore = RecordStore.openRecordStore("KTHScoresDB", true);
            //RECORD 1
            data[0] = recordStore.getRecord(1);
            scores[0] = (data[0][maxNameLength + 0] & 0x000000FF) | (((data[0][maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[0][maxNameLength + 2] << 16)) & 0x00FF0000);
            //RECORD 2
            data[1] = recordStore.getRecord(2);
            scores[1] = (data[1][maxNameLength + 0] & 0x000000FF) | (((data[1][maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[1][maxNameLength + 2] << 16)) & 0x00FF0000);
            //RECORD 3
            data[2] = recordStore.getRecord(3);
            scores[2] = (data[2][maxNameLength + 0] & 0x000000FF) | (((data[2][maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[2][maxNameLength + 2] << 16)) & 0x00FF0000);
            //RECORD 4
            data[3] = recordStore.getRecord(4);
            scores[3] = (data[3][maxNameLength + 0] & 0x000000FF) | (((data[3][maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[3][maxNameLength + 2] << 16)) & 0x00FF0000);
            //RECORD 5
            data[4] = recordStore.getRecord(5);
            scores[4] = (data[4][maxNameLength + 0] & 0x000000FF) | (((data[4][maxNameLength + 1] << 8)) & 0x0000FF00) | (((data[4][maxNameLength + 2] << 16)) & 0x00FF0000);
            /* Obtain the index of the item to replace */
            for (i = 4; i >= 0; i--) {
                // Scanning from the bottom up leaves index at the highest rank the score beats.
                // With stored scores 500, 400, 300, 200, 100 and a score of 350, index ends at 2.
                if (score > scores[i]) {
                    index = i;
                }
            }

            if (index != -1) {
                i = 4;
                // Entries from index on move one place down, and the last record falls off. For
                // index 2: record 3 goes to 4, 2 to 3, and 1 to 2; slot 2 is then overwritten with
                // the new entry. For index 0 the loop stops after copying slot 0 into slot 1.
                while (i > index - 1) {
                    System.arraycopy(data[i - 1], 0, data[i], 0, 14);
                    if (--i == 0) {
                        break;
                    }
                }
                // Each char is cut to its low byte; keypad entry only produces A-Z, digits and
                // spaces.
                data[index][0] = (byte) playerName[0];
                data[index][1] = (byte) playerName[1];
                data[index][2] = (byte) playerName[2];
                data[index][3] = (byte) playerName[3];
                data[index][4] = (byte) playerName[4];
                data[index][5] = (byte) playerName[5];
                // The score is stored low byte first in three bytes, so values up to 16777215 fit;
                // the most stage 1 can give is 2925.
                data[index][6] = (byte) score;
                data[index][7] = (byte) (score >>> 8);
                data[index][8] = (byte) (score >>> 16);
                //save new highscores to the recordStore--
                for (i = index; i < 5; i++) {
                    // Only records from index on changed, so only those are written; record ids
                    // are slot plus 1.
                    recordStore.setRecord(i + 1, data[i], 0, 14);
                }
                // The high-scores item of the current language's main menu is given a leading
                // space.
                if (language == 0) {
                    mainMenuTraditional[2] = " 分數";
                } else if (language == 1) {
                    mainMenuSimplified[2] = " 分数";
                } else {
                    mainMenuEnglish[2] = " HIGHSCORES";
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("cant open scores recordStore for updation" + e);
        }
    }

    /**
     * Runs on the platform's event thread and passes input to the loop only through fields. During
     * play, the codes -7 and -22 pause; in the menu and popup states only fire is recorded;
     * several screens get the raw code; and during play key 0 works the jetpack.
     */
    public final void keyPressed(int keyCode) {
        // Pausing saves state 9 in pausedState, stops the music and opens the pause menu with a
        // 200 ms input delay.
        if ((keyCode == -7 || keyCode == -22) && gameState == 9) {
            // pause the running game
            try {
                audioPlayers[0].stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
            if (language == 0) {
                menuItems = pauseMenuTraditional;
            } else if (language == 1) {
                menuItems = pauseMenuSimplified;
            } else {
                menuItems = pauseMenuEnglish;
            }
            menuIndex = 0;
            menuState = 1;
            pausedState = gameState;
            inputDelayUntil = System.currentTimeMillis() + 200;
            gameState = 1;
            paused = true;
        } else if (gameState == 1 || gameState == 5) {
            // Poll for fire buttons.
            int key = getGameAction(keyCode);
            // getGameAction maps the device key to FIRE, so any key that the device treats as fire
            // works.
            if (key == FIRE) {
                lastKey = -5;
            }
        } else if (gameState == 7 || gameState == 8) {
            //About and help menu..
            lastKey = keyCode;

        } else if (gameState == 2) {
            lastKey = keyCode;

        } else if (gameState == 6) {
            lastKey = keyCode;

        } else if (gameState == 9) {
            //GAME PLAYING
            if (keyCode == KEY_NUM0) {      //jetpack
                // Key 0 always turns jet flight off while flying; turning it on needs a jetpack
                // item and fuel.
                if (player.state == 6) {      //jet flying
                    player.toggleJetpack();       //stop jetpack path
                } else {
                    // Without fuel or without any jetpack item, the matching message opens in a
                    // popup, and dismissing it resumes play.
                    if (barrelFound || jetpackFound) {
                        if (player.fuel > 0) {
                            player.toggleJetpack();       //handle jetpack 
                        } else {    //no fuel 
                            messageIndex = 8;
                            if (language == 0) {
                                lineCount = wrapText(messagesTraditional[messageIndex], 150, 0);
                            } else if (language == 1) {
                                lineCount = wrapText(messagesSimplified[messageIndex], 150, 0);
                            } else {
                                lineCount = wrapText(messagesEnglish[messageIndex], 150, 0);
                            }
                            scrollLine = 0;
                            gameState = 5;
                        }
                    } else { //no jetpack
                        messageIndex = 7;
                        if (language == 0) {
                            lineCount = wrapText(messagesTraditional[messageIndex], 150, 0);
                        } else if (language == 1) {
                            lineCount = wrapText(messagesSimplified[messageIndex], 150, 0);
                        } else {
                            lineCount = wrapText(messagesEnglish[messageIndex], 150, 0);
                        }
                        scrollLine = 0;
                        gameState = 5;
                    }
                }
            }
        }
    }

    /**
     * Multi-tap name entry on keys 2-9, handled on release. Pressing a key writes its first letter
     * in the next slot. Pressing the same key again within 2 seconds steps that letter forward
     * and, after the last letter, gives the digit and then wraps. Clear keys delete a letter, -4
     * closes the window early, and done keys finish entry.
     */
    public final void keyReleased(int keyCode) {


        // Only active between a game over with a new high score and the done key.
        if (nameEntryActive) {
            // KEY_NUM constants are the digit character codes, so this accepts keys 2 to 9, codes
            // 50 to 57.
            if (keyCode > KEY_NUM1 && keyCode <= KEY_NUM9) {
                // Same key, within the window and after at least one letter: the last letter is
                // replaced instead of adding a new one.
                if ((lastNameKey == keyCode) && inputDelayUntil > System.currentTimeMillis() && nameLength > 0) {
                    // Step back onto the letter being cycled; each branch below writes it and
                    // steps forward again.
                    nameLength -= 1;
                    nameRepeatCount += 1;
                    inputDelayUntil = System.currentTimeMillis() + nameKeyTimeoutMs;
                    lastNameKey = keyCode;
                    switch (keyCode) {
                        case KEY_NUM7:
                            if (nameRepeatCount < 4) {
                                // Key 7 cycles P, Q, R, S, then the digit 7 at count 4, then back
                                // to P; keyCode 55 gives 55 + 15 + 10 = 80, which is P, plus the
                                // repeat count.
                                playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50) + nameRepeatCount);
                                nameLength += 1;
                            } else if (nameRepeatCount == 4) {
                                playerName[nameLength] = (char) keyCode;
                                nameLength += 1;
                            } else {
                                nameRepeatCount = 0;
                                playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50));
                                nameLength += 1;
                            }
                            break;
                        case KEY_NUM8:
                            if (nameRepeatCount < 3) {
                                // Key 8 cycles T, U, V, then the digit 8 at count 3, then back to
                                // T.
                                playerName[nameLength] = (char) ('T' + nameRepeatCount);
                                nameLength += 1;
                            } else if (nameRepeatCount == 3) {
                                playerName[nameLength] = (char) keyCode;
                                nameLength += 1;
                            } else {
                                nameRepeatCount = 0;
                                playerName[nameLength] = 'T';
                                nameLength += 1;
                            }
                            break;
                        case KEY_NUM9:
                            if (nameRepeatCount < 4) {
                                // Key 9 cycles W, X, Y, Z, then the digit 9 at count 4, then back
                                // to W.
                                playerName[nameLength] = (char) ('W' + nameRepeatCount);
                                nameLength += 1;
                            } else if (nameRepeatCount == 4) {
                                playerName[nameLength] = (char) keyCode;
                                nameLength += 1;
                            } else {
                                nameRepeatCount = 0;
                                playerName[nameLength] = 'W';
                                nameLength += 1;
                            }
                            break;
                        default:
                            if (nameRepeatCount < 3) {
                                // Keys 2 to 6 cycle three letters, then the digit at count 3, then
                                // wrap to the first letter; key 3 gives D, E, F, then the digit 3.
                                playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50) + nameRepeatCount);
                                nameLength += 1;
                            } else if (nameRepeatCount == 3) {
                                playerName[nameLength] = (char) keyCode;
                                nameLength += 1;
                            } else {
                                nameRepeatCount = 0;
                                playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50));
                                nameLength += 1;
                            }
                    }
                } else if (nameLength < maxNameLength) {
                    // A new letter needs a free slot; once all six slots are full, only cycling
                    // the last letter is possible.
                    nameRepeatCount = 0;
                    inputDelayUntil = System.currentTimeMillis() + nameKeyTimeoutMs;
                    lastNameKey = keyCode;
                    switch (keyCode) {
                        case KEY_NUM9:
                            playerName[nameLength] = 'W';
                            nameLength += 1;
                            break;
                        case KEY_NUM8:
                            playerName[nameLength] = 'T';
                            nameLength += 1;
                            break;
                        case KEY_NUM1:
                            playerName[nameLength] = '-';
                            nameLength += 1;
                            break;
                        default:
                            // keyCode + 15 + 2 * (keyCode - 50) gives the first letter of keys 2
                            // to 7: 2 gives 65, A; 3 gives D; 4 G; 5 J; 6 M; 7 P.
                            playerName[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50));
                            nameLength += 1;
                    }
                }
            } else if (keyCode == -8 || keyCode == -6 || keyCode == -21) { // clear
                // Clear removes the last letter and closes the multi-tap window, so the next press
                // starts a new letter.
                if (nameLength > 0) {
                    nameLength -= 1;
                    playerName[nameLength] = ' ';
                    inputDelayUntil = System.currentTimeMillis();
                }
            } else if (keyCode == -4) {
                // Closes the multi-tap window, letting the same key start a new letter at once.
                inputDelayUntil = System.currentTimeMillis();
            } else if (keyCode == -5 || keyCode == -7 || keyCode == -22) {
                // done
                if (nameLength >= 1) {
                    // Done is ignored while the name is empty; the loop saves once this flag is
                    // cleared.
                    nameEntryActive = false;
                }
            }
        }
    }

    /**
     * Creates the four players on the first call and realizes them, then applies the current
     * volume: a nonzero level is set on every VolumeControl, while zero stops every player. Player
     * 0 is the music, 1 the spark, 2 the hit and 3 the explosion sound.
     */
    private void updateSound() {
        if (audioPlayers == null) {
            String[] name = {"/bg.mid", "/scr.mid", "/die.mid", "/exp.mid"};
            audioPlayers = new Player[4];
            for (int i = 0; i < audioPlayers.length; i++) {
                try {
                    //Create the player object
                    InputStream is = getClass().getResourceAsStream(name[i]);
                    // The content type is chosen by file name suffix.
                    if (name[i].endsWith("mid")) { //midi
                        audioPlayers[i] = Manager.createPlayer(is, "audio/midi");
                    } else { //wav
                        audioPlayers[i] = Manager.createPlayer(is, "audio/X-wav");
                    }
                    //pre-load resources    
                    audioPlayers[i].realize();
                } catch (Exception e) {
                    System.out.println(" " + e.getMessage());
                }
            }
            // set the looping flag
            audioPlayers[0].setLoopCount(-1);
        }
        //update player volumes and state
        if (volume > 0) {
            // VolumeControl levels run from 0 to 100, which covers every value volume takes.
            VolumeControl bgVolume = (VolumeControl) audioPlayers[0].getControl("VolumeControl");
            // Controls for background audio volume
            bgVolume.setLevel(volume);
            VolumeControl spVolume = (VolumeControl) audioPlayers[1].getControl("VolumeControl");
            // Controls for spark audio
            spVolume.setLevel(volume);
            VolumeControl coVolume = (VolumeControl) audioPlayers[2].getControl("VolumeControl");
            // Controls for collision audio
            coVolume.setLevel(volume);
            VolumeControl exVolume = (VolumeControl) audioPlayers[3].getControl("VolumeControl");
            // Controls for explosion audio
            exVolume.setLevel(volume);
        } else {
            // With sound off, every player is stopped; the start calls elsewhere are all skipped
            // while volume is 0.
            try {
                //Stop the player resources
                audioPlayers[0].stop();
                audioPlayers[1].stop();
                audioPlayers[2].stop();
                audioPlayers[3].stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws soft key labels near the bottom corners with the same red four-offset outline used
     * elsewhere. The left label is optional, while the right one must not be null, since
     * Graphics.drawString rejects null.
     */
    private static void drawSoftKeys(Graphics g, String left, String right) {
        g.setColor(0x00FBDD4B);
        if (left != null) {
            g.setColor(0x00FF0000);
            g.drawString(left, 9, 137, Graphics.LEFT | Graphics.TOP);
            g.drawString(left, 9, 139, Graphics.LEFT | Graphics.TOP);
            g.drawString(left, 11, 139, Graphics.LEFT | Graphics.TOP);
            g.drawString(left, 11, 137, Graphics.LEFT | Graphics.TOP);
            g.setColor(0x00FBDD4B);
            g.drawString(left, 10, 138, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x00FF0000);
        g.drawString(right, 117, 137, Graphics.RIGHT | Graphics.TOP);
        g.drawString(right, 117, 139, Graphics.RIGHT | Graphics.TOP);
        g.drawString(right, 119, 139, Graphics.RIGHT | Graphics.TOP);
        g.drawString(right, 119, 137, Graphics.RIGHT | Graphics.TOP);
        g.setColor(0x00FBDD4B);
        g.drawString(right, 118, 138, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Type 0 fixes a 10 by 10 cell, and type 2 takes the height and the width of 'B' from the menu
     * font. Any other type leaves the values as they are.
     */
    private void setFontMetrics(int type) {
        if (type == 0) {
            fontCharWidth = 10;
            fontHeight = 10;
        } else if (type == 2) {
            fontHeight = font.getHeight();
            fontCharWidth = font.charWidth('B');
        }
    }

    /**
     * Splits text into wrappedLines and returns the line count, assuming every character is one
     * fixed-width cell. A line breaks after the last space or punctuation mark once it reaches
     * wrapLength, or right before the character that reached the limit if the line has none, and
     * '~' forces a break. At 150 px, "YOU NEED A KEY TO OPEN THIS DOOR" gives "YOU NEED A KEY ",
     * "TO OPEN THIS " and "DOOR", three lines.
     */
    private int wrapText(String text, int wrapLength, int type) {
        char next;
        // Fixed metrics give 10 px per character whatever the font, so widths are simply character
        // counts times 10.
        setFontMetrics(0);
        String currentLine = "";
        // the following array breaks into a new line when the ~ char is used.
        wrappedLines = new String[150];
        int lineIndex = 0;
        int lastStop = 0;
        int lastStopIndex = 0;
        int lineChars = 0;
        for (int index = 0; index < text.length(); index++) {
            next = text.charAt(index);
            // lineChars counts characters on the current line and is the break position that
            // lastStopIndex records.
            lineChars++;
            currentLine += text.charAt(index);
            //Assume each letter takes up a fixed width block of pixels
            int pixelWidth = currentLine.length() * fontCharWidth;
            // The break point includes the punctuation mark itself, so a wrapped line keeps its
            // trailing space or comma.
            if (next == ' ' || next == '.' //any puncuation
                    || next == '!' || next == '?' || next == ','
                    || next == '-' || next == '=') {
                lastStop = index;
                lastStopIndex = lineChars;
            }
            // The '~' itself is dropped from the saved line, and the next line starts empty.
            if (next == '~') { //user entered newline
                if (lineChars != 1) {
                    // a ~ directly at the start of a line is ignored
                    if (currentLine.length() > 0) {
                        wrappedLines[lineIndex] = currentLine.substring(0, currentLine.length() - 1);
                    } else {
                        wrappedLines[lineIndex] = "";
                    }
                    lineIndex++;
                }
                currentLine = "";
                lineChars = 0;
                lastStopIndex = 0;
            }
            //wrap line if too long or at the end of the text
            if (pixelWidth >= wrapLength || index >= text.length() - 1) {
                // No punctuation on this line: either the text ends here and the line is kept
                // whole, or the line breaks just before the character that did not fit.
                if (lastStopIndex <= 0) {
                    if (pixelWidth < wrapLength) {
                        //No puncuation, the string is too short though
                        wrappedLines[lineIndex] = currentLine.substring(0, currentLine.length());
                        return lineIndex + 1;
                    }
                    // At 150 px such a line keeps 14 characters, and the 15th starts the next
                    // line.
                    if (currentLine.length() > 0) {
                        wrappedLines[lineIndex] = currentLine.substring(0, currentLine.length() - 1);
                    } else {
                        wrappedLines[lineIndex] = "";
                    }
                    index--; //re-read the char that did not fit
                    lineIndex++;
                    currentLine = "";
                    lineChars = 0;
                    lastStopIndex = 0;
                } else {
                    // With punctuation: keep the whole line if the text ends here within the
                    // limit, otherwise break after the last punctuation mark.
                    if (pixelWidth < wrapLength) {
                        //at end of string, the rest fits
                        wrappedLines[lineIndex] = currentLine.substring(0, currentLine.length());
                        return lineIndex + 1;
                    }
                    //break the line at the last puncuation character
                    wrappedLines[lineIndex] = currentLine.substring(0, lastStopIndex);
                    // The loop's index++ resumes reading just after the punctuation mark, so the
                    // characters after it are read again for the next line.
                    index = lastStop;
                    lineIndex++;
                    currentLine = "";
                    lineChars = 0;
                    lastStopIndex = 0;
                }
            }
        }
        // Reached when the text is empty, giving 0 lines, or when the last character was handled
        // without one of the returns above.
        return lineIndex;
    }

    /**
     * Draws the lines of wrappedLines from scrollLine for one page, centred on x, with lines
     * spaced by the fixed font height plus a gap. It also stores the page size in linesPerPage for
     * the scrolling screens. It depends on wrapText having filled wrappedLines first.
     */
    private void drawWrappedText(Graphics g, int x, int y, int alignment, int maxHeight) {
        // The 10 px fixed height gives a line step of 13 px for alignment 0 and 14 px for other
        // values.
        setFontMetrics(0);
        //Account for a 2 pixel rise from line to line
        int linePixelDrop = fontHeight + (2 + 2 - (alignment == 0 ? 1 : 0));
        //Determine how much text can fit on the screen
        linesPerPage = maxHeight / linePixelDrop;
        //Draw the text
        for (int i = scrollLine; i < scrollLine + linesPerPage; i++) {
            // Null entries past the end of the text are skipped, so a short text leaves the rest
            // of the page blank.
            if (wrappedLines[i] != null) {
                // Alignment 2 draws plain text; the other values add the red outline, as in the
                // popup.
                if (alignment != 2) {
                    //draw a red outline around the text
                    g.setColor(0x00FF0000);
                    g.drawString(wrappedLines[i], x - 1, y + ((i - scrollLine) * linePixelDrop) - 1, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(wrappedLines[i], x - 1, y + ((i - scrollLine) * linePixelDrop) + 1, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(wrappedLines[i], x + 1, y + ((i - scrollLine) * linePixelDrop) + 1, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(wrappedLines[i], x + 1, y + ((i - scrollLine) * linePixelDrop) - 1, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0x00FBDD4B);
                }
                g.drawString(wrappedLines[i], x, y + ((i - scrollLine) * linePixelDrop), Graphics.HCENTER | Graphics.TOP);
            }
        }

    }

    /**
     * Linear congruential step kept to 24 bits; the result uses bits 8 to 23, reduced modulo
     * bounds. bounds must be positive, and the result lies from 0 to bounds - 1. From a seed of 0,
     * the next seed is 11, and 11 >>> 8 is 0, so the call returns 0.
     */
    private int nextRandom(int bounds) {
        // Masking to 24 bits keeps the seed non-negative, so the shifted value and the remainder
        // are never negative.
        randomSeed = (randomSeed * -554899859 + 11) & 0x00FFFFFF;
        return (randomSeed >>> 8) % bounds;
    }

}
