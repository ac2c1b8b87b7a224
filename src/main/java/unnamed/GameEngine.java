package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.util.Random;

public final class GameEngine implements Layout
{
	/** Monitor shared by the pause and resume handlers. */
	public static final Object			lock						= new Object();
	public static boolean				paused						= false;
	/** True when the last update switched state; paint skips drawing for that frame. */
	public static boolean				active						= false;
	public static int					frameCount;
	public static int					actionCounter;
	private static int					pendingSelect;
	private static int					baseCursor;
	private static int					baseCount;
	private static int					state2;

	private static long					currentTime;
	private static long					stateStartTime;

	private static int					animTimer;
	public static int					state;
	public static int					lastState;
	public static int					stackDepth2;

	public static int[]					actionStack					= new int[ 50 ];
	public static int[]					eventQueue					= new int[ 50 ];
	public static short					lastKeyCode					= ( short )0;
	public static boolean				confirmed					= false;
	public static int					pageStart;
	public static boolean				inEditMode					= false;
	public static int					optionColumn				= 1;

	public static int					bonusTimer					= 0;
	public static int					midSlot						= 0;

	public static int					optionSlotC					= 0;

	public static AssetLoader			background2;
	public static final short[][]		animTable					= { { 24609, 36, 37, 30, -1, 5 }, { 16, 14, 15, 29, 11, 17, 25, 26, 12, 2, 5 }, { 20, 21, 8237, 15, 3, 5 }, { 22, 18, 10, 17, 3, 5 }, { -1, 3, -1 }, { -1, 3, -1 },
		new short[ 0 ], { 13, 17, 25, 12, 2, 35, 3, 5 }, { 24610, 36, 37, 30, 3, 5 }, { 24607, 36, 37, 30, 3, 5 }, { 24622, 36, 37, 30, 3, 5 }, { 24623, 3, 5 } };

	public static final byte[]			dataBuf						= new byte[ 7 ];

	public static int					playerIndex;
	public static int					cursor;

	public static short[]				shortTable;
	public static int					itemFlags;
	public static int					lastTick;
	public static int					firstVisible;
	public static int					itemLimit;
	public static boolean				dirty;
	public static int					columnWidth;
	public static int					columnHeight;

	public static int					stackDepth;

	public static int[]					cursorX						= new int[ 12 ];
	public static int[]					cursorY						= new int[ 12 ];
	public static byte[]				itemFlags2					= new byte[ 4 ];
	public static int					scrollSteps					= 0;
	public static boolean				allFit						= true;
	public static int					comboCount;
	public static int					visibleLines;
	public static int					contentHeight;
	public static int					extraHeight;
	public static boolean				editingA					= false;
	public static boolean				attackLocked				= false;

	public static SpriteImage			background;
	public static GraphicsWrapper		graphics;
	public static GraphicsWrapper		bufferCanvas;
	public static int					actionsLeft;
	public static int					stageDuration;
	public static int					selected					= -1;
	public static int					itemCount;
	public static int					choice						= -1;

	public static Bitmap				font;

	public static Object				colorLight;
	public static Object				colorDark;
	public static Object				imgBackground;
	public static Object				altFrame;
	public static Object				fontObj;
	public static Object				iconC;
	public static Object				buffer;
	public static Object				iconB;
	public static Object				colorText;
	public static Object				colorAccent;
	public static Object				colorLabel;
	public static Object				bottomImage;

	public static Object				frame;
	public static Object				iconNormal;
	public static Object				iconSelected;
	public static Object				dialogImage;
	public static Object				frameImage;
	public static Object				alertImage;
	public static Object				imgShadow;
	public static Object				iconHover;
	public static Object				iconE;

	public static TileLayer[]			sprites;

	public static Random				random						= new Random();

	public static int[]					slotFlags					= new int[ 4 ];

