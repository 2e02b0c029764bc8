/*
 * Builds a fixed-size window whose canvas runs a side-scrolling action game. The constructor
 * creates every area's entity lists and then runs the frame loop on its own thread. Each playing
 * frame moves, draws and collides the entities in the active list and then passes the held keys on
 * to the ship. The key handler runs on the AWT event thread, where it sets key flags, buys
 * upgrades while paused and restarts the game from the menu or an end screen. A restart rebuilds
 * the lists while holding the lock on the active list, which the loop also holds for each playing
 * frame. Mob kills raise drop counters, upgrades spend them, and owning every upgrade switches to
 * the win screen.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Game extends Canvas {
    /**
     * Canvas size in pixels; it also sets the range of mob spawn positions and the right-edge
     * thresholds.
     */
    private static final int GAME_WIDTH = 1500;
    private static final int GAME_HEIGHT = 800;
    
    // IMAGES AND SPRITES
    private Image grasslandsBg;
    private Image hillsBg;
    private Image cavesBg;
    private Image forestBg;
    private String mainSprite = "sprites/idle1.png";
    private String hillsPlatform = "sprites/hillsPlatform.jpeg";
    
    /**
     * Two-buffer page flipping: each frame draws into getDrawGraphics and then calls show.
     */
    private BufferStrategy strategy;
    
    // CONTROLS AND GAME STATE
    private boolean waitingForKeyPress = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean upPressed = false;
    private boolean dashPressed = false;
    private boolean attackPressed = false;
    /**
     * Latch so that one E press fires at most one attack; only releasing E clears it.
     */
    private boolean attacking = false;
    private boolean interactPressed = false;
    private boolean gameRunning = true;
    /**
     * Toggled by P; it freezes movement and collisions and shows the inventory and upgrade panel.
     */
    private boolean paused = false;
    
    // GAME STATE, START AT MENU SCREEN
    private GameState currentState = GameState.MENU;
    
    // ENTITIES IN THE GAME AREA/BIOMES
    private ArrayList<Entity> entities = new ArrayList<>();
    /**
     * Lists for each biome and sub-area. loadState copies one biome list and one sub-area list
     * into entities, so the same ship and mob objects appear in every sub-area of a biome.
     */
    private ArrayList<Entity> grasslandEntities = new ArrayList<>();
    private ArrayList<Entity> hillEntities = new ArrayList<>();
    private ArrayList<Entity> caveEntities = new ArrayList<>();
    private ArrayList<Entity> forestEntities = new ArrayList<>();
    private ArrayList<Entity> hillsEntities = new ArrayList<>();
    private ArrayList<Entity> cavesEntities = new ArrayList<>();
    private ArrayList<Entity> forestsEntities = new ArrayList<>();
    private ArrayList<Entity> hills1Entities = new ArrayList<>();
    private ArrayList<Entity> caves1Entities = new ArrayList<>();
    private ArrayList<Entity> forests1Entities = new ArrayList<>();
    private ArrayList<Entity> hills2Entities = new ArrayList<>();
    private ArrayList<Entity> caves2Entities = new ArrayList<>();
    private ArrayList<Entity> hills3Entities = new ArrayList<>();
    private ArrayList<Entity> caves3Entities = new ArrayList<>();
    
    /**
     * Entities queued by removeEntity are taken out of entities only after the collision pass, so
     * the lists are never changed while the loop iterates them.
     */
    private ArrayList<Entity> removeEntities = new ArrayList<>();
    
    // PLAYER STATS AND ATTACKS
    private ShipEntity ship;
    
    // MOB TYPES
    public static final int NORMAL = 1;
    public static final int STRONG = 2;
    public static final int ELITE = 3;
    
    /**
     * Returns the live list the loop iterates and locks on, not a copy.
     */
    public ArrayList<Entity> getEntities() {
        return entities;
    }
    
    
    // DROPS
    private int alienDrop = 0;
    /**
     * Count of kills per mob type, raised by mobDrop and spent by the upgrade methods.
     */
    private int kinnikinnickDrop = 0;
    private int redwoodDrop = 0;
    private int voleDrop = 0;
    private int mooseDrop = 0;
    private int fungiDrop = 0;
    private int olmDrop = 0;
    private int glowDrop = 0;

    // PLAYER STATS
    private int attackDamageLevel = 0; // max of 3
    private int maxHealthBonus = 0;
    private boolean doubleAttack = false;

    /**
     * Number of health upgrades checkWinCondition needs, along with damage level 3 and double
     * attack.
     */
    private final int REQUIRED_HEALTH_UPGRADES = 5;
    private int healthUpgradeCount = 0;

    // END MESSAGES
    private boolean hasWon = false;
    private String message = "";

    /**
     * Set by updateLogic during a frame; every entity's doLogic then runs once after that frame's
     * removals.
     */
    private boolean logicRequiredThisLoop = false;
    Color darkGreen = new Color(3, 68, 38);


    /**
     * Sets up the window, input, buffers and images, then runs gameLoop. The constructor does not
     * return while gameRunning stays true, so main's thread becomes the game thread.
     */
    public Game() {
        // Create frame
        JFrame container = new JFrame("Aethercrest");
        
        JPanel panel = (JPanel) container.getContentPane();
        panel.setPreferredSize(new Dimension(GAME_WIDTH,GAME_HEIGHT));
        // With a null layout, setBounds alone places the canvas, filling the 1500 by 800 content
        // area.
        panel.setLayout(null);
        
        setBounds(0,0,GAME_WIDTH,GAME_HEIGHT);
        panel.add(this);
        
        // disable auto repaint so don't get ghosting
        setIgnoreRepaint(true);
        container.pack();
        container.setResizable(false);
        container.setVisible(true);
        
        // handle window closing
        container.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        
        // add key listener
        addKeyListener(new KeyInputHandler());
        
        // request focus so key events are handled by this canvas
        requestFocus();

        // The window is packed and visible before this line; AWT refuses a buffer strategy on a
        // canvas that is not yet displayable.
        createBufferStrategy(2);
        strategy = getBufferStrategy();
        
        // load background images
        URL url = Game.class.getResource("sprites/grasslandsBg.png");

        // getImage loads the image lazily; drawImage with a null observer draws whatever has
        // loaded so far.
        grasslandsBg = Toolkit.getDefaultToolkit().getImage(url);

        url = Game.class.getResource("sprites/hillsBg.png");
        hillsBg = Toolkit.getDefaultToolkit().getImage(url);

        url = Game.class.getResource("sprites/cavesBg.png");
        cavesBg = Toolkit.getDefaultToolkit().getImage(url);

        url = Game.class.getResource("sprites/forestBg.png");
        forestBg = Toolkit.getDefaultToolkit().getImage(url);
        
        // The ship must exist before gameLoop starts, since both loadState and the loop read it. A
        // key typed meanwhile restarts under the same lock as the loop's frames.
        synchronized (entities) { initEntities(); }
        
        // game loop
        gameLoop();
    }

    /// INITIALIZED BIOMES AND STARTING VARIABLES
    private void initEntities() {
        // Clearing each list first keeps a restart from doubling platforms or mobs. A new ship
        // replaces the old one, so every biome list must add this ship again.
        grasslandEntities.clear();
        
        // create ship
        ship = new ShipEntity(this, mainSprite, 70, 600);
        grasslandEntities.add(ship);
        
        // create platforms in hills area
        hillEntities.clear();
        // The ship is the first member of each biome list, so it is always in the active list
        // after loadState.
        hillEntities.add(ship);
        hills2Entities.clear();
        // A rising staircase of platforms: the second number falls from 600 to 150 while the first
        // rises from 300 to 1450, leading up to the right edge of HILLS2.
        hills2Entities.add(new PlatformEntity(hillsPlatform, 300, 600, 60, 25));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 540, 400, 60, 25));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 650, 365, 40, 25));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 690, 350, 200, 25));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 890, 325, 40, 35));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 930, 300, 70, 35));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 1000, 275, 200, 25));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 1200, 255, 20, 35));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 1220, 225, 50, 30));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 1270, 205, 100, 40));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 1370, 185, 30, 25));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 1400, 165, 50, 25));
        hills2Entities.add(new PlatformEntity(hillsPlatform, 1450, 150, 50, 25));

        // create path from hills3 to forest area
        hills3Entities.clear();
        // A falling staircase: for all seven platforms the second number plus the last is 750,
        // while the second number rises from 325 to 710.
        hills3Entities.add(new PlatformEntity(hillsPlatform, 0, 325, 175, 425));
        hills3Entities.add(new PlatformEntity(hillsPlatform, 100, 475, 100, 275));
        hills3Entities.add(new PlatformEntity(hillsPlatform, 200, 625, 75, 125));
        hills3Entities.add(new PlatformEntity(hillsPlatform, 275, 640, 60, 110));
        hills3Entities.add(new PlatformEntity(hillsPlatform, 335, 650, 85, 100));
        hills3Entities.add(new PlatformEntity(hillsPlatform, 420, 690, 40, 60));
        hills3Entities.add(new PlatformEntity(hillsPlatform, 440, 710, 80, 40));

        // generate mobs in hills area
        spawnMobs(hillEntities, new String[]{"Alien", "Kinnikinnick", "Redwood"}, 10);
        
        // create enemies in caves area
        caveEntities.clear();
        caveEntities.add(ship);

        // Mobs are added to biome lists, not sub-area lists, so every sub-area of a biome shows
        // the same mobs: 10 in the hills, 12 in the caves and 8 in the forest.
        spawnMobs(caveEntities, new String[]{"Fungi", "Olm", "GlowWorm"}, 12);
        
        // create enemies in forest area
        forestEntities.clear();
        forestEntities.add(ship);

        spawnMobs(forestEntities, new String[]{"Vole", "Moose"}, 8);
        
        // SET TO MENU
        loadState(GameState.MENU);
    }

    // load biome area with specific stats
    private void loadState(GameState newState) {
        // Rebuilds entities for the new area and moves the ship to the side it enters from. MENU
        // matches no branch, so entities is left empty.
        currentState = newState;
        
        int transfer = 0;
        
        entities.clear();
        // A ship under x 50 has left through the left edge, so it reappears on the right at 1450;
        // otherwise it enters on the left at 50. For example, leaving HILLS at x 8 loads
        // GRASSLANDS1 with the ship at x 1450.
        if (ship.getX() < 50) {
            transfer = 1;
        }

        // for OPEN AREA TRANSITIONS
        if (newState == GameState.GRASSLANDS || newState == GameState.GRASSLANDS1) {
            // GRASSLANDS and GRASSLANDS1 share one list, so both show the same entities.
            entities.addAll(grasslandEntities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.HILLS) {
            // Every hills sub-area adds the shared hillEntities followed by its own list.
            entities.addAll(hillEntities);
            entities.addAll(hillsEntities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.HILLS1) {
            entities.addAll(hillEntities);
            entities.addAll(hills1Entities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.HILLS2) {
            entities.addAll(hillEntities);
            entities.addAll(hills2Entities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.HILLS3) {
            entities.addAll(hillEntities);
            entities.addAll(hills3Entities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.CAVES) {
            entities.addAll(caveEntities);
            entities.addAll(cavesEntities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.CAVES1) {
            entities.addAll(caveEntities);
            entities.addAll(caves1Entities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.CAVES2) {
            entities.addAll(caveEntities);
            entities.addAll(caves2Entities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.CAVES3) {
            entities.addAll(caveEntities);
            entities.addAll(caves3Entities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.FOREST) {
            entities.addAll(forestEntities);
            entities.addAll(forestsEntities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
        if (newState == GameState.FOREST1) {
            entities.addAll(forestEntities);
            entities.addAll(forests1Entities);
            if (transfer == 1) {
                ship.setX(1450);
            } else {
                ship.setX(50);
            }
        }
    }
    
    // Handle OPEN AREA TRANSITIONS
    private void updateStateLogic() {
        // Checked once per unpaused frame before movement. Crossing x 10 or less loads the area to
        // the left, and reaching x 1450 or more loads the area to the right, following a chain
        // from GRASSLANDS through the hills into either the caves or the forest.
        if (currentState == GameState.GRASSLANDS) {
            if (ship.getX() >= 1450) {
                loadState(GameState.GRASSLANDS1);
            }
        } else if (currentState == GameState.GRASSLANDS1) {
            if (ship.getX() <= 10) {
                loadState(GameState.GRASSLANDS);
            } else if (ship.getX() >= 1450) {
                loadState(GameState.HILLS);
            }
        } else if (currentState == GameState.HILLS) {
            if (ship.getX() <= 10) {
                loadState(GameState.GRASSLANDS1);
            } else if (ship.getX() >= 1450) {
                loadState(GameState.HILLS1);
            }
        } else if (currentState == GameState.HILLS1) {
            if (ship.getX() <= 10) {
                loadState(GameState.HILLS);
            } else if (ship.getX() >= 1450) {
                loadState(GameState.HILLS2);
            }
        } else if (currentState == GameState.HILLS2) {
            if (ship.getX() <= 10) {
                loadState(GameState.HILLS1);
            } else if (ship.getX() >= 1300 && ship.getY() == 700) {
                loadState(GameState.CAVES);
            } else if (ship.getX() >= 1450) {
                loadState(GameState.HILLS3);
            }
        } else if (currentState == GameState.HILLS3) {
            if (ship.getX() <= 10) {
                loadState(GameState.HILLS2);
            } else if (ship.getX() >= 1450) {
                loadState(GameState.FOREST);
            }
        } else if (currentState == GameState.CAVES) {
            if (ship.getX() <= 10) {
                loadState(GameState.HILLS2);
                // loadState has just put the ship at 1450, which would meet HILLS2's exit to
                // HILLS3. Placing it at 1250 puts it below both the 1300 cave entry and the 1450
                // exit.
                ship.setX(1250);
            } else if (ship.getX() >= 1450) {
                loadState(GameState.CAVES1);
            }
        } else if (currentState == GameState.CAVES1) {
            if (ship.getX() <= 10) {
                loadState(GameState.CAVES);
            } else if (ship.getX() >= 1450) {
                loadState(GameState.CAVES2);
            }
        } else if (currentState == GameState.CAVES2) {
            if (ship.getX() <= 10) {
                loadState(GameState.CAVES1);
            } else if (ship.getX() >= 1450) {
                loadState(GameState.CAVES3);
            }
        } else if (currentState == GameState.CAVES3) {
            if (ship.getX() <= 10) {
                loadState(GameState.CAVES2);
            } else if (ship.getX() >= 1450) {
                // CAVES3 and FOREST1 have no area to their right, so the ship is held at x 1450.
                ship.setX(1450);
            }
        } else if (currentState == GameState.FOREST) {
            if (ship.getX() <= 10) {
                loadState(GameState.HILLS3);
            } else if (ship.getX() >= 1450) {
                loadState(GameState.FOREST1);
            }
        } else if (currentState == GameState.FOREST1) {
            if (ship.getX() <= 10) {
                loadState(GameState.FOREST);
            } else if (ship.getX() >= 1450) {
                ship.setX(1450);
            }
        }
    }
    
    public void updateLogic() {
        // Called during a frame; the request is applied once, after that frame's collisions and
        // removals.
        logicRequiredThisLoop = true;
    }
    
    public void removeEntity(Entity entity) {
        // Only queues the entity. The loop removes it from entities after the collision pass, so
        // calling this during move or collidedWith is allowed.
        removeEntities.add(entity);
    }
    
    // stop if player is dead
    public void notifyDeath() {
        // Switches to the death screen. waitingForKeyPress makes keyPressed and keyReleased ignore
        // keys until a typed key restarts the game.
        currentState = GameState.LOSE;
        waitingForKeyPress = true;
        ship.resetHealth();
    }
    
    // create a mob of the given type with its stats and behavior
    private MobEntity createMob(String type, int x, int y) {
        // Builds a mob for a type name with its fixed numbers. The name is passed again as the
        // mob's type, which mobDrop switches on, so both switches must use the same spellings.
        switch (type) {
            case "Alien":
                return new MobEntity(this, "sprites/alien.gif", x, y, 3, 25, 1, "Alien", "WALKER");
            case "Kinnikinnick":
                return new MobEntity(this, "sprites/alien.gif", x, y, 6, 40, 2, "Kinnikinnick", "CHARGER");
            case "Redwood":
                return new MobEntity(this, "sprites/alien.gif", x, y, 10, 20, 3, "Redwood", "STATIC");
            case "Vole":
                return new MobEntity(this, "sprites/alien.gif", x, y, 3, 20, 1, "Vole", "WALKER");
            case "Moose":
                return new MobEntity(this, "sprites/alien.gif", x, y, 8, 25, 2, "Moose", "CHARGER");
            case "Fungi":
                return new MobEntity(this, "sprites/alien.gif", x, y, 10, 40, 2, "Fungi", "STATIC");
            case "Olm":
                return new MobEntity(this, "sprites/alien.gif", x, y, 12, 30, 3, "Olm", "JUMPER");
            case "GlowWorm":
                return new MobEntity(this, "sprites/alien.gif", x, y, 2, 0, 0, "GlowWorm", "STATIC");
        }
        // A name with no case gives null, which spawnMobs skips.
        return null;
    }
    
    // SPAWN MOBS in biome
    private void spawnMobs(ArrayList<Entity> biomeList, String[] mobTypes, int count) {
        // Adds up to count mobs at random x positions on a fixed y of 650, with the type picked
        // uniformly from mobTypes.
        for (int i = 0; i < count; i++) {
            // Math.random() is below 1, so x runs from 0 to 1399; for example 0.5 gives 700.
            int x = (int) (Math.random() * (GAME_WIDTH - 100));
            int y = 650;
            
            // Each index has an equal chance; with three types, 0.7 maps to index 2.
            String type = mobTypes[(int) (Math.random() * mobTypes.length)];
            
            MobEntity mob = createMob(type, x, y);
            if (mob != null) {
                biomeList.add(mob);
            }
        }
    }

    // SET SPECIFIC MOB DROP
    public void mobDrop(MobEntity mob) {
        // A type with no case is counted nowhere.
        switch (mob.type) {
            case "Alien" -> alienDrop++;
            case "Kinnikinnick" -> kinnikinnickDrop++;
            case "Redwood" -> redwoodDrop++;
            case "Vole" -> voleDrop++;
            case "Moose" -> mooseDrop++;
            case "Fungi" -> fungiDrop++;
            case "Olm" -> olmDrop++;
            case "GlowWorm" -> glowDrop++;
        }
    }
    
    public void gameLoop() {
        // Keeps the previous frame's start time so each frame can compute delta.
        long lastLoopTime = System.currentTimeMillis();
        
        while (gameRunning) {
            // delta is the milliseconds since the previous frame and is passed to move. With the
            // 10 ms wait at the end of each frame, it is usually a little over 10.
            long delta = System.currentTimeMillis() - lastLoopTime;
            lastLoopTime = System.currentTimeMillis();
            
            // A new Graphics is taken from the buffer each frame and disposed before show.
            Graphics2D g = (Graphics2D) strategy.getDrawGraphics();
            g.setColor(Color.black);
            g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
            
            if (currentState == GameState.MENU) {

                // load LANDING PAGE
                g.setColor(Color.black);
                g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                g.drawImage(grasslandsBg, 0, 0, GAME_WIDTH, GAME_HEIGHT, null);

                g.setColor(Color.black);
                g.setFont(new Font("Arial", Font.BOLD, 70));
                g.drawString("AETHERCREST", 500, 150);

                g.setFont(new Font("Arial", Font.PLAIN, 28));
                int y = 260;
                g.drawString("CONTROLS", 100, y);
                y += 60;
                g.drawString("A / D  - Move", 100, y);
                y += 40;
                g.drawString("W      - Jump / Double Jump", 100, y);
                y += 40;
                g.drawString("Q      - Dash", 100, y);
                y += 40;
                g.drawString("E      - Attack", 100, y);
                y += 40;
                g.drawString("P      - Pause / Inventory", 100, y);
                y = 260;
                g.drawString("GOAL", 800, y);
                y += 60;
                g.drawString("Defeat all mobs and collect materials.", 800, y);
                y += 40;
                g.drawString("Upgrade your character in the pause menu.", 800, y);
                y += 40;
                g.drawString("Unlock all upgrades to win.", 800, y);

                g.setFont(new Font("Arial", Font.BOLD, 36));
                g.drawString("PRESS ANY KEY TO START", 450, 650);

                g.dispose();
                strategy.show();
                
                // pause to view instructions
                try {
                    // Each menu frame holds the screen for 5 seconds, so a typed key during that
                    // time shows up in the game's state when the next frame begins.
                    Thread.sleep(5000);
                } catch (Exception e) { }
                // Restarting the clock keeps the 5 second hold out of the next frame's delta.
                lastLoopTime = System.currentTimeMillis();

            
        } else if (currentState == GameState.WIN || currentState == GameState.LOSE) {
                    // The end screens draw without holding the lock and without moving entities,
                    // so a restart from keyTyped does not wait on them.
                    g.setColor(Color.black);
                    g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);

                    if (currentState == GameState.WIN) {
                        g.setColor(Color.green);
                        g.setFont(new Font("Arial", Font.BOLD, 60));
                        g.drawString("YOU WIN!", 600, 400);
                    } else {
                        g.setColor(Color.red);
                        g.setFont(new Font("Arial", Font.BOLD, 60));
                        g.drawString("YOU DIED", 600, 400);
                    }
                    g.setFont(new Font("Arial", Font.PLAIN, 30));
                    g.setColor(Color.white);
                    g.drawString("Press any key to restart", 590, 450);

                    g.dispose();
                    strategy.show();
                } else synchronized (entities) {
                    // A typed restart rebuilds the entity list under this lock, so it waits for
                    // the frame to end; the wait at the end of the frame lets it in.
                    // load background and draw platforms and entities
                    if (currentState == GameState.GRASSLANDS || currentState == GameState.GRASSLANDS1) {
                        g.drawImage(grasslandsBg, 0, 0, GAME_WIDTH, GAME_HEIGHT, null);
                    } else if (currentState == GameState.HILLS || currentState == GameState.HILLS1 || 
                            currentState == GameState.HILLS2 || currentState == GameState.HILLS3) {
                        g.drawImage(hillsBg, 0, 0, GAME_WIDTH, GAME_HEIGHT, null);
                    } else if (currentState == GameState.CAVES || currentState == GameState.CAVES1 || 
                                currentState == GameState.CAVES2 || currentState == GameState.CAVES3) {
                        g.drawImage(cavesBg, 0, 0, GAME_WIDTH, GAME_HEIGHT, null);
                    } else if (currentState == GameState.FOREST || currentState == GameState.FOREST1) {
                        g.drawImage(forestBg, 0, 0, GAME_WIDTH, GAME_HEIGHT, null);
                    }

                    // move all entities
                    if (!waitingForKeyPress && !paused && !hasWon && currentState != GameState.WIN && currentState != GameState.LOSE) {
                        // Area changes are checked before movement, and neither runs while paused,
                        // waiting for a key or on an end screen.
                        updateStateLogic();
                        
                        // An index loop reads size on every pass, so entities added to the list
                        // during move get moved too, where a for-each would throw.
                        for (int i = 0; i < entities.size(); i++) {
                            Entity entity = entities.get(i);
                            entity.move(delta);
                        }
                    }
                    
                    // draw platforms and entities
                    for (Entity entity : entities) {
                        // Platforms are drawn in a first pass so that the ship, mobs and attacks
                        // always appear on top of them.
                        if (entity instanceof PlatformEntity) {
                            entity.draw(g);
                        }
                    }
                    for (Entity entity : entities) {
                        if (!(entity instanceof PlatformEntity)) {
                            entity.draw(g);
                        }
                    }

                    // One heart per health point, spaced 40 pixels apart: health 3 draws hearts at
                    // x 20, 60 and 100.
                    for (int i = 0; i < ship.getHealth(); i++) {
                        g.drawImage(SpriteStore.get().getSprite("sprites/heart.png").getImage(), 20 + i * 40, 50, null);
                    }
                    
                    
                    // collision detection
                    for (int i = 0; i < entities.size() && !paused; i++) {
                        // j starts at i + 1, so each unordered pair is tested once and both
                        // entities are told of the hit. The outer test of paused stops the pass if
                        // a collision pauses the game.
                        for (int j = i + 1; j < entities.size(); j++) {
                            Entity me = entities.get(i);
                            Entity him = entities.get(j);
                            
                            if (me.collidesWith(him)) {
                                me.collidedWith(him);
                                him.collidedWith(me);
                            }
                        }
                    }
                    
                    // Queued removals are applied here, after collisions, so removed entities skip
                    // this frame's doLogic.
                    entities.removeAll(removeEntities);
                    removeEntities.clear();
                    
                    // Every entity runs doLogic, then the flag is cleared so it runs only on
                    // frames that asked for it.
                    if (logicRequiredThisLoop) {
                        for (int i = 0; i < entities.size(); i++) {
                            Entity entity = entities.get(i);
                            entity.doLogic();
                        }
                        logicRequiredThisLoop = false;
                    }
                    
                    if (waitingForKeyPress) {
                        g.setColor(Color.white);
                        // Centers the text: x is half of the canvas width less the string's width
                        // in the current font.
                        g.drawString(message, (GAME_WIDTH - g.getFontMetrics().stringWidth(message)) / 2, 250);
                        g.drawString("Press any key", (GAME_WIDTH - g.getFontMetrics().stringWidth("Press any key")) / 2, 300);
                    }

                    // SHOW PAUSE MENU
                    if (paused) {
                        // The black box covers the area where the drop counts and upgrade list are
                        // drawn at x 50 and x 300.
                        g.setColor(Color.black);
                        g.fillRect(25, 100, 650, 350);
                        g.setColor(Color.white);
                        g.drawString("PAUSED", 720, 380);

                        g.drawString("Alien: " + alienDrop, 50, 150);
                        g.drawString("Kinnikinnick Dwarf: " + kinnikinnickDrop, 50, 180);
                        g.drawString("Redwood Sorrel: " + redwoodDrop, 50, 210);
                        g.drawString("Vole: " + voleDrop, 50, 240);
                        g.drawString("Moose: " + mooseDrop, 50, 270);
                        g.drawString("Fungi Dwarf: " + fungiDrop, 50, 300);
                        g.drawString("Olm: " + olmDrop, 50, 330);
                        g.drawString("Glowworm: " + glowDrop, 50, 360);

                        g.drawString("--- UPGRADES ---", 300, 150);
                        g.drawString("1: Damage (" + attackDamageLevel + "/3)", 300, 180);
                        // The costs shown must match the amounts checked and spent in
                        // upgradeDamage, upgradeHealth and upgradeAttackAmount.
                        g.drawString("   Cost: 5 Alien + 3 Kinnikinnick", 300, 200);
                        g.drawString("2: Health (+1 heart)", 300, 230);
                        g.drawString("   Cost: 3 Redwood + 2 Moose", 300, 250);
                        g.drawString("3: Double Attack (" + (doubleAttack ? "Unlocked" : "Locked") + ")", 300, 280);
                        g.drawString("   Cost: 5 Olm + 10 Glow + 5 Fungi", 300, 300);

                        g.drawString("To upgrade, press the number of the upgrade.", 300, 400);
                    }
                    

                    g.dispose();
                    strategy.show();

                    // Key state gathered since the last frame is passed to the ship here and used
                    // in the next frame's move.
                    ship.setLeft(leftPressed);
                    ship.setRight(rightPressed);
                    ship.setDash(dashPressed);
                    ship.jump(upPressed);

                    // tryAttack's latch limits this to one attack per E press even though it is
                    // called every frame E is held.
                    if (attackPressed && !paused) {
                        tryAttack();
                    }
                    
                    // Outer edges of the world: GRASSLANDS has no area to its left, and FOREST1
                    // stops the ship at x 1475, that is GAME_WIDTH less 25.
                    if (currentState == GameState.GRASSLANDS && ship.getX() <= 10) {
                        ship.setX(10);
                    } else if (currentState == GameState.FOREST1 && ship.getX() >= GAME_WIDTH - 25) {
                        ship.setX(1475);
                    }

                    // wait releases the lock on entities for up to 10 ms, which lets a waiting
                    // keyTyped restart run between frames; calling wait needs the monitor held,
                    // which the synchronized block provides.
                    try { entities.wait(10); } catch (Exception e) { }
                }
        }
    }

    // RESTART
    private void startGame()
    {
        // Runs under the lock on entities from keyTyped. It resets upgrades, counters and the win
        // flag, then rebuilds every list, which ends with loadState(MENU). The caller then loads
        // GRASSLANDS, which puts the new ship, created at x 70, at x 50.
        entities.clear();
        attackDamageLevel = 0;
        doubleAttack = false;
        healthUpgradeCount = 0;
        hasWon = false;
        resetDrops();
        initEntities();
        // Key releases are ignored while waiting for a key, so the key flags could still be set
        // from before the end screen. They are cleared here, and so is the pause the win was
        // bought in.
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        dashPressed = false;
        attackPressed = false;
        attacking = false;
        paused = false;
    }

    private void resetDrops() {
        alienDrop = 0;
        kinnikinnickDrop = 0;
        redwoodDrop = 0;
        voleDrop = 0;
        mooseDrop = 0;
        fungiDrop = 0;
        olmDrop = 0;
        glowDrop = 0;
    }

    // ATTACK START
    private void tryAttack() {
        // The latch is set before the direction check, so pressing E with no direction key still
        // uses up the press until E is released.
        if (attacking) return;
        attacking = true;

        int dirX = 0;
        int dirY = 0;
        if (upPressed) dirY = -1;
        if (leftPressed) dirX = -1;
        if (rightPressed) dirX = 1;
        // Up sets vertical, and right overrides left when both are held. For example, W with D
        // gives direction (1, -1).
        if (dirX == 0 && dirY == 0) return;

        ship.attack();
        // The second attack spawns 30 pixels further out in the same direction.
        spawnAttack(dirX, dirY, 0);
        if (doubleAttack) {
            spawnAttack(dirX, dirY, 30);
        }
    }

    private void spawnAttack(int dirX, int dirY, int offset) {
        final int size = 170;
        // Spawns 170 pixels, plus the offset, from the ship along each direction axis. Facing
        // right from x 400, the attacks land at x 570, and at x 600 with double attack.
        int spawnX = ship.getX() + dirX * (size + offset);
        int spawnY = ship.getY() + dirY * (size + offset);
        AttackEntity attack = new AttackEntity(this, "sprites/bubble.png", spawnX, spawnY, getAttackDamage());
        entities.add(attack);
    }

    public int getAttackDamage() {
        // 20 damage at level 0, rising by 5 per level to 35 at the cap of 3.
        return 20 + attackDamageLevel * 5;
    }

    // UPGRADES 

    // DAMAGE
    private void upgradeDamage() {
        // Damage is capped at level 3; the win check runs even when the purchase fails.
        if (attackDamageLevel >= 3) return; 
        if (alienDrop >= 5 && kinnikinnickDrop >= 3) {
            alienDrop -= 5;
            kinnikinnickDrop -= 3;
            attackDamageLevel++;
        }
        checkWinCondition();
    }

    // HEALTH
    private void upgradeHealth() {
        // Health has no cap, but the win needs 5 purchases: 15 Redwood and 10 Moose in total.
        if (redwoodDrop >= 3 && mooseDrop >= 2) {
            redwoodDrop -= 3;
            mooseDrop -= 2;
            ship.increaseMaxHealth(1);
            healthUpgradeCount++;
        }
        checkWinCondition();
    }

    // ATTACK
    private void upgradeAttackAmount() {
        if (doubleAttack) return;
        // A one-time unlock; once bought, later presses return before spending anything.
        if (olmDrop >= 5 && glowDrop >= 10 && fungiDrop >= 5) {
            olmDrop -= 5;
            glowDrop -= 10;
            fungiDrop -= 5;
            doubleAttack = true;
        }
        checkWinCondition();
    }

    private void checkWinCondition() {
        // Reached only from the upgrade methods, which run only while paused. WIN makes the next
        // frame draw the win screen.
        if (attackDamageLevel >= 3 && doubleAttack && healthUpgradeCount >= REQUIRED_HEALTH_UPGRADES) {
            
            currentState = GameState.WIN;
            waitingForKeyPress = true;
        }
    }
    
    private class KeyInputHandler extends KeyAdapter {
        /**
         * 1 means the next typed key on an end screen restarts. 0 swallows one typed key and then
         * resets to 1.
         */
        private int pressCount = 1;
        
        public void keyPressed(KeyEvent e) {
            // While an end screen waits for a key, presses are ignored so they cannot move the
            // ship or buy upgrades.
            if (waitingForKeyPress) {
                return;
            }
            if (e.getKeyCode() == KeyEvent.VK_A) leftPressed = true;
            if (e.getKeyCode() == KeyEvent.VK_D) rightPressed = true;
            if (e.getKeyCode() == KeyEvent.VK_W) upPressed = true;
            if (e.getKeyCode() == KeyEvent.VK_Q) dashPressed = true;
            
            if (e.getKeyCode() == KeyEvent.VK_P) {
                // The P press that pauses also falls through to the paused block below, but it
                // matches none of the digit keys.
                paused = !paused;
            }
            if (e.getKeyCode() == KeyEvent.VK_E) {
                attackPressed = true;
            }
            if (paused) {
                if (e.getKeyCode() == KeyEvent.VK_1) upgradeDamage();
                if (e.getKeyCode() == KeyEvent.VK_2) upgradeHealth();
                if (e.getKeyCode() == KeyEvent.VK_3) upgradeAttackAmount();
                // The key that buys the win types a character too; that one must not restart.
                if (currentState == GameState.WIN) pressCount = 0;
            }
        }
        
        public void keyReleased(KeyEvent e) {
            if (waitingForKeyPress) {
                return;
            }
            if (e.getKeyCode() == KeyEvent.VK_A) leftPressed = false;
            if (e.getKeyCode() == KeyEvent.VK_D) rightPressed = false;
            if (e.getKeyCode() == KeyEvent.VK_Q) dashPressed = false;
            if (e.getKeyCode() == KeyEvent.VK_W) upPressed = false;
            if (e.getKeyCode() == KeyEvent.VK_E) {
                attackPressed = false;
                attacking = false;
            }
        }
        
        public void keyTyped(KeyEvent e) {
            // Starting from the menu runs under the same lock as a playing frame, so the loop
            // never sees lists that are only partly rebuilt.
            if (currentState == GameState.MENU) {
                synchronized (entities) {
                    waitingForKeyPress = false;
                    startGame();
                    loadState(GameState.GRASSLANDS);
                }
                return;
            }
            if (currentState == GameState.WIN || currentState == GameState.LOSE) {
                // Swallows the character typed by the upgrade key that caused the win.
                if (pressCount == 0) {
                    pressCount = 1;
                    return;
                }
                synchronized (entities) {
                    startGame();
                    loadState(GameState.GRASSLANDS);
                    waitingForKeyPress = false;
                }
                return;
            }
            // Quitting with Escape is checked only during play; on the menu and end screens, any
            // typed key restarts first.
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                System.exit(0);
            }
        }
    }
    
    /**
     * Returns the current ship; each restart replaces it.
     */
    public ShipEntity getShip() {
        return ship;
    }
    
    
    public static void main(String[] args) {
        // play background music
        Music.playBackgroundMusic();
        
        // The constructor runs the game loop, so main stays inside it while the game runs.
        new Game();
    }
}
