/*
 * Runs a single-screen SMS client on a game canvas. A worker thread started by start() first
 * builds the skin, background and saved contacts, then loops once per frame: it processes held-key
 * bits, updates the widgets of the current screenState, requests a repaint and blocks until
 * paint() clears repaintPending and calls notifyAll. Key events arrive on the platform thread and
 * go to the focused widget or into the keyState bits. The soft keys are stored as string codes in
 * softKeyCodes, and handleSoftKey moves between screens: main menu (4), text list (6), text view
 * (9), form (1), then the wait overlay (12) and the message box (13). Names and numbers of sent
 * messages are kept as parallel arrays and saved to the "options" record store.
 */
package RENTENO;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Two threads touch this canvas: the thread created by start() runs run(), and the platform thread
 * calls paint and the key methods. Fields such as keyState and repaintPending are therefore
 * shared, and the repaint handshake uses this object's monitor.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
	// Bit flags of held keys: 0x01 up, 0x02 down, 0x04 left, 0x08 right, 0x10 key 0, 0x20 fire
	public byte keyState = 0;

	/**
	 * Every frame size below comes from skin.rects by index. loadResources sets it, and it must
	 * exist before any background or soft key is built.
	 */
	static Skin skin;

	// Controls our main loop
	private boolean running;
	// Controls our initialiser
	private boolean initPending;
	// Holds our current screen width
	public static short screenWidth;
	// Holds our current screen height
	public static short screenHeight;
	// Holds our default screen width
	static short savedWidth;
	// Holds our default screen height
	static short savedHeight;
	// Controls our repaint events
	private boolean repaintPending;
	// If true, paint() is disabled
	private boolean skipPaint = true;
	
	// The state our canvas is currently in
	public static byte screenState;
	/**
	 * setScreen overwrites this on every call, so goBack only returns one step. For example,
	 * sendSms goes from 1 to 12, and its later goBack lands on 1 again.
	 */
	public static byte previousScreenState;
	
		
	/**
	 * Prerendered background built by createBackground. Each screen draws it first and paints its
	 * widgets over it.
	 */
	private Image backBuffer;
	private Graphics backGraphics;
	
	/**
	 * Time of the last forced collection; run calls System.gc once more than 10000 ms have passed
	 * since.
	 */
	private int gcTimer;
	/**
	 * Taken once when the class loads. elapsedMillis measures from it, so all frame times start
	 * near zero.
	 */
	private static final long startTime = System.currentTimeMillis();
	public static int lastFrameTime = 0;
	public static int frameTime = 0;
	/**
	 * The loading screen (11) leaves for the main menu only when progress equals progressMax
	 * exactly. setProgress only ever raises progress.
	 */
	public int progress = 0;
	public String statusText = "";
	/**
	 * Cycles through 0 to 3, one step per setProgress call.
	 */
	public int animFrame;
	public static int progressMax = 5;
	/**
	 * Saved after the two contact arrays, and loadOptions reads it back in the same position.
	 */
	public boolean optionFlag = false;
	
	/**
	 * Parallel arrays: index i of one pairs with index i of the other. rememberContact grows both
	 * together, and a failed load resets both.
	 */
	public String[] contactNames = new String[0];
	public String[] contactNumbers = new String[0];
	/**
	 * Only buildOptions assigns these, and it leaves both empty.
	 */
	public String[] phoneBookNames;
	public String[] phoneBookNumbers;

	// Used for the cursor
	private boolean cursorVisible = false;
	
	/**
	 * Set only while the canvas is hidden in state 2. While it is set, run skips the
	 * repaint-and-wait step and handleKeyState ignores keys.
	 */
	private boolean paused = false;
	
	// Our form and text fields
	FormItem messageField;
	/**
	 * openForm creates nameField, phoneField and messageField and links them into a focus chain.
	 */
	SelectField nameField;
	FormItem phoneField;
	/**
	 * A new FormItem replaces this each time state 9 or 10 opens.
	 */
	FormItem dialogScreen;
	
	// Our menus
	ListPanel mainMenu;
	/**
	 * openTextList rebuilds this with mainMenu as its parent and the selected main item's text as
	 * its title.
	 */
	ListPanel textMenu;
	
	// This rect will hold the available screen area
	private Rect screenArea;
	// If a phone book is available, set this to true
	public boolean phoneBookPresent;
	// A string for our message box
	public String statusMessage;
	// Key input is ignored while this is 2 or 3
	public byte pointerState = 0;
	/**
	 * Holds an {x, y} pair for each soft key slot. A slot whose image is null keeps a zero array
	 * and is never drawn.
	 */
	private short[][] softKeyPos;
	private Image[] softKeyImages;
	/**
	 * Height of the last non-null soft key image, which is used for the shared vertical position.
	 */
	private int softKeyHeight;
	private boolean horizontalLayout;
	// We'll store our current active softkeys in this array (code 8 means an empty slot)
	public int[] softKeyCodes = new int[3];

	/**
	 * Pixel gap used by the form layout, the text view and the message box.
	 */
	private int padding = 4;

	public MainCanvas() {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which is where all
		// input handling lives.
		super(false);

		setFullScreenMode(true);
	}
	
	/**
	 * Returns only after stopRunning clears running. Its first pass runs the initialiser; every
	 * later pass is one frame of update, paint and wait.
	 */
	public final void run() {

		while (running) {
			
			// If initialiser is set to true, run() will go here
			if (initPending) {
				// Our initialiser
				initScreen();

				// Painting may start now
				skipPaint = false;
				// Set this to false, so that we won't call run() again
				// and that our main loop can finally begin
				initPending = false;
				// Show the loading screen
				setScreen(11);
				// Start the garbage collection timer
				gcTimer = elapsedMillis();
				// Skip the rest of the loop
				continue;
			}
			
			// Only state 2 pauses when the canvas is hidden, but showing the canvas again unpauses
			// in any state.
			if (!isShown()) {
				if (screenState == 2) {
					paused = true;
				}
			} else {
				paused = false;
			}
			
			// Get total time
			frameTime = elapsedMillis();


			// This prevents completely absurd deltas on lagging devices
			if ((frameTime - lastFrameTime) > 1000) {
				// Caps a long stall. For example, after a 1500 ms gap lastFrameTime becomes
				// frameTime - 50, so the frame is treated as a 50 ms delta.
				lastFrameTime = frameTime - 50;
			}

			// Handle the user's input
			handleKeyState();

			// Update the current screen
			if (screenState == 11) {
				// The check is an exact equality, so progress has to reach progressMax precisely.
				if (progress == progressMax) {
					setScreen(4);
				}
			} else if (screenState == 1) {
				messageField.layout();
				
				// Each frame only the first matching name-field event adjusts the soft keys. A
				// left key of 5 opens the contact list, and 14 deletes a character. Offering the
				// list needs saved contacts or a phone book.
				if (nameField.wasDeactivated() && (contactNames.length > 0 || phoneBookPresent)) {
					setSoftKeys(5, 13, 11);
				} else if (nameField.wasShown() && (contactNames.length > 0 || phoneBookPresent)) {
					// The list reopens by itself only while the name is null or empty and the
					// phone text has at most 2 characters. The "+7" prefix that openForm fills in
					// is one such case.
					if (nameField.text == null || (nameField.text.length() == 0 && phoneField.text.length() <= 2)) {
						nameField.show();
					} else {
						setSoftKeys(5, 13, 11);
					}
				} else if (nameField.wasActivated()) {
					setSoftKeys(14, 13, 11);
				} else if (nameField.wasChosen()) {
					String[] name;
					// gets selected contact
					name = nameField.getSelected();
					// A null result means nothing was chosen, so the field switches to mode 3 and
					// is shown again.
					if (name == null) {
						// contact was not selected
						nameField.setMode((byte) 3);
						nameField.show();
						setSoftKeys(14, 13, 11);
					} else {
						// A chosen entry is a {name, number} pair copied into both fields.
						nameField.text = name[0];
						phoneField.text = name[1];
					}
					// Change the softkeys if necessary
					if (nameField.text.length() == 0) {
						setSoftKeys(5, 13, 11);
					} else {
						setSoftKeys(14, 13, 11);
					}
				} else if (nameField.wasCancelled()) {
					if (nameField.text.length() == 0) {
						setSoftKeys(5, 13, 11);
					} else {
						setSoftKeys(14, 13, 11);
					}
				} else if (nameField.wasHidden()) {
					setSoftKeys(14, 13, 11);
				}
				
				nameField.update();
				phoneField.layout();
			} else if (screenState == 4) {
				mainMenu.update();
			} else if (screenState == 6) {
				textMenu.update();
			} else if (screenState == 9 || screenState == 10) {
				dialogScreen.layout();
			}

			// If this is true, we won't repaint and we won't handle repaint
			// locking, so we'll just skip to the next iteration of the loop
			if (paused) {
				continue;
			}

			// The flag is set before repaint() so paint can clear it. The loop then waits on this
			// monitor until paint calls notifyAll, which gives exactly one update per painted
			// frame.
			repaintPending = true;

			repaint();
		
			// Sync our repaints using wait() and notifyAll()		
			synchronized (this) {
				// An interrupt ends the wait early, and the frame carries on as if painted.
				try {
					while (repaintPending) {
						wait();
					}
				}
				catch (InterruptedException ie) {
				}
				catch (java.lang.IllegalMonitorStateException e) {
				}
			}

			
			
			// Now that repaint is completed, set our lastFrameTime to this frame
			lastFrameTime = frameTime;

			// The forced collection runs at most once per 10 seconds of elapsed time.
			if ((frameTime - gcTimer) > 10000) {
				gcTimer = elapsedMillis();
				System.gc();
			}

		}

		// Shut down the MIDlet once the loop ends
		if (!running) {
			// Reached when the loop ends through stopRunning, for example from the back key on the
			// main menu or from shutdown.
			try {
				RENTENO_2.getInstance().destroyApp(false);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	// Milliseconds since the class was loaded
	private static int elapsedMillis() {
		// The long difference is narrowed to int, which holds about 24 days of milliseconds.
		return (int)(System.currentTimeMillis() - startTime);
	}

	// Detects Motorola phones by their vendor classes
	private boolean isMotorolaDevice() {
		// Finding any single listed class is enough to return true.
		if ((classExists("com.motorola.phonebook.PhoneBookRecord")) ||
			(classExists("com.motorola.Dialer")) ||
			(classExists("com.motorola.phone.Dialer")) ||
			(classExists("com.motorola.graphics.j3d.Light")) ||
			(classExists("com.motorola.lwt.ComponentScreen")) ||
			(classExists("com.motorola.game.GameScreen")) ||
			(classExists("com.motorola.funlight.FunLight")) ||
			(classExists("com.motorola.multimedia.Lighting")) ||
			(classExists("com.motorola.io.ConnectorEvent")) ||
			(classExists("com.motorola.extensions.ScalableJPGImage"))) {
			return true;
		}

		return false;
	}

	// Checks whether a class is available on the device
	private static boolean classExists(String className) {
		try {
			// Only ClassNotFoundException is turned into false; any other error from loading
			// propagates.
			Class.forName(className);
			return true;
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}
		
	/**
	 * Loads the graphics pack, builds the skin from its image and applies it to Utils, then loads
	 * the icon animation. It must run before createBackground and any soft key layout, because
	 * both read skin.rects.
	 */
	private static void loadResources() {

		Utils.openPack("gfx.obj");
		Utils.loadPackImage("gfx.obj", "ingame.png");
		skin = Utils.loadSkin("gfx.obj", "ingame.png");
		Utils.skin = skin;
		Utils.applySkin();

		Sprite.get("/icons.anm", "anm1");

		
				
	}
	
	public final void start() {
		// The flags are set before the thread starts, so run enters the initialiser on its first
		// pass. skipPaint keeps paint from drawing before the skin and fields exist.
		running = true;
		initPending = true;
		skipPaint = true;

		// Create our thread and start it
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * The order matters: the size must be known before the background is built, the resources must
	 * load before the background reads the skin, and the background sets screenArea, which the
	 * menus and forms need.
	 */
	private void initScreen() {

		// Get dimensions
		screenWidth = (short)getWidth();
		screenHeight = (short)getHeight();
		
		// Motorola phones get extra height
		if (isMotorolaDevice()) {
			// When isMotorolaDevice reports true, a 176-wide screen gains 22 rows, and a 128-wide
			// screen shorter than 128 gains 16. For example, 176x182 becomes 176x204.
			if (screenWidth == 176) {
				screenHeight += 22;
			} else if (screenWidth == 128 && screenHeight < 128) {
				screenHeight += 16;
			}
		}

		savedWidth = screenWidth;
		savedHeight = screenHeight;
		
		loadResources();
		
		// A null name with async false builds the skin background and sets screenArea.
		createBackground(null, false);
					
		loadOptions();
		phoneBookPresent = isPhoneBookSupported();
		phoneBookPresent = false;
	}
	
	/**
	 * Called on entering state 11, so the strings load while the progress bar is shown.
	 */
	private void loadStrings() {
		Utils.loadStrings(RENTENO_2.getInstance(), this, "/ru.str");
	}

	/**
	 * Runs on the platform thread. After drawing it clears repaintPending and wakes whichever
	 * thread waits in run, setProgress or repaintAndWait. With skipPaint set it returns before
	 * this handshake.
	 */
	public final void paint(Graphics g) {
		// Skip paint if commanded to do so
		if (skipPaint) {
			return;
		}

		paintScreen(g);

		synchronized (this) {
			try {
				repaintPending = false;
				notifyAll();
			}
			catch (java.lang.IllegalMonitorStateException e) {
			}
		}
			
	}

	private void paintScreen(Graphics g) {
		
		// States 12 and 13 draw the whole form first, then their overlay on top of it.
		if (screenState == 1 || screenState == 12 
				|| screenState == 13) {
			// Draw the background
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			int modeIcon;
			// Draw the input mode icon
			if (nameField.isFocused()) {
				modeIcon = nameField.state;
			} else {
				if (phoneField.isFocused()) {
					modeIcon = phoneField.state;
				} else {
					modeIcon = messageField.state;
				}
			}
			// The icon's frame index is the focused field's state. It sits to the right of rect
			// 243 and is centred in its height: a 20-high rect 243 and a 12-high frame give y = 4.
			Utils.drawFrame(g, skin, modeIcon, skin.rects[243].width + padding, (skin.rects[243].height - skin.rects[modeIcon].height) >> 1);

			// Draw form elements
			messageField.paint(g);
			phoneField.paint(g);
			nameField.paint(g);
						
			drawSoftKeys(g);
			
			if (screenState == 12) {
				// Centres frame 84 over the form for the duration of the wait.
				Utils.drawFrame(g, skin, 84, (screenWidth - skin.rects[84].width) / 2, (screenHeight - skin.rects[84].height) / 2);
			} else if (screenState == 13) {
				drawMessageBox(g, statusMessage);
			}
		} else if (screenState == 4) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			mainMenu.paint(g);
			drawSoftKeys(g);
		} else if (screenState == 6) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			textMenu.paint(g);
			drawSoftKeys(g);
		} else if (screenState == 9 || screenState == 10) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			dialogScreen.paint(g);
			drawSoftKeys(g);
		} else if (screenState == 11) {
			// Draws the loading screen on white. The bar takes 70% of the width and is centred;
			// for a width of 176, w is 123 and x is 26.
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int w = screenWidth * 7 / 10;
			drawProgress(g, progress, progressMax, (screenWidth - w) >> 1, screenHeight >> 1, w);
		}

		g.drawRect(screenWidth, screenHeight, 1, 1);
		
	}
	
	/**
	 * In state 1 the focused field takes the key and keyState is left untouched. In states 4, 6, 9
	 * and 10 the widget gets the key first, and the bits are set afterwards.
	 */
	protected final void keyPressed(int keyCode) {
		// Ignore key events in these states
		if (pointerState == 2 || pointerState == 3 || initPending || screenState == 12) {
			return;
		}
		
		// Any key dismisses the message box by returning to the state before it.
		if (screenState == 13) {
			goBack();
			return;
		}
		
		int gameCode = -1;
		boolean direction = false;
		
		try {
			// getGameAction throws for an invalid code. gameCode then stays -1, so no game-action
			// case matches and the keypad switch runs instead.
			gameCode = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}

		if (screenState == 1) {
			if (messageField.isFocused()) {
				messageField.keyPressed(keyCode, gameCode);
			} else if (nameField.isFocused()) {
				nameField.keyPressed(keyCode, gameCode);
			} else if (phoneField.isFocused()) {
				phoneField.keyPressed(keyCode, gameCode);
			}
			return;
		} else if (screenState == 4) {
			mainMenu.keyPressed(keyCode, gameCode);
		} else if (screenState == 6) {
			textMenu.keyPressed(keyCode, gameCode);
		} else if (screenState == 9 || screenState == 10) {
			dialogScreen.keyPressed(keyCode, gameCode);
		}
		
		switch (gameCode) {

			case UP:
				keyState |= 0x01;
				direction = true;
				break;
			case LEFT:
				// Left and right exclude each other: pressing one clears the other's bit.
				if ((keyState & 0x08) == 0x08) {
					keyState ^= 0x08;
				}
				keyState |= 0x04;
				direction = true;
				break;
			case RIGHT:
				if ((keyState & 0x04) == 0x04) {
					keyState ^= 0x04;
				}
				keyState |= 0x08;
				direction = true;
				break;
			case DOWN:
				keyState |= 0x02;
				direction = true;
				break;
			case FIRE:
				keyState |= 0x20;
				direction = true;
				break;
		}

		// A game action takes precedence; the keypad mapping is used only when none matched.
		if (direction) {
			// A game action was handled
			return;
		}

		switch (keyCode) {

			case KEY_POUND:
				// Pound sets key 0 plus down, key 1 sets up plus left, and key 3 sets up plus
				// right.
				keyState |= 0x12;
				break;
		
			case KEY_NUM0:
				keyState |= 0x10;
				break;
			case KEY_NUM1:
				keyState |= 0x05;
				break;
			case KEY_NUM2:
				keyState |= 0x01;
				break;
			case KEY_NUM3:
				keyState |= 0x09;
				break;
			case KEY_NUM4:
				if ((keyState & 0x08) == 0x08) {
					keyState ^= 0x08;
				}
				keyState |= 0x04;
				break;
			case KEY_NUM5:
				keyState |= 0x20;
				break;
			case KEY_NUM6:
				if ((keyState & 0x04) == 0x04) {
					keyState ^= 0x04;
				}
				keyState |= 0x08;
				break;
			case KEY_NUM7:
				keyState |= 0;
				break;
			case KEY_NUM8:
				keyState |= 0x02;
				break;
			case KEY_NUM9:
				keyState |= 0;
				break;

			default:
				break;
		}
				
	}

	/**
	 * Mirrors keyPressed but clears bits instead of setting them. Unlike keyPressed, it does not
	 * skip during init or state 12.
	 */
	protected final void keyReleased(int keyCode) {

		if (pointerState == 2 || pointerState == 3) {
			return;
		}

		int gameCode = -1;

		try {
			gameCode = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}

		
		if (screenState == 1) {
			if (messageField.isFocused()) {
				messageField.keyReleased(keyCode, gameCode);
			} else if (nameField.isFocused()) {
				nameField.keyReleased(keyCode, gameCode);
			} else if (phoneField.isFocused()) {
				phoneField.keyReleased(keyCode, gameCode);
			}
			return;
		} else if (screenState == 4) {
			mainMenu.keyReleased();
		} else if (screenState == 6) {
			textMenu.keyReleased();
		} else if (screenState == 9 || screenState == 10) {
			dialogScreen.keyReleased(keyCode, gameCode);
		}

		// No bits are held, so there is nothing to clear.
		if (keyState == 0) {
			return;
		}
		
		boolean direction = false;

		switch (gameCode) {

			case UP:
				// Clears the key's bits, whether or not another press has cleared them already.
				keyState &= ~0x01;
				direction = true;
				break;
			case LEFT:
				keyState &= ~0x04;
				direction = true;
				break;
			case RIGHT:
				keyState &= ~0x08;
				direction = true;
				break;
			case DOWN:
				keyState &= ~0x02;
				direction = true;
				break;
			case FIRE:
				keyState &= ~0x20;
				direction = true;
				break;
		}

		if (direction) {
			// A game action was handled
			return;
		}

		switch (keyCode) {

			case KEY_POUND:
				// Clears the same bit combinations that keyPressed set for these keys.
				keyState &= ~0x12;
				break;
		
			case KEY_NUM0:
				keyState &= ~0x10;
				break;
			case KEY_NUM1:
				keyState &= ~0x05;
				break;
			case KEY_NUM2:
				keyState &= ~0x01;
				break;
			case KEY_NUM3:
				keyState &= ~0x09;

				break;
			case KEY_NUM4:
				keyState &= ~0x04;
				break;
			case KEY_NUM5:
				keyState &= ~0x20;
				break;
			case KEY_NUM6:
				keyState &= ~0x08;
				break;
			case KEY_NUM7:
				break;
			case KEY_NUM8:
				keyState &= ~0x02;
				break;
			case KEY_NUM9:
				break;

			default:
				break;
		}
	}

	// Pause and drop held keys while the canvas is hidden
	protected final void hideNotify() {
		// Hiding pauses only state 2, and it drops held keys so none stay stuck on return.
		if (screenState == 2) {
			paused = true;
			keyState = 0;
		}
	}

	// Handles the accumulated key state
	private synchronized void handleKeyState() {
		if (paused) {
			return;
		}
		
		if (keyState != 0) {
			// In state 5, any held key switches to state 2.
			if (screenState == 5) {
				setScreen(2);
				return;
			}

			// Key 0 toggles the cursor flag
			if ((keyState & 0x10) == 0x10) {
				cursorVisible = !cursorVisible;
				return;
			}

		}
		
	}

	private void stopRunning() {
		running = false;
	}

	// Saves the options and ends the loop
	public final void shutdown() {
		// Saves first, so the store is written before the loop ends and destroyApp runs.
		saveOptions();
		stopRunning();
	}

	protected final void showNotify() {
		if (screenState == 2) {
			paused = false;
			keyState = 0;
		}
	}
	
	/**
	 * Frames 354 and 352 are the end pieces; frame 353 tiles the filled part. For example, with an
	 * inner width of 100, tile 10 and progress 2 of 5, the fill is 2*100/5-1 = 39. Tiles go at 0,
	 * 10 and 20, and the last tile is placed at 29 so that it ends at 39.
	 */
	private void drawProgress(Graphics g, int progr, int progrMax, int x, int y, int progrWidth) {
		
		int leftEndWidth = skin.rects[354].width;
		int rightEndWidth = skin.rects[352].width;
		progrWidth = progrWidth - leftEndWidth - rightEndWidth;
		int tileWidth = skin.rects[353].width;
		
		// The label is centred by the width of the loading caption
		int statusWidth = Utils.textWidth("Загрузка", 2);
		// The caption sits two font heights above the bar. It is centred by the width of the fixed
		// loading caption, which matches statusText because setProgress sets that same caption.
		Utils.drawText(g, (screenWidth - statusWidth) >> 1, y -
				Utils.fontHeights[2] * 2, statusText, 2);
		
		int progressBar = progr * progrWidth / progrMax - 1;
		
		int shiftY = (skin.rects[353].height - skin.rects[353].height) >> 1;
		for (int i = 0; i * tileWidth < progressBar; i++){
			if ((i * tileWidth + tileWidth) > progressBar) {
				if (progressBar > tileWidth) {
					Utils.drawFrame(g, skin, 353, x + leftEndWidth  + progressBar - tileWidth, y + shiftY);
				}
				break;
			} else {
				Utils.drawFrame(g, skin, 353, x + leftEndWidth + i * tileWidth, y + shiftY);
			}
		}
	}
	
	public final void setProgress(int progr) {
		// Blocks until the next paint finishes, using the same handshake as run.
		animFrame = ++ animFrame % 4; 
		statusText = "Загрузка";
		if (progress < progr) {
			progress = progr;
		}
		
		repaintPending = true;
		repaint();
		
		System.gc();

		synchronized (this) {
			try {
				while (repaintPending) {
					wait();
				}
			}
			catch (InterruptedException ie) {
			}
			catch (java.lang.IllegalMonitorStateException e) {
			}
		}
	}
	
	private void setSoftKeys(int leftKey, int fireKey, int rightKey) {
		// Code 8 marks an empty slot, which gets no image.
		softKeyCodes = new int[] {leftKey, fireKey, rightKey};
		layoutSoftKeys(true);
	}
	
	/**
	 * The images are built after horizontalLayout is set, because createSoftKeyImage reads it to
	 * decide whether to bake the caps in. The y position centres the keys in the bottom panel; for
	 * example, a screen 220 high with a 24-high panel and 16-high keys gives 220-16-4 = 200.
	 */
	private void layoutSoftKeys(boolean horizontalLayout) {
		this.horizontalLayout = horizontalLayout;
		softKeyPos = new short[softKeyCodes.length][2];
		softKeyImages = new Image[softKeyCodes.length];
		for (int i = 0; i < softKeyCodes.length; i++) {
			if (softKeyCodes[i] == 8) {
				softKeyImages[i] = null;
			} else { 
				softKeyImages[i] = createSoftKeyImage(softKeyCodes[i], (byte)1);
			}
			if (softKeyImages[i] != null) {
				softKeyHeight = softKeyImages[i].getHeight();
			}
		}
		
		short pos = (short)(screenHeight - softKeyHeight - ((skin.rects[258].height - softKeyHeight) >> 1));
		if (softKeyImages[0] != null) {
			softKeyPos[0] = new short[] {0, pos};
		}
		if (softKeyImages[1] != null) {
			if (horizontalLayout) {
				// In horizontal layout, the x positions leave room for the caps that drawSoftKeys
				// draws beside each image.
				softKeyPos[1] = new short[] {(short) (((screenWidth - softKeyImages[1].getWidth()) >> 1) - skin.rects[245].width), pos};
			} else {
				softKeyPos[1] = new short[] {(short) ((screenWidth - softKeyImages[1].getWidth()) >> 1), pos};
			}
		}
		if (softKeyImages[2] != null) {
			if (horizontalLayout) {
				softKeyPos[2] = new short[] {(short) (screenWidth - skin.rects[257].width - skin.rects[245].width - softKeyImages[2].getWidth()), pos}; 
			} else {
				softKeyPos[2] = new short[] {(short) (screenWidth - softKeyImages[2].getWidth()), pos};
			}
		}
	}
	
	private void drawSoftKeys(Graphics g) {

		if (softKeyImages == null) {
			return;
		}
		
		for (int i = 0; i < softKeyImages.length; i++) {
			if (softKeyImages[i] != null) {
				if (horizontalLayout) {
					Utils.drawFrame(g, skin, 245, softKeyPos[i][0], softKeyPos[i][1]);
					g.drawImage(softKeyImages[i], softKeyPos[i][0] + skin.rects[245].width, softKeyPos[i][1], Graphics.TOP | Graphics.LEFT);
					Utils.drawFrame(g, skin, 257, softKeyPos[i][0] + skin.rects[245].width + softKeyImages[i].getWidth(), softKeyPos[i][1]);
				} else {
					g.drawImage(softKeyImages[i], softKeyPos[i][0], softKeyPos[i][1], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	
	/**
	 * Tiles frame 246 behind the text. The count is tw / tipw + 1; for example, text 30 wide with
	 * 8-wide tiles needs 4 tiles, 32 pixels in all. Any tile that would pass the right edge is
	 * pulled back to end flush with it. Returns null for code 8 or a missing or empty string.
	 */
	private Image createSoftKeyImage(int id, byte font) {
		if (id == 8) {
			return null;
		}
		Image image;
		String text;
		if ((text = Utils.getString(id)) == null || text.length() == 0) {
			return null;
		} 

		int tw = Utils.textWidth(text, font);
		int tipw = skin.rects[246].width;

		int tiph = skin.rects[246].height;

		int rightw = horizontalLayout? 0 : skin.rects[257].width;
		int leftw = horizontalLayout? 0 : skin.rects[245].width;
		
		int length = tw / tipw + 1;
		int width = leftw + rightw + length * tipw;
		int height = tiph;
		image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setClip(0, 0, width, height);

		int x = leftw;
		for (int i = 0; i < length && x < width - rightw; i++) {
			Utils.drawFrame(g, skin, 246, x, 0);
			x += tipw;
			if (x + tipw > width - rightw) {
				x = width - rightw - tipw;
			}
		}
		if (!horizontalLayout) {
			Utils.drawFrame(g, skin, 245, 0, 0);
			Utils.drawFrame(g, skin, 257, width - rightw, 0);
		}
		Utils.drawText(g, (width - tw) >> 1, (height - Utils.fontHeights[font]) >> 1, text, font);

		return image;
		
	}
		
	public final void goBack() {
		setScreen(previousScreenState);
	}
	
	/**
	 * Records the state being left before switching. An unknown value such as 3 keeps screenState
	 * but still overwrites previousScreenState.
	 */
	public final void setScreen(int newState) {
		
		previousScreenState = screenState;
		
		switch (newState) {
		
			case 1:
				if ((nameField.isFocused()) && (nameField.text.length() == 0)) {
					setSoftKeys(5, 13, 11);
				} else {
					setSoftKeys(14, 13, 11);
				}
				screenState = 1;
				break;

			case 2:
				screenState = 2;
				break;

			case 3:
				break;
			
			case 4:
				setSoftKeys(13, 8, 4);
				// The main menu is built once and reused. Its title is empty, and it fills
				// screenArea.
				if (mainMenu == null) {
					mainMenu = new ListPanel(this, null, screenArea, "", (byte) 0, (byte) 0);
				}
				screenState = 4;
				
				break;

			case 6:
				setSoftKeys(13, 8, 11);
				screenState = 6;
				
				break;

			case 9:
				setSoftKeys(13, 8, 11);
				screenState = 9;

				break;

			case 10:
				setSoftKeys(8, 8, 11);
				// Falls back to "1.0.0" when the descriptor has no version.
				String version = RENTENO_2.getInstance().getAppProperty("MIDlet-Version");
				if (version == null) {
					version = "1.0.0";
				}
				dialogScreen  = new FormItem(this, "", (byte) 0, (byte) 1, screenArea, 
	        			   Utils.getString(20) + version, (byte) 2, true, false, false);
				dialogScreen.setFocused(true);
				// Needs mainMenu, which state 4 always creates before state 10 can be chosen.
				dialogScreen.hint = mainMenu.getSelectedText();
				screenState = 10;
				
				break;

			case 11:
				screenState = 11;
				loadStrings();
				break;

			case 12:
				screenState = 12;
				
				// Blocks until the overlay is painted, so it shows before sendSms runs the send.
				repaintAndWait();
				break;
				
			case 13:
				screenState = 13;
				break;

			default:
				break;
		}
		
				
	}
	
	/**
	 * With async true, a file image is drawn onto a blank screen-size buffer. With async false, a
	 * null name builds the skin background and any other name loads the file as the buffer. Only
	 * the null, synchronous path sets screenArea. An IOException gives false.
	 */
	private boolean createBackground(String fn, boolean async) {
		boolean result = false;
		Image srcImg;
		Graphics g;
		try {
			if (async) {
				backBuffer = Image.createImage(screenWidth, screenHeight);
				backGraphics = backBuffer.getGraphics();
				if (fn == null || (srcImg = Image.createImage(fn)) == null) {
					result = false;
				} else {
					backGraphics.drawImage(srcImg, 0, 0, Graphics.TOP | Graphics.LEFT);
					result = true;
				}
			} else {
				if (fn == null) {
					backBuffer = Image.createImage(screenWidth, screenHeight);
					g = backBuffer.getGraphics();
					
					Utils.drawFrame(g, skin, 243, 0, 0);
					int x = skin.rects[243].width;
					
					// Tiles frame 244 from the end of frame 243 until the width is covered; the
					// last tile may run past the edge.
					while (x < screenWidth) {
						Utils.drawFrame(g, skin, 244, x, 0);
						x += skin.rects[244].width;
					}
					int panelY = screenHeight - skin.rects[258].height;
					x = 0;
					while (x < screenWidth) {
						Utils.drawFrame(g, skin, 258, x, panelY);
						x += skin.rects[258].width;
					}
					// The usable area lies between the top bar and the bottom panel. For example,
					// a 176x208 screen with a 20-high bar and a 24-high panel gives y 20 and
					// height 164.
					screenArea = new Rect(0, skin.rects[243].height, screenWidth, screenHeight - (skin.rects[243].height +
							skin.rects[258].height));
					
				} else {
					backBuffer = Image.createImage(fn);
				}
				result = true;
			}
			
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
	
	private boolean loadOptions() {
		boolean res = false;
		// The read order must match saveOptions: names, numbers, then the flag.
		if (Utils.openStore("options", 1)) {
			try {
				contactNames = Utils.readStrings();
				contactNumbers = Utils.readStrings();
				optionFlag = Utils.readBoolean();
				
				res = true;
			} catch (Exception e) {
				// Drop what was read of the broken store, so names and numbers stay in step
				contactNames = new String[0];
				contactNumbers = new String[0];
				Utils.deleteStore("options");
				// Retry after deleting the broken store
				loadOptions();
			}
			Utils.closeStore();
		}
		return res;
	}
	
	/**
	 * Writes the contacts and the flag in the order loadOptions reads them. An IOException is
	 * dropped, so nothing is saved and no error is reported.
	 */
	public final void saveOptions() {
		Utils.beginWrite();
		try {
			Utils.writeStrings(contactNames);
			Utils.writeStrings(contactNumbers);
			Utils.writeBoolean(optionFlag);

			Utils.saveStore("options", 1);
		} catch (IOException ex) {
		}
	}
	
	/**
	 * Does nothing before any text list exists. Otherwise it lets the list accept, then opens
	 * whatever text is selected.
	 */
	public final void showNextText() {
		if (textMenu == null) {
			return;
		}

		textMenu.accept();
		openTextScreen(textMenu.getSelectedText());
	}
	
	public final void showPreviousText() {
		if (textMenu == null) {
			return;
		}
		
		textMenu.cancel();
		openTextScreen(textMenu.getSelectedText());
	}
	
	/**
	 * Normalises a leading 8, then checks the number before the name. For example, "89123456789"
	 * becomes "+79123456789", which has 12 characters and passes. Each failure focuses the bad
	 * field and shows a message box.
	 */
	private boolean sendSms(String phone, String text) {

		// replacing 8 with +7
		if (phone.startsWith("8")) {
			phone = "+7" + phone.substring(1, phone.length());
		}
		
		if (phone.length() != 12) {
			phoneField.setFocused(true);
			messageField.setFocused(false);
			nameField.setFocused(false);
			statusMessage = "Неверный формат номера";
			setScreen(13);
			return false;
		}

		if (nameField.text.length() == 0) {
			phoneField.setFocused(false);
			messageField.setFocused(false);
			nameField.setFocused(true);
			statusMessage = "Введите пожалуйста имя";
			setScreen(13);
			return false;
		}

		// The wait overlay is painted before the contact is stored and the send runs.
		setScreen(12);
		
		if (nameField.text.length() == 0) {
			rememberContact(phone, phone);
		} else {
			rememberContact(nameField.text, phone);
		}
		
		SmsSender sender = new SmsSender(phone, text);
		if (sender.send()) {
			this.handleSoftKey((byte) 2);
			// previousScreenState is the form at this point, so the message box opens over the
			// form and dismissing it returns there.
			goBack();
			statusMessage = "СМС отправлено";
			setScreen(13);

			return true;
		} else {
			goBack();
			statusMessage = Utils.getString(19);
			setScreen(13);
		}
		return false;
	}
	
	/**
	 * Skips a pair only when both the name and the number match an existing entry; otherwise it
	 * copies both arrays into new ones, one longer.
	 */
	private void rememberContact(String contactName, String contactNumber) {
		boolean noSuchContact = true;
		
		for (int i = 0; i < contactNames.length; i++) {
			if (contactNames[i].equals(contactName) && contactNumbers[i].equals(contactNumber)) {
				noSuchContact = false;
				break;
			}
		}
		if (noSuchContact) {
			String[] names = new String[contactNames.length + 1];
			String[] numbers = new String[contactNames.length + 1];

			System.arraycopy(contactNames, 0, names, 0, contactNames.length);
			System.arraycopy(contactNumbers, 0, numbers, 0, contactNumbers.length);

			names[names.length - 1] = contactName;
			numbers[numbers.length - 1] = contactNumber;

			contactNames = names;
			contactNumbers = numbers;
		}
	}
	
	private void openTextList() {
		// Builds a new list each time, titled by the selected main menu item.
		textMenu = new ListPanel(this, mainMenu, screenArea, mainMenu.getSelectedText(), (byte) 1, (byte) 2);
		setScreen(6);
	}

	private void openTextScreen(String text) {
		// Shortens the view by two paddings and the height of frame 349, below the area the text
		// may use.
		dialogScreen  = new FormItem(this, "", (byte) 0, (byte) 1,
				new Rect(screenArea.x, screenArea.y, screenArea.width, 
						screenArea.height - padding * 2 - skin.rects[349].height),
				text, (byte) 2, true, false, false); 
		dialogScreen.scrollable = true;
		dialogScreen.setFocused(true);
		dialogScreen.hint = mainMenu.getSelectedText();
		setScreen(9);
	}
	
	/**
	 * Stacks the rows inside screenArea. With font height 14, lineHeight is 24, so the phone row
	 * starts at y+28 and the message at y+56, filling the rest.
	 */
	private void openForm(String text) {
		int lineHeight = Utils.fontHeights[2] + 10;

		nameField = new SelectField(this, Utils.getString(1),
				new Rect(screenArea.x, 
						screenArea.y + padding, 
						screenArea.width - padding, Utils.fontHeights[2] + 10), (byte) 2, (byte) 2);

		phoneField = new FormItem(this, 
				Utils.getString(3), 
				(byte) 1, 
				(byte) 0, 
				new Rect(screenArea.x, 
						screenArea.y + lineHeight + padding, 
						screenArea.width - padding, Utils.fontHeights[2] + 10)
				, "+7", (byte) 2, false, true, false);

		messageField = new FormItem(this, "", (byte) 1, (byte) 1,
				new Rect(screenArea.x,
						screenArea.y + (lineHeight + padding) * 2,
						screenArea.width,
						screenArea.height - (lineHeight + padding) * 2), 
				text, (byte) 2, true, true, false); 

		// Links the fields in both directions: message to phone, and phone to name.
		nameField.prevField = phoneField;
		phoneField.nextField = nameField;
		phoneField.prevField = messageField;
		messageField.nextField = phoneField;
		
		// Request focus
		phoneField.setFocused(true);
		
		setScreen(1);
	}

	
	/**
	 * Slots are 0 left, 1 middle and 2 right. An empty middle press goes to the right slot if the
	 * left is also empty, and to the left slot otherwise. For example, with keys (13, 8, 4), a
	 * middle press runs 13.
	 */
	public final void handleSoftKey(byte key) {
		// Redirect the middle softkey to a filled slot when it is empty
		if (key == 1 && softKeyCodes[key] == 8 && softKeyCodes[0] == 8) {
			key = 2;
		} else if (key == 1 && softKeyCodes[key] == 8 && softKeyCodes[2] == 8) {
			key = 0;
		} 
		if (key == 1 && softKeyCodes[key] == 8) {
			key = 0;
		} 
		switch (softKeyCodes[key]) {
			case 4:
				stopRunning();
				break;
				
			case 5:
				if (nameField.mode != 2) {
					nameField.setMode((byte) 2);
				}
				nameField.show();
				nameField.text = "";
				break;

			case 11:
				// go back to the previous screen
				if (screenState == 4) {
					stopRunning();
					break;
				} else if (screenState == 6 || screenState == 10) {
					setScreen(4);
					break;
				} else if (screenState == 9) {
					setScreen(6);
					break;
				} else if (screenState == 1) {
					// While the contact list is open, back and select leave the form alone and the
					// list handles the key.
					if (!(nameField.isFocused() && nameField.isOpen())) {
						setScreen(9);
					}
					break;
				}
				break;
				
			case 13:
				if (screenState == 4) {
					// The second-to-last main menu item opens state 10, the last ends the loop,
					// and any other item opens the list of its texts.
					if (mainMenu.selectedIndex == mainMenu.items.length - 2) {
						setScreen(10);
						break;
					} else if (mainMenu.selectedIndex == mainMenu.items.length - 1) {
						stopRunning();
						break;
					} else {
						openTextList();
						break;
					}
				} else if (screenState == 6) {
					openTextScreen(textMenu.getSelectedText());
					break;
				} else if (screenState == 9) {
					openForm(dialogScreen.text);
					break;
				} else if (screenState == 1) {
					if (!(nameField.isFocused() && nameField.isOpen())) {
						sendFromForm();
					}
					break;
				}
				break;
				
			case 14:
				if (nameField.isFocused()) {
					// The delete goes to the first focused field, in the order name, phone,
					// message.
					nameField.deleteChar();
				} else if (phoneField.isFocused()) {
					phoneField.deleteChar();
				} else if (messageField.isFocused()) {
					messageField.deleteChar();
				}
				break;
				
			default:
				break;
		}
	}
	
	// Draws a framed box with the wrapped message centred on the screen
	private void drawMessageBox(Graphics g, String statusMessage) {
		// The box takes 90% of the width, for example 158 on a 176-wide screen. Its height is the
		// wrapped line count times the font height plus two paddings, and the original colour is
		// restored afterwards.
		int boxWidth = screenWidth * 9 / 10;
		String[] lines = Utils.splitLines(statusMessage, (byte) 2, boxWidth - padding * 2, null);

		int boxHeight = lines.length * Utils.fontHeights[2] + padding * 2;
		
		int boxX = (screenWidth - boxWidth) >> 1;
		int boxY = (screenHeight - boxHeight) >> 1;
		
		int oldColor = g.getColor();
		g.setColor(0x00FFFFFF);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0x00961A1D);
		g.drawRect(boxX, boxY, boxWidth, boxHeight);

		Utils.drawLines(g, lines, boxX + padding, boxY + padding, boxHeight, 2, 0);
		
		g.setColor(oldColor);
	}

	private void repaintAndWait() {
		// Uses the same handshake as run: it returns only after paint clears the flag.
		repaintPending = true;
		repaint();
		
		System.gc();

		synchronized (this) {
			try {
				while (repaintPending) {
					wait();
				}
			}
			catch (InterruptedException ie) {
			}
			catch (java.lang.IllegalMonitorStateException e) {
			}
		}
	}
	
	private void sendFromForm() {
		sendSms(phoneField.text, messageField.text);
	}
	
	/**
	 * Always returns false.
	 */
	private static boolean isPhoneBookSupported() {
		return false;
	}

	// Reads the phone book into phoneBookNames and phoneBookNumbers. This build has no phone book
	// access, so both stay empty, then the wait overlay gives way to the form again.
	public final void buildOptions() {
		phoneBookNames = new String[0];
		phoneBookNumbers = new String[0];
		goBack();
	}
}
