/*
 * A single widget that lays out, takes input for and draws one of many on-screen element kinds,
 * chosen by the byte kind. The kinds include text and dialog boxes, scrolling and cyclic lists, a
 * ring menu, option spinners, a paged container of child items, a scrollable minimap and a
 * stage-progress map animation. The constructor or a set method fixes kind and geometry. Once per
 * frame, tickGame reads keys and advances easing, blinking and the opening animation, and
 * renderScreen repaints only when dirty is set. Choices and back presses go to
 * battle.onWidgetEvent with an event code: 0 confirm, 1 back, 2 and 3 selection moves. The static
 * battle supplies sprites and callbacks and must be set before most kinds are built.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* 菜单、对话框、列表及地图预览等界面元素的布局、输入与绘制 */
public final class MenuItem extends GameState
{
    /**
     * Index 0 enables confirm (left soft key or key code 16) and index 1 enables back (right soft
     * key). tick checks them before acting, and paintContent draws the matching soft-key panel
     * only while enabled.
     */
    public boolean[] keyEnabled = {false, false};
    public int textColor;
    /**
     * 2 on screens wider than 143 pixels, otherwise 1. margin below is then 5 or 3, and both feed
     * the pixel layout of kinds 5, 12, 17, 20 and 44.
     */
    public static final int scale = Screen.width > 143 ? 2 : 1;
    public static final int margin = scale * 2 + 1;
    // 0 打开中，1 关闭中，2 可操作，3 已关闭
    public byte state;
    /**
     * Number of ticks between blink toggles. It is 3 by default and 8 for the minimap kinds, whose
     * unit markers and scroll arrows blink.
     */
    public short frameDelay;
    /**
     * Shared by every MenuItem. The constructor reads it for kinds 5, 9, 12, 13, 15, 17, 20 and
     * 44, so it must be set before those are built.
     */
    public static Battle battle;
    /**
     * Row or option texts. Confirm reports labels[selected], so selected must always index into it
     * whenever confirm or back can fire.
     */
    public String[] labels;
    public Bitmap[] iconImages;
    public int posX;
    public int posY;
    public int width;
    public int height;
    /**
     * Height of one text row for the text kinds, height of one slot for kinds 12 and 44, and width
     * of one slot for horizontal kind 17.
     */
    public int lineHeight;
    public Font font;
    public int selected;
    public int count;
    /**
     * Toggles between 0 and 2 while blinking is set. The minimap shows its markers and arrows only
     * at 0, and the paged container shifts its arrows by it.
     */
    public int blinkPhase;
    public int blinkCounter;
    /**
     * Where the item is actually drawn. setPosition snaps it to posX, and the opening animation in
     * tick slides it toward posX.
     */
    public int curX;
    public int curY;
    public byte kind;
    /**
     * Bit 1 is the top border, 2 bottom, 4 left, 8 right. A set bit drops that border and its
     * inset (5 pixels top or bottom, 8 pixels left or right), so 15 means no border at all.
     */
    public int layoutFlags;
    /**
     * paintContent paints only when this is set and clears it first. Every visible change in tick
     * or elsewhere must set it, or the screen keeps the old image.
     */
    public boolean dirty;
    /**
     * When set while this item is the controller's current state, paintContent first repaints the
     * battle screen beneath it.
     */
    public boolean redraw;
    public int lineGap;
    public int halfLineGap;
    public byte iconIndex;
    public int textInset;
    /**
     * Index of the first visible row or slot. In the cyclic kinds it wraps modulo count.
     */
    public int scrollTop;
    public int visibleCount;
    /**
     * Pixel displacement of the rows during a scroll animation. Positive means the list just moved
     * forward, negative back. tick eases it toward 0, and the text kinds ignore input until it
     * reaches 0.
     */
    public int scrollOffset;
    public String[] subLabels;
    /**
     * Milliseconds left before a text box closes itself, or -1 for no limit. tick subtracts 50 per
     * frame.
     */
    public int timer;
    public boolean blinking;
    /**
     * Frames spent in the opening slide. Only kind 13 uses it, finishing after two steps.
     */
    public int openSteps;
    public Unit unit;
    public boolean clearKeysOnOpen;
    public GameState returnState;
    public int gutter;
    public Sprite[] sprites;
    public Sprite arrow;
    public Bitmap background;
    public int fadeLevel;
    public boolean scrollable;
    /**
     * Child items of the paged container (kind 15), in the order addChild received them.
     */
    public Vector children;
    /**
     * Index in children that has focus, or -1 for none. Kind 15 moves it only while it is 0 or
     * more.
     */
    public int focusIndex;
    public boolean focusable;
    /**
     * In kind 15 every child ticks as focused and focus does not move. The text kinds ignore all
     * input while it is set.
     */
    public boolean locked;
    /**
     * First visible minimap column. gridRow, visCols and visRows below complete the scroll window,
     * which tick keeps inside gridCols by gridRows.
     */
    public int gridCol;
    public int gridRow;
    public int visCols;
    public int visRows;
    public Vector gridUnits;
    public int gridCols;
    public int gridRows;
    public int fgColor;
    public int bgColor;
    public MenuItem parent;
    /**
     * For kind 15 the page now shown. For kind 9 the flash step, which paintContent advances
     * during the end sequence.
     */
    public int phase;
    /**
     * One more than the last page index that addChild had to cut short. Kind 15 shows a down arrow
     * while phase is below it.
     */
    public int pageCount;
    /**
     * Usable height of each of five pages, built by addChild. A page is shortened when a child
     * would cross its bottom.
     */
    public int[] pageHeights;
    public int basePageHeight;
    public int fixedTextX;
    /**
     * Angle in degrees of each ring slot. Once opened, slot l sits at angleDelta * l.
     */
    public short[] angles;
    public int radius;
    public int maxRadius;
    public int centerX;
    public int angleStep;
    public int maxStep;
    public int angleDelta;
    /**
     * Resting angle of the ring in degrees. spin is the extra angle still easing out after a move,
     * added to it when drawing.
     */
    public int rotation;
    public int spin;
    public int spinOffset;
    public int pivot;
    public byte shape;
    public Sprite wheel;
    public boolean showMenuIcons;
    /**
     * Horizontal slide of the drawn content in pixels. tick moves it 30 pixels per frame toward 0.
     */
    public int offset = 0;
    public byte[][] itemStock;
    public byte selectedItem;
    public byte itemCount;
    public boolean clipOff;
    /**
     * Alternates between 0 and 1 every tick for kinds 12, 14 and 44. Kind 14 shifts its side
     * arrows by it so they wiggle.
     */
    private byte pulse;
    public byte side;
    public byte hintAction;
    public byte layoutMode;
    private int lineColor = 16444453;
    private Bitmap cursorIcon;
    private Bitmap[] rowBackgrounds = new Bitmap[2];
    private Bitmap mapBackground;
    private Bitmap pointImage;
    private Sprite flashSprite;
    private int interval;
    private int frame;
    private boolean waiting;
    /**
     * Screen points drawn by kind 9, indexed by counter. The progress dots are drawn from the
     * start of this table up to counter.
     */
    private int[][] pointPositions = {{131, 144}, {133, 164}, {122, 181}, {97, 185}, {78, 192}, {52, 181}, {29, 174}, {11, 149},
            {29, 174}, {52, 181}, {78, 192}, {97, 185}, {122, 181}, {133, 164}, {131, 144}, {109, 135}, {104, 116},
            {120, 100}, {141, 102}, {149, 84}, {119, 76}, {94, 66}, {94, 47}, {67, 30}, {51, 46}, {58, 69}, {64, 86},
            {33, 95}, {35, 67}, {18, 118}};
    /**
     * First value of counter for each stage, indexed by battle.mode.
     */
    private byte[] stageStartPoint = {0, 0, 4, 8, 15, 18, 23, 25, 27, 28, 28};
    /**
     * Last point of each stage, indexed by battle.mode - 1. The kind 9 sequence ends once counter
     * goes past it.
     */
    private byte[] stageEndPoint = {2, 6, 13, 16, 21, 23, 25, 27, 28, 28};
    /**
     * Current progress point of kind 9. It rises by one every 12 ticks while the sequence runs.
     */
    private byte counter;
    /**
     * Every non-trivial method returns at once, doing nothing, unless its matching tag equals the
     * entry of the same index in CheckTable.keys.
     */
    public static int buildTag14 = 51536;
    public static int buildTag15 = 9546;
    public static int buildTag16 = 18485;
    public static int buildTag17 = 12458;

    /**
     * Forces a full repaint of this item, its parent and, for kind 15, all of its children. It
     * also restarts the fadeLevel at 4 of 5 steps.
     */
    public final void refresh()
    {
        if (buildTag15 != CheckTable.keys[15])
        {
            return;
        }
        // Clearing spin stops any ring or row spin, so the full repaint shows the item at rest.
        spin = 0;
        fadeLevel = 4;
        dirty = true;
        redraw = true;
        if (battle != null)
        {
            // The stats area is redrawn along with this item.
            battle.requestStatsRedraw();
        }
        if (parent != null)
        {
            // The parent repaints too, so a child's change shows inside its container.
            parent.dirty = true;
        }
        // A container spreads the repaint to each child. Each child's redraw flag is then cleared,
        // so only the container keeps the flag that repaints the battle screen beneath.
        if (kind == 15)
        {
            for (int k = 0; k < children.size(); k++)
            {
                MenuItem child = (MenuItem) children.elementAt(k);
                child.refresh();

                child.redraw = false;
            }
        }
    }

    public final void setKeyEnabled(byte idx, boolean val)
    {
        if (buildTag16 != CheckTable.keys[16])
        {
            return;
        }
        // idx must be 0 (confirm) or 1 (back). Any other value throws
        // ArrayIndexOutOfBoundsException.
        keyEnabled[idx] = val;
    }

    /**
     * The back key is enabled exactly when a returnState is set, so backing out always has somewhere
     * to return to.
     */
    public final void setReturnState(GameState target)
    {
        if (buildTag16 != CheckTable.keys[16])
        {
            return;
        }
        returnState = target;
        keyEnabled[1] = target != null;
    }

