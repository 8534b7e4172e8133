/*
 * Runs a modal shop screen that lets the player buy goods from a given list or sell goods from the
 * inventory, repainting every frame and polling keys until it is closed. show() picks the list,
 * then loops: a key handler moves the selection or quantity, and a render pass repaints the
 * background, the header, the list, the party stat comparisons, a scrolling name and the
 * owned-count message. Drawing the list is what records the current selection in selectedItem,
 * selectedEquipment and selectedInfo. Every later drawing step and both confirm dialogs read the
 * state the list pass has just set. Buying and selling change gold and inventory through
 * RPGMIDlet.midlet.config.
 */
package unnamed;

import com.belritro.j2me.Convert_Keycode_Canvas;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Construction loads every sprite; show() then blocks until running becomes false.
 */
public final class TransactionScreen {
	/**
	 * Number of list rows shown at once; scrolling keeps rows topRow through topRow + visibleRows
	 * - 1 on screen.
	 */
	public int visibleRows = 4;
    public Graphics graphics;
    public boolean running = true;
    /**
     * 1 runs the buy flow and 2 runs the sell flow; drawText also uses this value to pick which
     * screen to repaint.
     */
    public int mode;
    public String message;
    public String speakerName;
    public Sprite speakerSprite;
    public Sprite panelBackground;
    public Sprite itemIcon;
    public Sprite cursor;
    public Sprite yesNoCursor;
    public Sprite moneyFrame;
    public Sprite moneyDigits;
    public Sprite addDigits;
    public Sprite delDigits;
    
    public Sprite memberSprite0;
    public Sprite memberSprite1;
    public Sprite memberSprite2;
    public Sprite pageArrow;
    public Sprite atkIcon;
    public Sprite defIcon;
    public Sprite addIcon;
    public Sprite delIcon;
    public Sprite selectArrow;
    public Sprite equippedIcon;
    /**
     * Vertical spacing of list rows and of the lines written by drawText; row n sits at listY + 18
     * * n.
     */
    public int rowHeight = 18;
    /**
     * selectedRow is an absolute index into entries, while topRow is the index shown in the first
     * visible row.
     */
    public int selectedRow;
    public int topRow;
    /**
     * Slot 0 holds the selected good's id as returned by findItemEntry, with 0 meaning none owned,
     * and slot 1 holds the owned count. Both are refilled by updateSelectedInfo each time the list
     * is drawn and raised by drawMember for members wearing the selected equipment.
     */
    public int[] selectedInfo = new int[2];
    public Item selectedItem;
    public Equipment selectedEquipment;
    /**
     * Holds Item and Equipment objects; in sell mode show() replaces it with the sellable
     * inventory.
     */
    public Vector entries;
    /**
     * Every screen position adds TitleScreen.offsetX or offsetY, so the 176-wide layout can be
     * shifted as a whole.
     */
    public int messageX = (6 + TitleScreen.offsetX);
    public int messageY = (4 + TitleScreen.offsetY);
    public int goldX = (160 + TitleScreen.offsetX);
    public int goldY = (9 + TitleScreen.offsetY);
    public int upArrowX = (158 + TitleScreen.offsetX);
    public int upArrowY = (58 + TitleScreen.offsetY);
    public int downArrowX = (158 + TitleScreen.offsetX);
    public int downArrowY = (132 + TitleScreen.offsetY);
    public int col1X =  (6 + TitleScreen.offsetX);
    public int rowY = (25 + TitleScreen.offsetY);
    public int iconX = (7 + TitleScreen.offsetX);
    public int listY =  (65 + TitleScreen.offsetY);
    public int numberX = (130 + TitleScreen.offsetX);
    public int numberY = (68 + TitleScreen.offsetY);
    public int textBoxX = (4 + TitleScreen.offsetX);
    public int textBoxY = (138 + TitleScreen.offsetY);
    public Image explainImage;
    public int speakerX = 5;
    public int speakerY = 161;
    /**
     * Index just past the last '/' in hasItemMessage; it keeps its value between calls of the
     * message methods.
     */
    public int slashIndex;
    public String yesText = GameText.getYes();
    public String noText = GameText.getNo();
    public String exitPrompt = GameText.getExitPrompt();
    public char[] hasItemMessage = GameText.getHasItemMessage();
    public char[] noItemMessage = GameText.getNoItemMessage();
    public char[] tooManyMessage = GameText.getTooManyItemsMessage();
    public char[] noMoneyMessage = GameText.getNoMoneyMessage();
    public String sellConfirm = GameText.getSellConfirmText();
    public String buyConfirm = GameText.getBuyConfirmText();
    public int yesX = (92 + TitleScreen.offsetX);
    public int noX = (132 + TitleScreen.offsetX);
    public int optionY = (179 + TitleScreen.offsetY);
    public int yesCursorX = (70 + TitleScreen.offsetX);
    public int noCursorX = (112 + TitleScreen.offsetX);
    public Vector memberList;
    /**
     * Number to buy or sell. The key handlers keep it within 0..9 and reset it to 0 whenever the
     * selected row moves.
     */
    public int quantity;
    /**
     * Indexed by digit value 0..9 when the owned count is written; the entry at index 10 clears
     * the count slots.
     */
    public char[] fullWidthDigits = GameText.getFullWidthDigits();
    public int confirmX = (52 + TitleScreen.offsetX);
    public int confirmY = (160 + TitleScreen.offsetY);
    /**
     * Fixed at three slots and filled by initSprites with one entry per party member, so the party
     * list must hold at most three.
     */
    public Monster[] members;
    /**
     * Holds the speaker sprite and the panel background, which are painted first in each render
     * pass.
     */
    public LayerManager layers = new LayerManager();
    public Convert_Keycode_Canvas canvas;
    /**
     * Buy prices are price * priceRate and sell prices are price / priceRate with integer
     * division, so selling needs a nonzero rate.
     */
    public int priceRate;
    public int textStartX;
    /**
     * Number of characters that fit across the 168-pixel name box; longer names scroll.
     */
    public int visibleChars = (168 / TitleScreen.charWidth);
    /**
     * Horizontal offset of the name inside textBuffer. It keeps its value between frames, which is
     * what lets scrolling continue.
     */
    public int scrollX = this.textBoxX;
    /**
     * Off-screen strip for the item name. Scrolled text is clipped to 168 by 19 pixels here before
     * the strip is copied to the screen.
     */
    public Image textBuffer = Image.createImage(168, 19);
    public Graphics textGraphics;
    /**
     * Characters per line for drawText messages, set in the constructor from the space to the
     * right of the speaker portrait.
     */
    public int charsPerLine;

