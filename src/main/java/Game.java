import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable, CommandListener {

    public static short screenWidth = 128;
    public static short screenHeight = 128;
    public static short centerX;
    public static short centerY;
    public static int statusBarHeight = 32;
    static Image logoImage;
    static Image introImage;
    static Image overlayImage;
    static Image[] tileImages;
    static Image[] cursorFrames;
    static Image[] portraitImages = new Image[6];
    static Image rangeImage;
    static Image softKeyImage;
    static Image arrowImage;
    static Image[] weaponImages;
    static Image windImage;
    static Image fightBackground;
    static Image loadingIcon;
    static Image[] cloudImages = new Image[2];
    static Image[] lightningImages = new Image[2];
    static Image[] bombImages = new Image[2];
    static Image[] fireImages = new Image[2];
    static Image smokeImage;
    static Image[] healImages = new Image[2];
    public static final byte[][] weaponFrameSets = new byte[][]{{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8}, {14, 14, 10, 12}, {13, 13, 10, 11}};
    public static final byte[][] weaponOffsetSets = new byte[][] {
    	{ 4, 15, 4, 16, 0, 1, 24, 6 }, { 3, 14, 4, 15, 0, 1, 26, 9 }, { 0, 9, 0, 10, 0, 0, 24, 4 }, { 2, 16, 2, 17, 2, 3, 25, 7 }
    };
    public static final byte[][] headOffsets = {{5, 0, 5, 1, 5, 2, 12, 2}, {4, 0, 4, 1, 5, 1, 4, 0},
            {6, 0, 6, 1, 5, 1, 13, 2}, {5, 0, 5, 1, 5, 0, 5, 0}, {8, 2, 8, 3, 5, 1, 5, 1}, {1, 0, 1, 1, 3, 0, 12, 2},
            {1, 0, 1, 1, 1, 1, 0, 0}};
    static Image fontImage;
    static Image cornerImage;
    static Image campImage;
    static Image[] titleImages = new Image[5];
    static Image[] iconImages = new Image[16];
    static Image[] arrowImages = new Image[4];
    static Image[] headImages = new Image[13];
    static Image[] greyHeadImages = new Image[13];
    static Image[] stand1Images = new Image[13];
    static Image[] stand2Images = new Image[13];
    static Image[] greyStand1Images = new Image[13];
    public Image[] attack1Images = new Image[13];
    public Image[] attack2Images = new Image[13];
    static Image[] greyStand1EnemyImages = new Image[13];
    static Image[] stand1EnemyImages = new Image[13];
    static Image[] stand2EnemyImages = new Image[13];
    public Image[] attack1EnemyImages = new Image[13];
    public Image[] attack2EnemyImages = new Image[13];
    public static String[]   resourceNames = null;
    public static byte[][] resourceData = null;
    public int heldKeys;
    public int latestKey;
    public int pressedKeys;
    public long lastTime;
    public static boolean battleAnimationOn;
    public static boolean musicEnabled;
    public static boolean soundEnabled = true;
    public static boolean isLoading = false;
    public static int pendingMusic = -1;
    public static int pendingLoop;
    public static int resumeDelay;
    public static final String[] musicNames = {"main_theme", "bg_story", "bg_good", "bg_bad", "battle_good", "camp",
            "victory", "gameover"};
    public static Player[] players;
    public static Player currentPlayer;
    public static boolean[] musicLoaded;
    public static int playingMusic = -1;
    public static int lastMusic;
    public static int lastMusicLoop;
    public static String[] codeStrings = new String[] {"1248124821", "18241824"};
    public StringBuffer codeBuffer;
    public static Text resources;
    public static String[] labels;
    public static Random random = new Random();
    public static Font font = Font.getDefaultFont();
    public static final int lineHeight = font.getHeight() + 1;
    public static final int baselineOffset = font.getBaselinePosition() + 6;
    public static int scrollTextY;
    public static int infoPanelScrollX;
    public static int textBottom;
    public static int textTop;
    public static int visibleRows;
    public static int firstLine;
    public static int textWrapWidth;
    public static boolean textFading;
    public static byte textFadeLevel;
    public static byte cancelScreen;
    public static byte screenState;
    public static byte menuType = -1;
    public static byte previousCampMenu;
    public static byte selectedIndex;
    public static byte prevSelectedItem;
    public static int timer;
    public static long currentTime;
    public static long shakeStartMs;
    public static long shakeDurationMs;
    public static long blinkTimeMs;
    public static boolean blinkOn;
    public static boolean confirmPending = false;
    public static boolean showRange = false;
    public static boolean cursorVisible;
    public static boolean cursorMovable;
    public static boolean battleActive;
    public static boolean cursorOnUnit;
    public static boolean gameOver;
    public static byte stageBeforeLoad;
    public static byte currentStage;
    public static byte battlePhase;
    public static byte stageTurn = 1;
    public static byte[][] map = null;
    public static int mapRows;
    public static int mapColumns;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int cameraX;
    public static int cameraY;
    public static boolean timedShaking;
    public static Vector pathCells;
    public static Vector targetUnits = new Vector();
    public static byte targetIndex = 0;
    public static Vector actionQueue = new Vector();
    public static boolean fadingOut;
    public static boolean fadingIn;
    public static int fadeWidth;
    public static int animFrame;
    public static int scrollY = 0;
    public static int scrollX = 0;
    public static int headerHeight;
    public static int pageHeight;
    public static int pageWidth;
    public static int listMaxScroll;
    public static boolean columnScrolling;
    public static boolean pageScrolling;
    public static int scrollDirection = 0;
    public static boolean scrollActive;
    public static int scrollProgress;
    public static String[] secondPageValues;
    public static String[] firstPageValues;
    public static String[] thirdPageValues;
    public static String[] thirdPageLabels;
    public static Vector availableItems = new Vector();
    public static byte chosenItem;
    public static boolean hintVisible;
    public static final byte[] symbolIcons = {0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1,
            -1, 8, 2, 3, 13, 11, 8, 3, 13, 12, 15};
    private static boolean running;
    public static boolean paused = false;
    private static Image splashImage;
    public static boolean campActive = false;
    public static byte lostUnitCount = 0;
    public static short turnCounter = 0;
    public static int pendingTip = -1;
    public static boolean phaseStartPending = true;
    public static ConfirmTexts battleData = new ConfirmTexts();
    public static int pendingDialog = 999;
    public static int delayFrames;
    public static int scriptStep;
    public static boolean freePlay;
    public static boolean goalBannerShown;
    public static boolean bannerSkippable;
    public static boolean hintsEnabled = true;
    public static boolean stageWon = false;
    public static boolean restartPending = false;
    public static Vector smokePuffs = new Vector();
    public static boolean frameShaking = false;
    public static byte queueIndex;
    public static int moveDelay;
    public static byte actionState;
    public static int moveTargetX = -1;
    public static int moveTargetY = -1;
    public static boolean hasMoreText = false;
    public static boolean firstIntroPass = true;
    public static short boardTop = 70;
    public static byte campUnitId;
    public static Unit activeActor;
    public static int columnIndex;
    public static int layoutRow;
    public static final short[][] slotPositions = {{76, 55}, {45, 61}, {108, 61}, {8, 61}, {141, 61}, {37, 79},
            {114, 79}, {25, 92}, {127, 92}};
    public static byte[][] campSlotLayout = {{3, 1, 0, 2, 4}, {5, 6}, {7, 8}};
    private static int itemCount = 0;
    private static short[] itemHeights;
    private static short[] itemOffsets;
    private static String[][] menuTexts;
    private static byte[] itemValues;
    private static int scrollOffset = 0;
    private static int scrollLimit = 0;
    private static int listWidth;
    private static int listHeight;
    private static int listX;
    private static int listY;
    private static String[][] descriptionLines = null;
    private static int infoWidth;
    private static int infoHeight;
    private static int infoX;
    private static int infoY;
    private static int infoScroll = 0;
    private static int infoTextHeight = 0;
    public static byte[][] saveSlots = new byte[3][3];
    private static Command leftCommand;
    private static Command cancelCommand;
    public static boolean hasLeftCommand;
    public static boolean hasRightCommand;
    public static byte leftSoftKey = 0;
    public static byte rightSoftKey = 0;

    public Game() {
        running = false;
        Game.cursorVisible = true;

        Game.musicEnabled = true;
        Game.battleAnimationOn = true;
        heldKeys = 0;
        latestKey = 0;
        Game.currentStage = 0;
        initScreenSize();
        loadSettings();
    }

    public final void initScreenSize() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        if (screenHeight > 240) {
            statusBarHeight = 40;
        }
    }

    public final void loadSettings() {
        codeBuffer = new StringBuffer();

        try {
            loadOptions(readRecord("slg", 0));
        } catch (Exception ex) {
        }
    }

    public final void drawConfirmMenu(Graphics g) {
        clearScreen(g);
        g.setColor(0xffffff);
        g.drawString(ConfirmTexts.prompt, 0, 0, 0);
        g.setColor(0x8BA5BE);
        if (isLoading) {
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
        ++timer;
        int dotX = (screenWidth - 56) >> 1;
        int phase = timer / 2;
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
        clearKeys();
    }

    public final void hideNotify() {
        clearKeys();
        if (Game.musicEnabled && !paused) {
            if (currentPlayer != null && musicLoaded[0] && lastMusicLoop == -1) {
                Game.pendingMusic = lastMusic;
                Game.pendingLoop = lastMusicLoop;
            }
            stopMusic();
        }
        if (screenState != 29 && screenState != 30 && screenState != 32
                && screenState != 33 && screenState != 31) {
            paused = true;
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
        running = true;
        long frameStart;
        byte frameBudget;
        while (running) {
            frameStart = System.currentTimeMillis();
            if (!paused) {
                if (Game.pendingMusic >= 0) {
                    --resumeDelay;
                    if (resumeDelay <= 0) {
                        playMusic(Game.pendingMusic, Game.pendingLoop);
                        if (Game.currentPlayer != null
                                && Game.currentPlayer.getState() == Player.STARTED) {
                            Game.pendingMusic = -1;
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
                    Thread.sleep(waitMs);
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
        players = new Player[musicNames.length];
        musicLoaded = new boolean[musicNames.length];
    }

    public static final void loadMusic(int index) {
        try {
            Game.musicLoaded[index] = false;
            InputStream stream = openResource(Game.musicNames[index] + ".mid");
            Game.players[index] = Manager.createPlayer(stream, "audio/midi");
            Game.musicLoaded[index] = true;
        } catch (Exception ex) {
        }

    }

    public final static void stopMusic() {
        try {
            if (Game.currentPlayer != null) {
                Game.currentPlayer.stop();
                Game.currentPlayer.deallocate();
                Game.currentPlayer = null;
                Game.playingMusic = -1;
                lastMusic = -1;
            }
        } catch (Exception ex) {
        }
    }

    public final static void playMusic(int sound, int loop) {
        if (!Game.musicEnabled) {
            return;
        }
        if (Game.playingMusic == sound) {
            return;
        }
        if (!Game.musicLoaded[sound]) {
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
            if (paused) {
                Game.pendingMusic = sound;
                Game.pendingLoop = loop;
            } else {
                Game.currentPlayer = players[sound];
                Game.currentPlayer.setLoopCount(loop);
                Game.currentPlayer.start();
                Game.playingMusic = sound;
                lastMusic = sound;
                lastMusicLoop = loop;
            }
        } catch (Exception ex) {
        }
    }

    public final void updateGame() {
        Game.currentTime += 50L;
        if (Game.fadingOut) {
            updateFadeOut();
            return;
        }
        if (Game.fadingIn) {
            updateFadeIn();
            return;
        }
        if (Game.timedShaking
                && Game.currentTime - Game.shakeStartMs >= Game.shakeDurationMs) {
            Game.timedShaking = false;
        }
        if (Game.currentTime - Game.blinkTimeMs >= 300L) {
            Game.blinkTimeMs = Game.currentTime;
            Game.blinkOn = !Game.blinkOn;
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
                updateCampMenu();
                break;
            case 8:
                updateIntroScroll();
                break;
            case 9:
                prepareCamp();
                break;
            case 10:
                updateBattleIntro();
                break;
            case 11:
                updateBattleMap();
                break;
            case 12:
                updateBattleScene();
                break;
            case 15:
                break;
            case 13:
            case 16:
                break;
            case 14:
                updateEndingScroll();
                break;
            case 17:
                handleScrolling();
                break;
            case 18:
                updateOptions();
                break;
            case 19:
                loadBattleBackground();
                break;
            case 20:
                saveGame();
                break;
            case 21:
                loadGame();
                break;
            case 22:
            case 23:
                updateSlotMenu();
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
            case 33:
                handleDebugInput();
                return;
            case 32:
                updateWait();
                return;
            case 25:
                finishDialog();
                return;
            case 26:
                updateEndingDialog();
                return;
            case 27:
                updateFinalRanking();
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
            logoImage = Image.createImage("/logo.png");
        } catch (Exception ex) {
        }
        timer = 0;
        changeScreen((byte) 2);
    }

    public final void loadLanguageAndFires() {
        long start = System.currentTimeMillis();
        try {
            Text.load("/lang.dat", false);
        } catch (Exception ex) {
        }
        resources = new Text();
        for (int i = 0; i < fireImages.length; ++i) {
            fireImages[i] = loadImage("fire" + (i + 1));
        }
        loadingIcon = loadImage("loading_icon");
        long elapsed = System.currentTimeMillis() - start;
        try {
            Thread.sleep(1500L - elapsed);
        } catch (Exception ex) {
        }
        logoImage = null;
        System.gc();
        timer = 0;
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
        cursorFrames = new Image[5];
        for (i = 0; i < cursorFrames.length; ++i) {
            cursorFrames[i] = loadImage("cursor_0" + i);
        }
        setProgress(30);
        tileImages = new Image[37];
        for (i = 0; i < 37; ++i) {
            tileImages[i] = loadImage("map-" + (i + 1));
        }
        setProgress(40);
        rangeImage = loadImage("alpha_00");
        setProgress(42);
        weaponImages = new Image[15];
        for (i = 0; i < 15; ++i) {
            weaponImages[i] = loadImage("weapon_" + i);
        }
        setProgress(44);
        int count = titleImages.length;
        for (i = 0; i < count; ++i) {
            titleImages[i] = loadImage("title" + i);
        }
        setProgress(48);
        for (i = 0; i < 13; ++i) {
            switch (i) {
                case 8:
                    headImages[i] = loadTintedImage("head_1", 2);
                    break;
                case 9:
                    headImages[i] = loadTintedImage("head_1", 4);
                    break;
                case 10:
                    headImages[i] = loadTintedImage("head_1", 6);
                    break;
                case 11:
                    headImages[i] = loadTintedImage("head_1", 8);
                    break;
                case 12:
                    headImages[i] = loadTintedImage("head_2", 10);
                    break;
                default:
                    headImages[i] = loadImage("head_" + i);
            }
        }
        setProgress(50);
        count = stand1Images.length;
        for (i = 0; i < count; ++i) {
            if (i != 2) {
                stand1Images[i] = loadImage("stand1_" + i);
            }
        }
        setProgress(54);
        count = stand2Images.length;
        for (i = 0; i < count; ++i) {
            if (i != 2) {
                stand2Images[i] = loadImage("stand2_" + i);
            }
        }
        setProgress(56);
        count = attack1Images.length;
        for (i = 0; i < count; ++i) {
            if (i != 2) {
                attack1Images[i] = loadImage("attack1_" + i);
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
        stand1Images[2] = loadTintedImage("stand1_0", 0);
        stand2Images[2] = loadTintedImage("stand2_0", 0);
        attack1Images[2] = loadTintedImage("attack1_0", 0);
        attack2Images[2] = loadTintedImage("attack2_0", 0);
        setProgress(66);
        count = stand1EnemyImages.length;
        for (i = 0; i < count; ++i) {
            if (i != 0 && i != 1 && i != 3) {
                stand1EnemyImages[i] = loadImage("stand1_" + i + "_e");
            }
        }
        setProgress(70);
        count = stand2EnemyImages.length;
        for (i = 0; i < count; ++i) {
            if (i != 0 && i != 1 && i != 3) {
                stand2EnemyImages[i] = loadImage("stand2_" + i + "_e");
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
        count = headImages.length;
        for (i = 0; i < count && i < 8; ++i) {
            if (headImages[i] != null) {
                greyHeadImages[i] = loadTintedImage("head_" + i, -1);
            }
        }
        greyHeadImages[8] = greyHeadImages[1];
        greyHeadImages[9] = greyHeadImages[1];
        greyHeadImages[10] = greyHeadImages[1];
        greyHeadImages[11] = greyHeadImages[1];
        greyHeadImages[12] = greyHeadImages[2];
        setProgress(83);
        count = stand1Images.length;
        for (i = 0; i < count; ++i) {
            if (stand1Images[i] != null) {
                if (i == 2) {
                    greyStand1Images[i] = greyStand1Images[0];
                } else {
                    greyStand1Images[i] = loadTintedImage("stand1_" + i, -1);
                }
            }
        }
        setProgress(86);
        count = stand1EnemyImages.length;
        for (i = 0; i < count; ++i) {
            if (stand1EnemyImages[i] != null) {
                greyStand1EnemyImages[i] = loadTintedImage("stand1_" + i + "_e", -1);
            }
        }
        setProgress(90);
        portraitImages[0] = loadImage("portraits0");
        setProgress(92);
        for (i = 0; i < cloudImages.length; ++i) {
            if (i != 1) {
                cloudImages[i] = loadImage("cloud" + (i + 1));
            }
        }
        for (i = 0; i < lightningImages.length; ++i) {
            lightningImages[i] = loadImage("lighting" + (i + 1));
        }
        windImage = loadImage("fight_wind");
        smokeImage = loadImage("smoke");
        for (i = 0; i < bombImages.length; ++i) {
            bombImages[i] = loadImage("bomb" + (i + 1));
        }
        setProgress(96);
        for (i = 0; i < healImages.length; ++i) {
            healImages[i] = loadImage("addhp" + (i + 1));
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
        fontImage = loadImage("font");
        softKeyImage = loadImage("buttons");
        changeScreen((byte) 4);
    }

    public final void updateMainMenu() {
        if (consumeKey(4)) {
            stepMenuIndex(-1);
        } else if (consumeKey(8)) {
            stepMenuIndex(1);
        } else if (consumeKey(1024) || consumeKey(16)) {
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
                running = false;
            }
        }
        if (delayFrames > 0 && --delayFrames > 0) {
            return;
        }
        ++animFrame;
        if (animFrame > 8) {
            animFrame = 6;
        }
        setDelay(2);
    }

    public final void updateOptionList() {
        if (consumeKey(4)) {
            if (screenState == 5) {
                moveMenuIndex(11, -1);
                if (selectedIndex == 0) {
                    showTextBox(Text.get(10), screenWidth - 10,
                            30, screenHeight - 10,
                            (screenHeight - 40) / lineHeight);
                } else {
                    showTextBox(Text.get(279 + selectedIndex - 1, true),
                            screenWidth - 10, 30, screenHeight - 10,
                            (screenHeight - 40) / lineHeight);
                }
                return;
            }
        } else if (consumeKey(8)) {
            if (screenState == 5) {
                moveMenuIndex(11, 1);
                if (selectedIndex == 0) {
                    showTextBox(Text.get(10), screenWidth - 10,
                            30, screenHeight - 10,
                            (screenHeight - 40) / lineHeight);
                } else {
                    showTextBox(Text.get(279 + selectedIndex - 1, true),
                            screenWidth - 10, 30, screenHeight - 10,
                            (screenHeight - 40) / lineHeight);
                }
                return;
            }
        } else if (consumeKey(2)) {
            if (firstLine < Text.lines.length - visibleRows) {
                ++firstLine;
                return;
            }
        } else if (consumeKey(1)) {
            if (firstLine > 0) {
                --firstLine;
                return;
            }
        } else if (consumeKey(2048)) {
            changeScreen(cancelScreen);
        }
    }

    /**
     * Option screen input: keys 4 and 8 toggle the selected option; otherwise 1 and 2 move, and
     * 2048 saves and leaves.
     */
    public final void updateOptions() {
        if (!consumeKey(4) && !consumeKey(8)) {
            // Move through the option list.
            if (consumeKey(1)) {
                moveMenuIndex(labels.length, -1);
                return;
            } else if (consumeKey(2)) {
                moveMenuIndex(labels.length, 1);
                return;
            }
            // If the cancel action is detected
            if (consumeKey(2048)) {
                // Save options.
                try {
                    // A failed save is ignored, and the screen still changes.
                    byte[] settings = saveOptions();
                    writeRecord("slg", 0, settings);
                } catch (Exception e1) {
                }
                // Go to the previous screen.
                changeScreen(cancelScreen);
                // Read after changeScreen, so it sees screenState as that call leaves it.
                if (screenState == 11) {
                    setState((byte) 1);
                }
            }
        } else {
            // Left and right toggle the selected option.
            if (isMenuItem(11)) {
                battleAnimationOn = !battleAnimationOn;
                return;
            } else if (isMenuItem(12)) {
                musicEnabled = !musicEnabled;
                // Called on every toggle, whichever way the flag moved.
                stopMusic();
                return;
            } else if (isMenuItem(46)) {
                soundEnabled = !soundEnabled;
                return;
            }
        }
    }

    public final void updateIntroScroll() {
        if (Text.lines == null) {
            introImage = null;
            System.gc();
            // Screen 9 is taken only on the first pass with currentStage 0; firstIntroPass then stays
            // false. The same routing is repeated below, and both copies must agree.
            if (firstIntroPass && currentStage == 0) {
                changeScreen((byte) 9);
                firstIntroPass = false;
                return;
            }
            if (currentStage >= 10) {
                changeScreen((byte) 26);
                return;
            }
            changeScreen((byte) 10);
            return;
        }
        // Scroll the text up by one pixel, advancing a line when a full line has passed.
        scrollTextY--;
        if (scrollTextY < textTop) {
            // scrollTextY stays between textTop and textTop + lineHeight. Example: textTop 20,
            // lineHeight 13, scrollTextY falls to 19; it becomes 20 + 13 - 1 = 32 and firstLine moves
            // on.
            scrollTextY = textTop + lineHeight - (textTop - scrollTextY);
            firstLine++;
        }
        // The text ends once every line has scrolled past, or on key 1024 or 16. Clearing
        // Text.lines lets the memory be reclaimed before the next screen loads.
        if (firstLine >= Text.lines.length || consumeKey(1024) || consumeKey(16)) {
            introImage = null;
            Text.lines = null;

            System.gc();

            if (firstIntroPass && currentStage == 0) {
                changeScreen((byte) 9);
                firstIntroPass = false;
            } else if (currentStage >= 10) {
                changeScreen((byte) 26);
            } else {
                changeScreen((byte) 10);
            }
        }
    }

    public final void updateEndingDialog() {
        if (Unit.textShown) {
            // The text slides in first: scrollY drops by 5 per tick to 0, and keys are ignored
            // until it gets there.
            if (scrollY > 0) {
                scrollY -= 5;
                if (scrollY < 0) {
                    scrollY = 0;
                }
                return;
            }
            // Advance the text by two lines.
            if (consumeKey(16)) {
                // Text.lines must be set while textShown is true. With 7 lines, firstLine goes
                // 0, 2, 4, 6, and the next press ends the text.
                if (firstLine + 2 >= Text.lines.length) {
                    Unit.textShown = false;
                    closeDialog();
                    return;
                }
                firstLine += 2;
            }
            return;
        }

        if (!processEventQueue()) {
            if (!Unit.textShown) {
                introImage = null;
                System.gc();
                changeScreen((byte) 27);
            }
        }
    }

    public final void updateFinalRanking() {
        // Every 60 ticks show the next unit's summary.
        if (timer % 60 == 0) {
            // Slots fall at ticks 0, 60, ..., 480, nine in all, and each slot tries the next id in
            // selectedIndex.
            if (timer < 540) {
                Unit.selectedUnit = Unit.findUnitById(selectedIndex);
                selectedIndex++;
                if (Unit.selectedUnit == null) {
                    // A missing id jumps to the tick before the next slot, so with the increment
                    // below the next id is tried on the following call: 120 becomes 179, then 180.
                    timer += 59;
                } else {
                    int power = Unit.computeTotalPower(Unit.selectedUnit);
                    // Show the unit's name, level and total.
                    Effects.showMessage(6, new StringBuffer().append(Unit.selectedUnit.name).append("\nLv").append(String.valueOf(Unit.selectedUnit.level + 1)).append("\n").append(Text.get(73)).append("  ").append(power).toString(), 20, 0, 0x00ffffff, 0x00ffff00);
                }
            }
        }
        // After the unit summaries, show the grade.
        if (timer == 540) {
            String rank = null;

            // Both limits of a grade must hold, and the first match wins. For example, 3 lost
            // units in 90 turns give B, since A needs zero losses.
            if (lostUnitCount == 0 && turnCounter <= 100) rank = "A";
            else if (lostUnitCount <= 5 && turnCounter <= 130) rank = "B";
            else if (lostUnitCount <= 10 && turnCounter <= 200) rank = "C";
            else rank = "D";

            Effects.showMessage(6, new StringBuffer().append(Text.get(74)).append("\n").append(rank).toString(), 60, 0, 0x00ffffff, 0x00ffff00);

        }

        timer++;

        // The screen leaves only after tick 600 and once every message has been shown, so a long
        // grade message delays it.
        final int size = Effects.effectQueue.size();
        if (size > 0) {
            return;
        } else {
            if (timer >= 600) {
                resetGame();
                changeScreen((byte) 14);
            }
        }

    }

    public final void prepareCamp() {
        // Free up these images
        for (int i = 0; i < titleImages.length; i++) {
            titleImages[i] = null;
        }
        System.gc();
        try {
            loadMap(currentStage);
        } catch (Exception e1) {
        }

        try {
            loadUnitData(currentStage);
        } catch (Exception e1) {
        }

        Effects.clearEffects(false);
        Effects.endFight(false);
        // Loaded only once; an image already held is reused.
        if (campImage == null) {
            System.gc();
            campImage = loadImage("camp");
        }

        if (currentStage == 0) {
            changeScreen((byte) 25);

            Effects.showMessage(6, Text.get(75), 2, 0, 0x00ffffff, 0xffffffff);
        } else {
            changeScreen((byte) 7);
            setCampMenu((byte) 1);
        }
    }

    public final void finishDialog() {

        final int size = Effects.effectQueue.size();
        if (size > 0) {
            return;
        } else {
            changeScreen((byte) 7);
            setCampMenu((byte) 1);
        }

    }

    /**
     * layoutRow holds the row of campSlotLayout and columnIndex the column. Row 0 is always accepted
     * at column 2 without a check, which is what ends the up and down loops. Other rows use column
     * 0, else column 1, else they are skipped.
     */
    public final void moveCampCursor(int tmp) {
        // Up and down change the row, skipping rows without a selectable unit.
        if (consumeKey(1)) {
            while (true) {
                layoutRow--;
                // Loop back to the bottom.
                if (layoutRow < 0) {
                    layoutRow = campSlotLayout.length - 1;
                }
                if (layoutRow == 0) {
                    columnIndex = 2;
                } else if (Unit.findUnitById(campSlotLayout[layoutRow][0]) == null || !isSlotVisible(Unit.findUnitById(campSlotLayout[layoutRow][0]))) {
                    if (Unit.findUnitById(campSlotLayout[layoutRow][1]) == null || !isSlotVisible(Unit.findUnitById(campSlotLayout[layoutRow][1]))) {
                        continue;
                    } else {
                        columnIndex = 1;
                    }
                } else {
                    columnIndex = 0;
                }
                campUnitId = campSlotLayout[layoutRow][columnIndex];
                break;
            }

        } else if (consumeKey(2)) {
            while (true) {
                layoutRow++;
                // Loop back to the top.
                if (layoutRow >= campSlotLayout.length) {
                    layoutRow = 0;
                }
                if (layoutRow == 0) {
                    columnIndex = 2;
                    break;
                } else if (Unit.findUnitById(campSlotLayout[layoutRow][0]) == null || !isSlotVisible(Unit.findUnitById(campSlotLayout[layoutRow][0]))) {
                    if (Unit.findUnitById(campSlotLayout[layoutRow][1]) == null || !isSlotVisible(Unit.findUnitById(campSlotLayout[layoutRow][1]))) {
                        continue;
                    } else {
                        columnIndex = 1;
                        break;
                    }
                } else {
                    columnIndex = 0;
                    break;
                }
            }
            campUnitId = campSlotLayout[layoutRow][columnIndex];
        } else if (consumeKey(4)) {
            // Left and right move within the row, skipping unselectable units.
            do {
                columnIndex--;
                if (columnIndex < 0) {
                    columnIndex = campSlotLayout[layoutRow].length - 1;
                }
            } while (Unit.findUnitById(campSlotLayout[layoutRow][columnIndex]) == null || !isSlotVisible(Unit.findUnitById(campSlotLayout[layoutRow][columnIndex])));
            campUnitId = campSlotLayout[layoutRow][columnIndex];
        } else if (consumeKey(8)) {
            do {
                columnIndex++;
                if (columnIndex >= campSlotLayout[layoutRow].length) {
                    columnIndex = 0;
                }
            } while (Unit.findUnitById(campSlotLayout[layoutRow][columnIndex]) == null || !isSlotVisible(Unit.findUnitById(campSlotLayout[layoutRow][columnIndex])));
            campUnitId = campSlotLayout[layoutRow][columnIndex];
        }
        // activeActor always follows campUnitId, even when no key moved the cursor.
        activeActor = Unit.findUnitById(campUnitId);
    }

    /**
     * Per-tick input for the camp menus, chosen by menuType. timer counts ticks for the timed
     * ones.
     */
    public final void updateCampMenu() {
        // No input while effects are being displayed.
        final int size = Effects.effects.size();
        if (size > 0) {
            return;
        }

        // Pending messages also block input.
        final int queueSize = Effects.effectQueue.size();
        if (queueSize > 0) {
            return;
        }

        // The hint text advances one line per key 16 or 2 until two lines remain. Then hasMoreText
        // is cleared, and those keys reach the menu below again.
        if (hintVisible && Text.lines != null && hasMoreText) {
            if (firstLine + 2 < Text.lines.length) {
                if (consumeKey(16) || consumeKey(2)) {
                    firstLine++;
                    return;
                }
            } else {
                hasMoreText = false;
            }
        }

        if (menuType == 1) {
            if (consumeKey(4)) {
                moveMenuIndex(resources.campLabels.length, -1);
                showTextBox(Text.get(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            } else if (consumeKey(8)) {
                moveMenuIndex(resources.campLabels.length, 1);
                showTextBox(Text.get(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            } else if (consumeKey(1024) || consumeKey(16)) {
                if (selectedIndex == 0) {
                    setCampMenu((byte) 13);
                    return;
                } else if (selectedIndex == 1) {
                    changeScreen((byte) 8);
                    return;
                } else if (selectedIndex == 2) {
                    setCampMenu((byte) 2);
                    return;
                }
            }
        } else if (menuType == 4) {
            if (consumeKey(1024) || consumeKey(16)) {
                changeScreen((byte) 8);
                return;
            }
        } else if (menuType == 3) {
            if (consumeKey(1)) {
                scrollMenuUp();
                return;
            } else if (consumeKey(2)) {
                scrollMenuDown();
                return;
            } else if (consumeKey(1024) || consumeKey(16)) {
                switch (selectedIndex) {
                    case 0:
                        Unit.selectedUnit = activeActor;
                        changeScreen((byte) 17);
                        break;

                    case 1:
                        Unit.selectedUnit = Unit.arenaOpponent;
                        changeScreen((byte) 17);
                        break;
                    case 2:
                        // Only start when the cost can be paid.
                        if (Unit.funds >= Unit.arenaFee) {
                            Unit.chooseWeapon(activeActor, true);
                            showTextBox(new StringBuffer().append(Text.get(79)).append(String.valueOf(Unit.arenaFee)).append(Text.get(56)).toString(), screenWidth - 18, -1, -1, 2);
                            setCampMenu((byte) 14);
                        } else {
                            showTextBox(Text.get(101), screenWidth - 18, -1, -1, 2);
                            Unit.selectedUnit = null;
                            Unit.arenaOpponent = null;
                            setCampMenu((byte) 16);
                        }
                        break;
                }
                return;
            } else if (consumeKey(2048)) {
                Unit.arenaOpponent = null;
                setCampMenu((byte) 13);
                return;
            }
        } else if (menuType == 14) {

            timer++;
            // Pay the cost on the first tick.
            if (timer == 1) {
                Unit.funds -= Unit.arenaFee;
            }
            if (timer >= 10) {
                changeScreen((byte) 19);
                startFadeIn();
                runBattleRound(true, activeActor, Unit.arenaOpponent);
                return;
            }
        } else if (menuType == 15) {

            // Count the funds up towards the target in steps of 100.
            if (Unit.fundsTarget != Unit.funds) {
                Unit.funds += 100;
                if (Unit.funds >= Unit.fundsTarget) {
                    Unit.funds = Unit.fundsTarget;
                }

                // Confirm skips the count.
                if (consumeKey(1024) || consumeKey(16)) {
                    Unit.funds = Unit.fundsTarget;
                    return;
                }
            } else if (++timer >= 20) {
                setCampMenu((byte) 13);
                return;
            }
        } else if (menuType == 13) {
            moveCampCursor(0);
            if (consumeKey(1024) || consumeKey(16)) {
                // Unit id 1 cannot be picked here. Any other choice gets a fresh random opponent
                // in Unit.arenaOpponent, which menuType 3 uses for its second entry.
                if (activeActor.unitId == 1) {
                    showTextBox(Text.get(80), screenWidth - 18, -1, -1, 2);
                    setCampMenu((byte) 16);
                } else {
                    Unit.arenaOpponent = Unit.createArenaOpponent(activeActor);
                    setCampMenu((byte) 3);
                }
                return;
            } else if (consumeKey(2048)) {
                setCampMenu((byte) 1);
                return;
            }
        } else if (menuType == 16) {
            timer++;
            // Wait until the dialog is answered or 30 ticks have passed.
            if (pressedKeys != 0 || timer >= 30) {
                setCampMenu((byte) 13);
                // pressedKeys is cleared so the next wait starts fresh.
                pressedKeys = 0;
                return;
            }
        } else if (menuType == 2) {
            if (consumeKey(1)) {
                scrollMenuUp();
                showTextBox(Text.get(99), screenWidth - 18, -1, -1, 2);
                return;
            } else if (consumeKey(2)) {
                scrollMenuDown();
                showTextBox(Text.get(99), screenWidth - 18, -1, -1, 2);
                return;
            } else if (consumeKey(1024) || consumeKey(16)) {
                switch (selectedIndex) {
                    case 0:
                        // Buying needs room in the stock.
                        if (Unit.partyItems.size() < 40) {
                            setCampMenu((byte) 5);
                        } else {
                            showTextBox(Text.format(59, Text.get(45)), screenWidth - 18, -1, -1, 2);
                            return;
                        }
                        break;
                    case 1:
                        // Selling needs something in the stock.
                        if (Unit.partyItems.size() > 0) {
                            setCampMenu((byte) 6);
                        } else {
                            showTextBox(Text.get(106), screenWidth - 18, -1, -1, 2);
                        }
                        break;
                    case 2:
                        setCampMenu((byte) 7);
                        break;
                    case 3:
                        setCampMenu((byte) 1);
                        break;
                }
                return;
            } else if (consumeKey(2048)) {
                setCampMenu((byte) 1);
                return;
            }
        } else if (menuType == 5) {
            // Input is read only while the list is not scrolling, but updateDescriptionScroll runs every
            // tick.
            if (!scrollActive) {
                if (consumeKey(1)) {
                    scrollMenuUp();
                    loadItemDescription();
                    hintVisible = false;
                } else if (consumeKey(2)) {
                    scrollMenuDown();
                    loadItemDescription();
                    hintVisible = false;
                } else if (consumeKey(2048)) {
                    setCampMenu((byte) 2);
                } else if (consumeKey(1024) || consumeKey(16)) {
                    if (Unit.funds >= Unit.getPrice(getListItemId(selectedIndex))) {
                        if (Unit.partyItems.size() < 40) {
                            // Unlike the other lists, this stores the item type rather than the
                            // row, because the purchase confirm prices and enqueues it directly.
                            chosenItem = getListItemId(selectedIndex);
                            setCampMenu((byte) 8);
                        } else {
                            hintVisible = true;
                            showTextBox(Text.format(59, Text.get(45)), screenWidth - 18, -1, -1, 2);
                        }
                    } else {
                        hintVisible = true;
                        showTextBox(Text.get(101), screenWidth - 18, -1, -1, 2);
                    }
                }
            }
            updateDescriptionScroll();
        } else if (menuType == 8) {
            // Confirmation box for the screen stored in previousCampMenu.
            if (consumeKey(1)) {
                scrollMenuUp();
                return;
            } else if (consumeKey(2)) {
                scrollMenuDown();
                return;
            } else if (consumeKey(2048)) {
                setCampMenu(previousCampMenu);
                return;
            } else if (consumeKey(1024) || consumeKey(16)) {
                // chosenItem means different things per previousCampMenu: an item type from the buy list
                // (5), an index into Unit.partyItems (6 and 11), or an index into availableItems
                // (12).
                if (previousCampMenu == 5) {
                    switch (selectedIndex) {
                        // Confirm the purchase.
                        case 0:
                            Unit.buyEntry(chosenItem);
                            Unit.funds -= Unit.getPrice(chosenItem);
                            setCampMenu((byte) 5);
                            break;

                        case 1:
                            setCampMenu((byte) 5);
                            break;
                    }
                    return;
                } else if (previousCampMenu == 6) {
                    switch (selectedIndex) {
                        // Confirm the sale.
                        case 0:
                            // The entry is read before it is removed at chosenItem. The shift
                            // halves the price rounding down: 300 refunds 150, 75 refunds 37.
                            byte[] currentEntry = (byte[]) Unit.partyItems.elementAt(chosenItem);

                            // Give back half of the price.
                            Unit.funds += (Unit.getPrice(currentEntry[0]) >> 1);

                            Unit.partyItems.removeElementAt(chosenItem);
                            setCampMenu((byte) 6);
                            break;

                        case 1:
                            setCampMenu(previousCampMenu);
                            break;
                    }
                    return;
                } else if (previousCampMenu == 12) {
                    switch (selectedIndex) {
                        // Take the entry off the unit.
                        case 0:
                            byte[] currentEntry = (byte[]) availableItems.elementAt(chosenItem);
                            Unit.selectedUnit = activeActor;
                            activeActor.removeItem(currentEntry);
                            byte entryRow = Unit.returnToStock(currentEntry);
                            setCampMenu((byte) 11);
                            // entryRow is the entry's row in the stock list, or -1 for none. The
                            // cursor steps down that many rows after the list opens, landing on
                            // the entry if the list starts at row 0.
                            if (entryRow != -1) {
                                // Move the cursor onto the returned entry.
                                for (int x = 0; x < entryRow; x++) {
                                    scrollMenuDown();
                                }
                                loadItemDescription();
                            }
                            break;
                        case 1:
                            setCampMenu(previousCampMenu);
                            break;
                    }
                    return;
                } else if (previousCampMenu == 11) {
                    switch (selectedIndex) {
                        // Give the entry to the unit.
                        case 0:
                            if (Unit.partyItems.size() > 0) {
                                byte[] currentEntry = (byte[]) Unit.partyItems.elementAt(chosenItem);

                                int entryRow = 0;

                                // Ids below 41 are weapons, the rest items.
                                if (currentEntry[0] < Unit.FIRST_ITEM) {
                                    activeActor.addWeaponEntry(currentEntry);
                                    // Weapons are listed before items, so entryRow is the entry's
                                    // index in that combined list. With 2 weapons and 1 item, a
                                    // new ability lands at 2 + 2 - 1 = 3.
                                    entryRow = activeActor.weaponEntries.size() - 1;
                                } else {
                                    activeActor.addItemEntry(currentEntry);
                                    entryRow = activeActor.weaponEntries.size() + activeActor.itemEntries.size() - 1;
                                }
                                // Vector.removeElement matches by equals, which for arrays is
                                // identity, so this removes exactly the entry read above.
                                Unit.partyItems.removeElement(currentEntry);

                                setCampMenu((byte) 12);
                                Unit.chooseWeapon(activeActor, false);

                                // Move the cursor onto the added entry.
                                if (entryRow >= 0 && entryRow < activeActor.itemEntries.size() + activeActor.weaponEntries.size()) {
                                    for (int x = 0; x < entryRow; x++) {
                                        scrollMenuDown();
                                    }
                                    loadItemDescription();
                                }
                            }
                            break;
                        case 1:
                            setCampMenu(previousCampMenu);
                            break;
                    }

                    return;
                }
            }
        } else if (menuType == 6) {
            if (!scrollActive) {
                // Up and down are ignored here while a hint box shows, unlike the other lists.
                if (consumeKey(1) && !hintVisible) {
                    scrollMenuUp();
                    loadItemDescription();
                    hintVisible = false;
                } else if (consumeKey(2) && !hintVisible) {
                    scrollMenuDown();
                    loadItemDescription();
                    hintVisible = false;
                } else if (consumeKey(1024) || consumeKey(16)) {
                    if (Unit.partyItems.size() > 0) {
                        chosenItem = selectedIndex;
                        setCampMenu((byte) 8);
                    } else {
                        hintVisible = true;
                        showTextBox(Text.get(106), screenWidth - 18, -1, -1, 2);
                    }
                } else if (consumeKey(2048)) {
                    setCampMenu((byte) 2);
                }
            }
            updateDescriptionScroll();
        } else if (menuType == 7) {
            moveCampCursor(0);
            if (consumeKey(2048)) {
                setCampMenu((byte) 2);
                return;
            } else if (consumeKey(1024) || consumeKey(16)) {
                activeActor = Unit.findUnitById(campUnitId);
                setCampMenu((byte) 10);
                return;
            }
        } else if (menuType == 10) {
            if (consumeKey(1)) {
                scrollMenuUp();
                if (selectedIndex == 0) {
                    // campUnitId is an id from campSlotLayout, 0 to 8, so this reads Text.strings
                    // entries 132 to 140.
                    showTextBox(new StringBuffer().append(Text.strings[campUnitId + Unit.NAME_TEXT]).append(Text.get(105)).toString(), screenWidth - 18, -1, -1, 2);
                } else {
                    showTextBox(new StringBuffer().append(Text.strings[campUnitId + Unit.NAME_TEXT]).append(Text.get(100)).toString(), screenWidth - 18, -1, -1, 2);
                }
                return;
            } else if (consumeKey(2)) {
                scrollMenuDown();
                if (selectedIndex == 0) {
                    showTextBox(new StringBuffer().append(Text.strings[campUnitId + Unit.NAME_TEXT]).append(Text.get(105 + selectedIndex)).toString(), screenWidth - 18, -1, -1, 2);
                } else {
                    showTextBox(new StringBuffer().append(Text.strings[campUnitId + Unit.NAME_TEXT]).append(Text.get(100)).toString(), screenWidth - 18, -1, -1, 2);
                }
                return;
            } else if (consumeKey(2048)) {
                setCampMenu((byte) 7);
                return;
            } else if (consumeKey(1024) || consumeKey(16)) {
                if (selectedIndex == 0) {
                    // Only open the list if the stock has entries.
                    if (Unit.partyItems.size() > 0) {
                        setCampMenu((byte) 11);
                    } else {
                        hintVisible = true;
                        showTextBox(Text.get(106), screenWidth - 18, -1, -1, 2);
                    }
                } else if (selectedIndex == 1) {
                    // Only open the list if the unit has entries.
                    if (activeActor.weaponEntries.size() > 0 || activeActor.itemEntries.size() > 0) {
                        setCampMenu((byte) 12);
                    } else {
                        hintVisible = true;
                        showTextBox(new StringBuffer().append(activeActor.name).append(Text.get(106)).toString(), screenWidth - 18, -1, -1, 2);
                    }
                }
                return;
            }
        } else if (menuType == 11) {
            if (!scrollActive) {
                if (consumeKey(1)) {
                    scrollMenuUp();
                    loadItemDescription();
                    hintVisible = false;
                } else if (consumeKey(2)) {
                    scrollMenuDown();
                    loadItemDescription();
                    hintVisible = false;
                } else if (consumeKey(2048)) {
                    setCampMenu((byte) 10);
                } else if (consumeKey(1024) || consumeKey(16)) {
                    if (availableItems != null && availableItems.size() > 0) {
                        // A unit holds at most three weapons and three items.
                        if (getListItemId(selectedIndex) < Unit.FIRST_ITEM) {
                            if (activeActor.weaponEntries.size() >= 3) {
                                hintVisible = true;
                                showTextBox(Text.get(108), screenWidth - 18, -1, -1, 2);
                            } else {
                                chosenItem = selectedIndex;
                                setCampMenu((byte) 8);
                            }
                        } else if (activeActor.itemEntries.size() >= 3) {
                            hintVisible = true;
                            showTextBox(Text.get(109), screenWidth - 18, -1, -1, 2);
                        } else {
                            chosenItem = selectedIndex;
                            setCampMenu((byte) 8);
                        }
                    }
                }
            }
            updateDescriptionScroll();
        } else if (menuType == 12) {
            if (!scrollActive) {
                if (consumeKey(1)) {
                    scrollMenuUp();
                    loadItemDescription();
                    hintVisible = false;
                } else if (consumeKey(2)) {
                    scrollMenuDown();
                    loadItemDescription();
                    hintVisible = false;
                } else if (consumeKey(2048)) {
                    setCampMenu((byte) 10);
                } else if (consumeKey(1024) || consumeKey(16)) {
                    if (Unit.partyItems.size() < 40) {
                        chosenItem = selectedIndex;
                        setCampMenu((byte) 8);
                    } else {
                        hintVisible = true;
                        showTextBox(Text.format(59, Text.get(45)), screenWidth - 18, -1, -1, 2);
                    }
                }
            }
            updateDescriptionScroll();
        }
    }

    /**
     * Stages: scrollY slides to 0 by 3 per tick, then a tick count starts at 1. At 20 the scroll
     * starts and units are sorted, at 40 the scroll is set to half a line, and from 41 scrollY
     * slides to 0 again before the turn starts.
     */
    public final void updateBattleIntro() {
        if (timer <= 0 && scrollY > 0) {
            scrollY -= 3;
            if (scrollY <= 0) {
                scrollY = 0;
                timer = 1;
            }
        } else {
            timer++;
            if (timer < 10) {
                return;
            } else {
                if (timer < 30) {
                    if (timer == 20) {
                        loadMapImages(true);
                        Unit.sortUnits();
                        return;
                    }
                } else if (timer < 40) {
                    return;
                } else if (timer < 41) {
                    setScroll(0, lineHeight >> 1);
                    return;
                } else if (scrollY > 0) {
                    scrollY -= 3;
                    if (scrollY <= 0) {
                        scrollY = 0;
                        timer = 0;
                        // This re-arms the one-time hint shown by alertUnits, and the phase
                        // start, before the turn begins.
                        phaseStartPending = true;
                        hintsEnabled = true;
                        cursorVisible = false;
                        startBattle();
                        changeScreen((byte) 11);
                    }
                }
            }
        }
    }

    /**
     * Starts the stage's battle: its script runs again from the first step.
     */
    public final void startBattle() {
        scriptStep = 0;
    }

    public final void buildActionList() {
        Unit.clearActed(true);
        cursorVisible = true;

        // Phase 0 switches to 2 and builds the list. Phase 2 switches back to 0, hands control to
        // unit 0 and builds nothing. Any other value keeps the phase and builds.
        if (battlePhase == Unit.SIDE_PLAYER) {
            battlePhase = Unit.SIDE_ENEMY;
            playMusic(3, 0);
        } else if (battlePhase == Unit.SIDE_ENEMY) {
            playMusic(2, 0);
            battlePhase = Unit.SIDE_PLAYER;
            Unit.setCameraUnit(Unit.findUnitById(0));
            return;
        }

        playMusic(Unit.phaseMusic, 0);

        actionQueue.removeAllElements();
        // Collect the living board units of the side whose phase it is.
        int size = Unit.allUnits.size();
        for (int x = 0; x < size; x++) {
            Unit unit = (Unit) Unit.allUnits.elementAt(x);
            if (unit.kind == Unit.KIND_UNIT && unit.alive && unit.side == battlePhase) {
                // Job types 1 and 4 go to the front of the list.
                if (unit.jobType != 1 && unit.jobType != 4) {
                    actionQueue.addElement(unit);
                } else {
                    actionQueue.insertElementAt(unit, 0);
                }
            }
        }
        alertUnits(actionQueue);
    }

    /**
     * This clears aiMode and adds status 4 to listed units when the rule for the current
     * currentStage is met.
     */
    public final void alertUnits(Vector units) {
        boolean ruleMet = false;
        // ruleMet stays true only if every listed unit has a nonzero aiMode. An empty
        // list leaves it true, so the hint can still show.
        if (currentStage == 0) {
            ruleMet = true;
            for (int i = 0; i < units.size(); i++) {
                Unit unit = (Unit) units.elementAt(i);
                if (unit.aiMode == 0) {
                    ruleMet = false;
                    break;
                }

            }

            // Show the hint once.
            if (ruleMet && hintsEnabled) {
                showDialog(96, 10);
                hintsEnabled = false;
            }
        } else if (currentStage == 1) {
            Unit unit97 = Unit.findUnitById(97);
            // Both coordinates must differ, so unit 97 at column 8 on any row keeps this false.
            // Unit 97 must exist whenever currentStage is 1.
            if (unit97.gridX != 8 && unit97.gridY != 16) {
                ruleMet = true;
            }
        }
        for (int x = 0; x < units.size(); x++) {
            Unit unit = (Unit) units.elementAt(x);

            // Units that already have status 4 are left alone.
            if (!unit.hasStatus(Unit.STATUS_ALERTED)) {
                if (currentStage == 0) {
                    if (ruleMet && unit.aiMode != 0) {
                        unit.aiMode = 0;
                        unit.addStatus(Unit.STATUS_ALERTED);
                    }
                } else if (currentStage == 1) {
                    if (ruleMet) {
                        if (unit.unitId == 51) {
                            unit.aiMode = 0;
                            unit.addStatus(Unit.STATUS_ALERTED);
                        } else if (unit.unitId == 52) {
                            unit.aiMode = 0;
                            unit.addStatus(Unit.STATUS_ALERTED);
                        } else if (unit.unitId == 22) {
                            unit.aiMode = 0;
                            unit.addStatus(Unit.STATUS_ALERTED);
                        } else if (unit.unitId == 23) {
                            unit.aiMode = 0;
                            unit.addStatus(Unit.STATUS_ALERTED);
                        }
                    }
                } else if (currentStage == 3) {
                    // Only filterModes 0, 1, 3 and 6 change anything, and 3 and 6 also need
                    // stageTurn 2 and 3 respectively.
                    if (stageTurn == 2 && unit.aiMode != 0) {
                        unit.aiMode = 0;
                        unit.addStatus(Unit.STATUS_ALERTED);
                    }
                } else if (currentStage == 6) {
                    if (stageTurn == 3) {
                        if (unit.aiMode != 0) {
                            unit.aiMode = 0;
                            unit.addStatus(Unit.STATUS_ALERTED);

                        }
                    }
                }
            }
        }
    }

   // Scrolls the list view: keys 4/8 move across the columns, keys 1/2 switch pages, 2048 leaves the view.
   public final void handleScrolling() {
      // New scroll input is read only while no animation runs, so one key press moves exactly one
      // step.
      if (!scrollActive) {
         if (this.consumeKey(4)) {
            if (scrollX > 0) {
               columnScrolling = true;
               scrollDirection = -1;
               scrollActive = true;
            }
         } else if (this.consumeKey(8)) {
            // Scrolls right only while the right edge of the view is still short of listMaxScroll.
            if (scrollX + pageWidth < listMaxScroll) {
               columnScrolling = true;
               scrollDirection = 1;
               scrollActive = true;
            }
         } else if (this.consumeKey(1)) {
            // Pages change only from the top of the list (scrollX 0). The target page is one below
            // the current one, clamped at 0; with pageHeight 40 and scrollY 40 it is page 0.
            if (scrollY > 0 && scrollX == 0) {
               int page = scrollY / pageHeight - 1;
               if (page < 0) {
                  page = 0;
               }

               this.initScrollLimit(-1, screenHeight - headerHeight, page);
               pageScrolling = true;
               scrollDirection = -1;
               scrollActive = true;
            }
         } else if (this.consumeKey(2)) {
            // Allows moving down only while the next offset stays under three pages, so pages run
            // 0 to 2. With pageHeight 40 the last allowed start is scrollY 40, which goes to page 2.
            if (scrollY + pageHeight < 3 * pageHeight && scrollX == 0) {
               int page = scrollY / pageHeight + 1;
               this.initScrollLimit(-1, screenHeight - headerHeight, page);
               pageScrolling = true;
               scrollDirection = 1;
               scrollActive = true;
            }
         } else if (this.consumeKey(2048)) {
            // Offsets are cleared before leaving, so the view reopens at its first page and top
            // line.
            scrollX = 0;
            scrollY = 0;
            this.changeScreen(cancelScreen);
            // Screen 7 gets its commands back, and screen 11 gets the unit state saved in
            // Unit.menuMode.
            if (screenState == 7) {
               setCommands(Text.get(6), Text.get(9));
            } else if (screenState == 11) {
               setState(Unit.menuMode);
            }

            // The return skips the animation steps below for this frame.
            scrollActive = false;
            return;
         }
      }

      // Moves a quarter of pageWidth per frame and takes back the overshoot on the last
      // frame. With pageWidth 50 the step is 12; after 5 frames 60 has been moved, so 10 is
      // taken back for a net 50. The step is nonzero only when pageWidth is at least 4.
      // scrollProgress is the progress counter shared by both animations.
      if (columnScrolling) {
         scrollX += scrollDirection * (pageWidth >> 2);
         scrollProgress += pageWidth >> 2;
         if (scrollProgress >= pageWidth) {
            scrollX += -scrollDirection * (scrollProgress - pageWidth);
            scrollProgress = 0;
            columnScrolling = false;
            scrollActive = false;
         }
      }

      // Page changes use the same scheme with a quarter of pageHeight per frame; with pageHeight 40
      // that is 4 frames of 10.
      if (pageScrolling) {
         scrollY += scrollDirection * (pageHeight >> 2);
         scrollProgress += pageHeight >> 2;
         if (scrollProgress >= pageHeight) {
            scrollY += -scrollDirection * (scrollProgress - pageHeight);
            scrollProgress = 0;
            pageScrolling = false;
            scrollActive = false;
         }
      }

   }

   /**
    * Shows the first queued dialog and returns true while any are queued, which holds back the
    * rest of updateGame. With the queue empty and dialogsFinished set, it runs the closing steps
    * and returns false.
    */
   public final boolean processEventQueue() {
      if (Effects.eventQueue.size() <= 0) {
         if (Effects.fightActive) {
            // The flag is cleared first, so the closing steps run once per batch of dialogs.
            Effects.fightActive = false;
            cursorVisible = true;
            Unit.setCameraUnit(Unit.selectedUnit);
            Effects.reset();
            this.finishAttack(Unit.selectedUnit);
         }

         return false;
      }

      Effects.process((Effects) Effects.eventQueue.firstElement());
      return true;
   }

   /**
    * Ends the dialogue box that showDialog opened: its speaker is dropped, so a box opened by the
    * next queued line starts without a portrait until it names its own speaker.
    */
   public final void closeDialog() {
      Unit.speaker = null;
   }

   /**
    * Full restart: resets every unit, the message count and the progress counters, then the
    * per-map state through resetStageState.
    */
   public final void resetGame() {
      Unit.resetAll(true);
      Effects.tipsShown = 0;
      firstIntroPass = true;
      currentStage = 0;
      turnCounter = 0;
      lostUnitCount = 0;
      this.resetStageState();
   }

   /**
    * Bar images from index 1 on are dropped before the collector is asked to run, so their memory
    * can be reclaimed; index 0 stays loaded.
    */
   public final void resetStageState() {
      Effects.clear();

      for (int index = 1; index < portraitImages.length; ++index) {
         portraitImages[index] = null;
      }

      System.gc();
      delayFrames = 0;
      freePlay = false;
      stageTurn = 1;
      cameraX = 0;
      cameraY = 0;
      targetUnits.removeAllElements();
      targetIndex = 0;
      actionQueue.removeAllElements();
      queueIndex = 0;
      moveDelay = 0;
      actionState = 0;
      moveTargetX = -1;
      moveTargetY = -1;
      battlePhase = Unit.SIDE_PLAYER;
      setState((byte) 0);
   }

   /**
    * Shows the notice while currentStage is 6. confirmPending blocks repeats, and neither
    * resetGame nor resetStageState clears it.
    */
   public final void showTutorial() {
      if (!confirmPending && currentStage == 6) {
         confirmPending = true;
         Effects.showMessage(6, Text.get(82), 2, 0, 16776960, 16776960);
      }

   }

   /**
    * Each early return blocks all later work for the frame, in this order: an open text box,
    * queued dialogs, messages, effects, then the goalBannerShown pause. The hint and freePlay checks
    * come next, then the handler for the state held in Unit.menuMode.
    */
   public final void updateBattleMap() {
      if (Unit.textShown) {
         // The text box slides in by 5 per frame and takes no input until scrollY reaches 0; from
         // 12 that takes 3 frames.
         if (scrollY > 0) {
            scrollY -= 5;
            if (scrollY < 0) {
               scrollY = 0;
            }

            return;
         }

         if (this.consumeKey(16)) {
            // Key 16 advances two lines. When no further pair is left, the box closes instead.
            if (firstLine + 2 >= Text.lines.length) {
               Unit.textShown = false;
               this.closeDialog();
               return;
            }

            firstLine += 2;
         }

         return;
      }

      if (this.processEventQueue()) {
         return;
      }

      if (Effects.effectQueue.size() > 0) {
         return;
      }

      if (Effects.effects.size() > 0) {
         return;
      }

      if (goalBannerShown) {
         // This is a pause of 60 frames. Key 16 with bannerSkippable jumps the counter to 50, which
         // leaves 10 more frames.
         ++timer;
         if (bannerSkippable && this.consumeKey(16)) {
            timer = 50;
            bannerSkippable = false;
         }

         if (timer >= 60) {
            goalBannerShown = false;
            timer = 0;
         }

         return;
      }

      this.updateScript();
      if (pendingTip != -1) {
         if (soundEnabled) {
            Unit.speaker = null;
            this.setScroll(0, lineHeight);
            showTextBox(Text.get(279 + pendingTip, true), screenWidth - 10, 0, 0, 2);
            Unit.textShown = true;
         }

         // pendingTip is used up even when hints are off, so a skipped hint never shows later.
         pendingTip = -1;
      }

      if (!freePlay) {
         return;
      }

      // Checked again because the hint above may have just opened a text box.
      if (Unit.textShown) {
         return;
      }

      if (Unit.menuMode == 0) {
         // The checks run from the latest tip backwards. A tip opened by one check is never tested
         // by a check listed above it in the same pass.
         if (Effects.isTipShown(6)) {
            Effects.showTip(7);
         }

         if (Effects.isTipShown(5)) {
            Effects.showTip(6);
         }

         if (Effects.isTipShown(2)) {
            Effects.showTip(5);
         }

         if (battlePhase == Unit.SIDE_ENEMY) {
            this.updateState();
            centerView(Unit.focusX(), Unit.focusY());
            return;
         }

         // The player phase ends only when every active unit with kind 0 and side 0 has unit state
         // 7.
         boolean allActed = true;
         int count = Unit.allUnits.size();

         for (int index = 0; index < count; ++index) {
            Unit unit = (Unit) Unit.allUnits.elementAt(index);
            if (unit.kind == Unit.KIND_UNIT && unit.alive && unit.side == Unit.SIDE_PLAYER) {
               if (!unit.hasStatus(Unit.STATUS_ACTED)) {
                  allActed = false;
               } else {
                  // This runs every frame for each finished unit. On a special tile the event runs
                  // first, and the unit is focused only if the event returns false.
                  if (!isSpecialTile(unit.gridX, unit.gridY)) {
                     if (unit.gridX == 13 && unit.gridY == 19) {
                        this.showTutorial();
                     }

                     Effects.runActedTileEvent(unit);
                  } else if (!Effects.runTileEvent(unit.gridX, unit.gridY, true)) {
                     Effects.runActedTileEvent(unit);
                  }

                  Effects.showTip(2);
               }
            }
         }

         if (allActed) {
            setState((byte) 13);
            Effects.showTip(4);
            return;
         }

         boolean selectCursorUnit = false;
         // With the camera unlocked, key 16 opens menu state 1. With it locked, key 16 picks the
         // unit under the cursor.
         if (this.consumeKey(16)) {
            if (!cursorOnUnit) {
               setState((byte) 1);
            } else {
               Unit.selectedUnit = Unit.findUnitAt(Unit.cursor.gridX, Unit.cursor.gridY);
               selectCursorUnit = true;
            }
         } else if (this.consumeKey(1024)) {
            setState((byte) 1);
         } else if (this.consumeKey(524288)) {
            if (cursorOnUnit) {
               Unit.selectedUnit = Unit.findUnitAt(Unit.cursor.gridX, Unit.cursor.gridY);
               if (Unit.selectedUnit != null) {
                  this.changeScreen((byte) 17);
               }
            }
         } else if (this.consumeKey(262144)) {
            this.selectNextUnit(true);
         }

         // Only a unit without unit state 7 enters move state 10.
         if (selectCursorUnit && Unit.selectedUnit != null && !Unit.selectedUnit.hasStatus(Unit.STATUS_ACTED)) {
            Effects.showTip(1);
            fillMap(Unit.moveMap, 0);
            floodFill(Unit.moveMap, Unit.cursor.gridX, Unit.cursor.gridY, Unit.selectedUnit.moveRange + 1, -1, Unit.selectedUnit.jobType, false);
            setState((byte) 10);
         }
      } else if (Unit.menuMode == 13) {
         // After phase 0 the stageTurn and score counters rise and every unit not on side 2 gets
         // a fresh turn. After phase 2 only units on side 2 are reset.
         this.showStageMessage();
         setState((byte) 0);
         if (battlePhase == Unit.SIDE_PLAYER) {
            ++stageTurn;
            ++turnCounter;

            for (int index = 0; index < Unit.allUnits.size(); ++index) {
               Unit unit = (Unit) Unit.allUnits.elementAt(index);
               if (unit.side != Unit.SIDE_ENEMY) {
                  Unit.resetTurn(unit);
               }
            }
         } else if (battlePhase == Unit.SIDE_ENEMY) {
            for (int index = 0; index < Unit.allUnits.size(); ++index) {
               Unit unit = (Unit) Unit.allUnits.elementAt(index);
               if (unit.side == Unit.SIDE_ENEMY) {
                  Unit.resetTurn(unit);
               }
            }
         }

         Effects.showPhase(1);
         return;
      } else if (Unit.menuMode == 18) {
         if (!this.consumeKey(1024) && !this.consumeKey(16)) {
            if (this.consumeKey(1)) {
               scrollMenuUp();
            } else if (this.consumeKey(2)) {
               scrollMenuDown();
            }
         } else {
            Unit.selectedUnit.setGuard(true);
            setState((byte) 0);
         }
      } else if (Unit.menuMode == 1) {
         if (!this.consumeKey(1024) && !this.consumeKey(16)) {
            if (this.consumeKey(2048)) {
               setState((byte) 0);
            } else if (this.consumeKey(1)) {
               scrollMenuUp();
            } else if (this.consumeKey(2)) {
               scrollMenuDown();
            }
         } else if (this.isMenuItem(29)) {
            // Menu item 29 ends the phase, the same as the all-acted case in state 0.
            setState((byte) 13);
            Effects.showTip(4);
         } else {
            if (this.isMenuItem(33)) {
               this.showStageMessage();
               setState((byte) 0);
               return;
            }

            if (this.isMenuItem(2)) {
               this.changeScreen((byte) 23);
            } else if (this.isMenuItem(1)) {
               this.changeScreen((byte) 22);
            } else if (this.isMenuItem(3)) {
               this.changeScreen((byte) 18);
            } else if (this.isMenuItem(22)) {
               setState((byte) 9);
               return;
            }
         }
      } else if (Unit.menuMode == 19) {
         // Unit state 7 is added only when the event opened no text box. Otherwise the state stays
         // 19 and the event runs again once the box closes.
         Effects.runTileEvent(Unit.selectedUnit.gridX, Unit.selectedUnit.gridY, false);
         if (!Unit.textShown) {
            Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
            setState((byte) 0);
         }
      } else if (Unit.menuMode == 2) {
         if (this.consumeKey(1)) {
            scrollMenuUp();
            hintVisible = false;
         } else if (this.consumeKey(2)) {
            scrollMenuDown();
            hintVisible = false;
         } else if (this.consumeKey(16) || this.consumeKey(1024)) {
            // Menu items 24 and 41 both open the action list in state 3.
            if (!this.isMenuItem(24) && !this.isMenuItem(41)) {
               if (this.isMenuItem(23)) {
                  setState((byte) 19);
               } else if (this.isMenuItem(25)) {
                  if (cursorOnUnit) {
                     Unit.selectedUnit = Unit.findUnitAt(Unit.cursor.gridX, Unit.cursor.gridY);
                     if (Unit.selectedUnit != null) {
                        this.changeScreen((byte) 17);
                     }
                  }
               } else if (this.isMenuItem(26)) {
                  setState((byte) 4);
               } else if (this.isMenuItem(27)) {
                  Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
                  setState((byte) 0);
               }
            } else {
               setState((byte) 3);
            }
         } else if (this.consumeKey(2048)) {
            // Cancel puts a moved unit back before returning to move selection.
            if (Unit.hasMoved()) {
               Unit.undoMove(Unit.selectedUnit);
            }

            setState((byte) 10);
         }
      } else if (Unit.menuMode == 3) {
         if (!scrollActive) {
            if (this.consumeKey(1)) {
               scrollMenuUp();
               this.loadItemDescription();
            } else if (this.consumeKey(2)) {
               scrollMenuDown();
               this.loadItemDescription();
            } else if (this.consumeKey(2048)) {
               setState((byte) 2);
            } else if (this.consumeKey(1024) || this.consumeKey(16)) {
               Unit attacker = Unit.selectedUnit;
               // equipWeapon decides whether the chosen entry can be used. Area weapons resolve on
               // every found target at once; the others go on to target choice in state 12.
               if (Unit.equipWeapon((byte[]) availableItems.elementAt(selectedIndex), attacker)) {
                  if (attacker.hasGlobalWeapon()) {
                     targetUnits = this.findValidTargets(attacker, true);
                     this.attackAllTargets(Unit.selectedUnit, targetUnits);
                     setState((byte) 0);
                  } else {
                     setState((byte) 12);
                  }
               }
            }
         }

         // This runs every frame, also while a scroll animation is in progress.
         this.updateDescriptionScroll();
      } else if (Unit.menuMode == 17) {
         if (this.consumeKey(2048)) {
            setState((byte) 3);
            return;
         }

         if (!this.consumeKey(1024) && this.consumeKey(16)) {
         }
      } else if (Unit.menuMode == 4) {
         if (this.consumeKey(1)) {
            scrollMenuUp();
            hintVisible = false;
         } else if (this.consumeKey(2)) {
            scrollMenuDown();
            hintVisible = false;
         } else if (this.consumeKey(2048)) {
            setState((byte) 2);
         } else if (this.consumeKey(1024) || this.consumeKey(16)) {
            if (this.isMenuItem(17)) {
               // The usable list is rebuilt on each entry. Equipment ids 51 to 53 need rank 7 or
               // more and canEquip; all other entries need canUse.
               availableItems.removeAllElements();

               for (int index = 0; index < Unit.selectedUnit.weaponEntries.size(); ++index) {
                  byte[] entry = (byte[]) Unit.selectedUnit.weaponEntries.elementAt(index);
                  if (Unit.selectedUnit.canUse(entry[0])) {
                     availableItems.addElement(entry);
                  }
               }

               for (int index = 0; index < Unit.selectedUnit.itemEntries.size(); ++index) {
                  byte[] entry = (byte[]) Unit.selectedUnit.itemEntries.elementAt(index);
                  if (entry[0] >= 51 && entry[0] <= 53) {
                     if (Unit.selectedUnit.level >= Unit.PROMOTE_LEVEL && Unit.selectedUnit.canEquip(entry[0])) {
                        availableItems.addElement(entry);
                     }
                  } else if (Unit.selectedUnit.canUse(entry[0])) {
                     availableItems.addElement(entry);
                  }
               }

               // An empty list shows a notice and leaves the menu in state 4.
               if (availableItems.size() <= 0) {
                  hintVisible = true;
                  showTextBox(Text.get(106), screenWidth - 18, -1, -1, 2);
               } else {
                  setState((byte) 5);
               }
            } else if (this.isMenuItem(31)) {
               setState((byte) 20);
            } else if (this.isMenuItem(30)) {
               if (Unit.selectedUnit.weaponEntries.size() > 0) {
                  setState((byte) 6);
               } else {
                  hintVisible = true;
                  showTextBox(Text.get(111), screenWidth - 18, -1, -1, 2);
               }
            } else if (this.isMenuItem(32)) {
               if (Unit.selectedUnit.weaponEntries.size() + Unit.selectedUnit.itemEntries.size() > 0) {
                  setState((byte) 8);
               } else {
                  hintVisible = true;
                  showTextBox(Text.get(106), screenWidth - 18, -1, -1, 2);
               }
            }
         }
      } else if (Unit.menuMode == 8) {
         if (!scrollActive) {
            if (this.consumeKey(1)) {
               scrollMenuUp();
               this.loadItemDescription();
            } else if (this.consumeKey(2)) {
               scrollMenuDown();
               this.loadItemDescription();
            } else if (this.consumeKey(2048)) {
               setState((byte) 4);
            } else if (this.consumeKey(1024) || this.consumeKey(16)) {
               // The index is kept in chosenItem because state 9 has its own menu moved by the
               // same keys.
               chosenItem = selectedIndex;
               setState((byte) 9);
            }
         }

         this.updateDescriptionScroll();
      } else if (Unit.menuMode == 7) {
         if (!scrollActive) {
            if (this.consumeKey(1)) {
               scrollMenuUp();
               this.loadItemDescription();
            } else if (this.consumeKey(2)) {
               scrollMenuDown();
               this.loadItemDescription();
            } else if (this.consumeKey(2048)) {
               setState((byte) 4);
            } else if (this.consumeKey(1024) || this.consumeKey(16)) {
               Unit receiver = Unit.selectedUnit.target;
               if (receiver == null) {
                  return;
               }

               if (availableItems != null && availableItems.size() > 0) {
                  // Ids below 41 go to the receiver's weapons and the rest to its items. Each
                  // holds at most 3, and a full one shows a notice and keeps the state.
                  if (getListItemId(selectedIndex) < Unit.FIRST_ITEM) {
                     if (receiver.weaponEntries.size() >= 3) {
                        Effects.showMessage(6, Text.get(57), 2, 0, 16776960, 16776960);
                        return;
                     }

                     byte[] entry = (byte[]) availableItems.elementAt(selectedIndex);
                     Unit.selectedUnit.removeItem(entry);
                     receiver.addWeaponEntry(entry);
                     // Giving adds unit state 7 to the giver, which counts as having acted in
                     // state 0.
                     Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
                     setState((byte) 0);
                     Unit.setCameraUnit(Unit.selectedUnit);
                  } else {
                     if (receiver.itemEntries.size() >= 3) {
                        Effects.showMessage(6, Text.get(57), 2, 0, 16776960, 16776960);
                        return;
                     }

                     byte[] entry = (byte[]) availableItems.elementAt(selectedIndex);
                     Unit.selectedUnit.removeItem(entry);
                     receiver.addItemEntry(entry);
                     Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
                     setState((byte) 0);
                     Unit.setCameraUnit(Unit.selectedUnit);
                  }
               }
            }
         }

         this.updateDescriptionScroll();
      } else if (Unit.menuMode == 5) {
         if (!scrollActive) {
            if (this.consumeKey(1)) {
               scrollMenuUp();
               this.loadItemDescription();
            } else if (this.consumeKey(2)) {
               scrollMenuDown();
               this.loadItemDescription();
            } else if (this.consumeKey(2048)) {
               setState((byte) 4);
            } else if ((this.consumeKey(1024) || this.consumeKey(16)) && Unit.selectedUnit.useItem((byte[]) availableItems.elementAt(selectedIndex))) {
               Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
               setState((byte) 0);
            }
         }

         this.updateDescriptionScroll();
      } else if (Unit.menuMode == 6) {
         if (!scrollActive) {
            if (this.consumeKey(1)) {
               scrollMenuUp();
               this.loadItemDescription();
            } else if (this.consumeKey(2)) {
               scrollMenuDown();
               this.loadItemDescription();
            } else if (this.consumeKey(2048)) {
               setState((byte) 4);
            } else if ((this.consumeKey(1024) || this.consumeKey(16)) && Unit.equipWeapon((byte[]) availableItems.elementAt(selectedIndex), Unit.selectedUnit)) {
               Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
               setState((byte) 0);
            }
         }

         this.updateDescriptionScroll();
      } else if (Unit.menuMode == 9) {
         if (this.consumeKey(1)) {
            scrollMenuUp();
         } else if (this.consumeKey(2)) {
            scrollMenuDown();
         } else if (this.consumeKey(2048)) {
            setState(Unit.previousMenuMode);
         } else if (this.consumeKey(1024) || this.consumeKey(16)) {
            // Menu item 7 leaves like the back key, returning to the state in Unit.previousMenuMode.
            if (this.isMenuItem(7)) {
               setState(Unit.previousMenuMode);
               return;
            }

            // previousMenuMode 1 restarts the level, and previousMenuMode 8 removes the entry saved in
            // chosenItem. Any other code only returns.
            if (Unit.previousMenuMode == 1) {
               this.resetGame();
               this.changeScreen((byte) 24);
               return;
            }

            if (Unit.previousMenuMode == 8) {
               Unit.selectedUnit.removeItem((byte[]) availableItems.elementAt(chosenItem));
               setState((byte) 4);
            }

            return;
         }
      } else if (Unit.menuMode == 10) {
         Effects.showTip(3);
         if (!this.consumeKey(16) && !this.consumeKey(1024)) {
            if (this.consumeKey(2048)) {
               setState((byte) 0);
               Unit.setCameraUnit(Unit.selectedUnit);
            }
         } else {
            Unit mover = Unit.selectedUnit;
            // For a unit not on side 0, confirming only clears the move map and returns to state 0.
            if (mover.side != Unit.SIDE_PLAYER) {
               fillMap(Unit.moveMap, 0);
               setState((byte) 0);
               return;
            }

            byte targetCol = Unit.cursor.gridX;
            byte targetRow = Unit.cursor.gridY;
            // Confirming on the unit's own cell skips walking. A cell that is not free floor does
            // nothing.
            if (mover.gridX == targetCol && mover.gridY == targetRow) {
               Unit.confirmMove();
               setState((byte) 2);
            } else if (this.isFreeFloor(targetCol, targetRow)) {
               Unit.setUnitPosition(Unit.cursor, targetCol, targetRow);
               Unit.markOrigin(Unit.selectedUnit.gridX, Unit.selectedUnit.gridY);
               pathCells = this.findPath(Unit.selectedUnit.gridX, Unit.selectedUnit.gridY, targetCol, targetRow);
               setState((byte) 11);
            }
         }
      } else if (Unit.menuMode == 11) {
         // Both steps run every frame; the move ends once the path and the final position are done.
         boolean pathDone = this.stepAlongPath(Unit.selectedUnit, pathCells);
         boolean arrived = this.moveToward(Unit.selectedUnit, Unit.selectedUnit.gridX, Unit.selectedUnit.gridY);
         if (pathDone && arrived) {
            setState((byte) 2);
         }
      } else if (Unit.menuMode == 14) {
         if (screenHeight > 150) {
            Effects.showTip(8);
         }

         if (!this.consumeKey(1024) && !this.consumeKey(16)) {
            if (this.consumeKey(2048)) {
               setState((byte) 12);
            }
         } else {
            if (battleAnimationOn) {
               this.changeScreen((byte) 19);
               this.startFadeIn();
            } else {
               setState((byte) 0);
            }

            this.runBattleRound(false, Unit.selectedUnit, Unit.selectedUnit.target);
         }

         // The panel slides in by a quarter of screenWidth per frame and stops at 0; at width 128
         // it takes 4 frames from -128. The return skips the shared tail at the end of the method.
         scrollX += screenWidth >> 2;
         if (scrollX > 0) {
            scrollX = 0;
         }

         return;
      } else if (Unit.menuMode == 12) {
         int count = targetUnits.size();
         // Tip 9 appears only when there is more than one target and jobType is neither 1 nor 4.
         if (count > 1 && Unit.selectedUnit.jobType != 1 && Unit.selectedUnit.jobType != 4) {
            Effects.showTip(9);
         }

         Unit attacker = Unit.selectedUnit;
         // This state needs targetUnits to hold at least one entry, or elementAt throws.
         Unit target = (Unit) targetUnits.elementAt(targetIndex);
         attacker.target = target;
         // Attacker and target point at each other for the battle round.
         target.target = Unit.selectedUnit;
         Unit.setCameraUnit(Unit.selectedUnit.target);
         if (!this.consumeKey(2) && !this.consumeKey(8)) {
            if (!this.consumeKey(4) && !this.consumeKey(1)) {
               if (this.consumeKey(1024) || this.consumeKey(16)) {
                  if (Unit.selectedUnit != null && Unit.selectedUnit.getAttackType() == Unit.TYPE_STAFF) {
                     switch (Unit.selectedUnit.weaponId) {
                        case 36:
                        case 37:
                           setState((byte) 0);
                           this.runBattleRound(false, Unit.selectedUnit, Unit.selectedUnit.target);
                           return;
                        case 38:
                           this.runBattleRound(false, Unit.selectedUnit, Unit.selectedUnit.target);
                           // The bonus of 10 is added to the target's power after the battle round
                           // has run.
                           target.bonus = 10;
                           target.tempAttack += target.bonus;
                           Effects.showMessage(6, (new StringBuffer()).append(target.name).append(Text.get(83)).toString(), 2, 0, 16777215, 16776960);
                           setState((byte) 0);
                           return;
                        case 39:
                           setState((byte) 15);
                           return;
                        case 40:
                           setState((byte) 16);
                           break;
                        default:
                           break;
                     }

                     return;
                  }

                  // Area hits resolve at once on the units findNeighbors returns for the target's
                  // cell.
                  if (Unit.selectedUnit.hitsArea()) {
                     targetUnits = this.findNeighbors(Unit.selectedUnit, Unit.selectedUnit.target.gridX, Unit.selectedUnit.target.gridY);
                     this.attackAllTargets(Unit.selectedUnit, targetUnits);
                     setState((byte) 0);
                     return;
                  }

                  setState((byte) 14);
                  return;
               }

               if (this.consumeKey(2048)) {
                  Unit.setCameraUnit(Unit.selectedUnit);
                  setState((byte) 3);
               }
            } else {
               // Adding count before the modulo keeps the index non-negative; with 3 targets,
               // index 0 goes back to 2.
               targetIndex = (byte) ((targetIndex + count - 1) % count);
            }
         } else {
            // Going forward wraps as well; with 3 targets, index 2 goes to 0.
            targetIndex = (byte) ((targetIndex + count + 1) % count);
         }
      } else if (Unit.menuMode == 20) {
         int count = targetUnits.size();
         Unit giver = Unit.selectedUnit;
         // As in state 12, targetUnits must hold at least one entry here.
         Unit receiver = (Unit) targetUnits.elementAt(targetIndex);
         giver.target = receiver;
         receiver.target = Unit.selectedUnit;
         Unit.setCameraUnit(Unit.selectedUnit.target);
         if (!this.consumeKey(2) && !this.consumeKey(8)) {
            if (!this.consumeKey(4) && !this.consumeKey(1)) {
               if (this.consumeKey(1024) || this.consumeKey(16)) {
                  setState((byte) 7);
                  return;
               }

               if (this.consumeKey(2048)) {
                  Unit.setCameraUnit(Unit.selectedUnit);
                  setState((byte) 4);
               }
            } else {
               targetIndex = (byte) ((targetIndex + count - 1) % count);
            }
         } else {
            targetIndex = (byte) ((targetIndex + count + 1) % count);
         }
      } else if (Unit.menuMode == 16) {
         if (this.consumeKey(2048)) {
            setState((byte) 12);
            return;
         }

         if (this.consumeKey(1024) || this.consumeKey(16)) {
            // Placement needs a walkable cursor cell. Otherwise a notice shows and the state stays
            // 16.
            if (this.isWalkable(Unit.cursor.gridX, Unit.cursor.gridY)) {
               this.runBattleRound(false, Unit.selectedUnit, Unit.selectedUnit.target);
               this.setUnitPosition(Unit.selectedUnit.target.unitId, Unit.cursor.gridX, Unit.cursor.gridY);
               Unit.moveCursor(Unit.selectedUnit.target.gridX, Unit.selectedUnit.target.gridY);
               setState((byte) 0);
            } else {
               Effects.showMessage(6, Text.get(84), 2, 0, 16776960, 16776960);
            }
         }
      } else if (Unit.menuMode == 15) {
         if (!scrollActive) {
            if (this.consumeKey(1)) {
               scrollMenuUp();
               this.loadItemDescription();
            } else if (this.consumeKey(2)) {
               scrollMenuDown();
               this.loadItemDescription();
            } else if (this.consumeKey(2048)) {
               setState((byte) 12);
            } else if (this.consumeKey(1024) || this.consumeKey(16)) {
               this.runBattleRound(false, Unit.selectedUnit, Unit.selectedUnit.target);
               byte[] entry = (byte[]) availableItems.elementAt(selectedIndex);
               // This writes into the array held by availableItems, so any list holding the same
               // array sees the reset count. Item names sit at text 166 plus the item id.
               entry[1] = (byte) Unit.defaultUses(entry[0]);
               Effects.showMessage(6, (new StringBuffer()).append(Text.get(entry[0] + 166)).append("\n").append(Text.get(85)).toString(), 2, 0, 16776960, 16777215);
               setState((byte) 0);
            }
         }

         this.updateDescriptionScroll();
      }

      // This is the shared tail for every state that does not return early.
      if (cursorMovable) {
         this.updateCursorMove();
      }

      this.checkUnitUnderCursor();
      centerView(Unit.focusX(), Unit.focusY());
   }

   public final boolean rollSuccess(Unit attacker, Unit defender) {
      // The roll is drawn before the skill check, so it is used up even when the result is fixed.
      int roll = randomInRange(1, 100);
      if (attacker.getAttackType() == Unit.TYPE_STAFF) {
         return true;
      }
      // With rolls from 1 to 100 and a hit rate of 75, exactly 75 of the 100 values pass.
      if (roll <= Unit.getHitRate(attacker, defender)) {
         return true;
      }
      return false;
   }

   /**
    * Only the first carried item is checked. Unit.selectedUnit changes only when the unit has items,
    * but resetTurn runs in every case.
    */
   public final void finishAttack(Unit unit) {
      if (unit != null && unit.weaponEntries.size() > 0) {
         Unit.selectedUnit = unit;
         byte[] entry;
         // An item whose remaining uses dropped to zero is removed with a notice.
         if ((entry = (byte[]) unit.weaponEntries.elementAt(0)) != null && entry[1] <= 0) {
            Effects.showMessage(6, (new StringBuffer()).append(Text.get(entry[0] + 166)).append(Text.get(86)).toString(), 2, 0, 16777215, -1);
            unit.removeItem(entry);
         }
      }

      Unit.resetTurn(unit);
   }

	/**
	 * Stunned or asleep units never roll. Outside the freePlay flag, screen 11 always returns true.
	 * Otherwise a 1..100 roll is compared with magic for attack type 2, or with Unit.getCritRate for
	 * the rest, so a value of 30 passes on rolls up to 30.
	 */
	public final boolean rollCritical(Unit unit) {

		if (unit.isStunned() || unit.isAsleep()) {
			return false;
		}
		if (!freePlay && screenState == 11) {
			return true;
		}
		int roll = randomInRange(1, 100);
		if (unit.getAttackType() == Unit.TYPE_STAFF) {
			if (roll <= unit.magic) {
				return true;
			}
		} else if (roll <= Unit.getCritRate(unit)) {
			return true;
		}
		return false;
	}

	/**
	 * This fires once while phaseStartPending is set, and only when either unit is a story unit.
	 * currentStage values without a case show nothing, but they still clear the flag.
	 */
	public final void showStoryUnitLine(Unit attacker, Unit target) {

		if (!phaseStartPending) {
			return;
		}
		if (!attacker.isStoryUnit() && !target.isStoryUnit()) {
			return;
		}
		if (currentStage == 0) {
			showDialog(96, 9);
		}
		if (currentStage == 1) {
			showDialog(97, 27);
		}
		if (currentStage == 2) {
			showDialog(100, 43);
		}
		if (currentStage == 4) {
			showDialog(98, 66);
		}
		if (currentStage == 5) {
			showDialog(98, 78);
		}
		if (currentStage == 8) {
			showDialog(100, 97);
		}
		if (currentStage == 9) {
			showDialog(100, 105);
		}
		phaseStartPending = false;
	}

	/**
	 * The running total for this exchange is added to currentHp, so defeat is judged on all hits
	 * so far, not on the last hit alone. On a defeat where side is not 2, enemyKilled keeps its
	 * previous value.
	 */
	public final boolean checkDefeat(Unit target, int damage) {

		if (target.currentHp + damage <= 0) {
			if (target.side != Unit.SIDE_ENEMY) {
				Effects.playerSafe = false;
			} else {
				Effects.playerSafe = true;
				Effects.enemyKilled = true;
			}
			return true;
		}
		Effects.playerSafe = true;
		Effects.enemyKilled = false;
		return false;
	}

	/**
	 * Passing arenaFight skips every check below. Otherwise the defender answers only when neither
	 * side is asleep or stunned, it is not attack type 2, and the Manhattan distance fits its
	 * weapon range. For example, (2,3) against (4,4) is distance 3, which fails a 1..2 weapon.
	 */
	public final boolean isInAttackRange(Unit attacker, Unit defender, boolean arenaFight) {

		if (arenaFight) {
			return true;
		}
		if (isFriendly(attacker, defender)) {
			return false;
		}
		if (defender.getAttackType() == Unit.TYPE_STAFF) {
			return false;
		}
		if (defender.isAsleep() || defender.isStunned()) {
			return false;
		}
		if (attacker.isAsleep() || attacker.isStunned()) {
			return false;
		}
		int minRange = Unit.minRange(defender.weaponId);
		int maxRange = Unit.maxRange(defender.weaponId);
		int deltaX = Math.abs(attacker.gridX - defender.gridX);
		int deltaY = Math.abs(attacker.gridY - defender.gridY);
		if (deltaX + deltaY < minRange || deltaX + deltaY > maxRange) {
			return false;
		}
		return true;
	}

	/**
	 * Order per round is: attacker hits, defender answers if in range, the attacker follows up if
	 * much faster, then the defender does the same. Damage totals carry across rounds, and any
	 * defeat ends the whole exchange at once.
	 */
	public final void runBattleRound(boolean arenaFight, Unit attacker, Unit defender) {

		// The sprites sit 15 px in from the edge. Screens wider than 176 shift them by half the
		// excess, so a width of 240 gives 15 + 32 = 47.
		int posX = 15;
		if (screenWidth > 176) {
			posX += screenWidth - 176 >> 1;
		}
		int posY = centerY + 18;
		showStoryUnitLine(attacker, defender);
		int attackerDamage = 0;
		int defenderDamage = 0;
		int rounds = 1;
		if (arenaFight) {
			rounds = 20;
		}
		int attackerHits = 1;
		int defenderHits = 1;
		if (attacker.attacksTwice()) {
			attackerHits = 2;
		}
		if (defender.attacksTwice()) {
			defenderHits = 2;
		}
		for (int round = 0; round < rounds; round++) {
			for (int i = 0; i < attackerHits; i++) {
				attackerDamage += resolveAttack(attacker, defender, posX, posY, true);
				// Attack type 2 stops after its first hit, with no defeat check and no reply.
				if (attacker.getAttackType() == Unit.TYPE_STAFF) {
					Effects.playerSafe = true;
					Effects.enemyKilled = false;
					return;
				}
				if (checkDefeat(defender, attackerDamage)) return;
			}
			if (isInAttackRange(attacker, defender, arenaFight)) {
				for (int i = 0; i < defenderHits; i++) {
					defenderDamage += resolveAttack(defender, attacker, posX, posY, true);
					if (checkDefeat(attacker, defenderDamage)) return;
				}
			}
			if (Unit.isMuchFaster(attacker, defender)) {
				for (int i = 0; i < attackerHits; i++) {
					attackerDamage += resolveAttack(attacker, defender, posX, posY, true);
					if (checkDefeat(defender, attackerDamage)) return;
				}
			}
			if (Unit.isMuchFaster(defender, attacker) && isInAttackRange(attacker, defender, arenaFight)) {
				for (int i = 0; i < defenderHits; i++) {
					defenderDamage += resolveAttack(defender, attacker, posX, posY, true);
					if (checkDefeat(attacker, defenderDamage)) return;
				}
			}
		}
	}

	/**
	 * If no target is linked, the first target becomes the linked one. The linked unit fights one
	 * full round first. Then every target, the linked one included, gets an extra queued attack
	 * that can never be critical.
	 */
	public final void attackAllTargets(Unit attacker, Vector targets) {

		if (targets == null || targets.size() <= 0) {
			return;
		}
		if (Unit.selectedUnit.target == null) {
			Unit.selectedUnit.target = (Unit) targets.elementAt(0);
		}
		runBattleRound(false, Unit.selectedUnit, Unit.selectedUnit.target);
		int posY = centerY + 18;
		for (int i = 0; i < targets.size(); i++) {
			resolveAttack(attacker, (Unit) targets.elementAt(i), 15, posY, false);
		}
	}

	/**
	 * Weapon 0 returns before anything is queued, so that attack shows no animation. A critical
	 * can only be rolled when isMainAttack is true, and a critical always connects.
	 */
	public final int resolveAttack(Unit attacker, Unit defender, int posX, int posY, boolean isMainAttack) {

		if (attacker.weaponId == 0) {
			return 0;
		}
		boolean isCritical = false;
		if (isMainAttack) {
			isCritical = rollCritical(attacker);
		}
		boolean connected;
		if (isCritical) {
			connected = true;
		} else {
			connected = rollSuccess(attacker, defender);
		}
		int damage = 0;
		if (connected) {
			damage = Unit.calcDamage(attacker, defender, isCritical);
		}
		Effects display = null;
		if (isMainAttack) {
			attacker.setAnimFrame(0);
			display = new Effects((byte) 28);
		} else {
			display = new Effects((byte) 29);
		}
		Effects.eventQueue.addElement(display);
		display.damage = damage;
		display.attacker = attacker;
		display.defender = defender;
		display.hit = connected;
		display.critical = isCritical;
		display.attackType = (byte) attacker.getAttackType();
		Effects.originX = posX;
		Effects.originY = posY;
		// On screen 19 the sides are mirrored so side 2 always stands on the right. On a
		// 128-wide screen with posX 15, that unit sits at 113 and the other at 15.
		if (screenState == 19) {
			if (attacker.side != Unit.SIDE_ENEMY) {
				attacker.pixelX = posX;
				defender.pixelX = screenWidth - posX;
				attacker.pixelY = posY;
				defender.pixelY = posY;
			} else {
				attacker.pixelX = screenWidth - posX;
				defender.pixelX = posX;
				attacker.pixelY = posY;
				defender.pixelY = posY;
			}
		}
		return damage;
	}

	public final void setState(byte state) {

		battleActive = false;
		switch (Unit.menuMode) {
			case 14:
				battleActive = false;
				break;
			default:
				break;
		}
		clearKeys();
		clearCommands();
		// Unit.menuMode must hold the new state before the switch, because layoutBattleMenu picks its
		// layout from it. The state being left goes to Unit.previousMenuMode.
		Unit.previousMenuMode = Unit.menuMode;
		Unit.menuMode = state;
		switch (state) {
			case 0:
				cursorMovable = true;
				// Commands are only set here when battlePhase is 0.
				if (battlePhase == Unit.SIDE_PLAYER) {
					setCommands(Text.get(6), null);
					return;
				}
				break;
			case 1:
			case 9:
				layoutBattleMenu(10, 0);
				cursorMovable = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 2:
				cursorMovable = false;
				hintVisible = false;
				layoutBattleMenu(0, 10);
				setCommands(Text.get(6), Text.get(9));
				return;
			case 3:
				cursorMovable = false;
				layoutBattleMenu(0, 10);
				loadItemDescription();
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 4:
				cursorMovable = false;
				layoutBattleMenu(0, 10);
				setCommands(Text.get(6), Text.get(9));
				return;
			case 5:
				selectedIndex = 0;
				loadItemDescription();
				cursorMovable = false;
				layoutBattleMenu(0, 10);
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 6:
				cursorMovable = false;
				layoutBattleMenu(0, 10);
				availableItems.removeAllElements();
				for (int i = 0; i < Unit.selectedUnit.weaponEntries.size(); i++) {
					byte[] action = (byte[]) Unit.selectedUnit.weaponEntries.elementAt(i);
					availableItems.addElement(action);
				}
				loadItemDescription();
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 7:
			// Weapons are listed before items, so indexes below the weapon count select
			// weapons.
			case 8: {
				availableItems.removeAllElements();
				for (int i = 0; i < Unit.selectedUnit.weaponEntries.size(); i++) {
					byte[] action = (byte[]) Unit.selectedUnit.weaponEntries.elementAt(i);
					availableItems.addElement(action);
				}
				for (int i = 0; i < Unit.selectedUnit.itemEntries.size(); i++) {
					byte[] ability = (byte[]) Unit.selectedUnit.itemEntries.elementAt(i);
					availableItems.addElement(ability);
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("ST_MENU_GOODS=").append(availableItems.size());
				buffer.toString();
				selectedIndex = 0;
				loadItemDescription();
				cursorMovable = false;
				layoutBattleMenu(0, 10);
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			}
			case 10:
			case 16:
			case 17:
				cursorMovable = true;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 11:
				cursorMovable = false;
				return;
			case 12: {
				cursorMovable = false;
				battleActive = true;
				int minRange = Unit.minRange(Unit.selectedUnit.weaponId);
				int maxRange = Unit.maxRange(Unit.selectedUnit.weaponId);
				// Attack type 2 searches with the last flag false and all others with it true. The
				// first candidate is preselected so the cursor starts on a unit.
				if (Unit.selectedUnit.getAttackType() == Unit.TYPE_STAFF) {
					targetUnits = findTargetsInRange(Unit.selectedUnit, minRange, maxRange, false);
				} else {
					targetUnits = findTargetsInRange(Unit.selectedUnit, minRange, maxRange, true);
				}
				if (targetUnits != null && targetUnits.size() > 0) {
					Unit.selectedUnit.target = (Unit) targetUnits.elementAt(0);
					targetIndex = 0;
				}
				setCommands(Text.get(6), Text.get(9));
				return;
			}
			case 13:
				cursorMovable = false;
				cursorVisible = false;
				return;
			case 14:
				cursorMovable = false;
				battleActive = true;
				cursorOnUnit = false;
				setScroll(-centerX, 0);
				fillInfoArray((byte) 3, Unit.selectedUnit);
				fillInfoArray((byte) 4, Unit.selectedUnit.target);
				setCommands(Text.get(6), Text.get(9));
				return;
			case 15:
				cursorMovable = false;
				availableItems.removeAllElements();
				for (int i = 0; i < Unit.selectedUnit.target.weaponEntries.size(); i++) {
					byte[] action = (byte[]) Unit.selectedUnit.target.weaponEntries.elementAt(i);
					availableItems.addElement(action);
				}
				selectedIndex = 0;
				loadItemDescription();
				layoutBattleMenu(0, 10);
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 18:
				layoutBattleMenu(10, 0);
				cursorMovable = false;
				setCommands(Text.get(6), null);
				return;
			case 20:
				cursorMovable = false;
				battleActive = true;
				// Range 1..1 limits the candidates to the four adjacent cells.
				targetUnits = findTargetsInRange(Unit.selectedUnit, 1, 1, false);
				if (targetUnits != null && targetUnits.size() > 0) {
					Unit.selectedUnit.target = (Unit) targetUnits.elementAt(0);
					targetIndex = 0;
				}
				setCommands(Text.get(6), Text.get(9));
				return;
			default:
				cursorMovable = false;
				break;
		}
	}

	/**
	 * Centered menus are at least centerX wide. They grow to fit the text, but only while that
	 * still fits on screen. Side menus go 5 px from the right edge when the unit's on-screen x is
	 * past centerX, otherwise 5 px from the left. For example, width 60 on a 128 screen gives x
	 * 63.
	 */
	public final void layoutBattleMenu(int offsetX, int offsetY) {

		setScroll(offsetX, offsetY);
		buildItemMenu();
		int width = maxMenuWidth() + 8;
		Unit current = Unit.selectedUnit;
		switch (Unit.menuMode) {
			case 1:
			case 9:
			case 15:
			case 18: {
				int menuWidth = centerX;
				if (width < screenWidth && width > menuWidth) {
					menuWidth = width;
				}
				short menuHeight = centerY;
				int menuY = centerY >> 1;
				layoutMenu(screenWidth - menuWidth >> 1, menuY, menuWidth, menuHeight, labels, null, -1, -1, -1, -1, null);
				return;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8: {
				int menuX;
				if (current.pixelX + cameraX > centerX) {
					menuX = screenWidth - width - 5;
				} else {
					menuX = 5;
				}
				layoutMenu(menuX, 5, width, centerY, labels, null, -1, -1, -1, -1, null);
				break;
			}
			default:
				break;
		}
	}

	public final void layoutCampMenu(int menuY, boolean atLeft) {

		int offset = 0;
		// The top is held below two text lines, and the height shrinks by the same shift. With
		// lineHeight 14 the floor is 30, so a menuY of 20 loses 10 px.
		if (menuY < 2 * lineHeight + 2) {
			offset = 2 * lineHeight + 2 - menuY;
			menuY = 2 * lineHeight + 2;
		}
		buildOptionMenu();
		int width = maxMenuWidth() + 8;
		int menuPixelX;
		int menuPixelY;
		int menuWidth;
		int menuHeight;
		if (!atLeft) {
			menuPixelX = screenWidth - width - 4;
			menuPixelY = menuY + 2;
			menuWidth = width;
			if (campImage == null) {
				menuHeight = centerY - 4;
			} else {
				menuHeight = campImage.getHeight() - 4;
			}
		} else {
			menuPixelX = 4;
			menuPixelY = menuY + 2;
			menuWidth = width;
			if (campImage == null) {
				menuHeight = centerY - 4;
			} else {
				menuHeight = campImage.getHeight() - 4;
			}
		}
		menuHeight -= offset;
		// This trims the height so the box ends above the bottom command line.
		if (menuY + menuHeight > screenHeight - lineHeight - 4) {
			menuHeight = screenHeight - lineHeight - 4 - menuY;
		}
		switch (menuType) {
			case 2:
			case 8:
				layoutMenu(menuPixelX, menuPixelY, menuWidth, menuHeight, labels, null, -1, -1, -1, -1, null);
				break;
			case 3:
				layoutMenu(menuPixelX, menuPixelY, menuWidth, menuHeight, labels, null, -1, -1, -1, -1, null);
				break;
			case 5:
			case 6:
				if (menuWidth < centerX) {
					menuWidth = centerX;
				}
				layoutMenu(menuPixelX, menuPixelY, menuWidth, menuHeight, labels, null, -1, -1, -1, -1, null);
				break;
			case 10:
			case 11:
			case 12:
				layoutMenu(screenWidth - width >> 1, menuPixelY, width, menuHeight, labels, null, -1, -1, -1, -1, null);
				break;
			default:
				break;
		}
	}

	public final void loadBattleBackground() {

		// The collector runs before the large background image is loaded.
		System.gc();
		if (cancelScreen == 7) {
			fightBackground = loadImage("fight_bg2");
		} else {
			if (Unit.selectedUnit.target != null) {
				if (terrainType(Unit.selectedUnit.target.gridX, Unit.selectedUnit.target.gridY) == 2) {
					fightBackground = loadImage("fight_bg2");
				} else if (isSpecialStage()) {
					fightBackground = loadTintedImage("fight_bg1", 14);
				} else {
					fightBackground = loadImage("fight_bg1");
				}
			} else {
				fightBackground = loadImage("fight_bg1");
			}
		}
		changeScreen((byte) 12);
		startFadeOut();
	}

	public final void updateBattleScene() {

		if (Unit.textShown) {
			// While the board is locked, the shake decays 10 px per frame before key 16 pages the
			// text two lines at a time. Reaching the end unlocks the board.
			if (scrollY > 0) {
				scrollY -= 10;
				if (scrollY < 0) scrollY = 0;
				return;
			}
			if (consumeKey(16)) {
				if (firstLine + 2 >= Text.lines.length) {
					Unit.textShown = false;
					setScroll(0, 50);
				} else {
					firstLine += 2;
				}
			}
		} else {
			if (scrollY > 0) {
				scrollY -= 12;
				if (scrollY < 0) scrollY = 0;
				return;
			}
			// Queued displays are processed one per frame from the front. The turn only finishes
			// once the queue is empty.
			int cnt = Effects.eventQueue.size();
			if (cnt <= 0) {
				Unit unit;
				if (campActive) {
					Unit.setUnitPosition(unit = Unit.findUnitById(campUnitId), unit.gridX, unit.gridY);
					Unit.arenaWon = unit.currentHp > 0;
					Unit.revive(unit);
					finishAttack(unit);
					changeScreen((byte) 7);
					setCampMenu((byte) 15);
					if (Unit.arenaWon) {
						Unit.fundsTarget = Unit.funds + Unit.arenaPrize;
						showTextBox(Text.get(87) + String.valueOf(Unit.arenaPrize), screenWidth - 18, -1, -1, 2);
					} else {
						Unit.fundsTarget = Unit.funds;
						showTextBox(Text.get(88), screenWidth - 18, -1, -1, 2);
					}
				} else {
					Unit.setUnitPosition(Unit.selectedUnit, Unit.selectedUnit.gridX, Unit.selectedUnit.gridY);
					Unit.setUnitPosition(Unit.selectedUnit.target, Unit.selectedUnit.target.gridX, Unit.selectedUnit.target.gridY);
					Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
					Unit.setCameraUnit(Unit.selectedUnit);
					if (Effects.targetUnit.currentHp <= 0) {
						Effects.targetUnit.alive = true;
						Effects.spawnEffect(3, Effects.targetUnit.pixelX, Effects.targetUnit.pixelY + Unit.CELL, 0, Effects.targetUnit.unitId);
						if (Effects.targetUnit.side == Unit.SIDE_ENEMY) {
							onEnemyDefeated(Effects.targetUnit, Effects.actingUnit);
						}
					}
					Effects.reset();
					finishAttack(Unit.selectedUnit);
					changeScreen((byte) 11);
					setState((byte) 0);
				}
			} else {
				Effects.process((Effects) Effects.eventQueue.firstElement());
			}
		}
	}

	public final void updateEndingScroll() {

		// The text scrolls one pixel per frame. When scrollTextY drops below textTop it wraps by one
		// lineHeight and the next line starts. For example, textTop 40, lineHeight 14 and scrollTextY
		// 39 give 53.
		scrollTextY--;
		if (scrollTextY < textTop) {
			scrollTextY = textTop + lineHeight - (textTop - scrollTextY);
			firstLine++;
		}
		// After the last line, the image and text are released before leaving for screen 4.
		if (firstLine >= Text.lines.length) {
			introImage = null;
			Text.lines = null;
			System.gc();
			changeScreen((byte) 4);
		}
	}

	public final void updateSlotMenu() {

		if (consumeKey(1024) || consumeKey(16)) {
			if (screenState != 23) {
				changeScreen((byte) 33);
			} else if (saveSlots[selectedIndex][0] != 0) {
				changeScreen((byte) 21);
			}
		} else if (consumeKey(4)) {
			moveMenuIndex(3, -1);
		} else if (consumeKey(8)) {
			moveMenuIndex(3, 1);
		} else if (consumeKey(2048)) {
			if (screenState == 22) {
				changeScreen((byte) 11);
				setState((byte) 0);
			} else {
				changeScreen(cancelScreen);
			}
		}
	}

	public final void updateStoryScreen() {

		// Input is ignored until timer passes 450. A pendingDialog of 999 means nothing is
		// pending.
		if (timer <= 450) {
			timer++;
			return;
		}
		if (consumeKey(2048)) {
			battleData.reset();
			showTextBox(ConfirmTexts.defeatText, screenWidth - 2, 30,
					screenHeight - 10, (screenHeight - 40) / lineHeight);
			changeScreen((byte) 30);
			return;
		}
		if (pendingDialog == 999) {
			return;
		}
		switch (pendingDialog) {
			case -1:
				showTextBox(ConfirmTexts.defeatText, screenWidth - 2, 30,
						screenHeight - 10, (screenHeight - 40) / lineHeight);
				changeScreen((byte) 30);
				break;
			case 99:
				showTextBox(ConfirmTexts.victoryText, screenWidth - 2, 30,
						screenHeight - 10, (screenHeight - 40) / lineHeight);
				changeScreen((byte) 30);
				break;
			case 0:
				changeScreen((byte) 20);
				break;
			default:
				break;
		}
	}

	public final void updateWait() {

		if (timer <= 450) {
			timer++;
			return;
		}
		if (consumeKey(2048)) {
			battleData.reset();
			changeScreen((byte) 22);
		}
	}

	public final void handleDebugInput() {

		if (consumeKey(1024) || consumeKey(16)) {
			try {
				System.out.println(new StringBuffer().append("-----------------").append(isLoading).toString());
				byte[] options = saveOptions();
				// Record 0 holds the options. Write errors are only printed, and the screen still
				// changes.
				writeRecord("slg", 0, options);
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append("-----------------").append(ex).toString());
			}
			changeScreen((byte) 32);
		} else {
			if (consumeKey(1) || consumeKey(2)) {
				isLoading = !isLoading;
			}
		}
	}

	public final void handleMenuNav() {

		if (consumeKey(1024) || consumeKey(16)) {
			changeScreen((byte) 22);
			return;
		}
		if (consumeKey(2)) {
			// This keeps firstLine within 0..lines.length - visibleRows, so the last page stays
			// full.
			if (firstLine >= Text.lines.length - visibleRows) {
				return;
			}
			firstLine++;
		} else if (consumeKey(1) && firstLine > 0) {
			firstLine--;
		}
	}

	public final void handleMapNav() {

		if (consumeKey(2)) {
			if (firstLine >= Text.lines.length - visibleRows) {
				return;
			}
			firstLine++;
		} else if (consumeKey(1)) {
			if (firstLine <= 0) {
				return;
			}
			firstLine--;
		} else if (consumeKey(1024) || consumeKey(16)) {
			changeScreen((byte) 29);
		} else {
			if (consumeKey(2048) && ConfirmTexts.mode == 2) {
				changeScreen((byte) 22);
			}
		}
	}

	/**
	 * The save is spread over frames: timer climbs by 10, the work happens at 10 and the
	 * screen exits at 100. Save slot n is record n + 1 because record 0 is the options. Failures
	 * are swallowed, so the flow still finishes.
	 */
	public final void saveGame() {

		byte saveIndex = prevSelectedItem;
		if (timer == 10) {
			try {
				byte[] data = saveState();
				writeRecord("slg", prevSelectedItem + 1, data);
				// The saveSlots row stores the used mark, currentStage and stageTurn, and record 0 is
				// written again after it changes.
				saveSlots[prevSelectedItem][0] = 1;
				saveSlots[prevSelectedItem][1] = currentStage;
				saveSlots[prevSelectedItem][2] = stageTurn;
				data = saveOptions();
				writeRecord("slg", 0, data);
			} catch (Exception ex) {
			}
		}
		if (timer == 100) {
			changeScreen((byte) 22);
			// This is set after changeScreen, so the cursor ends on the saved slot.
			selectedIndex = saveIndex;
			return;
		}
		timer += 10;
		if (timer >= 100) {
			timer = 100;
		}
	}

	public final void loadGame() {

		if (timer == 10) {
			// currentStage is kept before loadState replaces it. Step 50 uses it to
			// decide whether terrain-3 tiles must be reloaded.
			stageBeforeLoad = currentStage;
			try {
				byte[] data = readRecord("slg", prevSelectedItem + 1);
				loadState(data);
				loadMap(currentStage);
				Unit.moveCursor(Unit.cursor.gridX, Unit.cursor.gridY);
				freePlay = true;
				cursorVisible = true;
				battleActive = false;
			} catch (Exception ex) {
			}
		}
		if (timer == 30) {
			// Sprites are dropped at step 30, ahead of the image reload at step 50.
			for (int i = 0; i < titleImages.length; i++) {
				titleImages[i] = null;
			}
			System.gc();
		}
		if (timer == 50) {
			if (stageBeforeLoad == currentStage) {
				loadMapImages(false);
			} else {
				loadMapImages(true);
			}
			Effects.clearEffects(true);
			Effects.endFight(true);
			Unit.sortUnits();
		}
		if (timer == 100) {
			changeScreen((byte) 11);
			setState((byte) 0);
			return;
		}
		timer += 10;
		if (timer >= 100) {
			timer = 100;
		}
	}

	public final void quitToMenu() {

		System.gc();
		changeScreen((byte) 4);
	}

	/**
	 * Tiles 0..36 come from files map-1..map-37. Terrain-3 tiles are reloaded when the flag is
	 * set, tinted on special stages. All other tiles load only if still null.
	 */
	public static final void loadMapImages(boolean reloadTintable) {

		for (int i = 0; i < 37; i++) {
			if (reloadTintable && terrainTypeOf(i) == 3) {
				if (isSpecialStage()) {
					tileImages[i] = null;
					tileImages[i] = loadTintedImage(new StringBuffer().
					append("map-").append(i + 1).toString(), 12);
				} else {
					tileImages[i] = null;
					tileImages[i] = loadImage(new StringBuffer().
					append("map-").append(i + 1).toString());
				}
			} else {
				if (tileImages[i] == null) {
					tileImages[i] = loadImage(new StringBuffer().
					append("map-").append(i + 1).toString());
				}
			}
		}
	}

	public final void setDelay(int frames) {

		delayFrames = frames;
	}

	/**
	 * The camera scrolls toward its most negative offsets, x first, then y, and returns true only
	 * when both are reached. A 320 px map on a 128 screen stops at -192, which takes 12 steps at
	 * speed 16.
	 */
	public final boolean panCamera(int speed) {

		int maxScrollX = screenWidth - mapPixelWidth;
		int maxScrollY = screenHeight - statusBarHeight - mapPixelHeight;
		cursorVisible = false;
		if (cameraX > maxScrollX) {
			cameraX -= speed;
			if (cameraX < maxScrollX) {
				cameraX = maxScrollX;
			}
			return false;
		}
		if (cameraY > maxScrollY) {
			cameraY -= speed;
			if (cameraY < maxScrollY) {
				cameraY = maxScrollY;
			}
			return false;
		}
		return true;
	}

	/**
	 * This is the reverse pan back to offset 0, again x before y, and it returns true once both
	 * are 0.
	 */
	public final boolean panCameraBack(int speed) {

		cursorVisible = false;
		if (cameraX < 0) {
			cameraX += speed;
			if (cameraX > 0) {
				cameraX = 0;
			}
			return false;
		}
		if (cameraY < 0) {
			cameraY += speed;
			if (cameraY > 0) {
				cameraY = 0;
			}
			return false;
		}
		return true;
	}

    public final void setScroll(final int offsetX, final int offsetY) {
        Game.scrollX = offsetX;
        Game.scrollY = offsetY;
    }

    public final void setUnitPosition(final int unitId, final int gridX, final int gridY) {
        final Unit unit = Unit.findUnitById(unitId);
        // Coordinates are masked to 8 bits and stored as bytes, so values from 128 to 255 become
        // negative. The unit must exist, because the lookup result is not null-checked.
        unit.gridX = (byte)(gridX & 0xFF);
        unit.gridY = (byte)(gridY & 0xFF);
        // The screen position is recomputed from the new grid coordinates before the heap is
        // re-sorted, so the sort sees the moved unit.
        Unit.updateScreenPosition(unit);
        Unit.sortUnits();
    }

    public final void showDialog(final int speakerId, final int textOffset) {
        this.clearKeys();
        Unit.speaker = Unit.findUnitById(speakerId);
        if (Unit.speaker == null) {
            return;
        }
        // A speaker that is missing, or not alive (unless its unitId is 19), gets no dialog. The
        // display has already been cleared, and the script callers still advance scriptStep, so
        // that dialog line is simply skipped.
        if (Unit.speaker.unitId != 19 && !Unit.speaker.alive) {
            return;
        }
        Unit.setCameraUnit(Unit.speaker);
        int boxWidth = Game.screenWidth - 10;
        // Units with a portrait other than -1 take 50 more pixels off the box width. On the
        // default 128-pixel screen the width is 118, or 68 with a portrait.
        if (Unit.speaker.portrait != -1) {
            boxWidth -= 50;
        }
        final int boxBottom = Game.screenHeight - 3;
        // The box is two lines tall. The vertical scroll is half the gap between boxBottom and
        // boxTop, which is exactly lineHeight. With the default height of 128 and a lineHeight of
        // 13, boxBottom is 125, boxTop is 99 and scrollY becomes 13.
        final int boxTop = boxBottom - Game.lineHeight * 2;
        this.setScroll(0, boxBottom - boxTop >> 1);
        // Dialog texts start at id 300, and textOffset is an offset from there.
        showTextBox(Text.get(300 + textOffset), boxWidth, boxBottom, boxTop, 2);
        // The board stays locked once a dialog opens; nothing here unlocks it.
        Unit.textShown = true;
        Game.cursorVisible = true;
    }

    public final boolean moveCursorTo(final int col, final int row, final int speed, final boolean showCursor) {
        // The caller's flag replaces cursorVisible on every call, including when it is false.
        Game.cursorVisible = showCursor;
        this.clearKeys();
        // The cursor's grid target is set first. moveTowardSpeed then moves it by speed on both
        // axes. Callers repeat this call until it returns true.
        Unit.cursor.gridX = (byte)(col & 0xFF);
        Unit.cursor.gridY = (byte)(row & 0xFF);
        return moveTowardSpeed(Unit.cursor, Unit.cursor.gridX, Unit.cursor.gridY, speed, speed);
    }

    public final void showStageMessage() {
        // Stage message text ids are 122 plus currentStage.
        setGoalText(Text.get(122 + Game.currentStage), Game.screenWidth);
        Game.goalBannerShown = true;
        Game.bannerSkippable = true;
        Game.timer = 0;
    }

    /**
     * Starts free play after a stage's intro. It selects unit 0, resets the state to 0 and picks
     * the music.
     */
    public final void startStagePlay() {
        Game.cursorVisible = true;
        Game.freePlay = true;
        // Control returns to unit 0 when free play starts.
        Unit.setCameraUnit(Unit.findUnitById(0));
        this.setState((byte)0);
        // Music 3 plays when battlePhase is 2, and music 2 otherwise.
        if (Game.battlePhase == Unit.SIDE_ENEMY) {
            playMusic(3, 0);
            return;
        }
        playMusic(2, 0);
    }

    /**
     * Ends a cleared stage. It picks the next stage index, drops the units of side other than
     * 0, pays out funds and changes screen.
     */
    public final void advanceStage() {
        // From stage 6, stage 7 is skipped unless confirmPending is set, so currentStage goes from 6
        // to 8. Every other stage goes up by one. After stage 9, currentStage becomes 10 and screen
        // 8 is shown instead of 9.
        if (Game.currentStage == 6 && !Game.confirmPending) {
            ++Game.currentStage;
        }
        ++Game.currentStage;
        Unit.resetWorld(false);
        // The list is walked backwards so that removing an element does not shift the ones still
        // to be visited. Only units on side 0 are kept for the next stage.
        for (int i = Unit.allUnits.size() - 1; i >= 0; --i) {
            final Unit unit;
            if ((unit = (Unit)Unit.allUnits.elementAt(i)).side != Unit.SIDE_PLAYER) {
                Unit.allUnits.removeElement(unit);
            }
        }
        // The index is rebuilt after the removals, so it matches the shortened list.
        Unit.rebuildUnitIndex();
        // Every completed stage adds 1000 to funds.
        Unit.funds += 1000;
        this.resetStageState();
        if (Game.currentStage == 10) {
            this.changeScreen((byte)8);
            return;
        }
        this.changeScreen((byte)9);
    }

    /**
     * Restarts the current stage without changing currentStage. Units are removed as in
     * advanceStage, then path data is reloaded.
     */
    public final void restartStage() {
        Unit.resetWorld(false);
        for (int i = Unit.allUnits.size() - 1; i >= 0; --i) {
            final Unit unit;
            if ((unit = (Unit)Unit.allUnits.elementAt(i)).side != Unit.SIDE_PLAYER) {
                Unit.allUnits.removeElement(unit);
            }
        }
        Unit.rebuildUnitIndex();
        try {
            // Path data for the current stage index is reloaded before the state reset.
            loadUnitData(Game.currentStage);
        }
        catch (Exception ex) {}
        this.resetStageState();
        this.changeScreen((byte)10);
    }

    /**
     * Prepares a scripted walk of unit unitId to cell (targetCol, targetRow) and stores the route
     * in pathCells for tryMoveUnit.
     */
    public final void planUnitWalk(final int unitId, final int targetCol, final int targetRow) {
        final Unit moveUnit;
        // moveUnit is set before the path setup below, which reads the unit's position, MP and
        // jobType.
        Unit.selectedUnit = (moveUnit = Unit.findUnitById(unitId));
        fillMap(Unit.moveMap, 0);
        // The move range uses one more than the unit's moveRange. This setup runs before findPath.
        floodFill(Unit.moveMap, moveUnit.gridX, moveUnit.gridY, moveUnit.moveRange + 1, -1, moveUnit.jobType, false);
        // pathCells is a single shared path, and a later planUnitWalk replaces it.
        Game.pathCells = findPath(Unit.selectedUnit.gridX, Unit.selectedUnit.gridY, targetCol, targetRow);
    }

    // Steps the unit along pathCells and keeps view and cursor on it; true once both the path step and the move report done.
    public final boolean tryMoveUnit(final int unitId) {
        final Unit unit = Unit.findUnitById(unitId);
        // Both calls run on every call, even after the path step has finished, so the pixel
        // movement keeps advancing. Folding them into one && expression would skip moveToward
        // whenever the path step returns false.
        final boolean pathDone = stepAlongPath(unit, Game.pathCells);
        final boolean arrived = moveToward(unit, unit.gridX, unit.gridY);
        centerView(unit.pixelX, unit.pixelY);
        Unit.cursor.gridX = unit.gridX;
        Unit.cursor.gridY = unit.gridY;
        Unit.cursor.pixelX = unit.pixelX;
        Unit.cursor.pixelY = unit.pixelY;
        if (pathDone && arrived) {
            return true;
        }
        return false;
    }

    // Runs the scripted events of the current stage, one step per call.
    public final void updateScript() {
        // delayFrames acts as a countdown. While it is positive it is decremented once per call and
        // the script waits, and the step runs on the call that brings it to 0. At 3, the first two
        // calls leave 2 and 1 and return, and the third reaches 0 and falls through. At 0 or below
        // nothing is decremented.
        if (Game.delayFrames > 0 && --Game.delayFrames > 0) {
            return;
        }
        // The script does nothing while timedShaking is set or scriptStep is -1, and it also
        // pauses while menuMode is 18.
        if (!Game.timedShaking && Game.scriptStep != -1) {
            if (Unit.menuMode == 18) {
                return;
            }
            // showStageClear sets stageWon, so the call after a stage's final prompt advances
            // the stage before any switch is reached. The flag is cleared afterwards. This is why
            // the final prompt steps never increment scriptStep.
            if (Game.stageWon) {
                this.advanceStage();
                Game.stageWon = false;
                return;
            }
            // handleDefeat sets restartPending when some unit with id 1 to 8 is still alive. The next
            // call restarts the level, switches to screen 24 and clears the flag.
            if (Game.restartPending) {
                this.resetGame();
                Game.restartPending = false;
                this.changeScreen((byte)24);
                return;
            }
            if (Game.currentStage == 0) {
                // Steps that wait on a condition break without incrementing, so the same step is
                // tried again on the next call. The others do one action, increment and return, so
                // each call performs at most one step.
                switch (Game.scriptStep) {
                    case 0: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        Unit.setCameraUnit(Unit.findUnitById(0));
                        this.setDelay(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(0, 0);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(1, 1);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.showDialog(2, 2);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        this.startTimedShake(400);
                        this.setDelay(20);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(0, 3);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        // One display event of type 4 is queued for each side 2 unit.
                        for (int count = Unit.allUnits.size(), idx = 0; idx < count; ++idx) {
                            Unit unit;
                            if ((unit = (Unit)Unit.allUnits.elementAt(idx)).side == Unit.SIDE_ENEMY) {
                                final Effects display = new Effects((byte)4, 0, 3, unit);
                                Effects.eventQueue.addElement(display);
                            }
                        }
                        this.setDelay(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        this.showDialog(2, 4);
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.showDialog(96, 5);
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        this.showDialog(0, 6);
                        ++Game.scriptStep;
                        return;
                    }
                    case 12: {
                        this.showDialog(3, 7);
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        this.showDialog(1, 8);
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        this.startStagePlay();
                        Effects.setTipsShown(0);
                        ++Game.scriptStep;
                        return;
                    }
                    case 16: {
                        // This step repeats on every call. anyUnitDown leads to handleDefeat,
                        // and allEnemiesDefeated moves on to the closing dialogs.
                        if (anyUnitDown(0, -1, -1)) {
                            this.handleDefeat();
                            return;
                        }
                        if (allEnemiesDefeated()) {
                            this.setDelay(10);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 17: {
                        this.showDialog(0, 11);
                        ++Game.scriptStep;
                        return;
                    }
                    case 18: {
                        this.showDialog(2, 12);
                        ++Game.scriptStep;
                        return;
                    }
                    case 19: {
                        // The last step does not increment. showStageClear sets stageWon, and
                        // the next call advances the stage before this switch is reached.
                        this.showStageClear();
                        return;
                    }
                }
            }
            else if (Game.currentStage == 1) {
                switch (Game.scriptStep) {
                    case 0: {
                        this.showDialog(4, 14);
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        this.showDialog(5, 15);
                        ++Game.scriptStep;
                        return;
                    }
                    case 2: {
                        if (moveCursorTo(Unit.findUnitById(0).gridX, Unit.findUnitById(0).gridY, 10, false)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 3: {
                        this.showDialog(0, 16);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(4, 17);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        if (moveCursorTo(Unit.findUnitById(97).gridX, Unit.findUnitById(97).gridY, 10, false)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 6: {
                        this.showDialog(97, 18);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(71, 19);
                        // The dialog and the path are set up in the same step, and the walk runs
                        // in step 8.
                        this.planUnitWalk(71, 8, 19);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        if (this.tryMoveUnit(71)) {
                            // Once unit 71's walk completes, it is hidden.
                            Unit.findUnitById(71).alive = false;
                            this.setDelay(15);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 9: {
                        Unit.setCameraUnit(Unit.findUnitById(0));
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        if (anyUnitDown(0, -1, -1)) {
                            this.handleDefeat();
                            return;
                        }
                        if (isUnitGone(97)) {
                            this.showStageClear();
                            return;
                        }
                        break;
                    }
                }
            }
            else if (Game.currentStage == 2) {
                switch (Game.scriptStep) {
                    case 0: {
                        // These six units are hidden again on every call while the camera pans,
                        // because this step repeats until panCamera returns true.
                        Unit.findUnitById(0).alive = false;
                        Unit.findUnitById(1).alive = false;
                        Unit.findUnitById(2).alive = false;
                        Unit.findUnitById(3).alive = false;
                        Unit.findUnitById(4).alive = false;
                        Unit.findUnitById(5).alive = false;
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        this.showDialog(6, 29);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(50, 30);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(6, 31);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.showDialog(50, 32);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        this.showDialog(54, 33);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(50, 34);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showDialog(54, 35);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        // Effect 3 is queued on each of the six units hidden in step 0.
                        Effects.addBlink(0, 3, Unit.findUnitById(0));
                        Effects.addBlink(0, 3, Unit.findUnitById(1));
                        Effects.addBlink(0, 3, Unit.findUnitById(2));
                        Effects.addBlink(0, 3, Unit.findUnitById(3));
                        Effects.addBlink(0, 3, Unit.findUnitById(4));
                        Effects.addBlink(0, 3, Unit.findUnitById(5));
                        this.setDelay(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.showDialog(0, 36);
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 12: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        if (anyUnitDown(0, 6, -1)) {
                            this.handleDefeat();
                            return;
                        }
                        if (allEnemiesDefeated()) {
                            this.setDelay(10);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 14: {
                        this.showDialog(6, 37);
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        this.showDialog(0, 38);
                        ++Game.scriptStep;
                        return;
                    }
                    case 16: {
                        this.showDialog(6, 39);
                        ++Game.scriptStep;
                        return;
                    }
                    case 17: {
                        this.showDialog(0, 40);
                        ++Game.scriptStep;
                        return;
                    }
                    case 18: {
                        this.showStageClear();
                        return;
                    }
                }
            }
            else if (Game.currentStage == 3) {
                switch (Game.scriptStep) {
                    case 0: {
                        this.showDialog(2, 47);
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        this.startTimedShake(400);
                        this.setDelay(20);
                        ++Game.scriptStep;
                        return;
                    }
                    case 2: {
                        for (int count = Unit.allUnits.size(), idx = 0; idx < count; ++idx) {
                            Unit unit;
                            // Units of side 2 are made alive here.
                            if ((unit = (Unit)Unit.allUnits.elementAt(idx)).side == Unit.SIDE_ENEMY) {
                                unit.alive = true;
                            }
                        }
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(0, 48);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(6, 49);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.showDialog(110, 50);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        this.showDialog(0, 51);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(110, 52);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showDialog(0, 53);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        if (anyUnitDown(0, -1, -1)) {
                            this.handleDefeat();
                            return;
                        }
                        if (allEnemiesDefeated()) {
                            this.setDelay(20);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 12: {
                        this.showDialog(0, 56);
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        this.showDialog(6, 57);
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        this.showDialog(0, 58);
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        this.showStageClear();
                        return;
                    }
                }
            }
            else if (Game.currentStage == 4) {
                switch (Game.scriptStep) {
                    case 0: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        Unit.setCameraUnit(Unit.findUnitById(0));
                        this.setDelay(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(6, 59);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(0, 60);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.setUnitPosition(0, 10, 3);
                        this.setUnitPosition(2, 8, 3);
                        this.setUnitPosition(6, 9, 3);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        Unit.setCameraUnit(Unit.findUnitById(6));
                        this.setDelay(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(6, 61);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showDialog(0, 62);
                        this.setDelay(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        this.setUnitPosition(0, 10, 9);
                        this.setUnitPosition(2, 8, 9);
                        this.setUnitPosition(6, 9, 9);
                        this.setUnitPosition(7, 11, 9);
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.showDialog(7, 63);
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        for (int count = Unit.allUnits.size(), idx = 0; idx < count; ++idx) {
                            Unit unit;
                            // Variant 2 units are made alive, except ids 70 and 71.
                            if ((unit = (Unit)Unit.allUnits.elementAt(idx)).side == Unit.SIDE_ENEMY && unit.unitId != 70 && unit.unitId != 71) {
                                unit.alive = true;
                            }
                        }
                        this.setDelay(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 12: {
                        this.showDialog(98, 64);
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        this.showDialog(0, 65);
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        if (moveCursorTo(1, 19, 10, true)) {
                            this.setDelay(20);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 15: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 16: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 17: {
                        if (anyUnitDown(0, 7, -1)) {
                            this.handleDefeat();
                            return;
                        }
                        // Besides allEnemiesDefeated, the stage also ends when unit 0 stands on (1, 19)
                        // with status 7.
                        if (allEnemiesDefeated() || isUnitAt(0, 1, 19)) {
                            this.showStageClear();
                            return;
                        }
                        break;
                    }
                }
            }
            else if (Game.currentStage == 5) {
                switch (Game.scriptStep) {
                    case 0: {
                        this.showDialog(4, 68);
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        this.showDialog(2, 69);
                        ++Game.scriptStep;
                        return;
                    }
                    case 2: {
                        this.showDialog(0, 70);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(7, 71);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(0, 72);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        // Units 1 to 7 are hidden before being placed. Step 15 queues effects on
                        // the same seven units.
                        Unit.findUnitById(1).alive = false;
                        Unit.findUnitById(2).alive = false;
                        Unit.findUnitById(3).alive = false;
                        Unit.findUnitById(4).alive = false;
                        Unit.findUnitById(5).alive = false;
                        Unit.findUnitById(6).alive = false;
                        Unit.findUnitById(7).alive = false;
                        this.setUnitPosition(1, 7, 11);
                        this.setUnitPosition(2, 6, 10);
                        this.setUnitPosition(3, 8, 10);
                        this.setUnitPosition(4, 5, 4);
                        this.setUnitPosition(5, 5, 5);
                        this.setUnitPosition(6, 9, 4);
                        this.setUnitPosition(7, 9, 5);
                        for (int count = Unit.allUnits.size(), idx = 0; idx < count; ++idx) {
                            Unit unit;
                            // Variant 2 units are made alive, except ids 26 to 33.
                            if ((unit = (Unit)Unit.allUnits.elementAt(idx)).side == Unit.SIDE_ENEMY && (unit.unitId < 26 || unit.unitId > 33)) {
                                unit.alive = true;
                            }
                        }
                        this.planUnitWalk(0, 7, 10);
                        this.setDelay(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        // Each walk must finish before planUnitWalk is called for the next unit,
                        // because planUnitWalk overwrites the one shared pathCells that tryMoveUnit
                        // is stepping along.
                        if (this.tryMoveUnit(0)) {
                            this.planUnitWalk(98, 7, 7);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 7: {
                        this.showDialog(0, 73);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        if (this.tryMoveUnit(98)) {
                            this.planUnitWalk(20, 6, 7);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 9: {
                        if (this.tryMoveUnit(20)) {
                            this.planUnitWalk(21, 8, 7);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 10: {
                        if (this.tryMoveUnit(21)) {
                            this.planUnitWalk(24, 7, 6);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 11: {
                        if (this.tryMoveUnit(24)) {
                            this.planUnitWalk(22, 7, 8);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 12: {
                        if (this.tryMoveUnit(22)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 13: {
                        this.showDialog(98, 74);
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        this.showDialog(0, 75);
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        Effects.addBlink(0, 3, Unit.findUnitById(1));
                        Effects.addBlink(0, 3, Unit.findUnitById(2));
                        Effects.addBlink(0, 3, Unit.findUnitById(3));
                        Effects.addBlink(0, 3, Unit.findUnitById(4));
                        Effects.addBlink(0, 3, Unit.findUnitById(5));
                        Effects.addBlink(0, 3, Unit.findUnitById(6));
                        Effects.addBlink(0, 3, Unit.findUnitById(7));
                        this.setDelay(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 16: {
                        this.showDialog(98, 76);
                        ++Game.scriptStep;
                        return;
                    }
                    case 17: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 18: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 19: {
                        if (anyUnitDown(0, -1, -1)) {
                            this.handleDefeat();
                            return;
                        }
                        // && binds tighter than ||. The step passes when unit 0 is at row 15 or
                        // below with status 7 and item 98 is gone, or when allEnemiesDefeated holds on
                        // its own.
                        if (isUnitBelow(0, 15) && isUnitGone(98) || allEnemiesDefeated()) {
                            this.setDelay(5);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 20: {
                        this.showDialog(0, 77);
                        ++Game.scriptStep;
                        return;
                    }
                    case 21: {
                        this.showStageClear();
                        return;
                    }
                }
            }
            else if (Game.currentStage == 6) {
                switch (Game.scriptStep) {
                    case 0: {
                        // Units 0 to 7 are hidden for the intro and made alive again in step 5
                        // once the cursor reaches (7, 18). The lookups are not null-checked, so
                        // all eight ids must exist.
                        for (int id = 0; id < 8; ++id) {
                            Unit.findUnitById(id).alive = false;
                        }
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 3: {
                        this.showDialog(10, 80);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(11, 81);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        if (moveCursorTo(7, 18, 10, true)) {
                            for (int id = 0; id < 8; ++id) {
                                Unit.findUnitById(id).alive = true;
                            }
                            this.setDelay(20);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 6: {
                        this.showDialog(12, 82);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(8, 83);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showDialog(8, 84);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        this.showDialog(31, 85);
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.showDialog(8, 86);
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        // Java evaluates arguments left to right, so Unit.selectedUnit is already unit
                        // 8 when its target is set to unit 31 in the third argument.
                        // Reordering the arguments would write target onto whatever unit
                        // selectedUnit held before.
                        runBattleRound(false, Unit.selectedUnit = Unit.findUnitById(8), Unit.selectedUnit.target = Unit.findUnitById(31));
                        ++Game.scriptStep;
                        return;
                    }
                    case 12: {
                        // Status 7 is removed from unit 8 after the scripted battle round.
                        Unit.findUnitById(8).removeStatus(Unit.STATUS_ACTED);
                        this.showDialog(0, 88);
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        if (anyUnitDown(0, 8, -1)) {
                            this.handleDefeat();
                            return;
                        }
                        if (allEnemiesDefeated()) {
                            this.showStageClear();
                            return;
                        }
                        break;
                    }
                }
            }
            else if (Game.currentStage == 7) {
                switch (Game.scriptStep) {
                    case 0: {
                        this.showDialog(24, 89);
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        this.showDialog(0, 90);
                        ++Game.scriptStep;
                        return;
                    }
                    case 2: {
                        this.showDialog(24, 91);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(0, 92);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        if (anyUnitDown(0, -1, -1)) {
                            this.handleDefeat();
                            return;
                        }
                        if (allEnemiesDefeated()) {
                            this.showStageClear();
                            return;
                        }
                        break;
                    }
                }
            }
            else if (Game.currentStage == 8) {
                switch (Game.scriptStep) {
                    case 0: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        this.showDialog(0, 94);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(100, 95);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        // Here a stageTurn above 20 leads to handleDefeat, just as anyUnitDown
                        // does. Otherwise the step waits until item 100 is gone.
                        if (Game.stageTurn <= 20 && !anyUnitDown(0, -1, -1)) {
                            if (isUnitGone(100)) {
                                this.setDelay(5);
                                ++Game.scriptStep;
                                return;
                            }
                            break;
                        }
                        else {
                            this.handleDefeat();
                            return;
                        }
                    }
                    case 7: {
                        this.showDialog(0, 98);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showStageClear();
                        return;
                    }
                }
            }
            else if (Game.currentStage == 9) {
                switch (Game.scriptStep) {
                    case 0: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        this.showDialog(100, 99);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        if (anyUnitDown(0, -1, -1)) {
                            this.handleDefeat();
                            return;
                        }
                        if (isUnitGone(100)) {
                            this.showStageClear();
                            return;
                        }
                        break;
                    }
                }
            }
        }
    }

    public final void showStageClear() {
        // Setting stageWon makes the next updateScript call advance the stage. 16777215 is
        // 0xFFFFFF, white in RGB.
        Game.freePlay = false;
        Game.stageWon = true;
        playMusic(6, 1);
        Effects.showMessage(6, Text.get(34), 60, 0, 16777215, -1);
    }

    /**
     * Called when anyUnitDown holds during play, or in stage 8 when stageTurn exceeds 20.
     */
    public final void handleDefeat() {
        boolean noneAlive = true;
        // Only ids 1 to 8 are checked, and a missing id counts as not alive. When none of them is
        // alive the stage restarts at once, with no banner.
        for (int i = 1; i < 9; ++i) {
            final Unit unit;
            if ((unit = Unit.findUnitById(i)) != null && unit.alive) {
                noneAlive = false;
                break;
            }
        }
        if (noneAlive) {
            this.restartStage();
            return;
        }
        // Otherwise the restart is deferred. The banner is shown, and updateScript performs the
        // restart on a later call when it sees restartPending.
        Game.restartPending = true;
        playMusic(7, 1);
        Effects.showMessage(6, Text.get(19), 40, 0, 16777215, -1);
    }

    /**
     * True only when unit unitId is on cell (gridX, gridY) and has status 7. An unknown id gives
     * false.
     */
    public final boolean isUnitAt(final int unitId, final int gridX, final int gridY) {
        final Unit unit;
        if ((unit = Unit.findUnitById(unitId)) == null) {
            return false;
        }
        // Standing on the cell is not enough; the unit must also have status 7.
        if (unit.gridX == gridX && unit.gridY == gridY && unit.hasStatus(Unit.STATUS_ACTED)) {
            return true;
        }
        return false;
    }

    /**
     * True only when unit unitId is on row minRow or further down and has status 7. An unknown id
     * gives false.
     */
    public final boolean isUnitBelow(final int unitId, final int minRow) {
        final Unit unit;
        if ((unit = Unit.findUnitById(unitId)) == null) {
            return false;
        }
        // gridY is a signed byte, so this comparison is signed. Status 7 is required as well.
        if (unit.gridY >= minRow && unit.hasStatus(Unit.STATUS_ACTED)) {
            return true;
        }
        return false;
    }

    /**
     * An id of -1 means an empty slot and is ignored. A unit that cannot be found, is not alive,
     * or has HP at or below 0 counts as missing.
     */
    public final boolean anyUnitDown(int firstId, int secondId, int thirdId) {
        boolean missing = false;
        Unit first;
        if (firstId != -1 && ((first = Unit.findUnitById(firstId)) == null || !first.alive || first.currentHp <= 0)) {
            missing = true;
        }

        Unit second;
        if (secondId != -1 && ((second = Unit.findUnitById(secondId)) == null || !second.alive || second.currentHp <= 0)) {
            missing = true;
        }

        Unit third;
        if (thirdId != -1 && ((third = Unit.findUnitById(thirdId)) == null || !third.alive || third.currentHp <= 0)) {
            missing = true;
        }

        return missing;
    }

    /**
     * freePlay is cleared only when no living side-2 unit remains.
     */
    public final boolean allEnemiesDefeated() {
        int size = Unit.allUnits.size();

        Unit unit;
        for (int idx = 0; idx < size; ++idx) {
            unit = (Unit) Unit.allUnits.elementAt(idx);
            if (unit.alive && unit.side == Unit.SIDE_ENEMY) {
                return false;
            }
        }

        freePlay = false;
        return true;
    }

    /**
     * freePlay is cleared only when the unit is gone.
     */
    public final boolean isUnitGone(int unitId) {
        Unit unit;
        if ((unit = Unit.findUnitById(unitId)) != null && unit.alive && unit.currentHp > 0) {
            return false;
        } else {
            freePlay = false;
            return true;
        }
    }

    public final boolean isFreeFloor(int x, int y) {
        if (Unit.selectedUnit.gridX == x && Unit.selectedUnit.gridY == y) {
            return true;
        } else {
            // The moving unit's own cell always counts. Any other cell must have a movement value,
            // not the 127 range mark, and be empty.
            return Unit.moveMap[y][x] > 0 && Unit.moveMap[y][x] != 127 && Unit.findUnitAt(x, y) == null;
        }
    }

    public final boolean isWalkable(int x, int y) {
        return Unit.findUnitAt(x, y) == null && terrainType(x, y) != 8;
    }

    public final void updateCursorMove() {
        // Direction keys are read only when the cursor is on a 24-pixel boundary, and one
        // direction is taken per step in the order up, down, left, right. Each move is bounded by
        // the map edges.
        if (Unit.cursor.pixelX % Unit.CELL == 0 && Unit.cursor.pixelY % Unit.CELL == 0) {
            if (this.isKeyHeldLong(1) || this.consumeKey(1)) { //上
                if (Unit.cursor.gridY > 0) {
                    --Unit.cursor.gridY;
                    battleActive= true;
                }
            } else if (this.isKeyHeldLong(2) || this.consumeKey(2)) { //下
                if (Unit.cursor.gridY < mapRows - 1) {
                    ++Unit.cursor.gridY;
                    battleActive= true;
                }
            } else if (this.isKeyHeldLong(4) || this.consumeKey(4)) { //左
                if (Unit.cursor.gridX > 0) {
                    --Unit.cursor.gridX;
                    battleActive= true;
                }
            } else if ((this.isKeyHeldLong(8) || this.consumeKey(8)) && Unit.cursor.gridX < mapColumns - 1) { //右
                ++Unit.cursor.gridX;
                battleActive= true;
            }
            // battleActive is always false again by the time this method returns.
            if (battleActive) {
                battleActive = false;
            }
        }

        moveToward(Unit.cursor, Unit.cursor.gridX, Unit.cursor.gridY);
    }

    public final void checkUnitUnderCursor() {
        Unit unit;
        if ((unit = Unit.findUnitAt(Unit.cursor.gridX, Unit.cursor.gridY)) != null) {
            Unit.hoveredUnit = unit;
            cursorOnUnit = true;
        } else {
            cursorOnUnit = false;
        }
    }

    public final boolean stepAlongPath(Unit unit, Vector path) {
        if (path != null && path.size() != 0 && unit != null) {
            // The next cell is only taken once the unit sits exactly on a 24-pixel boundary, so a
            // unit never switches cells mid-step. It still returns false after taking the last
            // cell; the caller must also wait for moveToward.
            if (unit.pixelX % Unit.CELL == 0 && unit.pixelY % Unit.CELL == 0) {
                short[] cell = (short[]) path.firstElement();
                unit.gridX = (byte) cell[0];
                unit.gridY = (byte) cell[1];
                path.removeElement(cell);
                short[] effect;
                (effect = new short[3])[0] = (short) (cell[0] * Unit.CELL + 12);
                effect[1] = (short) (cell[1] * Unit.CELL + 12);
                effect[2] = 0;
                smokePuffs.addElement(effect);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Moves 12 pixels per call on each axis, so one cell takes two calls. Pixel positions must
     * stay multiples of 12 or the unit will step back and forth around the target. Returns true
     * only if the unit was already on the target when called.
     */
    public final boolean moveToward(Unit unit, int gridX, int gridY) {
        int targetX = gridX * Unit.CELL;
        int targetY = gridY * Unit.CELL;

        boolean arrived = true;
        if (targetX != unit.pixelX) {
            if (targetX > unit.pixelX) {
                unit.pixelX += 12;
            } else {
                unit.pixelX -= 12;
            }
            Unit.cameraUnit = unit;
            arrived = false;
        }
        if (targetY != unit.pixelY) {
            if (targetY > unit.pixelY) {
                unit.pixelY += 12;
            } else {
                unit.pixelY -= 12;
            }
            Unit.cameraUnit = unit;
            arrived = false;
        }
        // Board units (kind 0) are re-sorted on every step while moving.
        if (!arrived && unit.kind == Unit.KIND_UNIT) {
            Unit.sortUnits();
        }
        return arrived;
    }

    /**
     * Each axis is clamped at the target, so any speed works. The view is recentred on every call.
     */
    public final boolean moveTowardSpeed(Unit unit, int gridX, int gridY, int speedX, int speedY) {
        int targetX = gridX * Unit.CELL;
        int targetY = gridY * Unit.CELL;
        boolean arrived = true;
        if (targetX != unit.pixelX) {
            if (targetX > unit.pixelX) {
                unit.pixelX += speedX;
                if (unit.pixelX > targetX) {
                    unit.pixelX = targetX;
                }
            } else {
                unit.pixelX -= speedX;
                if (unit.pixelX < targetX) {
                    unit.pixelX = targetX;
                }
            }
            Unit.cameraUnit = unit;
            arrived = false;
        }
        if (targetY != unit.pixelY) {
            if (targetY > unit.pixelY) {
                unit.pixelY += speedY;
                if (unit.pixelY > targetY) {
                    unit.pixelY = targetY;
                }
            } else {
                unit.pixelY -= speedY;
                if (unit.pixelY < targetY) {
                    unit.pixelY = targetY;
                }
            }
            Unit.cameraUnit = unit;
            arrived = false;
        }
        centerView(unit.pixelX, unit.pixelY);
        return arrived;
    }

    /**
     * The start time is taken from currentTime, so currentTime must be up to date before this is
     * called.
     */
    public final void startTimedShake(int duration) {
        timedShaking = true;
        shakeStartMs = currentTime;
        shakeDurationMs = duration;
    }

    public static final void startShake(int frames) {
        frameShaking = true;
        timer = frames;

    }

    /**
     * When the map is wider than the screen, the offset centres on x and is clamped to
     * [screenWidth - mapPixelWidth, 0]. Otherwise the map is centred. For example, with screen
     * 128, map 240, centerX 64 and x 200: 64 - 200 = -136 is clamped to -112.
     */
    public static final int clampViewX(int x)
    {
        int offsetX;
        if (mapPixelWidth > screenWidth) {
            offsetX = centerX - x;
            if (offsetX > 0) {
                offsetX = 0;
            } else if (offsetX < screenWidth - mapPixelWidth) {
                offsetX = screenWidth - mapPixelWidth;
            }
        } else {
            offsetX = (screenWidth - mapPixelWidth) / 2;
        }
        return offsetX;
    }

    public static final int clampViewY(int y)
    {
        // The bottom statusBarHeight pixels are left out of the visible height. For example, 128 - 32
        // leaves 96, centred at 48.
        int viewHeight = screenHeight - statusBarHeight;
        int offsetY;
        if (mapPixelHeight > viewHeight) {
            offsetY = (viewHeight >> 1) - y;
            if (offsetY > 0) {
                offsetY = 0;
            } else if (offsetY < viewHeight - mapPixelHeight) {
                offsetY = viewHeight - mapPixelHeight;
            }
        } else {
            offsetY = (viewHeight - mapPixelHeight) / 2;
        }
        return offsetY;
    }

    public static final void centerView(int cx, int cy) {
        cameraX = clampViewX(cx);
        cameraY = clampViewY(cy);
    }

    public static final void fillMap(byte[][] grid, int value) {
        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapColumns; ++col) {
                grid[row][col] = (byte) value;
            }
        }

    }

    /**
     * Turns range marks back to 0 and keeps movement values. Both loops use mapRows × mapCols, so
     * the grid must be at least that size.
     */
    public static final void clearMarks(byte[][] grid) {
        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapColumns; ++col) {
                if (grid[row][col] == 127) {
                    grid[row][col] = 0;
                }
            }
        }

    }

    /**
     * Spreads remaining movement outward from (x, y), storing it in the grid. A cell is only
     * rewritten when the new energy is higher, so each cell ends up with the best remaining
     * movement from any route. fromDir is the direction just come from; that neighbour is skipped.
     * Off-map neighbours cost 10000 and blocked ones 1000, so the cost check stops the spread
     * there.
     */
    public static final boolean floodFill(byte[][] grid, int x, int y, int energy, int fromDir, byte moveType, boolean stopAtFreeCell) {
        if (energy > grid[y][x]) {
            grid[y][x] = (byte) energy;
            // In AI mode the search stops at the first cell with no unit on it. Otherwise the
            // whole reachable area is filled and false is returned.
            if (stopAtFreeCell && Unit.findUnitAt(x, y) == null) {
                return true;
            } else {
                int remaining;
                if (fromDir != 1 && (remaining = energy - moveCost(x, y - 1, moveType)) >= 0 && floodFill(grid, x, y - 1, remaining, 2, moveType, stopAtFreeCell) && stopAtFreeCell) {
                    return true;
                } else if (fromDir != 2 && (remaining = energy - moveCost(x, y + 1, moveType)) >= 0 && floodFill(grid, x, y + 1, remaining, 1, moveType, stopAtFreeCell) && stopAtFreeCell) {
                    return true;
                } else if (fromDir != 4 && (remaining = energy - moveCost(x - 1, y, moveType)) >= 0 && floodFill(grid, x - 1, y, remaining, 8, moveType, stopAtFreeCell) && stopAtFreeCell) {
                    return true;
                } else if (fromDir != 8 && (remaining = energy - moveCost(x + 1, y, moveType)) >= 0 && floodFill(grid, x + 1, y, remaining, 4, moveType, stopAtFreeCell) && stopAtFreeCell) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Off-map cells cost 10000 and cells holding a unit the mover can attack cost 1000. Both are
     * more than any byte-held energy, so these cells are never entered. Movement types 8 and 12
     * pay 3 on terrain 6, and types 7 and 11 pay 1 there.
     */
    public static final int moveCost(int x, int y, byte moveType) {
        if (x >= 0 && y >= 0 && x < mapColumns && y < mapRows) {
            Unit unit;
            if ((unit = Unit.findUnitAt(x, y)) != null && canAttack(Unit.selectedUnit, unit)) {
                return 1000;
            } else {
                byte terrain = terrainType(x, y);
                if ((moveType == 8 || moveType == 12) && terrain == 6) {
                    return 3;
                } else {
                    return (moveType == 7 || moveType == 11) && terrain == 6 ? 1 : tileWeight(terrain);
                }
            }
        } else {
            return 10000;
        }
    }

    public static final boolean isSpecialTile(int x, int y) {
        return terrainType(x, y) == 7;
    }

    public static final byte terrainType(int gridX, int gridY) {
        byte tile = map[gridY][gridX];
        if (tile == 0) {
            return 4;
        } else if (tile < 3) {
            return 5;
        } else if (tile < 5) {
            return 6;
        } else if (tile == 5) {
            return 7;
        } else if (tile < 10) {
            return 8;
        } else if (tile < 12) {
            return 8;
        } else if (tile < 21) {
            return 8;
        } else if (tile < 30) {
            return 3;
        } else if (tile < 32) {
            return 1;
        } else {
            return (byte) (tile < 35 ? 2 : 8);
        }
    }

    /**
     * Same mapping as terrainType, except that values 10 and 11 give 2 here instead of 8.
     */
    public static final byte terrainTypeOf(int tile) {
        if (tile == 0) {
            return 4;
        } else if (tile < 3) {
            return 5;
        } else if (tile < 5) {
            return 6;
        } else if (tile == 5) {
            return 7;
        } else if (tile < 10) {
            return 8;
        } else if (tile < 12) {
            return 2;
        } else if (tile < 21) {
            return 8;
        } else if (tile < 30) {
            return 3;
        } else if (tile < 32) {
            return 1;
        } else {
            return (byte) (tile < 35 ? 2 : 8);
        }
    }

    public static final int surfaceBonus(int surface) {
        switch (surface) {
            case 1:
            case 2:
            case 3:
                return 0;
            case 4:
                return 20;
            case 5:
                return 20;
            case 6:
                return 10;
            case 7:
                return 15;
            case 8:
                return 0;
            // Unlisted terrain gives 1, not 0.
            default:
                return 1;
        }
    }

    public static final int tileWeight(byte surface) {
        switch (surface) {
            case 1:
            case 2:
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 2;
            case 7:
                return 2;
            case 8:
                // Terrain 8 costs more than any energy a byte can hold, so it is never entered.
                return 1000;
            default:
                return 1;
        }
    }

    public static final boolean isSpecialStage() {
        return currentStage == 6 || currentStage == 8;
    }

    // 从终点沿可达值最大的相邻格回溯到起点
    public final Vector findPath(int startX, int startY, int endX, int endY) {
        short[] endCell = new short[] { (short) endX, (short)endY };
        byte up = 0;
        byte down = 0;
        byte left = 0;
        byte right = 0;
        Vector path;
        if (startX == endX && startY == endY) {
            (path = new Vector()).addElement(endCell);
            return path;
        }

        int max;
        if (endY > 0) {
            up = Unit.moveMap[endY - 1][endX];
        }
        if (endY < mapRows - 1) {
            down = Unit.moveMap[endY + 1][endX];
        }

        if (endX > 0) {
            left = Unit.moveMap[endY][endX - 1];
        }

        if (endX < mapColumns - 1) {
            right = Unit.moveMap[endY][endX + 1];
        }
        max = Math.max(Math.max(up, down), Math.max(left, right));
        path = null;
        if (max == up) {
            path = this.findPath(startX, startY, endX, endY - 1);
        } else if (max == down) {
            path = this.findPath(startX, startY, endX, endY + 1);
        } else if (max == left) {
            path = this.findPath(startX, startY, endX - 1, endY);
        } else if (max == right) {
            path = this.findPath(startX, startY, endX + 1, endY);
        }

        path.addElement(endCell);
        return path;
    }

    public final boolean hasUsableWeapon(Unit unit) { //寻找可使用的物品
        if (unit == null) {
            return false;
        }
        // Both lists are rebuilt from scratch. targetUnits is replaced for each slot, so it
        // ends holding the last slot's result.
        targetUnits.removeAllElements();
        availableItems.removeAllElements();

        for (int slotIdx = 0; slotIdx < unit.weaponEntries.size(); slotIdx++) {
            byte[] slot = (byte[]) unit.weaponEntries.elementAt(slotIdx);
            if (unit.hasEquipFlag(Unit.getWeaponGroup(slot[0])))
               {
                // Spear-type slots ignore range and are available only when isEveryThirdTurn
                // holds.
                if (unit.isGlobalWeapon(slot[0])) {
                    if (Unit.isEveryThirdTurn()) {
                        availableItems.addElement(slot);
                    }
                } else {
                    int minRange = Unit.minRange(slot[0]);
                    int maxRange = Unit.maxRange(slot[0]);  //记录初始范围信息
                    // Weapon type 2 looks at the same side; everything else looks at the opposite
                    // side.
                    if(unit.getAttackType()==Unit.TYPE_STAFF)
                    {
                        targetUnits = findTargetsInRange(unit, minRange, maxRange, false);//寻找友军
                    }
                    else
                    {
                        targetUnits = findTargetsInRange(unit, minRange, maxRange, true); //寻找敌军
                    }
                    if (targetUnits != null && targetUnits.size() > 0) {
                        availableItems.addElement(slot);
                    }
                }
            }
        }

        return availableItems.size() > 0;
    }

    public final Vector findNeighbors(Unit unit, int gridX, int gridY) {
        Vector ret = new Vector();
        int size = Unit.allUnits.size();

        for (int idx = 0; idx < size; ++idx) {
            Unit other = (Unit) Unit.allUnits.elementAt(idx);
            // Uses Chebyshev distance 1, so diagonal neighbours count.
            if (this.isValidTarget(unit, other, true) && other.alive && Math.abs(other.gridX - gridX) <= 1 && Math.abs(other.gridY - gridY) <= 1) {
                ret.addElement(other);
            }
        }
        return ret;
    }

    public final Vector findTargetsInRange(Unit unit, int minRange, int maxRange, boolean hostile) {
        Vector ret = new Vector();
        int size = Unit.allUnits.size();

        for (int idx = 0; idx < size; ++idx) {
            Unit target = (Unit) Unit.allUnits.elementAt(idx);
            int dist;
            // Uses Manhattan distance, with both ends of the range included.
            if (this.isValidTarget(unit, target, hostile) && target.alive && (dist = Math.abs(target.gridX - unit.gridX) + Math.abs(target.gridY - unit.gridY)) >= minRange && dist <= maxRange) {
                ret.addElement(target);
            }
        }

        return ret;
    }

    /**
     * Sides 0 and 1 are one party and side 2 is the other. With isAttack the opposite side is
     * matched, otherwise the same side. Any other side matches nothing.
     */
    public final boolean isValidTarget(Unit from, Unit to, boolean isAttack) {
        if (isAttack) {
            switch (from.side) {
                case Unit.SIDE_PLAYER:
                    return to.side == Unit.SIDE_ENEMY;
                case Unit.SIDE_ALLY:
                    return to.side == Unit.SIDE_ENEMY;
                case Unit.SIDE_ENEMY:
                    return to.side != Unit.SIDE_ENEMY;
            }
        } else {
            switch (from.side) {
                case Unit.SIDE_PLAYER:
                    return to.side != Unit.SIDE_ENEMY;
                case Unit.SIDE_ALLY:
                    return to.side != Unit.SIDE_ENEMY;
                case Unit.SIDE_ENEMY:
                    return to.side == Unit.SIDE_ENEMY;
            }
        }

        return false;
    }

    /**
     * Same result as isValidTarget with isAttack true.
     */
    public static final boolean canAttack(Unit from, Unit to) {
        switch (from.side) {
            case Unit.SIDE_PLAYER:
                return to.side == Unit.SIDE_ENEMY;
            case Unit.SIDE_ALLY:
                return to.side == Unit.SIDE_ENEMY;
            case Unit.SIDE_ENEMY:
                return to.side != Unit.SIDE_ENEMY;
            default:
                return false;
        }
    }

    /**
     * Same result as isValidTarget with isAttack false.
     */
    public static final boolean isFriendly(Unit from, Unit to) {
        switch (from.side) {
            case Unit.SIDE_PLAYER:
                return to.side != Unit.SIDE_ENEMY;
            case Unit.SIDE_ALLY:
                return to.side != Unit.SIDE_ENEMY;
            case Unit.SIDE_ENEMY:
                return to.side == Unit.SIDE_ENEMY;
            default:
                return false;
        }
    }

    /**
     * Marks every cell whose Manhattan distance from the centre is between minRange and maxRange
     * with 127. The loops only scan the square clipped to the map. For example, centre (5,5) with
     * range 1..2 marks 12 cells. Cells already above 0 keep their movement value.
     */
    public static final void markRange(byte[][] grid, int centerX, int centerY, int minRange, int maxRange) {
        int left;
        if ((left = centerX - maxRange) < 0) {
            left = 0;
        }
        int top;
        if ((top = centerY - maxRange) < 0) {
            top = 0;
        }
        int right;
        if ((right = centerX + maxRange) >= mapColumns) {
            right = mapColumns - 1;
        }
        int bottom;
        if ((bottom = centerY + maxRange) >= mapRows) {
            bottom = mapRows - 1;
        }
        for (int x = left; x <= right; ++x) {
            for (int y = top; y <= bottom; ++y) {
                int dist;
                if ((dist = Math.abs(x - centerX) + Math.abs(y - centerY)) >= minRange && dist <= maxRange && grid[y][x] <= 0) {
                    grid[y][x] = 127;
                }
            }
        }

    }

    public final void markReach(byte[][] grid, Unit unit) {
        int minRange = Unit.minRange(unit.weaponId);
        int maxRange = Unit.maxRange(unit.weaponId);
        // With aiMode 2 the unit does not move. Only its own cell and the weapon range around
        // it are marked.
        if(unit.aiMode == 2) {
            grid[unit.gridY][unit.gridX] = unit.moveRange;
            markRange(grid, unit.gridX, unit.gridY, minRange, maxRange);
        } else {
            // Starting at moveRange + 1 means a cell reached with no movement left still holds 1,
            // which tests as reachable (> 0). For example, with moveRange 3 and three steps of
            // cost 1, the cells hold 3, 2 and 1. A fourth step would leave 0 and is not marked.
            floodFill(grid,unit.gridX,unit.gridY, unit.moveRange+1,-1,unit.jobType,false); //当前移动力范围
          // Weapon range is then marked from every cell the unit can stand on, so the grid shows
          // everything it could hit after moving.
          for (int x = 0; x < mapColumns; ++x) {
              for (int y = 0; y < mapRows; ++y) {
                    if (grid[y][x] > 0 && grid[y][x] != 127 && this.isFreeFloor(x, y)) {
                        markRange(grid, x, y, minRange, maxRange);
                    }
                }
            }
        }
    }

    public final Vector findValidTargets(Unit unit, boolean isAttack) {
        Vector ret = new Vector();
        int size = Unit.allUnits.size();

        for (int idx = 0; idx < size; ++idx) {
            Unit other = (Unit) Unit.allUnits.elementAt(idx);
            if (this.isValidTarget(unit, other, isAttack) && other.alive) {
                ret.addElement(other);
            }
        }
        return ret;
    }

    public final void chooseTarget(Unit unit) {
        Unit.selectedUnit = unit;
        unit.target = null;
        fillMap(Unit.moveMap, 0);
        this.markReach(Unit.moveMap, Unit.selectedUnit); //记录可移动范围状态
        Vector enemies = findValidTargets(unit, true);
        Vector allies = findValidTargets(unit, false);

        // A unit with weapon type 2 picks a damaged ally other than itself. The unit with id 100
        // takes priority; otherwise the one with the lowest current HP is chosen.
        if (unit.getAttackType() == Unit.TYPE_STAFF) {
            int lowestHp = 10000;
            int count = allies.size();
            for (int idx = 0; idx < count; ++idx) {
                Unit candidate = (Unit) allies.elementAt(idx);
                if (candidate.unitId != unit.unitId && candidate.currentHp != candidate.maxHp) {
                    if (candidate.unitId == 100) {
                        unit.target = candidate;
                        break;
                    }
                    if (candidate.currentHp < lowestHp) {
                        lowestHp = candidate.currentHp;
                        unit.target = candidate;
                    }
                }
            }
        } else {
            int bestPower = 10000;
            if (!unit.hasGlobalWeapon()) {
                int count = enemies.size();
                for (int eIdx = 0; eIdx < count; ++eIdx) {
                    Unit enemy = (Unit) enemies.elementAt(eIdx);
                    int power;
                    // A value above 0 here includes the 127 marks, so an enemy counts if it can be
                    // reached by moving or is within weapon range. The enemy with the lowest
                    // computeTotalPower is chosen.
                    if (Unit.moveMap[enemy.gridY][enemy.gridX] > 0 && (power = Unit.computeTotalPower(enemy)) < bestPower) {
                        bestPower = power;
                        unit.target = enemy;
                    }
                }
            }
        }

        // Strips the 127 range marks so only movement values remain for the cell search and
        // findPath.
        clearMarks(Unit.moveMap);
        // A unit that does not move skips the cell search. It only sets moveDelay when it has a
        // target.
        if (unit.aiMode == 2)
        {
            fillMap(Unit.moveMap, 0);
            actionState += 2;
            if (unit.target != null) {
                moveDelay = 6;
            }
            return;
        }
        if (unit.target == null && unit.getAttackType() != Unit.TYPE_STAFF && !unit.hasGlobalWeapon())
        {
            // Given the enclosing test, only a nonzero aiMode gets here.
            if (unit.aiMode != 0 || unit.getAttackType() == Unit.TYPE_STAFF || unit.hasGlobalWeapon()) {
                fillMap(Unit.moveMap, 0);
                return;
            }
            // 无可攻击目标时，向最近的敌人靠近
            int nearestDist = 10000;
            int count = enemies.size();
            for (int eIdx = 0; eIdx < count; ++eIdx) {
                Unit enemy = (Unit) enemies.elementAt(eIdx);
                int dist;
                if ((dist = Math.abs(enemy.gridX - unit.gridX) + Math.abs(enemy.gridY - unit.gridY)) < nearestDist) {
                    nearestDist = dist;
                    unit.target = enemy;
                }
            }
            if (unit.target == null) {
                return;
            }
            moveTargetX = -1;
            moveTargetY = -1;
            int closest = 10000;
            for (int x = 0; x < mapColumns; ++x) {
                for (int y = 0; y < mapRows; ++y) {
                    int dist;
                    if (Unit.moveMap[y][x] > 0 && (Unit.selectedUnit.gridX == x && Unit.selectedUnit.gridY == y || this.isFreeFloor(x, y))
                            && (dist = Math.abs(unit.target.gridX - x) + Math.abs(unit.target.gridY - y)) < closest) {
                        closest = dist;
                        moveTargetX = x;
                        moveTargetY = y;
                    }
                }
            }
            unit.target = null;
        }
        else
        {
            moveTargetX = -1;
            moveTargetY = -1;
            int minRange = Unit.minRange(unit.weaponId);
            int maxRange = Unit.maxRange(unit.weaponId);
            // Every free cell within weapon range of the target is scored, or every free cell if
            // there is no target. The highest scoreMoveCell score wins. If no cell qualifies,
            // moveTargetX and moveTargetY stay at -1.
            int bestScore = -6666;

            for (int y = 0; y < mapRows; ++y) {
                for (int x = 0; x < mapColumns; ++x) {
                    int dist;
                    int score;
                    if (this.isFreeFloor(x, y) && (unit.target == null || (dist = Math.abs(x - unit.target.gridX) + Math.abs(y - unit.target.gridY)) <= maxRange && dist >= minRange)
                            && (score = Unit.scoreMoveCell(unit, x, y)) > bestScore) {
                        bestScore = score;
                        moveTargetX = x;
                        moveTargetY = y;
                    }
                }
            }
        }
        moveDelay = 6;
    }

    public final boolean tryFinishMove() {
        boolean pathDone = this.stepAlongPath(Unit.selectedUnit, pathCells); //单位格子格子移动
        // Both the path step and the pixel step run every call. The move is finished only when the
        // path is empty and the unit sits on its cell.
        boolean arrived = this.moveToward(Unit.selectedUnit, Unit.selectedUnit.gridX, Unit.selectedUnit.gridY);
        if (pathDone && arrived) {
            fillMap(Unit.moveMap, 0);
            return true;
        } else {
            return false;
        }
    }

    public final void selectQueuedUnit(int delay) {
        // An empty queue ends the phase through state 13. Otherwise queueIndex must be a valid
        // index into actionQueue.
        if (actionQueue.size() <= 0) { //数组元素大于防止越界
            this.setState((byte) 13);
            actionState = 0;
        } else {
            Unit.selectedUnit = (Unit) actionQueue.elementAt(queueIndex);
            Unit.setCameraUnit(Unit.selectedUnit);
            moveDelay = delay;
        }
    }

	/**
	 * Selects the next unit in the unit list.
	 *
	 * @param select if true, selects the unit.
	 * @return true if a unit was found.
	 */
	public final boolean selectNextUnit(boolean select) {
		// The search covers ids above the current one up to 8, then wraps to ids below it, so the
		// current unit itself is never picked. Dead units and units with status 7 are skipped.
		// With select false it only reports whether such a unit exists. With no current unit, or one
		// whose side is not 0, id 0 is taken and true is returned without checking the lookup.
		if (Unit.selectedUnit != null && Unit.selectedUnit.side == Unit.SIDE_PLAYER) {
			for (int i = Unit.selectedUnit.unitId + 1; i < 9; i++) {
				Unit unit;
				if ((unit = Unit.findUnitById(i)) != null && unit.alive && unit != null && !unit.hasStatus(Unit.STATUS_ACTED)) {
					if (select) {
						Unit.selectedUnit = unit;
						Unit.setCameraUnit(Unit.selectedUnit);
					}
					return true;
				}
			}
			for (int i = 0; i < Unit.selectedUnit.unitId; i++) {
				Unit unit;
				if ((unit = Unit.findUnitById(i)) != null && unit.alive && unit != null && !unit.hasStatus(Unit.STATUS_ACTED)) {
					if (select) {
						Unit.selectedUnit = unit;
						Unit.setCameraUnit(Unit.selectedUnit);
					}
					return true;
				}
			}
		}
		else {
			// select first unit
			Unit.selectedUnit = Unit.findUnitById(0);
			Unit.setCameraUnit(Unit.selectedUnit);
			return true;
		}
		return false;
	}

	/**
	 * Advances the unit action loop by one step once the wait counter has run out.
	 */
	private void updateState() {
		// A wait of N makes the step below run on the Nth call. With 2, the first call only counts
		// down to 1 and the second reaches 0 and acts. A wait of 1 acts on the same call, and a
		// wait of 0 acts on every call.
		if (moveDelay > 0) {
			// decrement the number of iterations until the next action
			if (--moveDelay > 0) {
				return;
			}
		}

		switch (actionState) {
			case 0:
				selectQueuedUnit(2);
				actionState++;

				// An aiMode of 3 skips choosing and moving, so the unit ends its action after
				// 2 calls.
				if (Unit.selectedUnit.aiMode == 3) {
					moveDelay = 2;
					actionState = 6;
					break;
				}
				break;

			case 1:
				chooseTarget(Unit.selectedUnit);
				actionState++;
				break;

			// if a target cell was chosen, compute the path to it
			case 2:
				// A target of -1, or a cell whose moveMap entry is not positive, means no
				// move. The unit then waits 2 calls and ends its action.
				if (moveTargetX < 0 || moveTargetY < 0 || Unit.moveMap[moveTargetY][moveTargetX] <= 0) {
					moveDelay = 2;
					actionState = 6;
					break;
				}
				Unit.moveCursor(moveTargetX, moveTargetY);
				pathCells = findPath(Unit.selectedUnit.gridX, Unit.selectedUnit.gridY, moveTargetX, moveTargetY);
				moveDelay = 10;
				actionState++;
				break;

			// waits for movement to complete
			case 3:
				// While the move is unfinished the state stays at 3 and is retried on the next
				// call, since the wait counter is then 0.
				if (tryFinishMove()) {
					moveDelay = 5;
					actionState++;
					// Spear units never enter the battle steps. Every third turn they act on the
					// allies found, and in all cases they end after 4 calls.
					if (Unit.selectedUnit.hasGlobalWeapon()) {
						if (Unit.isEveryThirdTurn()) {
							targetUnits = findValidTargets(Unit.selectedUnit, true);
							attackAllTargets(Unit.selectedUnit, targetUnits);
						}
						moveDelay = 4;
						actionState = 6;
						break;
					}

					// Without a linked unit there is nothing to fight, so the unit ends its
					// action. Otherwise step 4 follows after 5 calls.
					if (Unit.selectedUnit.target == null) {
						moveDelay = 6;
						actionState = 6;
						break;
					}
				}
				break;

			case 4:
				// Checked again here so step 5 can read target without a null test.
				if (Unit.selectedUnit.target == null) {
					moveDelay = 4;
					actionState = 6;
					break;
				}
				// Stays true through the wait before step 5, which clears it.
				battleActive = true;
				Unit.setCameraUnit(Unit.selectedUnit.target);
				moveDelay = 10;
				actionState++;
				break;

			case 5:
				battleActive = false;
				// Shield units act on the cells around the linked unit instead of fighting it.
				if (Unit.selectedUnit.hitsArea()) {
					targetUnits = findNeighbors(Unit.selectedUnit, Unit.selectedUnit.target.gridX, Unit.selectedUnit.target.gridY);
					attackAllTargets(Unit.selectedUnit, targetUnits);
				} else {
					// The screen switch and transition run only once the canvas is ready; the
					// battle round runs either way.
					if (battleAnimationOn) {
						changeScreen((byte) 19);
						startFadeIn();
					}
					runBattleRound(false, Unit.selectedUnit, Unit.selectedUnit.target);
				}
				moveDelay = 4;
				actionState++;
				break;

			case 6:
				// Status 7 marks the unit as having acted, and selectNextUnit skips units that
				// carry it.
				moveDelay = 2;
				Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
				// process next unit in the queue
				advanceQueue();
				break;

			default:
				break;
		}
	}

	/**
	 * Moves on to the next unit in {@link #actionQueue}; when all have acted, switches state
	 * and runs the stage events.
	 */
	public final void advanceQueue() {
		// Clears the target so the next unit's step 2 cannot reuse this unit's cell.
		moveTargetY = moveTargetX = -1;
		actionState = 0;
		queueIndex++;

		// reached the end of the queue
		if (queueIndex == actionQueue.size()) {
			// Once every queued unit has acted, the index wraps to the first unit and the loop
			// hands over to state 13 before the stage's scripted units are added.
			queueIndex = 0;
			moveDelay = 0;
			setState((byte) 13);
			spawnStageUnits();
		}
	}

	/**
	 * Spawns the extra units and entries scripted for the current stage and turn.
	 */
	public final void spawnStageUnits() {
		if (currentStage == 1) {
			if (stageTurn >= 6 && stageTurn <= 8) {
				Unit.cloneUnitAt(Unit.findUnitById(70), 5, 19);
				Unit.cloneUnitAt(Unit.findUnitById(70), 14, 19);
				if (stageTurn == 6) {
					Effects.addDialogLine(74, 25, -1);
					Effects.addDialogLine(97, 26, -1);
				}
			}
		} else if (currentStage == 2) {
			if (stageTurn == 4) {
				Effects.addUnitEntry(0, 6, Unit.findUnitById(100));
				Effects.addDialogLine(100, 41, -1);
			}
			if (stageTurn == 8) {
				Effects.addUnitEntry(0, 6, Unit.findUnitById(70));
				Effects.addUnitEntry(0, 6, Unit.findUnitById(71));
				Effects.addUnitEntry(0, 6, Unit.findUnitById(72));

				Effects.addDialogLine(70, 44, -1);
				Effects.addDialogLine(100, 45, -1);
				Effects.addBlink(0, 3, Unit.findUnitById(100));
			}
		} else if (currentStage == 4) {
			if (stageTurn == 3 || stageTurn == 4) {
				Unit.cloneUnitAt(Unit.findUnitById(70), 8, 19);
				Unit.cloneUnitAt(Unit.findUnitById(70), 9, 19);
			}
		} else if (currentStage == 5) {
			if (stageTurn == 2 || stageTurn == 4 || stageTurn == 6) {
				Unit.cloneUnitAt(Unit.findUnitById(26), 8, 1);
				Unit.cloneUnitAt(Unit.findUnitById(27), 8, 2);
				Unit.cloneUnitAt(Unit.findUnitById(28), 6, 2);
				Unit.cloneUnitAt(Unit.findUnitById(29), 5, 2);
				Unit.cloneUnitAt(Unit.findUnitById(30), 5, 14);
				Unit.cloneUnitAt(Unit.findUnitById(31), 6, 14);
				Unit.cloneUnitAt(Unit.findUnitById(32), 7, 14);
				Unit.cloneUnitAt(Unit.findUnitById(33), 8, 14);
			}
		} else if (currentStage == 6) {
			if (stageTurn >= 1 && stageTurn <= 2) {
				Unit.cloneUnitAt(Unit.findUnitById(70), 19, 15);
				Unit.cloneUnitAt(Unit.findUnitById(71), 19, 16);
				Unit.cloneUnitAt(Unit.findUnitById(72), 19, 17);
			}
		} else if (currentStage == 9 && stageTurn >= 10) {
			Unit.cloneUnitAt(Unit.findUnitById(Game.randomInRange(20, 47)), 1, 1);
			Unit.cloneUnitAt(Unit.findUnitById(Game.randomInRange(50, 58)), 1, 2);
			Unit.cloneUnitAt(Unit.findUnitById(Game.randomInRange(20, 47)), 18, 1);
			Unit.cloneUnitAt(Unit.findUnitById(Game.randomInRange(50, 58)), 18, 2);
		}
		// Runs after all clones so the index and the heap include the new units.
		Unit.rebuildUnitIndex();
		Unit.sortUnits();
	}

	/** Starts the scroll-up transition by enabling {@link #fadingOut} and resetting {@link #fadeWidth}/{@link #animFrame}. */
	public final void startFadeOut() {
		fadingOut = true;
		fadeWidth = screenWidth;
		animFrame = 0;
	}

	/** Starts the scroll-down transition by enabling {@link #fadingIn} and resetting {@link #fadeWidth}/{@link #animFrame}. */
	public final void startFadeIn() {
		fadingIn = true;
		fadeWidth = 0;
		animFrame = 0;
	}

	/** Shrinks {@link #fadeWidth} with growing speed until it reaches zero. */
	public final void updateFadeOut() {
		if (!fadingOut) {
			return;
		}
		int step = animFrame++;
		// Shift binds weaker than multiplication, so this subtracts step squared. From 128 the
		// width runs 128, 127, 123, 114, 98, 73, 37, then -12, which is clamped, so the transition
		// ends on the eighth call.
		fadeWidth -= 2 * step * step >> 1;

		if (fadeWidth < 0) {
			fadingOut = false;
			fadeWidth = 0;
		}
	}

	/** Grows {@link #fadeWidth} with growing speed until it reaches the screen width. */
	public final void updateFadeIn() {
		if (!fadingIn) {
			return;
		}
		int step = animFrame++;
		// Adds step squared each call. The running total 0, 1, 5, 14, 30, 55, 91, 140 first
		// exceeds a 128-pixel screen on the eighth call, which clamps it to the screen width.
		fadeWidth += 2 * step * step >> 1;

		if (fadeWidth > screenWidth) {
			fadingIn = false;
			fadeWidth = screenWidth;
		}
	}

	/** Builds the info lists of the active unit: stats, weapons and items. */
	public final void buildInfoMenu() {
		Unit unit;
		if ((unit = Unit.selectedUnit) == null) {
			return;
		}
		// The panel is at least two text rows plus 18 pixels tall, and the list below gets the
		// rest of the screen.
		headerHeight = 43;
		if (headerHeight < lineHeight * 2 + 18) {
			headerHeight = lineHeight * 2 + 18;
		}
		scrollX = scrollY = 0;
		columnScrolling = pageScrolling = false;

		int actionCount = unit.weaponEntries.size();
		int abilityCount = unit.itemEntries.size();

		// Entry 0 is a heading, followed by weapons and then items, each named by text index
		// id + 166.
		thirdPageLabels = new String[actionCount + abilityCount + 1];
		thirdPageLabels[0] = Text.get(26);
		for (int i = 0; i < actionCount; i++) {
			byte[] action = (byte[]) unit.weaponEntries.elementAt(i);
			thirdPageLabels[i + 1] = Text.strings[action[0] + 166];
		}
		for (int i = 0; i < abilityCount; i++) {
			byte[] ability = (byte[]) unit.itemEntries.elementAt(i);
			thirdPageLabels[i + 1 + actionCount] = Text.strings[ability[0] + 166];
		}
		fillInfoArray((byte) 1, Unit.selectedUnit);
		fillInfoArray((byte) 0, Unit.selectedUnit);
		fillInfoArray((byte) 2, Unit.selectedUnit);
		initScrollLimit(-1, screenHeight - headerHeight, 0);
	}

	/**
	 * Fills one of the info string arrays from the unit's data.
	 *
	 * @param mode which array to build: 1 stats, 0 combat values, 2 action/ability counts,
	 *             3 and 4 battle forecast against the linked unit
	 * @param unit unit to read from
	 */
	public final void fillInfoArray(byte mode, Unit unit) {
		if (unit == null) {
			return;
		}
		byte[] action;
		Vector values = new Vector();
		if (mode == 1) {
			values.addElement(String.valueOf(unit.strength));
			values.addElement(String.valueOf(unit.luck));
			values.addElement(String.valueOf(unit.defense));
			values.addElement(String.valueOf(unit.speed));
			values.addElement(String.valueOf(unit.magic));
			values.addElement(String.valueOf(unit.skill));
			values.addElement(String.valueOf(unit.maxMp));

			secondPageValues = new String[values.size()];
			values.copyInto(secondPageValues);
		}
		else if (mode == 0) {
			byte weapId = unit.weaponId;
			// Weapon type 2 shows "-" for attack and crit, so the list keeps the same length.
			if (unit.getAttackType() == Unit.TYPE_STAFF) {
				values.addElement("-");
				values.addElement("-");
			}
			else {
				values.addElement(String.valueOf(Unit.getAttackPower(unit, false)));
				values.addElement(String.valueOf(Unit.getCritRate(unit)));
			}

			values.addElement(String.valueOf(Unit.getAccuracy(unit)));
			values.addElement(String.valueOf(Unit.getEvasionScore(unit)));

			// Equal minimum and maximum range show once, a maximum range of 100 shows "-", and
			// otherwise both values show on two lines.
			if (Unit.minRange(weapId) == Unit.maxRange(weapId)) {
				values.addElement(String.valueOf(Unit.minRange(weapId)));
			} else if (Unit.maxRange(weapId) == 100) {
				values.addElement("-");
			} else {
				values.addElement(String.valueOf(Unit.minRange(weapId)) + "\n" + String.valueOf(Unit.maxRange(weapId)));
			}

			firstPageValues = new String[values.size()];
			values.copyInto(firstPageValues);
		}
		else if (mode == 2) {
			int actionCount = unit.weaponEntries.size();
			int abilityCount = unit.itemEntries.size();

			for (int i = 0; i < actionCount; i++) {
				action = (byte[]) unit.weaponEntries.elementAt(i);
				values.addElement(String.valueOf(action[1]));
			}
			for (int i = 0; i < abilityCount; i++) {
				action = (byte[]) unit.itemEntries.elementAt(i);
				values.addElement(String.valueOf(action[1]));
			}
			thirdPageValues = new String[values.size()];
			values.copyInto(thirdPageValues);
		}
		else if (mode == 3 || mode == 4) {
			// Modes 3 and 4 read target, which must be set; the null check above covers only
			// unit itself.
			Unit other = unit.target;
			int defenseScore;
			int critRate;
			int attackPower;
			int speedScore;

			int weaponType = other.getAttackType();
			int hitScore = Unit.getHitRate(unit, other);

			// Which score counts as defense depends on the opponent's weapon type, and type 2
			// gives 0.
			switch (weaponType) {
				case 0:
				case 1:
					defenseScore = Unit.getDefense(unit);
					break;
				case 2:
					defenseScore = 0;
					break;
				default:
					defenseScore = Unit.getResistance(unit);
					break;
			}

			critRate = Unit.getCritRate(unit);
			weaponType = unit.getAttackType();

			switch (weaponType) {
				case 0:
				case 1:
					attackPower = Unit.getAttack(unit, false);
					break;
				case 2:
					attackPower = Unit.getMagicAttack(unit, false);
					break;
				default:
					attackPower = Unit.getMagicAttack(unit, false);
					break;
			}

			speedScore = Unit.getSpeedScore(unit);

			values.addElement(String.valueOf(attackPower));
			values.addElement(String.valueOf(defenseScore));
			values.addElement(String.valueOf(hitScore));
			values.addElement(String.valueOf(critRate));
			values.addElement(String.valueOf(speedScore));

			// Both modes build the same five values in the same order. Mode 3 stores them as
			// labels and mode 4 as values.
			if (mode == 3) {
				secondPageValues = new String[values.size()];
				values.copyInto(secondPageValues);
			}
			else if (mode == 4) {
				firstPageValues = new String[values.size()];
				values.copyInto(firstPageValues);
			}
		}
	}

	/**
	 * Sets the list viewport and computes {@link #listScrollRange} from the number of pages
	 * the chosen list needs.
	 *
	 * @param width  viewport width, or -1 for the screen width
	 * @param height viewport height, or -1 for the screen height
	 * @param mode   list to measure: 0 root labels, 1 second labels, 2 item names
	 */
	public final void initScrollLimit(int width, int height, int mode) {
		if (mode < 0) {
			return;
		}
		if (width == -1) {
			pageWidth = screenWidth;
		} else {
			pageWidth = width;
		}
		if (height == -1) {
			pageHeight = screenHeight;
		} else {
			pageHeight = height;
		}
		// picks the appropriate array based on the mode
		int len = 0;
		if (mode == 0) {
			len = resources.firstPageLabels.length;
		} else if (mode == 1) {
			len = resources.secondPageLabels.length;
		} else if (mode == 2) {
			len = thirdPageLabels.length;
		}
		// number of pages times the viewport width
		if (len % ((pageHeight - 18) / lineHeight) != 0) {
			// Rows per page are (height - 18) / lineHeight, and a partial page counts as a whole
			// one. With lineHeight 13, height 85 and 12 entries there are 5 rows and 3 pages, so
			// the range is 3 * 128 = 384. The height must leave at least one row, or the modulo
			// above divides by zero and throws ArithmeticException.
			listMaxScroll = pageWidth * (len / ((pageHeight - 18) / lineHeight) + 1);
		} else {
			listMaxScroll = pageWidth * (len / ((pageHeight - 18) / lineHeight));
		}
	}

	/**
	 * Loads the terrain grid of the given level from resource "m" + id.
	 */
	public static final void loadMap(int levelId) throws Exception {
		DataInputStream dataStream = null;
		// Resource layout is one byte of columns, one byte of rows, then rows * columns tile
		// bytes, row by row. readByte is signed, so tile values above 127 read as negative.
		mapColumns = (dataStream = new DataInputStream(openResource("m" + levelId))).readByte();
		mapRows = dataStream.readByte();

		map = null;
		// The map and Unit.moveMap are sized alike, so both are indexed [row][column] with
		// the same bounds.
		map = new byte[mapRows][mapColumns];
		// allocate the movement buffer as well
		Unit.moveMap = new byte[mapRows][mapColumns];

		int i, j;
		for (i = 0; i < mapRows; i++) {
			for (j = 0; j < mapColumns; j++) {
				map[i][j] = dataStream.readByte();
			}
		}
		// Cells count as 24 pixels here, so 20 columns give a 480-pixel map width.
		mapPixelWidth = mapColumns * Unit.CELL;
		mapPixelHeight = mapRows * Unit.CELL;

		dataStream.close();
	}

	/**
	 * Loads the level's unit records from resource "p" + id.
	 */
	public static final void loadUnitData(int levelId) throws Exception {
		DataInputStream dataStream;
		Unit.readRecordsFrom(dataStream = new DataInputStream(openResource("p" + levelId)));
		dataStream.close();
	}

	/**
	 * Checks if the selected menu entry is the given string.
	 *
	 * @param item index into {@code Text.strings}
	 * @return true if the current selection shows that string
	 */
	public final boolean isMenuItem(int item) {
		// Menus leave out entries depending on the unit, so an index does not identify a command.
		// Comparing the shown text does.
		return labels[selectedIndex].equals(Text.strings[item]);
	}

	/**
	 * Advances cursor selection within the current label list.
	 *
	 * @param len   list length
	 * @param delta steps to move (+/-)
	 */
	public final void moveMenuIndex(int len, int delta) {
		// Adding len keeps the sum non-negative for steps down to -len; for example, length 4,
		// index 0 and delta -1 give 3. The result is stored in a byte, so it only holds indexes up
		// to 127. An empty list throws ArithmeticException.
		selectedIndex = (byte) ((selectedIndex + len + delta) % len);
	}

	/**
	 * Moves {@link #selectedIndex} to the next/previous entry in the current menu.
	 *
	 * @param delta steps to move (wrap-around handled by {@link #moveMenuIndex(int, int)})
	 */
	public final void stepMenuIndex(int delta) {
		moveMenuIndex(labels.length, delta);
	}

	/**
	 * Builds a menu list by type.
	 *
	 * @param menuType which list to build
	 * @param popup    true to show it in a box
	 */
	public final void buildMenuList(byte menuType, boolean popup) {
		Vector entries = new Vector();
		switch (menuType) {
			case 1: {
				int length = resources.modeLabels.length;
				for (int i = 0; i < length; i++) {
					entries.addElement(resources.modeLabels[i]);
				}
				break;
			}
			case 4: {
				int length = resources.optionLabels.length;
				for (int i = 0; i < length; i++) {
					entries.addElement(resources.optionLabels[i]);
				}
				break;
			}
			default:
				break;
		}
		// Types other than 1 and 4 leave labels empty.
		labels = new String[entries.size()];
		entries.copyInto(labels);
		if (popup) {
			layoutMenu(10, 10, 100, 100, labels, null, -1, -1, -1, -1, null);
		}
	}

	/**
	 * Computes the maximum rendered width among {@link #labels} entries.
	 *
	 * @return max pixel width required to render all labels
	 */
	public final int maxMenuWidth() {
		int maxW = 0;
		int strW;
		for (int i = 0, length = labels.length; i < length; i++) {
			if ((strW = font.stringWidth(labels[i])) > maxW) {
				maxW = strW;
			}
		}
		return maxW;
	}

	/**
	 * Builds {@link #labels} for the unit's current command menu, chosen by {@code Unit.menuMode}.
	 */
	public final void buildItemMenu() {
		Vector entries = new Vector();
		int i;
		switch (Unit.menuMode) {
			case 1:
				for (i = 0; i < resources.systemMenuLabels.length; i++) {
					entries.addElement(resources.systemMenuLabels[i]);
				}
				break;

			case 2:
				for (i = 0; i < resources.commandLabels.length; i++) {
					// Text 24 is left out when no goods are reachable, and it is replaced by text
					// 41 for weapon type 2.
					if (resources.commandLabels[i].equals(Text.strings[24])) {
						if (!hasUsableWeapon(Unit.selectedUnit)) {
							continue;
						}
						if (Unit.selectedUnit.getAttackType() == Unit.TYPE_STAFF) {
							entries.addElement(Text.strings[41]);
							continue;
						}
					}
					// this command is only offered where the unit's cell allows it
					if (!resources.commandLabels[i].equals(Text.strings[23])
							|| Unit.selectedUnit != null && Effects.hasVisitEvent(Unit.selectedUnit.gridX, Unit.selectedUnit.gridY, true)) {
						entries.addElement(resources.commandLabels[i]);
					}
				}
				break;

			case 3:
				for (i = 0; i < availableItems.size(); i++) {
					byte[] element = (byte[]) availableItems.elementAt(i);
					entries.addElement(Text.strings[element[0] + 166]);
				}
				break;

			case 4:
				for (i = 0; i < resources.itemMenuLabels.length; i++) {
					if (resources.itemMenuLabels[i].equals(Text.strings[31])) {
						// Text 31 needs at least one action or ability and a target in range. This
						// check refills targetUnits, replacing whatever was cached there.
						if (Unit.selectedUnit.weaponEntries.size() + Unit.selectedUnit.itemEntries.size() > 0) {
							// only offered when a target is in range
							targetUnits = findTargetsInRange(Unit.selectedUnit, 1, 1, false);
							if (targetUnits != null && targetUnits.size() > 0)
								entries.addElement(resources.itemMenuLabels[i]);
						}
					}
					else {
						entries.addElement(resources.itemMenuLabels[i]);
					}
				}
				break;

			case 5:
			case 7:
			case 8:
				for (i = 0; i < availableItems.size(); i++) {
					byte[] element = (byte[]) availableItems.elementAt(i);
					entries.addElement(Text.strings[element[0] + 166]);
				}
				break;

			case 6:
				for (i = 0; i < Unit.selectedUnit.weaponEntries.size(); i++) {
					byte[] action = (byte[]) Unit.selectedUnit.weaponEntries.elementAt(i);
					entries.addElement(Text.strings[action[0] + 166]);
				}
				break;

			case 9:
				for (i = 0; i < resources.yesNoLabels.length; i++) {
					entries.addElement(resources.yesNoLabels[i]);
				}
				break;

			case 15:
				for (i = 0; i < availableItems.size(); i++) {
					byte[] element = (byte[]) availableItems.elementAt(i);
					entries.addElement(Text.strings[element[0] + 166]);
				}
				break;

			case 18:
				for (i = 0; i < resources.guardLabels.length; i++) {
					entries.addElement(resources.guardLabels[i]);
				}
				break;

			default:
				break;
		}
		labels = new String[entries.size()];
		entries.copyInto(labels);
	}

	/**
	 * Builds {@link #labels} for the option menu chosen by {@link #menuType}.
	 */
	public final void buildOptionMenu() {
		Vector entries = new Vector();
		int i;
		switch (menuType) {
			case 2:
				for (i = 0; i < resources.shopLabels.length; i++) {
					entries.addElement(resources.shopLabels[i]);
				}
				break;

			case 3:
				for (i = 0; i < resources.sparringLabels.length; i++) {
					entries.addElement(resources.sparringLabels[i]);
				}
				break;

			case 5:
				// The old list is emptied before the field is pointed at the new set.
				availableItems.removeAllElements();
				availableItems = Unit.getShopGoods(currentStage, confirmPending);
				for (i = 0; i < availableItems.size(); i++) {
					entries.addElement(Text.strings[getListItemId(i) + 166]);
				}
				break;

			case 6:
			case 11:
				for (i = 0; i < Unit.partyItems.size(); i++) {
					byte[] element = (byte[]) Unit.partyItems.elementAt(i);
					entries.addElement(Text.strings[element[0] + 166]);
				}
				break;

			case 8:
				for (i = 0; i < resources.yesNoLabels.length; i++) {
					entries.addElement(resources.yesNoLabels[i]);
				}
				break;

			case 10:
				entries.addElement(Text.get(45));
				entries.addElement(Text.strings[campUnitId + Unit.NAME_TEXT]);
				break;

			case 12:
				for (i = 0; i < activeActor.weaponEntries.size(); i++) {
					byte[] action = (byte[]) activeActor.weaponEntries.elementAt(i);
					entries.addElement(Text.strings[action[0] + 166]);
				}
				for (i = 0; i < activeActor.itemEntries.size(); i++) {
					byte[] ability = (byte[]) activeActor.itemEntries.elementAt(i);
					entries.addElement(Text.strings[ability[0] + 166]);
				}
				break;

			default:
				break;
		}
		labels = new String[entries.size()];
		entries.copyInto(labels);
	}

	/**
	 * Loads an intro/story text and its optional picture and lays out the text region.
	 *
	 * @param textId  story text index, or -1 to clear the text
	 * @param imageId picture index, or -1 for none
	 */
	public final void showIntro(int textId, int imageId) {
		if (textId == -1) {
			Text.lines = null;
			return;
		}
		introImage = null;
		if (imageId != -1) {
			introImage = loadImage("intro" + imageId);
		}
		if (introImage != null) {
			int panelHeight = introImage.getHeight() + 40;
			// Subtraction binds before the shift, so the panel is centred. A 48-pixel picture
			// gives an 88-pixel panel with top 20, and with 13-pixel rows the bottom is 95 with 6
			// visible rows.
			textTop = screenHeight - panelHeight >> 1;
			if (textTop < 0) {
				textTop = 0;
			}
			textBottom = textTop + panelHeight - lineHeight;
			if (textBottom > screenHeight - lineHeight) {
				textBottom = screenHeight - lineHeight;
			}
			visibleRows = panelHeight / lineHeight;
			if (panelHeight > screenHeight) {
				visibleRows = screenHeight / lineHeight;
			}
		} else {
			textTop = 0;
			textBottom = screenHeight - lineHeight;
			visibleRows = screenHeight / lineHeight;
		}
		// Text drawing starts at the bottom line of the region.
		scrollTextY = textBottom;
		firstLine = 0;
		Text.lines = null;
		Text.lines = Text.wrapText(Text.strings[289 + textId], screenWidth, font);
	}

	/**
	 * Sets up a text box and wraps {@code text} into it.
	 *
	 * @param text      box content
	 * @param wrapWidth width to wrap the text to
	 * @param bottom    bottom Y of the text region
	 * @param top       top Y of the text region
	 * @param rows      number of lines shown at once
	 */
	public static final void showTextBox(String text, int wrapWidth, int bottom, int top, int rows) {
		textTop = top;
		textBottom = bottom;
		visibleRows = rows;
		scrollTextY = textBottom;
		firstLine = 0;
		textWrapWidth = wrapWidth;
		Text.lines = null;
		Text.lines = Text.wrapText(text, wrapWidth, font);
		// scrolling is needed when the text has more lines than fit
		if (Text.lines.length > rows) {
			// Set when the wrapped text has more lines than the box shows, so it must scroll;
			// cleared when the text fits.
			hasMoreText = true;
			return;
		}
		hasMoreText = false;
	}

	/**
	 * Wraps {@code text} into the current text box.
	 *
	 * @param text      box content
	 * @param wrapWidth width to wrap the text to
	 */
	public static final void setText(String text, int wrapWidth) {
		// Keeps the region, the row count and hasMoreText from the last showTextBox call.
		scrollTextY = textBottom;
		firstLine = 0;
		textWrapWidth = wrapWidth;
		Text.lines = null;
		Text.lines = Text.wrapText(text, wrapWidth, font);
	}

	/**
	 * Wraps {@code text} into the second text buffer.
	 *
	 * @param text      content
	 * @param wrapWidth width to wrap the text to
	 */
	public static final void setGoalText(String text, int wrapWidth) {
		// Resets the position and wrap width shared with the main text, even though only
		// goalLines changes.
		scrollTextY = textBottom;
		firstLine = 0;
		textWrapWidth = wrapWidth;
		Text.goalLines = null;
		Text.goalLines = Text.wrapText(text, wrapWidth, font);
	}

		public final void setCampMenu(byte newMenu)
		{
			clearKeys();
			clearCommands();

			hintVisible = true;

			// previousCampMenu keeps the menu being left. Case 8 builds its confirm question from it.
			previousCampMenu = menuType;
			menuType = newMenu;

			switch (newMenu) {
			    case 1:
			        showTextBox(Text.get(96), screenWidth - 18, -1, -1, 2);
			        setCommands(Text.get(6), null);
			        break;
			    case 2:
			    	confirmPending = false;
			    	campUnitId = 0;
			        showTextBox(Text.get(99), screenWidth - 18, -1, -1, 2);
			        layoutCampMenu(boardTop, true);
			        this.setCommands(Text.get(6), Text.get(9));
			        break;
			    case 3:
			        layoutCampMenu(boardTop, true);
			        showTextBox(Text.format(18, new String[]{activeActor.name, Unit.arenaOpponent.name,
			        	String.valueOf(Unit.arenaFee), String.valueOf(Unit.arenaPrize)}), screenWidth - 18, -1, -1, 2);
			    	setCommands(Text.get(6), Text.get(9));
			        break;
			    case 4:
			    	// Menu 4 opens no dialog of its own. It switches the whole screen to state 8.
			    	changeScreen((byte) 8);
			    	break;
			    case 5:
			        hintVisible = false;
			        layoutCampMenu(boardTop, true);
			        loadItemDescription();
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    case 6:
			        // With an empty queue only a message is shown and no list is built.
			        if (Unit.partyItems.size() <= 0) {
			            hintVisible = true;
			            showTextBox(Text.get(106), screenWidth - 18, -1, -1, 2);
			        } else {
			        	layoutCampMenu(boardTop, true);
			            hintVisible = false;
			            // The queue is copied into availableItems, so this list holds the queue as
			            // it stood when the menu opened.
			            availableItems.removeAllElements();
			            for (int idx = 0; idx < Unit.partyItems.size(); idx++)
			            {
			                byte[] entry = (byte[]) Unit.partyItems.elementAt(idx);
			                availableItems.addElement(entry);
			            }
			            loadItemDescription();
			        }
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    case 7:
			        showTextBox(Text.get(104), screenWidth - 18, -1, -1, 2);
			        setCommands(Text.get(6), Text.get(9));
			        columnIndex = 2;
			        layoutRow = 0;
			        // This starts on row 0, column 2 of campSlotLayout.
			        campUnitId = campSlotLayout[layoutRow][columnIndex];
			        break;
			    case 8:
			    {
			        StringBuffer buffer = new StringBuffer();
			        if (previousCampMenu == 5) {
			            buffer.append(Text.strings[166 + chosenItem]);
			            buffer.append(Unit.getPrice(chosenItem));
			            buffer.append(Text.get(102));
			        } else if (previousCampMenu == 6) {
			        	buffer.append(Text.get(103));
			        } else if (previousCampMenu == 12) {
			        	buffer.append(Text.format(107, Text.get(45)));
			        } else if (previousCampMenu == 11) {
			        	buffer.append(Text.get(110));
						buffer.append(activeActor.name);
						buffer.append("?");
			        }
			        showTextBox(buffer.toString(), screenWidth - 18, -1, -1, 2);
			        
			        layoutCampMenu(boardTop, false);
			        setCommands(Text.get(6), Text.get(9));
			    }
			        break;

			    case 10:
			    	showTextBox(Text.strings[Unit.NAME_TEXT + campUnitId] + Text.get(105), screenWidth - 18, -1, -1, 2);
			        layoutCampMenu(boardTop, true);
			        this.setCommands(Text.get(6), Text.get(9));
			        
			        break;
			    case 11:
			        if (Unit.partyItems.size() > 0) {
			            layoutCampMenu(boardTop, false);
			            hintVisible = false;
			            availableItems.removeAllElements();
			            for (int idx = 0; idx < Unit.partyItems.size(); idx++)
			            {
			                byte[] entry = (byte[]) Unit.partyItems.elementAt(idx);
			                availableItems.addElement(entry);
			            }
			            loadItemDescription();
			        }
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    case 12:
			        layoutCampMenu(boardTop, false);
			        hintVisible = false;
			        availableItems.removeAllElements();
			        // Weapons are listed before items. A selected index past the weapon count
			        // falls into the items.
			        for (int idx = 0; idx < activeActor.weaponEntries.size(); idx++)
			        {
			            byte[] entry = (byte[]) activeActor.weaponEntries.elementAt(idx);
			            availableItems.addElement(entry);
			        }
			        
			        for (int idx = 0; idx < activeActor.itemEntries.size(); idx++)
			        {
			            byte[] entry = (byte[]) activeActor.itemEntries.elementAt(idx);
			            availableItems.addElement(entry);
			        }
			        loadItemDescription();
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    case 13:
			        showTextBox(Text.get(81), screenWidth - 18, -1, -1, 2);
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    default:
			        break;
			}
			timer = 0;
			selectedIndex = 0;
		}
		
		public final void loadItemDescription()
		{
			if (availableItems == null || availableItems.size() == 0) {
		        return;
		    }
			
		    // In setCampMenu, layoutCampMenu has already set selectedIndex to 0 (layoutMenu), so a
		    // new list describes its first entry.
		    byte itemType = getListItemId(selectedIndex);
		    
		    scrollX = 0;
		    infoPanelScrollX = 0;
		    pageScrolling = false;

		    scrollActive = false;
		    scrollProgress = 0;
		    // The page height is taken from screenWidth, so the list pages are square.
		    pageWidth = screenWidth;
		    headerHeight = (lineHeight << 1) + 2;

		    Text.lines = null;
		    Text.lines = Text.wrapText(Text.strings[222 + itemType], screenWidth - 18, Game.font);
		    
		    // An empty description still counts as one full page.
		    if (Text.lines[0].equals("")) {
		        listMaxScroll = screenWidth;
		        return;
		    }

		    if (itemType >= 41 || itemType < 0)
		    {
		        if (Text.lines.length <= 1) {
		            listMaxScroll = pageWidth;
		            return;
		        }
		        // The first wrapped line is left out of the page count here. Two lines fit per
		        // page and a leftover line adds a page. With width 128 and 4 lines, 3 counted
		        // lines give 256 + 1 * 128 = 384.
		        if ((Text.lines.length - 1) % 2 == 0)
		            listMaxScroll = screenWidth + (Text.lines.length - 1) / 2 * screenWidth;
		        else {
		            listMaxScroll = (screenWidth << 1) + (Text.lines.length - 1) / 2 * screenWidth;
		        }
		    }
		    else if (Text.lines.length % 2 == 0)
		    {
		        listMaxScroll = screenWidth + Text.lines.length / 2 * screenWidth;
		    }
		    else
		    {
		        // With width 128, 3 lines give 256 + 128 = 384. With 4 lines, the branch above
		        // gives 128 + 2 * 128 = 384.
		        listMaxScroll = (screenWidth << 1) + Text.lines.length / 2 * screenWidth;
		    }
		}
		
		public final void updateDescriptionScroll()
		{
			if (!scrollActive)
			{
		        	// Key 4 scrolls left only while infoPanelScrollX > 0. Key 8 scrolls right only while
		        	// another page lies to the right. Neither key is read until the running scroll
		        	// finishes.
		        	if (this.consumeKey(4))
		            {
		                if (infoPanelScrollX > 0)
		                {
		                    pageScrolling = true;
		                    scrollDirection = -1;
		                    scrollActive = true;
		                }
		            }
		            else if (this.consumeKey(8) && infoPanelScrollX + pageWidth < listMaxScroll)
		            {
		                pageScrolling = true;
		                scrollDirection = 1;
		                scrollActive = true;
		            }
			}

		    // scrolls one page in steps of a quarter page
		    if (pageScrolling)
		    {
		        // Moves one quarter page per call. scrollProgress counts the distance moved, so four
		        // calls with height 128 and step 32 make exactly one page.
		        infoPanelScrollX += scrollDirection * (pageWidth >> 2);
		      	scrollProgress += pageWidth >> 2;
		      	if (scrollProgress >= pageWidth)
		        {
		    		// If the last quarter step overshoots, the excess is pulled back so the page
		    		// moves exactly pageWidth. With height 130 the step is 32; the fifth step
		    		// brings the total to 160, so 30 is taken back, for a net 130.
		    		infoPanelScrollX +=  -scrollDirection * (scrollProgress - pageWidth);
		    		scrollProgress = 0;
		    		pageScrolling = false;
		    		scrollActive = false;
		        }
		    }

		}
		/**
		 * Asking for the current state does nothing, so entry actions never run twice.
		 */
		public final void changeScreen(byte newState)
		{
				if (screenState == newState)
					return;
				
				clearKeys();
				clearCommands();
				
				// Images only needed by the state being left are dropped before the next state
				// loads its own. The camp background is reloaded when state 7 is entered again.
				switch (screenState)
				{
				 case 7: 
					 campImage = null;
					 confirmPending = false;
					 availableItems.removeAllElements();
					 System.gc();
					 break;
				 case 12: 
					 fightBackground = null;
					 System.gc();
					 break;
				 default:
					 break;
				}
				
				switch (newState)
				{
				case 4: 
					System.gc();
					for (int i = 0; i < titleImages.length; i++)
			        {
			            if (titleImages[i] == null)
			            {
			                titleImages[i] = loadImage(new StringBuffer().append("title").append(i).toString());
			            }
			        }
					
			        // screenState is still the old state here, so coming back from text page 5
			        // keeps the current music playing.
			        if (screenState != 5) {
			        	playMusic(0, 0);
			        }
					this.buildMenuList((byte)1, false);
					this.setCommands(Text.get(6), null);
					 animFrame = 0;
					this.setDelay(1);
					break;
				 case 5: 
					 this.setCommands(null, Text.get(9));
					 // Rows shown are (screenHeight - 40) / lineHeight. With a 12-pixel font,
					 // lineHeight is 13, so 88 / 13 = 6 rows.
					 showTextBox(Text.get(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					 break;
				 case 6: 
					 this.setCommands(null, Text.get(9));
					 showTextBox(Text.get(43), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					 break;
				 case 7: 
					 campActive = true;
					 if (campImage == null) {
			            campImage = loadImage("camp");
					 }
			        // Shift binds looser than minus, so this is (screenHeight - height) / 2. An
			        // 88-pixel camp image on a 128 screen gives 20.
			        boardTop = (short) (screenHeight - campImage.getHeight() >> 1);
					 playMusic(5, 0);
			
					 this.setCommands(Text.get(6), null);
					 break;
				 case 8: 
					 playMusic(1, 1);
					 showIntro(this.getIntroTextId(), this.getIntroImageId());
					 setCommands(Text.get(8), null);
					 break;
				 case 10:
					 setScroll(0, lineHeight >> 1);
					 Unit.prepare(true);
					 break;
				 case 11:
					 campActive = false;
					 // Music changes only when freePlay is set. Battle phase 2 picks track 3; any
					 // other phase picks track 2.
					 if (freePlay) {
						 if (battlePhase == Unit.SIDE_ENEMY) {
							 playMusic(3, 0);
							 break;
						 }
						 playMusic(2, 0);
					 }
					 break;
				 case 12:
					 playMusic(4, 1);
					 setScroll(0, 50);
					 break;
				 case 14:
					 playMusic(5, 1);
					 // The index is counted back from the end of the string table. With 300
					 // strings it is 10.
					 showIntro(Text.strings.length - 1 - 289, -1);
					 break;
				 case 17: 
			        buildInfoMenu();
					this.setCommands(null, Text.get(9));
					 break;
				 case 18: 
					this.buildMenuList((byte)4, false);
					 this.setCommands(null, Text.get(9));
					 break;
				 case 19: 
					 stopMusic();
					 break;
				 case 22: 
				 case 23: 
					 this.setCommands(Text.get(6), Text.get(9));
					 break;
				 case 26: 
					 introImage = null;
					 introImage = loadImage("intro4");
					 Unit.spawnSpecialUnit(0, 0, (byte) 2);
					 Effects.addDialogLine(19, 107, -1);
					 Effects.addDialogLine(19, 108, -1);
					 Effects.addDialogLine(0, 109, -1);
					 break;
				 case 27: 
					 playMusic(5, 0);
					 break;
				 case 28: 
					 this.setCommands(null, Text.get(9));
					 showTextBox(Text.get(44), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					 break;
				 case 29: 
					 if (battleData == null)
		                 battleData = new ConfirmTexts();
		
					 battleData.setMode(1);
					 this.setCommands(null, Text.get(9));
					 break;
				case 30: 
					 this.setCommands(Text.get(6), null);
					 break;
				 case 31: 
					 this.showTextBox(ConfirmTexts.text, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					 if (ConfirmTexts.type == 1 || ConfirmTexts.type == 3) {
			              this.setCommands(Text.get(6), null);
			          } else if (ConfirmTexts.type == 2) {
			              this.setCommands(Text.get(6), Text.get(9));
			          }
					 break;
				 case 32: 
					 if (battleData == null)
		                 battleData = new ConfirmTexts();
		
					 battleData.setMode(0);
					 this.setCommands(null, Text.get(9));
					 break;
				 case 33: 
					 this.setCommands(Text.get(6), null);
					 break;

				 default:
					 break;
				}

				// screenState still holds the state being left. Leaving 29 to 33 keeps
				// selectedIndex; any other exit saves it in prevSelectedItem and starts the new
				// screen at the top.
				if (screenState != 29 && 
						screenState != 30 && 
						screenState != 32 && 
						screenState != 33 && 
						screenState != 31)
				{
				    prevSelectedItem = selectedIndex;
				    selectedIndex = 0;
				}
				timer = 0;
				// cancelScreen records the state being left. It must be set before screenState is
				// overwritten.
				cancelScreen = screenState;
				screenState = newState;
				
		}
		
		/**
		 * Maps currentStage to a value passed to showIntro. Mode 0 depends on firstIntroPass (the first
		 * pass, before the camp, or the second, on leaving it), and modes 7 and unknown give -1.
		 */
		public final int getIntroTextId()
		{
			switch (currentStage)
			{
			case 0: 
				 if (firstIntroPass) 
			     {
				 	return 0;
			     } else 
			     {
			    	 return 1;
			     }
			case 1: 
				 return 2;
			case 2: 
				 return 3;
			case 3: 
				 return 4;
			case 4: 
				 return 5;
			case 5: 
				 return 6;
			case 6: 
				 return 7;
			case 7: 
				 return -1;
			case 8: 
				 return 8;
			case 9: 
				 return 9;
			case 10: 
				 return 10;
			default:
				break;
			}
			return -1;
		}
		
		/**
		 * Only modes 0, 1 and 10 give a value; the rest give -1. Mode 0 gives 1 only when
		 * firstIntroPass is false.
		 */
		public final int getIntroImageId()
		{
			switch (currentStage)
			{
			case 0: 
				 if (!firstIntroPass) 
			     {
				 	return 1;
			     } 
				 return -1;
			case 1: 
				 return 2;
			case 10: 
				 return 3;
			default:
				break;
			}
			return -1;
		}

		/**
		 * serviceRepaints blocks until the pending paint has run.
		 */
		public final void repaintNow()
		{
			repaint();
			serviceRepaints();
		}
		/**
		 * timer doubles as the progress percent. The repaint is forced at once so the bar
		 * updates during blocking loads.
		 */
		public final void setProgress(int percent)
		{
			timer = percent;
			repaintNow();
		}
		
		public final void paint(Graphics g)
		{			
			// While paused only the message is drawn and every other screen is skipped.
			if (paused){
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString(Text.get(16), centerX, centerY - 10, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			this.paintScreen(g);
			// After each frame, less than 10000 free bytes forces a collection.
			if (Runtime.getRuntime().freeMemory() < 10000){
				System.gc();
			}
		}
		
		public final void paintScreen(Graphics g)
	  {
		    // While fading in, only the fade bar is drawn and the screen underneath is not
		    // painted.
		    if (fadingIn)
		    {
		        this.paintFadeIn(g);
		        return;
		    }
		
		    switch (screenState) {
		           case 1:  
		        	   paintSplash(g);
		        	   break;
		           case 2: 
		        	   paintIntro(g); 
		        	   break;
		           case 3:	
		        	   paintLoading(g);
		        	   break;
		           case 4:	
		        	   paintTitle(g); 
		        	   break;
		           case 5:
		           case 6:
		           case 28:	
		        	   paintTextPage(g);  
		        	   break;
		           case 7: 
		           paintCamp(g); 
		           break;
		           case 9: 
		           drawLoading(g); 
		           break;
		           case 8:  
		           drawScrollText(g); 
		           break;
		           case 10:
		            drawStageTitleScreen(g); 
		            break;
		           case 11:
		            paintGame(g);
		            break;
		           case 12: 
		        	   this.drawBattle(g); 
		        	   break;
		           case 14: 	
		        	   drawScrollText(g); 
		        	   break;
		
		           case 17:  
		        	   drawUnitInfo(g); 
		        	   break;
		           case 18: 
		        	   drawOptions(g);  
		        	   break;
		           case 19: 
		        	   drawLoading(g); 
		        	   break;
		           case 20:	
		           case 21:	
		        	   drawSaveLoadScreen(g); 
		        	   break;
		           case 22: 	
		           case 23: 	
		        	   drawSlotScreen(g); 
		        	   break;
		       	
		           case 24:
		        	   drawLoading(g);
		        	   break;   
		       	   case 25:  
		        	   drawEffectScreen(g);  
		        	   break;
		           case 26: 	
		        	   drawEndingDialog(g);  
		        	   break;
		       	   case 27: 	
		        	   drawRankingScreen(g);  
		        	   break;	                     
		       	   case 29: 
		       	   case 32:	
			    	   drawLoadingBar(g);
			    	   break;		    	   
		       	   case 30:	
		       	   case 31:	
		       		   drawLangList(g);
		       		   break;	
		       	   case 33:	
		       		   drawConfirmMenu(g);
		       		   break;
		
		    }
			
			if (!Unit.textShown) {
		        if (screenState == 11)
		        {
		            // On the map the arrows stay above the bottom tile row. With the camera locked
		            // and tiles under 32 pixels, a 32-pixel strip is still kept clear.
		            if (cursorOnUnit)
		            {
		                if (statusBarHeight < 32) {
		                	drawSoftKeys(g, screenHeight - 32);
		                } else {
		                	drawSoftKeys(g, screenHeight - statusBarHeight);
		                }
		            }
		            else {
		            	drawSoftKeys(g, screenHeight - statusBarHeight);
		            }
		
		        }
		        else {
		        	drawSoftKeys(g, screenHeight);
		        }
		    }
		    // The fade-out bar is drawn last so it covers the screen and the scroll arrows.
		    if (fadingOut)
		    {
		        this.paintFadeOut(g);
		        return;
		    }
	  }
		
		public final void paintFadeOut(Graphics g)
		{
			if (!fadingOut)
			{
				return;
			} 
			g.setClip(0, 0, screenWidth, screenHeight); 
			g.setColor(0x000000);
			g.fillRect(0, 0, fadeWidth, screenHeight);
		}
		
		public final void paintFadeIn(Graphics g)
		{
			if (!fadingIn)
			{
				return;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, fadeWidth, screenHeight);
		}
		
		public final void paintSplash(Graphics g )
		{
			fillScreen(g, 0xffffff);
			g.drawImage(splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		public final void paintIntro(Graphics g )
		{
			fillScreen(g, 0xffffff);
			g.drawImage(logoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		}

		public final void paintLoading(Graphics g)
	  {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The colour moves from black to orange as timer goes from 0 to 100.
			int blend = blendColor(0x000000, 0x00f7941d, timer, 100);
			int imageWidth = loadingIcon.getWidth();
			int imageHeight = loadingIcon.getHeight();
			int posX = (screenWidth - imageWidth) >> 1;
			int posY = ((screenHeight - imageHeight) >> 1) - 20;
			g.setColor(blend);
			g.fillArc(posX, posY, imageWidth, imageHeight, 0, 360);
			if (loadingIcon != null){
				g.drawImage(loadingIcon, posX, posY, 0);					
			}
			int x = 0;
			int y = 0;
			// At 50 percent on a 128-wide screen the bar is 64 pixels long.
			int barWidth = (timer * screenWidth) / 100;
			g.setColor(0x00f7941d);
			g.drawString("" + timer + "%", centerX, posY + imageHeight + 5, Graphics.TOP | Graphics.HCENTER);
			g.fillRect(x, y + posY + imageHeight + 5 + lineHeight, barWidth, 2);
	  }

		public final void paintTitle(Graphics g)
	  {
			int x = 0;
			int y = 0;
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// For animFrame 0 to 2 the clip band grows by 48 pixels per frame, revealing the logo
			// step by step.
			if (animFrame >= 0 && animFrame <= 2)
			{
				g.setClip(x, centerX - ((titleImages[0].getHeight() >> 3) * animFrame), screenWidth, 48 * animFrame);
			}
			else
			{
				g.setClip(x, y, screenWidth, screenHeight);
			}
			g.drawImage(titleImages[0], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
			if (animFrame >= 4)
			{
				g.drawImage(titleImages[1], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
			}
			if (animFrame >= 6)
			{
				// From frame 6 the image index is animFrame - 4. With five title images, only
				// frames 6 to 8 stay in range.
				g.drawImage(titleImages[( 2 + animFrame) - 6], centerX, centerY + (titleImages[1].getHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
			}
			int labelY = screenHeight - baselineOffset;
			
			g.setColor(0x00f7941d);
			g.drawString(labels[selectedIndex], centerX, labelY, Graphics.BOTTOM | Graphics.HCENTER);
			
			x = font.stringWidth(labels[selectedIndex]);
			// The left arrow is right-anchored 10 pixels left of the label. The right arrow is
			// left-anchored 10 pixels right of it, so both track the label width.
			int arrowLeftX = (centerX - (x >> 1)) - 10;
			y = ( labelY - (lineHeight >> 1)) - 1;
			g.drawImage(arrowImages[2], arrowLeftX, y, Graphics.VCENTER | Graphics.RIGHT);
			int arrowRightX = ( centerX + (x >> 1)) + 10;
			g.drawImage(arrowImages[3], arrowRightX, y, Graphics.VCENTER | Graphics.LEFT);
	  }

		public final void paintTextPage(Graphics g)
	  {
			int x = 0;
		    String title = Text.get(4) + (selectedIndex+1) + "/11";
		    if (screenState == 6) {
		    	title = Text.get(42);
		    } else if (screenState == 28) {
		    	title = Text.get(36);
		    }
		
		    clearScreen(g);
		    g.setColor(0xffffff);
		    int yPos = 25;
		    g.drawString(title, centerX, yPos, Graphics.BOTTOM | Graphics.HCENTER);
		    yPos = (yPos - (lineHeight >> 1)) - 1;
		    g.drawImage(arrowImages[2], arrowImages[2].getWidth(), yPos, Graphics.VCENTER | Graphics.RIGHT);
		    x = screenWidth - arrowImages[3].getWidth();
		    g.drawImage(arrowImages[3], x, yPos, Graphics.VCENTER | Graphics.LEFT);
		    // The up arrow appears only when scrolled down. The down arrow appears only while
		    // lines remain below the last visible row.
		    if (firstLine > 0) {
		        // Anchored bottom-right and bottom-left at centerX, the two arrows sit side by side
		        // at the bottom centre.
		        g.drawImage(arrowImages[0], centerX, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		    }
		    if (firstLine < Text.lines.length - visibleRows) {
		        g.drawImage(arrowImages[1], centerX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		    }
		    int yOff = 30;
		    int maxLines = Text.lines.length;
		    // The loop stops at the last line even if fewer than visibleRows remain.
		    for (int idx = firstLine; idx < firstLine + visibleRows && idx < maxLines; idx++)
		    {
		    	g.drawString(Text.lines[idx], centerX, yOff, Graphics.TOP | Graphics.HCENTER);
		        yOff += lineHeight;
		    }
		
		}
		/**
		 * Returns -1 for an empty list or an index past the end. Otherwise it returns the first
		 * byte of the entry as its type.
		 */
		public static final byte getListItemId(int index) {
		    if (availableItems == null || availableItems.size() <= 0) {
		        return -1;
		    }
		    if (index >= availableItems.size()) {
		        return -1;
		    }
		    byte[] item = (byte[]) availableItems.elementAt(index);
		    
		    return item[0];
		}

    public final void paintCamp(Graphics g) {
        // The info panel holds two text lines plus 2 px and sits 4 px above the board, clamped to
        // the top, e.g. lineHeight 13 and boardTop 70 give panelHeight = 28 and panelY = 38.
        int panelHeight = 2 * Game.lineHeight + 2;
        int panelY;
        if ((panelY = Game.boardTop - panelHeight - 4) < 0) {
            panelY = 0;
        }
        clearScreen(g);
        g.setColor(13158);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int boardHeight;
        // Without a board image, centerY stands in as the board height for placing the funds row.
        if (Game.campImage == null) {
            boardHeight = Game.centerY;
        } else {
            boardHeight = Game.campImage.getHeight();
        }
        if (Game.campImage != null) {
            g.drawImage(Game.campImage, Game.centerX, Game.boardTop, Graphics.TOP | Graphics.HCENTER);
        } else {
            // Tile the board area when no board image is loaded.
            g.setClip(0, Game.boardTop, screenWidth, screenHeight - (Game.boardTop << 1));
            for (int x = 0; x < screenWidth; x += 24) {
                for (int y = Game.boardTop; y < screenHeight - Game.boardTop; y += 24) {
                    // tileImages must have at least 33 entries; a missing tile is skipped.
                    if (tileImages[32] == null) continue;
                    g.drawImage(tileImages[32], x, y, 0);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        this.drawSlots(g);
        switch (Game.menuType) {
            case 1: {
                this.drawOptionRow(g);
                break;
            }
            case 2: 
            case 10: {
                Game.paintMenu(g);
                break;
            }
            case 3: {
                if (!Game.hasMoreText) {
                    Game.paintMenu(g);
                }
                int fundsY = boardHeight + Game.boardTop + 2;
                this.drawLabel(g, Game.resources.campLabels[0], 5, Game.boardTop + boardHeight + 2, Game.font.stringWidth(Game.resources.campLabels[0]) + 2, Game.lineHeight + 2, true);
                drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.funds)), fundsY, String.valueOf(Unit.funds));
                break;
            }
            case 5: {
                Game.paintMenu(g);
                // The info panel and its extra text frames run past the right edge; shifting by
                // -infoPanelScrollX scrolls them into view, and the next translate must undo exactly this
                // shift.
                g.translate(-Game.infoPanelScrollX, 0);
                this.drawInfoPanel(g, Game.getListItemId(Game.selectedIndex), 0, panelY, screenWidth, panelHeight);
                g.translate(Game.infoPanelScrollX, 0);
                // drawInfoPanel leaves the clip at 10000x10000, so it is reset before the funds
                // are drawn.
                g.setClip(0, 0, screenWidth, screenHeight);
                int fundsY = boardHeight + Game.boardTop + 2;
                drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.funds)), fundsY, String.valueOf(Unit.funds));
                drawNumber(g, 0, fundsY, String.valueOf(Unit.getPrice(Game.getListItemId(Game.selectedIndex))));
                break;
            }
            case 6: {
                if (!Game.hintVisible) {
                    Game.paintMenu(g);
                }
                g.translate(-Game.infoPanelScrollX, 0);
                this.drawInfoPanel(g, Game.getListItemId(Game.selectedIndex), 0, panelY, screenWidth, panelHeight);
                g.translate(Game.infoPanelScrollX, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                int fundsY = boardHeight + Game.boardTop + 2;
                drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.funds)), fundsY, String.valueOf(Unit.funds));
                // The price is shown only when partyItems has entries; selectedIndex must then
                // index into it.
                if (Unit.partyItems.size() > 0) {
                    drawNumber(g, 0, fundsY, String.valueOf(Unit.getPrice(((byte[])Unit.partyItems.elementAt(Game.selectedIndex))[0])));
                }
                break;
            }
            case 8: {
                Game.paintMenu(g);
                if (Game.previousCampMenu == 5) {
                    int fundsY = boardHeight + Game.boardTop + 2;
                    drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.funds)), fundsY, String.valueOf(Unit.funds));
                }
                break;
            }
            case 11: {
                Game.paintMenu(g);
                g.translate(-Game.infoPanelScrollX, 0);
                this.drawInfoPanel(g, Game.getListItemId(Game.selectedIndex), 0, panelY, screenWidth, panelHeight);
                g.translate(Game.infoPanelScrollX, 0);
                // Cases 11 and 12 draw the same labels and differ only in which one is
                // highlighted.
                this.drawLabel(g, Text.get(45), 0, Game.boardTop + boardHeight, 50, Game.lineHeight + 2, true);
                // campUnitId + Unit.NAME_TEXT must stay inside Text.strings.
                this.drawLabel(g, Text.strings[Game.campUnitId + Unit.NAME_TEXT], screenWidth - 50, Game.boardTop + boardHeight, 50, Game.lineHeight + 2, false);
                break;
            }
            case 12: {
                Game.paintMenu(g);
                g.translate(-Game.infoPanelScrollX, 0);
                this.drawInfoPanel(g, Game.getListItemId(Game.selectedIndex), 0, panelY, screenWidth, panelHeight);
                g.translate(Game.infoPanelScrollX, 0);
                this.drawLabel(g, Text.get(45), 0, Game.boardTop + boardHeight, 50, Game.lineHeight + 2, false);
                this.drawLabel(g, Text.strings[Game.campUnitId + Unit.NAME_TEXT], screenWidth - 50, Game.boardTop + boardHeight, 50, Game.lineHeight + 2, true);
                break;
            }
            case 13: 
            case 14: 
            case 15: {
                int fundsY = boardHeight + Game.boardTop + 2;
                this.drawLabel(g, Game.resources.campLabels[0], 5, Game.boardTop + boardHeight + 2, Game.font.stringWidth(Game.resources.campLabels[0]) + 2, Game.lineHeight + 2, true);
                drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.funds)), fundsY, String.valueOf(Unit.funds));
                break;
            }
            default:
                break;
        }
        if (Game.hintVisible) {
            this.drawTextBox(g, 0, panelY, screenWidth, panelHeight);
        }
        this.drawEffects(g);
        this.paintScreenEffects(g);
    }

    public final void drawInfoPanel(Graphics graphics, byte itemType, int startX, int startY, int panelWidth, int panelHeight) {
        if (itemType < 0) {
            return;
        }
        // Three stat columns share the width left after 9 px margins on each side, e.g. panelWidth
        // 128 gives (128-18)/3 = 36.
        int columnWidth = (panelWidth - 18) / 3;
        int startLine = 0;
        String noValue = "-";
        this.fillFrame(graphics, startX, startY, panelWidth, panelHeight);
        int cursorX = startX + 9;
        int cursorY = startY + 1;
        int leftX = cursorX;
        int topY = cursorY;
        int lineCount;
        if (itemType < 41 && itemType >= 0) {
            if (!Text.lines[0].equals("") && Game.blinkOn) {
                graphics.drawImage(Game.arrowImages[3], startX + panelWidth, cursorY, Graphics.TOP | Graphics.RIGHT);
            }
            this.drawSymbol(graphics, cursorX, cursorY, Game.symbolIcons[29]);
            cursorX += 11;
            // Weapon group 32 shows "-" in place of might, hit and crit.
            if (Unit.getWeaponGroup(itemType) == 32) {
                drawNumber(graphics, cursorX, cursorY + 2, noValue);
            } else {
                drawNumber(graphics, cursorX, cursorY + 2, String.valueOf(Unit.getMight(itemType)));
            }
            int hitY = cursorY + Game.lineHeight;
            int hitX = leftX;
            this.drawSymbol(graphics, hitX, hitY, Game.symbolIcons[30]);
            hitX += 11;
            if (Unit.getWeaponGroup(itemType) == 32) {
                drawNumber(graphics, hitX, hitY + 2, noValue);
            } else {
                drawNumber(graphics, hitX, hitY + 2, String.valueOf(Unit.getWeaponHit(itemType)));
            }
            int critX = leftX + columnWidth;
            int critY = topY;
            this.drawSymbol(graphics, critX, critY, Game.symbolIcons[31]);
            critX += 11;
            if (Unit.getWeaponGroup(itemType) == 32) {
                drawNumber(graphics, critX, critY + 2, noValue);
            } else {
                drawNumber(graphics, critX, critY + 2, String.valueOf(Unit.getWeaponCrit(itemType)));
            }
            int rangeY = critY + Game.lineHeight;
            int rangeX = leftX + columnWidth;
            this.drawSymbol(graphics, rangeX, rangeY, Game.symbolIcons[32]);
            rangeX += 11;
            // A maximum range of 100 shows "-"; equal minimum and maximum range show one number,
            // otherwise both are shown, split by a newline.
            if (Unit.maxRange(itemType) == 100) {
                drawNumber(graphics, rangeX, rangeY + 2, noValue);
            } else if (Unit.minRange(itemType) == Unit.maxRange(itemType)) {
                drawNumber(graphics, rangeX, rangeY + 2, String.valueOf(Unit.minRange(itemType)));
            } else {
                drawNumber(graphics, rangeX, rangeY + 2, String.valueOf(Unit.minRange(itemType)) + "\n" + String.valueOf(Unit.maxRange(itemType)));
            }
            int countX = leftX + 2 * columnWidth;
            int countY = topY;
            this.drawSymbol(graphics, countX, countY, Game.symbolIcons[33]);
            countX += 11;
            // selectedIndex must index availableItems; element [1] is the count shown.
            drawNumber(graphics, countX, countY + 2, String.valueOf(((byte[])Game.availableItems.elementAt(Game.selectedIndex))[1]));
            cursorX = leftX + panelWidth;
            cursorY = topY;
            // With no text lines, no extra frames are drawn.
            if (Text.lines[0].equals("")) {
                return;
            }
            lineCount = Text.lines.length;
            startLine = 0;
        } else {
            // Types of 41 and above show only the count (zero or less as "-") and the text lines.
            lineCount = Text.lines.length;
            this.drawSymbol(graphics, cursorX, cursorY, Game.symbolIcons[33]);
            cursorX += 11;
            byte[] item;
            if ((item = (byte[])Game.availableItems.elementAt(Game.selectedIndex))[1] <= 0) {
                drawNumber(graphics, cursorX, cursorY + 2, noValue);
            } else {
                drawNumber(graphics, cursorX, cursorY + 2, String.valueOf(item[1]));
            }
            if (Text.lines[0].equals("")) {
                return;
            }
            if (lineCount <= 1) {
                int curX = leftX;
                int curY = topY + Game.lineHeight;
                for (int line = 0; line < lineCount; ++line) {
                    graphics.drawString(Text.lines[line], curX, curY, 0);
                }
                return;
            }
            if (lineCount > 1) {
                if (Game.blinkOn) {
                    graphics.drawImage(Game.arrowImages[3], startX + panelWidth, cursorY, Graphics.TOP | Graphics.RIGHT);
                }
                int curX = leftX;
                int curY = topY + Game.lineHeight;
                if (Text.lines[0] != null) {
                    graphics.drawString(Text.lines[0], curX, curY, 0);
                }
                cursorX = leftX + panelWidth;
                cursorY = topY;
                // Line 0 already sits in the first panel, so the extra frames start from line 1.
                startLine = 1;
            }
        }
        // The clip is opened wide so frames placed right of panelWidth are not cut off; paintCamp
        // resets the clip after this returns.
        graphics.setClip(0, 0, 10000, 10000);
        int drawnLines = 0;
        int rowInColumn = 0;
        this.fillFrame(graphics, startX + panelWidth, startY, panelWidth, panelHeight);
        if (Game.blinkOn) {
            // With blinkOn, arrows mark the frame edges.
            graphics.drawImage(Game.arrowImages[2], startX + panelWidth, cursorY, Graphics.TOP | Graphics.LEFT);
        }
        // Remaining text lines go two per column, each column in its own frame.
        for (int line = startLine; line < lineCount; ++line) {
            if (lineCount - startLine - drawnLines >= 1 && rowInColumn == 2) {
                // Each further pair of lines gets its own frame one panel width further right,
                // e.g. after 2 lines the frame is at startX + 2*panelWidth, and after 4 lines at
                // startX + 3*panelWidth.
                int columnX = startX + (drawnLines >> 1) * panelWidth + panelWidth;
                if (Game.blinkOn) {
                    graphics.drawImage(Game.arrowImages[3], columnX, topY, Graphics.TOP | Graphics.RIGHT);
                }
                this.fillFrame(graphics, columnX, startY, panelWidth, panelHeight);
                if (Game.blinkOn) {
                    graphics.drawImage(Game.arrowImages[2], columnX, topY, Graphics.TOP | Graphics.LEFT);
                }
                cursorX = columnX + 9;
                cursorY = topY;
                rowInColumn = 0;
            }
            graphics.drawString(Text.lines[line], cursorX, cursorY, 0);
            cursorY += Game.lineHeight;
            ++drawnLines;
            ++rowInColumn;
        }
    }

    public final void drawOptionRow(Graphics g) {
        int boardHeight;
        if (Game.campImage == null) {
            boardHeight = Game.centerY;
        } else {
            boardHeight = Game.campImage.getHeight();
        }
        int rowHeight = Game.lineHeight + 2;
        int rowY;
        // Keeps the option row at least 2 px above the bottom edge.
        if ((rowY = Game.boardTop + boardHeight + 2) + rowHeight + 2 > screenHeight) {
            rowY = screenHeight - 2 - rowHeight;
        }
        for (int option = 0; option < 3; ++option) {
            // All three options are sized by the width of option 0.
            int labelWidth = Game.font.stringWidth(Game.resources.campLabels[0]);
            int labelX;
            if (option == 0) {
                labelX = 0;
            } else if (option == 1) {
                labelX = Game.centerX - (labelWidth + 2 >> 1);
                // On screens 128 wide or narrower, the middle label moves 5 px right and the right
                // label is narrowed by 10 px so all three fit.
                if (screenWidth <= 128) {
                    labelX += 5;
                }
            } else {
                labelWidth = Game.font.stringWidth(Game.resources.campLabels[0]);
                if (screenWidth <= 128) {
                    labelWidth -= 10;
                }
                labelX = screenWidth - labelWidth - 2;
            }
            if (option == Game.selectedIndex) {
                this.drawLabel(g, Game.resources.campLabels[option], labelX, rowY, labelWidth + 2, rowHeight + 2, true);
            } else {
                this.drawLabel(g, Game.resources.campLabels[option], labelX, rowY, labelWidth + 2, rowHeight + 2, false);
            }
        }
    }

    public final boolean isSlotVisible(Unit unit) {
        if (unit == null) {
            return false;
        }
        // Each filter mode hides its own slots; a null unit is never shown, and other modes show
        // every slot.
        if (Game.currentStage == 1) {
            if (unit.unitId == 4 || unit.unitId == 5) {
                return false;
            }
        } else if (Game.currentStage == 2) {
            if (unit.unitId == 6) {
                return false;
            }
        } else if (Game.currentStage == 4) {
            if (unit.unitId == 7) {
                return false;
            }
        } else if (Game.currentStage == 6 && unit.unitId == 8) {
            return false;
        }
        return true;
    }

    public final void drawSlots(Graphics g) {
        int offsetX = 0;
        if (screenWidth > 176) {
            // Slot positions are laid out for a 176 px width and are centered on wider screens,
            // e.g. width 240 gives offsetX 32.
            offsetX = screenWidth - 176 >> 1;
        }
        for (int index = 0; index < 9; ++index) {
            Unit unit = Unit.findUnitById(index);
            if (this.isSlotVisible(unit)) {
                // unit.unitId indexes slotPositions, so it must be 0..8.
                int slotX = Game.slotPositions[unit.unitId][0] + offsetX;
                int slotY = Game.slotPositions[unit.unitId][1] + Game.boardTop;
                // The slot equal to campUnitId is drawn highlighted, with frame 1 unless blinkOn
                // is on.
                if (unit.unitId != Game.campUnitId) {
                    this.drawUnitFrame(g, slotX, slotY, 0, unit, false);
                } else if (Game.blinkOn) {
                    this.drawUnitFrame(g, slotX, slotY, 0, unit, true);
                } else {
                    this.drawUnitFrame(g, slotX, slotY, 1, unit, true);
                }
            }
        }
    }

    public final void drawOptions(Graphics g) {
        if (Game.labels == null) {
            return;
        }
        clearScreen(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        Game.drawBevelFrame(g, 0, 0, screenWidth, screenHeight);
        int rowHeight;
        // Four rows share the height left after the margins, capped at 40, e.g. height 128 gives
        // (128-26)/4 = 25.
        if ((rowHeight = (screenHeight - 6 - 20) / 4) > 40) {
            rowHeight = 40;
        }
        int rowWidth = screenWidth - 12;
        // The title frame is drawn only on screens taller than 115 px.
        if (screenHeight > 115) {
            Game.drawBevelFrame(g, 6, 6, rowWidth, rowHeight);
        }
        g.setColor(0xFFFFFF);
        String value = Text.strings[3];
        g.drawString(Text.strings[3], Game.centerX, 6 + (rowHeight - Game.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        int gap;
        // Spare height is split into three gaps, never negative, e.g. height 128 with rows of 25
        // gives (128-100-6)/3 = 7, so the first option row starts at 38.
        if ((gap = (screenHeight - rowHeight * 4 - 6) / 3) < 0) {
            gap = 0;
        }
        int rowY = 6 + rowHeight + gap;
        int leftArrowWidth = Game.arrowImages[2].getWidth();
        int rightArrowWidth = Game.arrowImages[3].getWidth();
        int arrowOffset = Game.lineHeight - rightArrowWidth >> 1;
        for (int row = 0; row < Game.labels.length; ++row) {
            g.setColor(0xFFFFFF);
            int rightX = screenWidth - 6;
            if (row == Game.selectedIndex) {
                g.setColor(9151934);
                g.fillRect(6, rowY - (rowHeight - Game.lineHeight >> 1) + 1, rowWidth, rowHeight - 2);
                g.setColor(0xFFFFFF);
            }
            g.drawString(Game.labels[row], 6, rowY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Game.arrowImages[3], rightX, rowY + arrowOffset, Graphics.TOP | Graphics.RIGHT);
            int valueX = rightX - (leftArrowWidth + 2);
            // Rows 0 to 2 show strings[13] or strings[14] depending on their flag.
            if (row == 0) {
                if (Game.battleAnimationOn) {
                    value = Text.strings[13];
                } else {
                    value = Text.strings[14];
                }
                g.drawString(value, valueX, rowY, Graphics.TOP | Graphics.RIGHT);
            } else if (row == 1) {
                if (Game.musicEnabled) {
                    value = Text.strings[13];
                } else {
                    value = Text.strings[14];
                }
                g.drawString(value, valueX, rowY, Graphics.TOP | Graphics.RIGHT);
            } else if (row == 2) {
                if (Game.soundEnabled) {
                    value = Text.strings[13];
                } else {
                    value = Text.strings[14];
                }
                g.drawString(value, valueX, rowY, Graphics.TOP | Graphics.RIGHT);
            }
            // The left arrow is placed left of the value text, so it moves with the value's width.
            int leftX = valueX - (Game.font.stringWidth(value) + 2);
            g.drawImage(Game.arrowImages[2], leftX, rowY + arrowOffset, Graphics.TOP | Graphics.RIGHT);
            rowY += gap + rowHeight;
        }
    }

    public final void drawScrollText(Graphics g) {
        fillScreen(g, 0);
        if (Game.introImage != null) {
            g.drawImage(Game.introImage, Game.centerX, Game.centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (Text.lines == null) {
            return;
        }
        int length = Text.lines.length;
        // scrollTextY is used here as the y of the first line.
        int lineY = Game.scrollTextY;
        int line = Game.firstLine;
        // Drawing stops at visibleRows lines, at the end of the text, or at textBottom, whichever
        // comes first.
        for (; line < Game.firstLine + Game.visibleRows && line < length && lineY < Game.textBottom; lineY += Game.lineHeight, ++line) {
            int visibleHeight = Game.lineHeight;
            // A line overlapping textTop or textBottom is dimmed in proportion to its visible
            // height out of lineHeight.
            if (lineY < Game.textTop + Game.lineHeight) {
                visibleHeight = lineY - Game.textTop;
            } else if (lineY + Game.lineHeight > Game.textBottom) {
                visibleHeight = Game.textBottom - lineY;
            }
            // Lines cut by the list edges fade towards black.
            int color;
            if (visibleHeight < Game.lineHeight) {
                color = blendColor(0, 0xFFFFFF, visibleHeight, Game.lineHeight);
            } else {
                color = 0xFFFFFF;
            }
            // textFadeLevel acts as a fade level, blended on a 16-step scale over the edge dimming.
            if (Game.textFading) {
                color = blendColor(0, color, Game.textFadeLevel, 16);
            }
            g.setColor(color);
            g.drawString(Text.lines[line], Game.centerX, lineY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawEndingDialog(Graphics g) {
        fillScreen(g, 0);
        if (Game.introImage != null) {
            g.drawImage(Game.introImage, Game.centerX, Game.centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (Unit.textShown) {
            // The dialogue box shows under the picture while a line is open.
            this.drawDialog(g, 0, screenHeight, true);
        }
    }

    public final void drawRankingScreen(Graphics g) {
        fillScreen(g, 0);
        this.paintScreenEffects(g);
    }

    public final void drawLoading(Graphics g) {
        clearScreen(g);
        g.setColor(0xFFFFFF);
        // Anchor 36 is BOTTOM|LEFT, which puts the text in the lower left corner.
        g.drawString(Text.get(20), 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawEffectScreen(Graphics g) {
        clearScreen(g);
        this.paintScreenEffects(g);
    }

    public final void drawStageTitleScreen(Graphics g) {
        clearScreen(g);
        int bannerHeight = Game.lineHeight + 6;
        // The banner is centered and shrinks by 2*scrollY while moving down by scrollY, so it
        // closes toward its middle.
        int bannerY = (screenHeight - bannerHeight >> 1) - 3;
        int inset = (Game.lineHeight >> 1) - Game.scrollY;
        if (Game.timer > 0) {
            if (Game.scrollY > 0) {
                drawBar(g, bannerY + inset, bannerHeight - (inset << 1));
            } else {
                drawBar(g, bannerY, bannerHeight);
            }
        } else {
            drawBar(g, bannerY + Game.scrollY, bannerHeight - (Game.scrollY << 1));
        }
        // The title text is drawn only while the banner is fully open.
        if (Game.scrollY != 0) {
            return;
        }
        // The colour blends toward white over timer 0..10, back from white over 31..40, and
        // stays white otherwise.
        int textColor = Game.timer <= 10 ? blendColor(4879773, 0xFFFFFF, Game.timer, 10) : (Game.timer > 30 && Game.timer <= 40 ? blendColor(0xFFFFFF, 4879773, Game.timer - 30, 10) : 0xFFFFFF);
        g.setColor(textColor);
        // The text index is 112 + currentStage, so every filter mode needs a string there.
        g.drawString(Text.get(112 + Game.currentStage), Game.centerX, bannerY + 3, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawSymbol(Graphics graphics, int x, int y, int index) {
        // Negative indices, such as the -1 entries of symbolIndex, draw nothing, and so does an
        // unloaded symbol array.
        if (index >= 0 && index < Game.symbolIcons.length) {
            if (Game.iconImages == null) {
                return;
            }
            graphics.drawImage(Game.iconImages[index], x, y, 0);
        }
    }

    public final void drawUnitInfo(Graphics g) {
        clearScreen(g);
        this.drawHeader(g);
        g.setClip(0, Game.headerHeight, Game.pageWidth, Game.pageHeight);
        // The three pages are stacked vertically, pageHeight apart; scrollY scrolls them up
        // under the header, which is headerHeight pixels tall.
        g.translate(-Game.scrollX, Game.headerHeight - Game.scrollY);
        this.drawListPanel(g, Game.resources.firstPageLabels, Game.firstPageValues, 11, true, true, false, 0, 0, Game.pageWidth, Game.pageHeight);
        this.drawListPanel(g, Game.resources.secondPageLabels, Game.secondPageValues, 3, true, true, false, 0, Game.pageHeight, Game.pageWidth, Game.pageHeight);
        this.drawListPanel(g, Game.thirdPageLabels, Game.thirdPageValues, 0, false, true, true, 0, Game.pageHeight << 1, Game.pageWidth, Game.pageHeight);
        // Exact inverse of the earlier translate; later drawing relies on the origin being back at
        // 0,0.
        g.translate(Game.scrollX, -Game.headerHeight + Game.scrollY);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (Game.blinkOn) {
            // Down arrow while the view is above the third page, up arrow once scrolled past the
            // top; anchor 33 is BOTTOM|HCENTER.
            if (Game.scrollX == 0 && Game.scrollY < 2 * Game.pageHeight) {
                g.drawImage(Game.arrowImages[1], Game.centerX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (Game.scrollX == 0 && Game.scrollY > 0) {
                g.drawImage(Game.arrowImages[0], Game.centerX, Game.headerHeight + 9, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    public final void drawHeader(Graphics g) {
        Unit unit;
        // Without a selectedUnit, nothing is drawn, including the header frame.
        if ((unit = Unit.selectedUnit) == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The header frame is headerHeight tall, matching where drawUnitInfo starts its pages.
        Game.drawBevelFrame(g, 0, 0, screenWidth, Game.headerHeight);
        int ux;
        if (unit.kind == Unit.KIND_SPECIAL) {
            ux = 27;
        } else {
            ux = 3;
        }
        if (Game.blinkOn) {
            this.drawUnit(g, ux, 40, 0, unit, false);
        } else {
            this.drawUnit(g, ux, 40, 1, unit, false);
        }
        g.setColor(0xFFFFFF);
        g.drawString(unit.name, 28, 3, 0);
        int jobX = 28 + (Game.font.stringWidth(unit.name) + 1);
        g.setColor(0xFFFF00);
        g.drawString(unit.jobTitle, jobX, 3, 0);
        g.setColor(0xFFFFFF);
        int levelX = jobX + (Game.font.stringWidth(unit.jobTitle) + 1);
        this.drawSymbol(g, levelX, 3, 0);
        levelX += 12;
        // The level is shown one higher than the stored value.
        drawNumber(g, levelX, 5, String.valueOf(unit.level + 1));
        int hpY = 3 + Game.lineHeight;
        this.drawHpBar(g, 28, hpY, 1, 1, unit);
        // The stat icon goes after the HP text width plus maxHp and 15 px, e.g. text width 20 and
        // maxHp 30 give 28+20+30+15 = 93.
        int expX = 28 + (this.measureNumber(unit.currentHp + "/" + unit.maxHp) + unit.maxHp + 11 + 4);
        this.drawSymbol(g, expX, hpY, Game.symbolIcons[2]);
        expX += 11;
        drawNumber(g, expX, hpY + 2, String.valueOf(unit.experience));
    }

    public final void drawListPanel(Graphics graphics, String[] labels, String[] values, int iconOffset, boolean showIcons,
            boolean hasTitle, boolean hideZeros, int x, int y, int width, int height) {
        if (labels != null && values != null) {
            int count = labels.length;
            int column = 0;
            int usedHeight = 0;
            int anchor = Graphics.TOP | Graphics.LEFT;
            int textY = y + 9;
            int textX = x + 9;
            drawBevelFrame(graphics, x, y, width, height);
            if (blinkOn && listMaxScroll > pageWidth) {
                graphics.drawImage(arrowImages[3], x + pageWidth, y, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.setColor(255, 255, 255);
            for (int index = 0; index < count; index++) {
                // A column holds rows while they fit inside 9 px of padding at top and bottom. The
                // height must leave room for at least one row, or no row is ever placed.
                if (usedHeight + lineHeight > height - 18) {
                    // column is full: open the next one and redo this row there
                    usedHeight = 0;
                    column++;
                    textX = column * width;
                    // Steps the index back so the row that did not fit is drawn at the top of the
                    // new column. Columns sit at multiples of width from the screen's left edge,
                    // not from x.
                    index--;
                    drawBevelFrame(graphics, textX, y, width, height);
                    graphics.setColor(255, 255, 255);
                    textX += 9;
                    textY = y + 9;
                    if (blinkOn) {
                        // Later columns show a left scroll marker, and also a right one while the
                        // content still extends past this column.
                        graphics.drawImage(arrowImages[2], textX - 9, y, Graphics.TOP | Graphics.LEFT);
                        if (textX - 9 + pageWidth < listMaxScroll) {
                            graphics.drawImage(arrowImages[3], textX - 9 + pageWidth, y, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                } else {
                    if (showIcons) {
                        // symbolIcons is indexed by row plus iconOffset, so the offset must keep
                        // every row inside the table.
                        drawSymbol(graphics, textX, textY, symbolIcons[index + iconOffset]);
                    }
                    if (hasTitle) {
                        // With a title, row 0 is a cyan heading centred on the screen and has no
                        // value, so the values array runs one entry behind the labels.
                        if (index == 0) {
                            anchor = Graphics.TOP | Graphics.HCENTER;
                            graphics.setColor(0, 255, 255);
                            graphics.drawString(labels[index], centerX, textY, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            graphics.setColor(255, 255, 255);
                            anchor = Graphics.TOP | Graphics.LEFT;
                            graphics.drawString(labels[index], textX + 11, textY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        graphics.drawString(labels[index], textX + 11, textY, anchor);
                    }
                    int valueIndex;
                    if (hasTitle) {
                        if (index == 0) {
                            textY += lineHeight;
                            usedHeight += lineHeight;
                            continue;
                        }
                        valueIndex = index - 1;
                    } else {
                        valueIndex = index;
                    }
                    if (hideZeros) {
                        // Values must be decimal integers here, because parseInt throws on
                        // anything else.
                        if (Integer.parseInt(values[valueIndex]) != 0) {
                            graphics.drawString(values[valueIndex], textX + pageWidth - 18, textY, Graphics.TOP | Graphics.RIGHT);
                        }
                    } else {
                        graphics.drawString(values[valueIndex], textX + pageWidth - 18, textY, Graphics.TOP | Graphics.RIGHT);
                    }
                    textY += lineHeight;
                    usedHeight += lineHeight;
                }
            }
        }
    }

    public final void drawGame(Graphics graphics) {
        clearScreen(graphics);
        // Keeps the board out of the bottom statusBarHeight rows, which are reserved for the status
        // panel.
        graphics.setClip(0, 0, screenWidth, screenHeight - statusBarHeight);
        if (timedShaking) {
            int shakeX;
            int shakeY;
            if (Effects.lightShake) {
                shakeX = 0;
                shakeY = nextRandom() % 2;
            } else {
                shakeX = nextRandom() % 10;
                shakeY = nextRandom() % 4;
            }
            // The offset is undone right after the grid so the overlays drawn later stay still.
            graphics.translate(shakeX, shakeY);
            drawGrid(graphics);
            graphics.translate(-shakeX, -shakeY);
        } else if (frameShaking) {
            // timer counts the paints of the flash shake. The shake ends on the paint that
            // brings it to 0.
            timer--;
            if (timer == 0) {
                frameShaking = false;
            }
            int shakeX = nextRandom() % 4;
            int shakeY = nextRandom() % 6;
            graphics.translate(shakeX, shakeY);
            drawGrid(graphics);
            graphics.translate(-shakeX, -shakeY);
        } else {
            drawGrid(graphics);
        }
        drawMapUnits(graphics);
        // Walks the list backwards so that removing a finished effect does not shift the entries
        // still to be visited. Each entry is {x, y, tick} in map coordinates.
        for (int index = smokePuffs.size() - 1; index >= 0; index--) {
            short[] effect = (short[]) smokePuffs.elementAt(index);
            graphics.setClip(cameraX + effect[0], cameraY + effect[1], 13, 13);
            // tick >> 1 picks the strip cell, so each 13 px cell shows for two paints. Tick 5
            // gives cell 2, drawn 26 px to the left so the clip window shows it. Cells 0 to 3
            // cover ticks 0 to 7.
            graphics.drawImage(smokeImage, cameraX + effect[0] - (effect[2] >> 1) * 13, cameraY + effect[1], 0);
            // The entry is removed on the paint that moves its tick to 8, after the last cell has
            // shown.
            if (++effect[2] == 8) {
                smokePuffs.removeElement(effect);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (cursorVisible) {
            drawCursor(graphics, cameraX + Unit.cursor.pixelX, cameraY + Unit.cursor.pixelY);
        }
        if (!freePlay) {
            drawTitleBox(graphics, 0, screenHeight - statusBarHeight, screenWidth, statusBarHeight);
        } else if (battlePhase == Unit.SIDE_ENEMY) {
            drawTitleBox(graphics, 0, screenHeight - statusBarHeight, screenWidth, statusBarHeight);
        } else if (cursorOnUnit) {
            if (Unit.hoveredUnit != null) {
                // The unit panel is never shorter than 32 px, even when tiles are smaller.
                if (statusBarHeight < 32) {
                    drawUnitSummary(graphics, 0, screenHeight - 32, screenWidth, 32, Unit.hoveredUnit);
                } else {
                    drawUnitSummary(graphics, 0, screenHeight - statusBarHeight, screenWidth, statusBarHeight, Unit.hoveredUnit);
                }
            }
        } else {
            drawTerrainPanel(graphics, 0, screenHeight - statusBarHeight, screenWidth, statusBarHeight);
        }
        if (Unit.textShown) {
            drawDialog(graphics, 0, screenHeight, false);
        }
        // Bottom panels fit two text lines plus 2 px, but are never smaller than statusBarHeight. With a
        // 12 px font that gives 28, which a 32 px tile raises to 32.
        int panelHeight = 2 * lineHeight + 2;
        if (panelHeight < statusBarHeight) {
            panelHeight = statusBarHeight;
        }
        int panelY = screenHeight - panelHeight;
        switch (Unit.menuMode) {
            case 1:
            case 9:
            case 18:
                paintMenu(graphics);
                break;
            case 2:
                paintMenu(graphics);
                if (hintVisible) {
                    drawTextBox(graphics, 0, panelY, screenWidth, panelHeight);
                }
                break;
            case 3:
            case 6:
            case 15:
                paintMenu(graphics);
                graphics.translate(-infoPanelScrollX, 0);
                drawInfoPanel(graphics, getListItemId(selectedIndex), 0, panelY, screenWidth, panelHeight);
                graphics.translate(infoPanelScrollX, 0);
                break;
            case 4:
                paintMenu(graphics);
                if (hintVisible) {
                    drawTextBox(graphics, 0, panelY, screenWidth, panelHeight);
                }
                break;
            case 5:
            case 7:
            case 8:
                paintMenu(graphics);
                graphics.translate(-infoPanelScrollX, 0);
                drawInfoPanel(graphics, getListItemId(selectedIndex), 0, panelY, screenWidth, panelHeight);
                graphics.translate(infoPanelScrollX, 0);
                break;
            case 14:
                // the two battle panels slide in from opposite sides
                graphics.translate(scrollX, Game.scrollY);
                drawUnitStats(graphics, 0, centerY - 40 - 5, screenWidth, 40, Unit.selectedUnit, secondPageValues);
                graphics.translate(-scrollX, -Game.scrollY);
                // The first call undoes the attacker offset and the second applies the mirrored
                // offset to the defender panel, which is undone after drawing.
                graphics.translate(-scrollX, -Game.scrollY);
                drawUnitStats(graphics, 0, centerY + 5, screenWidth, 40, Unit.selectedUnit.target, firstPageValues);
                graphics.translate(scrollX, Game.scrollY);
                break;
            default:
                break;
        }
        if (goalBannerShown) {
            drawGoalBanner(graphics);
        }
        // Screen effects are drawn only while the HUD is drawn.
        if (!Unit.textShown && !Effects.hudHidden) {
            drawEffects(graphics);
            paintScreenEffects(graphics);
        }
    }

    public final boolean paintScreenEffects(Graphics graphics) {
        int queueSize = Effects.effectQueue.size();
        int pendingSize = Effects.effects.size();
        // Returns true only when nothing is queued. Otherwise one effect, the one at the head of
        // the queue, is handled per paint.
        if (queueSize <= 0) {
            return true;
        }
        short[] effect = (short[]) Effects.effectQueue.firstElement();
        switch (effect[0]) {
            case 1:
                // In screen state 12 these kinds are skipped and stay at the head of the queue.
                if (screenState != 12) {
                    drawPhaseBanner(graphics, effect);
                }
                break;
            case 2:
                if (screenState != 12) {
                    drawLevelUpEffect(graphics, effect);
                }
                break;
            case 3:
                if (screenState != 12) {
                    drawDeathEffect(graphics, effect, Effects.effectQueue);
                }
                break;
            case 5:
                if (screenState != 12) {
                    drawExperienceBar(graphics, effect);
                }
                break;
            case 6:
                // Text effects also wait until Effects.effects is empty.
                if (screenState != 12 && pendingSize <= 0) {
                    drawTextEffect(graphics, effect);
                }
                break;
            case 8:
                updateHpBarEffect(graphics, effect);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Timeline by effect[3], with openFrames = screenWidth / 30 (4 at 128 px). The bands slide in
     * 30 px per frame. The title then fades in, holds and fades out over 10 frames each. In battle
     * phase 2 the bands then slide out. Otherwise Effects.message gets the same 30-frame fade
     * before the bands slide out. The effect removes itself at the end.
     */
    public final void drawPhaseBanner(Graphics graphics, short[] effect) {
        int lightColor;
        int midColor;
        int darkColor;
        String title;
        if (battlePhase == Unit.SIDE_ENEMY) {
            lightColor = 16724736;
            midColor = 13382400;
            darkColor = 10040064;
            title = Text.get(90);
        } else {
            lightColor = 26367;
            midColor = 26316;
            darkColor = 13209;
            title = Text.get(89);
        }
        // Shift binds looser than minus, so this is half the board height above the status panel:
        // 48 for a 128 px screen and a 32 px tile.
        int middleY = screenHeight - statusBarHeight >> 1;
        short frame = effect[3];
        int openFrames = screenWidth / 30;
        if (frame < openFrames) {
            graphics.setColor(lightColor);
            // The upper bands grow from the left edge and the lower ones from the right, stacked
            // outward from middleY as 3, 6 and 6 px.
            graphics.fillRect(0, middleY - 3, frame * 30, 3);
            graphics.fillRect(screenWidth - frame * 30, middleY, frame * 30, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, frame * 30, 6);
            graphics.fillRect(screenWidth - frame * 30, middleY + 3, frame * 30, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, frame * 30, 6);
            graphics.fillRect(screenWidth - frame * 30, middleY + 3 + 6, frame * 30, 6);
        } else if (frame < openFrames + 10) {
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth, 3);
            graphics.fillRect(screenWidth - screenWidth, middleY, screenWidth, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3, screenWidth, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3 + 6, screenWidth, 6);
            graphics.setColor(blendColor(lightColor, 16777215, frame - openFrames, 10));
            graphics.drawString(title, centerX, middleY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        } else if (frame < openFrames + 20) {
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth, 3);
            graphics.fillRect(screenWidth - screenWidth, middleY, screenWidth, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3, screenWidth, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3 + 6, screenWidth, 6);
            graphics.setColor(16777215);
            graphics.drawString(title, centerX, middleY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        } else if (frame < openFrames + 30) {
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth, 3);
            graphics.fillRect(screenWidth - screenWidth, middleY, screenWidth, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3, screenWidth, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3 + 6, screenWidth, 6);
            graphics.setColor(blendColor(16777215, lightColor, frame - openFrames - 20, 10));
            graphics.drawString(title, centerX, middleY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        } else if (battlePhase == Unit.SIDE_ENEMY) {
            if (frame < openFrames + 30 + openFrames) {
                int closed = frame - openFrames - 30;
                graphics.setColor(lightColor);
                // Closing mirrors the opening: the upper bands keep their left part while the
                // lower ones slide off to the right.
                graphics.fillRect(0, middleY - 3, screenWidth - closed * 30, 3);
                graphics.fillRect(closed * 30, middleY, screenWidth - closed * 30, 3);
                graphics.setColor(midColor);
                graphics.fillRect(0, middleY - 3 - 6, screenWidth - closed * 30, 6);
                graphics.fillRect(closed * 30, middleY + 3, screenWidth - closed * 30, 6);
                graphics.setColor(darkColor);
                graphics.fillRect(0, middleY - 3 - 12, screenWidth - closed * 30, 6);
                graphics.fillRect(closed * 30, middleY + 3 + 6, screenWidth - closed * 30, 6);
            } else {
                Effects.effectQueue.removeElement(effect);
            }
        } else if (frame < openFrames + 60) {
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth, 3);
            graphics.fillRect(screenWidth - screenWidth, middleY, screenWidth, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3, screenWidth, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3 + 6, screenWidth, 6);
            int textColor = 16777215;
            if (frame < openFrames + 40) {
                textColor = blendColor(lightColor, 16777215, frame - openFrames - 30, 10);
            } else if (frame < openFrames + 50) {
                textColor = 16777215;
            } else if (frame < openFrames + 60) {
                textColor = blendColor(16777215, lightColor, frame - openFrames - 50, 10);
            }
            graphics.setColor(textColor);
            if (Effects.message != null) {
                graphics.drawString(Effects.message, centerX, middleY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        } else if (frame < openFrames + 60 + openFrames) {
            int closed = frame - openFrames - 60;
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth - closed * 30, 3);
            graphics.fillRect(closed * 30, middleY, screenWidth - closed * 30, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth - closed * 30, 6);
            graphics.fillRect(closed * 30, middleY + 3, screenWidth - closed * 30, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth - closed * 30, 6);
            graphics.fillRect(closed * 30, middleY + 3 + 6, screenWidth - closed * 30, 6);
        } else {
            Effects.effectQueue.removeElement(effect);
        }
        effect[3]++;
    }

    /**
     * Frames 0 and 1 kill the unit. Frames 2 to 5 show the two arrow images, frames 4 to 11 step
     * the explosion strip at two frames per cell, and frame 12 removes the effect.
     */
    public final void drawDeathEffect(Graphics graphics, short[] effect, Vector queue) {
        int x = effect[1];
        int y = effect[2];
        // In screen state 11 the coordinates are relative to the map and follow its scroll.
        if (screenState == 11) {
            x = effect[1] + cameraX;
            y = effect[2] + cameraY;
        }
        short frame = effect[3];
        int drawX = x + 12;
        int drawY = y - 12;
        if (frame < 2) {
            if (screenState == 12) {
                Effects.targetUnit.alive = false;
            } else {
                // effect[4] must name a unit that findUnitById can find, because the result is
                // used without a check.
                Unit unit = Unit.findUnitById(effect[4]);
                unit.alive = false;
                Unit.moveCursor(unit.gridX, unit.gridY);
                // The kill step runs on two frames, so the loss is counted only on frame 1 to
                // count it once.
                if (unit.side == Unit.SIDE_PLAYER && frame == 1) {
                    lostUnitCount++;
                }
            }
        } else if (frame < 4) {
            graphics.drawImage(bombImages[0], drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
        } else if (frame < 6) {
            graphics.drawImage(bombImages[1], drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.setClip(drawX, drawY, 13, 13);
            graphics.drawImage(smokeImage, drawX - 0, drawY, 0);
        } else if (frame < 8) {
            graphics.setClip(drawX, drawY, 13, 13);
            graphics.drawImage(smokeImage, drawX - 13, drawY, 0);
        } else if (frame < 10) {
            graphics.setClip(drawX, drawY, 13, 13);
            graphics.drawImage(smokeImage, drawX - 26, drawY, 0);
        } else if (frame < 12) {
            graphics.setClip(drawX, drawY, 13, 13);
            graphics.drawImage(smokeImage, drawX - 39, drawY, 0);
        } else {
            queue.removeElement(effect);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        effect[3]++;
    }

    public final void drawExperienceBar(Graphics graphics, short[] effect) {
        Unit unit;
        // For an active unit of side 2, the reserve unit's bar is shown and that unit is made
        // active.
        if (Effects.actingUnit.side == Unit.SIDE_ENEMY) {
            unit = Effects.targetUnit;
        } else {
            unit = Effects.actingUnit;
        }
        Unit.setCameraUnit(unit);
        short targetValue = effect[1];
        short step = effect[4];
        short frame = effect[3];
        int barX = centerX - 50 - 2;
        int barY = (screenHeight - statusBarHeight >> 1) - 4;
        if (frame < 4) {
            // the bar opens vertically over the first frames
            int inset = 4 - frame;
            graphics.setColor(28364);
            graphics.fillRect(barX, barY + inset, 104, 8 - (inset << 1));
            graphics.setColor(15659249);
            graphics.fillRect(barX + 1, barY + 1 + inset, 102, 8 - (inset << 1) - 2);
            effect[3]++;
            return;
        }
        graphics.setColor(28364);
        graphics.fillRect(barX, barY, 104, 8);
        graphics.setColor(15659249);
        graphics.fillRect(barX + 1, barY + 1, 102, 6);
        // effect[2] is the amount still to add. Energy climbs by step each frame and wraps below
        // 100.
        if (effect[2] > 0) {
            unit.experience = (byte) ((unit.experience + step) % 100);
            effect[2] -= step;
        }
        // Once the amount is used up, energy snaps to effect[1]. The bar then holds for the frames
        // left until effect[3] reaches 8, and the effect is removed.
        if (effect[2] <= 0) {
            effect[3]++;
            unit.experience = (byte) targetValue;
            if (effect[3] == 8) {
                Effects.effectQueue.removeElement(effect);
            }
        }
        graphics.setColor(28364);
        // The fill width is the energy value in pixels, so the 100 px inner track fits 0 to 99.
        graphics.fillRect(barX + 2, barY + 2, unit.experience, 4);
    }

    /**
     * Draws the symbolIcons icon for code with the number 11 px to its right.
     */
    public final void drawLabeledValue(Graphics graphics, int x, int y, int code, int value) {
        drawSymbol(graphics, x, y, symbolIcons[code]);
        x += 11;
        drawNumber(graphics, x, y, String.valueOf(value));
    }

	/**
	 * Draws a stat panel and plays the gains stored in effect: [7] maxHp, [1] strength, [2]
	 * defense, [3] speed, [4] skill, [5] luck, [6] magic and [8] maxMp. [9] is the frame counter,
	 * and a slot holding -1 is already applied.
	 */
	public final void drawLevelUpEffect(Graphics graphics, short[] effect) {
		Unit unit;
		// When the acting unit is on side 2, the stats shown and raised are the target's.
		if (Effects.actingUnit.side == Unit.SIDE_ENEMY) {
			unit = Effects.targetUnit;
		} else {
			unit = Effects.actingUnit;
		}

		short step = effect[9];
		// Centers the 71-pixel panel above the bottom strip of statusBarHeight pixels. With 128 and 32
		// that is (128-32-71)>>1 = 12, and rows then follow 13 pixels apart.
		int top = screenHeight - statusBarHeight - 71 >> 1;
		drawBar(graphics, top, 71);
		this.drawLabeledValue(graphics, centerX - 11, top + 3, 0, unit.level + 1);
		int row1 = top + 3 + 13;
		this.drawLabeledValue(graphics, 2, row1, 1, unit.maxHp);
		if (effect[7] == -1) {
			this.drawSymbol(graphics, 25, row1 - 2, symbolIcons[2]);
		}

		this.drawLabeledValue(graphics, centerX + 2, row1, 4, unit.strength);
		if (effect[1] == -1) {
			this.drawSymbol(graphics, 25 + centerX, row1 - 2, symbolIcons[2]);
		}

		int row2 = top + 3 + 26;
		this.drawLabeledValue(graphics, 2, row2, 6, unit.defense);
		if (effect[2] == -1) {
			this.drawSymbol(graphics, 25, row2 - 2, symbolIcons[2]);
		}

		this.drawLabeledValue(graphics, centerX + 2, row2, 7, unit.speed);
		if (effect[3] == -1) {
			this.drawSymbol(graphics, 25 + centerX, row2 - 2, symbolIcons[2]);
		}

		int row3 = top + 3 + 39;
		this.drawLabeledValue(graphics, 2, row3, 9, unit.skill);
		if (effect[4] == -1) {
			this.drawSymbol(graphics, 25, row3 - 2, symbolIcons[2]);
		}

		this.drawLabeledValue(graphics, centerX + 2, row3, 5, unit.luck);
		if (effect[5] == -1) {
			this.drawSymbol(graphics, 25 + centerX, row3 - 2, symbolIcons[2]);
		}

		int row4 = top + 3 + 52;
		this.drawLabeledValue(graphics, 2, row4, 8, unit.magic);
		if (effect[6] == -1) {
			this.drawSymbol(graphics, 25, row4 - 2, symbolIcons[2]);
		}

		this.drawLabeledValue(graphics, centerX + 2, row4, 10, unit.maxMp);
		if (effect[8] == -1) {
			this.drawSymbol(graphics, 25 + centerX, row4 - 2, symbolIcons[2]);
		}

		// effect[9] counts frames; each stat gain gets a 10-frame slot, skipped when the gain is zero
		if (step != 0) {
			if (step <= 10) {
				int frame = step;
				short gain;
				if ((gain = effect[7]) != 0) {
					int gainY = top + 3 + 13 - 2;
					// The number starts 1 pixel below the row, rises 3 pixels over frames 1 to 3,
					// then rests 2 pixels above the row.
					if (frame < 4) {
						gainY = top + 3 + 13 + 2 - frame;
					}

					this.drawLabeledValue(graphics, 25, gainY, 2, gain);
					// The gain is added on frame 2 of its slot. Frame 10 stores -1, which makes
					// the icon beside this stat draw on every later frame.
					if (frame == 2) {
						unit.maxHp += gain;
					}

					if (frame == 10) {
						effect[7] = -1;
					}
				} else {
					// Jumping to this slot's end plus the increment at the end lands on frame 2 of the
					// next slot, so that slot still applies its gain. For example, step 1 becomes 12, and
					// a zero there takes step 12 to 22.
					effect[9] += 11 - frame;
				}
			} else if (step <= 20) {
				int frame = step - 10;
				short gain;
				if ((gain = effect[1]) != 0) {
					int gainX = 25 + centerX;
					int gainY = top + 3 + 13 - 2;
					if (frame < 4) {
						gainY = top + 3 + 13 + 2 - frame;
					}

					this.drawLabeledValue(graphics, gainX, gainY, 2, gain);
					if (frame == 2) {
						unit.strength += gain;
					}

					if (frame == 10) {
						effect[1] = -1;
					}
				} else {
					effect[9] += 11 - frame;
				}
			} else if (step <= 30) {
				int frame = step - 20;
				short gain;
				if ((gain = effect[2]) != 0) {
					int gainY = top + 3 + 26 - 2;
					if (frame < 4) {
						gainY = top + 3 + 26 + 2 - frame;
					}

					this.drawLabeledValue(graphics, 25, gainY, 2, gain);
					if (frame == 2) {
						unit.defense += gain;
					}

					if (frame == 10) {
						effect[2] = -1;
					}
				} else {
					effect[9] += 11 - frame;
				}
			} else if (step <= 40) {
				int frame = step - 30;
				short gain;
				if ((gain = effect[3]) != 0) {
					int gainX = 25 + centerX;
					int gainY = top + 3 + 26 - 2;
					if (frame < 4) {
						gainY = top + 3 + 26 + 2 - frame;
					}

					this.drawLabeledValue(graphics, gainX, gainY, 2, gain);
					if (frame == 2) {
						unit.speed += gain;
					}

					if (frame == 10) {
						effect[3] = -1;
					}
				} else {
					effect[9] += 11 - frame;
				}
			} else if (step <= 50) {
				int frame = step - 40;
				short gain;
				if ((gain = effect[4]) != 0) {
					int gainY = top + 3 + 39 - 2;
					if (frame < 4) {
						gainY = top + 3 + 39 + 2 - frame;
					}

					this.drawLabeledValue(graphics, 25, gainY, 2, gain);
					if (frame == 2) {
						unit.skill += gain;
					}

					if (frame == 10) {
						effect[4] = -1;
					}
				} else {
					effect[9] += 11 - frame;
				}
			} else if (step <= 60) {
				int frame = step - 50;
				short gain;
				if ((gain = effect[5]) != 0) {
					int gainX = 25 + centerX;
					int gainY = top + 3 + 39 - 2;
					if (frame < 4) {
						gainY = top + 3 + 39 + 2 - frame;
					}

					this.drawLabeledValue(graphics, gainX, gainY, 2, gain);
					if (frame == 2) {
						unit.luck += gain;
					}

					if (frame == 10) {
						effect[5] = -1;
					}
				} else {
					effect[9] += 11 - frame;
				}
			} else if (step <= 70) {
				int frame = step - 60;
				short gain;
				if ((gain = effect[6]) != 0) {
					int gainY = top + 3 + 52 - 2;
					if (frame < 4) {
						gainY = top + 3 + 52 + 2 - frame;
					}

					this.drawLabeledValue(graphics, 25, gainY, 2, gain);
					if (frame == 2) {
						unit.magic += gain;
					}

					if (frame == 10) {
						effect[6] = -1;
					}
				} else {
					effect[9] += 11 - frame;
				}
			} else if (step <= 80) {
				int frame = step - 70;
				short gain;
				if ((gain = effect[8]) != 0) {
					int gainX = 25 + centerX;
					int gainY = top + 3 + 52 - 2;
					if (frame < 4) {
						gainY = top + 3 + 52 + 2 - frame;
					}

					this.drawLabeledValue(graphics, gainX, gainY, 2, gain);
					if (frame == 2) {
						unit.maxMp += gain;
						// A maxMp gain also refills current MP to the new maximum.
						unit.moveRange = unit.maxMp;
					}

					if (frame == 10) {
						effect[8] = -1;
					}
				} else {
					effect[9] += 11 - frame;
				}
			} else if (step > 100) {
				// After closing, the unit may act. jobType 2 gets a popup and becomes
				// Unit.selectedUnit; any other job runs the ability picked by findPromotionItem.
				this.finishDialog();
				Effects.effectQueue.removeElement(effect);
				if (unit.hasLevelUpAction(true)) {
					if (unit.jobType == 2) {
						Effects.showMessage(6, new StringBuffer().append(unit.name)
								.append(Text.get(54)).toString(), 2, 1, 16777215,
								16776960);
						Unit.selectedUnit = unit;
					} else {
						int actionIndex = unit.findPromotionItem();
						unit.useItem((byte[]) unit.itemEntries.elementAt(actionIndex));
					}
				}
			}
		}

		effect[9]++;
	}

	/**
	 * Popup for Text.popupLines. [1] is the number of visible frames and [3] the frame counter.
	 * [4] and [5] color the first and later lines, with -1 meaning 0xFFFFFF. A nonzero [2]
	 * switches to mode 18 at the end. It opens over 3 frames, shows, closes over 3, then removes
	 * itself.
	 */
	public final void drawTextEffect(Graphics graphics, short[] effect) {
		short duration = effect[1];
		short step = effect[3];
		int firstColor = 16777215;
		int otherColor = 16777215;

		if (effect[4] != -1) {
			firstColor = effect[4];
		}

		if (effect[5] != -1) {
			otherColor = effect[5];
		}

		int length;
		int height;
		// slice is a third of half the height, so the panel grows and shrinks about its center in
		// 3 steps. A 36-pixel panel gives heights 0, 12 and 24.
		int slice = ((height = (length = Text.popupLines.length) * lineHeight + 6) >> 1) / 3;
		int y = screenHeight - statusBarHeight - height >> 1;
		if (step < 3) {
			int shrink = 3 - step;
			drawBar(graphics, y + shrink * slice, height - (shrink << 1) * slice);
		} else if (step < 3 + duration) {
			drawBar(graphics, y, height);
			int firstLineColor;
			int otherLineColor;
			// The color moves away from 4879773 over the first 5 shown frames and back over the
			// last 5. The fade-in branch is checked first when the duration is under 10.
			if (step < 8) {
				firstLineColor = blendColor(4879773, firstColor, step - 3, 5);
				otherLineColor = blendColor(4879773, otherColor, step - 3, 5);
			} else if (step < 3 + duration - 5) {
				firstLineColor = firstColor;
				otherLineColor = otherColor;
			} else {
				firstLineColor = blendColor(firstColor, 4879773, step - 3 - duration + 5, 5);
				otherLineColor = blendColor(otherColor, 4879773, step - 3 - duration + 5, 5);
			}

			for (int line = 0; line < length; line++) {
				if (line == 0) {
					graphics.setColor(firstLineColor);
				} else {
					graphics.setColor(otherLineColor);
				}

				// Anchor 17 is HCENTER|TOP.
				graphics.drawString(Text.popupLines[line], centerX, y + 3, Graphics.TOP | Graphics.HCENTER);
				y += lineHeight;
			}
		} else if (step < 3 + duration + 3) {
			int shrink = step - 3 - duration;
			drawBar(graphics, y + shrink * slice, height - (shrink << 1) * slice);
		} else {
			if (effect[2] != 0) {
				GameMIDlet.instance.switchMode((byte) 18);
			}

			Effects.effectQueue.removeElement(effect);
		}

		effect[3]++;
	}

	/**
	 * Moves Effects.targetUnit's hp toward effect[5]. [1] and [2] give the bar position, with the
	 * camera offset added on screen 11, and [6] forces a fixed step when nonzero. On screen 12
	 * nothing is drawn, only hp changes.
	 */
	public final void updateHpBarEffect(Graphics graphics, short[] effect) {
		int x = effect[1];
		int y = effect[2];
		if (screenState == 11) {
			x = effect[1] + cameraX;
			y = effect[2] + cameraY;
		}

		int textY = y;
		if (screenState != 12) {
			Unit.setCameraUnit(Effects.targetUnit);
			int frameColor;
			if (Effects.targetUnit.side == Unit.SIDE_ENEMY) {
				frameColor = 11220020;
			} else {
				frameColor = 4879773;
			}

			graphics.setColor(frameColor);
			// The bar is maxHp pixels wide, and the extra 25+4 pixels of frame leave room for the
			// hp/max text to its right.
			graphics.fillRect(x - 2, y - 2, Effects.targetUnit.maxHp + 25 + 4, 12);
			y += 4;
			graphics.setColor(7864577);
			graphics.fillRect(x - 1, y - 1, Effects.targetUnit.maxHp + 2, 6);
			graphics.setColor(2312057);
			graphics.fillRect(x, y, Effects.targetUnit.maxHp, 4);
			graphics.setColor(15539236);
			graphics.fillRect(x, y, Effects.targetUnit.currentHp, 4);
			drawNumber(graphics, x + (Effects.targetUnit.maxHp + 2), textY, new StringBuffer()
					.append(Effects.targetUnit.currentHp).append("/").append(Effects.targetUnit.maxHp).toString());
		}

		short change = effect[4];
		short targetHp = effect[5];
		// Each frame moves hp by a quarter of the change. For example, -10 gives -2 per frame over
		// 5 frames. Changes of size 1 to 3 use a step of 1 so hp still moves.
		int delta = change / 4;
		if (change > 0 && change < 4) {
			delta = 1;
		}

		if (change < 0 && change > -4) {
			delta = -1;
		}

		if (effect[6] != 0) {
			if (change > 0) {
				// The fixed step takes the sign of change.
				delta = effect[6];
			} else {
				delta = -effect[6];
			}
		}

		// Clamping to targetHp stops the rounded step from overshooting.
		Effects.targetUnit.currentHp += delta;
		if (delta > 0) {
			if (Effects.targetUnit.currentHp >= targetHp) {
				Effects.targetUnit.currentHp = (byte) targetHp;
			}
		} else if (Effects.targetUnit.currentHp <= targetHp) {
			Effects.targetUnit.currentHp = (byte) targetHp;
		}

		if (Effects.targetUnit.currentHp == targetHp) {
			effect[3]++;
			// Frame 1 at the target handles a kill once: the stage check runs only for an enemy on
			// screen 11, then phase 10 is set. The effect lasts 5 more frames before removal.
			if (effect[3] == 1) {
				if (targetHp == 0) {
					if (screenState == 11
							&& Effects.targetUnit.side == Unit.SIDE_ENEMY) {
						this.onEnemyDefeated(Effects.targetUnit, Effects.actingUnit);
					}

					Effects.setPhase((byte) 10);
				}
			}

			if (effect[3] == 6) {
				Effects.effectQueue.removeElement(effect);
			}
		}

	}

	/**
	 * Runs the stage script for currentStage after a unit falls. eventActive is cleared even when
	 * nothing matches, and most modes react only to one unitId.
	 */
	public final void onEnemyDefeated(Unit unit, Unit killer) {
		Effects.eventActive = false;
		if (currentStage == 1) {
			if (unit.unitId != 97) {
				return;
			}

			Effects.addDialogLine(97, 20, 0);
			Effects.addDialogLine(0, 21, 1);
			Effects.addDialogLine(97, 22, 2);
			Effects.addDialogLine(0, 23, 3);
			Effects.addDialogLine(97, 24, 4);
			Effects.giveItem(killer, (byte) 15);
		} else if (currentStage == 2) {
			if (unit.unitId != 100) {
				return;
			}

			this.showDialog(100, 42);
			Effects.giveItem(killer, (byte) 27);
		} else {
			if (currentStage == 3) {
				// Fires only when exactly one side-2 unit is alive. lastId then holds its id,
				// so the 110 default never reaches showDialog.
				int count = 0;
				byte lastId = 110;

				for (int index = 0; index < Unit.allUnits.size(); index++) {
					Unit candidate = (Unit) Unit.allUnits.elementAt(index);
					if (candidate.side == Unit.SIDE_ENEMY && candidate.alive) {
						count++;
						lastId = candidate.unitId;
					}
				}

				if (count != 1) {
					return;
				}

				this.showDialog(lastId, 55);
				return;
			}

			if (currentStage == 4) {
				if (unit.unitId != 98) {
					return;
				}

				Effects.giveItem(killer, (byte) 52);
			} else if (currentStage == 6) {
				if (unit.unitId != 31) {
					return;
				}

				this.showDialog(31, 87);
			} else if (currentStage == 7) {
				// Same one-survivor rule as mode 3, but this mode also sets the action of killer.
				int count = 0;
				byte lastId = 24;

				for (int index = 0; index < Unit.allUnits.size(); index++) {
					Unit candidate = (Unit) Unit.allUnits.elementAt(index);
					if (candidate.side == Unit.SIDE_ENEMY && candidate.alive) {
						count++;
						lastId = candidate.unitId;
					}
				}

				if (count != 1) {
					return;
				}

				this.showDialog(lastId, 93);
				Effects.giveItem(killer, (byte) 35);
			} else if (currentStage == 8) {
				if (unit.unitId != 100) {
					return;
				}

				this.showDialog(100, 96);
				Effects.giveItem(killer, (byte) 14);
			} else if (currentStage == 9) {
				if (unit.unitId != 100) {
					return;
				}

				Effects.addDialogLine(100, 100, 0);
				Effects.addDialogLine(0, 101, 1);
				Effects.addDialogLine(100, 102, 2);
				Effects.addDialogLine(3, 103, 3);
				Effects.addDialogLine(100, 104, 4);
			}
		}

	}

	/**
	 * timer drives the color: it fades in over 0 to 9, stays white from 10 to 49 and fades
	 * out from 50.
	 */
	public final void drawGoalBanner(Graphics graphics) {
		int length = Text.goalLines.length;
		int height = lineHeight * length;
		int top = screenHeight - statusBarHeight - height >> 1;
		drawBar(graphics, top - 4, height + 8);
		int color;
		if (timer < 10) {
			color = blendColor(4879773, 16777215, timer, 10);
		} else if (timer < 50) {
			color = 16777215;
		} else {
			color = blendColor(16777215, 4879773, timer - 50, 10);
		}

		graphics.setColor(color);
		int y = top;

		for (int line = 0; line < Text.goalLines.length; line++) {
			graphics.drawString(Text.goalLines[line], centerX, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}

	}

	/**
	 * Anchor 10 is VCENTER|RIGHT, so the tile ends 12 pixels inside the box. The bonus number ends
	 * 28 pixels left of the tile, and the icon sits 13 pixels left of the number.
	 */
	public final void drawTerrainPanel(Graphics graphics, int x, int y, int width, int height) {
		drawPanel(graphics, x, y, width, height, 1);
		int tileX = x + width - 12;
		int tileY = y + (height >> 1);
		byte tile = map[Unit.cursor.gridY][Unit.cursor.gridX];
		graphics.drawImage(tileImages[tile], tileX, tileY, Graphics.VCENTER | Graphics.RIGHT);
		String bonus = String.valueOf(surfaceBonus(terrainType(Unit.cursor.gridX, Unit.cursor.gridY)));
		int textX = tileX - (28 + this.measureNumber(bonus));
		// The number ends up 1 pixel below center and the icon 1 pixel above.
		tileY--;
		drawNumber(graphics, textX, tileY + 2, bonus);
		textX -= 13;
		this.drawSymbol(graphics, textX, tileY, 4);
	}

	public final void drawTitleBox(Graphics graphics, int x, int y, int width, int height) {
		drawPanel(graphics, x, y, width, height, 1);
		int textY = y + (height >> 1) - (lineHeight >> 1);
		graphics.setColor(16777215);
		// There is one title string per currentStage, starting at index 112.
		graphics.drawString(Text.get(112 + currentStage), centerX, textY, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Slot 10 always shows the hint. Slot 0 shows it only once battlePhase is nonzero and
	 * actionState is past 2.
	 */
	public final boolean isMoveRangeVisible() {
		if (Unit.menuMode == 10) {
			return true;
		} else {
			return Unit.menuMode == 0 && battlePhase != Unit.SIDE_PLAYER && actionState > 2;
		}
	}

	/**
	 * Map cells are a fixed 24 pixels. statusBarHeight only sets the height of the bottom strip left
	 * undrawn.
	 */
	private final void drawGrid(Graphics graphics) {
		// Rows are clamped to the map but columns are not, so the camera must keep
		// firstCol..lastCol inside each map row. With cameraX -50, firstCol is 2 and startX is -2,
		// the screen x of column 2.
		int firstCol = -cameraX / Unit.CELL;
		int lastCol = (screenWidth - cameraX - 1) / Unit.CELL;
		int firstRow;
		if ((firstRow = -cameraY / Unit.CELL) < 0) {
			firstRow = 0;
		}

		int lastRow;
		if ((lastRow = (screenHeight - statusBarHeight - cameraY - 1) / Unit.CELL) >= mapRows) {
			lastRow = mapRows - 1;
		}

		int startX = cameraX < 0 ? cameraX % Unit.CELL : cameraX;
		int drawY = cameraY < 0 ? cameraY % Unit.CELL : cameraY;
		boolean hint = this.isMoveRangeVisible();

		for (int row = firstRow; row <= lastRow; row++) {
			int drawX = startX;

			for (int col = firstCol; col <= lastCol; col++) {
				byte tile = map[row][col];
				// Anchor 0 is treated as TOP|LEFT.
				graphics.drawImage(tileImages[tile], drawX, drawY, 0);
				if (hint && Unit.moveMap[row][col] > 0) {
					graphics.drawImage(rangeImage, drawX, drawY, 0);
				}

				drawX += Unit.CELL;
			}

			drawY += Unit.CELL;
		}

		// In slot 16 the cursor cell is filled with 1868533 when walkable and 0xFF0000 otherwise.
		if (Unit.menuMode == 16) {
			if (this.isWalkable(Unit.cursor.gridX, Unit.cursor.gridY)) {
				graphics.setColor(1868533);
			} else {
				graphics.setColor(16711680);
			}

			graphics.fillRect(Unit.cursor.pixelX + cameraX, Unit.cursor.pixelY + cameraY, Unit.CELL, Unit.CELL);
		}

	}

	/**
	 * Draws head, body and an optional overlay. y is the bottom edge of a 24 by 37 sprite. Enemies
	 * face the other way, so their head and overlay offsets are subtracted.
	 */
	public final void drawUnit(Graphics graphics, int x, int y, int frame, Unit unit, boolean showStatus) {
		if (!unit.alive) {
			return;
		}

		// enemies are anchored on their right edge, everyone else on the left edge
		if (unit.side == Unit.SIDE_ENEMY) {
			if (x - 24 >= screenWidth) {
				return;
			}

			if (x <= 0) {
				return;
			}
		} else {
			if (x >= screenWidth) {
				return;
			}

			if (x + 24 <= 0) {
				return;
			}
		}

		if (y - 37 >= screenHeight - statusBarHeight) {
			return;
		}

		if (y <= 0) {
			return;
		}

		Image overlayImage = null;
		int jobIndex = Unit.getSpriteType(unit);
		byte overlayOffsetX = 0;
		int overlayY = 0;
		// headOffsets and weaponOffsets hold an x,y pair per frame at frame*2 and frame*2+1.
		byte headOffsetX = headOffsets[jobIndex][frame << 1];
		int headY = y - 37 + 13 + headOffsets[jobIndex][(frame << 1) + 1];
		if (unit.weaponFrames != null) {
			overlayImage = weaponImages[unit.weaponFrames[frame]];
			byte[] offsets;
			overlayOffsetX = (offsets = unit.weaponOffsets)[frame << 1];
			overlayY = y - 37 + offsets[(frame << 1) + 1];
		}

		int anchor;
		int headX;
		int overlayX;
		Image headImage;
		Image bodyImage;
		if (unit.side == Unit.SIDE_ENEMY) {
			// 40 is RIGHT|BOTTOM; the other side uses 36, LEFT|BOTTOM.
			anchor = Graphics.BOTTOM | Graphics.RIGHT;
			headX = x - headOffsetX;
			overlayX = x - overlayOffsetX;
			// With showStatus and status 7, the alternate images replace every frame.
			if (showStatus && unit.hasStatus(Unit.STATUS_ACTED)) {
				headImage = greyHeadImages[unit.headId];
				bodyImage = greyStand1EnemyImages[unit.jobType];
			} else {
				headImage = headImages[unit.headId];
				switch (frame) {
				case 0:
					bodyImage = stand1EnemyImages[unit.jobType];
					break;
				case 1:
					bodyImage = stand2EnemyImages[unit.jobType];
					break;
				case 2:
					bodyImage = this.attack1EnemyImages[unit.jobType];
					break;
				case 3:
					bodyImage = this.attack2EnemyImages[unit.jobType];
					break;
				// Frames outside 0 to 3 reuse the frame 0 body.
				default:
					bodyImage = stand1EnemyImages[unit.jobType];
					break;
				}
			}
		} else {
			anchor = Graphics.BOTTOM | Graphics.LEFT;
			headX = x + headOffsetX;
			overlayX = x + overlayOffsetX;
			if (showStatus && unit.hasStatus(Unit.STATUS_ACTED)) {
				headImage = greyHeadImages[unit.headId];
				bodyImage = greyStand1Images[unit.jobType];
			} else {
				headImage = headImages[unit.headId];
				switch (frame) {
				case 0:
					bodyImage = stand1Images[unit.jobType];
					break;
				case 1:
					bodyImage = stand2Images[unit.jobType];
					break;
				case 2:
					bodyImage = this.attack1Images[unit.jobType];
					break;
				case 3:
					bodyImage = this.attack2Images[unit.jobType];
					break;
				default:
					bodyImage = stand1Images[unit.jobType];
					break;
				}
			}
		}

		graphics.drawImage(headImage, headX, headY, anchor);
		graphics.drawImage(bodyImage, x, y, anchor);
		if (unit.weaponFrames == null) {
			return;
		}

		if (unit.side == Unit.SIDE_ENEMY) {
			// The overlay y is measured from the sprite top, so it uses TOP with RIGHT (24) or
			// LEFT (20).
			graphics.drawImage(overlayImage, overlayX, overlayY, Graphics.TOP | Graphics.RIGHT);
			return;
		}

		graphics.drawImage(overlayImage, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
	}

    public final void drawUnitFrame(Graphics graphics, int x, int y, int frame, Unit unit, boolean highlighted) {
        if (!unit.alive) {
            return;
        }
        int anchor = 0;
        Image headImage = null;
        Image bodyImage = null;
        Image weaponImage = null;
        int spriteType = Unit.getSpriteType(unit);
        int weaponX = 0;
        int weaponY = 0;
        // Offsets hold an x,y pair per frame. For example, frame 2 reads entries 4 and 5.
        int headX = headOffsets[spriteType][frame << 1];
        // The head is drawn 24 px (37 - 13) above y, plus the per-frame offset.
        int headY = y - 37 + 13 + headOffsets[spriteType][(frame << 1) + 1];
        if (unit.weaponFrames != null) {
            weaponImage = weaponImages[unit.weaponFrames[frame]];
            byte[] offsets = unit.weaponOffsets;
            weaponX = offsets[frame << 1];
            weaponY = y - 37 + offsets[(frame << 1) + 1];
        }
        if (unit.side != Unit.SIDE_ENEMY) {
            anchor = Graphics.BOTTOM | Graphics.LEFT;
            headX = x + headX;
            weaponX = x + weaponX;
            if (!highlighted) {
                headImage = greyHeadImages[unit.headId];
                bodyImage = greyStand1Images[unit.jobType];
            } else {
                headImage = headImages[unit.headId];
                // Frames above 3 fall back to the frame 0 pose.
                switch (frame) {
                    case 0:
                        bodyImage = stand1Images[unit.jobType];
                        break;
                    case 1:
                        bodyImage = stand2Images[unit.jobType];
                        break;
                    case 2:
                        bodyImage = attack1Images[unit.jobType];
                        break;
                    case 3:
                        bodyImage = attack2Images[unit.jobType];
                        break;
                    default:
                        bodyImage = stand1Images[unit.jobType];
                        break;
                }
            }
        }
        // Anchor 36 is BOTTOM|LEFT, so x,y is the sprite's lower-left corner.
        graphics.drawImage(headImage, headX, headY, anchor);
        graphics.drawImage(bodyImage, x, y, anchor);
        if (unit.weaponFrames == null) {
            return;
        }
        if (unit.side == Unit.SIDE_ENEMY) {
            // Anchor 24 is TOP|RIGHT, so side 2 weapons hang from their right edge. Others use
            // TOP|LEFT (20).
            graphics.drawImage(weaponImage, weaponX, weaponY, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        graphics.drawImage(weaponImage, weaponX, weaponY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawMapUnits(Graphics graphics) {
        if (Unit.sortedUnits == null) {
            return;
        }
        int length = Unit.sortedUnits.length;
        for (int index = 0; index < length; index++) {
            Unit unit;
            if ((unit = Unit.sortedUnits[index]) != null && unit.kind == Unit.KIND_UNIT) {
                int drawX;
                int drawY;
                if (unit.side == Unit.SIDE_ENEMY) {
                    // Side 2 units are drawn 24 px further right. All units are drawn 24 px lower
                    // than pixelY.
                    drawX = cameraX + unit.pixelX + Unit.CELL;
                    drawY = cameraY + unit.pixelY + Unit.CELL;
                } else {
                    drawX = cameraX + unit.pixelX;
                    drawY = cameraY + unit.pixelY + Unit.CELL;
                }
                if (Effects.fightActive) {
                    // While Effects.fightActive, targetUnit, actingUnit and Unit.selectedUnit are dereferenced,
                    // so they must be set.
                    if (unit.unitId == Effects.targetUnit.unitId) {
                        if (Effects.impact) {
                            int offsetY = 0;
                            int offsetX;
                            if (Effects.hitLanded) {
                                offsetX = nextRandom() % 2;
                            } else {
                                // a missed target steps aside
                                if (Effects.fromLeft) {
                                    offsetX = 6;
                                } else {
                                    offsetX = -6;
                                }
                                offsetY = -4;
                                // The dodge frame is written back to the unit, so it persists
                                // after this call.
                                unit.frame = 2;
                            }
                            graphics.translate(offsetX, offsetY);
                            drawUnit(graphics, drawX, drawY, unit.frame, unit, false);
                            graphics.translate(-offsetX, -offsetY);
                        } else {
                            drawUnit(graphics, drawX, drawY, unit.frame, unit, false);
                        }
                        if (unit.unitId == Unit.selectedUnit.unitId) {
                            // The selected unit gets flag 7 while it fights, which makes it stop
                            // blinking on the map.
                            Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
                        }
                        // Skipping ahead keeps the unit from being drawn a second time by the map
                        // pass below.
                        continue;
                    }
                    if (unit.unitId == Effects.actingUnit.unitId) {
                        drawUnit(graphics, drawX, drawY, unit.frame, unit, false);
                        if (Effects.showSpark) {
                            int sparkX = cameraX + Effects.actingUnit.pixelX;
                            int sparkY = cameraY + Effects.actingUnit.pixelY + Unit.CELL - 37 + 10;
                            if (Effects.curHitType != Unit.TYPE_BOW && Effects.curHitType != Unit.TYPE_STAFF) {
                                graphics.drawImage(bombImages[0], sparkX, sparkY, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                graphics.drawImage(bombImages[1], sparkX, sparkY, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                        if (unit.unitId == Unit.selectedUnit.unitId) {
                            Unit.selectedUnit.addStatus(Unit.STATUS_ACTED);
                        }
                        continue;
                    }
                }
                // Units with flag 7 hold frame 0. The others alternate between frames 0 and 1 with
                // blinkPhase.
                if (unit.hasStatus(Unit.STATUS_ACTED)) {
                    drawUnit(graphics, drawX, drawY, 0, unit, true);
                } else if (blinkOn) {
                    drawUnit(graphics, drawX, drawY, 0, unit, true);
                } else {
                    drawUnit(graphics, drawX, drawY, 1, unit, true);
                }
            }
        }
    }

    public final void drawCombatInfo(Graphics graphics, int x, int y, int width, int height, Unit unit, Unit target) {
        // The upper panel is placed at groundY - panelHeight - 40, which can be negative. It is
        // pinned to the top edge instead.
        if (y < 0) {
            y = 0;
        }
        fillFrame(graphics, x, y, width, height);
        int targetAttackType = target.getAttackType();
        if (unit.side == Unit.SIDE_ENEMY) {
            drawPanel(graphics, x, y, width, height, 0);
        } else {
            drawPanel(graphics, x, y, width, height, 1);
        }
        int hitRate = Unit.getHitRate(unit, target);
        int defense;
        // The defense shown depends on the opponent's attack type: 0 or 1 uses defense, 2 shows 0,
        // anything else uses resistance.
        switch (targetAttackType) {
            case Unit.TYPE_CLOSE:
            case Unit.TYPE_BOW:
                defense = Unit.getDefense(unit);
                break;
            case Unit.TYPE_STAFF:
                defense = 0;
                break;
            default:
                defense = Unit.getResistance(unit);
                break;
        }
        int critRate = Unit.getCritRate(unit);
        int attackType = unit.getAttackType();
        int attack;
        switch (attackType) {
            case Unit.TYPE_CLOSE:
            case Unit.TYPE_BOW:
                attack = Unit.getAttack(unit, false);
                break;
            case Unit.TYPE_STAFF:
                attack = 0;
                break;
            default:
                attack = Unit.getMagicAttack(unit, false);
                break;
        }
        graphics.setColor(16777215);
        int barX = x + cornerImage.getWidth();
        int barY = y + 4;
        drawHpBar(graphics, barX, barY, 1, 1, unit);
        int statX = x + cornerImage.getWidth();
        // The shift binds after the subtraction. With height 40 the row sits at barY + (19 - 4) =
        // barY + 15.
        int statY = barY + ((height - 2 >> 1) - 4);
        drawSymbol(graphics, statX, statY, symbolIcons[24]);
        // Each stat takes an 11 px icon, its number, then a 3 px gap before the next icon.
        statX += 11;
        String attackText = String.valueOf(attack);
        drawNumber(graphics, statX, statY + 2, attackText);
        int defenseX = statX + (measureNumber(attackText) + 3);
        drawSymbol(graphics, defenseX, statY, symbolIcons[25]);
        defenseX += 11;
        String defenseText = String.valueOf(defense);
        drawNumber(graphics, defenseX, statY + 2, defenseText);
        int hitX = defenseX + (measureNumber(defenseText) + 3);
        drawSymbol(graphics, hitX, statY, symbolIcons[26]);
        hitX += 11;
        String hitText = String.valueOf(hitRate);
        drawNumber(graphics, hitX, statY + 2, hitText);
        int critX = hitX + (measureNumber(hitText) + 3);
        drawSymbol(graphics, critX, statY, symbolIcons[27]);
        critX += 11;
        drawNumber(graphics, critX, statY + 2, String.valueOf(critRate));
    }

    public final void drawUnitStats(Graphics graphics, int x, int y, int width, int height, Unit unit, String[] values) {
        // With no unit or no values nothing is drawn, not even the panel.
        if (values != null && unit != null) {
            // The clip is reset to the whole screen and left that way after the call.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int textX = x + cornerImage.getWidth();
            int textY = y + 4;
            if (unit.side == Unit.SIDE_ENEMY) {
                drawPanel(graphics, x, y, width, height, 0);
            } else {
                drawPanel(graphics, x, y, width, height, 1);
            }
            graphics.setColor(16777215);
            drawNumber(graphics, textX, textY, unit.name);
            drawHpBar(graphics, textX, textY, 1, 1, unit);
            int statY = textY + ((height - 2 >> 1) - 4);
            int statX = x + cornerImage.getWidth();
            // symbolIcons has 34 entries, so at most 10 values can be passed before 24 + index runs
            // past the end.
            for (int index = 0; index < values.length; index++) {
                drawSymbol(graphics, statX, statY, symbolIcons[24 + index]);
                statX += 11;
                drawNumber(graphics, statX, statY + 2, values[index]);
                statX += measureNumber(values[index]) + 3;
            }
        }
    }

    public final void drawUnitSummary(Graphics graphics, int x, int y, int width, int height, Unit unit) {
        if (unit.side == Unit.SIDE_ENEMY) {
            drawPanel(graphics, x, y, width, height, 0);
        } else {
            drawPanel(graphics, x, y, width, height, 1);
        }
        int nameX = x + cornerImage.getWidth();
        int nameY = y + 2;
        graphics.setColor(16777215);
        graphics.drawString(unit.name, nameX, nameY, 0);
        int levelX = nameX + (font.stringWidth(unit.name) + 10);
        drawSymbol(graphics, levelX, nameY, 0);
        // Level is stored zero-based and shown one-based.
        drawNumber(graphics, levelX + 14, nameY + 2, String.valueOf(unit.level + 1));
        // The bar sits 12 px above the panel's bottom edge.
        drawHpBar(graphics, x + cornerImage.getWidth(), y + height - 2 - 4 - 6, 1, 1, unit);
    }

    // the bar is maxHp * numerator / denominator pixels wide
    public final void drawHpBar(Graphics graphics, int x, int y, int numerator, int denominator, Unit unit) {
        int barX = x;
        int barY = y;
        drawSymbol(graphics, barX, barY, symbolIcons[1]);
        barX += 11;
        barY += 4;
        graphics.setColor(7864577);
        // The outline starts 1 px left of and above the bar and is 2 px wider and taller, giving a
        // 1 px frame.
        graphics.fillRect(barX - 1, barY - 1, unit.maxHp * numerator / denominator + 2, 6);
        graphics.setColor(2312057);
        graphics.fillRect(barX, barY, unit.maxHp * numerator / denominator, 4);
        // Full-scale bars get one fill colour and scaled bars another.
        if (denominator == 1) {
            graphics.setColor(15539236);
        } else {
            graphics.setColor(16740665);
        }
        graphics.fillRect(barX, barY, unit.currentHp * numerator / denominator, 4);
        // Integer division truncates. With maxHp 40 and 1/2 scale the track is 20 px and the text
        // starts at barX + 22.
        int textX = barX + (unit.maxHp * numerator / denominator + 2);
        barY -= 4;
        graphics.setColor(16777215);
        drawNumber(graphics, textX, barY, new StringBuffer().append(unit.currentHp).append("/").append(unit.maxHp).toString());
    }

    public final void drawSkyBackdrop(Graphics graphics, int x, int y, int width, int height, int bandHeight) {
        graphics.setColor(8968191);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(8962815);
        // Each later fill overwrites the top of the previous one. The top bandHeight rows get one
        // colour, the next bandHeight rows another, and the rest keep the base colour.
        graphics.fillRect(x, y, width, 2 * bandHeight);
        graphics.setColor(6662648);
        graphics.fillRect(x, y, width, bandHeight);
        // The 9 px ground strip is drawn only when no background image will cover it.
        if (fightBackground == null) {
            graphics.setColor(9284697);
            graphics.fillRect(x, y + height - 9, width, 9);
        }
    }

    public final void drawBattlePanel(Graphics graphics, int x, int y, int width, int height) {
        drawSkyBackdrop(graphics, x, y, width, height, 8);
    }

    public final void drawBattle(Graphics graphics) {
        // With an empty queue nothing is drawn at all.
        if (Effects.eventQueue.size() == 0) {
            return;
        }
        Effects battle = (Effects) Effects.eventQueue.firstElement();
        // The exchange is copied into Effects' static fields so map drawing and the effect
        // drawers, which read Effects.hitLanded, see the current exchange.
        Effects.actingUnit = battle.attacker;
        Effects.targetUnit = battle.defender;
        Effects.hitLanded = battle.hit;
        Unit actor = battle.attacker;
        Unit target = battle.defender;
        clearScreen(graphics);
        int panelHeight = 57;
        // Screens taller than 240 px get a 20 px taller panel.
        if (screenHeight > 240) {
            panelHeight += 20;
        }
        int groundY = Effects.originY + 3;
        int shakeY = 0;
        int backgroundX = 0;
        if (fightBackground != null && screenWidth > fightBackground.getWidth()) {
            // This centres a narrower background. For example, a 176 px screen and a 128 px image
            // give 24.
            backgroundX = screenWidth - fightBackground.getWidth() >> 1;
        }
        // timer counts down once per drawn frame, and shaking stops on the frame it reaches
        // zero.
        if (frameShaking) {
            timer--;
            if (timer == 0) {
                frameShaking = false;
            }
            shakeY = nextRandom() % 4;
        }
        graphics.translate(0, shakeY);
        drawBattlePanel(graphics, backgroundX, groundY - panelHeight, screenWidth - backgroundX * 2, panelHeight);
        if (!Unit.textShown) {
            // When the actor is on side 2, the actor's numbers go in the lower panel and the
            // target's in the upper one. Otherwise it is the other way round.
            if (Effects.actingUnit.side == Unit.SIDE_ENEMY) {
                // The top panel is shifted by minus (scrollX, Game.scrollY). The next two translates
                // first cancel that shift and then apply plus (scrollX, Game.scrollY), so the lower
                // panel moves the opposite way and the two panels slide apart.
                graphics.translate(-scrollX, -Game.scrollY);
                // The first unit is the one whose numbers are shown. Hit rate is computed against
                // the second unit, and the second unit's attack type picks which defense stat is
                // shown.
                drawCombatInfo(graphics, 0, groundY - panelHeight - 40, screenWidth, 40, Effects.targetUnit, Effects.actingUnit);
                graphics.translate(scrollX, Game.scrollY);
                graphics.translate(scrollX, Game.scrollY);
                drawCombatInfo(graphics, 0, groundY, screenWidth, 40, Effects.actingUnit, Effects.targetUnit);
                graphics.translate(-scrollX, -Game.scrollY);
            } else {
                graphics.translate(-scrollX, -Game.scrollY);
                drawCombatInfo(graphics, 0, groundY - panelHeight - 40, screenWidth, 40, Effects.actingUnit, Effects.targetUnit);
                graphics.translate(scrollX, Game.scrollY);
                graphics.translate(scrollX, Game.scrollY);
                drawCombatInfo(graphics, 0, groundY, screenWidth, 40, Effects.targetUnit, Effects.actingUnit);
                graphics.translate(-scrollX, -Game.scrollY);
            }
        }
        if (fightBackground != null) {
            if (timedShaking) {
                int offsetY = nextRandom() % 2;
                graphics.translate(0, offsetY);
                graphics.drawImage(fightBackground, centerX, groundY, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.translate(0, -offsetY);
            } else {
                graphics.drawImage(fightBackground, centerX, groundY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The shake offset is undone before the sprites are drawn, so only the panels and the
        // background shake.
        graphics.translate(0, -shakeY);
        // Frame -1 means the unit has no sprite, so the placeholder image is drawn centred on the
        // ground line instead.
        if (target.frame != -1) {
            if (Effects.impact) {
                int offsetY = 0;
                int offsetX;
                if (battle.hit) {
                    offsetX = nextRandom() % 2;
                } else {
                    // a missed target steps aside
                    if (Effects.fromLeft) {
                        offsetX = 6;
                    } else {
                        offsetX = -6;
                    }
                    offsetY = -4;
                    target.frame = 2;
                }
                graphics.translate(offsetX, offsetY);
                drawUnit(graphics, target.pixelX, target.pixelY, target.frame, target, false);
                graphics.translate(-offsetX, -offsetY);
            } else {
                drawUnit(graphics, target.pixelX, target.pixelY, target.frame, target, false);
            }
        } else {
            graphics.drawImage(windImage, centerX, Effects.originY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (actor.frame != -1) {
            drawUnit(graphics, actor.pixelX, actor.pixelY, actor.frame, actor, false);
            if (Effects.showSpark) {
                int sparkX;
                // When attacking from the right the spark is drawn 24 px further left.
                if (!Effects.fromLeft) {
                    sparkX = Effects.actingUnit.pixelX - 24;
                } else {
                    sparkX = Effects.actingUnit.pixelX;
                }
                // Kinds 1 and 2 use the second hit image, and all other kinds use the first.
                if (battle.attackType != Unit.TYPE_BOW && battle.attackType != Unit.TYPE_STAFF) {
                    graphics.drawImage(bombImages[0], sparkX, Effects.actingUnit.pixelY - 37 + 10, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    graphics.drawImage(bombImages[1], sparkX, Effects.actingUnit.pixelY - 37 + 10, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        } else {
            graphics.drawImage(windImage, centerX, Effects.originY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (Unit.textShown) {
            drawDialog(graphics, 0, groundY + 6 + 2 * lineHeight, false);
        }
        drawEffects(graphics);
        paintScreenEffects(graphics);
    }

    public final void drawEffects(Graphics graphics) {
        int size;
        if ((size = Effects.effects.size()) <= 0) {
            Effects.effectsActive = false;
            return;
        }
        // walk backwards, effects remove themselves when finished
        for (int index = size - 1; index >= 0; index--) {
            short[] effect = (short[]) Effects.effects.elementAt(index);
            short type = effect[0];
            switch (type) {
                case 0:
                    drawHitEffect(graphics, effect);
                    break;
                case 1:
                    drawHitEffect(graphics, effect);
                    break;
                case 2:
                case 11:
                    drawSparkleEffect(graphics, effect);
                    break;
                case 3:
                    drawSlashEffect(graphics, effect);
                    break;
                case 4:
                    drawFireEffect(graphics, effect);
                    break;
                case 5:
                    drawWindEffect(graphics, effect);
                    break;
                case 6:
                    drawTripleWindEffect(graphics, effect);
                    break;
                case 7:
                    drawThunderEffect(graphics, effect);
                    break;
                case 8:
                    drawAreaThunderEffect(graphics, effect);
                    break;
                case 9:
                    drawFlashEffect(graphics, effect);
                    break;
                case 10:
                    drawDeathEffect(graphics, effect, Effects.effects);
                    break;
                case 12:
                    drawInstantEffect(graphics, effect);
                    break;
                // Unknown types are neither drawn nor removed. They stay in the list, so
                // effectsActive is never cleared while one is queued.
                default:
                    break;
            }
        }
    }

    // effect layout: {type, x, y, tick}
    public final void drawHitEffect(Graphics graphics, short[] effect) {
        int x = effect[1];
        int y = effect[2] - 10;
        // Under screenState 11 effect coordinates are map-relative, so the scroll offset is added.
        if (screenState == 11) {
            x += cameraX;
            y += cameraY;
        }
        short tick;
        // Ticks 0 to 2 show the first hit image and ticks 3 to 5 the second. Tick 6 removes the
        // effect, so it lasts 6 drawn frames.
        if ((tick = effect[3]) < 3) {
            Effects.impact = true;
            if (Effects.hitLanded) {
                // Sound and shake fire only on tick 1, so they happen once per effect even though
                // ticks 0 to 2 all draw the first image.
                if (tick == 1) {
                    Effects.playSound(Effects.hitSound);
                    if (Effects.shakeEnabled) {
                        startShake(5);
                    }
                }
                graphics.drawImage(bombImages[0], x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (tick < 6) {
            if (Effects.hitLanded) {
                graphics.drawImage(bombImages[1], x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            Effects.impact = false;
            Effects.effects.removeElement(effect);
        }
        // This also runs on the removal tick. By then it only touches an array that is no longer
        // in the list.
        effect[3]++;
    }

    public final void drawSparkleEffect(Graphics graphics, short[] effect) {
        int x = effect[1];
        int y = effect[2];
        if (screenState == 11) {
            x += cameraX;
            y += cameraY;
        }
        int baseX = x + 12;
        int baseY = y - 37;
        short tick;
        // There are four 2-tick phases. Each phase sits 4 px lower than the last and swaps the two
        // images. The effect is removed on tick 8.
        if ((tick = effect[3]) < 2) {
            int drawX = baseX;
            int drawY = baseY;
            // Anchor 3 centres each image. The three sparkles form a triangle, with the middle one
            // 6 px above the two side ones.
            graphics.drawImage(healImages[0], drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(healImages[1], drawX + 6, drawY + 6, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(healImages[0], drawX - 6, drawY + 6, Graphics.VCENTER | Graphics.HCENTER);
        } else if (tick < 4) {
            int drawX = baseX;
            int drawY = baseY + 4;
            graphics.drawImage(healImages[1], drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(healImages[0], drawX + 6, drawY + 6, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(healImages[1], drawX - 6, drawY + 6, Graphics.VCENTER | Graphics.HCENTER);
        } else if (tick < 6) {
            int drawX = baseX;
            int drawY = baseY + 8;
            graphics.drawImage(healImages[0], drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(healImages[1], drawX + 6, drawY + 6, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(healImages[0], drawX - 6, drawY + 6, Graphics.VCENTER | Graphics.HCENTER);
        } else if (tick < 8) {
            int drawX = baseX;
            int drawY = baseY + 12;
            graphics.drawImage(healImages[1], drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(healImages[0], drawX + 6, drawY + 6, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(healImages[1], drawX - 6, drawY + 6, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            Effects.impact = false;
            Effects.effects.removeElement(effect);
        }
        effect[3]++;
    }

    public final void drawSlashEffect(Graphics graphics, short[] effect) {
        int x = effect[1];
        int y = effect[2];
        if (screenState == 11) {
            x += cameraX;
            y += cameraY;
        }
        int baseX = x;
        int baseY = y;
        short tick;
        // The effect runs 18 ticks in 2-tick steps: a slash anchored bottom-left, a second one
        // anchored bottom-right at baseX + 27, then a centred hit. It is removed on tick 18.
        if ((tick = effect[3]) < 2) {
            // Impact is raised only in the first step and cleared on removal. The target's dodge
            // or jitter spans the whole slash.
            Effects.impact = true;
            graphics.drawImage(fireImages[0], baseX - 3, baseY - 37, Graphics.BOTTOM | Graphics.LEFT);
        } else if (tick < 4) {
            graphics.drawImage(fireImages[1], baseX - 3, baseY - 18 + 9, Graphics.BOTTOM | Graphics.LEFT);
        } else if (tick < 6) {
            int drawX = baseX - 3;
            int drawY = baseY - 18 + 9;
            if (Effects.hitLanded) {
                graphics.drawImage(bombImages[0], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
            }
            graphics.drawImage(fireImages[0], baseX + 24 + 3, baseY - 37, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (tick < 8) {
            int drawX = baseX - 3;
            int drawY = baseY - 18 + 9;
            if (Effects.hitLanded) {
                graphics.drawImage(bombImages[1], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
            }
            graphics.drawImage(fireImages[1], baseX + 24 + 3, baseY - 18, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (tick < 10) {
            int drawX = baseX + 24 + 3;
            int drawY = baseY - 18;
            if (Effects.hitLanded) {
                graphics.drawImage(bombImages[0], drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if (tick < 12) {
            int drawX = baseX + 24 + 3;
            int drawY = baseY - 18;
            if (Effects.hitLanded) {
                // Sound and shake fire only on tick 11, which is the second strike. Unlike the hit
                // effect, the first strike is silent.
                if (tick == 11) {
                    Effects.playSound(Effects.hitSound);
                    if (Effects.shakeEnabled) {
                        startShake(5);
                    }
                }
                graphics.drawImage(bombImages[1], drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            graphics.drawImage(fireImages[0], baseX - 3, baseY - 37 - 3, Graphics.BOTTOM | Graphics.LEFT);
        } else if (tick < 14) {
            graphics.drawImage(fireImages[1], baseX - 3, baseY - 18 - 9, Graphics.BOTTOM | Graphics.LEFT);
        } else if (tick < 16) {
            int drawX = baseX + 12;
            int drawY = baseY - 18;
            if (Effects.hitLanded) {
                graphics.drawImage(bombImages[0], drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (tick < 18) {
            int drawX = baseX + 12;
            int drawY = baseY - 18;
            if (Effects.hitLanded) {
                graphics.drawImage(bombImages[1], drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            Effects.impact = false;
            Effects.effects.removeElement(effect);
        }
        effect[3]++;
    }

	// Effect record: [1] x, [2] y, [3] frame counter.
   public final void drawFireEffect(Graphics g, short[] effect)
    {
		int startX = effect[1];
		int startY = effect[2];
		// In screen state 11 effect positions are relative to the map, so the camera offset is
		// added to get screen coordinates.
		if(screenState==11){
			startX+=cameraX;
			startY+=cameraY;
		}
		int width = loadingIcon.getWidth();
		int height = loadingIcon.getHeight();
		
		int bannerX = startX+12;
		int bannerY = startY -(height>>1);

     	int x = bannerX, y = bannerY;
     	final int state = effect[3];
		if (state < 2) {
     		g.drawImage(loadingIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
		}  else if (state < 4) {
			g.drawImage(loadingIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], x, bannerY-(height>>1), Graphics.VCENTER | Graphics.HCENTER);
		} else if (state < 6) {
			g.drawImage(loadingIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], x,bannerY-(height>>1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX+(width>>1)-5, bannerY-10, Graphics.VCENTER | Graphics.HCENTER);
		} else if (state < 8) {
			g.drawImage(loadingIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], x, bannerY-(height>>1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX+(width>>1)-5, bannerY-10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX+(width>>1)-5, bannerY+10, Graphics.VCENTER | Graphics.HCENTER);
		} else if (state < 10) {
			g.drawImage(loadingIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], x, bannerY-(height>>1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX+(width>>1)-5, bannerY-10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX+(width>>1)-5, bannerY+10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX, bannerY+(height>>1)-3, Graphics.VCENTER | Graphics.HCENTER);
		} else if (state < 12) {
			g.drawImage(loadingIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], x, bannerY-(height>>1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX+(width>>1)-5, bannerY-10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX+(width>>1)-5, bannerY+10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX, bannerY+(height>>1)-3, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX-(width>>1)+5, bannerY+10, Graphics.VCENTER | Graphics.HCENTER);
		} else if (state < 14) {
			g.drawImage(loadingIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], x, bannerY-(height>>1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX+(width>>1)-5, bannerY-10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX+(width>>1)-5, bannerY+10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX, bannerY+(height>>1)-3, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX-(width>>1)+5, bannerY+10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX-(width>>1)+5, bannerY-10, Graphics.VCENTER | Graphics.HCENTER);
		} else if (state < 16) {
			g.drawImage(loadingIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], x, bannerY-(height>>1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX+(width>>1)-5, bannerY-10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX+(width>>1)-5, bannerY+10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX, bannerY+(height>>1)-3, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX-(width>>1)+5, bannerY+10, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX-(width>>1)+5, bannerY-10, Graphics.VCENTER | Graphics.HCENTER);
		} else if (state < 18) {
			g.drawImage(loadingIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], x, bannerY - 5, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX + 5, bannerY - 5, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[1], bannerX + 5, bannerY + 5, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(fireImages[0], bannerX - 5, bannerY + 5, Graphics.VCENTER | Graphics.HCENTER);
     	 } else if (state < 36) {
     		 Effects.effectsActive = true;
			// Hit offsets are re-rolled every fourth frame, so the impact mark jumps to a new spot
			// four times over this phase.
			if (state == 20 || state == 24 || state == 28 || state == 32) {
				Effects.hitOffsetX = (	nextRandom() % 12);
				Effects.hitOffsetY = (nextRandom() % 14);
			}
			if(Effects.hitLanded){
				// The hit is applied on frame 24 only, so damage lands once however long the phase
				// runs.
				if(state == 24){
					Effects.applyHit(Effects.targetUnit);
					if(Effects.targetDefeated){
						startShake(5);
					}
				}
				x+=Effects.hitOffsetX;
				y+=Effects.hitOffsetY;
				// (state&3) is 0 or 1 on the first two frames of each group of four, so the two
				// impact images alternate every two frames.
				if((state&3)==0||(state&3)==1){
					g.drawImage(bombImages[0], x, y, Graphics.VCENTER | Graphics.HCENTER);
				}else{
					g.drawImage(bombImages[1], x, y, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
     	}	else {
     		Effects.effectsActive = false;
     		Effects.effects.removeElement(effect);
     	}
		effect[3]++;
    }	

	public final void drawWindEffect(Graphics g, short[] effect)
	{
		int startX = effect[1];
		int startY = effect[2];
		if(screenState==11){
			startX+=cameraX;
			startY+=cameraY;
		}
		final short state=effect[3];
		
		int x = startX+12;
		int y = startY-4;
		int xOffs = 0, yOffs = 0;
		
		if (state < 2) {
			g.drawImage(windImage,centerX,startY,Graphics.BOTTOM | Graphics.HCENTER);
			// The 13x13 clip shows one 13-pixel cell of the smokeImage strip; drawing it at x -
			// n*13 selects cell n, e.g. centerX-26 shows cell 2.
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(smokeImage, centerX-0,startY,Graphics.BOTTOM | Graphics.LEFT);
		} else if (state < 4) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(smokeImage, centerX-13,startY,Graphics.BOTTOM | Graphics.LEFT);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(windImage,x+7,startY,Graphics.BOTTOM | Graphics.HCENTER);
		} else if (state < 6) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(smokeImage,  centerX-26,startY,Graphics.BOTTOM | Graphics.LEFT);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(windImage,x-7,startY,Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(x-6, startY-13, 13, 13);
			g.drawImage(smokeImage,  x-0,startY,Graphics.BOTTOM | Graphics.LEFT);
		} else if (state < 8) {
			g.setClip(centerX-6, startY-13, 13, 13);
			g.drawImage(smokeImage,  centerX-39,startY,Graphics.BOTTOM | Graphics.LEFT);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(windImage,x+7,startY,Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(x, startY-13, 13, 13);
			g.drawImage(smokeImage,  x-13,startY,Graphics.BOTTOM | Graphics.LEFT);
			
		} else if (state < 10) {
			g.drawImage(windImage,x,startY,Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(x, startY-13, 13, 13);
			g.drawImage(smokeImage,  x-26,startY,Graphics.BOTTOM | Graphics.LEFT);
		} else if (state < 12) { 
			 Effects.effectsActive = true;;
			g.setClip(x, startY-13, 13, 13);
			g.drawImage(smokeImage,  x-39,startY,Graphics.BOTTOM | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			
			x += xOffs;
			y += yOffs-9;
			if(Effects.hitLanded){
				// Damage is applied on frame 10 only, the first frame of this phase.
				if(state==12-2){
					Effects.applyHit(Effects.targetUnit);
					if(Effects.targetDefeated){
						startShake(5);
					}
				}
				g.drawImage(bombImages[0], x, y, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else if (state < 14) {
			x += xOffs;
			y += yOffs-9;
			if(Effects.hitLanded){
				g.drawImage(bombImages[1], x, y, Graphics.VCENTER | Graphics.HCENTER);
			}
		}else {
			 Effects.effectsActive = false;;
			 Effects.effects.removeElement(effect);
		}
		
		// The clip must be reset before returning, since several branches leave it at 13x13 and
		// later drawing would be cut off.
		g.setClip(0, 0, screenWidth, screenHeight);

		effect[3]++;
	}

	public final void drawTripleWindEffect(Graphics g, short[] effect)
	{
		int startX = effect[1];
		int startY = effect[2];
		if(screenState==11){
			startX+=cameraX;
			startY+=cameraY;
		}		final short state=effect[3];
		// The three stacked images overlap by 6 pixels, so each is placed one image height minus 6
		// above the last.
		int dy=windImage.getHeight()-6;
		int x = startX+12;
		int y = startY-4;
		int xOffs = 0;
		if (state < 2) {
			// On the first two frames anything is drawn only in screen state 12.
			if(screenState==12){
				x = centerX;
				g.drawImage(windImage,x,startY,Graphics.BOTTOM | Graphics.HCENTER);
				g.drawImage(windImage,x-3,y-dy,Graphics.BOTTOM | Graphics.HCENTER);
				g.drawImage(windImage,x+4,y-2*dy,Graphics.BOTTOM | Graphics.HCENTER);
				x= centerX;
				g.setClip(x, y-13, 13, 13);
				g.drawImage(smokeImage, x-0,y,Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state < 4) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(smokeImage, centerX-13,startY,Graphics.BOTTOM | Graphics.LEFT);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(windImage,x+7,startY,Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(windImage,x+7-2,y-dy,Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(windImage,x+7-4,y-2*dy,Graphics.BOTTOM | Graphics.HCENTER);
		} else if (state < 6) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(smokeImage, centerX-26,startY,Graphics.BOTTOM | Graphics.LEFT);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(windImage,x-7,startY,Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(windImage,x-7,y-dy,Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(windImage,x-7+3,y-2*dy,Graphics.BOTTOM | Graphics.HCENTER);

			g.setClip(x-6, y-13, 13, 13);
			g.drawImage(smokeImage,  x-0,y,Graphics.BOTTOM | Graphics.LEFT);
		} else if (state < 8) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(smokeImage, centerX-13,startY,Graphics.BOTTOM | Graphics.LEFT);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(windImage,x+7,startY,Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(windImage,x+7-2,y-dy,Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(windImage,x+7-4,y-2*dy,Graphics.BOTTOM | Graphics.HCENTER);
		} else if (state < 10) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(smokeImage, centerX-26,startY,Graphics.BOTTOM | Graphics.LEFT);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(windImage,x-7,startY,Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(windImage,x-7,y-dy,Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(windImage,x-7+3,y-2*dy,Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(x-6, y-13, 13, 13);
			g.drawImage(smokeImage,  x-0,y,Graphics.BOTTOM | Graphics.LEFT);
		} else if (state < 12) {
			 Effects.effectsActive = true;;
			
			x += xOffs;
			g.setClip(x, y-13, 13, 13);
			g.drawImage(smokeImage,  x-26,y,Graphics.BOTTOM | Graphics.LEFT);
		} else if (state < 26) {
			 Effects.effectsActive = true;;
			if (state == 14 || state == 18 || state == 22 || state == 26) {
				Effects.hitOffsetX = (	nextRandom() % 12);
				Effects.hitOffsetY = (nextRandom() % 14);
			}
			if(Effects.hitLanded){
				// Damage is applied on frame 18 only.
				if(state==12+6){
					Effects.applyHit(Effects.targetUnit);
					if(Effects.targetDefeated){
						startShake(5);
					}
				}
				x+=Effects.hitOffsetX;
				y+=-18+Effects.hitOffsetY;
				if((state&3)==0||(state&3)==1){
					g.drawImage(bombImages[0], x, y, Graphics.VCENTER | Graphics.HCENTER);
				}else{
					g.drawImage(bombImages[1], x, y, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		} else {
			 Effects.effectsActive = false;;
			Effects.effects.removeElement(effect);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		effect[3]++;
	}

	public final void drawThunderEffect(Graphics g, short[] effect)
	{
		int startX = effect[1];
		int startY = effect[2];
		if(screenState==11){
			startX+=cameraX;
			startY+=cameraY;
		}
		final short state=effect[3];
		int len=lightningImages[0].getHeight();
		int x = startX+12, y = startY;
		int xOffs = 0, yOffs = 0;
		if (state < 20) {
			 Effects.effectsActive = true;;
			startTimedShake(400);
			if((state&3)==0||(state&3)==1){
				g.drawImage(lightningImages[0],x,y,Graphics.BOTTOM | Graphics.HCENTER);
				g.drawImage(cloudImages[0],x,y+2-len,Graphics.BOTTOM | Graphics.HCENTER);
			}else{
				g.drawImage(lightningImages[1],x,y,Graphics.BOTTOM | Graphics.HCENTER);
				g.drawImage(cloudImages[0],x,y+4-len,Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else if (state < 30) {
			timedShaking=false;
			x-=6;
			int index=0;
			// Picks the strip cell: frames 20-23 give cell 0, 24-25 cell 1, 26-27 cell 2, 28-29
			// cell 3.
			if (state < 24) {index=0;} 
			 else if (state < 26) {index=1;} 
			 else if (state < 28) {index=2;} 
			 else if (state < 30) {index=3;}
			g.setClip(x, y-13, 13, 13);
			g.drawImage(smokeImage, x-index*13,y,Graphics.BOTTOM | Graphics.LEFT);
		} else if (state < 34) {
			x += xOffs;
			y += yOffs;
			if(Effects.hitLanded){
				// Damage is applied on frame 30, the first frame of this phase; the record is
				// removed at frame 34.
				if(state==22+8){
					Effects.applyHit(Effects.targetUnit);
					if(Effects.targetDefeated){
						startShake(5);
					}
				}
				if((state&3)==0||(state&3)==1){
					g.drawImage(bombImages[0], x, y-18, Graphics.VCENTER | Graphics.HCENTER);
				}else{
					g.drawImage(bombImages[1], x, y-18, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		} else {
			 Effects.effectsActive = false;;
			Effects.effects.removeElement(effect);

		}
		g.setClip(0, 0, screenWidth, screenHeight);
		effect[3]++;
	}
	
	/**
	 * Draws the effect over every living unit in targetUnits; this effect applies no damage
	 * itself.
	 */
	public final void drawAreaThunderEffect(Graphics g, short[] effect)
	{
		final short state=effect[3];
		int len=lightningImages[0].getHeight();
		if (state < 20) {
			startTimedShake(400);
			// targetUnits holds Unit objects; dead units are skipped but stay in the list.
			for(int j=0;j<targetUnits.size();j++){
				Unit unit=(Unit)targetUnits.elementAt(j);
				if(!unit.alive){
					continue;
				}
				// The +12 and +24 offsets match those used in drawThunderEffect for a single target.
				int x = unit.pixelX +cameraX+12, y = unit.pixelY +cameraY+24;
				if((state&3)==0||(state&3)==1){
					g.drawImage(lightningImages[0],x,y,Graphics.BOTTOM | Graphics.HCENTER);
					g.drawImage(cloudImages[0],x,y+2-len,Graphics.BOTTOM | Graphics.HCENTER);
				}else{
					g.drawImage(lightningImages[1],x,y,Graphics.BOTTOM | Graphics.HCENTER);
					g.drawImage(cloudImages[0],x,y+4-len,Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		} else if (state < 30) {

			timedShaking=false;
			for(int j=0;j<targetUnits.size();j++){
				Unit unit=(Unit)targetUnits.elementAt(j);
				if(!unit.alive){
					continue;
				}
				int x = unit.pixelX +cameraX+12-6, y = unit.pixelY +cameraY+24;
				int index=0;
				if (state < 24) {index=0;} 
				 else if (state < 26) {index=1;} 
				 else if (state < 28) {index=2;} 
				 else if (state < 30) {index=3;}
				 g.setClip(x, y-13, 13, 13);
				 g.drawImage(smokeImage, x-index*13,y,Graphics.BOTTOM | Graphics.LEFT);
			}
		} else {
			 Effects.effectsActive = false;;
			Effects.effects.removeElement(effect);

		}
		g.setClip(0, 0, screenWidth, screenHeight);
		effect[3]++;
	}

	public final void drawFlashEffect(Graphics g, short[] effect)
	{
		final short state=effect[3];
		int len=lightningImages[0].getHeight();
		// Blacking out the screen on frames 1, 3 and 5 gives three flashes before message 10 is
		// shown on frame 6; the record is removed at frame 36.
		if (state ==1||state==3||state==5) {
			 g.setColor(0);
			 g.fillRect(0, 0,screenWidth, screenHeight);
		}
		if (state == 6) {
			startShake(10);
		}
		if (state == 6*6) {
			 Effects.effectsActive = false;;
			Effects.effects.removeElement(effect);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		effect[3]++;
	}
	 
	public final void drawInstantEffect(Graphics g, short[] effect)
	{
		final short state=effect[3];
		
		// Damage is applied on frame 0; the record then stays for ten frames so effectRunning
		// holds the battle until frame 10.
		if (state ==0) {
			Unit.setCameraUnit(Effects.actingUnit);
			 Effects.effectsActive = true;;
			if(Effects.hitLanded){
				Effects.applyHit(Effects.targetUnit);
			}
		}
		if (state == 10) {
			 Effects.effectsActive = false;;
			Effects.effects.removeElement(effect);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		effect[3]++;
	}

	public final void paintGame(Graphics g) {
		this.drawGame(g);
	}
	
	public final void drawSlotScreen(Graphics g) {
		clearScreen(g);
		int xOffset = 0;
		int yOffset = 0;
		String title=Text.get(2);
		if(screenState==22){
			title=Text.get(1);
		}
		drawPanel(g, xOffset, yOffset, screenWidth, baselineOffset + 3, 1);
		g.setColor(0xffffff);
		g.drawString(title, centerX, 3, Graphics.TOP | Graphics.HCENTER);

		// h is the space left after the title, four text lines and 20 pixels; half of it is added
		// to centre the block. It is clamped at 0 so a small screen never pushes the text upward.
		int y = baselineOffset + 5, h = screenHeight -y-(lineHeight<<2)-20;
		int delta=h>>1;
		if(delta<0){
			delta=0;
		}
		y+=delta;
		g.drawString(Text.format(91,String.valueOf(selectedIndex+1)), centerX, y, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(arrowImages[2], 5, y + (lineHeight>>1), Graphics.VCENTER | Graphics.LEFT);
		g.drawImage(arrowImages[3], screenWidth-5, y + (lineHeight>>1), Graphics.VCENTER | Graphics.RIGHT);
		y+=lineHeight+3;
		
		drawPanel(g, xOffset, y, screenWidth, (lineHeight)*3+6, 1);
		g.setColor(0xffffff);
		// selectedIndex indexes a 3x3 grid, so it must stay within 0..2. A nonzero first byte
		// marks a filled slot, and byte 1 picks text 112 onward.
		if(saveSlots[selectedIndex][0]!=0){
			y=y+3+(lineHeight>>1);
			g.drawString(Text.get(112+saveSlots[selectedIndex][1]) , centerX, y, Graphics.TOP | Graphics.HCENTER);
			y=y+lineHeight;
			g.drawString(Text.format(35, String.valueOf(saveSlots[selectedIndex][2])) , centerX, y, Graphics.TOP | Graphics.HCENTER);
		}else{
			y=y+lineHeight;
			g.drawString(Text.get(92) , centerX, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void drawSaveLoadScreen(Graphics g) {
		clearScreen(g);
		String text;
		int barWidth = 100;
		// With the default 128-pixel width the bar starts at (128-100)>>1 = 14.
		int left = (screenWidth - barWidth)>>1;
		text = Text.get(20);
		if(screenState==20){
			text = Text.get(21);
		}
		int y = centerY+10;
		if(portraitImages[0]!=null){
			g.drawImage(portraitImages[0], left, y,  Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0xffffff);
			// The label starts 53 pixels into the bar, just past the middle, when the bar image is
			// present.
			g.drawString(text, left + 50 + 3, y, Graphics.BOTTOM | Graphics.LEFT);
		}else{
			g.setColor(0xffffff);
			g.drawString(text, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
		y+=2;
		g.setColor(0x6ecc);
		g.fillRect(left -2, y, barWidth+4, 8);
		g.setColor(0xeef0f1);
		g.fillRect(left -1, y+1, barWidth+2, 6);
		g.setColor(0x6ecc);
		// timer is the filled width in pixels, so it must stay within 0..100 to stay inside
		// the frame.
		g.fillRect(left, y+2, timer, 4);

	}

	// Maps a key code to the game's key bit.
	private final int getKeyMask(final int keyCode)
	{
		switch (keyCode)
		{
			// -7 and -6 are the FullCanvas soft key codes.
			case -7:
				return 2048;

			case -6:
				return 1024;

			case Canvas.KEY_POUND:
				return 524288;

			case Canvas.KEY_STAR:
				return 262144;

			// Digit keys are tested before game actions, so 2, 8, 4, 6 and 5 give the same bits as
			// UP, DOWN, LEFT, RIGHT and FIRE.
			case Canvas.KEY_NUM0:
				return 32;

			case Canvas.KEY_NUM1:
				return 64;

			case Canvas.KEY_NUM2:
				return 1;

			case Canvas.KEY_NUM3:
				return 128;

			case Canvas.KEY_NUM4:
				return 4;

			case Canvas.KEY_NUM5:
				return 16;

			case Canvas.KEY_NUM6:
				return 8;

			case Canvas.KEY_NUM7:
				return 256;

			case Canvas.KEY_NUM8:
				return 2;

			case Canvas.KEY_NUM9:
				return 512;

			default: break;
		}

		// If Key code mappings didn't match, check the gameAction mappings
		switch (getGameAction(keyCode))
		{
			case Canvas.UP:
				return 1;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.DOWN:
				return 2;
			case Canvas.FIRE:
				return 16;
			default:
				break;

		}
		return 0;
	}	

   /**
    * Inverse of getKeyMask for the digit bits 1..512. Any other value, including the soft key and
    * # or * bits, leaves keyCode at 0.
    */
   public final String getKeyMaskName(final int mask)
    {
        int keyCode = 0;

        switch (mask)
        {
            case 1:
                keyCode = Canvas.KEY_NUM2;  //       0000 0000 0000 0000 0000 0000 0000 0001;
                break;

            case 2:
                keyCode = Canvas.KEY_NUM8;  //       0000 0000 0000 0000 0000 0000 0000 0010;
                break;

            case 4:
                keyCode = Canvas.KEY_NUM4;  //       0000 0000 0000 0000 0000 0000 0000 0100;
                break;

            case 8:
                keyCode = Canvas.KEY_NUM6;  //       0000 0000 0000 0000 0000 0000 0000 1000;
                break;

            case 16:
                keyCode = Canvas.KEY_NUM5;  //       0000 0000 0000 0000 0000 0000 0001 0000;
                break;

            case 256:
                keyCode = Canvas.KEY_NUM7;  //     0000 0000 0000 0000 0000 0001 0000 0000;
                break;

            case 512:
                keyCode = Canvas.KEY_NUM9;  //     0000 0000 0000 0000 0000 0010 0000 0000;
                break;

            case 64:
                keyCode = Canvas.KEY_NUM1;  //     0000 0000 0000 0000 0000 0000 0100 0000;
                break;

            case 128:
                keyCode = Canvas.KEY_NUM3;  //     0000 0000 0000 0000 0000 0000 1000 0000;
                break;

            case 32:
                keyCode = Canvas.KEY_NUM0;  //     0000 0000 0000 0000 0000 0000 0010 0000;
                break;

            default:
                break;

        }
		return this.getKeyName(keyCode);
    }

    /**
     * While paused, every key but '*' is swallowed and reaches neither pressKey nor the code
     * check.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            // only '*' resumes
            if (keyCode == Canvas.KEY_STAR) {
                paused = false;
                resumeDelay = 60;
            }
            return;
        }
        int action = getKeyMask(keyCode);
        pressKey(action);
        checkCheatCode(keyCode, action);
    }

    /**
     * Actions are bit flags. heldKeys tracks all held keys, and pressedKeys latches presses until
     * consumeKey. latestKey keeps only the latest press, with its time.
     */
    public final void pressKey(int action) {
        latestKey = action;
        lastTime = System.currentTimeMillis();
        heldKeys |= action;
        pressedKeys |= action;
    }

    public final void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        latestKey = 0;
    }

    public final boolean consumeKey(int action) {
        boolean result = (pressedKeys & action) != 0;
        pressedKeys &= (~action);
        return result;
    }

    /**
     * True only when action is the latest press and has lasted at least 400 ms. A newer press or its
     * release ends it.
     */
    public final boolean isKeyHeldLong(int action) {
        if (latestKey == action) {
            long now = System.currentTimeMillis();
            if (now - lastTime >= 400) {

                return true;
            }
        }
        return false;
    }

    public final void keyReleased(int keyCode) {
        int action = getKeyMask(keyCode);

        releaseKey(action);
    }

    /**
     * Releasing an older key leaves latestKey on the newer one.
     */
    public final void releaseKey(int action) {
        if (action == latestKey) {
            latestKey = 0;
        }
        heldKeys &= (~action);
    }

    /**
     * Each action is appended as decimal text. The buffer is kept only while it is a proper prefix
     * of some code, so a full match or a wrong key clears it. codeBuffer must exist before the
     * first key press. A code matched outside its state only clears the buffer.
     */
    public final void checkCheatCode(int keyCode, int action) {
        int matching = 0;
        codeBuffer.append(action);
        String typed = codeBuffer.toString();
        for (int codeIndex = 0; codeIndex < codeStrings.length; codeIndex++) {
            if (typed.equals(codeStrings[codeIndex])) {
                if (codeIndex == 0) {
                    if (screenState == 11 && battlePhase == Unit.SIDE_PLAYER) {
                        Effects.showMessage(6, new StringBuffer().append(Text.get(93)).append(Text.get(94)).toString(), 2, 0, 16777215, 16776960);
                        int size = Unit.allUnits.size();
                        for (int k = 0; k < size; k++) {
                            Unit unit;
                            // Only active units of side 2 get the effect, placed 24 px below their
                            // position.
                            if ((unit = (Unit) Unit.allUnits.elementAt(k)).alive && unit.side == Unit.SIDE_ENEMY) {
                                Effects.spawnEffect(3, unit.pixelX, unit.pixelY + Unit.CELL, 0, unit.unitId);
                            }
                        }
                    }
                } else if (codeIndex == 1 && screenState == 7 && menuType == 2) {
                    Effects.showMessage(6, new StringBuffer().append(Text.get(93)).append(Text.get(95)).toString(), 2, 0, 16777215, 16776960);
                    confirmPending = true;
                }
            } else if (codeStrings[codeIndex].startsWith(typed)) {
                matching = 1;
            }
        }
        // no code can still match: start over
        if (matching == 0) {
            codeBuffer = new StringBuffer();
        }
    }

    /**
     * The box is two text lines plus 10 px padding, for example 40 px with lineHeight 15, and it
     * rests on bottom. While animOffsetY is non-zero only the box is drawn, inset by animOffsetY
     * on every side.
     */
    public final void drawDialog(Graphics graphics, int left, int bottom, boolean noPortrait) {
        int boxHeight = 2 * lineHeight + 10;
        int boxTop = bottom - boxHeight;
        if (Unit.speaker != null) {
            if (Unit.speaker.side == Unit.SIDE_ENEMY) {
                drawPanel(graphics, 0 + scrollY, boxTop + scrollY, screenWidth - (scrollY << 1), boxHeight - (scrollY << 1), 0);
            } else {
                drawPanel(graphics, 0 + scrollY, boxTop + scrollY, screenWidth - (scrollY << 1), boxHeight - (scrollY << 1), 1);
            }
        } else {
            drawTwoToneBox(graphics, 0 + scrollY, boxTop + scrollY, screenWidth - (scrollY << 1), boxHeight - (scrollY << 1), 11711154, 16777164);
        }
        // still animating in
        if (scrollY != 0) {
            return;
        }
        int textX;
        int color;
        if (Unit.speaker == null) {
            textX = 5;
            color = 6697728;
        } else {
            if (noPortrait) {
                textX = 5;
            } else if (Unit.speaker.side == Unit.SIDE_ENEMY) {
                textX = 5;
            } else {
                // Side-2 speakers and dialogs without a portrait keep text at the left. Other
                // speakers right-align it so the left side stays free for the portrait.
                textX = screenWidth - textWrapWidth - 5;
            }
            color = 16777215;
        }
        int length = Text.lines.length;
        int textY = boxTop + 5;
        // Shows at most visibleRows lines starting at firstLine, and stops at the end of
        // Text.lines.
        if (textFading) {
            color = blendColor(13158, color, textFadeLevel, 16);
        }
        for (int line = firstLine; line < firstLine + visibleRows && line < length; line++) {
            graphics.setColor(color);
            graphics.drawString(Text.lines[line], textX, textY, Graphics.TOP | Graphics.LEFT);
            textY += lineHeight;
        }
        if (Unit.speaker == null) {
            return;
        }
        if (noPortrait) {
            return;
        }
        // no portrait: show the speaker's name in a tab above the box
        if (Unit.speaker.portrait == -1) {
            int stringWidth = font.stringWidth(Unit.speaker.name);
            int labelX;
            int labelY;
            if (Unit.speaker.side == Unit.SIDE_ENEMY) {
                labelX = screenWidth - stringWidth - 2;
                // The tab sits directly above the box. The outer fill adds a 1 px border.
                labelY = bottom - boxHeight - lineHeight - 2;
                graphics.setColor(15842492);
                graphics.fillRect(labelX - 1, labelY - 1, stringWidth + 2 + 2, lineHeight + 1 + 2);
                graphics.setColor(11220020);
                graphics.fillRect(labelX, labelY, stringWidth + 2, lineHeight + 1);
            } else {
                labelX = 2;
                labelY = bottom - boxHeight - lineHeight - 2;
                graphics.setColor(12245223);
                graphics.fillRect(1, labelY - 1, stringWidth + 2 + 2, lineHeight + 1 + 2);
                graphics.setColor(4879773);
                graphics.fillRect(2, labelY, stringWidth + 2, lineHeight + 1);
            }
            graphics.setColor(16777215);
            graphics.drawString(Unit.speaker.name, labelX + 1, labelY + 1, 0);
            return;
        }
        int portraitY = bottom - 3;
        // Portraits are loaded on first use and cached, so portrait must be 0 to 5.
        if (portraitImages[Unit.speaker.portrait] == null) {
            portraitImages[Unit.speaker.portrait] = loadImage(new StringBuffer().append("portraits").append(Unit.speaker.portrait).toString());
        }
        if (Unit.speaker.side == Unit.SIDE_ENEMY) {
            int portraitX = screenWidth - 3;
            graphics.drawImage(portraitImages[Unit.speaker.portrait], portraitX, portraitY, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        graphics.drawImage(portraitImages[Unit.speaker.portrait], 3, portraitY, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawCursor(Graphics graphics, int x, int y) {
        drawCursorAnchored(graphics, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Attack takes priority over blocked. Both are centred on x + 12, y + 12 and ignore anchor.
     * Only the normal cursor uses anchor, and cursorFrame picks one of its two frames.
     */
    public final void drawCursorAnchored(Graphics graphics, int x, int y, int anchor) {
        if (battleActive) {
            if (blinkOn) {
                graphics.drawImage(cursorFrames[3], x + 12, y + 12, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            graphics.drawImage(cursorFrames[4], x + 12, y + 12, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if (cursorOnUnit) {
            graphics.drawImage(cursorFrames[2], x + 12, y + 12, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if (blinkOn) {
            graphics.drawImage(cursorFrames[0], x, y, anchor);
            return;
        }
        graphics.drawImage(cursorFrames[1], x, y, anchor);
    }

    /**
     * Restores the default layout. Minus binds tighter than shift, so listX is (128 - 100) >> 1 =
     * 14 for menuWidth 100. The info box fills the bottom third: 42 px high at y 84 on a 128 px
     * screen.
     */
    private static final void resetMenuLayout() {
        itemCount = 0;
        itemHeights = null;
        itemOffsets = null;
        menuTexts = null;
        itemValues = null;
        scrollOffset = 0;
        scrollLimit = 0;
        listWidth = centerX;
        listX = screenWidth - listWidth >> 1;
        descriptionLines = null;
        infoWidth = centerX - 4;
        infoHeight = screenHeight / 3;
        infoX = 2;
        infoY = screenHeight - infoHeight - 2;
        infoScroll = 0;
        infoTextHeight = 0;
        selectedIndex = 0;
    }

    // negative arguments keep the default layout
    private static final void layoutMenu(int x, int y, int width, int height, String[] items, byte[] values, int boxX, int boxY, int boxWidth, int boxHeight, String[] descriptions) {
        resetMenuLayout();
        if (descriptions == null) {
            listHeight = Game.screenHeight * 4 / 5;
            listY = Game.screenHeight - listHeight >> 1;
        } else {
            listHeight = Game.screenHeight * 2 / 3 - 7;
            listY = 2;
        }
        if (width >= 0) {
            listWidth = width;
        }
        if (height >= 0) {
            listHeight = height;
        }
        if (x >= 0) {
            listX = x;
        }
        if (y >= 0) {
            listY = y;
        }
        if (boxWidth >= 0) {
            infoWidth = boxWidth;
        }
        if (boxHeight >= 0) {
            infoHeight = boxHeight;
        }
        if (boxX >= 0) {
            infoX = boxX;
        }
        if (boxY >= 0) {
            infoY = boxY;
        }
        layoutMenuLines(items, values);
        // A short list shrinks the viewport to its content.
        if (listHeight > scrollLimit) {
            listHeight = scrollLimit;
        }
        layoutDescriptions(descriptions);
    }

    /**
     * Wraps each item to listWidth, so listWidth must be final before this call. Offsets are
     * running sums: items of 1 and 2 lines with baselineOffset 16 give heights 16 and 32, offsets 0
     * and 16, and scrollLimit 48. Shorts cap the total height at 32767.
     */
    private static final void layoutMenuLines(String[] items, byte[] values) {
        // A null list leaves menuTexts null, which hides the list and makes both scroll methods
        // return at once.
        if (items == null) {
            menuTexts = null;
            return;
        }
        int i = 0;
        itemCount = items.length;
        itemOffsets = new short[itemCount];
        itemHeights = new short[itemCount];
        menuTexts = new String[itemCount][];
        short offset = 0;
        scrollLimit = 0;
        while (i < itemCount) {
            menuTexts[i] = Text.wrapText(items[i], listWidth, font);
            int lineCount = menuTexts[i].length;
            itemHeights[i] = (short) (lineCount * baselineOffset);
            itemOffsets[i] = offset;
            offset += itemHeights[i];
            i++;
        }
        scrollLimit = offset;
        // Values of the wrong length are dropped, so no numbers are drawn at all.
        if ((values == null) || (values.length == items.length)) {
            itemValues = values;
        } else {
            itemValues = null;
        }
    }

    private static final void layoutDescriptions(String[] descriptions) {
        if (descriptions == null) {
            infoTextHeight = 0;
            descriptionLines = null;
            return;
        }
        descriptionLines = new String[descriptions.length][];
        for (int i = 0; i < descriptions.length; i++) {
            descriptionLines[i] = Text.wrapText(descriptions[i], infoWidth - 4, font);
        }
        measureDescription();
    }

    /**
     * Runs whenever the selection changes. It restarts description scrolling at the top and
     * measures the selected description. A single description, or no list, always measures the
     * first one. With no descriptions nothing changes.
     */
    private static void measureDescription() {
        if ((descriptionLines != null) && (descriptionLines.length > 0)) {
            infoScroll = 0;
            int lineCount = descriptionLines[0].length;
            if ((menuTexts != null) && (descriptionLines.length > 1) && (selectedIndex < descriptionLines.length)) {
                lineCount = descriptionLines[selectedIndex].length;
            }
            infoTextHeight = baselineOffset * lineCount;
            return;
        }
    }

    private static final void scrollMenuUp() {
        if (menuTexts == null) {
            return;
        }
        // wrap around to the last item
        if (selectedIndex <= 0) {
            // The byte cast limits menus to 127 items.
            selectedIndex = (byte) (itemCount - 1);
            if (itemCount > 1) {
                // Aligns the last item's bottom with the viewport's bottom. A single item keeps
                // the current offset.
                scrollOffset = itemOffsets[selectedIndex] + itemHeights[selectedIndex] - listHeight;
            }
            measureDescription();
            return;
        }
        // scroll within a tall item before moving the selection
        if ((itemHeights[selectedIndex] >= listHeight) && (itemOffsets[selectedIndex] < scrollOffset + (listHeight >> 1))) {
            scrollOffset -= 3;
            return;
        }
        if (itemHeights[selectedIndex - 1] > listHeight) {
            if (scrollOffset > itemOffsets[(selectedIndex - 1)] - (listHeight >> 1) - 3) {
                scrollOffset = itemOffsets[selectedIndex] - (listHeight >> 1) - 3;
            }
        } else if (itemOffsets[(selectedIndex - 1)] < scrollOffset) {
            scrollOffset = itemOffsets[(selectedIndex - 1)];
        }
        selectedIndex--;
        measureDescription();
    }

    private static final void scrollMenuDown() {
        if (menuTexts == null) {
            return;
        }
        // scroll within a tall item before moving the selection
        if ((itemHeights[selectedIndex] > listHeight) && (itemOffsets[selectedIndex] + itemHeights[selectedIndex] > scrollOffset + (listHeight >> 1))) {
            scrollOffset += 3;
            return;
        }
        // wrap around to the first item
        if (selectedIndex >= itemCount - 1) {
            selectedIndex = 0;
            // Offsets start at 0, so this returns to the top.
            scrollOffset = itemOffsets[selectedIndex];
            measureDescription();
            return;
        }
        // A tall next item is entered with its top 3 px above the viewport's middle. The view only
        // moves down here.
        if (itemHeights[(selectedIndex + 1)] >= listHeight) {
            if (scrollOffset < itemOffsets[(selectedIndex + 1)] - (listHeight >> 1) + 3) {
                scrollOffset = itemOffsets[(selectedIndex + 1)] - (listHeight >> 1) + 3;
            }
        } else if (itemOffsets[(selectedIndex + 1)] + itemHeights[(selectedIndex + 1)] > scrollOffset + listHeight) {
            scrollOffset = itemOffsets[(selectedIndex + 1)] + itemHeights[(selectedIndex + 1)] - listHeight;
        }
        selectedIndex++;
        measureDescription();
    }

    /**
     * The slide offsets shift the content through translate. The translate is undone before the
     * clip is reset.
     */
    private static final void paintMenu(Graphics gr) {
        gr.translate(-scrollX, -scrollY);
        if (menuTexts != null) {
            paintItems(gr, listX, listY, listWidth, listHeight);
        }
        if (descriptionLines != null) {
            paintDescription(gr, selectedIndex, infoX, infoY, infoWidth, infoHeight);
        }
        gr.translate(scrollX, scrollY);
        gr.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // slide the menu in
        if (scrollY > 0) {
            // The offset falls 40 px per frame and stops at 0, for example 100, 60, 20, 0.
            scrollY -= 40;
            if (scrollY < 0) {
                scrollY = 0;
            }
        }
        if (scrollX > 0) {
            scrollX -= 40;
            if (scrollX < 0) {
                scrollX = 0;
            }
        }
    }

    /**
     * The frame is always drawn. Text is drawn only when index names an existing description,
     * shifted up by infoScroll and clipped to the box.
     */
    private static void paintDescription(Graphics gr, int index, int x, int y, int w, int h) {
        gr.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawFrame(gr, x - 1, y - 1, w + 1, h + 1);
        gr.setClip(x, y, w, h);
        if ((descriptionLines == null) || (index >= descriptionLines.length) || (index < 0)) {
            return;
        }
        String[] lines = descriptionLines[index];
        if (lines == null) {
            return;
        }
        gr.setFont(font);
        gr.setColor(16777215);
        int textY = y - infoScroll;
        int i = 0;
        int lineCount = lines.length;
        for (; i < lineCount; textY += baselineOffset) {
            gr.drawString(lines[i], x + 2, textY, Graphics.TOP | Graphics.LEFT);
            i++;
        }
    }

    /**
     * Draws only the rows that overlap the viewport, with the selected row highlighted.
     */
    private static final void paintItems(Graphics gr, int x, int y, int w, int h) {
        gr.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawFrame(gr, x - 1, y - 1, w + 1, h + 1);
        gr.setClip(x, y, w, h);
        // Screen y of the current row. It starts scrollOffset above y and grows by every row's
        // height, whether the row is skipped or drawn.
        int rowY = y - scrollOffset;
        int i = 0;
        int viewBottom = scrollOffset + h;
        int textX = x + 4;
        gr.setColor(16777215);
        int rowTop = 0;
        gr.setFont(font);
        for (; i < itemCount; i++) {
            int lineCount = menuTexts[i].length;
            short rowHeight = itemHeights[i];
            // Rows ending above the viewport are only counted, not drawn.
            if (rowTop + rowHeight < scrollOffset) {
                rowY += rowHeight;
                rowTop += rowHeight;
            } else {
                // Stop once a row starts past the viewport's bottom edge, which is scrollOffset +
                // h in list coordinates.
                if (rowTop > viewBottom) {
                    break;
                }
                if (i == selectedIndex) {
                    gr.setColor(15885602);
                    gr.fillRect(x + 1, rowY, w - 2, rowHeight);
                    gr.setColor(16777215);
                } else {
                    gr.setColor(16777215);
                }
                // grey out entries the unit cannot use
                if ((menuType == 12) || (Unit.menuMode == 3) || (Unit.menuMode == 6)) {
                    Unit unit = null;
                    if (menuType == 12) {
                        unit = activeActor;
                    }
                    if ((Unit.menuMode == 3) || (Unit.menuMode == 6)) {
                        unit = Unit.selectedUnit;
                    }
                    // getListItemId(i) only lines up with the rows when availableItems has one entry
                    // per row. Weapon group 64 is never greyed.
                    if ((unit != null) && (availableItems != null) && (availableItems.size() == itemCount)) {
                        byte itemId = getListItemId(i);
                        if (!unit.hasEquipFlag(Unit.getWeaponGroup(itemId)) && (Unit.getWeaponGroup(itemId) != Unit.GROUP_ANY)) {
                            gr.setColor(10526880);
                        }
                    }
                }
                int line = 0;
                for (; line < lineCount; line++) {
                    // The value is drawn right-aligned, on the row's first line only.
                    if ((line == 0) && (itemValues != null)) {
                        gr.drawString(String.valueOf(itemValues[i]), x + w - 3, rowY, Graphics.TOP | Graphics.RIGHT);
                    }
                    gr.drawString(menuTexts[i][line], textX, rowY, Graphics.TOP | Graphics.LEFT);
                    rowY += baselineOffset;
                }
                rowTop += rowHeight;
            }
        }
        // The scrollbar appears only when the content is taller than the viewport.
        if (h < scrollLimit) {
            drawScrollBar(gr, x, y, w, h);
        }
    }

    private static final void drawScrollBar(Graphics gr, int x, int y, int w, int h) {
        // Guards the divisions below. The thumb starts scrollOffset * h / scrollLimit px down and
        // is h * h / scrollLimit + 1 px long. With h 78, scrollLimit 156 and scrollOffset 39, it
        // starts 19 px down and is 40 px long.
        if (scrollLimit == 0) {
            return;
        }
        int barX = x + w + 1 + 0;
        gr.setClip(barX - 1, y - 2, 5, h + 4);
        drawFrame(gr, barX - 1, y - 1, 3, h + 1);
        gr.setClip(barX, y, 2, h);
        int thumbOffset = scrollOffset * h / scrollLimit;
        int thumbLength = h * h / scrollLimit + 1;
        int thumbY = y + thumbOffset;
        gr.setColor(12245223);
        gr.fillRect(barX, thumbY, 2, thumbLength);
    }

    /**
     * Each key shows one quarter-width frame. The clip limits drawing to the key's corner, and the
     * image is shifted left by the frame index times the frame width. leftSoftKey picks the left
     * key's frame and rightSoftKey the right key's.
     */
    public static final void drawSoftKeys(Graphics gr, int bottom) {
        int frameWidth = 0;
        int frameHeight = 0;
        // the image holds four frames side by side
        int frameCount = 4;
        if (softKeyImage != null) {
            frameWidth = softKeyImage.getWidth() / frameCount;
            frameHeight = softKeyImage.getHeight();
        }
        if (hasLeftCommand) {
            gr.setClip(0, bottom - frameHeight, frameWidth, frameHeight);
            gr.drawImage(softKeyImage, 0 - leftSoftKey * frameWidth, bottom, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (hasRightCommand) {
            gr.setClip(Game.screenWidth - frameWidth, bottom - frameHeight, frameWidth, frameHeight);
            gr.drawImage(softKeyImage, Game.screenWidth - frameWidth - rightSoftKey * frameWidth, bottom, Graphics.BOTTOM | Graphics.LEFT);
        }
        gr.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Linear blend per channel from fromColor (alpha 0) to toColor (alpha equal to max). Example: fromColor 0x000000,
     * toColor 0xFFFFFF, alpha 8, max 16 gives 0x7F7F7F. A red delta can reach 0xFF0000, so alpha above
     * 128 overflows int.
     */
    public static final int blendColor(int fromColor, int toColor, int alpha, int max) {
        if (alpha == 0) {
            return fromColor;
        }
        if (alpha == max) {
            return toColor;
        }
        int red1 = fromColor & 0xFF0000;
        int green1 = fromColor & 65280;
        int blue1 = fromColor & 255;
        int red2 = toColor & 0xFF0000;
        int green2 = toColor & 65280;
        int blue2 = toColor & 255;
        // The mask drops the bits that the division pushes into the lower channels.
        red1 += (red2 - red1) * alpha / max & 16711680;
        green1 += (green2 - green1) * alpha / max & 65280;
        blue1 += (blue2 - blue1) * alpha / max;
        return red1 | green1 | blue1;
    }

    /**
     * style must be 0 or 1, which picks one of two groups of four colours. The body fill comes
     * first, then the top two quarter bands over it. The corner image is pinned inside each corner
     * by matching anchors.
     */
    public static final void drawPanel(Graphics gr, int x, int y, int w, int h, int style) {
        int colorBase = style * 4;
        int bandY = 0;
        // four colours per style: top band, second band, body, border
        int[] colors = {6820140, 9903427, 11220020, 15842492, 2642811, 3629705, 4879773, 12245223};
        bandY = y;
        int bandHeight = h >> 2;
        gr.setColor(colors[(colorBase + 2)]);
        gr.fillRect(x, bandY, w, h);
        gr.setColor(colors[colorBase]);
        gr.fillRect(x, bandY, w, bandHeight);
        bandY += bandHeight;
        gr.setColor(colors[(colorBase + 1)]);
        gr.fillRect(x, bandY, w, bandHeight);
        int borderIndex = colorBase + 3;
        gr.setColor(colors[borderIndex]);
        gr.drawRect(x + 1, y + 1, w - 2, h - 3);
        gr.drawRect(x + 2, y + 2, w - 4, h - 5);
        gr.drawImage(cornerImage, x, y, 0);
        gr.drawImage(cornerImage, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        gr.drawImage(cornerImage, x + w, y, Graphics.TOP | Graphics.RIGHT);
        gr.drawImage(cornerImage, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);

    }

    /**
     * The box spans screenWidth from x, and text is inset 9 px. The more-text indicator sits at
     * the bottom-right corner.
     */
    public final void drawTextBox(Graphics gr, int x, int y, int w, int h) {
        int textX = 0;
        int textY = 0;
        int bottom = 0;
        textX = x;
        textY = y;
        fillFrame(gr, textX, textY, Game.screenWidth, h);
        if (hasMoreText) {
            bottom = textY + h;
            gr.drawImage(arrowImages[1], Game.screenWidth, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        }
        textX += 9;
        textY += 1;
        if (Text.lines == null) {
            return;
        }
        int lineCount = Text.lines.length;
        gr.setColor(16777215);
        for (int i = firstLine; i < firstLine + visibleRows && i < lineCount; i++) {
            gr.drawString(Text.lines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
            textY += lineHeight;
        }
    }

    /**
     * Clamping order matters: move up to fit, widen to the text width plus 2, then move left, so
     * the widened label still fits on screen.
     */
    public final void drawLabel(Graphics gr, String text, int x, int y, int w, int h, boolean highlighted) {
        int fillColor = 0;
        int frameColor = 0;
        if (y + h > Game.screenHeight) {
            y = Game.screenHeight - h;
        }
        int minWidth;
        if ((minWidth = font.stringWidth(text) + 2) > w) {
            w = minWidth;
        }
        if (x + w > Game.screenWidth) {
            x = Game.screenWidth - w;
        }
        if (highlighted) {
            fillColor = 4879773;
            frameColor = 12245223;
        } else {
            fillColor = 3368550;
            frameColor = 10526884;
        }
        gr.setColor(fillColor);
        gr.fillRect(x, y, w, h);
        gr.setColor(frameColor);
        gr.drawRect(x + 1, y + 1, w - 2, h - 2);
        gr.drawString(text, x + (w >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
    }

    public final void fillFrame(Graphics gr, int x, int y, int w, int h) {
        gr.setColor(4879773);
        gr.fillRect(x, y, w, h);
        gr.setColor(12245223);
        gr.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * The fill spreads 1 px past the rect on every side. drawRect covers w + 1 by h + 1 pixels, so
     * callers pass x - 1, y - 1, w + 1, h + 1 to frame an area.
     */
    public static final void drawFrame(Graphics gr, int x, int y, int w, int h) {
        gr.setColor(4879773);
        gr.fillRect(x - 1, y - 1, w + 3, h + 3);
        gr.setColor(12245223);
        gr.drawRect(x, y, w, h);
    }

    /**
     * The 5 px overhang past both screen edges hides the side borders, leaving only the top and
     * bottom ones.
     */
    public static final void drawBar(Graphics gr, int y, int h) {
        drawBevelFrame(gr, -5, y, Game.screenWidth + 10, h);
    }

    /**
     * Three nested fills give a 1 px dark edge, a 2 px light ring and a dark interior.
     */
    public static final void drawBevelFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(4879773);
        g.fillRect(x, y, w, h);
        g.setColor(12245223);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(4879773);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }

    /**
     * Same layering as drawBevelFrame, with the caller's colours.
     */
    public static final void drawTwoToneBox(Graphics g, int x, int y, int w, int h, int innerColor, int borderColor) {
        g.setColor(borderColor);
        g.fillRect(x, y, w, h);
        g.setColor(innerColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(borderColor);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }

    public static final void fillScreen(Graphics gr, int color) {
        gr.setColor(color);
        gr.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static final void clearScreen(Graphics gr) {
        gr.setColor(13158);
        gr.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static final int randomInRange(int min, int max) {
        int nextInt;
        if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        // For max >= min the result lies in [min, max]; randomInRange(1, 6) gives 1..6.
        return nextInt % (max - min + 1) + min;
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final Image loadImage(final String name) {
        Image image = null;
        try {
            byte[] bytes;
            if ((bytes = findResource(new StringBuffer().append(name).append(
                    ".png").toString())) == null) {
                // Outside the pack the image is read from the jar root. A failed load is
                // swallowed, and the method then returns null.
                image = Image.createImage(new StringBuffer().append("/")
                        .append(name).append(".png").toString());
            } else {
                image = Image.createImage(bytes, 0, bytes.length);
            }
        } catch (Exception e1) {
        }
        return image;
    }

    public static final Image loadTintedImage(final String name,
            final int tint) {
        byte[] source = null;
        try {
            source = findResource(new StringBuffer().append(name).append(".png")
                    .toString());
        } catch (Exception e1) {
        }
        if (source == null) {
            source = readResourceBytes(name);
        }
        // tintPalette gets a copy, so whatever it does to the bytes never reaches the shared
        // resourceData entry used by later loads.
        final byte[] copy = new byte[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        Text.tintPalette(copy, tint);
        return Image.createImage(copy, 0, copy.length);
    }

    // Reads the packed resource index and data from /1.pak once.
    public static final void loadResources(final String name,
            final boolean skip, final int index) throws Exception {
        if (skip) {
            return;
        }
        // The pack is read only on the first call; later calls keep the arrays already loaded.
        if (resourceNames == null) {
            resourceNames = null;
            final InputStream resourceAsStream = GameMIDlet.instance
                    .getClass().getResourceAsStream("/1.pak");
            DataInputStream stream;
            short entryCount;
            // Pack layout: a short entry count, then a UTF name and a short size for each entry,
            // then the data blocks in the same order. Sizes are read signed, so an entry must stay
            // at or below 32767 bytes.
            resourceNames = new String[entryCount = (stream = new DataInputStream(
                    resourceAsStream)).readShort()];
            final int[] sizes = new int[entryCount];
            for (int i = 0; i < entryCount; ++i) {
                resourceNames[i] = stream.readUTF();
                sizes[i] = stream.readShort();
            }
            resourceData = null;
            resourceData = new byte[resourceNames.length][];
            for (int i = 0; i < entryCount; ++i) {
                resourceData[i] = new byte[sizes[i]];
                stream.readFully(resourceData[i]);
            }
            stream.close();
        }
    }

    public static final byte[] findResource(final String name)
            throws Exception {
        // Returns null when the pack has not been loaded or holds no entry with this exact name,
        // and callers then fall back to the jar resource. Image names are stored with their ".png"
        // suffix.
        if (resourceNames == null) {
            return null;
        }
        int length = resourceNames.length;
        for (int i = 0; i < length; ++i) {
            if (name.equals(resourceNames[i])) {
                return resourceData[i];
            }
        }
        return null;
    }

    public static final InputStream openResource(final String name)
            throws Exception {
        byte[] bytes;
        if ((bytes = findResource(name)) == null) {
            return GameMIDlet.instance.getClass()
                    .getResourceAsStream(
                            new StringBuffer().append("/").append(name)
                                    .toString());
        }
        return new ByteArrayInputStream(bytes);
    }

    public static final int readFully(final byte[] target,
            final InputStream stream) throws Exception {
        int total = 0;
        int length = target.length;
        final byte[] buffer = new byte[512];
        // Reads at most 512 bytes at a time and stops early at end of stream, so the count
        // returned can be lower than target.length. A 1200-byte target is filled by reads of 512,
        // 512 and 176.
        while (length > 0) {
            int chunk;
            if (length > 512) {
                chunk = 512;
            } else {
                chunk = length;
            }
            final int read;
            if ((read = stream.read(buffer, 0, chunk)) < 0) {
                break;
            }
            System.arraycopy(buffer, 0, target, total, read);
            length -= read;
            total += read;
        }
        return total;
    }

    public static final byte[] readResourceBytes(String name) {
        // Resources longer than 10000 bytes are cut to their first 10000 bytes.
        byte[] bytes = new byte[10000];
        try {
            final InputStream resourceAsStream = GameMIDlet.instance
                    .getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(name)
                                    .append(".png").toString());
            final int count = readFully(bytes, resourceAsStream);
            resourceAsStream.close();
            // Trimmed to the byte count actually read, so createImage sees only the file's bytes.
            final byte[] trimmed = new byte[count];
            System.arraycopy(bytes, 0, trimmed, 0, count);
            bytes = trimmed;
        } catch (Exception e1) {
        }
        return bytes;
    }

    public static final byte[] readRecord(final String name,
            final int index) throws Exception {
        RecordStore store;
        if ((store = RecordStore.openRecordStore(name, true))
                .getNumRecords() == 0) {
            store.closeRecordStore();
            return null;
        }
        // Record store IDs start at 1, so slot 0 is record 1.
        try {
            return store.getRecord(index + 1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static final void writeRecord(final String name,
            final int index, final byte[] data) throws Exception {
        RecordStore store;
        int numRecords;
        // Record IDs are taken to run from 1 without gaps, so slot index lives at ID index + 1.
        // With 1 record and index 3, two empty records become IDs 2 and 3, and the data is added
        // as ID 4.
        if ((numRecords = (store = RecordStore.openRecordStore(name, true))
                .getNumRecords()) <= index) {
            // pad with empty records up to the requested slot
            while (numRecords < index) {
                store.addRecord(null, 0, 0);
                numRecords++;
            }
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(index + 1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * The write order here is the save format; loadState must read the same fields in the same
     * order and with the same widths.
     */
    public final byte[] saveState() throws Exception {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeByte(Unit.cursor.gridX);
        out.writeByte(Unit.cursor.gridY);
        out.writeBoolean(confirmPending);
        out.writeBoolean(hintsEnabled);
        out.writeBoolean(firstIntroPass);
        out.writeByte(lostUnitCount);
        out.writeShort(turnCounter);
        out.writeByte(moveDelay);
        Effects.savedScriptStep = scriptStep;
        out.writeInt(Effects.savedScriptStep);
        out.writeByte(currentStage);
        out.writeByte(stageTurn);
        out.writeInt(Unit.funds);
        out.writeInt(Effects.usedTileEvents);
        out.writeInt(Effects.zoom);
        // List counts take one byte and loadState reads them back signed, so each list has to stay
        // at or below 127 entries to load back in full. battleMode is likewise cut to one byte.
        out.writeByte(Unit.partyItems.size());
        int size = Unit.partyItems.size();
        for (int i = 0; i < size; ++i) {
            final byte[] pair = (byte[]) Unit.partyItems.elementAt(i);
            out.writeByte(pair[0]);
            out.writeByte(pair[1]);
        }
        out.writeByte(Unit.allUnits.size());
        final int unitCount = Unit.allUnits.size();
        for (int i = 0; i < unitCount; ++i) {
            final Unit unit = (Unit) Unit.allUnits.elementAt(i);
            out.writeByte(unit.unitId);
            out.writeByte(unit.jobType);
            out.writeByte(unit.level);
            out.writeByte(unit.experience);
            out.writeByte(unit.side);
            out.writeByte(unit.strength);
            out.writeByte(unit.speed);
            out.writeByte(unit.skill);
            out.writeByte(unit.luck);
            out.writeByte(unit.maxHp);
            out.writeByte(unit.currentHp);
            out.writeByte(unit.magic);
            out.writeByte(unit.maxMp);
            out.writeByte(unit.weaponId);
            out.writeInt(unit.equipMask);
            out.writeByte(unit.statusBits);
            out.writeBoolean(unit.alive);
            out.writeByte(unit.gridX);
            out.writeByte(unit.gridY);
            out.writeByte(unit.moveLeft);
            out.writeByte(unit.defense);
            out.writeByte(unit.tempAttack);
            out.writeByte(unit.aiMode);
            out.writeShort(unit.totalExperience);
            out.writeByte(unit.weaponEntries.size());
            for (int j = 0; j < unit.weaponEntries.size(); ++j) {
                final byte[] pair = (byte[]) unit.weaponEntries.elementAt(j);
                out.writeByte(pair[0]);
                out.writeByte(pair[1]);
            }
            out.writeByte(unit.itemEntries.size());
            for (int j = 0; j < unit.itemEntries.size(); ++j) {
                final byte[] pair = (byte[]) unit.itemEntries.elementAt(j);
                out.writeByte(pair[0]);
                out.writeByte(pair[1]);
            }
        }
        final byte[] result = stream.toByteArray();
        out.close();
        return result;
    }

    public final void loadState(final byte[] data) throws Exception {
        final DataInputStream stream = new DataInputStream(
                new ByteArrayInputStream(data));
        // The world is cleared first because the turn queue and unit list below are appended to,
        // not replaced.
        Unit.resetWorld(true);
        Unit.cursor.gridX = stream.readByte();
        Unit.cursor.gridY = stream.readByte();
        confirmPending = stream.readBoolean();
        hintsEnabled = stream.readBoolean();
        firstIntroPass = stream.readBoolean();
        lostUnitCount = stream.readByte();
        turnCounter = stream.readShort();
        moveDelay = stream.readByte();
        Effects.savedScriptStep = stream.readInt();
        scriptStep = Effects.savedScriptStep;
        currentStage = stream.readByte();
        stageTurn = stream.readByte();
        Unit.funds = stream.readInt();
        Effects.usedTileEvents = stream.readInt();
        Effects.zoom = stream.readInt();
        byte partyItemCount = stream.readByte();
        for (byte i = 0; i < partyItemCount; ++i) {
            final byte[] pair = { stream.readByte(), stream.readByte() };
            Unit.partyItems.addElement(pair);
        }
        byte unitCount = stream.readByte();
        for (byte i = 0; i < unitCount; ++i) {
            final Unit unit;
            (unit = new Unit((byte) 0)).unitId = stream.readByte();
            unit.jobType = stream.readByte();
            unit.level = stream.readByte();
            unit.experience = stream.readByte();
            unit.side = stream.readByte();
            unit.strength = stream.readByte();
            unit.speed = stream.readByte();
            unit.skill = stream.readByte();
            unit.luck = stream.readByte();
            unit.maxHp = stream.readByte();
            unit.currentHp = stream.readByte();
            unit.magic = stream.readByte();
            unit.maxMp = stream.readByte();
            unit.weaponId = stream.readByte();
            unit.equipMask = stream.readInt();
            unit.statusBits = stream.readByte();
            unit.alive = stream.readBoolean();
            unit.gridX = stream.readByte();
            unit.gridY = stream.readByte();
            unit.moveLeft = stream.readByte();
            unit.defense = stream.readByte();
            unit.tempAttack = stream.readByte();
            unit.aiMode = stream.readByte();
            unit.totalExperience = stream.readShort();
            byte actionCount = stream.readByte();
            for (int j = 0; j < actionCount; ++j) {
                final byte[] pair = { stream.readByte(), stream.readByte() };
                unit.weaponEntries.addElement(pair);
            }
            byte abilityCount = stream.readByte();
            for (int j = 0; j < abilityCount; ++j) {
                final byte[] pair = { stream.readByte(), stream.readByte() };
                unit.itemEntries.addElement(pair);
            }
            // MP is not saved, so every loaded unit starts with full MP.
            unit.moveRange = unit.maxMp;
            unit.updateName();
            unit.updateJobName(unit.jobType);
            Unit.assignIcons(unit);
            // A saved weapon the unit no longer has the equip flag for is dropped, so no weapon is
            // shown for that unit.
            if (!unit.hasEquipFlag(Unit.getWeaponGroup(unit.weaponId))) {
                unit.weaponId = 0;
            }
            Unit.updateWeaponSprites(unit);
            Unit.updateScreenPosition(unit);
            Unit.allUnits.addElement(unit);
        }
        // The index is rebuilt only after every unit has been added to allUnits.
        Unit.rebuildUnitIndex();
        stream.close();
    }

    public final byte[] saveOptions() throws Exception {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeBoolean(battleAnimationOn);
        out.writeBoolean(musicEnabled);
        out.writeBoolean(soundEnabled);
        // The 3x3 grid is stored row by row, three bytes per row, and loadOptions reads it back in
        // the same order.
        for (int i = 0; i < 3; ++i) {
            out.writeByte(saveSlots[i][0]);
            out.writeByte(saveSlots[i][1]);
            out.writeByte(saveSlots[i][2]);
        }
        out.writeBoolean(isLoading);
        final byte[] result = stream.toByteArray();
        out.close();
        return result;
    }

    public final void loadOptions(final byte[] data) throws Exception {
        // With no stored options record the current defaults stay in effect.
        if (data == null) {
            return;
        }
        final DataInputStream stream;
        battleAnimationOn = (stream = new DataInputStream(new ByteArrayInputStream(
                data))).readBoolean();
        musicEnabled = stream.readBoolean();
        soundEnabled = stream.readBoolean();
        for (int i = 0; i < 3; ++i) {
            saveSlots[i][0] = stream.readByte();
            saveSlots[i][1] = stream.readByte();
            saveSlots[i][2] = stream.readByte();
        }
        isLoading = stream.readBoolean();
        System.out.println(new StringBuffer().append("---").append(isLoading).toString());
        stream.close();
    }

    /**
     * Only labels 6, 9 and 8 map to codes 0, 1 and 2; any other label gives -1.
     */
    public final byte commandCode(final String name) {
        if (name.equals(Text.strings[6])) {
            return 0;
        }
        if (name.equals(Text.strings[9])) {
            return 1;
        }
        if (name.equals(Text.strings[8])) {
            return 2;
        }
        return -1;
    }

    public final void clearCommands() {
        if (leftCommand != null) {
            this.removeCommand(leftCommand);
            leftCommand = null;
        }
        if (cancelCommand != null) {
            this.removeCommand(cancelCommand);
            cancelCommand = null;
        }
        hasLeftCommand = false;
        hasRightCommand = false;
    }

    public final void setCommands(final String leftText, final String rightText) {
        // Cleared first so a side passed as null ends up without a command instead of keeping the
        // previous one.
        clearCommands();
        if (leftText != null) {
            hasLeftCommand = true;
            leftSoftKey = this.commandCode(leftText);
        }
        if (rightText != null) {
            hasRightCommand = true;
            rightSoftKey = this.commandCode(rightText);
        }
    }

    // Draws digits from the number strip image; '/', '-' and '~' map to glyphs 10, 11 and 12.
    public static final void drawNumber(final Graphics graphics, final int x,
            final int y, final String text) {
        if (text == null || text.equals("")) {
            return;
        }
        int x1 = x;
        int y1 = y;
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            // Subtracting 48 maps digits to 0..9; '/' (47) gives -1, '-' (45) gives -3 and '~'
            // (126) gives 78, which select glyphs 10, 11 and 12.
            final int code = text.charAt(i) - 48;
            int glyph = -1;
            graphics.setClip(x1, y1, 5, 8);
            if (code >= 0 && code < 10) {
                glyph = code;
            } else if (code == -1) {
                glyph = 10;
            } else if (code == -3) {
                glyph = 11;
            } else if (code == 78) {
                glyph = 12;
            }
            if (glyph >= 0) {
                // The strip holds 5-pixel-wide glyphs side by side, and the 5x8 clip shows only
                // one of them: glyph 3 is drawn with the strip shifted 15 pixels left.
                graphics.drawImage(fontImage, x1 - glyph * 5, y1, Graphics.TOP | Graphics.LEFT);
                x1 += 5;
            }
        }
        // Restores the full-screen clip so later drawing is not confined to the last glyph cell.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final int measureNumber(final String text) {
        if (text == null || text.equals("")) {
            return -1;
        }
        // Every character takes 5 pixels, matching drawNumber: "12/30" measures 25. Null or empty
        // text gives -1.
        return text.length() * 5;
    }

    public final void commandAction(final Command command,
            final Displayable displayable) {
        // The soft commands are passed on as key codes 1024 (left) and 2048 (cancel), so the key
        // handler serves both inputs.
        if (command == leftCommand) {
            this.pressKey(1024);
            return;
        }
        if (command == cancelCommand) {
            this.pressKey(2048);
            return;
        }
        running = false;
    }
}
