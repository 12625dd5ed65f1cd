/*
 * Draws an animated dialog panel that opens from the vertical centre of a 176x208 screen and shows
 * a yes/no checkbox, paged text or a selectable list. load() must run before any Menu is built or
 * drawn, because it sets the shared fonts, sprite sheets, background and layout that the
 * constructors and draw() read. show() and hide() only record a state and a start time. draw(),
 * given the current time, advances the slide animation, applies pending scroll requests and paints
 * everything. Input goes in through setScrollRequest and toggleChecked, and results come out
 * through getChecked, getSelectedValue and the soft-key getters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sliding panel that shows a checkbox choice (CHOICE), paged text (INFO) or a scrolling list with
 * values (LIST). state: -1 new, 1 opening, 2 shown, 3 closing, 4 hidden.
 */
public final class Menu
{

	/**
	 * checked is -1 for a panel with no checkbox and 0 or 1 for the box state; NONE marks a LIST
	 * with no selected row, which getSelectedValue turns into -1.
	 */
	private static final byte UNCHECKED = -1, NONE = -1;
	/**
	 * Only the sign of scrollRequest is read, and draw resets it to 0, so several requests between
	 * two frames count as one step.
	 */
	private static final byte DOWN = 1, UP = -1;
	// режим списка выбора, режим описания для игрока, пункты меню для выбора
	public static final byte CHOICE = 1, INFO = 2, LIST = 3;
	/**
	 * scrollOffset is the first visible line or row, and leftCommand and rightCommand are sprite
	 * frame indices for the soft keys, with -1 meaning none.
	 */
	private int mode, scrollOffset, selectedIndex, scrollRequest, leftCommand, rightCommand;
    private int itemId, values[];
	/**
	 * state stays -1 until show(); stateTime is when the current state began.
	 */
	private byte state = -1, checked = UNCHECKED;
	private long stateTime;
	/**
	 * Measured once in the constructor so the title can be centred without measuring it on every
	 * frame.
	 */
	private short labelWidth;
	/**
	 * hint keeps the raw description until the first draw wraps it into items and sets it to null.
	 */
	private String label = null, hint;
	public static TextFont font;
	private static TextFont textFont;
	private static SpriteSheet sprites, frameSprites;
	private static Image background;
	private static int rowHeight, menuX, menuY, menuWidth, menuHeight, listHeight;
	private static int upArrowX, upArrowY, downArrowX, downArrowY;
	/**
	 * Static, so every Menu shares one current panel height, which runs from 0 when closed to
	 * slideTarget when open.
	 */
	private static int slideOffset;
	private static int slideStart, slideTarget;
	private String items[] = null;


    /**
     * Needs load() first because font.measure is called; a null label becomes empty, and draw
     * skips empty titles.
     */
    private Menu( int id, String label )
    {
    	itemId = id;
        leftCommand = rightCommand = -1;
        this.label = label != null ? label : "";
    	labelWidth = (short)font.measure( this.label );
    }
    
    /**
     * A question gives CHOICE with the box starting at 0; otherwise INFO with no box; an empty
     * description counts as none and leaves items empty.
     */
    public Menu( int id, String label, String desc, boolean question )
    {
        this(id, label );
        mode = question ? CHOICE : INFO;
        checked = question ? 0 : UNCHECKED;
        this.hint = ( desc != null && desc.length() == 0 ) ? null : desc;
        items = new String[0];
        scrollRequest = scrollOffset = 0;
    }

    /**
     * Both arrays are copied, so later changes by the caller do not affect the list; codes[i] is
     * the value returned for names[i], and the first row starts selected.
     */
    public Menu( int id, String label, int codes[], String names[] )
    {
        this( id, label );
        mode = LIST;
        items = null;
        hint = null;
        values = new int[codes.length];
        System.arraycopy( codes, 0, values, 0, codes.length );
        items = new String[names.length];
        System.arraycopy( names, 0, items, 0, names.length );
        scrollRequest = scrollOffset = 0;
        selectedIndex = 0;
    }
    