	public static int[]					colorBuffer					= new int[ Layout.screenWidth ];
	public static int					clipX;
	public static int					clipY;
	public static int					clipRight;
	public static int					clipBottom;
	public static final byte[][]		itemTable					= { { 1, 0 }, { 2, 1 }, { 3, 2 }, { 4, 3 }, { 5, 4 }, { 10, 5 } };
	public static final short[][]		pieceTable					= { { 0, 2, 202, 203, 1, -1, -1 }, { 1, 3, 204, 205, 2, -1, -1 }, { 2, 4, 206, 207, 3, 225, -1 }, { 3, 5, 208, 209, 3, 226, -1 }, { 4, 6, 210, 211, 3, 227, -1 }, { 5, 7, 212, 213, 5, 228, 232 }, { 6, 8, 214, 215, 4, 229, -1 }, { 7, 9, 216, 217, 1, 230, -1 }, { 8, 0, 218, 219, 3, -1, -1 },
		{ 9, 1, 220, 221, 4, -1, -1 } };
	public static final short[][]		moveTable					= { { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 1 }, { 6, 1 }, { 6, 1 }, { 6, 1 }, { 6, 1 }, { 6, 2 }, { 6, 2 }, { 6, 2 }, { 6, 3 }, { 6, 3 }, { 6, 3 }, { 6, 4 }, { 6, 4 }, { 6, 5 }, { 0, 0, 170, 1 }, { 0, 0, 171, 1 }, { 0, 1, 172, 1 }, { 0, 1, 173, 1 }, { 0, 1, 174, 1 }, { 0, 2, 177, 2 }, { 0, 2, 178, 2 },
		{ 0, 2, 179, 2 }, { 0, 3, 180, 2 }, { 0, 3, 181, 2 }, { 0, 3, 182, 2 }, { 0, 4, 187, 3 }, { 0, 4, 188, 3 }, { 0, 4, 189, 3 }, { 0, 5, 190, 3 }, { 0, 5, 191, 3 }, { 0, 5, 192, 3 }, { 0, 6, 193, 4 }, { 0, 6, 194, 4 }, { 0, 6, 195, 4 }, { 0, 7, 196, 4 }, { 0, 7, 197, 4 }, { 0, 8, 175, 2 }, { 0, 8, 176, 2 }, { 0, 9, 183, 2 }, { 0, 9, 184, 2 },
		{ 0, 9, 185, 2 }, { 0, 9, 186, 2 }, { 1, 0, 1, 1, 0 }, { 1, 2, 3, 2, 1 }, { 1, 2, 3, 2, 1 }, { 1, 4, 5, 3, 2 }, { 1, 4, 5, 3, 2 }, { 1, 6, 7, 4, 3 }, { 1, 9, 8, 2, 4 }, { 1, 1, 9, 4, 5 }, { 1, 6, 9, 4, 6 }, { 2 }, { 2 }, { 4, 0, 1, 0 }, { 4, 0, 1, 0 }, { 4, 2, 3, 1 }, { 4, 2, 3, 1 }, { 4, 4, 5, 2 }, { 4, 4, 5, 2 },
		{ 4, 6, 7, 3 }, { 4, 6, 7, 3 }, { 4, 9, 8, 4 }, { 4, 9, 8, 4 }, { 5 }, { 5 }, { 5 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 1 }, { 3, 1 }, { 3, 1 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 3 }, { 3, 3 }, { 3, 3 }, { 3, 4 }, { 3, 4 }, { 3, 4 }, { 3, 5 }, { 3, 5 }, { 3, 6 }, { 3, 6 }, { 3, 6 }, { 3, 7 }, { 3, 7 }, { 7, 8 }, { 7, 8 }, { 7, 8 }, { 7, 9 },
		{ 7, 9 } };
	public static final byte[][]		meldTable					= { { 2, 0, 1, 2, 0, 0 }, { 3, 0, 1, 2, 3, 0 }, { 3, 0, 1, 2, 4, 0 }, { 3, 0, 1, 3, 5, 0 }, { 3, 0, 2, 3, 6, 0 }, { 3, 0, 2, 4, 6, 0 }, { 3, 0, 2, 4, 7, 0 }, { 2, 0, 3, 8, 0, 0 }, { 2, 0, 1, 2, 0, 0 }, { 4, 0, 1, 2, 3, 4 }, { 10, 0, 0, 0, 0, 0 } };
	public static final int[]			palette						= { -8763094, -11291142, -3394663, -39406, -2292714, -139520, -14253011, -15252057, -15143048, -16052720 };

