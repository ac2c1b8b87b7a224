package unnamed;

public final class GameEngine implements Layout {

    public static final Object lock = new Object();

    // Flags
    public static boolean paused = false;
    public static boolean active = false;

    public static int frameCount;
    private static int state2;

    // Saved data [7 bytes]
    public static final byte[] dataBuf = new byte[7];

    // Input cursor
    public static int cursor;

    public static short[] itemFlags;
    public static int lastTick;
    public static int firstVisible;
    public static int itemLimit;
    public static int lastIndex;
    public static boolean dirty;

    public static int columnWidth;

    // Back buffer
    public static SpriteImage background;
    public static GraphicsWrapper graphics;

    public static int actionsLeft;
    public static int stageDuration;

    public static int selected = -1;
    public static int itemCount;

    public static int choice = -1;

    public static Bitmap font;

    // Loaded assets
    public static Object colorLight;
    public static Object colorDark;
    public static Object imgBackground;
    public static Object altFrame;
    public static Object fontObj;
    public static Object iconC;
    public static Object buffer;
    public static Object iconB;
    public static Object colorText;
    public static Object colorAccent;
    public static Object colorLabel;
    public static Object bottomImage;
    public static Object frame;
    public static Object iconNormal;
    public static Object iconSelected;
    public static Object dialogImage;
    public static Object frameImage;
    public static Object alertImage;
    public static Object imgShadow;
    public static Object iconE;
    public static Object iconHover;

    // Sprite engine data
    public static TileLayer[] sprites;

    // Color buffer for fast fills
    public static int[] colorBuffer = new int[Layout.screenWidth];

    // Clip rectangle
    public static int clipX;
    public static int clipY;
    public static int clipRight;
    public static int clipBottom;

    // Player array
    public static Player2[] players = new Player2[4];
    public static Player2 currentPlayer;
    public static int activeCount;
    public static int dirtyFlags;

    public static int actorCount;
    public static int[] animIndex;
    
    /** Queue rendering. */
    public static final void drawQueue(GraphicsWrapper g, int type, int x, int y) {
        int length = capacityOf( type );
        int px = x;
        int py = y;
        Object lastBithu = null;
        int spare1 = 0;
        int spare2 = 0;
        for ( int k=0; k<length; ++k ) {
            SpriteUnit card;
            if ( (card = currentPlayer.cardAt( type, k )) != null ) {
                byte data;
                int spriteIdx = indexFor(data = card.data[0], false, false);
                sprites[3].drawSlice( spriteIdx, px + 7, py, 0 );
                px += 4;
                py += 9;
            }
        }
    }
    
    
    /** Draw selection HUD. */
    public static final void drawHud(GraphicsWrapper g, int baseX, int baseY) {
        Bitmap icon = new Bitmap( "" );
        int span = (lastIndex - 1) * 19;
        int confH = Layout.halfWidthM;
        int cursorY = baseX - span / 2 + ( cursor - firstVisible ) * 19;
                
        TileLayer.setGraphics( g );
        ImageLoader.setGraphics( g );
        
        int textY = cursorY - 3;
        int reserved = 0;
        g.setClip( 0, cursorY - 8, Layout.screenWidth, 16 );
        sprites[12].paletteIndex = 0;
        sprites[12].drawSlice( 0, Layout.hudBarX, Layout.hudBarY, 0 );
        g.setClip( 0, 0, Layout.screenWidth, Layout.screenHeight );
        cursorY += baseY;
        textY += baseY;
        sprites[13].drawSlice( 8, confH, cursorY, 0 );
        // Bar segments on both sides
        for ( int __aZEl=0; __aZEl<=columnWidth; ++__aZEl) {
            sprites[13].drawSlice( 9, confH + 29 + __aZEl/2*4+2, cursorY, 0 );
            sprites[13].drawSlice( 9, confH - 29 - __aZEl/2*4-2, cursorY, 0 );
        }
        // Bar ends
        sprites[13].drawSlice( 10, confH + 29 + (columnWidth/2+1)*4, cursorY, 0 );
        sprites[13].drawSlice( 11, confH - 29 - (columnWidth/2+1)*4, cursorY, 0 );
        // Lines above and below the bar
        drawColorBar( g, 0x8099CFFF, 0, cursorY - 10, Layout.screenWidth, 1 );
        drawColorBar( g, 0x8099CFFF, 0, cursorY + 9, Layout.screenWidth, 1 );
        ImageLoader.selectFont( frame );
        ImageLoader.formatNumber( cursor, 0, icon );
        ImageLoader.drawText( icon, confH, textY, 3 );
        confH += ImageLoader.textWidth( icon )/2 + 10;
        sprites[8].drawSlice( 0, confH, cursorY - baseY, 0 );
    }
    
