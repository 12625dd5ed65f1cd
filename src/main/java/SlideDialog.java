/*
 * Slide-open dialog for a 128x160 screen that shows a message, a yes/no question or a scrollable
 * menu, inside a band that grows from the screen centre while opening and shrinks back while
 * closing. The static loadResources must run before any dialog is built, because the constructors
 * measure the title with the static font and draw relies on the static sprite sheet and layout
 * values it sets. Callers construct a dialog, call open, then call draw every frame; input code
 * calls setScroll and toggleSelection between frames, and draw applies any pending scroll while
 * painting. When the closing slide ends, isClosed turns true and getSelection or getSelectedValue
 * give the result. The slide offset is static, so every dialog shares it.
 */
import javax.microedition.lcdui.Graphics;

public final class SlideDialog
{
    /**
     * Title text; the private constructor turns null into an empty string, so it is never null
     * after construction.
     */
    private String title = null;
    /**
     * Pixel width of the title in the big font, measured once in the constructor and used to
     * centre the title at x = 64 - width/2.
     */
    private short titleWidth;
    /**
     * Big font for the title and menu items; public, set by loadResources and nulled by
     * releaseResources.
     */
    public static BitmapFont font;
    /**
     * Small font for message text and yes/no labels; it is the shared Fonts.small, so
     * releaseResources only drops the reference instead of releasing its sheet.
     */
    private static BitmapFont textFont;
    private static SpriteSheet spriteSheet;

    /**
     * One of OPENING, OPEN, CLOSING or CLOSED; starts at -1, which matches no case in draw, so
     * before open is called draw neither animates nor returns early.
     */
    private byte state = -1;
    /** Выбранный вариант в диалоге да/нет */
    private byte selection = -1;
    /**
     * Caller-chosen identifier returned by getId.
     */
    private int id;
    /**
     * SDT_YES_NO, SDT_MESSAGE, SDT_SELECT
     */
    private int mode = -1;
    /**
     * Raw message text waiting to be split; draw splits it into lines on the first frame and then
     * sets it to null so the split runs once.
     */
    private String bodyText;
    /**
     * Разбитый на линии текст message'a или же лейблы SelectDialog'a
     */
    private String[] lines = null;
    /**
     * Index of the first line or item drawn; in message mode it moves a page at a time, in menu
     * mode it follows selectedIndex.
     */
    private int scrollIndex;
    /** Используется только для SelectDialog'a */
    private int selectedIndex;
    /**
     * Pending scroll request from setScroll: negative for up, positive for down, zero for none.
     * Draw consumes it and resets it to 0, so several calls before one frame act as a single step.
     */
    private int scrollDelta;
    /** Используется только для SelectDialog'a */
    private int[] itemValues;
    /**
     * Sprite frame index for the bottom-left icon, or -1 for none; rightIcon works the same for
     * the bottom-right.
     */
    private int leftIcon = -1;
    private int rightIcon = -1;
    /**
     * Time the current state began; draw interpolates the slide from it, and the menu's marquee
     * text measures elapsed time from it.
     */
    private long stateTime;
    /**
     * Menu row height: 150 percent of the big font height, via MathUtil.percent in loadResources.
     */
    private static int rowHeight;
    /**
     * Panel and arrow positions are shares of the 128x160 screen, computed once in loadResources
     * and shared by all dialogs.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int listAreaHeight;
    private static int buttonAreaHeight;
    private static int upArrowX;
    private static int upArrowY;
    private static int downArrowX;
    private static int downArrowY;
    /**
     * Current height of the visible band, shared by all dialogs and exposed through
     * getSlideOffset; it moves from slideBase toward slideTarget when opening and back when
     * closing.
     */
    private static int slideOffset;
    private static int slideBase;
    private static int slideTarget;
    /**
     * Duration passed to MathUtil.interpolate for both the opening and closing slides, in the same
     * units as timeNow.
     */
    private static final int TRANSITION_TIME = 250;
    /**
     * Values for state; draw only advances OPENING to OPEN and CLOSING to CLOSED, while open and
     * close start the two animations.
     */
    private static final short CLOSED = 4;
    private static final short CLOSING = 3;
    private static final short OPENING = 1;
    private static final short OPEN = 2;
    /**
     * Values for selection; toggleSelection only swaps between these two and leaves -1 alone.
     */
    private static final byte SELECT_OK = 0;
    private static final byte SELECT_CANCEL = 1;
    private static final int SDT_YES_NO = 1;
    private static final int SDT_MESSAGE = 2;
    private static final int SDT_SELECT = 3;
    private static final int UNDER_HEADER_COLOR = 11601816;
    private static final int HEADER_COLOR = 132512;
    private static final int COMMAND_RECT_COLOR = 8388736;
    private static final int DLG_BG_MID = 31;
    private static final int DLG_BG_TOP = 32;
    private static final int ICON_OPTION_SELECTED = 73;
    private static final int ICON_ARROW_UP = 62;
    private static final int ICON_ARROW_DOWN = 65;
    private static final int STR_YES = 2;
    private static final int STR_NO = 4;

