/*
 * Lays out and paints one cell of a grid menu drawn by SolitaireCanvas. The constructor works out
 * the cell's grid row, column and pixel position from the canvas width, the header image size and
 * the canvas spacing fields. buildImage prerenders a full-colour picture (image) and a grayed copy
 * (buffer) from static menu art or the owner's card piles. paint redraws the cell every frame,
 * using the colour picture with the header overlay when the item is selected and the gray copy
 * with frame menuImages[10] otherwise. Kinds 12, 13 and 14 are composed fresh in each paint call
 * instead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuItem {
  int cellWidth;
  int cellHeight;
  /**
   * Chooses what buildImage prerenders and how paint draws the cell; a value with no matching case
   * in paint draws only the header or frame overlay.
   */
  int kind;
  /**
   * Fixes the grid position in the constructor; the four-argument constructor overwrites it after
   * layout, so the position still comes from the first slot value.
   */
  int slotIndex;
  /**
   * One-based identity; paint treats the item as selected when number - 1 equals the owner's
   * zero-based menuSelection.
   */
  int number;
  /**
   * x and y keep the position computed at construction; paint reads columnX and rowY, and setRow
   * changes only rowY.
   */
  int x;
  int y;
  int columnX;
  int rowY;
  /**
   * One-based grid row; paint draws nothing when row is zero or below, or greater than the owner's
   * menuStep.
   */
  int row;
  int column;
  /**
   * Horizontal space left between and around cells after the cell images are laid side by side,
   * split evenly over layoutRows + 1 gaps.
   */
  int gap;
  /**
   * Colour picture drawn when selected; built by buildImage.
   */
  Image image;
  /**
   * Grayed picture drawn when not selected; built by buildImage from a second rendering.
   */
  Image buffer;
  /**
   * Left edge of the kind 14 text inside its scratch image; paint moves it left on every call, so
   * each repaint advances the scroll.
   */
  int scrollOffset;
  private final SolitaireCanvas owner;

  MenuItem(SolitaireCanvas solitaireCanvas, int slotIndex, int kind) {
    this.owner = solitaireCanvas;

    this.row = 0;
    this.column = 0;

    // Placeholder only; the end of the constructor assigns the real starting offset.
    this.scrollOffset = 4;

    this.slotIndex = slotIndex;
    this.number = slotIndex;
    this.kind = kind;

    // With a 240 px canvas, a 60 px header image and layoutRows 3: (240 - 180) / 4 = 15 px between
    // cells and at both edges. Integer division drops any remainder, and a negative result follows
    // if the images are wider than the canvas.
    this.gap =
        (solitaireCanvas.getWidth()
                - solitaireCanvas.menuImages[solitaireCanvas.headerImageIndex].getWidth()
                    * solitaireCanvas.layoutRows)
            / (solitaireCanvas.layoutRows + 1);

    // layoutRows acts as the number of cells per row here. slotIndex is one-based: slot 5 with
    // layoutRows 3 gives row 4 / 3 = 1 and column 4 % 3 = 1, both one-based (2 and 2) after the
    // increments below. Slot 0 would give column -1 + 1 = 0 and row 0, which paint then hides.
    this.row = (this.slotIndex - 1) / solitaireCanvas.layoutRows;
    this.column = (this.slotIndex - 1) % solitaireCanvas.layoutRows;

    this.row++;
    this.column++;

    this.cellWidth = solitaireCanvas.menuImages[solitaireCanvas.headerImageIndex].getWidth();
    this.cellHeight = solitaireCanvas.menuImages[solitaireCanvas.headerImageIndex].getHeight();

    // Each column is preceded by one gap and the cells before it: column 2 with gap 15 and width
    // 60 gives 2 * 15 + 1 * 60 = 90.
    this.x = this.column * this.gap + (this.column - 1) * this.cellWidth;
    // Rows stack the same way with rowGap instead of gap, then shift down below the title area and
    // the owner's topY.
    this.y = this.row * solitaireCanvas.rowGap + (this.row - 1) * this.cellHeight;

    this.y += solitaireCanvas.titleHeight + solitaireCanvas.topY;

    this.columnX = this.x;
    this.rowY = this.y;
    // The text starts at the width of the kind 14 scratch image, that is just past its right edge:
    // a 50 px menuImages[4] in a 60 px cell gives 50 + 5 = 55.
    this.scrollOffset =
        solitaireCanvas.menuImages[4].getWidth()
            + ((this.cellWidth - solitaireCanvas.menuImages[4].getWidth()) / 2);
  }

  /**
   * Places the item by slotIndex, then gives it a separate number so selection matching and slot
   * position can differ.
   */
  MenuItem(SolitaireCanvas solitaireCanvas, int slotIndex, int kind, int number) {
    this(solitaireCanvas, slotIndex, kind);
    this.slotIndex = number;
    this.number = number;
  }

  /**
   * Recomputes only rowY with the same formula as the constructor, so y and the column stay as
   * they were; a row outside 1..menuStep makes paint skip the item.
   */
  public final void setRow(int row) {
    this.row = row;

    this.rowY = this.row * this.owner.rowGap + (this.row - 1) * this.cellHeight;

    this.rowY += this.owner.titleHeight + this.owner.topY;
  }

  /**
   * Shares this item's colour picture through a static field that buildImage for kinds 16 and 17
   * reads; it holds null until buildImage has run on this item.
   */
  public final void storeImage() {
    SolitaireCanvas.selectedGameImage = this.image;
  }

  /**
   * Builds both pictures in two passes over kind. Kinds 12, 13 and 14 have no case, so image stays
   * the blank first image; paint composes those kinds itself. Must run before paint for every
   * other kind, or paint draws a null image.
   */
  public final void buildImage() {
    int i;

    // Default size for card-pile kinds: menuImages[4] wide, and tall enough to add half the height
    // difference between menuImages[10] and menuImages[4].
    this.image =
        Image.createImage(
            this.owner.menuImages[4].getWidth(),
            this.owner.menuImages[4].getHeight()
                + ((this.owner.menuImages[10].getHeight() - this.owner.menuImages[4].getHeight()) / 2));
    Graphics graphics = this.image.getGraphics();

    // Kinds 3, 6, 7, 15 and 17 replace the default image with a wider one; card kinds draw into
    // the default; kind 16 borrows the shared static picture.
    switch (this.kind) {
      case 3:
        this.image = null;
        // Widened by half the spare cell width beside menuImages[21], so art centred in the cell
        // is not clipped at the right.
        this.image =
            Image.createImage(
                this.owner.menuImages[4].getWidth()
                    + ((this.cellWidth - this.owner.menuImages[21].getWidth()) / 2),
                this.owner.menuImages[4].getHeight()
                    + (
                        (this.owner.menuImages[10].getHeight() - this.owner.menuImages[4].getHeight())
                            / 2));
        // The graphics must be fetched again because the earlier one still draws into the
        // discarded image.
        graphics = this.image.getGraphics();

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets below place the art's top-left
        // corner centred by menuImages[22]'s size within the cell.
        graphics.drawImage(
            this.owner.menuImages[4],
            (this.cellWidth - this.owner.menuImages[22].getWidth()) / 2,
            (this.cellHeight - this.owner.menuImages[22].getHeight()) / 2,
            20);
        break;
      case 17:
        this.image = null;
        this.image =
            Image.createImage(
                this.owner.menuImages[4].getWidth()
                    + ((this.cellWidth - this.owner.menuImages[21].getWidth()) / 2),
                this.owner.menuImages[4].getHeight()
                    + (
                        (this.owner.menuImages[10].getHeight() - this.owner.menuImages[4].getHeight())
                            / 2));
        graphics = this.image.getGraphics();

        // Composite: the shared selected-game picture goes down first and menuImages[22] is drawn
        // over it. selectedGameImage must already be set by storeImage, since drawImage throws
        // NullPointerException for a null image.
        graphics.drawImage(
            SolitaireCanvas.selectedGameImage,
            (this.cellWidth - this.owner.menuImages[22].getWidth()) / 2,
            (this.cellHeight - this.owner.menuImages[22].getHeight()) / 2,
            20);
        graphics.drawImage(
            this.owner.menuImages[22],
            (this.cellWidth - this.owner.menuImages[22].getWidth()) / 2,
            (this.cellHeight - this.owner.menuImages[22].getHeight()) / 2,
            20);
        break;
      case 7:
        this.image = null;
        this.image =
            Image.createImage(
                this.owner.menuImages[4].getWidth()
                    + ((this.cellWidth - this.owner.menuImages[21].getWidth()) / 2),
                this.owner.menuImages[4].getHeight()
                    + (
                        (this.owner.menuImages[10].getHeight() - this.owner.menuImages[4].getHeight())
                            / 2));
        graphics = this.image.getGraphics();

        graphics.drawImage(
            this.owner.menuImages[16],
            (this.cellWidth - this.owner.menuImages[22].getWidth()) / 2,
            (this.cellHeight - this.owner.menuImages[22].getHeight()) / 2,
            20);
        break;
      case 6:
        this.image = null;
        this.image =
            Image.createImage(
                this.owner.menuImages[4].getWidth()
                    + ((this.cellWidth - this.owner.menuImages[21].getWidth()) / 2),
                this.owner.menuImages[4].getHeight()
                    + (
                        (this.owner.menuImages[10].getHeight() - this.owner.menuImages[4].getHeight())
                            / 2));
        graphics = this.image.getGraphics();

        graphics.drawImage(
            this.owner.menuImages[6],
            (this.cellWidth - this.owner.menuImages[22].getWidth()) / 2,
            (this.cellHeight - this.owner.menuImages[22].getHeight()) / 2,
            20);
        break;
      case 15:
        this.image = null;
        this.image =
            Image.createImage(
                this.owner.menuImages[4].getWidth()
                    + ((this.cellWidth - this.owner.menuImages[21].getWidth()) / 2),
                this.owner.menuImages[4].getHeight()
                    + (
                        (this.owner.menuImages[10].getHeight() - this.owner.menuImages[4].getHeight())
                            / 2));
        graphics = this.image.getGraphics();

        graphics.drawImage(
            this.owner.menuImages[5],
            (this.cellWidth - this.owner.menuImages[22].getWidth()) / 2,
            (this.cellHeight - this.owner.menuImages[22].getHeight()) / 2,
            20);
        break;
      // Each element is cast to Card and draws itself in pile order, so later cards cover earlier
      // ones where they overlap. Kinds 0, 4, 8 and 11 use pile 0, kinds 1, 5 and 9 pile 1, kinds 2
      // and 10 pile 2; an empty pile leaves the image blank.
      case 0:
        for (i = 0; i < this.owner.cardPiles[0].size(); i++) {
          Card card = (Card) this.owner.cardPiles[0].elementAt(i);

          card.draw(graphics);
        }
        break;
      case 1:
        for (i = 0; i < this.owner.cardPiles[1].size(); i++) {
          Card card = (Card) this.owner.cardPiles[1].elementAt(i);

          card.draw(graphics);
        }
        break;
      case 2:
        for (i = 0; i < this.owner.cardPiles[2].size(); i++) {
          Card card = (Card) this.owner.cardPiles[2].elementAt(i);

          card.draw(graphics);
        }
        break;
      case 8:
        for (i = 0; i < this.owner.cardPiles[0].size(); i++) {
          Card card = (Card) this.owner.cardPiles[0].elementAt(i);

          card.draw(graphics);
        }
        break;
      case 9:
        for (i = 0; i < this.owner.cardPiles[1].size(); i++) {
          Card card = (Card) this.owner.cardPiles[1].elementAt(i);

          card.draw(graphics);
        }
        break;
      case 10:
        for (i = 0; i < this.owner.cardPiles[2].size(); i++) {
          Card card = (Card) this.owner.cardPiles[2].elementAt(i);

          card.draw(graphics);
        }
        break;
      case 16:
        // Reuses whatever picture storeImage last published; the blank image made above is
        // dropped.
        this.image = SolitaireCanvas.selectedGameImage;
        break;
      case 4:
        for (i = 0; i < this.owner.cardPiles[0].size(); i++) {
          Card card = (Card) this.owner.cardPiles[0].elementAt(i);

          card.draw(graphics);
        }
        break;
      case 5:
        for (i = 0; i < this.owner.cardPiles[1].size(); i++) {
          Card card = (Card) this.owner.cardPiles[1].elementAt(i);

          card.draw(graphics);
        }
        break;
      case 11:
        for (i = 0; i < this.owner.cardPiles[0].size(); i++) {
          Card card = (Card) this.owner.cardPiles[0].elementAt(i);

          card.draw(graphics);
        }
        break;
    }

    // Second copy of the item, grayed out below, for the unselected state
    this.buffer =
        Image.createImage(
            this.owner.menuImages[4].getWidth(),
            this.owner.menuImages[4].getHeight()
                + ((this.owner.menuImages[10].getHeight() - this.owner.menuImages[4].getHeight()) / 2));

    Graphics graphics1 = this.buffer.getGraphics();
    // The gray copy is always menuImages[4] wide; art is drawn at x 0 and only centred vertically,
    // unlike the colour copy.
    switch (this.kind) {
      case 3:
        graphics1 = this.buffer.getGraphics();
        graphics1.drawImage(this.owner.menuImages[4], 0, (this.cellHeight - this.owner.menuImages[6].getHeight()) / 2, 20);
        break;
      case 17:
        graphics1 = this.buffer.getGraphics();
        // Same layering as the colour copy: shared picture first, menuImages[22] on top, with the
        // same need for selectedGameImage to be set.
        graphics1.drawImage(SolitaireCanvas.selectedGameImage, 0, (this.cellHeight - this.owner.menuImages[22].getHeight()) / 2, 20);
        graphics1.drawImage(this.owner.menuImages[22], 0, (this.cellHeight - this.owner.menuImages[22].getHeight()) / 2, 20);
        break;
      case 7:
        graphics1 = this.buffer.getGraphics();
        graphics1.drawImage(this.owner.menuImages[16], 0, (this.cellHeight - this.owner.menuImages[6].getHeight()) / 2, 20);
        break;
      case 6:
        graphics1 = this.buffer.getGraphics();
        graphics1.drawImage(this.owner.menuImages[6], 0, (this.cellHeight - this.owner.menuImages[6].getHeight()) / 2, 20);
        break;
      case 15:
        graphics1 = this.buffer.getGraphics();
        graphics1.drawImage(this.owner.menuImages[5], 0, (this.cellHeight - this.owner.menuImages[6].getHeight()) / 2, 20);
        break;
      case 0:
        graphics1 = this.buffer.getGraphics();
        for (i = 0; i < this.owner.cardPiles[0].size(); i++) {
          Card card = (Card) this.owner.cardPiles[0].elementAt(i);

          card.draw(graphics1);
        }
        break;
      case 8:
        graphics1 = this.buffer.getGraphics();
        for (i = 0; i < this.owner.cardPiles[0].size(); i++) {
          Card card = (Card) this.owner.cardPiles[0].elementAt(i);

          card.draw(graphics1);
        }
        break;
      case 16:
        // Takes the colour picture itself instead of a second rendering; the grayscale step below
        // still replaces buffer with its result.
        this.buffer = this.image;
        break;
      case 1:
        graphics1 = this.buffer.getGraphics();
        for (i = 0; i < this.owner.cardPiles[1].size(); i++) {
          Card card = (Card) this.owner.cardPiles[1].elementAt(i);

          card.draw(graphics1);
        }
        break;
      case 9:
        graphics1 = this.buffer.getGraphics();
        for (i = 0; i < this.owner.cardPiles[1].size(); i++) {
          Card card = (Card) this.owner.cardPiles[1].elementAt(i);

          card.draw(graphics1);
        }
        break;
      case 5:
        graphics1 = this.buffer.getGraphics();
        for (i = 0; i < this.owner.cardPiles[1].size(); i++) {
          Card card = (Card) this.owner.cardPiles[1].elementAt(i);

          card.draw(graphics1);
        }
        break;
      case 2:
        graphics1 = this.buffer.getGraphics();
        for (i = 0; i < this.owner.cardPiles[2].size(); i++) {
          Card card = (Card) this.owner.cardPiles[2].elementAt(i);

          card.draw(graphics1);
        }
        break;
      case 10:
        graphics1 = this.buffer.getGraphics();
        for (i = 0; i < this.owner.cardPiles[2].size(); i++) {
          Card card = (Card) this.owner.cardPiles[2].elementAt(i);

          card.draw(graphics1);
        }
        break;
      case 4:
        graphics1 = this.buffer.getGraphics();
        for (i = 0; i < this.owner.cardPiles[0].size(); i++) {
          Card card = (Card) this.owner.cardPiles[0].elementAt(i);

          card.draw(graphics1);
        }
        break;
      case 11:
        graphics1 = this.buffer.getGraphics();
        for (i = 0; i < this.owner.cardPiles[0].size(); i++) {
          Card card = (Card) this.owner.cardPiles[0].elementAt(i);

          card.draw(graphics1);
        }
        break;
    }

    // The owner's toGrayImage with a value of 50 returns the picture kept for the unselected
    // state.
    this.buffer = this.owner.toGrayImage(this.buffer, 50);
  }

  /**
   * Draws the cell at columnX, rowY. Kinds 12, 13 and 14 build a scratch image on each call; every
   * other kind draws the image or buffer made by buildImage. The overlay is always drawn last so
   * it sits above the content.
   */
  public final void paint(Graphics graphics) {
    if (this.row > this.owner.menuStep || this.row <= 0) {
      return;
    }

    // menuSelection is zero-based and number one-based, so item number 1 is selected when
    // menuSelection is 0.
    if (this.owner.menuSelection == this.number - 1) {
      // Selected item: side arrows while editing, full-colour image and highlight frame
      if (this.owner.optionEditing) {
        // Centres the arrow on the cell vertically: rowY 100, cellHeight 40 and a 10 px arrow give
        // 100 + 20 - 5 = 115.
        int i = this.rowY + (this.cellHeight / 2) - (this.owner.menuImages[12].getHeight() / 2);
        // The left arrow ends 2 px before the cell; the right one below starts 2 px after the
        // cell's width. Both go through the owner's tintForEffect.
        graphics.drawImage(
            this.owner.tintForEffect(this.owner.menuImages[12]),
            this.columnX - 2 - this.owner.menuImages[12].getWidth(),
            i,
            20);

        i = this.rowY + (this.cellHeight / 2) - (this.owner.menuImages[13].getHeight() / 2);
        graphics.drawImage(
            this.owner.tintForEffect(this.owner.menuImages[13]),
            this.columnX + this.cellWidth + 2,
            i,
            20);
      }

      switch (this.kind) {
        case 13:
          {
            // Scratch width equals the starting scrollOffset, so for kind 14 the text begins just
            // outside the right edge.
            Image image =
                Image.createImage(
                    this.owner.menuImages[4].getWidth()
                        + ((this.cellWidth - this.owner.menuImages[4].getWidth()) / 2),
                    this.owner.menuImages[4].getHeight()
                        + (
                            (this.cellHeight - this.owner.menuImages[4].getHeight())
                                / 2));
            Graphics graphics2 = image.getGraphics();

            // Levels 0 to 3 all show menuImages[7], 4 shows menuImages[8], 5 shows menuImages[28];
            // any other level leaves the scratch image blank.
            switch (this.owner.savedSoundLevel) {
              case 0:
                graphics2.drawImage(
                    this.owner.menuImages[7],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 1:
                graphics2.drawImage(
                    this.owner.menuImages[7],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 2:
                graphics2.drawImage(
                    this.owner.menuImages[7],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 3:
                graphics2.drawImage(
                    this.owner.menuImages[7],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 4:
                graphics2.drawImage(
                    this.owner.menuImages[8],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 5:
                graphics2.drawImage(
                    this.owner.menuImages[28],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
            }

            graphics.drawImage(image, this.columnX, this.rowY, 20);
            break;
          }
        case 14:
          {
            Image image =
                Image.createImage(
                    this.owner.menuImages[4].getWidth()
                        + ((this.cellWidth - this.owner.menuImages[4].getWidth()) / 2),
                    this.owner.menuImages[4].getHeight()
                        + (
                            (this.cellHeight - this.owner.menuImages[4].getHeight())
                                / 2));
            Graphics graphics2 = image.getGraphics();

            // Clears the whole scratch image to white so the text is drawn on a plain background
            // each frame.
            graphics2.setColor(255, 255, 255);
            graphics2.fillRect(
                0,
                0,
                this.owner.menuImages[4].getWidth()
                    + ((this.cellWidth - this.owner.menuImages[4].getWidth()) / 2),
                this.owner.menuImages[4].getHeight()
                    + ((this.cellHeight - this.owner.menuImages[4].getHeight()) / 2));
            // Centres the text vertically: a scratch height of 45 and a 15 px font give (45 - 15)
            // / 2 = 15.
            SolitaireCanvas.drawText(
                graphics2,
                this.owner.languageText,
                this.scrollOffset,
                (this.owner.menuImages[4].getHeight()
                        + ((this.cellHeight - this.owner.menuImages[4].getHeight()) / 2)
                        - SolitaireCanvas.fontHeight())
                    / 2,
                20,
                false);
            // Scroll the text left and wrap it around once it has left the cell
            this.scrollOffset -= 3;
            // Wraps only once the text's right end reaches 0: with 100 px of text, an offset of
            // -98 still shows 2 px; the next step to -101 resets it to the starting edge.
            if (this.scrollOffset + SolitaireCanvas.measureText(this.owner.languageText) <= 0) {
              this.scrollOffset =
                  this.owner.menuImages[4].getWidth()
                      + ((this.cellWidth - this.owner.menuImages[4].getWidth()) / 2);
            }

            graphics.drawImage(image, this.columnX, this.rowY, 20);
            break;
          }
        case 3:
        case 6:
        case 7:
        case 15:
        case 17:
          // The art kinds were already centred in their wider image, so it goes straight at the
          // cell's corner.
          graphics.drawImage(this.image, this.columnX, this.rowY, 20);
          break;
        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
        case 11:
        case 16:
          // Card pictures are shifted right by half the width difference between frame
          // menuImages[10] and menuImages[4]: 64 and 50 give 7 px.
          graphics.drawImage(
              this.image,
              this.columnX
                  + ((this.owner.menuImages[10].getWidth() - this.owner.menuImages[4].getWidth()) / 2),
              this.rowY,
              20);
          break;
        case 12:
          {
            Image image =
                Image.createImage(
                    this.owner.menuImages[4].getWidth()
                        + ((this.cellWidth - this.owner.menuImages[4].getWidth()) / 2),
                    this.owner.menuImages[4].getHeight()
                        + (
                            (this.cellHeight - this.owner.menuImages[4].getHeight())
                                / 2));
            Graphics graphics2 = image.getGraphics();

            // Theme indexes 0 to 4 pick menuImages 17, 18, 19, 20 and 27; other values leave the
            // scratch image blank.
            switch (this.owner.savedThemeIndex) {
              case 0:
                graphics2.drawImage(
                    this.owner.menuImages[17],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 1:
                graphics2.drawImage(
                    this.owner.menuImages[18],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 2:
                graphics2.drawImage(
                    this.owner.menuImages[19],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 3:
                graphics2.drawImage(
                    this.owner.menuImages[20],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 4:
                graphics2.drawImage(
                    this.owner.menuImages[27],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
            }

            graphics.drawImage(image, this.columnX, this.rowY, 20);
            break;
          }
      }

      // Drawn after the content so the static header image overlays it.
      graphics.drawImage(SolitaireCanvas.headerImage, this.columnX, this.rowY, 20);
    } else {
      // Unselected cells: scratch kinds go through the owner's drawGrayImage, prerendered kinds
      // use buffer.
      switch (this.kind) {
        case 13:
          {
            Image image =
                Image.createImage(
                    this.owner.menuImages[4].getWidth()
                        + ((this.cellWidth - this.owner.menuImages[4].getWidth()) / 2),
                    this.owner.menuImages[4].getHeight()
                        + (
                            (this.cellHeight - this.owner.menuImages[4].getHeight())
                                / 2));
            Graphics graphics2 = image.getGraphics();

            switch (this.owner.savedSoundLevel) {
              case 0:
                graphics2.drawImage(
                    this.owner.menuImages[7],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 1:
                graphics2.drawImage(
                    this.owner.menuImages[7],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 2:
                graphics2.drawImage(
                    this.owner.menuImages[7],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 3:
                graphics2.drawImage(
                    this.owner.menuImages[7],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 4:
                graphics2.drawImage(
                    this.owner.menuImages[8],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
              case 5:
                graphics2.drawImage(
                    this.owner.menuImages[28],
                    (this.cellWidth - this.owner.menuImages[7].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[7].getHeight()) / 2,
                    20);
                break;
            }

            this.owner.drawGrayImage(graphics, image, this.columnX, this.rowY, 20);
            break;
          }
        case 12:
          {
            // Sized from menuImages[17] rather than menuImages[4], and each theme picture is
            // centred by its own size.
            Image image =
                Image.createImage(
                    this.owner.menuImages[17].getWidth()
                        + ((this.cellWidth - this.owner.menuImages[17].getWidth()) / 2),
                    this.owner.menuImages[17].getHeight()
                        + (
                            (this.cellHeight - this.owner.menuImages[17].getHeight())
                                / 2));
            Graphics graphics2 = image.getGraphics();

            switch (this.owner.savedThemeIndex) {
              case 0:
                graphics2.drawImage(
                    this.owner.menuImages[17],
                    (this.cellWidth - this.owner.menuImages[17].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[17].getHeight()) / 2,
                    20);
                break;
              case 1:
                graphics2.drawImage(
                    this.owner.menuImages[18],
                    (this.cellWidth - this.owner.menuImages[18].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[18].getHeight()) / 2,
                    20);
                break;
              case 2:
                graphics2.drawImage(
                    this.owner.menuImages[19],
                    (this.cellWidth - this.owner.menuImages[19].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[19].getHeight()) / 2,
                    20);
                break;
              case 3:
                graphics2.drawImage(
                    this.owner.menuImages[20],
                    (this.cellWidth - this.owner.menuImages[20].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[20].getHeight()) / 2,
                    20);
                break;
              case 4:
                graphics2.drawImage(
                    this.owner.menuImages[27],
                    (this.cellWidth - this.owner.menuImages[20].getWidth()) / 2,
                    (this.cellHeight - this.owner.menuImages[20].getHeight()) / 2,
                    20);
                break;
            }

            this.owner.drawGrayImage(graphics, image, this.columnX, this.rowY, 20);
            break;
          }
        case 14:
          {
            Image image =
                Image.createImage(
                    this.owner.menuImages[4].getWidth()
                        + ((this.cellWidth - this.owner.menuImages[4].getWidth()) / 2),
                    this.owner.menuImages[4].getHeight()
                        + (
                            (this.cellHeight - this.owner.menuImages[4].getHeight())
                                / 2));
            Graphics graphics2 = image.getGraphics();

            graphics2.setColor(255, 255, 255);
            graphics2.fillRect(
                0,
                0,
                this.owner.menuImages[4].getWidth()
                    + ((this.cellWidth - this.owner.menuImages[4].getWidth()) / 2),
                this.owner.menuImages[4].getHeight()
                    + ((this.cellHeight - this.owner.menuImages[4].getHeight()) / 2));
            SolitaireCanvas.drawText(
                graphics2,
                this.owner.languageText,
                this.scrollOffset,
                (this.owner.menuImages[4].getHeight()
                        + ((this.cellHeight - this.owner.menuImages[4].getHeight()) / 2)
                        - SolitaireCanvas.fontHeight())
                    / 2,
                20,
                false);
            // Scrolls 2 px per frame here against 3 px when selected; the same wrap rule applies.
            this.scrollOffset -= 2;
            if (this.scrollOffset + SolitaireCanvas.measureText(this.owner.languageText) <= 0) {
              this.scrollOffset =
                  this.owner.menuImages[4].getWidth()
                      + ((this.cellWidth - this.owner.menuImages[4].getWidth()) / 2);
            }

            this.owner.drawGrayImage(graphics, image, this.columnX, this.rowY, 20);
            break;
          }
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 15:
        case 16:
        case 17:
          // Uses the same horizontal shift as the selected card kinds, now for every prerendered
          // kind, because buffer is always menuImages[4] wide.
          graphics.drawImage(
              this.buffer,
              this.columnX
                  + ((this.owner.menuImages[10].getWidth() - this.owner.menuImages[4].getWidth()) / 2),
              this.rowY,
              20);
          break;
      }

      // Frame overlay for unselected cells, drawn last so it covers the content.
      graphics.drawImage(this.owner.menuImages[10], this.columnX, this.rowY, 20);
    }
  }
}