    /**
     * An empty text argument keeps the GameText default loaded by the field initializers, and any
     * non-empty one replaces the matching message. Nothing appears on screen until show() is
     * called.
     */
    public TransactionScreen(Convert_Keycode_Canvas canvas, Graphics graphics, Vector entries, int mode, int priceRate, String speakerName, 
                             String message, String hasItemText, String noItemText, String tooManyText, String noMoneyText) {
        this.textGraphics = this.textBuffer.getGraphics();

        this.canvas = canvas;
        this.graphics = graphics;
        this.entries = entries;
        this.mode = mode;
        this.priceRate = priceRate;
        this.speakerName = speakerName;
        this.message = message;

        if (!hasItemText.equals("")) {
            this.hasItemMessage = hasItemText.toCharArray();
        }

        if (!noItemText.equals("")) {
            this.noItemMessage = noItemText.toCharArray();
        }

        if (!tooManyText.equals("")) {
            this.tooManyMessage = tooManyText.toCharArray();
        }

        if (!noMoneyText.equals("")) {
            this.noMoneyMessage = noMoneyText.toCharArray();
        }

        // Must run before the layout math below, which reads the speaker sprite's width.
        this.initSprites();
        
        // Example: a 40-pixel speaker and 12-pixel characters give (176 - 40 - 8) / 12 = 10
        // characters per line. textStartX is then offsetX + 40 + (176 - 40 - 120) / 2 = offsetX +
        // 48, which centres the lines in the remaining width.
        this.charsPerLine = (176 - speakerSprite.getWidth() - 8) / TitleScreen.charWidth;
        this.textStartX = TitleScreen.offsetX + speakerSprite.getWidth() + (176 - speakerSprite.getWidth() - this.charsPerLine * TitleScreen.charWidth) / 2;

        // Gives the buffer the screen font so names measure the same as the rest of the text.
        this.textGraphics.setFont(graphics.getFont());
    }

    /**
     * Loads every image the screen uses and cuts the strips into frames. Each digit strip has ten
     * frames whose index is the digit drawn. The icon strip has six frames, chosen by an item's
     * iconFrame or an equipment's kind.
     */
    private void initSprites() {
        Image image = TitleScreen.loadImage("/images/transaction/number_money.png");
        this.moneyDigits = new Sprite(image, image.getWidth() / 10, image.getHeight());

        image = TitleScreen.loadImage("/images/transaction/cursor.png");
        this.cursor = new Sprite(image, image.getWidth(), image.getHeight());
        this.cursor.setPosition(TitleScreen.offsetX, this.listY);

        image = TitleScreen.loadImage("/images/transaction/yesnocursor.png");
        this.yesNoCursor = new Sprite(image, image.getWidth(), image.getHeight());

        image = TitleScreen.loadImage("/images/transaction/icon.png");
        this.itemIcon = new Sprite(image, image.getWidth() / 6, image.getHeight());

        image = TitleScreen.loadImage("/images/transaction/money_frame.png");
        this.moneyFrame = new Sprite(image, image.getWidth(), image.getHeight());
        this.moneyFrame.setPosition(116 + TitleScreen.offsetX, 4 + TitleScreen.offsetY);

        image = TitleScreen.loadImage("/images/speak/" + this.speakerName);
        this.speakerSprite = new Sprite(image, image.getWidth(), image.getHeight());
        this.speakerSprite.setPosition(this.speakerX, this.speakerY);

        image = TitleScreen.loadImage("/images/transaction/arrow.png");
        // The arrow strip has two frames, frame 0 for the up page arrow and frame 1 for the down
        // one. The same image rotated 90 degrees serves as the quantity arrows beside the
        // selection.
        this.pageArrow = new Sprite(image, image.getWidth() / 2, image.getHeight());
        this.selectArrow = new Sprite(image, image.getWidth() / 2, image.getHeight());
        this.selectArrow.setTransform(Sprite.TRANS_ROT90);

        image = TitleScreen.loadImage("/images/transaction/atk.png");
        this.atkIcon = new Sprite(image, image.getWidth(), image.getHeight());

        image = TitleScreen.loadImage("/images/transaction/def.png");
        this.defIcon = new Sprite(image, image.getWidth(), image.getHeight());

        image = TitleScreen.loadImage("/images/transaction/add.png");
        this.addIcon = new Sprite(image, image.getWidth(), image.getHeight());

        image = TitleScreen.loadImage("/images/transaction/del.png");
        this.delIcon = new Sprite(image, image.getWidth(), image.getHeight());

        image = TitleScreen.loadImage("/images/transaction/equipment_using.png");
        this.equippedIcon = new Sprite(image, image.getWidth(), image.getHeight());

        // Party sprites are cut into three columns and four rows of frames and placed 56 pixels
        // apart. A party of fewer than three leaves the remaining sprites null, and drawMembers
        // skips those.
        this.loadParty();
        this.members = new Monster[3];

        for (int index = 0; index < this.memberList.size(); ++index) {
            this.members[index] = (Monster)this.memberList.elementAt(index);
            image = TitleScreen.loadImage("/images/man/" + this.members[index].imageName);

            switch(index) {
            case 0:
                this.memberSprite0 = new Sprite(image, image.getWidth() / 3, image.getHeight() / 4);
                this.memberSprite0.setPosition(this.col1X, this.rowY);
                break;
            case 1:
                this.memberSprite1 = new Sprite(image, image.getWidth() / 3, image.getHeight() / 4);
                this.memberSprite1.setPosition(this.col1X + 56, this.rowY);
                break;
            case 2:
                this.memberSprite2 = new Sprite(image, image.getWidth() / 3, image.getHeight() / 4);
                this.memberSprite2.setPosition(this.col1X + 112, this.rowY);
            }
        }

        image = TitleScreen.loadImage("/images/transaction/buybackground.png");
        this.panelBackground = new Sprite(image, image.getWidth(), image.getHeight());
        image = TitleScreen.loadImage("/images/transaction/number_addability.png");
        this.addDigits = new Sprite(image, image.getWidth() / 10, image.getHeight());
        image = TitleScreen.loadImage("/images/transaction/number_delability.png");
        this.delDigits = new Sprite(image, image.getWidth() / 10, image.getHeight());
        this.explainImage = TitleScreen.loadImage("/images/transaction/explainbackground.png");
        // In LayerManager the first appended layer is drawn on top, so the speaker portrait covers
        // the panel background.
        this.layers.setViewWindow(0, 0, 176, 200);
        this.layers.append(this.speakerSprite);
        this.layers.append(this.panelBackground);
    }

