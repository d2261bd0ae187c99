import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

final class KlondikeScreen extends GameBase
{
	Vector stock = new Vector(); // contains the undealt cards
	Vector waste = new Vector(); // drawn cards live here

	boolean atStock = true; // is the cursor at the stock or tableau?
	boolean inWaste;
	String rmsPrefix="KLONDIKE_RMS_DATA_1";
	boolean drawThree; // draw one or draw three mode?
	boolean stockDrawn; // was the stock clicked -- for redraw when stock clicked again

	// variables for stock drawing
	int savedX; // x of the waste card picked up in draw three mode
	int savedStockSize; // the waste size before the last draw three draw

	//tutorial stuff
	int tutorialStep = 0;
	TextBundle resources = null;
	Vector[] savedTableau;
	Vector[] savedFoundations;

    boolean gameWon = false;

	Vector selected = new Vector(); // the held cards
	int selectedColumn; // where they came from, -1: the waste
	boolean moveDone;
	int[] slotImages = {52, 53, 54, 55}; // faces of the empty foundations
	int cardBack;
	int[] cardBackChoices = {0}; // one back image
	boolean showingIntro;
	long introStart;
	long introDuration;
	boolean dialogShown; // won, the score screen asked for
	boolean tutorial;
	boolean skipFlying; // tutorial: play the rest of the keys and land the flights at once
	int keyState; // the next key of the step's script
	int lastStep;

	public KlondikeScreen (SolitaireCanvas c, int game) {
		super(c);
        mode=game;


	      switch(game) {

			case 0:
			case 1:

				if(game==1) {
					drawThree = true;
				} else {
					drawThree = false;
				}

				columnX = new int[7];
                columnY = new int[7];
                cards = new Card[52];

                for(int i = 0; i < foundations.length; i++) {
                    foundations[i] = new Vector();
                }

                tableau = new Vector[7];
                for(int i = 0; i < tableau.length; i++) {
                    tableau[i] = new Vector();
                }

                // dealCards ends by loading any saved game for this mode.
                dealCards();

				try {
					resources = new TextBundle(c.midlet, c.textFilePath);
				} catch(Exception e) { System.out.println("Error in loading txt_en.txt in Klondike class"); }

				softKeys = resources.getStrings("klondike_soft_keys");
				c.setCommand(0, this.softKeys[2]); // the cursor starts on the stock: draw
				c.setCommand(1, softKeys[1]);
				// The bundle is read again only in tutorial mode, so it is released once the soft
				// key labels are set.
				resources = null;

				SolitaireCanvas.setMode(1);

				break;

			  case 2: // tutorial
				  drawThree = false;

				  columnX = new int[7];
				  columnY = new int[7];
				  cards = new Card[52];

				  for(int i = 0; i < foundations.length; i++) {
					  foundations[i] = new Vector();
				  }

				  tableau = new Vector[7];
				  for(int i = 0; i < tableau.length; i++) {
					  tableau[i] = new Vector();
				  }

				  resources = loadTextBundle(0);

				  c.setSoftKeyLabels(resources.getStrings("SOFTKEYS")[1], resources.getStrings("SOFTKEYS")[0]);

				  tutorial = true;

				  update();

				  break;

	  } // end of switch (game)

    } // end of constructor

	//saves and loads solitaire game status using RMS