    /**
     * Shared setup for the public constructors; it calls stringWidth on the static font, so
     * loadResources must have run first or this throws on a null font.
     */
    private SlideDialog(int id, String title)
    {
        this.id = id;

        this.title = title == null ? "" : title;

        titleWidth = (short)font.stringWidth(this.title);
    }

    /**
     * Builds a message box, or with withOptions a yes/no question that starts with SELECT_OK
     * chosen. The text is not split here; draw splits it later with the small font.
     */
    public SlideDialog(int id, String title, String message, boolean withOptions)
    {
        this(id, title);

        if (withOptions)
        {
            mode = SDT_YES_NO;
            selection = SELECT_OK;
        }
        else mode = SDT_MESSAGE;


        // An empty message becomes null, so nothing is split and lines stays the empty array set
        // below; a null message gives the same result.
        this.bodyText =  message==null || message.length()!=0? message: null; 

        // Empty until the first draw, so the line counts in draw come out as 0 instead of failing
        // on null.
        lines = new String[0];
        scrollIndex = 0;
        scrollDelta = 0;
    }

    /**
     * Создаёт окно с вариантами выбора для меню. Лэйблы передаются в массив
     * menuLabels. Значение, связанное с каждым лейблом, передаётся в
     * массиве itemValues. Размер этих массивов должен совпадать.
     * @param id Уникальное имя диалога (чтобы определить, какой из диалогов
     *        сейчас активен)
     * @param title Заголовок диалога (будет отображаться вверху)
     * @param itemValues Массив значений, соответствющих спискам в
     *        menuLabels
     * @param menuLabels Массив лэйблов меню
     */
    public SlideDialog(int id, String title, int[] itemValues, String[] menuLabels)
    {
        this(id, title);

        mode = SDT_SELECT;
        lines = null;
        bodyText = null;
        // Both arrays are copied, so later changes to the caller's arrays do not reach the dialog.
        // getSelectedValue indexes itemValues with a position in lines, which is why the two
        // lengths must match.
        this.itemValues = new int[itemValues.length];

        System.arraycopy(itemValues, 0, this.itemValues, 0, itemValues.length);
        lines = new String[menuLabels.length];

        System.arraycopy(menuLabels, 0, lines, 0, menuLabels.length);
        scrollDelta = 0;
        scrollIndex = 0;
        // The first item starts selected; reset sets this to -1.
        selectedIndex = 0;
    }