    /**
     * Blocks until running is false. Buy mode shows the entries given to the constructor; sell
     * mode rebuilds them from the inventory.
     */
    public final void show() {
        switch(this.mode) {
        case 1:
            // The first frame is drawn and flushed before the loop, so the screen appears before
            // any key is read.
            this.renderBuy(true);
            this.canvas.flushGraphics();
            break;
        case 2:
            // The inventory vectors hold int arrays whose first element is the id. The objects
            // looked up from those ids become the list, with items first and equipment after.
            this.entries = new Vector();
            Item item = null;
            Equipment equipment = null;

            int size;
            int index;
            // Only sellable non-key items are offered
            for (size = RPGMIDlet.midlet.config.items.size(), index = 0; index < size; ++index) {
                int[] entry = (int[]) RPGMIDlet.midlet.config.items.elementAt(index);
                if (!(item = RPGMIDlet.midlet.config.getItem(entry[0])).isKeyItem && item.sellable) {
                    this.entries.addElement(item);
                }
            }

            for (size = RPGMIDlet.midlet.config.equipments.size(), index = 0; index < size; ++index) {
                int[] entry = (int[]) RPGMIDlet.midlet.config.equipments.elementAt(index);
                if ((equipment = RPGMIDlet.midlet.config.getEquipment(entry[0])).sellable) {
                    this.entries.addElement(equipment);
                }
            }

            this.renderSell(true);
            this.canvas.flushGraphics();
        }

        // Each pass handles one key state, then repaints and flushes. The 100 ms sleep sets both
        // the frame rate and the key-repeat rate at roughly ten per second.
        while (this.running) {
            switch(this.mode) {
            case 1:
                this.handleBuyKeys();
                this.renderBuy(true);
                break;
            case 2:
                this.handleSellKeys();
                this.renderSell(true);
            }

            this.canvas.flushGraphics();
            TitleScreen.sleep(100);
        }

    }

    /**
     * Gold is drawn right-aligned inside the money frame, with its last digit at goldX.
     */
    private void drawHeader() {
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString(this.message, this.messageX, this.messageY, 0);
        this.moneyFrame.paint(this.graphics);
        this.drawNumber(RPGMIDlet.midlet.config.gold, this.goldX, this.goldY);
    }

    /**
     * A sprite is null for a missing party slot. The third argument is the right edge at which
     * that member's stat difference is drawn.
     */
    private void drawMembers() {
        if (this.memberSprite0 != null) {
            this.drawMember(this.memberSprite0, 0, 54);
        }

        if (this.memberSprite1 != null) {
            this.drawMember(this.memberSprite1, 1, 110);
        }

        if (this.memberSprite2 != null) {
            this.drawMember(this.memberSprite2, 2, 166);
        }

    }