    public final void draw( Graphics g, long currTimeMillis )
    {
    	// обновим текущее показание сдвига
    	switch ( state ) {
    	case 1:
    		// Opens over 250 ms from 0 up to slideTarget.
    		slideOffset = Layout.interpolate( currTimeMillis, stateTime, 0, slideTarget, 250 );
    		// Landing on state 2 also restarts stateTime, which the LIST text scrolling measures
    		// from.
    		if ( slideOffset >= slideTarget ) { state = 2; stateTime = currTimeMillis; slideOffset = slideTarget; }
    		break;
    	case 3:
    		// Closes over 250 ms from slideTarget back to 0, then goes to state 4.
    		slideOffset = Layout.interpolate( currTimeMillis, stateTime, slideTarget, 0, 250 );
    		if ( slideOffset <= 0 ) { slideOffset = 0; state = 4; stateTime = currTimeMillis; }
    		break;
    	}
    	int height = slideOffset;
        // Subtraction binds tighter than the shift, so this is (208 - height) / 2, which centres
        // the panel: height 104 gives topY 52.
        int topY = 208 - height >> 1;

        // edges of the sliding panel
        Drawer.drawRow( g, sprites, 31, 0, 176, topY - sprites.frames[31].height );
        // The edge rows are drawn before the hidden check, so a closed panel still shows both rows
        // meeting at y 104.
        Drawer.drawRow( g, sprites, 31, 0, 176, topY + height );
        if ( state == 4 ) return;

        // Contents drawn after this appear only inside the current panel height; both clips are
        // put back to full screen at the end.
        g.setClip( 0, topY, 176, height );
        Drawer.setClip( 0, topY, 176, height );

        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();
    	// Centres the background, so a 160-pixel-wide image starts at x 8.
    	int bgx = 176 - bgWidth >> 1;
        int bgy = 208 - bgHeight >> 1;
        g.drawImage( background, bgx, bgy, Graphics.TOP | Graphics.LEFT );

        // draw title
        if ( label != null && label.length() > 0 )
            Drawer.drawText( g, bgx + (bgWidth >> 1) - (labelWidth >> 1),
                bgy + Layout.percent( bgHeight, 7 ) - (font.textHeight >> 1), label, font );

        // draw commands
        if ( leftCommand != -1 )
            Drawer.drawFrame( g, sprites, leftCommand, false, bgx + Levels.margin, 207 - sprites.frames[leftCommand].height );
        // Right-aligned against the margin, with its bottom edge on y 207 like the left key.
        if ( rightCommand != -1 )
            Drawer.drawFrame( g, sprites, rightCommand, false, bgx + bgWidth - Levels.margin - sprites.frames[rightCommand].width, 207 - sprites.frames[rightCommand].height );

        // panel under the text
        if ( mode == CHOICE || mode == INFO )
        	drawBox( g, frameSprites, menuX, menuY, menuWidth, mode == CHOICE ? listHeight : menuHeight,
        		1, 2, 3, 6, 5, 10, 11, 12, 13 );

        // checkbox with its captions
    	if ( mode == CHOICE ) {
            // The two captions are stacked in one column, and frame 73 marks the current choice.
            String buttons[] = { Resources.text( 2 ), Resources.text( 4 ) };
            int y = menuY + listHeight + 2;
            // When the box is not 0, the marker moves down one text line, beside the second
            // caption.
            if ( this.checked != 0 ) y += textFont.textHeight;

            // Two lines high, one for each caption.
            int bh = textFont.textHeight << 1;
            int bw, bw1;

            bw = textFont.measure( buttons[0] );
			bw1 = textFont.measure( buttons[1] );
			if ( bw < bw1 ) bw = bw1;

			int iconWidth = sprites.frames[73].width + 2;
			// Centres the marker plus the widest caption in the panel: menuWidth 120, bw 50 and
			// iconWidth 12 give an offset of 29.
			int iconX = menuX + ( menuWidth - bw - iconWidth >> 1 );
			Drawer.drawFrame( g, sprites, 73, false, iconX, y + ( textFont.textHeight - sprites.frames[73].height >> 1 ) );
			Drawer.drawLines( g, buttons, iconX + iconWidth, menuY + listHeight + 2, bw, bh,
			        textFont, 0, true, null );
        }
    	
        if ( mode == CHOICE || mode == INFO ) {
            if ( hint != null ) {
                // Wrapping happens once, at the first draw, with 8 pixels of padding on each side;
                // clearing hint makes later frames reuse the wrapped lines.
                items = textFont.wrap( hint, menuWidth - 16 );
                hint = null;
            }
        }

        if ( mode == CHOICE ) {
        	int textHeight = items.length * textFont.textHeight;
        	// Centres the wrapped text vertically inside the listHeight box, inside its 8-pixel
        	// padding.
        	int textY = menuY + 8 + ( listHeight - 16 - textHeight >> 1 );
        	Drawer.drawLines( g, items, menuX + 8, textY,
              menuWidth - 16, textHeight,
              textFont, scrollOffset, true, null );
        } else if ( mode == INFO ){
        	int totalTextHeight = items.length * textFont.textHeight;
        	int maxLinesDisplayed = items.length;
        	if ( totalTextHeight > menuHeight - 16 ) {
        		// The assignment inside the argument caps totalTextHeight at the visible area;
        		// frames 62 and 65 are the up and down arrows.
        		maxLinesDisplayed = Drawer.linesFitting( totalTextHeight = menuHeight - 16, textFont );
        		if ( scrollOffset != 0 ) Drawer.drawFrame( g, sprites, 62, false, upArrowX, upArrowY );
        		if ( scrollOffset + maxLinesDisplayed < items.length ) Drawer.drawFrame( g, sprites, 65, false, downArrowX, downArrowY );
        	}
        	
        	// Scrolls by whole pages after the arrows are drawn, so the arrows reflect the new
        	// offset one frame later. With 10 lines and 4 visible, down goes 0, 4, 8, then 12
        	// falls back to 8; up goes back to 0.
        	if ( scrollRequest < 0 ) {
        		scrollOffset -= maxLinesDisplayed;
        		if ( scrollOffset < 0 ) scrollOffset = 0;
        		scrollRequest = 0;
        	} else if ( scrollRequest > 0 ) {
        		scrollOffset += maxLinesDisplayed;
        		if ( scrollOffset >= items.length ) scrollOffset -= maxLinesDisplayed;
        		scrollRequest = 0;
        	}
        	// When the text was capped, the centring term is 0 and the text fills the box.
        	int textY = menuY + 8 + ( menuHeight - 16 - totalTextHeight >> 1 );
        	Drawer.drawLines( g, items, menuX + 8, textY,
              menuWidth - 16, totalTextHeight,
              textFont, scrollOffset, true, null );
        } else if (mode == LIST) {
        	// Rows have 2-pixel gaps between them: 5 rows of height 15 give 75 + 8 = 83.
        	int totalTextHeight = items.length * rowHeight + ( 2 * ( items.length - 1 ) );
        	int maxLinesDisplayed = items.length;
        	if ( totalTextHeight > menuHeight) {
        	    totalTextHeight = menuHeight;
        		// Counts each row together with one gap, adding 2 for the missing last gap:
        		// menuHeight 100 and rowHeight 15 give 102 / 17 = 6 rows.
        		maxLinesDisplayed = ( totalTextHeight + 2 ) / ( rowHeight + 2 );
        		if ( scrollOffset != 0 ) Drawer.drawFrame( g, sprites, 62, false, upArrowX, upArrowY );
        		if ( scrollOffset + maxLinesDisplayed < items.length ) Drawer.drawFrame( g, sprites, 65, false, downArrowX, downArrowY );
        	}
        	
        	// Moves the selection one row and keeps it inside the list, then scrolls only as far
        	// as needed to keep it visible: with 6 visible rows and offset 0, selecting row 6
        	// makes the offset 1.
        	if ( scrollRequest < 0 ) {
        		selectedIndex--;
        		if ( selectedIndex < 0 ) selectedIndex = 0;
        		if ( selectedIndex < scrollOffset ) scrollOffset = selectedIndex;
        		scrollRequest = 0;
        	} else if ( scrollRequest>0 ) {
        		selectedIndex++;
        		if ( selectedIndex == items.length) selectedIndex--;
        		if ( selectedIndex >= scrollOffset + maxLinesDisplayed )
        			scrollOffset = selectedIndex - maxLinesDisplayed + 1;
        		scrollRequest = 0;
        	}
        	
        	int listY = menuY + ( menuHeight - totalTextHeight >> 1 );
        	int elapsed = (int) ( currTimeMillis - stateTime );
        	// Stops at the end of the list or before a row would cross the bottom of the list
        	// area.
        	for ( int i = scrollOffset, rowY = listY; i < items.length && rowY + rowHeight <= listY + totalTextHeight; i++, rowY += rowHeight + 2 ) {
        		// the selected row uses its own frame
        		if ( i == selectedIndex )
        			drawBox( g, sprites, menuX, rowY, menuWidth, rowHeight, 4, 5, 6, 7, 8, 9, 48, 49, 50 );
        		else
        			drawBox( g, sprites, menuX, rowY, menuWidth, rowHeight, 51, 52, 53, 54, 55, 56, 57, 58, 59 );
        		// The text is inset 2 pixels on each side of the row frame and scrolls using the
        		// time since the state began.
        		Drawer.drawScrollingText( g, items[i], font, elapsed, 20, true, true, menuX + 2, rowY, menuWidth - 4, rowHeight );
        	}
        }
        // finally restore maximal clip rect
        g.setClip(0, 0, 176, 208);
        Drawer.setClip( 0, 0, 176, 208);
    }