    /**
     * Пока диалог не закрыт, его нужно перерисовывать каждый кадр.
     * @param timeNow Текущее время (для времени и анимации)
     * @param gl Объект для работы с графикой телефона
     */
    public final void draw(Graphics gl, long timeNow)
    {
        // Advances the slide animation before drawing; OPEN and CLOSED leave slideOffset as it is.
        switch (state)
        {
            case OPENING:
                slideOffset = MathUtil.interpolate(timeNow,
                                                   stateTime,
                                                   slideBase,
                                                   slideTarget,
                                                   TRANSITION_TIME);
                // Once the interpolated value reaches the target, the state becomes OPEN, the
                // offset is pinned to the target, and stateTime restarts, so the menu marquee
                // timing starts from zero.
                if (slideOffset >= slideTarget)
                {
                    state = OPEN;
                    stateTime = timeNow;
                    slideOffset = slideTarget;
                }
                break;

            case CLOSING:
                // Closing runs the same interpolation with the endpoints swapped.
                slideOffset = MathUtil.interpolate(timeNow,
                                                   stateTime,
                                                   slideTarget,
                                                   slideBase,
                                                   TRANSITION_TIME);
                // The check against 0 relies on slideBase being 0, as loadResources sets it.
                if (slideOffset <= 0)
                {
                    slideOffset = 0;
                    state = CLOSED;
                    stateTime = timeNow;
                }
                break;
            case OPEN:
            case CLOSED:
                break;
        }
        int slideValue = slideOffset;

        // Top of the band, centred vertically: with an offset of 80 the band starts at (160 - 80)
        // >> 1 = 40 and covers y 40 to 119.
        int slideYStart = (160 - slideValue) >> 1;

        // Edge strips are drawn just above and just below the band. When closed the offset is 0
        // and both meet at y 80, so they still appear even though the early return below skips
        // everything else.
        DrawUtil.drawTiledRow(gl, spriteSheet, DLG_BG_MID, 0, 128, slideYStart
            - spriteSheet.frames[DLG_BG_MID].height);

        DrawUtil.drawTiledRow(gl, spriteSheet, DLG_BG_MID, 0, 128, slideYStart
            + slideValue);

        if (state == CLOSED)
            return;

        // Everything after this is confined to the band, in the Graphics object and in DrawUtil's
        // own clip; both are reset to the full screen at the end of draw.
        gl.setClip(0, slideYStart, 128, slideValue);
        DrawUtil.setClip(0, slideYStart, 128, slideValue);

        gl.setColor(UNDER_HEADER_COLOR);
        // Fills the whole screen, but the clip limits the fill to the band.
        gl.fillRect(0, 0, 128, 160);
        DrawUtil.drawTiledRow(gl, spriteSheet, DLG_BG_TOP, 0, 128, 0);

        // Applied again after the header row, before the title and icons are drawn.
        gl.setClip(0, slideYStart, 128, slideValue);
        gl.setColor(HEADER_COLOR);

        if (title != null && title.length() > 0)
        {
            // Centres the title: x is 64 minus half its width, and y is (header height - font
            // height) >> 1 because subtraction binds tighter than the shift; for example, a
            // 20-pixel header and a 12-pixel font give y = 4.
            DrawUtil.drawString(gl, 64 - (titleWidth >> 1),
                spriteSheet.frames[DLG_BG_TOP].height - font.height >> 1,
                title, font);
        }

        // The bottom-corner icons sit on the bottom edge at y = 159 minus their height; the left
        // one is inset by Layout.margin from the left edge and the right one by the same margin
        // from the right edge.
        if (leftIcon != -1) DrawUtil.drawFrame(gl,
                                               spriteSheet,
                                               leftIcon,
                                               false,
                                               Layout.margin,
                                               159 - spriteSheet.frames[leftIcon].height);

        if (rightIcon != -1) DrawUtil.drawFrame(gl,
                                                spriteSheet,
                                                rightIcon,
                                                false,
                                                128 - Layout.margin
                                                    - spriteSheet.frames[rightIcon].width,
                                                159 - spriteSheet.frames[rightIcon].height);


        // Both text modes get a coloured panel: the shorter button area for yes/no, which leaves
        // room for the options below it, and the taller list area for a plain message.
        if (mode == SDT_YES_NO || mode == SDT_MESSAGE)
        {
            int startX = panelX;
            int startY = panelY;
            int areaHeight = mode == SDT_YES_NO
                                     ? buttonAreaHeight
                                     : listAreaHeight;

            gl.setColor(COMMAND_RECT_COLOR);
            gl.fillRect(startX, startY, panelWidth, areaHeight);
        }

        if (mode == SDT_YES_NO)
        {
            // The labels are looked up from ResourceManager on every frame.
            String[] options = new String[] {
                ResourceManager.getString(STR_YES),
                ResourceManager.getString(STR_NO) };

            int iconPadding = 2;
            // The marker starts beside the first label, just below the panel, and moves down one
            // text line when selection is not SELECT_OK.
            int defaultY = panelY + buttonAreaHeight + iconPadding;
            if (selection != 0) defaultY += textFont.height;

            int optionsWidth = 0;
            optionsWidth = textFont.stringWidth(options[0]);
            int temp = textFont.stringWidth(options[1]);

            // The wider of the two labels sets the width of the options block.
            if (optionsWidth < temp) optionsWidth = temp;

            int iconWidth = spriteSheet.frames[ICON_OPTION_SELECTED].width
                + iconPadding;

            // Centres the marker and labels within the panel; for example, panelWidth 125,
            // optionsWidth 30 and iconWidth 10 give actualX = (125 - 30 - 10) >> 1 = 42.
            int actualX = (panelWidth - optionsWidth - iconWidth) >> 1;

            // The marker is centred on its text line, placed (line height - icon height) >> 1
            // below the line's top.
            DrawUtil.drawFrame(
                gl,
                spriteSheet,
                ICON_OPTION_SELECTED,
                false,
                panelX + actualX,
                defaultY + (textFont.height
                    - spriteSheet.frames[ICON_OPTION_SELECTED].height >> 1));

            // Both labels go into a block two text lines tall, to the right of the marker.
            DrawUtil.drawLines(
                gl,
                options,
                panelX + actualX + iconWidth,
                panelY + buttonAreaHeight + iconPadding,
                optionsWidth,
                textFont.height << 1,
                textFont,
                0,
                true,
                null);
        }

        // The split needs textFont and panelWidth, so it waits for draw; clearing bodyText stops
        // it from running again every frame. The width is panelWidth - 2 to match the 1-pixel
        // inset used when the lines are drawn.
        if ((mode == SDT_YES_NO || mode == SDT_MESSAGE) && bodyText != null)
        {
            lines = textFont.splitLines(bodyText, panelWidth - 2);
            bodyText = null;
        }

        if (mode == SDT_YES_NO)
        {
            int linesHeight = lines.length * textFont.height;
            int offsetY = panelY + 1;
            // Centres the text in the button area inside a 1-pixel border; for example, an
            // 88-pixel area with three 10-pixel lines gives an offset of (88 - 2 - 30) >> 1 = 28.
            offsetY += buttonAreaHeight - 2 - linesHeight >> 1;
            DrawUtil.drawLines(gl,
                               lines,
                               panelX + 1,
                               offsetY,
                               panelWidth - 2,
                               linesHeight,
                               textFont,
                               scrollIndex,
                               true,
                               null);
        }
        else if (mode == SDT_MESSAGE)
        {
            int linesHeight = lines.length * textFont.height;
            int visibleLines = lines.length;
            // Text taller than the list area is cut to the area's height and scrolls by pages,
            // with arrows showing whether lines exist above or below the current page. The arrows
            // use scrollIndex from before this frame's scroll step, so they update on the next
            // frame.
            if (linesHeight > listAreaHeight - 2)
            {
                linesHeight = listAreaHeight - 2;
                visibleLines = DrawUtil.countVisibleLines(linesHeight, textFont);

                if (scrollIndex != 0)
                {
                    DrawUtil.drawFrame(
                        gl,
                        spriteSheet,
                        ICON_ARROW_UP,
                        false,
                        upArrowX,
                        upArrowY);
                }
                if (scrollIndex + visibleLines < lines.length)
                {
                    DrawUtil.drawFrame(
                        gl,
                        spriteSheet,
                        ICON_ARROW_DOWN,
                        false,
                        downArrowX,
                        downArrowY);
                }
            }

            // Page scrolling: up subtracts a page and clamps at 0, while down adds a page and
            // undoes the step if it passes the end. With 12 lines and 5 per page, down goes 0, 5,
            // 10 and then stays at 10. When all the text fits, a page equals lines.length, so a
            // down step is always undone.
            if (scrollDelta < 0)
            {
                scrollIndex -= visibleLines;
                if (scrollIndex < 0) scrollIndex = 0;
                scrollDelta = 0;
            }
            else if (scrollDelta > 0)
            {
                scrollIndex += visibleLines;
                if (scrollIndex >= lines.length)
                    scrollIndex -= visibleLines;
                scrollDelta = 0;
            }

            int y = panelY + 1;
            // Same vertical centring as in yes/no mode; for overflowing text linesHeight equals
            // the area height minus 2, so the offset is 0.
            y += listAreaHeight - 2 - linesHeight >> 1;
            DrawUtil.drawLines(gl,
                               lines,
                               panelX + 1,
                               y,
                               panelWidth - 2,
                               linesHeight,
                               textFont,
                               scrollIndex,
                               true,
                               null);
        }
        else if (mode == SDT_SELECT)
        {
            int marginBetweenItems = 2;
            // Total height of n rows plus the 2-pixel gaps between them.
            int linesHeight = lines.length * rowHeight
                + marginBetweenItems * (lines.length - 1);
            int visibleItems = lines.length;

            if (linesHeight > listAreaHeight)
            {
                linesHeight = listAreaHeight;
                // Number of rows that fit, counting one gap per row plus one extra gap for the
                // last row; for example, an area of 104 and a row height of 18 give (104 + 2) / 20
                // = 5 rows, and 5 rows take 5*18 + 4*2 = 98 pixels.
                visibleItems = (linesHeight + marginBetweenItems)
                    / (rowHeight + marginBetweenItems);

                if (scrollIndex != 0)
                {
                    DrawUtil.drawFrame(
                        gl,
                        spriteSheet,
                        ICON_ARROW_UP,
                        false,
                        upArrowX,
                        upArrowY);
                }

                if (scrollIndex + visibleItems < lines.length)
                {
                    DrawUtil.drawFrame(
                        gl,
                        spriteSheet,
                        ICON_ARROW_DOWN,
                        false,
                        downArrowX,
                        downArrowY);
                }
            }

            // Menu scrolling moves the selection by one item and clamps it to the list, then
            // shifts scrollIndex just enough to keep the selection among the visible rows. With 5
            // visible rows, moving from item 4 to item 5 sets scrollIndex to 5 - 5 + 1 = 1.
            if (scrollDelta < 0)
            {
                if (--selectedIndex < 0) selectedIndex = 0;
                if (selectedIndex < scrollIndex) scrollIndex = selectedIndex;
                scrollDelta = 0;
            }
            else if (scrollDelta > 0)
            {
                if (++selectedIndex == lines.length) selectedIndex--;
                if (selectedIndex >= scrollIndex + visibleItems)
                    scrollIndex = selectedIndex - visibleItems + 1;
                scrollDelta = 0;
            }

            int startY = panelY;
            // Centres the rows inside the list area; the offset is zero when the list fills the
            // area.
            startY += listAreaHeight - linesHeight >> 1;

            String[] items = lines;

            int itemX = panelX;
            int itemWidth = panelWidth;
            int itemHeight = rowHeight;

            int itemY = startY;
            // Draws from the first visible item and stops when the next row would pass the bottom
            // of the capped height, so only whole rows appear.
            for (int i = scrollIndex;
                 i < items.length && itemY + rowHeight <= startY + linesHeight;
                 i++, itemY += rowHeight + marginBetweenItems)
            {
                boolean selected = i == selectedIndex;

                // Рамка пункта: верхняя кромка, заливка, нижняя кромка,
                // боковые кромки и углы
                if (selected)
                {
                    // Each row's frame is built from sprite frames: tiles across the top edge, a
                    // grid of fill tiles, tiles across the bottom edge, tiles down each side, and
                    // then the four corners. Each tiling loop uses <= and may run past its strip,
                    // so every tile goes through drawFrameClipped with that strip's rectangle,
                    // which trims the overrun.
                    int clipX = itemX + spriteSheet.frames[4].width;
                    int clipY = itemY;
                    int clipW = itemWidth - spriteSheet.frames[6].width
                        - spriteSheet.frames[4].width;
                    int clipH = spriteSheet.frames[5].height;
                    for (int cX = itemX + spriteSheet.frames[4].width;
                         cX <= itemX + itemWidth - spriteSheet.frames[6].width;
                         cX += spriteSheet.frames[5].width)
                        DrawUtil.drawFrameClipped(gl, spriteSheet, 5, false,
                            cX, itemY, clipX, clipY, clipW, clipH);

                    clipX = itemX + spriteSheet.frames[7].width;
                    clipY = itemY + spriteSheet.frames[5].height;
                    clipW = itemWidth - spriteSheet.frames[9].width
                        - spriteSheet.frames[7].width;
                    // The fill height leaves out the top edge and the bottom strip.
                    clipH = itemHeight - spriteSheet.frames[49].height
                        - spriteSheet.frames[5].height;
                    for (int cX = itemX + spriteSheet.frames[7].width;
                         cX <= itemX + itemWidth - spriteSheet.frames[9].width;
                         cX += spriteSheet.frames[8].width)
                    {
                        for (int cY = itemY + spriteSheet.frames[5].height;
                             cY <= itemY + itemHeight - spriteSheet.frames[49].height;
                             cY += spriteSheet.frames[8].height)
                            DrawUtil.drawFrameClipped(gl, spriteSheet, 8, false,
                                cX, cY, clipX, clipY, clipW, clipH);
                    }

                    clipX = itemX + spriteSheet.frames[48].width;
                    clipY = itemY + itemHeight - spriteSheet.frames[49].height;
                    clipW = itemWidth - spriteSheet.frames[50].width
                        - spriteSheet.frames[48].width;
                    clipH = spriteSheet.frames[49].height;
                    for (int cX = itemX + spriteSheet.frames[48].width;
                         cX <= itemX + itemWidth - spriteSheet.frames[50].width;
                         cX += spriteSheet.frames[49].width)
                        DrawUtil.drawFrameClipped(gl, spriteSheet, 49, false,
                            cX, itemY + itemHeight - spriteSheet.frames[49].height,
                            clipX, clipY, clipW, clipH);

                    clipX = itemX;
                    clipY = itemY + spriteSheet.frames[4].height;
                    clipW = spriteSheet.frames[7].width;
                    clipH = itemHeight - spriteSheet.frames[48].height
                        - spriteSheet.frames[4].height;
                    for (int cY = itemY + spriteSheet.frames[4].height;
                         cY <= itemY + itemHeight - spriteSheet.frames[48].height;
                         cY += spriteSheet.frames[7].height)
                        DrawUtil.drawFrameClipped(gl, spriteSheet, 7, false,
                            itemX, cY, clipX, clipY, clipW, clipH);

                    clipX = itemX + itemWidth - spriteSheet.frames[9].width;
                    clipY = itemY + spriteSheet.frames[6].height;
                    clipW = spriteSheet.frames[9].width;
                    clipH = itemHeight - spriteSheet.frames[50].height
                        - spriteSheet.frames[6].height;
                    for (int cY = itemY + spriteSheet.frames[6].height;
                         cY <= itemY + itemHeight - spriteSheet.frames[50].height;
                         cY += spriteSheet.frames[9].height)
                        DrawUtil.drawFrameClipped(gl, spriteSheet, 9, false,
                            itemX + itemWidth - spriteSheet.frames[9].width, cY,
                            clipX, clipY, clipW, clipH);

                    // The corners are drawn last so they cover the ends of the edge tiles.
                    DrawUtil.drawFrame(gl, spriteSheet, 4, false, itemX, itemY);
                    DrawUtil.drawFrame(gl, spriteSheet, 6, false,
                        itemX + itemWidth - spriteSheet.frames[6].width, itemY);
                    DrawUtil.drawFrame(gl, spriteSheet, 48, false,
                        itemX, itemY + itemHeight - spriteSheet.frames[48].height);
                    DrawUtil.drawFrame(gl, spriteSheet, 50, false,
                        itemX + itemWidth - spriteSheet.frames[50].width,
                        itemY + itemHeight - spriteSheet.frames[50].height);
                }
                else
                {
                    // Same layout as the selected frame, built from a different set of sprite
                    // frames.
                    int clipX = itemX + spriteSheet.frames[51].width;
                    int clipY = itemY;
                    int clipW = itemWidth - spriteSheet.frames[53].width
                        - spriteSheet.frames[51].width;
                    int clipH = spriteSheet.frames[52].height;
                    for (int cX = itemX + spriteSheet.frames[51].width;
                         cX <= itemX + itemWidth - spriteSheet.frames[53].width;
                         cX += spriteSheet.frames[52].width)
                        DrawUtil.drawFrameClipped(gl, spriteSheet, 52, false,
                            cX, itemY, clipX, clipY, clipW, clipH);

                    clipX = itemX + spriteSheet.frames[54].width;
                    clipY = itemY + spriteSheet.frames[52].height;
                    clipW = itemWidth - spriteSheet.frames[56].width
                        - spriteSheet.frames[54].width;
                    clipH = itemHeight - spriteSheet.frames[58].height
                        - spriteSheet.frames[52].height;
                    for (int cX = itemX + spriteSheet.frames[54].width;
                         cX <= itemX + itemWidth - spriteSheet.frames[56].width;
                         cX += spriteSheet.frames[55].width)
                    {
                        for (int cY = itemY + spriteSheet.frames[52].height;
                             cY <= itemY + itemHeight - spriteSheet.frames[58].height;
                             cY += spriteSheet.frames[55].height)
                            DrawUtil.drawFrameClipped(gl, spriteSheet, 55, false,
                                cX, cY, clipX, clipY, clipW, clipH);
                    }

                    clipX = itemX + spriteSheet.frames[57].width;
                    clipY = itemY + itemHeight - spriteSheet.frames[58].height;
                    clipW = itemWidth - spriteSheet.frames[59].width
                        - spriteSheet.frames[57].width;
                    clipH = spriteSheet.frames[58].height;
                    for (int cX = itemX + spriteSheet.frames[57].width;
                         cX <= itemX + itemWidth - spriteSheet.frames[59].width;
                         cX += spriteSheet.frames[58].width)
                        DrawUtil.drawFrameClipped(gl, spriteSheet, 58, false,
                            cX, itemY + itemHeight - spriteSheet.frames[58].height,
                            clipX, clipY, clipW, clipH);

                    clipX = itemX;
                    clipY = itemY + spriteSheet.frames[51].height;
                    clipW = spriteSheet.frames[54].width;
                    clipH = itemHeight - spriteSheet.frames[57].height
                        - spriteSheet.frames[51].height;
                    for (int cY = itemY + spriteSheet.frames[51].height;
                         cY <= itemY + itemHeight - spriteSheet.frames[57].height;
                         cY += spriteSheet.frames[54].height)
                        DrawUtil.drawFrameClipped(gl, spriteSheet, 54, false,
                            itemX, cY, clipX, clipY, clipW, clipH);

                    clipX = itemX + itemWidth - spriteSheet.frames[56].width;
                    clipY = itemY + spriteSheet.frames[53].height;
                    clipW = spriteSheet.frames[56].width;
                    clipH = itemHeight - spriteSheet.frames[59].height
                        - spriteSheet.frames[53].height;
                    for (int cY = itemY + spriteSheet.frames[53].height;
                         cY <= itemY + itemHeight - spriteSheet.frames[59].height;
                         cY += spriteSheet.frames[56].height)
                        DrawUtil.drawFrameClipped(gl, spriteSheet, 56, false,
                            itemX + itemWidth - spriteSheet.frames[56].width, cY,
                            clipX, clipY, clipW, clipH);

                    DrawUtil.drawFrame(gl, spriteSheet, 51, false, itemX, itemY);
                    DrawUtil.drawFrame(gl, spriteSheet, 53, false,
                        itemX + itemWidth - spriteSheet.frames[53].width, itemY);
                    DrawUtil.drawFrame(gl, spriteSheet, 57, false,
                        itemX, itemY + itemHeight - spriteSheet.frames[57].height);
                    DrawUtil.drawFrame(gl, spriteSheet, 59, false,
                        itemX + itemWidth - spriteSheet.frames[59].width,
                        itemY + itemHeight - spriteSheet.frames[59].height);
                }

                // Item label in the big font, inset 2 pixels on each side; the time elapsed since
                // stateTime drives the marquee.
                DrawUtil.drawMarqueeText(
                    gl,
                    items[i],
                    font,
                    (int)(timeNow - stateTime),
                    20,
                    true,
                    true,
                    itemX + 2,
                    itemY,
                    itemWidth - 4,
                    rowHeight);
            }
        }

        // Restores full-screen clipping so the caller's later drawing is not confined to the band.
        gl.setClip(0, 0, 128, 160);
        DrawUtil.setClip(0, 0, 128, 160);
    }

