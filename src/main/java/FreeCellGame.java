import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

final class FreeCellGame extends GameBase {

	/**
	 * Cards in the free cells, at most four, packed from the left.
	 */
	Vector freeCells = new Vector();

	boolean selecting = false; // whether the cursor is on the free cells

	String recordStoreName = "FREECELL_RMS_DATA_1";

	boolean cancelPending = false;

	int tutorialStep = 0;

	TextBundle text;

	boolean solved = false;

	Vector[] columns; // the tableau

	int[] rowY;

	Vector[] suitPiles = new Vector[4];

	int[] slotX = new int[4];

	int[] slotY = new int[4];

	int[] slotCards = { 52, 53, 54, 55 }; // faces of the empty suit piles

	Vector picked = new Vector(); // the held cards

	/**
	 * Column index, or free-cell index when the card came from a free cell.
	 */
	int pickedFrom;

	/**
	 * Set once the held cards moved to another column or a free cell.
	 */
	boolean movedByAuto;

	boolean winShown;

	/**
	 * True on the steps that play a key script; only then can a step be advanced or skipped.
	 */
	boolean stepReady;

	int stepTarget;

	int keyIndex; // the next key of the step's script

	boolean instantFlight; // tutorial: play the rest of the keys and land the flights at once

	boolean flashing; // intro pause

	long flashStart;

	long flashDuration;

	int cardBack;

	int[] cardBacks = { 0 };

	TextBundle bundle;