    // draws a tiled frame: edges, filled center and corners
    static void drawBox( Graphics g, SpriteSheet sheet, int x, int y, int width, int height,
    		int topLeft, int top, int topRight, int left, int center, int right,
    		int bottomLeft, int bottom, int bottomRight )
    {
    	// top edge
    	int clipX = x + sheet.frames[topLeft].width;
    	// The clip covers only the space between the corners, so the last tile, which can overrun,
    	// is cut off there. With width 40, 8-pixel corners and 10-pixel tiles, tiles start at x+8,
    	// x+18 and x+28, and the third is clipped at x+32.
    	int clipW = width - sheet.frames[topRight].width - sheet.frames[topLeft].width;
    	for ( int i = x + sheet.frames[topLeft].width; i <= x + width - sheet.frames[topRight].width; i += sheet.frames[top].width )
    		Drawer.drawFrameClipped( g, sheet, top, false, i, y, clipX, y, clipW, sheet.frames[top].height );

    	// center
    	clipX = x + sheet.frames[left].width;
    	int clipY = y + sheet.frames[top].height;
    	clipW = width - sheet.frames[right].width - sheet.frames[left].width;
    	// The centre is tiled in two dimensions and clipped to the rectangle inside the four
    	// edges.
    	int clipH = height - sheet.frames[bottom].height - sheet.frames[top].height;
    	for ( int i = x + sheet.frames[left].width; i <= x + width - sheet.frames[right].width; i += sheet.frames[center].width )
    		for ( int j = y + sheet.frames[top].height; j <= y + height - sheet.frames[bottom].height; j += sheet.frames[center].height )
    			Drawer.drawFrameClipped( g, sheet, center, false, i, j, clipX, clipY, clipW, clipH );

    	// bottom edge
    	clipX = x + sheet.frames[bottomLeft].width;
    	clipY = y + height - sheet.frames[bottom].height;
    	clipW = width - sheet.frames[bottomRight].width - sheet.frames[bottomLeft].width;
    	for ( int i = x + sheet.frames[bottomLeft].width; i <= x + width - sheet.frames[bottomRight].width; i += sheet.frames[bottom].width )
    		Drawer.drawFrameClipped( g, sheet, bottom, false, i, y + height - sheet.frames[bottom].height, clipX, clipY, clipW, sheet.frames[bottom].height );

    	// left edge
    	clipY = y + sheet.frames[topLeft].height;
    	// The left and right edges run between the heights of their own top and bottom corners.
    	clipH = height - sheet.frames[bottomLeft].height - sheet.frames[topLeft].height;
    	for ( int j = y + sheet.frames[topLeft].height; j <= y + height - sheet.frames[bottomLeft].height; j += sheet.frames[left].height )
    		Drawer.drawFrameClipped( g, sheet, left, false, x, j, x, clipY, sheet.frames[left].width, clipH );

    	// right edge
    	clipX = x + width - sheet.frames[right].width;
    	clipY = y + sheet.frames[topRight].height;
    	clipH = height - sheet.frames[bottomRight].height - sheet.frames[topRight].height;
    	for ( int j = y + sheet.frames[topRight].height; j <= y + height - sheet.frames[bottomRight].height; j += sheet.frames[right].height )
    		Drawer.drawFrameClipped( g, sheet, right, false, x + width - sheet.frames[right].width, j, clipX, clipY, sheet.frames[right].width, clipH );

    	// corners
    	Drawer.drawFrame( g, sheet, topLeft, false, x, y );
    	// Corners are drawn last so they cover the ends of the edge tiles.
    	Drawer.drawFrame( g, sheet, topRight, false, x + width - sheet.frames[topRight].width, y );
    	Drawer.drawFrame( g, sheet, bottomLeft, false, x, y + height - sheet.frames[bottomLeft].height );
    	Drawer.drawFrame( g, sheet, bottomRight, false, x + width - sheet.frames[bottomRight].width, y + height - sheet.frames[bottomRight].height );
    }

