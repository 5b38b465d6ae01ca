/*
 * Starts the game on a full-screen canvas and runs one thread that, every 40 ms, applies the last
 * key the canvas stored to the top menu of ListMenu's stack and then repaints. Constructing a
 * ListMenu makes it the top menu, and popMenu returns to the one below. A first start with no
 * saved language shows the language menu. Choosing a language saves it and builds the main menu,
 * whose entries open the item box, toggle sound, reopen the language menu or exit.
 */
package unnamed;

import daydream.ink.Engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * The start: a full-screen canvas, the menus and the loop that handles keys and paints.
 */
public final class GameMidlet extends MIDlet implements Runnable {
    private static final int LEFT_SOFTKEY = -6;
    private static final int RIGHT_SOFTKEY = -7;

    private final Screen screen = new Screen();
    /**
     * Set by Screen.keyPressed and read and cleared by run, so each tick handles only the last key
     * pressed since the tick before.
     */
    private int lastKey;
    /**
     * Null until the first main menu is built, which is how handleKey knows there is nothing to go
     * back to.
     */
    private ListMenu mainMenu;

    protected void startApp() {
        // Set first because Engine.showMessage reaches the Display through it.
        Engine.midlet = this;
        Display.getDisplay(this).setCurrent(this.screen);
        Engine.graphics = this.screen.graphics();
        Engine.screenWidth = this.screen.getWidth();
        Engine.screenHeight = this.screen.getHeight();
        GameData.init();
        ListMenu.initFonts();
        String saved = null;
        try {
            saved = GameData.loadLanguage();
        } catch (RecordStoreException e) {
        }
        if (saved == null) {
            showLanguageMenu();
        } else {
            GameData.loadStrings(saved);
            showMainMenu(0);
        }
        // Started only once a menu exists, since every tick peeks the top menu.
        Engine.running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Engine.running = false;
    }

    public void run() {
        while (Engine.running) {
            int key = this.lastKey;
            this.lastKey = 0;
            if (key != 0) {
                handleKey(key);
            }
            // An item box (kind 3) is drawn by paintTop alone over a white fill instead of by
            // paintAll.
            if (ListMenu.peekMenu().kind == 3) {
                Engine.graphics.setColor(16777215);
                Engine.graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                ListMenu.paintTop();
            } else {
                ListMenu.paintAll();
            }
            this.screen.flushGraphics();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    private void handleKey(int key) {
        ListMenu menu = ListMenu.peekMenu();
        // Soft keys get action 0 so they match only their own branches.
        int action = key == LEFT_SOFTKEY || key == RIGHT_SOFTKEY ? 0 : this.screen.getGameAction(key);
        if (key == LEFT_SOFTKEY || action == Canvas.FIRE) {
            choose(menu);
        } else if (key == RIGHT_SOFTKEY && menu == this.mainMenu) {
            GameData.exitGame();
        } else if (key == RIGHT_SOFTKEY && this.mainMenu != null) {
            ListMenu.popMenu();
        } else if (action == Canvas.UP) {
            menu.selectPrevious();
        } else if (action == Canvas.DOWN) {
            menu.selectNext();
        } else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && menu.kind == 3) {
            // Going back one is adding optionCount - 1: with 3 options, LEFT from 0 gives (0 + 2)
            // % 3 = 2, and RIGHT from 2 gives 0.
            int step = action == Canvas.LEFT ? ListMenu.optionCount - 1 : 1;
            ListMenu.selectedOption = (ListMenu.selectedOption + step) % ListMenu.optionCount;
            menu.setTitle(ListMenu.optionLabels[ListMenu.selectedOption]);
            menu.avatar = null;
        }
    }

    private void choose(ListMenu menu) {
        if (menu.kind == 3) {
            // The shown option becomes currentKey, which loadOptions puts first when the box opens
            // again.
            ListMenu.currentKey = (String) ListMenu.optionKeys[ListMenu.selectedOption];
            ListMenu.popMenu();
            return;
        }
        Object item = menu.getSelectedItem();
        // Strings come from the language menu; Integers 0 to 3 are main-menu entries.
        if (item instanceof String) {
            GameData.saveLanguage((String) item);
            GameData.loadStrings((String) item);
            showMainMenu(0);
        } else if (item.equals(new Integer(0))) {
            // With no items, message 14 is shown over the main menu instead of a box.
            if (ListMenu.loadOptions()) {
                ListMenu box = new ListMenu(3, Engine.screenWidth);
                box.setPosition(Engine.screenWidth >> 1, Engine.screenHeight >> 1);
                box.setTitle(ListMenu.optionLabels[0]);
                box.setCommands(GameData.getString(7), GameData.getString(8));
            } else {
                Engine.showMessage(GameData.getString(14), 0);
            }
        } else if (item.equals(new Integer(1))) {
            GameData.soundEnabled = !GameData.soundEnabled;
            GameData.saveSoundSetting();
            // Rebuilt so entry 1 shows string 11 or 12 for the new setting, with entry 1 still
            // selected.
            showMainMenu(1);
        } else if (item.equals(new Integer(2))) {
            showLanguageMenu();
        } else {
            GameData.exitGame();
        }
    }

    private void showMainMenu(int selected) {
        // Leaves the main menu alone on the stack, so the right soft key on it exits.
        ListMenu.clearStack();
        this.mainMenu = new ListMenu(1, Engine.screenWidth);
        this.mainMenu.setPosition(Engine.screenWidth >> 1, Engine.screenHeight >> 1);
        this.mainMenu.addItem(new Integer(0), GameData.getString(10));
        this.mainMenu.addItem(new Integer(1), GameData.getString(GameData.soundEnabled ? 11 : 12));
        this.mainMenu.addItem(new Integer(2), GameData.getString(13));
        this.mainMenu.addItem(new Integer(3), GameData.getString(9));
        this.mainMenu.selectedIndex = selected;
        this.mainMenu.setCommands(GameData.getString(7), GameData.getString(9));
    }

    private void showLanguageMenu() {
        // No back command on the first start; later the language menu stacks over the main menu,
        // and back pops to it.
        String back = this.mainMenu == null ? null : GameData.getString(8);
        ListMenu menu = new ListMenu(1, Engine.screenWidth);
        menu.setPosition(Engine.screenWidth >> 1, Engine.screenHeight >> 1);
        menu.setTitle(GameData.getString(13));
        for (int i = 0; i < Languages.languageCodes.length; i++) {
            menu.addItem(Languages.languageCodes[i], GameData.getString(Languages.languageIds[i]));
        }
        menu.setCommands(GameData.getString(7), back);
    }

    private final class Screen extends GameCanvas {
        Screen() {
            // Key events are not suppressed, so keyPressed is called.
            super(false);
            setFullScreenMode(true);
        }

        Graphics graphics() {
            return getGraphics();
        }

        protected void keyPressed(int keyCode) {
            lastKey = keyCode;
        }
    }
}