    /**
     * Sets the sprite frames for the bottom-corner icons; pass -1 to hide one.
     */
    public final void setIcons(int left, int right)
    {
        leftIcon = left;
        rightIcon = right;
    }

    /** Сбрасывает состояние меню */
    public final void reset(long timeNow)
    {
        // Clearing both results makes getSelectedValue and getSelection return -1, and then the
        // dialog starts closing.
        selectedIndex = -1;
        selection = -1;
        close(timeNow);
    }

    /**
     * Returns the frame set by setIcons for the bottom-right corner, or -1.
     */
    public final int getRightIcon(boolean forDraw)
    {
        return rightIcon;
    }

    /**
     * Возвращает значение, связанное с текущим элементом. Значения
     * выбиратся из массива itemValues в конструкторе. Метод
     * возвращает -1, если значений нет или меню было сброшено.
     * @return Значение выбранного пункта меню или -1
     */
    public final int getSelectedValue()
    {
        // The index check covers a reset menu; dialogs built without a menu have no itemValues and
        // also give -1.
        if (itemValues == null || selectedIndex < 0) return -1;
        return itemValues[selectedIndex];
    }

    /**
     * Возвращает результат взаимодействия с меню
     * (SELECT_OK или SELECT_CANCEL)
     * или -1, если вариантов выбора нет.
     */
    public final byte getSelection()
    {
        return selection;
    }