    public final void setSoftKeys( int left, int right )
    {
	    leftCommand = left;
        rightCommand = right;
    }

    /**
     * Clears the selection and the box before closing, so getSelectedValue and getChecked both
     * report -1 afterwards.
     */
    public final void dismiss( long currTimeMillis )
	{
	    selectedIndex = NONE;
	    checked = UNCHECKED;
        hide(currTimeMillis);
	}

    public final int getRightCommand( boolean timeOutOccured )
    {
        return rightCommand;
    }

    public final int getSelectedValue()
    {
        // Gives -1 for CHOICE and INFO panels, which have no values, and after dismiss().
        return values != null && selectedIndex >= 0 ? values[selectedIndex] : -1;
    }

    public final byte getChecked()
    {
        return checked;
    }

    public final boolean isHidden()
    {
        return state == 4;
    }
    
    public final boolean isShown()
    {
        return state == 2;
    }
    
    public final void toggleChecked()
    {
    	// Only switches between 0 and 1, so an INFO panel's -1 stays unchanged.
    	if ( checked == 0 ) checked = 1;
    	else if ( checked == 1 ) checked = 0;
    }
    
    public final void setScrollRequest( boolean down )
    {
        // Applied and cleared by the next draw, not here.
        scrollRequest = down ? DOWN : UP;
    }
    