    /** Input handling. */
    public static final void handleInput() {
        int tempY = 0;        
        // tempY records that the state was not 3. It also keeps the itemFlags branch below from
        // running in that case.
        if ( peekState2() != 3 ) {
            tempY = 1;
            isKeyPressed( -1, -1 );
        }
        
        // Select item
        if ( 
              KeyCanvas.isHeld( 4144 ) ||
              isLocked( 6 ) ) {
            // The byte is written before saveStates() so that the new cursor value is stored.
            // Casting to byte keeps only the low 8 bits.
            dataBuf[0] = (byte) cursor;
            choice = cursor;
            
            // Save choices
            saveStates();
            
            ImageLoader.applyChoice( cursor );
            dirtyFlags |= 0xFFFF;
            
            // setState(4) only happens when peekState2() was not 3 at the start of this call.
            if ( tempY != 0 )
                setState( 4 );
        }
        
        // Step the cursor
        else if (KeyCanvas.isPressed( 33283 ) ||
              isAllowed( 96, false ) ) {
            int tempW = getItemCount();
            int tempV = ( KeyCanvas.isPressed( 513 ) || 
                    isLocked( 32 ) ) ? -1 : 1;
            int tempX = cursor;
            lastTick = frameCount;
            dirty = tempV == 1;
            // Adding tempW before the modulo keeps the result non-negative when stepping back from
            // 0, so 0 - 1 + 5 = 4 with five items. This relies on getItemCount() being above zero.
            cursor = ( cursor + tempV + tempW ) % tempW;
            // When the list is longer than Layout.scrollLimit, wrap-around is refused. If the
            // cursor jumped back while stepping forward, or the other way, it is restored and
            // nothing is marked dirty.
            if ( itemLimit > Layout.scrollLimit &&
                    ( (cursor < tempX && tempV > 0) ||
                    ( cursor > tempX && tempV < 0) ) ) {
                cursor = tempX;
                return;
            }
            
            dirtyFlags |= 0x0400;
            int tempZ = firstVisible;
            if ( cursor < firstVisible )
                firstVisible = cursor;
            // Keeps the cursor inside a window of lastIndex rows. Only one row is scrolled per
            // step, which is enough because the cursor moves by one.
            if ( firstVisible <= cursor - lastIndex )
                ++firstVisible;
            // Scrolling changes every visible row, so a full redraw is requested instead of the
            // single 0x0400 bit.
            if ( firstVisible != tempZ )
                dirtyFlags |= 0xFFFF;
        }
        
        // Activate one of the last entries of itemFlags
        else if (
                (KeyCanvas.isHeld( 524384 ) ||
                isAllowed( 3, false ) ) && tempY == 0 ) {
            // The last entry of itemFlags is picked for one key and the second-to-last for the
            // other. The value -1 marks an unused slot.
            short tempV = itemFlags[itemFlags.length -
                    (KeyCanvas.isPressed( 32 ) || 
                     isLocked( 2 ) ? 1 : 2 ) ];
            if ( tempV != -1 )
                handleKey( tempV );
        }
    }

    /** Clear screen. */
    public static final void clearBuffer() {
        graphics.setClip( 0, 0, Layout.screenWidth,
                Layout.screenHeight );
        graphics.setColor( 0x00000000 );
        graphics.fillRect( 0, 0, Layout.screenWidth,
                Layout.screenHeight );
    }
    
    
    