	public static byte[]				cardCodes					= new byte[ 24 ];
	public static int					deckSize;
	public static byte[]				deckOrder					= new byte[ 106 ];
	public static int					deckPos;
	public static byte[]				forgottenIds				= new byte[ 106 ];
	public static byte[]				recordFlags					= new byte[ 5 ];
	public static byte					flags;
	public static int					flagDepth;
	public static byte[]				flagStack					= new byte[ 50 ];
	public static final int[]			unitCosts					= { 40, 100, 100, 40, 40, 100, 100, 100, 100, 100, 100, 100, 100, 40, 100, 100, 40, 40, 100, 40, 40, 40, 100, 100, 100, 100, 100, 100 };

	public static final short[][][]		spriteFrames				= {
		{ { 277, 278, 279, 280, 281 }, { 297, 298, 299 }, { 309 }, { 337, 338, 339, 340 }, { 313, 314 }, { 313 }, { 357 }, { 321, 322 }, { 329 }, { 333 }, { 361 }, { 365, 366 }, { 373, 374 }, { 421 }, { 381, 382 }, { 389, 390 }, { 397 }, { 401, 402 }, { 409, 410, 411 }, { 426, 426 }, { 430, 430 },
		{ 431, 431 }, { 265 }, { 266 }, { 267 }, { 268 }, { 433 }, { 437 } },
		{ { 282, 283, 284, 285, 286 }, { 300, 301, 302 }, { 310 }, { 341, 342, 343, 344 }, { 315, 316 }, { 315 }, { 358 }, { 323, 324 }, { 330 }, { 334 }, { 362 }, { 367, 368 }, { 375, 376 }, { 422 }, { 383, 384 }, { 391, 392 }, { 398 }, { 403, 404 }, { 412, 413, 414 }, { 427, 427 }, { 430, 430 },
		{ 431, 431 }, { 269 }, { 270 }, { 271 }, { 272 }, { 434 }, { 438 } },
		{ { 287, 288, 289, 290, 291 }, { 303, 304, 305 }, { 311 }, { 345, 346, 347, 348 }, { 317, 318 }, { 317 }, { 359 }, { 325, 326 }, { 331 }, { 335 }, { 363 }, { 369, 370 }, { 377, 378 }, { 423 }, { 385, 386 }, { 393, 394 }, { 399 }, { 405, 406 }, { 415, 416, 417 }, { 428, 428 }, { 430, 430 },
		{ 431, 431 }, { 273 }, { 274 }, { 275 }, { 276 }, { 435 }, { 439 } },
		{ { 292, 293, 294, 295, 296 }, { 306, 307, 308 }, { 312 }, { 349, 350, 351, 352 }, { 319, 320 }, { 319 }, { 360 }, { 327, 328 }, { 332 }, { 336 }, { 364 }, { 371, 372 }, { 379, 380 }, { 424 }, { 387, 388 }, { 395, 396 }, { 400 }, { 407, 408 }, { 418, 419, 420 }, { 429, 429 }, { 430, 430 },
		{ 431, 431 }, { 265 }, { 266 }, { 267 }, { 268 }, { 436 }, { 440 } } };

	public static int					scrollPending				= 0;

	public static int					pendingKeyCount				= 0;

	public static boolean				showPlayerMenu				= false;

	public static int					gameMode					= 0;
	public static int					confirmState;

	public static Player2[]				players						= new Player2[ 4 ];

	public static Player2[]				opponentSlots				= new Player2[ 4 ];

	public static Player2				currentPlayer;
	public static int					activeCount;
	public static int					focusIndex;
	public static byte[]				letterWidths				= new byte[ 106 ];
	public static byte[]				sortedOwners				= new byte[ 106 ];

	public static int					moveCount;
	public static int					letterIndex;

	public static int					activePlayer;
	public static int					commandIndex;

	public static int					cursorAnchor;
	public static int					secondaryCursor;
	public static int					gridSlot					= 0;

	public static int					lastTile;
	public static int					mode;