    /**
     * type becomes kind and layout becomes layoutFlags. Kind 17 also takes layout as its item
     * count. Some set methods called later overwrite kind again.
     */
    public MenuItem(byte type, int layout)
    {
        // Defaults shared by every kind. The switch below overrides them per kind, and dirty is
        // set last so the first paint always draws.
        textColor = 13553358;
        state = 2;
        frameDelay = 3;
        font = Screen.font;
        dirty = false;
        redraw = false;
        iconIndex = -1;
        timer = -1;
        blinking = true;
        clearKeysOnOpen = true;
        scrollable = false;
        focusIndex = -1;
        layoutMode = -1;
        fgColor = 131;
        bgColor = 131;
        fixedTextX = -1;
        kind = type;
        layoutFlags = layout;
        pivot = 0;
        switch (type)
        {
            // Kinds 0, 4 and 11 accept both confirm and back from the start.
            case 0:
            case 4:
            case 11:
                keyEnabled[0] = true;
                keyEnabled[1] = true;
                break;

            // Unit info box. With scale 2 and margin 5, height is 30 + 2 + 5 = 37, then 5 more
            // plus one font height. There must be a unit under the battle cursor, because its type
            // is read at once.
            case 5:
                blinking = false;
                height = 30 + scale + margin;
                height += margin + Screen.fontHeight;
                unit = battle.findUnitAt(battle.cellCursorX, battle.cellCursorY, (byte) 0, (byte) -1);
                selected = unit.type;
                width = battle.viewWidth;
                break;

            // Text box with a plain background: bgColor 0 and fgColor 131 make drawPanel draw a
            // gradient.
            case 7:
                fgColor = 131;
                bgColor = 0;
                break;

            // Confirm only, with a slower blink of 8 ticks.
            case 8:
                frameDelay = 8;
                keyEnabled[0] = true;
                break;

            // Stage-progress map. It uses the big map image and screen size, and the point and
            // flash sprites are loaded here. If loading throws, the exception is caught and the
            // sprites stay unset.
            case 9:
                if (pointImage == null)
                {
                    try
                    {
                        pointImage = new Bitmap("bigpoint", true);
                        flashSprite = new Sprite("flash", (byte) 4, (byte) 0, (byte) 41, (byte) 40, true);
                    }
                    catch (Exception ex)
                    {
                        // 资源加载失败时不显示该动画
                    }
                }
                // Animation state starts fresh: phase 0, frame 0, not waiting, and 40 ticks for
                // the closing slices.
                phase = 0;
                mapBackground = battle.bigMapImage;
                frame = 0;
                // The progress counter starts at the stageStartPoint entry for the current stage, so
                // battle.mode must be a valid index into stageStartPoint.
                counter = stageStartPoint[battle.mode];
                height = battle.screenHeight;
                width = battle.screenWidth;
                waiting = false;
                interval = 40;
                keyEnabled[0] = true;
                state = 2;
                break;

            // Shop list with a price header. With margin 5 the height is 96 + 10 + 10 = 116, plus
            // 5 when the bottom border is kept.
            case 12:
            {
                cursorIcon = battle.xiaoshouImage;
                blinking = false;
                focusable = true;
                lineGap = Screen.lineHeight - Screen.fontHeight;
                width = battle.viewWidth;
                height = 96 + 2 * margin + 10;
                if ((layout & 2) == 0)
                {
                    height += 5;
                }
                count = 2;
                // Space left for rows after both side arrows, one margin and 10 pixels. Rows are
                // at least 35 pixels, so this must be at least 35 to give a nonzero visibleCount.
                int availHeight = height - battle.sideArrowSprite.height * 2 - margin - 10;
                // 菜单高度内所能容纳最多项数
                visibleCount = availHeight / 35;
                if (visibleCount > count)
                {
                    visibleCount = count;
                }

                // Splits the space evenly and centers the remainder. Example: availHeight 86 gives
                // visibleCount 2 (capped by count 2), lineHeight 43 and gutter 0.
                lineHeight = availHeight / visibleCount;
                gutter = (availHeight - lineHeight * visibleCount) / 2;
                state = 2;
                break;
            }

            // Kinds 13 and 20 are one row as tall as an item icon plus margin, with selection
            // starting at 0.
            case 13:
            case 20:
                blinking = false;
                height = battle.propertySprite.height;
                height += margin;
                selected = 0;
                width = battle.viewWidth;
                break;

            // Usable page height is the battle area minus the button bar. addChild cuts pages from
            // this value.
            case 15:
                basePageHeight = battle.height - battle.buttonSprite.height;
                blinking = true;
                break;

            // Horizontal item strip. layout is the number of items here, not border flags.
            case 17:
            {
                blinking = false;
                focusable = true;
                lineGap = Screen.lineHeight - Screen.fontHeight;
                width = battle.viewWidth;
                height = 32 + margin;
                height += 5;

                count = layout;
                // Width left for slots after both side arrows and 16 pixels. visibleCount is
                // floored at 1, so lineHeight never divides by zero here. Example: width 176 with
                // 8-pixel arrows gives 144, so 4 slots of 36 pixels and gutter 0. With only 3
                // items it gives 3 slots of 48.
                int availWidth = width - battle.sideArrowSprite.width * 2;
                availWidth -= 16;
                visibleCount = availWidth / 35;
                if (visibleCount > count)
                {
                    visibleCount = count;
                }
                if (visibleCount == 0)
                {
                    visibleCount = 1;
                }

                lineHeight = availWidth / visibleCount;
                gutter = (availWidth - lineHeight * visibleCount) / 2;
                state = 2;
                break;
            }

            // Icon column with two row background bitmaps: [0] for the selected row, [1] for every
            // row.
            case 24:
                keyEnabled[0] = true;
                keyEnabled[1] = true;
                rowBackgrounds[0] = battle.menuBackground0;
                rowBackgrounds[1] = battle.menuBackground1;
                break;

            // Category list for the unit under the cursor. Width holds the cursor icon, the widest
            // category text and a margin. Height is three font lines plus margin.
            case 44:
            {
                cursorIcon = battle.xiaoshouImage;
                blinking = false;
                focusable = true;
                lineGap = Screen.lineHeight - Screen.fontHeight;
                width = cursorIcon.width + Screen.categoryTextWidth + margin;
                height = Screen.font.getHeight() * 3 + margin;

                unit = battle.findUnitAt(battle.cellCursorX, battle.cellCursorY, (byte) 0, (byte) -1);
                count = unit.categories.length;
                // visibleCount is how many (font height + 3) rows fit. Example: font height 12 and
                // margin 5 give height 41, 2 rows of 20 pixels and gutter 0. The unit must have at
                // least one category, or lineHeight divides by zero.
                int availHeight = height;
                visibleCount = availHeight / (Screen.font.getHeight() + 3);
                if (visibleCount > count)
                {
                    visibleCount = count;
                }

                lineHeight = availHeight / visibleCount;
                gutter = (availHeight - lineHeight * visibleCount) / 2;
                state = 2;
                break;
            }
            default:
                break;
        }
        dirty = true;
    }

