import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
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
    static Game game;

    @BeforeAll
    static void launch() {
        Thread main = new Thread(() -> Game.main(new String[0]));
        main.setDaemon(true);
        main.start();
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> "Aethercrest".equals(f.getTitle()) && f.isShowing()));
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> "Aethercrest".equals(f.getTitle())).findFirst().get();
        game = (Game) frame.getContentPane().getComponent(0);
        waitFor(() -> game.getShip() != null);
    }

    @Test
    @Order(1)
    void launchShowsMenuAndTypedKeyStartsGrasslands() {
        assertTrue(Arrays.stream(AudioSystem.getMixerInfo()).anyMatch(m -> AudioSystem.getMixer(m).getSourceLines().length > 0), "music plays");
        assertEquals(GameState.MENU, get(game, "currentState"));
        tap(VK_X, 'x');
        waitFor(() -> get(game, "currentState") == GameState.GRASSLANDS);
        ShipEntity ship = game.getShip();
        assertTrue(game.getEntities().contains(ship));
        waitFor(() -> ship.getY() == 700);
        assertEquals(8, ship.getHealth());
    }

    static void key(int id, int code, char ch) {
        try {
            EventQueue.invokeAndWait(() -> game.dispatchEvent(new KeyEvent(game, id, System.currentTimeMillis(), 0, code, ch)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void tap(int code, char ch) {
        key(KEY_PRESSED, code, ch);
        key(KEY_TYPED, VK_UNDEFINED, ch);
        key(KEY_RELEASED, code, ch);
    }

    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }
}