	public FreeCellGame(SolitaireCanvas canvas, int kind) {
		super(canvas);

		// Mode 0 deals a game and mode 1 runs the tutorial; other values build nothing.
		mode = kind;
		switch (kind) {
		case 0: {
			// construct vectors and arrays
			columnX = new int[8];
			rowY = new int[8];
			cards = new Card[52];
			for (int i = 0; i < suitPiles.length; i++) {
				suitPiles[i] = new Vector();
			}
			this.columns = new Vector[8];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = new Vector();
			}
			// columnX, rowY, cards and the piles must exist first; deal lays them out and may
			// restore a saved game.
			deal();
			// set soft keys
			try {
				this.bundle = new TextBundle(canvas.midlet,
						canvas.textFilePath);
			} catch (Exception e) {
				System.out.println("Error in loading txt_en.txt in FreeCell class");
			}
			this.softKeys = this.bundle.getStrings("freecell_soft_keys");
			canvas.setCommand(0, this.softKeys[0]);
			canvas.setCommand(1, this.softKeys[1]);
			this.bundle = null;
			InputCanvas.setMode(1);
			return;
		}
		case 1: {
			columnX = new int[8];
			rowY = new int[8];
			cards = new Card[52];
			for (int i = 0; i < suitPiles.length; i++) {
				suitPiles[i] = new Vector();
			}
			this.columns = new Vector[8];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = new Vector();
			}
			// set soft keys
			this.text = loadTextBundle(1);
			canvas.setSoftKeyLabels(this.text
					.getStrings("SOFTKEYS")[1], this.text.getStrings("SOFTKEYS")[0]);
			tutorialActive = true;
			// Nothing is dealt here; update runs step 0, which deals from the STEP1INIT text.
			update();
			return;
		}

		}

		// do nothing if not one of specific jobs
	}

	/**
	 * Saves the game to record 1 of the record store. The fields are elapsed time, the free-cell
	 * count, four suit-pile sizes, eight column sizes, all 52 cards, then the contents of the free
	 * cells, suit piles and columns. loadGame reads the same fields in the same order, so both
	 * must change together.
	 */
	public final void quit() {
		try {
			// State 3 means cards are held. The key that drops them in handleKeys is sent first,
			// since the save has no place for held cards.
			if (super.state == 3) {
				handleKeys(32);
			}
			// the save has no place for cards in flight
			landFlying(suitPiles, slotX, slotY, -1);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeLong(elapsedTime);
			dos.writeInt(freeCells.size());
			for (int i = 0; i < suitPiles.length; i++) {
				dos.writeInt(suitPiles[i].size());
			}
			for (int i = 0; i < columns.length; i++) {
				dos.writeInt(columns[i].size());
			}
			for (int i = 0; i < cards.length; i++) {
				dos.writeByte(cards[i].suit);
				dos.writeByte(cards[i].rank);
				dos.writeInt(cards[i].imageIndex);
				dos.writeBoolean(cards[i].faceUp);
				dos.writeInt(cards[i].x);
				dos.writeInt(cards[i].y);
			}
			writeCards(freeCells, dos);

			for (int i = 0; i < suitPiles.length; i++) {
				writeCards(suitPiles[i], dos);
			}
			for (int i = 0; i < columns.length; i++) {
				writeCards(columns[i], dos);
			}

			dos.flush();
			byte[] recordData = baos.toByteArray();
			dos.close();

			// The store is created if absent. A fresh store gives ID 1 to its first added record,
			// so the fallback add below lands where loadGame looks.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			try {
				recordStore.setRecord(1, recordData, 0, recordData.length);
			} catch (InvalidRecordIDException e) {
				// must not already exist, add
				recordStore.addRecord(recordData, 0, recordData.length);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("Error in saveGame() of FreeCell");
			e.printStackTrace();
		}
	}

	public final void loadGame() {
		try {
			DataInputStream dis = null;
			
			int[] suitCount = new int[suitPiles.length];
			int[] columnCount = new int[columns.length];

			recordStore = null;
			// With create set, a missing store is made empty here, so getRecord below fails and
			// the method returns, leaving the fresh deal on the table.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			
			try {
				byte[] recordData = recordStore.getRecord(1);
				dis = new DataInputStream(new ByteArrayInputStream(recordData));
			} catch (Exception e) {
				// record must not exist yet!
				recordStore.closeRecordStore();
				return;
			}
			elapsedTime = dis.readLong();
			int foundationSize = dis.readInt();
			for (int i = 0; i < suitCount.length; i++) {
				suitCount[i] = dis.readInt();
			}
			for (int i = 0; i < columnCount.length; i++) {
				columnCount[i] = dis.readInt();
			}
			for (int i = 0; i < cards.length; i++) {
				cards[i] = null;
				byte suit = dis.readByte();
				byte rank = dis.readByte();
				// The stored image index is skipped; each card is rebuilt from suit, rank and
				// face-up flag.
				dis.readInt();
				boolean faceUp = dis.readBoolean();
				cards[i] = new Card(suit, rank, faceUp);
				cards[i].x = dis.readInt();
				cards[i].y = dis.readInt();
			}
			freeCells.removeAllElements();
			for (int i = 0; i < foundationSize; i++) {
				// Pile entries are read as indexes into cards, so the cards must be rebuilt before
				// these loops.
				int foundationIndex = dis.readInt();
				freeCells.addElement(cards[foundationIndex]);
			}
			for (int i = 0; i < suitPiles.length; i++) {
				suitPiles[i].removeAllElements();
			}
			for (int i = 0; i < suitPiles.length; i++) {
				for (int j = 0; j < suitCount[i]; j++) {
					int suitIndex = dis.readInt();
					suitPiles[i].addElement(cards[suitIndex]);
				}
			}
			for (int i = 0; i < columns.length; i++) {
				columns[i].removeAllElements();
			}
			for (int i = 0; i < columns.length; i++) {
				for (int j = 0; j < columnCount[i]; j++) {
					int columnIndex = dis.readInt();
					columns[i].addElement(cards[columnIndex]);
				}
			}
			dis.close();
			recordStore.closeRecordStore();
			// a resumed game is consumed: quitting saves it again, a win leaves none
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Exception e) {
			System.out.println("Error in loadGame() of FreeCell");
			e.printStackTrace();
		}
	}

	// set up new game
	private final void deal() {
		// The card at index k has suit k / 13 and rank k % 13, so cards[14] is suit 1, rank 1.
		int k = 0;

		for (int i = 0; i < 13; i++) {
			cards[k] = new Card((byte) 0, (byte) i, false);
			k++;
		}
		for (int i = 0; i < 13; i++) {
			cards[k] = new Card((byte) 1, (byte) i, false);
			k++;
		}
		for (int i = 0; i < 13; i++) {
			cards[k] = new Card((byte) 2, (byte) i, false);
			k++;
		}
		for (int i = 0; i < 13; i++) {
			cards[k] = new Card((byte) 3, (byte) i, false);
			k++;
		}

		cardBack = cardBacks[0];

		// layout all cells
		int colGap = (canvas.getWidth() - (SolitaireCanvas.cardFaces[cards[0].imageIndex]
				.getWidth() * 8)) / 9;
		// The tableau starts below the top row of cells, two pixels under its cards.
		int rowGap = topY + 2 + SolitaireCanvas.cardFaces[cards[0].imageIndex].getHeight();
		// Worked example with a 240-pixel screen and 25-pixel cards: colGap is (240 - 200) / 9 =
		// 4, and baseX is 4 + (240 - 8 * 29) / 2 = 8. Columns start at 8, 37, 66, and the last
		// ends at 236.
		int baseX = colGap
				+ (canvas.getWidth() - (this.columnX.length
						* (colGap + SolitaireCanvas.cardFaces[cards[0].imageIndex]
								.getWidth()))) / 2;
		// hold down left side and re-center
		for (int i = 0; i < columnX.length; i++) {
			columnX[i] = baseX; // multiples of card plus column gap
			baseX += colGap + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth();
			rowY[i] = rowGap;
		}
		// The four suit piles sit above columns 4 to 7; the free cells use the x of columns 0 to
		// 3.
		for (int i = 0; i < this.slotX.length; i++) {
			this.slotX[i] = this.columnX[i + 4];
			this.slotY[i] = topY;
		}

		// shuffle and lay out all cards
		shuffleCards();

		layoutTableau();

		// initialize time, cursors, soft keys
		this.elapsedTime = 0;
		this.startTime = System.currentTimeMillis();
		// Runs after the fresh deal and the zeroed clock, so a saved game, when one exists,
		// replaces both.
		loadGame();
		selectColumn(cursorColumn);
	}

	/**
	 * Clears every pile and deals all 52 cards face up, round-robin: card i goes to column i % 8.
	 * Columns 0 to 3 get seven cards and 4 to 7 get six. Each row sits cardSpacing lower, so
	 * cardSpacing must be set before calling.
	 */
	private final void layoutTableau() {
		int col = 0;
		int row = 0;
		int colDepth = 0;
		freeCells.removeAllElements();
		picked.removeAllElements();
		for (int i = 0; i < suitPiles.length; i++) {
			suitPiles[i].removeAllElements();
		}
		for (int i = 0; i < columns.length; i++) {
			columns[i].removeAllElements();
		}

		for (int i = 0; i < cards.length;) {
			for (col = 0; col < columns.length && i < cards.length; i++) {
				cursorColumn = col;
				cards[i].x = columnX[col]; // use column's x
				cards[i].y = rowY[row] + colDepth;
				cards[i].turnFaceUp();
				columns[col].addElement(cards[i]);
				col++;
			}
			colDepth = colDepth + this.cardSpacing;
			row++;
			if (row > 7) {
				row = 0;
			}
		}

		// This leaves the cursor one past the last card of column 3, where the last card fell;
		// callers follow with selectColumn.
		cursorIndex = columns[cursorColumn].size();
	}

	/**
	 * Draws back to front: empty pile faces, cell frames, columns, suit piles, held cards,
	 * free-cell cards, flying cards, then the cursor. While flashing it draws nothing until the
	 * pause runs out.
	 */
	public final void draw(Graphics g) {
		if (flashing) {
			if (System.currentTimeMillis() >= flashStart + flashDuration)
				flashing = false;
			return;
		}

		for (int i = 0; i < slotCards.length; i++) {
			g.drawImage(SolitaireCanvas.cardFaces[slotCards[i]], slotX[i], slotY[i],
					Graphics.LEFT | Graphics.TOP);
		}
		for (int i = 0; i < 4; i++) // open cells
		{
			g.drawImage(SolitaireCanvas.cardFaces[59], columnX[i], topY, Graphics.LEFT
					| Graphics.TOP);
		}
		for (int i = 0; i < columns.length; i++) // cards
		{
			for (Enumeration en = columns[i].elements(); en.hasMoreElements();) {
				Card c = (Card) en.nextElement();
				g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.LEFT
						| Graphics.TOP);
			}
		}

		for (int i = 0; i < suitPiles.length; i++) {
			for (Enumeration en = suitPiles[i].elements(); en.hasMoreElements();) {
				Card c = (Card) en.nextElement();
				g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.LEFT
						| Graphics.TOP);
			}
		}

		for (Enumeration en = picked.elements(); en.hasMoreElements();) // held
																		// cards
		{
			Card c = (Card) en.nextElement();
			g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.LEFT
					| Graphics.TOP);
		}

		if (freeCells.size() > 0) // free cell cards
		{
			for (int i = 0; i < freeCells.size(); i++) {
				Card c = (Card) freeCells.elementAt(i);
				g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.LEFT
						| Graphics.TOP);
			}
		}

		// check and animate moving cards
		if (flying.size() > 0) {
			animateMoves(g);
			// Once the score screen is shown, nothing more is drawn over it.
			if (winShown) {
				return;
			}
		}

		// draw cursor
		if (super.state != 3) {
			g.drawImage(SolitaireCanvas.cursorImages[0], cursorX, cursorY,
					Graphics.LEFT | Graphics.TOP);
		} else {
			// highlight cursor
			g.drawImage(SolitaireCanvas.cursorImages[1], cursorX, cursorY,
					Graphics.LEFT | Graphics.TOP);
		}

		// if checking a new high score, draw dialog box
		if (dialogActive) {
			this.canvas.drawNameEntry(g);
		}

		// check for ongoing tutorials
		if (this.mode == 1 && tutorialActive) {
			// Text shows on the even steps, where update plays the key script; odd steps only set
			// up and move on.
			switch (tutorialStep) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				drawTutorialText(g, 200, 120, this.text.getString("STEP1TEXT"));
				return;
			case 3:
				break;
			case 4:
				drawTutorialText(g, 200, 120, this.text.getString("STEP2TEXT"));
				return;
			case 5:
				break;
			case 6:
				drawTutorialText(g, 200, 120, this.text.getString("STEP3TEXT"));
				return;
			case 7:
				break;
			case 8:
				drawTutorialText(g, 200, 120, this.text.getString("STEP4TEXT"));
				return;
			case 9:
				break;
			case 10:
				drawTutorialText(g, 200, 120, this.text.getString("STEP5TEXT"));
				return;
			}

		}
	}

	/**
	 * A card that reached its target joins its suit pile only when its rank equals the pile size:
	 * a 3 (rank 2) lands once the ace and 2 are on. Until then it stays drawn at the target.
	 */
	private final void animateMoves(Graphics g) {
		// make moves, one step at a time
		for (int i = 0; i < flying.size(); i++) {
			Card c = (Card) flying.elementAt(i);

			g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.LEFT
					| Graphics.TOP);

			// check for arrival: image is at target
			if (c.x == c.targetX && c.y == c.targetY) {
				if (c.rank > suitPiles[c.suit].size()) {
					continue; // waits for the lower cards of its suit
				}
				// add to its suit pile
				c.x = slotX[c.suit];
				c.y = slotY[c.suit];
				suitPiles[c.suit].addElement(c);
				flying.removeElement(c);
				i--; // the next card has taken its place

				// Only a landing or the cheat can finish the game, so the win is checked here and
				// in handleCheat.
				if (isComplete(suitPiles)) {
					// check for hi-score
					if (this.canvas.checkNewHighScore(SolitaireCanvas.freecellScoreKey)) {
						this.canvas.setupNameEntryPanel(30, 30, canvas.getWidth() - 60,
								canvas.getHeight() - 100,
								SolitaireCanvas.freecellScoreKey);
						this.dialogActive = true;
					} else {
						this.canvas.changeState(SolitaireCanvas.SHOW_SCORE);
						this.winShown = true;
					}

				}
			} else {
				// update to target next x, next y
				c.moveTowardTarget();
			}
		}
	}

	public final void handleCheat() {
		// show win dialog if cheat was activated
		if (canvas.cheatActivated) {
			this.canvas.cheatActivated = false;

			// check for hi-score
			if (this.canvas.checkNewHighScore(SolitaireCanvas.freecellScoreKey)) {
				this.canvas.setupNameEntryPanel(30, 30, canvas.getWidth() - 60,
						canvas.getHeight() - 100,
						SolitaireCanvas.freecellScoreKey);
				this.dialogActive = true;
			} else {
				this.canvas.changeState(SolitaireCanvas.SHOW_SCORE);
				winShown = true;
			}
		}
	}

	/**
	 * resetCards runs before layoutTableau because it puts cardSpacing back to 10, which sets the
	 * depth of the new fan.
	 */
	public final void restart() {
		resetCards();
		shuffleCards();
		layoutTableau();

		// initialize time, cursors, soft keys
		this.elapsedTime = 0;
		this.startTime = System.currentTimeMillis();

		selecting = false;
		selectColumn(0);

		solved = false;

		setState((byte) 0);
	}

	// sends the card flying to its suit pile when it is next there
	public final boolean sendToSuitPile(Card c) {
		return sendToPile(c, suitPiles, slotX, slotY);
	}

	// safe to play up by itself; anything is, once solved
	public final boolean isSafeToSend(Card c) {
		return solved || isSafeMove(c, suitPiles);
	}

	// nothing flying or held, the column fan back to full
	private final void resetCards() {
		flying.removeAllElements();
		picked.removeAllElements();
		winShown = false;
		dialogActive = false;
		cancelPending = false;
		cardSpacing = 10;
	}

	/**
	 * True when the card above the cursor is one rank higher and of the other color, so the
	 * selection can grow upward by one. Otherwise, when the cursor is on the first card, in the
	 * header or in an empty column, cursorIndex becomes -1 as a side effect.
	 */
	private final boolean canPeelCard() {
		// if column has enough cards, examine pick card and next card down
		if ((columns[cursorColumn].size() > 0) && (cursorIndex - 1) >= 0) {
			Card c = (Card) columns[cursorColumn].elementAt(cursorIndex);
			Card next = (Card) columns[cursorColumn]
					.elementAt(cursorIndex - 1);
			if (next.rank == c.rank + 1) {
				if (next.color != c.color) // only peel with opposing color
				{
					return true;
				}
			}
		} else {
			// reposition pick card since it can't move
			this.cursorIndex = -1;
		}
		return false;
	}

	/**
	 * From the header (-1) of a nonempty column this is true, and the next step lands on index 0.
	 */
	private final boolean hasNextCard() {
		// check size to avoid null pointer exceptions in error cases
		if ((columns[cursorColumn].size() > 0)
				&& (cursorIndex != columns[cursorColumn].size() - 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Free cells are packed from the left: the card at index i shows in cell i. Removing one
	 * shifts the later ones left.
	 */
	private final void relayoutFreeCells() {
		// re-layout free cells
		if (freeCells.size() > 0) {
			for (int i = 0; i < freeCells.size(); i++) {
				Card c = (Card) freeCells.elementAt(i);
				c.x = columnX[i];
				c.y = topY;
			}
		}
	}

	/**
	 * Empty columns pass. The local flag hides the field; the field is set only here and cleared
	 * only by restart. Once it is set, isSafeToSend accepts every card, so the auto move clears
	 * the table.
	 */
	public final void checkWin() {
		Card top;
		boolean solved = true;
		// check that every column is a descending run of alternating suits
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].size() > 0) {
				byte lastRank = -1;
				byte lastSuit = -1;
				for (int j = 0; j < columns[i].size(); j++) {
					top = (Card) columns[i].elementAt(j);
					if (lastRank == -1 && lastSuit == -1) {
						// first card
						lastRank = top.rank;
						lastSuit = top.suit;
					} else if (top.rank == lastRank - 1
							&& top.suit != lastSuit) {
						// this card continues the run
						lastRank = top.rank;
						lastSuit = top.suit;
						continue;
					} else {
						// no go
						solved = false;
						break;
					}
				}
			}
			if (!solved) {
				break;
			}
		}
		// if passed tests: mark solved and clear the right soft key
		if (solved) {
			this.solved = true;
			// handleKeys ignores the menu key once solved, so its label goes too.
			this.canvas.setCommand(1, "");
		}
	}

	/**
	 * Order matters. The name-entry dialog takes every key, and the auto move runs only with
	 * nothing held. The win check comes before the menu key, so a solved game no longer opens the
	 * menu. The tutorial neither counts play time nor checks for a win.
	 */
	public final void handleKeys(int keys) {
		if (dialogActive) { // high score dialog shown
			canvas.handleNameEntryKeys();
			return;
		}
		// handle cheat activation
		handleCheat();

		// handle tutorial differently than rest of game
		if (this.mode != 1) {
			countPlayTime();
		}

		if (super.state == 0) {
			autoMoveToFoundation();
		}
		if (this.mode != 1) {
			checkWin();
		}

		// process flights instantly in tutorial
		if (instantFlight && this.mode == 1) {
			if (flying.size() > 0) {
				landFlying(suitPiles, slotX, slotY, -1);
			}
		}

		// if not yet solved, check for menu key
		if (!solved) {
			if ((keys & 1 << 22) != 0) {
				// left soft key
				if (canvas.leftCommand == null)
					savedLeftLabel = "";
				else
					savedLeftLabel = canvas.leftCommand.getLabel();

				// right soft key
				if (canvas.rightCommand == null)
					savedRightLabel = "";
				else
					savedRightLabel = canvas.rightCommand.getLabel();
				canvas.changeState(SolitaireCanvas.INGAME_MENU);
				return;
			}
		}

		switch (super.state) {
		case 0: {
			// This bit wins over every other in the same press, since the branches are exclusive.
			if ((keys & 0x800) != 0) {
				// do nothing - game doesn't use
			} else if ((keys & 1) != 0) {
				if (selecting) {
					moveFreeCellCards();
				} else {
					moveStackDown();
				}
			} else if ((keys & (1 << 18 | 0x40)) != 0) {
				if (selecting) {
					// In the free cells the cursor wraps over cells 0 to 3, whether or not they
					// hold a card.
					cursorColumn++;
					if (cursorColumn >= 4) {
						cursorColumn = 0;
					}
					cursorX = columnX[cursorColumn]
							+ SolitaireCanvas.cardFaces[cards[0].imageIndex]
									.getWidth() - 2;
					cursorY = topY;
					this.cursorIndex = -1;
					break;
				}

				cursorColumn++;
				if (cursorColumn >= columns.length) {
					cursorColumn = 0;
				}
				selectColumn(cursorColumn);
			} else if ((keys & (1 << 16 | 0x10)) != 0) {
				if (selecting) {
					this.cursorColumn--;
					if (cursorColumn < 0) {
						cursorColumn = 3;
					}
					cursorX = columnX[cursorColumn]
							+ SolitaireCanvas.cardFaces[cards[0].imageIndex]
									.getWidth() - 2;
					cursorY = topY;
					this.cursorIndex = -1;
					break;
				}
				// column dimensions, bounds, handle wrap
				this.cursorColumn--;
				if (cursorColumn < 0) {
					cursorColumn = columns.length - 1;
				}

				selectColumn(cursorColumn);

			} else if ((keys & (1 << 17 | 4)) != 0) {
				// Up first grows the selection by one card. When it cannot, the cursor jumps to
				// the first free cell.
				boolean canPeel = canPeelCard();
				// deselect cards first
				if (!selecting && canPeel) {
					this.cursorIndex--;
					focusCard((Card) columns[cursorColumn]
							.elementAt(cursorIndex));
				} else if (!selecting && !canPeel) {
					selecting = true;
					this.cursorColumn = 0;
					cursorX = columnX[cursorColumn]
							+ SolitaireCanvas.cardFaces[cards[0].imageIndex]
									.getWidth() - 2;
					cursorY = topY; // dimensions of individual slots
					this.cursorIndex = -1;
					if (this.mode != 1) {
						canvas.setSoftKeyLabels(
								softKeys[2], softKeys[1]);
					}
				}
			} else if ((keys & (1 << 19 | 0x100)) != 0) {
				// leave the free cells, or step to the next card in the stack
				if (selecting) {
					selecting = false;
					cancelPending = false;
					selectColumn(cursorColumn);
					if (this.mode != 1) {
						canvas.setSoftKeyLabels(
								softKeys[0], softKeys[1]);
					}
				} else if (!selecting && hasNextCard()) {
					this.cursorIndex++;
					focusCard((Card) columns[cursorColumn]
							.elementAt(cursorIndex));
				}
			} else if ((keys & 1 << 21) != 0) {
				if (!selecting) {
					selecting = true;
					this.cursorColumn = 0;
					cursorX = columnX[cursorColumn]
							+ SolitaireCanvas.cardFaces[cards[0].imageIndex]
									.getWidth() - 2;
					cursorY = topY; // dimensions of individual slots
					this.cursorIndex = -1;
					if (this.mode != 1) {
						canvas.setSoftKeyLabels(
								softKeys[2], softKeys[1]);
					}
				} else if (selecting) {
					pickUpFromFreeCell();
					cancelPending = true;
				}

			} else if ((keys & (1 << 20 | 0x20)) != 0) {
				cancelPending = false;
				if (selecting) {
					// pickedFrom is now a cell index, so tryMoveToColumn must not treat it as the
					// origin column.
					pickUpFromFreeCell();
					cancelPending = true;
				} else if (this.cursorIndex != -1) { // lift one card or more
					cancelPending = false;
					Card c;
					// Lifts the cursor card and all below it, in column order, so
					// picked.firstElement() is the highest card. Each shifts 2 pixels right to
					// show it is held.
					for (int i = this.cursorIndex; i < columns[cursorColumn]
							.size(); i++) {
						c = (Card) columns[cursorColumn]
								.elementAt(i);
						c.x += 2; // shift select picks out 2
						picked.addElement(c);
					}
					// Removed from the end backward so the earlier indexes stay valid.
					for (int i = columns[cursorColumn].size() - 1; i >= this.cursorIndex; i--) {
						c = (Card) columns[cursorColumn]
								.elementAt(i);
						columns[cursorColumn]
								.removeElement(c);
					}
					pickedFrom = cursorColumn;
					// Cleared so that dropping a single card without moving it first tries the
					// suit pile.
					movedByAuto = false;
					setState((byte) 3);
				}
			}
			break;
		}

		case 3: {
			// check key actions
			if ((keys & (1 << 17 | 4)) != 0) {
				// only a single card from a column, if a free cell is open
				if (picked.size() == 1 && !selecting && freeCells.size() < 4)
				{
					moveSelectionTo((byte) 3); // free cell
				}
			} else if ((keys & (1 << 19 | 0x100)) != 0) {
				if (selecting) {
					moveSelectionTo((byte) 2); // top
				}
			} else if ((keys & (1 << 18 | 0x40)) != 0) {
				moveSelectionTo((byte) 1); // right
			} else if ((keys & (1 << 16 | 0x10)) != 0) {
				moveSelectionTo((byte) 0); // left
			} else if ((keys & (1 << 20 | 0x20)) != 0) {
				boolean sameColumn = false;
				if (pickedFrom == cursorColumn) {
					sameColumn = true;
				}

				// movedByAuto tells a card that moved from one that never did. It matters when
				// cursorColumn matches pickedFrom by chance, such as a card from column 2 sent to
				// free cell 2.
				if (picked.size() == 1 && sameColumn && !movedByAuto) {
					// stayed alone, didn't move to another column
					Card c = (Card) picked.lastElement();
					if (sendToSuitPile(c)) {
						picked.removeAllElements();

						if (selecting)
							relayoutFreeCells();
						if (!selecting)
							selectColumn(cursorColumn);
						setState((byte) 0);
						break;
					} else { // put it back where it came from
						if (selecting) {
							c = (Card) picked.lastElement();
							c.x -= 2;
							c.x = columnX[pickedFrom];
							c.y = topY;
							// pickedFrom is the cell index here, so the card returns to its own
							// slot and the others keep their order.
							freeCells.insertElementAt(c, pickedFrom);
							picked.removeAllElements();
							selecting = true;
							cursorX = columnX[pickedFrom]
									+ SolitaireCanvas.cardFaces[cards[0].imageIndex]
											.getWidth() - 2;
							cursorY = topY; // dimensions of individual
											// slots
							this.cursorIndex = -1;
							setState((byte) 0);
							break;
						} else {
							c = (Card) picked.lastElement();
							c.x -= 2;
							columns[cursorColumn].addElement(c);
							picked.removeAllElements();
							selectColumn(cursorColumn);
							setState((byte) 0);
							break;
						}
					}

				} else if (selecting && picked.size() == 1) {
					// a single card, but not coming from the same column
					Card c = (Card) picked.lastElement();
					c.x -= 2;
					c.y = topY;
					freeCells.addElement(c);
					picked.removeAllElements();
					selecting = true;
					cursorColumn = freeCells.size() - 1;
					focusCard(c);
					this.cursorIndex = -1;
					setState((byte) 0);
					break;
				}

				// place card(s) on top of column
				Card c;
				int nextY;
				// In this state cursorColumn changes only when tryMoveToColumn accepted that
				// column; otherwise it is still the origin. So the drop needs no rule check here.
				if (columns[cursorColumn].size() <= 0) {
					nextY = rowY[cursorColumn];
				} else {
					// get last card in column, next y offset
					c = (Card) columns[cursorColumn]
							.lastElement();
					nextY = c.y + cardSpacing;
				}
				for (int i = 0; i < picked.size(); i++) {
					c = (Card) picked.elementAt(i);
					c.y = nextY;
					nextY += cardSpacing; // next row yoffset
					c.x = columnX[cursorColumn]; // same column x
					columns[cursorColumn].addElement(c);
				}
				picked.removeAllElements();
				columns[cursorColumn].lastElement();

				relayoutFreeCells();
				selectColumn(cursorColumn);
				// reset to default behavior
				selecting = false;
				setState((byte) 0); // pick select again
			}
			break;

		}
		}

	}

	// lay out cards in columns deck one card per depth
	public final void layoutColumns(int cursorColumn, boolean selecting) {
		int maxSize;

		maxSize = 0;
		int maxIndex = 0; // column with max size
		for (int i = 0; i < columns.length; i++) {
			int cur = columns[i].size();

			// held cards count toward the target column
			if (picked.size() > 0 && i == cursorColumn) {
				cur += picked.size();
			}
			if (cur > maxSize) {
				maxIndex = i;
				maxSize = cur;
			}
		}
		if (columns[maxIndex].size() <= 0)
			return; // nothing to do, bail

		// check deck size not too deep to fit on screen, else squeeze cards
		int maxHeight = ((maxSize * cardSpacing) + SolitaireCanvas.cardFaces[cards[0].imageIndex]
				.getHeight());
		int boundary = canvas.getHeight()
				- InputCanvas.lineHeight;
		// check if too deep for screen
		if (rowY[0] + maxHeight > boundary) {
			// decrement until it fits
			while (rowY[0] + maxHeight >= boundary) {
				cardSpacing--;
				maxHeight = (((maxSize - 1) * cardSpacing) + SolitaireCanvas.cardFaces[cards[0].imageIndex]
						.getHeight());
			}
		} else {
			// else check if we want to expand it, if possible
			// don't increase card spread too much
			if ((cardSpacing < 10)
					&& (rowY[0]
							+ (((maxSize - 1) * (cardSpacing + 1)) + SolitaireCanvas.cardFaces[cards[0].imageIndex]
									.getHeight()) < boundary)) {
				while (rowY[0] + maxHeight < boundary) {
					// don't stretch above default
					if (cardSpacing >= 10) {
						cardSpacing = 10;
						break;
					}
					cardSpacing++;
					maxHeight = (((maxSize - 1) * cardSpacing) + SolitaireCanvas.cardFaces[cards[0].imageIndex]
							.getHeight());
				}
				// by this time, too much or just right, back off and move on
				if (rowY[0] + maxHeight > boundary) {
					cardSpacing--;
				}
			}
		}

		// reapply
		for (int i = 0; i < columns.length; i++) {
			int nextY = rowY[0];
			for (Enumeration en = columns[i].elements(); en
					.hasMoreElements();) {
				Card c = (Card) en.nextElement();
				c.y = nextY;
				nextY += cardSpacing; // next yoffset
			}
		}

		// reapply held cards as well
		int nextY = 0;
		// Held cards follow the last card of the target column. When held in the free cells they
		// keep their current y.
		if (!selecting) {
			if (columns[cursorColumn].size() <= 0) {
				nextY = rowY[cursorColumn];
			} else {
				// get last card in column, next y offset
				Card c = (Card) columns[cursorColumn]
						.lastElement();
				nextY = c.y + cardSpacing;
			}
		} else if (picked.size() > 0) { // selecting and picked cards
			Card c = (Card) picked.firstElement();
			nextY = c.y;
		} else {
			nextY = rowY[0];
		}

		Card c;
		for (int i = 0; i < picked.size(); i++) {
			c = (Card) picked.elementAt(i);
			c.y = nextY;
			nextY += cardSpacing;
		}

	}

	// attempt to move the held cards onto a specific column
	private final boolean tryMoveToColumn(int col) {
		// Only moves the held cards on screen, 2 pixels right of the column. They join the column
		// when the select key drops them in handleKeys. The column's last card must be of the
		// other color and one rank above the first held card. An empty column takes any stack
		// within the limit.
		boolean success = false;
		Card c = null;

		// movable cards: (free cells left + 1) * 2^(empty columns other than the target)
		int open = 0;
		int count = 1;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].size() <= 0) {
				open++;
			}
			if (i == col && columns[i].size() <= 0) {
				open--;
			}
		}
		for (int i = 0; i < open; i++) {
			count *= 2;
		}
		int safeMoves = (4 - freeCells.size() + 1) * count;
		int size = picked.size();
		int nextY;

		// Refans with the held cards counted on the target, so the positions below use the new
		// spacing.
		layoutColumns(col, selecting);

		// Dropping back onto the column the cards came from is always allowed, whatever the rules.
		// cancelPending is set when the card came from a free cell, where pickedFrom is a cell
		// index rather than a column, so this test must be skipped then.
		if (!cancelPending && col == pickedFrom) {
			// layout cards back in deck!
			if (columns[col].size() <= 0) {
				nextY = rowY[cursorColumn];
			} else {
				// get last card in column, next y offset
				c = (Card) columns[col].lastElement();
				nextY = c.y + cardSpacing;
			}
			for (int i = 0; i < picked.size(); i++) {
				c = (Card) picked.elementAt(i);
				c.y = nextY;
				nextY += cardSpacing; // next row yoffset
				c.x = columnX[col] + 2; // same column x
			}
			relayoutFreeCells();
			cursorIndex = columns[col].size();
			c = (Card) picked.firstElement();
			focusCard(c);
			success = true;
			selecting = false;
		} else if (size <= safeMoves) {
			if (columns[col].size() > 0) // nonempty test
			{
				c = (Card) columns[col].lastElement();
				nextY = c.y + cardSpacing;
				Card firstCard = (Card) picked.firstElement();
				if (c.color != firstCard.color && c.rank - 1 == firstCard.rank) {
					// success
					for (int i = 0; i < picked.size(); i++) {
						c = (Card) picked.elementAt(i);
						c.y = nextY;
						nextY += cardSpacing;
						c.x = columnX[col] + 2; // same column x
					}
					relayoutFreeCells();
					cursorIndex = columns[col].size();
					c = (Card) picked.firstElement();
					focusCard(c);
					success = true;
					selecting = false;
				}
				// else.. failure: return false
			} else {
				// empty column takes any card
				nextY = rowY[col];
				for (int i = 0; i < picked.size(); i++) {
					c = (Card) picked.elementAt(i);
					c.y = nextY;
					nextY += cardSpacing;
					c.x = columnX[col] + 2; // same column x
				}
				relayoutFreeCells();
				cursorIndex = -1;
				c = (Card) picked.firstElement();
				focusCard(c);
				success = true;
				selecting = false;
			}
		}

		// leave fixed up
		if (success) {
			layoutColumns(col, selecting);
		}
		return success;
	}

	/**
	 * Left and right try the nearest column first and wrap around, reaching the cursor's own
	 * column last. If no column takes the cards, they fall back to a free cell. Top scans from
	 * column 0 and has no free-cell fallback.
	 */
	private final void moveSelectionTo(byte dir) {
		boolean moved = false;

		// toss into nearest column on side
		switch (dir) {
		case 0: // left
		{
			for (int i = cursorColumn - 1; i >= 0; i--) {
				moved = tryMoveToColumn(i);
				if (moved) {
					movedByAuto = true;
					cursorColumn = i;
					break;
				}
			}
			// nothing works, wrap around from the last column
			if (!moved) {
				for (int i = columns.length - 1; i >= cursorColumn; i--) {
					moved = tryMoveToColumn(i);
					if (moved) {
						movedByAuto = true;
						cursorColumn = i;
						break;
					}
				}
			}
			if (!moved) {
				moveHeldToFreeCell();
			}
			break;

		}
		case 1: // right
		{
			for (int i = cursorColumn + 1; i < columns.length; i++) {
				moved = tryMoveToColumn(i);
				if (moved) {
					movedByAuto = true;
					cursorColumn = i;
					break;
				}
			}
			if (!moved) {
				for (int i = 0; i <= cursorColumn; i++) {
					moved = tryMoveToColumn(i);
					if (moved) {
						movedByAuto = true;
						cursorColumn = i;
						break;
					}
				}
			}
			if (!moved) {
				moveHeldToFreeCell();
			}
			break;

		}
		case 2: // top
		{
			for (int i = 0; i <= cursorColumn; i++) {
				moved = tryMoveToColumn(i);
				if (moved) {
					movedByAuto = true;
					cursorColumn = i;
					break;
				}
			}
			if (!moved) {
				for (int i = cursorColumn + 1; i < columns.length; i++) {
					moved = tryMoveToColumn(i);
					if (moved) {
						movedByAuto = true;
						cursorColumn = i;
						break;
					}
				}
			}
			break;

		}
		case 3: // free cell
		{
			moveHeldToFreeCell();
			break;

		}
		}
	}

	/**
	 * Only positions the card at the next open cell, 2 pixels right; it joins freeCells when
	 * dropped. selecting is set so the drop in handleKeys takes the free-cell branch.
	 */
	private final void moveHeldToFreeCell() {
		// move to first available free cell
		Card c = null;

		// only 1 card selected from a column, and a free cell open
		if (picked.size() == 1 && !selecting && freeCells.size() < 4) {
			c = (Card) picked.lastElement();
			c.x = columnX[freeCells.size()] + 2; // top x's, 2 offset for shift
													// select
			c.y = topY;
			selecting = true; // cursor now targets the card in the free cells
			cursorColumn = freeCells.size(); // the cell it shows in
			focusCard(c);
			this.cursorIndex = -1;
			movedByAuto = true;
		}
	}

	/**
	 * Only the cell under the cursor is used. elementAt throws on an empty cell past the packed
	 * cards, and the catch leaves nothing picked.
	 */
	private final void pickUpFromFreeCell() {
		Card c;
		// pick up the card under the cursor in the free cells
		if (freeCells.size() > 0)
		{
			for (int i = 3; i >= 0; i--) {
				try {
					if (i == cursorColumn) {
						c = (Card) freeCells.elementAt(i);
					} else {
						// not the selected cell
						continue;
					}

					c = (Card) freeCells.elementAt(i);
					c.x += 2; // shift select
					picked.addElement(c);
					freeCells.removeElementAt(i);
					pickedFrom = i;
					movedByAuto = false;
					setState((byte) 3);
					return;

				} catch (Exception e) {
					// can't find selected card here, try next one
				}
			}
		}
	}

	/**
	 * Repeats until a pass moves nothing. Each repeat took at least one card off, so there are at
	 * most 52 repeats. Aces always go; other cards only when isSafeToSend allows.
	 */
	private final void autoMoveToFoundation() {
		Vector active = new Vector();
		boolean movedCard = false;
		Card c = null;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].size() > 0) {
				c = (Card) columns[i].lastElement();
				if (c.rank == 0) { // is an ace, guaranteed acceptance
					if (sendToSuitPile(c)) {
						columns[i].removeElement(c);
						if (cursorColumn == i && !selecting)
							selectColumn(i);
						movedCard = true;
					}
				} else {
					// only move when it is safe to do so
					if (isSafeToSend(c)) {
						if (sendToSuitPile(c)) {
							columns[i].removeElement(c);
							if (cursorColumn == i && !selecting)
								selectColumn(i);
							movedCard = true;
						}
					}
				}
			}
		}
		// if free cells have cards, check them
		if (freeCells.size() > 0) {
			for (Enumeration en = freeCells.elements(); en
					.hasMoreElements();) {
				c = (Card) en.nextElement();
				if (c.rank == 0) { // is an ace, guaranteed acceptance
					if (sendToSuitPile(c)) {
						freeCells.removeElement(c);
						relayoutFreeCells();
						movedCard = true;
					}
				} else {
					// only move when it is safe to do so
					if (isSafeToSend(c)) {
						if (sendToSuitPile(c)) {
							freeCells.removeElement(c);
							relayoutFreeCells();
							movedCard = true;
						}
					}
				}
			}
		}
		if (movedCard) {
			// repeat
			autoMoveToFoundation();
		}
	}

	/**
	 * An empty column puts the cursor in its header, with cursorIndex -1.
	 */
	private final void selectColumn(int column) {
		// move cursor to top of particular column
		Card c;
		if (columns[column].size() > 0) {
			c = (Card) columns[column].lastElement();
			// cursorIndex is index of last card in a column, or -1 in header

			focusCard(c);
			cursorIndex = columns[column].size() - 1;
		} else {
			cursorX = columnX[column]
					+ SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth()
					- 2;
			cursorY = rowY[column] + 2;
			cursorIndex = -1;
		}
		cursorColumn = column;
	}

	/**
	 * Sends cards from the bottom up while each is accepted, and stops at the first refusal.
	 */
	private final void moveStackDown() {
		// send cards from the bottom of the column to the suit piles
		Card c;
		if (columns[cursorColumn].size() > 0) {
			for (int i = columns[cursorColumn].size() - 1; i >= 0; i--) {
				c = (Card) columns[cursorColumn].elementAt(i);
				if (sendToSuitPile(c)) {
					// success!
					columns[cursorColumn].removeElement(c);
					selectColumn(cursorColumn);
				} else {
					return;
				}
			}
		}
	}

	private final void moveFreeCellCards() {
		// send the selected free cell's card to its suit pile
		Card c;
		if (freeCells.size() > 0) {
			for (int i = freeCells.size() - 1; i >= 0; i--) {
				c = (Card) freeCells.elementAt(i);
				if (i == cursorColumn) {
					if (sendToSuitPile(c)) {
						freeCells.removeElementAt(i);
						relayoutFreeCells();
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * While cards are held the left soft key is blank; the tutorial leaves the labels alone.
	 */
	private final void setState(byte newState) {
		switch (newState) {
		case 0: {
			if (this.mode != 1) {
				if (selecting)
					canvas.setSoftKeyLabels(softKeys[2],
						softKeys[1]);
				else
					canvas.setSoftKeyLabels(softKeys[0],
							softKeys[1]);
			}
			break;
		}
		case 3: {
			if (this.mode != 1) {
				canvas.setSoftKeyLabels("", softKeys[1]);
			}
			break;
		}
		default:
			break;

		}
		super.state = newState;
	}

	/**
	 * Even steps play their key script a little per call, from keyIndex, and set stepReady. The
	 * others set up the next step and advance at once. stepTarget records the last set-up step for
	 * skipTutorial.
	 */
	public final void update() {
		try {
			switch (this.tutorialStep) {
			case 0: {
				this.stepTarget = this.tutorialStep;
				this.stepReady = false;
				// deal out hand
				dealFromString(this.text
						.getString("STEP1INIT"));
				this.tutorialStep++;
				break;
			}
			case 1: {
				this.stepReady = false;
				this.keyIndex = 0;
				this.tutorialStep++;
				break;
			}
			case 2: {
				this.stepReady = true;
				this.keyIndex = playKeys(this.text.getString("STEP1KEYS"), this.keyIndex, this.instantFlight);
				break;
			}
			case 3: {
				this.stepTarget = this.tutorialStep;
				this.stepReady = false;
				this.keyIndex = 0;
				this.tutorialStep++;
				break;
			}
			case 4: {
				this.stepReady = true;
				this.keyIndex = playKeys(this.text.getString("STEP2KEYS"), this.keyIndex, this.instantFlight);
				break;
			}
			case 5: {
				this.stepTarget = this.tutorialStep;
				this.stepReady = false;
				this.keyIndex = 0;
				this.tutorialStep++;
				break;
			}
			case 6: {
				this.stepReady = true;
				this.keyIndex = playKeys(this.text.getString("STEP3KEYS"), this.keyIndex, this.instantFlight);
				break;
			}
			case 7: {
				this.stepTarget = this.tutorialStep;
				this.stepReady = false;
				this.keyIndex = 0;
				this.tutorialStep++;
				break;
			}
			case 8: {
				this.stepReady = true;
				this.keyIndex = playKeys(this.text.getString("STEP4KEYS"), this.keyIndex, this.instantFlight);
				break;
			}
			case 9: {
				this.stepTarget = this.tutorialStep;
				this.stepReady = false;
				this.keyIndex = 0;
				this.tutorialStep++;
				break;
			}
			case 10: {
				this.stepReady = true;
				this.keyIndex = playKeys(this.text.getString("STEP5KEYS"), this.keyIndex, this.instantFlight);
				break;
			}

			}
		} catch (Exception e) {
			System.out.println("Error: doTutorial() tutorialMode:"
					+ this.tutorialStep);
			e.printStackTrace();
		}
	}

	/**
	 * Ids run 1 to 52, thirteen to a suit: id 27 is suit 2, rank 0. layoutTableau reads all 52
	 * cards, so the string must list 52 ids. Unlike deal, the columns here keep a margin on each
	 * side.
	 */
	private final void dealFromString(String dealCards) {
		String[] ids = TextBundle.split(dealCards, ",");
		// deal out the test cards: ids 1-52, thirteen to a suit
		for (int i = 0; i < ids.length; i++) {
			// In case 0, id - 1 is below 13, so it is already the rank.
			switch (((Integer.parseInt(ids[i]) - 1)) / 13) {
			case 0:
				cards[i] = new Card((byte) 0, (byte) (Integer.parseInt(ids[i]) - 1),
						false);
				break;
			case 1:
				cards[i] = new Card((byte) 1, (byte) ((Integer.parseInt(ids[i]) - 1) % 13),
						false);
				break;
			case 2:
				cards[i] = new Card((byte) 2, (byte) ((Integer.parseInt(ids[i]) - 1) % 13),
						false);
				break;
			case 3:
				cards[i] = new Card((byte) 3, (byte) ((Integer.parseInt(ids[i]) - 1) % 13),
						false);
				break;

			}
		}

		cardBack = cardBacks[0];

		// layout all cells
		int colGap = (canvas.getWidth() - (SolitaireCanvas.cardFaces[cards[0].imageIndex]
				.getWidth() * 8 + margin * 2)) / 9;
		int rowGap = topY + 2 + SolitaireCanvas.cardFaces[cards[0].imageIndex].getHeight();
		int baseX = margin + colGap;
		// hold down left side and re-center
		for (int i = 0; i < columnX.length; i++) {
			columnX[i] = baseX; // multiples of card plus column gap
			baseX += colGap + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth();
			rowY[i] = rowGap;
		}
		for (int i = 0; i < this.slotX.length; i++) {
			this.slotX[i] = this.columnX[i + 4];
			this.slotY[i] = topY;
		}

		selecting = false; // a step replayed from the free cells starts on the columns
		layoutTableau();
		selectColumn(cursorColumn);
	}

	// advance step counter, leave the tutorial after the last step
	public final void advanceTutorial()
	{
		this.tutorialStep++;
		if(this.tutorialStep > 10)
		{
			this.canvas.changeState(SolitaireCanvas.FREE_CELL);
		}
	}
	// run through the steps up to the given one
	public final void skipTutorial(int targetStep) {
		// Replays from step 0 with flights landing at once, rebuilding the table from the first
		// deal. Example: targetStep 5 stops at step 4 with keyIndex 0, so the STEP2KEYS script
		// starts again from its first key. targetStep 0 leaves the tutorial.
		if (targetStep == 0) {
			this.canvas.changeState(SolitaireCanvas.FREE_CELL);
		}
		this.tutorialStep = 0;
		this.instantFlight = true;
		

		while (this.tutorialStep < targetStep - 1)
		{
			this.instantFlight = true;

			update();

			if (this.stepReady) {
				advanceTutorial();
			}
			// repeat to get multiple steps done
		}
		this.instantFlight = false;

	}

	public final void handleMenuKeys(int keyCode) {
		try {
			if ((keyCode & 1 << 22) != 0) {
				// skip to the step target once nothing is moving
				if (flying.size() > 0 || this.busy) {

				} else {
					if (this.stepReady) {
						skipTutorial(this.stepTarget);
					}
				}
			} else if ((keyCode & 1 << 21) != 0) {
				// advance a step when we can
				if (flying.size() > 0 || this.busy) {
					// cards are still moving: finish them at once
					if (this.stepReady) {
						this.instantFlight = true;
						update();
						this.instantFlight = false;
					}
				} else {
					// done wait/key event: next step
					if (this.stepReady) {
						advanceTutorial();
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Error: tutorialKeyProcess()");
			e.printStackTrace();
		}
	}

}