    public final void addChild(MenuItem child, int x, int y, int anchor)
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        // Both the child list and the page table are created on first use.
        if (children == null)
        {
            children = new Vector();
        }
        if (pageHeights == null)
        {
            // 每页可用高度，第一页之后需减去顶部标题栏
            pageHeights = new int[5];
            // Page 0 keeps basePageHeight. Later pages lose the button bar's height, because a
            // header is drawn there when such a page is shown.
            for (int page = 0; page < 5; page++)
            {
                pageHeights[page] = basePageHeight;
                if (page > 0)
                {
                    pageHeights[page] -= battle.buttonSprite.height;
                }
            }
        }
        // The child is positioned first, so its final posY and height decide its page.
        child.setPosition(x, y, anchor);
        int top = child.posY;
        int page = 0;
        // Page boundaries are found by subtracting page heights until top falls inside one. A
        // child starting beyond all five pages cuts no page.
        while (page < 5)
        {
            if (top >= pageHeights[page])
            {
                top -= pageHeights[page];
                page++;
                continue;
            }
            // 子项跨页时截断本页高度
            if (top + child.height > pageHeights[page])
            {
                pageHeights[page] = top;
                if (page + 1 > pageCount)
                {
                    pageCount = page + 1;
                }
            }
            break;
        }
        // Children never act on confirm or back themselves. The container handles both keys and
        // reports focusIndex.
        child.setKeyEnabled((byte) 0, false);
        child.setKeyEnabled((byte) 1, false);
        children.addElement(child);
    }

    public final void initGrid(int maxWidth, int maxHeight, byte[][] map, Vector units)
    {
        if (buildTag17 != CheckTable.keys[17])
        {
            return;
        }
        // The minimap is borderless, blinks every 8 ticks and takes confirm only.
        layoutFlags = 15;
        gridUnits = units;
        frameDelay = 8;
        keyEnabled[0] = true;
        blinking = true;
        // map is indexed [column][row], so it must have at least one column. Its size alone sets
        // the grid, and tiles are read from battle.terrainAt when painting.
        gridCols = map.length;
        gridRows = map[0].length;
        // Tiles plus a 4-pixel frame on each side. When that is wider than maxWidth, only whole
        // columns that fit are kept. Example: 8-pixel tiles, 30 columns and maxWidth 176 give 248,
        // which shrinks to (176 - 8) / 8 = 21 columns and width 176.
        width = gridCols * battle.mapSprites[0].width + 8;
        height = gridRows * battle.mapSprites[0].height + 8;
        if (width > maxWidth)
        {
            int tileW = battle.mapSprites[0].width;
            visCols = (maxWidth - 8) / tileW;
            width = tileW * visCols + 8;
        }
        else
        {
            visCols = gridCols;
        }

        if (height > maxHeight)
        {
            int tileH = battle.mapSprites[0].height;
            visRows = (maxHeight - 8) / tileH;
            height = tileH * visRows + 8;
        }
        else
        {
            visRows = gridRows;
        }
        // Set last so it overrides the constructor's kind.
        kind = 8;
    }

    public final void setPosition(int x, int y, int anchor)
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        posX = x;
        posY = y;
        // The anchor bits match MIDP Graphics: 1 centers horizontally, 8 aligns the right edge, 2
        // centers vertically, 32 aligns the bottom. Any other bits leave the top-left corner at
        // (x, y). width and height must be final before this call.
        if ((anchor & 1) != 0)
        {
            posX -= width >> 1;
        }
        else
        {
            if ((anchor & 8) != 0)
            {
                posX -= width;
            }
        }
        if ((anchor & 2) != 0)
        {
            posY -= height >> 1;
        }
        else
        {
            if ((anchor & 32) != 0)
            {
                posY -= height;
            }
        }

        // The drawn position snaps to the target, so an opening slide must set curX after this
        // call.
        curX = posX;
        curY = posY;
    }

    /**
     * A portraitFrame of -1 means no portrait. The top border is then dropped through layoutFlags 14;
     * otherwise the text is inset by one portrait frame width.
     */
    public final void showText(String text, int width, int height, byte portraitFrame)
    {
        if (buildTag16 != CheckTable.keys[16])
        {
            return;
        }
        iconIndex = portraitFrame;
        if (portraitFrame == -1)
        {
            layoutFlags = 14;
        }
        else
        {
            // The portrait width is kept as textInset. Text wrapping and layout both subtract it.
            textInset = battle.portraitSprite.width;
        }
        // The same width that layoutText computes: minus the inset and 16 pixels for the two side
        // borders.
        labels = GameState.wrapText(text, width - textInset - 16, Screen.font, false);
        // layoutText sets kind to 10, so kind 7 must be assigned after it returns.
        layoutText(null, labels, width, height);
        scrollable = false;
        kind = 7;
    }

    private void layoutText(String title, String[] entries, int width, int height)
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        // Shared layout for the text kinds. It resets selection and scrolling, then works out how
        // many rows fit.
        blinking = false;
        this.width = width;
        this.height = height;
        count = entries.length;
        selected = 0;
        scrollTop = 0;
        scrollOffset = 0;
        scrollable = false;

        // The title is wrapped to the text width less the portrait inset and both 8-pixel side
        // insets.
        int textWidth = width - textInset - 16;
        if (title != null)
        {
            subLabels = GameState.wrapText(title, textWidth, Screen.font, false);
        }
        labels = entries;
        lineHeight = Screen.lineHeight;
        lineGap = Screen.lineHeight - Screen.fontHeight;
        halfLineGap = lineGap / 2;
        int listHeight;
        // A height of 0 or less measures rows against the full screen height. A negative height
        // also makes the box shrink to fit below.
        if (height <= 0)
        {
            listHeight = this.screenHeight;
        }
        else
        {
            listHeight = height;
        }
        // Each kept top or bottom border takes 5 pixels, and every title line takes one row.
        if ((layoutFlags & 1) == 0)
        {
            listHeight -= 5;
        }
        if ((layoutFlags & 2) == 0)
        {
            listHeight -= 5;
        }
        if (title != null)
        {
            listHeight -= subLabels.length * lineHeight;
        }
        // Two pixels are reserved, and the rest is whole rows. Example: listHeight 100 with
        // 16-pixel rows gives 6 rows. With 10 labels the list becomes scrollable.
        visibleCount = (listHeight - 2) / lineHeight;
        if (visibleCount > labels.length)
        {
            visibleCount = labels.length;
        }
        else
        {
            if (visibleCount < labels.length)
            {
                scrollable = true;
            }
        }

        // Shrink-to-fit: height is rebuilt from title lines, visible rows, borders and 2 pixels.
        // Example: 3 rows of 16 with both borders give 48 + 5 + 5 + 2 = 60, and gutter 1.
        if (height < 0)
        {
            this.height = 0;
            if (subLabels != null)
            {
                this.height = subLabels.length * lineHeight;
            }
            this.height += visibleCount * lineHeight;
            if ((layoutFlags & 1) == 0)
            {
                this.height += 5;
            }
            if ((layoutFlags & 2) == 0)
            {
                this.height += 5;
            }
            this.height += 2;
            gutter = 1;
        }
        else
        {
            // Otherwise the leftover pixels are split above and below the rows.
            gutter = (listHeight - visibleCount * lineHeight) / 2;
        }
        kind = 10;
        state = 2;
    }

    public final void setWrappedText(String title, String text, int width, int height)
    {
        if (buildTag16 != CheckTable.keys[16])
        {
            return;
        }
        // The available width loses 8 pixels for each kept side border, matching the insets
        // paintContent applies.
        int textWidth = width - textInset;
        if ((layoutFlags & 4) == 0)
        {
            textWidth -= 8;
        }
        if ((layoutFlags & 8) == 0)
        {
            textWidth -= 8;
        }
        labels = GameState.wrapText(text, textWidth, Screen.font, false);
        layoutText(title, labels, width, height);
        // layoutText clears scrollable before working it out again. If the first layout overflows,
        // the text is wrapped narrower by the scroll arrow width and laid out again. The narrower
        // wrap has at least as many lines, so it stays scrollable.
        if (scrollable)
        {
            // 需要滚动条时为其让出宽度重新排版
            labels = GameState.wrapText(text, textWidth - battle.arrowSprite.width, Screen.font, false);
            layoutText(title, labels, width, height);
        }
    }

    private void initSprites()
    {
        if (buildTag17 != CheckTable.keys[17])
        {
            return;
        }
        // The arrow is a separate copy of the shared sprite, so animating it does not touch the
        // original. Kind 0 draws it with the menu background.
        arrow = new Sprite(battle.wenziSprite);
        background = battle.caidanImage;
        arrow.animated = true;
    }

    public final void setOptions(String[] options, int minWidth, int maxHeight)
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        labels = options;
        count = labels.length;
        focusable = true;
        blinking = false;
        height = maxHeight;
        int extent = 0;
        int textWidth;
        // Width comes from the longest label plus 16 pixels and two side arrows, at least
        // minWidth. Example: a 40-pixel label and 8-pixel arrows give 72.
        for (int l = 0; l < labels.length; l++)
        {
            if ((textWidth = Screen.font.stringWidth(labels[l])) > extent)
            {
                extent = textWidth;
            }
        }
        width = extent + 16 + battle.sideArrowSprite.width * 2;
        if (width < minWidth)
        {
            width = minWidth;
        }
        // A negative maxHeight means one line high, or the arrow height if taller, plus 5 pixels
        // for each kept border.
        if (height < 0)
        {
            height = Screen.lineHeight;
            if (battle.sideArrowSprite.height > height)
            {
                height = battle.sideArrowSprite.height;
            }
            if ((layoutFlags & 1) == 0)
            {
                height += 5;
            }
            if ((layoutFlags & 2) == 0)
            {
                height += 5;
            }
        }
        kind = 14;
        state = 2;
    }

    public final void setIconOptions(String[] options, Bitmap[] icons, int x, int y, int anchor)
    {
        if (buildTag16 != CheckTable.keys[16])
        {
            return;
        }
        labels = options;
        count = labels.length;
        iconImages = icons;
        // Fixed size: 100 pixels wide and 20 pixels per row plus 16. Example: 3 options make it 76
        // high. Size is set before setPosition so anchoring uses it.
        lineHeight = 20;
        width = 100;
        height = lineHeight * labels.length + 16;
        kind = 24;
        setPosition(x, y, anchor);
    }

    public final void setItems(String[] entries, int width, int height)
    {
        if (buildTag16 != CheckTable.keys[16])
        {
            return;
        }
        labels = entries;
        // Borderless with the menu sprites. kind is not changed. Kind 0 cycles count through 0..5
        // and confirms labels[count], so entries needs at least six labels there.
        layoutFlags = 15;
        initSprites();
        this.width = width;
        this.height = height;
    }

    private int nextFocusIndex(int direction)
    {
        if (buildTag17 != CheckTable.keys[17])
        {
            return 0;
        }
        // Steps from focusIndex in direction and wraps at both ends until a focusable child is
        // found. Moving down past the end returns -1 only when the start was -1. Example: 4
        // children, focus 0 and direction -1 gives 3. At least one child must be focusable, or the
        // loop never ends.
        int startIndex = focusIndex;
        int i = focusIndex;
        int count = children.size();
        while (true)
        {
            if ((i += direction) < 0)
            {
                i = count - 1;
            }
            else if (i >= children.size())
            {
                if (startIndex < 0)
                {
                    return -1;
                }
                i = 0;
            }
            if (((MenuItem) children.elementAt(i)).focusable)
            {
                break;
            }
        }
        return i;
    }

    public final void tickGame() throws Exception
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        // The top-level item is always treated as focused. Children of kind 15 are ticked with
        // their own focus flag instead.
        tick(true);
    }

    private void tick(boolean focused) throws Exception
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        if (state == 3)
        {
            return;
        }
        // fadeLevel rises while a timed text box is within its last 250 ms, and decays
        // back to 0 otherwise.
        if (kind == 10 && timer > 0 && timer <= 250)
        {
            // With timer falling by 50 per tick, the values 250, 200, 150, 100 and 50 give five
            // increments, which matches the fadeMax of 5 used when drawing.
            fadeLevel++;
            dirty = true;
        }
        else
        {
            if (fadeLevel > 0)
            {
                fadeLevel--;
                dirty = true;
            }
        }

        // These kinds animate continuously, so they are marked dirty every tick.
        if (kind == 14 || kind == 12 || kind == 44)
        {
            if (pulse > 121)
            {
                pulse = 0;
            }
            // Alternates 0 and 1. The reset above only guards the byte range.
            pulse = (byte) ((pulse + 1) % 2);
            dirty = true;
        }

        if (focused && state == 2)
        {
            boolean confirm = false;
            // Confirm is read once for all kinds. Both keys are consumed so one press cannot
            // confirm twice.
            if (keyEnabled[0] && (controller.isKeyPressed(Battle.leftSoftKey) || controller.isKeyPressed(16)))
            {
                confirm = true;
                controller.consume(Battle.leftSoftKey);
                controller.consume(16);
            }

            switch (kind)
            {
                // Keys 1 and 2 cycle count through 0..5 with wraparound, and confirm reports the
                // label at count.
                case 0:
                    dirty = true;
                    if (controller.isKeyPressed(1))
                    {
                        count--;
                        if (count < 0)
                        {
                            count = 5;
                        }
                    }
                    else
                    {
                        if (controller.isKeyPressed(2))
                        {
                            count++;
                            if (count >= 6)
                            {
                                count = 0;
                            }
                        }
                    }
                    if (confirm)
                    {
                        battle.onWidgetEvent(this, count, labels[count], (byte) 0);
                        return;
                    }
                    break;
                case 3:
                case 17:
                    /** 横向循环列表 */
                    if (this.count != 0)
                    {
                        // The slide halves each tick and snaps to 0 under 2 pixels. Example: 36
                        // becomes 18, 9, 5, 3, 2, 1, then 0.
                        if (scrollOffset != 0)
                        {
                            if (Math.abs(scrollOffset) < 2)
                            {
                                scrollOffset = 0;
                            }
                            else
                            {
                                scrollOffset -= scrollOffset / 2;
                            }
                            dirty = true;
                        }

                        if (confirm)
                        {
                            battle.onWidgetEvent(this, selected, labels[selected], (byte) 0);
                            return;
                        }

                        // When the window has wrapped past the end, selected is first lifted by
                        // count so it compares with scrollTop. Example: count 5, 3 visible,
                        // scrollTop 0, selected 0. Moving left gives -1, which wraps to 4;
                        // scrollTop becomes 4 with offset -lineHeight, and event 2 is sent.
                        if (controller.isKeyPressed(4))
                        {
                            if (selected < scrollTop)
                            {
                                selected += this.count;
                            }
                            selected--;
                            if (selected < scrollTop)
                            {
                                if (selected < 0)
                                {
                                    selected += this.count;
                                }
                                scrollTop = selected;
                                scrollOffset = -lineHeight;
                            }

                            selected %= this.count;
                            battle.onWidgetEvent(this, selected, null, (byte) 2);
                            dirty = true;
                            controller.clearKeys();
                        }
                        else
                        {
                            // Moving right past the window's last slot advances scrollTop by one
                            // modulo count and slides back from +lineHeight. Example: selected 2,
                            // scrollTop 0, 3 visible gives selected 3, scrollTop 1 and event 3.
                            if (controller.isKeyPressed(8))
                            {
                                if (selected < scrollTop)
                                {
                                    selected += this.count;
                                }
                                selected++;
                                if (selected >= scrollTop + visibleCount)
                                {
                                    scrollOffset = lineHeight;
                                    scrollTop = (scrollTop + 1) % this.count;
                                }
                                selected %= this.count;
                                battle.onWidgetEvent(this, selected, null, (byte) 3);
                                dirty = true;
                                controller.clearKeys();
                            }
                        }
                    }
                    break;
                case 4:
                    /** 环形菜单 */
                    dirty = true;

                    // Left steps back one slot and keeps stepping past null labels. Each step adds
                    // angleDelta to rotation and removes it from spin, so the ring eases into
                    // place. At least one label must be non-null, or this never ends.
                    if (controller.isKeyPressed(4))
                    {
                        spin -= angleDelta;
                        rotation += angleDelta;
                        selected--;
                        if (selected < 0)
                        {
                            selected = count - 1;
                        }
                        while (labels[selected] == null)
                        {
                            spin -= angleDelta;
                            rotation += angleDelta;
                            selected--;
                            if (selected < 0)
                            {
                                selected = count - 1;
                            }
                        }

                    }
                    else if (controller.isKeyPressed(8))
                    {
                        // Right turns the other way and keeps rotation within 0..359. The left
                        // branch lets rotation exceed 360, and paintContent brings the angle into
                        // range.
                        spin += angleDelta;
                        rotation -= angleDelta;
                        if (rotation < 0)
                        {
                            rotation += 360;
                        }

                        selected++;
                        if (selected >= count)
                        {
                            selected = 0;
                        }
                        while (labels[selected] == null)
                        {
                            spin += angleDelta;
                            rotation -= angleDelta;
                            if (rotation < 0)
                            {
                                rotation += 360;
                            }

                            selected++;
                            if (selected >= count)
                            {
                                selected = 0;
                            }
                        }
                    }
                    // spin loses half its value each tick, with the quotient rounded toward zero.
                    // Example: 45 becomes 23, 12, 6, 3, 2, 1, then 0.
                    if (spin != 0)
                    {
                        int delta = -spin / 2;
                        if (delta == 0)
                        {
                            spin = 0;
                        }
                        else
                        {
                            spin += delta;
                        }
                    }

                    if (confirm)
                    {
                        battle.onWidgetEvent(this, selected, labels[selected], (byte) 0);
                        return;
                    }
                    break;

                case 7:
                case 10:
                case 11:
                    /** 对话与文本菜单 */
                    if (locked)
                    {
                        break;
                    }
                    // A timer of -1 means no time limit. Otherwise it loses 50 per frame, and on
                    // reaching 0 or less control passes to the returnState.
                    if (timer != -1)
                    {
                        // The timer counts down first, so control passes to returnState one tick
                        // after it reaches 0 or less.
                        if (timer > 0)
                        {
                            timer -= 50;
                        }
                        else
                        {
                            controller.show(returnState);
                        }
                    }
                    // Rows slide toward rest by lineHeight / 3 + 1 pixels per tick. Example:
                    // 16-pixel rows move 6 per tick, so 16 becomes 10, 4, then 0.
                    if (scrollOffset > 0)
                    {
                        scrollOffset -= lineHeight / 3 + 1;
                        if (scrollOffset < 0)
                        {
                            scrollOffset = 0;
                        }
                        dirty = true;
                    }
                    else if (scrollOffset < 0)
                    {
                        scrollOffset += lineHeight / 3 + 1;
                        if (scrollOffset > 0)
                        {
                            scrollOffset = 0;
                        }
                        dirty = true;
                    }
                    // Further input waits until the slide finishes.
                    if (scrollOffset != 0)
                    {
                        break;
                    }
                    // Kind 7 has no selection, so only kinds 10 and 11 confirm here.
                    if ((kind == 11 || kind == 10) && confirm)
                    {
                        battle.onWidgetEvent(this, selected, labels[selected], (byte) 0);
                        return;
                    }

                    if (kind != 7 && controller.isKeyPressed(1))
                    {
                        if (kind == 11)
                        {
                            // Kind 11 moves up by 10 rows at a time. Going below the first row
                            // jumps to the last row and scrolls to the end; a row above the window
                            // becomes its top row.
                            selected -= 10;

                            if (selected < 0)
                            {
                                selected = count - 1;
                                scrollTop = count - visibleCount;
                                if (kind == 3)
                                {
                                    scrollTop = selected;
                                }
                            }
                            else
                            {
                                if (selected < scrollTop)
                                {
                                    scrollOffset = -lineHeight;
                                    scrollTop = selected;
                                }
                            }
                            battle.onWidgetEvent(this, selected, null, (byte) 2);
                            dirty = true;
                        }
                        else
                        {
                            // Kind 10 only scrolls its window up one row and never moves a
                            // selection.
                            if (scrollTop > 0)
                            {
                                scrollOffset = -lineHeight;
                                scrollTop--;
                                dirty = true;
                            }
                        }
                        controller.clearKeys();
                    }
                    // Kind 7 also advances with the right soft key or key 16, so its text can be
                    // paged with either.
                    if (controller.isKeyPressed(2) || kind == 7 && (controller.isKeyPressed(Battle.rightSoftKey) || controller.isKeyPressed(16)))
                    {
                        if (kind == 11)
                        {
                            // Kind 11 moves the selection down by one and wraps to the top.
                            // Leaving the window scrolls it by one row.
                            selected++;
                            if (selected >= this.count)
                            {
                                selected = 0;
                                scrollTop = 0;
                            }
                            else
                            {
                                if (selected >= scrollTop + visibleCount)
                                {
                                    scrollOffset = lineHeight;
                                    scrollTop++;
                                }
                            }
                            battle.onWidgetEvent(this, selected, null, (byte) 3);
                            dirty = true;
                        }
                        else
                        {
                            // Kinds 7 and 10 scroll until the last row is visible. Kind 7 then
                            // reports a confirm event and returns, which ends the text.
                            if (scrollTop + visibleCount < labels.length)
                            {
                                scrollOffset = lineHeight;
                                scrollTop++;
                                dirty = true;
                            }
                            else
                            {
                                if (kind == 7)
                                {
                                    battle.onWidgetEvent(this, 0, null, (byte) 0);
                                    return;
                                }
                            }
                        }
                        controller.clearKeys();
                    }
                    // Key 32 reports a confirm event for kind 7 only while battle.jumpStage is 1,
                    // then the battle speed is refreshed.
                    if (kind == 7 && controller.isKeyPressed(32) && battle.jumpStage == 1)
                    {
                        battle.onWidgetEvent(this, 0, null, (byte) 0);
                        battle.refreshSpeed();
                        controller.clearKeys();
                    }
                    break;

                case 8:
                    /** 地图区域 */
                    if (controller.isKeyPressed(1))
                    {
                        // Keys 1, 2, 4 and 8 scroll up, down, left and right by one tile, and only
                        // while more map lies that way.
                        if (gridRow > 0)
                        {
                            gridRow--;
                            dirty = true;
                        }
                    }
                    else if (controller.isKeyPressed(2) && gridRow + visRows < gridRows)
                    {
                        gridRow++;
                        dirty = true;
                    }
                    if (controller.isKeyPressed(4))
                    {
                        if (gridCol > 0)
                        {
                            gridCol--;
                            dirty = true;
                        }
                    }
                    else
                    {
                        if (controller.isKeyPressed(8) && gridCol + visCols < gridCols)
                        {
                            gridCol++;
                            dirty = true;
                        }
                    }
                    break;

                case 9:
                    // Repainted every tick, because paintContent advances phase during the closing
                    // sequence.
                    dirty = true;
                    // In the end sequence, frame cycles 0..4 until paintContent raises phase past
                    // 2. After that interval counts 40 down below 0, 41 ticks, then a confirm
                    // event ends the map.
                    if (waiting)
                    {
                        if (phase > 2)
                        {
                            interval--;
                            if (interval < 0)
                            {
                                waiting = false;
                                interval = 0;
                                battle.onWidgetEvent(this, 0, "", (byte) 0);
                                return;
                            }
                            break;
                        }
                        frame = (frame + 1) % 5;
                        break;
                    }
                    // In stages other than 0, frame cycles 0..11 and counter advances each time it
                    // returns to 0, so one new point appears every 12 ticks.
                    if (battle.mode != 0)
                    {
                        frame = (frame + 1) % 12;
                    }
                    if (!waiting && frame == 0 && battle.mode != 0)
                    {
                        counter++;
                    }
                    // Stage 0 adds no points and waits for confirm before starting the closing
                    // sequence.
                    if (battle.mode == 0)
                    {
                        if (confirm)
                        {
                            waiting = true;
                            return;
                        }
                        break;
                    }
                    // The sequence ends once the counter passes this stage's limit, so
                    // battle.mode must be at least 1 here.
                    if (counter > stageEndPoint[battle.mode - 1])
                    {
                        waiting = true;
                        return;
                    }
                    break;

                case 12:
                case 44:
                    /** 纵向循环列表 */
                    if (this.count != 0)
                    {
                        // Vertical form of the cyclic list above: keys 1 and 2 replace left and
                        // right, with the same wraparound, the same window shift and the same
                        // halving slide.
                        if (scrollOffset != 0)
                        {
                            if (Math.abs(scrollOffset) < 2)
                            {
                                scrollOffset = 0;
                            }
                            else
                            {
                                scrollOffset -= scrollOffset / 2;
                            }
                            dirty = true;
                        }

                        if (confirm)
                        {
                            battle.onWidgetEvent(this, selected, labels[selected], (byte) 0);
                            return;
                        }

                        if (controller.isKeyPressed(1))
                        {
                            if (selected < scrollTop)
                            {
                                selected += this.count;
                            }
                            selected--;
                            if (selected < scrollTop)
                            {
                                if (selected < 0)
                                {
                                    selected += this.count;
                                }

                                scrollTop = selected;
                                scrollOffset = -lineHeight;
                            }

                            selected %= this.count;
                            battle.onWidgetEvent(this, selected, null, (byte) 2);
                            dirty = true;
                            controller.clearKeys();
                        }
                        else
                        {
                            if (controller.isKeyPressed(2))
                            {
                                if (selected < scrollTop)
                                {
                                    selected += this.count;
                                }
                                selected++;
                                if (selected >= scrollTop + visibleCount)
                                {
                                    scrollOffset = lineHeight;
                                    scrollTop = (scrollTop + 1) % this.count;
                                }
                                selected %= this.count;
                                battle.onWidgetEvent(this, selected, null, (byte) 3);
                                dirty = true;
                                controller.clearKeys();
                            }
                        }
                    }
                    break;

                case 13:
                case 14:
                    // Left and right wrap through the options. Only kind 14 reports each move,
                    // with event 2 in both directions.
                    if (controller.isKeyPressed(4))
                    {
                        selected--;
                        if (selected < 0)
                        {
                            selected = count - 1;
                        }

                        if (kind == 14)
                        {
                            battle.onWidgetEvent(this, selected, null, (byte) 2);
                        }
                        dirty = true;
                    }

                    else
                    {
                        if (controller.isKeyPressed(8))
                        {
                            selected++;
                            if (selected >= count)
                            {
                                selected = 0;
                            }
                            if (kind == 14)
                            {
                                battle.onWidgetEvent(this, selected, null, (byte) 2);
                            }
                            dirty = true;
                        }

                        else
                        {
                            // Confirm counts only on a tick without a left or right press.
                            if (confirm)
                            {
                                battle.onWidgetEvent(this, selected, labels[selected], (byte) 0);
                                return;
                            }
                        }
                    }

                    break;

                case 15:
                    /** 分页的子项容器 */
                    if (!locked && focusIndex >= 0)
                    {
                        // Both the old and the new child are marked dirty so the focus highlight
                        // moves. The new child's posY is then matched to a page by subtracting
                        // page heights. A page change refreshes everything and makes that page
                        // current.
                        if (controller.isKeyPressed(1))
                        {
                            ((MenuItem) children.elementAt(focusIndex)).dirty = true;
                            focusIndex = nextFocusIndex(-1);
                            ((MenuItem) children.elementAt(focusIndex)).dirty = true;

                            int childTop = ((MenuItem) children.elementAt(focusIndex)).posY;
                            for (int l = 0; l < 5; l++)
                            {
                                if (childTop < pageHeights[l])
                                {
                                    if (phase != l)
                                    {
                                        refresh();
                                        phase = l;
                                    }
                                    break;
                                }
                                else
                                {
                                    childTop -= pageHeights[l];
                                }
                            }
                        }
                        else
                        {
                            if (controller.isKeyPressed(2))
                            {
                                ((MenuItem) children.elementAt(focusIndex)).dirty = true;
                                focusIndex = nextFocusIndex(1);
                                ((MenuItem) children.elementAt(focusIndex)).dirty = true;

                                int childTop = ((MenuItem) children.elementAt(focusIndex)).posY;
                                for (int l = 0; l < 5; l++)
                                {
                                    if (childTop < pageHeights[l])
                                    {
                                        if (phase != l)
                                        {
                                            refresh();
                                            phase = l;
                                        }
                                        break;
                                    }
                                    else
                                    {
                                        childTop -= pageHeights[l];
                                    }
                                }
                            }
                        }
                    }

                    // The container reports the focused child's index. The child's own reaction
                    // comes from its own tick below.
                    if (confirm)
                    {
                        battle.onWidgetEvent(this, focusIndex, "", (byte) 0);
                        return;
                    }

                    // Every child ticks each frame. Only the focused child, or all of them while
                    // locked, reads keys. Their confirm and back keys were disabled by addChild.
                    for (int l = 0; l < children.size(); l++)
                    {
                        MenuItem child = (MenuItem) children.elementAt(l);
                        boolean childFocused;
                        if (locked)
                        {
                            childFocused = true;
                        }
                        else
                        {
                            childFocused = l == focusIndex;
                        }
                        child.tick(childFocused);
                    }

                    dirty = true;
                    break;

                case 24:
                    dirty = true;
                    // Up and down start a spin of 23 and remember the old row as pivot. spin
                    // halves each tick: 23, 11, 5, 2, 1, 0.
                    if (controller.isKeyPressed(1))
                    {
                        spin = 23;
                        pivot = selected;
                        selected--;
                        if (selected < 0)
                        {
                            selected = count - 1;
                        }
                    }
                    else if (controller.isKeyPressed(2))
                    {
                        spin = 23;
                        pivot = selected;
                        selected++;
                        if (selected >= count)
                        {
                            selected = 0;
                        }
                    }
                    if (spin != 0)
                    {
                        spin /= 2;
                    }
                    if (confirm)
                    {
                        battle.onWidgetEvent(this, selected, labels[selected], (byte) 0);
                        return;
                    }
                    break;

                default:
                    break;
            }

            // Back sets the returnState as current before the action callback, so the callback sees
            // the new current state.
            if (state == 2 && keyEnabled[1] && controller.isKeyPressed(Battle.rightSoftKey))
            {
                controller.consume(Battle.rightSoftKey);
                controller.clearKeys();
                // A null returnState leaves the current state unchanged, and the event is still
                // sent.
                if (returnState != null)
                {
                    controller.show(returnState);
                }
                // Back reports the selected label, or -1 and null when the item has no labels.
                if (labels != null)
                {
                    battle.onWidgetEvent(this, selected, labels[selected], (byte) 1);
                }
                else
                {
                    battle.onWidgetEvent(this, -1, null, (byte) 1);
                }

                return;
            }
        }
        if (blinking)
        {
            // With frameDelay 3, blinkPhase stays at 0 or 2 for three ticks each.
            if (++blinkCounter >= frameDelay)
            {
                if (blinkPhase == 0)
                {
                    blinkPhase = 2;
                }
                else
                {
                    blinkPhase = 0;
                }
                blinkCounter = 0;
                dirty = true;
            }
        }

        // The slide moves 30 pixels toward zero and clamps. Example: 100 becomes 70, 40, 10, 0.
        if (offset > 0)
        {
            offset -= 30;
            if (offset < 0)
            {
                offset = 0;
            }
            dirty = true;
        }
        else
        {
            if (offset < 0)
            {
                offset += 30;
                if (offset > 0)
                {
                    offset = 0;
                }
                dirty = true;
            }
        }
        switch (state)
        {
            // State 0 is opening. Kind 0 opens at once. Kind 13 halves the distance to posX twice,
            // then snaps: curX 0 toward posX 40 goes 20, then 30, then 40.
            case 0:
                if (kind == 0)
                {
                    state = 2;
                }
                else if (kind == 13)
                {
                    curX += (posX - curX) / 2;
                    openSteps++;
                    if (openSteps == 2)
                    {
                        state = 2;
                        curX = posX;
                    }
                }
                else
                {
                    if (kind == 4)
                    {
                        // Radius grows by a fifth of maxRadius per tick (half for shape 2, at
                        // least 1). Once it is full, angleStep is half the angle still left to
                        // turn, kept between 1 and maxStep.
                        if (radius < maxRadius)
                        {
                            int step;
                            if (shape == 2)
                            {
                                step = maxRadius / 2;
                            }
                            else
                            {
                                step = maxRadius / 5;
                            }
                            if (step < 1)
                            {
                                step = 1;
                            }
                            radius += step;
                            if (radius > maxRadius)
                            {
                                radius = maxRadius;
                            }
                        }
                        else
                        {
                            angleStep = Math.abs(360 - angles[0]) / 2;
                            if (angleStep < 1)
                            {
                                angleStep = 1;
                            }
                            else
                            {
                                if (angleStep > maxStep)
                                {
                                    angleStep = maxStep;
                                }
                            }
                        }
                        // Only shape 1 rotates its slots while opening. Until the radius is full
                        // they move by the angleStep left from earlier ticks.
                        if (shape == 1)
                        {
                            for (int l = 0; l < angles.length; l++)
                            {
                                angles[l] = (short) ((angles[l] + angleStep) % 360);
                            }

                        }
                        // Any key skips the animation. Either way, the radius and slot angles snap
                        // to their final values, and keys may be cleared so the skipping press
                        // does nothing else.
                        if (controller.anyKeyPressed() || radius >= maxRadius && angles[0] == 0)
                        {

                            radius = maxRadius;
                            for (int l = 0; l < angles.length; l++)
                            {
                                angles[l] = (short) (angleDelta * l);
                            }

                            state = 2;
                            if (clearKeysOnOpen)
                            {
                                controller.clearKeys();
                            }
                        }
                    }
                    else
                    {
                        // Every other kind slides right by a quarter of the remaining distance, at
                        // least 1 pixel. Example: posX 40 from 0 gives 10, 17, 22, 26, and so on
                        // until it reaches 40.
                        int step = (posX - curX) / 4;
                        if (step <= 0)
                        {
                            step = 1;
                        }
                        curX += step;
                        if (curX == posX)
                        {
                            state = 2;
                        }
                    }
                }
                dirty = true;
                return;

            // Closing ends at once: the item becomes closed and stops ticking and drawing.
            case 1:
                state = 3;
                break;

            default:
                break;
        }
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h)
    {
        if (buildTag15 != CheckTable.keys[15])
        {
            return;
        }
        // Boxes 2 or fewer pixels high have no room for cut corners.
        if (h <= 2)
        {
            g.fillRect(x, y, w, h);
            return;
        }
        // 去掉四角的圆角矩形
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
    }

    private static void drawFaded(Graphics g, Bitmap bitmap, int x, int y, int w, int h, int color)
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        // With a bitmap, the whole image is copied and redrawn with every pixel's alpha set to 100
        // of 255, whatever its original alpha. Without a bitmap, a w by h block of color at alpha
        // 150 is drawn, cut off at the right screen edge.
        if (bitmap != null)
        {
            Image data = bitmap.image;
            int[] pixels = new int[data.getWidth() * data.getHeight()];
            data.getRGB(pixels, 0, data.getWidth(), 0, 0, data.getWidth(), data.getHeight());

            for (int idx = 0; idx < pixels.length; idx++)
            {
                pixels[idx] = 100 << 24 | pixels[idx] & 0xffffff;
            }

            g.drawRGB(pixels, 0, data.getWidth(), x, y, data.getWidth(), data.getHeight(), true);
            return;
        }

        int[] pixels = new int[w * h];
        for (int l = 0; l < w * h; l++)
        {
            pixels[l] = 150 << 24 | color & 0xffffff;
        }

        g.drawRGB(pixels, 0, w, x, y, Math.min(w, battle.screenWidth - x), h, true);
    }

    public final void renderScreen(Graphics g)
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        // Top-level items paint at their own position, unfocused.
        paintContent(g, 0, 0, false);
    }

    private void paintContent(Graphics g, int cx, int cy, boolean focused)
    {
        if (buildTag15 != CheckTable.keys[15])
        {
            return;
        }
        if (state == 3)
        {
            return;
        }

        if (!dirty)
        {
            return;
        }

        // dirty is cleared before drawing, so a change made during this paint waits for the next
        // frame.
        dirty = false;
        // The battle screen is repainted under the current item when redraw asks for it, and
        // always under kind 24.
        if (controller.current == this && redraw || kind == 24)
        {
            battle.renderScreen(g);
        }
        redraw = false;

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int x1 = curX + cx;
        int y1 = curY + cy;
        int w = width + offset;
        int h = height;

        // Kinds 15, 13 and 24 draw no panel of their own. When offset is positive, the panel
        // follows the slide.
        if (kind != 15 && kind != 13 && kind != 24)
        {
            if (offset > 0)
            {
                drawPanel(g, x1 + offset, y1, w, height, layoutFlags, bgColor, fgColor, fadeLevel, 5);
            }
            else
            {
                drawPanel(g, x1, y1, w, height, layoutFlags, bgColor, fgColor, fadeLevel, 5);
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        // These insets match the ones layoutText and setWrappedText assumed: 5 pixels for each
        // kept top or bottom border and 8 for each side. After them, (x1, y1) is the content
        // origin and w by h the content size.
        if ((layoutFlags & 1) == 0)
        {
            h -= 5;
            y1 += 5;
        }

        if ((layoutFlags & 2) == 0)
        {
            h -= 5;
        }

        if ((layoutFlags & 4) == 0)
        {
            x1 += 8;
            w -= 8;
        }

        if ((layoutFlags & 8) == 0)
        {
            w -= 8;
        }

        g.translate(x1, y1);
        g.setFont(font);
        // A focused child of kind 15 gets a highlight box behind its content.
        if (focused && kind != 24)
        {
            g.setColor(5594742);
            fillBox(g, 0, 0, w, h);
        }
        if (kind == 0)
        {
            background.draw(g, 0, 0);

            // Kind 0 draws the arrow frame for count at y = 89 + 17 * count, so count 2 sits at
            // 123.
            arrow.drawFrame(g, count, 64, 89 + 17 * count, 0);
        }
        else
        {
            if (kind == 4)
            {
                g.setColor(16777215);
                // Slots are drawn from last to first, so slot 0 is drawn on top. Each slot's angle
                // is its own plus rotation and spin, brought into 0..359. circleX and circleY
                // times radius are shifted right 10 bits, and y is subtracted so larger circleY
                // moves up.
                int angle = rotation + spin;

                for (int l = angles.length - 1; l >= 0; l--)
                {
                    int idx = (angles[l] + angle) % 360;
                    if (idx < 0)
                    {
                        idx += 360;
                    }

                    int iconX = centerX + (GameState.circleX(idx) * radius >> 10);
                    int iconY = Screen.lineHeight + centerX + 2 - (GameState.circleY(idx) * radius >> 10);
                    // The selected slot uses wheel frame 1. Its overlay sprites appear only once
                    // spin has eased to 0.
                    if (state == 2 && l == selected)
                    {
                        wheel.drawFrame(g, 1, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                        if (spin == 0)
                        {
                            for (int j = 0; j < sprites.length; j++)
                            {
                                sprites[j].draw(g, iconX - pivot, iconY - pivot, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    else
                    {
                        wheel.drawFrame(g, 0, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // Icons are drawn only for slots with a label, so empty slots show just the
                    // wheel.
                    if (labels[l] != null && iconImages != null && iconImages[l] != null)
                    {
                        iconImages[l].drawAnchored(g, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (state == 2)
                {
                    for (int l = 0; l < sprites.length; l++)
                    {
                        sprites[l].draw(g, (w - spinOffset) / 2, Screen.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            else
            {
                if (kind == 24)
                {
                    // A single option is drawn centered as a selected row.
                    if (count == 1)
                    {
                        rowBackgrounds[1].drawAnchored(g, w >> 1, lineHeight + 8, Graphics.HCENTER | Graphics.VCENTER);
                        rowBackgrounds[0].drawAnchored(g, w >> 1, lineHeight + 8, Graphics.HCENTER | Graphics.VCENTER);
                        iconImages[0].drawAnchored(g, w >> 1, lineHeight + 5, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else
                    {
                        for (int l = 0; l < count; l++)
                        {
                            rowBackgrounds[1].drawAnchored(g, w >> 1, l * lineHeight + 8, Graphics.HCENTER | Graphics.VCENTER);
                            // While spinning, the selected row's highlight is clipped to a strip
                            // spin pixels each side of center, and its icon is hidden until the
                            // spin ends.
                            if (state == 2 && l == selected)
                            {
                                if (spin != 0)
                                {
                                    g.clipRect((w >> 1) + spin, selected * lineHeight, spin << 1, 16);
                                }

                                rowBackgrounds[0].drawAnchored(g, w >> 1, selected * lineHeight + 8, Graphics.HCENTER | Graphics.VCENTER);
                                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                            }
                            if (spin != 0 && l == selected)
                            {
                                continue;
                            }

                            iconImages[l].drawAnchored(g, w >> 1, l * lineHeight + 6, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
        }

        switch (kind)
        {
            case 4:
                if (state != 2)
                {
                    break;
                }
                g.setColor(1645370);
                // The label box for shape 2 is the widget width, widened to fit the label. Other
                // shapes use a bar nearly the full screen wide; subtracting posX places it at
                // screen x 2.
                if (shape == 2)
                {
                    int boxWidth = this.width;
                    if (labels[selected] != null)
                    {
                        int textWidth = Screen.font.stringWidth(labels[selected]) + 2;
                        if (boxWidth < textWidth)
                        {
                            boxWidth = textWidth;
                        }
                    }
                    fillBox(g, (this.width - boxWidth) / 2, 1, boxWidth, Screen.lineHeight);
                }
                else
                {
                    fillBox(g, 2 - posX, 1, this.screenWidth - 4, Screen.lineHeight);
                }
                if (labels[selected] != null)
                {
                    g.setColor(16777215);
                    Screen.drawString(g, labels[selected], centerX, (lineGap >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case 7:
            case 10:
            case 11:
            {
                g.setFont(Screen.font);
                int textW = w - textInset;
                // The portrait sits to the right of the text when side is not -1, otherwise at the
                // left inside textInset.
                if (iconIndex != -1)
                {
                    battle.portraitSprite.drawFrameMirrored(g, iconIndex, (side != -1 ? textW : 0) + offset, h, side, Graphics.LEFT | Graphics.BOTTOM);
                }

                if (!clipOff)
                {
                    g.setClip(0, 0, textW, this.height - 10);
                }

                int titleBottom = 0;
                int y = 0;

                // Title lines are centered over the text area and fade with fadeLevel. A separator
                // under them marks where the rows begin.
                if (subLabels != null)
                {
                    g.setColor(Battle.blendColor(16777215, bgColor, fadeLevel, 5));

                    for (int idx = 0; idx < subLabels.length; idx++)
                    {
                        Screen.drawString(g, subLabels[idx], textInset + textW / 2, y + halfLineGap, Graphics.HCENTER | Graphics.TOP);
                        y += lineHeight;
                    }
                    g.setColor(10463131);
                    g.drawLine(offset, y, textW - 1, y);
                    titleBottom = y;
                }

                int startY = y + gutter;
                g.setColor(textColor);

                // While sliding, one extra row is drawn on the side it enters from: above when the
                // offset is positive, below when it is negative.
                int first = scrollTop;
                int last = scrollTop + visibleCount;
                if (scrollOffset > 0)
                {
                    first--;
                    y -= lineHeight;
                }
                else
                {
                    if (scrollOffset < 0)
                    {
                        last++;
                    }
                }
                int rowY = y + (scrollOffset + gutter);

                if (iconIndex != -1)
                {
                    g.setClip(side != -1 ? 0 : textInset, titleBottom, textW, h - titleBottom);
                }
                int listWidth = textW;
                if (scrollable)
                {
                    listWidth -= battle.arrowSprite.width;
                }

                int textX = side != -1 ? listWidth >> 1 : textInset + (listWidth >> 1);

                for (int idx = first; idx < last; idx++)
                {
                    // 行移出列表区域时按移出距离淡出
                    int fade = 0;
                    // A row sticking out past the list area fades by the number of pixels outside
                    // it. A row fully outside blends to bgColor.
                    if (rowY < startY)
                    {
                        fade = startY - rowY;
                    }
                    else
                    {
                        if (rowY + lineHeight > h - gutter)
                        {
                            fade = rowY + lineHeight - h + gutter;
                        }
                    }

                    int color;
                    // The selected row of kind 11 gets a highlight box and white text. All row
                    // colors are then dimmed toward bgColor by fadeLevel out of 5.
                    if (kind == 11 && idx == selected)
                    {
                        g.setColor(5594742);
                        fillBox(g, 0, rowY, listWidth, lineHeight);
                        color = Battle.blendColor(bgColor, 16777215, lineHeight - fade, lineHeight);
                    }
                    else
                    {
                        color = Battle.blendColor(bgColor, textColor, lineHeight - fade, lineHeight);
                    }
                    g.setColor(Battle.blendColor(color, bgColor, fadeLevel, 5));
                    if (fixedTextX >= 0)
                    {
                        Screen.drawString(g, labels[idx], fixedTextX, rowY + halfLineGap, Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        Screen.drawString(g, labels[idx], textX + offset, rowY + halfLineGap, Graphics.HCENTER | Graphics.TOP);
                    }
                    rowY += lineHeight;
                }

                // The scroll bar spans the height between the two arrows. The thumb is (barH - 2)
                // * visibleCount / count high and moves by scrollTop. Example: barH 62, 6 of 12
                // rows visible gives a 30-pixel thumb. When there is no room for a bar, only the
                // arrows that can scroll are shown.
                if (scrollable)
                {
                    int arrowH = battle.arrowSprite.height;
                    int arrowW = battle.arrowSprite.width;
                    int barW = battle.arrowSprite.width / 2;
                    int barH = h - arrowH * 2 - 2;
                    int barX = textW - (arrowW + barW) / 2;
                    if (barH > 2)
                    {
                        g.setColor(textColor);
                        fillBox(g, barX, arrowH + 1, barW, barH);

                        int thumbH;
                        if ((thumbH = (barH - 2) * visibleCount / count) < 1)
                        {
                            thumbH = 1;
                        }
                        g.setColor(5779975);
                        fillBox(g, barX + 1, arrowH + (barH - 2) * scrollTop / count + 2, barW - 2, thumbH);

                        battle.arrowSprite.drawFrame(g, 0, textW - arrowW, 0, Graphics.LEFT | Graphics.TOP);
                        battle.arrowSprite.drawFrame(g, 1, textW - arrowW, h, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    else
                    {
                        if (scrollTop > 0)
                        {
                            battle.arrowSprite.drawFrame(g, 0, textW - arrowW, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        if (scrollTop + visibleCount < count)
                        {
                            battle.arrowSprite.drawFrame(g, 1, textW - arrowW, h, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                }
                // Kind 7 also draws the dialog frame pieces in screen coordinates: at the bottom
                // of the battle area, or at its middle for layoutMode 1, mirrored to the speaker's
                // side.
                if (kind != 7)
                {
                    break;
                }
                g.translate(-x1, -y1);
                g.setClip(0, 0, this.screenWidth, battle.height);
                int baseY;
                if (layoutMode == 1)
                {
                    baseY = battle.height >> 1;
                }
                else
                {
                    baseY = battle.height;
                }
                if (side == 1)
                {
                    battle.layout.drawFrameMirrored(g, 0, textW + textInset + offset, baseY, side, Graphics.RIGHT | Graphics.BOTTOM);
                    battle.layout.drawFrameMirrored(g, 1, offset, baseY - this.height, side, Graphics.LEFT | Graphics.TOP);
                    battle.arrowSprite.drawFrame(g, 1, 0, baseY, Graphics.LEFT | Graphics.BOTTOM);
                    break;
                }
                battle.layout.drawFrameMirrored(g, 1, this.screenWidth + offset, baseY - this.height, side, Graphics.RIGHT | Graphics.TOP);
                battle.layout.drawFrameMirrored(g, 0, 0, baseY, side, Graphics.LEFT | Graphics.BOTTOM);
                battle.arrowSprite.drawFrame(g, 1, textW + textInset + offset, baseY, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            }

            case 8:
            {
                // Tiles start 4 pixels inside the frame, reading terrain for each cell of the
                // visible window.
                Battle.drawFrame(g, 0, 0, this.width, this.height);
                int tileWidth = battle.mapSprites[0].width;
                int tileHeight = battle.mapSprites[0].height;
                int endRow = visRows + gridRow;
                int endCol = visCols + gridCol;
                int py = 4;
                for (int row = gridRow; row < endRow; row++)
                {
                    int px = 4;
                    for (int col = gridCol; col < endCol; col++)
                    {
                        byte terrain = battle.terrainAt(col, row);
                        battle.mapSprites[terrain].draw(g, px, py);
                        px += tileWidth;
                    }
                    py += tileHeight;
                }

                // Unit markers show only in blink phase 0, so they flash. Only units inside the
                // window are drawn, in their side's color, at tile positions shifted by the
                // scroll.
                if (gridUnits != null && blinkPhase == 0)
                {
                    int offsetX = -gridCol * tileWidth + 4;
                    int offsetY = -gridRow * tileHeight + 4;
                    int size = battle.pieces.size();
                    for (int idx = 0; idx < size; idx++)
                    {
                        Unit u = (Unit) battle.pieces.elementAt(idx);
                        if (u.tileX >= gridCol && u.tileX < endCol && u.tileY >= gridRow && u.tileY < endRow)
                        {
                            battle.miniIconSprite.drawFrame(g, battle.sideColors[u.side] - 1, u.tileX * tileWidth + offsetX, u.tileY * tileHeight + offsetY, 0);
                        }
                    }
                }
                if (blinkPhase != 0)
                {
                    break;
                }
                // Scroll arrows blink with the markers and appear only on sides with more map.
                if (gridRow > 0)
                {
                    battle.arrowSprite.drawFrame(g, 0, w / 2, 0, Graphics.HCENTER | Graphics.TOP);
                }
                if (gridRow + visRows < gridRows)
                {
                    battle.arrowSprite.drawFrame(g, 1, w / 2, h, Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (gridCol > 0)
                {
                    battle.sideArrowSprite.drawFrame(g, 0, 0, h / 2, Graphics.LEFT | Graphics.VCENTER);
                }
                if (gridCol + visCols < gridCols)
                {
                    battle.sideArrowSprite.drawFrame(g, 1, w, h / 2, Graphics.RIGHT | Graphics.VCENTER);
                }
                break;
            }

            case 9:
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                // Before the flash ends, the map is drawn with a dot for each point reached. Stage
                // 3 starts its dots at point 8.
                if (phase < 3)
                {
                    mapBackground.draw(g, 0, 0);
                    if (battle.mode > 0)
                    {
                        if (battle.mode == 3)
                        {
                            for (int idx = 8; idx < counter + 1; idx++)
                            {
                                pointImage.draw(g, pointPositions[idx][0], pointPositions[idx][1]);
                            }
                        }
                        else
                        {
                            for (int idx = 0; idx < counter + 1; idx++)
                            {
                                pointImage.draw(g, pointPositions[idx][0], pointPositions[idx][1]);
                            }
                        }
                    }
                }
                if (phase < 3 && frame == 0 && battle.mode != 0)
                {
                    pointImage.draw(g, pointPositions[counter][0], pointPositions[counter][1]);
                }
                // The closing flash advances phase here whenever frame is 0, so it needs a paint
                // every tick. It is drawn centered on the current point. After phase 3, the map is
                // drawn in slices as interval runs down from 40.
                if (waiting)
                {
                    if (phase < 3)
                    {
                        if (frame == 0)
                        {
                            phase++;
                            flashSprite.drawFrame(g, phase, pointPositions[counter][0] + (pointImage.width - flashSprite.width >> 1), pointPositions[counter][1] + (pointImage.height - flashSprite.height >> 1), Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    }
                    Battle.drawSlices(g, interval, 40, 0, mapBackground, 0, 0, 2);
                }
                break;

            case 12:
            {
                // Shop header: a line, then gold with its coin icon aligned right, then a second
                // line above the list.
                int top = scale;
                g.setColor(lineColor);
                g.drawLine(top, top, w - top * 2, top);
                int y = top + scale;
                String funds = "" + battle.gold[0];
                battle.smallHudIcons.drawFrame(g, 1, w - scale - Screen.numberWidth((byte) 1, funds) + offset, y, Graphics.RIGHT | Graphics.TOP);
                Screen.drawNumber(g, funds, w - scale, y, 1, Graphics.RIGHT | Graphics.TOP);
                int lineY = y + (scale + Screen.numberHeight((byte) 1));
                g.drawLine(scale, lineY, w - margin, lineY);
                int listTop = lineY + scale;
                int rowTop = battle.sideArrowSprite.height + scrollOffset;
                int first = scrollTop;
                int last = scrollTop + visibleCount;
                if (scrollOffset > 0)
                {
                    first--;
                    rowTop -= lineHeight;
                }
                else if (scrollOffset < 0)
                {
                    last++;
                }
                g.setClip(0, listTop + scale, w, h - listTop - margin);
                // Visible rows wrap modulo count so the list loops, and the list is clipped
                // between the header and the bottom margin. Each row shows item icon, name and
                // price, with the cursor on the selected item.
                for (int l = first; l < last; l++)
                {
                    int idx;
                    if ((idx = l % count) < 0)
                    {
                        idx += count;
                    }
                    int rowY = rowTop + lineHeight / 2 + listTop;
                    int iconY = rowY - battle.propertySprite.height / 2;
                    int iconX = listTop + cursorIcon.width + battle.propertySprite.width / 2;
                    battle.propertySprite.drawFrame(g, idx, iconX, iconY, Graphics.HCENTER | Graphics.TOP);
                    // 当前选项标识
                    if (idx == selected)
                    {
                        cursorIcon.draw(g, -3, iconY + 7);
                    }
                    g.setFont(Screen.font);

                    int textX = iconX + battle.propertySprite.width / 2 + margin;
                    int textY = rowY - Screen.font.getHeight() / 2;
                    Screen.drawString(g, Battle.itemNames[idx], textX, textY, Graphics.LEFT | Graphics.TOP);
                    String price = "" + Battle.itemPrices[idx];
                    battle.smallHudIcons.drawFrame(g, 1, w - scale - Screen.numberWidth((byte) 1, price) + offset, rowY, Graphics.RIGHT | Graphics.VCENTER);
                    Screen.drawNumber(g, price, w - scale, rowY, 1, Graphics.RIGHT | Graphics.VCENTER);
                    rowTop += lineHeight;
                }

                g.setClip(0, 0, w, h);
                g.drawLine(scale, h - scale, w - scale * 2, h - scale);
                break;
            }

            case 14:
            {
                // The option text is centered, and the side arrows move in by pulse (0 or 1 pixel)
                // to wiggle.
                g.setFont(Screen.font);
                g.setColor(Battle.blendColor(16777215, 1645370, fadeLevel, 5));
                int midY = h / 2;
                Screen.drawString(g, labels[selected], w / 2, (h - Screen.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
                battle.sideArrowSprite.drawFrame(g, 0, pulse, midY, Graphics.LEFT | Graphics.VCENTER);
                battle.sideArrowSprite.drawFrame(g, 1, w - pulse, midY, Graphics.RIGHT | Graphics.VCENTER);
                break;
            }

            case 15:
            {
                // pageTop and pageBottom add up the page heights before the current page. shift
                // then moves that page's top just below the button bar. Example: pages 190 and
                // 180, 20-pixel bar, page 1: shift = -190 + 20 = -170, so a child at 250 paints at
                // 80.
                int pageTop = 0;
                int shift = 0;
                int pageBottom = pageHeights[0];
                for (int idx = 1; idx <= phase; idx++)
                {
                    pageTop = pageBottom;
                    pageBottom += pageHeights[idx];
                }
                if (phase > 0)
                {
                    shift = -pageTop + battle.buttonSprite.height;
                }
                for (int idx = 0; idx < children.size(); idx++)
                {
                    MenuItem child = (MenuItem) children.elementAt(idx);
                    if (child.posY >= pageTop && child.posY < pageBottom)
                    {
                        child.paintContent(g, 0, shift, idx == focusIndex);
                    }
                }
                g.setClip(0, 0, battle.viewWidth, battle.height);
                // Pages after the first get a header bar with an up arrow that moves with
                // blinkPhase.
                if (phase > 0)
                {
                    g.setColor(2370117);
                    g.fillRect(0, 0, this.screenWidth, battle.buttonSprite.height);
                    battle.arrowSprite.drawFrame(g, 0, battle.screenWidth / 2, -blinkPhase, Graphics.HCENTER | Graphics.TOP);
                }
                // While more pages follow, everything below the page end is covered, and a down
                // arrow moves with blinkPhase.
                if (phase >= pageCount)
                {
                    break;
                }
                g.setColor(2370117);
                int coverY = pageHeights[phase];
                if (phase > 0)
                {
                    coverY += battle.buttonSprite.height;
                }
                g.fillRect(0, coverY, this.screenWidth + offset, battle.height - coverY);
                battle.arrowSprite.drawFrame(g, 1, battle.viewWidth / 2, battle.height + blinkPhase, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }

            case 17:
            {
                g.setClip(0, 0, w, h);
                int top = scale;
                g.setColor(11515819);
                g.drawLine(scale, top, w - scale * 2, top);
                int iconRow = top + (1 + scale) + 16;
                // Horizontal strip: slots start after the left arrow, shifted by the slide, and
                // wrap modulo count. Each shows the icon of itemStock[idx][0].
                int itemX = battle.sideArrowSprite.width + scrollOffset + gutter;
                int first = scrollTop;
                int last = scrollTop + visibleCount;
                if (scrollOffset > 0)
                {
                    first--;
                    itemX -= lineHeight;
                }
                else if (scrollOffset < 0)
                {
                    last++;
                }
                if (count != 0)
                {
                    for (int l = first; l < last; l++)
                    {
                        int idx = l % count;
                        if (idx < 0)
                        {
                            idx += count;
                        }
                        int iconX = itemX + lineHeight / 2 - battle.propertySprite.width / 2;
                        int iconY = iconRow - battle.propertySprite.height / 2;
                        battle.propertySprite.drawFrame(g, itemStock[idx][0], iconX, iconY, Graphics.LEFT | Graphics.TOP);
                        itemX += lineHeight;
                    }
                }
                battle.sideArrowSprite.drawFrame(g, 0, 0, iconRow, Graphics.LEFT | Graphics.VCENTER);
                battle.sideArrowSprite.drawFrame(g, 1, w, iconRow, Graphics.RIGHT | Graphics.VCENTER);
                break;
            }

            case 20:
            {
                g.setClip(0, 0, w, h);
                int top = scale;
                // With an item selected, the row shows its icon, name, a count when above 0, and a
                // price. A selectedItem of -1 shows a fixed text instead.
                if (selectedItem > -1)
                {
                    battle.propertySprite.drawFrame(g, selectedItem, -battle.propertySprite.pixelX + scale + offset, -battle.propertySprite.pixelY + top, Graphics.LEFT | Graphics.TOP);
                    int midY = top + battle.propertySprite.height / 2;
                    g.setFont(Screen.font);
                    g.setColor(textColor);
                    Screen.drawString(g, Battle.itemNames[selectedItem], scale + battle.propertySprite.width + scale + offset, midY - Screen.fontHeight / 2, Graphics.LEFT | Graphics.TOP);
                    if (itemCount > 0)
                    {
                        Screen.drawString(g, "\u4e2a\u6570" + itemCount, (w >> 1) + offset, midY - Screen.fontHeight / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    String price = "" + Battle.itemPrices[selectedItem];
                    battle.smallHudIcons.drawFrame(g, 1, w - scale - Screen.numberWidth((byte) 1, price) + offset, midY, Graphics.RIGHT | Graphics.VCENTER);
                    Screen.drawNumber(g, price, w - scale, midY, 1, Graphics.RIGHT | Graphics.VCENTER);
                    lineGap = Screen.lineHeight - Screen.fontHeight;
                    int lineY = top + (battle.propertySprite.height + scale);
                    g.setColor(lineColor);
                    g.drawLine(scale, lineY, w - scale - scale, lineY);
                    break;
                }
                Screen.drawString(g, "\u65e0\u9053\u5177", scale + scale + offset, scale + Screen.fontHeight / 2, Graphics.LEFT | Graphics.TOP);
                int textBottom = top + (1 + scale);
                int lineY = textBottom + scale;
                g.setColor(lineColor);
                g.drawLine(scale, lineY, w - scale - scale + offset, lineY);
                break;
            }

            case 44:
            {
                g.setColor(lineColor);

                // Category rows wrap modulo count like the other cyclic lists. Each shows the hint
                // text for the unit's category, with the cursor on the selected row.
                int rowTop = scrollOffset;
                int first = scrollTop;
                int last = scrollTop + visibleCount;
                if (scrollOffset > 0)
                {
                    first--;
                    rowTop -= lineHeight;
                }
                else if (scrollOffset < 0)
                {
                    last++;
                }
                g.setClip(0, 0, w, h);
                for (int l = first; l < last; l++)
                {
                    int rowY = rowTop + lineHeight / 2;
                    int idx = l % count;
                    if (idx < 0)
                    {
                        idx += count;
                    }

                    g.setFont(Screen.font);
                    int textX = cursorIcon.width + scale + (w - cursorIcon.width >> 1);
                    int textY = rowY - Screen.font.getHeight() + scale;
                    if (idx == selected)
                    {
                        cursorIcon.draw(g, scale, textY);
                    }
                    Screen.drawString(g, Battle.hintTexts[unit.categories[idx]], textX, textY, Graphics.HCENTER | Graphics.TOP);

                    rowTop += lineHeight;
                }
                break;
            }

            default:
                break;
        }

        // Soft-key panels are drawn only for the current item while it accepts input, one for each
        // enabled key.
        g.translate(-x1, -y1);
        g.setClip(0, 0, this.screenWidth, battle.height);

        if (controller.current == this && state == 2)
        {
            if (keyEnabled[0])
            {
                battle.drawPanel(g, Battle.leftSoftKey, 0, battle.height);
            }
            if (keyEnabled[1])
            {
                battle.drawPanel(g, Battle.rightSoftKey, 1, battle.height);
            }
        }
    }

    public static void drawFramedPanel(Graphics g, int x0, int y0, int panelW, int panelH, int borderFlags, int start, int end, int fade, int fadeMax)
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        // Same border tiling as drawPanel, but the fill is translucent through drawFaded. The
        // gradient covers only the top two-fifths of the panel. Sprite frames: 0, 2, 5 and 7 are
        // the corners, 1 and 6 the top and bottom edges, 3 and 4 the left and right edges.
        Sprite sprite = battle.leftPanel;

        g.clipRect(x0, y0, panelW, panelH);

        drawFaded(g, null, x0 < 0 ? 0 : x0, y0, panelW, panelH, start);
        if (end != start)
        {
            // 上部渐变
            int steps = panelH * 2 / 5;
            int y1 = y0 + 5;
            for (int l = 0; l < steps; l++)
            {
                g.setColor(Battle.blendColor(Battle.blendColor(end, start, l, steps), start, fade, fadeMax));
                g.fillRect(x0, y1, panelW, 1);
                y1++;
            }
        }
        if (borderFlags != 15)
        {
            boolean left = (borderFlags & 4) == 0;
            boolean right = (borderFlags & 8) == 0;
            boolean top = (borderFlags & 1) == 0;
            boolean bottom = (borderFlags & 2) == 0;

            // Tiles between the corners: whole tiles minus the two corners, plus one for a partial
            // tile and one for each missing side. Example: panel 50 wide, 8-pixel tiles, both
            // sides kept gives 50 / 8 - 2 + 1 = 5.
            int borderW = panelW / sprite.width - 2;
            borderW += panelW % sprite.width != 0 ? 1 : 0;
            borderW += !left ? 1 : 0;
            borderW += !right ? 1 : 0;

            int borderH = panelH / sprite.height - 2;
            borderH += panelH % sprite.height != 0 ? 1 : 0;
            borderH += !top ? 1 : 0;
            borderH += !bottom ? 1 : 0;

            int tileX = x0;
            if (left)
            {
                tileX += sprite.width;
            }
            int bottomY = y0 + panelH - sprite.height;

            for (int l = 0; l < borderW; l++)
            {
                if (top)
                {
                    sprite.drawFrame(g, 1, tileX, y0, 0);
                }
                if (bottom)
                {
                    sprite.drawFrame(g, 6, tileX, bottomY, 0);
                }
                tileX += sprite.width;
            }

            int y1 = y0;
            if (top)
            {
                y1 += sprite.height;
            }
            int rightX = x0 + panelW - sprite.width;

            for (int l = 0; l < borderH; l++)
            {
                if (left)
                {
                    sprite.drawFrame(g, 3, x0, y1, 0);
                }
                if (right)
                {
                    sprite.drawFrame(g, 4, rightX, y1, 0);
                }

                y1 += sprite.height;
            }
            if (left && top)
            {
                sprite.drawFrame(g, 0, x0, y0, 0);
            }
            if (right && top)
            {
                sprite.drawFrame(g, 2, rightX, y0, 0);
            }
            if (left && bottom)
            {
                sprite.drawFrame(g, 5, x0, bottomY, 0);
            }
            if (right && bottom)
            {
                sprite.drawFrame(g, 7, rightX, bottomY, 0);
            }
        }
    }

    /**
     * Fills the panel and draws a gradient from end to start, dimmed by fade / fadeMax (fadeLevel out
     * of 5). It then tiles the border on each side whose bit is clear.
     */
    private void drawPanel(Graphics g, int x0, int y0, int panelW, int panelH, int borderFlags, int start, int end, int fade, int fadeMax)
    {
        if (buildTag14 != CheckTable.keys[14])
        {
            return;
        }
        Sprite sprite = battle.leftPanel;

        // Drawing is clipped to the panel, so the gradient rows that start 5 pixels down and run
        // panelH rows are cut off at the bottom.
        g.clipRect(x0, y0, panelW, panelH);

        g.setColor(start);
        g.fillRect(x0, y0, panelW, panelH);
        if (end != start)
        {
            int steps = panelH;
            int y1 = y0 + 5;
            for (int l = 0; l < steps; l++)
            {
                g.setColor(Battle.blendColor(Battle.blendColor(end, start, l, steps), start, fade, fadeMax));
                g.fillRect(x0, y1, panelW, 1);
                y1++;
            }
        }
        if (borderFlags != 15)
        {
            boolean left = (borderFlags & 4) == 0;
            boolean right = (borderFlags & 8) == 0;
            boolean top = (borderFlags & 1) == 0;
            boolean bottom = (borderFlags & 2) == 0;

            // Edge tiles fill the space between the corners in whole sprite widths. A partial tile
            // or a missing side adds one more, which the clip trims.
            int borderW = panelW / sprite.width - 2;
            borderW += panelW % sprite.width != 0 ? 1 : 0;
            borderW += !left ? 1 : 0;
            borderW += !right ? 1 : 0;

            int borderH = panelH / sprite.height - 2;
            borderH += panelH % sprite.height != 0 ? 1 : 0;
            borderH += !top ? 1 : 0;
            borderH += !bottom ? 1 : 0;

            int tileX = x0;
            if (left)
            {
                tileX += sprite.width;
            }
            int bottomY = y0 + panelH - sprite.height;

            for (int l = 0; l < borderW; l++)
            {
                if (top)
                {
                    sprite.drawFrame(g, 1, tileX, y0, 0);
                }
                if (bottom)
                {
                    sprite.drawFrame(g, 6, tileX, bottomY, 0);
                }
                tileX += sprite.width;
            }

            int y1 = y0;
            if (top)
            {
                y1 += sprite.height;
            }
            int rightX = x0 + panelW - sprite.width;

            for (int l = 0; l < borderH; l++)
            {
                if (left)
                {
                    sprite.drawFrame(g, 3, x0, y1, 0);
                }
                if (right)
                {
                    sprite.drawFrame(g, 4, rightX, y1, 0);
                }

                y1 += sprite.height;
            }
            if (left && top)
            {
                sprite.drawFrame(g, 0, x0, y0, 0);
            }
            if (right && top)
            {
                sprite.drawFrame(g, 2, rightX, y0, 0);
            }
            if (left && bottom)
            {
                sprite.drawFrame(g, 5, x0, bottomY, 0);
            }
            if (right && bottom)
            {
                sprite.drawFrame(g, 7, rightX, bottomY, 0);
            }
            // The side arrows are drawn only with a border, one mirrored by side at the left edge
            // and one unmirrored at the right edge of the screen.
            if (showMenuIcons)
            {
                // 信息栏箭头
                battle.layout.drawFrameMirrored(g, 1, 0, y0, side, Graphics.LEFT | Graphics.TOP);
                battle.layout.drawFrameMirrored(g, 1, screenWidth, y0, (byte) -1, Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

}