    private static void initGame () {
        background =
                ImageLoader.createImage( Layout.screenWidth, Layout.screenHeight );
        graphics = background.createGraphics();
        resetClip();
        initSprites();
        loadResources();
        lockSlots();
        initSpriteEngine();
        isKeyPressed( -1, -1 );
        // Preload core sprites
        try {
            DataReader.reset();
            loadSprite( 12 );
            loadSprite( 13 );
            loadSprite( 7 );
            loadSprite( 8 );
        } catch ( Exception e ) {}
        // A restored selection comes from dataBuf[0], the same byte that handleInput writes before
        // saveStates().
        if ( loadStates() )
            choice = dataBuf[0];
        choice = ImageLoader.validateChoice(choice);
        // A valid choice is folded to a negative code, -1-c, so that the single test below can
        // tell it apart. Then -1-(-1-c) turns it back into c. As written, that test is true
        // whenever choice was a valid value.
        if ( choice >= 0 )
            choice = -1-choice;
        ImageLoader.preload( 1 );
        ImageLoader.preload( 2 );
        ImageLoader.preload( 3 );
        if ( choice < 0 ) {
            choice = - 1 - choice;
            setState( 9 );
            loadScreen(11);
        } else {
            ImageLoader.applyChoice( choice );
            setState( 4 );
        }
        DataReader.reset();
    }
    
    private static void drawBackground ( GraphicsWrapper g ) {
        g.setClip( 0, 0, Layout.screenWidth, Layout.screenHeight );
        g.setColor( 0x344985 );
        g.fillRect( 0, 0, Layout.screenWidth, Layout.screenHeight );
    }
    
    private static void updateSplash () {
        try {
            if ( actionsLeft == 0 ) {
                selected = -1;
            } else if ( actionsLeft == 1 ) {
                releaseSprites();
            }
            if ( actionsLeft < stageDuration ) {
                loadSprite(0 + actionsLeft );
                // The shown name changes at 1/7, 3/7 and 5/7 of stageDuration. The loops re-roll
                // until the value differs from the previous one, giving an index from 49 to 64.
                if ( actionsLeft == stageDuration/7 )
                    selected = 49 + randomBelow( 16 );
                else if ( actionsLeft == 3 * stageDuration/7 ) {
                    int tmp = selected;
                    while ( selected == tmp )
                        selected = 49 + randomBelow( 16 );
                } else if ( actionsLeft == 5 * stageDuration/7 ) {
                    int tmp = selected;
                    while ( selected == tmp )
                        selected = 49 + randomBelow( 16 );
                }
            } else if ( actionsLeft < stageDuration+5 ) {
                selected = -1;
            } else if ( actionsLeft >= stageDuration+5 ) {
                selected = -1;
                DataReader.reset();
                System.gc();
                setState( 1 );
            }
            // The counter advances even on the tick that switches state. Any exception thrown
            // during the step also skips this increment, so the same step runs again.
            ++ actionsLeft;
        } catch (Exception e) {}
    }
    