    public final int getItemId()
    {
    	return itemId;
    }
    
    public final void show( long currTimeMillis )
    {
    	// Opening always starts from height 0, whatever the shared offset is at that moment.
    	state = 1;
    	stateTime = currTimeMillis;
    }
    
    public final void hide( long currTimeMillis )
    {
    	state = 3;
    	stateTime = currTimeMillis;
    }

    public static final void load()
    {
    	slideStart = 0;
    	slideTarget = 208;
    	// Public and shared, because other classes draw with the big font too.
    	font = new TextFont( "gfx_fonts2.obj", "font_big.png", false, true );
    	// Borrowed from GameCanvas, which is why unload clears this reference without releasing
    	// it.
    	textFont = GameCanvas.font;
    	rowHeight = Layout.percent( font.textHeight, 150 );

    	// sprites for all menu graphics elements
        Resources.prepare( sprites = Resources.loadSpriteSheet( "gfx.obj", "narezka.png" ) );
        // sprites for main menu panel and all dialogs
        Resources.prepare( frameSprites = Resources.loadSpriteSheet( "gfx.obj", "narezka2.png" ) );
        background = null;
        background = Resources.loadImage( "back.jpg", true );

        // define layout boundaries
        int w = background.getWidth();
        int h = background.getHeight();
        // Every panel position below is a share of the centred background, so a different back.jpg
        // size moves the whole layout.
        int x = (176 - w) / 2;
        int y = (208 - h) / 2;
        menuX = x + Layout.percent(w, 12);
        menuY = y + Layout.percent(h, 15);
        menuWidth = Layout.percent(w, 76);
        menuHeight = Layout.percent(h, 65);
        listHeight = Layout.percent(h, 55);
        upArrowX = x + Layout.percent(w, 48);
        upArrowY = y + Layout.percent(h, 86);
        downArrowX = x + Layout.percent(w, 48);
        downArrowY = y + Layout.percent(h, 91);
    }

    public static final void unload()
    {
    	// The big font's sheet is released here because load created it.
    	Resources.release( font.sheet );
    	textFont = null;
    	font = null;

        Resources.release( sprites );
        sprites = null;

        Resources.release( frameSprites );
        frameSprites = null;

        background = null;
        Resources.releaseImage( "back.jpg" );
    }
    
    public static int getSlideOffset()
    {
    	// Exposes the shared panel height: 0 when closed and slideTarget when fully open.
    	return slideOffset;
    }
}