    public final void quit() {
		try {
			// drop any picked up cards before saving
			if ( (this.state == 3)) {
				// 32 is the 0x20 bit of the fire mask. Fire while holding puts the held cards
				// down, so every card sits in a pile when the sizes are written.
				handleKeys( 32 );
			}
			// the save has no place for cards in flight
			landFlying(foundations, foundationX, foundationY, -1);

			ByteArrayOutputStream msgBAOS = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(msgBAOS);

			// store the data
			//state info
			out.writeLong(elapsedTime);//save the total time
			out.writeInt(stock.size());
			out.writeInt(waste.size());

			for(int i = 0; i < foundations.length; i++) {
				out.writeInt(foundations[i].size());
			}

			for(int i = 0; i < tableau.length; i++) {
				out.writeInt(tableau[i].size());
			}

			// card info
			for(int i = 0; i < cards.length; i++) {
				out.writeByte(cards[i].suit);
				out.writeByte(cards[i].rank);
				out.writeInt(cards[i].imageIndex);
				out.writeBoolean(cards[i].faceUp);
				out.writeInt(cards[i].x);
				out.writeInt(cards[i].y);
			}

			//save the stock,waste,foundations and tableau
			writeCards(stock, out);
			writeCards(waste, out);

			for(int i = 0; i < foundations.length; i++) {
				writeCards(foundations[i], out);
			}

			for(int i = 0; i < tableau.length; i++) {
				writeCards(tableau[i], out);
			}

			// flush the data first to force it to be written to a byte array
			out.flush();

			// convert to a byte array
			byte[] bytes = msgBAOS.toByteArray();

			out.close();

			//save the byte array to the RMS record and close the RMS

			recordStore = RecordStore.openRecordStore((rmsPrefix+this.drawThree), true);
			try {

				// The first save finds no record 1 and throws. addRecord on an empty store gives
				// id 1, the id loadGame reads.
				recordStore.setRecord(1, bytes, 0, bytes.length);

			} catch(InvalidRecordIDException e) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} finally {
				recordStore.closeRecordStore();
			}

		} catch(Exception e) {
			// Any failure here is only printed, and the game is not saved.
			System.out.println("Error in saveGame() of Klondike");
			e.printStackTrace();
		}
	}


	//load previous game

	public final void loadGame() {
		try {

			// declare variables
			DataInputStream in = null;
			int index;
			int stockSize = 0; // variable to hold restore stock size
			int wasteSize = 0;
			int[] foundationSizes = new int[foundations.length];
			int[] tableauSizes = new int[tableau.length];

			recordStore = null;
			// Appending the boolean adds "true" or "false" to the name, so draw-one and draw-three
			// games keep separate saves.
			recordStore = RecordStore.openRecordStore((rmsPrefix+this.drawThree), true);
			in = null;

			try {
				byte[] bytes = recordStore.getRecord(1);
				in = new DataInputStream(new ByteArrayInputStream(bytes));
			}

			catch(Exception e){
				// No record 1, either a brand-new store or one deleted by an earlier load: keep
				// the freshly dealt game.
				recordStore.closeRecordStore();
				return;
			}

			// read data
			//state data
			elapsedTime = in.readLong();//read the total time
			stockSize=in.readInt();
			wasteSize=in.readInt();
			for(int i = 0; i < foundationSizes.length; i++) {
				foundationSizes[i] = in.readInt();
			}

			for(int i = 0; i < tableauSizes.length; i++) {
				tableauSizes[i] = in.readInt();
			}

			//create the cards
			for(int i = 0; i < cards.length; i++) {
				cards[i] = null;
				byte s = in.readByte();
				byte r = in.readByte();
				// The saved image index is read and dropped; each card is rebuilt from its suit,
				// rank and face only.
				in.readInt();
				boolean f = in.readBoolean();
				cards[i] = new Card(s,r,f);
				cards[i].x = in.readInt();
				cards[i].y = in.readInt();
			}

			//rebuild the collections

			//rebuild stock
			stock.removeAllElements();
			for(int i = 0; i < stockSize; i++) {
				// Every pile entry in the record is read back as an index into cards. writeCards
				// must write the piles in the same order as here: stock, waste, foundations, then
				// tableau columns.
				stock.addElement(cards[in.readInt()]);
			}

			//rebuild waste
			waste.removeAllElements();
			for(int i = 0; i < wasteSize; i++) {
				waste.addElement(cards[in.readInt()]);
			}


			//rebuild the foundations
			for(int i = 0; i < foundations.length; i++) {
				foundations[i].removeAllElements();
			}

			for(int i = 0; i < foundations.length; i++) {
				for(int j = 0; j < foundationSizes[i]; j++) {
					foundations[i].addElement(cards[in.readInt()]);
				}
			}

			//rebuild the tableau
			for(int i = 0; i < tableau.length; i++) {
				tableau[i].removeAllElements();
			}

			for(int i = 0; i < tableau.length; i++) {
				for(int j = 0; j < tableauSizes[i]; j++) {
					index = in.readInt();
					tableau[i].addElement(cards[index]);
				}
			}

			// close RecordStore and InputStream
			in.close();
			recordStore.closeRecordStore();
			// The store is deleted after a successful load, so a save is restored at most once.
			// The next quit writes a fresh one.
			RecordStore.deleteRecordStore(rmsPrefix+this.drawThree);

		} catch(Exception e) {
			System.out.println("Error in loadGame() of Klondike");
			e.printStackTrace();
		}

	} // end of loadGame

    // sets up a new game
    // shuffles the cards, lays them out correctly and sets up initial data structures

    private final void dealCards() {

		// create cards
		int cardNumber = 0;
		for(int i = 0; i < 13; i++) {
			cards[cardNumber] = new Card((byte)0, (byte)i, false);
			cardNumber++;
		}
		for(int i = 0; i < 13; i++) {
			cards[cardNumber] = new Card((byte)1, (byte)i, false);
			cardNumber++;
		}
		for(int i = 0; i < 13; i++) {
			cards[cardNumber] = new Card((byte)2, (byte)i, false);
			cardNumber++;
		}
		for(int i = 0; i < 13; i++) {
			cards[cardNumber] = new Card((byte)3, (byte)i, false);
			cardNumber++;
		}

		cardBack = cardBackChoices[0];

		// horizontal gap between the tableau columns
        int cardXSpacing = canvas.getWidth() - ((SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() * 7 + (margin*2)));

        // One gap before each of the 7 columns and one after the last. With width 240, card width
        // 30 and margin 2: 240 - (210 + 4) = 26, and 26 / 8 = 3. That puts columns at 5, 38, 71,
        // 104, 137, 170 and 203.
        cardXSpacing = cardXSpacing/8;

        int y = topY+2+SolitaireCanvas.cardFaces[cards[0].imageIndex].getHeight(); // y coordinate for tableau

        int cx = margin + cardXSpacing; // current x position for new tableau pile
        for(int i = 0; i < columnX.length; i++) {
            columnX[i] = cx;
            cx = cx + cardXSpacing + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth();
            columnY[i] = y;
        }

        for(int i = 0; i < foundationX.length; i++) {
            // foundations sit above tableau columns 3 to 6
            foundationX[i] = columnX[i+3];
            foundationY[i] = topY;
        }

		// shuffle cards
        shuffleCards();

        // layout tableau
		layoutTableau();

        //Let the focus currently start at the stock pile
		focusCard(cards[cards.length-1]);
        atStock = true;

        elapsedTime = 0;
        startTime = System.currentTimeMillis();

		// Loading runs last, so a saved game replaces the fresh deal and the elapsed time reset
		// just above.
		loadGame();
    }

    private final void layoutTableau() {
	    // setup variables
		int current = 0;
		int increment = cardSpacing;

		int currentY;

		// lay out tableau
		for(int i = 0; i < 7; i++) {
			currentY = 0;
			tableau[i].removeAllElements();

			// Column i gets i+1 cards and only its last is face up. That uses 1+2+...+7 = 28
			// cards, so cards[28] to cards[51] form the stock with cards[51] on top.
			for(int j = 0; j <= i; j++) {
				cards[current].x = columnX[i];
				cards[current].y = columnY[i] + currentY;
				currentY = currentY + increment;

				if(j == i) {
					cards[current].turnFaceUp();
				} else {
					cards[current].turnFaceDown();
				}

				tableau[i].addElement(cards[current]);
				current++;
			}
		}

		flying.removeAllElements();
        stock.removeAllElements();

		for(int i = current; i < cards.length; i++) {
			cards[i].x = columnX[0];
			cards[i].y = topY;
			cards[i].turnFaceDown();
			stock.addElement(cards[i]);
		}

		// reset vectors
		selected.removeAllElements();
		waste.removeAllElements();

		for(int i = 0; i < foundations.length; i++) {
			foundations[i].removeAllElements();
		}


    }

    // game-specific drawing
    public final void draw( Graphics g ) {

	    // draw the intro title
	    if (showingIntro) {
		    // While the intro lasts nothing is drawn. The first frame after it ends still returns,
		    // and the board appears on the next frame.
		    if (System.currentTimeMillis() >= introStart + introDuration) {
			    showingIntro = false;
		    }

		    return;
	    }

		// draw the foundation slots
	    for(int i = 0; i < slotImages.length; i++) {
		    g.drawImage(SolitaireCanvas.cardFaces[slotImages[i]], foundationX[i], foundationY[i], Graphics.TOP|Graphics.LEFT);
	    }

        // draw the stock-pile and wastepile letters
        g.drawImage( SolitaireCanvas.cardFaces[59], columnX[1], topY, Graphics.TOP|Graphics.LEFT);
        g.drawImage( SolitaireCanvas.cardFaces[59], columnX[0], topY, Graphics.TOP|Graphics.LEFT);

        // draw the tableau
		for(int i = 0; i < tableau.length; i++) {
			for(Enumeration en = tableau[i].elements(); en.hasMoreElements(); ) {
				Card c = (Card)en.nextElement();
				if(c.faceUp) {
					g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawImage(SolitaireCanvas.cardBackground[cardBack], c.x, c.y, Graphics.TOP|Graphics.LEFT);
				}
			}
		}

        // draw the stock
        for(Enumeration en = stock.elements(); en.hasMoreElements(); ) {
            Card c = (Card)en.nextElement();
            if(c.faceUp) {
                g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.TOP|Graphics.LEFT);
            } else {
                g.drawImage(SolitaireCanvas.cardBackground[cardBack], c.x, c.y, Graphics.TOP|Graphics.LEFT);
            }
        }

		// draw the waste
		for(Enumeration en = waste.elements(); en.hasMoreElements(); ) {
			Card c = (Card)en.nextElement();
			if(c.faceUp) {
				g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.TOP|Graphics.LEFT);
			} else {
				g.drawImage(SolitaireCanvas.cardBackground[cardBack], c.x, c.y, Graphics.TOP|Graphics.LEFT);
			}
		}

		// draw the foundations
        for(int i = 0; i < foundations.length; i++) {
            for(Enumeration en = foundations[i].elements(); en.hasMoreElements(); ) {
                Card c = (Card)en.nextElement();
                g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.TOP|Graphics.LEFT);
            }
        }

        // draw the selected (moving) cards
        for(Enumeration en = selected.elements(); en.hasMoreElements(); ) {
            Card c = (Card)en.nextElement();
            g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.TOP|Graphics.LEFT);
        }

        //draw the flying cards
        if(flying.size() > 0) {
            drawFlyingCards( g );
            // Once the score screen has been requested, the cursor and the overlays below are not
            // drawn.
            if(dialogShown) { return; }
        }

		// draw the cursor
		if(state != 3) {
			g.drawImage(SolitaireCanvas.cursorImages[0], cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
		} else {
			g.drawImage(SolitaireCanvas.cursorImages[1], cursorX, cursorY, Graphics.TOP|Graphics.LEFT);
		}

		if(dialogActive) {
			canvas.drawNameEntry(g);
		}

		if (mode == 2 && tutorial==true) {
			// Text shows only on the even steps, where the step's key script plays.
			switch(tutorialStep) {

				case 2:
					drawTutorialText(g,200,120, resources.getString("STEP1TEXT"));
					break;

				case 4:
					drawTutorialText(g, 200, 120, resources.getString("STEP2TEXT"));

					break;

				case 6:
					drawTutorialText(g,200,120, resources.getString("STEP3TEXT"));
					break;

				case 8:
					drawTutorialText(g,200,120, resources.getString("STEP4TEXT"));

					break;

				case 10:
					drawTutorialText(g,200,120, resources.getString("STEP5TEXT"));
					break;

				case 12:
					drawTutorialText(g,200,120, resources.getString("STEP6TEXT"));

			} // end of switch

		}

    } // end of draw

    // draws each flying card and checks for completion of flying phase

    private final void drawFlyingCards( Graphics g ) {

        for(int i = 0; i < flying.size(); i++) {
            Card c = (Card)flying.elementAt(i);
            g.drawImage(SolitaireCanvas.cardFaces[c.imageIndex], c.x, c.y, Graphics.TOP|Graphics.LEFT);

            // check for end-of-flight
            if(c.x == c.targetX && c.y == c.targetY) {
                // A card of rank r lands only once its suit's foundation holds r cards, ranks 0 to
                // r-1. A 3 (rank 2) keeps circling until the ace and the 2 are in. So several
                // cards can be sent at once, in any order, and still stack in rank order. The
                // foundation index is the card's suit, numbered 0 to 3 as dealCards builds them.
                if(c.rank > foundations[c.suit].size()) { continue; } // waits for the lower cards of its suit
                c.x = foundationX[c.suit];
                c.y = foundationY[c.suit];
                foundations[c.suit].addElement(c);
                flying.removeElement(c);
                i--; // the next card has taken its place

                // check for completion
                if(isComplete(foundations)) {
                    // The game is complete only once the last flying card has landed, so the win
                    // is detected here during drawing, not in handleKeys.
                    dialogShown = false; // so that we return to the original game state

					dialogActive = false;

					if(canvas.checkNewHighScore(SolitaireCanvas.klondikeScoreKey)) {
						canvas.setupNameEntryPanel(30, 30, canvas.getWidth() - 60, canvas.getHeight() - 100, SolitaireCanvas.klondikeScoreKey);
						dialogActive = true;
					} else {
						canvas.changeState(SolitaireCanvas.SHOW_SCORE);
                        dialogShown = true;
                    }
                }

            } else {
                // move the card towards its destination
                c.moveTowardTarget();
            }
        }

    } // end of drawFlyingCards

	public final void handleCheat() {
		if(canvas.cheatActivated) {
			canvas.cheatActivated = false;

			// solve the game, checking the high score in the process
			dialogShown = false; // so that we return to the original game state

			if(canvas.checkNewHighScore(SolitaireCanvas.klondikeScoreKey)) {
				canvas.setupNameEntryPanel(30, 30, canvas.getWidth() - 60, canvas.getHeight() - 100, SolitaireCanvas.klondikeScoreKey);
				dialogActive = true;
			} else {
				canvas.changeState(SolitaireCanvas.SHOW_SCORE);
                dialogShown = true;
			}
        }

	}

    // Update status

    private final void updateCursor() {
        // check to see if tableau column has any cards
        if(tableau[cursorColumn].size() > 0) {
            Card c = (Card)tableau[cursorColumn].lastElement();
            focusCard(c);

            // set the cursorIndex accordingly
            cursorIndex = tableau[cursorColumn].size()-1;
        }
        else {

            // An empty column puts the cursor near the slot's right edge, 2 pixels down.
            // cursorIndex -1 means no card.
            cursorX = columnX[cursorColumn] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
            cursorY = columnY[cursorColumn] + 2;

            // set the cursor index for no cards
            cursorIndex = -1;
        }
    }

    private final void selectColumn(int column) {
        // focuses the bottom-most card in the column

		if(tableau[column].size() > 0) {
 			Card c = (Card)tableau[column].lastElement();

 			focusCard(c);
            cursorIndex = tableau[column].size()-1;
 		} else {
 			cursorX = columnX[column] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
            cursorY = columnY[column] + 2;
            cursorIndex = -1;
 		}

 		cursorColumn = column;
 	}

	private final void focusWaste() {
		atStock = false;
		inWaste = true;
		cursorColumn = 1;

		cursorX = columnX[1] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
		cursorY = topY;

		cursorIndex = -1;
	}

	/**
	 * Turns up the column's new end card and plays it if it is an ace or a safe card, then repeats
	 * on the card below. Returns the card examined first, whether played or not, or null for an
	 * empty column.
	 */
	private final Card autoPlayColumn(int column) {
		Card tmpCard = null;

		if(tableau[column].size() > 0) {
			tmpCard = (Card)tableau[column].lastElement();

			tmpCard.turnFaceUp();

			// auto play aces
			if(tmpCard.rank == 0) {
			   	if(moveToFoundation(tmpCard)) {
					tableau[column].removeElement(tmpCard);

					Card tmpCard2 = autoPlayColumn(column);

					if(tmpCard2 != null) {
						// update cursor position
						updateCursor();
					}
				}
			} else {
				if(fitsFoundation(tmpCard)) {
					if(moveToFoundation(tmpCard)) {
						tableau[column].removeElement(tmpCard);

	 					Card tmpCard2 = autoPlayColumn(column);

						if(tmpCard2 != null) {
							// update cursor position
							updateCursor();
						}
					}
				}
			}
		}

		return tmpCard;
	}

	private final void autoMoveToFoundation() {
		// loop through tableau and waste and automatically place cards on the foundations
		Card tmpCard;
		// Holds the waste's top card while it is taken off, so it can be put back if the
		// foundations refuse it.
		Vector holder = new Vector();
		for(int i = 0; i < tableau.length; i++) {
			if(tableau[i].size() > 0) {
				tmpCard = (Card)tableau[i].lastElement();
				// Only face-up column ends are played automatically.
				if(tmpCard.faceUp) {
					// auto play aces
					if(tmpCard.rank == 0) {
						if(moveToFoundation(tmpCard)) {

							tableau[i].removeElement(tmpCard);

							autoPlayColumn(i);

							if(cursorColumn == i && !atStock && !inWaste) {
								// update cursor position
								updateCursor();
							}

						}
					} else {
						if(fitsFoundation(tmpCard)) {
							// move to foundations
							if(moveToFoundation(tmpCard)) {

								tableau[i].removeElement(tmpCard);

								autoPlayColumn(i);

								if(cursorColumn == i && !atStock && !inWaste) {
									// update cursor position
									updateCursor();
								}

							}
						}
					}
				}
			}
		}

		if(waste.size() > 0) {
			// handle waste
			if(!drawThree || state != 3) {

				tmpCard = (Card)waste.lastElement();

				if(tmpCard.faceUp) {

					if(tmpCard.rank == 0) {

						holder.addElement(waste.lastElement());
						waste.removeElement(waste.lastElement());

						if(moveToFoundation(tmpCard)) {

							// In draw-three the waste is fanned, so the cursor moves to the new
							// top card or to the empty waste slot.
							if(inWaste && drawThree) {

	 							if(waste.size() > 0) {

	 								focusCard((Card)waste.lastElement());

	 							} else {

									// update cursor position
									cursorX = columnX[1] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
		                            cursorY = topY + 2;

	                            }
							}
						} else {

							waste.addElement(holder.lastElement());

						}

					} else if(fitsFoundation(tmpCard)) {

						holder.addElement(waste.lastElement());
						waste.removeElement(waste.lastElement());

						// then do automove
						if(moveToFoundation(tmpCard)) {

							if(inWaste && drawThree) {

	 							if(waste.size() > 0) {

	 								focusCard((Card)waste.lastElement());

	 							} else {

									// update cursor position
									cursorX = columnX[1] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
		                            cursorY = topY + 2;

	                            }
							}

						} else {

							waste.addElement(holder.lastElement());

						}

					} // end else

				}

			}

		}

	}

	private final void dropSelectedCards() {
		Card tmpCard;
		int startY = 0;

		// get starting Y coordinate
		if(tableau[cursorColumn].size() > 0) {
			tmpCard = (Card)tableau[cursorColumn].lastElement();
		} else {
			tmpCard = null;
		}

		// return the cards to the column they came from
		if(selectedColumn != -1) {

			if(tableau[selectedColumn].size() > 0) {
				tmpCard = (Card)tableau[selectedColumn].lastElement();
				startY = tmpCard.y + cardSpacing;
			} else {
				startY = columnY[selectedColumn];
			}

			for(int j = 0; j < selected.size(); j++) {
				tmpCard = (Card)selected.elementAt(j);

				tmpCard.y = startY;
				startY = startY + cardSpacing;
				tmpCard.x = columnX[selectedColumn];
				tableau[selectedColumn].addElement(tmpCard);

			}

			// clear selected elements
			selected.removeAllElements();

			// return the cursorcolumn
			tmpCard = (Card)tableau[selectedColumn].lastElement();
            focusCard(tmpCard);
            cursorColumn = selectedColumn;

			setState((byte) 0);

		} else { // return cards to the waste

			for(int j = 0; j < selected.size(); j++) {
				tmpCard = (Card)selected.elementAt(j);

				tmpCard.y = topY;
				if(drawThree) {
					tmpCard.x = savedX;
				} else {
					tmpCard.x = columnX[1];
				}

				waste.addElement(tmpCard);

			}

			// clear selected elements
			selected.removeAllElements();

			focusCard((Card)waste.lastElement());
			cursorColumn = 1;

			setState((byte) 0);

		} // end of else


	} //end of dropSelectedCards

	private final void drawStockCard(int tmpx) {

		if(stock.size() > 0) {

			Card tmpCard = (Card)stock.lastElement();
			tmpCard.turnFaceUp();
			tmpCard.x = tmpx;
			waste.addElement(tmpCard);
			stock.removeElement(tmpCard);

		} else if(stock.size() <= 0 && waste.size() > 0) {
			Card tmpCard;

			// Walking the waste from its top adds the last-drawn card first, to the stock's
			// bottom. The first card drawn ends up on top again, so the next pass draws in the
			// same order.
			for(int j = waste.size()-1; j >= 0; j--) {
				tmpCard = (Card)waste.elementAt(j);
				tmpCard.turnFaceDown();
				tmpCard.x = columnX[0];
				tmpCard.y = topY;
				stock.addElement(tmpCard);
			}

			waste.removeAllElements();

		}

 	} // end of drawStockCard

    private final void clickStock() {
	    Card tmpCard;
	    int i;

		if (mode != 2) {
			canvas.setCommand(0, softKeys[2]);
		}

        //Drawing Cards

        int numCards = 1;
        int tmpx = columnX[1];
        int increment = 10;

		if(drawThree) {
			// Remembered so that resetStock can decide how many cards to fan back.
			savedStockSize = waste.size();

			// draw three mode -- stack the current waste cards before fanning the new ones
			if(waste.size() > 0) {
				for(i = waste.size()-1; i >= 0; i--) {
					tmpCard = (Card)waste.elementAt(i);
					tmpCard.x = columnX[1];
				}

			}

			if(stock.size() < 3) {
				numCards = stock.size();
			} else {
				numCards = 3;
            }

            // With the stock empty, the draw turns the waste over; the x argument is not used in
            // that branch. The loop below then runs zero times.
            if(numCards == 0) {
                // reset the stock
                drawStockCard(columnX[0]);
            }
		}

		for(i = 0; i < numCards; ++i ) {
            drawStockCard(tmpx);
            tmpx = tmpx+increment;
		}

        //keep a flag so we can only reset the stock if we've drawn cards since last reset
        if((!stockDrawn) && (!drawThree)) {
            stockDrawn = true;
        }

	}

	private final void undrawCard() {
		Card tmpCard;

	    if(waste.size() > 0) {
			tmpCard = (Card)waste.lastElement();
			tmpCard.turnFaceDown();
			tmpCard.x = columnX[0];
			stock.addElement(tmpCard);
			waste.removeElement(tmpCard);
		} else if(waste.size() <= 0 && stock.size() > 0) {
			// reset the stock
			for(int j = stock.size()-1; j >= 0; j--) {
				tmpCard = (Card)stock.elementAt(j);
				tmpCard.turnFaceUp();
				tmpCard.x = columnX[1];
				tmpCard.y = topY;
				waste.addElement(tmpCard);
			}

			stock.removeAllElements();
        }
	}

	private final void resetStock() {
		Card tmpCard;
		int tmpx;

		int numCards = 1;

		// draw three mode behavior
		if(drawThree) {
			int tmpSize;

			// reverse cards back to the stock
			if(stock.size() < savedStockSize) {
				numCards = stock.size();
			} else {
				// reverse exactly savedStockSize number of cards
				numCards = savedStockSize;
			}

			// The waste size before this undo becomes the new reference for the next one.
			savedStockSize = waste.size();
			tmpSize = waste.size();
			for(int j = (tmpSize-1); j >= 0; j--) {
				tmpCard = (Card)waste.elementAt(j);

				// draw to card position of the stock
				tmpCard.x = columnX[0];
				tmpCard.turnFaceDown();
				stock.addElement(tmpCard);
				waste.removeElement(tmpCard);

			}

			// draw the previous cards back from the bottom of the stock
			tmpx = columnX[1];
			if(stock.size() > 0) {
				for(int k = numCards-1; k >= 0; k--) {

					tmpCard = (Card)stock.elementAt(0); // intentionally not size()-1

					tmpCard.x = tmpx;
					tmpCard.turnFaceUp();
					waste.addElement(tmpCard);
					stock.removeElement(tmpCard);

					tmpx = tmpx + 10;
				}
			}

		} else {

			for(int i = 0; i < 1; i++) {
				undrawCard();
			}
        }

    }

    // sets the state of the game and does any necessary initialization/cleanup

    private final void setState( byte newState ) {
        switch(newState) {
            case 0: // idle
                moveDone = false;

                if (mode != 2) {
					if (atStock) {
						canvas.setSoftKeyLabels(softKeys[2],softKeys[1]);
					} else {
						canvas.setSoftKeyLabels(softKeys[0],softKeys[1]);
					}
				}
                // Returning to idle re-spaces the columns and puts the cursor back on its column's
                // last card.
                spreadColumns(cursorColumn, inWaste);
                if(!atStock && !inWaste) {
                    selectColumn(cursorColumn);
                }

                break;
            case 3: // picking cards
    			stockDrawn = false;
                if (mode != 2) {
					// The left soft key is blank while cards are held.
					canvas.setSoftKeyLabels("", softKeys[1]);

				}

    			break;
        }

		state = newState;
	}

	// sends the card flying to its foundation when it is next there
	public final boolean moveToFoundation(Card c) {
		return sendToPile(c, foundations, foundationX, foundationY);
	}

	// safe to play up by itself
	public final boolean fitsFoundation(Card c) {
		return isSafeMove(c, foundations);
	}

	// a fresh deck face down, nothing held
	private final void resetDeck() {
		for(int i = 0; i < cards.length; i++) {
			// Same suit-by-suit order as dealCards: suit i / 13, rank i % 13. The tutorial may
			// have replaced cards with its own layout.
			cards[i] = new Card((byte)(i / 13), (byte)(i % 13), false);
		}
		state = 0;
		inWaste = false;
	}

	private final Vector copyCards(Vector pile) {
		Vector copy = new Vector();
		for(Enumeration en = pile.elements(); en.hasMoreElements(); ) {
			copy.addElement(((Card)en.nextElement()).copy());
		}
		return copy;
	}

	public final void restart() {
	    elapsedTime = 0;
	    startTime = System.currentTimeMillis();

		resetDeck();
		shuffleCards();
		layoutTableau();
        cursorIndex = -1;
        // cards[51] is on top of the stock after layoutTableau.
        focusCard(cards[cards.length-1]);
        atStock = true;
        gameWon = false;
		canvas.setCommand(0, softKeys[2]); // on the stock: draw
	}

	private final void moveColumnToFoundation() {
		// Works from the end of the column upward and stops at the first card refused. A face-down
		// card turned up on the way stays face up even if refused.
		for(int i = tableau[cursorColumn].size()-1; i >= 0; i--) {
            Card c = (Card)tableau[cursorColumn].elementAt(i);
			if(!c.faceUp) {
				c.turnFaceUp();
			}

			// starting at highest row (which is the top of the tableau pile)
			if(moveToFoundation(c)) {
				tableau[cursorColumn].removeElement(c);
                updateCursor();
			} else {
				break; // no more cards will fit onto the foundations
			}
		}

	}

	private final void moveWasteToFoundation() {
		// Same rule for the waste: from its top card down, stopping at the first refusal.
		for(int j = waste.size()-1; j >= 0; j--) {
			// move from waste to foundation <START AT TOP OF WASTE PILE>
		    Card c = (Card)waste.elementAt(j);
		    if(!c.faceUp) {
			    c.turnFaceUp();
		    }

		    if(moveToFoundation(c)) {
                waste.removeElement(c);

				if(drawThree) {

					 if(waste.size() > 0) {

						 focusCard((Card)waste.lastElement());

					 } else {

						 cursorX = columnX[1] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
						 cursorY = topY + 2;

				     }
				}

			} else {
			    break; // no more cards will fit
            }

        }

    }

	public final void checkWin() {
		int column;
		boolean won;
		Card tmpCard, topWasteCard, topStockCard;

		// are all the tableau cards face up?
		won = true;
		for(column = 0; column < tableau.length; column++) {
			for(Enumeration en = tableau[column].elements(); en.hasMoreElements(); ) {
				tmpCard = (Card)en.nextElement();
				if(!tmpCard.faceUp) {
					won = false;
					break;
				}
			}

			// break out of the outer loop as well
			if(won == false) {
				break;
			}
		}

		if(won) {

			// at most one card may be left in the stock and the waste
			if(stock.size() == 0 && waste.size() == 0) {
				won = true;
			} else if(stock.size() == 1 && waste.size() == 0) {
				topStockCard = (Card)stock.lastElement();
				if(!topStockCard.faceUp) {
					won = false;
				}
			} else if(stock.size() == 0 && waste.size() == 1) {
				topWasteCard = (Card)waste.lastElement();
				if(!topWasteCard.faceUp) {
					won = false;
				}
			} else if(stock.size() == 1 && waste.size() == 1) {
				topWasteCard = (Card)waste.lastElement();
				topStockCard = (Card)stock.lastElement();
				if(!topWasteCard.faceUp || !topStockCard.faceUp) {
					won = false;
				}
			} else {
				won = false;
			}
		}

		if(won) {
	        // gameWon blocks the in-game menu key at the top of handleKeys.
	        gameWon = true;

	        // clear the right soft key
	        canvas.setCommand(1, "");

        }

	}

   // handles key events for the game

    public final void handleKeys( int keyMask ) {
		//check if any dialog is being dispayed and then change the key down processing occordingly

		if(dialogActive) {
			canvas.handleNameEntryKeys();

			return;
		}

        handleCheat();

		if (mode!=2) {
			countPlayTime();
		}

        // Automatic plays run before checkWin, so the check sees the board after them.
        autoMoveToFoundation();

		if (mode!=2) {
			checkWin();
		}

        // in the tutorial, finish flying cards at once
        if(skipFlying == true && mode == 2 && flying.size() > 0) {

            // The tutorial lands flying cards at once, so the scripted keys see the cards already
            // on the foundations.
            landFlying(foundations, foundationX, foundationY, -1);
        }

        // Bit 22 opens the in-game menu. The current soft key labels are kept in savedLeftLabel
        // and savedRightLabel first.
        if((!gameWon) && (keyMask & (1 << 22)) != 0 ) {
            if(canvas.leftCommand == null) {
                savedLeftLabel = "";
            } else {
                savedLeftLabel = canvas.leftCommand.getLabel();
            }

            if(canvas.rightCommand == null) {
                savedRightLabel = "";
            } else {
                savedRightLabel = canvas.rightCommand.getLabel();
            }

            canvas.changeState(SolitaireCanvas.INGAME_MENU);

            return;
        }

        switch(state) {

		    case 0: // idle

            	// shortcut to redraw the stock
			    if( (keyMask & 2) != 0 ) {

				    if(stockDrawn) {
					    resetStock();
					    stockDrawn = false;
				    }

			    } else if( (keyMask & 0x800) != 0) {

					break;

			    } else if ((keyMask & 1) != 0) {

				    // Bit 1 plays the cursor's pile to the foundations; nothing happens at the
				    // stock.
				    if (inWaste) {
					    moveWasteToFoundation();
				    } else if (!atStock) {
					    moveColumnToFoundation();
                    }

			    } else if((keyMask & (1 << 21)) != 0 ) {

                    if(!atStock) {
                        atStock = true;
                        inWaste = false;
                        cursorColumn = 0;

						cursorX = columnX[0] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
						cursorY = topY + 2;

                        cursorIndex = -1;

						if (mode != 2) {
							canvas.setCommand(0, softKeys[2]);
						}

                    } else if(atStock) {
				        clickStock();
				    }

			    } else if((keyMask & ((1 << 18) | 0x40)) != 0 ) { // right
				    if(atStock) {
						atStock = false;
					    inWaste = true;
					    cursorColumn = 1;
						if (drawThree) {
							if (waste.size() > 0) {
								focusCard((Card)waste.lastElement());
							} else {
								cursorX = columnX[1] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
							}
						} else {
							cursorX = columnX[1] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
						}

				        cursorY = topY + 2;

                        cursorIndex = -1;
		                if (mode != 2) {
							canvas.setCommand(0, softKeys[0]);
						}

				    } else if(inWaste) {
					    inWaste = false;
					    atStock = false;
                        cursorColumn = 2;

                        updateCursor(); // will focus on bottom of column 2

			            if (mode != 2) {
							canvas.setCommand(0, softKeys[0]);
						}

				    } else {
					    cursorColumn++;
					    if(cursorColumn >= tableau.length) {
						    cursorColumn = 0;
					    }

					    updateCursor();
	                    if (mode != 2) {
		                    canvas.setCommand(0, softKeys[0]);
						}
                    }

                } else if((keyMask & ((1 << 16) | 0x10)) != 0 ) { // left

				    if (atStock) {
                        atStock = false;
                        cursorColumn = tableau.length-1;

                        updateCursor();
		                if (mode != 2) {
							canvas.setCommand(0, softKeys[0]);
						}

                    } else if (inWaste) {
	                    if (mode != 2) {

							canvas.setCommand(0, softKeys[2]);
                        }
                        inWaste = false;
                        atStock = true;
                        cursorColumn = 0;

						cursorX = columnX[0] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
						cursorY = topY + 2;

                        cursorIndex = -1;

				        return;
                    } else{
                        cursorColumn--;
                        if(cursorColumn < 0) {
                            cursorColumn = tableau.length-1;
                        }

                        updateCursor();

				        if (mode != 2) {
					        canvas.setCommand(0, softKeys[0]);
						}

                    }

                } else if((keyMask & ((1 << 17) | 4)) != 0 ) { // up

				    if(!atStock && !inWaste) {

						cursorIndex--;
                        if(cursorIndex < 0) {
                            // Moving up past the first card of column 0 goes to the stock. From
                            // any other column it goes to the waste.
                            if(cursorColumn == 0) {
                                // we have wrapped around the tableau,
                                // give control to the stock
                                atStock = true;
                                if (mode != 2) {
					                canvas.setCommand(0, softKeys[2]);
								}

                                cursorColumn = 0;

                                // similar to updateCursor
								cursorX = columnX[0] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
								cursorY = topY + 2;

                                // set the cursorIndex accordingly
                                cursorIndex = -1;

                                return;
                            } else {
                                // send control to the waste pile
                                if (drawThree) {

									if (waste.size() > 0) {

	 									focusCard((Card)waste.lastElement());

									} else {

										cursorX = columnX[1] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
		                                cursorY = topY + 2;

				                    }

	                                cursorColumn = 1;
                                    cursorIndex = -1;
                                    inWaste = true;
                                    return;
								} else {

                                    focusWaste();
					                return;
				                }
                            }
                        }

				        // cursorIndex now points at the card above. If that card is face down, the
				        // cursor leaves the column for the waste instead.
				        if(tableau[cursorColumn].size() > 0) {
                            Card c = (Card)tableau[cursorColumn].elementAt(cursorIndex);
					        if(c.faceUp) {

						        focusCard(c);

                            } else {
								if (drawThree) {
									if (waste.size() > 0) {
	 									focusCard((Card)waste.lastElement());
									} else {
										cursorX = columnX[1] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
		                                cursorY = topY + 2;
				                    }
	                                cursorColumn = 1;
                                    cursorIndex = -1;
                                    inWaste = true;
                                    return;
								} else {
						            focusWaste();
				                }
                            }
				        }

    				}

					break;

                } else if((keyMask & ((1 << 19) | 0x100)) != 0 ) { // down

				    if(atStock) {
					    atStock = false;
                        cursorColumn = 0;
                        cursorIndex = 0;

                        updateCursor();
				        if (mode != 2) {
					        canvas.setCommand(0, softKeys[0]);
						}
				    } else if(inWaste) {
                        inWaste = false;
                        cursorColumn = 1;

                        updateCursor();
                        return;

                    } else if(cursorIndex != -1) {
				        if(tableau[cursorColumn].size() > 0) {
					        int i = cursorIndex;
					        Card c = (Card)tableau[cursorColumn].elementAt(i);
                            // Already on the column's last card: the cursor stays.
                            if(i+1 > tableau[cursorColumn].size()-1)
                            {
                                break;
                            }
                            else
                            {
                                cursorIndex++;
                            	focusCard((Card)tableau[cursorColumn].elementAt(cursorIndex));
                            }
					    }

                    }

                } else if((keyMask & ((1 << 20) | 0x20)) != 0 ) { // fire
				    if(atStock) {
                        clickStock();
                        return;
                    } else if(inWaste) {
                        if(waste.size() > 0) {
                            Card c = (Card)waste.lastElement();
					        if(drawThree) {
					            // In draw-three the waste is fanned, so its x is kept to put the
					            // card back exactly where it was.
					            savedX = c.x;
                            }
					        // The 2 pixel nudge marks held cards. Every drop target adds the same
					        // 2 to x.
					        c.x = c.x + 2;
					        selected.addElement(c);
					        waste.removeElement(c); // remove single card
					        selectedColumn = -1; // marks a pick from the waste

					        moveDone = false;
					        setState((byte) 3);
                        } else if(!drawThree) {
				            if(stock.size() > 0) {
				                // flip over the card
					            Card c = (Card)stock.lastElement();
					            c.turnFaceUp();
					            c.x = columnX[1];
					            waste.addElement(c);
					            stock.removeElement(c);
				            }
                        }

                        return;

                    } else if(cursorIndex != -1) {
                        // need to pick up all of the cards from cursor
				        // to the end of the tableau column
                        Card c;

				        for(int i = cursorIndex; i < tableau[cursorColumn].size(); i++) {
                            c = (Card)tableau[cursorColumn].elementAt(i);

                            c.x = c.x + 2; // shift effect for moving a card

                        	selected.addElement(c);
					    }

					    // Removed from the end back to cursorIndex, so the indices of the cards
					    // still to remove do not shift.
					    for(int i = tableau[cursorColumn].size()-1; i >= cursorIndex; i--) {
						    Card tmpCard = (Card)tableau[cursorColumn].elementAt(i);
						    tableau[cursorColumn].removeElement(tmpCard);
					    }

                        // The source column; dropSelectedCards and the source-column rule in
                        // tryDropOnColumn rely on it.
                        selectedColumn = cursorColumn;

				        moveDone = false;
				        setState((byte) 3);

                        return;
					}

                }
                break;

		    // Key strokes while card(s) are selected for moving

		    case 3: // either waste or tableau column cards

                if((keyMask & ((1 << 17) | 4)) != 0) { // up
				    cycleTarget((byte) 3);
				    spreadColumns(cursorColumn, inWaste);

				    if(selected.size() > 0) {
                        Card tmpCard = (Card)selected.firstElement();

                        focusCard(tmpCard);
                    }
					
					break;

                } else if((keyMask & ((1 << 19) | 0x100)) != 0) { // down
				    if(inWaste) {

					    cycleTarget((byte) 2);
					    spreadColumns(cursorColumn, inWaste);

					    if(selected.size() > 0) {
	                        Card tmpCard = (Card)selected.firstElement();

    	                    focusCard(tmpCard);
        	            }
				
						break;

                    }

                } else if((keyMask & ((1 << 18) | 0x40)) != 0) { // right
				    cycleTarget((byte) 1);
				    spreadColumns(cursorColumn, inWaste);

				    if(selected.size() > 0) {
                        Card tmpCard = (Card)selected.firstElement();

                        focusCard(tmpCard);
                    }
					
					break;

                } else if((keyMask & ((1 << 16) | 0x10)) != 0) { // left
				    cycleTarget((byte) 0);
				    spreadColumns(cursorColumn, inWaste);

				    if(selected.size() > 0) {
                        Card tmpCard = (Card)selected.firstElement();

                        focusCard(tmpCard);
                    }
					
					break;

                } else if((keyMask & ((1 << 20) | 0x20)) != 0) { // fire
				    Card tmpCard;
				    int startY = 0;

				    // A single card that has not been moved to a target is first offered to the
				    // foundations. If they refuse, it goes back where it came from.
				    if(!moveDone && selected.size() == 1) {
                        tmpCard = (Card)selected.lastElement();
                        if(moveToFoundation(tmpCard)) {

                            selected.removeAllElements();

							if(selectedColumn == -1) {
								// Column 1 stands for the waste while the cursor is there.
								cursorColumn = 1; // waste, dropped on foundation

								if(drawThree) {

									if(waste.size() > 0) {
	 									focusCard((Card)waste.lastElement());

									} else {
										cursorX = columnX[1] + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() - 2;
	                                    cursorY = topY + 2;

	                                }
								}
                            } else {
								updateCursor();
								if((tableau[cursorColumn].size() > 0)) {

									tmpCard = (Card)tableau[cursorColumn].lastElement();
									tmpCard.turnFaceUp();

								}

							}

                            setState((byte) 0);

                            break;
                        }

                        // the card does not fit a foundation, put it back
                        dropSelectedCards();
                        break;
                    }

                    // Cards held over the waste go back to it at their old position.
                    if(inWaste) {
	                    for(int i = 0; i < selected.size(); i++) {
						    tmpCard = (Card)selected.elementAt(i);
						    tmpCard.y = topY;
						    if(drawThree) {
	                            tmpCard.x = savedX;
							} else {
		                            tmpCard.x = columnX[1];
							}

						    waste.addElement(tmpCard);
					    }

					    selected.removeAllElements();

                        focusCard((Card)waste.lastElement());
                        cursorColumn = 1; // the waste column is 1
                    }
                    else {

                        // Otherwise the held cards are stacked below the last card of the cursor's
                        // column. Without any target move, that is the column they came from.
                        if(tableau[cursorColumn].size() > 0) {
                            tmpCard = (Card)tableau[cursorColumn].lastElement();
                            startY = tmpCard.y + cardSpacing;
                        } else {
                            startY = columnY[cursorColumn];
                        }

                        // add the entire vector set onto the end
                        for(int j = 0; j < selected.size(); j++) {
                            tmpCard = (Card)selected.elementAt(j);
                            tmpCard.y = startY;
                            startY = startY + cardSpacing;
                            tmpCard.x = columnX[cursorColumn];
					        tableau[cursorColumn].addElement(tmpCard);

                        }

                        // clear selected elements
                        selected.removeAllElements();
                        tmpCard = (Card)tableau[cursorColumn].lastElement();
                        updateCursor();
					    // Reveals the card that was under the moved cards in the source column.
					    if((selectedColumn != -1) && tableau[selectedColumn].size() > 0) {
                            tmpCard = (Card)tableau[selectedColumn].lastElement();
						    tmpCard.turnFaceUp();
						}
				    }

                    setState((byte) 0);
                    break;

                }

                break;

         // switch(state)

         }

	} // end of handleKeys




	public final void spreadColumns(int dropedColumn, boolean dropedWaste) {
		int startY = 0;
		int largestColumn = 0;
		int maxCards = 0;

		// find the tallest tableau column, counting the selected cards on the drop column
		int j;
		for(int i = 0; i < tableau.length; i++) {

			j = tableau[i].size();

			// Held cards count toward the column they hover over, so the spacing leaves room for
			// them.
			if(selected.size() > 0 && i == dropedColumn ) {

				j = j + selected.size();

			}

			if(j > maxCards) {
				largestColumn = i;
				maxCards = j;
			}

		}

		// Returns early when every column is empty, or when the tallest count is only held cards
		// over an empty column.
		if(tableau[largestColumn].size() <= 0) { return; }

		// Height of the tallest pile. With 13 cards, spacing 10 and card height 40: 12 * 10 + 40 =
		// 160.
		int totalPoints = (maxCards-1) * cardSpacing + SolitaireCanvas.cardFaces[cards[0].imageIndex].getHeight();


		// shrink down the cards if the sum of all spacing add up to be longer
		// than allowed, otherwise expand up

		int largest = canvas.getHeight() - SolitaireCanvas.lineHeight;

		if(columnY[0] + totalPoints > largest)
		{
			// Spacing drops by 1 until the pile ends above the screen height minus one text line.
			while(columnY[0] + totalPoints >= largest) // there are cards going off the screen, use condensed mode
			{
				cardSpacing--;
				totalPoints = (maxCards-1) * cardSpacing + SolitaireCanvas.cardFaces[cards[0].imageIndex].getHeight();
			}
		}
		else if(cardSpacing < 10 && columnY[0] + (maxCards-1) * (cardSpacing + 1) + SolitaireCanvas.cardFaces[cards[0].imageIndex].getHeight() < largest)
		{
			// Spacing grows back one step at a time, never above 10. The check after the loop
			// undoes a last step that overshot.
			while(columnY[0] + totalPoints < largest) // there are too many extra spaces, use expanded mode
			{
				if(cardSpacing >= 10) // can not go larger than normal view
				{ cardSpacing = 10; break; }
				else
				{ cardSpacing++; }
				totalPoints = (maxCards-1) * cardSpacing + SolitaireCanvas.cardFaces[cards[0].imageIndex].getHeight();
			}


			if(columnY[0] + totalPoints > largest)
			{ cardSpacing--; }
		}

		int tmpY = columnY[0]; // reset to top y coord
		Card tmpCard;

		for(int i = 0; i < tableau.length; i++) {
			// All columns share columnY[0] as their top, since dealCards gives every column the
			// same y.
			tmpY = columnY[0]; // reset to top y coord
			for(Enumeration e = tableau[i].elements(); e.hasMoreElements(); ) {
				tmpCard = (Card)e.nextElement();
				tmpCard.y = tmpY; // calculated card coordinate position
				tmpY = tmpY + cardSpacing;  // space between tableau cards
			}
		}

		// find where the selected cards start

		if(!inWaste) {

			if(tableau[dropedColumn].size() <= 0) {
				startY = columnY[dropedColumn];
			} else {
				tmpCard = (Card)tableau[dropedColumn].lastElement();
				startY = tmpCard.y + cardSpacing;
			}

		} else {
			if(selected.size() > 0) {
				tmpCard = (Card)selected.firstElement();
				startY = tmpCard.y;
			} else {
				// no cards, just move to start
				startY = columnY[0];
			}
		}


		if(selected.size() > 0) {

			for(int j1 = 0; j1 < selected.size(); j1++) {

				tmpCard = (Card)selected.elementAt(j1);

				tmpCard.y = startY;
				startY = startY + cardSpacing;

			}

		}

	} // end spreadColumns




	// tries to place the selected cards over column i; returns true on success
	private final boolean tryDropOnColumn(int i) {

		boolean success = false;
		Card tmpCard = null;
		int startY = 0;
		if(tableau[i].size() > 0)
		{
			tmpCard = (Card)tableau[i].lastElement();
			startY = tmpCard.y + cardSpacing;
			Card tmpCard2 = (Card)selected.firstElement();

			// Accepts a card of the other color and one rank lower. The source column always
			// accepts, so held cards can be returned home.
			if((tmpCard.color != tmpCard2.color && tmpCard.rank-1 == tmpCard2.rank) || i == selectedColumn)
			{
				// add the entire vector set onto the end
				for(int j = 0; j < selected.size(); j++) {
					tmpCard2 = (Card)selected.elementAt(j);
					tmpCard2.y = startY;
					startY = startY + cardSpacing;

					// Cards are only positioned over the column here. They join it when fire is
					// pressed in state 3.
					tmpCard2.x = columnX[i] + 2;
				}

				focusCard((Card)selected.firstElement());
				// The index the first held card will have once the cards are added to the column.
				cursorIndex = tableau[i].size();

				atStock = false;
				inWaste = false;

				success = true;

			}
		} // end of if(tableau[i].size() > 0)
		else {

			if(tableau[i].size() <= 0) {
				tmpCard = (Card)selected.firstElement(); // start with highest selected-vector card
				// An empty column accepts only a king (rank 12), or the cards that came from it.
				if(tmpCard.rank == 12 || i == selectedColumn) { // drop on an empty tableau column

					startY = columnY[i];

					// add the entire vector set onto the end
					for(int j = 0; j < selected.size(); j++) {
						tmpCard = (Card)selected.elementAt(j);
						tmpCard.y = startY;
						startY = startY + cardSpacing;

						tmpCard.x = columnX[i] + 2;
					}


					atStock = false;
					inWaste = false;


					Card tmpCard2 = (Card)selected.firstElement();

					focusCard(tmpCard2);
					cursorIndex = tableau[i].size();
					success = true;

				}

			}
		}

		// Check for waste move ?
		if(i == 1 && selectedColumn == -1 && !success && cursorIndex != -1) {
			tmpCard = (Card)selected.lastElement();
			tmpCard.y = topY;
			if(drawThree) {
				tmpCard.x = savedX + 2;
			} else {
				tmpCard.x = columnX[1] + 2;
			}

			// initialize the cursor to the selected waste card
			focusCard(tmpCard);
			cursorColumn = 1;
			cursorIndex = -1;

            // flag the column to be waste !
			atStock = false;
			inWaste = true;

			success = true;

        }

		return success;

	}  // end tryDropOnColumn




	private final void cycleTarget(byte direction) {
		int i;
		Card tmpCard;
		boolean success = false;

		switch(direction) {
			case 0: // select previous column
				// Searches leftward from the cursor, then wraps from the last column back to the
				// cursor column itself.
				for(i = cursorColumn-1; i >= 0; i--) {

					if(tryDropOnColumn(i)) {
						moveDone = true;
						success = true;
						cursorColumn = i;
						break;
					}

				}

				if(!success) {
					// wrap around
					for(i = tableau.length-1; i >= cursorColumn; i--) {
						if(tryDropOnColumn(i)) {
							moveDone = true;
							cursorColumn = i;
							return;
						}
					}
				}

				break;

			case 1: // select next column
				// Searches rightward, then wraps from column 0 up to the cursor column itself.
				for(i = cursorColumn+1; i < tableau.length; i++) {

					if(tryDropOnColumn(i)) {
					    moveDone = true;
						success = true;
						cursorColumn = i;
						break;
					}
				}

				if(!success) {
					for(i = 0; i <= cursorColumn; i++) {
						if(tryDropOnColumn(i)) {
							moveDone = true;
							cursorColumn = i;
							return;
						}
					}
				}

				break;

			// search from the first column up to the cursor, then beyond it

			case 2:
				// Used by down from the waste: searches from column 0 up to the cursor, then past
				// it.
				for(i = 0; i <= cursorColumn; i++) {
					if(tryDropOnColumn(i)) {
					    moveDone = true;
						success = true;
						cursorColumn = i;
						break;
					}
				}

				if(!success) {
					for(i = cursorColumn+1; i < tableau.length; i++) {
						if(tryDropOnColumn(i)) {
							moveDone = true;
							cursorColumn = i;
							return;
						}
					}
				}

				break;

			case 3: // move the waste card back over the waste
				// Applies only to a card taken from the waste.
				if(selectedColumn == -1 && cursorIndex != -1) { // waste
					for(int j = 0; j < selected.size(); j++) {

						tmpCard = (Card)selected.elementAt(j);

						tmpCard.y = topY;
						if(drawThree) {
							tmpCard.x = savedX + 2;
						} else {
							tmpCard.x = columnX[1] + 2;
						}

					}

					// initialize the cursor to the selected waste card
						focusCard((Card)selected.lastElement());
						cursorColumn = 1;
						cursorIndex = -1;

                    // flag the column to be waste !
					atStock = false;
					inWaste = true;
				}

				break;

		} // end of switch(direction)

	}  // end of cycleTarget

    // Private functions

    // stores the current state of the game into a set of backup vectors

    private final void keepGameState() {
		// copy the current game state so that we can return to it later

        try {
            // save non-tableau card vectors
            copyCards(stock);
            copyCards(waste);
            if(selected != null) {
                copyCards(selected);
            }
            if(flying != null) {
                copyCards(flying);
            }

            // make new tableau backup
            savedTableau = new Vector[tableau.length];
            for(int i =0; i < tableau.length; i++) {
                savedTableau[i] = copyCards(tableau[i]);
            }

            // make new foundations backup
            savedFoundations = new Vector[foundations.length];
            for(int i = 0; i < foundations.length; i++) {
                savedFoundations[i] = copyCards(foundations[i]);
            }

        } catch(Exception e) {
            System.out.println("Error: keepGameState()");
            e.printStackTrace();
        }
    }

    public final void update() {
        try {

            // Tutorial steps: step 0 deals the tutorial layout. Each odd step snapshots the board
            // and moves to the next even step. Each even step plays its key script, with keyState
            // as the position in the script.
            switch (tutorialStep) {

                case 0:
                    awaitingKey = false;
                    keyState = 0;
                    // lastStep is the step the menu key rewinds to.
                    lastStep = tutorialStep;
                    initTutorial(resources.getString("STEP1INIT"));
                    tutorialStep = 1;
                    break;

                case 1:

                    awaitingKey = false;
                    keyState = 0;
                    tutorialStep = 2;

                    keepGameState();
                    break;

                case 2:

                    awaitingKey = true;                                                   // now the app will be monitoring for the proper key
                    keyState = playKeys(resources.getString("STEP1KEYS"), keyState, skipFlying);
                    break;

                case 3:

                    awaitingKey = false;
                    keyState = 0;
                    lastStep = tutorialStep;
                    tutorialStep = 4;

                    keepGameState();
                    break;

                case 4:

                    awaitingKey = true;
                    keyState = playKeys(resources.getString("STEP2KEYS"), keyState, skipFlying);
                    break;

                case 5:

                    awaitingKey = false;
                    keyState = 0;
                    lastStep = tutorialStep;
                    tutorialStep = 6;
                    keepGameState();
                    break;

                case 6:

                    awaitingKey = true;
                    keyState = playKeys(resources.getString("STEP3KEYS"), keyState, skipFlying);
                    break;

                case 7:

                    awaitingKey = false;
                    keyState = 0;

                    lastStep = tutorialStep;
                    tutorialStep = 8;
                    keepGameState();
                    break;

                case 8:

                    awaitingKey = true;
                    keyState = playKeys(resources.getString("STEP4KEYS"), keyState, skipFlying);
                    break;

                case 9:

                    awaitingKey = false;
                    keyState = 0;
                    lastStep = tutorialStep;
                    tutorialStep = 10;

                    keepGameState();
                    break;

                case 10:

                    awaitingKey = true;
                    keyState = playKeys(resources.getString("STEP5KEYS"), keyState, skipFlying);
                    break;

                case 11:

                    awaitingKey = false;
                    keyState = 0;
                    lastStep = tutorialStep;
                    tutorialStep = 12;
                    keepGameState();
                    break;

                case 12:
                    awaitingKey = true;
                    keyState = playKeys(resources.getString("STEP6KEYS"), keyState, skipFlying);
                    break;

            } // end of switch

        } catch(Exception e) {
            System.out.println("Error: doTutorial() tutorialMode:" + tutorialStep);
            e.printStackTrace();
        }

    } // end of doTuturial

    private final void initTutorial( String set ) {
    // give it a set of cards and we'll display them in the correct order
        int i, suit;
        try {
            String[] tmpCards = TextBundle.split(set, ",");
            for(i = 0; i < tmpCards.length; i++) {
                // Entries run from 1 to 52: n - 1 gives suit (n-1) / 13 and rank (n-1) % 13. "14"
                // gives suit 1, rank 0.
                suit = (Integer.parseInt(tmpCards[i]) - 1) / 13;

                switch(suit) {
                    case 0:

                        // Suit 0 needs no modulo, since n - 1 is already below 13.
                        cards[i] = new Card((byte)0, (byte)(Integer.parseInt(tmpCards[i]) - 1), false);
                        break;

                    case 1:

                      cards[i] = new Card((byte)1, (byte)((Integer.parseInt(tmpCards[i]) - 1) % 13), false);
                        break;

                    case 2:

                        cards[i] = new Card((byte)2, (byte)((Integer.parseInt(tmpCards[i]) - 1) % 13), false);
                        break;

                    case 3:

                        cards[i] = new Card((byte)3, (byte)((Integer.parseInt(tmpCards[i]) - 1) % 13), false);
                        break;
                }

            }

            cardBack = cardBackChoices[0];

		    // horizontal gap between the tableau columns
            int cardXSpacing = canvas.getWidth() - ((SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth() * 7 + (margin*2)));
            cardXSpacing = cardXSpacing/8;
            int y = topY+2+SolitaireCanvas.cardFaces[cards[0].imageIndex].getHeight(); // y coordinate for tableau
            int cx = margin + cardXSpacing; // current x position for new tableau pile

            for(i = 0; i < columnX.length; i++) {
                columnX[i] = cx;
                cx = cx + cardXSpacing + SolitaireCanvas.cardFaces[cards[0].imageIndex].getWidth();
                columnY[i] = y;
            }

            for(i = 0; i < foundationX.length; i++) {
                // foundations sit above tableau columns 3 to 6
                foundationX[i] = columnX[i+3];
                foundationY[i] = topY;
            }

            focusCard(cards[cards.length-1]);

            // start in the idle state
            state = 0;

            atStock = true;


            // The layout deals cards in the string's order. The first 28 go to the columns and the
            // rest to the stock, the last entry on top.
            layoutTableau();

        } catch(Exception e) {
            System.out.println("Error: initTutorial(): " + set);
            e.printStackTrace();
        }

    }

    // Tutorial mode stuff
    public final void nextTutorialStep() {

        tutorialStep++;

        System.out.println("Tutorial mode : " + tutorialStep);

		// After the last step the regular game takes over.
		if(tutorialStep > 12) {
			canvas.changeState(SolitaireCanvas.KLONDIKE_GAME);

        }

    }

    public final void skipTutorialTo(int place) {

        if(place == 0) {

			canvas.changeState(SolitaireCanvas.KLONDIKE_GAME);

        }

        tutorialStep = 0;
        skipFlying = true;

        // replay the tutorial steps up to the requested one
        while(tutorialStep < place-1)
        {
            skipFlying = true;
            update();
            if(awaitingKey == true)
            {
                nextTutorialStep(); // catch up to the right position!
            }
        }
        skipFlying = false;

    }

    public final void handleMenuKeys(int keyMask) {

        try {
            if((keyMask & (1 << 22)) != 0) {

                // Rewinding is refused while cards fly or the game is busy.
                if(flying.size() > 0 || busy) { } else {
                    if(awaitingKey == true) {
                        // go back to the last tutorial step
                        skipTutorialTo(lastStep);
                    }
                }
            } else if((keyMask & (1 << 21)) != 0) {
                if(flying.size() > 0 || busy) {

                    // While cards fly or the game is busy, this key finishes the current script at
                    // once instead of advancing.
                    if(awaitingKey == true) {
                        skipFlying = true;
                        update();
                        skipFlying = false;
                    }

                } else {
                    if(awaitingKey == true) {
                        nextTutorialStep();
                    }
                }
            }

        } catch(Exception e) {
            System.out.println("Error: tutorialKeyProcess()");
            e.printStackTrace();
        }
    }


}