    private static void drawLoading ( GraphicsWrapper g ) {
        TileLayer.setGraphics( g );
        ImageLoader.setGraphics( g );
        g.setClip( 0, 0, Layout.screenWidth, Layout.screenHeight );
        // Background
        g.setColor( 0x344985 );
        g.fillRect( 0, 0, Layout.screenWidth, Layout.screenHeight );
        // Draw square reveal
        int revealH = 50;
        // revealH stays at 50 while loading and changes only once actionsLeft reaches
        // stageDuration. At that point (stageDuration - actionsLeft) is zero or negative, so
        // subtracting it makes the square taller by (screenHeight-50)/5 per tick.
        if ( actionsLeft >= stageDuration )
            revealH -= (stageDuration - actionsLeft) *
                    (( Layout.screenHeight - 50 ) / 5);
        int sqY     = ( Layout.screenHeight - revealH ) / 2;
        // Drawing white square
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, sqY, Layout.screenWidth, revealH );
        // 2 lines
        g.fillRect( 0, sqY-3-2, Layout.screenWidth, 2 );
        g.fillRect( 0, sqY+revealH+3, Layout.screenWidth, 2 );
        // Progress Bar
        if ( actionsLeft <= stageDuration ) {
            g.setColor( 0xD6D6D6 );
            g.fillRect( 0, Layout.halfHeightMinus11, Layout.screenWidth, 11 );
            // Progress width in proportion to the loaded count, for example 3 of 6 loaded on a
            // 240-wide screen gives 120. stageDuration must not be zero.
            int redWidth = actionsLeft * Layout.screenWidth / stageDuration;
            g.setColor( 0xD90202 );
            g.fillRect( 0, Layout.progressBarY, redWidth, 7 );
            ImageLoader.selectFont( iconNormal );
            drawImage( 8, Layout.screenWidth / 2, Layout.loadingTextY, 0x11 );
        }
        // Draw selected icon
        drawSelectedItem( g );
    }

    private static void advanceLoading () {
        // In state 19, this step only waits for the counter to reach stageDuration. Nothing is
        // loaded here.
        if ( state2 == 19 ) {
            if ( actionsLeft >= stageDuration ) {
                DataReader.reset();
                System.gc();
                setState( 9 );
                loadScreen(1);
            }
        } else {
            // Loading
            if ( actionsLeft < stageDuration ) {
                try {
                    // Loads one sprite slot per tick, starting at 15. A failed load is ignored and
                    // the count still advances.
                    loadSprite(15+actionsLeft );
                } catch (Exception e) {}
                ++ actionsLeft;
            } else {
                loadSettings();
                DataReader.reset();
                System.gc();
                setState( 9 );
                loadScreen(1);
            }
        }
    }
    
    
    public static final void drawSelectedItem( GraphicsWrapper g ) {
        if ( selected < 0)
            return;
        ImageLoader.selectFont( iconSelected );
        Bitmap b = ImageLoader.getText( selected , (Bitmap) null );
        short[] sizeS = ImageLoader.wrapText( b, null,
                Layout.widthMinus30, (short)124 );
        ImageLoader.drawLines( b, sizeS, 1, sizeS[0], Layout.halfWidthK, Layout.bottomTrim, 3 );
        int h = (ImageLoader.lineHeight() * sizeS[0] );
        // The extra image is drawn only when the wrapped text block, centred on bottomTrim, leaves
        // room above it past halfHeightPlus50.
        if ( (Layout.bottomTrim-h/2-3) >
            Layout.halfHeightPlus50 )
            drawImage( 48, Layout.halfWidthK,
                Layout.halfHeightPlus50, 17 );
    }
    
    
    /** Utilities. */
    public static final void loadResources() {
        byte[] bytes;
        itemCount = ImageLoader.readCount( bytes = DataReader.readBytes(0) );
        font = new Bitmap( "" );
        byte[] palette = DataReader.readBytes(2);
        Object type = ImageLoader.createMappedFont(
            DataReader.readBlock( 3 ), palette);
        ImageLoader.selectFont( type );
        Object entryFont = ImageLoader.createFont(
            DataReader.readEntry(3,4));
        Object type2 = ImageLoader.createFont(
            DataReader.readEntry(3,5));
        Object bitmap = ImageLoader.createFont(
            DataReader.readEntry(3,6));
        Object playing = ImageLoader.createFont(
            DataReader.readEntry(3,7));
        byte[] drawingColor = DataReader.readBytes(8);
        Object vibrate;
        iconE = vibrate = ImageLoader.createMappedFont(
            DataReader.readBlock( 9 ),
            drawingColor);
        // Loaded
        colorLight = type2;
        colorDark = type2;
        buffer = entryFont;
        iconB = entryFont;
        imgBackground = type;
        altFrame = bitmap;
        fontObj = type;
        iconC = type;
        colorText = entryFont;
        colorAccent = bitmap;
        colorLabel = vibrate;
        bottomImage = type2;
        iconNormal = type2;
        iconSelected = type;
        dialogImage = playing;
        frame = type2;
        iconHover = type;
        frameImage = fontObj;
        alertImage = altFrame;
        imgShadow = type2;
    }
    
    public static final void drawImage(int key, int x, int y, int flags) {
        ImageLoader.drawText( ImageLoader.getText( key , font), x, y, flags );
    }
    
    public static final void drawImageLocked(int key, int x, int y, int flags, Object img) {
        ImageLoader.selectFont( img );
        ImageLoader.drawText( ImageLoader.getText( key , font), x, y, flags );
    }
    
    public static final void drawImageFrom(Bitmap b, int x, int y, int flags) {
        ImageLoader.drawText( b, x, y, flags );
    }
    
    public static final void drawImageFromLocked(Bitmap b, int x, int y, int flags, Object img) {
        ImageLoader.selectFont( img );
        ImageLoader.drawText( b, x, y, flags );
    }
    
    public static final void drawSpriteAt(int key, int x, int y, int width, int flags, Object img) {
        drawSpriteFromLocked( ImageLoader.getText(key,font),
                x,y,width,flags,img);
    }
    
    public static final void drawSpriteFromLocked(Bitmap b, int x, int y, int width,
            int flags, Object img) {
        ImageLoader.selectFont( img );
        drawTextRow( b, x, y, width, flags );
    }
    
    public static final void drawTextRow(Bitmap b, int x, int y, int width, int flags) {
        short[] sizeS = ImageLoader.wrapText( b, null,
                width, (short)124 );
        ImageLoader.drawLines( b, sizeS, 1, sizeS[0], x, y, flags );
    }
    
    /** Engine common routines. */
    public static final void initSprites() {
        // Sprite ids used with loadSprite must lie between 0 and 22.
        sprites = new TileLayer[23];
    }
    
    public static final void loadSprite(int id) throws Exception {
        // Loading is lazy and happens once. A slot that is already filled is kept, and loading is
        // repeated only after the slot is cleared.
        if ( sprites[id] == null )
            sprites[id] = new TileLayer( id );
    }
    
    public static final void resetClip() {
        setClip( 0,0, Layout.screenWidth,Layout.screenHeight );
    }

    public static final void resetClipSmall() {
        setClip( 0,0, Layout.fullWidth,Layout.fullHeight );
    }
    
    public static final void setClip( int x, int y, int width, int height ) {
        clipX = x;
        clipY = y;
        // The clip is kept as edges, right and bottom, not as width and height, and those edges
        // are what get passed on to the graphics object.
        clipRight = clipX + width;
        clipBottom = clipY + height;
        graphics.setClip( clipX, clipY, clipRight, clipBottom );
    }
    
    public static final void resetClipFull( ) {
        setClip( 0, 0, Layout.screenWidth, Layout.screenHeight );
        // This leaves an inverted box, left past right and top past bottom, so the first
        // expandClip call takes that rectangle's own edges.
        clipX = Layout.screenWidth;
        clipY = Layout.screenHeight;
        clipRight = 0;
        clipBottom = 0;
    }
    
    public static final void expandClip( int x, int y, int w, int h ) {
        int right = x + w;
        int bottom = y + h;
        // The box only ever grows here. Once resetClipFull has run, the union starts from nothing.
        if ( clipX > x )
            clipX = x;
        if ( clipY > y )
            clipY = y;
        if ( clipRight < right )
            clipRight = right;
    
        if ( clipBottom < bottom )
            clipBottom = bottom;
    }
    
    public static final void fillIntArray( int[] arr, int val ) {
        int length         = arr.length;
        // An empty array is left as it is, and the loop below never runs for it.
        if ( length > 0 )
            arr[0] = val;
        // Doubling fill: each pass copies the already-filled prefix onto the next block, so the
        // filled length goes 1, 2, 4, 8 and the loop needs about log2(length) copies. For length 5
        // the copies are 1 element at i=1, 2 at i=2, then min(5-4, 4)=1 at i=4.
        for ( int i=1; i<length; i+=i )
            System.arraycopy( arr, 0, arr, i,
                    ( ( length -   i ) <   i ) ?
                    ( length -   i ) :     i );
    }
    
    public static final void drawColorBar( GraphicsWrapper g, int color, int x, int y, int w, int h ) {
        // Draw rect
        fillIntArray( colorBuffer, color );
        for ( int i=0; i<h; ++i )
            g.drawRGB(colorBuffer, 0,Layout.screenWidth,x,y+i, w,1, true);
    }
    
    public static final int[] setRect( int[] rect, int x, int y, int w, int h ) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + w;
        rect[3] = y + h;
        return rect;
    }
    
    public static final void unionRect( int[] ret, int[] rect1, int[] rect2 ) {
        ret[0] = Math.min( rect1[0], rect2[0] );
        ret[1] = Math.min( rect1[1], rect2[1] );
        ret[2] = Math.max( rect1[2], rect2[2] );
        ret[3] = Math.max( rect1[3], rect2[3] );
    }
    
    public static final short[] readShorts( DataReader reader, int length, short[] arr, int off ) {
        if ( arr == null )
            arr = new short[length];
        try {
            for ( int i=0; i<length; ++i )
                arr[i] = reader.readShort();
            return arr;
        } catch ( Exception e ) {}
        return null;
    }

    /** Quick sort algorithm. */
    public static final void quickSort( byte[] tags, SpriteUnit[] card, int[] z, int left, int right ) {
        int __l = left;
        int __r = right;
        // Ranges with fewer than two elements end the recursion. z holds the sort keys, and either
        // tags or card (when tags is null) is swapped along with it, so the pairs stay aligned.
        if (right - left >= 1) {
            int pivot = z[left];
            do {
                while ((z[__l] <= pivot) && (__l <= right) 
                        && (__r > __l)) {
                    ++__l;
                }
                while ((z[__r] > pivot) && (__r >= left) 
                        && (__r >= __l)) {
                    --__r;
                }
                if (__r > __l) {
                    swapInts( z, __l, __r);
                    if ( tags == null )
                        swapCards( card, __l, __r );
                    else
                        swapBytes( tags, __l, __r);
                }
            } while (__r > __l);
            if ( tags == null )
                swapCards( card, left, __r );
            else
                swapBytes( tags, left, __r );
            // Moves the pivot from left into its final slot __r. Each side is then sorted without
            // it.
            swapInts( z, left, __r );
            quickSort( tags, card, z, left, __r - 1);
            quickSort( tags, card, z, __r + 1, right);
        }
    }
    
    /** AI Core. */
    public static final int scoreMove( int move, int AIMode, Player2 p, boolean commit ) {
        if ( AIMode == 0 )
            return scoreCandidate( move, p, commit );
        else if ( AIMode == 1 )
            return scoreAction( move, p );
        return scoreBase( move, p );
    }
    
    
    public static final int scoreAction( int move, Player2 p ) {
        int pBlockCount;
        int changeCount;
        int baseScore = widthOf(move);
        switch( typeOf( move ) ) {
            case 0: {
                int shark = slotOf(move);
                // Count toward a full set of four: the copies already gone from capacityOf plus
                // the ones the player holds, capped at 4. Only a complete set adds countFor<<8,
                // which outweighs the count<<4 term.
                pBlockCount = 4 - capacityOf( shark ) + p.countByType[shark];
                int sharkScore = 0;
                if ( pBlockCount >= 4 ) {
                    pBlockCount = 4;
                    sharkScore = countFor( shark, capacityOf( shark ), 0 );
                }
                // The constant 20, or 24 for type 1, ranks the kinds against each other. The
                // shifts keep the set bonus, count and width in separate magnitude bands.
                changeCount = 20 + (pBlockCount<<4)+baseScore + (sharkScore<<8);
            } return changeCount;
            case 1: {
                int shark = slotOf(move);
                pBlockCount = 4 - capacityOf( shark ) + p.countByType[shark];
                int sharkScore = 0;
                if ( pBlockCount >= 4 ) {
                    pBlockCount = 4;
                    sharkScore = countFor( shark, capacityOf( shark ), 0 );
                }
                changeCount = 24 + (pBlockCount<<4)+baseScore + (sharkScore<<8);
            } return changeCount;
            case 3:
            case 4:
            case 5:
            case 6:
                return baseScore;
            
            case 7: {
                // A value of -1 scores the move by width alone, and -2 scores it as 0.
                int shark = tokenValue(move);
                if ( shark == -1 )
                    return baseScore;
                else if ( shark == -2 )
                    changeCount = 0; 
                else {
                    shark = tokenAt(move);
                    pBlockCount = 4 - capacityOf( shark ) + p.countByType[shark];
                    int sharkScore = 0;
                    if ( pBlockCount >= 4 ) {
                        pBlockCount = 4;
                        sharkScore = countFor( shark, capacityOf( shark ), 0 );
                    }
                    switch ( subtypeOf(move) ) {
                        case 8:
                            changeCount = 1+
                                (pBlockCount<<4)+(sharkScore<<8);
                            break;
                        case 9:
                            changeCount = (pBlockCount<<4)+(sharkScore<<8);
                            break;
                        default:
                            changeCount = 0;
                    }
                }
            } return changeCount;
        }
        return 0;
    }
    
    
    public static final int scoreCandidate( int move, Player2 p, boolean commit ) {
        int score;
        int puddingCode = typeOf(move);
        // With forcedFlag set, only types 0 to 2 may score.
        if ( p.forcedFlag &&
                puddingCode != 0 &&
                puddingCode != 1 &&
                puddingCode != 2 )
            return 0;
        // Types 4, 5 and 6 skip the canPlay check.
        if ( puddingCode != 6 && puddingCode != 4 && puddingCode != 5 ) {
            if ( !p.canPlay(move , true) )
                return 0;
        }
        int nMoves = widthOf(move );
        switch ( puddingCode ) {
            case 7: {
                if ( subtypeOf(move) == 8 )
                    return p.rule[9];
                return p.rule[10];
             }

            case 6: {
                int hp = nMoves;
                // Widths above 5 share the last rule entry, so rule[0..5] map widths 1 to 6 and
                // above.
                if ( hp > 5 ) hp = 6;
                score = p.rule[0+hp-1];
                if ( p.isDefending() )
                    score = nMoves;
            }
            return score;
            case 2: {
                puddingCode = p.chooseSlot( move, true );

                // Only a committing call writes the chosen slot back into the move.
                if ( commit )
                    setValueAt( move, puddingCode );
                score = 4 - capacityOf(puddingCode) + p.countByType[puddingCode];
            }
            return p.rule[8]+(score << 4);

            case 1: {
                int surgesHP = p.chooseSlot( move, true);
                if ( surgesHP == -1 )
                    return 0;
                score = 4 - capacityOf( surgesHP )
                    + p.countByType[surgesHP];
                if ( commit  &&  surgesHP != slotOf(move) )
                    setValueAt( move, -1 );
            }
            return p.rule[7]+((score << 4) + nMoves);
            case 0: {
                int mode = slotOf(move);
                int motorinaScore = p.bonusFor( mode, move );
                score = 4 - capacityOf(mode) + p.countByType[mode] + motorinaScore;
                if ( score > 4 ) score = 4;
            }
            return p.rule[6]+((score << 4) + nMoves);
            
            case 3: {
                int level = subtypeOf( move );
                switch ( level ) {
                    case 0: {
                        // Scores 0 once the hand would exceed 6 + kanCount.
                        if ( (p.handSize + 1) > (7+p.kanCount-1) )
                            score = 0;
                        else {
                            score = p.rule[18];
                        }
                    } break;
                    case 1: {
                        score = 0;
                        int speedX = 0;
                        for (int k=0; k<4; ++k) {
                                if (k != p.roundWind && players[k].active) {
                                players[k].distributeScores( 2 );
                                speedX += 2 - Player2.bestScore;
                            }
                        }
                        // The threshold is two points per other active player. In rule set 0 it is
                        // instead the active count, with a minimum of 2.
                        int speedP = (activeCount-1) * 2;
                        if ( p.ruleIndex == 0 ) {
                            speedP = 2;
                            if ( activeCount == 3 )
                                speedP = 3;
                            else if ( activeCount == 4 )
                                speedP = 4;
                        }
                        if ( speedX < speedP ) 
                            score = 0;
                        else score = p.rule[13] + speedX;
                    } break;
                    case 2: {
                        int canSpeedY = -1;
                        int speedX = 0;
                        int eow = 0;
                        for ( int i=0; i<4; ++i) {
                            if (i != p.roundWind && players[i].active) {
                                players[i].distributeScores( 5 );
                                int movePoints;
                                if ( (movePoints = 5 - Player2.bestScore) > canSpeedY )
                                    canSpeedY = movePoints;
                            }
                        }
                        int speedP = ( p.ruleIndex == 0 ) ? 3 : 4;
                        if ( canSpeedY < speedP )
                            score = 0;
                        else score = p.rule[14] + canSpeedY;
                    } break;
                    case 3: {
                        score = p.rule[16];
                    } break;
                    case 4: {
                        SpriteUnit sm;
                        if ((sm = pickLowest( p )) == null) {
                            score = 0;
                            break;
                        }
                        // Compares the lowest unit's score with the target's. The recursive calls
                        // pass commit=false so that they don't alter the move.
                        int nMoveN = scoreCandidate( sm.data[0], p , false );
                        sm = pickForTarget( p );
                        if ( sm == null )
                            score = 0;
                        else if ( (scoreCandidate( sm.data[0], p, false ) > nMoveN) )
                            score = p.rule[17];
                        else score = 0;
                    } break;
                    case 5: {
                        score = p.rule[15];
                    } break;
                    default:
                        score = 0;
                }
            }
            return score;
            case 4: {
                short mw1 = pairs[move][1];
                short mw2 = pairs[move][2];
                int midScore = 0;
                score = p.dragonCount;
                // The shift exponent is capped at kanCount-1, so each doubling of the base value
                // is limited.
                if ( score > (p.kanCount-1) )
                    score = p.kanCount-1;
                int count1 = p.countMatching( mw1, false, true );
                int count2 = p.countMatching( mw2, false, true );
                int pnk1 = countFor( mw1, count1, 0 );
                int nTurn1 = countFor( mw2, count2, 0 );
                if ( pnk1 == 0 && nTurn1 == 0 )
                    score = 0;
                else {
                    if ( score > 0 ) {
                        pnk1 = pnk1<<score;
                        nTurn1 = nTurn1<<score;
                    }
                    int speedX = 0;
                    int speedY = 0;
                    for ( int i=0; i<4; ++i) {
                        if (i != p.roundWind && players[i].active) {
                            if (pnk1 != 0) {
                                players[i].distributeScores( pnk1 );
                                speedX += pnk1 - Player2.bestScore;
                            }
                            if (nTurn1 != 0) {
                                players[i].distributeScores( nTurn1 );
                                speedY += nTurn1 - Player2.bestScore;
                            }
                        }
                    }
                    midScore = pnk1;
                    score = nTurn1;
                    midScore *= (activeCount-1);
                    score *= (activeCount-1);
                    if ( p.ruleIndex == 0 ) {
                        // Halving is skipped when it would bring a value to zero.
                        if ( midScore>>1 > 0 )
                            midScore >>= 1;
                        if ( score>>1 > 0 )
                            score >>= 1;
                    }

                    if ( speedX != 0 &&
                            speedX >= speedY &&
                            speedX >= midScore ) {
                        // Both winning branches reset the move's value only when the chosen pair
                        // slot differs from its current slot. They do this even though commit is
                        // not checked.
                        if ( pairs[move][1] !=  slotOf(move) )
                            setValueAt( move, -1 );
                        return p.rule[11] + speedX;
                    }

                    if ( speedY != 0 && speedY >= nTurn1*score ) {
                        if ( pairs[move][2] !=  slotOf(move) )
                            setValueAt( move, -1 );
                        return p.rule[11] + speedY;
                    }
                    score = 0;
                }
            } break;
            case 5: {
                int bestTile = 0;
                int speedY = 0;
                int maxGang = 0;
                int topGang = 0;
                int gangScore = 0;
                score = p.dragonCount;
                if ( score > (p.kanCount-1) )
                    score = p.kanCount-1;
                // Find the strongest slot among the first 10
                for ( int i=0; i<10; ++i) {
                    if ((gangScore = countFor( i, p.countMatching( i, false, true ), 0 )) != 0) {
                        if ( score > 0 )
                            gangScore = gangScore<<score;
                        if (gangScore > topGang) {
                            bestTile = i;
                            topGang = gangScore;
                        }
                    }
                }
                for ( int i=0; i<4; ++i) {
                    if (i != p.roundWind && players[i].active) {
                        players[i].distributeScores( topGang );
                        int margin;
                        if ((margin = topGang-Player2.bestScore) > maxGang)
                            maxGang = margin;
                    }
                }
                if ( maxGang > 0 ) {
                    setValueAt( move, bestTile );
                    if ( maxGang != 0 )
                        return p.rule[12] + maxGang;
                }
            }
            return 0;
            default:
                score = 0;
        }

        return score;
    }

    public static final int scoreBase( int move, Player2 p ) {
        int score;
        int nMoves = widthOf(move);
        switch ( typeOf(move) ) {
            case 0: {
                int slot = slotOf(move);
                // The fallback scores use base 256 and 512, so type 1 always ranks above type 0,
                // which ranks above type 6.
                score = 4 - capacityOf(slot)+p.countByType[slot];
                score = 256 + (score<<4) + nMoves;
            }
            return score;
            case 1: {
                short mw1 = pairs[move][1];
                short mw2 = pairs[move][2];
                int ds1 = 4 - capacityOf(mw1)+p.countByType[mw1];
                int ds2 = 4 - capacityOf(mw2)+p.countByType[mw2];
                if (ds1 > ds2) {
                    score = 512 + (ds1 << 4) + nMoves;
                } else score = 512 + (ds2 << 4) + nMoves;
            }
            return score;
            case 6: {
                score = 0;
                score += nMoves;
            }
            return score;
        }
        return 0;
    }
    
}
