/*
 * Plays Spider solitaire with 104 cards in ten tableau columns and eight foundations, in one-,
 * two- or four-suit form or as a scripted tutorial. A real game builds its piles, shuffles, deals
 * and then lets loadGame replace that deal with a saved game if one exists; the tutorial deals a
 * fixed order and steps through update. Input arrives through handleKeys, which works in two
 * states: state 0 moves a cursor over the columns and picks up a same-suit run, and state 3
 * carries the held cards in selection to a column that accepts them and drops them there.
 * Completed ace-to-king runs go into the flying list, which draw animates into the next
 * foundation, the one indexed by completedRuns. quit lands any flying cards and writes the whole
 * board to a record store named after the suit mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

final class SpiderGame
extends GameBase {

	/**
	 * gameType 0 to 2 starts a real game in that suit mode and 3 starts the tutorial; any other
	 * value leaves the piles unbuilt.
	 */
	public SpiderGame(SolitaireCanvas canvas, byte gameType) {
		super(canvas);
		switch (gameType) {
			case 0:
			case 1:
			case 2:
				this.mode = gameType;
				suitMode = gameType;
				columnX = new int[10];
				columnY = new int[10];
				cards = new Card[104];
				foundationX = new int[8];
				foundationY = new int[8];
				foundations = null;
				foundations = new Vector[8];
				for (int i = 0; i < foundations.length; i++)
					foundations[i] = new Vector();
				tableau = new Vector[10];
				for (int i = 0; i < tableau.length; i++)
					tableau[i] = new Vector();
				// dealCards needs the arrays above to exist already, since it lays them out, deals
				// into them and may overwrite them from a saved game.
				dealCards();
				try {
					this.textBundle = new TextBundle(canvas.midlet, canvas.textFilePath);
				} catch (Exception e) {
					System.out.println("Error in loading txt_en.txt in FreeCell class");
				}
				softKeys = textBundle.getStrings("spider_soft_keys");
				// The first label belongs to the deal key, so it is blank while the stock is
				// empty.
				if (this.stock.size() <= 0)
					canvas.setSoftKeyLabels("", softKeys[1]);
				else {
					canvas.setSoftKeyLabels(softKeys[0], softKeys[1]);
				}
				// Only the soft-key labels are needed from the bundle, so it is dropped once they
				// are read.
				textBundle = null;
				InputCanvas.setMode(1);
				return;

			// The tutorial does not call dealCards: update at step 0 resets the board and deals
			// the scripted order. softKeys stays unset in this mode, which is why setState skips
			// its label updates when suitMode is 3.
			case 3  :
					suitMode = gameType;
					this.mode = gameType;
					columnX = new int[10];
					columnY = new int[10];
					cards = new Card[104];
					foundationX = new int[8];
					foundationY = new int[8];
					foundations = null;
					foundations = new Vector[8];
					for (int i = 0; i < foundations.length; i++)
						foundations[i] = new Vector();
					tableau = new Vector[10];
					for (int i = 0; i < tableau.length; i++)
						tableau[i] = new Vector();
					tutorialText = loadTextBundle(2);
					canvas.setSoftKeyLabels(tutorialText.getStrings("SOFTKEYS")[1], tutorialText.getStrings("SOFTKEYS")[0]);
					tutorialActive = true;
					update();
				break;
			default:
				break;
		}
	}

	/**
	 * Serialises the game so that loadGame can rebuild it: the time, the suit mode, the pile
	 * sizes, every card's fields, and then each pile, which loadGame reads back as int indices
	 * into cards.
	 */
	public final void quit() {
		try {
			// State 3 means cards are held, and key 32 is that state's drop bit (0x20). The held
			// list is not written, so it is first dropped into the column under the cursor.
			if (state == 3) handleKeys(32);
			// the save has no place for cards in flight
			landFlying(foundations, foundationX, foundationY, completedRuns);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			out.writeLong(elapsedTime);
			out.writeByte(suitMode);
			// The sizes come first so that loadGame knows how many indices to read for each pile.
			// The order stock, eight foundations, ten columns must match the reader.
			out.writeInt(stock.size());
			int i;
			for (i = 0; i < foundations.length; i++)
				out.writeInt(foundations[i].size());
			for (i = 0; i < tableau.length; i++)
				out.writeInt(tableau[i].size());
			for (i = 0; i < cards.length; i++) {
				out.writeByte(cards[i].suit);
				out.writeByte(cards[i].rank);
				out.writeInt(cards[i].imageIndex);
				out.writeBoolean(cards[i].faceUp);
				out.writeInt(cards[i].x);
				out.writeInt(cards[i].y);
			}
			writeCards(stock, out);
			for (i = 0; i < foundations.length; i++)
				writeCards(foundations[i], out);
			for (i = 0; i < tableau.length; i++)
				writeCards(tableau[i], out);
			out.flush();
			byte[] bytes = byteStream.toByteArray();
			out.close();
			// There is one store per suit mode, so each variant keeps its own saved game in record
			// 1.
			this.recordStore = RecordStore.openRecordStore(this.recordStorePrefix + suitMode, true);
			try {
				this.recordStore.setRecord(1, bytes, 0, bytes.length);
			} catch (InvalidRecordIDException e) {
				// setRecord throws this exception when the store is new and has no record 1 yet.
				// addRecord then creates the record, which takes id 1 in a fresh store.
				this.recordStore.addRecord(bytes, 0, bytes.length);
			} finally {
				this.recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("Error in saveGame() of Spider");
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the board from record 1 of this suit mode's store. With no record, it closes the
	 * store and returns, leaving the fresh deal in place.
	 */
	public final void loadGame() {
		try {
			int stockSize = 0;
			int[] foundationSizes = new int[foundations.length];
			int[] tableauSizes = new int[tableau.length];
			this.recordStore = null;
			this.recordStore = RecordStore.openRecordStore(this.recordStorePrefix + suitMode, true);
			int index = 0;
			DataInputStream in;
			try {
				byte[] bytes = this.recordStore.getRecord(1);
				in = new DataInputStream(new ByteArrayInputStream(bytes));
			} catch (Exception e) {
				this.recordStore.closeRecordStore();
				return;
			}
			elapsedTime = in.readLong();
			suitMode = in.readByte();
			stockSize = in.readInt();
			int i;
			for (i = 0; i < foundationSizes.length; i++)
				foundationSizes[i] = in.readInt();
			for (i = 0; i < tableauSizes.length; i++)
				tableauSizes[i] = in.readInt();
			for (i = 0; i < cards.length; i++) {
				cards[i] = null;
				byte suit = in.readByte();
				byte rank = in.readByte();
				// The saved image index is read and discarded; the Card is rebuilt from suit, rank
				// and face only.
				in.readInt();
				boolean faceUp = in.readBoolean();
				cards[i] = new Card(suit, rank, faceUp);
				cards[i].x = in.readInt();
				cards[i].y = in.readInt();
			}
			this.stock.removeAllElements();
			for (i = 0; i < stockSize; i++) {
				index = in.readInt();
				// Each index points into cards, so the piles hold the very Card objects rebuilt
				// above.
				this.stock.addElement(cards[index]);
			}
			for (i = 0; i < foundations.length; i++)
				foundations[i].removeAllElements();
			for (i = 0; i < foundations.length; i++) {
				for (int n = 0; n < foundationSizes[i]; n++) {
					index = in.readInt();
					foundations[i].addElement(cards[index]);
					// completedRuns ends as the highest foundation that holds any card. Runs fill
					// the foundations from index 0 upward, so the next run goes to completedRuns +
					// 1. If every foundation is empty, it keeps its earlier value.
					completedRuns = i;
				}
			}
			for (i = 0; i < tableau.length; i++)
				tableau[i].removeAllElements();
			for (i = 0; i < tableau.length; i++) {
				for (int j = 0; j < tableauSizes[i]; j++) {
					index = in.readInt();
					tableau[i].addElement(cards[index]);
				}
			}
			in.close();
			this.recordStore.closeRecordStore();
			// a resumed game is consumed: quitting saves it again, a win leaves none
			RecordStore.deleteRecordStore(this.recordStorePrefix + suitMode);
		} catch (Exception e) {
			System.out.println("Error in loadGame() of Spider");
			e.printStackTrace();
		}
	}

	/**
	 * Mode 0 builds eight runs of suit 1, mode 1 four runs each of suits 0 and 1, and mode 2 two
	 * runs of each suit 0 to 3. Each inner loop gives ranks 0 to 12.
	 */
	private final void dealCards() {
		int i = 0;
		int j = 0;
		int cardIndex = 0;
		switch (suitMode) {
			case 0:
				for (i = 0; i < 8; i++)
					for (j = 0; j < 13; j++) {
						cards[cardIndex] = new Card((byte) 1, (byte) j, false);
						cardIndex += 1;
					}
				break;

			case 1 :
				for (i = 0; i < 4; i++)
					for (j = 0; j < 13; j++) {
						cards[cardIndex] = new Card((byte) 0, (byte) j, false);
						cardIndex += 1;
					}
				for (i = 0; i < 4; i++)
					for (j = 0; j < 13; j++) {
						cards[cardIndex] = new Card((byte) 1, (byte) j, false);
						cardIndex += 1;
					}
				break;

			case 2:
				for (i = 0; i < 2; i++) {
					for (j = 0; j < 13; j++) {
						cards[cardIndex] = new Card((byte) 0, (byte) j, false);
						cardIndex += 1;
					}
					for (j = 0; j < 13; j++) {
						cards[cardIndex] = new Card((byte) 1, (byte) j, false);
						cardIndex += 1;
					}
					for (j = 0; j < 13; j++) {
						cards[cardIndex] = new Card((byte) 2, (byte) j, false);
						cardIndex += 1;
					}
					for (j = 0; j < 13; j++) {
						cards[cardIndex] = new Card((byte) 3, (byte) j, false);
						cardIndex += 1;
					}
				}
				break;
			default:
				break;
		}
		cardBackIndex = cardBackIndices[0];
		// Spreads the leftover width over 11 gaps around ten columns, clamped to 0 on a narrow
		// screen. Example: a width of 240 with cards 20 wide gives (240 - 200) / 11 = 3.
		int deltaX = (canvas.getWidth() - SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getWidth() * 10) / 11;
		if (deltaX < 0)
			deltaX = 0;
		// Columns start 4 pixels below one card height, which leaves the top row for the stock and
		// the foundations.
		int y = 4 + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getHeight();
		// Centres the columns. With the example above, x = 3 + (240 - 10 * 23) / 2 = 8, so the
		// columns start at 8, 31, 54 and so on.
		int x = deltaX + (canvas.getWidth() - columnX.length * (deltaX + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getWidth())) / 2;
		for (i = 0; i < columnX.length; i++) {
			columnX[i] = x;
			x += deltaX + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getWidth();
			columnY[i] = y;
		}
		for (i = 0; i < foundationX.length; i++) {
			// The foundations sit over columns 2 to 9 at y = 2, level with the stock over column
			// 0.
			foundationX[i] = columnX[i + 2];
			foundationY[i] = 2;
		}
		shuffleCards();
		resetTableau();
		elapsedTime = 0;
		startTime = System.currentTimeMillis();
		loadGame();
		selectColumn(0);
	}

	/**
	 * Empties every pile and the held cards, then deals the cards array in its current order: 54
	 * cards to the tableau and 50 to the stock.
	 */
	private final void resetTableau() {
		int i = 0;
		int j = 0;
		int spacing = cardSpacing;
		int deltaY = 0;
		Card tmp = null;

		stock.removeAllElements();
		selection.removeAllElements();
		for (int k = 0; k < foundations.length; k++)
			foundations[k].removeAllElements();
		for (int k = 0; k < tableau.length; k++)
			tableau[k].removeAllElements();

		// the first 54 cards are dealt to the tableau, row by row
		for (; i < 54;) {
			// Ten cards go out per row. Five full rows use 50 cards, and the sixth row gives cards
			// 50 to 53 to columns 0 to 3, so those columns hold six cards and the others five.
			for (int m = 0; (m < 10) && (i < 54); m++) {
				cursorColumn = m;
				cards[i].x = columnX[m];
				// columnY holds the same value for every column, so j only cycles and each row
				// steps down by the spacing.
				cards[i].y = (columnY[j] + deltaY);
				cards[i].turnFaceDown();
				tableau[m].addElement(cards[i]);
				i++;
			}
			deltaY += spacing;
			j++;
			if (j > 9)
				j = 0;
		}
		// The remaining cards stack face down at the stock position; a deal takes them from the
		// end of the vector.
		for (; i < cards.length; i++) {
			cards[i].x = columnX[0];
			cards[i].y = 2;
			cards[i].turnFaceDown();
			stock.addElement(cards[i]);
		}

		for (i = 0; i < tableau.length; i++) {
			tmp = (Card) tableau[i].lastElement();
			tmp.turnFaceUp();
		}
	}

	/**
	 * Places the cursor 2 pixels in from the card's right edge and 2 pixels below its top.
	 */
	public final void focusCard(Card c) {
		cursorX = (c.x + SolitaireCanvas.smallCardFaces[c.imageIndex].getWidth() - 2);
		cursorY = (c.y + 2);
	}

	/**
	 * An empty column sets cursorIndex to -1, which the pick-up key treats as nothing to take.
	 */
	private final void selectColumn(int column) {
		Card c;
		if (tableau[column].size() > 0) {
			c = (Card) tableau[column].lastElement();
			focusCard(c);
			cursorIndex = (tableau[column].size() - 1);
		} else {
			cursorX = (columnX[column] + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getWidth() - 2);
			cursorY = (columnY[column] + 2);
			cursorIndex = -1;
		}
		cursorColumn = column;
	}

	/**
	 * While a pause runs, nothing is drawn. The frame that finds pauseStart + pauseLength passed
	 * clears the flag but still draws nothing.
	 */
	public final void draw(Graphics g) {
		if (pausing) {
			if (System.currentTimeMillis() >= pauseStart + pauseLength)
				pausing = false;
			return;
		}
		
		// Painted in layers: columns, stock, foundations, held cards, then flying cards, so each
		// later layer covers the earlier ones. Anchor 20 is Graphics.TOP | LEFT, so x and y give
		// each card's top-left corner.
		for (int i = 0; i < tableau.length; i++) {
			Enumeration en = tableau[i].elements();
			Card c;
			while (en.hasMoreElements()) {
				c = (Card) en.nextElement();
				if (c.faceUp)
					g.drawImage(SolitaireCanvas.smallCardFaces[c.imageIndex], c.x, c.y, 20);
				else
					g.drawImage(SolitaireCanvas.smallCardBackground[cardBackIndex], c.x, c.y, 20);
			}
		}
		Enumeration en = this.stock.elements();
		Card c;
		while (en.hasMoreElements()) {
			c = (Card) en.nextElement();
			if (c.faceUp)
				g.drawImage(SolitaireCanvas.smallCardFaces[c.imageIndex], c.x, c.y, 20);
			else
				g.drawImage(SolitaireCanvas.smallCardBackground[cardBackIndex], c.x, c.y, 20);
		}
		for (int j = 0; j < foundations.length; j++) {
			en = foundations[j].elements();
			while (en.hasMoreElements()) {
				c = (Card) en.nextElement();
				g.drawImage(SolitaireCanvas.smallCardFaces[c.imageIndex], c.x, c.y, 20);
			}
		}
		en = selection.elements();
		while (en.hasMoreElements()) {
			c = (Card) en.nextElement();
			g.drawImage(SolitaireCanvas.smallCardFaces[c.imageIndex], c.x, c.y, 20);
		}
		if (flying.size() > 0) {
			paintFlyingCards(g);
			// After a win, the cursor and overlays stay off while the last cards are still flying.
			if (gameWonPending)
				return;
		}
		// Cursor image 1 marks that cards are being held.
		if (state != 3)
			g.drawImage(SolitaireCanvas.cursorImages[0], cursorX, cursorY, 20);
		else
			g.drawImage(SolitaireCanvas.cursorImages[1], cursorX, cursorY, 20);
		if (dialogActive)
			canvas.drawNameEntry(g);
		// Text appears only on the even steps 2 to 12, the ones that wait for the player.
		if ((suitMode == 3) && (tutorialActive)) {
			switch (tutorialStep) {
				case 2  :
						drawTutorialText(g, 200, 120, tutorialText.getString("STEP1TEXT"));
					break;
				case 4  :
						drawTutorialText(g, 200, 120, tutorialText.getString("STEP2TEXT"));
					break;
				case 6  :
						drawTutorialText(g, 200, 120, tutorialText.getString("STEP3TEXT"));
					break;
				case 8  :
						drawTutorialText(g, 200, 120, tutorialText.getString("STEP4TEXT"));
					break;
				case 10 :
						drawTutorialText(g, 200, 120, tutorialText.getString("STEP5TEXT"));
					break;
				case 12 :
						drawTutorialText(g, 200, 120, tutorialText.getString("STEP6TEXT"));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Draws each flying card and moves it one step per frame. A card that has reached its target
	 * joins foundation completedRuns, the same one sendRunToFoundation aimed it at.
	 */
	private final void paintFlyingCards(Graphics g) {
		Card c;
		for (int i = 0; i < flying.size(); i++) {
			c = (Card) flying.elementAt(i);
			g.drawImage(SolitaireCanvas.smallCardFaces[c.imageIndex], c.x, c.y, 20);
			if ((c.x == c.targetX) && (c.y == c.targetY)) {
				c.x = foundationX[completedRuns];
				c.y = foundationY[completedRuns];
				foundations[completedRuns].addElement(c);
				// When the card at the end of the flying list lands, the columns are respaced for
				// the now shorter column.
				if (c == flying.lastElement())
					relayout(cursorColumn, false);
				flying.removeElement(c);
				i--; // the next card has taken its place
				putKingOnTop(completedRuns);
				// A finished set of foundations opens name entry on a new high score; otherwise it
				// switches to the score screen and sets gameWonPending.
				if (isComplete(foundations)) {
					if (canvas.checkNewHighScore(SolitaireCanvas.spiderScoreKey)) {
						canvas.setupNameEntryPanel(30, 30, canvas.getWidth() - 60, canvas.getHeight() - 100, SolitaireCanvas.spiderScoreKey);
						dialogActive = true;
					}
					else {
						canvas.changeState(SolitaireCanvas.SHOW_SCORE);
						gameWonPending = true;
					}
				}
			}
			else {
				c.moveTowardTarget();
			}
		}
	}

	/**
	 * Called after every landing. Below 13 cards it does nothing; at 13 or more it moves the
	 * highest king in the pile to the end, so that king is painted over the rest.
	 */
	private final void putKingOnTop(int pile) {
		Card c = null;
		if (foundations[pile].size() >= 13) {
			System.out.println("Sorting...");
			// bring the king of the finished run to the top of the foundation
			for (int i = foundations[pile].size() - 1; i >= 0; i--) {
				c = (Card) foundations[pile].elementAt(i);
				if (c.rank == 12) {
					foundations[pile].removeElementAt(i);
					foundations[pile].addElement(c);
					break;
				}
			}
		}
	}

	/**
	 * When the canvas has raised its cheat flag, this clears the flag and ends the game as a win,
	 * just as a completed set of foundations does.
	 */
	public final void handleCheat() {
		if (canvas.cheatActivated) {
			canvas.cheatActivated = false;
			if (canvas.checkNewHighScore(SolitaireCanvas.spiderScoreKey)) {
				canvas.setupNameEntryPanel(30, 30, canvas.getWidth() - 60, canvas.getHeight() - 100, SolitaireCanvas.spiderScoreKey);
				dialogActive = true;
			}
			else {
				canvas.changeState(SolitaireCanvas.SHOW_SCORE);
				gameWonPending = true;
			}
		}
	}

	/**
	 * Entering state 0 first sends off any completed run, then shows the deal label only when the
	 * stock has cards and no column is empty. Entering state 3 hides the deal label while cards
	 * are held.
	 */
	private final void setState(byte newState) {
		switch (newState) {
			case 0 :
				completeRuns();
				if (suitMode != 3) {
					if (stock.size() <= 0)
						canvas.setSoftKeyLabels("", softKeys[1]);
					else {
						canvas.setSoftKeyLabels(softKeys[0], softKeys[1]);
					}
					// no deal while a column is empty
					for (int i = 0; i < tableau.length; i++) {
						if (tableau[i].size() <= 0) {
							canvas.setSoftKeyLabels("", softKeys[1]);
							break;
						}
					}
				}
				break;
			case 3 :
				if (suitMode != 3)
					canvas.setSoftKeyLabels("", softKeys[1]);
				break;
			default:
				break;
		}
		state = newState;
	}

	/**
	 * Deals fresh from the same cards and, unlike dealCards, never reads the saved game.
	 */
	public final void restart() {
		resetBoard();
		shuffleCards();
		resetTableau();
		elapsedTime = 0;
		startTime = System.currentTimeMillis();
		selectColumn(0);
		setState((byte) 0);
	}

	/**
	 * True only when the card above the cursor is face up, of the same suit and one rank higher,
	 * so the cursor climbs only along a same-suit run. Example: rank 4 of suit 1 under rank 5 of
	 * suit 1 gives true. An empty column resets cursorIndex to -1.
	 */
	private final boolean hasRunAbove() {
		Card c;
		if ((tableau[cursorColumn].size() > 0) && (cursorIndex - 1 >= 0)) {
			c = (Card) tableau[cursorColumn].elementAt(cursorIndex);
			Card above = (Card) tableau[cursorColumn].elementAt(cursorIndex - 1);
			if ((above.rank == c.rank + 1) && (above.suit == c.suit) && (above.faceUp == true))
				return true;
		} else if (tableau[cursorColumn].size() <= 0) {
			cursorIndex = -1;
		}
		return false;
	}

	/**
	 * False on the column's top card and on an empty column.
	 */
	private final boolean canMoveCursorDown() {
		if ((tableau[cursorColumn].size() > 0) && (cursorIndex != tableau[cursorColumn].size() - 1))
			return true;
		else
			return false;
	}

	/**
	 * Sends off every column whose top 13 cards are ace to king of one suit, all face up. Only
	 * columns with at least 13 cards and an ace on top are examined.
	 */
	private final void completeRuns() {
		int i = 0;
		int mark = 0;
		int runMatch = 0;
		Card tmp = null;
		for (i = 0; i < tableau.length; i++) {
			if (tableau[i].size() >= 13) {
				tmp = (Card) tableau[i].lastElement();
				mark = 1;
				runMatch = 0;
				if (tmp.rank == 0) {
					// Walks down from the card under the ace. Each pass checks that tmp has rank
					// runMatch and that the card below it shares its suit and is face up, so the
					// ace must be 0, the next card 1, and so on.
					int q = tableau[i].size() - 2;
					for (int l = 1; l < 13; q--) {
						Card tmp2 = (Card) tableau[i].elementAt(q);
						if ((tmp.rank != runMatch) || (tmp.suit != tmp2.suit) || (tmp2.faceUp != true)) {
							mark = 0;
							break;
						}
						l++;
						runMatch++;
						tmp = tmp2;
					}
					// After 12 passes, tmp is the 13th card from the top and runMatch is 12, so
					// this requires a king.
					if ((mark != 0) && (tmp.rank == runMatch))
						sendRunToFoundation(i);
				}
			}
		}
	}

	/**
	 * completedRuns is raised first, so runs fill foundations 0, 1, 2 in turn. The 13 top cards,
	 * ace first and king last, leave the column for the flying list aimed at that foundation.
	 */
	private final void sendRunToFoundation(int column) {
		completedRuns++;
		for (int i = 0; i < 13; i++) {
			Card tmp = (Card) tableau[column].lastElement();
			tmp.setTarget(foundationX[completedRuns], foundationY[completedRuns]);
			flying.addElement(tmp);
			tableau[column].removeElement(tmp);
		}
		if (tableau[column].size() > 0) {
			Card tmp = (Card) tableau[column].lastElement();
			tmp.turnFaceUp();
		}
		selectColumn(column);
	}

	/**
	 * Counts filled foundations from index 0, stopping at the first empty one. With seven or more
	 * filled and no face-down card in any column, it sets gameWon, which from then on blocks the
	 * menu key in handleKeys.
	 */
	public final void checkWin() {
		int won = 0;
		int filled = 0;
		for (int i = 0; i < foundations.length && foundations[i].size() > 0; i++)
			filled++;
		if (filled >= 7) {
			won = 1;
			for (int i = 0; i < tableau.length; i++) {
				Enumeration en = tableau[i].elements();
				while (en.hasMoreElements()) {
					Card c = (Card) en.nextElement();
					if (!c.faceUp) {
						won = 0;
						break;
					}
				}
				if (won == 0)
					break;
			}
		}
		if (won != 0) {
			gameWon = true;
			canvas.setCommand(1, "");
		}
	}

	/**
	 * While name entry is open, it takes every key. Otherwise, the cheat check, the win check and
	 * the play timer run before each key, and the key then acts by state.
	 */
	public final void handleKeys(int keys) {
		if (dialogActive) {
			canvas.handleNameEntryKeys();
			return;
		}
		handleCheat();
		if (mode != 3)
			checkWin();
		if (suitMode != 3)
			countPlayTime();
		Card c;
		// In the tutorial with instantMoves set, cards in flight land at once instead of
		// animating.
		if ((instantMoves) && (suitMode == 3) && (flying.size() > 0)) {
			landFlying(foundations, foundationX, foundationY, completedRuns);
		}
		// Bit 22 opens the in-game menu unless the game is won. The current soft-key labels are
		// kept first, as empty strings when a command is absent.
		if ((!gameWon) && ((keys & 1 << 22) != 0)) {
			if (canvas.leftCommand == null) {
				savedLeftLabel = "";
			}
			else {
				savedLeftLabel = canvas.leftCommand.getLabel();
			}
			if (canvas.rightCommand == null) {
				savedRightLabel = "";
			}
			else {
				savedRightLabel = canvas.rightCommand.getLabel();
			}
			canvas.changeState(SolitaireCanvas.INGAME_MENU);
			return;
		}
		switch (state) {
			case 0  :
				if ((keys & 0x800) != 0)
					return;
				// Bit 21 deals one stock card face up onto each of the ten columns, but only when
				// the stock has at least 9 cards and no column is empty.
				if ((keys & 1 << 21) != 0) {
					if (this.stock.size() < 9)
						return;
					boolean emptyColumns = false;
					for (int i = 0; i < tableau.length; i++)
						if (tableau[i].size() <= 0)
							emptyColumns = true;
					if (emptyColumns == false) {
						for (int i = 0; i < tableau.length; i++) {
							Card tmp2 = (Card) this.stock.lastElement();
							Card tmp = (Card) tableau[i].lastElement();
							tmp2.x = columnX[i];
							tmp2.y = (tmp.y + cardSpacing);
							tmp2.turnFaceUp();
							tableau[i].addElement(tmp2);
							this.stock.removeElement(tmp2);
						}
						relayout(cursorColumn, false); // the longest column stays on screen
						selectColumn(cursorColumn);
						// A dealt card can complete a run, and setState is not called on this
						// path, so runs are checked here.
						completeRuns();
						if (suitMode != 3) {
							if (this.stock.size() <= 0)
								canvas.setSoftKeyLabels("", softKeys[1]);
							else
								canvas.setSoftKeyLabels(softKeys[0], softKeys[1]);
						}
					}
					return;
				}
				// Right (bit 18 or 0x40) and left (bit 16 or 0x10) wrap around the ten columns.
				if ((keys & (1 << 18 | 0x40)) != 0) {
					this.cursorColumn += 1;
					if (this.cursorColumn >= tableau.length)
						this.cursorColumn = 0;
					selectColumn(cursorColumn);
					return;
				}
				if ((keys & (1 << 16 | 0x10)) != 0) {
					this.cursorColumn -= 1;
					if (this.cursorColumn < 0)
						this.cursorColumn = (tableau.length - 1);
					selectColumn(cursorColumn);
					return;
				}
				// Up (bit 17 or 0x4) extends the pick to the card above only along a run; down
				// (bit 19 or 0x100) moves back toward the top card.
				if ((keys & (1 << 17 | 0x4)) != 0) {
					if (hasRunAbove()) {
						cursorIndex -= 1;
						focusCard((Card) tableau[cursorColumn].elementAt(cursorIndex));
						return;
					}
				} else if ((keys & (1 << 19 | 0x100)) != 0) {
					if (canMoveCursorDown()) {
						cursorIndex += 1;
						focusCard((Card) tableau[cursorColumn].elementAt(cursorIndex));
						return;
					}
				} else if ((keys & (1 << 20 | 0x20)) != 0) {
					if (cursorIndex == -1)
						return;
					for (int i = cursorIndex; i < tableau[cursorColumn].size(); i++) {
						c = (Card) tableau[cursorColumn].elementAt(i);
						c.x += 2;
						selection.addElement(c);
					}
					for (int i = tableau[cursorColumn].size() - 1; i >= cursorIndex; i--) {
						c = (Card) tableau[cursorColumn].elementAt(i);
						tableau[cursorColumn].removeElement(c);
					}
					sourceColumn = cursorColumn;
					selectionMoved = false;
					setState((byte) 3);
				}
				break;
			case 3  :
				// Left and right move the held cards to the next column that accepts them, and
				// relayout respaces every column with the held cards counted in.
				if ((keys & (1 << 18 | 0x40)) != 0) {
					moveCursor((byte) 1);
					relayout(cursorColumn, false);
					if (selection.size() > 0)
						focusCard((Card) selection.firstElement());
				} else if ((keys & (1 << 16 | 0x10)) != 0) {
					moveCursor((byte) 0);
					relayout(cursorColumn, false);
					if (selection.size() > 0)
						focusCard((Card) selection.firstElement());
				} else if ((keys & (1 << 20 | 0x20)) != 0) {
					int y;
					if (tableau[cursorColumn].size() <= 0)
						y = columnY[cursorColumn];
					else {
						c = (Card) tableau[cursorColumn].lastElement();
						y = c.y + cardSpacing;
					}
					for (int i = 0; i < selection.size(); i++) {
						c = (Card) selection.elementAt(i);
						c.y = y;
						y += cardSpacing;
						c.x = columnX[cursorColumn];
						tableau[cursorColumn].addElement(c);
					}
					selection.removeAllElements();
					selectColumn(cursorColumn);
					// The source column turns up its new top card. On a drop back into the same
					// column, that card is the first held card, which is already face up.
					if ((sourceColumn != -1) && (tableau[sourceColumn].size() > 0)) {
						c = (Card) tableau[sourceColumn].lastElement();
						c.turnFaceUp();
					}
					setState((byte) 0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fits the tallest column, counting the held cards over column, above the canvas's last text
	 * line by resizing cardSpacing. It then restacks every column with that spacing and places the
	 * held cards below column's top card.
	 */
	public final void relayout(int column, boolean selecting) {
		int maxCards = 0;
		int largestColumn = 0;
		for (int i = 0; i < tableau.length; i++) {
			int size = tableau[i].size();
			if ((selection.size() > 0) && (i == column))
				size += selection.size();
			if (size > maxCards) {
				largestColumn = i;
				maxCards = size;
			}
		}
		// Returns early when the tallest column has no cards of its own, for example when every
		// column is empty.
		if (tableau[largestColumn].size() <= 0)
			return;
		int height = (maxCards - 1) * cardSpacing + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getHeight();
		int bottom = canvas.getHeight() - InputCanvas.lineHeight;

		// shrink or grow the vertical card spacing so the longest column fits on screen
		if (columnY[0] + height > bottom) {
			// Example: columnY[0] = 34, cards 30 high, bottom 300 and 30 cards. A spacing of 10
			// gives 34 + 320 = 354, which is too tall; 9 gives 325 and 8 gives 296, which fits, so
			// the spacing becomes 8.
			for (; columnY[0] + height >= bottom; height = (maxCards - 1) * cardSpacing + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getHeight())
				cardSpacing -= 1;
		}
		else if ((cardSpacing < 10) && (columnY[0] + (maxCards - 1) * (cardSpacing + 1) + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getHeight() < bottom)) {
			for (; columnY[0] + height < bottom; height = (maxCards - 1) * cardSpacing + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getHeight()) {
				if (cardSpacing >= 10) {
					cardSpacing = 10;
					break;
				}
				cardSpacing += 1;
			}
			if (columnY[0] + height > bottom)
				cardSpacing -= 1;
		}
		int y;
		for (int i = 0; i < tableau.length; i++) {
			y = columnY[0];
			Enumeration en = tableau[i].elements();
			while (en.hasMoreElements()) {
				Card c = (Card) en.nextElement();
				c.y = y;
				y += cardSpacing;
			}
		}
		if (tableau[column].size() <= 0)
			y = columnY[column];
		else {
			Card c = (Card) tableau[column].lastElement();
			y = c.y + cardSpacing;
		}
		for (int i = 0; i < selection.size(); i++) {
			Card c = (Card) selection.elementAt(i);
			c.y = y;
			y += cardSpacing;
		}
	}

	/**
	 * Accepts the held cards on an empty column, on the source column, or when the column's top
	 * card is one rank above the first held card, in any suit. Example: top rank 7 with held rank
	 * 6 gives true. On success, only the positions and the cursor change; the cards join the
	 * column on the drop.
	 */
	private final boolean tryDropStack(int column) {
		Card first = null;
		boolean success = false;
		Card c = null;
		int y = 0;
		if (tableau[column].size() > 0) {
			Card last = (Card) tableau[column].lastElement();
			y = last.y + cardSpacing;
			first = (Card) selection.firstElement();
			if ((last.rank - 1 == first.rank) || (column == sourceColumn)) {
				for (int k = 0; k < selection.size(); k++) {
					c = (Card) selection.elementAt(k);
					c.y = y;
					y += cardSpacing;
					c.x = (columnX[column] + 2);
				}
				focusCard((Card) selection.firstElement());
				success = true;
			}
		} else {
			y = columnY[column];
			for (int k = 0; k < selection.size(); k++) {
				c = (Card) selection.elementAt(k);
				c.y = y;
				y += cardSpacing;
				c.x = (columnX[column] + 2);
			}
			focusCard((Card) selection.firstElement());
			success = true;
		}
		return success;
	}

	/**
	 * Direction 0 searches left from the nearest column, then wraps from the rightmost down to
	 * just right of the cursor; direction 1 mirrors this. The cursor's own column is never tried,
	 * and if no column accepts, the cursor and the held cards stay where they are.
	 */
	private final void moveCursor(byte cursorDirection) {
		int i = 0;
		int j = 0;
		switch (cursorDirection) {
			case 0 :
				j = 0;
				for (i = this.cursorColumn - 1; i >= 0; i--) {
					if (tryDropStack(i)) {
						selectionMoved = true;
						j = 1;
						this.cursorColumn = i;
						break;
					}
				}
				if (j == 0)
					for (i = tableau.length - 1; i > this.cursorColumn; i--) {
						if (tryDropStack(i)) {
							selectionMoved = true;
							this.cursorColumn = i;
							return;
						}
					}
				break;
			case 1 :
				j = 0;
				for (i = this.cursorColumn + 1; i < tableau.length; i++) {
					if (tryDropStack(i)) {
						selectionMoved = true;
						j = 1;
						this.cursorColumn = i;
						break;
					}
				}
				if (j == 0)
					for (i = 0; i < this.cursorColumn; i++) {
						if (tryDropStack(i)) {
							selectionMoved = true;
							this.cursorColumn = i;
							return;
						}
					}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the tutorial deck from 104 comma-separated codes. A code minus one below 52 gives
	 * suit 0, otherwise suit 1, and the rank is that value mod 13. Example: code 14 gives suit 0,
	 * rank 0; code 60 gives 59, so suit 1, rank 7.
	 */
	private final void dealFromString(String code) {
		String[] dealCodes = TextBundle.split(code, ",");
		for (int i = 0; i < 104; i++) {
			if (Integer.parseInt(dealCodes[i]) - 1 < 52)
				cards[i] = new Card((byte) 0, (byte) ((Integer.parseInt(dealCodes[i]) - 1) % 13), false);
			else
				cards[i] = new Card((byte) 1, (byte) ((Integer.parseInt(dealCodes[i]) - 1) % 13), false);
		}
		cardBackIndex = cardBackIndices[0];
		int deltaX = (canvas.getWidth() - SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getWidth() * 10) / 11;
		if (deltaX < 0)
			deltaX = 0;
		int y = 4 + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getHeight();
		// Unlike dealCards, the columns start at deltaX instead of being centred, and neither a
		// shuffle nor a saved game is applied, so the tutorial deal is fixed.
		int x = deltaX;
		for (int i = 0; i < columnX.length; i++) {
			columnX[i] = x;
			x += deltaX + SolitaireCanvas.smallCardFaces[cards[0].imageIndex].getWidth();
			columnY[i] = y;
		}
		for (int i = 0; i < foundationX.length; i++) {
			foundationX[i] = columnX[i + 2];
			foundationY[i] = 2;
		}
		resetTableau();
		this.selectColumn(0);
	}

	/**
	 * Step 0 and each odd step prepare the next step and move on to it. Each even step from 2 to
	 * 12 waits for the player and plays its key script through playKeys, which returns the script
	 * position kept in stepKeyCount. skipTarget records the last preparing step.
	 */
	public final void update() {
		try {
			switch (tutorialStep) {
				case 0 :
						skipTarget = tutorialStep;
						awaitingKey = false;
						resetBoard();
						this.dealFromString(tutorialText.getString("STEP1INIT"));
						tutorialStep = 1;
						break;
				case 1 :
						awaitingKey = false;
						stepKeyCount = 0;
						tutorialStep = 2;
						break;
				case 2 :
						awaitingKey = true;
						stepKeyCount = playKeys(tutorialText.getString("STEP1KEYS"), stepKeyCount, instantMoves);
						break;
				case 3 :
						skipTarget = this.tutorialStep;
						awaitingKey = false;
						stepKeyCount = 0;
						tutorialStep = 4;
						break;
				case 4 :
						awaitingKey = true;
						stepKeyCount = playKeys(tutorialText.getString("STEP2KEYS"), stepKeyCount, instantMoves);
						break;
				case 5 :
						skipTarget = this.tutorialStep;
						awaitingKey = false;
						stepKeyCount = 0;
						tutorialStep = 6;
						break;
				case 6 :
						awaitingKey = true;
						stepKeyCount = playKeys(tutorialText.getString("STEP3KEYS"), stepKeyCount, instantMoves);
						break;
				case 7 :
						skipTarget = this.tutorialStep;
						awaitingKey = false;
						stepKeyCount = 0;
						tutorialStep = 8;
						break;
				case 8 :
						awaitingKey = true;
						stepKeyCount = playKeys(tutorialText.getString("STEP4KEYS"), stepKeyCount, instantMoves);
						break;
				case 9 :
						skipTarget = this.tutorialStep;
						awaitingKey = false;
						stepKeyCount = 0;
						tutorialStep = 10;
						break;
				case 10 :
						awaitingKey = true;
						stepKeyCount = playKeys(tutorialText.getString("STEP5KEYS"), stepKeyCount, instantMoves);
						break;
				case 11 :
						skipTarget = this.tutorialStep;
						awaitingKey = false;
						stepKeyCount = 0;
						tutorialStep = 12;
						break;
				case 12 :
						awaitingKey = true;
						stepKeyCount = playKeys(tutorialText.getString("STEP6KEYS"), stepKeyCount, instantMoves);
						break;
				default:
						break;
			}
		} catch (Exception e) {
			System.out.println("Error: doTutorial() tutorialMode:" + tutorialStep);
			e.printStackTrace();
		}
	}

	/**
	 * Past step 12, the tutorial ends and the canvas switches to a real Spider game.
	 */
	public final void advanceTutorial() {
		tutorialStep++;
		if (tutorialStep > 12)
			canvas.changeState(SolitaireCanvas.SPIDER_GAME);
	}

	/**
	 * Replays from step 0 with instant moves until tutorialStep reaches step - 1, passing each
	 * waiting step on the way. Example: with skipTarget 5 on step 6, the replay deals, runs step
	 * 2's script, prepares step 4 and stops there, one step back. A target of 0 also leaves for a
	 * real game.
	 */
	public final void skipTutorialTo(int step) {
		if (step == 0)
			canvas.changeState(SolitaireCanvas.SPIDER_GAME);
		tutorialStep = 0;
		instantMoves = true;
		while (tutorialStep < step - 1) {
			instantMoves = true;
			this.update();
			if (awaitingKey)
				advanceTutorial();
		}
		instantMoves = false;
	}

	/**
	 * When nothing is flying or busy, bit 22 goes back by replaying to skipTarget, and bit 21
	 * moves on to the next step. While cards still move, bit 21 instead finishes the current
	 * script at once.
	 */
	public final void handleMenuKeys(int keys) {
		try {
			if ((keys & 1 << 22) != 0) {
				if ((flying.size() <= 0) && (!busy) && (awaitingKey))
					skipTutorialTo(skipTarget);
			} else if ((keys & 1 << 21) != 0) {
				if ((flying.size() <= 0) && (!busy)) {
					if (awaitingKey)
						advanceTutorial();
				} else if (awaitingKey) {
					instantMoves = true;
					this.update();
					instantMoves = false;
				}
			}
		} catch (Exception e) {
			System.out.println("Error: tutorialKeyProcess()");
			e.printStackTrace();
		}
	}

	/**
	 * Cards still to deal, face down; the end of the vector is the top.
	 */
	Vector stock = new Vector();
	/**
	 * The suit mode is appended to form each store name.
	 */
	String recordStorePrefix = "SPIDER_RMS_DATA_1";
	/**
	 * 0 is one suit, 1 two suits, 2 four suits and 3 the tutorial.
	 */
	byte suitMode;
	int tutorialStep = 0;
	TextBundle tutorialText;
	/**
	 * The foundation that received the latest run; -1 means none, so the first run goes to
	 * foundation 0.
	 */
	int completedRuns = -1;
	boolean gameWon = false;
	Vector selection = new Vector(); // the held cards
	/**
	 * Column the held cards were lifted from.
	 */
	int sourceColumn;
	boolean selectionMoved;
	boolean gameWonPending;
	int cardBackIndex;
	int[] cardBackIndices = {0};
	/**
	 * While set, draw paints nothing until pauseStart + pauseLength has passed.
	 */
	boolean pausing;
	long pauseStart;
	long pauseLength;
	/**
	 * Tutorial step that the back key replays toward.
	 */
	int skipTarget;
	int stepKeyCount; // the next key of the step's script
	boolean instantMoves; // tutorial: play the rest of the keys and land the runs at once
	TextBundle textBundle;

	// nothing flying or held, no run complete, the column fan back to full
	private final void resetBoard() {
		// Used by restart and by tutorial step 0 before each new deal.
		flying.removeAllElements();
		selection.removeAllElements();
		completedRuns = -1;
		gameWon = false;
		gameWonPending = false;
		dialogActive = false;
		// 10 is also the widest spacing that relayout allows.
		cardSpacing = 10;
	}
}