    /**
     * Draws a member with attack and defense icons. When the selected equipment fits this member,
     * it is compared with the equipment in the matching slot. Kind 0 compares attack on the attack
     * row (y 28), and every other kind compares defense on the defense row (y 46). Example: a
     * sword with attack 12 against a worn one with attack 8 draws +4 at statX, and an empty slot
     * compares against 0.
     */
    private void drawMember(Sprite sprite, int memberIndex, int statX) {
        sprite.paint(this.graphics);
        this.atkIcon.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY());
        this.atkIcon.paint(this.graphics);
        this.defIcon.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY() + this.atkIcon.getHeight() + 7);
        this.defIcon.paint(this.graphics);
        if (this.selectedEquipment != null && isEquippable(this.members[memberIndex].id, this.selectedEquipment)) {
            Equipment equipped = findEquipmentInSlot(this.selectedEquipment, this.members[memberIndex]);
            if (this.selectedEquipment.kind == 0) {
                short equippedAttack = 0;
                if (equipped != null) {
                    equippedAttack = equipped.attack;
                    // The member already wears this equipment: mark it instead of showing a difference
                    if (equipped.id == this.selectedEquipment.id) {
                        this.equippedIcon.setPosition(this.atkIcon.getX() + this.atkIcon.getWidth(), this.atkIcon.getY());
                        this.equippedIcon.paint(this.graphics);
                        // A worn copy counts as owned. With none in the inventory the count
                        // becomes 1, and in buy mode each further wearer adds one. This relies on
                        // the list pass having reset selectedInfo earlier in the same frame.
                        if (this.selectedInfo[0] == 0) {
                            this.selectedInfo[0] = this.selectedEquipment.id;
                            this.selectedInfo[1] = 1;
                        } else {
                            if (this.mode == 1) {
                                ++this.selectedInfo[1];
                            }
                        }

                        // Returning here skips the difference, which would be zero for the same
                        // piece.
                        return;
                    }
                }

                this.drawSignedNumber(this.selectedEquipment.attack - equippedAttack, statX + TitleScreen.offsetX, 28 + TitleScreen.offsetY);
            } else {
                short equippedDefense = 0;
                if (equipped != null) {
                    equippedDefense = equipped.defense;
                    if (equipped.id == this.selectedEquipment.id) {
                        this.equippedIcon.setPosition(this.defIcon.getX() + this.defIcon.getWidth(), this.defIcon.getY());
                        this.equippedIcon.paint(this.graphics);
                        if (this.selectedInfo[0] == 0) {
                            this.selectedInfo[0] = equipped.id;
                            this.selectedInfo[1] = 1;
                        } else {
                            if (this.mode == 1) {
                                ++this.selectedInfo[1];
                            }
                        }

                        return;
                    }
                }

                this.drawSignedNumber(this.selectedEquipment.defense - equippedDefense, statX + TitleScreen.offsetX, 46 + TitleScreen.offsetY);
            }
        }

    }

    /**
     * Draws up to visibleRows entries starting at topRow, with buy prices of price times
     * priceRate. The highlighted row also becomes the current selection and refreshes
     * selectedInfo. That is why the render passes draw the list before the members, the name and
     * the message. The key handlers keep topRow plus the drawn rows within the list, which
     * elementAt relies on.
     */
    private void drawBuyList() {
        Item item = null;
        Equipment equipment = null;
        Object entry = null;
        int rows = Math.min(this.entries.size(), this.visibleRows);

        for (int row = 0; row < rows; ++row) {
            if ((entry = this.entries.elementAt(this.topRow + row)) instanceof Item) {
                item = (Item)entry;
                if (this.selectedRow == this.topRow + row) {
                    this.graphics.setColor(238, 251, 4);
                    this.drawSelector(row);
                    this.selectedItem = item;
                    this.selectedEquipment = null;
                    this.updateSelectedInfo(item.id);
                } else {
                    this.graphics.setColor(255, 255, 255);
                }

                this.itemIcon.setFrame(item.iconFrame);
                this.itemIcon.setPosition(this.iconX, this.listY + this.rowHeight * row);
                this.itemIcon.paint(this.graphics);
                // Example: a price of 25 at rate 2 shows 50, right-aligned at numberX.
                this.drawNumber(item.price * this.priceRate, this.numberX, this.numberY + this.rowHeight * row);
                this.graphics.drawString(item.shortName, this.iconX + this.itemIcon.getWidth(), this.listY + this.rowHeight * row, 0);
            } else if (entry instanceof Equipment) {
                equipment = (Equipment)entry;
                if (this.selectedRow == this.topRow + row) {
                    this.graphics.setColor(238, 251, 4);
                    this.drawSelector(row);
                    this.selectedEquipment = equipment;
                    this.selectedItem = null;
                    this.updateSelectedInfo(equipment.id);
                } else {
                    this.graphics.setColor(255, 255, 255);
                }

                // Equipment uses its kind as the icon frame, while items use their own iconFrame.
                this.itemIcon.setFrame(equipment.kind);
                this.itemIcon.setPosition(this.iconX, this.listY + this.rowHeight * row);
                this.itemIcon.paint(this.graphics);
                this.drawNumber(equipment.price * this.priceRate, this.numberX, this.numberY + this.rowHeight * row);
                this.graphics.drawString(equipment.shortName, this.iconX + this.itemIcon.getWidth(), this.listY + this.rowHeight * row, 0);
            }
        }

    }

    /**
     * Draws the row highlight and, at the row's right end, the quantity between two arrows. The
     * frame 0 arrow sits at the far right, the quantity digit to its left, and the frame 1 arrow
     * left of the digit. One digit width is enough because quantity never exceeds 9.
     */
    private void drawSelector(int row) {
        this.cursor.setPosition(TitleScreen.offsetX, this.listY + row * this.rowHeight);
        this.cursor.paint(this.graphics);
        this.selectArrow.setFrame(0);
        this.selectArrow.setPosition(176 - this.selectArrow.getWidth() - 5 + TitleScreen.offsetX, this.listY + row * this.rowHeight + 1);
        this.selectArrow.paint(this.graphics);
        this.drawNumber(this.quantity, 176 - this.selectArrow.getWidth() - this.moneyDigits.getWidth() - 5 + TitleScreen.offsetX, this.listY + row * this.rowHeight + 3);
        this.selectArrow.setFrame(1);
        this.selectArrow.setPosition(176 - this.selectArrow.getWidth() * 2 - this.moneyDigits.getWidth() - 5 + TitleScreen.offsetX, this.listY + row * this.rowHeight + 1);
        this.selectArrow.paint(this.graphics);
    }

    /**
     * Draws the selected good's full name in the name box, scrolling it 2 pixels per frame when it
     * is longer than visibleChars. Example with 12-pixel characters: visibleChars is 14, and a
     * 20-character name moves left until scrollX drops below -240, then restarts at 168, the right
     * edge of the buffer. Drawing the background image into the buffer first erases the previous
     * frame's text. With nothing selected, nothing is drawn.
     */
    private void drawItemName() {
        String text;
        if (this.selectedItem != null) {
            // Long names scroll to the left and wrap around
            if (this.selectedItem.name.length() > this.visibleChars) {
                this.scrollX -= 2;
                if (this.scrollX < -this.selectedItem.name.length() * TitleScreen.charWidth) {
                    this.scrollX = this.visibleChars * TitleScreen.charWidth;
                }
            } else {
                // Short names sit at the left edge. scrollX is not reset when the selection moves
                // to another long name, so that name starts from the current offset.
                this.scrollX = 0;
            }

            this.textGraphics.drawImage(this.explainImage, 0, 0, 0);
            this.textGraphics.setColor(255, 255, 255);
            text = this.selectedItem.name;
        } else {
            if (this.selectedEquipment == null) {
                return;
            }

            if (this.selectedEquipment.name.length() > this.visibleChars) {
                this.scrollX -= 2;
                if (this.scrollX < -this.selectedEquipment.name.length() * TitleScreen.charWidth) {
                    this.scrollX = this.visibleChars * TitleScreen.charWidth;
                }
            } else {
                this.scrollX = 0;
            }

            this.textGraphics.drawImage(this.explainImage, 0, 0, 0);
            this.textGraphics.setColor(255, 255, 255);
            text = this.selectedEquipment.name;
        }

        this.textGraphics.drawString(text, this.scrollX + 2, 2, 0);
        this.graphics.drawImage(this.textBuffer, this.textBoxX, this.textBoxY, 0);
    }

    /**
     * Shows how many of the selected good the party has, or the no-item text when selectedInfo[0]
     * is 0. The count is written into hasItemMessage in place. The last '/' locates two character
     * slots, the slash itself and the one after it. Both are cleared with the digit table's entry
     * 10 and then filled from the right. Example: a count of 12 writes 2 in the slot after the
     * slash and 1 over the slash.
     */
    private void drawBuyMessage() {
        this.graphics.setColor(255, 255, 255);

        for (int index = 0; index < this.hasItemMessage.length; ++index) {
            if (this.hasItemMessage[index] == '/') {
                // After the first call the '/' has been overwritten, so no match is found and
                // slashIndex keeps its earlier value. The text must contain a '/' by the first
                // call, or slashIndex - 1 is -1.
                this.slashIndex = index + 1;
            }
        }

        this.hasItemMessage[this.slashIndex - 1] = this.fullWidthDigits[10];
        this.hasItemMessage[this.slashIndex] = this.fullWidthDigits[10];
        if (this.selectedInfo[0] != 0) {
            int count = this.selectedInfo[1];
            int position = 0;

            // Write the owned count right to left, ending after the slash
            while (count > 0) {
                int digit;
                this.hasItemMessage[this.slashIndex - position] = this.fullWidthDigits[digit = count % 10];
                count = (count - digit) / 10;
                ++position;
            }

            // drawText first repaints the screen without the message and then prints these lines;
            // the show loop flushes them.
            this.drawText(this.hasItemMessage, this.charsPerLine);
        } else {
            this.drawText(this.noItemMessage, this.charsPerLine);
        }
    }

    /**
     * The up arrow appears when rows are hidden above, and the down arrow when topRow +
     * visibleRows is still short of the list size.
     */
    private void drawScrollArrows() {
        if (this.topRow > 0) {
            this.pageArrow.setPosition(this.upArrowX, this.upArrowY);
            this.pageArrow.setFrame(0);
            this.pageArrow.paint(this.graphics);
        }

        if (this.topRow + this.visibleRows < this.entries.size()) {
            this.pageArrow.setPosition(this.downArrowX, this.downArrowY);
            this.pageArrow.setFrame(1);
            this.pageArrow.paint(this.graphics);
        }

    }

    /**
     * Compares the whole key state for equality, so a press combined with another key matches no
     * branch. Up and down move selectedRow within the list, drag topRow along one row at a time
     * and reset quantity. Left and right change quantity within 0..9. Fire or state -6 opens the
     * confirm dialog only when quantity is above zero, while -7 or GAME_C closes the screen.
     */
    private void handleBuyKeys() {
        int keyStates = this.canvas.getKeyStates();
        if (keyStates == GameCanvas.UP_PRESSED) {
            --this.selectedRow;
            if (this.selectedRow < 0) {
                this.selectedRow = 0;
            }

            // Example: with topRow 3, moving selectedRow from 3 to 2 makes topRow 2, and the list
            // scrolls up.
            if (this.selectedRow < this.topRow) {
                this.topRow = this.selectedRow;
            }

            this.quantity = 0;
        } else if (keyStates == GameCanvas.DOWN_PRESSED) {
            ++this.selectedRow;
            if (this.selectedRow > this.entries.size() - 1) {
                this.selectedRow = this.entries.size() - 1;
            }

            // Example with 4 visible rows: with topRow 0, moving selectedRow to 4 makes topRow 1,
            // showing rows 1 to 4.
            if (this.selectedRow > this.topRow + this.visibleRows - 1) {
                ++this.topRow;
            }

            this.quantity = 0;
        } else if (keyStates == GameCanvas.LEFT_PRESSED) {
            --this.quantity;
            if (this.quantity < 0) {
                this.quantity = 0;
            }
        } else if (keyStates == GameCanvas.RIGHT_PRESSED) {
            ++this.quantity;
            if (this.quantity > 9) {
                this.quantity = 9;
            }
        } else if (keyStates != GameCanvas.FIRE_PRESSED && keyStates != -6) {
            if (keyStates == -7 || keyStates == GameCanvas.GAME_C_PRESSED) {
                this.running = false;
            }
        } else if (this.quantity > 0) {
            this.confirmBuy();
        }

    }

    /**
     * The drawing order is fixed: layers, header, list, members, name, arrows, message. The list
     * must come before the steps that read the selection. drawText passes false so that its own
     * repaint does not redraw the message under the new text.
     */
    private void renderBuy(boolean showMessage) {
        this.layers.paint(this.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
        this.drawHeader();
        this.drawBuyList();
        this.drawMembers();
        this.drawItemName();
        this.drawScrollArrows();
        if (showMessage) {
            this.drawBuyMessage();
        }
        
        TitleScreen.drawBackground(graphics);
    }

    /**
     * Modal yes/no dialog for buying quantity of the current selection. It starts on no, left
     * picks yes, right picks no, and fire closes it. Waiting for all keys to be released first
     * keeps the fire press that opened it from closing it at once.
     */
    private void confirmBuy() {
        while (this.canvas.getKeyStates() != 0) {
        }

        int keyStates = this.canvas.getKeyStates();
        int confirmed = 0;

        while (keyStates != GameCanvas.FIRE_PRESSED) {
            keyStates = this.canvas.getKeyStates();
            this.renderBuy(false);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString(this.buyConfirm, this.confirmX, this.confirmY, 0);
            this.graphics.drawString(this.yesText, this.yesX, this.optionY, 0);
            this.graphics.drawString(this.noText, this.noX, this.optionY, 0);
            switch(keyStates) {
            case GameCanvas.LEFT_PRESSED:
                confirmed = 1;
                break;
            case GameCanvas.RIGHT_PRESSED:
                confirmed = 0;
            }

            if (confirmed != 0) {
                this.graphics.setColor(11344153);
                this.graphics.drawString(this.yesText, this.yesX, this.optionY, 0);
                this.yesNoCursor.setPosition(this.yesCursorX, this.optionY);
                this.yesNoCursor.paint(this.graphics);
            } else {
                this.graphics.setColor(11344153);
                this.graphics.drawString(this.noText, this.noX, this.optionY, 0);
                this.yesNoCursor.setPosition(this.noCursorX, this.optionY);
                this.yesNoCursor.paint(this.graphics);
            }

            this.canvas.flushGraphics();
            TitleScreen.sleep(100);
        }

        int bought;
        int cost;
        if (confirmed != 0) {
            if (this.selectedItem != null) {
                // The full price is checked against gold before anything is added. Example: price
                // 10, rate 2 and quantity 3 cost 60; with 50 gold the no-money text is shown and
                // nothing changes.
                if (this.selectedItem.price * this.quantity * this.priceRate <= RPGMIDlet.midlet.config.gold) {
                    // addUpTo returns how many were actually added, and only those are paid for.
                    // Example: asking for 3 when only 2 fit charges 10 * 2 * 2 = 40 and shows the
                    // too-many text.
                    bought = RPGMIDlet.midlet.config.addUpTo(this.selectedItem, this.quantity);
                    cost = this.selectedItem.price * this.priceRate * bought;
                    if (bought < this.quantity) {
                        if (bought > 0) {
                            RPGMIDlet.midlet.config.spendGold(cost);
                        }

                        this.drawText(this.tooManyMessage, this.charsPerLine);
                    } else {
                        RPGMIDlet.midlet.config.spendGold(cost);
                        this.updateSelectedInfo(this.selectedItem.id);
                        this.renderBuy(true);
                    }
                } else {
                    this.drawText(this.noMoneyMessage, this.charsPerLine);
                }
            } else if (this.selectedEquipment != null) {
                if (this.selectedEquipment.price * this.quantity * this.priceRate <= RPGMIDlet.midlet.config.gold) {
                    bought = RPGMIDlet.midlet.config.addUpTo(this.selectedEquipment, this.quantity);
                    cost = this.selectedEquipment.price * this.priceRate * bought;
                    if (bought < this.quantity) {
                        if (bought > 0) {
                            RPGMIDlet.midlet.config.spendGold(cost);
                        }

                        this.drawText(this.tooManyMessage, this.charsPerLine);
                    } else {
                        RPGMIDlet.midlet.config.spendGold(cost);
                        this.updateSelectedInfo(this.selectedEquipment.id);
                        this.renderBuy(true);
                    }
                } else {
                    this.drawText(this.noMoneyMessage, this.charsPerLine);
                }
            }
        } else {
            this.renderBuy(true);
        }

        this.canvas.flushGraphics();
        // The one-second pause keeps the result on screen. The loop that follows waits until every
        // key is released, so a held fire key does not reopen the dialog.
        TitleScreen.sleep(1000);

        while (this.canvas.getKeyStates() != 0) {
        }

    }

    /**
     * Copies the first two elements of the array from findItemEntry, the id and the count. A null
     * result clears both to 0, which the message code reads as not owned.
     */
    private void updateSelectedInfo(int id) {
        int[] entry;
        if ((entry = RPGMIDlet.midlet.config.findItemEntry(id)) != null) {
            this.selectedInfo[0] = entry[0];
            this.selectedInfo[1] = entry[1];
        } else {
            this.selectedInfo[0] = 0;
            this.selectedInfo[1] = 0;
        }

    }

    /**
     * Draws a non-negative number right-aligned, with the last digit at x and each earlier digit
     * one digit width further left. Example: 305 paints 5 at x, 0 at x - w and 3 at x - 2w. Zero
     * paints a single 0, and a negative value paints nothing.
     */
    private void drawNumber(int value, int x, int y) {
        this.moneyDigits.setPosition(x, y);
        if (value == 0) {
            this.moneyDigits.setFrame(0);
            this.moneyDigits.paint(this.graphics);
        }

        // Digits are drawn right to left
        int digit;
        for (; value > 0; value = (value - digit) / 10) {
            this.moneyDigits.setFrame(digit = value % 10);
            this.moneyDigits.paint(this.graphics);
            this.moneyDigits.move(-this.moneyDigits.getWidth(), 0);
        }

    }

    /**
     * Draws a stat difference right-aligned at x. Negative values use the del digit strip and del
     * icon; zero and positive values use the add strip and add icon. The icon goes where the
     * sprite ended up after the last move, just left of the leading digit. Example: +12 paints 2
     * at x, 1 at x - w, and the add icon at x - 2w. Digit spacing uses the money strip's frame
     * width.
     */
    private void drawSignedNumber(int value, int x, int y) {
        if (value < 0) {
            this.delDigits.setPosition(x, y);
            value = Math.abs(value);

            int digit;
            for (; value > 0; value = (value - digit) / 10) {
                this.delDigits.setFrame(digit = value % 10);
                this.delDigits.paint(this.graphics);
                this.delDigits.move(-this.moneyDigits.getWidth(), 0);
            }

            this.delIcon.setPosition(this.delDigits.getX(), y);
            this.delIcon.paint(this.graphics);
        } else {
            this.addDigits.setPosition(x, y);
            if (value == 0) {
                this.addDigits.setFrame(0);
                this.addDigits.paint(this.graphics);
                this.addDigits.move(-this.moneyDigits.getWidth(), 0);
            }

            int digit;
            for (; value > 0; value = (value - digit) / 10) {
                this.addDigits.setFrame(digit = value % 10);
                this.addDigits.paint(this.graphics);
                this.addDigits.move(-this.moneyDigits.getWidth(), 0);
            }

            this.addIcon.setPosition(this.addDigits.getX(), y);
            this.addIcon.paint(this.graphics);
        }
    }

    /**
     * Same order as renderBuy, using sell prices and the sell message.
     */
    private void renderSell(boolean showMessage) {
        this.layers.paint(this.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
        this.drawHeader();
        this.drawSellList();
        this.drawMembers();
        this.drawItemName();
        this.drawScrollArrows();
        if (showMessage) {
            this.drawSellMessage();
        }
        
        TitleScreen.drawBackground(graphics);
    }

    /**
     * Shares hasItemMessage and slashIndex with drawBuyMessage and fills in the count the same
     * way. When the list has entries but the selection is not owned, nothing is drawn.
     */
    private void drawSellMessage() {
        this.graphics.setColor(255, 255, 255);

        for (int index = 0; index < this.hasItemMessage.length; ++index) {
            if (this.hasItemMessage[index] == '/') {
                this.slashIndex = index + 1;
            }
        }

        this.hasItemMessage[this.slashIndex - 1] = this.fullWidthDigits[10];
        this.hasItemMessage[this.slashIndex] = this.fullWidthDigits[10];
        if (this.entries.size() != 0) {
            if (this.selectedInfo[0] != 0) {
                int count = this.selectedInfo[1];
                int position = 0;

                while (count > 0) {
                    int digit;
                    this.hasItemMessage[this.slashIndex - position] = this.fullWidthDigits[digit = count % 10];
                    count = (count - digit) / 10;
                    ++position;
                }

                this.drawText(this.hasItemMessage, this.charsPerLine);
            }
        } else {
            // Nothing left to sell: show the prompt and leave once it is dismissed
            this.drawText(this.exitPrompt.toCharArray(), this.charsPerLine);
            this.canvas.flushGraphics();

            // Polls every 500 ms, and any nonzero key state dismisses the prompt. Clearing running
            // makes show() return after the current pass.
            while (this.canvas.getKeyStates() == 0) {
                TitleScreen.sleep(500);
            }

            this.running = false;
        }
    }

    /**
     * Same handling as handleBuyKeys, except that the right key also caps quantity at the owned
     * count.
     */
    private void handleSellKeys() {
        int keyStates = this.canvas.getKeyStates();
        if (keyStates == GameCanvas.UP_PRESSED) {
            --this.selectedRow;
            if (this.selectedRow < 0) {
                this.selectedRow = 0;
            }

            if (this.selectedRow < this.topRow) {
                this.topRow = this.selectedRow;
            }

            this.quantity = 0;
        } else if (keyStates == GameCanvas.DOWN_PRESSED) {
            ++this.selectedRow;
            if (this.selectedRow > this.entries.size() - 1) {
                this.selectedRow = this.entries.size() - 1;
            }

            if (this.selectedRow > this.topRow + this.visibleRows - 1) {
                ++this.topRow;
            }

            this.quantity = 0;
        } else if (keyStates == GameCanvas.LEFT_PRESSED) {
            --this.quantity;
            if (this.quantity < 0) {
                this.quantity = 0;
            }
        } else if (keyStates == GameCanvas.RIGHT_PRESSED) {
            ++this.quantity;
            if (this.quantity > 9) {
                this.quantity = 9;
            }

            // Example: owning 3, repeated right presses give 1, 2, 3, 3. With selectedInfo[0] at
            // 0, only the limit of 9 applies.
            if (this.selectedInfo[0] != 0 && this.quantity > this.selectedInfo[1]) {
                this.quantity = this.selectedInfo[1];
            }
        } else if (keyStates != GameCanvas.FIRE_PRESSED && keyStates != -6) {
            if (keyStates == -7 || keyStates == GameCanvas.GAME_C_PRESSED) {
                this.running = false;
            }
        } else if (this.quantity > 0) {
            this.confirmSell();
        }

    }

    /**
     * Same dialog as confirmBuy, with the sell prompt. On yes, the count actually taken is paid at
     * the sell price, and the row is dropped once the good is gone.
     */
    private void confirmSell() {
        while (this.canvas.getKeyStates() != 0) {
        }

        int keyStates = this.canvas.getKeyStates();
        int confirmed = 0;

        while (keyStates != GameCanvas.FIRE_PRESSED) {
            keyStates = this.canvas.getKeyStates();
            this.renderSell(false);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString(this.sellConfirm, this.confirmX, this.confirmY, 0);
            this.graphics.drawString(this.yesText, this.yesX, this.optionY, 0);
            this.graphics.drawString(this.noText, this.noX, this.optionY, 0);
            switch(keyStates) {
            case GameCanvas.LEFT_PRESSED:
                confirmed = 1;
                break;
            case GameCanvas.RIGHT_PRESSED:
                confirmed = 0;
            }

            if (confirmed != 0) {
                this.graphics.setColor(11344153);
                this.graphics.drawString(this.yesText, this.yesX, this.optionY, 0);
                this.yesNoCursor.setPosition(this.yesCursorX, this.optionY);
                this.yesNoCursor.paint(this.graphics);
            } else {
                this.graphics.setColor(11344153);
                this.graphics.drawString(this.noText, this.noX, this.optionY, 0);
                this.yesNoCursor.setPosition(this.noCursorX, this.optionY);
                this.yesNoCursor.paint(this.graphics);
            }

            this.canvas.flushGraphics();
            TitleScreen.sleep(100);
        }

        if (confirmed != 0) {
            if (this.selectedItem != null) {
                // takeItems returns how many were actually removed. Gold is price / priceRate
                // times that count, with the division done first: price 15, rate 2 and 3 sold pay
                // 7 * 3 = 21.
                int sold = RPGMIDlet.midlet.config.takeItems(this.selectedItem.id, this.quantity);
                RPGMIDlet.midlet.config.addGold(this.selectedItem.price / this.priceRate * sold);
                // A null result from removeItem is treated as none left. The row is removed,
                // selectedRow and topRow each move up one but stop at 0, and the selection is
                // cleared until the next list pass picks the new row.
                if (RPGMIDlet.midlet.config.removeItem(this.selectedItem.id) == null) {
                    this.entries.removeElementAt(this.selectedRow);
                    --this.selectedRow;
                    if (this.selectedRow < 0) {
                        this.selectedRow = 0;
                    }

                    --this.topRow;
                    if (this.topRow < 0) {
                        this.topRow = 0;
                    }

                    this.selectedItem = null;
                } else {
                    this.updateSelectedInfo(this.selectedItem.id);
                }
            } else if (this.selectedEquipment != null) {
                int sold = RPGMIDlet.midlet.config.takeEquipment(this.selectedEquipment.id, this.quantity);
                RPGMIDlet.midlet.config.addGold(this.selectedEquipment.price / this.priceRate * sold);
                if (RPGMIDlet.midlet.config.removeEquipment(this.selectedEquipment.id) == null) {
                    this.entries.removeElementAt(this.selectedRow);
                    --this.selectedRow;
                    if (this.selectedRow < 0) {
                        this.selectedRow = 0;
                    }

                    --this.topRow;
                    if (this.topRow < 0) {
                        this.topRow = 0;
                    }

                    this.selectedEquipment = null;
                } else {
                    this.updateSelectedInfo(this.selectedEquipment.id);
                }
            }

            // Quantity resets only after a yes; choosing no keeps it for another try.
            this.quantity = 0;
        }

        // Redrawing with the message may show the exit prompt and stop the shop if the list has
        // just become empty.
        this.renderSell(true);
        this.canvas.flushGraphics();
        TitleScreen.sleep(1000);
        TitleScreen.waitKeysReleased(this.canvas);
    }

    /**
     * Mirrors drawBuyList but shows sell prices, price divided by priceRate; for example, a price
     * of 25 at rate 2 shows 12.
     */
    private void drawSellList() {
        Item item = null;
        Equipment equipment = null;
        Object entry = null;
        int rows = Math.min(this.entries.size(), this.visibleRows);

        for (int row = 0; row < rows; ++row) {
            if ((entry = this.entries.elementAt(this.topRow + row)) instanceof Item) {
                item = (Item)entry;
                if (this.selectedRow == this.topRow + row) {
                    this.graphics.setColor(238, 251, 4);
                    this.drawSelector(row);
                    this.selectedItem = item;
                    this.selectedEquipment = null;
                    this.updateSelectedInfo(item.id);
                } else {
                    this.graphics.setColor(255, 255, 255);
                }

                this.itemIcon.setFrame(item.iconFrame);
                this.itemIcon.setPosition(this.iconX, this.listY + this.rowHeight * row);
                this.itemIcon.paint(this.graphics);
                this.drawNumber(item.price / this.priceRate, this.numberX, this.numberY + this.rowHeight * row);
                this.graphics.drawString(item.shortName, this.iconX + this.itemIcon.getWidth(), this.listY + this.rowHeight * row, 0);
            } else if (entry instanceof Equipment) {
                equipment = (Equipment)entry;
                if (this.selectedRow == this.topRow + row) {
                    this.graphics.setColor(238, 251, 4);
                    this.drawSelector(row);
                    this.selectedEquipment = equipment;
                    this.selectedItem = null;
                    this.updateSelectedInfo(equipment.id);
                } else {
                    this.graphics.setColor(255, 255, 255);
                }

                this.itemIcon.setFrame(equipment.kind);
                this.itemIcon.setPosition(this.iconX, this.listY + this.rowHeight * row);
                this.itemIcon.paint(this.graphics);
                this.drawNumber(equipment.price / this.priceRate, this.numberX, this.numberY + this.rowHeight * row);
                this.graphics.drawString(equipment.shortName, this.iconX + this.itemIcon.getWidth(), this.listY + this.rowHeight * row, 0);
            }
        }

    }

    /**
     * Repaints the current mode's screen without the message, then prints the text in lines of
     * lineLength characters, starting at confirmY and rowHeight apart. Example: 23 characters at
     * 10 per line give 3 lines of 10, 10 and 3. It does not flush; the callers or the show loop
     * do.
     */
    private void drawText(char[] text, int lineLength) {
        int lines = (int)Math.ceil((double)text.length / lineLength);
        switch(this.mode) {
        case 1:
            this.renderBuy(false);
            break;
        case 2:
            this.renderSell(false);
        }

        for (int line = 0; line < lines; ++line) {
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawChars(text, line * lineLength, Math.min(text.length - line * lineLength, lineLength), this.textStartX, this.confirmY + line * this.rowHeight, 0);
        }

    }

    /**
     * Maps equipment kinds 0 to 4 onto the member's weapon, armor, helm, shield and accessory slot
     * ids and looks up what is there. Any other kind looks up id 0.
     */
    private static Equipment findEquipmentInSlot(Equipment equipment, Monster member) {
        int slotId = 0;
        switch(equipment.kind) {
        case 0:
            slotId = member.getWeaponId();
            break;
        case 1:
            slotId = member.getArmorId();
            break;
        case 2:
            slotId = member.getHelmId();
            break;
        case 3:
            slotId = member.getShieldId();
        	break;
        case 4:
            slotId = member.getAccessoryId();
        }
        return RPGMIDlet.midlet.config.getEquipment(slotId);
    }

    /**
     * Keeps a reference to the config's member vector rather than a copy, so party changes made
     * through config show here.
     */
    private void loadParty() {
        this.memberList = RPGMIDlet.midlet.config.members;
    }
    
    /**
     * Scans the equipment's allowed member ids in order for id.
     */
    private static boolean isEquippable(int id, Equipment equipment) {
        for (int i = 0; i < equipment.equippableMemberIds.length; i++) {
            if (id == equipment.equippableMemberIds[i])
                return true;
        }
        return false;
    }
}
