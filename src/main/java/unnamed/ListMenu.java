/*
 * Builds, lays out and draws stacked list menus on a MIDP canvas, together with the text-wrapping
 * and inventory-option helpers they use. Each constructed menu pushes itself onto a shared static
 * stack. paintTop draws the top entry as a box or full-width panel through paint, which runs
 * layout lazily whenever layoutDirty is set. paintAll draws the same top entry in popup form
 * through paintPopup, between tiled bar images, and adds softkey labels. Colors, spacing, fonts,
 * bar images and the scroll step are static fields set by resetDefaults and initFonts, so
 * initFonts must run before any menu is laid out or painted.
 */
package unnamed;

import daydream.ink.Engine;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu
{
    /**
     * Limits the kind-2 upward shift of anchorY in layout to the first layout, so later relayouts
     * don't keep moving the menu up.
     */
    private boolean firstLayout = true;
    public int kind;
    /**
     * Width available to wrapped text, never below minWidth. For arrow kinds the constructor
     * narrows it further to leave a column for the scroll arrows.
     */
    private int textWidth;
    public String title;
    /**
     * Wrapped title lines, rebuilt by layout or paintPopup only while titleDirty is set; setTitle
     * sets it again.
     */
    private String[] titleLines = null;
    private boolean titleDirty = true;
    /**
     * Wrapped lines per item, filled lazily one item at a time. The whole array is replaced when
     * itemLinesDirty is set, so every label is wrapped again after addItem.
     */
    private String[][] itemLines = null;
    private boolean itemLinesDirty = true;
    /**
     * items and labels are parallel: index i of items is what getSelectedItem returns, and index i
     * of labels is the text shown for it.
     */
    private Vector items;
    private Vector labels;
    /**
     * Index into items, kept in range by the wrap-around in selectNext and selectPrevious.
     */
    public int selectedIndex;
    public int anchorX;
    public int anchorY;
    public static int backgroundColor;
    public static int titleColor;
    public static int unselectedColor;
    public static int selectedColor;
    public static int textColor;
    public static int padding;
    public static int lineGap;
    public static int borderWidth;
    public static boolean arrowsEnabled = false;
    /**
     * -1 means not measured yet. The constructor fills it from the wider of sprites 9 and 10 the
     * first time a menu is built with arrows enabled.
     */
    public static int arrowSize = -1;
    public static int paddingTop = 0;
    public static int paddingBottom = 0;
    public static int paddingLeft = 0;
    public static int paddingRight = 0;
    private static int minWidth = 50;
    public static boolean anchorToBottom;
    public static boolean fastScroll;
    /**
     * Fixed-point step of the reveal clip, with scrollShift fractional bits. initFonts sets it to
     * one tenth of a small-font line per frame.
     */
    private static int scrollStep = -1;
    private static int scrollShift = 6;
    /**
     * Bottom of the reveal clip in the same fixed-point units; -1 until the first reveal frame
     * sets it from the title position.
     */
    private int scrollPos = -1;
    private boolean scrolling = false;
    /**
     * Six RGB values that paintAll steps through; paintPopup uses the current one to pulse the
     * selected row.
     */
    private static final int[] pulseColors = {4668450, 8085801, 12295752, 15128965, 12295752, 8085801};
    private static int pulseIndex = 0;
    private static int pulseTick = 0;
    private int separatorHeight;
    private boolean hasHeader;
    private int headerY;
    private boolean hasTwoSections;
    private int sectionY;
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    private int textOffsetX;
    private int topOffset;
    private int maxContentWidth;
    private int titleHeight;
    private int layoutY;
    private int itemsHeight;
    /**
     * One entry per wrapped line, not per item. itemColors holds the matching color as an Integer,
     * and paint detects the selected row by a color different from unselectedColor.
     */
    private Vector itemTexts;
    private Vector itemColors;
    private int bannerY;
    /**
     * Set by every mutator that changes content, selection or scroll; paint clears it after
     * running layout.
     */
    private boolean layoutDirty = true;
    /**
     * Re-entrancy counter for layout; 1 while a single layout is in progress.
     */
    public static int updateDepth = 0;
    /**
     * Always zero or negative. Its negation counts hidden rows: whole items for kind 2, leading
     * lines of every item for kinds 6 and 27, and title lines when only a title is shown.
     */
    private int scrollOffset;
    /**
     * Cleared by paint or paintPopup when all content fits. It makes scrollDown do nothing until
     * scrollUp sets it again.
     */
    private boolean scrollable;
    /**
     * Computed on the first scrolling popup paint and then kept, -1 until then; scrollThumbHeight
     * below works the same way.
     */
    private int visibleRows = -1;
    private int scrollThumbHeight = -1;
    public boolean scrollingList = false;
    /**
     * Shared menu stack. The last element is the menu both painters draw.
     */
    private static Vector menuStack = new Vector();
    public static Font largeFont;
    public static int largeFontHeight;
    public static Font smallFont;
    public static int smallFontHeight;
    public static Font currentFont;
    public static int fontHeight;
    public static int sideArrowHeight;
    public static String currentKey = null;
    /**
     * Parallel arrays filled by loadOptions; only the first optionCount entries are meaningful.
     */
    public static Object[] optionKeys;
    public static String[] optionLabels;
    public static int optionCount;
    public static int selectedOption;
    public GameData avatar;
    public static int topBarHeight;
    public static Image topBarImage;
    public static int bottomBarHeight;
    public static Image bottomBarImage;
    public static int maxPanelWidth = 0;
    private String leftCommand = null;
    private String rightCommand = null;
    private static int topBarBottom;
    private static int scrollTrackHeight;
    private static int scrollBarX;
    public static int dividerHeight;
    public static int markerStyle;
    /**
     * -1 until the first tiled layout with markerStyle 2 computes how many marker sprites fit
     * across the box.
     */
    public int markerCount = -1;
    public static boolean isTiled = true;
    public static Image centerIcon;
    public static Image rightIcon;
    
    /**
     * Clamps the text width, reserves the arrow column for kinds 6, 27 and 2 when arrows are on,
     * and pushes the new menu onto the stack. Example: width 40 becomes 50 through minWidth; with
     * padding 4 and arrowSize 8 a kind-6 menu wraps text at 38.
     */
    public ListMenu(final int kind, int width) {
        this.kind = kind;
        this.textWidth = Engine.max(width, ListMenu.minWidth);
        if (ListMenu.arrowsEnabled) {
            if (ListMenu.arrowSize == -1) {
                ListMenu.arrowSize = Engine.max(Engine.sprites[9].width, Engine.sprites[10].width);
            }
            if (kind == 6 || kind == 27 || kind == 2) {
                this.textWidth -= ListMenu.padding + ListMenu.arrowSize;
            }
        }
        else if (kind == 27 && ListMenu.fastScroll) {
            // The top-down reveal animation is only used when arrows are off.
            this.scrolling = true;
        }
        if (hasMenus()) {
            peekMenu();
        }
        menuStack.addElement(this);
        this.items = new Vector();
        this.labels = new Vector();
        this.scrollable = true;
        this.selectedIndex = 0;
    }
    
    /**
     * Marks both the wrapped-line cache and the layout stale, so the next paint wraps every label
     * again.
     */
    public final void addItem(final Object item, final String label) {
        this.items.addElement(item);
        this.labels.addElement(label);
        this.itemLinesDirty = true;
        this.layoutDirty = true;
    }
    
    public final int itemCount() {
        return this.items.size();
    }
    
    /**
     * Wrapping from the last item back to the first also resets any scroll to the top.
     */
    public final void selectNext() {
        if (++this.selectedIndex >= this.itemCount()) {
            this.selectedIndex = 0;
            this.scrollOffset = ((this.scrollOffset < 0) ? 0 : this.scrollOffset);
        }
        this.layoutDirty = true;
    }
    
    /**
     * Wraps to the last item when moving above the first. While the list is scrolled, each call
     * also moves it back one row toward the top, whether or not it wrapped.
     */
    public final void selectPrevious() {
        if (--this.selectedIndex < 0) {
            this.selectedIndex = this.itemCount() - 1;
        }
        this.scrollOffset += ((this.scrollOffset < 0) ? 1 : 0);
        this.layoutDirty = true;
    }
    
    /**
     * Warns when the depth is not 1 right after incrementing, meaning a layout is already running.
     * The recursive relayouts inside layout call endUpdate first to keep the count at 1.
     */
    private static void beginUpdate() {
        ++ListMenu.updateDepth;
        if (ListMenu.updateDepth != 1) {
            System.err.println("Warning! Thera are " + ListMenu.updateDepth + " threads using update!");
        }
    }
    
    private static void endUpdate() {
        --ListMenu.updateDepth;
    }
    
    /**
     * Computes box geometry from the title, item labels and kind. It flattens the wrapped item
     * lines into itemTexts and itemColors, picks the box position from the anchor and screen
     * margins, and may adjust anchorY or scrollOffset and lay out again. Heights use
     * smallFontHeight plus lineGap per line, while widths are measured with currentFont.
     */
    private void layout() {
        beginUpdate();
        this.separatorHeight = (ListMenu.isTiled ? ListMenu.dividerHeight : 2);
        this.hasHeader = false;
        this.headerY = 0;
        this.hasTwoSections = false;
        this.sectionY = 0;
        this.boxWidth = 0;
        this.boxHeight = 0;
        // Space kept free at the bottom of the screen for softkeys: 8 px plus the center icon
        // height when icon softkeys are used.
        int bottomReserve = 8;
        if (Engine.iconSoftkeys) {
            bottomReserve += ListMenu.centerIcon.getHeight();
        }
        if (this.kind == 7) {
            // Kind 7 leaves a 32 px column on the left between paddings; paint centers the avatar
            // in it.
            this.textOffsetX = ListMenu.padding + 32 + ListMenu.padding;
        }
        else {
            this.textOffsetX = ListMenu.padding;
        }
        this.topOffset = ListMenu.padding;
        this.maxContentWidth = 0;
        this.titleHeight = 0;
        this.layoutY = 0;
        this.itemsHeight = 0;
        if (this.title != null) {
            if (this.titleDirty) {
                this.titleDirty = false;
                this.titleLines = this.wrapTitle(this.title);
            }
            for (int length = this.titleLines.length, i = 0; i < length; ++i) {
                this.maxContentWidth = Engine.max(this.maxContentWidth, ListMenu.currentFont.stringWidth(this.titleLines[i]));
            }
            if ((this.kind == 6 || this.kind == 27) && this.items.isEmpty()) {
                // With only a title, hidden title lines shrink the height. Example: 5 lines,
                // scrollOffset -2, small font 12 and gap 2 give 3*14-2 = 40.
                this.titleHeight = (this.titleLines.length + this.scrollOffset) * (ListMenu.smallFontHeight + ListMenu.lineGap) - ListMenu.lineGap;
            }
            else {
                this.titleHeight = this.titleLines.length * (ListMenu.smallFontHeight + ListMenu.lineGap) - ListMenu.lineGap;
            }
            this.boxHeight = this.titleHeight + (ListMenu.padding << 1);
        }
        this.itemTexts = null;
        this.itemColors = null;
        this.layoutY += this.topOffset + this.titleHeight;
        this.bannerY = 0;
        // Kinds 3 and 5 reserve a 35 px banner plus a separator under the title; headerY is where
        // drawFrame places the divider.
        if (this.kind == 3 || this.kind == 5) {
            this.hasHeader = true;
            this.headerY = this.layoutY + ListMenu.padding;
            this.layoutY += 35 + this.separatorHeight;
            this.boxHeight += 35 + this.separatorHeight;
            this.bannerY = this.topOffset + this.titleHeight + ListMenu.padding + this.separatorHeight;
        }
        if (!this.items.isEmpty()) {
            final int itemCount = this.itemCount();
            this.itemTexts = new Vector(itemCount);
            this.itemColors = new Vector(itemCount);
            // Only kind 2 skips whole items when scrolled; the other kinds start from item 0.
            final int scrollRows = (this.kind == 2) ? 1 : 0;
            if (this.itemLinesDirty) {
                this.itemLinesDirty = false;
                this.itemLines = new String[itemCount][];
            }
            for (int j = -this.scrollOffset * scrollRows; j < itemCount; ++j) {
                final String label = (String)this.labels.elementAt(j);
                Object color;
                // Kinds 6 and 27 show no selection highlight, so every line gets unselectedColor.
                if (j == this.selectedIndex && this.kind != 6 && this.kind != 27) {
                    color = new Integer(ListMenu.selectedColor);
                }
                else {
                    color = new Integer(ListMenu.unselectedColor);
                }
                if (this.itemLines[j] == null) {
                    this.itemLines[j] = this.wrapTitle(label);
                }
                final int lineCount = this.itemLines[j].length;
                if (this.kind != 6 && this.kind != 27) {
                    for (int k = 0; k < lineCount; ++k) {
                        this.itemTexts.addElement(this.itemLines[j][k]);
                        this.itemColors.addElement(color);
                        this.maxContentWidth = Engine.max(this.maxContentWidth, ListMenu.currentFont.stringWidth(this.itemLines[j][k]));
                    }
                }
                else {
                    // Kinds 6 and 27 drop the first -scrollOffset lines of every item, so
                    // scrolling hides lines inside each item rather than whole items.
                    for (int l = -this.scrollOffset; l < lineCount; ++l) {
                        this.itemTexts.addElement(this.itemLines[j][l]);
                        this.itemColors.addElement(color);
                        this.maxContentWidth = Engine.max(this.maxContentWidth, ListMenu.currentFont.stringWidth(this.itemLines[j][l]));
                    }
                }
            }
            // Example: 4 wrapped lines with small font 12 and gap 2 give 4*14-2 = 54 px, and the
            // box grows by 54 plus 8 for padding 4.
            this.itemsHeight = this.itemTexts.size() * (ListMenu.smallFontHeight + ListMenu.lineGap) - ListMenu.lineGap;
            this.boxHeight += this.itemsHeight + (ListMenu.padding << 1);
        }
        // On the first layout of a kind-2 menu, any item that wraps past 4 lines moves the anchor
        // up by the extra lines. Example: 6 lines, font 12, gap 2 moves it up 2*14 = 28 px, then
        // layout runs once more with firstLayout cleared.
        if (this.kind == 2 && this.firstLayout) {
            int maxLines = 0;
            if (this.itemLines != null) {
                for (int row = 0; row < this.itemLines.length; ++row) {
                    if (this.itemLines[row] != null) {
                        maxLines = Engine.max(maxLines, this.itemLines[row].length);
                    }
                }
            }
            this.firstLayout = false;
            if (maxLines > 4) {
                this.anchorY -= (maxLines - 4) * (ListMenu.fontHeight + ListMenu.lineGap);
                endUpdate();
                this.layout();
                return;
            }
        }
        // A divider between title and items is needed only when both have content; sectionY is its
        // position for drawFrame.
        if (this.titleHeight > 0 && this.itemsHeight > 0) {
            this.hasTwoSections = true;
            this.sectionY = this.layoutY + ListMenu.padding;
            this.layoutY += (ListMenu.padding << 1) + this.separatorHeight;
            this.boxHeight += this.separatorHeight;
            if (this.kind == 3 || this.kind == 5) {
                this.sectionY += 3;
                this.layoutY += 3;
                this.boxHeight += 3;
            }
        }
        // The banner kinds use a fixed 64 px content width regardless of text.
        if (this.kind == 3 || this.kind == 5) {
            this.maxContentWidth = 64;
            if ((this.maxContentWidth & 0x1) != 0x0) {
                ++this.maxContentWidth;
            }
        }
        else if (this.kind == 7) {
            // Kind 7 boxes are at least tall enough for the 32 px avatar plus padding, and wide
            // enough for the avatar column.
            this.boxHeight = Engine.max(this.boxHeight, 32 + (ListMenu.padding << 1));
            this.maxContentWidth += 32 + ListMenu.padding;
        }
        this.boxWidth = Engine.max(this.maxContentWidth, ListMenu.minWidth) + (ListMenu.padding << 1);
        // Example: boxWidth 120 with a 16 px marker sprite gives 7 markers. The value is computed
        // once and never below 1.
        if (ListMenu.isTiled && ListMenu.markerStyle == 2 && this.markerCount == -1) {
            this.markerCount = Engine.max(1, this.boxWidth / Engine.sprites[21].width);
        }
        // Pushes the anchor down so the box bottom plus padding sits on the screen bottom.
        // Example: screen 320, anchorY 200, boxHeight 60, padding 4: 68 < 120, so anchorY becomes
        // 252. On the next layout 320-252 equals 68, so it stays put.
        if (ListMenu.anchorToBottom && (this.kind == 6 || this.kind == 2) && this.boxHeight + (ListMenu.padding << 1) < Engine.screenHeight - this.anchorY) {
            this.anchorY += Engine.screenHeight - this.anchorY - (this.boxHeight + (ListMenu.padding << 1));
        }
        this.boxWidth = Engine.max(this.maxContentWidth, ListMenu.minWidth) + (ListMenu.padding << 1);
        // Centers the box on the anchor, then clamps it inside the screen margins. Tiled frames
        // use the per-side padding fields, plain frames use borderWidth.
        this.boxX = this.anchorX - (this.boxWidth >> 1);
        this.boxY = this.anchorY - (this.boxHeight >> 1);
        this.boxX = (ListMenu.isTiled ? Engine.max(this.boxX, ListMenu.paddingLeft) : Engine.max(this.boxX, ListMenu.borderWidth));
        this.boxY = (ListMenu.isTiled ? Engine.max(this.boxY, ListMenu.paddingTop) : Engine.max(this.boxY, ListMenu.borderWidth));
        this.boxX = (ListMenu.isTiled ? Engine.min(this.boxX, Engine.screenWidth - this.boxWidth - ListMenu.paddingRight) : Engine.min(this.boxX, Engine.screenWidth - this.boxWidth - ListMenu.borderWidth));
        this.boxY = (ListMenu.isTiled ? Engine.min(this.boxY, Engine.screenHeight - this.boxHeight - ListMenu.paddingBottom) : Engine.min(this.boxY, Engine.screenHeight - this.boxHeight - ListMenu.borderWidth));
        // Full-width kinds ignore the centering. They start at anchorX, and kinds 6 and 2 hang
        // above anchorY by the bottom reserve; kind 2 sits 4 px higher still.
        if (this.kind == 6 || this.kind == 2 || this.kind == 27) {
            this.boxX = this.anchorX;
            if (this.kind != 27) {
                if (this.kind == 2) {
                    this.boxY = this.anchorY - bottomReserve - 4;
                }
                else {
                    this.boxY = this.anchorY - bottomReserve;
                }
                if (this.title != null && !this.items.isEmpty()) {
                    // With both title and items, the panel is lifted by one more small-font line
                    // plus two gaps.
                    this.boxY -= ListMenu.smallFontHeight + (ListMenu.lineGap << 1);
                }
            }
            else {
                this.boxY = this.anchorY;
            }
        }
        // Kinds 17, 1 and 3 are lifted above the softkey area but never above the screen top.
        if (this.kind == 17 || this.kind == 1 || this.kind == 3) {
            this.boxY -= bottomReserve;
            if (this.boxY < 0) {
                this.boxY = 0;
            }
        }
        if (!this.items.isEmpty()) {
            // Scroll the list down while the selected row falls below the visible area.
            int layoutY = this.layoutY;
            for (int size = this.itemTexts.size(), i = 0; i < size; ++i) {
                final int color = Engine.toInt(this.itemColors.elementAt(i));
                if (color != ListMenu.unselectedColor) {
                    Engine.graphics.setColor(color);
                    // Only kind 2 scrolls, and only while hidden items remain. Relayout runs only
                    // if the selected line is not the first line drawn, so each recursion scrolls
                    // one more item until the row fits.
                    if (this.kind == 2 && this.boxY + layoutY + ListMenu.smallFontHeight > Engine.screenHeight - bottomReserve && -this.scrollOffset < this.itemCount()) {
                        --this.scrollOffset;
                        endUpdate();
                        if (this.layoutY < layoutY) {
                            this.layout();
                        }
                        return;
                    }
                }
                layoutY += ListMenu.smallFontHeight + ListMenu.lineGap;
            }
        }
        endUpdate();
    }
    
    /**
     * Moves one row toward the top, if scrolled, and allows scrollDown again.
     */
    public final void scrollUp() {
        this.scrollOffset += ((this.scrollOffset < 0) ? 1 : 0);
        this.scrollable = true;
        this.layoutDirty = true;
    }
    
    public final void scrollDown() {
        // Does nothing once a paint has found everything visible and cleared scrollable.
        this.scrollOffset -= (this.scrollable ? 1 : 0);
        this.layoutDirty = true;
    }
    
    /**
     * Draws the top menu in box or panel style: background, banner, title, item lines with
     * highlight, scroll arrows, tiled frame, kind-7 avatar and softkey icons, in that order. Title
     * and item drawing stop at the softkey area and record whether lines were cut, which drives
     * the down arrow and scrollable.
     */
    private void paint() {
        if (this.layoutDirty) {
            this.layout();
            this.layoutDirty = false;
        }
        
        int itemY = this.layoutY;
        int titleY = this.topOffset;
        
        int bottomReserve = 8;
        if (Engine.iconSoftkeys) {
            bottomReserve += ListMenu.centerIcon.getHeight();
        }
        // Height from the panel top down to the softkey reserve; full-width kinds fill down to it
        // instead of using boxHeight.
        int heightBudget = Engine.screenHeight - this.boxY - bottomReserve;
        
        // 1. Draw Background
        Engine.graphics.setColor(ListMenu.backgroundColor);
        if (this.kind == 6 || this.kind == 2 || this.kind == 27) {
            // The clip leaves the rest of the screen drawn by the panel kinds untouched above and
            // below the panel region.
            Engine.graphics.setClip(this.boxX - (ListMenu.isTiled ? ListMenu.paddingLeft : ListMenu.borderWidth), this.boxY - (ListMenu.isTiled ? ListMenu.paddingTop : ListMenu.borderWidth), Engine.screenWidth, heightBudget + (ListMenu.isTiled ? ListMenu.paddingTop : ListMenu.borderWidth));
            if (!ListMenu.isTiled) {
                Engine.graphics.fillRect(this.boxX - ListMenu.borderWidth, this.boxY - ListMenu.borderWidth, Engine.screenWidth, heightBudget);
                Engine.graphics.setColor(ListMenu.unselectedColor);
                // Borders wider than 3 px get an outline 2 px inside the outer edge.
                if (ListMenu.borderWidth > 3) {
                    Engine.graphics.drawRect(this.boxX - ListMenu.borderWidth + 2, this.boxY - ListMenu.borderWidth + 2, Engine.screenWidth - 4 - 1, heightBudget);
                }
            }
        }
        else if (!ListMenu.isTiled) {
            Engine.graphics.fillRect(this.boxX - ListMenu.borderWidth, this.boxY - ListMenu.borderWidth, this.boxWidth + (ListMenu.borderWidth << 1), this.boxHeight + (ListMenu.borderWidth << 1));
            Engine.graphics.setColor(ListMenu.unselectedColor);
            if (ListMenu.borderWidth > 3) {
                Engine.graphics.drawRect(this.boxX - ListMenu.borderWidth + 2, this.boxY - ListMenu.borderWidth + 2, this.boxWidth + (ListMenu.borderWidth - 2 << 1) - 1, this.boxHeight + (ListMenu.borderWidth - 2 << 1) - 1);
            }
        }
        
        // 2. Draw Banner Avatar
        if (this.kind == 3 || this.kind == 5) {
            final int bannerTop = this.boxY + this.bannerY;
            Engine.graphics.setColor(ListMenu.unselectedColor);
            // 38 px strip behind the banner: a 32 px icon slot plus 3 px above and below.
            Engine.graphics.fillRect(this.boxX, bannerTop, this.boxWidth, 38);
            final int iconX = this.boxX + (this.boxWidth >> 1);
            final int iconY = bannerTop + 3 + 16;
            try {
                if (this.avatar == null) {
                    // The icon for the selected option is loaded once and kept in avatar until
                    // that field is set to null.
                    this.avatar = ItemDef.loadIcon((String)ListMenu.optionKeys[ListMenu.selectedOption]);
                }
                if (this.avatar != null) {
                    this.avatar.drawAnchored(Engine.graphics, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            catch (Exception ex) {
                // On any failure to load or draw the icon, a black 10x10 square with a white cross
                // is drawn at the icon center.
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(iconX - 5, iconY - 5, 10, 10);
                Engine.graphics.setColor(16777215);
                Engine.graphics.drawLine(iconX - 5, iconY - 5, iconX + 5, iconY + 5);
                Engine.graphics.drawLine(iconX - 5, iconY + 5, iconX + 5, iconY - 5);
            }
            if (ListMenu.optionCount > 1) {
                // Side arrows sit 3 px outside the 32 px slot and are centered vertically in it.
                // Example: sideArrowHeight 10 gives (32-10)>>1 = 11, and the even height nudges
                // them up 1 to 10.
                final int arrowNudge = ((ListMenu.sideArrowHeight & 0x1) != 0x0) ? 0 : 1;
                final int arrowX = this.boxX + (this.boxWidth - 32 >> 1);
                Engine.sprites[11].drawAnchored(Engine.graphics, arrowX - 3, bannerTop + 3 + (32 - ListMenu.sideArrowHeight >> 1) - arrowNudge, Graphics.RIGHT | Graphics.TOP);
                Engine.sprites[12].drawAnchored(Engine.graphics, arrowX + 32 + 3, bannerTop + 3 + (32 - ListMenu.sideArrowHeight >> 1) - arrowNudge, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // 3. Draw Title
        boolean titleClipped = false;
        if (this.title != null) {
            // A title alone is filled with unselectedColor, the same color as the item area, while
            // a title above items uses titleColor.
            Engine.graphics.setColor(this.items.isEmpty() ? ListMenu.unselectedColor : ListMenu.titleColor);
            if (this.kind == 6 || this.kind == 2 || this.kind == 27) {
                final int titleOnly = this.items.isEmpty() ? 1 : 0;
                final int fillHeight = (titleOnly > 0) ? heightBudget : this.titleHeight;
                Engine.graphics.fillRect(this.boxX, this.boxY, ListMenu.isTiled ? (Engine.screenWidth - (ListMenu.paddingLeft + ListMenu.paddingRight)) : (Engine.screenWidth - (ListMenu.borderWidth << 1)), ListMenu.isTiled ? (fillHeight + (ListMenu.paddingTop + ListMenu.paddingBottom)) : (fillHeight + (ListMenu.padding << 1)));
                Engine.graphics.setColor(ListMenu.textColor);
                if (this.scrolling && this.items.isEmpty()) {
                    if (this.scrollPos == -1) {
                        // Starts the reveal clip one line below the first title line; each frame
                        // grows it by scrollStep. Example: small font 12 gives a step of 768/10 =
                        // 76 units, about 1.2 px per frame.
                        this.scrollPos = this.boxY + titleY + ListMenu.smallFontHeight + ListMenu.lineGap << ListMenu.scrollShift;
                    }
                    Engine.graphics.setClip(0, 0, Engine.screenWidth, this.scrollPos >> ListMenu.scrollShift);
                }
                // Starts from -scrollOffset only when there are no items, since that is the only
                // case where scrolling moves title lines.
                for (int i = -this.scrollOffset * titleOnly; i < this.titleLines.length; ++i) {
                    Engine.graphics.drawString(this.titleLines[i], this.boxX + this.textOffsetX, this.boxY + titleY, 0);
                    titleY += ListMenu.smallFontHeight + ListMenu.lineGap;
                    // Stops before a line would cross into the softkey area; titleClipped is set
                    // only when lines remain after the one just drawn.
                    if (this.boxY + titleY + ListMenu.smallFontHeight > Engine.screenHeight - bottomReserve - ListMenu.paddingBottom) {
                        if (i + 1 < this.titleLines.length) {
                            titleClipped = true;
                        }
                        break;
                    }
                }
                if (this.scrolling) {
                    this.scrollPos += ListMenu.scrollStep;
                    // The reveal ends once the clip reaches the screen bottom, and the full-screen
                    // clip is restored for the rest of the frame.
                    if (this.scrollPos >> ListMenu.scrollShift >= Engine.screenHeight) {
                        this.scrolling = false;
                    }
                    Engine.graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                }
            }
            else {
                Engine.graphics.fillRect(this.boxX, this.boxY, this.boxWidth, (this.kind == 7) ? this.boxHeight : (this.titleHeight + (ListMenu.padding << 1)));
                Engine.graphics.setColor(ListMenu.textColor);
                for (int j = 0; j < this.titleLines.length; ++j) {
                    Engine.graphics.drawString(this.titleLines[j], this.boxX + this.textOffsetX, this.boxY + titleY, 0);
                    titleY += ListMenu.smallFontHeight + ListMenu.lineGap;
                }
            }
        }
        
        // 4. Draw Items
        boolean itemsClipped = false;
        if (!this.items.isEmpty()) {
            Engine.graphics.setColor(ListMenu.unselectedColor);
            if (this.kind == 6 || this.kind == 2 || this.kind == 27) {
                // Full-width kinds fill the item area down past the softkey reserve instead of
                // using itemsHeight.
                Engine.graphics.fillRect(this.boxX, this.boxY + itemY - ListMenu.padding, ListMenu.isTiled ? (Engine.screenWidth - (ListMenu.paddingLeft + ListMenu.paddingRight)) : (Engine.screenWidth - (ListMenu.borderWidth << 1)), heightBudget + (ListMenu.borderWidth << 1));
            }
            else {
                Engine.graphics.fillRect(this.boxX, this.boxY + itemY - ListMenu.padding, this.boxWidth, this.itemsHeight + (ListMenu.padding << 1));
            }
            if (this.scrolling && this.items.isEmpty()) {
                if (this.scrollPos == -1) {
                    this.scrollPos = this.boxY + itemY + ListMenu.smallFontHeight + ListMenu.lineGap << ListMenu.scrollShift;
                }
                Engine.graphics.setClip(0, 0, Engine.screenWidth, this.scrollPos >> ListMenu.scrollShift);
            }
            for (int size = this.itemTexts.size(), k = 0; k < size; ++k) {
                final int color = Engine.toInt(this.itemColors.elementAt(k));
                // A line whose color differs from unselectedColor belongs to the selected item. It
                // gets a highlight bar one line plus two gaps tall, the full panel width for kind
                // 2 and the box width otherwise.
                if (color != ListMenu.unselectedColor) {
                    Engine.graphics.setColor(color);
                    if (this.kind == 2) {
                        Engine.graphics.fillRect(this.boxX, this.boxY + itemY - ListMenu.lineGap, ListMenu.isTiled ? (Engine.screenWidth - (ListMenu.paddingLeft + ListMenu.paddingRight)) : (Engine.screenWidth - (ListMenu.borderWidth << 1)), ListMenu.smallFontHeight + (ListMenu.lineGap << 1));
                    }
                    else {
                        Engine.graphics.fillRect(this.boxX, this.boxY + itemY - ListMenu.lineGap, this.boxWidth, ListMenu.smallFontHeight + (ListMenu.lineGap << 1));
                    }
                }
                Engine.graphics.setColor(ListMenu.textColor);
                final String text = (String)this.itemTexts.elementAt(k);
                Engine.graphics.drawString(text, this.boxX + this.textOffsetX, this.boxY + itemY, 0);
                itemY += ListMenu.smallFontHeight + ListMenu.lineGap;
                // Same bottom cutoff as the title loop; itemsClipped drives the down arrow and
                // keeps scrolling possible.
                if (this.boxY + itemY + ListMenu.smallFontHeight > Engine.screenHeight - bottomReserve - ListMenu.paddingBottom) {
                    if (k + 1 < size) {
                        itemsClipped = true;
                    }
                    break;
                }
            }
            if (this.scrolling) {
                this.scrollPos += ListMenu.scrollStep;
                if (this.scrollPos >> ListMenu.scrollShift >= Engine.screenHeight) {
                    this.scrolling = false;
                }
                Engine.graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            }
        }
        // Content that fits entirely stops scrollDown from moving further.
        if (!titleClipped && !itemsClipped) {
            this.scrollable = false;
        }
        
        // 5. Draw Arrows
        if (ListMenu.arrowsEnabled) {
            final int innerWidth = Engine.screenWidth - (ListMenu.paddingLeft + ListMenu.paddingRight);
            final int bottomSpace = Engine.screenHeight - this.boxY - bottomReserve;
            if (this.kind == 6 || this.kind == 2 || this.kind == 27) {
                // Up arrow shown whenever rows are hidden above. It sits below the title and
                // divider when both sections exist, otherwise at the panel top.
                if (this.scrollOffset < 0) {
                    int arrowY;
                    if (this.titleHeight > 0 && this.itemsHeight > 0) {
                        arrowY = this.boxY + ListMenu.padding + this.titleHeight + ListMenu.padding + this.separatorHeight + ListMenu.padding;
                    }
                    else {
                        arrowY = this.boxY + ListMenu.padding;
                    }
                    Engine.sprites[9].drawAnchored(Engine.graphics, this.boxX + innerWidth - ListMenu.padding - ListMenu.arrowSize, arrowY, Graphics.LEFT | Graphics.TOP);
                }
                // Down arrow shown only when the last paint cut off title or item lines; it is
                // anchored at the bottom of the available height.
                if ((this.kind == 6 || this.kind == 2 || this.kind == 27) && (titleClipped || itemsClipped)) {
                    Engine.sprites[10].drawAnchored(Engine.graphics, this.boxX + innerWidth - ListMenu.padding - ListMenu.arrowSize, this.boxY + bottomSpace - ListMenu.padding, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
        }
        
        // 6. Draw Frame
        if (ListMenu.isTiled) {
            drawFrame(this.kind, this.boxX, this.boxY, this.boxWidth, this.boxHeight, this.hasHeader, this.headerY, this.hasTwoSections, this.sectionY, this.markerCount);
        }
        
        // 7. Draw Avatar (kind 7)
        if (this.kind == 7 && this.avatar != null) {
            // Centers the avatar in the 32 px column: textOffsetX - padding - 16 is padding + 16.
            // Example: padding 4 puts it at boxX + 19 after the 1 px shift.
            final int avatarX = this.boxX + (this.textOffsetX - ListMenu.padding - 16) - 1;
            final int avatarY = this.boxY + (this.boxHeight >> 1);
            this.avatar.drawAnchored(Engine.graphics, avatarX, avatarY, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        // 8. Draw Softkeys
        if (Engine.iconSoftkeys) {
            Engine.graphics.drawImage(ListMenu.centerIcon, Engine.screenWidth >> 1, Engine.screenHeight - ListMenu.padding, Graphics.HCENTER | Graphics.BOTTOM);
            // Kinds 6 and 27 get only the center icon.
            if (this.kind != 6 && this.kind != 27) {
                Engine.graphics.drawImage(ListMenu.rightIcon, Engine.screenWidth - ListMenu.padding, Engine.screenHeight - ListMenu.padding, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }
    
    /**
     * Tiles the frame from sprites 13 to 20 around the box: top and bottom edges, dividers with
     * sprite-21 markers, side edges, then corners. Each edge is clipped to the frame span so the
     * last tile is cut off. Full-width kinds recompute width and height the same way paint does.
     */
    public static void drawFrame(final int kind, int boxX, int boxY, final int width, final int height, final boolean hasHeader, final int headerY, final boolean hasTwoSections, final int sectionY, final int markerCount) {
        int frameWidth = width;
        int frameHeight = height;
        
        if (kind == 6 || kind == 2 || kind == 27) {
            frameWidth = Engine.screenWidth - (ListMenu.paddingLeft + ListMenu.paddingRight);
            int bottomReserve = 8;
            if (Engine.iconSoftkeys) {
                bottomReserve += ListMenu.centerIcon.getHeight();
            }
            frameHeight = Engine.screenHeight - boxY - bottomReserve;
        }
        
        // 1. Draw Top/Bottom Edges
        Engine.graphics.setClip(boxX, 0, frameWidth, Engine.screenHeight);
        for (int i = boxX; i < boxX + frameWidth; i += Engine.sprites[13].width) {
            Engine.sprites[13].draw(Engine.graphics, i, boxY, 0);
        }
        for (int j = boxX; j < boxX + frameWidth; j += Engine.sprites[14].width) {
            Engine.sprites[14].draw(Engine.graphics, j, boxY + frameHeight, 0);
        }
        
        // 2. Draw Dividers and Markers
        if (hasHeader || hasTwoSections) {
            Engine.graphics.setColor(ListMenu.unselectedColor);
            if (hasHeader) {
                Engine.graphics.fillRect(boxX, boxY + headerY, boxX + frameWidth, ListMenu.dividerHeight);
            }
            if (hasTwoSections) {
                Engine.graphics.fillRect(boxX, boxY + sectionY, boxX + frameWidth, ListMenu.dividerHeight);
            }
            
            switch (ListMenu.markerStyle) {
                case 1: {
                    // Style 1 draws a single marker centered on each divider, corrected by the
                    // sprite's own offsets.
                    final int markerX = boxX + (frameWidth >> 1) - Engine.sprites[21].offsetX;
                    final int headerMarkerY = boxY + headerY - Engine.sprites[21].offsetY;
                    final int sectionMarkerY = boxY + sectionY - Engine.sprites[21].offsetY;
                    if (hasHeader) {
                        Engine.sprites[21].drawAnchored(Engine.graphics, markerX, headerMarkerY, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (hasTwoSections) {
                        Engine.sprites[21].drawAnchored(Engine.graphics, markerX, sectionMarkerY, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                }
                case 2: {
                    final int markerX = boxX + (frameWidth >> 1) - Engine.sprites[21].offsetX;
                    final int headerMarkerY = boxY + headerY - Engine.sprites[21].offsetY;
                    final int sectionMarkerY = boxY + sectionY - Engine.sprites[21].offsetY;
                    int leftX;
                    int rightX;
                    // Style 2 works outward in pairs from the center. An odd count first draws a
                    // centered marker. Example: sprite width 8, odd count: the center spans
                    // markerX-4 to +4, so the first pair starts at markerX-12 and markerX+4. An
                    // even count makes the first pair meet at markerX.
                    if ((markerCount & 0x1) > 0) {
                        if (hasHeader) {
                            Engine.sprites[21].drawAnchored(Engine.graphics, markerX, headerMarkerY, Graphics.HCENTER | Graphics.TOP);
                        }
                        if (hasTwoSections) {
                            Engine.sprites[21].drawAnchored(Engine.graphics, markerX, sectionMarkerY, Graphics.HCENTER | Graphics.TOP);
                        }
                        leftX = markerX - Engine.sprites[21].width - (Engine.sprites[21].width >> 1);
                        rightX = markerX + (Engine.sprites[21].width >> 1);
                    }
                    else {
                        leftX = markerX - Engine.sprites[21].width;
                        rightX = markerX;
                    }
                    // Pairs continue until the left marker would start before the box edge.
                    while (leftX >= boxX) {
                        if (hasHeader) {
                            Engine.sprites[21].drawAnchored(Engine.graphics, leftX, headerMarkerY, Graphics.LEFT | Graphics.TOP);
                            Engine.sprites[21].drawAnchored(Engine.graphics, rightX, headerMarkerY, Graphics.LEFT | Graphics.TOP);
                        }
                        if (hasTwoSections) {
                            Engine.sprites[21].drawAnchored(Engine.graphics, leftX, sectionMarkerY, Graphics.LEFT | Graphics.TOP);
                            Engine.sprites[21].drawAnchored(Engine.graphics, rightX, sectionMarkerY, Graphics.LEFT | Graphics.TOP);
                        }
                        leftX -= Engine.sprites[21].width;
                        rightX += Engine.sprites[21].width;
                    }
                    break;
                }
                default: {
                    // Any other style tiles markers across the full divider width.
                    for (int x = boxX; x < boxX + frameWidth; x += Engine.sprites[21].width) {
                        if (hasHeader) {
                            Engine.sprites[21].draw(Engine.graphics, x, boxY + headerY, 0);
                        }
                        if (hasTwoSections) {
                            Engine.sprites[21].draw(Engine.graphics, x, boxY + sectionY, 0);
                        }
                    }
                    break;
                }
            }
        }
        
        // 3. Draw Left/Right Edges
        Engine.graphics.setClip(0, boxY, Engine.screenWidth, frameHeight);
        for (int k = boxY; k < boxY + frameHeight; k += Engine.sprites[15].height) {
            Engine.sprites[15].draw(Engine.graphics, boxX, k, 0);
        }
        for (int l = boxY; l < boxY + frameHeight; l += Engine.sprites[16].height) {
            Engine.sprites[16].draw(Engine.graphics, boxX + frameWidth, l, 0);
        }
        
        // 4. Draw Corners
        Engine.graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        Engine.sprites[17].draw(Engine.graphics, boxX, boxY, 0);
        Engine.sprites[18].draw(Engine.graphics, boxX + frameWidth, boxY, 0);
        Engine.sprites[19].draw(Engine.graphics, boxX, boxY + frameHeight, 0);
        Engine.sprites[20].draw(Engine.graphics, boxX + frameWidth, boxY + frameHeight, 0);
    }
    
    /**
     * Draws the top menu in popup style for paintAll, recomputing geometry every frame instead of
     * using layout. Lines use largeFontHeight plus 2 with 4 px margins; the selected item pulses
     * through pulseColors and the rest are black. In scrollingList mode the popup sits at the
     * anchor, hides leading lines by scrollOffset and shows a scroll bar when a title alone
     * overflows.
     */
    private void paintPopup() {
        int totalHeight = 0;
        int titleY = 4;
        int maxContentWidth = 0;
        int titleHeight = 0;
        int itemsHeight = 0;
        if (this.title != null) {
            if (this.titleDirty) {
                this.titleDirty = false;
                this.titleLines = this.wrapTitle(this.title);
            }
            for (int length = this.titleLines.length, i = 0; i < length; ++i) {
                maxContentWidth = Engine.max(maxContentWidth, ListMenu.currentFont.stringWidth(this.titleLines[i]));
            }
            if (this.scrollingList && this.items.isEmpty()) {
                // Example: 20 title lines with scrollOffset -5 and large font 14 give 15*16-2 =
                // 238 px.
                titleHeight = (this.titleLines.length + this.scrollOffset) * (ListMenu.largeFontHeight + 2) - 2;
            }
            else {
                titleHeight = this.titleLines.length * (ListMenu.largeFontHeight + 2) - 2;
            }
            totalHeight = titleHeight + 8;
        }
        Vector<String> lines = null;
        Vector<Integer> colors = null;
        int itemY = 4 + titleHeight;
        if (!this.items.isEmpty()) {
            final int itemCount = this.itemCount();
            lines = new Vector<String>(itemCount);
            colors = new Vector<Integer>(itemCount);
            final int scrollRows = (this.kind == 2) ? 1 : 0;
            if (this.itemLinesDirty) {
                this.itemLinesDirty = false;
                this.itemLines = new String[itemCount][];
            }
            for (int j = -this.scrollOffset * scrollRows; j < itemCount; ++j) {
                final String label = (String)this.labels.elementAt(j);
                Integer color;
                // The pulse color is read per frame, so the highlight changes as paintAll advances
                // pulseIndex.
                if (j == this.selectedIndex && !this.scrollingList) {
                    color = new Integer(ListMenu.pulseColors[ListMenu.pulseIndex]);
                }
                else {
                    color = new Integer(0);
                }
                if (this.itemLines[j] == null) {
                    this.itemLines[j] = this.wrapTitle(label);
                }
                for (int lineCount = this.itemLines[j].length, k = this.scrollingList ? (-this.scrollOffset) : 0; k < lineCount; ++k) {
                    lines.addElement(this.itemLines[j][k]);
                    colors.addElement(color);
                    maxContentWidth = Engine.max(maxContentWidth, ListMenu.currentFont.stringWidth(this.itemLines[j][k]));
                }
            }
            itemsHeight = lines.size() * (ListMenu.largeFontHeight + 2) - 2;
            totalHeight += itemsHeight + 8;
        }
        final int popupWidth = maxContentWidth + 8;
        if (titleHeight > 0 && itemsHeight > 0) {
            // A 10 px gap separates the title from the items when both exist.
            itemY += 10;
            totalHeight += 2;
        }
        final int x;
        final int y;
        if (this.scrollingList) {
            x = this.anchorX;
            y = this.anchorY;
        }
        else {
            // Non-scrolling popups are centered on the anchor and clamped so they stay fully on
            // screen.
            final int centeredX = this.anchorX - (popupWidth >> 1);
            final int centeredY = this.anchorY - (totalHeight >> 1);
            final int clampedX = Engine.max(centeredX, 0);
            final int clampedY = Engine.max(centeredY, 0);
            x = Engine.min(clampedX, Engine.screenWidth - popupWidth);
            y = Engine.min(clampedY, Engine.screenHeight - totalHeight);
        }
        if (this.title != null) {
            final int lineCount = this.titleLines.length;
            if (this.scrollingList) {
                final boolean titleOnly = this.items.isEmpty();
                Engine.graphics.setColor(0);
                for (int l = -this.scrollOffset * (titleOnly ? 1 : 0); l < lineCount; ++l) {
                    Engine.graphics.drawString(this.titleLines[l], x + 4, y + titleY, 0);
                    titleY += ListMenu.largeFontHeight + 2;
                }
                if (this.visibleRows == -1) {
                    // Rows that fit between the popup top and the bottom bar. Example: screen 320,
                    // y 30, bottom bar 24, large font 14: (320-30-8-24+2)/16 = 16.
                    this.visibleRows = (Engine.screenHeight - y - 4 - 4 - ListMenu.bottomBarHeight + 2) / (ListMenu.largeFontHeight + 2);
                }
                if (this.items.isEmpty() && lineCount > this.visibleRows) {
                    if (this.scrollThumbHeight == -1) {
                        // The thumb is sized by the visible share of lines. Example: track 260, 16
                        // of 32 lines visible gives 130. At scrollOffset -8 the offset is
                        // (260-130)*8/16 = 65.
                        this.scrollThumbHeight = ListMenu.scrollTrackHeight * this.visibleRows / lineCount;
                    }
                    final int hiddenRows = lineCount - this.visibleRows;
                    drawScrollBar(this.scrollThumbHeight, (this.scrollOffset == 0) ? 0 : ((ListMenu.scrollTrackHeight - this.scrollThumbHeight) * -this.scrollOffset / hiddenRows));
                }
            }
            else {
                Engine.graphics.setColor(0);
                for (int m = 0; m < lineCount; ++m) {
                    Engine.graphics.drawString(this.titleLines[m], x + 4, y + titleY, 0);
                    titleY += ListMenu.largeFontHeight + 2;
                }
            }
        }
        if (!this.items.isEmpty()) {
            for (int size = lines.size(), i = 0; i < size; ++i) {
                final int color = Engine.toInt(colors.elementAt(i));
                Engine.graphics.setColor(color);
                final String text = lines.elementAt(i);
                Engine.graphics.drawString(text, x + 4, y + itemY, 0);
                itemY += ListMenu.largeFontHeight + 2;
            }
        }
        if (this.scrollingList) {
            if (this.items.isEmpty()) {
                // The scroll limit is set by comparing content height with the space left above
                // the bottom bar.
                if (titleHeight < Engine.screenHeight - y - 4 - 4 - ListMenu.bottomBarHeight) {
                    this.scrollable = false;
                }
            }
            else if (itemsHeight < Engine.screenHeight - (y + titleHeight) - 4 - 4 - ListMenu.bottomBarHeight) {
                this.scrollable = false;
            }
        }
    }
    
    /**
     * Turns literal backslash-n and backslash-N sequences into real newlines, then wraps greedily
     * by words at currentFont widths. Each word keeps its trailing space or newline; a newline
     * ends the line and becomes a space in the result. A string that fits with no newline comes
     * back as a single line.
     */
    public static String[] wrapText(String text, int maxWidth) {
        String previous;
        // Repeats replaceFirst, which handles one occurrence per pass, until a pass changes
        // nothing, so every escape is converted.
        do {
            previous = new String(text);
            text = replaceFirst(replaceFirst(text, "\\n", "\n"), "\\N", "\n");
        } while (previous.compareTo(text) != 0);
        if (ListMenu.currentFont.stringWidth(text) <= maxWidth && text.indexOf('\n') == -1) {
            return new String[] { text };
        }
        final Vector<String> lines = new Vector<String>(2);
        boolean hasNewlines = false;
        if (text.indexOf('\n') != -1) {
            hasNewlines = true;
        }
        while (text.length() > 0) {
            String line = "";
            boolean firstWord = true;
            boolean endsAtNewline = false;
            while (text.length() > 0) {
                int breakIndex = text.indexOf(' ');
                endsAtNewline = false;
                if (hasNewlines) {
                    final int newlineIndex = text.indexOf('\n');
                    // A newline that comes before the next space, or with no space left, ends the
                    // word and the line.
                    if (newlineIndex != -1 && (newlineIndex <= breakIndex || breakIndex == -1)) {
                        endsAtNewline = true;
                        breakIndex = newlineIndex;
                    }
                }
                String word;
                if (breakIndex >= 0) {
                    word = text.substring(0, breakIndex + 1);
                }
                else {
                    word = text;
                }
                if (ListMenu.currentFont.stringWidth(line + word) <= maxWidth) {
                    line += word;
                    text = text.substring(word.length());
                }
                else {
                    // A word that doesn't fit ends the line unless it is the first word; a first
                    // word too wide on its own is split by characters.
                    if (!firstWord) {
                        break;
                    }
                    final int length = word.length();
                    int fit;
                    // Counts how many leading characters fit within maxWidth.
                    for (fit = 0; fit < length && ListMenu.currentFont.stringWidth(word.substring(0, fit + 1)) <= maxWidth; ++fit) {}
                    // If everything but the trailing newline fits, the newline is taken too so it
                    // isn't left to start the next line.
                    if (endsAtNewline && fit == length - 1) {
                        fit = length;
                    }
                    line += word.substring(0, fit);
                    text = text.substring(fit);
                }
                firstWord = false;
                if (endsAtNewline) {
                    break;
                }
            }
            // Example: with a width fitting only "hello world", the input "hello world foo" yields
            // "hello world " and "foo".
            if (endsAtNewline && line.indexOf('\n') != -1) {
                line = line.replace('\n', ' ');
            }
            lines.addElement(line);
        }
        final String[] wrapped = new String[lines.size()];
        lines.copyInto(wrapped);
        return wrapped;
    }
    
    private String[] wrapTitle(final String s) {
        return wrapText(s, this.textWidth);
    }
    
    /**
     * Replaces only the first occurrence and returns the text unchanged when target isn't found.
     */
    public static String replaceFirst(final String text, final String target, final String replacement) {
        final int index = text.indexOf(target);
        if (index > -1) {
            return text.substring(0, index) + replacement + text.substring(index + target.length());
        }
        return text;
    }
    
    /**
     * Doesn't mark the layout stale; the new anchor takes effect at the next layout.
     */
    public final void setPosition(final int anchorX, final int anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }
    
    /**
     * Forces the title to be wrapped again and the layout recomputed on the next paint.
     */
    public final void setTitle(final String title) {
        this.title = title;
        this.titleDirty = true;
        this.layoutDirty = true;
    }
    
    /**
     * elementAt throws ArrayIndexOutOfBoundsException when the menu has no items.
     */
    public final Object getSelectedItem() {
        return this.items.elementAt(this.selectedIndex);
    }
    
    /**
     * Restores the plain, untiled style: colors as RGB integers, 4 px padding and border, 2 px
     * line gap, no arrows and no reveal animation.
     */
    public static void resetDefaults() {
        ListMenu.currentKey = null;
        ListMenu.backgroundColor = 0;
        ListMenu.titleColor = 12632256;
        ListMenu.unselectedColor = 12632256;
        ListMenu.selectedColor = 16777215;
        ListMenu.textColor = 0;
        ListMenu.padding = 4;
        ListMenu.lineGap = 2;
        ListMenu.borderWidth = 4;
        ListMenu.arrowsEnabled = false;
        ListMenu.arrowSize = -1;
        ListMenu.anchorToBottom = false;
        ListMenu.fastScroll = false;
        ListMenu.isTiled = false;
        ListMenu.paddingBottom = 0;
        ListMenu.paddingLeft = 0;
        ListMenu.paddingRight = 0;
        ListMenu.paddingTop = 0;
        ListMenu.markerStyle = 0;
    }
    
    /**
     * Must run before any menu is laid out, since layout, wrapText and both painters read the
     * fonts and heights set here. It calls resetDefaults first, so style fields must be changed
     * afterwards.
     */
    public static void initFonts() {
        resetDefaults();
        // Screens wider than 170 px get a bold system font at small size as the large font.
        if (Engine.screenWidth > 170) {
            ListMenu.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        else {
            ListMenu.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        ListMenu.largeFontHeight = ListMenu.largeFont.getHeight();
        // Example: a 240 px screen gives 192.
        ListMenu.maxPanelWidth = Engine.screenWidth * 4 / 5;
        ListMenu.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ListMenu.smallFontHeight = ListMenu.smallFont.getHeight();
        if (Engine.useLargeFont) {
            ListMenu.currentFont = ListMenu.largeFont;
        }
        else {
            ListMenu.currentFont = ListMenu.smallFont;
        }
        ListMenu.fontHeight = ListMenu.currentFont.getHeight();
        // initImages needs largeFontHeight, so it must follow the font setup.
        initImages();
        ListMenu.scrollStep = (ListMenu.smallFontHeight << ListMenu.scrollShift) / 10;
    }
    
    /**
     * Builds 15 px wide top and bottom bar tiles and the scroll-track geometry used by paintAll
     * and drawScrollBar. The top bar fits the logo or a large-font line, whichever is taller, plus
     * three separator lines; the bottom bar has one line on top.
     */
    private static void initImages() {
        int logoBarHeight = 19;
        if (Engine.logoImage != null) {
            logoBarHeight = 2 + Engine.logoImage.getHeight() + 2;
        }
        final int topHeight = Engine.max(logoBarHeight, 3 + ListMenu.largeFontHeight + 3);
        final int bottomHeight = topHeight;
        final Image gradient = GameData.createGradientImage(15, topHeight, 8085801, 15128965);
        ListMenu.topBarImage = Image.createImage(15, topHeight + 3);
        final Graphics graphics = ListMenu.topBarImage.getGraphics();
        graphics.drawImage(gradient, 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.drawLine(0, topHeight, 15, topHeight);
        graphics.setColor(9934743);
        graphics.drawLine(0, topHeight + 1, 15, topHeight + 1);
        graphics.setColor(13027530);
        graphics.drawLine(0, topHeight + 2, 15, topHeight + 2);
        // Copies the drawn mutable image into an immutable one, which is how MIDP images are
        // usually kept for drawing.
        ListMenu.topBarImage = Image.createImage(ListMenu.topBarImage);
        ListMenu.topBarHeight = ListMenu.topBarImage.getHeight();
        final Image bottomGradient = GameData.createGradientImage(15, bottomHeight, 15128965, 8085801);
        ListMenu.bottomBarImage = Image.createImage(15, bottomHeight + 1);
        final Graphics bottomGraphics = ListMenu.bottomBarImage.getGraphics();
        bottomGraphics.drawImage(bottomGradient, 0, 1, Graphics.LEFT | Graphics.TOP);
        bottomGraphics.setColor(0);
        bottomGraphics.drawLine(0, 0, 15, 0);
        ListMenu.bottomBarImage = Image.createImage(ListMenu.bottomBarImage);
        ListMenu.bottomBarHeight = ListMenu.bottomBarImage.getHeight();
        ListMenu.topBarBottom = ListMenu.topBarHeight + 2;
        // Example: topHeight 19 gives a top bar of 22 and a bottom bar of 20; on a 320 px screen
        // the track is 320-(22+4+20) = 274 px, starting at y 24.
        ListMenu.scrollTrackHeight = Engine.screenHeight - (ListMenu.topBarHeight + 2 + 2 + ListMenu.bottomBarHeight);
        ListMenu.scrollBarX = Engine.screenWidth - 1 - 4;
    }
    
    /**
     * Removes the top menu, if any; the menu below becomes the one painted.
     */
    public static void popMenu() {
        if (hasMenus()) {
            menuStack.removeElement(peekMenu());
            if (hasMenus()) {
                peekMenu();
            }
        }
    }
    
    /**
     * Replaces the stack with a new empty one.
     */
    public static void clearStack() {
        menuStack = new Vector();
    }
    
    public static ListMenu peekMenu() {
        if (menuStack.size() == 0) {
            return null;
        }
        return (ListMenu)menuStack.lastElement();
    }
    
    public static boolean hasMenus() {
        return menuStack.size() > 0;
    }
    
    /**
     * Draws only the top menu, in box or panel style; menus underneath are not drawn.
     */
    public static void paintTop() {
        int size = ListMenu.menuStack.size();
        if (size > 0) {
            ((ListMenu)ListMenu.menuStack.elementAt(size - 1)).paint();
        }
    }
    
    /**
     * Clears the screen, advances the pulse, draws the top menu in popup style clipped between the
     * bars, then tiles the bars, logo and softkey labels over it. Holding the stack lock while
     * drawing keeps another thread from pushing or popping mid-frame through the same vector.
     */
    public static void paintAll() {
        final int width = Engine.screenWidth;
        final int height = Engine.screenHeight;
        Engine.graphics.setColor(16777215);
        Engine.graphics.fillRect(0, 0, width, height);
        // The pulse index advances every third call, so the six colors cycle every 18 frames.
        if (ListMenu.pulseTick < 2) {
            ++ListMenu.pulseTick;
        }
        else {
            if (ListMenu.pulseIndex < ListMenu.pulseColors.length - 1) {
                ++ListMenu.pulseIndex;
            }
            else {
                ListMenu.pulseIndex = 0;
            }
            ListMenu.pulseTick = 0;
        }
        synchronized (ListMenu.menuStack) {
            if (ListMenu.menuStack.isEmpty()) {
                Engine.graphics.setColor(16777215);
                Engine.graphics.fillRect(0, 0, width, height);
                return;
            }
            // The popup is clipped to the space between the bars, so text scrolled under them
            // stays hidden.
            Engine.graphics.setClip(0, ListMenu.topBarHeight, width, height - (ListMenu.topBarHeight + ListMenu.bottomBarHeight));
            ((ListMenu)ListMenu.menuStack.elementAt(ListMenu.menuStack.size() - 1)).paintPopup();
        }
        Engine.graphics.setClip(0, 0, width, height);
        for (int i = 0; i < width; i += 15) {
            Engine.graphics.drawImage(ListMenu.topBarImage, i, 0, Graphics.LEFT | Graphics.TOP);
            Engine.graphics.drawImage(ListMenu.bottomBarImage, i, height, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (Engine.logoImage != null) {
            Engine.graphics.drawImage(Engine.logoImage, 2, 2, Graphics.LEFT | Graphics.TOP);
        }
        synchronized (ListMenu.menuStack) {
            if (!ListMenu.menuStack.isEmpty()) {
                Engine.graphics.setColor(0);
                final ListMenu listMenu = (ListMenu)ListMenu.menuStack.elementAt(ListMenu.menuStack.size() - 1);
                if (listMenu.leftCommand != null) {
                    if (Engine.iconSoftkeys) {
                        // With icon softkeys, the left command is drawn as the center icon when it
                        // matches GameData string 7, otherwise as centered text.
                        if (listMenu.leftCommand.equals(GameData.getString(7))) {
                            Engine.graphics.drawImage(ListMenu.centerIcon, width >> 1, height - (ListMenu.bottomBarHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else {
                            Engine.graphics.drawString(listMenu.leftCommand, width >> 1, height - 2, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                    else {
                        Engine.graphics.drawString(listMenu.leftCommand, 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
                    }
                }
                if (listMenu.rightCommand != null) {
                    if (Engine.iconSoftkeys) {
                        // The right command is drawn as the right icon when it matches GameData
                        // string 9 or 8, otherwise as text at the bottom right.
                        if (listMenu.rightCommand.equals(GameData.getString(9)) || listMenu.rightCommand.equals(GameData.getString(8))) {
                            Engine.graphics.drawImage(ListMenu.rightIcon, width - 2, height - (ListMenu.bottomBarHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
                        }
                        else {
                            Engine.graphics.drawString(listMenu.rightCommand, width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    }
                    else {
                        Engine.graphics.drawString(listMenu.rightCommand, width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                }
            }
        }
    }
    
    /**
     * paintAll draws these labels only while this menu is on top of the stack.
     */
    public final void setCommands(final String leftCommand, final String rightCommand) {
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
    }
    
    /**
     * Fills optionKeys and optionLabels from the "inv-" records in category 'V' and returns
     * whether any option qualified. When filterItems is on, definitions with flag 43 or property
     * 22 are skipped. When currentKey is in that category and passes the filter, slot 0 is
     * reserved for it so it comes first.
     */
    public static boolean loadOptions() {
        final String[] records = Engine.keysIn(Engine.category('V'));
        // keys[i] is records[i] without its prefix; the loop relies on that shared index to read
        // each count.
        final String[] keys = Engine.stripPrefix(records, "inv-");
        final int length = keys.length;
        ListMenu.optionKeys = new Object[length];
        ListMenu.optionLabels = new String[length];
        ListMenu.optionCount = 0;
        ListMenu.selectedOption = 0;
        boolean keepCurrentFirst = false;
        if (ListMenu.currentKey != null) {
            final String currentCategory = Engine.lookup("inv-" + ListMenu.currentKey);
            if (currentCategory != null && currentCategory.equals(Engine.category('V'))) {
                if (Engine.filterItems) {
                    final ItemDef itemDef = (ItemDef)ItemDef.definitions.get(ListMenu.currentKey);
                    if (!itemDef.hasFlag(43) && !itemDef.hasProperty(22)) {
                        // Starting the count at 1 leaves slot 0 free for the current key when the
                        // loop reaches it.
                        ListMenu.optionCount = 1;
                        keepCurrentFirst = true;
                    }
                }
                else {
                    ListMenu.optionCount = 1;
                    keepCurrentFirst = true;
                }
            }
        }
        for (int i = 0; i < length; ++i) {
            final String key = keys[i];
            if (Engine.filterItems && ItemDef.definitions.get(key) == null) {
                // The filter reads the definition, so a missing one is loaded first.
                Engine.loadItem(Engine.openResource(new ResourcePath(1, key).toString()), key);
            }
            final ItemDef itemDef = (ItemDef)ItemDef.definitions.get(key);
            if (!Engine.filterItems || !itemDef.hasFlag(43) && !itemDef.hasProperty(22)) {
                String label = ItemDef.nameOf(key);
                if (label == null) {
                    // Items with no name yet are loaded from their resource before the label is
                    // read.
                    Engine.loadItem(Engine.openResource(new ResourcePath(1, key).toString()), key);
                    label = ItemDef.nameOf(key);
                }
                final int count = Engine.toInt(Engine.getEntry(records[i]));
                // Example: a stored count of 3 appends "( 3 )" to the name; a count of 0 or 1 adds
                // nothing.
                if (count > 1) {
                    label += "( " + count + " )";
                }
                if (keepCurrentFirst && ListMenu.currentKey.equals(key)) {
                    ListMenu.optionKeys[0] = key;
                    ListMenu.optionLabels[0] = label;
                }
                else {
                    ListMenu.optionKeys[ListMenu.optionCount] = key;
                    ListMenu.optionLabels[ListMenu.optionCount++] = label;
                }
            }
        }
        return ListMenu.optionCount > 0;
    }
    
    /**
     * Draws a 4 px track between the bars with a 2 px inner fill, then the thumb at thumbOffset
     * below the track top, outlined the same way.
     */
    private static void drawScrollBar(final int thumbHeight, final int thumbOffset) {
        Engine.graphics.setColor(0);
        Engine.graphics.fillRect(ListMenu.scrollBarX, ListMenu.topBarBottom, 4, ListMenu.scrollTrackHeight);
        Engine.graphics.setColor(8085801);
        Engine.graphics.fillRect(ListMenu.scrollBarX + 1, ListMenu.topBarBottom + 1, 2, ListMenu.scrollTrackHeight - 2);
        final int thumbY = ListMenu.topBarBottom + thumbOffset;
        Engine.graphics.setColor(0);
        Engine.graphics.fillRect(ListMenu.scrollBarX, thumbY, 4, thumbHeight);
        Engine.graphics.setColor(15128965);
        Engine.graphics.fillRect(ListMenu.scrollBarX + 1, thumbY + 1, 2, thumbHeight - 2);
    }
}