	public static boolean				batched;
	public static boolean				flushing;
	public static int					barPos;
	public static int					barLevel;
	public static boolean				canAdvance;
	public static Player2				selectedPlayer;
	public static int					remainingSteps;
	public static int					elapsed;
	public static int					restoreIndex;
	public static int					reserveIndex;
	public static int					savedSlot;
	public static int					activeTab;
	public static boolean				forcedAttack;
	public static int					activeFrames;
	public static int					groupCount;
	public static SpriteUnit[]			actors						= new SpriteUnit[ 39 ];
	public static int[][]				cardRanges					= new int[ 11 ][ 2 ];
	public static int[]					sortKeys					= new int[ 39 ];
	public static int					focusRow;
	public static int					focusSlot;
	public static int					pendingIndex;
	public static int					anchorRow;
	public static int					actionCode;
	public static int					pendingKind;
	public static int					pendingTile;
	public static int					pendingSlot;
	public static byte[]				hitList						= new byte[ 4 ];
	public static int					chosenIndex;
	public static boolean				hasPendingTarget;
	public static int					slotCount;
	public static byte[]				commands					= new byte[ 106 ];
	public static byte[]				handBuffer					= new byte[ 106 ];
	public static int					alertMode;
	public static int					lastDiscard;
	public static int					markedPosition;
	public static int					hoverSlot;
	public static int					menuRow;
	public static int					lastInputTime;
	public static int					drawIndex;
	public static int					bonusLevel;
	public static int					holdTime;
	public static int					holdState;
	public static byte[]				byteBuffer					= new byte[ 20 ];
	public static byte					bufferLength;
	public static byte					bufferCount;

	public static boolean				dismissed;
	public static int					backCount;
	public static int					scrollOffset;
	public static int					dirtyFlags;
	public static int					actorCount;
	public static SpriteUnit[]			activeActors;
	public static int					defaultEffect;
	public static int					gameState;
	public static int					zoneY;
	public static int					cursorSlot;
	public static int					layerB;
	public static int					layerC;
	public static int					layerD;
	public static int					pendingState;
	public static int					stackDepth3					= -1;
	public static int[]					savedMapType				= new int[ 20 ];
	public static int[]					savedZoneX					= new int[ 20 ];
	public static int[]					savedZoneY					= new int[ 20 ];
	public static int[]					savedLayerA					= new int[ 20 ];
	public static int[]					savedLayerB					= new int[ 20 ];
	public static int[]					savedLayerD					= new int[ 20 ];
	public static int[]					savedLayerC					= new int[ 20 ];
	public static Bitmap				boardSprite;
	public static int					topSelection;
	public static int					bottomSelection;
	public static boolean				forceRedraw;
	public static byte[]				cardStates					= new byte[ 15 ];
	public static SpriteUnit			overlayA					= null;
	public static SpriteUnit			overlayB					= null;
	public static short					statA;
	public static short					offsetX;
	public static short					offsetY;
	public static byte[]				dataBuffer					= new byte[ 258 ];
	public static Session				soundPlayer;
	public static final int[]			anchorX						= { Layout.screenWidth / 2, 21, Layout.screenWidth / 2, Layout.widthMinus21 };
	public static final int[]			anchorY						= { Layout.screenHeight / 2, Layout.screenHeight / 2 - 40, Layout.screenHeight / 2 - 40, Layout.screenHeight / 2 - 40 };
	public static final int[][]			layerOrder;
	public static final byte[]			stepFlags;
	public static boolean				divResults;
	public static int[][]				animFrames;
	public static int[]					animIndex;

	static
	{
		int[] centerXs = { Layout.screenWidth / 2, Layout.screenWidth / 2 - 10, Layout.screenWidth / 2 + 10, Layout.screenWidth / 2 };
		int[] centerYs = { Layout.screenHeight / 2, Layout.screenHeight / 2 + 10, Layout.screenHeight / 2 - 10, Layout.screenHeight >> 1 };
		int[] columnXs = { 0, Layout.screenWidth / 2, Layout.screenWidth };
		layerOrder = new int[][] { { 1, 2, 3, 0, 4 }, { 1, 2, 3, 0, 4 }, { 1, 2, 3, 0, 4 }, { 1, 2, 3, 0, 4 }, { 1, 2, 3, 0, 4 } };
		stepFlags = new byte[] { 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0 };
		animFrames = new int[][] { { 131072, 256, 1024, 16384, 65536, 262144 }, { 131072, 256, 16384, 16384, 16384, 262144 },
			{ 131072, 16384, 1024, 16384, 256, 262144 }, { 131072, 1024, 1024, 1024, 1024, 262144 },
			{ 131072, 256, 1024, 256, 1024, 262144 }, { 131072, 65536, 16384, 256, 16384, 262144 },
			{ 131072, 256, 256, 128, 128, 262144 } };
	}

	public GameEngine( KeyCanvas canvas )
	{
		background2 = new AssetLoader();
	}

	public final void reset()
	{
		setState( 0 );
	}

