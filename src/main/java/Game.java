import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Game extends FullCanvas implements Runnable, CommandListener {

    public static short screenWidth = 128;
    public static short screenHeight = 128;
    public static short centerX;
    public static short centerY;
    public static int tileSize = 32;
    static Image frameImage;
    static Image backgroundImage;
    static Image[] tileImages;
    static Image[] bgFrames;
    static Image[] barImages = new Image[6];
    static Image bgImage;
    static Image cursorImage;
    static Image[] badgeImages;
    static Image backgroundImage2;
    static Image overlayImage;
    static Image bannerImage2;
    static Image[] buttonImages = new Image[2];
    static Image[] buttonImages2 = new Image[2];
    static Image[] arrowImages2 = new Image[2];
    static Image[] arrowImages3 = new Image[2];
    static Image bannerImage3;
    static Image[] buttonImages3 = new Image[2];
    public static final byte[][] sequenceTable = {{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8},
            {14, 14, 10, 12}, {13, 13, 10, 11}};
    public static final byte[][] specTable = {{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9},
            {0, 9, 0, 10, 0, 0, 24, 4}, {2, 16, 2, 17, 2, 3, 25, 7}};
    public static final byte[][] offsetTable = {{5, 0, 5, 1, 5, 2, 12, 2}, {4, 0, 4, 1, 5, 1, 4, 0},
            {6, 0, 6, 1, 5, 1, 13, 2}, {5, 0, 5, 1, 5, 0, 5, 0}, {8, 2, 8, 3, 5, 1, 5, 1}, {1, 0, 1, 1, 3, 0, 12, 2},
            {1, 0, 1, 1, 1, 1, 0, 0}};
    static Image shadowImage;
    static Image cornerImage;
    static Image panelImage;
    static Image[] spriteImages = new Image[5];
    static Image[] iconImages = new Image[16];
    static Image[] arrowImages = new Image[4];
    static Image[] animFramesA = new Image[13];
    static Image[] altHeadImages = new Image[13];
    static Image[] animFramesB = new Image[13];
    static Image[] animFramesC = new Image[13];
    static Image[] eastAltImages = new Image[13];
    public Image[] animTiles = new Image[13];
    public Image[] attack2Images = new Image[13];
    static Image[] npcImages = new Image[13];
    static Image[] effectImages = new Image[13];
    static Image[] iconImages2 = new Image[13];
    public Image[] attack1EnemyImages = new Image[13];
    public Image[] attack2EnemyImages = new Image[13];
    public static String[] stringTable = null;
    public static byte[][] dataTable = null;
    public int frameTick;
    public int menuIndex;
    public int frameCount;
    public long lastTime;
    public static boolean canvasReady;
    public static boolean musicEnabled;
    public static boolean soundEnabled = true;
    public static boolean paused = false;
    public static int currentSound = -1;
    public static int pendingLoop;
    public static int counter;
    public static final String[] musicNames = {"main_theme", "bg_story", "bg_good", "bg_bad", "battle_good", "camp",
            "victory", "gameover"};
    public static Player[] musicPlayers;
    public static Player currentPlayer;
    public static boolean[] flags;
    public static int selectedIndex2 = -1;
    public static int cursorX;
    public static int cursorY;
    public static String[] keySequences = {"1248124821", "18241824"};
    public StringBuffer messageBuffer;
    public static Text resources;
    public static String[] menuItems;
    public static Random random = new Random();
    public static Font font = Font.getDefaultFont();
    public static final int lineHeight = font.getHeight() + 1;
    public static final int textBaseline = font.getBaselinePosition() + 6;
    public static int boxX;
    public static int boxY;
    public static int boxRight;
    public static int boxBottom;
    public static int visibleRows;
    public static int firstLine;
    public static int lineOffset;
    public static boolean textScrolling;
    public static byte previousScreen;
    public static byte cancelScreen;
    public static byte screenState;
    public static byte pendingScreen = -1;
    public static byte menuLevel;
    public static byte selectedIndex;
    public static byte menuCursor;
    public static int shakeTimer;
    public static long currentTime;
    public static long flashStartMs;
    public static long flashDurationMs;
    public static long blinkTimeMs;
    public static boolean autoPlay;
    public static boolean showGrid = false;
    public static boolean showRange = false;
    public static boolean needsRedraw;
    public static boolean inputLocked;
    public static boolean turnEnded;
    public static boolean enemyTurn;
    public static boolean gameOver;
    public static byte turn;
    public static byte filterMode;
    public static byte phase;
    public static byte level = 1;
    public static byte[][] mapData = null;
    public static int mapWidth;
    public static int mapHeight;
    public static int viewCol;
    public static int viewRow;
    public static int viewCols;
    public static int viewRows;
    public static boolean bannerShaking;
    public static Vector units;
    public static Vector enemies = new Vector();
    public static byte unitCount = 0;
    public static Vector effects = new Vector();
    public static boolean fadingOut;
    public static boolean fadingIn;
    public static int effectTimer;
    public static int animFrame;
    public static int markX = 0;
    public static int markY = 0;
    public static int moveRange;
    public static int moveX;
    public static int moveY;
    public static int moveSteps;
    public static boolean moving;
    public static boolean attacking;
    public static int score = 0;
    public static boolean victory;
    public static int rounds;
    public static String[] dialogLines;
    public static String[] nameTexts;
    public static String[] infoTexts;
    public static String[] helpTexts;
    public static Vector messages = new Vector();
    public static byte messageType;
    public static boolean messageVisible;
    public static final byte[] tileTypes = {0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1,
            -1, -1, -1, 8, 2, 3, 13, 11, 8, 3, 13, 12, 15};
    private static boolean commandHandled;
    public static boolean errorScreen = false;
    private static Image splashImage;
    public static boolean loaded = false;
    public static byte loadStep = 0;
    public static short loadTimer = 0;
    public static int lastKey = -1;
    public static boolean firstRun = true;
    public static ConfirmTexts confirmTexts = new ConfirmTexts();
    public static int limit = 999;
    public static int cameraZoom;
    public static int zoomStep;
    public static boolean showMenu;
    public static boolean showInfo;
    public static boolean showHelp;
    public static boolean hintsEnabled = true;
    public static boolean cheatEnabled = false;
    public static boolean debugMode = false;
    public static Vector queue = new Vector();
    public static boolean saving = false;
    public static byte saveSlot;
    public static int saveTimer;
    public static byte dialogIndex;
    public static int selectedUnit = -1;
    public static int targetUnit = -1;
    public static boolean showDialog = false;
    public static boolean firstStep = true;
    public static short speed = 70;
    public static byte direction;
    public static Entity activeEntity;
    public static int activeX;
    public static int activeY;
    public static final short[][] slotPositions = {{76, 55}, {45, 61}, {108, 61}, {8, 61}, {141, 61}, {37, 79},
            {114, 79}, {25, 92}, {127, 92}};
    public static byte[][] slotGroups = {{3, 1, 0, 2, 4}, {5, 6}, {7, 8}};
    private static int mg = 0;
    private static short[] xTable;
    private static short[] yTable;
    private static String[][] menuTexts;
    private static byte[] menuFlags;
    private static int scrollIndex = 0;
    private static int scrollLimit = 0;
    private static int slotX;
    private static int slotY;
    private static int slotW;
    private static int slotH;
    private static String[][] slotNames = (String[][]) null;
    private static int slotIndex;
    private static int hitCount;
    private static int missCount;
    private static int killCount;
    private static int comboCount = 0;
    private static int comboTimer = 0;
    public static byte[][] grid = new byte[3][3];
    private static Command leftCommand;
    private static Command rightCommand;
    public static boolean hasLeftCommand;
    public static boolean hasRightCommand;
    public static byte langIndex = 0;
    public static byte fontSize = 0;

    public Game() {
        commandHandled = false;
        Game.needsRedraw = true;

        Game.musicEnabled = true;
        Game.canvasReady = true;
        frameTick = 0;
        menuIndex = 0;
        Game.filterMode = 0;
        initScreenSize();
        loadSettings();
    }

    public final void initScreenSize() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        if (screenHeight > 240) {
            tileSize = 40;
        }
    }

    public final void loadSettings() {
        messageBuffer = new StringBuffer();

        try {
            loadOptions(readRecord("slg", 0));
        } catch (Exception ex) {
        }
    }

    public final void drawConfirmMenu(Graphics g) {
        clearScreen(g);
        g.setColor(0xffffff);
        int startX = 0;
        int startY = 0;
        g.drawString(ConfirmTexts.prompt, 0, 0, 0);
        g.setColor(0x8BA5BE);
        if (paused) {
            g.fillRect(0, 25, 100, lineHeight);
        } else {
            g.fillRect(0, 50, 100, lineHeight);
        }
        g.setColor(0xffff00);
        g.drawString("C\u00f3", 0, 25, 0);
        g.drawString("Kh\u00f4ng", 0, 50, 0);
    }

    public final void drawLangList(Graphics g) {
        clearScreen(g);
        if (Text.lines == null) {
            return;
        }
        int startX = 0;
        if (firstLine > 0) {
            g.drawImage(arrowImages[0], centerX, screenHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (firstLine < Text.lines.length - visibleRows) {
            g.drawImage(arrowImages[1], centerX, screenHeight,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        int count = Text.lines.length;
        int textY = 10;
        g.setColor(16777215);
        for (int line = firstLine; line < firstLine + visibleRows && line < count; ++line) {
            g.drawString(Text.lines[line], centerX, textY, Graphics.TOP
                    | Graphics.HCENTER);
            textY += lineHeight;
        }
        int arrowW = arrowImages[2].getWidth();
        int arrowH = arrowImages[2].getHeight();
    }

    private void drawLoadingBar(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, centerY - lineHeight, screenWidth, (lineHeight << 1) + 1);
        ++shakeTimer;
        int leftPad = 0;
        int topPad = 0;
        int bottomPad = 0;
        int dotX = (screenWidth - 56) >> 1;
        int unused = 0;
        int phase = shakeTimer / 2;
        // seven dots, the highlighted one moves with the timer
        for (int dot = 0; dot < 7; ++dot) {
            g.setColor(13882323);
            g.fillRect(dotX, centerY - 3, 6, 6);
            if (phase % 7 == dot) {
                g.setColor(8421504);
                g.fillRect(dotX - 1, centerY - 3 - 1, 8, 8);
            }
            dotX += 8;
        }
    }

    public final void showNotify() {
        pauseAudio();
    }

    public final void hideNotify() {
        pauseAudio();
        if (Game.musicEnabled && !errorScreen) {
            if (currentPlayer != null && flags[0] && cursorY == -1) {
                Game.currentSound = cursorX;
                Game.pendingLoop = cursorY;
            }
            stopMusic();
        }
        if (screenState != 29 && screenState != 30 && screenState != 32
                && screenState != 33 && screenState != 31) {
            errorScreen = true;
        }
    }

    public final void run() {
        try {
            loadResources("/1.pak", false, -1);
        } catch (Exception ex) {
        }
        try {
            splashImage = Image.createImage("/cmcc.png");
        } catch (Exception ex) {
        }
        screenState = 1;
        repaintNow();
        showLogoSplash();
        repaintNow();
        loadLanguageAndFires();
        repaintNow();
        loadAllImages();
        commandHandled = true;
        long frameStart;
        byte frameBudget;
        while (commandHandled) {
            frameStart = System.currentTimeMillis();
            if (!errorScreen) {
                if (Game.currentSound >= 0) {
                    --counter;
                    if (counter <= 0) {
                        playMusic(Game.currentSound, Game.pendingLoop);
                        if (Game.currentPlayer != null
                                && Game.currentPlayer.getState() == Player.STARTED) {
                            Game.currentSound = -1;
                        }
                    }
                }
                updateGame();
                repaint();
                serviceRepaints();
            }
            frameBudget = 65;
            int waitMs;

            if ((waitMs = frameBudget - (int) (System.currentTimeMillis() - frameStart)) < 5) {
                waitMs = 5;
            }

            if (waitMs > 0) {
                try {
                    Thread.sleep((long) waitMs);
                } catch (Exception ex) {
                }
            }
        }

        stopMusic();
        if (GameMIDlet.display != null) {
            GameMIDlet.instance.destroyApp(true);
        }

    }

    public static final void createMusicArrays() {
        musicPlayers = new Player[musicNames.length];
        flags = new boolean[musicNames.length];
    }

    public static final void loadMusic(int index) {
        try {
            Game.flags[index] = false;
            InputStream stream = openResource(Game.musicNames[index] + ".mid");
            Game.musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
            Game.flags[index] = true;
        } catch (Exception ex) {
        }

    }

    public final static void stopMusic() {
        try {
            if (Game.currentPlayer != null) {
                Game.currentPlayer.stop();
                Game.currentPlayer.deallocate();
                Game.currentPlayer = null;
                Game.selectedIndex2 = -1;
                cursorX = -1;
            }
        } catch (Exception ex) {
        }
    }

    public final static void playMusic(int sound, int loop) {
        if (!Game.musicEnabled) {
            return;
        }
        if (Game.selectedIndex2 == sound) {
            return;
        }
        if (!Game.flags[sound]) {
            return;
        }
        try {
            if (Game.currentPlayer != null) {
                Game.currentPlayer.stop();
                Game.currentPlayer.deallocate();
            }
            if (loop == 0) {
                loop = -1;
            }
            if (errorScreen) {
                Game.currentSound = sound;
                Game.pendingLoop = loop;
            } else {
                Game.currentPlayer = musicPlayers[sound];
                Game.currentPlayer.setLoopCount(loop);
                Game.currentPlayer.start();
                Game.selectedIndex2 = sound;
                cursorX = sound;
                cursorY = loop;
            }
        } catch (Exception ex) {
        }
    }

    public final void updateGame() {
        Game.currentTime += 50L;
        if (Game.fadingOut) {
            updateScrollUp();
            return;
        }
        if (Game.fadingIn) {
            updateScrollDown();
            return;
        }
        if (Game.bannerShaking
                && Game.currentTime - Game.flashStartMs >= Game.flashDurationMs) {
            Game.bannerShaking = false;
        }
        if (Game.currentTime - Game.blinkTimeMs >= 300L) {
            Game.blinkTimeMs = Game.currentTime;
            Game.autoPlay = !Game.autoPlay;
        }
        switch (screenState) {
            case 4:
                updateMainMenu();
                break;
            case 5:
            case 6:
            case 28:
                updateOptionList();
                break;

            case 7:
                updateBattleRound();
                break;
            case 8:
                updateStageClear();
                break;
            case 9:
                updateTextBox();
                break;
            case 10:
                updateSaveMenu();
                break;
            case 11:
                updateEnding();
                break;
            case 12:
                updateTurn();
                break;
            case 15:
                break;
            case 13:
            case 16:
                break;
            case 14:
                updateScroll();
                break;
            case 17:
                handleScrolling();
                break;
            case 18:
                handleKeys();
                break;
            case 19:
                loadBattleBackground();
                break;
            case 20:
            case 33:
                saveGame();
                break;
            case 21:
                loadGame();
                break;
            case 22:
            case 23:
                handleBattleInput();
                break;
            case 24:
                quitToMenu();
            default:
                break;
            case 29:
                updateStoryScreen();
                break;
            case 30:
                handleMenuNav();
                return;
            case 31:
                handleMapNav();
                return;
            case 32:
                updateWait();
                return;
            case 25:
                updateDialog();
                return;
            case 26:
                updateResultScreen();
                return;
            case 27:
                updateTransition();
                return;

        }
    }

    public final void showLogoSplash() {
        try {
            Thread.sleep(1500L);
        } catch (Exception ex) {
        }
        splashImage = null;
        System.gc();
        try {
            frameImage = Image.createImage("/logo.png");
        } catch (Exception ex) {
        }
        shakeTimer = 0;
        changeScreen((byte) 2);
    }

    public final void loadLanguageAndFires() {
        long start = System.currentTimeMillis();
        try {
            Text.load("/lang.dat", false);
        } catch (Exception ex) {
        }
        resources = new Text();
        for (int i = 0; i < arrowImages3.length; ++i) {
            arrowImages3[i] = loadImage("fire" + (i + 1));
        }
        bannerImage2 = loadImage("loading_icon");
        long elapsed = System.currentTimeMillis() - start;
        try {
            Thread.sleep(1500L - elapsed);
        } catch (Exception ex) {
        }
        frameImage = null;
        System.gc();
        shakeTimer = 0;
        changeScreen((byte) 3);
    }

    public final void loadAllImages() {
        setProgress(18);
        createMusicArrays();
        int i;
        for (i = 0; i < musicNames.length; ++i) {
            loadMusic(i);
            setProgress(19 + i);
        }
        bgFrames = new Image[5];
        for (i = 0; i < bgFrames.length; ++i) {
            bgFrames[i] = loadImage("cursor_0" + i);
        }
        setProgress(30);
        tileImages = new Image[37];
        for (i = 0; i < 37; ++i) {
            tileImages[i] = loadImage("map-" + (i + 1));
        }
        setProgress(40);
        bgImage = loadImage("alpha_00");
        setProgress(42);
        badgeImages = new Image[15];
        for (i = 0; i < 15; ++i) {
            badgeImages[i] = loadImage("weapon_" + i);
        }
        setProgress(44);
        int count = spriteImages.length;
        for (i = 0; i < count; ++i) {
            spriteImages[i] = loadImage("title" + i);
        }
        setProgress(48);
        for (i = 0; i < 13; ++i) {
            switch (i) {
                case 8:
                    animFramesA[i] = loadTintedImage("head_1", 2);
                    break;
                case 9:
                    animFramesA[i] = loadTintedImage("head_1", 4);
                    break;
                case 10:
                    animFramesA[i] = loadTintedImage("head_1", 6);
                    break;
                case 11:
                    animFramesA[i] = loadTintedImage("head_1", 8);
                    break;
                case 12:
                    animFramesA[i] = loadTintedImage("head_2", 10);
                    break;
                default:
                    animFramesA[i] = loadImage("head_" + i);
            }
        }
        setProgress(50);
        count = animFramesB.length;
        for (i = 0; i < count; ++i) {
            if (i != 2) {
                animFramesB[i] = loadImage("stand1_" + i);
            }
        }
        setProgress(54);
        count = animFramesC.length;
        for (i = 0; i < count; ++i) {
            if (i != 2) {
                animFramesC[i] = loadImage("stand2_" + i);
            }
        }
        setProgress(56);
        count = animTiles.length;
        for (i = 0; i < count; ++i) {
            if (i != 2) {
                animTiles[i] = loadImage("attack1_" + i);
            }
        }
        setProgress(60);
        count = attack2Images.length;
        for (i = 0; i < count; ++i) {
            if (i != 2) {
                attack2Images[i] = loadImage("attack2_" + i);
            }
        }
        setProgress(64);
        animFramesB[2] = loadTintedImage("stand1_0", 0);
        animFramesC[2] = loadTintedImage("stand2_0", 0);
        animTiles[2] = loadTintedImage("attack1_0", 0);
        attack2Images[2] = loadTintedImage("attack2_0", 0);
        setProgress(66);
        count = effectImages.length;
        for (i = 0; i < count; ++i) {
            if (i != 0 && i != 1 && i != 3) {
                effectImages[i] = loadImage("stand1_" + i + "_e");
            }
        }
        setProgress(70);
        count = iconImages2.length;
        for (i = 0; i < count; ++i) {
            if (i != 0 && i != 1 && i != 3) {
                iconImages2[i] = loadImage("stand2_" + i + "_e");
            }
        }
        setProgress(74);
        count = attack1EnemyImages.length;
        for (i = 0; i < count; ++i) {
            if (i != 0 && i != 1 && i != 3) {
                attack1EnemyImages[i] = loadImage("attack1_" + i + "_e");
            }
        }
        setProgress(78);
        count = attack2EnemyImages.length;
        for (i = 0; i < count; ++i) {
            if (i != 0 && i != 1 && i != 3) {
                attack2EnemyImages[i] = loadImage("attack2_" + i + "_e");
            }
        }
        setProgress(81);
        count = animFramesA.length;
        for (i = 0; i < count && i < 8; ++i) {
            if (animFramesA[i] != null) {
                altHeadImages[i] = loadTintedImage("head_" + i, -1);
            }
        }
        altHeadImages[8] = altHeadImages[1];
        altHeadImages[9] = altHeadImages[1];
        altHeadImages[10] = altHeadImages[1];
        altHeadImages[11] = altHeadImages[1];
        altHeadImages[12] = altHeadImages[2];
        setProgress(83);
        count = animFramesB.length;
        for (i = 0; i < count; ++i) {
            if (animFramesB[i] != null) {
                if (i == 2) {
                    eastAltImages[i] = eastAltImages[0];
                } else {
                    eastAltImages[i] = loadTintedImage("stand1_" + i, -1);
                }
            }
        }
        setProgress(86);
        count = effectImages.length;
        for (i = 0; i < count; ++i) {
            if (effectImages[i] != null) {
                npcImages[i] = loadTintedImage("stand1_" + i + "_e", -1);
            }
        }
        setProgress(90);
        barImages[0] = loadImage("portraits0");
        setProgress(92);
        for (i = 0; i < buttonImages.length; ++i) {
            if (i != 1) {
                buttonImages[i] = loadImage("cloud" + (i + 1));
            }
        }
        for (i = 0; i < buttonImages2.length; ++i) {
            buttonImages2[i] = loadImage("lighting" + (i + 1));
        }
        backgroundImage2 = loadImage("fight_wind");
        bannerImage3 = loadImage("smoke");
        for (i = 0; i < arrowImages2.length; ++i) {
            arrowImages2[i] = loadImage("bomb" + (i + 1));
        }
        setProgress(96);
        for (i = 0; i < buttonImages3.length; ++i) {
            buttonImages3[i] = loadImage("addhp" + (i + 1));
        }
        count = iconImages.length;
        for (i = 0; i < count; ++i) {
            iconImages[i] = loadImage("icon" + i);
        }
        count = arrowImages.length;
        for (i = 0; i < count; ++i) {
            arrowImages[i] = loadImage("arrow" + i);
        }
        setProgress(100);
        cornerImage = loadImage("corner");
        shadowImage = loadImage("font");
        cursorImage = loadImage("buttons");
        changeScreen((byte) 4);
    }

    public final void updateMainMenu() {
        if (isKeyPressed(4)) {
            stepMenuIndex(-1);
        } else if (isKeyPressed(8)) {
            stepMenuIndex(1);
        } else if (isKeyPressed(1024) || isKeyPressed(16)) {
            if (isMenuItem(2)) {
                changeScreen((byte) 23);
            } else if (isMenuItem(0)) {
                changeScreen((byte) 8);
            } else if (isMenuItem(4)) {
                changeScreen((byte) 5);
            } else if (isMenuItem(3)) {
                changeScreen((byte) 18);
            } else if (isMenuItem(42)) {
                changeScreen((byte) 6);
            } else if (isMenuItem(36)) {
                changeScreen((byte) 28);
            } else if (isMenuItem(5)) {
                commandHandled = false;
            }
        }
        if (cameraZoom > 0 && --cameraZoom > 0) {
            return;
        }
        ++animFrame;
        if (animFrame > 8) {
            animFrame = 6;
        }
        setZoom(2);
    }

    public final void updateOptionList() {
        if (isKeyPressed(4)) {
            if (screenState == 5) {
                moveMenuIndex(11, -1);
                if (selectedIndex == 0) {
                    showTextBox(Text.get(10), screenWidth - 10,
                            30, screenHeight - 10,
                            (screenHeight - 40) / lineHeight);
                } else {
                    showTextBox(Text.getText(279 + selectedIndex - 1, true),
                            screenWidth - 10, 30, screenHeight - 10,
                            (screenHeight - 40) / lineHeight);
                }
                return;
            }
        } else if (isKeyPressed(8)) {
            if (screenState == 5) {
                moveMenuIndex(11, 1);
                if (selectedIndex == 0) {
                    showTextBox(Text.get(10), screenWidth - 10,
                            30, screenHeight - 10,
                            (screenHeight - 40) / lineHeight);
                } else {
                    showTextBox(Text.getText(279 + selectedIndex - 1, true),
                            screenWidth - 10, 30, screenHeight - 10,
                            (screenHeight - 40) / lineHeight);
                }
                return;
            }
        } else if (isKeyPressed(2)) {
            if (firstLine < Text.lines.length - visibleRows) {
                ++firstLine;
                return;
            }
        } else if (isKeyPressed(1)) {
            if (firstLine > 0) {
                --firstLine;
                return;
            }
        } else if (isKeyPressed(2048)) {
            changeScreen(cancelScreen);
        }
    }

}