    /**
     * Возвращает true, если диалог полностью закрыт (т.е. анимации закрытия и
     * отрытия уже завершены и ничего рисовать не надо).
     * @return true, если диалог закрыт
     */
    public final boolean isClosed()
    {
        return state == CLOSED;
    }

    /**
     * Возвращает true, если диалог полностью открыт (т.е. анимация открытия
     * уже завершена и нужно рисовать только диалог)
     * @return true, если диалог открыт.
     */
    public final boolean isOpen()
    {
        return state == OPEN;
    }

    /**
     * Изменяет текущую позицию выбора (если меню состоит
     * из вариантов SDT_YES_NO). Если выбрано SELECT_OK,
     * то toggleSelection переключает на SELECT_CANCEL (и наоборот)
     */
    public final void toggleSelection()
    {
        // A dialog without options keeps -1, so this call has no effect on it.
        if (selection == SELECT_OK)
            selection = SELECT_CANCEL;
        else if (selection == SELECT_CANCEL)
            selection = SELECT_OK;
    }

    /**
     * Инициирует прокрутку вверх или вниз (объект, съедающий
     * события с кнопок, оповещает об этом диалог). Прокрутка
     * выполняется при следующей отрисовке.
     * @param down Если параметр имеет значение true, происходит
     *        прокрутка вниз, иначе вверх
     */
    public final void setScroll(boolean down)
    {
        // Only the sign is read by draw, which applies the step on the next frame.
        scrollDelta = (byte)(down ? 1 : -1);
    }