	public final void onPause()
	{
		// Both pause and resume hold lock, so the two handlers never run at the same time.
		synchronized ( lock )
		{
			try
			{
				stopSprites();
				dirtyFlags = 0xFFFF;

				// On pause, these four states show sprite 0. State 8 in menu mode is moved to
				// state 10 with screen 7, so resuming lands in a menu rather than live play.
				if ( state2 == 16 || state2 == 12 || state2 == 11 || state2 == 9 )
				{
					showSprite( 0 );
				}

				if ( state2 == 8 && isInMenuMode() )
				{
					setState( 10 );
					loadScreen( 7 );
				}

				// Only the splash state 4 repaints its background into the last canvas paint was
				// given; bufferCanvas is null until the first paint.
				if ( bufferCanvas != null && background != null && state2 == 4 )
				{
					bufferCanvas.drawImage( background, 0, 0, 0x00000014 );
				}
			}
			catch ( final Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	public final void onResume()
	{
		synchronized ( lock )
		{
			try
			{
				// Recomputes the cursor on resume for menu states 9 and 10; the index comes from
				// findItemIndex(37).
				if ( ( state2 == 9 || state2 == 10 ) && isValidMode( playerIndex ) )
					cursor = findItemIndex( 37 );

				dirtyFlags = 0xFFFF;

				stopSprites();
			}
			catch ( final Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	public final void onUpdate()
	{
		if ( state2 != 0 )
			saveStates();
	}

	public final void paint( GraphicsWrapper graphics )
	{
		// The canvas is remembered even on frames that are skipped, so onPause can draw into it
		// later.
		bufferCanvas = graphics;

		if ( active )
			return;

		TileLayer.setGraphics( graphics );
		try
		{
			switch ( state2 )
			{
				case 0:
					drawBackground( graphics );
					break;

				case 1:
				case 2:
					graphics.drawImage( background, 0, 0, 0 );
					break;

				case 3:
					graphics.drawImage( background, 0, 0, 0 );
					// The prompt bar blinks on a 16-frame cycle: it is drawn for frames 0 to 7 and
					// hidden for frames 8 to 15. For example, frameCount 21 gives 5, so it is
					// visible.
					if ( frameCount % 16 < 8 )
					{
						drawColorBar( graphics, -1340460730, 0, promptBarY, Layout.screenWidth, 20 );
						TileLayer.setGraphics( graphics );
						ImageLoader.setTarget( graphics );
						drawSpriteAt( 9, Layout.screenWidth / 2, Layout.fiveSixthsHeight, Layout.screenWidth, 3, iconC );
					}
					break;

				case 4:
				case 5:
					drawLoading( graphics );
					break;

				case 8:
					paintGameState( graphics );
					break;

				case 9:
				case 10:
					// Playing-screen modes 4 and 5 draw a selector bar over item ranges 68 to 90
					// and 91 to 165. Every other mode uses paint2.
					resetClip();
					if ( playerIndex == 4 )
					{
						drawSelectorBar( graphics, scrollSteps, 68, 90 );
					}
					else if ( playerIndex == 5 )
					{
						drawSelectorBar( graphics, scrollSteps, 91, 165 );
					}
					else
					{
						paint2( graphics );
					}
					break;

				case 11:
					renderPanel( graphics );
					break;

				case 16:
					background2.draw( graphics );
					break;

				case 17:
					drawList( graphics );
					break;
			}
		}
		catch ( final Exception e )
		{
		}
	}

	public final void update( long time )
	{
		currentTime = time;
		try
		{
			// Cleared at the start of every update so that an exception thrown partway through
			// leaves paint free to draw; it is set again only after the state switch and animation
			// tick finish.
			active = false;

			frameCount++;
			actionCounter++;

			// Snapshot of the state before dispatch; the comparison at the end depends on it not
			// being reread after handlers run.
			final int currentState = state2;
			switch ( state2 )
			{
				case 0:
					initGame();
					break;
				case 1:
					// States 1 and 2 each last at least 3000 ms of the time passed to update,
					// measured from stateStartTime, which setState records on entry. State 2 then
					// moves to the menu state 9 with screen 0.
					if ( currentTime - stateStartTime >= 3000L )
						setState( 2 );
					break;
				case 2:
					if ( currentTime - stateStartTime >= 3000L )
					{
						setState( 9 );
						loadScreen( 0 );
					}
					break;
				case 3:
					// Leaves state 3 only once a key in mask 1048575 is held, unless key 524288 is
					// also held; isActive currently always returns false, so only a held key can
					// advance.
					if ( !KeyCanvas.isHeld( 1048575 ) && !isActive( 4 ) )
						break;
					if ( KeyCanvas.isHeld( 524288 ) )
						break;
					setState( 5 );
					break;
				case 4:
					updateSplash();
					break;
				case 5:
				case 19:
					advanceLoading();
					break;
				case 8:
					processTurn2();
					break;

				case 9:
				case 10:
					if ( playerIndex == 4 || playerIndex == 5 )
						updateMenuInput();
					else if ( playerIndex == 11 )
						handleInput();
					else
						handleInput3();
					break;
				case 11:
					updateCursor();
					break;
				case 16:
					// State 16 steps background2 until it stops loading, then resets it and
					// returns to menu screen 1; keys reach it through onKeyEvent only while in
					// this state.
					if ( background2.loading )
					{
						background2.step();
					}
					else
					{
						background2.reset();
						setState( 9 );
						loadScreen( 1 );
					}
					break;

				case 17:
					updateScroll();
					break;

			}

			tickAnimations();

			// Compares against the state captured before the switch, so a setState call anywhere
			// in this update, including one made by a handler, makes the next paint skip drawing.
			// That keeps a frame from being drawn with the old state's painter after the new
			// state's set-up has already run.
			active = state2 != currentState;
		}
		catch ( final Exception e )
		{

		}
	}

	public final void onKeyEvent( int keyCode, long timeMs )
	{
		if ( state2 == 16 )
		{
			background2.handleKey( keyCode );
		}
	}

	public static final boolean isActive( int state )
	{
		return false;
	}

	public static final boolean isBusy( int expectedCode, boolean requireRemap )
	{
		return false;
	}

	/** Frames counted since the session started. */
	public static final int getFrameCount()
	{
		return frameCount;
	}

	/** Frames counted since the current state was entered. */
	public static final int getStateFrameCount()
	{
		return actionCounter;
	}

	/**
	 * Switches to a new state, running the set-up that state needs first.
	 */
	public static final void setState( int newState )
	{
		// Passing -1 for both arguments is done on every transition, before any state-specific
		// set-up runs.
		isKeyPressed( -1, -1 );
		// Every transition marks all sixteen low dirty bits so the next paint redraws everything.
		dirtyFlags = 0xFFFF;
		switch ( newState )
		{
			case 1:
				stateStartTime = currentTime;
				TileLayer.setGraphics( graphics );
				ImageLoader.setTarget( graphics );
				graphics.setColor( 0xFFFFFF );
				graphics.fillRect( 0, 0, Layout.screenWidth, Layout.screenHeight );
				// Each splash sprite is drawn once into the graphics target on entry and its slot
				// is released right after, so the sprite is not drawn again while the state lasts;
				// paint only redraws background.
				sprites[ 9 ].drawSlice( 0, halfWidthP, halfHeightP, 0 );
				releaseSlot( 9 );
				break;

			case 2:
				stateStartTime = currentTime;
				TileLayer.setGraphics( graphics );
				ImageLoader.setTarget( graphics );
				graphics.setColor( 0xFFFFFF );
				graphics.fillRect( 0, 0, Layout.screenWidth, Layout.screenHeight );
				// The region string decides which logo frame is drawn: frame 0 by default, frame 1
				// for any of the three spellings below. A null result leaves frame 0.
				String region = SDKMIDlet.getProperty( "Hasbro_Logo" );
				// frame 1 of the logo sprite is the EU variant
				int logoRegionIndex = 0;
				// A missing property returns null here, which is why equals is only called after
				// the check.
				if ( region != null )
				{
					if ( region.equals( "eu" ) || region.equals( "EU" ) || region.equals( "Eu" ) )
					{
						logoRegionIndex = 1;
					}
				}
				sprites[ 10 ].drawSlice( logoRegionIndex, halfWidthR, halfHeightR, 0 );
				releaseSlot( 10 );
				break;
			case 3:
				TileLayer.setGraphics( graphics );
				ImageLoader.setTarget( graphics );
				graphics.setColor( 0xFFFFFF );
				graphics.fillRect( 0, 0, Layout.screenWidth, Layout.screenHeight );
				// The palette is reset to 0 before drawing so the splash never inherits a palette
				// left by earlier use of this sprite.
				sprites[ 12 ].paletteIndex = 0;
				sprites[ 12 ].drawSlice( 0, splashX, splashY, 0 );
				String region2 = SDKMIDlet.getProperty( "Hasbro_Logo" );
				int logoRegionIndex2 = 0;
				if ( region2 != null )
				{
					if ( region2.equals( "eu" ) || region2.equals( "EU" ) || region2.equals( "Eu" ) )
					{
						logoRegionIndex2 = 1;
					}
				}
				sprites[ 11 ].drawSlice( logoRegionIndex2, halfWidthQ, halfHeightQ, 0 );
				releaseSlot( 11 );
				break;

			case 4:
				stageDuration = 15;
				actionsLeft = 0;
				clearBuffer();
				break;
			case 5:
				actionsLeft = 0;
				stageDuration = 8;
				break;

			case 17:
				comboCount = 0;
				visibleLines = 0;
				// tallest column among the current player's full piles
				extraHeight = 0;
				for ( int j = 0; j < 10; j++ )
				{
					if ( currentPlayer.isFullPile( j ) )
					{
						int colH = capacityOf( j );
						if ( colH > extraHeight )
							extraHeight = colH;
					}
				}
				break;
			case 19:
				stageDuration = 1;
				actionsLeft = 0;
				break;
			case 11:
				activeTab = 0;
				confirmed = false;
				break;

		}

		// The new state is stored only after its set-up case has run, so set-up code still sees
		// the previous state in state2.
		state2 = newState;
		// Set to -1 rather than 0 because update increments actionCounter before dispatching, so
		// the first frame handled in the new state sees 0.
		actionCounter = -1;

	}

	/**
	 * Pushes the state together with the current player's seat, so popState2 can restore both.
	 * State 11 also pushes the nested stack, except in gameState 5, and states 17, 32 and 18 save
	 * flags. The arrays hold 50 entries and the depth is not bounded here.
	 */
	public static final void pushState2()
	{
		actionStack[ stackDepth2 ] = state;
		eventQueue[ stackDepth2 ] = currentPlayer.seatNo;
		stackDepth2++;
		if ( state == 11 && gameState != 5 )
		{
			pushState();
		}
		// Only these three states save flags; popState2 restores flags for the same three states
		// after changeState, so the pairing holds only if the popped state matches.
		if ( state == 17 || state == 32 || state == 18 )
		{
			flagStack[ flagDepth++ ] = flags;
		}
	}

	public static final void popState2()
	{
		if ( state == 11 )
		{
			menuRow = 0;
		}
		// Popping an empty stack clamps the depth at 0 and changes nothing else.
		if ( stackDepth2 <= 0 )
		{
			stackDepth2 = 0;
			return;
		}

		stackDepth2--;

		if ( stackDepth2 >= 0 )
		{
			int playerIdx = eventQueue[ stackDepth2 ];
			// The saved seat number indexes opponentSlots, so that slot must still hold a player
			// when the stack is popped.
			currentPlayer = opponentSlots[ playerIdx ];
			activePlayer = currentPlayer.roundWind;
			changeState( actionStack[ stackDepth2 ] );
			// The check is made after changeState, so it tests the restored state, not the one
			// being left.
			if ( state == 11 )
			{
				popState();
			}
			if ( state == 17 || state == 32 || state == 18 )
			{
				flags = flagStack[ --flagDepth ];
			}
		}
	}

	/**
	 * Resets all three stacks together; flagStack entries are left in place but are unreachable.
	 */
	public static final void clearStack()
	{
		stackDepth2 = 0;
		stackDepth3 = -1;
		flagDepth = 0;
	}

	/** Returns the state on top of the stack, or -1 when it is empty. */
	public static final int peekState()
	{
		if ( stackDepth2 >= 1 )
		{
			return actionStack[ stackDepth2 - 1 ];
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Discards the top entry without restoring it, but still unwinds the nested stack when that
	 * entry was state 11. Saved flags are not popped.
	 */
	public static final void dropState()
	{
		if ( stackDepth2 >= 1 )
		{
			if ( actionStack[ stackDepth2 - 1 ] == 11 )
			{
				popState();
			}
			stackDepth2--;
		}
	}

}
