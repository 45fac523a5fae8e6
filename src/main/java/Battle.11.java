/*
 * Plays out one attack between two units as an animated exchange. setup resolves the attack, and
 * any counterattack, at once, then builds two linked Fighter views that replay the outcome. update
 * advances sprites, fighters, a 16-tick intro and a 300-unit closing pause, after which the game
 * resumes in phase 1. render draws the fighters with shake offsets, the sprites, the stats and the
 * intro shade. startTime serves as the clock for both shake and end timing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Battle extends GameState {
    public int posX;
    public int height;
    public int posY;
    public int baseY;
    public static final int[] TABLE;
    public Sprite[] sprites;
    public long startTime;
    public int mode;
    public Vector effects;
    public byte phase;
    public int introTicks;
    public Unit attacker;
    public Unit defender2;
    public int currentLevelId;
    public boolean busy2;
    public Fighter dataBlock;
    public Fighter dataBlockNext;
    public long elapsedTicks;
    public boolean finished;
    public Vector entities;
    public boolean orderPending;
    public long shakeDuration;
    public long shakeStart;
    public boolean bonusActive;
    public boolean introPlaying;
    public boolean quitRequested;
    public int exitCode;
    public Display display;
    /**
     * Each guarded method compares one of these static keys with the matching CheckTable.checks
     * entry and returns without doing anything if they differ.
     */
    public static int checkKey1 = 31171;
    public static int checkKey5 = 55137;
    public static int guard6 = 9629;
    public static int guard7 = 1977;

    private void reset() {
        if (checkKey5 != CheckTable.checks[5]) return;
        this.busy2 = true;
        this.currentLevelId = 0;
        this.setScore(20);
    }

    private void setup(Unit atk, Unit def) throws Exception {
        if (checkKey5 != CheckTable.checks[5]) return;
        System.gc();
        this.exitCode = 100;
        this.introPlaying = true;
        this.introTicks = 0;
        this.finished = false;
        this.attacker = atk;
        this.defender2 = def;
        this.dataBlock = new Fighter(this, atk, null, this.display);
        this.dataBlockNext = new Fighter(this, def, this.dataBlock, this.display);
        this.dataBlock.opponent = this.dataBlockNext;
        // The attack is applied before any animation runs, so the health values copied into
        // currentValue below are already the results of the fight.
        atk.attack(def);
        // Defender strikes back when the attacker is in its range
        if (atk.type != 1 && def.canAttackAt(atk.tileX, atk.tileY) && this.mode != 0) {
            def.attack(atk);
            this.bonusActive = true;
        } else {
            this.bonusActive = false;
        }
        // Health is narrowed to byte here, so values outside -128..127 would wrap.
        this.dataBlock.currentValue = (byte)atk.health;
        this.dataBlockNext.currentValue = (byte)def.health;
        this.phase = 2;
        Screen.playSound(0, 1);
    }

    public final void addEntity(Sprite s) {
        if (checkKey5 != CheckTable.checks[5]) return;
        this.entities.addElement(s);
    }

    private void removeEntity(Sprite s) {
        if (guard7 != CheckTable.checks[7]) return;
        this.entities.removeElement(s);
    }

    private void update() throws Exception {
        if (guard6 != CheckTable.checks[6]) return;
        // End the shake effect after its duration has elapsed
        if (this.orderPending && this.startTime - this.shakeStart >= this.shakeDuration) {
            this.orderPending = false;
        }

        // Update all sprites, then drop the inactive ones
        for (int i = 0; i < this.entities.size(); i++) {
            ((Sprite)this.entities.elementAt(i)).tick();
        }
        for (int i = 0; i < this.entities.size(); i++) {
            Sprite s = (Sprite)this.entities.elementAt(i);
            if (!s.active) this.removeEntity(s);
        }

        this.dataBlock.update();
        this.dataBlockNext.update();

        // Intro animation
        if (this.introPlaying) {
            // The intro lasts 16 update calls. On the 16th the attacker's fighter starts, and
            // until then update returns here, skipping the end checks.
            this.introTicks++;
            if (this.introTicks >= 16) {
                this.introPlaying = false;
                this.dataBlock.start();
            }
            // This flag makes the next render draw the stats panels once, then clear it.
            this.quitRequested = true;
            return;
        }

        // Wait briefly then resume game
        if (this.finished) {
            // After a 300-unit pause, all battle objects are dropped, the turn is finished, and
            // control returns to the game in phase 1.
            if (this.startTime - this.elapsedTicks >= 300L) {
                this.entities.removeAllElements();
                this.dataBlockNext = null;
                this.dataBlock = null;
                this.effects = new Vector();
                this.finishTurn();
                this.phase = 1;
                GameState.game.initGame();
            }
        } else if (this.dataBlock.finished) {
            // The defender's fighter plays only when a counterattack happened and its value is
            // still above zero; otherwise the battle ends as soon as the attacker's fighter is
            // done.
            if (this.bonusActive && this.dataBlockNext.currentValue > 0) {
                if (!this.dataBlockNext.attacking) this.dataBlockNext.start();
                if (this.dataBlockNext.finished) {
                    this.finished = true;
                    this.elapsedTicks = this.startTime;
                    this.height = screenHeight;
                }
            } else {
                this.finished = true;
                this.elapsedTicks = this.startTime;
                Screen.stopSound();
            }
        }
    }

    private void render(Graphics g) {
        if (checkKey1 != CheckTable.checks[1]) return;
        int shakeX = 0;
        int shakeY = 0;
        if (this.orderPending) {
            // Shake offsets are remainders of random values, so their magnitude stays below 10
            // horizontally and below 3 vertically.
            shakeX = Screen.random() % 10;
            shakeY = Screen.random() % 3;
        }
        this.dataBlock.draw(g, shakeX, shakeY + (this.baseY - 50));
        // The defender's fighter is drawn under the same conditions that make update start it.
        if (this.dataBlock.finished && this.bonusActive && this.dataBlockNext.currentValue > 0) {
            this.dataBlockNext.draw(g, shakeX, shakeY + (this.baseY - 50));
        }
        // A sprite is kept if it is selected, or if nothing has been kept yet. For [A unselected,
        // B selected], A is kept because the list is still empty, then B is kept as selected.
        Vector vector = new Vector(this.entities.size());
        for (int i = 0; i < this.entities.size(); i++) {
            Sprite s = (Sprite)this.entities.elementAt(i);
            if (s.selected) vector.addElement(s);
            if (0 == vector.size()) vector.addElement(s);
        }
        this.entities = vector;
        int i = 0;
        while (i < this.entities.size()) {
            Sprite s = (Sprite)this.entities.elementAt(i);
            s.draw(g, 0, s.y);
            i++;
        }
        if (this.quitRequested) {
            this.quitRequested = false;
            // Each panel pairs one fighter's data with its opponent's, drawn 70 above and 50 below
            // baseY.
            this.drawStats(g, this.dataBlock.fighterData, this.dataBlockNext.fighterData, this.baseY - 70, 0);
            this.drawStats(g, this.dataBlockNext.fighterData, this.dataBlock.fighterData, this.baseY + 50, 1);
        }
        // The shade's progress is introTicks out of 16 across the full screen.
        if (this.introPlaying) this.drawShade(g, 0, this.introTicks, 16, 1, 1, 0, 0, screenWidth, screenHeight);
    }

    // Starts a screen-shake effect lasting the given duration.
    public final void startShake(int duration) {
        if (checkKey5 != CheckTable.checks[5]) return;
        this.orderPending = true;
        this.shakeDuration = duration;
        // The shake is timed from the current startTime, so calling again restarts it with the new
        // duration.
        this.shakeStart = this.startTime;
    }
}