    /** Возвращает идентификатор диалога */
    public final int getId()
    {
        return id;
    }

    /** Открывает диалог */
    public final void open(long timeNow)
    {
        // Restarts the opening slide from slideBase at timeNow, whatever the current offset is.
        state = OPENING;
        stateTime = timeNow;
    }

    /**
     * Закрывает диалог. Диалог можно открыть снова
     * (перезагружать его в память не нужно).
     */
    public final void close(long timeNow)
    {
        // Starts the closing slide from slideTarget; draw switches to CLOSED once the offset falls
        // to 0. reset also ends here.
        state = CLOSING;
        stateTime = timeNow;
    }

    /**
     * Загружает ресурсы диалога из файлов
     */
    public static final void loadResources()
    {
        // The band grows from 0 to the full 160-pixel screen height.
        slideBase = 0;
        slideTarget = 160;

        // Must run before any dialog is constructed, because the constructor measures titles with
        // this font.
        font = new BitmapFont("gfx_fonts2.obj", "font_big.png", false, true);
        textFont = Fonts.small;
        rowHeight = MathUtil.percent(font.height, 150);
        // The sheet is acquired here and released in releaseResources.
        ResourceManager.acquire(spriteSheet = ResourceManager.loadSpriteSheet(
            "gfx.obj",
            "narezka.png"));

        // Layout values are shares of the 128x160 screen; the yes/no panel is shorter than the
        // list area to leave room for the option labels.
        panelX = MathUtil.percent(128, 1);
        panelY = MathUtil.percent(160, 15);
        panelWidth = MathUtil.percent(128, 98);
        listAreaHeight = MathUtil.percent(160, 65);
        buttonAreaHeight = MathUtil.percent(160, 55);

        upArrowX = MathUtil.percent(128, 48);
        upArrowY = MathUtil.percent(160, 87);
        downArrowX = MathUtil.percent(128, 48);
        downArrowY = MathUtil.percent(160, 92);
    }

    /**
     * Освобождает ресурсы диалога
     */
    public static final void releaseResources()
    {
        // Releases the big font's sheet and the dialog sheet; textFont is shared, so only its
        // reference is dropped. No dialog can be drawn again until loadResources runs.
        ResourceManager.release(font.sheet);
        textFont = null;
        font = null;

        ResourceManager.release(spriteSheet);
        spriteSheet = null;
    }

    /**
     * Current band height shared by all dialogs, for code that draws around the dialog.
     */
    public static int getSlideOffset()
    {
        return slideOffset;
    }
}
