/*
 * Runs the game as a state machine over screenState. loadScreen configures each screen as it is
 * entered (softkeys, text ids, menu range, music), paintLoop draws that screen every frame, and
 * tick reads keys and calls handleInput, which changes state or acts in play. A level starts in
 * the loading state, where paintLoading spreads resource loading over many frames after resetRun
 * has cleared the previous run. During play, updateGame draws the road, the traffic and the one
 * main enemy chosen by enemyType, while updatePlayer and handleInput move the player and fire
 * powers; all of this works through shared fields used as flags, timers and sprites. Settings and
 * high scores are kept in two records.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends EngineCanvas {

    /**
     * Audio manager created in changeState(0) with both music tracks loaded. playMusic and
     * stopMusic only ever drive its channel 0, and currentSound mirrors what that channel is
     * playing.
     */
    private static AudioManager soundPlayer;
    /**
     * Track ids handed to the audio manager's load call and later to play. playMusic compares them
     * with currentSound so that a track already playing is not restarted.
     */
    public static int menuTrack = 0;
    public static int gameTrack = 1;
    /**
     * Shared bitmap font behind every drawText call. Painters switch it between smallGlyphs and
     * largeGlyphs with setGlyphs, and the last choice stays in force until the next switch. Each
     * painter must therefore pick its glyph set before it draws text, or it inherits whatever the
     * previous painter left.
     */
    private static BitmapFont fontRenderer;
    private BitmapFont textRenderer;

    /**
     * Two glyph sets loaded once in changeState(0). smallGlyphs is installed first, so it is the
     * default until a painter switches.
     */
    private static ImageStrip[] smallGlyphs;
    private static ImageStrip[] largeGlyphs;
    /**
     * Gate for all music. The first prompt screen sets it (select turns it on, back turns it off),
     * and the options and pause menus toggle it later. playMusic returns early while it is false.
     */
    public static boolean soundEnabled;

    public static int levelCount;
    /**
     * Index 0 to 3 of the level being played. It selects the per-level road, power limit, boost
     * drops and kill target in loadLevel and updateGame, the help text in loadScreen, and the
     * score slot written on completion. persist also saves and restores it.
     */
    public static int currentLevel = 0;

    /**
     * Level-select ids, filled with 40 to 43 in changeState(0). The grid screen maps the chosen id
     * back to a currentLevel value.
     */
    public static int[] levelIds;

    /**
     * Highest level index the grid lets the player select. updatePlayer raises it to currentLevel
     * + 1 after a win, the grid input clamps it to 3, and persist stores it with the settings.
     */
    public static int unlockedLevel = 0;
    public static int extraScore = 0;
    /**
     * Per-level scores. Entering the level-complete screen sets the current one to
     * enemiesDestroyed × 100, so 7 kills give 700. The last level gets an extra 5000 in
     * updatePlayer, and the four are summed into finalScore for the high-score table.
     */
    public static int level1Score = 0;
    public static int level2Score = 0;
    public static int level3Score = 0;
    public static int level4Score = 0;
    /**
     * Screen y positions of the icons drawn beside scrolling help text. drawWrapped sets each one
     * when scrollLine reaches a trigger value, and handleInput moves it by lineHeight per scroll
     * step so the icon travels with its paragraph.
     */
    public static int helpBaseY = 0;
    public static int helpMissileY = 0;
    public static int helpBombY = 0;
    public static int helpSectionY = 0;
    public static int helpShieldY = 0;
    public static int helpBonusY = 0;
    public static int helpPowerY = 0;
    public static int helpExtraY = 0;
    public static boolean helpShown = false;

    /**
     * Screen images are loaded on first paint when they are null. loadScreen, releaseImages or the
     * screen's own exit code sets them back to null when the screen is left, so the next visit
     * reloads them.
     */
    public Image readyImage;
    public Image splashImage;
    public Image logoImage;
    public Image backgroundImage;
    public Image creditsImage;
    public Image highlightImage;
    public Image leftSoftkeyImage;
    public Image backSoftkeyImage;
    public Image rightSoftkeyImage;
    public Image pauseSoftkeyImage;
    public Image controlsImage;
    public Image victoryImage;
    public Image titleImage;
    /**
     * Help-screen icons, static so they survive screen changes once paintLevelHelp or paintPowers
     * has loaded them.
     */
    public static Image helpMissileImage;
    public static Image helpBombImage;
    public static Image helpSectionImage;
    public static Image helpShieldImage;
    public static Image helpBonusImage;
    public static Image helpSpareImage;
    public static Image helpPowerImage;
    public static Image levelSelectedImage;
    public static Image levelButtonImage;
    public static Image levelLockedImage;
    /**
     * Three result sprites built together from one animation set in paintResults. loadScreen
     * clears them so the next result screen rebuilds them.
     */
    public Sprite winSprite;
    public Sprite resultSprite;
    public Sprite loseSprite;
    public Image roadImage;
    public Image killIcon;
    public Image progressFrame;
    public Image healthFrame;
    public Image healthUnit;
    public Image hudExtraImage;
    /**
     * Wall-clock timer. lastSecond holds the last seen value of seconds-since-epoch mod 10. Each
     * change counts one second into secondsCounter while a main enemy is present, and every 12
     * counted seconds retreatSpeed grows by one.
     */
    public int secondsCounter = 0;
    public int lastSecond = 0;
    /**
     * Health cap, and also the largest number of health units the HUD stacks. A health pickup adds
     * 15 but never goes beyond this value.
     */
    public int maxHealth = 40;
    public int health = maxHealth;
    /**
     * Armor absorbs hits first at their full value and is clamped at 0. Only when armor is 0 does
     * health lose half of the same damage. With initialArmor 0, every run begins with all damage
     * going to health.
     */
    public int initialArmor = 0;
    public int armor = initialArmor;
    /**
     * Damage amounts by source: carDamage for type-0 traffic, truckDamage for other traffic,
     * shotDamage for dropper and gunship shots, and beamDamage for the drone beam, the laser and
     * raider bullets.
     */
    public int crashDamage = 6;
    public int carDamage = 4;
    public int truckDamage = 6;
    public int shotDamage = 8;
    public int heavyDamage = 12;
    public int beamDamage = 14;
    /**
     * HUD power icons. Each bright icon is drawn in full, and its dim copy is drawn over it,
     * clipped to the part that has not yet recharged.
     */
    public Image missileIcon;
    public Image homingIcon;
    public Image bombIcon;
    public Image shieldIcon;
    public Image missileIconDim;
    public Image homingIconDim;
    public Image bombIconDim;
    public Image shieldIconDim;
    /**
     * Level progress. It rises by one every 11th frame after the start delay and is drawn as a bar
     * count pixels wide. Reaching maxCount ends the level, or brings on the raider in the last
     * level. At 225 steps of 11 frames, a level runs at least 2475 frames.
     */
    public int maxCount = 225;
    public int count = 0;
    /**
     * Grows while a main enemy stays too long. Dropper and gunship climb retreatSpeed × 4 pixels
     * per frame and stop choosing to fire while it is non-zero. A fresh spawn resets it to 0.
     */
    public int retreatSpeed = 0;
    /**
     * Chosen power: 0 missile volley, 1 bomb, 2 homing missile, 3 shield, as dispatched in
     * handleInput. Key 0 cycles from 0 up to maxPower, so the first level (maxPower 0) offers only
     * the missile and the last level offers all four.
     */
    public int selectedPower = 0;
    public int powerTotal = 3;
    public int maxPower = 3;
    public int level1MaxPower = 0;
    public int level2MaxPower = 1;
    public int level3MaxPower = 2;
    public int level4MaxPower = 3;
    /**
     * Set once health drops to 0. When changeState(1) arrives during play, it picks the lose
     * screen over the pause menu.
     */
    public boolean playerDestroyed = false;
    public Sprite homingMissile;
    /**
     * Rocket sprite, parked at 500,500 when created. That is far outside the 240×320 area, so its
     * boxes cannot meet traffic sprites in drawTraffic.
     */
    public static Sprite rocketSprite;
    public static ImageStrip[] rocketStrips;
    public static AnimationSet rocketAnimations;
    /**
     * player, turret and shieldOverlay share one animation set. Player animations 0 and 1 play
     * once as an intro and lead to 2; 3 and 4 are steering left and right, 7 is destruction and 11
     * the level-won sequence, as updatePlayer and updateGame use them.
     */
    public Sprite player;
    public Sprite turret;
    public Sprite spareSprite;
    public Sprite shieldOverlay;
    /**
     * startX and startY are the player spawn. startX also splits the screen for enemy spawns,
     * which appear on the side away from the player. minX and maxX bound both player and enemy
     * movement.
     */
    public int startX = 100;
    public int startY = 275;
    public int minX = 50;
    public int maxX = 150;
    /**
     * Gunship drawn with one of two skins. gunshipAlt has no movement of its own: each frame it
     * copies animation, frame and position from gunship. Both shot sprites are parked at height ×
     * 2 when not flying.
     */
    public Sprite gunship;
    public Sprite gunshipAlt;
    public Sprite gunshipShotLeft;
    public Sprite gunshipShotRight;
    public boolean doubleShot = false;
    public int gunshipSkin = 0;
    public Sprite droneSprite;
    public Sprite droneShadow;
    public Sprite smokeEffect;
    public Sprite hitEffect;
    public Sprite beamImpact;
    public Sprite explosionEffect;
    public Sprite burstEffect;
    public Sprite loadingSprite;
    /**
     * Effect flags. Each paint helper draws its sprite while its flag is set and clears the flag
     * once the sprite's update reports that the animation has ended.
     */
    public boolean hitEffectActive = false;
    public boolean explosionActive = false;
    public Sprite shotHitEffect;
    public Sprite aimSprite;
    public Sprite healEffect;
    public Sprite crashEffect;
    public Sprite boostEffect;
    public Sprite loadingScreenSprite;
    public Sprite bombFlash;
    public Sprite bombScreen;
    public Sprite shotImpact;
    public boolean shotImpactActive = false;
    /**
     * Power charges start at 100 and refill toward the height of their HUD icon. A power can be
     * used only at or above that height, and using it drops the charge to 0. homingTimer limits
     * the aim phase to about 100 frames.
     */
    public boolean homingActive = false;
    public int homingTimer = 0;
    public int homingCharge = 100;
    /**
     * While invulnerable is set, damage from shots, beams, lasers, traffic and raider bullets is
     * skipped and the shield overlay is drawn. shieldTimer ends it after about 100 frames.
     */
    public int shieldCharge = 100;
    public int shieldTimer = 0;
    public boolean invulnerable = false;
    public boolean bombActive = false;
    public int bombTimer = 0;
    public int bombCharge = 100;
    public boolean missileActive = false;
    public int missileTimer = 0;
    public int missileCharge = 100;
    /**
     * crashActive lasts as long as the crash effect animation and blocks further traffic, beam,
     * laser and raider-bullet damage. shotHitActive does the same for enemy shots while the
     * shot-hit effect plays.
     */
    public boolean crashActive = false;
    public boolean shotHitActive = false;
    /**
     * Shared animation sets. Many effect sprites are built from the same set with different
     * animation numbers, so releasing these references releases them all.
     */
    public static ImageStrip[] playerFxStrips;
    public static AnimationSet playerFxAnimations;
    public static ImageStrip[] worldFxStrips;
    public static AnimationSet worldFxAnimations;
    public Sprite laserSprite;
    /**
     * One flag per burst sprite. paintBursts runs when any of them is set.
     */
    public boolean enemyBurst1Active = false;
    public boolean enemyBurst2Active = false;
    public boolean dropperBurstActive = false;
    public boolean gunshipBurstActive = false;
    public boolean raiderBurstActive = false;
    public boolean bombFlashActive = false;
    public Sprite enemyBurst1;
    public Sprite enemyBurst2;
    public Sprite dropperBurst;
    public Sprite gunshipBurst;
    public Sprite raiderBurst;
    /**
     * Player weapon damage, each multiplied by damageMultiplier, which is 2 during a boost. A
     * 15-point dropper needs three 5-point bullets, or two while boosted (15 → 5 → -5).
     */
    public int bulletDamage = 5;
    public int bombDamage = 10;
    public int homingDamage = 5;
    /**
     * Frames left to show the enemy health bar. A non-lethal hit sets it to 10, and paintEnemyBar
     * counts it down.
     */
    public int healthBarTimer = 0;
    /**
     * 0 while the dropper is alive and 1 after it is destroyed. paintDropperShot uses the 1 state
     * to finish a shot that was already in flight.
     */
    public int dropperDestroyed = 0;
    public int dropperMaxHealth = 15;
    public int dropperHealth = dropperMaxHealth;
    public int dropperState = 0;
    public int raiderStartHealth = 15;
    public int spareHealth = dropperMaxHealth;
    public int raiderDestroyed = 0;
    /**
     * Raider health. Its bar is drawn at half scale, so 200 points make a 100-pixel bar.
     */
    public int raiderMaxHealth = 200;
    public int raiderHealth = raiderMaxHealth;
    /**
     * Becomes true once the gunship firing animation is half played, and stays true until its
     * shots have left the screen. paintGunshipShots uses it to keep shots moving after the gunship
     * is destroyed.
     */
    public boolean gunshipFiring = false;
    /**
     * Gunship action codes held in gunshipAction. The raider and dropper use the matching enemy*
     * codes in enemyAction.
     */
    public final int gunshipFire = 0;
    public final int gunshipLeft = 1;
    public final int gunshipRight = 2;
    public final int gunshipWait = 3;
    public int gunshipAction = 3;
    public int gunshipDestroyed = 0;
    /**
     * Gunship health. Its bar is one pixel per point.
     */
    public int gunshipMaxHealth = 30;
    public int gunshipHealth = gunshipMaxHealth;
    /**
     * Boost pickups allowed per level, copied from the level table in loadLevel.
     */
    public int maxBoostDrops = 10;
    public int level1BoostDrops = 0;
    public int level2BoostDrops = 0;
    public int level3BoostDrops = 5;
    public int level4BoostDrops = 5;
    /**
     * Kills needed by the end of levels 1 to 3. The last level's value is 0, and that level's end
     * is decided by the raider instead.
     */
    public int level1KillTarget = 6;
    public int level2KillTarget = 8;
    public int level3KillTarget = 10;
    public int level4KillTarget = 0;
    public int level1Traffic = 4;
    public int level2Traffic = 6;
    public int level3Traffic = 8;
    public int level4Traffic = 0;
    public int traffic = 4;
    /**
     * A collected boost sets boostActive. On each 11th-frame tick, damageMultiplier is 2 until
     * boostTimer passes 20, so a boost lasts 21 ticks (about 231 frames) before the multiplier
     * returns to 1.
     */
    public boolean boostActive = false;
    public int boostTimer = 0;
    public int damageMultiplier = 1;
    public int boostsCollected = 0;
    /**
     * Boost drop state. While no pickup is falling, boostDropTimer counts to 300, and then one
     * more drop is released if boostDropsSpawned is below maxBoostDrops.
     */
    public boolean boostFalling = false;
    public boolean boostEffectActive = false;
    public int boostDropTimer = 0;
    public int boostDropsSpawned = 0;
    public Sprite boostPickup;
    public Sprite spareShot;
    /**
     * Decorative animations for menu and result screens. They are loaded from one animation set
     * when the credits screen is left and again before the lose screen; painters index 0 and 1
     * directly, so a screen using them must be reached after one of those loads.
     */
    public Animation[] screenAnimations;
    public boolean healEffectActive = false;
    public boolean healthPickupFalling = false;
    public Sprite healthPickup;
    /**
     * Enemy shot fall speeds, in pixels per frame.
     */
    public int dropperShotSpeed = 10;
    public int gunshipShotSpeed = 20;
    public Sprite dropperShot;
    /**
     * Static muzzle and aim flashes, built in loadRaiderSprites from the raider's muzzle and
     * side-flash sets.
     */
    public static Sprite turretFlash;
    public static Sprite aimFlash;
    public Sprite dropper;
    public Sprite raider;
    public static Sprite raiderMuzzle;
    public static Sprite raiderSmoke;
    public static Sprite raiderSideFlash;
    public static Sprite bulletImpact;
    public static Sprite bulletImpactSmall;
    public boolean raiderMuzzleActive;
    public boolean raiderSideFlashActive;
    public boolean bulletImpactActive;
    /**
     * Type of the raider bullet that hit last. It picks the small or large impact animation.
     */
    public int lastBulletType = 0;
    /**
     * Enemies start at spawnY, below the 320-pixel screen, and rise riseSpeed pixels per frame
     * until they stop at hoverY. From 330 that takes 11 frames, with the last move clamped to 10.
     */
    public int spawnX = 100;
    public int spawnY = 330;
    public int spawnOffset = 0;
    public int hoverY = 10;
    public int riseSpeed = 30;
    /**
     * Action state shared by the dropper, raider and walls, using enemyFire, enemyLeft, enemyRight
     * and enemyWait. The raider also uses actionMuzzle and actionSideShot.
     */
    public int enemyAction = 3;
    public boolean shotActive = false;
    public final int enemyFire = 0;
    public final int enemyLeft = 1;
    public final int enemyRight = 2;
    public final int enemyWait = 3;
    /**
     * Flash fields for a shot trail: flashHeight grows to flashLimit, then flashTrail runs past
     * the screen bottom. Spawns push them off screen.
     */
    public final int flashLimit = 80;
    public int flashHeight = 0;
    public int flashX = 0;
    public int flashY = 0;
    public int flashTrail = 0;
    /**
     * Frame counter inside an action. A move lasts 8 frames of 4 pixels (32 pixels, clamped to
     * minX/maxX), and a wait lasts 6 frames.
     */
    public int moveSteps = 0;
    public int previousAction = 0;
    public final int actionMuzzle = 0;
    public final int actionSideShot = 7;
    /**
     * Number of waits the raider has spent lined up with the player after a side shot. After more
     * than two, it fires another side shot.
     */
    public int idleCycles = 0;
    /**
     * Raider muzzle burst. After 11 warm-up frames, one centre bullet is fired per frame until
     * fireTimer passes this value, which makes 10 bullets.
     */
    public final int burstLength = 20;
    public int fireTimer = 0;
    /**
     * BossBullet objects fired by the raider. updateGame moves and draws them and tests them
     * against the player.
     */
    public Vector raiderBullets;
    /**
     * Bullet types. Centre bullets cost half of beamDamage in health; side bullets cost the full
     * amount.
     */
    public final int bulletTypeCenter = 1;
    public final int bulletTypeSide = 2;
    public final int spreadRange = 30;
    public final int spreadStep = 10;
    /**
     * Number of wall spawns this run. Below 3 the spawn roll is 0 to 89, and 60 or more picks
     * walls. From 3 on the roll is 0 to 59, so walls are no longer chosen.
     */
    public int wallAppearances = 0;
    // 0 dropper, 1 gunship, 2 drone, 10 none, 20 raider, 30 closing walls
    public int enemyType = 10;
    /**
     * Spawn attempts this run. A value of 0 on the first attempt forces a gunship on the second
     * level and walls on the third.
     */
    public int enemySpawns = 0;
    public int enemiesDestroyed = 0;
    /**
     * Set when the current enemy has finished rising to its station. The walls also clear it when
     * they meet each other.
     */
    public boolean enemyArrived = false;
    /**
     * Frames waited with no main enemy. A new one is chosen once this reaches 100.
     */
    public int spawnDelay = 0;
    /**
     * Frame count behind the modulus timers. It is wrapped from above 10000 back to 1000, so it
     * never grows without bound.
     */
    public int frameCounter = 0;
    public int scrollOffset = 0;
    /**
     * Two copies of the road image stacked vertically. Each scrolls down scrollSpeed pixels per
     * frame and jumps above the other once it passes the image height.
     */
    public int roadY1 = 0;
    public int roadOffset = 0;
    public int roadY2 = 320;
    /**
     * Road and pickup scroll speed, in pixels per frame. It is 0 during the start delay and while
     * the player brakes against the walls, and 12 otherwise.
     */
    public static int scrollSpeed = 12;
    public static Random random;
    /**
     * Logical screen size, set to 240×320 in changeState(0). Layout throughout the class assumes
     * these values.
     */
    public static int width = 240;
    public static int height = 320;
    /**
     * Track now on channel 0, or -1 for none.
     */
    public static int currentSound = -1;
    /**
     * Current screen. loadScreen, paintLoop and handleInput each switch on it. 16 loads a level
     * over several frames and 18 is live play.
     */
    public static int screenState = 0;
    /**
     * Frames shown on the splash and logo screens. Each screen moves on after the count passes 50.
     */
    public static int splashTimer;
    /**
     * Softkey ids; -1 hides that softkey in drawSoftkeys. The title and body string ids below also
     * use -1 for no text, and their y fields position the text.
     */
    public static int leftSoftkey;
    public static int rightSoftkey;
    public static int titleStringId;
    public static int titleY;
    public static int bodyStringId;
    public static int bodyY;
    public static int menuOffset;
    /**
     * Menus show strings firstItemId to lastItemId. selectedItem is the 0-based index into that
     * range.
     */
    public static int firstItemId;
    public static int lastItemId;
    public static int menuTop;
    public static int menuSpacing;
    public static int selectedItem;
    /**
     * Scroll arrow images, and the point drawWrapped draws them around. arrowX and arrowY are set
     * per screen before painting.
     */
    public static Image scrollUpImage;
    public static Image scrollDownImage;
    public static int arrowX = 0;
    public static int arrowY = 0;
    /**
     * First visible line of wrapped text. Up/down input changes it, and every drawWrapped call
     * clamps it to the valid range.
     */
    public static int scrollLine = 0;
    /**
     * Per-line layout outputs of drawWrapped: x position, anchor and a centring flag, reset at
     * each call.
     */
    public static int textAnchor = 20;
    public static int textX = 10;
    public static int lineHeight = 14;
    public static int centerMode = 0;
    /**
     * Frame counter for the staged loading in paintLoading. It is reset to 0 when play starts.
     */
    public int introFrame = 0;
    /**
     * Time since the previous tick, from getFrameDelta. It is passed to every sprite update so
     * animations follow elapsed time.
     */
    public int frameDelta;
    /**
     * Result of the credits loading sprite's last update. While it is true, the credits screen
     * ignores fire and hides "PRESS OK".
     */
    public boolean loadingAnimating = true;
    /**
     * Set while the canvas is wider than 240. tick returns before handleInput, so input is ignored
     * until paintLoop sees a narrow canvas again.
     */
    public static boolean unsupportedMode = false;
    public int startDelayLimit = 100;
    /**
     * Counts the first 31 frames of a level, during which the road is stopped, starting is true
     * and "Go!" is shown.
     */
    public int startDelay = 0;
    public boolean starting = false;
    public static Sprite raiderFrame;
    /**
     * Set while a wall is pushing the player. updatePlayer refuses steering back into that wall.
     */
    public static boolean pushedRight;
    public static boolean pushedLeft;
    public Sprite leftWall;
    public Sprite rightWall;
    /**
     * When positive, both walls rise 3 × wallSpeed pixels per frame (24 at 8) until they are off
     * the top, which ends the wall encounter.
     */
    public static int wallSpeed;
    /**
     * Drone beam geometry. beamOffset shifts the beam's bottom end sideways and sweeps between -50
     * and 50; beamLength grows from beamTop to beamBottom; beamExtend pushes the bottom further;
     * beamFade trims from the top as the beam ends.
     */
    public int beamOffsetStart = 20;
    public int beamOffset = beamOffsetStart;
    public int beamTopStart = 50;
    public int beamTop = beamTopStart;
    public int beamBottom = 200;
    public int beamLength = beamTop + 10;
    public int beamDirection = 0;
    public int beamTimer = 0;
    public int beamLeft = 110;
    public int beamRight = 150;
    public int beamExtend = 0;
    public int beamRetract = 0;
    /**
     * Drone cycle. droneAttacking is false between attacks, droneMode 0 is the beam and 1 the
     * laser sprite, droneCount counts attacks in the current mode, and droneCooldown counts calls
     * between attack choices.
     */
    public boolean droneAttacking = true;
    public int droneMode = 0;
    public int droneCooldown = 0;
    public int droneCount = 0;
    public int laserXStart = 20;
    public int laserX = laserXStart;
    public int laserYStart = 25;
    public int laserY = laserYStart;
    public int laserBottom = 200;
    public int laserLength = laserY + 0;
    public int laserDirection = 0;
    public int laserLeft = 118;
    public int laserRight = 128;
    public int beamFade = 0;
    public int laserFade = 0;
    public boolean laserReady = true;
    /**
     * Sideways shift applied to the laser sprite when it switches to its trailing animation 6.
     */
    public int laserDrift = -10;
    /**
     * Scratch rectangles for collides. boxesA receives sprite1's boxes and boxesB sprite2's, with
     * room for 25 and 5.
     */
    private static Rect[] boxesA;
    private static Rect[] boxesB;
    public static int lastKey = -1;
    /**
     * Name being typed. Positions 0 to 7 hold characters, and '\0' marks an empty slot.
     */
    public static char[] nameBuffer = new char[9];
    /**
     * Index of the slot now being edited.
     */
    public static byte cursor = 0;
    /**
     * Time of the last letter key. After 3000 ms with no key, the cursor moves on to the next
     * slot.
     */
    private static long lastKeyTime;
    /**
     * keyGroup is the digit just pressed and lastKeyGroup the one before it. A different digit
     * commits the current slot and starts the next.
     */
    public static byte lastKeyGroup;
    public static byte keyGroup;
    /**
     * Digit values that double as row indexes into keyChars.
     */
    private static byte groupAbc = 2;
    private static byte groupDef = 3;
    private static byte groupGhi = 4;
    private static byte groupJkl = 5;
    private static byte groupMno = 6;
    private static byte groupPqrs = 7;
    private static byte groupTuv = 8;
    private static byte groupWxyz = 9;
    private static byte groupSpace = 0;
    public String nameText;
    /**
     * Cycles through 0 to 6. The slot being typed is drawn on frames 0 to 3, which makes it blink.
     */
    public int blinkTimer = 0;
    // characters cycled by each number key during name entry
    private static char[][] keyChars = {
            {' ', '0'},
            {',', '.', '1'},
            {'A', 'B', 'C', '2'},
            {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}
    };
    public int nameScroll = 0;
    public int nameOffset = 0;
    /**
     * Saved and restored with the settings record.
     */
    public static boolean optionFlag = false;
    public static int volumeMin = 0;
    public static int volume = 100;
    /**
     * Saved with the settings in record 0.
     */
    public String playerName = "Anon";
    /**
     * Five high-score rows kept in descending order by rankScore. loadScores fills a missing table
     * with name "XXXX" and score 0.
     */
    public String[] highScoreNames = new String[]{"xxxx", "xxxx", "xxxx", "xxxx", "xxxx"};
    public int[] highScores = new int[5];
    /**
     * Row freed by rankScore for the new score. saveScore writes into it.
     */
    public static byte newScoreRank = 0;
    /**
     * Sum of the four level scores, set on the final screens before ranking.
     */
    public static int finalScore;
    /**
     * Forces the next loadScores to overwrite the record with defaults.
     */
    public boolean resetScores = false;
    public static Vector effects;
    /**
     * Rocket flight state, with the same layout as the homing fields below. rocketIdle true means
     * no rocket is in flight.
     */
    public static int rocketX = 0;
    public static int rocketY = 300;
    public static int rocketTargetX = 90;
    public static int rocketTargetY = 18;
    public static int rocketDx = 0;
    public static int rocketDy = 0;
    public static int rocketStepX = 0;
    public static int rocketStepY = 0;
    public static int rocketRemX = 0;
    public static int rocketRemY = 0;
    public static int rocketSteps = 0;
    public static boolean rocketRight = true;
    public static boolean rocketToggle = true;
    public static boolean rocketIdle = true;
    /**
     * Road traffic. Type 0 cars and type 1 vehicles are spawned in drawTraffic, and each type 1
     * vehicle adds a type 2 object at its position every 11 frames.
     */
    public static Vector enemies;
    /**
     * Frames since the last traffic spawn attempt.
     */
    public int spawnTimer = 0;
    public int spawnCooldown = 0;
    /**
     * Homing missile state: position, target, per-step x and y movement, spare pixels left over
     * from the step division, steps left and direction flags. homingIdle true means no missile is
     * in flight, and the missile is parked at 500,500.
     */
    public static int homingX = 0;
    public static int homingY = 300;
    public static int homingTargetX = 90;
    public static int homingTargetY = 218;
    public static int homingDx = 0;
    public static int homingDy = 0;
    public static int homingStepX = 0;
    public static int homingStepY = 0;
    public static int homingRemY = 0;
    public static int homingRemX = 0;
    public static int homingSteps = 0;
    public static boolean homingRight = true;
    public static boolean homingToggle = true;
    public static boolean homingIdle = true;
    /**
     * Player bullets. drawPlayerBullets moves and draws each one and tests it against the main
     * enemy.
     */
    public static Vector playerBullets;

    public GameScreen(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Handles state codes before handing each one to EngineCanvas.changeState. Code 0 sets up
     * audio, fonts, strings, scratch arrays, saved settings and level ids; 1 stops the music and
     * moves live play to the pause menu or, after death, to the lose screen; 5 restarts the menu
     * music on menu-type screens. Code 2 and all other values are only passed on.
     */
    public void changeState(int newState) {
        if (newState == 0) {
            // Both music tracks are loaded once here. playMusic later plays them on channel 0.
            soundPlayer = new AudioPlayer(this, 3);
            soundPlayer.load(menuTrack, 29697, -1, 0);
            soundPlayer.load(gameTrack, 29696, -1, 0);
            soundPlayer.setEnabled(true);

            setFrameRate(60);
            setSleepTime(600);

            splashImage = Resources.getImage(1028);
            textRenderer = new BitmapFont();

            smallGlyphs = Resources.loadStrips(1026);
            largeGlyphs = Resources.loadStrips(7168);
            fontRenderer = new BitmapFont();
            fontRenderer.setGlyphs(smallGlyphs);

            // Animation set for the credits loading bar, with its strips attached after
            // Resources.flush.
            ImageStrip[] loadingStrips = Resources.loadStrips(6145);
            AnimationSet loadingAnimations = Resources.loadAnimationSet(6144);
            Resources.flush();
            loadingAnimations.setStrips(loadingStrips);

            raiderBullets = new Vector<>(0, 0);

            // Built only when missing. Leaving the credits screen sets it to null, so a later
            // state 0 rebuilds it.
            if (loadingSprite == null) {
                loadingSprite = new Sprite();
                loadingSprite.setAnimationSet(loadingAnimations);
                loadingSprite.setAnimation(0);
            }

            // Strings and scroll arrows must exist before the first text screen paints.
            loadStrings(1032);
            loadScrollArrows();

            // Scratch rectangle arrays reused by every collides call.
            boxesA = Rect.allocate(null, 25);
            boxesB = Rect.allocate(null, 5);

            width = 240;
            height = 320;

            // loadScreen runs with screenState still 0, so it only resets the shared screen fields
            // and stops the music. persist(0) then restores the saved name, flag, current level
            // and unlocked level.
            loadScreen();
            persist((byte) 0);
            random = new Random();

            levelCount = 4;
            levelIds = new int[levelCount];

            // Each pass writes four slots, so with levelCount 4 a single pass fills levelIds with
            // 40, 41, 42 and 43.
            int i = 0;
            while (i < levelCount) {

                levelIds[i++] = 40;
                levelIds[i++] = 41;
                levelIds[i++] = 42;
                levelIds[i++] = 43;
            }

        } else if (newState == 1) {

            // Leaving the screen during play: the music stops, and a run in progress goes to the
            // pause menu (15), or to the lose screen (27) if the player was destroyed.
            stopMusic();

            if (screenState == 18) {
                if (playerDestroyed) {
                    screenState = 27;
                    loadScreen();
                } else {
                    screenState = 15;
                    loadScreen();
                }
            }
        } else if (newState == 2) {
        } else if (newState == 5) {
            // These are the menu-type screens that share the menu music track. The same list
            // appears in loadScreen, paintLoop and handleInput, and all copies must be kept in
            // step.
            if (screenState == 7 || screenState == 22 || screenState == 11 || screenState == 2 || screenState == 5 || screenState == 4 || screenState == 12 || screenState == 13 || screenState == 8
                    || screenState == 21 || screenState == 38 || screenState == 33 || screenState == 27 || screenState == 26 || screenState == 10 || screenState == 6 || screenState == 39
                    || screenState == 42 || screenState == 41 || screenState == 40) {
                playMusic(menuTrack);
            }
        }
        // Every state code, handled here or not, is passed on to EngineCanvas.
        super.changeState(newState);
    }

    public static void playMusic(int id) {
        // paintLoop calls this on every frame. These early returns keep music off in the pause
        // menu (15) and while sound is disabled, and they skip the call when the requested track
        // is already current.
        if (screenState == 15) {
            return;
        }
        if (!soundEnabled || currentSound == id) {
            return;
        }

        // stopMusic stops channel 0 and clears currentSound, so the new track starts from a stopped
        // channel.
        stopMusic();
        soundPlayer.setEnabled(true);
        soundPlayer.play(0, id);
        currentSound = id;
    }

    /**
     * Stops channel 0 and marks that no track is playing, so the next playMusic call starts its
     * track even if it was the last one played.
     */
    public static void stopMusic() {
        soundPlayer.stop(0);
        currentSound = -1;
    }

    /**
     * Draws upper-cased text word-wrapped to wrapWidth pixels, showing up to maxLines + 1 lines
     * starting at scrollLine. align picks the alignment. The static textX, textAnchor and
     * centerMode are reset on every call.
     */
    public static void drawWrapped(Graphics graphics, String text, int wrapWidth,
                                   int maxLines, int anchorX, int lineY, int align) {

        // Works on an upper-case copy. Both the character scan and the substrings drawn later come
        // from this string, so their indexes agree.
        String upperStr = text.toUpperCase();

        // Line widths are estimated at a fixed 8 pixels per non-separator character instead of
        // being measured with the font.
        final int glyphWidth = 8;

        char[] chars = upperStr.toCharArray();
        int textLength = upperStr.length();
        // lineEnds holds the character index where each line ends. lineEnds[0] is -1, so line j is
        // the substring from lineEnds[j] + 1 to lineEnds[j + 1]. The array is sized from the text
        // length plus 50 spare slots.
        int[] lineEnds = new int[textLength * 7 / wrapWidth + 50];
        // lineWidths[k] is the width of line k. It is one entry shorter than lineEnds because line
        // k's end sits at lineEnds[k + 1]. For 300 characters at wrapWidth 260, lineEnds gets 300
        // × 7 / 260 + 50 = 58 entries.
        int[] lineWidths = new int[lineEnds.length - 1];

        int j;
        int lastLine = -1;
        lineEnds[0] = lastLine;
        // Width of the word being scanned, reset after each word is placed.
        int px = 0;

        // split the text into lines at spaces; '^' forces a line break
        for (int i = 0; i < textLength; i++) {

            // Spaces and carets add no width; they only end a word.
            if (chars[i] != ' ' && chars[i] != '^') {
                px += glyphWidth;
            }

            // A word ends at a space, a caret or the last character, and is then placed on a line.
            if (i == textLength - 1 || chars[i] == ' ' || chars[i] == '^') {

                if (lastLine != -1 && lineWidths[lastLine] + px + glyphWidth <= wrapWidth) {
                    lineWidths[lastLine] += glyphWidth - 1;
                } else {
                    lastLine++;
                }

                lineWidths[lastLine] += px;
                // The current line's end moves to this separator, or to one past the last
                // character so the final substring includes it. A line starts just after the
                // previous end, which drops the separating space.
                lineEnds[lastLine + 1] = i == textLength - 1 ? i + 1 : i;
                px = 0;

                // A caret ends the line here and advances lastLine, so the next word starts a
                // fresh line of width 0. The caret itself falls on a line boundary and is not
                // drawn.
                if (chars[i] == '^') {
                    chars[i] = ' ';
                    lastLine++;
                }
            }
        }

        StringBuffer currentLine = new StringBuffer(0);

        if (scrollLine < 0) {
            scrollLine = 0;
        }

        if (lastLine >= maxLines) {

            if (scrollLine >= lastLine - maxLines) {
                scrollLine = lastLine - maxLines;
            }
        } else {
            scrollLine = 0;
        }

        // Layout outputs start from left-aligned defaults on every call.
        centerMode = 0;
        textAnchor = 20;

        // maxLines + 1 rows are visited. Rows past the end of the text draw nothing.
        for (j = scrollLine; j <= scrollLine + maxLines; j++) {

            // Alignment codes: -1 is left at anchorX, 17 is centred on the screen, 20 and 15 are
            // left at anchorX, and 1001 is centred on anchorX. Anchor 20 is Graphics TOP|LEFT and
            // 17 is TOP|HCENTER.
            if (align == -1) {
                centerMode = 1;
                textAnchor = 20;
                textX = anchorX;
            }

            if (align == 17) {
                textAnchor = 17;
                textX = width / 2;
            }

            if (align == 20) {
                textAnchor = 20;
                textX = anchorX;
            }

            if (align == 15) {
                textAnchor = 20;
                textX = anchorX;
            }

            if (align == 1001) {
                centerMode = 1;
                textAnchor = 17;
                textX = anchorX;
            }

            // Only rows that hold a line are drawn.
            if (j < lastLine + 1 && j > -1) {

                // On the first page of these help screens, the icon is drawn at a fixed line (15 ×
                // 14 = 210 for state 42), and that y is kept for later scrolling.
                if (screenState == 42 && scrollLine == 0) {

                    helpMissileY = 15 * lineHeight;
                    graphics.drawImage(helpMissileImage, 110, helpMissileY, 20);
                }

                if (currentLevel == 3 && scrollLine == 0 && screenState == 8) {

                    helpShieldY = 14 * lineHeight;
                    graphics.drawImage(helpShieldImage, 110, helpShieldY, 20);
                }

                // The StringBuffer is reused for each line, so it is cleared first to keep the
                // previous line out.
                currentLine.setLength(0);
                currentLine.insert(0, upperStr.substring(lineEnds[j] + 1, lineEnds[j + 1]));

                // A line starting with '~' changes alignment for that line only. Under align -1
                // the marker is removed and the line is centred.
                if (currentLine.length() > 0 && currentLine.charAt(0) == '~') {

                    if (align == -1) {

                        currentLine = currentLine.deleteCharAt(0);

                        centerMode = 0;
                        textAnchor = 17;
                        textX = width >> 1;
                    }

                    if (align == 17) {
                        textAnchor = 17;
                        textX = width / 2;
                    }

                    if (align == 20) {
                        textAnchor = 20;
                        textX = 10;
                    }

                    if (align == 1001) {
                        textAnchor = 17;
                        textX = anchorX;
                    }
                }

                // Colour -1 is white because only the low 24 bits are used. The row's y is lineY
                // plus its offset in the window: with bodyY 125, the fourth visible row lands at
                // 125 + 3 × 14 = 167.
                graphics.setColor(-1);
                drawText(graphics, currentLine.toString(), textX, lineY + (j - scrollLine) *
                        lineHeight, textAnchor);
            }

            // Only text taller than the window gets scroll arrows and scrolling help icons. The
            // clip is reset first so they can be drawn outside any clip an earlier painter left.
            if (lastLine > maxLines) {

                graphics.setClip(0, 0, width, height);
                graphics.setColor(255, 255, 255);

                // Level help icons: at each trigger scroll position, the icon's y is set to a
                // fixed line (for example 18 × 14 = 252). Within the window that follows, the icon
                // is drawn at the y that handleInput moves as the text scrolls.
                if (screenState == 8) {

                    if (currentLevel == 0) {

                        if (scrollLine == 0) {

                            helpMissileY = 18 * lineHeight;
                            graphics.drawImage(helpMissileImage, 110, helpMissileY, 20);
                        }

                        if (scrollLine > 0 && scrollLine < 11) {
                            graphics.drawImage(helpMissileImage, 110, helpMissileY, 20);
                        }

                        if (scrollLine == 10) {

                            helpBonusY = 18 * lineHeight;
                            graphics.drawImage(helpBonusImage, 110, helpBonusY, 20);
                        }

                        if (scrollLine > 10 && scrollLine < 16) {
                            graphics.drawImage(helpBonusImage, 110, helpBonusY, 20);
                        }
                    }

                    if (currentLevel == 1) {

                        if (scrollLine == 0) {

                            helpBombY = 18 * lineHeight;
                            graphics.drawImage(helpBombImage, 110, helpBombY, 20);
                        }

                        if (scrollLine > 0 && scrollLine < 8) {
                            graphics.drawImage(helpBombImage, 110, helpBombY, 20);
                        }
                    }

                    if (currentLevel == 2) {

                        if (scrollLine == 0) {

                            // The section icon sits 8 pixels higher than the line it is attached
                            // to.
                            helpSectionY = 18 * lineHeight - 8;
                            graphics.drawImage(helpSectionImage, 110, helpSectionY, 20);
                        }

                        if (scrollLine > 0 && scrollLine < 10) {
                            graphics.drawImage(helpSectionImage, 110, helpSectionY, 20);
                        }

                        if (scrollLine == 11) {

                            helpPowerY = 18 * lineHeight - 8;
                            graphics.drawImage(helpPowerImage, 110, helpPowerY, 20);
                        }

                        if (scrollLine > 11 && scrollLine < 23) {
                            graphics.drawImage(helpPowerImage, 110, helpPowerY, 20);
                        }
                    }

                    if (currentLevel == 3 && scrollLine > 0 && scrollLine < 11) {
                        graphics.drawImage(helpShieldImage, 110, helpShieldY, 20);
                    }
                }

                // Powers help: four icons in turn (missile, bomb, section, shield), each set at
                // its trigger scroll position and then carried by handleInput's scrolling.
                if (screenState == 42) {

                    if (scrollLine > 0 && scrollLine < 8) {
                        graphics.drawImage(helpMissileImage, 110, helpMissileY, 20);
                    }

                    if (scrollLine == 8) {

                        helpBombY = 17 * lineHeight;
                        graphics.drawImage(helpBombImage, 110, helpBombY, 20);
                    }

                    if (scrollLine > 8 && scrollLine < 18) {
                        graphics.drawImage(helpBombImage, 110, helpBombY, 20);
                    }

                    if (scrollLine == 19) {

                        helpSectionY = 17 * lineHeight + 3;
                        graphics.drawImage(helpSectionImage, 110, helpSectionY, 20);
                    }

                    if (scrollLine > 19 && scrollLine < 30) {
                        graphics.drawImage(helpSectionImage, 110, helpSectionY, 20);
                    }

                    if (scrollLine == 30) {

                        helpShieldY = 18 * lineHeight;
                        graphics.drawImage(helpShieldImage, 110, helpShieldY, 20);
                    }

                    if (scrollLine > 30) {
                        graphics.drawImage(helpShieldImage, 110, helpShieldY, 20);
                    }
                }

                // Screens other than 3 and 33 centre the arrows 21 pixels above the bottom.
                if (screenState != 3 && screenState != 33) {
                    arrowX = width / 2;
                    arrowY = height - 21;
                }

                // State 3 puts the arrows at the right edge, down at arrowY and up at y 48.
                // Elsewhere they sit 12 pixels either side of arrowX. Each arrow shows only when
                // there is more text in its direction.
                if (screenState == 3) {

                    if (scrollLine < lastLine - maxLines) {
                        graphics.drawImage(scrollDownImage, width - 20, arrowY, 17);
                    }

                    if (scrollLine > 0) {
                        graphics.drawImage(scrollUpImage, width - 20, 48, 17);
                    }
                } else {

                    if (scrollLine < lastLine - maxLines) {
                        graphics.drawImage(scrollDownImage, arrowX - 12, arrowY, 17);
                    }

                    if (scrollLine > 0) {
                        graphics.drawImage(scrollUpImage, arrowX + 12, arrowY, 17);
                    }
                }
            }
        }
    }

    /**
     * Loads both scroll arrow images. Called at startup and again after the splash screen.
     */
    public void loadScrollArrows() {
        scrollUpImage = Resources.getImage(1027);
        scrollDownImage = Resources.getImage(1029);
    }

    /**
     * Draws with whichever glyph set was last given to the shared font.
     */
    public static void drawText(Graphics graphics, String str, int x, int y, int anchor) {
        fontRenderer.drawString(graphics, str, x, y, anchor);
    }

    /**
     * Prepares screenState for painting. It drops the result and menu images so they reload,
     * resets the text, softkey and menu fields to -1 or 0, and fills in the values the new screen
     * uses. It then flushes Resources and chooses the music for the screen.
     */
    public void loadScreen() {
        winSprite = null;
        resultSprite = null;
        loseSprite = null;
        controlsImage = null;
        levelSelectedImage = null;
        levelButtonImage = null;
        levelLockedImage = null;
        titleImage = null;

        // A fresh name buffer and cursor for each screen, so name entry starts empty.
        nameBuffer = new char[9];
        cursor = 0;
        scrollLine = 0;
        leftSoftkey = -1;
        rightSoftkey = -1;
        titleStringId = -1;
        titleY = -1;
        bodyStringId = -1;
        bodyY = -1;
        menuOffset = 0;
        firstItemId = -1;
        lastItemId = -1;
        menuTop = -1;
        menuSpacing = -1;

        // Per-screen setup. Menu screens set firstItemId..lastItemId, menuTop and menuSpacing;
        // text screens set title and body string ids with their y positions.
        switch (screenState) {
            case 2:
                leftSoftkey = 14;
                rightSoftkey = 15;
                titleStringId = 1;
                titleY = height - 50;
                break;
            case 3:
                leftSoftkey = 8;
                break;
            case 4:
                leftSoftkey = 8;
                rightSoftkey = -1;
                break;
            // Main menu: releases the game's sprites and lists items 17 to 23.
            case 5:
                releaseImages();
                leftSoftkey = 5;
                rightSoftkey = -1;
                firstItemId = 17;
                lastItemId = 23;
                menuTop = 50;
                menuSpacing = 30;
                selectedItem = 0;
                break;

            // Level grid: items 40 to 43, one per level.
            case 6:
                leftSoftkey = 5;
                rightSoftkey = 12;
                firstItemId = 40;
                titleY = 65;
                lastItemId = 43;
                menuTop = 90;
                menuSpacing = 30;
                selectedItem = 0;
                break;

            case 7:
                leftSoftkey = 13;
                rightSoftkey = 11;
                titleStringId = 24;
                bodyStringId = 65;
                bodyY = 130;
                titleY = 40;
                selectedItem = 0;
                break;

            // Level help: the title and body pair follows currentLevel, from 83/79 for the first
            // level to 86/82 for the last.
            case 8:
                leftSoftkey = 8;
                rightSoftkey = -1;

                switch (currentLevel) {
                    case 0:
                        titleStringId = 83;
                        bodyStringId = 79;
                        break;
                    case 1:
                        titleStringId = 84;
                        bodyStringId = 80;
                        break;
                    case 2:
                        titleStringId = 85;
                        bodyStringId = 81;
                        break;
                    case 3:
                        titleStringId = 86;
                        bodyStringId = 82;
                        break;
                    default:

                        break;
                }

                titleY = 40;
                selectedItem = 0;
                bodyY = 125;
                break;
            case 10:
                leftSoftkey = 5;
                rightSoftkey = 12;
                firstItemId = 36;
                lastItemId = 37;
                menuTop = 60;
                menuSpacing = 30;
                selectedItem = 0;
                break;
            case 11:
                leftSoftkey = -1;
                rightSoftkey = 12;
                titleStringId = 25;
                titleY = 40;
                selectedItem = 0;
                break;
            case 12:
                leftSoftkey = -1;
                rightSoftkey = 12;
                titleStringId = 22;
                bodyStringId = 77;
                titleY = 40;
                selectedItem = 0;
                bodyY = 118;
                break;
            case 13:
                leftSoftkey = -1;
                rightSoftkey = 12;
                titleStringId = 21;
                bodyStringId = 76;
                titleY = 40;
                selectedItem = 0;
                bodyY = 125;
                break;
            case 14:
                leftSoftkey = 14;
                rightSoftkey = 15;
                titleStringId = 23;
                bodyStringId = 3;
                titleY = 40;
                selectedItem = 0;
                bodyY = 180;
                break;
            case 15:
                leftSoftkey = 5;
                rightSoftkey = -1;
                firstItemId = 33;
                lastItemId = 35;
                menuTop = 100;
                menuSpacing = 30;
                selectedItem = 0;
                break;
            case 16:
                leftSoftkey = -1;
                rightSoftkey = -1;
                menuTop = 20;
                menuSpacing = 25;
                selectedItem = 0;

                // The loading-screen animation is built only if missing. paintLoading clears it
                // when play starts.
                if (loadingScreenSprite == null) {
                    ImageStrip[] loadingScreenStrips = Resources.loadStrips(13313);
                    AnimationSet loadingScreenAnimations = Resources.loadAnimationSet(13312);
                    loadingScreenAnimations.setStrips(loadingScreenStrips);

                    loadingScreenSprite = new Sprite();
                    loadingScreenSprite.setAnimationSet(loadingScreenAnimations);
                    loadingScreenSprite.setAnimation(0);
                    loadingScreenSprite.setX(0);
                    loadingScreenSprite.setY(0);
                }
                break;

            // Play: introFrame goes back to 0, and rightSoftkey 7 makes drawSoftkeys show the
            // pause image.
            case 18:
                introFrame = 0;
                leftSoftkey = -1;
                rightSoftkey = 7;
                break;
            case 19:
                leftSoftkey = 8;
                titleStringId = 32;
                titleY = 40;
                selectedItem = 0;
                lastItemId = 1;
                firstItemId = 0;
                break;
            case 21:
                releaseImages();
                leftSoftkey = 8;
                titleStringId = 31;
                titleY = 40;
                selectedItem = 0;
                break;
            case 22:
                leftSoftkey = 14;
                rightSoftkey = 15;
                titleStringId = 37;
                bodyStringId = 4;
                titleY = 40;
                selectedItem = 0;
                bodyY = 180;
                break;
            case 23:
                leftSoftkey = 14;
                rightSoftkey = 15;
                titleStringId = -1;
                bodyStringId = 2;
                bodyY = height / 2 - 20;
                break;
            // Level complete: the level's score is set to kills × 100 before the images are
            // released.
            case 26:

                switch (currentLevel) {
                    case 0:
                        level1Score = enemiesDestroyed * 100;
                        break;
                    case 1:
                        level2Score = enemiesDestroyed * 100;
                        break;
                    case 2:
                        level3Score = enemiesDestroyed * 100;
                        break;
                    case 3:
                        level4Score = enemiesDestroyed * 100;
                        break;
                    default:

                        break;
                }

                releaseImages();
                leftSoftkey = 8;
                titleStringId = 28;
                titleY = 40;
                selectedItem = 0;
                break;
            case 27:
                releaseImages();
                leftSoftkey = 8;
                titleStringId = 29;
                titleY = 40;
                selectedItem = 0;
                break;
            case 30:
                leftSoftkey = 14;
                rightSoftkey = 15;
                break;
            case 33:
                releaseImages();
                arrowX = width / 2;
                arrowY = 281;
                leftSoftkey = 8;
                titleStringId = 30;
                titleY = 40;
                selectedItem = 0;
                bodyStringId = 74;
                bodyY = height / 2 - 20;
                break;
            case 35:
                leftSoftkey = 8;
                titleStringId = 27;
                titleY = 40;
                selectedItem = 0;
                break;
            case 38:
                releaseImages();
                leftSoftkey = 8;
                titleStringId = 30;
                titleY = 40;
                selectedItem = 0;
                bodyStringId = -1;
                bodyY = height / 2 - 20;
                break;
            case 39:
                leftSoftkey = 5;
                rightSoftkey = 12;
                firstItemId = 45;
                titleY = 65;
                lastItemId = 47;
                menuTop = 90;
                menuSpacing = 30;
                selectedItem = 0;
                break;
            case 40:
                leftSoftkey = -1;
                rightSoftkey = 12;
                break;
            case 41:
                leftSoftkey = -1;
                rightSoftkey = 12;
                titleStringId = 46;
                bodyStringId = 75;
                titleY = 40;
                selectedItem = 0;
                bodyY = 125;
                break;
            case 42:
                leftSoftkey = -1;
                rightSoftkey = 12;
                titleStringId = 18;
                bodyStringId = 78;
                titleY = 40;
                selectedItem = 0;
                bodyY = 125;
                break;
            default: {
                break;
            }
        }

        Resources.flush();

        // Music follows the screen. Menu-type screens (the same list as in changeState) get
        // menuTrack, play (18) gets gameTrack, and every other state, such as loading (16), stops
        // the music.
        if ((screenState == 7 || screenState == 22 || screenState == 11 || screenState == 2 || screenState == 5 || screenState == 4 || screenState == 12 || screenState == 13 || screenState == 8
                || screenState == 21 || screenState == 38 || screenState == 33 || screenState == 27 || screenState == 26 || screenState == 10 || screenState == 6 || screenState == 39
                || screenState == 42 || screenState == 41 || screenState == 40)) {
            playMusic(menuTrack);
        } else if (screenState == 18) {
            playMusic(gameTrack);
        } else {
            stopMusic();
        }
    }

    /**
     * Paints the loading screen (16) and spreads the level's resource loading over 27 frames,
     * running one batch on particular frame numbers, then switches to play. Painting continues
     * each frame, so the loading animation keeps moving between batches.
     */
    public void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);

        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }

        // loadingScreenSprite is only created in loadScreen case 16, so this screen must be entered
        // through that state.
        loadingScreenSprite.paint(graphics);
        loadingScreenSprite.update(frameDelta);

        // resources are loaded a few at a time across frames
        if (introFrame <= 10) {
            // loadLevel acts only on frames 2, 4, 6, 8 and 10, so each of its batches runs once.
            loadLevel();
        }

        // The remaining loaders run after loadLevel's frame 2 has released the old sprites.
        // Anything loaded before that would be undone.
        if (introFrame == 12) {
            loadDropperSprites();
        }
        if (introFrame == 14) {
            loadRaiderSprites();
        }
        if (introFrame == 16) {
            loadBoostSprites();
        }
        if (introFrame == 18) {
            loadGunshipSprites();
        }
        if (introFrame == 20) {
            loadWallSprites();
        }
        if (introFrame == 22) {
            idleAnim();
        }
        if (introFrame == 24) {
            loadEffectSprites();
        }
        if (introFrame == 25) {
            loadAimSprite();
        }
        // At frame 26 play begins. loadScreen for state 18 resets introFrame and starts gameTrack,
        // and the loading sprite is dropped.
        if (introFrame >= 26) {
            screenState = 18;
            loadScreen();
            introFrame = 0;
            loadingScreenSprite = null;
        }

        introFrame++;
    }

    /**
     * First part of the staged load, keyed on introFrame. Frame 2 frees the old run and resets
     * state, 4 applies the level table, 6 builds the player sprites, 8 loads the HUD images and 10
     * the power icons.
     */
    public void loadLevel() {
        if (introFrame == 2) {
            // releaseImages nulls the vectors and most sprites, so they are rebuilt here and in
            // the later stages.
            releaseImages();
            // resetRun resets every gameplay counter before the vectors and sprites for the new
            // run are made.
            resetRun();
            effects = new Vector<>(0, 1);
            enemies = new Vector<>(0, 1);
            playerBullets = new Vector<>(0, 1);
        }

        if (introFrame == 4) {

            // Level table. For example, the third level (index 2) allows powers 0 to 2 and 5 boost
            // drops.
            switch (currentLevel) {
                case 0:
                    maxPower = level1MaxPower;
                    roadImage = Resources.getImage(20480);
                    traffic = level1Traffic;
                    maxBoostDrops = level1BoostDrops;
                    break;
                case 1:
                    maxPower = level2MaxPower;
                    roadImage = Resources.getImage(20481);
                    traffic = level2Traffic;
                    maxBoostDrops = level2BoostDrops;
                    break;
                case 2:
                    maxPower = level3MaxPower;
                    roadImage = Resources.getImage(20482);
                    traffic = level3Traffic;
                    maxBoostDrops = level3BoostDrops;
                    break;
                case 3:
                    maxPower = level4MaxPower;
                    roadImage = Resources.getImage(20483);
                    traffic = level4Traffic;
                    maxBoostDrops = level4BoostDrops;
                    break;
                default:

                    break;
            }
        }

        if (introFrame == 6) {

            // Player, shield overlay and turret share one animation set, using animations 0, 8 and
            // 13.
            ImageStrip[] playerStrips = Resources.loadStrips(4111);
            AnimationSet playerAnimations = Resources.loadAnimationSet(4102);
            playerAnimations.setStrips(playerStrips);

            player = new Sprite();
            player.setAnimationSet(playerAnimations);
            player.setAnimation(0);
            player.setX(startX);
            player.setY(startY);

            shieldOverlay = new Sprite();
            shieldOverlay.setAnimationSet(playerAnimations);
            shieldOverlay.setAnimation(8);
            shieldOverlay.setX(startX);
            shieldOverlay.setY(startY);

            turret = new Sprite();
            turret.setAnimationSet(playerAnimations);
            turret.setAnimation(13);
            turret.setX(startX);
            turret.setY(startY);

            rocketStrips = Resources.loadStrips(9217);
            rocketAnimations = Resources.loadAnimationSet(9216);
            rocketAnimations.setStrips(rocketStrips);
            rocketSprite = new Sprite();
            rocketSprite.setAnimationSet(rocketAnimations);
            rocketSprite.setAnimation(0);
            // Parked at 500,500, outside the screen.
            rocketSprite.setX(500);
            rocketSprite.setY(500);
        }

        if (introFrame == 8) {
            killIcon = Resources.getImage(18432);
            progressFrame = Resources.getImage(18433);
            healthFrame = Resources.getImage(18434);
            healthUnit = Resources.getImage(18435);
            hudExtraImage = Resources.getImage(18436);
        }

        if (introFrame == 10) {
            missileIcon = Resources.getImage(11264);
            homingIcon = Resources.getImage(11266);
            bombIcon = Resources.getImage(11272);
            shieldIcon = Resources.getImage(11270);
            missileIconDim = Resources.getImage(11265);
            homingIconDim = Resources.getImage(11267);
            bombIconDim = Resources.getImage(11273);
            shieldIconDim = Resources.getImage(11271);
        }
    }

    /**
     * Builds the raider and its effect sprites. The muzzle set serves raiderMuzzle (animation 0)
     * and turretFlash (2); the side-flash set serves raiderSideFlash (0) and aimFlash (2); the
     * small impact uses its own copy of the muzzle set at animation 1. Also loads the banner image
     * behind "Go!" and "WELL DONE!".
     */
    public void loadRaiderSprites() {

        ImageStrip[] raiderStrips = Resources.loadStrips(4107);
        AnimationSet raiderAnimations = Resources.loadAnimationSet(4098);
        raiderAnimations.setStrips(raiderStrips);

        raider = new Sprite();

        raider.setAnimationSet(raiderAnimations);
        raider.setAnimation(0);
        raider.setX(spawnX);
        raider.setY(spawnY);

        ImageStrip[] boxFrames = Resources.loadStrips(10245);
        AnimationSet boxStrips = Resources.loadAnimationSet(4098);
        boxStrips.setStrips(boxFrames);

        raiderFrame = new Sprite();
        raiderFrame.setAnimationSet(boxStrips);
        raiderFrame.setAnimation(0);
        raiderFrame.setX(spawnX);
        raiderFrame.setY(spawnY);

        ImageStrip[] muzzleStrips = Resources.loadStrips(10246);
        AnimationSet muzzleAnimations = Resources.loadAnimationSet(10241);
        muzzleAnimations.setStrips(muzzleStrips);

        raiderMuzzle = new Sprite();
        raiderMuzzle.setAnimationSet(muzzleAnimations);
        raiderMuzzle.setAnimation(0);

        turretFlash = new Sprite();
        turretFlash.setAnimationSet(muzzleAnimations);
        turretFlash.setAnimation(2);

        ImageStrip[] smokeStrips = Resources.loadStrips(10247);
        AnimationSet smokeAnimations = Resources.loadAnimationSet(10242);
        smokeAnimations.setStrips(smokeStrips);

        raiderSmoke = new Sprite();
        raiderSmoke.setAnimationSet(smokeAnimations);
        raiderSmoke.setAnimation(0);

        ImageStrip[] sideFlashStrips = Resources.loadStrips(10249);
        AnimationSet sideFlashAnimations = Resources.loadAnimationSet(10244);
        sideFlashAnimations.setStrips(sideFlashStrips);

        raiderSideFlash = new Sprite();
        raiderSideFlash.setAnimationSet(sideFlashAnimations);
        raiderSideFlash.setAnimation(0);

        aimFlash = new Sprite();
        aimFlash.setAnimationSet(sideFlashAnimations);
        aimFlash.setAnimation(2);

        ImageStrip[] impactStrips = Resources.loadStrips(10248);
        AnimationSet impactAnimations = Resources.loadAnimationSet(10243);
        impactAnimations.setStrips(impactStrips);

        bulletImpact = new Sprite();
        bulletImpact.setAnimationSet(impactAnimations);
        bulletImpact.setAnimation(0);

        ImageStrip[] smallImpactStrips = Resources.loadStrips(10246);
        AnimationSet smallImpactAnimations = Resources.loadAnimationSet(10241);
        smallImpactAnimations.setStrips(smallImpactStrips);

        bulletImpactSmall = new Sprite();
        bulletImpactSmall.setAnimationSet(smallImpactAnimations);
        bulletImpactSmall.setAnimation(1);

        readyImage = Resources.getImage(14339);
    }

    /**
     * Builds the dropper, its shot (animations 3 to 5 of the dropper set) and the health pickup,
     * all starting at the spawn point.
     */
    public void loadDropperSprites() {

        ImageStrip[] dropperStrips = Resources.loadStrips(4105);
        AnimationSet dropperAnimations = Resources.loadAnimationSet(4096);
        dropperAnimations.setStrips(dropperStrips);

        dropper = new Sprite();
        dropper.setAnimationSet(dropperAnimations);
        dropper.setAnimation(0);
        dropper.setX(spawnX);
        dropper.setY(spawnY);

        dropperShot = new Sprite();
        dropperShot.setAnimationSet(dropperAnimations);
        dropperShot.setAnimation(3);

        dropperShot.setX(spawnX);
        dropperShot.setY(spawnY);

        ImageStrip[] healthPickupStrips = Resources.loadStrips(15363);
        AnimationSet healthPickupAnimations = Resources.loadAnimationSet(15361);
        healthPickupAnimations.setStrips(healthPickupStrips);

        healthPickup = new Sprite();
        healthPickup.setAnimationSet(healthPickupAnimations);
        healthPickup.setAnimation(0);
        healthPickup.setX(spawnX);
        healthPickup.setY(spawnY);
    }

    /**
     * The boost pickup and spareShot share one set at animation 0.
     */
    public void loadBoostSprites() {

        ImageStrip[] boostStrips = Resources.loadStrips(15362);
        AnimationSet boostAnimations = Resources.loadAnimationSet(15360);
        boostAnimations.setStrips(boostStrips);

        boostPickup = new Sprite();
        boostPickup.setAnimationSet(boostAnimations);
        boostPickup.setAnimation(0);
        boostPickup.setX(0);
        boostPickup.setY(0);

        spareShot = new Sprite();
        spareShot.setAnimationSet(boostAnimations);
        spareShot.setAnimation(0);
        spareShot.setX(0);
        spareShot.setY(0);
    }

    /**
     * Gunship sprites start centred (width / 2 minus half the frame width) and 100 pixels above
     * the screen. The second skin uses its own set with the same placement.
     */
    public void loadGunshipSprites() {

        ImageStrip[] gunshipStrips = Resources.loadStrips(4109);
        AnimationSet gunshipAnimations = Resources.loadAnimationSet(4100);
        gunshipAnimations.setStrips(gunshipStrips);

        gunship = new Sprite();

        gunship.setAnimationSet(gunshipAnimations);
        gunship.setAnimation(0);
        gunship.setX(width / 2 - gunship.getFrameWidth(0) / 2);
        gunship.setY(-100);

        gunshipShotLeft = new Sprite();
        gunshipShotLeft.setAnimationSet(gunshipAnimations);
        gunshipShotLeft.setAnimation(6);
        gunshipShotLeft.setX(width / 2 - gunship.getFrameWidth(0) / 2);
        gunshipShotLeft.setY(-100);

        gunshipShotRight = new Sprite();
        gunshipShotRight.setAnimationSet(gunshipAnimations);
        gunshipShotRight.setAnimation(6);
        gunshipShotRight.setX(width / 2 - gunship.getFrameWidth(0) / 2);
        gunshipShotRight.setY(-100);

        ImageStrip[] gunshipAltStrips = Resources.loadStrips(4110);
        AnimationSet gunshipAltAnimations = Resources.loadAnimationSet(4101);
        gunshipAltAnimations.setStrips(gunshipAltStrips);

        gunshipAlt = new Sprite();
        gunshipAlt.setAnimationSet(gunshipAltAnimations);

        gunshipAlt.setAnimation(0);
        gunshipAlt.setX(width / 2 - gunshipAlt.getFrameWidth(0) / 2);
        gunshipAlt.setY(-100);
    }

    /**
     * Empty. The loading stage at frame 22 calls it.
     */
    public void idleAnim() {
    }

    /**
     * Aim marker shown while a homing missile is being aimed.
     */
    public void loadAimSprite() {

        ImageStrip[] aimStrips = Resources.loadStrips(12289);
        AnimationSet aimAnimations = Resources.loadAnimationSet(12288);
        aimAnimations.setStrips(aimStrips);

        aimSprite = new Sprite();
        aimSprite.setAnimationSet(aimAnimations);
        aimSprite.setAnimation(1);
        aimSprite.setX(0);
        aimSprite.setY(0);
    }

    /**
     * Effect sprites built from several sets. From the world set: smoke, hits, beam impact,
     * explosion, laser and the bursts (16 for small bursts, 0 for the gunship and raider
     * explosions). From the player set: shot hit, heal, crash, boost and the homing missile. Then
     * the bomb flash with its full-screen layer, and the shot impact.
     */
    public void loadEffectSprites() {

        worldFxStrips = Resources.loadStrips(4108);
        worldFxAnimations = Resources.loadAnimationSet(4099);
        worldFxAnimations.setStrips(worldFxStrips);

        smokeEffect = new Sprite();
        smokeEffect.setAnimationSet(worldFxAnimations);

        smokeEffect.setAnimation(1);
        smokeEffect.setX(0);
        smokeEffect.setY(0);

        hitEffect = new Sprite();
        hitEffect.setAnimationSet(worldFxAnimations);

        hitEffect.setAnimation(2);
        hitEffect.setX(0);
        hitEffect.setY(0);

        beamImpact = new Sprite();
        beamImpact.setAnimationSet(worldFxAnimations);

        beamImpact.setAnimation(7);
        beamImpact.setX(0);
        beamImpact.setY(0);

        explosionEffect = new Sprite();
        explosionEffect.setAnimationSet(worldFxAnimations);

        explosionEffect.setAnimation(0);
        explosionEffect.setX(0);
        explosionEffect.setY(0);

        burstEffect = new Sprite();
        burstEffect.setAnimationSet(worldFxAnimations);

        burstEffect.setAnimation(16);
        burstEffect.setX(0);
        burstEffect.setY(0);

        laserSprite = new Sprite();
        laserSprite.setAnimationSet(worldFxAnimations);

        laserSprite.setAnimation(3);
        laserSprite.setX(0);
        laserSprite.setY(0);

        enemyBurst1 = new Sprite();
        enemyBurst1.setAnimationSet(worldFxAnimations);

        enemyBurst1.setAnimation(16);
        enemyBurst1.setX(0);
        enemyBurst1.setY(0);

        enemyBurst2 = new Sprite();
        enemyBurst2.setAnimationSet(worldFxAnimations);

        enemyBurst2.setAnimation(16);
        enemyBurst2.setX(0);
        enemyBurst2.setY(0);

        dropperBurst = new Sprite();
        dropperBurst.setAnimationSet(worldFxAnimations);

        dropperBurst.setAnimation(16);
        dropperBurst.setX(0);
        dropperBurst.setY(0);

        gunshipBurst = new Sprite();
        gunshipBurst.setAnimationSet(worldFxAnimations);

        gunshipBurst.setAnimation(0);
        gunshipBurst.setX(0);
        gunshipBurst.setY(0);

        raiderBurst = new Sprite();
        raiderBurst.setAnimationSet(worldFxAnimations);

        raiderBurst.setAnimation(0);
        raiderBurst.setX(0);
        raiderBurst.setY(0);

        playerFxStrips = Resources.loadStrips(4112);
        playerFxAnimations = Resources.loadAnimationSet(4103);
        playerFxAnimations.setStrips(playerFxStrips);

        shotHitEffect = new Sprite();
        shotHitEffect.setAnimationSet(playerFxAnimations);

        shotHitEffect.setAnimation(2);
        shotHitEffect.setX(0);
        shotHitEffect.setY(0);

        healEffect = new Sprite();
        healEffect.setAnimationSet(playerFxAnimations);

        healEffect.setAnimation(0);
        healEffect.setX(0);
        healEffect.setY(0);

        crashEffect = new Sprite();
        crashEffect.setAnimationSet(playerFxAnimations);

        crashEffect.setAnimation(4);
        crashEffect.setX(0);
        crashEffect.setY(0);

        boostEffect = new Sprite();
        boostEffect.setAnimationSet(playerFxAnimations);

        boostEffect.setAnimation(6);
        boostEffect.setX(0);
        boostEffect.setY(0);

        homingMissile = new Sprite();
        homingMissile.setAnimationSet(playerFxAnimations);

        homingMissile.setAnimation(10);
        homingMissile.setX(500);
        homingMissile.setY(500);

        ImageStrip[] bombStrips = Resources.loadStrips(22529);
        AnimationSet bombAnimations = Resources.loadAnimationSet(22528);
        bombAnimations.setStrips(bombStrips);

        bombFlash = new Sprite();
        bombFlash.setAnimationSet(bombAnimations);

        bombFlash.setAnimation(0);
        bombFlash.setX(0);
        bombFlash.setY(0);
        bombScreen = new Sprite();
        bombScreen.setAnimationSet(bombAnimations);

        bombScreen.setAnimation(1);
        bombScreen.setX(0);
        bombScreen.setY(0);

        ImageStrip[] shotImpactStrips = Resources.loadStrips(19457);
        AnimationSet shotImpactAnimations = Resources.loadAnimationSet(19456);
        shotImpactAnimations.setStrips(shotImpactStrips);

        shotImpact = new Sprite();
        shotImpact.setAnimationSet(shotImpactAnimations);

        shotImpact.setAnimation(0);
        shotImpact.setX(0);
        shotImpact.setY(0);
    }

    /**
     * One input step. frameDelta is stored first so this frame's painters use it; in the
     * unsupported wide mode, input stops here.
     */
    public void tick() {
        frameDelta = getFrameDelta();
        pollKeys();

        if (unsupportedMode) {
            return;
        }

        handleInput();

        // Outside play, the key state is cleared after each step. Play keeps it, so held keys keep
        // steering.
        if (screenState != 18) {
            releaseKeys();
        }
    }

    /**
     * Loads the shared background lazily, clears the screen to black and draws the background at
     * the top-left.
     */
    public final void drawBackground(Graphics graphics) {
        if (backgroundImage == null) {
            backgroundImage = Resources.getImage(16384);
        }

        Resources.flush();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Logo screen. The logo is centred at 120,160 (anchor 3, HCENTER|VCENTER); after about 50
     * frames it is dropped and the first prompt (state 2) is set up.
     */
    public void paintLogo(Graphics graphics) {
        drawBackground(graphics);

        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(logoImage, 120, 160, 3);

        if (splashTimer > 50) {

            logoImage = null;
            splashTimer = 0;

            screenState = 2;
            loadScreen();
        } else {
            splashTimer++;
        }
    }

    /**
     * Controls screen: a single full-screen image plus softkeys.
     */
    public void paintControls(Graphics graphics) {
        drawBackground(graphics);

        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);

        if (controlsImage == null) {
            controlsImage = Resources.getImage(6146);
        }

        Resources.flush();
        graphics.drawImage(controlsImage, 0, 0, 20);
        drawSoftkeys(graphics);
    }

    /**
     * How-to-play text. It relies on highlightImage and screenAnimations, which are loaded on the
     * way to and in the main menu. Text wraps at 260 pixels with 16 visible rows.
     */
    public void paintHowToPlay(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(16777215);

        drawSoftkeys(graphics);

        screenAnimations[0].paint(graphics);
        graphics.drawImage(highlightImage, width / 2, 37, 17);

        if (titleStringId != -1) {
            fontRenderer.setGlyphs(largeGlyphs);
            drawText(graphics, getString(titleStringId), 120, titleY, 17);
        }

        if (bodyStringId != -1) {
            fontRenderer.setGlyphs(smallGlyphs);
            drawWrapped(graphics, getString(bodyStringId), 260, 15, 120, bodyY, 17);
        }

        drawSoftkeys(graphics);
    }

    /**
     * Level help screen. It loads the help icons on first use, then draws the title in large
     * glyphs and the body in small glyphs with 11 rows; drawWrapped decorates the body with the
     * icons for the current level.
     */
    public void paintLevelHelp(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(16777215);
        drawSoftkeys(graphics);

        if (helpMissileImage == null) {
            helpMissileImage = Resources.getImage(11264);
        }
        if (helpBombImage == null) {
            helpBombImage = Resources.getImage(11272);
        }
        if (helpSectionImage == null) {
            helpSectionImage = Resources.getImage(5122);
        }
        if (helpShieldImage == null) {
            helpShieldImage = Resources.getImage(11270);
        }
        if (helpBonusImage == null) {
            helpBonusImage = Resources.getImage(15365);
        }
        if (helpPowerImage == null) {
            helpPowerImage = Resources.getImage(15364);
        }
        if (helpSpareImage == null) {
            helpSpareImage = Resources.getImage(15364);
        }

        screenAnimations[0].paint(graphics);
        graphics.drawImage(highlightImage, width / 2, 37, 17);

        if (titleStringId != -1) {
            fontRenderer.setGlyphs(largeGlyphs);
            drawText(graphics, getString(titleStringId), 120, titleY, 17);
        }

        if (bodyStringId != -1) {
            fontRenderer.setGlyphs(smallGlyphs);
            drawWrapped(graphics, getString(bodyStringId), 260, 10, 120, bodyY, 17);
        }

        drawSoftkeys(graphics);
    }

    /**
     * Powers help. Same layout as the level help, but drawWrapped adds the missile, bomb, section
     * and shield icons for state 42.
     */
    public void paintPowers(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(16777215);
        drawSoftkeys(graphics);

        if (helpMissileImage == null) {
            helpMissileImage = Resources.getImage(11264);
        }
        if (helpBombImage == null) {
            helpBombImage = Resources.getImage(11272);
        }
        if (helpSectionImage == null) {
            helpSectionImage = Resources.getImage(5122);
        }
        if (helpShieldImage == null) {
            helpShieldImage = Resources.getImage(11270);
        }

        screenAnimations[0].paint(graphics);

        graphics.drawImage(highlightImage, width / 2, 37, 17);

        if (titleStringId != -1) {
            fontRenderer.setGlyphs(largeGlyphs);
            drawText(graphics, getString(titleStringId), 120, titleY, 17);
        }

        if (bodyStringId != -1) {
            fontRenderer.setGlyphs(smallGlyphs);
            drawWrapped(graphics, getString(bodyStringId), 260, 10, 120, bodyY, 17);
        }

        drawSoftkeys(graphics);
    }

    /**
     * Help menu (39): items 45 to 47 in large glyphs, with the highlight bar behind the selected
     * row.
     */
    public void paintHelpMenu(Graphics graphics) {
        if (titleImage == null) {
            titleImage = Resources.getImage(25600);
        }

        drawBackground(graphics);
        graphics.drawImage(titleImage, 25, 15, 20);

        fontRenderer.setGlyphs(largeGlyphs);

        int i = 0;
        while (i <= lastItemId - firstItemId) {
            if (i == selectedItem) {
                graphics.setColor(-1);
                graphics.drawImage(highlightImage, width / 2, menuTop + i * menuSpacing - 15 + 40 + 12, 17);
            }
            drawText(graphics, getString(i + firstItemId), width / 2, menuTop + i * menuSpacing + 40, 17);
            i++;
        }

        drawSoftkeys(graphics);
    }

    /**
     * Level grid in a 2 × 2 layout, with columns at x 30 and 120 and rows at y 160 and 228. Each
     * cell gets the plain button, then the selected button if chosen, then the locked button if
     * above unlockedLevel, each with its number on top. The locked look is drawn last, so it wins.
     * With unlockedLevel 1, cells 3 and 4 show locked.
     */
    public void paintLevelGrid(Graphics graphics) {
        int iconY = 70;
        drawBackground(graphics);

        if (levelSelectedImage == null) {
            levelSelectedImage = Resources.getImage(8195);
        }
        if (levelButtonImage == null) {
            levelButtonImage = Resources.getImage(5123);
        }
        if (levelLockedImage == null) {
            levelLockedImage = Resources.getImage(5124);
        }
        if (highlightImage == null) {
            highlightImage = Resources.getImage(7170);
        }

        graphics.drawImage(highlightImage, width / 2, 35, 17);

        fontRenderer.setGlyphs(largeGlyphs);
        drawText(graphics, "LEVEL SELECT", 78, 38, 20);

        int i = 0;
        while (i <= lastItemId - firstItemId) {
            if (i == 0 || i == 1) {
                graphics.drawImage(levelButtonImage, i * 90 + 30, 90 + iconY, 20);
                drawText(graphics, new StringBuffer().append(i + 1).toString(), levelButtonImage.getWidth() / 2 + i * 90 + 25, levelButtonImage.getHeight() / 2 + 80 + iconY, 20);
            }

            if (i == 2 || i == 3) {
                graphics.drawImage(levelButtonImage, (i - 2) * 90 + 30, 158 + iconY, 20);
                drawText(graphics, new StringBuffer().append(i + 1).toString(), levelButtonImage.getWidth() / 2 + (i - 2) * 90 + 25, levelButtonImage.getHeight() / 2 + 150 + iconY, 20);
            }

            if (i == selectedItem) {
                graphics.setColor(-1);
                if (i == 0 || i == 1) {
                    graphics.drawImage(levelSelectedImage, i * 90 + 30, 90 + iconY, 20);
                    drawText(graphics, new StringBuffer().append(i + 1).toString(), levelButtonImage.getWidth() / 2 + i * 90 + 25, levelButtonImage.getHeight() / 2 + 80 + iconY, 20);
                }

                if (i == 2 || i == 3) {
                    graphics.drawImage(levelSelectedImage, (i - 2) * 90 + 30, 158 + iconY, 20);
                    drawText(graphics, new StringBuffer().append(i + 1).toString(), levelButtonImage.getWidth() / 2 + (i - 2) * 90 + 25, levelButtonImage.getHeight() / 2 + 150 + iconY, 20);
                }
            }

            // levels above the unlocked one are drawn locked
            if (unlockedLevel == 0) {

                if (i == 1) {
                    graphics.drawImage(levelLockedImage, i * 90 + 30, 90 + iconY, 20);
                    drawText(graphics, new StringBuffer().append(i + 1).toString(), levelLockedImage.getWidth() / 2 + i * 90 + 25, levelLockedImage.getHeight() / 2 + 80 + iconY, 20);
                }

                if (i == 2 || i == 3) {
                    graphics.drawImage(levelLockedImage, (i - 2) * 90 + 30, 158 + iconY, 20);
                    drawText(graphics, new StringBuffer().append(i + 1).toString(), levelLockedImage.getWidth() / 2 + (i - 2) * 90 + 25, levelLockedImage.getHeight() / 2 + 150 + iconY, 20);
                }
            }

            if (unlockedLevel == 1 && (i == 2 || i == 3)) {
                graphics.drawImage(levelLockedImage, (i - 2) * 90 + 30, 158 + iconY, 20);
                drawText(graphics, new StringBuffer().append(i + 1).toString(), levelLockedImage.getWidth() / 2 + (i - 2) * 90 + 25, levelLockedImage.getHeight() / 2 + 150 + iconY, 20);
            }

            if (unlockedLevel == 2 && i == 3) {
                graphics.drawImage(levelLockedImage, (i - 2) * 90 + 30, 158 + iconY, 20);
                drawText(graphics, new StringBuffer().append(i + 1).toString(), levelLockedImage.getWidth() / 2 + (i - 2) * 90 + 25, levelLockedImage.getHeight() / 2 + 150 + iconY, 20);
            }
            i++;
        }

        drawSoftkeys(graphics);
    }

    /**
     * Main menu. The list is drawn with the origin shifted up 30 pixels, then shifted back before
     * the softkeys so they stay in place. For row 2 the highlight lands at 50 + 60 + 57 - 30 =
     * 137.
     */
    public void paintMainMenu(Graphics graphics) {
        fontRenderer.setGlyphs(largeGlyphs);
        if (highlightImage == null) {
            highlightImage = Resources.getImage(7170);
        }
        if (titleImage == null) {
            titleImage = Resources.getImage(25600);
        }

        drawBackground(graphics);
        graphics.drawImage(titleImage, 25, 15, 20);
        graphics.translate(0, -30);

        int i = 0;
        while (i <= lastItemId - firstItemId) {
            if (i == selectedItem) {
                graphics.drawImage(highlightImage, width / 2, menuTop + i * menuSpacing - 15 + 60 + 12, 17);
            }
            drawText(graphics, getString(i + firstItemId), width / 2, menuTop + i * menuSpacing + 60 + 1, 17);
            i++;
        }

        graphics.translate(0, 30);

        drawSoftkeys(graphics);
    }

    /**
     * Credits. The loading sprite plays once near the bottom; when its update reports the end,
     * "PRESS OK" appears and handleInput accepts fire.
     */
    public void paintCredits(Graphics graphics) {
        fontRenderer.setGlyphs(smallGlyphs);

        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);

        if (creditsImage == null) {
            creditsImage = Resources.getImage(8197);
        }
        graphics.drawImage(creditsImage, 0, 0, 20);

        loadingAnimating = loadingSprite.update(frameDelta);
        loadingSprite.setX(25);
        loadingSprite.setY(305);
        loadingSprite.paint(graphics);

        if (!loadingAnimating) {
            drawText(graphics, "PRESS OK", width / 2, 295, 17);
        }
    }

    /**
     * Pause menu. Row 1 (lastItemId - 34, with items 33 to 35) shows the sound setting: string 38
     * when on, 39 when off.
     */
    public void paintPauseMenu(Graphics graphics) {
        drawBackground(graphics);
        fontRenderer.setGlyphs(largeGlyphs);

        int i = 0;
        while (i <= lastItemId - firstItemId) {
            if (i == selectedItem) {
                graphics.setColor(-1);
                graphics.drawImage(highlightImage, width / 2, menuTop + i * menuSpacing - 10 + 12, 17);
            }

            if (i == lastItemId - 34) {
                drawText(graphics, new StringBuffer(String.valueOf(getString(i + firstItemId))).append(": ").append(getString(soundEnabled ? 38 : 39)).toString(), 120, menuTop + i * menuSpacing + 5, 17);
            } else {
                drawText(graphics, getString(i + firstItemId), 120, menuTop + i * menuSpacing + 5, 17);
            }
            i++;
        }

        drawSoftkeys(graphics);
    }

    /**
     * Result panel shared by the end screens. It builds the three result sprites when missing,
     * then paints the win panel with kills and score on state 26, the lose panel with a reason on
     * 27, and the neutral one elsewhere. The reason is damage when health is 0 or below, otherwise
     * too few kills.
     */
    public void paintResults(Graphics graphics) {
        int score = 0;

        switch (currentLevel) {
            case 0:
                score = level1Score;
                break;
            case 1:
                score = level2Score;
                break;
            case 2:
                score = level3Score;
                break;
            case 3:
                score = level4Score;
                break;
            default:

                break;
        }

        if (titleImage == null) {
            titleImage = Resources.getImage(25600);
        }

        if (winSprite == null || resultSprite == null) {

            ImageStrip[] scoreFrames = Resources.loadStrips(14337);
            AnimationSet scoreStrips = Resources.loadAnimationSet(14336);
            scoreStrips.setStrips(scoreFrames);

            winSprite = new Sprite();
            winSprite.setAnimationSet(scoreStrips);
            winSprite.setAnimation(1);
            winSprite.setX(0);
            winSprite.setY(0);

            resultSprite = new Sprite();
            resultSprite.setAnimationSet(scoreStrips);
            resultSprite.setAnimation(0);
            resultSprite.setX(0);
            resultSprite.setY(0);

            loseSprite = new Sprite();
            loseSprite.setAnimationSet(scoreStrips);
            loseSprite.setAnimation(2);
            loseSprite.setX(0);
            loseSprite.setY(0);
        }

        drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawImage(titleImage, 8, 3, 20);

        if (screenState == 26) {
            winSprite.paint(graphics);

            drawText(graphics, new StringBuffer(String.valueOf("ENEMIES DESTROYED: ".toUpperCase())).append(enemiesDestroyed).toString(), 15, height - 65, 20);
            drawText(graphics, new StringBuffer(String.valueOf("YOUR SCORE: ".toUpperCase())).append(score).toString(), 15, height - 40, 20);

        } else if (screenState == 27) {
            loseSprite.paint(graphics);

            if (health <= 0) {

                drawText(graphics, "Sorry! you suffered too much".toUpperCase(), width / 2, 130, 17);
                drawText(graphics, " damage".toUpperCase(), width / 2, 150, 17);
            } else {
                drawText(graphics, "You failed to destroy enough ".toUpperCase(), width / 2, 130, 17);
                drawText(graphics, "enemies!".toUpperCase(), width / 2, 150, 17);
            }
        } else {
            resultSprite.paint(graphics);
        }
    }

    /**
     * Level-complete screen (26). The arrows are placed for it, and the panel and score come from
     * paintResults.
     */
    public void paintLevelComplete(Graphics graphics) {
        if (titleImage == null) {
            titleImage = Resources.getImage(25600);
        }

        arrowX = width / 2;
        arrowY = 275;

        drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawImage(titleImage, 25, 20, 20);

        screenAnimations[1].paint(graphics);

        fontRenderer.setGlyphs(largeGlyphs);
        drawText(graphics, "level completed ".toUpperCase(), width / 2, height / 2 + 45, 17);

        paintResults(graphics);

        drawSoftkeys(graphics);
    }

    /**
     * Lose screen (27). The message depends on whether health ran out.
     */
    public void paintLose(Graphics graphics) {
        if (titleImage == null) {
            titleImage = Resources.getImage(25600);
        }

        arrowX = width / 2;
        arrowY = 275;
        drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawImage(titleImage, 20, 20, 20);
        screenAnimations[1].paint(graphics);
        fontRenderer.setGlyphs(largeGlyphs);

        if (health <= 0) {

            drawText(graphics, "Sorry! You Lose. ".toUpperCase(), width / 2, height / 2 - 25 + 70, 17);
        } else {
            drawText(graphics, "You Lose ".toUpperCase(), width / 2, height / 3, 17);
            drawText(graphics, "You failed to  ".toUpperCase(), width / 2, height / 2 - 45 + 2 + 70, 17);
            drawText(graphics, "destroy enough ".toUpperCase(), width / 2, height / 2 - 25 + 2 + 70, 17);
            drawText(graphics, "enemies!".toUpperCase(), width / 2, height / 2 - 5 + 2 + 70, 17);
        }
        paintResults(graphics);

        drawSoftkeys(graphics);
    }

    /**
     * Prompt screens (2 and 24): title and wrapped body in small glyphs.
     */
    public void paintPrompt(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(16777215);

        fontRenderer.setGlyphs(smallGlyphs);

        if (titleStringId != -1) {
            drawText(graphics, getString(titleStringId).toUpperCase(), width / 2, titleY, 17);
        }

        if (bodyStringId != -1) {

            drawWrapped(graphics, getString(bodyStringId).toUpperCase(), 260, 15, width / 2, bodyY, 17);
        }

        drawSoftkeys(graphics);
    }

    /**
     * Text screens 12, 13, 14, 22 and 23. State 14 uses decorative animation 1 shifted up 30
     * pixels; the rest use animation 0.
     */
    public void paintTextScreen(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(16777215);
        drawSoftkeys(graphics);
        graphics.drawImage(highlightImage, width / 2, 37, 17);

        if (screenState == 14) {

            graphics.translate(0, -30);

            screenAnimations[1].paint(graphics);

            graphics.translate(0, 30);

            if (titleStringId != -1) {
                fontRenderer.setGlyphs(largeGlyphs);
                drawText(graphics, getString(titleStringId), 120, titleY, 17);
            }

            if (bodyStringId != -1) {
                fontRenderer.setGlyphs(smallGlyphs);
                drawWrapped(graphics, getString(bodyStringId), 260, 10, 120, bodyY, 17);
            }

        } else {
            screenAnimations[0].paint(graphics);

            if (titleStringId != -1) {
                fontRenderer.setGlyphs(largeGlyphs);
                drawText(graphics, getString(titleStringId), 120, titleY, 17);
            }

            if (bodyStringId != -1) {
                fontRenderer.setGlyphs(smallGlyphs);
                drawWrapped(graphics, getString(bodyStringId), 260, 10, 120, bodyY, 17);
            }
        }
        drawSoftkeys(graphics);
    }

    /**
     * High score table: five rows from y 146, spaced 18 pixels (the last at 218), with names at x
     * 47 and scores at x 163.
     */
    public void paintHighScores(Graphics graphics) {
        drawBackground(graphics);
        graphics.drawImage(highlightImage, width / 2, 37, 17);
        screenAnimations[0].paint(graphics);

        fontRenderer.setGlyphs(smallGlyphs);

        if (titleStringId != -1) {
            fontRenderer.setGlyphs(largeGlyphs);
        }

        drawText(graphics, getString(titleStringId), 120, titleY, 17);

        int xPadding = 30;
        int yPadding = 18;
        graphics.setColor(0, 0, 255);
        drawText(graphics, "Name            Score", 45, titleY + 70, 20);

        int i = 0;
        while (i < 5) {

            drawText(graphics, highScoreNames[i], 47, xPadding + yPadding * 2 + 75 + yPadding * i + 5, 20);
            drawText(graphics, new StringBuffer().append(highScores[i]).toString(), 163, xPadding + yPadding * 2 + 75 + yPadding * i + 5, 20);
            i++;
        }

        drawSoftkeys(graphics);
    }

    /**
     * Options screen. Row 0 (firstItemId - 36, with items 36 and 37) shows the sound setting.
     */
    public void paintOptions(Graphics graphics) {
        if (titleImage == null) {
            titleImage = Resources.getImage(25600);
        }
        fontRenderer.setGlyphs(largeGlyphs);

        drawBackground(graphics);
        graphics.drawImage(titleImage, 25, 15, 20);

        int i = 0;
        while (i <= lastItemId - firstItemId) {
            if (i == selectedItem) {
                graphics.setColor(-1);
                graphics.drawImage(highlightImage, width / 2, menuTop + i * menuSpacing + 55 + 15 + 12, 17);
            }

            if (i == firstItemId - 36) {
                drawText(graphics, new StringBuffer(String.valueOf(getString(i + firstItemId))).append(": ").append(getString(soundEnabled ? 38 : 39)).toString(), 120, menuTop + i * menuSpacing + 70 + 15, 17);
            } else {
                drawText(graphics, getString(i + firstItemId), 120, menuTop + i * menuSpacing + 70 + 15, 17);
            }

            i++;
        }

        drawSoftkeys(graphics);
    }

    /**
     * Splash screen: white background and image. After about 50 frames it moves to the logo
     * screen, loading the logo, scroll arrows, background and saved high scores first.
     */
    public void paintSplashScreen(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, width, height);

        graphics.drawImage(splashImage, 120, 80 + splashImage.getHeight() / 2, 17);

        if (splashTimer > 50) {

            splashImage = null;
            splashTimer = 0;

            screenState = 1;

            logoImage = Resources.getImage(1030);

            loadScrollArrows();
            backgroundImage = Resources.getImage(16384);

            loadScores();
            loadScreen();
        } else {
            splashTimer++;
        }
    }

    /**
     * Victory screen after the last level.
     */
    public void paintVictory(Graphics graphics) {
        arrowX = width / 2;
        arrowY = 281;

        graphics.setColor(16777215);
        fontRenderer.setGlyphs(largeGlyphs);

        if (victoryImage == null) {
            victoryImage = Resources.getImage(26624);
        }
        graphics.drawImage(victoryImage, 0, 0, 20);

        drawText(graphics, "Congratulations! ".toUpperCase(), width / 2, height / 2 - 20, 17);

        drawText(graphics, "You have done it!".toUpperCase(), width / 2, height / 2, 17);
        paintResults(graphics);

        drawSoftkeys(graphics);
    }

    /**
     * Game-over screen (21).
     */
    public void paintGameOver(Graphics graphics) {
        arrowX = width / 2;
        arrowY = 281;

        drawBackground(graphics);
        graphics.setColor(16777215);
        screenAnimations[1].paint(graphics);

        fontRenderer.setGlyphs(largeGlyphs);

        drawText(graphics, "You failed to collect ".toUpperCase(), width / 2, height / 2 - 20 + 45, 17);
        drawText(graphics, "enough data fragments!".toUpperCase(), width / 2, height / 2 + 45, 17);

        paintResults(graphics);
        drawSoftkeys(graphics);
    }

    /**
     * Per-frame paint entry. It keeps the music matched to the screen and dispatches to the
     * screen's painter.
     */
    public void paintLoop(Graphics graphics) {

        // wider screens (landscape) are not supported
        if (getWidth() > 240) {
            // In wide mode, a run in progress is moved to the pause menu and a fixed message
            // replaces the screen.
            fontRenderer.setGlyphs(smallGlyphs);
            unsupportedMode = true;
            currentSound = -1;

            stopMusic();

            if (screenState == 18) {
                screenState = 15;
                loadScreen();
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 320);
            graphics.setClip(0, 0, 500, 500);
            graphics.translate(80, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 500, 500);
            drawText(graphics, "The game does not support", 5, 105, 20);
            drawText(graphics, "this mode.", 55, 120, 20);

            return;
        }

        // Requested on every frame. playMusic returns early when the track is already current.
        if (screenState == 7 || screenState == 22 || screenState == 11 || screenState == 2 || screenState == 5 || screenState == 4 || screenState == 12 || screenState == 13 || screenState == 8
                || screenState == 21 || screenState == 38 || screenState == 33 || screenState == 27 || screenState == 26 || screenState == 10 || screenState == 6 || screenState == 39
                || screenState == 42 || screenState == 41 || screenState == 40) {
            playMusic(menuTrack);
        } else if (screenState == 18) {
            playMusic(gameTrack);
        }

        unsupportedMode = false;

        switch (screenState) {
            case 0:
                paintSplashScreen(graphics);
                break;
            case 1:
                paintLogo(graphics);
                break;
            case 2:
            case 24:
                paintPrompt(graphics);
                break;

            case 4:
                paintCredits(graphics);
                break;

            case 5:
                paintMainMenu(graphics);
                break;

            case 6:
                paintLevelGrid(graphics);
                break;

            case 7:
                paintMission(graphics);
                break;

            case 8:
                paintLevelHelp(graphics);
                break;

            case 10:
                paintOptions(graphics);
                break;

            case 11:
                paintHighScores(graphics);
                break;

            case 12:
            case 13:
            case 14:
            case 22:
            case 23:
                paintTextScreen(graphics);
                break;

            case 15:
                paintPauseMenu(graphics);
                break;

            case 16:
                paintLoading(graphics);
                break;

            case 18:
                updateGame(graphics);
                break;

            case 19:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 500, 500);
                drawBackground(graphics);
                drawNameEntry(graphics);
                break;

            case 21:
                paintGameOver(graphics);
                break;

            case 26:
                paintLevelComplete(graphics);
                break;

            case 27:
                paintLose(graphics);
                break;

            case 33:
                paintVictory(graphics);
                break;

            case 39:
                paintHelpMenu(graphics);
                break;
            case 40:
                paintControls(graphics);
                break;
            case 41:
                paintHowToPlay(graphics);
                break;
            case 42:
                paintPowers(graphics);
                break;
            default:

                break;
        }
    }

    /**
     * Mission briefing (7). The body wraps at 240 pixels with 11 rows.
     */
    public void paintMission(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(16777215);
        drawSoftkeys(graphics);

        graphics.drawImage(highlightImage, width / 2, 37, 17);
        screenAnimations[0].paint(graphics);

        if (titleStringId != -1) {
            fontRenderer.setGlyphs(largeGlyphs);
            drawText(graphics, getString(titleStringId), 120, titleY, 17);
        }

        if (bodyStringId != -1) {
            fontRenderer.setGlyphs(smallGlyphs);

            drawWrapped(graphics, getString(bodyStringId), 240, 10, 120, bodyY, 17);
        }

        drawSoftkeys(graphics);
    }

    /**
     * Start banner, drawn over the play field during the start delay.
     */
    public void paintGo(Graphics graphics) {
        fontRenderer.setGlyphs(largeGlyphs);
        graphics.drawImage(readyImage, 120, 160, 3);
        drawText(graphics, "Go!", width / 2 - width / 5, 160, 17);
    }

    /**
     * Level-won banner. It also lifts health to 1, so the death check in updateGame cannot switch
     * the player to animation 7 during the win sequence.
     */
    public void paintWellDone(Graphics graphics) {
        fontRenderer.setGlyphs(largeGlyphs);
        graphics.drawImage(readyImage, 120, 160, 3);
        drawText(graphics, "WELL DONE!", width / 3, 160, 17);

        if (health <= 0) {
            health = 1;
        }
    }

    /**
     * One frame of play. It advances timers and the progress counter, draws the road and traffic,
     * spawns and runs the current main enemy chosen by enemyType, and handles pickups, power
     * timers and recharges, effects, bullets and the HUD. It also decides how the level ends.
     * Input and player movement run separately in handleInput and updatePlayer.
     */
    public void updateGame(Graphics graphics) {
        // Health is kept at 1 or more during the win animation, so a late hit cannot turn the win
        // into a death.
        if (player.getAnimation() == 11 && health <= 0) {
            health = 1;
        }

        fontRenderer.setGlyphs(smallGlyphs);
        frameCounter++;
        if (frameCounter > 10000) {
            frameCounter = 1000;
        }

        // The first 31 frames only hold the road still with the "Go!" banner. After that, count
        // and the boost timer advance on every 11th frame.
        if (startDelay > 30) {
            starting = false;

            if (frameCounter % 11 == 0) {

                if (count < maxCount) {
                    count++;
                }

                // Near the end (count 220 of 225), a main enemy still present holds the counter
                // back and raises retreatSpeed each tick, which makes a dropper or gunship climb
                // away before the level can finish.
                if (count >= maxCount - 5 && enemyType != 10) {
                    count--;
                    retreatSpeed++;
                }

                if (boostActive) {

                    boostTimer++;

                    if (boostTimer > 20) {
                        boostTimer = 0;
                        boostActive = false;
                        damageMultiplier = 1;
                    } else {
                        damageMultiplier = 2;
                    }
                }
            }
        } else {
            startDelay++;
            scrollSpeed = 0;
            starting = true;
        }

        // Seconds since the epoch mod 10 changes once per second. Comparing it with lastSecond
        // counts seconds without storing a full timestamp.
        if ((int) (System.currentTimeMillis() / 1000L) % 10 != lastSecond) {

            lastSecond = (int) (System.currentTimeMillis() / 1000L) % 10;

            if (enemyType != 10) {
                secondsCounter++;
            }
        }

        if (secondsCounter >= 12) {
            secondsCounter = 0;
            retreatSpeed++;
        }

        // Road backdrop: black, with a white strip from x 30 to 210 and black lines at 60 and 120,
        // then the two road images on top.
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(-1);
        graphics.fillRect(30, 0, width - 60, height);
        graphics.setColor(0);
        graphics.fillRect(width / 4, 0, 5, height);
        graphics.fillRect(width / 2, 0, 5, height);
        graphics.drawImage(roadImage, 0, roadY1, 20);
        graphics.drawImage(roadImage, 0, roadY2, 20);

        // The road moves only after the intro animations (0 and 1), and it stops during the win
        // animation 11.
        if (player.getAnimation() > 1 && player.getAnimation() != 11) {
            roadY1 += scrollSpeed;
            roadY2 += scrollSpeed;
        }

        // Wrap: with a 320-pixel road image, when roadY1 reaches 332 it is placed at roadY2 - 320,
        // directly above the other copy.
        if (roadY1 > roadImage.getHeight()) {
            roadY1 = roadY2 - roadImage.getHeight();
        }

        if (roadY2 > roadImage.getHeight()) {
            roadY2 = roadY1 - roadImage.getHeight();
        }

        // Traffic is drawn before the enemies, so they appear over it.
        drawTraffic(graphics);

        // A new main enemy is chosen only when none is active, the start delay is over and at
        // least 15 progress steps remain, after 100 frames of waiting.
        if (enemyType == 10 && !starting && count <= maxCount - 15) {

            if (spawnDelay >= 100) {

                switch (currentLevel) {
                    case 0:
                        enemyType = 0;
                        initDropper();
                        break;
                    case 1:

                        // Second level: the first spawn is a gunship; later ones are a gunship or
                        // a dropper with equal chance.
                        if (enemySpawns == 0) {
                            enemyType = 1;
                            initGunship();
                        } else if (randomRange(100) < 50) {
                            enemyType = 1;
                            gunshipHealth = gunshipMaxHealth;
                            gunshipDestroyed = 0;
                            initGunship();
                        } else {
                            enemyType = 0;
                            initDropper();
                        }
                        break;
                    case 2:

                        // Third level: the first spawn is the walls. Later rolls of 0 to 29 give a
                        // gunship, 30 to 59 a dropper and 60 or more the walls.
                        if (enemySpawns == 0) {
                            enemyType = 30;
                            initWalls();
                            wallAppearances++;
                        } else {

                            int i = 0;
                            if (wallAppearances < 3) {
                                i = randomRange(90);
                            } else {
                                i = randomRange(60);
                            }

                            if (i < 30) {
                                enemyType = 1;
                                gunshipHealth = gunshipMaxHealth;
                                gunshipDestroyed = 0;
                                initGunship();
                            } else if (i < 60) {
                                enemyType = 0;
                                initDropper();
                            } else {
                                enemyType = 30;
                                initWalls();
                                wallAppearances++;
                            }
                        }
                        break;
                    case 3:

                        // Last level, until the raider is destroyed: from count 200 on (inside the
                        // 15-step spawn window) only droppers come; before that, the same roll as
                        // the third level.
                        if (raiderDestroyed == 0) {

                            if (count >= maxCount - 25)

                            {
                                enemyType = 0;
                                initDropper();
                            } else {

                                int i = 0;
                                if (wallAppearances < 3) {
                                    i = randomRange(90);
                                } else {
                                    i = randomRange(60);
                                }

                                if (i < 30) {
                                    enemyType = 1;
                                    gunshipHealth = gunshipMaxHealth;
                                    gunshipDestroyed = 0;
                                    initGunship();
                                } else if (i < 60) {
                                    enemyType = 0;
                                    initDropper();
                                } else {
                                    enemyType = 30;
                                    initWalls();
                                    wallAppearances++;
                                }
                            }
                        }
                        break;
                    default:

                        break;
                }

                // Counted even when the last level chose nothing.
                enemySpawns++;
                spawnDelay = 0;

                // A fresh enemy restarts the retreat clocks.
                if (enemyType != 10) {
                    secondsCounter = 0;
                    retreatSpeed = 0;
                }
            } else {
                spawnDelay++;
            }
        }

        // Boost drops while none is falling. Every 301 frames, up to maxBoostDrops per level, a
        // pickup starts at y -90 in one of the lanes. randomRange(5) yields 0 to 4, so x is 50,
        // 80, 110, 140 or 170.
        if (boostFalling) {
            paintBoostPickup(graphics);
        } else {

            if (boostDropTimer == 300) {

                boostDropTimer = 0;

                if (boostDropsSpawned < maxBoostDrops) {

                    boostDropsSpawned++;
                    boostFalling = true;

                    boostPickup.setY(-90);

                    switch (randomRange(5)) {
                        case 0:
                            boostPickup.setX(50);
                            break;
                        case 1:
                            boostPickup.setX(80);
                            break;
                        case 2:
                            boostPickup.setX(110);
                            break;
                        case 3:
                            boostPickup.setX(140);
                            break;
                        case 4:
                            boostPickup.setX(170);
                            break;
                        case 5:
                            boostPickup.setX(200);
                            break;
                        default:

                            break;
                    }
                }
            } else {
                boostDropTimer++;
            }
        }

        if (boostEffectActive) {
            paintBoostEffect(graphics);
        }

        if (enemyType == 0) {
            paintDropper(graphics);
        }
        // The muzzle flag is cleared each frame, and paintRaider sets it again only while firing.
        if (enemyType == 20) {
            raiderMuzzleActive = false;
            paintRaider(graphics);
            BossBullet bullet;
            if (raiderBullets != null) {

                int i = 0;
                while (i < raiderBullets.size()) {
                    bullet = (BossBullet) raiderBullets.elementAt(i);
                    bullet.draw(graphics);
                    bullet.update();

                    // Bullets are dropped below y 420, 100 pixels under the screen.
                    if (bullet.y > 420) {
                        raiderBullets.removeElementAt(i);
                    }

                    // Hit test: a 50 × 50 box from 15 pixels above the player's position against a
                    // 10 × 10 box 30 pixels below the bullet's position.
                    if (overlaps(player.getX(), player.getY() - 15, 50, 50, bullet.x, bullet.y + 30, 10, 10)) {

                        // The impact effect plays on every hit, whether or not damage applies.
                        bulletImpactActive = true;

                        bulletImpact.setX(bullet.x);
                        bulletImpact.setY(bullet.y);
                        bulletImpact.setAnimation(0);

                        bulletImpactSmall.setX(bullet.x);
                        bulletImpactSmall.setY(bullet.y);
                        bulletImpactSmall.setAnimation(1);

                        // Damage applies only outside the crash window and without the shield.
                        // Armor loses 14; otherwise centre bullets cost 7 health and side bullets
                        // 14, and health is not reduced during the win animation 11.
                        if (!crashActive && !invulnerable) {

                            crashEffect.setAnimation(4);
                            crashEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - crashEffect.getFrameWidth(0) / 2);
                            crashEffect.setY(player.getY() - 20);
                            crashActive = true;

                            if (armor > 0) {

                                armor -= beamDamage;
                                if (armor < 0) {
                                    armor = 0;
                                }
                            } else if (bullet.type == bulletTypeCenter) {
                                if (player.getAnimation() != 11) {
                                    health -= beamDamage / 2;
                                }
                            } else if (player.getAnimation() != 11) {
                                health -= beamDamage;
                            }
                        }

                        lastBulletType = bullet.type;
                        raiderBullets.removeElementAt(i);
                    }
                    i++;
                }
            }
        }

        // Keeps a dropper shot falling after the dropper itself has been destroyed.
        paintDropperShot(graphics);

        if (healthPickupFalling) {
            paintHealthPickup(graphics);
        }

        if (healEffectActive) {
            paintHealEffect(graphics);
        }

        if (enemyType == 1) {
            paintGunship(graphics);
        }

        // Keeps gunship shots falling after the gunship has been destroyed.
        paintGunshipShots(graphics);

        if (enemyType == 2) {
            paintDrone(graphics);
        }

        // Aim phase of the homing missile, only while the player is alive.
        if (homingActive && health > 0) {
            paintAim(graphics);
        }

        // Player, flashes, walls and then overlays are drawn in this order, so effects sit on top.
        paintPlayer(graphics);
        paintAimFlash(graphics);

        if (enemyType == 30) {
            paintWalls(graphics);
        }

        if (crashActive) {
            paintCrashEffect(graphics);
        }
        if (shotHitActive) {
            paintShotHitEffect(graphics);
        }

        // The shield, bomb and missile timers each run about 100 frames after activation.
        if (invulnerable) {
            if (shieldTimer >= 100) {
                invulnerable = false;
                shieldTimer = 0;
            } else {
                shieldTimer++;
            }
        }

        if (bombActive) {
            if (bombTimer >= 100) {
                bombActive = false;
                bombTimer = 0;
            } else {
                bombTimer++;
            }
        }

        if (missileActive) {
            if (missileTimer >= 100) {
                missileActive = false;
                missileTimer = 0;
            } else {
                missileTimer++;
            }
        }

        // Recharge rates: homing and shield gain 1 every 5 frames, bomb 1 every 10, and missile 2
        // every frame, each up to its icon height. From 0 with a 30-pixel icon, that takes 150,
        // 150, 300 and 15 frames.
        if (homingCharge < homingIcon.getHeight() && frameCounter % 5 == 0) {
            homingCharge++;
        }

        if (shieldCharge < shieldIcon.getHeight() && frameCounter % 5 == 0) {
            shieldCharge++;
        }

        if (bombCharge < bombIcon.getHeight() && frameCounter % 10 == 0) {
            bombCharge++;
        }

        if (missileCharge < missileIcon.getHeight() && frameCounter % 1 == 0) {
            missileCharge += 2;
        }

        // Bursts are painted while any of them runs. paintBursts clears the flags whose animations
        // have ended.
        if (enemyBurst1Active || enemyBurst2Active || dropperBurstActive || gunshipBurstActive || raiderBurstActive || bombFlashActive) {
            paintBursts(graphics);
        }

        if (hitEffectActive) {
            paintHitEffect(graphics);
        }

        if (explosionActive) {
            paintExplosion(graphics);
        }

        drawPlayerBullets(graphics);
        drawHomingMissile(graphics);

        if (shotImpactActive) {
            paintShotImpact(graphics);
        }

        paintHudIcons(graphics);
        drawSoftkeys(graphics);

        // Enemy health bar, shown while its display timer runs.
        if (healthBarTimer > 0) {
            paintEnemyBar(graphics);
        }

        // Zero health switches the player to the destruction animation 7. When it ends,
        // updatePlayer moves to the lose screen.
        if (health <= 0) {

            if (player.getAnimation() != 7) {
                player.setAnimation(7);
            }

            playerDestroyed = true;
        }

        // End of the level's track. Levels 1 to 3 are won or lost on their kill target; the last
        // level brings on the raider once and is won after it is destroyed.
        if (count >= maxCount) {

            if (currentLevel != 3) {
                homingActive = false;
                homingTimer = 0;

                int levelComplete = 0;

                switch (currentLevel) {
                    case 0:

                        if (enemiesDestroyed >= level1KillTarget) {
                            levelComplete = 1;
                        }
                        break;
                    case 1:

                        if (enemiesDestroyed >= level2KillTarget) {
                            levelComplete = 1;
                        }
                        break;
                    case 2:

                        if (enemiesDestroyed >= level3KillTarget) {
                            levelComplete = 1;
                        }
                        break;
                    case 3:

                        if (enemiesDestroyed >= level4KillTarget) {
                            levelComplete = 1;
                        }
                        break;
                    default:

                        break;
                }

                // Too few kills: the decorative animations used by the lose screen are loaded, and
                // the method returns at once, so nothing else runs on the changed screen.
                if (levelComplete == 0) {
                    ImageStrip[] frames = Resources.loadStrips(8193);
                    AnimationSet strips = Resources.loadAnimationSet(8192);
                    Resources.flush();
                    strips.setStrips(frames);

                    int frameCount = strips.getAnimationCount();
                    screenAnimations = new Animation[frameCount];
                    int i = 0;

                    while (i < frameCount) {
                        screenAnimations[i] = strips.getAnimation(i);
                        i++;
                    }

                    screenState = 27;
                    loadScreen();

                    return;
                }

                // Enough kills: the win animation 11 plays, and updatePlayer finishes the level
                // when it ends.
                if (player.getAnimation() != 11) {
                    player.setAnimation(11);
                }

            } else if (raiderDestroyed == 0) {
                if (enemyType != 20) {
                    enemyType = 20;
                    initRaider();
                }
            } else {
                homingActive = false;
                homingTimer = 0;

                if (player.getAnimation() != 11) {
                    player.setAnimation(11);
                }
            }
        }

        // Raider muzzle flash at the gun, 20 pixels right and 95 below the raider's position,
        // advanced at a fixed step of 100 rather than frameDelta.
        if (raiderMuzzleActive) {

            raiderMuzzle.setX(raider.getX() + 20);
            raiderMuzzle.setY(raider.getY() + 95);
            raiderMuzzle.paint(graphics);

            raiderMuzzle.update(100);
        }

        if (raiderSideFlashActive) {
            raiderSideFlash.paint(graphics);

            if (!raiderSideFlash.update(100)) {
                raiderSideFlashActive = false;
            }
        }

        // The impact sprite matches the type of the bullet that hit last: small for centre
        // bullets, large for side bullets.
        if (bulletImpactActive) {
            if (lastBulletType == bulletTypeCenter) {

                bulletImpactSmall.paint(graphics);

                if (!bulletImpactSmall.update(100)) {
                    bulletImpactActive = false;
                }
            } else {

                bulletImpact.paint(graphics);

                if (!bulletImpact.update(100)) {
                    bulletImpactActive = false;
                }
            }
        }

        // Banners are drawn last, so they appear above everything else.
        if (starting) {
            paintGo(graphics);
        }

        if (player.getAnimation() == 11) {
            paintWellDone(graphics);
        }
    }

    /**
     * Draws the current enemy's health bar: an outline at full health and a fill at current
     * health. Scale is 3 pixels per point for the dropper (45 pixels at 15), 1 per point for the
     * gunship and 1 per 2 points for the raider. The display timer is decremented first.
     */
    public void paintEnemyBar(Graphics graphics) {
        int barX, barY, barMax;
        healthBarTimer--;

        switch (enemyType) {
            case 0:
                graphics.setColor(125, 250, 125);

                barX = dropper.getX();
                barY = dropper.getY();
                barMax = dropperMaxHealth;

                graphics.drawRect(barX, barY, barMax * 3, 7);
                graphics.setColor(25, 250, 25);
                graphics.fillRect(barX, barY, dropperHealth * 3, 7);
                break;

            case 1:
                graphics.setColor(125, 250, 125);

                // The 30-pixel gunship bar is centred on the frame and then moved 5 pixels left.
                barX = gunship.getX() + gunship.getFrameWidth(0) / 2 - gunshipMaxHealth / 2 - 5;
                barY = gunship.getY() + 10;
                barMax = gunshipMaxHealth;

                graphics.drawRect(barX, barY, barMax, 7);
                graphics.setColor(25, 250, 25);

                graphics.fillRect(barX, barY, gunshipHealth, 7);
                break;

            case 20:
                graphics.setColor(125, 250, 125);

                // Centred: half the frame width minus half of the 100-pixel bar.
                barX = raider.getX() + raider.getFrameWidth(0) / 2 - raiderMaxHealth / 4;
                barY = raider.getY() + 10;
                barMax = raiderMaxHealth / 2;

                graphics.drawRect(barX, barY, barMax, 7);
                graphics.setColor(25, 250, 25);
                graphics.fillRect(barX, barY, raiderHealth / 2, 7);
                break;
            default:

                break;
        }
    }

    /**
     * Falling boost pickup. It moves down with the road and ends when it goes off screen or
     * touches the player; a touch starts the boost effect and sets boostActive. Damage doubles
     * from the next 11th-frame tick in updateGame.
     */
    public void paintBoostPickup(Graphics graphics) {
        boostPickup.paint(graphics);
        boostPickup.update(frameDelta);
        boostPickup.setY(boostPickup.getY() + scrollSpeed);

        if (boostPickup.getY() > height) {
            boostFalling = false;
        }

        if (collides(boostPickup, -1, player, -1)) {

            boostEffect.setAnimation(6);
            boostEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - boostEffect.getFrameWidth(0) / 2);
            boostEffect.setY(player.getY() - 25);
            boostFalling = false;
            boostEffectActive = true;
            boostsCollected++;
            boostActive = true;
        }
    }

    /**
     * The boost effect follows the player, 25 pixels above, until its animation ends.
     */
    public void paintBoostEffect(Graphics graphics) {
        boostEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - boostEffect.getFrameWidth(0) / 2);
        boostEffect.setY(player.getY() - 25);
        boostEffect.paint(graphics);

        if (!boostEffect.update(frameDelta)) {
            boostEffectActive = false;
        }
    }

    /**
     * Falling health pickup. It moves down with the road; touching the player adds 15 health,
     * capped at maxHealth (30 becomes 40), and starts the heal effect.
     */
    public void paintHealthPickup(Graphics graphics) {
        healthPickup.paint(graphics);
        healthPickup.update(frameDelta);

        healthPickup.setY(healthPickup.getY() + scrollSpeed);
        if (healthPickup.getY() > height) {
            healthPickupFalling = false;
        }

        if (collides(healthPickup, -1, player, -1)) {

            healEffect.setAnimation(0);
            healEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - healEffect.getFrameWidth(0) / 2);
            healEffect.setY(player.getY() - 20);

            healthPickupFalling = false;
            healEffectActive = true;

            if (health < maxHealth) {
                health += 15;
                if (health >= maxHealth) {
                    health = maxHealth;
                }
            }
        }
    }

    /**
     * The heal effect follows the player until its animation ends.
     */
    public void paintHealEffect(Graphics graphics) {
        healEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - healEffect.getFrameWidth(0) / 2);

        healEffect.setY(player.getY() - 20);
        healEffect.paint(graphics);

        if (!healEffect.update(frameDelta)) {
            healEffectActive = false;
        }
    }

    /**
     * HUD: the kill count, one healthUnit per health point stacked upward from near the bottom of
     * the health frame, the progress bar, and the selected power's icon with its recharge overlay.
     */
    public void paintHudIcons(Graphics graphics) {
        graphics.drawImage(progressFrame, healthFrame.getWidth() - 3, 0, 20);
        graphics.setColor(-1);

        graphics.drawImage(killIcon, healthFrame.getWidth() + 2, progressFrame.getHeight() + 2, 20);
        drawText(graphics, new StringBuffer().append(enemiesDestroyed).toString(), healthFrame.getWidth() + 2 + 22, progressFrame.getHeight() + 2 + 5, 0);
        graphics.drawImage(healthFrame, 0, 0, 20);

        int i = 0;
        while (i < health) {

            graphics.drawImage(healthUnit, 0, healthFrame.getHeight() - 20 - i * healthUnit.getHeight(), 20);
            i++;
        }

        // The progress bar is count pixels wide. It is hidden while the raider is present and
        // after it is destroyed.
        if (enemyType != 20 && raiderDestroyed == 0) {
            graphics.fillRect(healthFrame.getWidth(), 2, count, 4);
        }

        // the dimmed icon is clipped to show the remaining charge time
        switch (selectedPower) {
            // The dim overlay is clipped to start at y 10 + charge, so its part above the charge
            // line is cut off. As charge rises less of it shows, and at full charge (icon height)
            // none does.
            case 0:
                graphics.drawImage(missileIcon, width - missileIcon.getWidth(), 10, 17);
                if (missileCharge > 0) {
                    graphics.setClip(0, 10 + missileCharge, width, missileIconDim.getHeight());
                    graphics.drawImage(missileIconDim, width - missileIconDim.getWidth(), 10, 17);
                }
                break;
            case 1:
                graphics.drawImage(bombIcon, width - bombIcon.getWidth(), 10, 17);

                if (bombCharge > 0) {
                    graphics.setClip(0, 10 + bombCharge, width, bombIconDim.getHeight());
                    graphics.drawImage(bombIconDim, width - bombIconDim.getWidth(), 10, 17);
                }
                break;
            case 2:

                graphics.drawImage(homingIcon, width - homingIcon.getWidth(), 10, 17);
                if (homingCharge > 0) {

                    graphics.setClip(0, 10 + homingCharge, width, homingIconDim.getHeight());
                    graphics.drawImage(homingIconDim, width - homingIconDim.getWidth(), 10, 17);
                }
                break;
            case 3:
                graphics.drawImage(shieldIcon, width - shieldIcon.getWidth(), 10, 17);
                if (shieldCharge > 0) {
                    graphics.setClip(0, 10 + shieldCharge, width, shieldIconDim.getHeight());
                    graphics.drawImage(shieldIconDim, width - shieldIconDim.getWidth(), 10, 17);
                }
                break;
            default:
                break;
        }
        // The clip is restored for later painters.
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Aim flash, drawn just above and to the right of the player. paintAim sets its animation when
     * a missile launches.
     */
    public void paintAimFlash(Graphics graphics) {
        aimFlash.setX(player.getX() + player.getFrameWidth(0) + 14 - 30);
        aimFlash.setY(player.getY() - 55);
        aimFlash.paint(graphics);
        aimFlash.update(frameDelta);
    }

    /**
     * On the first frame after activation, picks a target and sets the flight path. A falling
     * enemy of type 1 above the player comes first, otherwise the current main enemy. If neither
     * exists, homingIdle stays true and no missile flies.
     */
    public void paintAim(Graphics graphics) {
        aimSprite.setX(player.getX() + player.getFrameWidth(0) + 14 - 12);
        aimSprite.setY(player.getY() - 10);
        aimSprite.paint(graphics);
        aimSprite.update(frameDelta);

        // A target is chosen once per launch, while homingIdle is set.
        if (homingIdle) {

            int targetSet = 0;

            int k = 0;
            while (k < enemies.size()) {

                Enemy enemy = (Enemy) enemies.elementAt(k);

                // A type 1 traffic vehicle is aimed at 60 pixels below its position if that point
                // is still above the player. Otherwise, if the vehicle is above the player, the
                // target steps up in 10-pixel stages until it is above. Example: with the player
                // at y 275 and the vehicle at y 230, 290 and 280 fail and 270 is taken.
                if (enemy.type == 1) {
                    homingTargetX = enemy.x;
                    homingTargetY = enemy.y + 60;

                    if (homingTargetY < player.getY()) {
                        targetSet = 1;
                        break;
                    } else if (enemy.y < player.getY()) {

                        if (enemy.y + 50 < player.getY()) {
                            homingTargetY = enemy.y + 50;
                        } else if (enemy.y + 40 < player.getY()) {
                            homingTargetY = enemy.y + 40;
                        } else if (enemy.y + 30 < player.getY()) {
                            homingTargetY = enemy.y + 30;
                        } else if (enemy.y + 20 < player.getY()) {
                            homingTargetY = enemy.y + 20;
                        } else if (enemy.y + 10 < player.getY()) {
                            homingTargetY = enemy.y + 10;
                        } else {
                            homingTargetY = enemy.y;
                        }

                        targetSet = 1;
                        break;
                    }
                }
                k++;
            }

            // Without such a vehicle, the current main enemy becomes the target, offset toward its
            // body.
            if (targetSet == 0) {

                switch (enemyType) {
                    case 0:
                        homingTargetX = dropper.getX() + 5;
                        homingTargetY = dropper.getY() + 15 + 20;

                        targetSet = 1;
                        break;
                    case 1:
                        homingTargetX = gunship.getX() + 15;
                        homingTargetY = gunship.getY() + 20;
                        targetSet = 1;
                        break;
                    case 20:
                        homingTargetX = raider.getX() + 15;
                        homingTargetY = raider.getY() + 15;
                        targetSet = 1;
                        break;

                    default:

                        break;
                }
            }

            // The missile starts 10 pixels right of and 45 above the player's position, and
            // aimAtTarget splits the flight into steps.
            if (targetSet != 0) {

                homingX = player.getX() + 10;

                homingY = player.getY() - 45;
                aimAtTarget();
                homingIdle = false;
                homingMissile.setAnimation(10);
                aimFlash.setAnimation(1);
            }
        }

        // The aim phase ends after about 100 frames, whether or not a missile flew.
        if (homingTimer >= 100) {
            homingActive = false;
            homingTimer = 0;
        } else {
            homingTimer++;
        }
    }

    /**
     * Paints every active burst and clears each flag whose animation reported its end. The bomb
     * flash tracks the player and carries the full-screen bomb layer with it.
     */
    public void paintBursts(Graphics graphics) {
        boolean burst1Running = false;
        boolean burst2Running = false;
        boolean dropperRunning = false;
        boolean gunshipRunning = false;
        boolean raiderRunning = false;
        boolean bombRunning = false;

        if (enemyBurst1Active) {
            enemyBurst1.paint(graphics);
            burst1Running = enemyBurst1.update(frameDelta);
        }

        if (enemyBurst2Active) {
            enemyBurst2.paint(graphics);
            burst2Running = enemyBurst2.update(frameDelta);
        }

        if (dropperBurstActive) {
            dropperBurst.paint(graphics);
            dropperRunning = dropperBurst.update(frameDelta);
        }

        if (gunshipBurstActive) {
            gunshipBurst.paint(graphics);
            gunshipRunning = gunshipBurst.update(frameDelta);
        }

        if (raiderBurstActive) {
            raiderBurst.paint(graphics);
            raiderRunning = raiderBurst.update(frameDelta);
        }

        if (bombFlashActive) {

            bombFlash.setX(player.getX() + player.getFrameWidth(0) / 2 + 11 - 6);
            bombFlash.setY(player.getY() - 26);
            bombFlash.paint(graphics);
            bombRunning = bombFlash.update(frameDelta);

            bombScreen.paint(graphics);
            bombScreen.update(frameDelta);
        }

        if (!bombRunning) {
            bombFlashActive = false;
        }

        if (!burst1Running) {
            enemyBurst1Active = false;
        }

        if (!burst2Running) {
            enemyBurst2Active = false;
        }
        if (!dropperRunning) {
            dropperBurstActive = false;
        }

        if (!gunshipRunning) {
            gunshipBurstActive = false;
        }

        if (!raiderRunning) {
            raiderBurstActive = false;
        }

        if (!bombRunning && !raiderRunning) {
            raiderBurstActive = false;
        }

        if (!burst1Running && !burst2Running && !dropperRunning && !gunshipRunning && !raiderRunning && !bombRunning) {
            raiderBurstActive = false;
            gunshipBurstActive = false;
            dropperBurstActive = false;
            enemyBurst2Active = false;
            enemyBurst1Active = false;
        }
    }

    /**
     * The crash effect follows the player. Its end clears crashActive, which closes the window in
     * which further hits are ignored.
     */
    public void paintCrashEffect(Graphics graphics) {
        crashEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - crashEffect.getFrameWidth(0) / 2);
        crashEffect.setY(player.getY() - 20);

        crashEffect.paint(graphics);

        if (!crashEffect.update(frameDelta)) {
            crashActive = false;
        }
    }

    /**
     * Shot-hit effect: painted, then moved to the player while it keeps running. Its end clears
     * shotHitActive and re-enables shot damage.
     */
    public void paintShotHitEffect(Graphics graphics) {
        shotHitEffect.paint(graphics);

        if (!shotHitEffect.update(frameDelta)) {
            shotHitActive = false;
        } else {

            shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
            shotHitEffect.setY(player.getY() - 20);
        }
    }

    /**
     * Plays the hit effect where it was placed and clears its flag at the end.
     */
    public void paintHitEffect(Graphics graphics) {
        hitEffect.paint(graphics);

        if (!hitEffect.update(frameDelta)) {
            hitEffectActive = false;
        }
    }

    public void paintShotImpact(Graphics graphics) {
        shotImpact.paint(graphics);
        if (!shotImpact.update(frameDelta)) {
            shotImpactActive = false;
        }
    }

    public void paintExplosion(Graphics graphics) {
        explosionEffect.paint(graphics);

        if (!explosionEffect.update(frameDelta)) {
            explosionActive = false;
        }
    }

    /**
     * Draws the player, with the shield overlay while invulnerable, two turret flashes 13 pixels
     * apart above the player, and the turret only for the missile and bomb powers while alive.
     */
    public void paintPlayer(Graphics graphics) {
        if (!invulnerable) {
            player.paint(graphics);
        } else {

            player.paint(graphics);

            shieldOverlay.setX(player.getX());
            shieldOverlay.setY(player.getY());
            shieldOverlay.paint(graphics);
        }

        turret.setX(player.getX() + player.getFrameWidth(0) / 2 - 2);
        turret.setY(player.getY() - 33);
        turretFlash.setX(player.getX() + player.getFrameWidth(0) / 2 - 2);
        turretFlash.setY(player.getY() - 33 - 5);
        turretFlash.paint(graphics);
        turretFlash.setX(player.getX() + player.getFrameWidth(0) / 2 - 2 + 13);
        turretFlash.setY(player.getY() - 33 - 5);
        turretFlash.paint(graphics);
        turretFlash.update(frameDelta);

        if (player.getAnimation() != 7 && health > 0) {

            switch (selectedPower) {
                case 0:

                    turret.paint(graphics);
                    break;

                case 1:

                    turret.paint(graphics);
                    break;

                default:

                    break;
            }
        }

        turret.update(frameDelta);
    }

    /**
     * Sets up a new dropper: full health, not arrived, and spawned below the screen on the side
     * away from the player (player left of 100 gives x 140, otherwise 60). Flash values are pushed
     * off screen, and the shot is parked at height × 2 so no old shot is live.
     */
    public void initDropper() {
        previousAction = 0;
        flashX = width * 2;
        flashY = height;
        flashHeight = height;
        flashTrail = height * 2;
        dropperHealth = dropperMaxHealth;
        dropperDestroyed = 0;
        enemyArrived = false;

        dropper.setAnimation(0);

        if (player.getX() < startX) {

            dropper.setX(maxX - 10);
            dropper.setY(spawnY);
        } else {

            dropper.setX(minX + 10);
            dropper.setY(spawnY);
        }

        dropperShot.setY(height * 2);
    }

    /**
     * Same placement for the raider. Its health is set through dropperHealth, using
     * raiderStartHealth.
     */
    public void initRaider() {
        previousAction = 0;
        flashX = width * 2;
        flashY = height;
        flashHeight = height;
        flashTrail = height * 2;
        dropperHealth = raiderStartHealth;
        dropperDestroyed = 0;
        enemyArrived = false;

        raider.setAnimation(0);

        if (player.getX() < startX) {

            raider.setX(maxX - 10);
            raider.setY(spawnY);
        } else {

            raider.setX(minX + 10);
            raider.setY(spawnY);
        }
    }

    /**
     * Raider behaviour while alive: rise to hoverY, then cycle between muzzle bursts, side shots,
     * moves toward the player and waits.
     */
    public void paintRaider(Graphics graphics) {

        if (raiderDestroyed == 0) {

            raider.update(frameDelta);

            if (!enemyArrived) {

                if (raider.getY() > hoverY) {

                    raider.setY(raider.getY() - riseSpeed);

                    if (raider.getY() <= hoverY) {

                        raider.setY(hoverY);
                        enemyArrived = true;
                    }
                }
            } else {
                switch (enemyAction) {
                    case actionMuzzle:

                        idleCycles = 0;

                        // Muzzle burst: 11 warm-up frames, then one centre bullet per frame from
                        // just below the raider's gun until fireTimer passes burstLength.
                        if (fireTimer <= 10) {
                            fireTimer++;
                        } else {

                            fireTimer++;
                            raiderMuzzleActive = true;
                            raiderBullets.addElement(new BossBullet(this, raider.getX() + 20, raider.getY() + 91, bulletTypeCenter, 20));

                            if (fireTimer > burstLength) {

                                fireTimer = 0;
                                previousAction = enemyAction;
                                enemyAction = enemyWait;
                                shotActive = false;
                                int j = 0;

                                while (j < raiderBullets.size()) {

                                    raiderBullets.removeElementAt(j);
                                    j++;
                                }
                            }
                        }
                        break;

                    case enemyLeft:
                        idleCycles = 0;
                        raider.setAnimation(1);

                        // Moves 4 pixels per frame for 8 frames, clamped at minX, then waits.
                        if (moveSteps < 8) {
                            moveSteps++;
                            raider.setX(raider.getX() - 4);
                            if (raider.getX() < minX) {
                                raider.setX(minX);
                            }
                        } else {
                            moveSteps = 0;
                            previousAction = enemyAction;
                            enemyAction = enemyWait;
                            raider.setAnimation(0);
                        }
                        break;

                    case enemyRight:
                        idleCycles = 0;
                        raider.setAnimation(2);

                        if (moveSteps < 8) {
                            moveSteps++;
                            raider.setX(raider.getX() + 4);

                            if (raider.getX() > maxX) {
                                raider.setX(maxX);
                            }
                        } else {

                            moveSteps = 0;
                            previousAction = enemyAction;
                            enemyAction = enemyWait;
                            raider.setAnimation(0);
                        }
                        break;

                    case enemyWait:

                        // After 6 waiting frames the next action is chosen.
                        if (moveSteps < 6) {
                            moveSteps++;
                        } else {

                            moveSteps = 0;

                            // After a burst, the raider moves toward the player's x; if it is
                            // already level with the player, it keeps waiting.
                            if (previousAction == actionMuzzle) {

                                if (raider.getX() < player.getX()) {
                                    enemyAction = enemyRight;
                                } else if (raider.getX() > player.getX()) {
                                    enemyAction = enemyLeft;
                                } else {
                                    previousAction = enemyWait;
                                    enemyAction = enemyWait;
                                }
                            } else if (previousAction == actionSideShot) {

                                // After a side shot, the raider moves toward the player. If lined
                                // up, it waits, and after more than two such waits it fires
                                // another side shot.
                                if (raider.getX() < player.getX()) {
                                    idleCycles = 0;
                                    enemyAction = enemyRight;
                                } else if (raider.getX() > player.getX()) {
                                    idleCycles = 0;
                                    enemyAction = enemyLeft;
                                } else {

                                    idleCycles++;

                                    if (idleCycles > 2) {
                                        previousAction = enemyWait;
                                        enemyAction = actionSideShot;
                                    } else {
                                        previousAction = actionSideShot;
                                        enemyAction = enemyWait;
                                    }
                                }
                            } else {

                                // Otherwise a roll of 0 to 9 decides: 0, 3, 6 and 9 start a muzzle
                                // burst, 2, 4 and 8 a side shot, and 1, 5 and 7 keep waiting.
                                int i = randomRange(10);

                                if (i % 3 == 0) {

                                    enemyAction = actionMuzzle;
                                    raider.setAnimation(2);
                                } else if (i % 2 == 0) {

                                    enemyAction = actionSideShot;

                                    raider.setAnimation(1);
                                }

                                flashHeight = 0;
                                flashTrail = 0;
                            }
                        }

                        break;
                    case actionSideShot:
                        idleCycles = 0;

                        // Side shot: after the warm-up, one bullet from the left gun (x + 1) or
                        // the right gun (x + 35), chosen evenly, with a flash at that gun.
                        if (fireTimer <= 10) {
                            fireTimer++;
                        } else {

                            if (randomRange(10) % 2 == 0) {
                                raiderBullets.addElement(new BossBullet(this, raider.getX() +
                                        1, raider.getY() + 63, bulletTypeSide, 20));

                                raiderSideFlashActive = true;
                                raiderSideFlash.setAnimation(0);
                                raiderSideFlash.setX(raider.getX() + 1);
                                raiderSideFlash.setY(raider.getY() + 63);
                            } else {
                                raiderBullets.addElement(new BossBullet(this, raider.getX() +
                                        35, raider.getY() + 63, bulletTypeSide, 20));

                                raiderSideFlashActive = true;
                                raiderSideFlash.setAnimation(0);
                                raiderSideFlash.setX(raider.getX() + 35);
                                raiderSideFlash.setY(raider.getY() + 63);
                            }

                            fireTimer = 0;
                            previousAction = enemyAction;
                            enemyAction = enemyWait;
                            shotActive = false;
                        }

                        break;
                    default:

                        break;
                }
            }

            // Drawn after its position for this frame is settled.
            raider.paint(graphics);
        } else if (raiderDestroyed == 1 && shotActive) {

            shotActive = true;

            if (flashHeight < flashLimit) {
                flashHeight += 20;
            } else {
                flashTrail += 20;
                if (flashTrail > height) {
                    shotActive = false;
                }
            }
        }
    }

    /**
     * Axis-aligned rectangle overlap with strict comparisons, so rectangles that only share an
     * edge do not overlap: (0,0,10,10) and (10,0,10,10) give false.
     */
    public boolean overlaps(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w, int r2h) {
        if (r1x + r1w > r2x && r1x < r2x + r2w && r1y + r1h > r2y && r1y < r2y + r2h) {
            return true;
        }
        return false;
    }

    /**
     * Both walls share one animation set. Position and animation are set in initWalls.
     */
    public void loadWallSprites() {
        ImageStrip[] wallFrames = Resources.loadStrips(4106);
        AnimationSet wallStrips = Resources.loadAnimationSet(4097);
        wallStrips.setStrips(wallFrames);
        leftWall = new Sprite();
        leftWall.setAnimationSet(wallStrips);
        rightWall = new Sprite();
        rightWall.setAnimationSet(wallStrips);
    }

    /**
     * Closing-walls encounter. The walls rise into place, then close on the player, and walls that
     * meet each other bounce back open. Any frame in which scrollSpeed drops below 12 (the player
     * braking) sets wallSpeed, which sends them up off screen and ends the encounter.
     */
    public void paintWalls(Graphics graphics) {

        // Leaving: the pair climbs 3 × wallSpeed pixels per frame, and once fully above the top,
        // enemyType goes back to none.
        if (wallSpeed > 0) {

            leftWall.setY(leftWall.getY() - wallSpeed * 3);
            rightWall.setY(rightWall.getY() - wallSpeed * 3);

            if (leftWall.getY() < -leftWall.getFrameHeight(0)) {

                enemyType = 10;
                wallSpeed = 0;
            }
        }

        leftWall.update(frameDelta);
        rightWall.update(frameDelta);

        // Arrival: rise 8 pixels per frame until the frame bottom meets the screen bottom, then
        // switch to the closing animations.
        if (!enemyArrived) {

            int bossY = height - leftWall.getFrameHeight(0);

            if (leftWall.getY() > bossY) {
                leftWall.setY(leftWall.getY() - 8);
                rightWall.setY(rightWall.getY() - 8);

                if (leftWall.getY() <= bossY || rightWall.getY() <= bossY) {
                    leftWall.setY(bossY);
                    rightWall.setY(bossY);
                    enemyArrived = true;

                    leftWall.setAnimation(1);
                    rightWall.setAnimation(2);
                }
                enemyAction = 3;
            }
        } else {
            // Once the walls are in place, a hint names the key that brakes.
            fontRenderer.setGlyphs(largeGlyphs);

            drawText(graphics, "Press 8", 120, 10, 17);
        }

        // While the player is alive, scrollSpeed below 12 sends the walls away. updatePlayer turns
        // a held 8 or down key into scrollSpeed 0 during this encounter.
        if (health > 0) {

            if (scrollSpeed < 12) {
                wallSpeed = 8;
            }
        } else {
            wallSpeed = 0;
        }

        switch (enemyAction) {
            // Opening: each wall moves 3 pixels outward per frame until both reach minX and maxX.
            case 0:
                leftWall.setX(leftWall.getX() - 3);
                rightWall.setX(rightWall.getX() + 3);

                if (leftWall.getX() <= minX && rightWall.getX() >= maxX) {
                    leftWall.setX(minX);
                    rightWall.setX(maxX);
                    leftWall.setAnimation(0);
                    rightWall.setAnimation(0);
                    previousAction = enemyAction;
                    enemyAction = 3;
                }
                break;

            case 3:
                // Closing: after arrival the walls move 3 pixels inward per frame; before arrival
                // they spread to the bounds.
                boolean collisionPieces = collides(leftWall, -1, rightWall, -1);
                boolean collisionLeft = collides(leftWall, -1, player, -1);
                boolean collisionRight = collides(rightWall, -1, player, -1);

                if (!collisionPieces) {

                    if (enemyArrived) {
                        leftWall.setX(leftWall.getX() + 3);

                        rightWall.setX(rightWall.getX() - 3);
                    } else {

                        if (leftWall.getX() > minX) {
                            leftWall.setX(leftWall.getX() - 3);
                        }

                        if (rightWall.getX() < maxX) {
                            rightWall.setX(rightWall.getX() + 3);
                        }
                    }

                    // Caught between both walls: without the shield, health drops to 0; with the
                    // shield, the walls are sent away.
                    if (collisionLeft && collisionRight) {

                        if (!invulnerable) {
                            health = 0;
                        } else {
                            wallSpeed = 8;
                            break;
                        }
                    } else if (collisionLeft && !collisionRight) {

                        // Touching one wall pushes the player 5 pixels away from it and blocks
                        // steering toward it until contact ends.
                        player.setX(player.getX() + 5);
                        pushedRight = true;
                    }

                    if (collisionRight && !collisionLeft) {
                        player.setX(player.getX() - 5);
                        pushedLeft = true;
                    }

                    if (!collisionLeft) {
                        pushedRight = false;
                    }

                    if (!collisionRight) {
                        pushedLeft = false;
                    }
                }

                // Walls that meet bounce 5 pixels apart, switch animations and start opening, and
                // enemyArrived is cleared.
                if (collisionPieces) {
                    leftWall.setAnimation(2);
                    rightWall.setAnimation(1);

                    leftWall.setX(leftWall.getX() - 5);
                    rightWall.setX(rightWall.getX() + 5);

                    previousAction = enemyAction;

                    enemyAction = 0;
                    enemyArrived = false;
                }
                break;
            default:
                break;
        }

        leftWall.paint(graphics);
        rightWall.paint(graphics);
    }

    /**
     * Dropper behaviour: retreat when retreatSpeed is set, rise to hoverY, then alternate between
     * firing, moving toward the player and waiting.
     */
    public void paintDropper(Graphics graphics) {
        // Retreat climbs 4 × retreatSpeed pixels per frame. Once the dropper is fully above the
        // screen, the encounter ends.
        if (retreatSpeed > 0) {
            dropper.setY(dropper.getY() - retreatSpeed * 4);

            if (dropper.getY() < -dropper.getFrameHeight(0)) {
                enemyType = 10;
            }
        }

        if (dropperDestroyed == 0) {

            dropper.update(frameDelta);
            dropper.paint(graphics);

            if (!enemyArrived) {

                if (dropper.getY() > hoverY) {

                    dropper.setY(dropper.getY() - riseSpeed);

                    if (dropper.getY() <= hoverY) {
                        dropper.setY(hoverY);
                        enemyArrived = true;
                    }
                }
            } else {

                switch (enemyAction) {
                    case enemyFire:

                        // Firing: the shot falls 10 pixels per frame until it is below the screen
                        // or hits the player.
                        shotActive = true;

                        if (dropperShot.getY() > height) {
                            previousAction = enemyAction;
                            enemyAction = enemyWait;
                            shotActive = false;
                        }

                        dropperShot.paint(graphics);
                        dropperShot.update(frameDelta);

                        dropperShot.setY(dropperShot.getY() + dropperShotSpeed);

                        // A hit shows both effects and costs 8 armor, or 4 health when armor is 0,
                        // then the dropper waits.
                        if (!invulnerable && !shotHitActive && collides(dropperShot, -1, player, -1)) {

                            shotHitEffect.setAnimation(2);
                            shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
                            shotHitEffect.setY(player.getY() - 20);
                            shotHitActive = true;
                            previousAction = enemyAction;
                            enemyAction = enemyWait;
                            shotActive = false;

                            shotImpact.setAnimation(0);
                            shotImpact.setX(dropperShot.getX());
                            shotImpact.setY(dropperShot.getY());

                            shotImpactActive = true;

                            if (armor > 0) {

                                armor -= shotDamage;
                                if (armor < 0) {
                                    armor = 0;
                                }
                            } else {
                                health -= shotDamage / 2;
                            }
                        }
                        break;

                    case enemyLeft:
                        dropper.setAnimation(1);

                        // Moves left 4 pixels per frame for 8 frames, clamped at minX.
                        if (moveSteps < 8) {
                            moveSteps++;
                            dropper.setX(dropper.getX() - 4);

                            if (dropper.getX() < minX) {
                                dropper.setX(minX);
                            }
                        } else {
                            moveSteps = 0;
                            previousAction = enemyAction;
                            enemyAction = enemyWait;
                            dropper.setAnimation(0);
                        }
                        break;

                    case enemyRight:
                        dropper.setAnimation(2);
                        if (moveSteps < 8) {
                            moveSteps++;
                            dropper.setX(dropper.getX() + 4);

                            if (dropper.getX() > maxX) {
                                dropper.setX(maxX);
                            }
                        } else {

                            moveSteps = 0;
                            previousAction = enemyAction;
                            enemyAction = enemyWait;
                            dropper.setAnimation(0);
                        }
                        break;

                    case enemyWait:
                        if (moveSteps < 6) {
                            moveSteps++;
                        } else {

                            moveSteps = 0;

                            // After firing, the dropper moves toward the player; otherwise, unless
                            // it is retreating, it fires again.
                            if (previousAction == enemyFire) {

                                if (dropper.getX() < player.getX()) {
                                    enemyAction = enemyRight;
                                } else if (dropper.getX() > player.getX()) {
                                    enemyAction = enemyLeft;
                                } else {
                                    previousAction = enemyWait;
                                    enemyAction = enemyWait;
                                }
                            } else if (retreatSpeed == 0) {

                                enemyAction = enemyFire;
                                flashX = dropper.getX() + 20;
                                flashY = dropper.getY() + 60;
                                flashHeight = 0;
                                flashTrail = 0;

                                // The shot starts at the dropper's horizontal centre, 8 pixels
                                // above its frame bottom, with one of three looks chosen evenly.
                                dropperShot.setX(dropper.getX() + dropper.getFrameWidth(0) / 2);
                                dropperShot.setY(dropper.getY() + dropper.getFrameHeight(0) - 8);

                                int roll = randomRange(30);

                                if (roll < 10) {

                                    dropperShot.setAnimation(3);
                                } else if (roll < 20) {

                                    dropperShot.setAnimation(4);
                                } else {
                                    dropperShot.setAnimation(5);
                                }
                            }
                        }

                        break;
                    default:

                        break;
                }
            }
        } else if (dropperDestroyed == 1 && shotActive) {

            shotActive = true;

            if (dropperShot.getY() > height) {
                shotActive = false;
            }

            dropperShot.paint(graphics);
            dropperShot.update(frameDelta);
            dropperShot.setY(dropperShot.getY() + dropperShotSpeed);

            if (!invulnerable && !shotHitActive && collides(dropperShot, -1, player, -1)) {

                shotHitEffect.setAnimation(2);
                shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
                shotHitEffect.setY(player.getY() - 20);
                shotHitActive = true;
                shotActive = false;

                shotImpact.setAnimation(0);
                shotImpact.setX(dropperShot.getX());
                shotImpact.setY(dropperShot.getY());

                shotImpactActive = true;
                shotActive = false;

                dropperShot.setY(height * 2);

                if (armor > 0) {

                    armor -= shotDamage;
                    if (armor < 0) {
                        armor = 0;
                    }
                } else {
                    health -= shotDamage / 2;
                }
            }
        }
    }

    /**
     * Finishes a dropper shot still in flight after its dropper was destroyed, with the same hit
     * rules as a live shot.
     */
    public void paintDropperShot(Graphics graphics) {

        if (dropperDestroyed == 1 && shotActive) {

            shotActive = true;

            if (dropperShot.getY() > height) {
                shotActive = false;
            }

            dropperShot.paint(graphics);
            dropperShot.update(frameDelta);
            dropperShot.setY(dropperShot.getY() + dropperShotSpeed);

            if (!invulnerable && !shotHitActive && collides(dropperShot, -1, player, -1)) {

                shotHitEffect.setAnimation(2);
                shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
                shotHitEffect.setY(player.getY() - 20);
                shotHitActive = true;
                shotActive = false;

                shotImpact.setAnimation(0);
                shotImpact.setX(dropperShot.getX());

                shotImpact.setY(dropperShot.getY());
                shotImpactActive = true;

                if (armor > 0) {

                    armor -= shotDamage;
                    if (armor < 0) {
                        armor = 0;
                    }
                } else {
                    health -= shotDamage / 2;
                }
            }
        }
    }

    /**
     * Sets up a new gunship: full health, waiting, and spawned below the screen on the side away
     * from the player, with skin 0 or 1 chosen evenly.
     */
    public void initGunship() {
        previousAction = 0;
        gunshipHealth = gunshipMaxHealth;

        gunshipDestroyed = 0;
        enemyArrived = false;
        gunshipAction = gunshipWait;

        gunship.setAnimation(0);

        if (player.getX() < startX) {

            gunship.setX(maxX - 10);
            gunship.setY(spawnY);
        } else {

            gunship.setX(minX + 10);
            gunship.setY(spawnY);
        }

        if (randomRange(30) < 15) {
            gunshipSkin = 0;
        } else {
            gunshipSkin = 1;
        }
    }

    /**
     * Gunship behaviour: the same retreat, rise and wait/move cycle as the dropper, but firing
     * releases one or two shots partway through a firing animation.
     */
    public void paintGunship(Graphics graphics) {

        if (retreatSpeed > 0) {
            gunship.setY(gunship.getY() - retreatSpeed * 4);
            if (gunship.getY() < -gunship.getFrameHeight(0)) {
                enemyType = 10;
            }
        }

        if (gunshipDestroyed == 0) {

            gunship.update(frameDelta);

            if (!enemyArrived) {

                if (gunship.getY() > hoverY) {

                    gunship.setY(gunship.getY() - riseSpeed);

                    if (gunship.getY() <= hoverY) {
                        gunship.setY(hoverY);
                        enemyArrived = true;
                    }
                }
            } else {

                switch (gunshipAction) {
                    case gunshipFire:

                        // shots leave once the firing animation is half played
                        if ((gunship.getAnimation() == 3 || gunship.getAnimation() == 4 || gunship.getAnimation() == 5) && gunship.getFrame() >=
                                gunship.getFrameCount() / 2) {
                            gunshipFiring = true;
                        }

                        // While firing, the action ends when the left shot, and also the right
                        // shot for a double, has passed the screen bottom.
                        if (gunshipFiring) {

                            gunshipFiring = true;

                            if (gunshipShotLeft.getY() > height) {

                                if (!doubleShot) {
                                    previousAction = gunshipAction;
                                    gunshipAction = gunshipWait;
                                    gunshipFiring = false;
                                } else if (gunshipShotRight.getY() > height) {
                                    previousAction = gunshipAction;
                                    gunshipAction = gunshipWait;
                                    gunshipFiring = false;
                                }
                            }

                            gunshipShotLeft.paint(graphics);
                            gunshipShotLeft.update(frameDelta);

                            gunshipShotLeft.setY(gunshipShotLeft.getY() + gunshipShotSpeed);

                            // A hit costs 8 armor or 4 health, parks the shot and returns the
                            // gunship to waiting.
                            if (!invulnerable && !shotHitActive && collides(gunshipShotLeft, -1, player, -1)) {

                                shotHitEffect.setAnimation(2);
                                shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
                                shotHitEffect.setY(player.getY() - 20);

                                shotHitActive = true;
                                gunshipShotLeft.setY(height * 2);
                                previousAction = gunshipAction;
                                gunshipAction = gunshipWait;

                                if (armor > 0) {

                                    armor -= shotDamage;
                                    if (armor < 0) {
                                        armor = 0;
                                    }
                                } else {
                                    health -= shotDamage / 2;
                                }
                            }

                            if (doubleShot) {

                                gunshipShotRight.paint(graphics);
                                gunshipShotRight.update(frameDelta);
                                gunshipShotRight.setY(gunshipShotRight.getY() + gunshipShotSpeed);

                                if (!invulnerable && !shotHitActive && collides(gunshipShotRight, -1, player, -1)) {

                                    shotHitEffect.setAnimation(2);
                                    shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
                                    shotHitEffect.setY(player.getY() - 20);

                                    shotHitActive = true;
                                    previousAction = gunshipAction;
                                    gunshipAction = gunshipWait;
                                    gunshipShotRight.setY(height * 2);

                                    if (armor > 0) {

                                        armor -= shotDamage;
                                        if (armor < 0) {
                                            armor = 0;
                                        }
                                    } else {
                                        health -= shotDamage / 2;
                                    }
                                }
                            }
                        }
                        break;

                    case gunshipLeft:
                        gunship.setAnimation(1);

                        if (moveSteps < 8) {
                            moveSteps++;
                            gunship.setX(gunship.getX() - 4);

                            if (gunship.getX() < minX) {
                                gunship.setX(minX);
                            }
                        } else {
                            moveSteps = 0;

                            previousAction = gunshipAction;
                            gunshipAction = gunshipWait;
                            gunship.setAnimation(0);
                        }
                        break;

                    case gunshipRight:
                        gunship.setAnimation(2);
                        if (moveSteps < 8) {
                            moveSteps++;
                            gunship.setX(gunship.getX() + 4);

                            if (gunship.getX() > maxX) {
                                gunship.setX(maxX);
                            }
                        } else {

                            moveSteps = 0;

                            previousAction = gunshipAction;

                            gunshipAction = gunshipWait;
                            gunship.setAnimation(0);
                        }
                        break;

                    case gunshipWait:
                        if (moveSteps < 6) {
                            moveSteps++;
                        } else {

                            moveSteps = 0;

                            if (previousAction == gunshipFire) {

                                if (gunship.getX() < player.getX()) {
                                    gunshipAction = gunshipRight;
                                } else if (gunship.getX() > player.getX()) {
                                    gunshipAction = gunshipLeft;
                                } else {
                                    previousAction = gunshipWait;
                                    gunshipAction = gunshipWait;
                                }
                            } else if (retreatSpeed == 0) {

                                gunshipAction = gunshipFire;
                                flashX = gunship.getX() + 20;
                                flashY = gunship.getY() + 60;
                                flashHeight = 0;
                                flashTrail = 0;

                                // Fire roll of 0 to 29: under 10 a single shot from the left gun,
                                // under 20 a single shot from the right gun (still carried by
                                // gunshipShotLeft), otherwise both guns. Shots start 12 pixels
                                // above the frame bottom.
                                int roll = randomRange(30);

                                if (roll < 10) {
                                    gunship.setAnimation(3);

                                    gunshipShotLeft.setX(gunship.getX() + 5);
                                    gunshipShotLeft.setY(gunship.getY() + gunship.getFrameHeight(0) - 12);
                                    doubleShot = false;
                                } else if (roll < 20) {
                                    gunship.setAnimation(4);

                                    gunshipShotLeft.setX(gunship.getX() + gunship.getFrameWidth(0) - 5);
                                    gunshipShotLeft.setY(gunship.getY() + gunship.getFrameHeight(0) - 12);
                                    doubleShot = false;
                                } else {
                                    gunship.setAnimation(5);

                                    gunshipShotLeft.setX(gunship.getX() + 5);
                                    gunshipShotLeft.setY(gunship.getY() + gunship.getFrameHeight(0) - 12);
                                    gunshipShotRight.setX(gunship.getX() + gunship.getFrameWidth(0) - 5);
                                    gunshipShotRight.setY(gunship.getY() + gunship.getFrameHeight(0) - 12);
                                    doubleShot = true;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

            // Skin 1 draws the second sprite, copying the gunship's animation, frame and position.
            if (gunshipSkin == 0) {
                gunship.paint(graphics);
            } else {

                gunshipAlt.setAnimation(gunship.getAnimation());
                gunshipAlt.setFrame(gunship.getFrame());
                gunshipAlt.setX(gunship.getX());
                gunshipAlt.setY(gunship.getY());
                gunshipAlt.paint(graphics);
            }
        } else if (gunshipDestroyed == 1 && gunshipFiring) {

            gunshipFiring = true;

            if (gunshipShotLeft.getY() > height) {

                if (!doubleShot) {
                    gunshipFiring = false;
                } else if (gunshipShotRight.getY() > height) {
                    gunshipFiring = false;
                }
            }

            gunshipShotLeft.paint(graphics);
            gunshipShotLeft.update(frameDelta);
            gunshipShotLeft.setY(gunshipShotLeft.getY() + gunshipShotSpeed);

            if (!invulnerable && !shotHitActive && collides(gunshipShotLeft, -1, player, -1)) {

                shotHitEffect.setAnimation(2);
                shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
                shotHitEffect.setY(player.getY() - 20);

                shotHitActive = true;
                gunshipShotLeft.setY(height * 2);

                if (armor > 0) {

                    armor -= shotDamage;
                    if (armor < 0) {
                        armor = 0;
                    }
                } else {
                    health -= shotDamage / 2;
                }
            }

            if (doubleShot) {
                gunshipShotRight.paint(graphics);
                gunshipShotRight.update(frameDelta);
                gunshipShotRight.setY(gunshipShotRight.getY() + gunshipShotSpeed);

                if (!invulnerable && !shotHitActive && collides(gunshipShotRight, -1, player, -1)) {

                    shotHitEffect.setAnimation(2);
                    shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
                    shotHitEffect.setY(player.getY() - 20);
                    shotHitActive = true;
                    gunshipShotRight.setY(height * 2);

                    if (armor > 0) {

                        armor -= shotDamage;
                        if (armor < 0) {
                            armor = 0;
                        }
                    } else {
                        health -= shotDamage / 2;
                    }
                }
            }
        }
    }

    /**
     * Finishes gunship shots still in flight after the gunship was destroyed, until both have left
     * the screen or hit the player.
     */
    public void paintGunshipShots(Graphics graphics) {

        if (gunshipDestroyed == 1 && gunshipFiring) {

            gunshipFiring = true;

            if (gunshipShotLeft.getY() > height) {

                if (!doubleShot) {
                    gunshipFiring = false;
                } else if (gunshipShotRight.getY() > height) {
                    gunshipFiring = false;
                }
            }

            gunshipShotLeft.paint(graphics);
            gunshipShotLeft.update(frameDelta);

            gunshipShotLeft.setY(gunshipShotLeft.getY() + gunshipShotSpeed);

            if (!invulnerable && !shotHitActive && collides(gunshipShotLeft, -1, player, -1)) {

                shotHitEffect.setAnimation(2);
                shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
                shotHitEffect.setY(player.getY() - 20);
                shotHitActive = true;
                gunshipShotLeft.setY(height * 2);

                if (armor > 0) {

                    armor -= shotDamage;
                    if (armor < 0) {
                        armor = 0;
                    }
                } else {
                    health -= shotDamage / 2;
                }
            }

            if (doubleShot) {

                gunshipShotRight.paint(graphics);
                gunshipShotRight.update(frameDelta);
                gunshipShotRight.setY(gunshipShotRight.getY() + gunshipShotSpeed);

                if (!invulnerable && !shotHitActive && collides(gunshipShotRight, -1, player, -1)) {

                    shotHitEffect.setAnimation(2);
                    shotHitEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - shotHitEffect.getFrameWidth(0) / 2);
                    shotHitEffect.setY(player.getY() - 20);

                    shotHitActive = true;
                    gunshipShotRight.setY(height * 2);

                    if (armor > 0) {

                        armor -= shotDamage;
                        if (armor < 0) {
                            armor = 0;
                        }
                    } else {
                        health -= shotDamage / 2;
                    }
                }
            }
        }
    }

    /**
     * Drone behaviour: descend 2 pixels per frame to y 10, then run the beam or laser attacks set
     * up by initDroneCycle. The shadow copies the drone's position each frame.
     */
    public void paintDrone(Graphics graphics) {
        boolean arrived = false;

        if (droneSprite.getY() < 10) {

            droneSprite.setY(droneSprite.getY() + 2);
        } else {
            arrived = true;
        }

        droneShadow.setX(droneSprite.getX());
        droneShadow.setY(droneSprite.getY());
        droneShadow.update(frameDelta);

        droneSprite.update(frameDelta);
        droneShadow.paint(graphics);
        graphics.setColor(25, 25, 250);

        if (arrived) {

            if (droneAttacking) {

                if (droneMode == 0) {

                    paintBeam(graphics);
                } else {
                    laserSprite.paint(graphics);

                    // A laser hit costs 14 armor or 7 health, outside the crash window and without
                    // the shield.
                    if (collides(laserSprite, -1, player, -1) && !crashActive && !invulnerable) {

                        crashEffect.setAnimation(4);
                        crashEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - crashEffect.getFrameWidth(0) / 2);
                        crashEffect.setY(player.getY() - 20);
                        crashActive = true;

                        if (armor > 0) {

                            armor -= beamDamage;
                            if (armor < 0) {
                                armor = 0;
                            }
                        } else {
                            health -= beamDamage / 2;
                        }
                    }

                    // When the laser animation ends, it switches to the trailing animation 6,
                    // shifted by laserDrift, which then scrolls down with the road. Once it is
                    // below the screen, the attack is over.
                    if (!laserSprite.update(frameDelta)) {

                        if (laserSprite.getAnimation() != 6) {
                            laserSprite.setAnimation(6);
                            laserSprite.setX(laserSprite.getX() + laserDrift);
                        } else {
                            laserSprite.setY(laserSprite.getY() + scrollSpeed);

                            if (laserSprite.getY() > height) {
                                droneAttacking = false;
                            }
                        }
                    }
                }
            } else {
                // Between attacks, the next one is prepared.
                initDroneCycle();
            }
        }
        droneSprite.paint(graphics);
    }

    /**
     * Prepares the next drone attack. The beam's sideways offset is -80, 80 or 0, with chances
     * 2/5, 2/5 and 1/5. Only every 12th call chooses a new attack: the mode counters give two beam
     * attacks then seven laser attacks in turn, and the laser gets one of six looks and positions.
     */
    public void initDroneCycle() {
        int k = randomRange(50);

        if (k < 20) {
            beamOffset = -80;
        } else if (k < 40) {
            beamOffset = 80;
        } else {
            beamOffset = 0;
        }
        beamTop = beamTopStart;
        beamBottom = 210;
        beamLength = beamTop;
        beamDirection = 0;
        beamTimer = 0;
        beamExtend = 0;
        beamRetract = 0;
        beamFade = 0;

        if (droneCooldown > 10) {

            if (droneMode == 0) {

                if (droneCount < 1) {

                    droneCount++;
                    droneMode = 0;
                    droneAttacking = true;
                } else {
                    droneMode = 1;
                    droneCount = 0;
                }
            } else if (droneCount < 6) {
                droneCount++;
                droneMode = 1;
            } else {

                droneMode = 0;
                droneCount = 0;
                droneAttacking = true;
            }

            droneCooldown = 0;

            laserSprite.setAnimation(3);
            laserSprite.setX(50);
            laserSprite.setY(20);

            switch (randomRange(6 )) {
                case 0:

                    laserSprite.setAnimation(3);
                    laserSprite.setX(50);
                    laserSprite.setY(40);
                    droneAttacking = true;
                    laserDrift = -10;
                    break;
                case 1:
                    laserSprite.setAnimation(4);
                    laserSprite.setX(50);
                    laserSprite.setY(40);
                    droneAttacking = true;
                    break;
                case 2:
                    laserSprite.setAnimation(5);
                    laserSprite.setX(50);
                    laserSprite.setY(40);
                    droneAttacking = true;
                    break;
                case 3:
                    laserSprite.setAnimation(18);
                    laserSprite.setX(0);
                    laserSprite.setY(40);
                    droneAttacking = true;
                    break;
                case 4:
                    laserSprite.setAnimation(19);
                    laserSprite.setX(0);
                    laserSprite.setY(40);
                    droneAttacking = true;
                    break;
                case 5:
                    laserSprite.setAnimation(20);
                    laserSprite.setX(0);
                    laserSprite.setY(40);
                    droneAttacking = true;
                    break;
                default:

                    laserSprite.setAnimation(5);
                    laserSprite.setX(50);
                    laserSprite.setY(40);
                    droneAttacking = true;
                    break;
            }
        } else {
            droneCooldown++;
        }
    }

    /**
     * Draws the drone's beam as a fan of lines from a narrow top to a wider bottom shifted by
     * beamOffset, revealed through a clip. The beam grows 8 pixels per frame to beamBottom. At
     * full length, its impact sprite can hit the player, the bottom extends and retracts, and the
     * offset sweeps; after 150 frames at length, the top fades away and the attack ends.
     */
    public void paintBeam(Graphics graphics) {
        graphics.setColor(0, 255, 255);

        int topX = beamLeft;
        int bottomX = beamLeft;

        // 40 lines run from bottom x 110 to 149 before the offset. The top x advances on every
        // even bottom x, so the top spans about 20 pixels.
        while (bottomX < beamRight) {

            if (bottomX % 2 == 0) {
                topX++;
            }

            // The clip shows from beamTop + beamFade down to beamLength + beamExtend. This grows
            // the beam from the top and later erases it from the top.
            graphics.setClip(0, beamTop + beamFade, width, beamLength - beamTop + beamExtend);
            graphics.drawLine(topX, beamTop, beamOffset + bottomX, beamBottom + beamExtend);
            bottomX++;
        }

        graphics.setClip(0, 0, width, height);

        if (beamLength < beamBottom) {
            beamLength += 8;
        } else {
            beamImpact.setX(beamLeft + beamOffset - 15);
            beamImpact.setY(beamBottom - beamImpact.getFrameHeight(0) + 10 + beamExtend);
            beamImpact.paint(graphics);
            beamImpact.update(frameDelta);

            // A beam hit costs 14 armor or 7 health.
            if (collides(beamImpact, -1, player, -1) && !crashActive && !invulnerable) {

                crashEffect.setAnimation(4);
                crashEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - crashEffect.getFrameWidth(0) / 2);
                crashEffect.setY(player.getY() - 20);
                crashActive = true;

                if (armor > 0) {

                    armor -= beamDamage;
                    if (armor < 0) {
                        armor = 0;
                    }
                } else {
                    health -= beamDamage / 2;
                }
            }

            // Extension and sweep stop once the fade has begun.
            if (beamFade == 0) {

                // Extension grows by 6 every 10th frame until it is at least 40 (seven steps,
                // reaching 42), then shrinks back to 0 and stays there.
                if (beamRetract == 0) {

                    if (frameCounter % 10 == 0) {
                        beamExtend += 6;
                    }

                    if (beamExtend >= 40) {
                        beamRetract = 1;
                    }
                } else {

                    if (frameCounter % 10 == 0) {
                        beamExtend -= 6;
                    }

                    if (beamExtend < 0) {
                        beamExtend = 0;
                    }
                }

                // The bottom sweeps 1 pixel per frame between -50 and 50.
                if (beamDirection == 0) {

                    beamOffset--;

                    if (beamOffset <= -50) {
                        beamDirection = 1;
                    }
                } else {

                    beamOffset++;

                    if (beamOffset >= 50) {
                        beamDirection = 0;
                    }
                }
            }

            beamTimer++;
        }

        // Fading removes 8 pixels from the top per frame, and the attack ends once the fade
        // reaches beamLength.
        if (beamTimer >= 150) {

            beamFade += 8;

            if (beamFade >= beamLength) {
                droneAttacking = false;
            }
        }

        graphics.setClip(0, 0, width, height);
    }

    /**
     * Player update for one play frame. It advances the player's animation and acts when that
     * animation ends, sets the road speed, and turns held left/right keys into steering of 5
     * pixels per frame within minX..maxX.
     */
    public void updatePlayer() {
        boolean animating = player.update(frameDelta);
        shieldOverlay.update(frameDelta);

        // When an animation ends: the intro runs 0 → 1 → 2; 7 (destroyed) leads to the lose
        // screen; 11 (won) unlocks the next level, saves, and goes to level complete, or to the
        // victory screen after the last level. Any other animation, such as steering, returns to
        // 2.
        if (!animating) {

            if (player.getAnimation() == 0) {

                player.setAnimation(1);
            } else if (player.getAnimation() == 1) {

                player.setAnimation(2);
            } else if (player.getAnimation() == 7) {

                // The lose screen draws decorative animations, so they are loaded here first.
                ImageStrip[] frames = Resources.loadStrips(8193);
                AnimationSet strips = Resources.loadAnimationSet(8192);
                Resources.flush();
                strips.setStrips(frames);

                int frameCount = strips.getAnimationCount();
                screenAnimations = new Animation[frameCount];

                int k = 0;
                while (k < frameCount) {
                    screenAnimations[k] = strips.getAnimation(k);
                    k++;
                }

                screenState = 27;
                loadScreen();
                return;
            } else if (player.getAnimation() == 11) {
                screenState = 26;
                if (unlockedLevel < currentLevel + 1) {
                    unlockedLevel = currentLevel + 1;
                }

                persist((byte) 1);

                // Last level: a 5000 bonus on top of kills × 100, so 12 kills give 6200.
                if (currentLevel >= 3) {
                    screenState = 33;
                    level4Score = enemiesDestroyed * 100 + 5000;
                }

                loadScreen();
                return;

            } else if (player.getAnimation() != 7) {
                player.setAnimation(2);
                shieldOverlay.setAnimation(8);
            }
        }

        if (enemyType == 30) {

            // Against the walls, holding 8 or down stops the road once they have arrived;
            // releasing it builds speed back to 12 one step per frame.
            if (isDownOr8Held()) {

                // Before the walls are in place, the brake key is cleared and ignored.
                if (!enemyArrived) {
                    releaseKeys();
                } else {
                    scrollSpeed = 0;
                }
            } else if (scrollSpeed < 12) {
                scrollSpeed++;
            } else {
                scrollSpeed = 12;
            }
        } else if (!starting) {
            // Outside the walls, the road runs at 12 except during the start delay.
            scrollSpeed = 12;
        }

        // Steering is refused toward a wall that is pushing the player, during destruction (7) and
        // during the win animation (11).
        if (isLeftOr4Held() && (enemyType != 30 || enemyType == 30 && !pushedRight) && player.getAnimation() != 7 && player.getAnimation() != 11) {

            if (player.getAnimation() != 3) {
                player.setAnimation(3);
            }

            if (shieldOverlay.getAnimation() != 10) {
                shieldOverlay.setAnimation(10);
            }
        }

        if (isRightOr6Held() && (enemyType != 30 || enemyType == 30 && !pushedLeft) && player.getAnimation() != 7 && player.getAnimation() != 11) {

            if (player.getAnimation() != 4) {
                player.setAnimation(4);
            }

            if (shieldOverlay.getAnimation() != 9) {
                shieldOverlay.setAnimation(9);
            }
        }

        // Movement follows the steering animation. Starting from 100 in 5-pixel steps, the player
        // stops exactly at 50 or 150.
        if (player.getAnimation() == 3 && player.getX() > minX) {
            player.setX(player.getX() - 5);
        }

        if (player.getAnimation() == 4 && player.getX() < maxX) {

            player.setX(player.getX() + 5);
        }
    }

    /**
     * Returns a value from 0 to range - 1 by taking nextInt modulo range and dropping the sign:
     * nextInt -17 with range 5 gives -2, then 2. range must be positive, since 0 makes the modulo
     * throw ArithmeticException.
     */
    public static int randomRange(int range) {
        int seed = random.nextInt() % range;
        if (seed < 0) {
            seed *= -1;
        }
        return seed;
    }

    /**
     * Box collision between two sprites, checked only when sprite1's frame 0 reaches into the x
     * range 0 to 240. With position2 -1, which every caller here passes, every box set of sprite1
     * is compared with every box set of sprite2; otherwise only set position1 is compared with set
     * position2. Boxes are fetched into the static scratch arrays and shifted by each sprite's box
     * offset, and the first intersection returns true.
     */
    public static boolean collides(Sprite sprite1, int position1, Sprite sprite2, int position2) {

        if (sprite1 != null) {

            if (sprite1.getX() + sprite1.getFrameWidth(0) >= 0) {

                if (sprite1.getX() <= 240) {

                    int setCount1 = sprite1.getBoxSetCount();
                    int k = 0;

                    while (k < setCount1) {

                        int boxCount1;

                        // A given position limits the loop to one pass, because k jumps to the
                        // last index.
                        if (position2 != -1) {
                            k = setCount1 - 1;
                            boxCount1 = sprite1.getBoxes(boxesA, position1);

                        } else {
                            boxCount1 = sprite1.getBoxes(boxesA, k);
                        }

                        for (int box1 = 0; box1 < boxCount1; box1++) {

                            Rect bounds1 = boxesA[box1];

                            bounds1.x += sprite1.boxOffsetX;
                            bounds1.y += sprite1.boxOffsetY;

                            int setCount2 = sprite2.getBoxSetCount();

                            for (int i = 0; i < setCount2; i++) {

                                int boxCount2;

                                if (position2 != -1) {

                                    i = setCount2 - 1;
                                    boxCount2 = sprite2.getBoxes(boxesB, position2);
                                } else {
                                    boxCount2 = sprite2.getBoxes(boxesB, i);
                                }

                                for (int box2 = 0; box2 < boxCount2; box2++) {
                                    Rect bounds2 = boxesB[box2];

                                    bounds2.x += sprite2.boxOffsetX;
                                    bounds2.y += sprite2.boxOffsetY;

                                    if (bounds2.intersects(bounds1)) {
                                        return true;
                                    }

                                }

                            }

                        }

                        k++;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Draws the softkeys, loading their four images on first use. The left image goes at 5, height
     * - 20 (TOP|LEFT). The right one is right-aligned (anchor 24, TOP|RIGHT) at width - 5: the
     * back image on states 2 and 14, the pause image during play, and the plain image elsewhere.
     */
    public final void drawSoftkeys(Graphics graphics) {
        graphics.setColor(16777215);

        if (leftSoftkeyImage == null) {
            leftSoftkeyImage = Resources.getImage(8194);
        }
        if (backSoftkeyImage == null) {
            backSoftkeyImage = Resources.getImage(5121);
        }
        if (rightSoftkeyImage == null) {
            rightSoftkeyImage = Resources.getImage(5120);
        }
        if (pauseSoftkeyImage == null) {
            pauseSoftkeyImage = Resources.getImage(7171);
        }

        if (leftSoftkey != -1) {
            graphics.drawImage(leftSoftkeyImage, 5, height - 20, 20);
        }

        if (rightSoftkey != -1) {
            if (screenState != 2 && screenState != 14) {
                if (screenState == 18) {
                    graphics.drawImage(pauseSoftkeyImage, width - 5, height - 20, 24);
                } else {
                    graphics.drawImage(rightSoftkeyImage, width - 5, height - 20, 24);
                }
            } else {
                graphics.drawImage(backSoftkeyImage, width - 5, height - 20, 24);
            }
        }
    }

    /**
     * Name entry screen (19): shows the final score, the label and a box with the typed name.
     * nameStr holds the committed characters before the cursor, and nameText also includes the one
     * being typed, which blinks.
     */
    public void drawNameEntry(Graphics graphics) {
        int x = 10;
        int y = 115;
        blinkTimer++;
        String nameStr = "";
        nameText = "";

        for (int i = 0; i < cursor; i++) {
            if (nameBuffer[i] != '\0') {
                nameStr = new StringBuffer(String.valueOf(nameStr)).append(nameBuffer[i]).toString();
            }
        }

        for (int i = 0; i <= cursor; i++) {
            if (nameBuffer[i] != '\0') {
                nameText = new StringBuffer(String.valueOf(nameText)).append(nameBuffer[i]).toString();
            }
        }

        drawText(graphics, new StringBuffer("Your Score: ").append(finalScore).toString(), 120, 70, 17);
        drawText(graphics, "Enter Name:", x, y, 20);

        int labelWidth = fontRenderer.stringWidth("Enter Name: ") + 10;
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x + labelWidth, y, 100, 22);
        drawText(graphics, nameStr, x + labelWidth + 10, y, 20);

        // The slot being typed shows on 4 of every 7 frames.
        if (blinkTimer < 4) {
            drawText(graphics, nameText, x + labelWidth + 10, y, 20);
            if (nameText.length() == 0 && selectedItem == 0) {
                drawText(graphics, "_", x + labelWidth + 10, y + 6, 20);
            }
        }

        // An underscore follows the committed text while there is room.
        if (nameStr.length() + 1 < nameBuffer.length && selectedItem == 0) {
            drawText(graphics, "_", x + labelWidth + 10 + fontRenderer.stringWidth(nameStr), y + 6, 20);
        }

        if (blinkTimer >= 7) {
            blinkTimer = 0;
        }

        // The right softkey shows only once there is at least one character.
        if (nameText.length() >= 1) {
            rightSoftkey = 9;
        } else {
            rightSoftkey = -1;
        }

        drawSoftkeys(graphics);
    }

    /**
     * Multi-tap input for one tick. Digits 2 to 9 pick a letter group (the fire key also counts,
     * as it shares 5's helper), and back erases.
     */
    public void readNameInput() {
        if (isKeyDown((byte) 18)) {
            keyGroup = groupAbc;
        } else if (isKey3Held()) {
            keyGroup = groupDef;
        } else if (isKeyDown((byte) 20)) {
            keyGroup = groupGhi;
        } else if (isFireOr5Held()) {
            keyGroup = groupJkl;
        } else if (isKeyDown((byte) 22)) {
            keyGroup = groupMno;
        } else if (isKey7Held()) {
            keyGroup = groupPqrs;
        } else if (isKeyDown((byte) 24)) {
            keyGroup = groupTuv;
        } else if (isKey9Held()) {
            keyGroup = groupWxyz;
        } else if (isBackHeld() && cursor != 0) {
            // Back clears the slot being typed, or, if that slot is empty, steps back and clears
            // the previous one.
            if (nameBuffer[cursor] != '\0') {
                nameBuffer[cursor] = '\0';
            } else {
                nameBuffer[--cursor] = '\0';
            }
        }

        // move on to the next position after a pause in typing
        if (cursor < 8 && nameBuffer[cursor] != '\0' && System.currentTimeMillis() - lastKeyTime >= 3000L) {
            cursor++;
        }

        // Pressing a different digit commits a filled slot and moves on; the same digit cycles its
        // letters in place. Keys 2, 2, 3 type "B" and then start "D". Nothing is written at slot 8
        // or beyond.
        if (isKeyDown((byte) 18) || isKey3Held() || isKeyDown((byte) 20) || isFireOr5Held() || isKeyDown((byte) 22) || isKey7Held() || isKeyDown((byte) 24) || isKey9Held()) {
            if (lastKeyGroup != keyGroup && nameBuffer[cursor] != '\0') {
                cursor++;
            }

            if (cursor >= 8) {
                return;
            }

            nameBuffer[cursor] = nextChar(keyGroup, nameBuffer[cursor]);
            lastKeyGroup = keyGroup;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    /**
     * Next character on a key: the one after the current character, wrapping from the last back to
     * the first. Any character not on the key, including '\0', gives the first. On key 7, 'S'
     * gives '7' and '7' gives 'P'; index -1 gives '\0'.
     */
    public static char nextChar(int index, int current) {
        if (index == -1) {
            return '\0';
        }

        for (int i = 0; i < keyChars[index].length; i++) {
            if (current == keyChars[index][i]) {
                return (i == keyChars[index].length - 1) ? keyChars[index][0] : keyChars[index][i + 1];
            }
        }

        return keyChars[index][0];
    }

    /**
     * Clears the engine's key state via clearKeys.
     */
    public void releaseKeys() {
        clearKeys();
    }

    /**
     * The key helpers below test engine key codes. Several accept either of two codes, so a digit
     * key and its paired direction or fire key act alike.
     */
    public boolean isUpOr2Held() {
        return isKeyDown((byte) 18) || isKeyDown((byte) 1);
    }

    public boolean isKey3Held() {
        return isKeyDown((byte) 19);
    }

    public boolean isLeftOr4Held() {
        return isKeyDown((byte) 20) || isKeyDown((byte) 2);
    }

    public boolean isFireOr5Held() {
        return isKeyDown((byte) 21) || isKeyDown((byte) 8);
    }

    public boolean isRightOr6Held() {
        return isKeyDown((byte) 22) || isKeyDown((byte) 5);
    }

    public boolean isKey7Held() {
        return isKeyDown((byte) 23);
    }

    public boolean isDownOr8Held() {
        return isKeyDown((byte) 24) || isKeyDown((byte) 6);
    }

    public boolean isKey9Held() {
        return isKeyDown((byte) 25);
    }

    public boolean isKey0Held() {
        return isKeyDown((byte) 16);
    }

    public boolean isUpHeld() {
        return isKeyDown((byte) 1);
    }

    public boolean isDownHeld() {
        return isKeyDown((byte) 6);
    }

    public boolean isLeftHeld() {
        return isKeyDown((byte) 2);
    }

    public boolean isRightHeld() {
        return isKeyDown((byte) 5);
    }

    public boolean isSelectHeld() {
        return isKeyDown((byte) 27) || isKeyDown((byte) 8);
    }

    public boolean isBackHeld() {
        return isKeyDown((byte) 29);
    }

    public boolean isFireHeld() {
        return isKeyDown((byte) 8);
    }

    /**
     * Input for the current screen, read once per tick. Menu screens move a wrapping selection
     * with up/down and act on select by item id, text screens scroll, and play handles powers and
     * movement. Back usually returns to the main menu (5).
     */
    public void handleInput() {
        boolean select = isSelectHeld();
        boolean back = isBackHeld();
        boolean up = isUpHeld();
        boolean down = isDownHeld();

        switch (screenState) {
            case 2:

                // The first prompt sets sound on or off and goes to the credits.
                if (select) {
                    soundEnabled = true;
                    screenState = 4;
                    loadScreen();
                } else if (back) {
                    soundEnabled = false;
                    screenState = 4;
                    loadScreen();
                }
                break;

            case 3:

                // State 3 starts play directly, setting the play softkeys itself instead of going
                // through loadScreen.
                if (select || isFireOr5Held()) {
                    leftSoftkey = -1;
                    rightSoftkey = 7;
                    screenState = 18;
                }

                if (up || isUpOr2Held()) {
                    scrollLine--;
                } else if (down || isDownOr8Held()) {
                    scrollLine++;
                }
                break;

            case 4:

                // Leaving the credits: the decorative animations used by the menu screens are
                // loaded before entering the main menu.
                if (!loadingAnimating && isFireHeld()) {
                    creditsImage = null;
                    loadingSprite = null;
                    ImageStrip[] frames = Resources.loadStrips(8193);
                    AnimationSet strips = Resources.loadAnimationSet(8192);
                    Resources.flush();
                    strips.setStrips(frames);

                    int frameCount = strips.getAnimationCount();
                    screenAnimations = new Animation[frameCount];

                    int k = 0;
                    while (k < frameCount) {
                        screenAnimations[k] = strips.getAnimation(k);
                        k++;
                    }

                    screenState = 5;
                    loadScreen();
                }
                break;

            case 5:

                // Up and down wrap: up from the first item goes to the last, and down from the
                // last goes to the first.
                if (up) {
                    if (selectedItem > 0) {
                        selectedItem--;
                    } else {
                        selectedItem = lastItemId - firstItemId;
                    }
                } else if (down) {
                    if (selectedItem < lastItemId - firstItemId) {
                        selectedItem++;
                    } else {
                        selectedItem = 0;
                    }
                } else if (select) {

                    switch (selectedItem + firstItemId) {
                        case 16:
                            screenState = 16;
                            loadScreen();
                            break;

                        case 17:
                            // New game: all level scores are cleared and the first level is
                            // chosen, then the mission briefing is shown.
                            level1Score = 0;
                            level2Score = 0;
                            level3Score = 0;
                            level4Score = 0;
                            currentLevel = 0;
                            screenState = 7;
                            loadScreen();
                            break;

                        case 18:
                            screenState = 39;
                            loadScreen();
                            break;
                        case 19:
                            screenState = 10;
                            loadScreen();
                            break;
                        case 20:
                            screenState = 11;
                            loadScreen();
                            break;
                        case 21:
                            screenState = 13;
                            loadScreen();
                            break;
                        case 22:
                            screenState = 12;
                            loadScreen();
                            break;
                        case 23:
                            screenState = 14;
                            loadScreen();
                            break;
                    }
                }
                break;

            case 6:

                // On the grid, only levels up to unlockedLevel can be selected, and the selection
                // wraps within them.
                if (unlockedLevel > 3) {
                    unlockedLevel = 3;
                }

                if (up || isLeftHeld()) {
                    if (selectedItem > 0) {
                        selectedItem--;
                    } else {
                        selectedItem = unlockedLevel;
                    }
                } else if (down || isRightHeld()) {
                    if (selectedItem < unlockedLevel) {
                        selectedItem++;
                    } else {
                        selectedItem = 0;
                    }
                } else if (select) {
                    // The chosen id, 40 to 43, maps to levels 0 to 3, and that level's help screen
                    // follows.
                    switch (levelIds[selectedItem]) {
                        case 40:
                            currentLevel = 0;
                            break;
                        case 41:
                            currentLevel = 1;
                            break;
                        case 42:
                            currentLevel = 2;
                            break;
                        case 43:
                            currentLevel = 3;
                            break;
                        case 44:
                            currentLevel = 4;
                            break;
                    }
                    screenState = 8;
                    loadScreen();
                } else if (back) {
                    screenState = 7;
                    loadScreen();
                }
                break;

            case 7:

                if (back) {
                    screenState = 5;
                    loadScreen();
                }

                if (up) {
                    scrollLine--;
                } else if (down) {
                    scrollLine++;
                } else if (select) {

                    screenState = 6;
                    loadScreen();
                }
                break;

            case 8:

                // Scrolling the help text also moves each icon's y by one line inside its window,
                // so the icon stays beside its text.
                if (up) {

                    scrollLine--;

                    if (scrollLine > 0 && scrollLine < 4) {
                        helpExtraY += lineHeight;
                    }

                    if (scrollLine > 0 && scrollLine < 10) {
                        helpMissileY += lineHeight;
                    }

                    if (scrollLine > 8 && scrollLine < 13) {
                        helpBonusY += lineHeight;
                    }

                    if (scrollLine > 0 && scrollLine < 7) {
                        helpBombY += lineHeight;
                    }

                    if (scrollLine > 0 && scrollLine < 10) {
                        helpSectionY += lineHeight;
                    }

                    if (scrollLine > 11 && scrollLine < 20) {
                        helpPowerY += lineHeight;
                    }

                    if (scrollLine > 0 && scrollLine < 2) {
                        helpShieldY += lineHeight;
                    }
                } else if (down) {

                    scrollLine++;

                    if (scrollLine > 0 && scrollLine < 5) {
                        helpExtraY -= lineHeight;
                    }

                    if (scrollLine > 0 && scrollLine < 11) {
                        helpMissileY -= lineHeight;
                    }

                    if (scrollLine > 8 && scrollLine < 14) {
                        helpBonusY -= lineHeight;
                    }

                    if (scrollLine > 0 && scrollLine < 8) {
                        helpBombY -= lineHeight;
                    }

                    if (scrollLine > 0 && scrollLine < 11) {
                        helpSectionY -= lineHeight;
                    }

                    if (scrollLine > 11 && scrollLine < 18) {
                        helpPowerY -= lineHeight;
                    }

                    if (scrollLine > 0 && scrollLine < 3) {
                        helpShieldY -= lineHeight;
                    }
                } else if (select) {
                    // Select on the help screen starts loading the level.
                    screenState = 16;
                    loadScreen();
                }
                break;

            case 10:

                if (up) {
                    if (selectedItem > 0) {
                        selectedItem--;
                    } else {
                        selectedItem = lastItemId - firstItemId;
                    }
                } else if (down) {
                    if (selectedItem < lastItemId - firstItemId) {
                        selectedItem++;
                    } else {
                        selectedItem = 0;
                    }
                } else if (select) {

                    switch (selectedItem + 36) {
                        case 36:
                            // The state list includes 10 itself, so turning sound on here restarts
                            // the menu music at once.
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                stopMusic();
                            } else if (screenState == 7 || screenState == 22 || screenState == 11 || screenState == 2 || screenState == 5 || screenState == 4 || screenState == 12 ||
                                    screenState == 13 || screenState == 8 || screenState == 21 || screenState == 38 || screenState == 33 || screenState == 27 || screenState == 26 ||
                                    screenState == 10 || screenState == 6 || screenState == 39 || screenState == 42 || screenState == 41 || screenState == 40 || screenState == 11) {
                                playMusic(menuTrack);
                            }
                            break;
                        case 37:
                            screenState = 22;
                            loadScreen();
                            break;
                    }

                } else if (back) {
                    screenState = 5;
                    loadScreen();
                }
                break;

            case 11:
            case 12:
            case 13:

                if (up) {
                    scrollLine--;
                } else if (down) {
                    scrollLine++;
                }

                if (back) {
                    screenState = 5;
                    loadScreen();
                }
                break;

            case 14:

                if (select) {
                    // Select runs platform action 3 in EngineCanvas.
                    runPlatformAction(3);
                } else if (back) {
                    screenState = 5;
                    loadScreen();
                }
                break;

            case 15:

                if (up) {
                    if (selectedItem > 0) {
                        selectedItem--;
                    } else {
                        selectedItem = lastItemId - firstItemId;
                    }
                } else if (down) {
                    if (selectedItem < lastItemId - firstItemId) {
                        selectedItem++;
                    } else {
                        selectedItem = 0;
                    }
                } else if (select) {
                    switch (selectedItem + 33) {
                        case 33:
                            // Resume returns to play without loadScreen, so the run continues
                            // where it stopped, and restarts the game track.
                            screenState = 18;
                            releaseKeys();
                            leftSoftkey = -1;
                            rightSoftkey = 7;

                            playMusic(gameTrack);
                            break;

                        case 34:
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                stopMusic();
                            }
                            break;

                        case 35:
                            screenState = 5;
                            loadScreen();
                            break;
                    }
                }
                break;

            case 18:

                // No input during the start delay. During the win animation, powers are ignored
                // but updatePlayer still runs.
                if (!starting) {

                    if (player.getAnimation() != 11) {

                        if (isKey0Held()) {

                            // Key 0 cycles through the powers 0..maxPower; the level sets how many
                            // are available.
                            if (selectedPower < maxPower) {
                                selectedPower++;
                            } else {
                                selectedPower = 0;
                            }

                            // The turret look follows the power: 13 for the missile, 12 for the
                            // bomb.
                            switch (selectedPower) {
                                case 0:
                                    turret.setAnimation(13);
                                    break;

                                case 1:
                                    turret.setAnimation(12);
                                    break;
                                default:
                                    break;
                            }

                            releaseKeys();
                        }

                        if (isFireOr5Held()) {

                            // Powers work only after the intro animation.
                            if (player.getAnimation() > 1) {

                                switch (selectedPower) {
                                    case 0:
                                        // Missile volley: uses the full charge, aims the rocket
                                        // the way the homing missile is aimed (with an extra
                                        // offset for vehicles on the right half), flashes the
                                        // turret, and fires two bullets 13 pixels apart from above
                                        // the player.
                                        if (missileCharge >= missileIcon.getHeight()) {

                                            missileCharge = 0;
                                            missileActive = true;

                                            int targetSet = 0;

                                            int j = 0;
                                            while (j < enemies.size()) {

                                                Enemy enemy = (Enemy) enemies.elementAt(j);

                                                if (enemy.type == 1) {
                                                    rocketTargetX = enemy.x;
                                                    rocketTargetY = enemy.y + 60;

                                                    if (enemy.x > width / 2) {
                                                        rocketTargetX += 20;
                                                        rocketTargetY = enemy.y + 80;
                                                    }

                                                    if (rocketTargetY < player.getY()) {
                                                        targetSet = 1;
                                                        break;
                                                    } else if (enemy.y < player.getY()) {

                                                        if (enemy.y + 50 < player.getY()) {
                                                            rocketTargetY = enemy.y + 50;
                                                        } else if (enemy.y + 40 < player.getY()) {
                                                            rocketTargetY = enemy.y + 40;
                                                        } else if (enemy.y + 30 < player.getY()) {
                                                            rocketTargetY = enemy.y + 30;
                                                        } else if (enemy.y + 20 < player.getY()) {
                                                            rocketTargetY = enemy.y + 20;
                                                        } else if (enemy.y + 10 < player.getY()) {
                                                            rocketTargetY = enemy.y + 10;
                                                        } else {
                                                            rocketTargetY = enemy.y;
                                                        }

                                                        targetSet = 1;
                                                        break;
                                                    }
                                                }
                                                j++;
                                            }

                                            if (targetSet == 0) {

                                                switch (enemyType) {
                                                    case 0:
                                                        rocketTargetX = dropper.getX() + 5;
                                                        rocketTargetY = dropper.getY() + 15 + 20;
                                                        break;
                                                    case 1:
                                                        rocketTargetX = gunship.getX() + 15;
                                                        rocketTargetY = gunship.getY() + 20;
                                                        break;
                                                    case 20:
                                                        rocketTargetX = raider.getX() + 15;
                                                        rocketTargetY = raider.getY() + 15 + 5;
                                                        break;
                                                    default:
                                                        // With no target, the rocket heads straight up from
                                                        // the player.
                                                        rocketTargetX = player.getX() + 10;
                                                        rocketTargetY = 0;
                                                        break;
                                                }
                                            }

                                            turretFlash.setAnimation(1);
                                            rocketX = player.getX() + 10;
                                            rocketY = player.getY() - 45;
                                            rocketIdle = false;

                                            turret.setAnimation(13);
                                            playerBullets.addElement(new Bullet(player.getX() + 13, player.getY() - 35, 1));
                                            playerBullets.addElement(new Bullet(player.getX() + 26, player.getY() - 35, 1));
                                        }
                                        break;

                                    case 1:

                                        // Bomb: every type 1 traffic vehicle is removed, with
                                        // bursts shown on the first two free burst sprites. The
                                        // dropper or gunship is destroyed outright, and the raider
                                        // loses 10 × damageMultiplier (200 to 190, or to 180 while
                                        // boosted).
                                        if (bombCharge >= bombIcon.getHeight()) {

                                            bombCharge = 0;
                                            bombActive = true;
                                            bombFlashActive = true;

                                            bombFlash.setAnimation(0);
                                            bombFlash.setX(player.getX() + player.getFrameWidth(0) / 2 + 4);
                                            bombFlash.setY(player.getY() - 24);

                                            bombScreen.setAnimation(1);
                                            bombScreen.setX(0);
                                            bombScreen.setY(0);

                                            // Iterating from the end lets removeElementAt run
                                            // without skipping elements.
                                            int j = enemies.size() - 1;
                                            while (j >= 0) {
                                                Enemy enemy = (Enemy) enemies.elementAt(j);

                                                if (enemy.type == 1) {

                                                    if (!enemyBurst1Active) {

                                                        enemyBurst1.setAnimation(16);
                                                        enemyBurst1.setX(enemy.x + enemy.sprite.getFrameWidth(0) / 2 - enemyBurst1.getFrameWidth(0) / 2);
                                                        enemyBurst1.setY(enemy.y);
                                                        enemyBurst1Active = true;
                                                    } else if (!enemyBurst2Active) {

                                                        enemyBurst2.setAnimation(16);
                                                        enemyBurst2.setX(enemy.x + enemy.sprite.getFrameWidth(0) / 2 - enemyBurst2.getFrameWidth(0) / 2);
                                                        enemyBurst2.setY(enemy.y);
                                                        enemyBurst2Active = true;
                                                    }

                                                    enemies.removeElementAt(j);
                                                }
                                                j--;
                                            }

                                            switch (enemyType) {
                                                case 0:
                                                    dropperBurst.setAnimation(16);
                                                    dropperBurst.setX(dropper.getX() + dropper.getFrameWidth(0) / 2 - dropperBurst.getFrameWidth(0) / 2);
                                                    dropperBurst.setY(dropper.getY() + dropper.getFrameHeight(0) / 2 - dropperBurst.getFrameHeight(0) / 2);
                                                    dropperBurstActive = true;

                                                    dropperHealth = 0;
                                                    healthBarTimer = 10;

                                                    if (dropperHealth <= 0) {
                                                        enemyType = 10;
                                                        dropperDestroyed = 1;

                                                        // A destroyed enemy drops a health pickup with
                                                        // chance 3 in 10.
                                                        if (randomRange(10) < 3) {
                                                            healthPickup.setX(dropper.getX());
                                                            healthPickup.setY(dropper.getY());
                                                            healthPickupFalling = true;
                                                        }
                                                        enemiesDestroyed++;
                                                    }

                                                    break;
                                                case 1:

                                                    gunshipBurst.setAnimation(0);
                                                    gunshipBurst.setX(gunship.getX() + gunship.getFrameWidth(0) / 2 - gunshipBurst.getFrameWidth(0) / 2);
                                                    gunshipBurst.setY(gunship.getY() + gunship.getFrameHeight(0) / 2 - gunshipBurst.getFrameHeight(0) / 2);

                                                    gunshipBurstActive = true;
                                                    gunshipHealth = 0;

                                                    healthBarTimer = 10;

                                                    if (gunshipHealth <= 0) {

                                                        healthBarTimer = 0;
                                                        enemyType = 10;
                                                        gunshipDestroyed = 1;

                                                        explosionActive = true;

                                                        if (randomRange(10) < 3) {

                                                            healthPickup.setX(gunship.getX());
                                                            healthPickup.setY(gunship.getY());
                                                            healthPickupFalling = true;
                                                        }

                                                        enemiesDestroyed++;
                                                    }
                                                    break;
                                                case 20:

                                                    raiderBurst.setAnimation(0);
                                                    raiderBurst.setX(raider.getX() + raider.getFrameWidth(0) / 2 - raiderBurst.getFrameWidth(0) / 2);
                                                    raiderBurst.setY(raider.getY() + raider.getFrameHeight(0) / 2 - raiderBurst.getFrameHeight(0) / 2);

                                                    raiderBurstActive = true;
                                                    raiderHealth -= bombDamage * damageMultiplier;

                                                    healthBarTimer = 10;

                                                    if (raiderHealth <= 0) {

                                                        healthBarTimer = 0;
                                                        enemyType = 10;
                                                        raiderDestroyed = 1;

                                                        explosionActive = true;

                                                        enemiesDestroyed++;
                                                    }
                                                    break;

                                                default:

                                                    break;
                                            }
                                        }
                                        break;

                                    case 2:
                                        // Homing: starts the aim phase, and paintAim launches the
                                        // missile.
                                        if (homingCharge >= homingIcon.getHeight()) {

                                            homingCharge = 0;
                                            homingActive = true;
                                            homingTimer = 0;
                                        }
                                        break;

                                    case 3:
                                        // Shield: invulnerable for about 100 frames.
                                        if (shieldCharge >= shieldIcon.getHeight()) {

                                            shieldCharge = 0;
                                            invulnerable = true;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Keys are cleared after a fire press.
                            releaseKeys();
                        }
                    }

                    // Movement and animation run on every play frame after the start delay.
                    updatePlayer();
                }

                // Back pauses the game: the music stops and the pause menu opens.
                if (back) {
                    screenState = 15;
                    stopMusic();
                    loadScreen();
                }
                break;

            case 19:

                // Select saves the typed name in the row rankScore freed and shows the table; on
                // other ticks, the keys feed typing.
                if (select) {

                    saveScore(nameText);
                    screenState = 11;
                    loadScreen();

                } else {
                    readNameInput();
                }
                break;

            case 21:

                if (!up && !down) {
                    if (select) {
                        screenState = 5;
                        loadScreen();
                    }
                }
                break;

            case 22:

                // Reset confirmation: select writes default scores and shows the table.
                if (select) {
                    resetScores = true;
                    loadScores();
                    screenState = 11;
                    loadScreen();
                } else if (back) {
                    screenState = 5;
                    loadScreen();
                }
                break;

            case 23:

                if (back) {
                    screenState = 5;
                    loadScreen();
                } else if (select) {
                    screenState = 7;
                    loadScreen();
                }
                break;

            case 26:

                if (!up && !down) {

                    if (select) {

                        // Select moves on to the next level's help screen, or to the victory
                        // screen after the last level.
                        switch (currentLevel) {
                            case 0:

                                currentLevel = 1;
                                screenState = 8;
                                loadScreen();
                                break;

                            case 1:

                                currentLevel = 2;
                                screenState = 8;
                                loadScreen();
                                break;

                            case 2:

                                currentLevel = 3;

                                screenState = 8;
                                loadScreen();
                                break;

                            case 3:

                                screenState = 33;
                                loadScreen();
                                break;
                        }
                    }
                }

                break;
            case 27:
                if (!up && !down) {
                    if (select) {
                        screenState = 5;
                        loadScreen();
                    }
                }
                break;

            case 30:

                if (select) {
                    leftSoftkey = -1;
                    rightSoftkey = 7;
                    screenState = 18;

                }
                if (back) {
                    screenState = 5;
                    loadScreen();
                }
                break;

            case 33:

                if (up) {
                    scrollLine--;
                } else if (down) {
                    scrollLine++;
                }

                if (select) {

                    victoryImage = null;
                    // Total of all level scores. A score that ranks goes to name entry; otherwise
                    // the table is shown directly.
                    finalScore = level1Score + level2Score + level3Score + level4Score;

                    if (rankScore() == 1) {

                        screenState = 19;
                        loadScreen();
                    } else {

                        screenState = 11;
                        loadScreen();
                    }
                }
                break;

            case 35:

                if (up) {
                    scrollLine--;
                } else if (down) {
                    scrollLine++;
                } else if (select) {

                    screenState = 16;
                    loadScreen();
                }
                break;

            case 38:

                if (select) {

                    // Same ranking path as the victory screen.
                    finalScore = level1Score + level2Score + level3Score + level4Score;

                    if (rankScore() == 1) {

                        screenState = 19;
                        loadScreen();
                    } else {

                        screenState = 11;
                        loadScreen();
                    }
                }
                break;

            case 39:

                if (up) {
                    if (selectedItem > 0) {
                        selectedItem--;
                    } else {
                        selectedItem = lastItemId - firstItemId;
                    }
                } else if (down) {
                    if (selectedItem < lastItemId - firstItemId) {
                        selectedItem++;
                    } else {
                        selectedItem = 0;
                    }
                } else if (select) {
                    switch (selectedItem + 45) {
                        case 45:

                            screenState = 40;

                            loadScreen();
                            break;

                        case 46:
                            screenState = 41;
                            loadScreen();
                            break;

                        case 47:
                            screenState = 42;
                            loadScreen();
                            break;
                    }

                } else if (back) {

                    screenState = 5;
                    loadScreen();
                }
                break;

            case 40:

                if (back) {
                    screenState = 39;
                    loadScreen();
                }
                break;

            case 41:
            case 42:

                // Scrolling the powers help moves each icon with its paragraph, as on the level
                // help.
                if (up) {

                    scrollLine--;

                    if (scrollLine > 0 && scrollLine < 7) {
                        helpMissileY += lineHeight;
                    }

                    if (scrollLine > 8 && scrollLine < 17) {
                        helpBombY += lineHeight;
                    }

                    if (scrollLine > 19 && scrollLine < 30) {
                        helpSectionY += lineHeight;
                    }

                    if (scrollLine > 30 && scrollLine < 38) {
                        helpShieldY += lineHeight;
                    }
                } else if (down) {

                    scrollLine++;

                    if (scrollLine > 0 && scrollLine < 8) {
                        helpMissileY -= lineHeight;
                    }

                    if (scrollLine > 8 && scrollLine < 18) {
                        helpBombY -= lineHeight;
                    }

                    if (scrollLine > 19 && scrollLine < 31) {
                        helpSectionY -= lineHeight;
                    }

                    if (scrollLine > 30 && scrollLine < 39) {
                        helpShieldY -= lineHeight;
                    }
                }

                if (back) {
                    screenState = 39;
                    loadScreen();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Saved settings in record 0. Type 0 reads the name, flag, current level and unlocked level in
     * that order, keeping the defaults if there is no record. Type 1 writes the same fields in the
     * same order into a 512-byte buffer, so the two orders must match.
     */
    public void persist(byte type) {
        if (type == 0) {

            EngineCanvas.readBuffer = loadRecord(0);
            EngineCanvas.readPos = 0;

            if (EngineCanvas.readBuffer != null) {
                playerName = EngineCanvas.readString();
                optionFlag = EngineCanvas.readBoolean();

                currentLevel = EngineCanvas.readInt();
                unlockedLevel = EngineCanvas.readInt();
            }

            EngineCanvas.readBuffer = null;

        } else if (type == 1) {

            EngineCanvas.writeBuffer = new byte[512];
            EngineCanvas.writePos = 0;
            EngineCanvas.writeString(playerName);

            EngineCanvas.writeBoolean(optionFlag);
            EngineCanvas.writeInt(currentLevel);
            EngineCanvas.writeInt(unlockedLevel);

            saveRecord(0, EngineCanvas.writeBuffer);
            EngineCanvas.writeBuffer = null;
        }
    }

    /**
     * Loads five name and score pairs from record 1. With no record, or when resetScores asks for
     * it, the table is set to defaults and written back.
     */
    public void loadScores() {
        EngineCanvas.readBuffer = loadRecord(1);
        EngineCanvas.readPos = 0;

        if (EngineCanvas.readBuffer == null || resetScores) {

            resetScores = false;
            highScoreNames[0] = "XXXX";
            highScores[0] = 0;

            highScoreNames[1] = "XXXX";
            highScores[1] = 0;

            highScoreNames[2] = "XXXX";
            highScores[2] = 0;

            highScoreNames[3] = "XXXX";
            highScores[3] = 0;

            highScoreNames[4] = "XXXX";
            highScores[4] = 0;
            storeScores();
        } else {
            int i = 0;
            while (i < 5) {

                highScoreNames[i] = EngineCanvas.readString();
                highScores[i] = EngineCanvas.readInt();
                i++;
            }
        }

        EngineCanvas.readBuffer = null;
    }

    /**
     * Writes the five rows to record 1 in the order loadScores reads them.
     */
    public void storeScores() {
        EngineCanvas.writeBuffer = new byte[512];
        EngineCanvas.writePos = 0;

        int i = 0;
        while (i < 5) {

            EngineCanvas.writeString(highScoreNames[i]);
            EngineCanvas.writeInt(highScores[i]);
            i++;
        }

        saveRecord(1, EngineCanvas.writeBuffer);
        EngineCanvas.writeBuffer = null;
    }

    /**
     * Writes the typed name and finalScore into the row rankScore freed, so rankScore must have
     * returned 1 first.
     */
    public void saveScore(String name) {

        highScoreNames[newScoreRank] = name;
        highScores[newScoreRank] = finalScore;

        storeScores();

    }

    /**
     * Finds the first row with a lower score than finalScore, shifts that row and those below it
     * down one (the last row is dropped), sets newScoreRank and returns 1; otherwise returns 0.
     * Ties do not displace a row, and a final score of 0 never ranks. Example: rows 900, 700, 500,
     * 0, 0 and a score of 600 give row 2, with 500 moving to row 3.
     */
    public byte rankScore() {
        byte i = 0;
        while (i < 5) {

            if (highScores[i] < finalScore && finalScore != 0) {

                // shift lower entries down to make room
                byte j = 4;

                while (j > i) {

                    highScores[j] = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];

                    j--;
                }

                newScoreRank = i;
                return 1;
            }

            i++;
        }

        return 0;
    }

    /**
     * Traffic for one frame. It moves and draws every vehicle, lets type 1 vehicles spawn type 2
     * objects, removes vehicles below the screen or hit by the rocket or homing missile, applies
     * crash damage and spawns new traffic. Exceptions are printed, so a failure does not abort the
     * frame.
     */
    public void drawTraffic(Graphics graphics) {

        try {
            int i = 0;

            while (i < enemies.size()) {
                Enemy enemy = (Enemy) enemies.elementAt(i);
                enemy.update();
                enemy.draw(graphics);
                i++;
            }

            i = 0;

            while (i < enemies.size()) {

                Enemy enemy = (Enemy) enemies.elementAt(i);

                if (enemy.type == 1) {

                    // spawnTick counts 0 to 10, so each type 1 vehicle spawns one object every 11
                    // frames.
                    if (enemy.spawnTick == 10) {
                        enemy.spawnTick = 0;
                        enemies.addElement(new Enemy(enemy.x, enemy.y, 2));
                    } else {
                        enemy.spawnTick++;
                    }
                }

                if (enemy.y > height) {
                    enemies.removeElementAt(i);
                } else if (enemy.type == 1) {

                    // Rocket and homing hits count only against type 1 vehicles, and the missile
                    // that hit is parked and marked idle.
                    if (collides(enemy.sprite, -1, rocketSprite, -1)) {

                        rocketX = 500;

                        rocketY = 500;

                        rocketIdle = true;
                        enemies.removeElementAt(i);

                        hitEffect.setAnimation(2);
                        hitEffect.setX(enemy.x + enemy.sprite.getFrameWidth(0) / 2 - hitEffect.getFrameWidth(0) / 2);
                        hitEffect.setY(enemy.y + enemy.sprite.getFrameHeight(0) / 2 - hitEffect.getFrameHeight(0) / 2);
                        hitEffectActive = true;
                    } else if (collides(enemy.sprite, -1, homingMissile, -1)) {

                        homingX = 500;

                        homingY = 500;

                        homingIdle = true;
                        enemies.removeElementAt(i);

                        hitEffect.setAnimation(2);
                        hitEffect.setX(enemy.x + enemy.sprite.getFrameWidth(0) / 2 - hitEffect.getFrameWidth(0) / 2);
                        hitEffect.setY(enemy.y + enemy.sprite.getFrameHeight(0) / 2 - hitEffect.getFrameHeight(0) / 2);
                        hitEffectActive = true;
                    }
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Collisions with the player are skipped during the crash window and while shielded.
            // Type 0 costs 4 armor or 2 health; other types cost 6 armor or 3 health.
            if (!crashActive && !invulnerable) {
                int i = 0;

                while (i < enemies.size()) {

                    Enemy enemy = (Enemy) enemies.elementAt(i);

                    if (collides(enemy.sprite, -1, player, -1)) {
                        enemies.removeElementAt(i);

                        crashEffect.setAnimation(4);
                        crashEffect.setX(player.getX() + player.getFrameWidth(0) / 2 - crashEffect.getFrameWidth(0) / 2);
                        crashEffect.setY(player.getY() - 20);
                        crashActive = true;

                        if (enemy.type == 0) {

                            if (armor > 0) {

                                armor -= carDamage;
                                if (armor < 0) {
                                    armor = 0;
                                }
                            } else {
                                health -= carDamage / 2;
                            }
                        } else if (armor > 0) {

                            armor -= truckDamage;
                            if (armor < 0) {
                                armor = 0;
                            }
                        } else {
                            health -= truckDamage / 2;
                        }
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Spawning runs while progress is between 3 and 219. Every 21 frames, unless a boost is
        // falling, a spawn happens with chance 1/2, and a miss sets the timer to 10 so the next
        // try comes 11 frames later. A spawn is a car in one of five lanes (7 in 10) or a vehicle
        // at the left edge (x 20) or right edge (x 205).
        if (count < maxCount - 5 && count > 2) {
            if (spawnTimer >= 20) {
                spawnTimer = 0;

                if (!boostFalling) {
                    if (randomRange(10) < 5) {

                        if (randomRange(10) < 7) {
                            int laneX = 0;

                            switch (randomRange(5)) {
                                case 0:
                                    laneX = 50;
                                    break;

                                case 1:
                                    laneX = 80;
                                    break;

                                case 2:
                                    laneX = 110;
                                    break;

                                case 3:
                                    laneX = 140;
                                    break;

                                case 4:
                                    laneX = 170;
                                    break;

                                case 5:
                                    laneX = 200;
                                    break;
                                default:
                                    break;
                            }

                            enemies.addElement(new Enemy(laneX, -40, 0));
                        } else if (randomRange(10) < 5) {
                            enemies.addElement(new Enemy(20, -40, 1));
                        } else {
                            enemies.addElement(new Enemy(width - 35, -40, 1));
                        }
                    } else {
                        spawnTimer = 10;
                    }
                }
            } else {
                spawnTimer++;
            }
        }
    }

    public void drawHomingMissile(Graphics graphics) {

        if (!homingIdle) {

            switch (enemyType) {
                case 0:
                    if (collides(dropper, -1, homingMissile, -1)) {

                        homingX = 500;
                        homingY = 500;
                        homingIdle = true;
                        // A hit costs 5 × damageMultiplier. A kill gives the explosion, a 3 in 10
                        // health drop and a counted kill; otherwise the hit effect and the health
                        // bar show.
                        dropperHealth -= homingDamage * damageMultiplier;

                        if (dropperHealth <= 0) {
                            enemyType = 10;
                            dropperDestroyed = 1;

                            explosionEffect.setAnimation(0);
                            explosionEffect.setX(dropper.getX() + dropper.getFrameWidth(0) / 2 - explosionEffect.getFrameWidth(0) / 2);
                            explosionEffect.setY(dropper.getY() + dropper.getFrameHeight(0) / 2 - explosionEffect.getFrameHeight(0) / 2);
                            explosionActive = true;

                            if (randomRange(10) < 3) {
                                healthPickup.setX(dropper.getX());
                                healthPickup.setY(dropper.getY());
                                healthPickupFalling = true;
                            }

                            enemiesDestroyed++;
                        } else {

                            hitEffect.setAnimation(2);
                            hitEffect.setX(dropper.getX() + dropper.getFrameWidth(0) / 2 - hitEffect.getFrameWidth(0) / 2);
                            hitEffect.setY(dropper.getY() + dropper.getFrameHeight(0) / 2 - hitEffect.getFrameHeight(0) / 2);
                            hitEffectActive = true;
                            healthBarTimer = 10;
                        }
                    }
                    break;

                case 1:
                    if (collides(gunship, -1, homingMissile, -1)) {
                        homingX = 500;
                        homingY = 500;
                        homingIdle = true;
                        gunshipHealth -= homingDamage * damageMultiplier;

                        if (gunshipHealth <= 0) {

                            enemyType = 10;
                            gunshipDestroyed = 1;
                            explosionEffect.setAnimation(0);
                            explosionEffect.setX(gunship.getX() + gunship.getFrameWidth(0) / 2 - explosionEffect.getFrameWidth(0) / 2);
                            explosionEffect.setY(gunship.getY() + gunship.getFrameHeight(0) / 2 - explosionEffect.getFrameHeight(0) / 2);
                            explosionActive = true;

                            if (randomRange(10) < 3) {
                                healthPickup.setX(gunship.getX());
                                healthPickup.setY(gunship.getY());
                                healthPickupFalling = true;
                            }

                            enemiesDestroyed++;
                        } else {

                            hitEffect.setAnimation(2);
                            hitEffect.setX(gunship.getX() + gunship.getFrameWidth(0) / 2 - hitEffect.getFrameWidth(0) / 2);
                            hitEffect.setY(gunship.getY() + gunship.getFrameHeight(0) / 2 - hitEffect.getFrameHeight(0) / 2);

                            hitEffectActive = true;
                            healthBarTimer = 10;
                        }
                    }
                    break;

                case 20:
                    if (collides(raider, -1, homingMissile, -1)) {

                        homingX = 500;
                        homingY = 500;
                        homingIdle = true;
                        raiderHealth -= homingDamage * damageMultiplier;

                        if (raiderHealth <= 0) {
                            enemyType = 10;
                            raiderDestroyed = 1;

                            explosionEffect.setAnimation(0);
                            explosionEffect.setX(raider.getX() + raider.getFrameWidth(0) / 2 - explosionEffect.getFrameWidth(0) / 2);
                            explosionEffect.setY(raider.getY() + raider.getFrameHeight(0) / 2 - explosionEffect.getFrameHeight(0) / 2);
                            explosionActive = true;

                            enemiesDestroyed++;
                        } else {

                            hitEffect.setAnimation(2);
                            hitEffect.setX(raider.getX() + raider.getFrameWidth(0) / 2 - hitEffect.getFrameWidth(0) / 2);
                            hitEffect.setY(raider.getY() + raider.getFrameHeight(0) / 2 - hitEffect.getFrameHeight(0) / 2);
                            hitEffectActive = true;
                            healthBarTimer = 10;
                        }
                    }
                    break;

                default:

                    break;
            }
        }

        if (!homingIdle) {

            if (homingSteps > 0) {

                // Each step adds homingStepX and subtracts homingStepY, so a positive stepY moves
                // up.
                homingX += homingStepX;
                homingY -= homingStepY;
                homingSteps--;

                // spread the division remainders over the flight, one pixel every other step
                if (homingRemX > 0) {

                    // A spare pixel is added on every step while at least as many steps remain as
                    // spare pixels; otherwise it is added on alternate steps.
                    if (homingSteps >= homingRemX) {
                        homingToggle = true;
                    }

                    if (homingToggle) {

                        if (homingRight) {
                            homingX++;
                            homingRemX--;
                        } else {
                            homingX--;
                            homingRemX--;
                        }

                        homingToggle = false;
                    } else {
                        homingToggle = true;
                    }
                }

                if (homingRemY > 0) {

                    if (homingSteps >= homingRemY) {
                        homingToggle = true;
                    }

                    if (homingToggle) {

                        homingY--;
                        homingRemY--;
                        homingToggle = false;
                    } else {
                        homingToggle = true;
                    }
                }

                // Out of steps but still on screen: one more step is granted, so the missile keeps
                // flying with its last step until it leaves the screen or hits.
                if (homingX > 0 && homingX < width && homingY > 0 && homingY < height && homingSteps == 0) {
                    homingSteps = 1;
                }
            } else {

                // Out of steps and off screen: the missile is parked at 500,500 and marked idle.
                homingX = 500;
                homingY = 500;
                homingIdle = true;
            }
        }

        homingMissile.setX(homingX);
        homingMissile.setY(homingY);

        if (!homingIdle) {
            homingMissile.paint(graphics);
            homingMissile.update(frameDelta);
        }
    }

    /**
     * Splits the straight flight to the homing target into steps of 15 px along the longer axis.
     * The shorter axis gets an integer step, and the division remainder is spread later in
     * drawHomingMissile. Example: dx 60 and dy 23 give 4 steps, stepY 5 and remY 3, so the missile
     * moves 15 px across and 5 px up per step, plus 3 spare pixels.
     */
    public void aimAtTarget() {
        // Each call starts with the toggle set and remainders heading right; the leftward branch
        // changes the direction.
        homingToggle = true;
        homingRight = true;
        // dx is positive when the target is to the right, and dy is positive when the target is
        // above, matching drawHomingMissile, which subtracts stepY.
        homingDx = homingTargetX - homingX;
        homingDy = homingY - homingTargetY;

        // Target to the right gives positive x movement; the else branch mirrors it with negative
        // x movement.
        if (homingX < homingTargetX) {

            if (homingDx < 0) {
                homingDx *= -1;
            }

            if (homingDy < 0) {
                homingDy *= -1;
            }

            if (homingDx > homingDy) {

                homingStepX = 15;

                // A distance below 15 is raised to 15, so homingSteps is at least 1. The
                // divisions that follow never divide by zero.
                if (homingDx < 15) {
                    homingDx = 15;
                }
                homingSteps = homingDx / 15;

                homingStepY = homingDy / homingSteps;
                homingRemY = homingDy % homingSteps;
            } else if (homingDx < homingDy) {

                // Vertical-major: 15 pixels up per step, with the x step from the division.
                // Example: dx 20 and dy 90 give 6 steps, stepX 3 and remX 2.
                homingStepY = 15;

                if (homingDy < 15) {
                    homingDy = 15;
                }

                homingSteps = homingDy / 15;
                homingStepX = homingDx / homingSteps;
                homingRemX = homingDx % homingSteps;
            }

        } else {

            // Target to the left or straight above: the same split, with x movement made negative.
            if (homingDx < 0) {
                homingDx *= -1;
            }

            if (homingDy < 0) {
                homingDy *= -1;
            }

            if (homingDx > homingDy) {

                homingStepX = -15;

                if (homingDx < 15) {
                    homingDx = 15;
                }

                homingSteps = homingDx / 15;
                homingStepY = homingDy / homingSteps;
                homingRemY = homingDy % homingSteps;
            } else if (homingDx < homingDy) {

                // homingRight only controls the direction of the remainder pixels in
                // drawHomingMissile; the 15 px steps carry their own sign.
                homingRight = false;
                homingStepY = 15;

                if (homingDy < 15) {
                    homingDy = 15;
                }

                homingSteps = homingDy / 15;
                // Leftward x step.
                homingStepX = -(homingDx / homingSteps);
                homingRemX = homingDx % homingSteps;
            }
        }
    }

    /**
     * Player bullets for one frame. It moves and draws each one, removes those whose y is past
     * height, then tests the rest against the current main enemy, with the same hit and kill rules
     * as the homing missile at 5 × damageMultiplier.
     */
    public void drawPlayerBullets(Graphics graphics) {

        try {
            int i = 0;

            while (i < playerBullets.size()) {
                Bullet bullet = (Bullet) playerBullets.elementAt(i);
                bullet.update();
                bullet.draw(graphics);
                i++;
            }

            i = 0;
            while (i < playerBullets.size()) {
                if (((Bullet) playerBullets.elementAt(i)).y > height) {
                    playerBullets.removeElementAt(i);
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            int i = 0;

            while (i < playerBullets.size()) {

                Bullet bullet = (Bullet) playerBullets.elementAt(i);

                switch (enemyType) {

                    case 0:

                        if (collides(dropper, -1, bullet.sprite, -1)) {

                            playerBullets.removeElementAt(i);

                            dropperHealth -= bulletDamage * damageMultiplier;

                            if (dropperHealth <= 0) {
                                enemyType = 10;
                                dropperDestroyed = 1;
                                explosionEffect.setAnimation(0);
                                explosionEffect.setX(dropper.getX() + dropper.getFrameWidth(0) / 2 - explosionEffect.getFrameWidth(0) / 2);
                                explosionEffect.setY(dropper.getY() + dropper.getFrameHeight(0) / 2 - explosionEffect.getFrameHeight(0) / 2);
                                explosionActive = true;

                                if (randomRange(10) < 3) {
                                    healthPickup.setX(dropper.getX());
                                    healthPickup.setY(dropper.getY());
                                    healthPickupFalling = true;
                                }

                                enemiesDestroyed++;
                            } else {

                                hitEffect.setAnimation(2);
                                hitEffect.setX(dropper.getX() + dropper.getFrameWidth(0) / 2 - hitEffect.getFrameWidth(0) / 2);
                                hitEffect.setY(dropper.getY() + dropper.getFrameHeight(0) / 2 - hitEffect.getFrameHeight(0) / 2);
                                hitEffectActive = true;
                                healthBarTimer = 10;
                            }
                        }
                        break;

                    case 1:

                        if (collides(gunship, -1, bullet.sprite, -1)) {
                            playerBullets.removeElementAt(i);

                            gunshipHealth -= bulletDamage * damageMultiplier;
                            if (gunshipHealth <= 0) {

                                enemyType = 10;
                                gunshipDestroyed = 1;
                                explosionEffect.setAnimation(0);
                                explosionEffect.setX(gunship.getX() + gunship.getFrameWidth(0) / 2 - explosionEffect.getFrameWidth(0) / 2);
                                explosionEffect.setY(gunship.getY() + gunship.getFrameHeight(0) / 2 - explosionEffect.getFrameHeight(0) / 2);
                                explosionActive = true;

                                if (randomRange(10) < 3) {
                                    healthPickup.setX(gunship.getX());
                                    healthPickup.setY(gunship.getY());
                                    healthPickupFalling = true;
                                }

                                enemiesDestroyed++;
                            } else {

                                hitEffect.setAnimation(2);
                                hitEffect.setX(gunship.getX() + gunship.getFrameWidth(0) / 2 - hitEffect.getFrameWidth(0) / 2);
                                hitEffect.setY(gunship.getY() + gunship.getFrameHeight(0) / 2 - hitEffect.getFrameHeight(0) / 2);
                                hitEffectActive = true;
                                healthBarTimer = 10;
                            }
                        }
                        break;

                    case 20:
                        if (collides(raider, -1, bullet.sprite, -1)) {
                            playerBullets.removeElementAt(i);
                            raiderHealth -= bulletDamage * damageMultiplier;

                            if (raiderHealth <= 0) {
                                enemyType = 10;
                                raiderDestroyed = 1;
                                explosionEffect.setAnimation(0);
                                explosionEffect.setX(raider.getX() + raider.getFrameWidth(0) / 2 - explosionEffect.getFrameWidth(0) / 2);
                                explosionEffect.setY(raider.getY() + raider.getFrameHeight(0) / 2 - explosionEffect.getFrameHeight(0) / 2);
                                explosionActive = true;

                                enemiesDestroyed++;
                            } else {

                                hitEffect.setAnimation(2);
                                hitEffect.setX(raider.getX() + raider.getFrameWidth(0) / 2 - hitEffect.getFrameWidth(0) / 2);
                                hitEffect.setY(raider.getY() + raider.getFrameHeight(0) / 2 - hitEffect.getFrameHeight(0) / 2);
                                hitEffectActive = true;
                                healthBarTimer = 10;
                            }
                        }
                        break;

                    default:

                        break;
                }

                i++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every per-run field to its starting value before a level loads: health, armor,
     * timers, effect flags, enemy states, drone and beam values, and rocket and homing state.
     * Unlocked level, scores, currentLevel and maxPower are not touched here; maxPower is set from
     * the level table afterwards.
     */
    public void resetRun() {
        startDelay = 0;
        starting = false;
        wallAppearances = 0;
        damageMultiplier = 1;
        boostTimer = 0;
        boostActive = false;
        doubleShot = false;
        gunshipSkin = 0;
        shotImpactActive = false;
        gunshipFiring = false;
        secondsCounter = 0;
        lastSecond = 0;
        playerDestroyed = false;
        retreatSpeed = 0;
        healthBarTimer = 0;
        shotActive = false;

        enemySpawns = 0;
        enemiesDestroyed = 0;

        health = maxHealth;
        armor = initialArmor;
        count = 0;
        selectedPower = 0;
        hitEffectActive = false;
        explosionActive = false;
        homingActive = false;
        homingTimer = 0;
        homingCharge = 100;
        shieldCharge = 100;
        shieldTimer = 0;
        invulnerable = false;
        bombActive = false;
        bombTimer = 0;
        bombCharge = 100;
        missileActive = false;
        missileTimer = 0;
        missileCharge = 100;
        crashActive = false;
        shotHitActive = false;
        bombFlashActive = false;
        enemyBurst1Active = false;
        enemyBurst2Active = false;
        dropperBurstActive = false;
        gunshipBurstActive = false;
        raiderBurstActive = false;
        dropperDestroyed = 0;
        dropperHealth = dropperMaxHealth;
        raiderDestroyed = 0;
        raiderHealth = raiderMaxHealth;
        gunshipDestroyed = 0;
        gunshipHealth = gunshipMaxHealth;
        boostFalling = false;
        boostsCollected = 0;
        boostEffectActive = false;
        boostDropTimer = 0;
        boostDropsSpawned = 0;
        healEffectActive = false;
        healthPickupFalling = false;
        enemyAction = enemyWait;
        gunshipAction = gunshipWait;
        flashHeight = 0;
        flashX = 0;
        flashY = 0;
        flashTrail = 0;
        moveSteps = 0;
        previousAction = 0;
        enemyType = 10;
        enemyArrived = false;
        spawnDelay = 0;
        frameCounter = 0;
        beamOffset = beamOffsetStart;
        beamTop = beamTopStart;
        beamLength = beamTop + 10;
        beamDirection = 0;
        beamTimer = 0;
        beamExtend = 0;
        beamRetract = 0;
        droneAttacking = true;
        droneMode = 0;
        droneCooldown = 0;
        droneCount = 0;
        laserX = laserXStart;
        laserY = laserYStart;
        laserLength = laserY + 0;
        laserDirection = 0;
        laserLeft = 118;
        laserRight = 128;
        beamFade = 0;
        laserFade = 0;
        laserReady = true;
        laserDrift = -10;
        rocketX = 0;
        rocketY = 300;
        rocketTargetX = 90;
        rocketTargetY = 18;
        rocketDx = 0;
        rocketDy = 0;
        rocketStepX = 0;
        rocketStepY = 0;
        rocketRemX = 0;
        rocketRemY = 0;
        rocketSteps = 0;
        rocketRight = true;
        rocketToggle = true;
        rocketIdle = true;
        spawnTimer = 0;
        spawnCooldown = 0;
        homingX = 0;
        homingY = 300;
        homingTargetX = 90;
        homingTargetY = 218;
        homingDx = 0;
        homingDy = 0;
        homingStepX = 0;
        homingStepY = 0;
        homingRemY = 0;
        homingRemX = 0;
        homingSteps = 0;
        homingRight = true;
        homingToggle = true;
        homingIdle = true;
    }

    /**
     * Places both walls at minX and maxX below the screen with their first animation, not arrived
     * and not pushing.
     */
    public void initWalls() {
        enemyArrived = false;
        wallSpeed = 0;
        pushedRight = false;
        pushedLeft = false;

        leftWall.setAnimation(0);
        rightWall.setAnimation(0);

        leftWall.setX(minX);
        leftWall.setY(spawnY);

        rightWall.setX(maxX);
        rightWall.setY(spawnY);
    }

    /**
     * Drops references to the run's sprites, images, shared animation sets (including Enemy's
     * static sets) and the traffic and bullet vectors. The play painters need these recreated
     * before use, which paintLoading's stages do before state 18 begins.
     */
    public void releaseImages() {
        readyImage = null;
        aimFlash = null;
        turretFlash = null;
        rocketStrips = null;
        rocketAnimations = null;
        shotImpact = null;
        gunshipShotLeft = null;
        gunshipShotRight = null;
        turret = null;
        spareSprite = null;
        Enemy.sharedStrips = null;
        Enemy.sharedAnimations = null;
        Enemy.missileStrips = null;
        Enemy.missileAnimations = null;
        Enemy.blastStrips = null;
        Enemy.blastAnimations = null;
        effects = null;
        enemies = null;
        playerBullets = null;
        bombFlash = null;
        bombScreen = null;
        droneShadow = null;
        roadImage = null;
        killIcon = null;
        progressFrame = null;
        healthFrame = null;
        healthUnit = null;
        hudExtraImage = null;
        spareShot = null;
        missileIcon = null;
        homingIcon = null;
        bombIcon = null;
        shieldIcon = null;
        missileIconDim = null;
        homingIconDim = null;
        bombIconDim = null;
        shieldIconDim = null;
        homingMissile = null;
        rocketSprite = null;
        player = null;
        shieldOverlay = null;
        gunship = null;
        droneSprite = null;
        smokeEffect = null;
        hitEffect = null;
        beamImpact = null;
        explosionEffect = null;
        burstEffect = null;
        shotHitEffect = null;
        aimSprite = null;
        healEffect = null;
        crashEffect = null;
        boostEffect = null;
        playerFxStrips = null;
        playerFxAnimations = null;
        worldFxStrips = null;
        worldFxAnimations = null;
        laserSprite = null;
        enemyBurst1 = null;
        enemyBurst2 = null;
        dropperBurst = null;
        gunshipBurst = null;
        raiderBurst = null;
        boostPickup = null;
        healthPickup = null;
        dropper = null;
    }
}
