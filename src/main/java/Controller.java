import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas. Its thread runs battle.load(), then every 50 ms ticks the current
 * GameState and paints it into a back buffer that is kept between frames (a MenuItem repaints
 * only what changed), and copies the buffer to the screen.
 *
 * Keys become bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 the 0 key, 512 the # key, 1024 the
 * left soft key, 2048 the right soft key; any other key sets OTHER, which only anyKeyPressed() sees.
 */
public final class Controller extends Canvas implements Runnable {
    private static final int OTHER = 4096;
    // Auto-repeat: a held key repeats from its 6th tick, then every 2nd tick.
    private static final int REPEAT_DELAY = 6;

    public GameState current;
    // Set by the MIDlet; gets the digit keys.
    Battle battle;

    private MIDlet midlet;
    private Image buffer;
    volatile boolean running = true;

    // Keys pressed since the last tick, moved into pressed at the start of each tick.
    private int pending;
    private int pendingRepeat;
    private int pressed;
    private int repeat;
    // Keys down and not consumed.
    private int down;
    private int holdTicks;
    private StringBuffer digits = new StringBuffer();

    public Controller(MIDlet midlet) {
        this.midlet = midlet;
    }

    // A key still down when the screen changes, such as the one that closed the last screen, is
    // not held on the new one.
    public synchronized void show(GameState s) {
        if (s != current) {
            down = 0;
        }
        current = s;
    }

    public void run() {
        try {
            battle.load();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        while (running) {
            long start = System.currentTimeMillis();
            try {
                nextTick();
                current.tickGame();
                repaintNow();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // Paints the current state into the back buffer and shows it at once.
    public void repaintNow() {
        if (buffer == null) {
            buffer = Image.createImage(getWidth(), getHeight());
        }
        if (current != null) {
            current.renderScreen(buffer.getGraphics());
        }
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void exit() {
        running = false;
        midlet.notifyDestroyed();
    }

    // Starts a tick: takes the keys pressed since the last one and hands the digits to the battle.
    private void nextTick() {
        String typed;
        synchronized (this) {
            pressed = pending;
            repeat = pending | pendingRepeat;
            pending = 0;
            pendingRepeat = 0;
            if (down != 0 && ++holdTicks >= REPEAT_DELAY && holdTicks % 2 == 0) {
                repeat |= down;
            }
            typed = digits.toString();
            digits.setLength(0);
        }
        for (int i = 0; i < typed.length(); i++) {
            battle.onDigitKey(typed.charAt(i) - '0');
        }
    }

    public synchronized boolean isKeyPressed(int bits) {
        return (pressed & bits) != 0;
    }

    // Down now, or pressed since the last tick (a short tap), and not consumed.
    public synchronized boolean held(int bits) {
        return ((down | pressed) & bits) != 0;
    }

    public synchronized boolean repeated(int bits) {
        return (repeat & bits) != 0;
    }

    // Forgets the keys until they are pressed again.
    public synchronized void consume(int bits) {
        pressed &= ~bits;
        repeat &= ~bits;
        down &= ~bits;
    }

    public synchronized void clearKeys() {
        pending = pendingRepeat = pressed = repeat = down = 0;
    }

    public synchronized boolean anyKeyPressed() {
        return pressed != 0;
    }

    // A press seen by this tick's key queries.
    public synchronized void press(int bits) {
        pressed |= bits;
    }

    public void keyPressed(int keyCode) {
        int bits = bits(keyCode);
        synchronized (this) {
            pending |= bits;
            down |= bits;
            holdTicks = 0;
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                digits.append((char) keyCode);
            }
        }
    }

    public void keyRepeated(int keyCode) {
        int bits = bits(keyCode);
        synchronized (this) {
            pendingRepeat |= bits;
        }
    }

    public void keyReleased(int keyCode) {
        int bits = bits(keyCode);
        synchronized (this) {
            down &= ~bits;
        }
    }

    // The soft keys are -6 and -7 (MicroEmulator's default device); arrows and fire come from
    // getGameAction.
    private int bits(int keyCode) {
        switch (keyCode) {
        case KEY_NUM0:
            return 32;
        case KEY_POUND:
            return 512;
        case -6:
            return 1024;
        case -7:
            return 2048;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16;
        }
        return OTHER;
    }
}
