/*
 * Starts the game inside the test JVM through Game.main, finds its canvas in the frame titled
 * "Aethercrest", and then drives it with synthetic key events sent on the AWT event thread.
 * Private fields are read and written by reflection, and each check polls until the game reaches
 * the wanted state. All tests share one running game. The ordered test runs first and sees the
 * menu, and the others begin with newGame, which forces a death and a typed restart. Quitting with
 * Escape is checked in a child JVM, and its exit code is asserted.
 */
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the running game as Game.main starts it: key events go to the Game canvas and its private
 * state is read where nothing public shows it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
    /**
     * Set once in launch and used by every test and helper.
     */
    static Game game;

    @BeforeAll
    static void launch() {
        // The wait below expects this thread to end up in TIMED_WAITING while the game runs. It is
        // a daemon so that it does not hold the JVM open once the tests end.
        Thread main = new Thread(() -> Game.main(new String[0]));
        main.setDaemon(true);
        main.start();
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> "Aethercrest".equals(f.getTitle()) && f.isShowing()));
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> "Aethercrest".equals(f.getTitle())).findFirst().get();
        // Assumes the game canvas is the first child of the frame's content pane.
        game = (Game) frame.getContentPane().getComponent(0);
        // The game is built once the loop sleeps on the menu, after initEntities.
        waitFor(() -> game.getShip() != null && main.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    @Order(1)
    void launchShowsMenuAndTypedKeyStartsGrasslands() {
        assertTrue(Arrays.stream(AudioSystem.getMixerInfo()).anyMatch(m -> AudioSystem.getMixer(m).getSourceLines().length > 0), "music plays");
        assertEquals(GameState.MENU, get(game, "currentState"));
        // tap sends the pressed, typed and released events, and the typed event is what leaves the
        // menu.
        tap(VK_X, 'x');
        waitFor(() -> get(game, "currentState") == GameState.GRASSLANDS);
        ShipEntity ship = game.getShip();
        assertTrue(game.getEntities().contains(ship));
        // 700 is the ground height the ship settles at once it has fallen and landed.
        waitFor(() -> ship.getY() == 700);
        assertEquals(8, ship.getHealth());
    }

    @Test
    void shipRunsJumpsDashesAndStandsOnAPlatform() {
        newGame();
        ShipEntity ship = game.getShip();
        int start = ship.getX();
        key(KEY_PRESSED, VK_D, 'd');
        waitFor(() -> ship.getX() > start + 100);
        key(KEY_RELEASED, VK_D, 'd');
        // velX is read by reflection; when it drops back to 0 after the release, the ship has
        // stopped.
        waitFor(() -> (double) get(ship, "velX") == 0);

        key(KEY_PRESSED, VK_W, 'w');
        // Rising above 650 shows the jump took effect, and returning to 700 shows it landed.
        waitFor(() -> ship.getY() < 650);
        key(KEY_RELEASED, VK_W, 'w');
        waitFor(() -> ship.getY() == 700);

        // With no run key held, only the dash moves the ship.
        int before = ship.getX();
        key(KEY_PRESSED, VK_Q, 'q');
        waitFor(() -> ship.getX() > before + 100);
        key(KEY_RELEASED, VK_Q, 'q');
        waitFor(() -> (double) get(ship, "velX") == 0);

        walkRightTo(GameState.GRASSLANDS1, GameState.HILLS, GameState.HILLS1, GameState.HILLS2);
        ship.setX(750);
        // y is set straight through the protected field, which drops the ship from 200 so that it
        // falls onto the platform below.
        ship.y = 200;
        // The platform at (690, 350) holds the 64 px tall ship.
        waitFor(() -> ship.getY() == 350 - 64 && (boolean) get(ship, "grounded"));
    }

    @Test
    void walkingOffAnEdgeLoadsTheNextArea() {
        newGame();
        ShipEntity ship = game.getShip();
        walkRightTo(GameState.GRASSLANDS1);
        // On entering the next area from the left, the ship is placed at x 50.
        assertEquals(50, ship.getX());
        // From x 30, holding left crosses the left edge. The previous area then loads with the
        // ship placed near its right side, past 1400.
        ship.setX(30);
        key(KEY_PRESSED, VK_A, 'a');
        waitFor(() -> get(game, "currentState") == GameState.GRASSLANDS);
        key(KEY_RELEASED, VK_A, 'a');
        assertTrue(ship.getX() > 1400);

        walkRightTo(GameState.GRASSLANDS1, GameState.HILLS, GameState.HILLS1, GameState.HILLS2);
        // In HILLS2 the ship reaching x 1350 is enough to load CAVES, short of the 1460 used
        // elsewhere.
        ship.setX(1350);
        waitFor(() -> get(game, "currentState") == GameState.CAVES);
    }

    @Test
    void attackRemovesAMobAndCountsItsDrop() {
        newGame();
        walkRightTo(GameState.GRASSLANDS1, GameState.HILLS);
        MobEntity mob = firstMob();
        waitFor(() -> mob.getY() == 700);
        // The other mobs are sent away, so the attack hits this one alone.
        new ArrayList<>(game.getEntities()).stream().filter(e -> e instanceof MobEntity).forEach(e -> e.setX(1300));
        mob.setX(600);
        // The ship is 170 px left of the mob, so it faces it once right is held.
        game.getShip().setX(600 - 170);
        key(KEY_PRESSED, VK_D, 'd');
        key(KEY_PRESSED, VK_E, 'e');
        waitFor(() -> !game.getEntities().contains(mob));
        key(KEY_RELEASED, VK_E, 'e');
        key(KEY_RELEASED, VK_D, 'd');
        // The drop field's name is built from the mob type: for example, a type "Moose" gives
        // "mooseDrop", which must then read 1.
        assertEquals(1, get(game, Character.toLowerCase(mob.type.charAt(0)) + mob.type.substring(1) + "Drop"));

        waitFor(() -> new ArrayList<>(game.getEntities()).stream().noneMatch(e -> e instanceof AttackEntity));
        key(KEY_PRESSED, VK_E, 'e');
        // The loop latches the attack before it looks for a direction.
        waitFor(() -> (boolean) get(game, "attacking"));
        key(KEY_RELEASED, VK_E, 'e');
        assertTrue(new ArrayList<>(game.getEntities()).stream().noneMatch(e -> e instanceof AttackEntity));
    }

    @Test
    void mobTouchCostsHeartsAtMostOnceASecond() {
        newGame();
        walkRightTo(GameState.GRASSLANDS1, GameState.HILLS);
        ShipEntity ship = game.getShip();
        // Keeps the mob on the ship until the first heart is lost.
        touchByMob(() -> ship.getHealth() < 8);
        int health = ship.getHealth();
        long end = System.currentTimeMillis() + 500;
        // For the next 500 ms the mob keeps touching the ship, and the health must not change.
        touchByMob(() -> System.currentTimeMillis() > end);
        assertEquals(health, ship.getHealth());
    }

    @Test
    void deathShowsLoseAndATypedKeyStartsAgain() throws Exception {
        newGame();
        walkRightTo(GameState.GRASSLANDS1, GameState.HILLS);
        set(game.getShip(), "health", 1);
        touchByMob(() -> get(game, "currentState") == GameState.LOSE);
        tap(VK_N, 'n');
        waitFor(() -> get(game, "currentState") == GameState.GRASSLANDS);
        assertEquals(8, game.getShip().getHealth());

        // A restart typed while the loop still draws the frame of the death waits for that frame.
        CountDownLatch drawing = new CountDownLatch(1), release = new CountDownLatch(1);
        ((ArrayList<Entity>) get(game, "grasslandEntities")).add(new Entity("sprites/heart.png", 700, 0) {
            public void collidedWith(Entity other) { }
            public void draw(Graphics g) {
                drawing.countDown();
                try { release.await(); } catch (InterruptedException e) { }
            }
        });
        walkRightTo(GameState.GRASSLANDS1);
        drawing.await();
        game.notifyDeath();
        // invokeLater is used so the test thread is not blocked if the key handler waits for the
        // held frame. With invokeAndWait, release would never be reached.
        EventQueue.invokeLater(() -> game.dispatchEvent(new KeyEvent(game, KEY_TYPED, System.currentTimeMillis(), 0, VK_UNDEFINED, 'n')));
        // Gives the handler time to reach that wait before the frame is let go.
        Thread.sleep(200);
        release.countDown();
        waitFor(() -> get(game, "currentState") == GameState.GRASSLANDS && game.getShip().getY() == 700);
    }

    @Test
    void pauseFreezesTheShipAndTheShopSpendsDrops() throws Exception {
        newGame();
        ShipEntity ship = game.getShip();
        key(KEY_PRESSED, VK_D, 'd');
        waitFor(() -> ship.getX() > 100);
        tap(VK_P, 'p');
        Thread.sleep(100);
        int x = ship.getX();
        // With the game paused, x must stay the same for 300 ms even though right is still held.
        Thread.sleep(300);
        assertEquals(x, ship.getX());
        key(KEY_RELEASED, VK_D, 'd');

        set(game, "alienDrop", 5);
        set(game, "kinnikinnickDrop", 3);
        // Upgrade 1 costs 5 alien and 3 kinnikinnick drops: 5 and 3 become 0 and 0, and
        // attackDamageLevel goes from 0 to 1.
        tap(VK_1, '1');
        assertEquals(1, get(game, "attackDamageLevel"));
        assertEquals(0, get(game, "alienDrop"));
        assertEquals(0, get(game, "kinnikinnickDrop"));
        set(game, "alienDrop", 4);
        set(game, "kinnikinnickDrop", 3);
        // With only 4 alien drops the purchase fails, so the level stays at 1 and nothing is
        // spent.
        tap(VK_1, '1');
        assertEquals(1, get(game, "attackDamageLevel"));
        assertEquals(4, get(game, "alienDrop"));
    }

    @Test
    void buyingEveryUpgradeWinsUntilAKeyIsTyped() {
        newGame();
        tap(VK_P, 'p');
        for (String drop : new String[]{"alienDrop", "kinnikinnickDrop", "redwoodDrop", "mooseDrop", "olmDrop", "glowDrop", "fungiDrop"})
            set(game, drop, 15);
        // Fifteen of each drop is enough for this key sequence. Each char maps to its digit key
        // code, so '3' gives VK_3.
        for (char c : "111322222".toCharArray())
            tap(VK_0 + c - '0', c);
        // key uses invokeAndWait, so the last purchase has already switched the state to WIN when
        // this check runs.
        assertEquals(GameState.WIN, get(game, "currentState"));
        letFrameEnd();
        // WIN persists over later frames and is left only by a typed key.
        assertEquals(GameState.WIN, get(game, "currentState"));
        tap(VK_N, 'n');
        waitFor(() -> get(game, "currentState") == GameState.GRASSLANDS);
        // A restart from WIN also clears the pause.
        assertFalse((boolean) get(game, "paused"));
    }

    @Test
    void escapeDuringPlayQuits() throws Exception {
        // Runs this class's main in a fresh JVM with the same classpath.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "GameTest").inheritIO().start();
        boolean ended = child.waitFor(60, TimeUnit.SECONDS);
        // Stops the child if it outlived the 60 s wait. An exit value is then still available for
        // the assertion.
        child.destroy();
        assertTrue(ended);
        assertEquals(0, child.exitValue());
    }

    // The child JVM of escapeDuringPlayQuits.
    public static void main(String[] args) {
        // Starts the game, leaves the menu with x, then presses Escape during play.
        launch();
        tap(VK_X, 'x');
        tap(VK_ESCAPE, (char) VK_ESCAPE);
    }

    // A restart from the end screen, the way a player gets a fresh game.
    static void newGame() {
        // notifyDeath brings up the end screen without spending hearts, and a typed n restarts
        // from there.
        game.notifyDeath();
        tap(VK_N, 'n');
        waitFor(() -> get(game, "currentState") == GameState.GRASSLANDS && game.getShip().getY() == 700);
    }

    // Puts the ship past the right edge, area by area, for the loop to load the next one.
    static void walkRightTo(GameState... areas) {
        for (GameState area : areas) {
            // 1460 lies past the right edge of every area walked here.
            game.getShip().setX(1460);
            waitFor(() -> get(game, "currentState") == area);
        }
    }

    // Long enough for the loop to draw a few more frames.
    static void letFrameEnd() {
        try { Thread.sleep(200); } catch (InterruptedException e) { }
    }

    static MobEntity firstMob() {
        // The entity list is copied before streaming because the game changes it while the test
        // reads it.
        return (MobEntity) new ArrayList<>(game.getEntities()).stream().filter(e -> e instanceof MobEntity).findFirst().get();
    }

    static void touchByMob(BooleanSupplier until) {
        MobEntity mob = firstMob();
        waitFor(() -> {
            // The mob is moved onto the ship's x on every poll, so contact lasts until the
            // condition holds.
            mob.setX(game.getShip().getX());
            return until.getAsBoolean();
        });
    }

    static void key(int id, int code, char ch) {
        try {
            // Dispatching on the event thread and waiting for it means that state read after key
            // returns already shows the handler's effect.
            EventQueue.invokeAndWait(() -> game.dispatchEvent(new KeyEvent(game, id, System.currentTimeMillis(), 0, code, ch)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void tap(int code, char ch) {
        key(KEY_PRESSED, code, ch);
        // AWT requires VK_UNDEFINED as the key code of a KEY_TYPED event.
        key(KEY_TYPED, VK_UNDEFINED, ch);
        key(KEY_RELEASED, code, ch);
    }

    static Object get(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, so fields declared in a
            // superclass such as Entity are not found here.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The condition is checked first, so one that already holds returns at once. Otherwise it is
     * polled every 20 ms and the test fails with "timed out" after 30 s.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }
}
