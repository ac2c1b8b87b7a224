package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.util.Random;

public final class GameEngine implements Layout
{
	/** Monitor shared by the pause and resume handlers. */
	public static final Object			lock						= new Object();
	public static boolean				debugMode						= false;
	/** True when the last update switched state; paint skips drawing for that frame. */
	public static boolean				stateChanged						= false;
	public static int					frameCount;
	public static int					stateFrameCount;
	private static int					actionStartFrame;
	private static int					cursorMoveFrame;
	private static int					lastPickFrame;
	private static int					appState;

	private static long					currentTime;
	private static long					stateStartTime;

	private static int					cursorIdleFrames;
	public static int					state;
	public static int					lastState;
	public static int					stateStackDepth;

	public static int[]					stateStack					= new int[ 50 ];
	public static int[]					stateStackSeats					= new int[ 50 ];
	public static short					pendingConfirmItem					= 0;
	public static boolean				confirmed					= false;
	public static int					optionTextStart;
	public static boolean				inEditMode					= false;
	public static int					selectedOpponentPicker				= 1;

	public static int					firstOpponentColumn					= 0;
	public static int					secondOpponentColumn						= 0;

	public static int					thirdOpponentColumn					= 0;

	public static AssetLoader			extrasScreen;
	public static final short[][]		menuScreens					= { { 24609, 36, 37, 30, -1, 5 }, { 16, 14, 15, 29, 11, 17, 25, 26, 12, 2, 5 }, { 20, 21, 8237, 15, 3, 5 }, { 22, 18, 10, 17, 3, 5 }, { -1, 3, -1 }, { -1, 3, -1 },
		new short[ 0 ], { 13, 17, 25, 12, 2, 35, 3, 5 }, { 24610, 36, 37, 30, 3, 5 }, { 24607, 36, 37, 30, 3, 5 }, { 24622, 36, 37, 30, 3, 5 }, { 24623, 3, 5 } };

	public static final byte[]			settingsRecord						= new byte[ 7 ];

	public static int					menuScreen;
	public static int					cursor;

	public static short[]				menuItems;
	public static int					scrollFrame;
	public static int					firstVisible;
	public static int					visibleRowCount;
	public static int					shownItemCount;
	public static boolean				scrolledDown;
	public static int					labelBarSegments;
	public static int					optionBarSegments;

	public static int					screenStackDepth;

	public static int[]					screenStack						= new int[ 12 ];
	public static int[]					screenStackCursors						= new int[ 12 ];
	public static byte[]				characterFlags					= new byte[ 4 ];
	public static int					textScrollLine					= 0;
	public static boolean				canScrollDown						= true;
	public static int					statsFirstRow;
	public static int					visibleLines;
	public static int					contentHeight;
	public static int					tallestSetSize;
	public static boolean				editingA					= false;
	public static boolean				attackLocked				= false;

	public static SpriteImage			backBuffer;
	public static GraphicsWrapper		graphics;
	public static GraphicsWrapper		screenGraphics;
	public static int					loadStep;
	public static int					loadStepCount;
	public static int					loadingHintText					= -1;
	public static int					languageCount;
	public static int					languageIndex						= -1;

	public static Bitmap				textBuffer;

	public static Object				opponentPanelFont;
	public static Object				humanPanelFont;
	public static Object				floatingTextFont;
	public static Object				highlightFont;
	public static Object				menuTextFont;
	public static Object				menuTitleFont;
	public static Object				dialogFont;
	public static Object				pickPromptFont;
	public static Object				plainTextFont;
	public static Object				accentTextFont;
	public static Object				cardLabelFont;
	public static Object				bottomTextFont;

	public static Object				menuItemFont;
	public static Object				iconNormal;
	public static Object				iconSelected;
	public static Object				menuIconLabelFont;
	public static Object				softKeyFont;
	public static Object				softKeyBlinkFont;
	public static Object				extrasFont;
	public static Object				smallCardCaptionFont;
	public static Object				endPromptFont;
	public static Object				cardPreviewFont;

	public static TileLayer[]			sprites;

	public static Random				random						= new Random();

	public static int[]					tempRect					= new int[ 4 ];

	public static int[]					colorBuffer					= new int[ Layout.screenWidth ];
	public static int					clipX;
	public static int					clipY;
	public static int					clipRight;
	public static int					clipBottom;
	public static final byte[][]		moneyTable					= { { 1, 0 }, { 2, 1 }, { 3, 2 }, { 4, 3 }, { 5, 4 }, { 10, 5 } };
	public static final short[][]		actionCardTable					= { { 0, 2, 202, 203, 1, -1, -1 }, { 1, 3, 204, 205, 2, -1, -1 }, { 2, 4, 206, 207, 3, 225, -1 }, { 3, 5, 208, 209, 3, 226, -1 }, { 4, 6, 210, 211, 3, 227, -1 }, { 5, 7, 212, 213, 5, 228, 232 }, { 6, 8, 214, 215, 4, 229, -1 }, { 7, 9, 216, 217, 1, 230, -1 }, { 8, 0, 218, 219, 3, -1, -1 },
		{ 9, 1, 220, 221, 4, -1, -1 } };
	public static final short[][]		cardTable					= { { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 1 }, { 6, 1 }, { 6, 1 }, { 6, 1 }, { 6, 1 }, { 6, 2 }, { 6, 2 }, { 6, 2 }, { 6, 3 }, { 6, 3 }, { 6, 3 }, { 6, 4 }, { 6, 4 }, { 6, 5 }, { 0, 0, 170, 1 }, { 0, 0, 171, 1 }, { 0, 1, 172, 1 }, { 0, 1, 173, 1 }, { 0, 1, 174, 1 }, { 0, 2, 177, 2 }, { 0, 2, 178, 2 },
		{ 0, 2, 179, 2 }, { 0, 3, 180, 2 }, { 0, 3, 181, 2 }, { 0, 3, 182, 2 }, { 0, 4, 187, 3 }, { 0, 4, 188, 3 }, { 0, 4, 189, 3 }, { 0, 5, 190, 3 }, { 0, 5, 191, 3 }, { 0, 5, 192, 3 }, { 0, 6, 193, 4 }, { 0, 6, 194, 4 }, { 0, 6, 195, 4 }, { 0, 7, 196, 4 }, { 0, 7, 197, 4 }, { 0, 8, 175, 2 }, { 0, 8, 176, 2 }, { 0, 9, 183, 2 }, { 0, 9, 184, 2 },
		{ 0, 9, 185, 2 }, { 0, 9, 186, 2 }, { 1, 0, 1, 1, 0 }, { 1, 2, 3, 2, 1 }, { 1, 2, 3, 2, 1 }, { 1, 4, 5, 3, 2 }, { 1, 4, 5, 3, 2 }, { 1, 6, 7, 4, 3 }, { 1, 9, 8, 2, 4 }, { 1, 1, 9, 4, 5 }, { 1, 6, 9, 4, 6 }, { 2 }, { 2 }, { 4, 0, 1, 0 }, { 4, 0, 1, 0 }, { 4, 2, 3, 1 }, { 4, 2, 3, 1 }, { 4, 4, 5, 2 }, { 4, 4, 5, 2 },
		{ 4, 6, 7, 3 }, { 4, 6, 7, 3 }, { 4, 9, 8, 4 }, { 4, 9, 8, 4 }, { 5 }, { 5 }, { 5 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 1 }, { 3, 1 }, { 3, 1 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 3 }, { 3, 3 }, { 3, 3 }, { 3, 4 }, { 3, 4 }, { 3, 4 }, { 3, 5 }, { 3, 5 }, { 3, 6 }, { 3, 6 }, { 3, 6 }, { 3, 7 }, { 3, 7 }, { 7, 8 }, { 7, 8 }, { 7, 8 }, { 7, 9 },
		{ 7, 9 } };
	public static final byte[][]		rentTable					= { { 2, 0, 1, 2, 0, 0 }, { 3, 0, 1, 2, 3, 0 }, { 3, 0, 1, 2, 4, 0 }, { 3, 0, 1, 3, 5, 0 }, { 3, 0, 2, 3, 6, 0 }, { 3, 0, 2, 4, 6, 0 }, { 3, 0, 2, 4, 7, 0 }, { 2, 0, 3, 8, 0, 0 }, { 2, 0, 1, 2, 0, 0 }, { 4, 0, 1, 2, 3, 4 }, { 10, 0, 0, 0, 0, 0 } };
	public static final int[]			palette						= { -8763094, -11291142, -3394663, -39406, -2292714, -139520, -14253011, -15252057, -15143048, -16052720 };

	public static byte[]				chosenColors					= new byte[ 24 ];
	public static int					deckSize;
	public static byte[]				deckOrder					= new byte[ 106 ];
	public static int					discardCount;
	public static byte[]				discardPile				= new byte[ 106 ];
	public static byte[]				buildingColors					= new byte[ 5 ];
	public static byte					speakingSeats;
	public static int					speakingSeatsDepth;
	public static byte[]				speakingSeatsStack					= new byte[ 50 ];
	public static final int[]			speechChances					= { 40, 100, 100, 40, 40, 100, 100, 100, 100, 100, 100, 100, 100, 40, 100, 100, 40, 40, 100, 40, 40, 40, 100, 100, 100, 100, 100, 100 };

	public static final short[][][]		speechTexts				= {
		{ { 277, 278, 279, 280, 281 }, { 297, 298, 299 }, { 309 }, { 337, 338, 339, 340 }, { 313, 314 }, { 313 }, { 357 }, { 321, 322 }, { 329 }, { 333 }, { 361 }, { 365, 366 }, { 373, 374 }, { 421 }, { 381, 382 }, { 389, 390 }, { 397 }, { 401, 402 }, { 409, 410, 411 }, { 426, 426 }, { 430, 430 },
		{ 431, 431 }, { 265 }, { 266 }, { 267 }, { 268 }, { 433 }, { 437 } },
		{ { 282, 283, 284, 285, 286 }, { 300, 301, 302 }, { 310 }, { 341, 342, 343, 344 }, { 315, 316 }, { 315 }, { 358 }, { 323, 324 }, { 330 }, { 334 }, { 362 }, { 367, 368 }, { 375, 376 }, { 422 }, { 383, 384 }, { 391, 392 }, { 398 }, { 403, 404 }, { 412, 413, 414 }, { 427, 427 }, { 430, 430 },
		{ 431, 431 }, { 269 }, { 270 }, { 271 }, { 272 }, { 434 }, { 438 } },
		{ { 287, 288, 289, 290, 291 }, { 303, 304, 305 }, { 311 }, { 345, 346, 347, 348 }, { 317, 318 }, { 317 }, { 359 }, { 325, 326 }, { 331 }, { 335 }, { 363 }, { 369, 370 }, { 377, 378 }, { 423 }, { 385, 386 }, { 393, 394 }, { 399 }, { 405, 406 }, { 415, 416, 417 }, { 428, 428 }, { 430, 430 },
		{ 431, 431 }, { 273 }, { 274 }, { 275 }, { 276 }, { 435 }, { 439 } },
		{ { 292, 293, 294, 295, 296 }, { 306, 307, 308 }, { 312 }, { 349, 350, 351, 352 }, { 319, 320 }, { 319 }, { 360 }, { 327, 328 }, { 332 }, { 336 }, { 364 }, { 371, 372 }, { 379, 380 }, { 424 }, { 387, 388 }, { 395, 396 }, { 400 }, { 407, 408 }, { 418, 419, 420 }, { 429, 429 }, { 430, 430 },
		{ 431, 431 }, { 265 }, { 266 }, { 267 }, { 268 }, { 436 }, { 440 } } };

	public static int					starterHighlightSeat				= 0;

	public static int					starterHighlightSlowdown				= 0;

	public static boolean				starterChosen				= false;

	public static int					gameMode					= 0;
	public static int					gameType;

	public static Player2[]				players						= new Player2[ 4 ];

	public static Player2[]				playersBySeat				= new Player2[ 4 ];

	public static Player2				currentPlayer;
	public static int					activeCount;
	public static int					turnSeat;
	public static byte[]				paymentCards				= new byte[ 106 ];
	public static byte[]				payerSeats				= new byte[ 106 ];

	public static int					paymentCardCount;
	public static int					paymentCardIndex;

	public static int					activePlayer;
	public static int					candidateCursor;

	public static int					previousCandidateCursor;
	public static int					secondaryCursor;
	public static int					roundCount					= 0;

	public static int					buildingCard;
	public static int					viewMode;

	public static boolean				batched;
	public static boolean				flushing;
	public static int					playsUsed;
	public static int					playsGaugeFrame;
	public static boolean				showPlaysGauge;
	public static Player2				selectedPlayer;
	public static int					debtLeft;
	public static int					paymentTotal;
	public static int					savedDebt;
	public static int					answeringSeat;
	public static int					counteringSeat;
	public static int					humanCharacter;
	public static boolean				deckExhausted;
	public static int					tableCardCount;
	public static int					groupCount;
	public static SpriteUnit[]			tableCards						= new SpriteUnit[ 39 ];
	public static int[][]				tableGroups					= new int[ 11 ][ 2 ];
	public static int[]					sortKeys					= new int[ 39 ];
	public static int					swapTargetCard;
	public static int					swapTargetSeat;
	public static int					pendingSeat;
	public static int					tableCursor;
	public static int					actionCode;
	public static int					pendingKind;
	public static int					pendingTile;
	public static int					pendingSwapCard;
	public static byte[]				stolenSetCards						= new byte[ 4 ];
	public static int					chosenColor;
	public static boolean				wholeSetMove;
	public static int					candidateCount;
	public static byte[]				candidateCards					= new byte[ 106 ];
	public static byte[]				savedCandidates					= new byte[ 106 ];
	public static int					cardMenuOption;
	public static int					lastCardMenuOption;
	public static int					previousColor;
	public static int					colorCursor;
	public static int					menuRow;
	public static int					cardsToDraw;
	public static int					drawIndex;
	public static int					doubleRentCount;
	public static int					holdTime;
	public static int					holdState;
	public static byte[]				cardChain					= new byte[ 20 ];
	public static byte					cardChainLength;
	public static byte					cardChainShown;

	public static boolean				dismissed;
	public static int					debugPreviewCard;
	public static int					debugHandCard;
	public static int					dirtyFlags;
	public static int					actorCount;
	public static SpriteUnit[]			activeActors;
	public static int					dialogTextId;
	public static int					dialogKind;
	public static int					zoneY;
	public static int					dialogCard;
	public static int					dialogSecondCard;
	public static int					dialogActingSeat;
	public static int					dialogAskedSeat;
	public static int					pendingState;
	public static int					dialogStackDepth					= -1;
	public static int[]					savedDialogTextIds				= new int[ 20 ];
	public static int[]					savedDialogKinds					= new int[ 20 ];
	public static int[]					savedZoneY					= new int[ 20 ];
	public static int[]					savedDialogCards					= new int[ 20 ];
	public static int[]					savedDialogSecondCards					= new int[ 20 ];
	public static int[]					savedDialogAskedSeats					= new int[ 20 ];
	public static int[]					savedDialogActingSeats					= new int[ 20 ];
	public static Bitmap				dialogText;
	public static int					leftSoftKeyText;
	public static int					rightSoftKeyText;
	public static boolean				forceRedraw;
	public static byte[]				tipStates					= new byte[ 15 ];
	public static SpriteUnit			hintArrowTop				= null;
	public static SpriteUnit			hintArrowBottom				= null;
	public static short					winStreak;
	public static short					gamesPlayed;
	public static short					gamesWon;
	public static byte[]				savedGameRecord					= new byte[ 258 ];
	public static Session				soundPlayer;
	public static final int[]			anchorX						= { Layout.screenWidth / 2, 21, Layout.screenWidth / 2, Layout.seat3AnchorX };
	public static final int[]			anchorY						= { Layout.screenHeight / 2, Layout.screenHeight / 2 - 40, Layout.screenHeight / 2 - 40, Layout.screenHeight / 2 - 40 };
	public static final int[][]			opponentChoices;
	public static final byte[]			layerFlags;
	public static boolean				unlimitedPlays;
	public static int[][]				cheatCodes;
	public static int[]					cheatProgress;

	static
	{
		int[] centerXs = { Layout.screenWidth / 2, Layout.screenWidth / 2 - 10, Layout.screenWidth / 2 + 10, Layout.screenWidth / 2 };
		int[] centerYs = { Layout.screenHeight / 2, Layout.screenHeight / 2 + 10, Layout.screenHeight / 2 - 10, Layout.screenHeight >> 1 };
		int[] columnXs = { 0, Layout.screenWidth / 2, Layout.screenWidth };
		opponentChoices = new int[][] { { 1, 2, 3, 0, 4 }, { 1, 2, 3, 0, 4 }, { 1, 2, 3, 0, 4 }, { 1, 2, 3, 0, 4 }, { 1, 2, 3, 0, 4 } };
		layerFlags = new byte[] { 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0 };
		cheatCodes = new int[][] { { 131072, 256, 1024, 16384, 65536, 262144 }, { 131072, 256, 16384, 16384, 16384, 262144 },
			{ 131072, 16384, 1024, 16384, 256, 262144 }, { 131072, 1024, 1024, 1024, 1024, 262144 },
			{ 131072, 256, 1024, 256, 1024, 262144 }, { 131072, 65536, 16384, 256, 16384, 262144 },
			{ 131072, 256, 256, 128, 128, 262144 } };
	}

	public GameEngine( KeyCanvas canvas )
	{
		extrasScreen = new AssetLoader();
	}

	public final void reset()
	{
		setAppState( 0 );
	}

	public final void onResume()
	{
		// Both pause and resume hold lock, so the two handlers never run at the same time.
		synchronized ( lock )
		{
			try
			{
				stopSound();
				dirtyFlags = 0xFFFF;

				// On resume, these four states restart the looping music 0. State 8 on the human's idle turn is moved
				// to state 10 with screen 7, so resuming lands in a menu rather than live play.
				if ( appState == 16 || appState == 12 || appState == 11 || appState == 9 )
				{
					startSound( 0 );
				}

				if ( appState == 8 && canOpenPauseMenu() )
				{
					setAppState( 10 );
					loadScreen( 7 );
				}

				// Only the splash state 4 repaints its back buffer into the last canvas paint was
				// given; screenGraphics is null until the first paint.
				if ( screenGraphics != null && backBuffer != null && appState == 4 )
				{
					screenGraphics.drawImage( backBuffer, 0, 0, 0x00000014 );
				}
			}
			catch ( final Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	public final void onPause()
	{
		synchronized ( lock )
		{
			try
			{
				// Recomputes the cursor on pause for menu states 9 and 10; the index comes from
				// findItemIndex(37).
				if ( ( appState == 9 || appState == 10 ) && isQuestionScreen( menuScreen ) )
					cursor = findItemIndex( 37 );

				dirtyFlags = 0xFFFF;

				stopSound();
			}
			catch ( final Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	public final void onExit()
	{
		if ( appState != 0 )
			saveStates();
	}

	public final void paint( GraphicsWrapper graphics )
	{
		// The canvas is remembered even on frames that are skipped, so onResume can draw into it
		// later.
		screenGraphics = graphics;

		if ( stateChanged )
			return;

		TileLayer.setGraphics( graphics );
		try
		{
			switch ( appState )
			{
				case 0:
					drawBackground( graphics );
					break;

				case 1:
				case 2:
					graphics.drawImage( backBuffer, 0, 0, 0 );
					break;

				case 3:
					graphics.drawImage( backBuffer, 0, 0, 0 );
					// The prompt bar blinks on a 16-frame cycle: it is drawn for frames 0 to 7 and
					// hidden for frames 8 to 15. For example, frameCount 21 gives 5, so it is
					// visible.
					if ( frameCount % 16 < 8 )
					{
						drawColorBar( graphics, -1340460730, 0, pressKeyBarY, Layout.screenWidth, 20 );
						TileLayer.setGraphics( graphics );
						ImageLoader.setGraphics( graphics );
						drawWrappedTextByIdInFont( 9, Layout.screenWidth / 2, Layout.pressKeyTextY, Layout.screenWidth, 3, menuTitleFont );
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
					// Menu screens 4 (Help) and 5 (About) draw scrolling text pages, texts 68 to 89
					// and 91 to 164. Every other menu screen uses paintMenuScreen.
					resetClip();
					if ( menuScreen == 4 )
					{
						drawTextPage( graphics, textScrollLine, 68, 90 );
					}
					else if ( menuScreen == 5 )
					{
						drawTextPage( graphics, textScrollLine, 91, 165 );
					}
					else
					{
						paintMenuScreen( graphics );
					}
					break;

				case 11:
					renderPanel( graphics );
					break;

				case 16:
					extrasScreen.draw( graphics );
					break;

				case 17:
					drawResults( graphics );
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
			stateChanged = false;

			frameCount++;
			stateFrameCount++;

			// Snapshot of the state before dispatch; the comparison at the end depends on it not
			// being reread after handlers run.
			final int currentState = appState;
			switch ( appState )
			{
				case 0:
					initGame();
					break;
				case 1:
					// States 1 and 2 each last at least 3000 ms of the time passed to update,
					// measured from stateStartTime, which setAppState records on entry. State 2 then
					// moves to the menu state 9 with screen 0.
					if ( currentTime - stateStartTime >= 3000L )
						setAppState( 2 );
					break;
				case 2:
					if ( currentTime - stateStartTime >= 3000L )
					{
						setAppState( 9 );
						loadScreen( 0 );
					}
					break;
				case 3:
					// Leaves state 3 only once a key in mask 1048575 is just pressed, unless key 524288 is
					// also just pressed; isActive currently always returns false, so only a key press can
					// advance.
					if ( !KeyCanvas.isJustPressed( 1048575 ) && !isActive( 4 ) )
						break;
					if ( KeyCanvas.isJustPressed( 524288 ) )
						break;
					setAppState( 5 );
					break;
				case 4:
					advanceStartupLoading();
					break;
				case 5:
				case 19:
					advanceLoading();
					break;
				case 8:
					updateGameState();
					break;

				case 9:
				case 10:
					if ( menuScreen == 4 || menuScreen == 5 )
						updateTextPage();
					else if ( menuScreen == 11 )
						updateLanguageMenu();
					else
						updateMenuScreen();
					break;
				case 11:
					updateCursor();
					break;
				case 16:
					// State 16 steps extrasScreen until it is no longer open, then resets it and
					// returns to menu screen 1; keys reach it through onKeyEvent only while in
					// this state.
					if ( extrasScreen.open )
					{
						extrasScreen.step();
					}
					else
					{
						extrasScreen.reset();
						setAppState( 9 );
						loadScreen( 1 );
					}
					break;

				case 17:
					updateResults();
					break;

			}

			checkCheatCodes();

			// Compares against the state captured before the switch, so a setAppState call anywhere
			// in this update, including one made by a handler, makes the next paint skip drawing.
			// That keeps a frame from being drawn with the old state's painter after the new
			// state's set-up has already run.
			stateChanged = appState != currentState;
		}
		catch ( final Exception e )
		{

		}
	}

	public final void onKeyEvent( int keyCode, long timeMs )
	{
		if ( appState == 16 )
		{
			extrasScreen.handleKey( keyCode );
		}
	}

	public static final boolean isActive( int action )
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
		return stateFrameCount;
	}

	/**
	 * Switches to a new state, running the set-up that state needs first.
	 */
	public static final void setAppState( int newState )
	{
		// Passing -1 for both arguments is done on every transition, before any state-specific
		// set-up runs.
		setSoftKeyLabels( -1, -1 );
		// Every transition marks all sixteen low dirty bits so the next paint redraws everything.
		dirtyFlags = 0xFFFF;
		switch ( newState )
		{
			case 1:
				stateStartTime = currentTime;
				TileLayer.setGraphics( graphics );
				ImageLoader.setGraphics( graphics );
				graphics.setColor( 0xFFFFFF );
				graphics.fillRect( 0, 0, Layout.screenWidth, Layout.screenHeight );
				// Each splash sprite is drawn once into the graphics target on entry and its slot
				// is released right after, so the sprite is not drawn again while the state lasts;
				// paint only redraws backBuffer.
				sprites[ 9 ].drawSlice( 0, firstSplashX, firstSplashY, 0 );
				releaseSlot( 9 );
				break;

			case 2:
				stateStartTime = currentTime;
				TileLayer.setGraphics( graphics );
				ImageLoader.setGraphics( graphics );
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
				sprites[ 10 ].drawSlice( logoRegionIndex, secondSplashX, secondSplashY, 0 );
				releaseSlot( 10 );
				break;
			case 3:
				TileLayer.setGraphics( graphics );
				ImageLoader.setGraphics( graphics );
				graphics.setColor( 0xFFFFFF );
				graphics.fillRect( 0, 0, Layout.screenWidth, Layout.screenHeight );
				// The palette is reset to 0 before drawing so the splash never inherits a palette
				// left by earlier use of this sprite.
				sprites[ 12 ].currentPalette = 0;
				sprites[ 12 ].drawSlice( 0, titleBackdropX, titleBackdropY, 0 );
				String region2 = SDKMIDlet.getProperty( "Hasbro_Logo" );
				int logoRegionIndex2 = 0;
				if ( region2 != null )
				{
					if ( region2.equals( "eu" ) || region2.equals( "EU" ) || region2.equals( "Eu" ) )
					{
						logoRegionIndex2 = 1;
					}
				}
				sprites[ 11 ].drawSlice( logoRegionIndex2, titleLogoX, titleLogoY, 0 );
				releaseSlot( 11 );
				break;

			case 4:
				loadStepCount = 15;
				loadStep = 0;
				clearBuffer();
				break;
			case 5:
				loadStep = 0;
				loadStepCount = 8;
				break;

			case 17:
				statsFirstRow = 0;
				visibleLines = 0;
				// tallest column among the current player's full piles
				tallestSetSize = 0;
				for ( int j = 0; j < 10; j++ )
				{
					if ( currentPlayer.isCompleteSet( j ) )
					{
						int colH = setSizeOf( j );
						if ( colH > tallestSetSize )
							tallestSetSize = colH;
					}
				}
				break;
			case 19:
				loadStepCount = 1;
				loadStep = 0;
				break;
			case 11:
				humanCharacter = 0;
				confirmed = false;
				break;

		}

		// The new state is stored only after its set-up case has run, so set-up code still sees
		// the previous state in appState.
		appState = newState;
		// Set to -1 rather than 0 because update increments stateFrameCount before dispatching, so
		// the first frame handled in the new state sees 0.
		stateFrameCount = -1;

	}

	/**
	 * Pushes the state together with the current player's seat, so popPlayState can restore both.
	 * State 11 also pushes the nested stack, except in dialogKind 5, and states 17, 32 and 18 save
	 * speakingSeats. The arrays hold 50 entries and the depth is not bounded here.
	 */
	public static final void pushPlayState()
	{
		stateStack[ stateStackDepth ] = state;
		stateStackSeats[ stateStackDepth ] = currentPlayer.seatNo;
		stateStackDepth++;
		if ( state == 11 && dialogKind != 5 )
		{
			pushDialogFrame();
		}
		// Only these three states save speakingSeats; popPlayState restores it for the same three states
		// after setPlayState, so the pairing holds only if the popped state matches.
		if ( state == 17 || state == 32 || state == 18 )
		{
			speakingSeatsStack[ speakingSeatsDepth++ ] = speakingSeats;
		}
	}

	public static final void popPlayState()
	{
		if ( state == 11 )
		{
			menuRow = 0;
		}
		// Popping an empty stack clamps the depth at 0 and changes nothing else.
		if ( stateStackDepth <= 0 )
		{
			stateStackDepth = 0;
			return;
		}

		stateStackDepth--;

		if ( stateStackDepth >= 0 )
		{
			int playerIdx = stateStackSeats[ stateStackDepth ];
			// The saved seat number indexes playersBySeat, so that slot must still hold a player
			// when the stack is popped.
			currentPlayer = playersBySeat[ playerIdx ];
			activePlayer = currentPlayer.seat;
			setPlayState( stateStack[ stateStackDepth ] );
			// The check is made after setPlayState, so it tests the restored state, not the one
			// being left; as in pushPlayState, dialogKind 5 has no nested entry.
			if ( state == 11 && dialogKind != 5 )
			{
				popDialogFrame();
			}
			if ( state == 17 || state == 32 || state == 18 )
			{
				speakingSeats = speakingSeatsStack[ --speakingSeatsDepth ];
			}
		}
	}

	/**
	 * Resets all three stacks together; speakingSeatsStack entries are left in place but are unreachable.
	 */
	public static final void clearStack()
	{
		stateStackDepth = 0;
		dialogStackDepth = -1;
		speakingSeatsDepth = 0;
	}

	/** Returns the state on top of the stack, or -1 when it is empty. */
	public static final int peekPlayState()
	{
		if ( stateStackDepth >= 1 )
		{
			return stateStack[ stateStackDepth - 1 ];
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Discards the top entry without restoring it, but still unwinds the nested stack when that
	 * entry was state 11, and drops the speakingSeats saved with a state 17, 32 or 18 entry.
	 */
	public static final void dropPlayState()
	{
		if ( stateStackDepth >= 1 )
		{
			int top = stateStack[ stateStackDepth - 1 ];
			if ( top == 11 && dialogKind != 5 )
			{
				popDialogFrame();
			}
			if ( top == 17 || top == 32 || top == 18 )
			{
				speakingSeatsDepth--;
			}
			stateStackDepth--;
		}
	}


    public static final void setPlayState(int newState) {
        setSoftKeyLabels(-1, -1);
        // 65535 sets every dirty bit, so the next paint redraws the whole screen rather than only
        // the rows that moved.
        dirtyFlags = 65535;
        // States 3, 2 and 12 start with stateFrameCount at 0. Every other state sets it to -1.
        if (newState == 3 || newState == 2 || newState == 12) {
            stateFrameCount = 0;
        } else {
            stateFrameCount = -1;
        }
        actionStartFrame = -1;
        cursorMoveFrame = -1;
        lastPickFrame = 0;
        lastState = GameEngine.state;

        boolean tableNeedsClearing = true;
        if (lastState == 8) {
            // Before leaving state 8, the secondary cursor steps backwards, wrapping from 0 to
            // candidateCount - 1, past entries whose type is 7. The loop only ends if at least one
            // entry in the range is not type 7.
            if ((secondaryCursor >= 0) && (secondaryCursor < candidateCount)) {
                // prevent it from landing on a house or hotel card (type 7)
                int st = typeOf(candidateCards[secondaryCursor]);
                while (st == 7) {
                    secondaryCursor--;
                    if (secondaryCursor < 0) secondaryCursor = candidateCount - 1;
                    st = typeOf(candidateCards[secondaryCursor]);
                }
            }
            // The row the cursor stood on in the state being left is saved in tableCursor. State 8
            // restores it from there on entry.
            tableCursor = secondaryCursor;
        } else if (lastState == 7) {
            tableCursor = candidateCursor;
        }

        GameEngine.state = newState;

        switch (newState) {

            case 1: {
                if (currentPlayer.firstTurn) {
                    dismissed = false;
                }
                if (currentPlayer.isHuman)
                    buildCandidates(0);
                if (candidateCursor >= candidateCount) {
                    candidateCursor = 0;
                }
                previousCandidateCursor = candidateCursor;
                drawIndex = 0;
                cardsToDraw = 2;
                // A player with an empty hand gets a cardsToDraw of 5 instead of 2.
                if (currentPlayer.handSize == 0) cardsToDraw = 5;
            }
            break;

            case 2:
                // When returning from state 16, the turn is not reset, so the player's turn data
                // and Player2.queueCount carry over.
                if (lastState != 16) {
                    currentPlayer.resetAiTurn();
                    Player2.queueCount = 0;
                }
                break;

            case 3: {
                rebuildHandList(false, false);
                break;
            }

            case 4: {
                closeTableView();
                tableNeedsClearing = false;
                buildCandidates(0);
                if (candidateCursor >= candidateCount)
                    candidateCursor = 0;
                previousCandidateCursor = candidateCursor;
                startCinematic();
                break;
            }

            case 7:
                holdTime = 0;
                holdState = 0;
                cursorIdleFrames = 0;
                debugPreviewCard = 0;
                selectDefaultButton();
                break;

            case 8:
                holdTime = 0;
                holdState = 0;
                buildCandidates(1);
                secondaryCursor = tableCursor;
                selectDefaultButton();
                break;

            case 9: {
                if (lastState == 26) {
                    tableCursor = secondaryCursor;
                    buildCandidates(1);
                }
                // On a fresh entry, meaning not coming from state 8 or 26, the move type is
                // derived from the card under candidateCursor. Coming from those states, it is read
                // from the card under secondaryCursor instead.
                if (lastState != 8 && lastState != 26) {
                    // step through move types until the current player can play the card
                    byte card = candidateCards[candidateCursor];
                    colorCursor = -1;
                    // The first nextStripColor call receives -1, so the search begins at the first
                    // move type. The loop never stops if isPlayable stays false for every move type.
                    do {
                        colorCursor = nextStripColor(colorCursor);
                        setAnyColorChoice(card, colorCursor);
                    } while (!currentPlayer.isPlayable(card, false));
                    break;
                }
                byte card = candidateCards[secondaryCursor];
                colorCursor = currentColorOf(card);
                previousColor = colorCursor;
                break;
            }

            case 10:
                Player2.chosenCount = 0;
                buildCandidates(0);
                if (candidateCursor >= candidateCount)
                    candidateCursor = 0;
                // Keeps a copy of the first candidateCount candidates in savedCandidates, so later changes
                // to candidateCards do not alter it.
                System.arraycopy(candidateCards, 0, savedCandidates, 0, candidateCount);
                break;

            case 11:
                menuRow = 0;
                tableNeedsClearing = false;
                break;

            case 12:
                // In dialogKind 3 only debtLeft is restored, and the candidate list is left
                // as it was.
                debtLeft = savedDebt;
                if (dialogKind == 3) {
                    break;
                }
                closeTableView();
                buildCandidates(3);
                if (candidateCursor >= candidateCount)
                    candidateCursor = 0;
                currentPlayer.scoreEach(candidateCount, candidateCards, 1);
                // Sorts candidateCards by the player's scores. The inclusive bounds of 0
                // and candidateCount - 1 cover exactly the filled part of the array.
                quickSort(candidateCards, null, currentPlayer.scores, 0, candidateCount - 1);
                System.arraycopy(candidateCards, 0, savedCandidates, 0, candidateCount);
                Player2.chosenCount = 0;
                // A fresh entry starts debtLeft at the debt; savedDebt keeps the debt for a
                // re-entry in dialogKind 3.
                savedDebt = currentPlayer.debt;
                debtLeft = savedDebt;
                break;

            case 14:
                if ((selectedPlayer != null) && selectedPlayer.isHuman)
                    dismissed = false;
                break;

            case 15:
                closeTableView();
                tableNeedsClearing = false;
                clearSpeakingSeats();
                collectTableViewCards();
                break;

            case 16:
                closeTableView();
                break;

            case 17: {
                if ((selectedPlayer != null) && selectedPlayer.isHuman && (lastState != 17))
                    dismissed = false;

                clearSpeakingSeats();
                setSpeakingSeat(currentPlayer.seat);
            }
            break;

            case 18:
            case 32:
                setAllSpeakingSeats();
                break;

            case 19:
                buildCandidates(2);
                if (candidateCursor >= candidateCount) candidateCursor = 0;
                previousCandidateCursor = candidateCursor;
                break;

            case 20:
            case 21:
            case 22:
            case 24:
            case 26:
            case 29:
                closeTableView();
                tableNeedsClearing = false;
                clearSpeakingSeats();
                // Entering from state 8 or 26 keeps the cursor row. Any other entry resets it to
                // 0.
                if ((lastState != 8) && (lastState != 26)) {
                    tableCursor = 0;
                    secondaryCursor = 0;
                }
                buildCandidates(0);
                collectTableViewCards();
                break;

            case 23: {
                closeTableView();
                tableNeedsClearing = false;
                clearSpeakingSeats();
                tableCursor = 0;
                secondaryCursor = 0;
                refreshTableCards(playersBySeat[swapTargetSeat].seat);
                collectTableViewCards();
            }
            break;

            case 27:
            case 28:
                closeTableView();
                tableNeedsClearing = false;
                clearSpeakingSeats();
                collectTableViewCards();
                break;

            case 30:
                cursorMoveFrame = -1;
                break;
            case 31:
                actionStartFrame = 0;
                break;
            case 38:
                setSoftKeyLabels(3, 4);
                stateFrameCount = 0;
                starterHighlightSlowdown = 0;
                starterHighlightSeat = 0;
                starterChosen = false;
                break;
            default:
                break;
        }

        // Leaving one of the table states clears the table, unless the new state has already
        // cleared it and set tableNeedsClearing to false.
        if (tableNeedsClearing && ((lastState == 26) ||
        (lastState == 29) ||
        (lastState == 20) ||
        (lastState == 21) ||
        (lastState == 22) ||
        (lastState == 23) ||
        (lastState == 15) ||
        (lastState == 27))) {
            closeTableView();
        }
    }

    final public static void lockSlots()
    {
        characterFlags[0] |= 2;
        characterFlags[1] |= 2;
    }

    final public static int getItemCount()
    {
        // Screen 11 is a list of entries sized by languageCount. Other menus end with three trailer
        // shorts: a title text and the left and right soft-key commands, so these are not counted
        // as items.
        if (menuScreen == 11)
            return languageCount;
        else
            return menuItems.length - 3;
    }

    final public static int getScreenTitle()
    {
        // A title slot of -1 means no title text, and it is passed through unmasked. Otherwise the
        // hide flags in bits 0x6000 are stripped.
        if (menuItems[menuItems.length - 3] == -1) return menuItems[menuItems.length - 3];
        return menuItems[menuItems.length - 3] & ~0x6000;
    }

    final public static void loadScreen(int screen)
    {
        menuScreen = screen;
        menuItems = menuScreens[screen];
        updateItemFlags();

        // get initial selected item
        cursor = 0;
        while ((menuItems[cursor] & 0x2000) != 0) cursor++;
        // The loop advances past rows flagged 0x2000. It assumes at least one row lacks the flag,
        // or the index would run off the array.
        if (isQuestionScreen(menuScreen)) cursor = findItemIndex(37);

        // The last two trailer shorts, the soft-key commands, configure the key handling for this
        // screen.
        setSoftKeyLabels(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);

        // find first visible index & number of visible items
        int iCount = getItemCount();
        firstVisible = -1;
        shownItemCount = 0;
        if (menuScreen != 11) {
            for (int i = 0; i < iCount; i++) {
                if ((menuItems[i] & 0x6000) == 0) {
                    if (firstVisible < 0)
                        firstVisible = i;
                    shownItemCount++;
                }
            }
        } else {
            cursor = languageIndex;
            // Positions the list so the selected entry is the bottom visible row. For example,
            // with menuVisibleRows 5 and a cursor of 7, firstVisible becomes 3, clamped to 0 for small
            // cursors.
            firstVisible = cursor - Layout.menuVisibleRows + 1;
            shownItemCount = languageCount;
            if (firstVisible < 0)
                firstVisible = 0;
        }

        // visibleRowCount is the number of rows drawn, at most menuVisibleRows.
        visibleRowCount = (shownItemCount > Layout.menuVisibleRows) ? Layout.menuVisibleRows : shownItemCount;

        computeLayout();

        // load main menu graphics
        if (menuScreen == 1)
        {
            startSound(0);
            DataReader.release();
            // This runs after the main menu graphics load and the data reader is released, so
            // freed buffers can be reclaimed on small heaps.
            System.gc();
        }
        dirtyFlags = 65535;
    }

    final public static void computeLayout()
    {
        // find the widest label and the widest option text
        ImageLoader.setFont(dialogFont);
        int iCount = getItemCount();
        int labelWidth = 0, choiceWidth = 0, choiceCount = 0, firstChoice = 0;
        Bitmap text = new Bitmap("");
        if (menuScreen == 11)
        {
            for (int i = 0; i < languageCount; i++)
            {
                ImageLoader.getEntryName(i, 0, text);
                int width;
                if ((width = ImageLoader.textWidth(text)) > labelWidth)
                    labelWidth = width;
            }
        }
        else
            for (int i = 0; i < iCount; i++)
            {
                if ((menuItems[i] & 0x6000) != 0) continue;

                // Plain rows measure their label. Option rows measure their longest choice text,
                // capped at 80 pixels.
                if (getChoiceText(menuItems[i] & ~0x6000) == -1)
                {
                    Bitmap label = ImageLoader.getText(menuItems[i] & ~0x6000, null);
                    int width = ImageLoader.textWidth(label);
                    if (width > labelWidth) labelWidth = width;
                } else
                {
                    switch (menuItems[i] & ~0x6000)
                    {
                        case 18:
                        case 22:
                            choiceCount = 2;
                            firstChoice = 43;
                            break;
                        case 21:
                            choiceCount = 3;
                            firstChoice = 40;
                            break;
                        default:
                            break;
                    }
                    // choiceCount and firstChoice keep their values from the previous option row when the code
                    // matches no case, so an unlisted option code measures the previous range
                    // again.
                    for (int j = firstChoice; j < firstChoice + choiceCount; j++)
                    {
                        Bitmap label = ImageLoader.getText(j, null);
                        int width = ImageLoader.textWidth(label);
                        if (width > choiceWidth) choiceWidth = width;
                    }
                    if (choiceWidth > 80)
                        choiceWidth = 80;
                }
            }
        // Converts pixel widths to a tile count, in units of 4, beyond a 70-pixel base, rounded up
        // to even. For example, labelWidth of 100 gives (110 - 70) / 4 + 2 = 12.
        labelBarSegments = ((labelWidth + 10) - 58 - 12) / 4 + 2;
        optionBarSegments = (choiceWidth - 58 - 12) / 4 + 2;

        if (labelBarSegments < 0) labelBarSegments = 0;
        // Keeps the count even so the frame stays symmetric about the centre.
        if ((labelBarSegments % 2) == 1) labelBarSegments++;
        if (optionBarSegments < 0) optionBarSegments = 0;
        if ((optionBarSegments % 2) == 1) optionBarSegments++;
    }

    final public static void updateItemFlags()
    {
        if (menuScreen == 1)
        {
            extrasScreen.loadAssets(true);
            if (!extrasScreen.hasEntries())
                menuItems[findItemIndex(11)] |= 0x6000;
            else
                menuItems[findItemIndex(11)] &= ~0x6000;

            if (ImageLoader.isRecordMissing(1))
                menuItems[findItemIndex(16)] |= 0x6000;
            else menuItems[findItemIndex(16)] &= ~0x6000;

        } else if (menuScreen == 3)
        {
            if (languageCount <= 1)
                menuItems[findItemIndex(10)] |= 0x6000;

            if (appState == 10) {}
        }
        else if (menuScreen == 2)
            optionTextStart = 0;
        else if (menuScreen == 11)
        {
            if (peekScreen() != 3)
            {
                // If the screen did not come from screen 3, the title is cleared and the cursor
                // encodes the selected entry negatively, so -1 maps to entry 0.
                menuItems[menuItems.length - 3] = -1;
                cursor = -1 - languageIndex;
            }
            else menuItems[menuItems.length - 3] = 47;
        }
        // hide the question row on yes/no screens; drawMenuFrame shows it in the banner
        if (isQuestionScreen(menuScreen))
            menuItems[0] |= 0x6000;
    }

    final public static int findItemIndex(int index)
    {
        int iCount = getItemCount();
        for (int i = 0; i < iCount; i++)
            if ((menuItems[i] & ~0x6000) == index) return i;
        // If the code is not found, 0 is returned, so callers land on the first row rather than an
        // invalid index.
        return 0;
    }

    final public static void pushScreen()
    {
        // This is a fixed 12-deep stack of screen and cursor pairs. Pushing a thirteenth level
        // overflows the arrays.
        screenStack[screenStackDepth] = menuScreen;
        screenStackCursors[screenStackDepth] = cursor;
        screenStackDepth++;
    }

    final public static void navigateTo(int screen)
    {
        pushScreen();
        loadScreen(screen);
    }

    final public static void popScreen()
    {
        if (screenStackDepth > 0)
        {
            screenStackDepth--;
            loadScreen(screenStack[screenStackDepth]);
            // The cursor is set after loadScreen, because loadScreen resets it to the default row.
            cursor = screenStackCursors[screenStackDepth];
            // scroll so that the restored cursor is visible
            int visibleRows = 0;
            int hiddenCount = 0;
            int target = 0;
            // Counts the visible rows from the top through the cursor. If there are more than fit
            // on the screen, the top moves down by the excess. It then skips forward over any
            // hidden rows.
            for (int i = firstVisible; i <= cursor; i++)
                if ((menuItems[i] & 0x6000) == 0) visibleRows++;
            if (visibleRows > visibleRowCount)
                target = firstVisible + (visibleRows - visibleRowCount);

            for (int i = firstVisible; i <= target; i++)
                if ((menuItems[i] & 0x6000) != 0) hiddenCount++;

            firstVisible = target + hiddenCount;
            while ((menuItems[firstVisible] & 0x6000) != 0) firstVisible++;
        }
    }

    final public static int peekScreen()
    {
        if (screenStackDepth > 0)
            return screenStack[screenStackDepth - 1];
        return -1;
    }

    final public static void clearScreenStack()
    {
        screenStackDepth = 0;
    }

    final public static void runMenuCommand(int command)
    {
        switch (command)
        {
            case 2:
                navigateTo(9);
                return;
            case 3:
                confirmed = false;
                if ((appState == 10) && (menuScreen == 7))
                {
                    setAppState(8);
                    setPlayState(state);
                    return;
                }
                if (menuScreen == 2)
                {
                    popScreen();
                    return;
                }
                if (menuScreen == 3)
                {
                    stopSound();
                }
                popScreen();
                return;
            case 5:
                // Command 5 re-dispatches the raw code of the current row, including its flag
                // bits.
                runMenuCommand(menuItems[cursor]);
                return;
            case 10:
                navigateTo(11);
                return;
            case 11:
                extrasScreen.loadAssets(false);
                setAppState(16);
                return;
            case 12:
                navigateTo(8);
                return;
            case 13:
                setAppState(8);
                setPlayState(state);
                return;
            case 14:
                // ask for confirmation first unless already confirmed
                if (!ImageLoader.isRecordMissing(1) && !confirmed)
                {
                    pendingConfirmItem = 14;
                    navigateTo(10);
                    return;
                }
                gameType = 1;
                gameMode = 0;
                startGame(false);
                return;
            case 15:
                if (!ImageLoader.isRecordMissing(1) && !confirmed)
                {
                    pendingConfirmItem = 15;
                    navigateTo(10);
                    return;
                }
                gameType = 0;
                inEditMode = false;
                selectedOpponentPicker = 1;
                humanCharacter = 4;
                firstOpponentColumn = 0;
                secondOpponentColumn = 1;
                thirdOpponentColumn = 2;
                navigateTo(2);
                // Clears the "taken" bit for the three chosen slots. The loop then sets it for
                // slot 3 when that slot is not the empty marker 4.
                characterFlags[opponentChoices[humanCharacter][firstOpponentColumn]] &= ~1;
                characterFlags[opponentChoices[humanCharacter][secondOpponentColumn]] &= ~1;
                characterFlags[opponentChoices[humanCharacter][thirdOpponentColumn]] &= ~1;
                for (int i = 3; i < 4; i++)
                {
                    if (opponentChoices[humanCharacter][i] != 4)
                    {
                        characterFlags[opponentChoices[humanCharacter][i]] |= 1;
                    }
                }
                return;
            case 16:
                startGame(true);
                return;
            case 17:
                navigateTo(3);
                return;
            case 20: {
                int count = 0;
                for (int i = 0; i < 4; i++)
                {
                    if (isAvailable(i) && (characterFlags[opponentChoices[humanCharacter][i]] & 1) == 0)
                        count++;
                }
                // A match starts only if some available slot is untaken and nothing locks editing.
                if (count > 0 && !editingA && !attackLocked)
                {
                    startGame(false);
                    return;
                }
                break;
            }
            case 25:
                textScrollLine = 0;
                navigateTo(4);
                return;
            case 26:
                textScrollLine = 0;
                navigateTo(5);
                return;
            case 29:
                gameType = 4;
                gameMode = 0;
                resetTipStates();
                startGame(false);
                return;
            case 36:
                switch (menuItems[0] & ~0x6000)
                {
                    case 31:
                        SDKMIDlet.stop();
                        return;
                    case 33:
                        settingsRecord[3] = 0;
                        setAppState(3);
                        soundPlayer.setEnabled(true);
                        break;
                    case 34:
                        if (isTutorialMode())
                        {
                            if (isTipPending(11))
                                setTipState(11, 0);
                            if (isTipPending(10))
                                setTipState(10, 0);
                            hintArrowTop = null;
                            hintArrowBottom = null;
                        }
                        returnToMainMenu();
                        break;
                    case 46:
                        popScreen();
                        confirmed = true;
                        ImageLoader.deleteRecord(1);
                        runMenuCommand(pendingConfirmItem);
                        break;
                    default:
                        break;
                }
                return;
            case 37:
                if ((menuItems[0] & ~0x6000) == 33)
                {
                    settingsRecord[3] = 1;
                    setAppState(3);
                    soundPlayer.setEnabled(false);
                    stopSound();
                    return;
                }
                popScreen();
                break;
            case 45:
                inEditMode = !inEditMode;
                dirtyFlags = 65535;
                return;
            default:
                break;
        }
    }

    final public static void updateMenuScreen()
    {
        if (!KeyCanvas.isJustPressed(4144) && !isActive(6))
        {
            // In edit mode, up and down go to the option adjuster instead of moving the cursor.
            if (!KeyCanvas.isPressedOrRepeated(33283) && !isBusy(96, false) || inEditMode)
            {
                if (!KeyCanvas.isPressedOrRepeated(10252) && !isBusy(24, false))
                {
                    // soft keys
                    short command;
                    if ((KeyCanvas.isJustPressed(524384) || isBusy(3, false))
                            && (command = menuItems[menuItems.length - (!KeyCanvas.isPressedOrRepeated(32) && !isActive(2) ? 2 : 1)]) != -1)
                    {
                        inEditMode = false;
                        runMenuCommand(command);
                        return;
                    }
                }
                else
                {
                    int direction = !KeyCanvas.isPressedOrRepeated(2052) && !isActive(8) ? 1 : -1;
                    adjustOption(menuItems[cursor], direction);
                    dirtyFlags |= 0xffff;
                }
            }
            else
            {
                // move the cursor to the next selectable row
                int iCount = getItemCount();
                int direction = !KeyCanvas.isPressedOrRepeated(513) && !isActive(32) ? 1 : -1;
                int previousCursor = cursor;
                scrollFrame = frameCount;
                scrolledDown = (direction == 1);
                do
                {
                    // Adding iCount keeps the modulo non-negative when moving up from row 0. Rows
                    // flagged 0x4000 are skipped.
                    cursor = (direction + cursor + iCount) % iCount;
                } while ((menuItems[cursor] & 0x4000) != 0);
                // Long lists do not wrap: if the move wrapped around, the cursor is put back.
                if ((shownItemCount > Layout.menuVisibleRows) &&
                    (((cursor < previousCursor) && (direction > 0)) ||
                    ((cursor > previousCursor) && (direction < 0))))
                {
                    cursor = previousCursor;
                    return;
                }
                dirtyFlags |= 0x400;

                if ((menuItems[cursor] & 0x2000) != 0) return;
                int previousFirstVisible = firstVisible;
                if (cursor < firstVisible)
                    firstVisible = cursor;

                // count the hidden rows above the cursor
                int hiddenCount = 0;
                for (int i1 = firstVisible; i1 < cursor; i1++)
                    if ((menuItems[i1] & 0x2000) != 0)
                        hiddenCount++;
                // The window scrolls down once the cursor passes the last visible row, counting
                // hidden rows.
                if (firstVisible <= cursor - visibleRowCount - hiddenCount)
                    do
                    {
                        firstVisible++;
                    }
                    while ((firstVisible < iCount) && ((menuItems[firstVisible] & 0x6000) != 0));
                if (firstVisible != previousFirstVisible)
                    dirtyFlags |= 0xffff;
                optionTextStart = 0;
            }
            int selectKey = 5;
            if ((menuScreen == 2) && (menuItems[cursor] == 20))
            {
                int count = 0;
                for (int i = 0; i < 4; i++)
                {
                    if (isAvailable(i) && (characterFlags[opponentChoices[humanCharacter][i]] & 1) == 0)
                        count++;
                }
                // The middle soft key is hidden (-1) unless one to three slots can start a match.
                if (editingA || attackLocked || count <= 0 || count > 3)
                    selectKey = -1;
            }
            // Option rows take no select key; they are changed with left and right.
            if (getChoiceText(menuItems[cursor]) != -1)
                selectKey = -1;

            setSoftKeyLabels(menuItems[menuItems.length - 2], selectKey);
            return;
        }
        runMenuCommand(menuItems[cursor] & ~0x6000);
    }

    final public static void paintMenuScreen(GraphicsWrapper g)
    {
        if (dirtyFlags == 0) return;

        int top = Layout.menuTop;
        if (menuScreen == 2)
            top = 40;
        else if (isQuestionScreen(menuScreen)) top = Layout.bonusMenuTop;
        if ((dirtyFlags & 0xffff) == 65535)
            drawItems(top);
        drawSoftKeys(graphics);
        g.drawImage(backBuffer, 0, 0, 0);
        int bounceOffset = 0;
        // Two-frame bounce after scrolling: an offset of -2 on the first frame, then 4, mirrored
        // when scrolling down.
        if (frameCount == scrollFrame)
            bounceOffset = -2;
        else if (frameCount == scrollFrame + 1) bounceOffset = 4;
        if (scrolledDown)
            bounceOffset = -bounceOffset;
        if (menuScreen == 11)
            drawSelectedLanguage(g, top, bounceOffset);
        else
            drawSelectedMenuItem(g, top, bounceOffset);

        // only keep redrawing if there's actually movement
        if (bounceOffset != 0) dirtyFlags = 1024;
        else dirtyFlags = 0;
        drawScrollArrows(g, top);
    }

    final public static int getChoiceText(int itemCode)
    {
        switch (itemCode)
        {
            case 18:
                // settingsRecord holds the current choice index of each option, added to the string id of
                // its first choice.
                return 43 + settingsRecord[4];
            case 21:
                return 40 + settingsRecord[1];
            case 22:
                return 43 + settingsRecord[3];
            case 45:
                return 36;
            default:
                return -1;
        }
    }

    final public static int nextOpponentColumn(int position, int direction)
    {
        // skip slots already taken by another column, wrapping around
        do
        {
            // Slot columns range from 0 to 4 and wrap around. Columns used by the other two
            // pickers are skipped unless they hold the empty marker 4.
            if ((position += direction) < 0) position = 4;
            else if (position > 4) position = 0;
            while ((position == firstOpponentColumn ||
                    position == secondOpponentColumn ||
                    position == thirdOpponentColumn) && opponentChoices[humanCharacter][position] != 4)
            {
                if ((position += direction) < 0)
                {
                    position = 4;
                    continue;
                }
                if (position > 4) position = 0;
            }
        } while (!isAvailable(opponentChoices[humanCharacter][position]));
        return position;
    }

    final public static void adjustOption(int itemCode, int direction)
    {
        if (getChoiceText(menuItems[cursor] & ~0x6000) == -1)
            return;
        int choiceCount = 0;
        switch (itemCode & ~0x6000)
        {
            case 18:
                choiceCount = 2; // two options (on/off)
                // Adding choiceCount before the modulo keeps the value in range when direction is -1. For example,
                // (0 - 1 + 2) % 2 = 1.
                settingsRecord[4] = (byte) ((settingsRecord[4] + direction + choiceCount) % choiceCount);
                if (settingsRecord[4] == 0)
                {
                    vibrate(500);
                    break;
                }
                stopVibration();
                break;
            case 21:
                choiceCount = 3;
                settingsRecord[1] = (byte) ((settingsRecord[1] + direction + choiceCount) % choiceCount);
                break;
            case 22:
                choiceCount = 2;
                settingsRecord[3] = (byte) ((settingsRecord[3] + direction + choiceCount) % choiceCount);
                // Choice 0 means sound is on.
                soundPlayer.setEnabled(settingsRecord[3] == 0);
                if (settingsRecord[3] == 0)
                {
                    stopSound();
                    startSound(8);
                    break;
                }
                stopSound();
                break;

            case 45:
                if (!inEditMode)
                {
                    selectedOpponentPicker += direction;
                    if (selectedOpponentPicker < 0) selectedOpponentPicker = 2;
                    if (selectedOpponentPicker > 2) selectedOpponentPicker = 0;
                    break;
                }
                if (selectedOpponentPicker == 0)
                {
                    // The old slot is marked taken again and the new slot is freed. Slot 4 is an
                    // empty marker and is never flagged.
                    if (opponentChoices[humanCharacter][firstOpponentColumn] != 4)
                        characterFlags[opponentChoices[humanCharacter][firstOpponentColumn]] |= 1;
                    firstOpponentColumn = nextOpponentColumn(firstOpponentColumn, direction);
                    if (opponentChoices[humanCharacter][firstOpponentColumn] != 4)
                        characterFlags[opponentChoices[humanCharacter][firstOpponentColumn]] &= ~1;
                }
                else if (selectedOpponentPicker == 1)
                {
                    if (opponentChoices[humanCharacter][secondOpponentColumn] != 4)
                        characterFlags[opponentChoices[humanCharacter][secondOpponentColumn]] |= 1;
                    secondOpponentColumn = nextOpponentColumn(secondOpponentColumn, direction);
                    if (opponentChoices[humanCharacter][secondOpponentColumn] != 4)
                        characterFlags[opponentChoices[humanCharacter][secondOpponentColumn]] &= ~1;
                }
                else
                {
                    if (opponentChoices[humanCharacter][thirdOpponentColumn] != 4)
                        characterFlags[opponentChoices[humanCharacter][thirdOpponentColumn]] |= 1;
                    thirdOpponentColumn = nextOpponentColumn(thirdOpponentColumn, direction);
                    if (opponentChoices[humanCharacter][thirdOpponentColumn] != 4)
                        characterFlags[opponentChoices[humanCharacter][thirdOpponentColumn]] &= ~1;
                }
                dirtyFlags |= 0x400;
                break;
            default:
                break;
        }
        // redraw the row if setting has changed
        if (choiceCount > 0) dirtyFlags = 65535;
    }

    /**
     * draws the menu frame: header sprite, bars and optional title text
     */
    final public static void drawMenuFrame(GraphicsWrapper graphics2, int y, int titleText)
    {
        TileLayer.setGraphics(graphics);
        ImageLoader.setGraphics(graphics);
        sprites[12].currentPalette = 1;
        sprites[12].drawSlice(0, Layout.headerX, Layout.headerY, 0);

        drawColorBar(graphics, -1340460730, 0, 0, Layout.screenWidth, 10);
        drawColorBar(graphics, -1340460730, 0, 12, Layout.screenWidth, 2);
        drawColorBar(graphics, -1340460730, 0, y, Layout.screenWidth, Layout.screenHeight - y);
        drawColorBar(graphics, -1340460730, 0, y - 2 - 2, Layout.screenWidth, 2);
        if (titleText != -1)
        {
            drawWrappedTextByIdInFont(titleText, Layout.menuTitleX, 5, Layout.screenWidth, 3, menuTitleFont);
        }
        if (isQuestionScreen(menuScreen))
        {
            drawColorBar(graphics, -1340460730, 0, Layout.bannerY, Layout.screenWidth, Layout.bannerHeight);
            Bitmap itemTitle = ImageLoader.getText(menuItems[0] & ~0x6000, null);
            ImageLoader.setFont(menuTextFont);
            short[] lines = ImageLoader.wrapText(itemTitle, null, Layout.screenWidth - 20, (short) 124);
            ImageLoader.drawLines(itemTitle, lines, 1, lines[0], Layout.screenWidth / 2, Layout.bannerTextY, 3);
        }
    }

    final public static void drawItems(int y)
    {
        TileLayer.setGraphics(graphics);
        ImageLoader.setGraphics(graphics);
        drawMenuFrame(graphics, Layout.menuBottomBarY, getScreenTitle());

        int iCount = getItemCount();
        // Vertically centres the list. Rows are 19 pixels apart, so for 5 rows y moves up by 38.
        int listHeight = (visibleRowCount - 1) * 19;
        int x = Layout.rowX;
        y -= listHeight / 2;
        Bitmap languageName = new Bitmap("");

        ImageLoader.setFont(dialogFont);
        if (menuScreen == 11)
        {
            for (int i = firstVisible, j = 0;
                    i < languageCount && j < visibleRowCount; i++)
            {
                j++;
                drawRowFrame(graphics, x, y, false);
                ImageLoader.getEntryName(i, 0, languageName);
                ImageLoader.drawText(languageName, x, y - 3, 3);
                y += 19;
            }
        }
        else {
            for (int i = firstVisible, j = 0;
                 i < iCount && j < visibleRowCount; i++)
            {
                // Rows flagged 0x2000 take no space and are not counted in visibleRowCount.
                if ((menuItems[i] & 0x2000) == 0)
                {
                    j++;
                    drawItemCell(graphics, menuItems[i] & ~0x6000, x, y, 0, false);
                    y += 19;
                }
            }
        }
        if (menuScreen == 2)
        {
            int spacer = Layout.opponentSlotGap;
            x = spacer;
            drawCharacterSlot(graphics, opponentChoices[humanCharacter][firstOpponentColumn],
                    x, Layout.opponentSlotY, false);
            x += Layout.opponentSlotGap + 38;
            drawCharacterSlot(graphics, opponentChoices[humanCharacter][secondOpponentColumn],
                    x, Layout.opponentSlotY, false);
            x += Layout.opponentSlotGap + 38;
            drawCharacterSlot(graphics, opponentChoices[humanCharacter][thirdOpponentColumn],
                    x, Layout.opponentSlotY, false);

            drawTextByIdInFont(45, Layout.screenWidth / 2, Layout.footerY, 1, menuTitleFont);
        }
    }


    /**
     * Accepts only modes 0, 6, 8, 9 and 10.
     */
    public static final boolean isQuestionScreen(int screen) {
        if (screen != 9 && screen != 6 && screen != 8 && screen != 0 && screen != 10) {
            return false;
        }
        return true;
    }

    /**
     * Maps item ids 71, 72, 73 and 85 to icon kinds 0 to 3, and any other id to -1.
     */
    public static final int getHelpIcon(int textId) {
        switch (textId) {
            case 71:
                return 0;
            case 72:
                return 1;
            case 73:
                return 2;
            case 85:
                return 3;
            default:
                return -1;
        }
    }

    public final void updateTextPage() {
        setSoftKeyLabels(3, -1);

        if (KeyCanvas.isJustPressed(0x80040) || isActive(1)) {
            popScreen();
        } else if ((KeyCanvas.isPressedOrRepeated(513) || isActive(32)) && textScrollLine > 0) {
            textScrollLine--;
            dirtyFlags = 65535;
        } else if ((KeyCanvas.isPressedOrRepeated(32770) || isActive(64)) && canScrollDown) {
            textScrollLine++;
            dirtyFlags = 65535;
        }
    }

    public static final void updateCursor() {
        if (KeyCanvas.isJustPressed(513) || isActive(32)) {
            // Up and down move a whole row of the 3 x 2 grid, adding or subtracting 3 and wrapping
            // modulo 6. Example: 1 - 3 = -2, then + 6 gives 4.
            humanCharacter = humanCharacter - 3;
            if (humanCharacter < 0) {
                humanCharacter += 6;
            }
            dirtyFlags |= 1024;
        } else if (KeyCanvas.isJustPressed(32770) || isActive(64)) {
            humanCharacter = (humanCharacter + 3) % 6;
            dirtyFlags |= 1024;
        } else if (KeyCanvas.isPressedOrRepeated(2052) || isActive(8)) {
            // Left and right step by one and wrap between 0 and 5, crossing rows.
            humanCharacter--;
            if (humanCharacter < 0) {
                humanCharacter = 5;
            }
            dirtyFlags |= 1024;
        } else if (KeyCanvas.isJustPressed(8200) || isActive(16)) {
            humanCharacter++;
            if (humanCharacter >= 6) {
                humanCharacter = 0;
            }
            dirtyFlags |= 1024;
        }

        // Confirming only acts on an enabled slot, and the setup runs only when gameType is 0.
        if ((KeyCanvas.isJustPressed(4144) || isActive(6)) && isSlotEnabled(humanCharacter)) {
            gameMode = 0;
            if (gameType == 0) {
                setAppState(9);
                loadScreen(2);
                inEditMode = false;

                selectedOpponentPicker = 1;
                firstOpponentColumn = 0;
                secondOpponentColumn = 1;
                thirdOpponentColumn = 2;

                // Marks all four opponentChoices entries of humanCharacter, then clears bit 0 on the three
                // chosen by firstOpponentColumn (0), secondOpponentColumn (1) and thirdOpponentColumn (2). Only
                // opponentChoices[humanCharacter][3] keeps the bit.
                for (int i = 0; i < 4; i++) {
                    characterFlags[opponentChoices[humanCharacter][i]] |= 1;
                }

                characterFlags[opponentChoices[humanCharacter][firstOpponentColumn]] &= ~1;
                characterFlags[opponentChoices[humanCharacter][secondOpponentColumn]] &= ~1;
                characterFlags[opponentChoices[humanCharacter][thirdOpponentColumn]] &= ~1;
            }
        }
        setSoftKeyLabels(3, isSlotEnabled(humanCharacter) ? 5 : -1);

        if (KeyCanvas.isJustPressed(0x80040) || isActive(1)) {
            setAppState(9);
            loadScreen(1);
        }
    }

    public static final boolean isSlotEnabled(int slot) {
        return isAvailable(slot);
    }

    public static final boolean isAvailable(int slot) {
        return true;
    }

    public static final void renderPanel(GraphicsWrapper g) {
        if (dirtyFlags == 0) {
            return;
        }

        int gridTop;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        gridTop = playerGridY - 27;
        int slotY = playerGridY - 27;

        // A full redraw of the static grid into the off-screen buffer happens only when every low
        // bit is set. A partial flag such as 1024 from cursor movement only redraws the
        // highlighted slot over the cached back buffer.
        if ((dirtyFlags & 0xFFFF) == 65535) {
            ImageLoader.setGraphics(graphics);
            TileLayer.setGraphics(graphics);

            sprites[12].currentPalette = 1;
            sprites[12].drawSlice(0, playerGridBackdropX, playerGridBackdropY, 0);

            sprites[4].drawSlice(20, 0, 0, 0);
            drawTextByIdInFont(455, playerGridTitleX, 6, 3, plainTextFont);
            sprites[4].drawSlice(20, 0, playerGridFooterY, 0);

            graphics.setColor(0xFF1F5381);
            graphics.fillRect(0, 33, screenWidth, 2);
            graphics.fillRect(0, playerGridFooterLineY, screenWidth, 2);

            for (int row = 0; row < 2; row++) {
                int x = playerGridGap;
                for (int col = 0; col < 3; col++) {
                    drawCharacterSlot(graphics, row * 3 + col, x, slotY, false);
                    x += 38 + playerGridGap;
                }
                slotY += 27;
            }
        }
        drawSoftKeys(graphics);

        ImageLoader.setGraphics(g);
        TileLayer.setGraphics(g);
        g.drawImage(backBuffer, 0, 0, 0);
        // The selected slot position follows the 3 x 2 grid above: column = humanCharacter % 3 and row
        // = humanCharacter / 3. Example: humanCharacter 4 is column 1, row 1.
        drawCharacterSlot(g, humanCharacter, playerGridGap + (humanCharacter % 3) * (38 + playerGridGap), gridTop + (humanCharacter / 3) * 27, true);

        int descIdx = -1;
        if (isAvailable(humanCharacter)) {
            descIdx = 451 + humanCharacter;
        }

        Bitmap desc = ImageLoader.getText(descIdx, null);

        ImageLoader.setFont(bottomTextFont);
        short[] lines = ImageLoader.wrapText(desc, null, screenWidth, (short) 124);
        ImageLoader.drawLines(desc, lines, 1, lines[0], playerGridTextX, playerGridTextY, 3);

        dirtyFlags = 0;
    }

    public static final void drawCharacterSlot(GraphicsWrapper g, int character, int x, int y, boolean selected) {
        int bgX = x + 1;
        int bgY = y + 1;
        boolean drawIcon = true;

        ImageLoader.setGraphics(g);
        TileLayer.setGraphics(g);

        if (selected && isAvailable(character)) {
            g.setClip(bgX, bgY, 36, 20);
            if (state != 38) {
                sprites[12].currentPalette = 0;
                sprites[12].drawSlice(0, playerGridBackdropX, playerGridBackdropY, 0);
            } else {
                drawColorBar(g, 0x50FF0000, bgX, bgY, 36, 20);
            }

            // Restores the full clip after the highlight. State 8 uses the full-size dimensions.
            if (appState == 8) {
                g.setClip(0, 0, fullWidth, fullHeight);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        } else if (state != 38) {
            drawColorBar(g, 0x88000000, bgX, bgY, 36, 20);
        } else {
            drawColorBar(g, 0x500057FF, bgX, bgY, 36, 20);
        }

        // Slot 4 draws no icon and no name label.
        if (isAvailable(character) && character != 4) {
            sprites[22].drawSlice(character, x + 19, y + 11, 0);
        } else if (character == 4) {
            drawIcon = false;
        }

        int frame = selected ? 24 : 23;
        sprites[4].drawSlice(frame, x + 19, y + 11, 0);

        int nameIdx = -1;
        if (drawIcon) {
            if (isAvailable(character)) {
                nameIdx = 446 + character;
            }

            if (state != 38 && nameIdx != -1) {
                drawTextByIdInFont(nameIdx, x + 38 - 1 - (8), y + 22 - 1 - (21), 40, menuTextFont);
            }
        }
    }

    public static final void startGame(boolean resumeSaved) {
        stopSound();
        setAppState(8);
        setUpGame(resumeSaved);

        if (resumeSaved) {
            setPlayState(4);
        } else {
            setPlayState(0);
        }
    }

    public static final void updateResults() {
        setSoftKeyLabels(-1, 4);

        if (KeyCanvas.isJustPressed(513) || isActive(32)) {
            if (statsFirstRow > 0) {
                statsFirstRow--;
                visibleLines = 0;
                dirtyFlags |= 65535;
            }
        } else if ((KeyCanvas.isJustPressed(32770) || isActive(64)) && statsFirstRow + visibleLines < 9) {
            statsFirstRow++;
            visibleLines = 0;
            dirtyFlags |= 65535;
        }

        // visibleLines == 0 signals that the page must be laid out again. Rows starting at
        // statsFirstRow are added until the next one would reach resultsMaxContentHeight pixels.
        if (visibleLines == 0) {
            contentHeight = 0;
            ImageLoader.setFont(menuTextFont);
            int descent = ImageLoader.fontHeight() - ImageLoader.fontAscent();
            for (int idx = statsFirstRow; idx < 9; idx++) {
                int rowHeight = rowHeight(idx);
                // The first visible row also carries the font's descent beyond 7.
                if (idx == statsFirstRow) {
                    rowHeight += descent - 7;
                }
                if (contentHeight + rowHeight >= resultsMaxContentHeight) {
                    break;
                }
                contentHeight += rowHeight;
                visibleLines++;
            }
        }

        if (KeyCanvas.isJustPressed(4144) || isActive(6)) {
            returnToMainMenu();
        }
    }

    /**
     * Row 0 is collapsed to 0 height unless tallestSetSize is set. Example: tallestSetSize 2 gives 27 +
     * 18 = 45. Every other row is 7 pixels high.
     */
    public static final int rowHeight(int index) {
        if (index == 0) {
            if (tallestSetSize != 0) {
                return 27 + tallestSetSize * 9;
            }
            return 0;
        }
        return 7;
    }

    public static final void returnToMainMenu() {
        clearScreenStack();
        clearStack();
        clearDialogStack();
        clearState();

        setAppState(9);
        loadScreen(1);
        confirmed = false;
    }

    public static final void drawSelectedMenuItem(
            GraphicsWrapper g,
            int top,
            int bounceOffset
    ) {
        int rowsAbove = 0;

        // count the visible (not hidden) entries before the cursor
        for (int i = firstVisible; i < cursor; i++) {
            if ((menuItems[i] & 0x2000) == 0) {
                rowsAbove++;
            }
        }

        int listHeight = (visibleRowCount - 1) * 19;

        int middleX = selectedRowX;
        int itemY = top - listHeight / 2 + rowsAbove * 19;

        if ((menuItems[cursor] & 0x2000) == 0) {
            // The 0x2000 and 0x4000 flag bits are masked off to get the item id.
            drawItemCell(g, menuItems[cursor] & ~0x6000, middleX, itemY, bounceOffset, true);
        }

        // Item 45 under playerIndex 2 also shows the slot chosen by selectedOpponentPicker (0, 1 or 2), with
        // arrows when in edit mode.
        if (menuScreen == 2 && (menuItems[cursor] & ~0x6000) == 45) {
            int position = firstOpponentColumn;

            if (selectedOpponentPicker == 1) {
                position = secondOpponentColumn;
            } else if (selectedOpponentPicker == 2) {
                position = thirdOpponentColumn;
            }

            int spacing = opponentSlotGap;
            int slotY = opponentSlotY;

            drawCharacterSlot(g, opponentChoices[humanCharacter][position], spacing + (38 + spacing) * selectedOpponentPicker, slotY, true);

            if (inEditMode) {
                int arrowX = 7 + (38 + spacing) * selectedOpponentPicker;
                int arrowY = opponentArrowY;
                sprites[4].drawSlice(21, arrowX, arrowY, 0);
                sprites[4].drawSlice(22, arrowX + 38 - 10, arrowY, 0);
            }
        }
    }

    public static final void drawResults(GraphicsWrapper g) {
        if ((dirtyFlags & 0xFFFF) == 0xFFFF) {
            TileLayer.setGraphics(graphics);
            ImageLoader.setGraphics(graphics);
            sprites[12].currentPalette = 1;
            sprites[12].drawSlice(0, backdropX, backdropY, 0);

            drawColorBar(graphics, 0xB01A3146, 0, 0, screenWidth, 10);
            drawColorBar(graphics, 0xB01A3146, 0, 12, screenWidth, 2);
            drawColorBar(graphics, 0xB01A3146, 0, resultsBottomBarY, screenWidth, screenHeight - resultsBottomBarY);
            drawColorBar(graphics, 0xB01A3146, 0, resultsBottomBarY - 2 - 2, screenWidth, 2);
            drawColorBar(graphics, 0xB01A3146, 0, resultsBandY, screenWidth, resultsBandHeight);

            drawWrappedTextByIdInFont(492, menuTitleX, 5, screenWidth, 3, menuTitleFont);
            ImageLoader.setFont(menuTextFont);

            // Centres the measured content vertically around resultsCenterY, corrected by half the
            // font descent.
            int y = resultsCenterY - (contentHeight >> 1) + (ImageLoader.fontHeight() - ImageLoader.fontAscent() >> 1);
            if (visibleLines < 9) {
                if (statsFirstRow > 0) {
                    sprites[13].drawSlice(13, scrollArrowX, resultsUpArrowY, 0);
                }
                if (statsFirstRow + visibleLines < 9) {
                    sprites[13].drawSlice(12, scrollArrowX, resultsDownArrowY, 0);
                }
            }

            // first human player
            int humanSeat = 0;
            // Stops at the first human player. This relies on at least one of the four players
            // being human, or players[4] would be out of range.
            for (; humanSeat < 4 && !players[humanSeat].isHuman; humanSeat++) {
            }

            for (int i = statsFirstRow; i < statsFirstRow + visibleLines; i++) {
                // Row 0 is drawn only when it has height, matching rowHeight.
                if (i == 0) {
                    if (tallestSetSize != 0) {
                        drawResultRow(graphics, i, y, humanSeat);
                    }
                } else {
                    drawResultRow(graphics, i, y, humanSeat);
                }
                y += rowHeight(i);
            }
            drawSoftKeys(graphics);
        }
        g.drawImage(backBuffer, 0, 0, 0);
    }

    public static final void drawItemCell(
            GraphicsWrapper g,
            int itemId,
            int x,
            int y,
            int bounceOffset,
            boolean selected
    ) {
        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);

        int choiceText = getChoiceText(itemId);

        if (selected) {
            Object labelFont = menuItemFont;
            if (itemId == 11) {
                labelFont = highlightFont;
            }

            drawSelectedRow(g, x, y, bounceOffset, choiceText);
            if (choiceText == -1) {
                int centerY = y + bounceOffset;

                ImageLoader.setFont(menuItemFont);
                drawWrappedTextByIdInFont(itemId, x, centerY, screenWidth, 3, labelFont);

                int textX = x + ImageLoader.textWidth(textBuffer) / 2 + 10;
                sprites[8].drawSlice(0, textX, centerY, 0);
            } else {
                drawOptionRow(g, itemId, choiceText, y, true);
            }
            return;
        }

        if (choiceText == -1) {
            Object labelFont = menuItemFont;
            if (itemId == 11) {
                labelFont = highlightFont;
            }

            ImageLoader.setFont(menuItemFont);

            sprites[13].drawSlice(4, x, y, 0);

            // Side pieces are placed every 4 pixels out from 29 on both sides, one pair per 2
            // units of labelBarSegments, and the end caps go after them.
            for (int i = 0; i < labelBarSegments; i += 2) {
                int dx = 29 + (i / 2) * 4;
                sprites[13].drawSlice(5, x + dx + 2, y, 0);
                sprites[13].drawSlice(5, x - dx - 2, y, 0);
            }

            sprites[13].drawSlice(6, x + 29 + (labelBarSegments / 2) * 4, y, 0);
            sprites[13].drawSlice(7, x - 29 - (labelBarSegments / 2) * 4, y, 0);

            drawWrappedTextByIdInFont(itemId, x, y, screenWidth, 3, labelFont);
        } else {
            drawColorBar(g, 0xB01A3146, 0, y - 8, screenWidth, 16);
            drawOptionRow(g, itemId, choiceText, y, false);
        }
    }

    public static final void drawSelectedRow(GraphicsWrapper g, int x, int y, int bounceOffset, int choiceText) {
        g.setClip(0, y - 8, screenWidth, 16);
        sprites[12].currentPalette = 0;
        sprites[12].drawSlice(0, backdropX, backdropY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawColorBar(g, 0x8099CFFF, 0, y - 10, screenWidth, 1);
        drawColorBar(g, 0x8099CFFF, 0, y + 9, screenWidth, 1);
        if (choiceText == -1) {
            int centerY = y + bounceOffset;
            sprites[13].drawSlice(8, x, centerY, 0);
            // The selected panel uses <=, so it is one step wider than the unselected cell.
            for (int i = 0; i <= labelBarSegments; i++) {
                sprites[13].drawSlice(9, x + 29 + i / 2 * 4 + 2, centerY, 0);
                sprites[13].drawSlice(9, x - 29 - i / 2 * 4 - 2, centerY, 0);
            }
            sprites[13].drawSlice(10, x + 29 + (labelBarSegments / 2 + 1) * 4, centerY, 0);
            sprites[13].drawSlice(11, x - 29 - (labelBarSegments / 2 + 1) * 4, centerY, 0);
        }
    }

    public static final void drawTextPage(GraphicsWrapper g, int scrollLine, int firstText, int endText) {
        // The whole panel is redrawn into the off-screen graphics only when all 16 low dirty bits
        // are set. Otherwise only the selections and the cached back buffer are drawn. dirtyFlags
        // is cleared at the end either way.
        if ((dirtyFlags & 0xFFFF) == 0xFFFF) {
            TileLayer.setGraphics(graphics);
            ImageLoader.setGraphics(graphics);

            resetClip();
            sprites[12].currentPalette = 1;
            sprites[12].drawSlice(0, backdropX, backdropY, 0);

            drawColorBar(graphics, 0xB01A3146, 0, 0, screenWidth, 10);
            drawColorBar(graphics, 0xB01A3146, 0, 12, screenWidth, 2);

            int headerId = 90;
            if (menuScreen == 4) {
                headerId = 67;
            }
            drawWrappedTextByIdInFont(headerId, menuTitleX, 5, screenWidth, 3, menuTitleFont);

            ImageLoader.setFont(menuTextFont);

            if (scrollLine > 0) {
                sprites[13].drawSlice(13, scrollArrowX, 21, 0);
            }

            int textId = firstText;
            int entryY = LIST_CENTER_Y - 44;
            int firstLine = 1;

            ImageLoader.setFont(menuTextFont);

            // find the item and its line at which the scrolled view starts
            int linesBefore = 0;
            // Walks entries from firstText, adding their wrapped line counts, until the running
            // total reaches scrollLine. firstLine becomes the 1-based line inside that entry where
            // drawing starts. Example: entries of 3 and 4 lines with scrollLine 5 stop on the second
            // entry with firstLine = 1 + (5 - 3) = 3.
            for (int i = textId; i < endText; i++) {
                int iconW = 4;
                int helpIcon = getHelpIcon(i);
                if (helpIcon >= 0) {
                    iconW = 40;
                }

                Bitmap image = ImageLoader.getText(i, null);
                int maxW = screenWidth - iconW;

                short[] lines = ImageLoader.wrapText(image, null, maxW, (short) 124);

                // The total already reaching scrollLine means this entry starts exactly at the
                // window top, so it is drawn from its first line.
                if (linesBefore >= scrollLine) {
                    firstLine = 1;
                    break;
                }
                if (linesBefore + lines[0] > scrollLine) {
                    firstLine = 1 + (scrollLine - linesBefore);
                    break;
                }
                linesBefore += lines[0];
                textId++;
            }

            // Starts as true, so scrolling down stays allowed unless the last entry's end is drawn below.
            canScrollDown = true;

            // Lays out wrapped entries from textId, drawing at most 12 lines (scrollLine to
            // scrollLine + 12). i counts lines, not entries, and advances by drawnLines each pass, so
            // a long entry can use up most of the window.
            for (int i = scrollLine; i < scrollLine + 12 && textId < endText; ++textId) {
                int iconW = 4;
                int indent = 0;
                int helpIcon = getHelpIcon(textId);
                if (helpIcon >= 0) {
                    iconW = 40;
                    indent = 20;
                }

                Bitmap image = ImageLoader.getText(textId, null);
                // Entry 92 gets the MIDlet-Version application property inserted into its text.
                if (textId == 92) {
                    image = ImageLoader.getText(textId, textBuffer).withText(SDKMIDlet.getProperty("MIDlet-Version"));
                }

                int maxW = screenWidth - iconW;

                short[] lines = ImageLoader.wrapText(image, null, maxW, (short) 124);

                int remainingLines = lines[0];

                int drawnLines = lines[0];
                // When the first entry is entered partway, the lines above firstLine are dropped
                // from the count to draw.
                if (firstLine > 1) {
                    drawnLines -= firstLine - 1;
                    remainingLines -= firstLine - 1;
                }

                // Clips the last entry so the lines drawn never pass the 12-line window.
                if (i + remainingLines > scrollLine + 12) {
                    drawnLines = scrollLine + 12 - i;
                }

                int entryHeight = drawnLines * 8;
                int textY = entryY + (entryHeight >> 1);
                int iconY = textY;

                // For a clipped entry, the text anchor is placed as if the whole entry were drawn,
                // while iconY stays centred on the lines that are visible.
                if (drawnLines < lines[0]) {
                    textY = entryY + ((lines[0] * 8) >> 1);
                    if (firstLine > 1) {
                        iconY = entryY + ((entryHeight) >> 1) - (((firstLine - 1) * 8) >> 1);
                    } else {
                        iconY = textY;
                    }
                }

                ImageLoader.drawLines(image, lines, firstLine, drawnLines, pageTextX + indent, textY, 3);

                // canScrollDown is cleared only when the final entry's last line is inside the window.
                // updateTextPage allows scrolling down only while canScrollDown is true, and the down
                // arrow below is drawn only in that state.
                if (textId == endText - 1 && firstLine + drawnLines > lines[0]) {
                    canScrollDown = false;
                }

                // Entries mapped by getHelpIcon also get a sprite icon beside the text. The clip
                // keeps the icon between the header and the bottom limit, and the full-screen clip
                // is put back afterwards.
                if (helpIcon >= 0) {
                    graphics.setClip(0, 21, screenWidth, pageBottomY - 21);
                    TileLayer.setGraphics(graphics);

                    switch (helpIcon) {
                        case 0:
                            sprites[3].drawSlice(4, 26, iconY - 10, 0);
                            break;
                        case 1:
                            sprites[3].drawSlice(27, 26, iconY - 10, 0);
                            break;
                        case 2:
                            sprites[3].drawSlice(34, 26, iconY - 10, 0);
                            break;
                        case 3:
                            sprites[3].drawSlice(10, 26, iconY - 10, 0);
                            break;
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                i += drawnLines;
                firstLine = 1;
                entryY += entryHeight;
            }

            if (canScrollDown) {
                sprites[13].drawSlice(12, scrollArrowX, pageBottomY, 0);
            }
        }
        drawSoftKeys(graphics);
        g.drawImage(backBuffer, 0, 0, 0);
        dirtyFlags = 0;
    }

    public static final void drawOptionRow(
            GraphicsWrapper g,
            int itemId,
            int choiceText,
            int y,
            boolean selected
    ) {
        int centerX = optionValueX;

        if (selected) {
            ImageLoader.setFont(menuItemFont);

            sprites[13].drawSlice(8, centerX, y, 0);

            for (int i = 0; i < optionBarSegments; i += 2) {
                int basePx = 29 + (i / 2) * 4;
                sprites[13].drawSlice(9, centerX + basePx + 2, y, 0);
                sprites[13].drawSlice(9, centerX - basePx - 2, y, 0);
            }

            sprites[13].drawSlice(10, centerX + 29 + (optionBarSegments / 2) * 4, y, 0);
            sprites[13].drawSlice(11, centerX - 29 - (optionBarSegments / 2) * 4, y, 0);
        } else {
            ImageLoader.setFont(menuTitleFont);

            sprites[13].drawSlice(4, centerX, y, 0);

            for (int i = 0; i < optionBarSegments; i += 2) {
                int basePx = 29 + (i / 2) * 4;
                sprites[13].drawSlice(5, centerX + basePx + 2, y, 0);
                sprites[13].drawSlice(5, centerX - basePx - 2, y, 0);
            }

            sprites[13].drawSlice(6, centerX + 29 + (optionBarSegments / 2) * 4, y, 0);
            sprites[13].drawSlice(7, centerX - 29 - (optionBarSegments / 2) * 4, y, 0);
        }

        Bitmap label = ImageLoader.getText(itemId, null);
        drawWrappedText(label, 3, y, screenWidth, 6);

        drawChoiceText(g, choiceText, y);

        if (selected) {
            sprites[4].drawSlice(21, centerX - 29 - (optionBarSegments / 2) * 4 - 6 - (6 - 5), y, 0);
            sprites[4].drawSlice(22, centerX + 29 + (optionBarSegments / 2) * 4 + 6 + (6 - 5), y, 0);

            Bitmap choiceLabel = ImageLoader.getText(choiceText, null);
            int width = ImageLoader.textWidth(choiceLabel);

            sprites[8].drawSlice(0, centerX + width / 2 + 10, y, 0);
        }
    }

    public static final void drawChoiceText(GraphicsWrapper g, int textId, int y) {
        ImageLoader.fontHeight();

        Bitmap text = ImageLoader.getText(textId, null);

        // Texts of up to 8 characters are drawn whole. Longer ones show 8 characters from
        // optionTextStart, which must leave at least 8 characters to the end.
        if (text.length <= 8) {
            drawWrappedText(text, optionValueX, y, screenWidth, 3);
            return;
        }

        // longer texts show an 8-character window starting at optionTextStart
        int start = optionTextStart;
        drawWrappedText(text.substring(start, start + 8), optionValueX, y, screenWidth, 3);
    }

    /**
     * Index 0 and indices above 8 give plain text 493 + index. Indices 1 to 8 also insert the
     * matching number.
     */
    public static final Bitmap getResultText(int row, int seat) {
        Bitmap text;
        switch (row) {
            case 1:
                text = ImageLoader.getText(493 + row, null).format(players[seat].bankTotal);
                break;
            case 2:
                text = ImageLoader.getText(493 + row, null).format(players[seat].largestPaymentReceived);
                break;
            case 3:
                text = ImageLoader.getText(493 + row, null).format(players[seat].tableCount);
                break;
            case 4:
                text = ImageLoader.getText(493 + row, null).format(players[seat].propertiesTaken);
                break;
            case 5:
                text = ImageLoader.getText(493 + row, null).format(players[seat].delayA);
                break;
            case 6:
                text = ImageLoader.getText(493 + row, null).format(roundCount);
                break;
            case 7:
                text = ImageLoader.getText(493 + row, null).format(gamesPlayed);
                break;
            case 8:
                text = ImageLoader.getText(493 + row, null).format(gamesWon);
                break;
            default:
                text = ImageLoader.getText(493 + row, null);
                break;
        }
        return text;
    }

    public static final void drawResultRow(GraphicsWrapper g, int row, int y, int seat) {
        Bitmap text = getResultText(row, seat);

        drawWrappedTextInFont(text, pageTextX, y, screenWidth, 3, menuTextFont);
        if (row == 0) {
            int extra = 0;
            for (int i = 0; i < 10; i++) {
                if (currentPlayer.isCompleteSet(i)) {
                    // Each full pile widens the row by 4 pixels for every unit of capacity beyond
                    // the first.
                    extra += (setSizeOf(i) - 1) * 4;
                }
            }

            // shrink the spacing until the row fits
            int gap = 10;
            int stepWidth = 14 + gap;
            int width = 14 + (currentPlayer.completeSetCount - 1) * stepWidth + extra;
            while (width > resultsRowMaxWidth) {
                gap--;
                stepWidth = 14 + gap;
                width = 14 + (currentPlayer.completeSetCount - 1) * stepWidth + extra;
            }

            int startX = (screenWidth - width) / 2;
            int drawY = y + 10;

            for (int i = 0; i < 10; i++) {
                if (currentPlayer.isCompleteSet(i)) {
                    drawFullSet(g, i, startX, drawY);
                    startX += 14 + gap + (setSizeOf(i) - 1) * 4;
                }
            }
        }
    }

    public static final boolean canOpenPauseMenu() {
        return (!dismissed) && (state == 4);
    }

    public static final void drawScrollArrows(GraphicsWrapper g, int y) {
        if (visibleRowCount >= shownItemCount) {
            return;
        }
        int hiddenAbove = 0;
        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);
        if (menuScreen != 11) {
            // Hidden entries up to firstVisible are discounted, so the up arrow appears only when
            // a shown entry lies above. playerIndex 11 skips this count.
            for (int i = 0; i <= firstVisible; i++) {
                if ((menuItems[i] & 0x2000) != 0) {
                    hiddenAbove++;
                }
            }
        }
        if (firstVisible - hiddenAbove > 0) {
            // For under 2 frames after a scroll, the arrow for the scroll direction (scrolledDown true
            // means down) is drawn 3 pixels further out. Setting 0x400 requests another frame to
            // draw it back in place.
            if (frameCount - scrollFrame < 2 && !scrolledDown) {
                sprites[13].drawSlice(13, screenWidth / 2, y - menuListHeight / 2 - 3, 0);
                dirtyFlags |= 0x400;
            } else {
                sprites[13].drawSlice(13, screenWidth / 2, y - menuListHeight / 2, 0);
            }
        }
        int hiddenBelow = 0;
        int count = getItemCount();
        if (menuScreen != 11) {
            for (int i = firstVisible; i < count; i++) {
                if ((menuItems[i] & 0x2000) != 0) {
                    hiddenBelow++;
                }
            }
        }
        // The down arrow appears only when more entries remain than are visible plus hidden ones.
        if (count - (firstVisible + visibleRowCount + hiddenBelow) > 0) {
            if (frameCount - scrollFrame < 2 && scrolledDown) {
                sprites[13].drawSlice(12, screenWidth / 2, y + menuListHeight / 2 + 3, 0);
                dirtyFlags |= 0x400;
                return;
            }
            sprites[13].drawSlice(12, screenWidth / 2, y + menuListHeight / 2, 0);
        }
    }

    public static final void drawRowFrame(GraphicsWrapper g, int x, int y, boolean isSelected) {
        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);
        if (isSelected) {
            drawSelectedRow(g, x, y, 0, -1);
            return;
        }

        sprites[13].drawSlice(4, x, y, 0);

        for (int i = 0; i < labelBarSegments; i += 2) {
            int basePx = 29 + (i / 2) * 4;
            sprites[13].drawSlice(5, x + basePx + 2, y, 0);
            sprites[13].drawSlice(5, x - basePx - 2, y, 0);
        }

        sprites[13].drawSlice(6, x + 29 + (labelBarSegments / 2) * 4, y, 0);
        sprites[13].drawSlice(7, x - 29 - (labelBarSegments / 2) * 4, y, 0);
    }

    
    /** Draws the cards of a full set of one color, overlapping. */
    public static final void drawFullSet(GraphicsWrapper g, int color, int x, int y) {
        int setSize = setSizeOf( color );
        int px = x;
        int py = y;
        for ( int k=0; k<setSize; ++k ) {
            SpriteUnit card;
            if ( (card = currentPlayer.findActorAt( color, k )) != null ) {
                int spriteIdx = iconFrameOf(card.data[0], false, false);
                sprites[3].drawSlice( spriteIdx, px + 7, py, 0 );
                px += 4;
                py += 9;
            }
        }
    }
    
    
    /** Draws the selected row of the language list. */
    public static final void drawSelectedLanguage(GraphicsWrapper g, int top, int bounceOffset) {
        Bitmap languageName = new Bitmap( "" );
        int listHeight = (visibleRowCount - 1) * 19;
        int x = Layout.selectedRowX;
        int itemY = top - listHeight / 2 + ( cursor - firstVisible ) * 19;
                
        TileLayer.setGraphics( g );
        ImageLoader.setGraphics( g );
        
        int textY = itemY - 3;
        g.setClip( 0, itemY - 8, Layout.screenWidth, 16 );
        sprites[12].currentPalette = 0;
        sprites[12].drawSlice( 0, Layout.hudBarX, Layout.hudBarY, 0 );
        g.setClip( 0, 0, Layout.screenWidth, Layout.screenHeight );
        itemY += bounceOffset;
        textY += bounceOffset;
        sprites[13].drawSlice( 8, x, itemY, 0 );
        // Bar segments on both sides
        for ( int i=0; i<=labelBarSegments; ++i) {
            sprites[13].drawSlice( 9, x + 29 + i/2*4+2, itemY, 0 );
            sprites[13].drawSlice( 9, x - 29 - i/2*4-2, itemY, 0 );
        }
        // Bar ends
        sprites[13].drawSlice( 10, x + 29 + (labelBarSegments/2+1)*4, itemY, 0 );
        sprites[13].drawSlice( 11, x - 29 - (labelBarSegments/2+1)*4, itemY, 0 );
        // Lines above and below the bar
        drawColorBar( g, 0x8099CFFF, 0, itemY - 10, Layout.screenWidth, 1 );
        drawColorBar( g, 0x8099CFFF, 0, itemY + 9, Layout.screenWidth, 1 );
        ImageLoader.setFont( menuItemFont );
        ImageLoader.getEntryName( cursor, 0, languageName );
        ImageLoader.drawText( languageName, x, textY, 3 );
        x += ImageLoader.textWidth( languageName )/2 + 10;
        sprites[8].drawSlice( 0, x, itemY - bounceOffset, 0 );
    }
    
    /** Input handling. */
    public static final void updateLanguageMenu() {
        int atStartup = 0;        
        // atStartup records that the screen below is not 3 (Options). It also keeps the menuItems branch below from
        // running in that case.
        if ( peekScreen() != 3 ) {
            atStartup = 1;
            setSoftKeyLabels( -1, -1 );
        }
        
        // Select item
        if ( 
              KeyCanvas.isJustPressed( 4144 ) ||
              isActive( 6 ) ) {
            // The byte is written before saveStates() so that the new cursor value is stored.
            // Casting to byte keeps only the low 8 bits.
            settingsRecord[0] = (byte) cursor;
            languageIndex = cursor;
            
            // Save choices
            saveStates();
            
            ImageLoader.applyLanguage( cursor );
            dirtyFlags |= 0xFFFF;
            
            // setAppState(4) only happens when peekScreen() was not 3 at the start of this call.
            if ( atStartup != 0 )
                setAppState( 4 );
        }
        
        // Step the cursor
        else if (KeyCanvas.isPressedOrRepeated( 33283 ) ||
              isBusy( 96, false ) ) {
            int rowCount = getItemCount();
            int tempV = ( KeyCanvas.isPressedOrRepeated( 513 ) || 
                    isActive( 32 ) ) ? -1 : 1;
            int previousCursor = cursor;
            scrollFrame = frameCount;
            scrolledDown = tempV == 1;
            // Adding rowCount before the modulo keeps the result non-negative when stepping back from
            // 0, so 0 - 1 + 5 = 4 with five items. This relies on getItemCount() being above zero.
            cursor = ( cursor + tempV + rowCount ) % rowCount;
            // When the list is longer than Layout.menuVisibleRows, wrap-around is refused. If the
            // cursor jumped back while stepping forward, or the other way, it is restored and
            // nothing is marked dirty.
            if ( shownItemCount > Layout.menuVisibleRows &&
                    ( (cursor < previousCursor && tempV > 0) ||
                    ( cursor > previousCursor && tempV < 0) ) ) {
                cursor = previousCursor;
                return;
            }
            
            dirtyFlags |= 0x0400;
            int previousFirstVisible = firstVisible;
            if ( cursor < firstVisible )
                firstVisible = cursor;
            // Keeps the cursor inside a window of visibleRowCount rows. Only one row is scrolled per
            // step, which is enough because the cursor moves by one.
            if ( firstVisible <= cursor - visibleRowCount )
                ++firstVisible;
            // Scrolling changes every visible row, so a full redraw is requested instead of the
            // single 0x0400 bit.
            if ( firstVisible != previousFirstVisible )
                dirtyFlags |= 0xFFFF;
        }
        
        // Activate one of the last entries of menuItems
        else if (
                (KeyCanvas.isJustPressed( 524384 ) ||
                isBusy( 3, false ) ) && atStartup == 0 ) {
            // The last entry of menuItems is picked for one key and the second-to-last for the
            // other. The value -1 marks an unused slot.
            short tempV = menuItems[menuItems.length -
                    (KeyCanvas.isPressedOrRepeated( 32 ) || 
                     isActive( 2 ) ? 1 : 2 ) ];
            if ( tempV != -1 )
                runMenuCommand( tempV );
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
        backBuffer =
                ImageLoader.createImage( Layout.screenWidth, Layout.screenHeight );
        graphics = backBuffer.createGraphics();
        resetClip();
        initSprites();
        loadResources();
        lockSlots();
        initSound();
        setSoftKeyLabels( -1, -1 );
        // Preload core sprites
        try {
            DataReader.release();
            loadSprite( 12 );
            loadSprite( 13 );
            loadSprite( 7 );
            loadSprite( 8 );
        } catch ( Exception e ) {}
        // A restored selection comes from settingsRecord[0], the same byte that updateLanguageMenu writes before
        // saveStates().
        if ( loadStates() )
            languageIndex = settingsRecord[0];
        languageIndex = ImageLoader.validateLanguage(languageIndex);
        // A valid languageIndex is folded to a negative code, -1-c, so that the single test below can
        // tell it apart. Then -1-(-1-c) turns it back into c. As written, that test is true
        // whenever languageIndex was a valid value.
        if ( languageIndex >= 0 )
            languageIndex = -1-languageIndex;
        ImageLoader.loadGroup( 1 );
        ImageLoader.loadGroup( 2 );
        ImageLoader.loadGroup( 3 );
        if ( languageIndex < 0 ) {
            languageIndex = - 1 - languageIndex;
            setAppState( 9 );
            loadScreen(11);
        } else {
            ImageLoader.applyLanguage( languageIndex );
            setAppState( 4 );
        }
        DataReader.release();
    }
    
    private static void drawBackground ( GraphicsWrapper g ) {
        g.setClip( 0, 0, Layout.screenWidth, Layout.screenHeight );
        g.setColor( 0x344985 );
        g.fillRect( 0, 0, Layout.screenWidth, Layout.screenHeight );
    }
    
    private static void advanceStartupLoading () {
        try {
            if ( loadStep == 0 ) {
                loadingHintText = -1;
            } else if ( loadStep == 1 ) {
                releaseSounds();
            }
            if ( loadStep < loadStepCount ) {
                loadSprite(0 + loadStep );
                // The shown name changes at 1/7, 3/7 and 5/7 of loadStepCount. The loops re-roll
                // until the value differs from the previous one, giving an index from 49 to 64.
                if ( loadStep == loadStepCount/7 )
                    loadingHintText = 49 + randomBelow( 16 );
                else if ( loadStep == 3 * loadStepCount/7 ) {
                    int tmp = loadingHintText;
                    while ( loadingHintText == tmp )
                        loadingHintText = 49 + randomBelow( 16 );
                } else if ( loadStep == 5 * loadStepCount/7 ) {
                    int tmp = loadingHintText;
                    while ( loadingHintText == tmp )
                        loadingHintText = 49 + randomBelow( 16 );
                }
            } else if ( loadStep < loadStepCount+5 ) {
                loadingHintText = -1;
            } else if ( loadStep >= loadStepCount+5 ) {
                loadingHintText = -1;
                DataReader.release();
                System.gc();
                setAppState( 1 );
            }
            // The counter advances even on the tick that switches state. Any exception thrown
            // during the step also skips this increment, so the same step runs again.
            ++ loadStep;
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
        // revealH stays at 50 while loading and changes only once loadStep reaches
        // loadStepCount. At that point (loadStepCount - loadStep) is zero or negative, so
        // subtracting it makes the square taller by (screenHeight-50)/5 per tick.
        if ( loadStep >= loadStepCount )
            revealH -= (loadStepCount - loadStep) *
                    (( Layout.screenHeight - 50 ) / 5);
        int sqY     = ( Layout.screenHeight - revealH ) / 2;
        // Drawing white square
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, sqY, Layout.screenWidth, revealH );
        // 2 lines
        g.fillRect( 0, sqY-3-2, Layout.screenWidth, 2 );
        g.fillRect( 0, sqY+revealH+3, Layout.screenWidth, 2 );
        // Progress Bar
        if ( loadStep <= loadStepCount ) {
            g.setColor( 0xD6D6D6 );
            g.fillRect( 0, Layout.progressBarY, Layout.screenWidth, 11 );
            // Progress width in proportion to the loaded count, for example 3 of 6 loaded on a
            // 240-wide screen gives 120. loadStepCount must not be zero.
            int redWidth = loadStep * Layout.screenWidth / loadStepCount;
            g.setColor( 0xD90202 );
            g.fillRect( 0, Layout.progressFillY, redWidth, 7 );
            ImageLoader.setFont( iconNormal );
            drawTextById( 8, Layout.screenWidth / 2, Layout.loadingTextY, 0x11 );
        }
        // Draw the loading hint
        drawLoadingTip( g );
    }

    private static void advanceLoading () {
        // In state 19, this step only waits for the counter to reach loadStepCount. Nothing is
        // loaded here.
        if ( appState == 19 ) {
            if ( loadStep >= loadStepCount ) {
                DataReader.release();
                System.gc();
                setAppState( 9 );
                loadScreen(1);
            }
        } else {
            // Loading
            if ( loadStep < loadStepCount ) {
                try {
                    // Loads one sprite slot per tick, starting at 15. A failed load is ignored and
                    // the count still advances.
                    loadSprite(15+loadStep );
                } catch (Exception e) {}
                ++ loadStep;
            } else {
                loadStatistics();
                DataReader.release();
                System.gc();
                setAppState( 9 );
                loadScreen(1);
            }
        }
    }
    
    
    public static final void drawLoadingTip( GraphicsWrapper g ) {
        if ( loadingHintText < 0)
            return;
        ImageLoader.setFont( iconSelected );
        Bitmap tip = ImageLoader.getText( loadingHintText , (Bitmap) null );
        short[] lines = ImageLoader.wrapText( tip, null,
                Layout.tipTextWidth, (short)124 );
        ImageLoader.drawLines( tip, lines, 1, lines[0], Layout.tipX, Layout.tipTextY, 3 );
        int h = (ImageLoader.lineHeight() * lines[0] );
        // The extra image is drawn only when the wrapped text block, centred on tipTextY, leaves
        // room above it past tipTitleY.
        if ( (Layout.tipTextY-h/2-3) >
            Layout.tipTitleY )
            drawTextById( 48, Layout.tipX,
                Layout.tipTitleY, 17 );
    }
    
    
    /** Utilities. */
    public static final void loadResources() {
        byte[] bytes;
        languageCount = ImageLoader.readCount( bytes = DataReader.readBytes(0) );
        textBuffer = new Bitmap( "" );
        byte[] palette = DataReader.readBytes(2);
        Object mainFont = ImageLoader.createMappedFont(
            DataReader.readBlock( 3 ), palette);
        ImageLoader.setFont( mainFont );
        Object entry4Font = ImageLoader.createFont(
            DataReader.readEntry(3,4));
        Object entry5Font = ImageLoader.createFont(
            DataReader.readEntry(3,5));
        Object entry6Font = ImageLoader.createFont(
            DataReader.readEntry(3,6));
        Object entry7Font = ImageLoader.createFont(
            DataReader.readEntry(3,7));
        byte[] secondPalette = DataReader.readBytes(8);
        Object secondFont;
        endPromptFont = secondFont = ImageLoader.createMappedFont(
            DataReader.readBlock( 9 ),
            secondPalette);
        // Loaded
        opponentPanelFont = entry5Font;
        humanPanelFont = entry5Font;
        dialogFont = entry4Font;
        pickPromptFont = entry4Font;
        floatingTextFont = mainFont;
        highlightFont = entry6Font;
        menuTextFont = mainFont;
        menuTitleFont = mainFont;
        plainTextFont = entry4Font;
        accentTextFont = entry6Font;
        cardLabelFont = secondFont;
        bottomTextFont = entry5Font;
        iconNormal = entry5Font;
        iconSelected = mainFont;
        menuIconLabelFont = entry7Font;
        menuItemFont = entry5Font;
        smallCardCaptionFont = mainFont;
        softKeyFont = menuTextFont;
        softKeyBlinkFont = highlightFont;
        extrasFont = entry5Font;
    }
    
    public static final void drawTextById(int textId, int x, int y, int flags) {
        ImageLoader.drawText( ImageLoader.getText( textId , textBuffer), x, y, flags );
    }
    
    public static final void drawTextByIdInFont(int textId, int x, int y, int flags, Object textFont) {
        ImageLoader.setFont( textFont );
        ImageLoader.drawText( ImageLoader.getText( textId , textBuffer), x, y, flags );
    }
    
    public static final void drawText(Bitmap text, int x, int y, int flags) {
        ImageLoader.drawText( text, x, y, flags );
    }
    
    public static final void drawTextInFont(Bitmap text, int x, int y, int flags, Object textFont) {
        ImageLoader.setFont( textFont );
        ImageLoader.drawText( text, x, y, flags );
    }
    
    public static final void drawWrappedTextByIdInFont(int textId, int x, int y, int width, int flags, Object textFont) {
        drawWrappedTextInFont( ImageLoader.getText(textId,textBuffer),
                x,y,width,flags,textFont);
    }
    
    public static final void drawWrappedTextInFont(Bitmap text, int x, int y, int width,
            int flags, Object textFont) {
        ImageLoader.setFont( textFont );
        drawWrappedText( text, x, y, width, flags );
    }
    
    public static final void drawWrappedText(Bitmap text, int x, int y, int width, int flags) {
        short[] lines = ImageLoader.wrapText( text, null,
                width, (short)124 );
        ImageLoader.drawLines( text, lines, 1, lines[0], x, y, flags );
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
    public static final void quickSort( byte[] cards, SpriteUnit[] units, int[] keys, int left, int right ) {
        int low = left;
        int high = right;
        // Ranges with fewer than two elements end the recursion. z holds the sort keys, and either
        // tags or card (when tags is null) is swapped along with it, so the pairs stay aligned.
        if (right - left >= 1) {
            int pivot = keys[left];
            do {
                while ((keys[low] <= pivot) && (low <= right) 
                        && (high > low)) {
                    ++low;
                }
                while ((keys[high] > pivot) && (high >= left) 
                        && (high >= low)) {
                    --high;
                }
                if (high > low) {
                    swapInts( keys, low, high);
                    if ( cards == null )
                        swapCards( units, low, high );
                    else
                        swapBytes( cards, low, high);
                }
            } while (high > low);
            if ( cards == null )
                swapCards( units, left, high );
            else
                swapBytes( cards, left, high );
            // Moves the pivot from left into its final slot __r. Each side is then sorted without
            // it.
            swapInts( keys, left, high );
            quickSort( cards, units, keys, left, high - 1);
            quickSort( cards, units, keys, high + 1, right);
        }
    }
    
    /** AI Core. */
    public static final int scoreCard( int card, int purpose, Player2 p, boolean commit ) {
        if ( purpose == 0 )
            return scoreForPlay( card, p, commit );
        else if ( purpose == 1 )
            return scoreForPayment( card, p );
        return scoreForTableOrder( card, p );
    }
    
    
    public static final int scoreForPayment( int card, Player2 p ) {
        int completeness;
        int score;
        int value = bankValueOf(card);
        switch( typeOf( card ) ) {
            case 0: {
                int color = currentColorOf(card);
                // Progress toward a full set on a scale of four: 4 minus the set size (setSizeOf) plus
                // the properties the player holds, capped at 4. Only a complete set adds rentFor<<8,
                // which outweighs the count<<4 term.
                completeness = 4 - setSizeOf( color ) + p.propertyCounts[color];
                int fullSetRent = 0;
                if ( completeness >= 4 ) {
                    completeness = 4;
                    fullSetRent = rentFor( color, setSizeOf( color ), 0 );
                }
                // The constant 20, or 24 for type 1, ranks the kinds against each other. The
                // shifts keep the set bonus, count and width in separate magnitude bands.
                score = 20 + (completeness<<4)+value + (fullSetRent<<8);
            } return score;
            case 1: {
                int color = currentColorOf(card);
                completeness = 4 - setSizeOf( color ) + p.propertyCounts[color];
                int fullSetRent = 0;
                if ( completeness >= 4 ) {
                    completeness = 4;
                    fullSetRent = rentFor( color, setSizeOf( color ), 0 );
                }
                score = 24 + (completeness<<4)+value + (fullSetRent<<8);
            } return score;
            case 3:
            case 4:
            case 5:
            case 6:
                return value;
            
            case 7: {
                // A value of -1 scores the move by width alone, and -2 scores it as 0.
                int color = buildingLocationOf(card);
                if ( color == -1 )
                    return value;
                else if ( color == -2 )
                    score = 0; 
                else {
                    color = buildingColorOf(card);
                    completeness = 4 - setSizeOf( color ) + p.propertyCounts[color];
                    int fullSetRent = 0;
                    if ( completeness >= 4 ) {
                        completeness = 4;
                        fullSetRent = rentFor( color, setSizeOf( color ), 0 );
                    }
                    switch ( subtypeOf(card) ) {
                        case 8:
                            score = 1+
                                (completeness<<4)+(fullSetRent<<8);
                            break;
                        case 9:
                            score = (completeness<<4)+(fullSetRent<<8);
                            break;
                        default:
                            score = 0;
                    }
                }
            } return score;
        }
        return 0;
    }
    
    
    public static final int scoreForPlay( int card, Player2 p, boolean commit ) {
        int score;
        int kind = typeOf(card);
        // With hasWinningPlan set, only types 0 to 2 may score.
        if ( p.hasWinningPlan &&
                kind != 0 &&
                kind != 1 &&
                kind != 2 )
            return 0;
        // Types 4, 5 and 6 skip the isPlayable check.
        if ( kind != 6 && kind != 4 && kind != 5 ) {
            if ( !p.isPlayable(card , true) )
                return 0;
        }
        int value = bankValueOf(card );
        switch ( kind ) {
            case 7: {
                if ( subtypeOf(card) == 8 )
                    return p.playWeights[9];
                return p.playWeights[10];
             }

            case 6: {
                int cappedValue = value;
                // Widths above 5 share the last rule entry, so rule[0..5] map widths 1 to 6 and
                // above.
                if ( cappedValue > 5 ) cappedValue = 6;
                score = p.playWeights[0+cappedValue-1];
                if ( p.hasLargeBank() )
                    score = value;
            }
            return score;
            case 2: {
                kind = p.bestColorFor( card, true );

                // Only a committing call writes the chosen slot back into the move.
                if ( commit )
                    setCurrentColor( card, kind );
                score = 4 - setSizeOf(kind) + p.propertyCounts[kind];
            }
            return p.playWeights[8]+(score << 4);

            case 1: {
                int color = p.bestColorFor( card, true);
                if ( color == -1 )
                    return 0;
                score = 4 - setSizeOf( color )
                    + p.propertyCounts[color];
                if ( commit  &&  color != currentColorOf(card) )
                    setCurrentColor( card, -1 );
            }
            return p.playWeights[7]+((score << 4) + value);
            case 0: {
                int color = currentColorOf(card);
                int handCount = p.countHandPropertiesFor( color, card );
                score = 4 - setSizeOf(color) + p.propertyCounts[color] + handCount;
                if ( score > 4 ) score = 4;
            }
            return p.playWeights[6]+((score << 4) + value);
            
            case 3: {
                int subtype = subtypeOf( card );
                switch ( subtype ) {
                    case 0: {
                        // Scores 0 once the hand would exceed 6 + playsLeft.
                        if ( (p.handSize + 1) > (7+p.playsLeft-1) )
                            score = 0;
                        else {
                            score = p.playWeights[18];
                        }
                    } break;
                    case 1: {
                        score = 0;
                        int collected = 0;
                        for (int k=0; k<4; ++k) {
                                if (k != p.seat && players[k].active) {
                                players[k].choosePayment( 2 );
                                collected += 2 - Player2.paymentRemainder;
                            }
                        }
                        // The threshold is two points per other active player. In rule set 0 it is
                        // instead the active count, with a minimum of 2.
                        int threshold = (activeCount-1) * 2;
                        if ( p.playStyle == 0 ) {
                            threshold = 2;
                            if ( activeCount == 3 )
                                threshold = 3;
                            else if ( activeCount == 4 )
                                threshold = 4;
                        }
                        if ( collected < threshold ) 
                            score = 0;
                        else score = p.playWeights[13] + collected;
                    } break;
                    case 2: {
                        int bestPayment = -1;
                        int collected = 0;
                        int eow = 0;
                        for ( int i=0; i<4; ++i) {
                            if (i != p.seat && players[i].active) {
                                players[i].choosePayment( 5 );
                                int payment;
                                if ( (payment = 5 - Player2.paymentRemainder) > bestPayment )
                                    bestPayment = payment;
                            }
                        }
                        int threshold = ( p.playStyle == 0 ) ? 3 : 4;
                        if ( bestPayment < threshold )
                            score = 0;
                        else score = p.playWeights[14] + bestPayment;
                    } break;
                    case 3: {
                        score = p.playWeights[16];
                    } break;
                    case 4: {
                        SpriteUnit unit;
                        if ((unit = pickLowestOwnProperty( p )) == null) {
                            score = 0;
                            break;
                        }
                        // Compares the lowest unit's score with the target's. The recursive calls
                        // pass commit=false so that they don't alter the move.
                        int lowestScore = scoreForPlay( unit.data[0], p , false );
                        unit = pickBestOpponentProperty( p );
                        if ( unit == null )
                            score = 0;
                        else if ( (scoreForPlay( unit.data[0], p, false ) > lowestScore) )
                            score = p.playWeights[17];
                        else score = 0;
                    } break;
                    case 5: {
                        score = p.playWeights[15];
                    } break;
                    default:
                        score = 0;
                }
            }
            return score;
            case 4: {
                short firstColor = cardTable[card][1];
                short secondColor = cardTable[card][2];
                int firstThreshold = 0;
                score = p.doubleRentCardCount;
                // The shift exponent is capped at playsLeft-1, so each doubling of the base value
                // is limited.
                if ( score > (p.playsLeft-1) )
                    score = p.playsLeft-1;
                int firstCount = p.countPropertiesFor( firstColor, false, true );
                int secondCount = p.countPropertiesFor( secondColor, false, true );
                int firstRent = rentFor( firstColor, firstCount, 0 );
                int secondRent = rentFor( secondColor, secondCount, 0 );
                if ( firstRent == 0 && secondRent == 0 )
                    score = 0;
                else {
                    if ( score > 0 ) {
                        firstRent = firstRent<<score;
                        secondRent = secondRent<<score;
                    }
                    int collected = 0;
                    int secondCollected = 0;
                    for ( int i=0; i<4; ++i) {
                        if (i != p.seat && players[i].active) {
                            if (firstRent != 0) {
                                players[i].choosePayment( firstRent );
                                collected += firstRent - Player2.paymentRemainder;
                            }
                            if (secondRent != 0) {
                                players[i].choosePayment( secondRent );
                                secondCollected += secondRent - Player2.paymentRemainder;
                            }
                        }
                    }
                    firstThreshold = firstRent;
                    score = secondRent;
                    firstThreshold *= (activeCount-1);
                    score *= (activeCount-1);
                    if ( p.playStyle == 0 ) {
                        // Halving is skipped when it would bring a value to zero.
                        if ( firstThreshold>>1 > 0 )
                            firstThreshold >>= 1;
                        if ( score>>1 > 0 )
                            score >>= 1;
                    }

                    if ( collected != 0 &&
                            collected >= secondCollected &&
                            collected >= firstThreshold ) {
                        // Both winning branches reset the move's value only when the chosen pair
                        // slot differs from its current slot. They do this even though commit is
                        // not checked.
                        if ( cardTable[card][1] !=  currentColorOf(card) )
                            setCurrentColor( card, -1 );
                        return p.playWeights[11] + collected;
                    }

                    if ( secondCollected != 0 && secondCollected >= score ) {
                        if ( cardTable[card][2] !=  currentColorOf(card) )
                            setCurrentColor( card, -1 );
                        return p.playWeights[11] + secondCollected;
                    }
                    score = 0;
                }
            } break;
            case 5: {
                int bestColor = 0;
                int secondCollected = 0;
                int bestPayment = 0;
                int bestRent = 0;
                int rent = 0;
                score = p.doubleRentCardCount;
                if ( score > (p.playsLeft-1) )
                    score = p.playsLeft-1;
                // Find the strongest slot among the first 10
                for ( int i=0; i<10; ++i) {
                    if ((rent = rentFor( i, p.countPropertiesFor( i, false, true ), 0 )) != 0) {
                        if ( score > 0 )
                            rent = rent<<score;
                        if (rent > bestRent) {
                            bestColor = i;
                            bestRent = rent;
                        }
                    }
                }
                for ( int i=0; i<4; ++i) {
                    if (i != p.seat && players[i].active) {
                        players[i].choosePayment( bestRent );
                        int payment;
                        if ((payment = bestRent-Player2.paymentRemainder) > bestPayment)
                            bestPayment = payment;
                    }
                }
                if ( bestPayment > 0 ) {
                    setCurrentColor( card, bestColor );
                    if ( bestPayment != 0 )
                        return p.playWeights[12] + bestPayment;
                }
            }
            return 0;
            default:
                score = 0;
        }

        return score;
    }

    public static final int scoreForTableOrder( int card, Player2 p ) {
        int score;
        int value = bankValueOf(card);
        switch ( typeOf(card) ) {
            case 0: {
                int color = currentColorOf(card);
                // The fallback scores use base 256 and 512, so type 1 always ranks above type 0,
                // which ranks above type 6.
                score = 4 - setSizeOf(color)+p.propertyCounts[color];
                score = 256 + (score<<4) + value;
            }
            return score;
            case 1: {
                short firstColor = cardTable[card][1];
                short secondColor = cardTable[card][2];
                int firstCompleteness = 4 - setSizeOf(firstColor)+p.propertyCounts[firstColor];
                int secondCompleteness = 4 - setSizeOf(secondColor)+p.propertyCounts[secondColor];
                if (firstCompleteness > secondCompleteness) {
                    score = 512 + (firstCompleteness << 4) + value;
                } else score = 512 + (secondCompleteness << 4) + value;
            }
            return score;
            case 6: {
                score = 0;
                score += value;
            }
            return score;
        }
        return 0;
    }

/*
 * Central game state: the deck and discard pile, the four table seats, the
 * card attribute lookups and the per-frame state dispatch.
 */

    public static final void swapBytes(byte[] bytes, int index1, int index2) {
        byte tmp = bytes[index1];
        bytes[index1] = bytes[index2];
        bytes[index2] = tmp;
    }

    /** Swap two int slots in an array. */
    public static final void swapInts(int[] values, int index1, int index2) {
        int tmp = values[index1];
        values[index1] = values[index2];
        values[index2] = tmp;
    }

    /** Swap two {@link SpriteUnit} elements in a {@link SpriteUnit} array. */
    public static final void swapCards(SpriteUnit[] units, int index1, int index2) {
        SpriteUnit tmp = units[index1];
        units[index1] = units[index2];
        units[index2] = tmp;
    }

    /**
     * Release one cached tile slot.
     *
     * @param index cached-slot index to release
     */
    public static final void releaseSlot(int index) {
        if (sprites[index] == null) {
            return;
        }
        sprites[index].clearAll();
        sprites[index] = null;
    }

    /** Little-endian write of a 16-bit signed short at {@code index}. */
    public static final void writeShort(byte[] bytes, short value, int index) {
        // Low byte first; writeShort followed by readShort at the same index returns the original
        // value.
        bytes[index++] = (byte) (value & 0xFF);
        bytes[index] = (byte) ((value >> 8) & 0xFF);
    }

    /** Little-endian read of a 16-bit signed short at {@code index}. */
    public static final short readShort(byte[] bytes, int index) {
        // Both bytes are masked to 0..255 before combining, so the sign comes only from the final
        // short cast; e.g. bytes {0xFE, 0xFF} read back as -2.
        return (short) ((bytes[index] & 0xFF) + ((bytes[index + 1] & 0xFF) << 8));
    }

    /** Random int in {@code [0, bound)}. */
    public static final int randomBelow(int bound) {
        // Math.abs(Integer.MIN_VALUE) stays negative, so for that one draw the result can be
        // negative unless bound divides it; bound must be positive.
        return Math.abs(random.nextInt()) % bound;
    }

    /** Kind of a card. */
    public static final int typeOf(int card) {
        return cardTable[card][0];
    }

    /** Stored value of cards 101..105, or 0 when it is not negative. */
    public static final int buildingLocationOf(int card) {
        // Cards 101..105 map to buildingColors[0..4]; any other index falls outside the array.
        if (buildingColors[card - 101] >= 0) {
            return 0;
        }
        return buildingColors[card - 101];
    }

    public static final void setBuildingColor(int card, int value) {
        buildingColors[card - 101] = (byte) value;
    }

    public static final int buildingColorOf(int card) {
        return buildingColors[card - 101];
    }

    public static final int bankValueOf(int card) {
        int kind;
        switch (kind = typeOf(card)) {
            case 0:
            case 1:
                return cardTable[card][3];
            case 2:
                return 0;
            case 3:
            case 7:
                return actionCardTable[cardTable[card][1]][4];
            case 4:
                return 1;
            case 5:
                return 3;
            case 6:
                return moneyTable[cardTable[card][1]][0];
            default:
                return 0;
        }
    }

    public static final int nameTextOf(int card) {
        int kind;
        switch (kind = typeOf(card)) {
            case 0:
                return cardTable[card][2];
            case 1:
                return 198;
            case 2:
                return 222;
            case 3:
            case 7:
                return actionCardTable[cardTable[card][1]][2];
            case 4:
            case 5:
                return 199;
            case 6:
                return 233;
            default:
                return 0;
        }
    }

    public static final int subtypeOf(int card) {
        if (typeOf(card) != 3 && typeOf(card) != 7) {
            return -1;
        }
        return actionCardTable[cardTable[card][1]][0];
    }

    public static final int cardFrameOf(int card, int layer, boolean asMoney, int variant) {
        int kind = typeOf(card);

        int bonus = 0;
        if (layer == 3 || (layer == 0 && layer == 0)) {
            return iconFrameOf(card, asMoney, false);
        }
        if (layer == 0) {
            bonus = variant * 29;
        } else if (layer == 0) {
            bonus = variant * 25;
        } else if (layer == 15) {
            bonus = variant * 25;
        }

        int score = 0;
        // With flag set, kinds other than 0, 1, 2 and 6 score by width minus one instead of by
        // their kind table.
        if (asMoney && kind != 0 && kind != 1 && kind != 2 && kind != 6) {
            score = bankValueOf(card) - 1;
        } else {
            switch (kind) {
                case 0:
                    score = 0 + cardTable[card][1];
                    break;
                case 1:
                    // Kind 1 uses two consecutive values per entry of column 4, the second for the
                    // flipped side; e.g. column 4 value 3 flipped gives 10 + 6 + 1 = 17.
                    score = 10 + ((cardTable[card][4]) << 1) + (isFlipped(card) ? 1 : 0);
                    break;
                case 2:
                    score = 24;
                    break;
                case 3:
                case 7:
                    score = 6 + actionCardTable[cardTable[card][1]][1];
                    break;
                case 4: {
                    int flipped = (isFlipped(card) ? 1 : 0);
                    score = 18 + ((cardTable[card][3]) << 1) + flipped;
                    break;
                }
                case 5:
                    if (layer == 1) {
                        score = 28;
                    } else {
                        score = 28;
                    }
                    break;
                case 6:
                    score = cardTable[card][1];
                    break;
                default:
                    break;
            }
        }

        return score + bonus;
    }

    public static final int cardPaletteOf(int card, int layer, boolean asMoney) {
        int kind = typeOf(card);

        if (layer == 3 || layer == 15) {
            return 0;
        } else if (layer == 0 && layer == 0) {
            return 0;
        }

        if (asMoney && kind != 0 && kind != 1 && kind != 2 && kind != 6) {
            return bankValueOf(card) - 1;
        }
        switch (kind) {
            case 0:
                return cardTable[card][1] >> 1;
            case 1:
                return cardTable[card][4];
            case 2:
                if (layer == 0) {
                    return 0;
                }
                return 0;
            case 3:
                return bankValueOf(card) - 1;
            case 5:
                if (layer == 0) {
                    return 2;
                }
                return 2;
            case 6:
                return cardTable[card][1];
            case 7:
                if (subtypeOf(card) == 8) {
                    if (layer == 0) {
                        return 2;
                    }
                    return 2;
                }
                if (layer == 0) {
                    return 3;
                }
                return 3;
            default:
                return 0;
        }
    }

    public static final int smallCardLayerOf(int card) {
        int kind;
        if ((kind = typeOf(card)) != 0 && kind != 1 && kind != 2) {
            return 0;
        }

        return 0;
    }

    public static final int iconFrameOf(int card, boolean asMoney, boolean alt) {
        int kind = typeOf(card);

        // Kind 6 and the flagged kinds are offset from 58 when alt is set and from 25 otherwise;
        // e.g. a flagged card of width 3 gives 27, or 60 with alt.
        int base = alt ? 58 : 25;
        if (asMoney && kind != 0 && kind != 1 && kind != 2 && kind != 6) {
            return base + bankValueOf(card) - 1;
        }
        switch (kind) {
            case 0:
                return 0 + cardTable[card][1];
            case 1:
                return 10 + ((cardTable[card][4]) << 1) + (isFlipped(card) ? 1 : 0);
            case 2:
                return 24;
            case 3:
            case 7:
                return 31 + actionCardTable[cardTable[card][1]][1];
            case 4:
                return 43 + ((cardTable[card][3]) << 1) + (isFlipped(card) ? 1 : 0);
            case 5:
                return 53;
            case 6:
                return base + cardTable[card][1];
            default:
                return 0;
        }
    }

    /** Highest step stored for an entry of the score table. */
    public static final int setSizeOf(int color) {
        return rentTable[color][0];
    }

    public static final int rentFor(int color, int step, int mode) {
        int buildingRent = 0;
        // Mode 1 adds 3 and mode 2 adds 7 to the table value; e.g. a table value of 10 with mode 2
        // gives 17.
        if (mode == 1) {
            buildingRent = 3;
        } else if (mode == 2) {
            buildingRent = 7;
        }

        // Steps above the entry's stored capacity are clamped to the last stored step, so
        // rentTable[index][1 + capacity] is the highest column read.
        if (step > setSizeOf(color)) {
            step = setSizeOf(color);
        }

        return rentTable[color][1 + step] + buildingRent;
    }

    public static final int rentOf(int color, Player2 p) {
        return rentFor(color, p.propertyCountOf(color),
                p.buildingCountOf(color));
    }

    public static final int rgbOf(int card, boolean top) {
        int kind;
        switch (kind = typeOf(card)) {
            case 0:
                return palette[currentColorOf(card)];

            case 1: {
                int first = palette[cardTable[card][1]];
                int second = palette[cardTable[card][2]];
                if (isFlipped(card)) {
                    if (top) {
                        return second;
                    } else {
                        return first;
                    }
                } else {
                    if (top) {
                        return first;
                    } else {
                        return second;
                    }
                }
            }
            default:
                return 0;
        }
    }

    /** Swaps 8 and 9, leaves other indices as they are. */
    public static final int flipIndex(int index) {
        if (index == 8) {
            return 9;
        } else if (index == 9) {
            return 8;
        }

        return index;
    }

    /** Next index in the cycle 0..7, 9, 8, 0. */
    public static final int nextStripColor(int index) {
        // The cycle runs 0..7, 9, 8 and back to 0, so 8 and 9 are visited in swapped order;
        // previousStripColor walks the same cycle backwards.
        if (index == 7) {
            return 9;
        } else if (index == 8) {
            return 0;
        } else if (index == 9) {
            return 8;
        }

        index++;
        if (index >= 10) {
            index = 0;
        }

        return index;
    }

    public static final int previousStripColor(int index) {
        if (index == 8) {
            return 9;
        } else if (index == 9) {
            return 7;
        }

        index--;
        // Stepping back from 0 lands on 8, matching nextStripColor(8) == 0.
        if (index < 0) {
            index = 8;
        }

        return index;
    }

    public static final int currentColorOf(int card) {
        int kind;
        switch (kind = typeOf(card)) {
            case 0:
                return cardTable[card][1];
            case 1:
            case 2:
                // Kinds 1 and 2 use chosenColors from slot 13 up; card 48 maps to slot 13.
                return chosenColors[card - 48 + 13];
            case 4:
            case 5:
                // Kinds 4 and 5 use chosenColors from slot 0 up; card 59 maps to slot 0. Both ranges
                // share the 24-entry chosenColors array.
                return chosenColors[card - 59];
            case 7:
                return buildingColorOf(card);
            default:
                return 0;
        }
    }

    public static final byte setCurrentColor(int card, int value) {
        return resolveCurrentColor(card, value, true);
    }

    public static final byte resolveCurrentColor(int card, int value, boolean store) {
        int kind = typeOf(card);
        int color = currentColorOf(card);
        int cellIndex;
        int result;

        switch (kind) {
            case 1: {
                cellIndex = card - 48 + 13;
                short first = cardTable[card][1];
                short second = cardTable[card][2];
                if (value == 0) {
                    result = first;
                } else if (value == 1) {
                    result = second;
                } else if (value == 10) {
                    result = 10;
                } else {
                    // Any value other than 0, 1 or 10 toggles between the card's two stored codes
                    // based on the current slot value.
                    result = color == first ? second : first;
                }
                break;
            }
            case 2:
                cellIndex = card - 48 + 13;
                result = value;
                break;
            case 4: {
                cellIndex = card - 59;
                short first = cardTable[card][1];
                short second = cardTable[card][2];
                // Kind 4 always toggles between its two codes; value is ignored.
                result = color == first ? second : first;
                break;
            }
            case 5:
                cellIndex = card - 59;
                result = value;
                break;
            default:
                return 0;
        }

        // With store false the new code is only computed, letting callers preview the result
        // without changing chosenColors.
        if (store) {
            chosenColors[cellIndex] = (byte) result;
        }
        return (byte) result;
    }

    public static final void setAnyColorChoice(int card, int value) {
        int kind = typeOf(card);
        int cellIndex;

        switch (kind) {
            case 2:
                cellIndex = card - 48 + 13;
                break;
            case 5:
                cellIndex = card - 59;
                break;
            default:
                return;
        }

        chosenColors[cellIndex] = (byte) value;
    }

    /** Message explaining why the given card cannot be used now, or null. */
    public final Bitmap buttonHintFor(int card, boolean canPlay, boolean canTurn, boolean canBank) {
        Bitmap result = null;
        int kind = typeOf(card);
        // Having no playsLeft left, or state 8, blocks the move before any card checks, except with
        // cardMenuOption 2 and canTurn set.
        if (currentPlayer.playsLeft <= 0 && (!canTurn || cardMenuOption != 2)) {
            result = ImageLoader.getText(483, null);
        } else if (state == 8 && (!canTurn || cardMenuOption != 2)) {
            result = ImageLoader.getText(489, null);
        } else {
            int subtype = subtypeOf(card);
            switch (cardMenuOption) {
                case 0: {
                    if (!canPlay) {
                        switch (kind) {
                            case 3:
                                switch (subtype) {
                                    case 3:
                                        result = ImageLoader.getText(478, null);
                                        break;
                                    case 4:
                                        result = ImageLoader.getText(480, null);
                                        break;
                                    case 5:
                                        result = ImageLoader.getText(479, null);
                                        break;
                                    case 6:
                                        result = ImageLoader.getText(487, null);
                                        break;
                                    case 7:
                                        result = ImageLoader.getText(491, null);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                result = ImageLoader.getText(484, null);
                                break;
                            case 5:
                                result = ImageLoader.getText(484, null);
                                break;
                            case 6:
                                result = ImageLoader.getText(488, null);
                                break;
                            case 7:
                                if (subtype == 8) {
                                    result = ImageLoader.getText(481, null);
                                    break;
                                }
                                result = ImageLoader.getText(482, null);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 1: {
                    if (!canBank) {
                        switch (kind) {
                            case 0:
                            case 1:
                            case 2:
                                result = ImageLoader.getText(486, null);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    result = ImageLoader.getText(474, null);
                    break;
                }
                case 2: {
                    if (!canTurn) {
                        switch (kind) {
                            case 0:
                            case 1:
                            case 2:
                                result = ImageLoader.getText(477, null);
                                break;
                            case 3:
                            case 7:
                                result = ImageLoader.getText(476, null);
                                break;
                            case 4:
                                result = ImageLoader.getText(484, null);
                                break;
                            case 5:
                                result = ImageLoader.getText(476, null);
                                break;
                            case 6:
                                result = ImageLoader.getText(485, null);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return result;
    }

    public static final Bitmap actionSmallCaptionOf(int card) {
        int textId;
        // A -1 in column 6 of the unit stats means no dedicated caption, so the card's name text is
        // used instead.
        if ((textId = actionCardTable[cardTable[card][1]][6]) == -1)
            textId = nameTextOf(card);
        return ImageLoader.getText(textId, null);
    }

    /**
     * Caption of a small icon: actions and buildings have a unit-stats row for it, the other cards
     * show their name.
     */
    public static final Bitmap smallCaptionOf(int card) {
        int kind = typeOf(card);
        return kind == 3 || kind == 7 ? actionSmallCaptionOf(card) : ImageLoader.getText(nameTextOf(card), null);
    }

    public static final Bitmap actionCaptionOf(int card) {
        Bitmap result = null;
        // Indices outside the 106 cards yield no message.
        if ((card < 0) || (card >= 106))
            return result;
        int kind = typeOf(card);
        short textId = -1;
        switch (kind) {
            case 3:
            case 7:
                textId = actionCardTable[cardTable[card][1]][5];
                break;
            default:
                break;
        }
        if (textId != -1) {
            result = ImageLoader.getText(textId, null);
        }
        return result;
    }

    public final Bitmap descriptionOf(int card) {
        Bitmap result = null;
        if ((card < 0) || (card >= 106))
            return result;
        int kind = typeOf(card);
        short textId = -1;
        switch (kind) {
            case 2:
                textId = 223;
                break;
            case 3:
            case 7:
                textId = actionCardTable[cardTable[card][1]][3];
                break;
            case 4:
                textId = 200;
                break;
            case 5:
                textId = 201;
                break;
            default:
                break;
        }
        if (textId != -1) {
            result = ImageLoader.getText(textId, null);
        }
        return result;
    }

    /** True when a two-sided card currently shows its second side. */
    public static final boolean isFlipped(int card) {
        boolean result = false;
        int kind = typeOf(card);
        int firstColor = 0;
        if (kind == 1) {
            firstColor = cardTable[card][1];
        } else if (kind == 4) {
            firstColor = cardTable[card][1];
        }
        // A two-sided card counts as flipped whenever its current code differs from its first
        // code; for other kinds paint stays 0, so any nonzero slot also reports true.
        if (currentColorOf(card) != firstColor) {
            result = true;
        }

        return result;
    }

    /** Draw a card of the given kind (and subtype), or any card. */
    public static final int takeFromStack(int kind, int subtype) {
        return takeMatching(-1, kind, subtype);
    }

    /**
     * Removes a card from the draw pile: the given card, else one of the given kind,
     * else the top card. Returns -1 when no cards are left at all.
     */
    public static final int takeMatching(int target, int kind, int subtype) {
        // With both piles empty there is nothing to draw: the game switches to state 31, shows
        // text 235 and callers must handle the -1 result.
        if (deckSize == 0 && discardCount == 0) {
            deckExhausted = true;
            setPlayState(31);
            openDialog(null, 235, -1, 0, 0);
            return -1;
        } else if (deckSize == 0) {
            // Reshuffle the discard pile into the draw pile
            shuffleStack(discardCount, discardPile);
            discardCount = 0;
        }

        if (target != -1) {
            // Searches from the top of the pile down; on a hit the cards above it are shifted down
            // one slot so the pile stays contiguous in deckOrder[0..deckSize).
            for (int i = deckSize - 1; i >= 0; i--) {
                if (target == deckOrder[i]) {
                    System.arraycopy(deckOrder, i + 1, deckOrder, i,
                            deckSize - i - 1);
                    deckSize--;
                    return target;
                }
            }
        } else if (kind != -1) {
            for (int i = deckSize - 1; i >= 0; i--) {
                byte card = deckOrder[i];
                if (typeOf(card) == kind) {
                    // For kind 3 the subtype must also match; for any other kind the first card of
                    // that kind from the top is taken.
                    if (kind != 3 || subtypeOf(card) == subtype) {
                        System.arraycopy(deckOrder, i + 1,
                                deckOrder, i,
                                deckSize - i - 1);
                        deckSize--;
                        return card;
                    }
                }
            }
        } else if (isHandicapActive() && !currentPlayer.isHuman) {
            for (int i = deckSize - 1; i >= 0; i--) {
                byte card = deckOrder[i];
                int kindOf;
                int subOf;
                if ((kindOf = typeOf(card)) != 3
                        || (subOf = subtypeOf(card)) != 5
                        && subOf != 3
                        && subOf != 2
                        && subOf != 7) {
                    System.arraycopy(deckOrder, i + 1, deckOrder, i, deckSize - i - 1);
                    deckSize--;
                    return card;
                }
            }
        }

        // Fallback when no target, kind or handicap match was found: takes the top of the draw
        // pile. After a reshuffle deckSize is at least 1 here, since the empty/empty case returned
        // above.
        return deckOrder[--deckSize];
    }

    /** Put a card on the discard pile. */
    public static final void addToDiscardPile(int index) {
        // The masked value is written as a byte, so a card index must fit in 0..255; the pile
        // holds at most 106 entries before discardCount overflows the array.
        discardPile[discardCount++] = (byte) (index & 0xFF);
    }

    /** Shuffle the first {@code count} cards of {@code bytes} and make them the draw pile. */
    public static final void shuffleStack(int count, byte[] bytes) {
        deckSize = count;
        // Fisher-Yates shuffle over the first count entries: each step swaps the last unshuffled
        // slot with a random slot at or below it.
        while (count > 1) {
            int pick = randomBelow(count);
            count--;
            byte tmp = bytes[count];
            bytes[count] = bytes[pick];
            bytes[pick] = tmp;
        }

        // The shuffle happens in place in bytes, then the result is copied into deckOrder; with
        // bytes being discardPile the discard contents are left permuted but are no longer
        // counted.
        System.arraycopy(bytes, 0, deckOrder, 0, deckSize);
    }

    /** The highest-valued card of the other active seats for {@code target}. */
    public static final SpriteUnit pickBestOpponentProperty(Player2 player) {
        int bestValue = -1;
        SpriteUnit best = null;
        for (int seat = 0; seat < 4; seat++) {
            // The target's own seat and inactive seats are skipped, as are kind 7 cards below.
            if (seat == player.seat || !players[seat].active)
                continue;
            for (int i = 0; i < players[seat].tableCount; i++) {
                SpriteUnit unit = players[seat].tableActors[i];
                int kind;
                if ((kind = typeOf(unit.data[0])) == 7) {
                    continue;
                }
                int color = currentColorOf(unit.data[0]);
                int value;
                if (!players[seat].isCompleteSet(color)
                        && ((value = scoreForPlay(unit.data[0], player, false)) >= bestValue || bestValue == -1)) {
                    bestValue = value;
                    best = unit;
                }
            }

        }

        return best;
    }

    /** The lowest-valued card of {@code target} itself. */
    public static final SpriteUnit pickLowestOwnProperty(Player2 player) {
        int bestValue = -1;
        SpriteUnit best = null;
        for (int i = 0; i < player.tableCount; i++) {
            SpriteUnit unit = player.tableActors[i];
            // Unlike pickBestOpponentProperty, this checks the pile with data[2] rather than the slot of
            // data[0].
            if (player.isCompleteSet(unit.data[2])) {
                continue;
            }
            int value;
            // Strict < keeps the first card among equal lowest values.
            if ((value = scoreForPlay(unit.data[0], player, false)) < bestValue || bestValue == -1) {
                bestValue = value;
                best = unit;
            }
        }

        return best;
    }

    /** True for card kinds 0, 1 and 2, and for kind 7 when its stored value is not negative. */
    public static final boolean isTableCard(int card) {
        int kind;
        if ((kind = typeOf(card)) == 0
                || kind == 1 || kind == 2) {
            return true;
        } else if (kind == 7) {
            if (buildingLocationOf(card) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Shows the seat messages and leaves the state once they are done or skipped. */
    public static final void updateSeatBubbles() {
        setSoftKeyLabels(-1, 7);
        if (KeyCanvas.isJustPressed(4144) || isActive(2))
            dismissed = true;

        int talking = 0;
        for (int i = 0; i < 4; i++) {
            Player2 p;
            if ((!(p = players[i]).active)) {
                // Inactive seats get an empty message so drawSeatBubbles never sees a missing bitmap for
                // them.
                if (p.remark == null) {
                    p.remark = new Bitmap();
                }
            } else {
                if (p.hasRemarkToShow())
                    talking++;
            }
        }
        // Messages run for 24 frames with one seated player, or 14 frames per seat plus 6
        // otherwise; e.g. three seats give 48 frames.
        int limit = 24;
        if (talking > 1)
            limit = talking * 14 + 6;

        boolean ready = true;
        // The time limit, a dismissal, or no seated players ends the messages; every seat whose
        // bit is set gets an empty message before the bits are cleared.
        if ((stateFrameCount > limit || dismissed) || talking == 0) {
            ready = false;
            for (int i = 0; i < 4; i++) {
                if (isSpeakingSeat(i)) {
                    players[i].remark = new Bitmap();
                }
            }

            clearSpeakingSeats();
        }

        if (state == 32) {
            dirtyFlags |= 0x1a;
        }
        if (!(ready) || dismissed) {
            popPlayState();
            if (state == 32) {
                clearActors();
            }
        }
    }

    public static final void drawSeatBubbles(GraphicsWrapper g) {
        paintFrame();
        drawSoftKeys(graphics);
        g.drawImage(backBuffer, 0, 0, 0);

        drawActors(g);

        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);
        ImageLoader.setFont(dialogFont);
        int talking = 0;
        for (int i = 0; i < 4; i++)
            if (players[i].hasRemarkToShow())
                talking++;
        int step = 18;
        if (talking > 1)
            step = 14;
        int shown = 0;
        for (int i = 0; i < 4; i++)
            if (players[i].hasRemarkToShow()) {
                // Other seats appear only from frame 6 on and are staggered by step frames each;
                // the current player's seat is drawn at the raw counter.
                if ((stateFrameCount >= 6 || i == currentPlayer.seat)) {
                    int x = ((stateFrameCount - 6) - shown * step);
                    if (i == currentPlayer.seat) {
                        x = stateFrameCount;
                    }

                    drawSeatBubble(g, players[i], x, step, players[i].remark, dialogFont);
                }
                shown++;
            }
    }

    public static final void drawSeatBubble(GraphicsWrapper g, Player2 p, int x, int y, Bitmap message, Object textFont) {
        // A negative x means this seat's turn to appear has not come yet.
        if (x < 0) {
            return;
        }
        if (message.length < 1) {
            return;
        }

        int tailX = 0, tailY = 0;
        switch (p.seat) {
            case 0:
                tailX = 17;
                tailY = 103;
                break;
            case 1:
                tailX = 38;
                tailY = 24;
                break;
            case 2:
                tailX = 48;
                tailY = 27;
                break;
            case 3:
                tailX = 91;
                tailY = 24;
                break;
            default:
                break;
        }

        int frameType = p.seat;
        // Seats 1 and 2 are passed on as 2 and 3; other seats keep their number.
        switch (p.seat) {
            case 1:
                frameType = 2;
                break;
            case 2:
                frameType = 3;
                break;
            default:
                break;
        }

        drawDialog(g, message, tailX, tailY, 50, frameType, false, false, textFont);
    }

    public static final void setSpeakingSeat(int seat) {
        speakingSeats |= (1 << seat);
    }

    public static final void clearSpeakingSeats() {
        speakingSeats = 0;
    }

    public static final void setAllSpeakingSeats() {
        // Sets the low four bits, one for each seat.
        speakingSeats = (1 << 4) - 1;

    }

    public static final boolean isSpeakingSeat(int seat) {

        if ((speakingSeats & (1 << seat)) != 0) {
            return true;
        }

        return false;
    }

    public static final short[] speechTextsOf(int index, int event) {
        // Index 4 shares the table group of index 0.
        if (index == 4) {
            return speechTexts[0][event];
        }
        return speechTexts[index][event];
    }

    /** Rebuilds the selection list for the current player when it is controlled by the user. */
    public static final void rebuildHandList(boolean skipActionCard, boolean fullHand) {
        if (!currentPlayer.isHuman)
            return;
        int first = -1;
        if ((actionCode >= 0)) {
            first = subtypeOf(actionCode);
        }
        int second = -1;
        if ((skipActionCard)) {
            second = actionCode;
        }
        // Subtype 7 uses list mode 2 unless fullHand is set.
        if ((first == 7 && !(fullHand))) {
            buildCandidatesExcept(2, second);
        } else {
            buildCandidatesExcept(0, second);
        }
        // The rebuilt list can be shorter than before, so a cursor past its end wraps to the first
        // entry.
        if ((candidateCursor >= candidateCount)) {
            candidateCursor = 0;
        }
        dirtyFlags |= 0x20;
    }

    /** Runs the handler of the current state for one frame. */
    private void updateGameState() {
        updateActors();
        switch (state) {
            case 0:
                setPlayState(38);
                break;
            case 1:
                updateCardDrawing();
                break;
            case 2:
                currentPlayer.playTurn();
                break;
            case 3:
                updateCardPlay();
                break;
            case 4:
            case 19:
                handleNavigation();
                break;
            case 5:
                updateComputerActionCard();
                break;
            case 6:
                updateHumanActionCard();
                break;
            case 7:
            case 8:
                handleCardMenuInput();
                break;
            case 9:
                handleColorChooserInput();
                break;
            case 10:
            case 12:
                handleDropInput();
                break;
            case 11:
                updateDialog();
                break;
            case 13:
                currentPlayer.payDebt();
                break;
            case 14:
                playPaymentQueue();
                break;
            case 15:
                applyPendingAction();
                break;
            case 16:
                updateCardTransfer();
                break;
            case 17:
            case 18:
            case 32:
                updateSeatBubbles();
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 29:
                handleCycleInput();
                break;
            case 27:
            case 28:
                handleOpponentViewInput();
                break;
            case 30:
                updateCounterCardChain();
                break;
            case 31:
                handleGameOverInput();
                break;
            case 34:
                flushAmountsAndEndTurn();
                break;
            case 38:
                animateStartingPlayer();
                break;
            default:
                break;
        }
        // Unlock checks are skipped during a player's first turn.
        if ((currentPlayer != null) &&
                ((!(currentPlayer.firstTurn)))) {
            checkTips();
        }
        advancePlaysGauge();
        // The back keys (524352) or virtual key 1 open screen 7 via state 10, only while canOpenPauseMenu and with
        // a non-negative counter.
        if ((KeyCanvas.isJustPressed(524352)
                        || isActive(1))
                && canOpenPauseMenu() &&
                stateFrameCount >= 0) {
            setAppState(10);
            loadScreen(7);
        }
    }


    private void handleNavigation() {
        int special = 0;
        int stateFlag = 0;
        if (isTutorialMode() && isTipPending(11)) {
            special = 1;
        }

        if (state == 19) {
            stateFlag = 1;
        }

        if (stateFlag != 0) {
            setSoftKeyLabels(-1, -1);
        } else if (special != 0) {
            setSoftKeyLabels(6, -1);
        } else {
            setSoftKeyLabels(6, 165);
        }

        if (currentPlayer.checkForWin()) {
            return;
        }

        // Navigation runs unless advance was pressed; in state 19 and in the special mode it runs
        // even then, so advancing is never reached in those cases.
        if (!KeyCanvas.isJustPressed(32) && !isActive(2) || special != 0
                || stateFlag != 0) {
            if (debugMode) {
                int idx;

                // In debug mode these keys cycle one card id over the whole 0..105 range and fill
                // the five hand slots with it, wrapping at both ends.
                if (KeyCanvas.isJustPressed(16384)) {
                    debugHandCard--;

                    if (debugHandCard < 0) {
                        debugHandCard = 105;
                    }

                    for (idx = 0; idx < 5; idx++) {
                        currentPlayer.handCards[idx] = (byte) debugHandCard;
                    }

                    currentPlayer.handSize = 5;
                    buildCandidates(0);
                    // All 16 low dirty bits are set so everything is redrawn after the hand is
                    // replaced.
                    dirtyFlags |= 65535;
                } else if (KeyCanvas.isJustPressed(65536)) {
                    debugHandCard++;

                    if (debugHandCard >= 106) {
                        debugHandCard = 0;
                    }

                    for (idx = 0; idx < 5; idx++) {
                        currentPlayer.handCards[idx] = (byte) debugHandCard;
                    }

                    currentPlayer.handSize = 5;
                    buildCandidates(0);
                    dirtyFlags |= 65535;
                }
            }

            if (candidateCount > 0 && special == 0
                    && (KeyCanvas.isJustPressed(4112)
                            || isActive(4))) {
                pushPlayState();
                setPlayState(7);
                return;
            }

            if (KeyCanvas.isJustPressed(513)
                    || isActive(32)) {
                pushPlayState();
                actionCode = 0;

                if (currentPlayer.tableCount > 0 || currentPlayer.bankTotal > 0) {
                    setPlayState(26);
                    return;
                }

                // setPlayState(27) is called on both sides of showPlayer, keeping state 27 whatever
                // state showPlayer leaves behind.
                if (special == 0) {
                    setPlayState(27);
                    showPlayer(players[nextComputerSeat(1)]);
                    setPlayState(27);
                }

                return;
            }

            if (special == 0) {
                advanceCursor(candidateCount);
            }

            return;
        }

        candidateCursor = 0;
        advanceTurn();
    }

    /**
     * A new bar position restarts the level at -1, so the next advancePlaysGauge shows frame 0.
     */
    public static final void startPlaysGauge(final int barPos) {
        GameEngine.playsUsed = barPos;
        playsGaugeFrame = -1;
    }

    public static final boolean isPlayableState() {
        if (state != 2 && state != 3 && state != 4 && state != 10
                && state != 12 && state != 13 && state != 16 && state != 19
                && state != 20 && state != 21 && state != 22 && state != 23
                && state != 24 && state != 26 && state != 27 && state != 28
                && state != 29 && state != 15) {
            return false;
        }

        return true;
    }

    public static final void advancePlaysGauge() {
        showPlaysGauge = false;

        if (!isPlayableState()) {
            return;
        }

        // playsGaugeFrame is capped at one below the frame count of sprite 7 for playsUsed, so it always
        // stays a valid frame index.
        playsGaugeFrame++;
        int limit = sprites[7].getFrameSize(playsUsed);

        if (playsGaugeFrame >= limit) {
            playsGaugeFrame = limit - 1;
        }

        dirtyFlags |= 0x1000;

        // A computer player at playsUsed 3 or above never sets showPlaysGauge.
        if (!currentPlayer.isHuman && playsUsed >= 3) {
            return;
        }

        showPlaysGauge = true;
    }

    public final void advanceCursor(final int count) {
        if (count == 0) {
            return;
        }

        if (KeyCanvas.isPressedOrRepeated(8200) || isActive(16)) {
            previousCandidateCursor = candidateCursor;

            // The cursor wraps within 0..count-1. In state 12 it skips cards the player must not
            // hold, so the loop ends only if at least one entry passes isSelectableForPayment.
            do {
                candidateCursor++;

                if (candidateCursor >= count) {
                    candidateCursor = 0;
                }
            } while (state == 12
                    && !currentPlayer.isSelectableForPayment(candidateCards[candidateCursor]));

            cursorMoveFrame = getStateFrameCount();
            dirtyFlags |= 1;
        } else if (KeyCanvas.isPressedOrRepeated(2052)
                || isActive(8)) {
            previousCandidateCursor = candidateCursor;

            do {
                candidateCursor--;

                if (candidateCursor < 0) {
                    candidateCursor = count - 1;
                }
            } while (state == 12
                    && !currentPlayer.isSelectableForPayment(candidateCards[candidateCursor]));

            cursorMoveFrame = getStateFrameCount();
            dirtyFlags |= 1;
        }

        // For about three frames after a cursor move, bits 0x1020 are kept set so the move can
        // finish drawing.
        if (stateFrameCount - cursorMoveFrame <= 3) {
            dirtyFlags |= 0x1020;
        }
    }

    public final void updateCardDrawing() {
        setSoftKeyLabels(-1, 7);

        if (KeyCanvas.isJustPressed(4144)
                || isActive(6)) {
            dismissed = true;
        }

        if (currentPlayer.firstTurn) {
            dirtyFlags |= 0x20;

            if (animateDraw(cardsToDraw, stateFrameCount)) {
                currentPlayer.firstTurn = false;
                int seat = activePlayer;

                // Moves to the next active seat, wrapping 3 -> 0. At least one seat must be active
                // or this never ends.
                do {
                    seat = (seat + 1) % 4;
                } while (!players[seat].active);

                setCurrentPlayer(seat);
            }

            if (currentPlayer.isHuman) {
                dirtyFlags |= 0x20;
                return;
            }
        } else {
            if (animateDraw(cardsToDraw, stateFrameCount)) {
                if (currentPlayer.isHuman) {
                    if (roundCount >= 0) {
                        saveCardData();
                    }

                    setPlayState(4);
                } else {
                    setPlayState(2);
                }
            }

            if (currentPlayer.isHuman) {
                dirtyFlags |= 0x20;
            }
        }
    }

    public static final void dealCard(final int drawNumber) {
        if (currentPlayer.firstTurn) {
            dealOpeningCard(currentPlayer, drawNumber);
            return;
        }

        // Only in the tutorial (isTutorialMode tests gameType 4), for a human in rounds 0 to 3
        // (roundCount), do fixed card kinds decide the draw; in round 4, or if takeFromStack gives a
        // negative result, a normal draw is used.
        if (isTutorialMode() && currentPlayer.isHuman && roundCount < 5) {
            int card = -1;

            switch (roundCount) {
                case 0:
                    if (drawNumber == 0) {
                        card = takeFromStack(3, 2);
                    } else {
                        card = takeFromStack(5, 0);
                    }
                    break;
                case 1:
                    if (drawNumber == 0) {
                        card = takeFromStack(0, 0);
                    } else {
                        card = takeFromStack(3, 1);
                    }
                    break;
                case 2:
                    if (drawNumber == 0) {
                        card = takeFromStack(0, 0);
                    } else {
                        card = takeFromStack(1, 0);
                    }
                    break;
                case 3:
                    if (drawNumber == 0) {
                        card = takeFromStack(2, 0);
                    } else {
                        card = takeFromStack(3, 0);
                    }
                    break;
                default:
                    break;
            }

            if (card >= 0) {
                currentPlayer.addToHand(card);
            } else {
                currentPlayer.addToHand(takeFromStack(-1, -1));
            }
            return;
        }

        currentPlayer.addToHand(takeFromStack(-1, -1));
    }

    private void handleDropInput() {
        int leftLabel = -1;
        int rightLabel = -1;

        if (Player2.chosenCount > 0) {
            rightLabel = 167;
        }

        // With nothing selected, the second softkey label is 169 in state 12, and in state 10 when
        // playsLeft is positive; pressing cancel there just pops the state.
        if (Player2.chosenCount == 0
                && (state == 12 || currentPlayer.playsLeft > 0 && state == 10)) {
            rightLabel = 169;
        }

        if (state == 12) {
            if (debtLeft <= 0 || candidateCount == 0) {
                leftLabel = 166;
            }
        } else if (candidateCount <= 7) {
            leftLabel = 168;
        }

        setSoftKeyLabels(rightLabel, leftLabel);

        if (!KeyCanvas.isJustPressed(4112)
                && !isActive(4)) {
            if (!KeyCanvas.isJustPressed(32) && !isActive(2)) {
                if (KeyCanvas.isJustPressed(524352)
                        || isActive(1)) {
                    int j;

                    if (state == 12 && Player2.chosenCount == 0
                            || state == 10 && Player2.chosenCount == 0
                                    && currentPlayer.playsLeft > 0) {
                        popPlayState();
                        return;
                    }

                    int slotA = 0;
                    int slotB = 0;

                    for (j = 0; j < Player2.chosenCount; j++) {
                        int type;

                        if ((type = typeOf(Player2.chosenCards[j])) == 7
                                && buildingLocationOf(Player2.chosenCards[j]) == 0) {
                            currentPlayer.placeBuilding(Player2.chosenCards[j],
                                    buildingColorOf(Player2.chosenCards[j]));
                        }
                    }

                    // Cancelling puts the picked cards back: candidateCount grows by chosenCount,
                    // savedCandidates is copied over candidateCards, and the selection is cleared.
                    candidateCount += Player2.chosenCount;
                    System.arraycopy(savedCandidates, 0, candidateCards, 0, candidateCount);
                    Player2.chosenCount = 0;
                    debtLeft = currentPlayer.debt;
                    dirtyFlags |= 32;
                    return;
                }

                advanceCursor(candidateCount);
                return;
            }

            if (state == 12) {
                int j;

                if (debtLeft <= 0 || candidateCount == 0) {
                    int slotA = 0;

                    paymentCardCount = 0;
                    int sortIdx = -1;

                    // Type-7 cards with subtype 8 are swapped to the front of chosenCards, keeping
                    // their order, so they are handed over before the rest.
                    for (j = 0; j < Player2.chosenCount; j++) {
                        int type;

                        if ((type = typeOf(Player2.chosenCards[j])) == 7
                                && 8 == subtypeOf(Player2.chosenCards[j])) {
                            sortIdx++;
                            byte card = Player2.chosenCards[j];
                            Player2.chosenCards[j] = Player2.chosenCards[sortIdx];
                            Player2.chosenCards[sortIdx] = card;
                        }
                    }

                    batched = false;
                    flushing = false;

                    // For a human moving more than one card in state 12, batched is set, and
                    // flushing is raised only on the last card, so the moves can be grouped and
                    // handled once at the end.
                    if (currentPlayer.isHuman && state == 12
                            && Player2.chosenCount > 1) {
                        batched = true;
                    }

                    for (j = 0; j < Player2.chosenCount; j++) {
                        int type = typeOf(Player2.chosenCards[j]);

                        if (j == Player2.chosenCount - 1 && batched) {
                            flushing = true;
                        }

                        paymentCards[paymentCardCount] = Player2.chosenCards[j];
                        payerSeats[paymentCardCount] = (byte) currentPlayer.seat;
                        paymentCardCount++;

                        if (type == 0 || type == 1 || type == 2
                                || type == 7
                                        && buildingLocationOf(Player2.chosenCards[j]) >= 0) {
                            currentPlayer.takeFromTable(Player2.chosenCards[j],
                                    selectedPlayer, false);
                        } else {
                            currentPlayer.removeFromBank(Player2.chosenCards[j],
                                    selectedPlayer);
                        }
                    }

                    // Both flags are cleared again so later single moves are never treated as part
                    // of a batch.
                    batched = false;
                    flushing = false;
                    savedDebt -= debtLeft;

                    // States 31 and 32 can be entered by the moves above; the state stack is then
                    // left as it is.
                    if (state == 31 || state == 32) {
                        return;
                    }

                    // One more state is dropped when the receiver is human, because showing that
                    // player pushed a state of its own.
                    if (selectedPlayer.isHuman) {
                        dropPlayState();
                    }

                    dropPlayState();
                    popPlayState();
                    return;
                }
            } else if (candidateCount <= 7) {
                for (int j = 0; j < Player2.chosenCount; j++) {
                    currentPlayer.removeFromHand(Player2.chosenCards[j], null);
                    addToDiscardPile(Player2.chosenCards[j]);
                }

                popPlayState();
                advanceTurn();
                return;
            }

            // Release returns here so the selection code below runs only when no action key was
            // pressed.
            return;
        }

        // A card is taken from the candidate list only while candidates remain, in state 10 only
        // when more than 7 are left, and in state 12 only while debtLeft is still positive.
        if (candidateCount > 0 && (state != 10 || candidateCount > 7)
                && (state != 12 || debtLeft > 0)) {
            byte card = candidateCards[candidateCursor];

            if (state == 10 || currentPlayer.canPayWith(card)) {
                int type;

                if ((type = typeOf(card)) == 7
                        && buildingLocationOf(card) != -1
                        && buildingLocationOf(card) != -2) {
                    currentPlayer.takeFromTable(card, null, false);
                }

                // debtLeft drops by the card's value, so in state 12 the selection closes
                // once the widths use up the budget set from debt.
                debtLeft -= bankValueOf(card);
                Player2.chosenCards[Player2.chosenCount++] = card;
                // The picked entry is removed by shifting the tail left. With candidateCount 5 and
                // candidateCursor 1, entries 2..4 move to 1..3 and candidateCount becomes 4.
                System.arraycopy(candidateCards, candidateCursor + 1, candidateCards,
                        candidateCursor, candidateCount - candidateCursor - 1);
                candidateCount--;
                candidateCursor = 0;
                lastPickFrame = getStateFrameCount();
                dirtyFlags |= 32;
            }
        }
    }

    private void handleCycleInput() {
        int canCancel;

        // flag stays 0 in state 22, and in states 20 and 21 when two or fewer players are active,
        // so cancel is then neither labelled nor accepted.
        setSoftKeyLabels(
                (canCancel = state != 22 && (state != 21 || activeCount > 2)
                        && (state != 20 || activeCount > 2) ? 1 : 0) != 0 ? 3
                        : -1, -1);

        if (canCancel != 0
                && (KeyCanvas.isJustPressed(524352)
                        || isActive(1))) {
            if (state == 23) {
                pushPlayState();
                setPlayState(27);
                showPlayer(players[nextComputerSeat(1)]);
                setPlayState(27);
                return;
            }

            popPlayState();
            return;
        }

        if (KeyCanvas.isJustPressed(4112)
                || isActive(4)) {
            if (state == 26) {
                if (currentPlayer.tableCount > 0) {
                    pushPlayState();
                    byte card;

                    if (typeOf(card = tableCards[tableCursor].data[0]) == 2) {
                        secondaryCursor = tableCursor;
                        setPlayState(9);
                    } else {
                        setPlayState(8);
                    }

                    return;
                }

                return;
            }

            if (state == 29) {
                pushPlayState();
                setPlayState(8);
                return;
            }

            if (state == 22) {
                int seat;
                byte card;

                chosenColor = seat = currentColorOf(card = tableCards[tableCursor].data[0]);
                setPlayState(3);
                return;
            }

            if (tableCardCount <= 0) {
                return;
            }

            byte card = tableCards[tableCursor].data[0];
            byte target = tableCards[tableCursor].data[1];
            int sub;

            // A subtype-4 action takes two picks: the first, in state 20, records the card and
            // seat and pops both states; the second uses them as pendingTile and target seat.
            if ((sub = subtypeOf(actionCode)) == 4 && state == 20) {
                swapTargetCard = card;
                swapTargetSeat = players[target].seatNo;
                popPlayState();
                popPlayState();
            } else {
                int targetSeat = players[target].seatNo;

                if (sub == 4) {
                    targetSeat = players[swapTargetSeat].seatNo;
                }

                popPlayState();
                pendingKind = sub;
                int scratch = 0;
                int scratchRow = 0;
                int scratchCol = 0;

                switch (sub) {
                    case 3:
                        pendingTile = card;
                        // 65535 in pendingSwapCard marks that no second card goes with this action.
                        pendingSwapCard = 65535;
                        pendingSeat = targetSeat;
                        break;
                    case 4:
                        pendingTile = swapTargetCard;
                        pendingSwapCard = card;
                        pendingSeat = targetSeat;
                        break;
                    case 5:
                        pendingTile = currentColorOf(card);
                        pendingSwapCard = 65535;
                        pendingSeat = targetSeat;
                        prepareSetSteal(pendingSeat, pendingTile);
                        break;
                    default:
                        break;
                }

                setPlayState(15);
                playersBySeat[targetSeat].tryCounterCard(true);
            }

            return;
        }

        if (KeyCanvas.isJustPressed(513)
                || isActive(32)) {
            int prevAnchor = tableCursor;
            tableCursor = getNeighbourIndex(tableCursor, -1, true);

            // In state 26, going back past the first row leaves the row view and shows the player
            // opposite; if that seat is inactive, the seat one to the left is tried, then the one
            // two seats on.
            if (state == 26
                    && (tableCursor == prevAnchor || tableCursor == -1)) {
                pushPlayState();
                int seat = (currentPlayer.seat + 2) % 4;

                if (!players[seat].active) {
                    seat = (seat + 3) % 4;
                }

                if (!players[seat].active) {
                    seat = (seat + 2) % 4;
                }

                bindPlayer(players[seat], false, false);
                setPlayState(27);
                dirtyFlags |= 8;
            }

            return;
        }

        if (!KeyCanvas.isJustPressed(32770)
                && !isActive(64)) {
            if (KeyCanvas.isJustPressed(8200) || isActive(16)) {
                tableCursor = getNeighbourIndex(tableCursor, 1, false);
            } else if (KeyCanvas.isJustPressed(2052)
                    || isActive(8)) {
                tableCursor = getNeighbourIndex(tableCursor, -1, false);
            }
        } else if (state != 21 && state != 22) {
            int cand;

            // The view is closed when forward stepping finds no candidate, or in states 26 and 27
            // stays on the same row, unless state 11 is under it.
            if (((cand = getNeighbourIndex(tableCursor, 1, true)) == -1 || cand == tableCursor
                    && (state == 26 || state == 27)) && peekPlayState() != 11) {
                popPlayState();
            }

            tableCursor = cand;
        }
    }

    /**
     * cardMenuOption picks the default button for the card under the cursor: 1 means bank it, 2
     * means turn it to its other color, 0 covers play and anything else. In state 8 the card comes
     * from secondaryCursor.
     */
    private static void selectDefaultButton() {
        byte card = candidateCards[candidateCursor];

        if (state == 8) {
            card = candidateCards[secondaryCursor];
        } else if (typeOf(card) == 4) {
            scoreForPlay(card, currentPlayer, true);
        }

        int type = typeOf(card);

        if (currentPlayer.canPlay(card)) {
            cardMenuOption = 0;
        } else if (currentPlayer.canBank(card) && type != 3 && type != 4
                && type != 5 && type != 7) {
            cardMenuOption = 1;
        } else if (currentPlayer.canChangeColor(card)) {
            cardMenuOption = 2;
        } else {
            cardMenuOption = 0;
        }
    }

    private void handleCardMenuInput() {
        setSoftKeyLabels(3, -1);

        if (state == 7) {
            cursorIdleFrames++;

            if (cursorIdleFrames >= 30) {
                dirtyFlags |= 384;
            }
        }

        if (KeyCanvas.isJustPressed(524352)
                || isActive(1)) {
            popPlayState();

            if (state == 8) {
                popPlayState();
            }

            return;
        }

        // A pending held action waits a couple of frames before it is applied
        if (holdState != 0) {
            if (holdTime == 0) {
                holdTime = getFrameCount();
                return;
            }

            if (getFrameCount() <= holdTime + 2) {
                return;
            }
        }

        int slots = candidateCount;
        int flagged = 0;
        int card;

        if (state == 8) {
            card = candidateCards[secondaryCursor];
        } else {
            card = candidateCards[candidateCursor];
        }

        if (debugMode) {
            card = debugPreviewCard;
        }

        int type;

        // A type-4 card whose planned move can no longer be made has its stored value reset to
        // -1, and the option falls back to 0.
        if (state == 7
                && (type = typeOf(candidateCards[candidateCursor])) == 4
                && currentPlayer.canChangeColor(card)
                && !currentPlayer.isPlayable(card, false)) {
            setCurrentColor(card, -1);
            cardMenuOption = 0;
        }

        if ((KeyCanvas.isJustPressed(4112)
                || isActive(4)) && holdState == 0 || holdState == 4112) {
            if (!currentPlayer.canDoAction(card, cardMenuOption)) {
                return;
            }

            // The first pass only latches holdState; the option runs on a later call, after
            // holdTime has been set and the wait has passed.
            if (holdTime == 0) {
                holdState = 4112;
                return;
            }

            holdState = 0;
            holdTime = 0;

            switch (cardMenuOption) {
                case 0: {
                    actionCode = 0;
                    clearCardChain();
                    wholeSetMove = false;

                    int cardType;

                    if ((cardType = typeOf(card)) != 5 && cardType != 2) {
                        if (currentPlayer.affectsOthers(card)) {
                            setPlayState(6);
                        } else {
                            int subtype;

                            if ((subtype = subtypeOf(card)) == 8 || subtype == 9) {
                                currentPlayer.playCard(card, false, false);
                            } else {
                                lastCardMenuOption = cardMenuOption;
                                actionCode = card;
                                setPlayState(3);
                            }
                        }
                    } else {
                        pushPlayState();
                        setPlayState(9);
                    }

                    break;
                }
                case 1:
                    clearCardChain();
                    actionCode = card;
                    setPlayState(3);
                    break;
                case 2:
                    clearCardChain();
                    dirtyFlags |= 128;

                    if (currentPlayer.canChangeColor(card)) {
                        int cardType = typeOf(candidateCards[candidateCursor]);

                        if (state == 8) {
                            cardType = typeOf(candidateCards[secondaryCursor]);
                        }

                        if (cardType == 4 || cardType == 1) {
                            if (state == 8) {
                                dirtyFlags = 65535;
                                currentPlayer.takeFromTable(card, null, false);
                                setCurrentColor(card, -1);
                                currentPlayer.placeProperty(card, true);
                                // After the card is placed again, candidateCards is rebuilt from the table cards
                                // and the secondary cursor follows the card to its new index.
                                candidateCount = currentPlayer.tableCount;

                                for (int idx = 0; idx < candidateCount; idx++) {
                                    candidateCards[idx] = currentPlayer.tableActors[idx].data[0];
                                }

                                for (int idx = 0; idx < candidateCount; idx++) {
                                    if (candidateCards[idx] == card) {
                                        secondaryCursor = idx;
                                        lastCardMenuOption = cardMenuOption;
                                        return;
                                    }
                                }

                                lastCardMenuOption = cardMenuOption;
                                return;
                            }

                            setCurrentColor(card, -1);
                        } else if (cardType == 2) {
                            pushPlayState();
                            setPlayState(9);
                        }
                    }

                    break;
                default:
                    break;
            }

            lastCardMenuOption = cardMenuOption;
            return;
        }

        if ((KeyCanvas.isJustPressed(1024)
                || isActive(2048)) && holdState == 0 || holdState == 1024) {
            dirtyFlags |= 128;

            if (state == 7) {
                cursorIdleFrames = 0;
            }

            if (holdTime == 0) {
                holdState = 1024;
                return;
            }

            holdState = 0;
            holdTime = 0;

            switch (state) {
                case 7:
                    candidateCursor++;
                    cursorIdleFrames = 0;

                    if (candidateCursor >= slots) {
                        candidateCursor = 0;
                    }

                    break;
                case 8:
                    secondaryCursor++;

                    if (secondaryCursor >= slots) {
                        secondaryCursor = 0;
                    }

                    break;
                default:
                    break;
            }

            if (debugMode) {
                debugPreviewCard++;

                if (debugPreviewCard >= 106) {
                    debugPreviewCard = 0;
                }
            }

            selectDefaultButton();
            return;
        }

        if ((KeyCanvas.isJustPressed(256)
                || isActive(1024)) && holdState == 0 || holdState == 256) {
            dirtyFlags |= 128;

            if (state == 7) {
                cursorIdleFrames = 0;
            }

            if (holdTime == 0) {
                holdState = 256;
                return;
            }

            holdState = 0;
            holdTime = 0;

            switch (state) {
                case 7:
                    candidateCursor--;

                    if (candidateCursor < 0) {
                        candidateCursor = slots - 1;
                    }

                    break;
                case 8:
                    secondaryCursor--;

                    if (secondaryCursor < 0) {
                        secondaryCursor = slots - 1;
                    }

                    break;
                default:
                    break;
            }

            if (debugMode) {
                debugPreviewCard--;

                if (debugPreviewCard < 0) {
                    debugPreviewCard = 105;
                }
            }

            selectDefaultButton();
            return;
        }

        if (KeyCanvas.isJustPressed(8200) || isActive(16)) {
            dirtyFlags |= 128;
            cardMenuOption++;

            if (state == 7) {
                cursorIdleFrames = 0;
            }

            if (cardMenuOption >= 3) {
                cardMenuOption = 0;
                return;
            }

            return;
        }

        if (KeyCanvas.isJustPressed(2052)
                || isActive(8)) {
            dirtyFlags |= 128;
            cardMenuOption--;

            if (state == 7) {
                cursorIdleFrames = 0;
            }

            if (cardMenuOption < 0) {
                cardMenuOption = 2;
            }
        }
    }

    private void handleColorChooserInput() {
        if (!KeyCanvas.isJustPressed(524352)
                && !isActive(1)) {
            int previousState = stateStack[stateStackDepth - 1];
            int unused = 0;
            byte card;

            if (previousState != 8 && previousState != 26) {
                card = candidateCards[candidateCursor];
            } else {
                card = candidateCards[secondaryCursor];
            }

            if (KeyCanvas.isJustPressed(4112)
                    || isActive(4)) {
                popPlayState();

                if (previousState != 8 && previousState != 26) {
                    if (currentPlayer.affectsOthers(card)) {
                        setPlayState(6);
                    } else {
                        lastCardMenuOption = cardMenuOption;
                        actionCode = card;
                        setPlayState(3);
                    }
                } else {
                    if (previousColor != colorCursor) {
                        currentPlayer.takeFromTable(card, null, false);
                        setAnyColorChoice(card, colorCursor);
                        currentPlayer.placeProperty(card, true);
                        candidateCount = currentPlayer.tableCount;

                        for (int idx = 0; idx < candidateCount; idx++) {
                            candidateCards[idx] = currentPlayer.tableActors[idx].data[0];
                        }
                    }

                    popPlayState();
                }
            } else if (KeyCanvas.isJustPressed(8200)
                    || isActive(16)) {
                // Stepping to a new position repeats until isPlayable accepts one. A type-2 card
                // whose token is already positive is not moved.
                if (typeOf(card) != 2 || currentPlayer.buildingCountOf(currentColorOf(card)) <= 0) {
                    do {
                        if (typeOf(candidateCards[candidateCursor]) == 5) {
                            previousColor = colorCursor;
                        }

                        colorCursor = nextStripColor(colorCursor);
                        setAnyColorChoice(card, colorCursor);
                    } while (!currentPlayer.isPlayable(card, false));
                }

                if (previousState != 8 && previousState != 26) {
                    if (previousState == 7
                            && previousColor != colorCursor
                            && typeOf(candidateCards[candidateCursor]) == 5) {
                        dirtyFlags |= 1025;
                    }
                } else {
                    // In states 8 and 26 the step is only a preview, so the stored value goes back
                    // to previousColor; it is written for real only on confirm, and then only if
                    // the position changed.
                    setAnyColorChoice(card, previousColor);
                }
            } else if (KeyCanvas.isJustPressed(2052)
                    || isActive(8)) {
                if (typeOf(card) != 2 || currentPlayer.buildingCountOf(currentColorOf(card)) <= 0) {
                    do {
                        if (typeOf(candidateCards[candidateCursor]) == 5) {
                            previousColor = colorCursor;
                        }

                        colorCursor = previousStripColor(colorCursor);
                        setAnyColorChoice(card, colorCursor);
                    } while (!currentPlayer.isPlayable(card, false));
                }

                if (previousState != 8 && previousState != 26) {
                    if (previousState == 7
                            && previousColor != colorCursor
                            && typeOf(candidateCards[candidateCursor]) == 5) {
                        dirtyFlags |= 1025;
                    }
                } else {
                    setAnyColorChoice(card, previousColor);
                }
            }

            setSoftKeyLabels(169, -1);
        } else {
            popPlayState();
        }
    }

    /**
     * Gives the actor to go to from index. With withinGroup, it moves step entries within the same layer
     * and stays put at either end. Without withinGroup, it jumps to the first actor of the next or
     * previous layer, wrapping round the groups. It gives -1 when there are no tableCards.
     */
    public static final int getNeighbourIndex(final int index,
            final int step, final boolean withinGroup) {
        if (step == 0) {
            return index;
        }

        if (tableCardCount == 0) {
            return -1;
        }

        if (tableCardCount == 1) {
            return index;
        }

        SpriteUnit actor = tableCards[index];
        int scratchRow = 0;
        int scratchCol = 0;
        byte group = actor.data[3];
        int result = index;

        if (withinGroup) {
            byte position;
            int target;

            if ((target = (position = actor.data[5]) + step) >= 0
                    && target < tableGroups[group][1]) {
                result = findTableViewCard(group, target);
            }
        } else if (groupCount > 1) {
            int target;

            if ((target = group + step) < 0) {
                target = groupCount - 1;
            }

            if (target >= groupCount) {
                target = 0;
            }

            result = findTableViewCard(target, 0);
        }

        return result;
    }

    public static final void setUpGame(final boolean fromSave) {
        deckExhausted = false;
        roundCount = 0;
        clearCardChain();
        clearActors();
        initDeck();

        // restoreCards(true) runs before setUpPlayers and restoreCards(false) after it, so setUpPlayers
        // sits between both calls when fromSave is set.
        if (fromSave) {
            restoreCards(true);
        }

        setUpPlayers(fromSave);

        if (fromSave) {
            restoreCards(false);
        }
    }

    public static final void clearState() {
        clearActors();
        resetPlayers();

        // Only the used part of candidateCards and tableCards is cleared; counts are zeroed after, so the
        // loops use the old bounds.
        for (int idx = 0; idx < candidateCount; idx++) {
            candidateCards[idx] = 0;
        }

        candidateCount = 0;

        for (int idx = 0; idx < tableCardCount; idx++) {
            tableCards[idx] = null;
        }

        tableCardCount = 0;
    }

    /**
     * Picks an active seat at random. At least one seat must be active or this loops forever.
     */
    public static final Player2 pickRandomPlayer() {
        int idx;

        do {
            idx = randomBelow(4);
        } while (!players[idx].active);

        return players[idx];
    }

	
	public static final void setUpPlayers(boolean fromSave) {
		
		int character = -1;
		if (!fromSave) {
			candidateCount = 0;
		}
		int randomCount = 0;
		
		byte difficulty = settingsRecord[1];
		
		byte[] usedCharacters = new byte[4];
		
		for (int seat = 0; seat < 4; seat++) {
			usedCharacters[seat] = -1;
		}
		
		for (int seat = 0; seat < 4; seat++) {
			character = -1;
			
			if (fromSave) {
				character = savedGameRecord[254 + seat];
			} else {
				if (gameType == 0) {
					
					if (seat == 0) {
						character = humanCharacter;
					} else {
						character = -1;
						int slot = thirdOpponentColumn;
						if(seat == 1) {
							slot = firstOpponentColumn;
						} else if(seat == 2) {
							slot = secondOpponentColumn;
						}
						
						// A layout entry of 4 leaves the seat at -1.
						if (opponentChoices[humanCharacter][slot] != 4) {
							character = opponentChoices[humanCharacter][slot];
						}
					}
					
				} else if (gameType == 4) {
					character = -1;
					if(seat == 0) character = 0;
					else if(seat == 2) character = 3;
				} else if(gameType == 1) {
					
					if(seat == 0) {
						character = 4;
						usedCharacters[0] = 4;
					} else {
						// After seat 0, each other seat gets a random distinct value 0 to 3 half
						// the time. The last seat is certain to get one if no value has been
						// handed out before it.
						character = -1;
						int threshold = 50;
						if(randomCount == 0 && seat == 3) threshold = 100;
						
						if (randomBelow(100) < threshold) {
							// Redrawing until the value is unused keeps it unique. usedCharacters[0] is 4,
							// so that entry never blocks a draw.
							do {
								character = randomBelow(4);
							} while ( usedCharacters[0] == character || usedCharacters[1] == character ||
									usedCharacters[2] == character || usedCharacters[3] == character);
							
							usedCharacters[1 + randomCount] = (byte) character;
							randomCount++;
						}
					}
				}
				
			}

			players[seat] = null;
			players[seat] = new Player2(seat, character, difficulty);
			players[seat].startRound(seat);
			playersBySeat[seat] = players[seat];
		}
		
		markHuman(0);

		if (fromSave) {
			
			// With fromSave, savedGameRecord[2] gives the saved seat to show, and savedGameRecord[254..257]
			// give each seat's saved value.
			showPlayer(players[savedGameRecord[2]]);
			setCurrentPlayer(players[savedGameRecord[2]].seat);
		
		} else {
	
			if (isTutorialMode()) {
				showPlayer(players[0]);
			} else {
				setCurrentPlayer(pickRandomPlayer().seat);
			}
			
		}
		
		activeCount = 0;
		for (int i = 0; i < 4; ++i)
			if(players[i].active)
				++activeCount;
		
		// playsLeft is set to 3 so that the level starts at 0.
		currentPlayer.playsLeft = 3;
		startPlaysGauge(3 - currentPlayer.playsLeft);
	}

	public static final void resetPlayers() {
		for(int i = 0; i < 4; ++i) {
			if (players[i] != null) {
				players[i].release();
			}
			players[i] = null;
			playersBySeat[i] = null;
		}
		
		currentPlayer = null;
		selectedPlayer = null;
	}

	public static final void initDeck() {
		int i = 0;
		
		deckSize = 106;
		for (i = 0; i < deckSize; ++i) {
			deckOrder[i] = (byte) i;
		}
		
		shuffleStack(deckSize, deckOrder);
		
		discardCount = 0;
		
		for (i = 0; i < 10; ++i) {
			// Codes 10 to 12 and 22 to 23 are left as zero padding between the two groups copied
			// from cardTable.
			chosenColors[i] = (byte) cardTable[59 + i][1];
		}
		
		for (; i < 13; ++i) {
			chosenColors[i] = 0;
		}
		
		for (i = 13; i < 22; ++i) {
			chosenColors[i] = (byte) cardTable[48 + i - 13][1];
		}
		
		for (; i < 24; ++i) {
			chosenColors[i] = 0;
		}
		
	}

	public static final void dealOpeningCard(Player2 player, int cardNumber) {
		if(!player.active) return;
		
		if (isTutorialMode()) {
			
			if (!player.isHuman) {
				if(cardNumber < 2) {
					player.addToHand(takeFromStack(0, 0));
				} else {
					player.addToHand(takeFromStack(6, 0));
				}
				return ;
			}
			
			// Subtracting 0 leaves cardNumber unchanged. Values below 0 draw from stack 0, values 0 to
			// 3 from stack 6, 4 from stack 4, and anything above 4 draws nothing.
			if (cardNumber < 0) {
				player.addToHand(takeFromStack(0, 0));

			} else if ((cardNumber -= 0) < 4) {
				player.addToHand(takeFromStack(6, 0));

			} else if ((cardNumber -= 0) == 4) {
				player.addToHand(takeFromStack(4, 0));
			} 

		} else {
			player.addToHand(takeFromStack(-1, -1));
		}
	}

	public static final void markHuman(int seat) {
		players[seat].isHuman = true;
	}
	
	public static final void setCurrentPlayer(int seat) {
		if (!players[seat].active) return;
		
		doubleRentCount = 0;
		
		if (!players[seat].isHuman) {
			for (int i = 0; i < 4; i++) {
				if (players[i].isHuman) {
					players[i].doubleRentsPlayed = 0;
					break;
				}
			}
		}
		
		clearCardChain();

		turnSeat = players[seat].seatNo;
		activePlayer = seat;
		currentPlayer = players[seat];
		
		currentPlayer.playsLeft = 3;
		startPlaysGauge(3 - currentPlayer.playsLeft);
		
		if (!currentPlayer.firstTurn) {
			currentPlayer.pickOthersRemark(-1);
			currentPlayer.pickRemark(0);
		}
		
		setPlayState(1);
		
		if (!currentPlayer.firstTurn) {
			pushPlayState();
			setPlayState(17);
		}
		
		Player2 player = null;
		
		for (int i = 0; i < 4; ++i) {
			player = players[i];
			if (player == null) continue;
			if (!player.active) continue;
			
			player.unshownMoneyChange = 0;
			player.unshownPropertyChange = 0;
			player.unshownCardsDrawn = 0;
			player.unshownSetChange = 0;
		}
		
	}

	public static final void showPlayer(Player2 player) {
		int targX = 0;
		selectPlayer(player, false);
	}

	public static final void selectPlayer(Player2 player, boolean focus) {
		if (!player.active) {
			return;
		}

		bindPlayer(player,  focus, false);
	}

	public static final void bindPlayer(Player2 player, boolean focus, boolean frameGate) {
		if (!player.active) {
			return;
		}
		
		currentPlayer = player;
		activePlayer = player.seat;
	}

	public static final void collectTableViewCards() {
		int k = 0;
		
		int rowTop = rowY;
		
		setLayoutMode(1);

		// The whole range table has to be cleared, because addTableViewCard works out each card's position
		// from the counts left over in it.
		for (int i = 0; i < tableGroups.length; ++i) {
			tableGroups[i][0] = 0;
			tableGroups[i][1] = 0;
		}
		
		groupCount = 0;
		tableCardCount = 0;
		
		Player2 player = null;
		byte color = 0;
		
		switch (state) {
		case 26: case 27: case 29:
			
			// For seat 1 the slots are added in reverse, so the group numbers follow the
			// mirrored order of that seat.
			if (currentPlayer.seat == 1) {
				
				for (int i = currentPlayer.tableCount-1; i >= 0; --i) {
					addTableViewCard(currentPlayer.tableActors[i], 0);
				}
				
			} else {
				
				for (int i = 0; i < currentPlayer.tableCount; ++i) {
					addTableViewCard(currentPlayer.tableActors[i], 0);
				}
				
			}
			
			break;
		
		case 15:

			rowTop = centerY;
			color = 0;
			player = null;
			
			for (int i = 0; i < 4; ++i) {
				if (i == currentPlayer.seat || !players[i].active) continue;
				
				for (int k1 = 0; k1 < players[i].tableCount; ++k1) {
					SpriteUnit unit = players[i].tableActors[k1];
					color = unit.data[2];
					
					// Opponent cards whose set is already full are left out. Case 21 is the
					// reverse and keeps only the full ones.
					if (players[i].isCompleteSet(color)) continue;
					addTableViewCard(players[i].tableActors[k1], 0);
				}
			}
			
			break;
		
		case 20:
			
			color = 0;
			player = null;

			for (int i = 0; i < currentPlayer.tableCount; ++i) {
				
				player = currentPlayer;
				SpriteUnit unit = player.tableActors[i];
				
				color = unit.data[2];

				if (player.isCompleteSet(color)) continue;
				addTableViewCard(currentPlayer.tableActors[i], 0);
			}
			
			break;
		
		case 21:

			k = 0;
			color = 0;
			player = null;
			
			for (int i = 0; i < currentPlayer.tableCount; ++i) {
				
				SpriteUnit unit = currentPlayer.tableActors[i];
				color = unit.data[2];
				player = currentPlayer;

				if (player.isCompleteSet(color)) {
					addTableViewCard(currentPlayer.tableActors[i], 0);
				}
			}
			
			break;
		
		case 22:
			
			color = 0;
			
			player = null;
			int subtype = subtypeOf(buildingCard);
			
			for (int i = 0; i < currentPlayer.tableCount; ++i) {
				byte cardColor;
				
				player = currentPlayer;
				SpriteUnit unit = player.tableActors[i];
				cardColor = unit.data[2];

				if (player.hasSetForBuilding(subtype, cardColor)) {
					addTableViewCard(currentPlayer.tableActors[i], 0);
				}
			}
			
			break;

		case 23:
			
			color = 0;
			player = null;
			k = 0;

			if (currentPlayer.seat == 1) {
				
				for (int i = currentPlayer.tableCount-1; i >= 0; i--) {
					SpriteUnit unit = currentPlayer.tableActors[i];
					
					if (unit == null) continue;
					
					byte card = unit.data[0];
					byte cardColor = unit.data[2];

					if (typeOf(card) == 7) continue;
					if (currentPlayer.buildingCountOf(cardColor) > 0)  {
						continue;
					} 
					
					addTableViewCard(currentPlayer.tableActors[i], 0);
					
				}
				
			} else {

				for (int i = 0; i < currentPlayer.tableCount; i++) {
					SpriteUnit unit = currentPlayer.tableActors[i];
					
					if (unit == null) continue;
					
					byte card = unit.data[0];
					byte cardColor = unit.data[2];

					if (typeOf(card) == 7) continue;
					if (currentPlayer.buildingCountOf(cardColor) > 0)  {
						continue;
					} 
					
					addTableViewCard(currentPlayer.tableActors[i], 0);
					
				}
			}
			
			break;
		}

		arrangeTableViewCards(rowTop);

		buildSortKeys(tableCards, tableCardCount);
		
		// buildSortKeys must run before this, after the cards have been given their final x and y,
		// or they are drawn in a stale order.
		quickSort(null, tableCards, sortKeys, 0, tableCardCount - 1);
	}

	public static final void chargePlayers(int amount, int targetSeat, int creditorSeat, boolean delayed) {
		if (amount <= 0) return;
		
		// targetSeat -1 covers all four seats. Any other value limits the pass to that single seat.
		int end = 4;
		int start = 0;
		
		if (targetSeat != -1) {
			start = targetSeat;
			end = targetSeat+1;
		}
		
		selectedPlayer = players[creditorSeat];
		selectedPlayer.debt = amount;

		int i = 0;
		// players without winds, picked from first
		int unprotectedCount = 0;
		int targetCount = 0;
		int[] targets = new int[4];
		
		if (selectedPlayer.isHuman) {
			
			pushPlayState();
			setPlayState(14);
			
			Player2 player = null;
			
			for (i = start; i < end; ++i) {
				
				if (i == creditorSeat) { 
					continue;
				}
				
				player = players[i];
				
				if (!player.active) {
					continue;
				}
				
				// For a human giver, seats with no winds are listed first, and one of them is
				// picked at random to be marked. Computer givers mark no one.
				if (player.counterCardCount <= 0) {
					targets[targetCount++] = i;
					++unprotectedCount;
				}
			}
			
			for (i = start; i < end; ++i) {
				if (i == creditorSeat) { 
					continue;
				}
				 
				player = players[i];
				
				if (!player.active) {
					continue;
				}
				
				if (player.counterCardCount > 0) {
					targets[targetCount++] = i;
				}
			}
			
		} else {
						
			for (i = start; i < end; ++i) {
				
				if (i == creditorSeat) {
					continue;
				}
				
				if (!players[i].active) {
					continue;
				}
				
				targets[targetCount++] = i;
			}
		}
			
		i = -1;
		
		if (unprotectedCount > 0) {
			if (unprotectedCount == 1) {
				i = targets[0];
			} else {
				i = targets[randomBelow(unprotectedCount)];
			}
		}

		boolean isPicked = false;
		
		Player2 player = null;
		
		for (int h = 0; h < targetCount; ++h) {
			isPicked = false;
			if (targets[h] == i) {
				isPicked = true;
			}
			
			player = players[targets[h]];
			player.demandPayment(amount, isPicked);
		}

		if (delayed) {

			pushPlayState();
			
			showPlayer(players[creditorSeat]);
			
			setPlayState(17);
			
		}
	}

	public static final void refreshTableCards(int seat) {
		Player2 p = players[seat];
		for (int i = 0; i < p.tableCount; i++) {
			p.tableActors[i].setAnimation(0, true);
		}
		
		p.layoutTable(true, true);
	}

	public static final void resetTableCards(int seat) {
		Player2 p = players[seat];
		for (int i = 0; i < p.tableCount; i++) {
			if (typeOf(p.tableActors[i].data[0]) != 7) {
				p.tableActors[i].x = p.tableActors[i].params[0];
				p.tableActors[i].y = p.tableActors[i].params[1];
			}
			p.tableActors[i].setAnimation(0, false);
		}

		p.layoutTable(true, false);
	}

	public static final void closeTableView() {
		setLayoutMode(0);
		for (int i = 0; i < tableCardCount; ++i) {
			tableCards[i] = null;
		}
		tableCardCount = 0;
		

		for (int i = 0; i < 4; ++i) {
			if (!players[i].active) continue;
			resetTableCards(i);
		}
	}

	public static final void setLayoutMode(int newMode) {
		int i;
		viewMode = newMode;
		for (i = 0; i < 4; ++i) {
			if(!players[i].active) continue;
			players[i].setupSeatLayout();
		}
	}


	public static final void addTableViewCard(SpriteUnit unit, int arr) {
		if (unit == null) {
			return;
		}
		
		// This has no bounds check. tableCards holds 39 entries and tableGroups holds 11 groups, and
		// more cards or groups than that will throw.
		tableCards[tableCardCount++] = unit;
		
		byte card = unit.data[0];
		
		int type = typeOf(card);
		int color = currentColorOf(card);

		int i = 0;
		
		for (i = 0; i < groupCount; ++i) {
			if (color == tableGroups[i][0]) {
				break;
			}
		}

		// A card whose color is not yet in the table opens a new group. data[3] always gets the
		// group index.
		if (i == groupCount) {
			tableGroups[i][0] = color;
			groupCount++;
		}

		if (type != 7) {
			// Type 7 cards take no stacking position and do not add to the group's count, so they
			// share the first stacking position with the group's first ordinary card.
			unit.data[5] = (byte) tableGroups[i][1]++;
		}

		
		unit.data[3] = (byte) i;
	}

	public static final int computeSpacing() {
		int spacing = 5;

		// The gap shrinks until the row fits within groupRowMaxWidth. With 10 groups and a gap of 5 the
		// row is 185 wide, and each step down saves 9. If no gap fits, it can go negative.
		while (groupCount*14 + (groupCount-1)*spacing >= groupRowMaxWidth) {
			spacing--;
		}

		return spacing;
	}

	public static final int firstColumnX(int spacing) {
		// This gives the centre x of the first group. For 3 groups with a gap of 5 the row is 52
		// wide, so the first centre is rowX - 26 + 7.
		return rowX - ((groupCount*14 + (groupCount-1)*spacing) >> 1) + 7;
	}


	public static final void arrangeTableViewCards(int rowTop) {
		int baseX = 0;

		// figure out what the final width of the row of table cards is going to be
		int gap = computeSpacing();
		
		baseX = firstColumnX(gap);
		
		int offset = 0;
		
		SpriteUnit unit = null;
		int left = 0;
		int top = 0;
		byte card = 0;
		
		for (int i = 0; i < tableCardCount; ++i) {
			
			unit = tableCards[i];
			card = unit.data[0];

			left = 0;
			top = 0;
			offset = 0;
			
			// Each group is a column 14 wide plus the gap. Inside a column, cards other than type
			// 7 are stacked 9 pixels apart by their index in data[5].
			left = baseX + unit.data[3]*(gap + 14);
			top = rowTop;
			
			if (typeOf(card) == 7) {
				
				offset = subtypeOf(card) == 9 ? -3 : 4;

				tableCards[i].x = (short) (left + offset);
				tableCards[i].y = (short) (top -2);
			} else {
				tableCards[i].x = (short) left;
				tableCards[i].y = (short) (top + 9*unit.data[5]);
			}
			tableCards[i].setAnimation(1, false);
		}
	}

	public static final int findTableViewCard(int group, int index) {
		SpriteUnit unit = null;
		for (int i = 0; i < tableCardCount; ++i) {
			unit = tableCards[i];
			
			if (group == unit.data[3] && index == unit.data[5]) {
				return i;
			}
		}

		return -1;
	}

	public static final void buildSortKeys(SpriteUnit[] arr, int len) {
		for (int i = 0; i < len; ++i) {
			// The key sorts by state first, then by y, then by x. This assumes y and x are
			// non-negative and below 4096, or the fields overlap.
			sortKeys[i] = (arr[i].state << 24) + (arr[i].y << 12) + arr[i].x;
		}
	}

	public static final void buildCandidates(int mode) {
		buildCandidatesExcept(mode, -1);
	}

	public static final void buildCandidatesExcept(int mode, int excludedCard) {
		int type = -1;
		int subtype = -1;

		switch (mode)
		{
		case 0:
			if (!currentPlayer.isHuman) {
				return;
			}
			candidateCount = 0;
			
			for (int i = 0; i < currentPlayer.handSize; ++i) {
				if (excludedCard == currentPlayer.handCards[i]) {
					continue;
				}
				candidateCards[candidateCount++] = currentPlayer.handCards[i];
			}
			
			break;
			
		case 1:
			candidateCount = tableCardCount;

			for (int i = 0; i < tableCardCount; ++i) {
				candidateCards[i] = tableCards[i].data[0];
			}
			
			break;
		case 2:
			candidateCount = 0;

			for (int i = 0; i < currentPlayer.handSize; ++i) {
				
				if (excludedCard == currentPlayer.handCards[i]) {
					continue;
				}
				
				type = typeOf(currentPlayer.handCards[i]);
				subtype = subtypeOf(currentPlayer.handCards[i]);
				 
				if ((type == 4 || type == 5 || subtype == 7) && currentPlayer.isPlayable(currentPlayer.handCards[i], true)) {
					candidateCards[candidateCount++] = currentPlayer.handCards[i];
				}
			}
			
			break;
		case 3:
			candidateCount = currentPlayer.bankCount;

			System.arraycopy(currentPlayer.bankCards, 0, candidateCards, 0, currentPlayer.bankCount);
			
			for (int i = 0; i < currentPlayer.tableCount; ++i) {
				byte card = currentPlayer.tableCards[i];
				type = typeOf(card);

				if (state != 12 || type != 2) {
					candidateCards[candidateCount++] = card;
				}
			}

			break;
		}

		candidateCursor = 0;
	}

	public static final void advanceTurn() {
		// When a hand holds more than 7 cards, a human player has to pick a discard and the turn
		// does not advance. A computer player discards automatically and play continues.
		if (currentPlayer.handSize > 7) {
			if (currentPlayer.isHuman) {
				pushPlayState();
				setPlayState(10);
				openDialog(null, 236, 237, 1, 3);
				return;
			} else {
				currentPlayer.trimHand();
			}

		}
		
		if(dismissed) {
			setPlayState(34);
			return;
		} else if (currentPlayer.checkForWin()) {
			return;
		}
		
		resetTurnState();
		
		int seat = activePlayer;
		// This loop needs at least one active player. If none is active, it never ends.
		do {
			seat = (seat + 1) % 4;
		} while (!players[seat].active);
		
		setCurrentPlayer(seat);
		
		// roundCount counts laps and goes up only when the turn wraps back round to seat 0.
		if (activePlayer == 0) {
			roundCount++;
		}
		
		lastCardMenuOption = -1;
		
		startPlaysGauge(0);
		
		int level = 0;
	}

	public static final void handleGameOverInput() {
		if (stateFrameCount == 0 && currentPlayer.isHuman) {
			stopSound();
			startSound(9);
		}
		
		setSoftKeyLabels(-1, 4);

		boolean selectDown = KeyCanvas.isJustPressed(4144) || isActive(6);
		if (selectDown) {
			clearActors();
			clearStack();
			
			if (gameType != 4) {
				ImageLoader.deleteRecord(1);
			}
			
			setAppState(17);
		}
	}

	public static final Bitmap getGameOverText() {
		
		if (deckExhausted) {
			return ImageLoader.getText(234, null);
		}
		
		if (currentPlayer.isHuman) {
			return ImageLoader.getText(241, null);
		}
		
		return ImageLoader.getText(240, null).append(ImageLoader.getText(446+currentPlayer.character, null));
	}
	
	private void handleOpponentViewInput() {
		int actionState = 29;
		int cardType = -1;
		int subtype = -1;
		int autoConfirm = 0;
		if (stateFrameCount == 0 && state == 27) {
			if (actionCode >= 0) {
				autoConfirm = activeCount;
			}
		}
		
		int canCancel = 1;
		
		if (lastState == 26 || menuRow == 1) {
		} 
		else if (actionCode >= 0) {
			subtype = subtypeOf(actionCode);
			cardType = typeOf(actionCode);
			if (cardType == 5 || subtype == 2) {
				actionState = -1;
				canCancel = 0;
			} else if (subtype == 3) {
				actionState = 20;
				canCancel = 0;
			} else if (subtype == 4) {
				actionState = 20;
				canCancel = 0;
			} else if (subtype == 5) {
				actionState = 21;
				canCancel = 0;
			}
		}
		
		setSoftKeyLabels(canCancel != 0 ? 169 : -1, -1);
		
		// The tick trigger only holds in state 27 on the first tick, with actionCode set, exactly
		// two active players and an actionState other than 29.
		autoConfirm = (autoConfirm == 2 && actionState != 29) ? 1 : 0;
		if (KeyCanvas.isJustPressed(4112) 
				|| isActive(6)
				|| autoConfirm != 0) {
			if (actionState != -1) {
				// Action 29 is pushed only when the current player has something in slots, while
				// the other actions are pushed regardless.
				if (actionState != 29 || currentPlayer.tableCount > 0) {
					pushPlayState();
					setPlayState(actionState);
				}
			} else {
				Player2 target = currentPlayer;
				popPlayState();
				resetPaymentQueue();

				// Before popPlayState, target keeps the player that was current when the key was
				// pressed, so the seat passed on does not follow any later change of current
				// player.
				chargePlayers(selectedPlayer.chargeAmount(actionCode), target.seat, activePlayer, true);
				
				doubleRentCount = 0;
			}
		} else if ((KeyCanvas.isJustPressed(32770) || isActive(64)) && actionState == 29) {
			popPlayState();
		} else if (KeyCanvas.isJustPressed(8200) || isActive(16)) {
			showPlayer(players[nextComputerSeat(1)]);
			setPlayState(state);
		} else if (KeyCanvas.isJustPressed(2052) || isActive(8)) {
			showPlayer(players[nextComputerSeat(-1)]);
			setPlayState(state);
		} else if (canCancel != 0 && (KeyCanvas.isJustPressed(524352) || isActive(1))) {
			popPlayState();
		}
	}
	
	
	public static final int nextComputerSeat(int step) {
		int next = currentPlayer.seat;
		do {
			next += step;
			
			// This wraps both ways: stepping -1 from 0 lands on 3, and stepping +1 from 3 lands on
			// 0.
			if (next < 0) next = 3;
			if (next >= 4) next = 0;
		} while (next == 0 || !players[next].active);
		return next;
	}
	
	
	public static final void popByte() {
		if(cardChainLength > 0) --cardChainLength;
	}
	
	public static final void pushByte(int b) {
		appendByte(b, false);
	}
	
	public static final void appendByte(int b, boolean shown) {
		// There is no check on the 20-byte buffer limit.
		cardChain[cardChainLength++] = (byte) b;
		if(shown) ++cardChainShown;
	}
	
	public static final void clearCardChain() {
		cardChainShown = cardChainLength = 0;
	}
	

	// Carries out the pending action selected by pendingKind (3, 4 or 5).
	public static final void applyPendingAction() {
		if (pendingKind == 3) {
			playersBySeat[pendingSeat].giveCardAnimated(pendingTile);
			pushPlayState();
			playersBySeat[pendingSeat].pickRemark(15);
			setPlayState(17);
			return;
		}
		if (pendingKind == 4) {
			int seat = playersBySeat[swapTargetSeat].seat;
			players[seat].pickRemark(16);
			startCardTransfer(-1, seat, pendingSwapCard, swapTargetCard, false, false);
			pushPlayState();
			setPlayState(17);
			return;
		}
		if (pendingKind == 5) {
			prepareSetSteal(pendingSeat, pendingTile);
			int setSize = setSizeOf(pendingTile);
			// The copy at index setSize-1, the last one prepareSetSteal looks up, supplies the card code
			// passed to startCardTransfer.
			SpriteUnit unit = playersBySeat[pendingSeat].findActorAt(pendingTile, setSize-1);
			startCardTransfer(playersBySeat[pendingSeat].seat, -1, unit.data[0], -1, true, false);
			pushPlayState();
			setPlayState(17);
		}
	}
	
	// Stores the color in chosenColor and copies the codes of the cards of that color held by
	// the given opponent into stolenSetCards.
	public static final void prepareSetSteal(int seat, int color) {
		// Any pending slot is cleared here, and the collected copies are held through chosenColor
		// and stolenSetCards instead.
		pendingSwapCard = -1;
		wholeSetMove = true;
		chosenColor = color;
		
		int setSize = setSizeOf(color);
		
		Player2 p = playersBySeat[seat];
		SpriteUnit unit = null;
		// A copy that findActorAt does not return leaves the old byte in stolenSetCards at that index, so
		// entries from an earlier call can remain.
		for (int i = 0; i < setSize; ++i) {
			unit = p.findActorAt(color, i);
			if (unit == null) continue;
			stolenSetCards[i] = unit.data[0];
		}
	}

	// Returns the index of the first of the ten card ranges keyed by color, or 0 if none is.
	public static final int findColorGroup(int color) {
		// Only the first ten of the eleven range rows are searched, so a color that matches
		// nothing and one that matches row 0 both come back as 0.
		for(int i = 0; i < 10; ++i) {
			if(color == tableGroups[i][0]) {
				return i;
			}
		}
		
		return 0;
	}

	public static final void animateStartingPlayer() {
		setSoftKeyLabels(-1, 4);
		
		 if (stateFrameCount % 10 == 0) {
			 ++starterHighlightSlowdown;
		 }
		
		// While stateFrameCount is at or below 20 per active player, the highlight keeps cycling.
		// After that it stops once it reaches activePlayer, and the player menu is shown.
		if (stateFrameCount > 20 * activeCount){
			if (starterHighlightSeat != activePlayer) {
				// The step period grows by one every 10 ticks, so the cycling slows down: every
				// 2nd tick at first, then every 3rd, and so on.
				if (stateFrameCount % (2+starterHighlightSlowdown) == 0) {

					// The bound of 4 only keeps the loop finite. Each pass moves one seat along,
					// wrapping 3 to 0, and stops at the first active seat.
					while (starterHighlightSeat < 4) {
						starterHighlightSeat = starterHighlightSeat == 3 ? 0 : starterHighlightSeat+1;
						
						if (players[starterHighlightSeat].active) {
							break;
						}
					}
				}
			} else {
				starterChosen = true;
			}
		} else {
			if (stateFrameCount % (2+starterHighlightSlowdown) == 0) {
				while(starterHighlightSeat < 4) {
					
					starterHighlightSeat = starterHighlightSeat == 3 ? 0 : starterHighlightSeat+1;
					
					if (players[starterHighlightSeat].active) {
						break;
					}
				}
			}
		}

		if (KeyCanvas.isJustPressed(4144) || isActive(6)) {
			setPlayState(1);
		}
	}

// Drawing code of the game engine: the game screen, the player panels, the slot row,
// the unit icons and the message and status overlays.

    private void paintGameState(GraphicsWrapper g) {
        // Nothing is painted while stateFrameCount is negative.
        if (stateFrameCount < 0) {
            return;
        }
        switch (state) {
            case 1: // '\001'
                paintWorld(g);
                break;

            case 2: // '\002'
                paintWorld(g);
                break;

            case 3: // '\003'
                paintCardPlay(g);
                break;

            case 4: // '\004'
            case 19: // '\023'
                paintWorld(g);
                break;
            case 5: // '\005'
                paintComputerAction(g);
                break;

            case 6: // '\006'
                paintHumanAction(g);
                break;

            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                paintCardMenu(g);
                break;
            case 10: // '\n'
            case 12: // '\f'
                paintWorld(g);
                drawSelectedCards(g);
                break;
            case 11: // '\013'
                drawDialogScreen(g);
                break;
            case 14: // '\016'
                paintPayment(g);
                break;
            case 16: // '\020'
                paintCardTransfer(g);
                break;
            case 17: // '\021'
            case 18: // '\022'
            case 32: // ' '
                drawSeatBubbles(g);
                break;

            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 26: // '\032'
            case 29: // '\035'
                paintTableView(g);
                break;
            case 27: // '\033'
            case 28: // '\034'
                drawOpponentView(g);
                break;

            case 30: // '\036'
                drawCounterCardChain(g);
                break;
            case 31: // '\037'
                drawEndScreen(g);
                break;

            case 34: // '"'
                drawEndOfTurn(g);
                break;
            case 38: // '&'
                drawStartingPlayerChoice(g);
                break;

            default:
                break;
        }
        // Every bit is cleared after each paint, so flags set during a frame affect only that
        // frame.
        dirtyFlags = 0;
    }

    private static void paintFrame() {
        paintBoard(graphics);

        // the panel of seat 2 is drawn first, then the others
        paintPanel(graphics, 2);
        for (int i = 0; i < 4; i++) {
            if (2 != i) {
                paintPanel(graphics, i);
            }
        }

        // Bit 0x8 repaints the wheel and the pieces of every active player.
        if ((dirtyFlags & 0x8) != 0) {
            if (viewMode == 0 && state != 10 && (dialogKind != 1 || state != 11)) {
                sprites[15].drawSlice(52, Layout.centerX, Layout.centerY, 0);
            }
            for (int i = 0; i < 4; i++) {
                if (players[i].active) {
                    players[i].drawTable(graphics, 0);
                }
            }
        }
        if ((dirtyFlags & 0x1000) != 0) {
            paintMessage(graphics);
        }
        // While activePlayer is not 0 in state 5, the slot row is not painted.
        if (activePlayer != 0 && state == 5) {
            dirtyFlags &= ~0x20;
        }
        // The slot row is never drawn on states 11, 14 and 16.
        if ((dirtyFlags & 0x20) != 0 && state != 11 && state != 14 && state != 16) {
            paintSlots(graphics);
        }
    }

    private static void paintBoard(GraphicsWrapper g) {
        TileLayer.setGraphics(g);
        // Bit 0x1 or forceRedraw restarts the clip and redraws the selections.
        if ((dirtyFlags & 0x1) != 0 || forceRedraw) {
            resetClip();
            drawSoftKeys(g);
        }

        // 0x183a covers the board, panel, slot, message and stacked-panel bits; any of them widens
        // the clip and repaints the background.
        if ((dirtyFlags & 0x183a) != 0) {
            resetClipFull();
            // Bit 0x2 repaints the whole area, so the clip is reset either fully or to the small
            // region instead of being grown piece by piece.
            if ((dirtyFlags & 0x2) != 0) {
                if ((dirtyFlags & 0x10000) != 0) {
                    resetClip();
                } else {
                    resetClipSmall();
                }
            } else {
                if ((dirtyFlags & 0x8) != 0) {
                    if (viewMode == 0) {
                        expandClip(0, Layout.headerYCopy, Layout.fullWidthCopy, 108);
                    } else {
                        expandClip(0, Layout.headerYB, Layout.fullWidthB, 108);
                    }
                    if ((dirtyFlags & 0x10) != 0) {
                        resetClipSmall();
                    }
                    // Redrawing the wheel area also forces the message (0x1000) and panel (0x10)
                    // layers on top of it.
                    dirtyFlags |= 0x1010;
                }
                if ((dirtyFlags & 0x8) != 0) {
                    dirtyFlags |= 0x1020;
                }
                if ((dirtyFlags & 0x20) != 0) {// slot
                    expandClip(Layout.handClipX, Layout.handY, 78, 37);
                    // The slot row covers parts of the panels and the wheel, so those bits are set
                    // too.
                    dirtyFlags |= 0x1818;
                }
                if ((dirtyFlags & 0x1000) != 0) {// message box
                    expandClip(Layout.messageClipX, Layout.wheelY, 35, 20);
                    // The message box lies over the wheel, so the wheel layer is redrawn as well.
                    dirtyFlags |= 0x8;
                }
                if ((dirtyFlags & 0x20) != 0) {// slot
                    dirtyFlags |= 0x1000;
                }

            }
            // The clip is the union of the areas grown above, from clipX..clipRight and
            // clipY..clipBottom.
            graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
            switch (viewMode) {
                case 0:
                    drawColorBar(g, 0xff545c68, 0, 0, Layout.topBandWidth, Layout.topBandHeight); // x, y, w, h

                    sprites[5].drawSlice(0, 0, Layout.headerY, 0);
                    // viewMode 0 returns right away; viewMode 1 uses a different header position.
                    return;

                case 1:
                    drawColorBar(g, 0xff545c68, 0, 0, Layout.topBandWidth, Layout.topBandHeight);

                    sprites[5].drawSlice(0, 0, Layout.boardY, 0);
                    break;

                default:
                    break;
            }
        }
    }

    public static final void paintPanel(GraphicsWrapper g, int seat) {

        // Skip if not active
        if (!players[seat].active) {
            return;
        }
        Player2 player = players[seat];

        // Panels are only redrawn when bit 0x10 or 0x800 is set.
        if ((dirtyFlags & (0x10 | 0x800)) != 0) {

            player.portrait.render(g, 0);

            int nameX = 0;
            int nameY = 0;

            ImageLoader.setFont(opponentPanelFont);

            if (0 == seat) {
                ImageLoader.setFont(humanPanelFont);
            }
            // banner of the active player
            if (seat != 0 && state == 27 && seat == activePlayer) {
                sprites[15].drawSlice(56, player.handCountX, player.handCountY, 0);
                ImageLoader.setGraphics(g);
                drawText(new Bitmap("" + player.handSize),
                        player.handCountX, player.handCountY, 3);
            }

            sprites[15].drawSlice(56, player.bankX + nameX, player.bankY, 0);
            ImageLoader.setGraphics(g);
            drawText(new Bitmap("" + player.bankTotal + "M"),
                    player.bankX + nameX, player.bankY - 3, 3);
        }
    }

    private static void paintSlots(GraphicsWrapper g) {
        // Returns when there are no slots, or when this player is not human.
        if (candidateCount == 0) {
            return;
        }

        if (currentPlayer == null || !currentPlayer.isHuman) {
            return;
        }

        // Other seats' rows show only in state 12.
        if (turnSeat != currentPlayer.seatNo && state != 12) {
            return;
        }

        TileLayer.setGraphics(g);

        int y = Layout.handY;
        if (viewMode == 1) {
            y = Layout.loweredHandY;
        }

        if (state == 12) {
            y += 0;
        }

        int x = Layout.handCenterX;
        int spacing = 7;

        if (state == 12 && candidateCount > 1) {
            x = Layout.rightCenterX;
            // Spacing spreads the row over a fixed span: with 72 pixels and 5 slots, 72 / 4 = 18,
            // which the clamp below cuts to 7. With one slot this branch is skipped, so there is
            // no division by zero.
            spacing = 72 / (candidateCount - 1);
        } else if (candidateCount > 1) {
            spacing = 42 / (candidateCount - 1);
        }

        // Spacing never exceeds 7 pixels, so short rows stay packed instead of spreading over the
        // whole span.
        if (spacing > 7) {
            spacing = 7;
        }

        // Shortly after the cursor moved, the marker is shifted and the row splits at the previous cursor
        int ticksSinceMove = stateFrameCount - cursorMoveFrame;
        int startPos = candidateCursor;
        int count = 0;
        int cursorShift = 0;
        if (viewMode == 0) {
            if (cursorMoveFrame >= 0) {
                if (ticksSinceMove <= 1) {
                    cursorShift = -(ticksSinceMove + 1) * 1;
                    startPos = previousCandidateCursor;
                } else if (ticksSinceMove <= 2) {
                    cursorShift = (ticksSinceMove - 1) * 1;
                }
            }
        }

        if (candidateCount > 1) {
            // Centres the row on x: with 5 slots at spacing 7 the right end is 4 * 7 / 2 =
            // 14 pixels right of centre, and the second loop starts 14 pixels left of it.
            x += (candidateCount - 1) * spacing >> 1;
        }
        int hidden = 0;
        int shown = 0;
        // The right-hand part of the row is drawn first, walking from the last slot down to just
        // past startPos, so slots nearer the start overlap it; the second loop then draws
        // 0..startPos left to right.
        for (int i = candidateCount - 1; i > startPos; i--, x -= spacing) {
            int slotY = y;
            int shiftY = 0;
            boolean asMoney = false;
            if (state == 12) {
                int lastTile = 0;
                // In state 12 a slot the player cannot use is pushed 8 pixels down.
                if (!currentPlayer.canPayWith(candidateCards[i])) {
                    shiftY = 8;
                }
                asMoney = true;
                // A type 7 slot whose token value is 0 is not drawn as money.
                if (typeOf(candidateCards[i]) == 7
                        && buildingLocationOf(candidateCards[i]) == 0) {
                    asMoney = false;
                }
            }
            // The cursor marker is drawn under the piece at candidateCursor, and only in viewMode 0.
            if (i == candidateCursor && viewMode == 0) {
                sprites[0].currentPalette = 0;
                slotY += cursorShift;
                sprites[0].drawSlice(54, x, slotY, 0);
            }

            drawSmallCard(candidateCards[i], x, slotY + shiftY, 0, asMoney);
        }
        x = Layout.handCenterX;
        if (state == 12 && candidateCount > 1) {
            x = Layout.rightCenterX;
        }
        if (candidateCount > 1) {
            x -= (candidateCount - 1) * spacing >> 1;
        }
        for (int i = 0; i <= startPos; i++, x += spacing) {
            int slotY = y;
            int shiftY = 0;
            boolean asMoney = false;
            if (state == 12) {
                int lastTile = 0;
                asMoney = true;
                if (typeOf(candidateCards[i]) == 7
                        && buildingLocationOf(candidateCards[i]) == 0) {
                    asMoney = false;
                }
                if (!currentPlayer.canPayWith(candidateCards[i])) {
                    shiftY = 8;
                }
            }
            if (i == candidateCursor && viewMode == 0) {
                slotY += cursorShift;
                sprites[0].currentPalette = 0;
                sprites[0].drawSlice(54, x, slotY, 0);
            }

            drawSmallCard(candidateCards[i], x, slotY + shiftY, 0, asMoney);
        }
    }

    /**
     * Draws only while showPlaysGauge is set and playsGaugeFrame is not negative; showPlaysGauge is then cleared,
     * so the prompt is drawn once per request.
     */
    public static final void paintMessage(GraphicsWrapper g) {
        if (showPlaysGauge && playsGaugeFrame >= 0) {
            TileLayer.setGraphics(g);
            ImageLoader.setGraphics(g);
            int textId = 239;
            if (currentPlayer.promptKind == 1) {
                textId = 238;
            }
            Bitmap text = ImageLoader.getText(textId, null);
            ImageLoader.setFont(iconSelected);
            int width = ImageLoader.textWidth(text) + 2 + 0;
            int frames = sprites[7].getFrameSize(playsUsed);
            // frames must be greater than 2, or the division fails. The indent shrinks as playsGaugeFrame
            // rises: with frames 6, width 40 and playsGaugeFrame 1, step is 10 and indent is 10 * (4 - 1
            // - 1) = 20.
            int step = width / (frames - 2);
            int indent = 0;
            if (playsGaugeFrame < frames - 2) {
                indent = step * (frames - 2 - playsGaugeFrame - 1);
            } else if (playsGaugeFrame == frames - 2) {
                indent = -(step / 2);
            }
            drawBubble(g, text, indent, Layout.messageY, false);
            // For prompt kind 0 from level 2 upwards, a second bubble replaces the gauge.
            if (currentPlayer.promptKind == 0 && playsGaugeFrame >= 2) {
                drawBubble(g, ImageLoader.getText(38, null), 0, Layout.messageY - 7, true);
            } else {
                sprites[7].drawFrameElement(playsUsed, playsGaugeFrame, Layout.messageRight, Layout.messageY - 7, 0);
            }
            showPlaysGauge = false;
            return;
        }
    }

    public static final void drawBubble(GraphicsWrapper g, Bitmap text, int indent, int y, boolean wide) {
        ImageLoader.setFont(iconSelected);
        int leftFrame = 13;
        int middleFrame = 14;
        int leftWidth = 11;
        int padX = 0;
        int padY = 0;
        if (wide) {
            leftFrame = 15;
            middleFrame = 16;
            leftWidth = 16;
        }
        int textWidth = ImageLoader.textWidth(text);
        int width = textWidth + 2 + 0 - indent;
        // the body after the left end is tiled from 4 pixel wide pieces
        int pieces = (width - leftWidth + 4 - 1) / 4;
        // The bubble is right-aligned at Layout.messageRight; a larger indent makes it narrower.
        int left = Layout.messageRight - width;
        int x = left;
        sprites[7].drawSlice(leftFrame, x, y, 0);
        x += leftWidth;
        for (int i = 0; i < pieces; i++) {
            sprites[7].drawSlice(middleFrame, x, y, 0);
            x += 4;
        }
        ImageLoader.drawText(text, left + 2, y + 1, 36);
    }

    public static final void paintPanelIcon(GraphicsWrapper g, int seat) {
        short x = players[seat].portrait.x;
        int y = players[seat].portrait.y - 30;
        // Each seat's icon is moved 30 pixels per seat away from seat 2.
        sprites[8].drawSlice(0, x + (2 - seat) * 30, y, 0);
    }

    public static final void paintWorld(GraphicsWrapper g) {
        switch (state) {
            case 10:
                // States 10 and 12 clear the wheel and message bits before painting the frame.
                // State 12 also asks for panel, slot and background repaint and draws only the
                // selected player's pieces.
                dirtyFlags &= ~0x1008;
                paintFrame();
                players[0].drawTable(graphics, 0);
                break;
            case 12:
                dirtyFlags &= ~0x1008;
                dirtyFlags |= 0x832;
                paintFrame();
                players[selectedPlayer.seat].drawTable(graphics, 0);
                break;
            default:
                paintFrame();
                break;
        }
        // The off-screen buffer is copied to the screen before the cursor is drawn straight on
        // top.
        g.drawImage(backBuffer, 0, 0, 0);
        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);
        drawActors(g);
    }

    public final void paintCardMenu(GraphicsWrapper g) {
        TileLayer.setGraphics(graphics);
        ImageLoader.setGraphics(graphics);
        paintBoard(graphics);
        if ((dirtyFlags & 0x10) != 0) {
            for (int i = 1; i < 4; i++) {
                if (players[i].active) {
                    players[i].portrait.render(graphics, 0);
                }
            }
        }
        int pressed = 0;
        // holdState 4112 with a running holdTime means a button is held: the panel is redrawn and the
        // pressed button is drawn sunk.
        if (holdTime != 0 && holdState == 4112) {
            pressed = 1;
            dirtyFlags |= 0x80;
        }
        // A pending hint (0x400) with no preview redraw queued marks the hint area dirty and
        // forces the panel.
        if ((dirtyFlags & 0x400) != 0 && (dirtyFlags & 0x100) == 0) {
            expandClip(Layout.hintAreaX, Layout.hintAreaY, 96, 25);
            dirtyFlags |= 0x80;
        }
        if ((dirtyFlags & 0x80) != 0) {
            sprites[4].drawSlice(0, Layout.panelX, Layout.panelY, 0);
            // Redrawing the panel background also forces the preview (0x100).
            dirtyFlags |= 0x100;
        }
        int spare = 0;
        int cursor;
        if (state == 8) {
            cursor = secondaryCursor;
        } else if (state == 7) {
            cursor = candidateCursor;
        } else {
            // stateStackDepth must be at least 1 here. After actions 8 and 26 the preview follows
            // secondaryCursor.
            int lastAction = stateStack[stateStackDepth - 1];
            if (lastAction != 8 && lastAction != 26) {
                cursor = candidateCursor;
            } else {
                cursor = secondaryCursor;
            }
        }
        int card = candidateCards[cursor];
        // In debug mode, the held card is previewed instead of the one under the cursor.
        if (debugMode) {
            card = debugPreviewCard;
        }
        int type = typeOf(card);
        boolean canPlay = currentPlayer.canPlay(card);
        boolean canFlip = currentPlayer.canChangeColor(card);
        boolean canBank = currentPlayer.canBank(card);
        if ((dirtyFlags & 0x100) != 0) {
            drawCardPreview(card, Layout.previewX, Layout.previewY);
            if (state != 7 && state != 8) {
                // colour strip, unavailable colours are shaded
                drawColorBar(graphics, -16777216, Layout.colorStripBgX, Layout.colorStripBgY, 62, 20);
                int dimAll = 0;
                // For type 2 cards already on the table, every colour is shaded.
                if (type == 2 && currentPlayer.buildingCountOf(currentColorOf(card)) > 0) {
                    dimAll = 1;
                }
                int x = Layout.colorStripX;
                int i = 0;
                while (i < 10) {
                    int color = flipIndex(i);
                    drawColorBar(graphics, palette[color], x, Layout.colorStripY, 6, 18);
                    int shade = -275738480;
                    // For type 5 only colours the player has none of are shaded; for other types,
                    // colours already in use are shaded.
                    if (type == 5) {
                        if (currentPlayer.propertyCountOf(color) == 0) {
                            drawColorBar(graphics, shade, x, Layout.colorStripY, 6, 18);
                        }
                    } else if (currentPlayer.isCompleteSet(color) || dimAll != 0) {
                        drawColorBar(graphics, shade, x, Layout.colorStripY, 6, 18);
                    }
                    i++;
                    x += 6;
                }
                if (type != 2 && (dirtyFlags & 0x400) != 0 && currentPlayer.propertyCountOf(colorCursor) > 0) {
                    // The cost is shifted left by doubleRentCount, so it doubles for each step: cost 3 with
                    // doubleRentCount 2 shows 12.
                    int value = rentOf(colorCursor, currentPlayer) << doubleRentCount;
                    Bitmap text = ImageLoader.getText(246, textBuffer).format(value);
                    int top = Layout.costTextY - ImageLoader.fontHeight() - 3;
                    drawColorBar(graphics, -7069696, Layout.infoBoxX, top, 90, 1);
                    drawColorBar(graphics, -66833, Layout.infoBoxX, top + 1, 90, ImageLoader.fontHeight() + 1);
                    drawTextInFont(text, Layout.costTextX, Layout.costTextY, 33, accentTextFont);
                }
            } else {
                // three action buttons, greyed out when not allowed
                int buttonX = Layout.buttonX;
                // Button frames 1, 3 and 5 are skipped for the button being pressed, which is
                // drawn later in its sunk frame.
                if (pressed == 0 || cardMenuOption != 0) {
                    sprites[4].currentPalette = canPlay ? 0 : 1;
                    sprites[4].drawSlice(1, buttonX, Layout.buttonY, 0);
                }
                int secondX = buttonX + Layout.buttonSpacing;
                if (pressed == 0 || cardMenuOption != 1) {
                    sprites[4].currentPalette = canBank ? 0 : 1;
                    sprites[4].drawSlice(3, secondX, Layout.buttonY, 0);
                }
                int thirdX = secondX + Layout.buttonSpacing;
                if (pressed == 0 || cardMenuOption != 2) {
                    sprites[4].currentPalette = canFlip ? 0 : 1;
                    sprites[4].drawSlice(5, thirdX, Layout.buttonY, 0);
                }
                sprites[4].currentPalette = 0;
                Object spareText = null;
                int fromHint = 1;
                Bitmap text;
                // For the first 30 ticks the action hint is preferred; after that, or if there is
                // no hint, the alternate message is shown in the plain text colour.
                if (cursorIdleFrames < 30) {
                    if ((text = buttonHintFor(card, canPlay, canFlip, canBank)) == null) {
                        fromHint = 0;
                        text = descriptionOf(card);
                    }
                } else {
                    fromHint = 0;
                    text = descriptionOf(card);
                }
                if (text != null && state != 8) {
                    drawColorBar(graphics, -7069696, Layout.infoBoxX, Layout.infoBoxY, 90, 1);
                    drawColorBar(graphics, -66833, Layout.infoBoxX, Layout.infoBoxY + 1, 90, 35);
                    ImageLoader.setFont(fromHint != 0 ? accentTextFont : plainTextFont);
                    short[] lines = ImageLoader.wrapText(text, null, 90, (short) 124);
                    int textY = Layout.infoTextY;
                    // Playable type 4 cards move the text 4 pixels up to leave room for the cost
                    // line.
                    if (canPlay && type == 4) {
                        textY -= 4;
                    }
                    ImageLoader.drawLines(text, lines, 1, lines[0], Layout.infoTextX, textY, 3);
                }
                if (canPlay && fromHint == 0 && type == 4) {
                    int value = rentOf(currentColorOf(card), currentPlayer) << doubleRentCount;
                    drawTextInFont(ImageLoader.getText(246, textBuffer).format(value), Layout.costTextX, Layout.costTextY, 33, accentTextFont);
                }
            }
        }
        if (state != 9) {
            int keyOffset = 0;
            // Alternates frames every 2 ticks: 0,0,1,1.
            int frame = stateFrameCount % 4 >> 1;
            sprites[4].drawSlice(9 + frame, Layout.leftKeyX, Layout.keyY, 0);
            drawTextInFont(new Bitmap("1"), Layout.leftKeyLabelX, Layout.keyLabelY, 1, plainTextFont);
            sprites[4].drawSlice(11 + frame, Layout.rightKeyX, Layout.keyY, 0);
            drawTextInFont(new Bitmap("3"), Layout.rightKeyLabelX, Layout.keyLabelY, 1, plainTextFont);
        }
        if (holdTime != 0 && holdState == 4112) {
            sprites[4].drawSlice(2 + cardMenuOption * 2, Layout.buttonX + cardMenuOption * Layout.buttonSpacing, Layout.buttonY, 0);
        }
        g.drawImage(backBuffer, 0, 0, 0);
        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);
        if (state != 7 && state != 8) {
            // frame around the chosen colour
            int pos = flipIndex(colorCursor);
            // Three nested rectangles frame the chosen colour; each colour column is 6 pixels
            // wide.
            g.setColor(16725767);
            g.drawRect(Layout.colorStripX + pos * 6 - 3, Layout.colorStripY - 3, 11, 23);
            g.drawRect(Layout.colorStripX + pos * 6 - 2, Layout.colorStripY - 2, 9, 21);
            g.setColor(16443309);
            g.drawRect(Layout.colorStripX + pos * 6 - 1, Layout.colorStripY - 1, 7, 19);
            sprites[8].drawSlice(0, Layout.colorMarkerX + pos * 6, Layout.colorMarkerY, 0);
            drawSoftKeys(graphics);
        } else {
            int shiftY = pressed == 1 ? 2 : 0;
            sprites[8].drawSlice(0, Layout.buttonX + cardMenuOption * Layout.buttonSpacing, Layout.buttonMarkerY + shiftY, 0);
        }
        // The clip is reset after the overlay so the next frame starts from the small region.
        resetClipSmall();
    }

    public static final void drawCardPreview(int card, int x, int y) {
        drawLargeCard(card, x, y, false);
    }

    public static final void drawLargeCard(int card, int x, int y, boolean asMoney) {
        int sheet = 1;
        int type = typeOf(card);
        int paletteIndex = 0;
        // Types 0, 1 and 2 use sprite sheet 2, which has no palette variants, so paletteIndex stays
        // 0.
        if (type == 0 || type == 1 || type == 2) {
            sheet = 2;
        }

        int slice = cardFrameOf(card, sheet, asMoney, 0);
        if (sheet != 2) {
            paletteIndex = cardPaletteOf(card, sheet, asMoney);
        }
        sprites[sheet].currentPalette = paletteIndex;
        sprites[sheet].drawSlice(slice, x, y, 0);

        // Types 0 and 1 get an upper label box with the width value; type 1 also gets a lower,
        // mirrored box.
        if (type == 0 || type == 1) {
            drawColorBar(graphics, 0xff000000, x - 20, y - 34, 41, 16);
            drawColorBar(graphics, rgbOf(card, true), x - 20 + 1, y - 34 + 1, 39, 14);
            sprites[2].drawSlice(25, x - 16, y - 29, 3);
            drawTextInFont(new Bitmap("" + bankValueOf(card)), x - 16, y - 29 - 5, 3, cardLabelFont);
        }
        if (type == 1) {
            drawColorBar(graphics, 0xff000000, x - 20, y + 19, 41, 16);
            drawColorBar(graphics, rgbOf(card, false), x - 20 + 1, y + 19 + 1, 39, 14);
            sprites[2].drawSlice(25, x + 16, y + 29, 3);
            drawTextInFont(new Bitmap("" + bankValueOf(card)), x + 16, y + 29 - 5, 3, cardLabelFont);
        }
        drawCardCaption(card, x + 0, y + 0, asMoney, false, 0);
    }

    public static final void drawCardCaption(int card, int x, int y, boolean asMoney, boolean small, int hitDirect) {
        // Cards drawn as money carry no caption.
        if (asMoney) {
            return;
        }

        int iconType = typeOf(card);
        int subtype = subtypeOf(card);
        Object firstText = null;
        Object secondText = null;
        if (!small && iconType == 0) {
            if (currentColorOf(card) == 9) {
                ImageLoader.setFont(iconSelected);
            } else {
                ImageLoader.setFont(iconNormal);
            }
            Bitmap caption = ImageLoader.getText(nameTextOf(card), null);
            short[] lines = ImageLoader.wrapText(caption, null, 34, (short) 124);
            ImageLoader.drawLines(caption, lines, 1, lines[0], x + 5, y - 26, 3);
            return;
        }
        // Types 3, 4, 5 and 7 fall through to the caption code below; other types draw their own
        // text and return.
        if (iconType != 7 && iconType != 3 && iconType != 5 && iconType != 4) {
            if (!small && iconType == 1) {
                if (rgbOf(card, true) == palette[9]) {
                    ImageLoader.setFont(iconSelected);
                } else {
                    ImageLoader.setFont(iconNormal);
                }
                Bitmap upper = ImageLoader.getText(nameTextOf(card), null);
                short[] upperLines = ImageLoader.wrapText(upper, null, 34, (short) 124);
                ImageLoader.drawLines(upper, upperLines, 1, upperLines[0], x + 5, y - 26, 3);
                if (rgbOf(card, false) == palette[9]) {
                    ImageLoader.setFont(iconSelected);
                } else {
                    ImageLoader.setFont(iconNormal);
                }
                Bitmap lower = ImageLoader.getText(nameTextOf(card), null);
                short[] lowerLines = ImageLoader.wrapText(lower, null, 34, (short) 124);
                ImageLoader.drawLines(lower, lowerLines, 1, lowerLines[0], x - 5, y + 26, 3);
                return;
            }
            if (!small && iconType == 2) {
                ImageLoader.setFont(iconNormal);
                Bitmap caption = ImageLoader.getText(nameTextOf(card), null);
                short[] lines = ImageLoader.wrapText(caption, null, 34, (short) 124);
                ImageLoader.drawLines(caption, lines, 1, lines[0], x + 2, y - 52, 3);
            }
            return;
        }
        Bitmap caption = ImageLoader.getText(nameTextOf(card), null);
        if (!small && typeOf(card) == 3) {
            caption = actionCaptionOf(card);
        }
        if (small && typeOf(card) == 3) {
            caption = actionCaptionOf(card);
        }
        // Small icons always use smallCaptionOf, which overrides the captions chosen above.
        if (small) {
            caption = smallCaptionOf(card);
        }
        int wrapWidth = 34;
        if (small) {
            ImageLoader.setFont(smallCardCaptionFont);
            wrapWidth = 17;
        } else {
            ImageLoader.setFont(cardLabelFont);
        }
        int extra = 0;
        if (small && subtype == 1) {
            return;
        }
        // Subtype 1 draws no caption, whatever the size.
        if (subtype == 1) {
            return;
        }
        if (caption != null) {
            short[] lines = ImageLoader.wrapText(caption, null, wrapWidth, (short) 124);
            int offsetY = 0 + captionOffset(card, small);
            ImageLoader.drawLines(caption, lines, 1, lines[0], x, y + offsetY, 3);
        }
    }

    public static final void drawCardIcon(GraphicsWrapper g, int card, int x, int y, boolean asMoney) {
        int sheet = 3;
        int slice = iconFrameOf(card, asMoney, false);
        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);
        sprites[sheet].drawSlice(slice, x, y, 0);
    }

    public static final int captionOffset(int card, boolean small) {
        int subtype = subtypeOf(card);
        int offset = 0;
        if (subtype == 1) {
            // Vertical caption shift per subtype: subtype 1 moves up 5 (4 when small), 8 and 9
            // move down 7 (8), and 0 moves up 3 (9).
            offset = small ? -4 : -5;
        } else if (subtype == 9 || subtype == 8) {
            offset = small ? 7 + 1 : 7;
        } else if (subtype == 0) {
            offset = small ? -6 + -3 : -3;
        }
        return offset;
    }

    public static final void drawSmallCard(int card, int x, int y, int hitDirect, boolean asMoney) {
        // The sprite sheet is picked by smallCardLayerOf, unlike drawLargeCard, which always uses sheet 1 or
        // 2.
        int sheet = smallCardLayerOf(card);
        int hitNumX = 0;
        int slice = cardFrameOf(card, sheet, asMoney, hitDirect);
        int paletteIndex = cardPaletteOf(card, sheet, asMoney);

        sprites[sheet].currentPalette = paletteIndex;
        sprites[sheet].drawSlice(slice, x, y, 0);
        drawCardCaption(card, x, y, asMoney, true, hitDirect);
    }

// Screen drawing for the board, panels, dialogs and menus, plus the sorted actor list and the
// saved map-state stack.

    public static final void paintTableView(GraphicsWrapper gfx) {
        TileLayer.setGraphics(graphics);
        ImageLoader.setGraphics(graphics);
        paintBoard(graphics);
        int yOffset = 0;
        // State 23 moves the actor frames and focused markers down 30 pixels.
        if (state == 23)
            yOffset = 30;
        // Panel 2 is painted first and panel 0 last, after the tableCards, so panel 0 lies on top.
        paintPanel(graphics, 2);
        for (int seat = 1; seat < 4; seat++)
            if (seat != 2)
                paintPanel(graphics, seat);

        // Bit 8 of dirtyFlags gates the hand bar, level marks and actor frames; bit 32 gates
        // paintSlots below.
        if ((dirtyFlags & 8) != 0) {
            if (state != 23) {
                drawBankRow(graphics, currentPlayer.seat);
            }
            if (lastState != 28 && state != 22 && state != 21 && state != 23) {
                drawLevelMarks(yOffset - 2);
            }
            for (int idx = 0; idx < tableCardCount; idx++) {
                tableCards[idx].render(graphics, yOffset);
            }
        }
        paintPanel(graphics, 0);
        if (state == 23) {
            int seat = playersBySeat[swapTargetSeat].seat;
            SpriteUnit focused;
            if ((focused = players[seat].findActor(swapTargetCard)) != null) {
                drawSelectionFrame(swapTargetCard, focused.x, focused.y - 30, 54, 64);
            }
        }
        int subtype;
        if (selectedPlayer != null && selectedPlayer.isHuman && ((state == 20) || (state == 21))
                && ((subtype = subtypeOf(selectedPlayer.lastActionCard)) == 5 || subtype == 4 || subtype == 3)) {
            selectedPlayer.drawTable(graphics, 80);
        }
        if ((dirtyFlags & 32) != 0) {
            if (state != 20) {
                if (state != 21) {
                    if (state != 23) {
                        if (currentPlayer.seat == 0) {
                            paintSlots(graphics);
                        }
                    }
                }
            }
        }
        // Everything before this draws into the offscreen graphics; from here drawing goes
        // straight to gfx over the copied back buffer.
        gfx.drawImage(backBuffer, 0, 0, 0);
        drawActors(gfx);
        if (tableCardCount <= 0) {
            return;
        }
        TileLayer.setGraphics(gfx);
        short selectedX = tableCards[tableCursor].x;
        short selectedY = tableCards[tableCursor].y;
        int capacity = 0;
        int frameType = 54;
        // In states 21 and 22 the frame is chosen by the anchor card's set size: capacity 3 gives
        // frame 56, and the slice below moves 4 right and 9 down per unit of capacity.
        if ((state == 22) || (state == 21)) {
            capacity = setSizeOf(tableCards[tableCursor].data[2]);
            frameType = (54 + (capacity - 1));
        }
        int markerFrame;
        if (state == 23) {
            markerFrame = 65;
        } else if ((state == 20) || (state == 21)) {
            markerFrame = 64;
        } else {
            markerFrame = -1;
        }
        drawSelectionFrame(tableCards[tableCursor].data[0], tableCards[tableCursor].x, tableCards[tableCursor].y + yOffset, frameType, markerFrame);
        sprites[8].drawSlice(0, selectedX + (capacity * 4) - 1, selectedY + 10 + yOffset + (capacity * 9) + 5, 0);
    }

    public static final void drawLevelMarks(int y) {
        if (state == 21) {
            return;
        }
        int spacing = computeSpacing();
        int left = firstColumnX(spacing);
        for (int color = 0; color < 10; color++) {
            byte level = currentPlayer.propertyCountOf(color);
            int capacity = setSizeOf(color);
            // Marks show only partly filled suits; a level of 0 or at capacity draws nothing.
            if ((level > 0) && (level < capacity)) {
                sprites[20].drawSlice(((0 + capacity) - level) - 1, left + (findColorGroup(color) * (spacing + 14)), Layout.rowYCopy + y + 20 + ((level - 1) * 9), 0);
            }
        }
    }

    public static final void drawSelectionFrame(int card, int x, int y, int frameType, int markerFrame) {
        // Frame 54 is the single-card frame, so only it draws the card icon underneath; larger
        // frames draw just the frame.
        if (frameType == 54) {
            int icon = iconFrameOf(card, false, false);
            sprites[3].drawSlice(icon, x, y, 0);
        }
        sprites[3].drawSlice(frameType, x, y, 0);
        int markerY = y - 2;
        // Marker 64 sits below the frame, lower by 9 pixels per extra unit of capacity; other
        // markers sit 2 pixels above.
        if (markerFrame == 64) {
            if (frameType == 54) {
                markerY = ((y + 20) + 2);
            } else {
                markerY = (((y + 20) + 2) + ((setSizeOf(currentColorOf(card)) - 1) * 9));
            }
        }
        if (markerFrame != -1) {
            sprites[3].drawSlice(markerFrame, x, markerY, 0);
        }
    }

    public static final void drawBankRow(GraphicsWrapper gfx, int seat) {
        Player2 player = players[seat];
        int step = 13;
        // Icons are 20 wide and overlap by 20-step; with 10 tiles and step 13: 10*20 - 9*7 = 137.
        int width = player.bankCount * 20 - ((player.bankCount - 1) * 7);
        // tighten the overlap until the bar fits
        while ((width > Layout.BAR_MAX_WIDTH) && (step > 1)) {
            step--;
            width = player.bankCount * 20 - ((player.bankCount - 1) * (20 - step));
        }
        int x = Layout.BAR_CENTER_X - (width >> 1) + 10;
        for (int i = 0; i < player.bankCount; i++) {
            int icon = iconFrameOf(player.bankCards[i], true, true);
            sprites[3].drawSlice(icon, x, 50, 0);
            x += step;
        }
    }

    public static final void paintHumanAction(GraphicsWrapper gfx) {
        paintFrame();
        drawSoftKeys(graphics);
    }

    public static final void paintPayment(GraphicsWrapper gfx) {
        TileLayer.setGraphics(graphics);
        ImageLoader.setGraphics(graphics);
        forceRedraw = true;
        paintFrame();
        int x = (Layout.screenWidth * 1) / 3;
        int y = (Layout.screenHeight * 1) / 3;
        drawSmallCard(paymentCards[paymentCardIndex], x + (paymentCardIndex * 10), y + (paymentCardIndex * 10), 0, false);
        gfx.drawImage(backBuffer, 0, 0, 0);
        TileLayer.setGraphics(gfx);
        ImageLoader.setGraphics(gfx);
    }

    public static final void paintCardPlay(GraphicsWrapper gfx) {
        paintWorld(gfx);
    }

    public static final void paintComputerAction(GraphicsWrapper gfx) {
        paintFrame();
        drawSoftKeys(graphics);
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        gfx.drawImage(backBuffer, 0, 0, 0);
        TileLayer.setGraphics(gfx);
        ImageLoader.setGraphics(gfx);
        drawActors(gfx);
    }

    public static final void paintCardTransfer(GraphicsWrapper gfx) {
        paintWorld(gfx);
    }

    public static final void drawDialog(GraphicsWrapper gfx, Bitmap message, int tailX, int tailY, int preferredWidth, int frameType, boolean emptyBox, boolean shadow, Object textFont) {
        ImageLoader.setFont(textFont);
        short[] lines = ImageLoader.wrapText(message, null, preferredWidth, (short) 124);
        // lines[0] is the line count; each line is 7 pixels tall.
        int textHeight = lines[0] * 7;
        int width = preferredWidth + 4;
        int height = textHeight + 4;
        if (width < 9) {
            width = 9;
        }
        if (height < 9) {
            height = 9;
        }
        // emptyBox adds 14 each way and skips the text, leaving an empty enlarged box.
        if (emptyBox) {
            width += 14;
            height += 14;
        }
        // round the inner size up to whole 3-pixel border pieces, plus the corners
        int boxWidth = (width - 6 + 3 - 1) / 3 * 3 + 6;
        int boxHeight = (height - 6 + 3 - 1) / 3 * 3 + 6;
        int offsetX = 0;
        int offsetY = 0;
        // Without shadow the tail frame is 6 plus frameType; with shadow only frameTypes 0 and 1
        // change it.
        int tailFrame = 6 + frameType;
        if (shadow) {
            if (frameType == 0) {
                tailFrame = 6;
            } else if (frameType == 1) {
                tailFrame = 7;
            }
        }
        // An unknown frameType leaves the box centred on the tail point.
        switch (frameType) {
            case 0:
                // box above and right of the tail
                offsetX = (-6 + (boxWidth >> 1));
                offsetY = -(4 + (boxHeight >> 1));
                if (emptyBox) {
                    offsetX -= 7;
                }
                break;
            case 1:
                // box above and left of the tail
                offsetX = -(-6 + (boxWidth >> 1));
                offsetY = -((boxHeight >> 1) + 4);
                if (emptyBox) {
                    offsetX += 7;
                }
                break;
            case 2:
                // box below and right of the tail
                offsetX = (-6 + (boxWidth >> 1));
                offsetY = ((boxHeight >> 1) + 4);
                if (emptyBox) {
                    offsetX -= 7;
                }
                break;
            case 3:
                // box below and left of the tail
                offsetX = -(-6 + (boxWidth >> 1));
                offsetY = ((boxHeight >> 1) + 4);
                if (emptyBox) {
                    offsetX += 7;
                }
                break;
            default:
                break;
        }
        drawFrame(gfx, tailX + offsetX, tailY + offsetY, boxWidth, boxHeight, shadow);
        if (!emptyBox) {
            ImageLoader.drawLines(message, lines, 1, lines[0], tailX + offsetX, tailY + offsetY, 3);
        }
        sprites[18].drawSlice(tailFrame, tailX, tailY, 0);
    }

    public static final void drawFrame(GraphicsWrapper gfx, int midX, int midY, int preferredWidth, int preferredHeight, boolean shadow) {
        if (preferredWidth < 9) {
            preferredWidth = 9;
        }
        if (preferredHeight < 9) {
            preferredHeight = 9;
        }
        // round the inner size up to whole 3-pixel border pieces, plus the corners
        int boxWidth = (preferredWidth - 6 + 3 - 1) / 3 * 3 + 6;
        int boxHeight = (preferredHeight - 6 + 3 - 1) / 3 * 3 + 6;

        int left = midX - (boxWidth >> 1);
        int top = midY - (boxHeight >> 1);

        ImageLoader.setGraphics(gfx);
        TileLayer.setGraphics(gfx);
        gfx.setColor(16777215);
        // Fills the body, then the top and bottom strips between corners, leaving 3-pixel corner
        // squares for the corner slices.
        gfx.fillRect(left, top + 3, boxWidth, boxHeight - 6);
        gfx.fillRect(left + 3, top, boxWidth - 6, 3);
        gfx.fillRect(left + 3, top + boxHeight - 3, boxWidth - 6, 3);
        sprites[18].drawSlice(0, left, top, 0);  // top left

        // Both branches draw the three remaining corners; shadow only adds the shadow strips.
        if (shadow) {
            // shadow pieces along the bottom and right edges
            int columns = (boxWidth - 6) / 3;
            for (int i = 0; i < columns; i++) {
                sprites[18].drawSlice(4, ((left + 3) + (i * 3)), (top + boxHeight), 0);
            }
            int rows = (boxHeight - 6) / 3;
            for (int i = 0; i < rows; i++) {
                sprites[18].drawSlice(5, (left + boxWidth), ((top + 3) + (i * 3)), 0);
            }
            sprites[18].drawSlice(1, ((left + boxWidth)), (top), 0);
            sprites[18].drawSlice(2, (left), (top + boxHeight), 0);
            sprites[18].drawSlice(3, ((left + boxWidth)), ((top + boxHeight)), 0);
        } else {
            sprites[18].drawSlice(1, ((left + boxWidth)), (top), 0);
            sprites[18].drawSlice(2, (left), (top + boxHeight), 0);
            sprites[18].drawSlice(3, ((left + boxWidth)), ((top + boxHeight)), 0);
        }
        // Outline lines stop 3 pixels short of each corner so they meet the corner slices.
        gfx.setColor(2722262);
        gfx.drawLine(left + 3, top, (left + boxWidth) - 3, top);
        gfx.drawLine(left + 3, (top + boxHeight) - 1, (left + boxWidth) - 3, (top + boxHeight) - 1);
        gfx.drawLine(left, top + 3, left, (top + boxHeight) - 3);
        gfx.drawLine((left + boxWidth) - 1, top + 3, (left + boxWidth) - 1, (top + boxHeight) - 3);
    }

    /**
     * Linear step from startValue to endValue, clamped at maxSteps. Integer division truncates
     * toward zero: 0 to 60 over 2 steps gives 0, 30, 60. maxSteps of 0 throws ArithmeticException.
     */
    public static final int interpolate(int startValue, int endValue, int currentStep, int maxSteps) {
        if (currentStep > maxSteps) {
            currentStep = maxSteps;
        }
        int value = startValue + (currentStep * (endValue - startValue) / maxSteps);
        return value;
    }

    public static final boolean drawDialogCards(int kind, int cardOrColor, int secondCard, int progress) {
        boolean ok = true;
        if (kind == 7) {
            drawSmallCard(cardOrColor, interpolate(0, Layout.screenWidth >> 1, progress, 2), Layout.FOOTER_ICON_Y, 0, false);
        } else if (kind == 8) {
            drawSmallCard(cardOrColor, interpolate(0, (Layout.screenWidth >> 1) - 14 - 2, progress, 2), Layout.FOOTER_ICON_Y, 0, false);
            drawSmallCard(secondCard, interpolate(0, (Layout.screenWidth >> 1) + 14 + 2, progress, 2), Layout.FOOTER_ICON_Y, 0, false);

            if (progress >= 2) {
                sprites[0].currentPalette = 0;
                sprites[0].drawSlice(54, (Layout.screenWidth >> 1) - 14 - 2, Layout.FOOTER_ICON_Y, 0);
                sprites[19].drawSlice(0, (Layout.screenWidth >> 1), Layout.FOOTER_ARROW_TOP_Y, 0);
                sprites[19].drawSlice(1, (Layout.screenWidth >> 1), Layout.FOOTER_ARROW_BOTTOM_Y, 1);
            }
        } else if (kind == 9) {
            int setSize = setSizeOf(cardOrColor);
            // Start x for the first, rightmost piece: with count 3, (14*4)>>2 = 14 right of
            // centre.
            int x = (Layout.screenWidth >> 1) + ((14 * (setSize + 1)) >> 2);
            int remaining = 2;
            // Pieces are laid out right to left, 14 pixels apart. If a piece has not started yet
            // (progress below i*2) the method returns false at once and later pieces are not
            // drawn.
            for (int i = 0; i < setSize; i++) {
                // each piece starts two steps after the previous one
                if ((remaining = progress - (i * 2)) < 0) {
                    return false;
                }
                int pieceX = interpolate(0, x, remaining, 2);
                drawSmallCard(stolenSetCards[i], pieceX, Layout.FOOTER_ICON_Y, 0, false);
                x -= 14;
            }
            // remaining holds the last drawn piece's steps; below 2 means it is still moving, so
            // the animation is not finished. With count 0 remaining stays 2 and the result is
            // true.
            if (remaining < 2) {
                ok = false;
            }
        }
        return ok;
    }

    public static final void drawCounterCardChain(GraphicsWrapper gfx) {
        clearSoftKeys();
        paintFrame();
        drawBackBuffer(gfx, 0, selectedPlayer);
    }

    public static final void drawBackBuffer(GraphicsWrapper gfx, int playerIdx, Player2 player) {
        TileLayer.setGraphics(graphics);
        ImageLoader.setGraphics(graphics);
        gfx.drawImage(backBuffer, 0, 0, 0);
        TileLayer.setGraphics(gfx);
        ImageLoader.setGraphics(gfx);
    }

    public static final void drawEndScreen(GraphicsWrapper gfx) {
        // The backdrop, prompt and selections are repainted only when all 16 low dirty bits are
        // set; otherwise only the cached back buffer is copied.
        if ((dirtyFlags & 65535) == 65535) {
            TileLayer.setGraphics(graphics);
            ImageLoader.setGraphics(graphics);
            graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            sprites[12].currentPalette = 0;
            sprites[12].drawSlice(0, Layout.END_BACKDROP_X, Layout.END_BACKDROP_Y, 0);
            Bitmap prompt = getGameOverText();
            drawWrappedTextInFont(prompt, Layout.END_PROMPT_X, Layout.END_PROMPT_Y, Layout.END_PROMPT_WIDTH, 3, endPromptFont);
            sprites[6].drawSlice(0, Layout.END_ICON_X, Layout.END_ICON_Y, 0);
            drawSoftKeys(graphics);
        }
        gfx.drawImage(backBuffer, 0, 0, 0);
    }

    public static final void drawOpponentView(GraphicsWrapper gfx) {
        TileLayer.setGraphics(graphics);
        ImageLoader.setGraphics(graphics);
        paintBoard(graphics);
        if ((dirtyFlags & 8) != 0) {
            drawBankRow(graphics, currentPlayer.seat);
            if (state != 28) {
                drawLevelMarks(0 - 2);
            }
            for (int idx = 0; idx < tableCardCount; idx++) {
                tableCards[idx].render(graphics, 0);
            }
        }
        paintPanel(graphics, 2);
        for (int seat = 0; seat < 4; seat++) {
            if (2 != seat) {
                paintPanel(graphics, seat);
            }
        }
        gfx.drawImage(backBuffer, 0, 0, 0);
        drawActors(gfx);
        paintPanelIcon(gfx, activePlayer);
        TileLayer.setGraphics(gfx);
        ImageLoader.setGraphics(gfx);
        int subtype = -1;
        int type = -1;
        if (actionCode >= 0) {
            subtype = subtypeOf(actionCode);
            type = typeOf(actionCode);
        }
        if ((type == 5) || (subtype == 2)) {
            ImageLoader.setFont(dialogFont);
            // The first message fades over the first 18 counts; the second appears once
            // stateFrameCount passes 6.
            if (stateFrameCount < 18) {
                drawSeatBubble(gfx, players[0], stateFrameCount, 18, ImageLoader.getText(425, textBuffer), dialogFont);
            }
            if (stateFrameCount > 6) {
                drawSeatBubble(gfx, currentPlayer, 7, 18, ImageLoader.getText(speechTextsOf(currentPlayer.character, 19)[0], textBuffer), dialogFont);
            }
        }
    }

    public static final void drawSelectedCards(GraphicsWrapper gfx) {
        TileLayer.setGraphics(gfx);
        ImageLoader.setGraphics(gfx);
        int gap = 2;
        int x = Layout.screenWidth / 2;
        if (Player2.chosenCount > 1) {
            int width;
            // shrink the gap until the row fits
            for (width = (Player2.chosenCount - 1) * 16 + 14; width > Layout.ROSTER_MAX_WIDTH; width = (Player2.chosenCount - 1) * (14 + gap) + 14) {
                gap--;
            }
            // Centres the row on the icon centres, hence the 14 subtracted from width.
            x -= (width - 14) >> 1;
        }
        int y = Layout.ROSTER_Y;
        if (state == 12) {
            y += 0;
        }
        for (int i = 0; i < Player2.chosenCount; i++) {
            byte card = Player2.chosenCards[i];
            boolean enabled = true;
            // State 10 disables every card; otherwise only type 7 cards with a token value of 0
            // are disabled.
            if (state == 10 || ((typeOf(card) == 7) && (buildingLocationOf(card) == 0))) {
                enabled = false;
            }
            drawCardIcon(gfx, card, x, y, enabled);
            x += gap + 14;
        }

        if ((currentPlayer.isHuman)) {
            if (state == 12) {
                ImageLoader.setGraphics(gfx);
                if (debtLeft > 0) {
                    drawSeatBubble(gfx, selectedPlayer, 7, 18, ImageLoader.getText(430, textBuffer).format(debtLeft), pickPromptFont);
                } else if (debtLeft == 0) {
                    drawSeatBubble(gfx, selectedPlayer, 7, 18, ImageLoader.getText(432, textBuffer).format(currentPlayer.debt), pickPromptFont);
                } else {
                    drawSeatBubble(gfx, selectedPlayer, 7, 18, ImageLoader.getText(431, textBuffer).format(-debtLeft), pickPromptFont);
                }
            } else {
                // Counts above 7 give a numbered message; exactly one and none have their own
                // texts.
                int toDiscard = candidateCount - 7;
                Bitmap message;
                if (toDiscard > 1) {
                    message = ImageLoader.getText(456, textBuffer).format(toDiscard);
                } else if (toDiscard == 1) {
                    message = ImageLoader.getText(457, textBuffer);
                } else {
                    message = ImageLoader.getText(458, textBuffer);
                }
                ImageLoader.setFont(dialogFont);
                if (Player2.chosenCount == 0) {
                    drawSeatBubble(gfx, players[0], 7, 18, message, pickPromptFont);
                } else {
                    // Elapsed counts from lastPickFrame; the message is shown for 18 counts, or always
                    // when no cards are chosen.
                    int elapsed = stateFrameCount - lastPickFrame;
                    if (elapsed < 18) {
                        drawSeatBubble(gfx, players[0], elapsed, 18, message, pickPromptFont);
                    }
                }
            }
        }
    }

    public static final void drawEndOfTurn(GraphicsWrapper gfx) {
        paintWorld(gfx);
    }

    public static final void drawStartingPlayerChoice(GraphicsWrapper gfx) {
        setSoftKeyLabels(-1, 4);
        TileLayer.setGraphics(gfx);
        ImageLoader.setGraphics(gfx);
        drawSoftKeys(gfx);
        paintWorld(gfx);
        sprites[4].drawSlice(0, Layout.SELECT_BACKDROP_X, Layout.SELECT_BACKDROP_Y, 0);
        if (activeCount == 2) {
            int x = 48;
            for (int seat = 0; seat < 4; seat++) {
                if (players[seat].active && !players[seat].isHuman) {
                    drawCharacterSlot(gfx, players[seat].character, x, 40, (starterHighlightSeat == seat));
                    x += 48;
                }
            }
        } else if (activeCount == 3) {
            int x = 21;
            int y = 40;
            int drawn = 0;
            for (int seat = 0; seat < 4; seat++) {
                if (players[seat].active && !players[seat].isHuman) {
                    drawn++;
                    drawCharacterSlot(gfx, players[seat].character, x, y, (starterHighlightSeat == seat));
                    x += 48;
                    // Three players: after every second opponent drawn, the next row starts at x
                    // 27, 27 pixels lower.
                    if (drawn % 2 == 0) {
                        x = 27;
                        y += 27;
                    }
                }
            }
        } else if (activeCount == 4) {
            // Four players: opponents are drawn on the upper row at y 16 until the count reaches
            // 2, i.e. one opponent, then the remaining ones from seat 3 down on the lower row at y
            // 43.
            int x = 48;
            int firstLower = 1;
            for (int seat = 0; seat < 4; seat++) {
                if (players[seat].active && !players[seat].isHuman) {
                    firstLower++;
                    drawCharacterSlot(gfx, players[seat].character, x, 16, (starterHighlightSeat == seat));
                    x += 48;
                }
                if (firstLower == 2) {
                    break;
                }
            }
            int lowerX = 21;
            for (int seat = 3; seat >= firstLower; seat--) {
                if (players[seat].active && !players[seat].isHuman) {
                    drawCharacterSlot(gfx, players[seat].character, lowerX, 43, (starterHighlightSeat == seat));
                    lowerX += 48;
                }
            }
        }
        drawWrappedTextByIdInFont(475, Layout.SELECT_TITLE_X, Layout.SELECT_TITLE_Y, 90, 3, plainTextFont);
        Bitmap prompt;
        if (starterChosen) {
            if (starterHighlightSeat == 0) {
                prompt = ImageLoader.getText(66, null);
            } else {
                prompt = ImageLoader.getText(450, null).append(ImageLoader.getText(446 + players[starterHighlightSeat].character, null));
            }
        } else {
            int textId = 446 + players[starterHighlightSeat].character;
            // A human in the active seat gets text 445 instead of its variant's name.
            if (players[starterHighlightSeat].isHuman) {
                textId = 445;
            }
            prompt = ImageLoader.getText(textId, null);
        }
        drawWrappedTextInFont(prompt, Layout.SELECT_PROMPT_X, Layout.SELECT_PROMPT_Y, 90, 3, bottomTextFont);
    }

    /**
     * Creates the list on first use, then clears and nulls all 39 slots, not just the first
     * actorCount, so stale entries beyond the count are released too.
     */
    public static final void clearActors() {
        if (activeActors == null) {
            activeActors = new SpriteUnit[39];
        }
        for (int idx = 0; idx < 39; idx++) {
            if (activeActors[idx] != null) {
                activeActors[idx].clear();
            }
            activeActors[idx] = null;
        }
        actorCount = 0;
    }

    // Orders actors by state, then y, then x.
    public static final boolean isBefore(SpriteUnit first, SpriteUnit second) {
        if (first.state != second.state) {
            if (first.state < second.state) {
                return true;
            }
            return false;
        }
        if (first.y != second.y) {
            if (first.y < second.y) {
                return true;
            }
            return false;
        }
        if (first.x < second.x) {
            return true;
        }
        return false;
    }

    /**
     * Inserts actor into list (sorted by isBefore) and returns the new length. A full list of 39
     * is returned unchanged, so the actor is silently dropped. Equal keys go after existing
     * entries, so insertion order is kept among ties.
     */
    public static final int insertActor(SpriteUnit actor, SpriteUnit[] list, int length) {
        if (length == 39) {
            return length;
        }
        int pos = 0;
        while (pos < length && (isBefore(list[pos], actor))) {
            pos++;
        }
        // Shifts the tail right by one to open slot pos; needs list.length > length, which the 39
        // cap guarantees for the 39-entry arrays here.
        System.arraycopy(list, pos, list, pos + 1, length - pos);
        list[pos] = actor;
        length++;
        return length;
    }

    /**
     * Removes the first entry identical to actor (by reference) and returns the new length; an
     * actor not in the list leaves length unchanged. Only the first duplicate is removed.
     */
    public static final int removeActor(SpriteUnit actor, SpriteUnit[] list, int length) {
        for (int idx = 0; idx < length; idx++) {
            if (actor == list[idx]) {
                list[idx] = null;
                // Closes the gap by shifting the tail left; the old last slot keeps a stale
                // reference beyond the new length.
                System.arraycopy(list, idx + 1, list, idx, length - idx - 1);
                length--;
                break;
            }
        }
        return length;
    }

    /**
     * Turns actors of kind 4 or 6 into kind 0, so the next updateActors removes them.
     */
    public static final void resetActorStates() {
        for (int idx = 0; idx < actorCount; idx++) {
            if (activeActors[idx].kind == 4 || activeActors[idx].kind == 6) {
                activeActors[idx].kind = 0;
            }
        }
    }

    /**
     * Updates every actor, then drops those whose kind became 0, keeping the order of the rest.
     */
    public static final void updateActors() {
        for (int idx = 0; idx < actorCount; idx++) {
            activeActors[idx].update();
        }
        for (int idx = 0; idx < actorCount; idx++) {
            if (activeActors[idx].kind == 0) {
                activeActors[idx] = null;
                // After the shift idx is checked again, since the next actor has moved into it.
                System.arraycopy(activeActors, idx + 1, activeActors, idx, actorCount - idx - 1);
                actorCount--;
                idx--;
            }
        }
    }

    public static final void drawActors(GraphicsWrapper gfx) {
        for (int idx = 0; idx < actorCount; idx++) {
            activeActors[idx].render(gfx, 0);
        }
    }

    /**
     * Opens a new stack frame and stores the current dialog fields in it. The arrays hold 20 frames;
     * a 21st push throws ArrayIndexOutOfBoundsException.
     */
    public static final void pushDialogFrame() {
        dialogStackDepth++;
        savedDialogTextIds[dialogStackDepth] = dialogTextId;
        savedDialogKinds[dialogStackDepth] = dialogKind;
        savedZoneY[dialogStackDepth] = zoneY;
        savedDialogCards[dialogStackDepth] = dialogCard;
        savedDialogSecondCards[dialogStackDepth] = dialogSecondCard;
        savedDialogAskedSeats[dialogStackDepth] = dialogAskedSeat;
        savedDialogActingSeats[dialogStackDepth] = dialogActingSeat;
    }

    /**
     * Overwrites the top frame without changing depth; needs a prior pushDialogFrame, since at depth -1
     * the index is out of range.
     */
    public static final void updateDialogFrame() {
        savedDialogTextIds[dialogStackDepth] = dialogTextId;
        savedDialogKinds[dialogStackDepth] = dialogKind;
        savedZoneY[dialogStackDepth] = zoneY;
        savedDialogCards[dialogStackDepth] = dialogCard;
        savedDialogSecondCards[dialogStackDepth] = dialogSecondCard;
        savedDialogAskedSeats[dialogStackDepth] = dialogAskedSeat;
        savedDialogActingSeats[dialogStackDepth] = dialogActingSeat;
    }

    /**
     * Discards the top frame and restores the fields from the one below. Popping the last frame
     * leaves depth -1 and the fields as they were; popping an empty stack does nothing.
     */
    public static final void popDialogFrame() {
        if (dialogStackDepth < 0) {
            return;
        }
        dialogStackDepth--;
        if (dialogStackDepth >= 0) {
            dialogTextId = savedDialogTextIds[dialogStackDepth];
            dialogKind = savedDialogKinds[dialogStackDepth];
            zoneY = savedZoneY[dialogStackDepth];
            dialogCard = savedDialogCards[dialogStackDepth];
            dialogSecondCard = savedDialogSecondCards[dialogStackDepth];
            dialogAskedSeat = savedDialogAskedSeats[dialogStackDepth];
            dialogActingSeat = savedDialogActingSeats[dialogStackDepth];
            // An effect of -1 keeps the dialogText currently set instead of picking one.
            if (dialogTextId != -1) {
                dialogText = dialogMessage(dialogTextId, dialogKind);
            }
        }
    }

    public static final void clearDialogStack() {
        dialogStackDepth = -1;
    }

    /**
     * Sets the dialog fields, marks cursor, dialogSecondCard and dialogAskedSeat as unset with 65535, then pushes them
     * as a new frame after the state change to 11. The push must come last so the frame holds the
     * final values.
     */
    public static final void openDialog(Bitmap message, int textOrCard, int baseX, int kind, int zoneY) {
        pendingState = -2;
        dialogText = message;
        dialogTextId = textOrCard;
        GameEngine.zoneY = zoneY;
        dialogCard = 65535;
        dialogSecondCard = 65535;
        dialogAskedSeat = 65535;
        dialogActingSeat = currentPlayer.seatNo;
        // Unless textOrCard is -1, the message passed in is replaced by the one picked for textOrCard and kind.
        if (dialogTextId != -1) {
            dialogText = dialogMessage(textOrCard, kind);
        }
        dialogKind = kind;
        pushPlayState();
        setPlayState(11);
        pushDialogFrame();
    }

    /**
     * Like openDialog, but then overwrites cursor and dialogAskedSeat and writes them into the frame openDialog
     * just pushed, so a later popDialogFrame back to it restores these values.
     */
    public static final void openCardDialog(Bitmap message, int textOrCard, int baseX, int kind, int zoneY, int cardOrColor, int targetSeat) {
        openDialog(message, textOrCard, baseX, kind, zoneY);
        dialogCard = cardOrColor;
        dialogSecondCard = 65535;
        dialogAskedSeat = targetSeat;
        updateDialogFrame();
    }

    /**
     * Same as openCardDialog but also sets dialogSecondCard, which otherwise stays 65535.
     */
    public static final void openCardPairDialog(Bitmap message, int textOrCard, int baseX, int kind, int zoneY, int cardOrColor, int secondCard, int targetSeat) {
        openDialog(message, textOrCard, baseX, kind, zoneY);
        dialogCard = cardOrColor;
        dialogSecondCard = secondCard;
        dialogAskedSeat = targetSeat;
        updateDialogFrame();
    }


    public final void drawDialogScreen(GraphicsWrapper g) {

		// In dialogKind 3 the frame is drawn as the state underneath: the stack is walked down past
		// entries equal to 11, and that state is painted, then restored.
		if (dialogKind == 3) {
			// save state

			int savedState = state;
			int depth = stateStackDepth;

			int stateBelow;

			// stateStackDepth must be at least 1 here. If every entry down to the bottom is 11, the
			// bottom entry is still used.
			do {
				stateBelow = stateStack[depth - 1];
			} while (--depth > 0 && stateBelow == 11);

			state = stateBelow;
			paintGameState(g);

			dirtyFlags |= 0x2000;

			// restore state
			state = savedState;
		}
		else {
			if (pendingState == -5) {
                return;
			}

			// 0xffff in dialogCard means no cursor card. In that case, or during the -4 claim
			// animation, the frame is repainted as well.
			if (dialogCard == 0xffff || pendingState == -4) {
				paintFrame();
			}

			if (pendingState == -4) {
				// The claim sprite is spawned exactly on tick 16 of the animation. updateDialog
				// checks the same tick, and the frame count of sprites[15] decides when the state
				// pops.
				if (stateFrameCount == 16)
					new SpriteUnit(4, anchorX[selectedPlayer.seat], anchorY[selectedPlayer.seat], null, new short[]
					{(short)(selectedPlayer.bankX), (short)(selectedPlayer.bankY), 2, 15, (short)(dialogCard)});

				g.drawImage(backBuffer, 0, 0, 0);

				drawActors(g);
				return;

			}
			else {
				g.drawImage(backBuffer, 0, 0, 0);
			}
		}

		TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);

		int textY = Layout.footerTextY;

		if (dialogKind >= 6) {
			textY = Layout.menuFooterTextY;
		}

		int footerFrameCount = sprites[4].getFrameSize(0);

		// pendingState of -2 means idle. Values above it are a queued transition, and values below
		// it are animations and dialogs that block input.
		if (pendingState > -2) {
			if (stateFrameCount < 0) {
				sprites[4].drawFrameElement(1, stateFrameCount, Layout.footerX, Layout.footerY, 0);
			}
			else if (dialogKind == 4) {
                returnToMainMenu();
			}

		}
		else if (stateFrameCount  < 1 && pendingState == -2) {
			sprites[4].drawFrameElement(0, stateFrameCount, Layout.footerX, Layout.footerY, 0);
		}
		else {
			// draw footer

			if ((dirtyFlags & 0x2000) != 0) {
				sprites[4].drawFrameElement(0, footerFrameCount - 1, Layout.footerX, Layout.footerY, 0);

				if (dialogKind < 6)
					drawColorBar(g, -66833, 0, Layout.footerY - 3, Layout.screenWidth, 2);

				sprites[6].drawSlice(0,  0, Layout.footerBarY, 0);

                ImageLoader.setFont(plainTextFont);
                short[] parts = ImageLoader.wrapText(dialogText, null, Layout.dialogTextWidth, (short) 124);
                ImageLoader.drawLines(dialogText, parts, 1, parts[0], Layout.dialogTextX, textY, 3);
			}


			if  (dialogKind >= 6) {
				if (dialogKind == 6) {
					drawTextByIdInFont(248, Layout.menuX, Layout.menuLabelY, 1, menuIconLabelFont);
				} else {
					drawTextByIdInFont(247, Layout.menuX, Layout.menuLabelY, 1, menuIconLabelFont);
				}

				sprites[4].drawSlice(1 + (pendingState < -2 ? 1 : 0), Layout.menuX, Layout.menuIconY, 0);

				Player2 p = currentPlayer;

				sprites[4].currentPalette = p.counterCardCount > 0 ? 0 : 1;
				sprites[4].drawSlice(7, Layout.menuX + (Layout.dialogOptionSpacing << 1), Layout.menuIconY, 0);

				sprites[4].currentPalette = 0;
				drawTextByIdInFont(249, Layout.menuX + (Layout.dialogOptionSpacing << 1), Layout.menuLabelY, 1, menuIconLabelFont);
			}

			if (dialogCard != 0xffff) {
				drawDialogCards(dialogKind, dialogCard, dialogKind == 8 ? dialogSecondCard : dialogAskedSeat, stateFrameCount - 1);
			}

		}

		if (dialogKind >= 6 && pendingState == -2) {
			// highlight selected option
			sprites[8].drawSlice(0, Layout.menuX + menuRow * Layout.dialogOptionSpacing, Layout.menuIconY, 0);
		}
	}

    /**
     * A new transition is accepted only when idle (-2), so the first request in a tick wins and
     * later ones are dropped. stateFrameCount restarts at 0 to time the transition.
     */
    public static final void setPendingState(int nextState) {
        if (pendingState != -2) return;

        stateFrameCount = 0;
        pendingState = nextState;
    }

    public static final void updateDialog() {
		if (stateFrameCount == 0 && dialogKind >= 6 && lastState != 26) {
    		stopSound();
			startSound(3);
    		vibrate(1000);
		}

		if (dialogKind >= 6) {
			setSoftKeyLabels(-1, 5);
		}
		else {
			setSoftKeyLabels(-1, 4);
		}

		// -5 pops at once; -4 waits for the claim animation to end. Both mark every region dirty
		// because the whole screen changes.
		if(pendingState < -3) {
			if (pendingState == -5) {
                popPlayState();
			} else if(pendingState == -4) {
				if(stateFrameCount == 16)
					new SpriteUnit(4, anchorX[selectedPlayer.seat], anchorY[selectedPlayer.seat], null, new short[]
					{(short)(selectedPlayer.bankX), (short)(selectedPlayer.bankY), 2, 15, (short)(dialogCard)});
				else if (stateFrameCount == 16 + sprites[15].getFrameSize(2)) {
                    popPlayState();
				}
			}

			dirtyFlags |= 0xFFFF;

		}
		else if(pendingState < -2) {
			dirtyFlags |= 0x2000;

		}
		else if(pendingState != -2 && stateFrameCount > 0) {

			switch (dialogKind) {
				case 10:
                    // Leaving state 10 drops two stack entries, plus a third when a 14 lies under
                    // them.
                    dropPlayState();
                    dropPlayState();

                    if (peekPlayState() == 14)
                        dropPlayState();

					break;

				case 9:
                    setPlayState(17);
                    pushPlayState();
                    startCardTransfer(playersBySeat[dialogAskedSeat].seat, playersBySeat[dialogActingSeat].seat, stolenSetCards[0], -1, true, false);

					pendingState = -2;
					// In state 9 the acting player's action count grows by the capacity of the
					// chosen index, not by 1 as in states 8 and 7.
					playersBySeat[dialogAskedSeat].propertiesTaken += setSizeOf(chosenColor);

                    popDialogFrame();
					return;

				case 8:
                    setPlayState(17);
                    pushPlayState();
                    startCardTransfer(playersBySeat[dialogAskedSeat].seat, playersBySeat[dialogActingSeat].seat, dialogCard, dialogSecondCard, false, false);

					pendingState = -2;
					playersBySeat[dialogAskedSeat].propertiesTaken += 1;

                    popDialogFrame();
				return;

				case 7:
                    popPlayState();
					selectedPlayer = playersBySeat[dialogActingSeat];
					playersBySeat[dialogAskedSeat].giveCard(dialogCard, true);

					pendingState = -2;
					playersBySeat[dialogAskedSeat].propertiesTaken += 1;

                    popDialogFrame();

				return;
			}

			if (pendingState < 0) {
                popPlayState();
				pendingState = -2;
			}
			else {
				if (dialogKind == 6) {
                    pushPlayState();
					if (dialogAskedSeat >=0 && dialogAskedSeat < 4)
						showPlayer(playersBySeat[dialogAskedSeat]);
				}

                setPlayState(pendingState);

				if (dialogKind != 5)
                    popDialogFrame();

				pendingState = -2;
			}

			return;
		}

		if (stateFrameCount > 1) {
			dirtyFlags |= 0x2000;

			if (dialogKind >= 6) {

				flushPending();
				handleDialogMenu();

			}
			else if (stateFrameCount > 20 && (dialogKind == 0 || dialogKind == 2) || KeyCanvas.isJustPressed(4144) || isActive(6)) {
                setPendingState(-1);
			}
		}
		else if (pendingState != -2){

			dirtyFlags = 0xFFFF;
		}
		else {
			dirtyFlags |= 0x2000;
        }
    }

    private static void handleDialogMenu() {
		// Confirm accepts mask 4112|32 only in dialogKind 6. Later menu states accept 4112 alone.
		int keypressMask = 4112|32;

		if (dialogKind > 6) keypressMask = 4112;

		if (pendingState < -2) return;

		if (KeyCanvas.isJustPressed(keypressMask) || isActive(6)) {
			// execute selected action

			switch (menuRow) {
			case 0:
				switch (dialogKind) {
						case 10:

                            if (peekPlayState() == 15)
                                closeTableView();

                            popByte();

							setPendingState(-1);

							break;
						case 9:
							setPendingState(-1);

							break;
						case 8:
							setPendingState(-1);

							break;
						case 7:
							setPendingState(-1);

							break;
						default:
							setPendingState(12);
					}

				break;
			case 1:
                pushPlayState();
                setPlayState(26);

				break;
			case 2: {
				Player2 p = currentPlayer, owner = currentPlayer;

				int temp = currentPlayer.seatNo;

				if (dialogKind == 6) {
					owner = selectedPlayer;
				}

				// This needs p.counterCardCount > 0. Otherwise option 2 does nothing, but the method
				// still returns as handled.
				if (p.counterCardCount > 0) {

					int counterCard = p.findActionCard(6);

					p.removeFromHand(counterCard, null);

					addToDiscardPile(counterCard);

					p.pickRemark(1);
					owner.pickRemark(10);

					// Outside state 10 the current selection is saved into the reserve fields and
					// state 30 is pushed. Inside state 10 counteringSeat and answeringSeat are swapped
					// back and the pushed state is popped.
					if (dialogKind != 10) {
						counteringSeat = temp;
				        answeringSeat  = selectedPlayer.seatNo;
				        pendingSeat   = dialogAskedSeat;
				        pendingTile = dialogCard;
				        pendingSwapCard = dialogSecondCard;
				        pushPlayState();

                        setPlayState(30);

						pushByte(counterCard);

					} else {

						temp =  answeringSeat ;
						answeringSeat  = counteringSeat;
						counteringSeat = temp;

                        popPlayState();

						appendByte(counterCard, true);
					}

                    popDialogFrame();
					pendingState = -2;
				}
				break;
			}
			}

			return;
		}

		// The menu moves in steps of 2 over rows 0 and 2, wrapping at either end. menuRow 1 cannot
		// be reached with these keys.
		if (KeyCanvas.isPressedOrRepeated(2052)) {
            menuRow -= 2;

			if (menuRow < 0) {
                menuRow = 2;
				return;
			}
		} else if (KeyCanvas.isJustPressed(8200)) {
            menuRow += 2;

			if (menuRow >= 3) {
                menuRow = 0;
            }
		}
    }

    public static final Bitmap dialogMessage(int textOrCard, int kind) {
		Bitmap message = null;

		if (kind == 6) {
			int t;

			if ((t = typeOf(textOrCard)) == 4 || t== 5) {
                message = ImageLoader.getText(242, null).format(currentPlayer.debt);

			}
			else if (t == 3) {
				int subtype;

				if ((subtype = subtypeOf(textOrCard)) == 1) {
                    message = ImageLoader.getText(244, null);
				} else if (subtype == 2) {
                    message = ImageLoader.getText(243, null);
				}
			}

		}
		else {
            message = ImageLoader.getText(dialogTextId, null);
		}

		return message;
	}

	public static final int cardKind(int card) {
		int t;

		if ((t = typeOf(card)) == 4 || t== 5) {
			return 2;

		}
		else if (t == 3) {
			int subtype;

			if ((subtype = subtypeOf(card)) == 1) {
				return 4;
			} else if (subtype == 2) {
				return 2;
			}
		}

		return 0;
	}

	public static final void setSoftKeyLabels(int rightLabel, int leftLabel) {
		// dont update selection if it hasn't changed
		if (leftLabel == leftSoftKeyText && rightLabel == rightSoftKeyText) return;

		forceRedraw = true;
        dirtyFlags |= 0x0001;

        leftSoftKeyText = leftLabel;
        rightSoftKeyText  = rightLabel;
    }

    public static final void drawSoftKeys(GraphicsWrapper g) {
		if (forceRedraw || (dirtyFlags & 0x0001) != 0) {
			forceRedraw = false;

			int leftLabelEnd = 0, rightLabelWidth, leftLabelWidth;
            int rightLabelStart = Layout.fullWidth;

            ImageLoader.setGraphics(g);
            TileLayer.setGraphics(g);

			sprites[7].drawSlice(9, 0, Layout.softKeyBarY, 0);

            ImageLoader.setFont(softKeyFont);

			// Selection 165 blinks for a human with no plays left, alternating fonts every 5 frames.
			// forceRedraw stays set so the next frame redraws even without dirty flags.
			if (leftSoftKeyText == 165 && currentPlayer != null && currentPlayer.isHuman &&  currentPlayer.playsLeft == 0) {

				if (frameCount % 10 < 5) {
                    ImageLoader.setFont(softKeyBlinkFont);
				}

				forceRedraw = true; // force blinking redraw
			}

			if (leftSoftKeyText != -1) {
				sprites[7].drawSlice(12, 22, Layout.softKeyLabelBackgroundY, 0);

				drawTextById(leftSoftKeyText, 1, Layout.softKeyLabelY, 4);

				leftLabelWidth = 1 + ImageLoader.textWidth(textBuffer);
				leftLabelEnd = leftLabelWidth + 4;

				sprites[7].drawSlice(11, leftLabelEnd, Layout.softKeyBarY, 0);
			}

            ImageLoader.setFont(softKeyFont);

			if (rightSoftKeyText == 165 && currentPlayer != null && currentPlayer.isHuman && currentPlayer.playsLeft == 0) {

				if (frameCount % 10 < 5) {
                    ImageLoader.setFont(softKeyBlinkFont);
				}

				forceRedraw = true; // force blinking redraw
			}

			if (rightSoftKeyText != -1) {
				sprites[7].drawSlice(12, 105, Layout.softKeyLabelBackgroundY, 0);

				drawTextById(rightSoftKeyText, Layout.rightSoftKeyLabelX, Layout.softKeyLabelY, 8);

				rightLabelWidth = ImageLoader.textWidth(textBuffer);
				// w and w_padding bound the free space between the two labels, and their midpoint
				// centres the card preview. When one side is empty, the screen edge or 0 is used.
				rightLabelStart = Layout.rightSoftKeyLabelX - rightLabelWidth - 4;

				sprites[7].drawSlice(10, rightLabelStart, Layout.softKeyBarY, 0);
			}

			// show card preview
			if (appState == 8 && state == 4 && typeOf(candidateCards[candidateCursor]) == 3)
				drawTextByIdInFont(nameTextOf(candidateCards[candidateCursor]), (rightLabelStart + leftLabelEnd) >> 1, Layout.softKeyLabelY, 1, cardPreviewFont);
		}
	}

    public static final void clearSoftKeys() {
		forceRedraw = false;

		leftSoftKeyText = rightSoftKeyText = -1;

		// Clearing selections drops the redraw bit 0x0001 and sets bit 16.
		dirtyFlags &= ~(1);
		dirtyFlags |= 0x01<<16;
	}

    public static final void setTipState(int index, int value) {
		tipStates[index] = (byte) value;
	}

    public static final boolean isTipNew(int index) {
		if (tipStates[index] == 0) return true; else return false;
	}

    public static final boolean isTipPending(int index) {
		if (tipStates[index] == 1) return true; else return false;
	}

    public static final boolean isTipDone(int index) {
		if (tipStates[index] == 2) return true; else return false;
	}

    public static final void checkTips() {
		if (!isTutorialMode() || currentPlayer == null || state == 11 || state == 3)
		{
			return;
		}

		// Tips are tried from id 14 down to 0. The loop stops as soon as one moves state to 11, so
		// at most one tip dialog opens per call.
		for (byte id = 14; id >= 0; id--) {

			if (!isTipDone(id))
                tryShowTip(id);

			if (state == 11) {
				return;
			}

		}
	}

    public static final boolean noTipPending() {
		for (int i = 0; i < 0xF; i++) {
			if (isTipPending(i)) return false;
		}

		return true;
	}

	public static final void tryShowTip(int id) {

		if (currentPlayer.isHuman == false && id != 10) {
			// only the human player gets tips, except tip 10
			return;

		}

		switch (id) {

		case 0:
			// GameEngine.debugMode forces each tip to show regardless of its game condition.
			if ((currentPlayer.playsLeft == 0 && noTipPending())|| GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}

			break;
		case 1:
			byte card = candidateCards[candidateCursor];

			if ((state == 7 && typeOf(card) == 6) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}
			break;
		case 2:
			card = candidateCards[candidateCursor];

			int t;

			if ((state == 7 && (t = typeOf(card)) == 0) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}

			break;
		case 3:
			card = candidateCards[candidateCursor];

			if ((state == 7 && (t = typeOf(card)) == 1) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}

			break;
		case 4:
			card = candidateCards[candidateCursor];

			if ((state == 7 && (t = typeOf(card)) == 2) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}

			break;

		case 5:
			card = candidateCards[candidateCursor];

            if ((state == 7 && ((t = typeOf(card)) == 3 || t == 7 || t == 4 || t == 5)) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}

			break;

		case 6:
            if ((state == 12) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}
			break;
		case 7:
			if ((state == 12 && debtLeft < 0) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}

			break;
		case 8:
			if (state == 4 && noTipPending() || GameEngine.debugMode) {
				int wildCount = 0;
				// The loop stops at the first match, so wildCount is only ever 0 or 1.
				for (int i = 0; i < currentPlayer.tableCount; i++) {
					if (typeOf(currentPlayer.tableCards[i]) == 2) {
						wildCount++;
						break;
					}
				}

				if (wildCount == 1 || GameEngine.debugMode) {
                    openDialog(null, 459 + id, -1, 3, 0);

                    setTipState(id, 2);
				}

			}
			break;
		case 9:
            if (state == 4 && noTipPending() || GameEngine.debugMode) {
				int wildCount = 0;

				for (int i = 0; i < currentPlayer.tableCount; i++) {
					int type = typeOf(currentPlayer.tableCards[i]);
					if (type == 2 || type == 1) {
						wildCount++;
						break;
					}
				}

				if (wildCount == 1 || GameEngine.debugMode) {
                    openDialog(null, 459 + id, -1, 3, 0);

                    setTipState(id, 2);
				}

			}
			break;

		case 10:

            if ((state == 26 && !isTipPending(id) && noTipPending()) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                if (!GameEngine.debugMode) {
					hintArrowTop = new SpriteUnit(7, Layout.hintX, Layout.hintTopY, new
						byte[] { 2, 2 }, null);

					hintArrowBottom = new SpriteUnit(7, Layout.hintX, Layout.hintBottomY, new
						byte[] { 3, 8 }, null);
				}

                setTipState(id, 1);

			}

			// Tip 10 stays in state 1 until its arrows are removed: state 4 removes both, and
			// state 27 removes only the top one. It turns to 2 once both are gone.
			if (isTipPending(id)) {

				if (state == 4) {
					if (hintArrowBottom != null) {
						hintArrowBottom.kind = 0;
						hintArrowBottom = null;
					}

					if (hintArrowTop != null) {
						hintArrowTop.kind = 0;
						hintArrowTop = null;
					}

				}

				if (state == 27) {
					if (hintArrowTop != null) {
						hintArrowTop.kind = 0;
						hintArrowTop = null;
					}

				}

				if ((hintArrowBottom == null && hintArrowTop == null) || GameEngine.debugMode) {
                    setTipState(id, 2);
				}

			}
			break;
		case 11:
			if (currentPlayer.tableCount == 1 && state == 4 && isTipNew(id) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

				hintArrowTop = new SpriteUnit(7, Layout.hintX, Layout.hintTopY, new
						byte[] { 2, 2 }, null);

                setTipState(id, 1);
			}

			if ((state == 26 && isTipPending(id)) || GameEngine.debugMode) {
				if (hintArrowTop != null) {
					hintArrowTop.kind = 0;
					hintArrowTop = null;
				}

                setTipState(id, 2);
			}

			break;
		case 12:
            if ((state == 4 && noTipPending() && currentPlayer.handSize > 7) || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}
			break;

		case 13:
            if (state == 4 || GameEngine.debugMode) {
                openDialog(null, 459 + id, -1, 3, 0);

                setTipState(id, 2);
			}

			break;

		case 14:
            // Tip 14 needs two qualifying passes: the first marks it seen, and the second shows
            // it.
            if ((state == 1 && roundCount > 0) || GameEngine.debugMode) {

                if (isTipPending(id)) {
                    openDialog(null, 459 + id, -1, 3, 0);

                    setTipState(id, 2);
				} else {
                    setTipState(id, 1);
				}
			}

			break;
		}
	}

    public static final void resetTipStates() {
		// mark all tips as new
		for (int i = 0; i < 0xF; i++) {
			setTipState(i, 0);
		}
	}

	/**
	 * A gameType of 4 is the tutorial (main-menu item 29). In that case tip states, statistics and card
	 * data are not saved.
	 */
	public static final boolean isTutorialMode() {
		return gameType == 4;
	}

    public static final void saveStates() {
        ImageLoader.saveRecord(0, settingsRecord);

		if (gameType != 4){
            ImageLoader.saveRecord(2, tipStates);
		}
	}

	/**
	 * Record 3 packs winStreak, gamesWon and gamesPlayed as 2-byte shorts at 0, 2 and 4, then four
	 * characterFlags bytes at 6..9. loadStatistics reads the same order, so both must change together.
	 */
	public static final void saveStatistics() {
		if (gameType == 4) return; // nothing to save in tutorial mode

		int idx = 0;

		byte[] settings = new byte[10];

		writeShort(settings, winStreak, idx);
		idx += 2;

		writeShort(settings, gamesWon, idx);

		idx += 2;
		writeShort(settings, gamesPlayed, idx);

		idx += 2;
		System.arraycopy(characterFlags, 0, settings, idx, 4);

        ImageLoader.saveRecord(3, settings);
	}

	public static final void loadStatistics() {
        byte[] settings;

		if ((settings = ImageLoader.loadRecord(3)) == null) {

			return;
		}

		int idx = 0;

		winStreak = readShort(settings, idx);
		idx += 2;

		gamesWon = readShort(settings, idx);
		idx += 2;

		gamesPlayed = readShort(settings, idx);
		idx += 2;

		System.arraycopy(settings, idx, characterFlags, 0, 4);
	}

	/**
	 * Returns false only when record 0 is missing. Record 2 is read only when it exists, since
	 * saveStates skips it while gameType is 4.
	 */
	public static final boolean loadStates() {
        byte[] backup;

		if ((backup = ImageLoader.loadRecord(0)) != null) {
			System.arraycopy(backup, 0, settingsRecord, 0, 7);
			if ((backup = ImageLoader.loadRecord(2)) != null)
				System.arraycopy(backup, 0, tipStates, 0, 15);

			return true;
		}

		return false;
	}

	/**
	 * Layout of the 258-byte record: 0 gameMode, 1 gameType, 2 current seat, 3..6 active flags by
	 * seat, 7..8 roundCount little-endian, 12..35 chosenColors, 36..141 one owner code per card id
	 * 0..105, 142 deck count, 143 onward deckOrder, 249..253 buildingColors, 254..257 variants.
	 */
	public static final void saveCardData() {
		if (gameType == 4) return; // nothing to save in tutorial mode

		savedGameRecord[0] = (byte)gameMode;
		savedGameRecord[1] = (byte)gameType;

		savedGameRecord[2] = (byte)currentPlayer.seat;

		// roundCount is kept as two bytes, low first, so values up to 65535 round-trip. For example,
		// 300 is stored as 44 and 1.
		savedGameRecord[7] = (byte)(roundCount & 0xff);
		savedGameRecord[8] = (byte)((roundCount >> 8) & 0xff);

		// The draw pile is written first, then the pending list, then each player's cards, so a
		// card listed in several places keeps the code written last.
		for (int i = 0; i < deckSize; i++) {
			savedGameRecord[36 + deckOrder[i]] = 0;
		}

		for (int i = 0; i < discardCount; i++) {
			savedGameRecord[36 + discardPile[i]] = (byte)1;
		}


		for (int i =  0 ; i < 4; i++) {

			Player2 p = players[i];

			// Active flags are indexed by seat, but restoreCards reads them back by array
			// index. They only match when players[i].roundWind equals i.
			savedGameRecord[3 + p.seat] = (byte)(p.active ? 1 : 0);

			for (int j= 0; j < p.tableCount; j++) {
				// Per-player codes are 2, 3 or 4 plus seat * 3, which keeps 0 and 1 free for
				// the draw pile and the pending list.
				savedGameRecord[36 + p.tableCards[j]] = (byte)(3 + p.seat * 3);
			}

			for (int j= 0; j < p.handSize; j++) {
				savedGameRecord[36 + p.handCards[j]] = (byte)(4 + p.seat * 3);
			}

			for (int j= 0; j < p.bankCount; j++) {
				savedGameRecord[36 + p.bankCards[j]] = (byte)(2 + p.seat * 3);
			}
		}

		// Only the low 8 bits of deckSize are kept. deckSize never exceeds 106, so it fits, and it
		// is read back with & 0xff to avoid sign extension.
		savedGameRecord[142] = (byte)(deckSize & 0xff);

		System.arraycopy(deckOrder, 0, savedGameRecord, 143, deckSize);

		System.arraycopy(chosenColors, 0, savedGameRecord, 12, 24);

		System.arraycopy(buildingColors, 0, savedGameRecord, 249, 5);

		if (players != null && players[0] != null) {
			// All four slots are read once slot 0 is set. This relies on players being filled
			// together.
			savedGameRecord[254] = (byte)players[0].character;
			savedGameRecord[255] = (byte)players[1].character;
			savedGameRecord[256] = (byte)players[2].character;
			savedGameRecord[257] = (byte)players[3].character;
		}

        ImageLoader.saveRecord(1, savedGameRecord);
	}

	public static final void loadCardData() {
        byte[] backup;

		if ((backup = ImageLoader.loadRecord(1)) != null) {
			System.arraycopy(backup, 0, savedGameRecord, 0, 258);
		}

	}

	/**
	 * The flag selects the pass: true only reloads record 1 into savedGameRecord and takes gameType
	 * from byte 1; false rebuilds the deck, pending list, players and counters from the buffer
	 * already in memory, so a load pass must run before a rebuild pass.
	 */
	public static final void restoreCards(boolean readRecordOnly) {
		if (readRecordOnly) {
            loadCardData();

			gameType = savedGameRecord[1];

		}
		else {
			roundCount = (savedGameRecord[7] & 0xff) + ((savedGameRecord[8] & 0xff) << 8);

			int  code;

			System.arraycopy(savedGameRecord, 12, chosenColors, 0, 24);

			System.arraycopy(savedGameRecord, 249, buildingColors, 0, 5);

			deckSize = 0;
			discardCount = 0;

			int  kind;

			for (int i = 0; i < 106; i++) {
                kind = typeOf(i);

				if ((code = savedGameRecord[36 + i]) == 0) {
					// draw pile
					deckOrder[deckSize++] = (byte)i;
					continue;
				} else if (code == 1) {
                    addToDiscardPile(i);

					continue;
				}

				// Owner codes from 2 up encode seat and pile as 2 + seat * 3 + pile, the inverse
				// of saveCardData. For example, code 10 gives 8, so seat 2 and pile 2, which goes
				// to the hand.
				code -= 2;

				int seat = code / 3;

				int pile = code % 3;

				Player2  player = players[seat];

				if (pile == 0) {
					player.addToBank(i, false);

				} else if (pile == 2) {
					player.addToHand(i);
                } else if (pile == 1) {
					if (kind == 7) {
						if ( buildingLocationOf(i) >= 0) {
							code =  buildingColorOf(i);

							player.addBuilding(i,code);

						}
						else if ( buildingLocationOf(i) == -1) {
                            player.addToBank(i, false);
						}
						else {
                            player.addToHand(i);
						}
					} else {
						player.placePropertyOn(i, true, currentColorOf(i));
					}
				}
			}

			// deckSize is overwritten here with the saved count, and deckOrder is refilled from
			// the ordered copy at 143. The order collected in the loop above only counts cards and
			// is replaced, so the saved draw order wins.
			deckSize = savedGameRecord[142] & 0xff;

			System.arraycopy(savedGameRecord, 143, deckOrder, 0, deckSize);


			for (int i =  0; i < 4; i++) {
				players[i].active = savedGameRecord[3 + i] == 1;
				players[i].firstTurn = false;
			}

		}

	}

    public static final void releaseSounds() {
        for (byte i = 0; i < 10; i++) {
            releaseSound(i);
        }

        DataReader.release();
	}

    public static final void releaseSound(int index) {
        soundPlayer.unload(56 + index);
	}

	public static final void initSound() {
		soundPlayer = Session.getInstance();

        soundPlayer.mode = 1;

        soundPlayer.loader = new Session.Loader() {
            public final byte[] read(int id) {
                return DataReader.readBytes(id);
            }
        };

        soundPlayer.setPaused(false);
	}

	public static final void startSound(int index) {
		// Only indices 0..9 are played, mapped to ids 56..65. Index 0 loops forever, and the
		// others play once.
		if (!soundPlayer.enabled || (index < 0 || index >= 10)) {
			return;
        }

        soundPlayer.setLoopCount(index == 0 ? -1 : 1);
        soundPlayer.play(56 + index);
	}

    public static final void stopSound() {
        soundPlayer.stop();
	}

	public static final void vibrate(int duration) {
		// Vibration is skipped when settingsRecord[4] is nonzero or the duration is not positive.
		if (settingsRecord[4] != 0 || duration <= 0) return;

        soundPlayer.vibrate(duration);
	}

	public static final void stopVibration() {
        soundPlayer.vibrate(0);
	}


	        // Matches pressed key sequences against cheatCodes and triggers the action of a completed one.
	        public static final void checkCheatCodes() {
	            // Cheat sequences are only checked in states 8 and 9 and on frames where some key is pressed,
	            // so idle frames never reset progress.
	            if (appState != 9 && appState != 8 || !KeyCanvas.isJustPressed(1048575))
	                return;

	            // Progress array is created lazily on first use and sized to the number of
	            // sequences.
	            if (cheatProgress == null) cheatProgress = new int[cheatCodes.length];

	            for (int i = 0; i < cheatCodes.length; i++) {
	                // Each sequence advances only when its next key is pressed; any other key resets
	                // it to the start.
	                if (KeyCanvas.isJustPressed(cheatCodes[i][cheatProgress[i]])) {
	                    cheatProgress[i]++;
	                    // A completed sequence wraps to zero before its action runs, so it can be
	                    // entered again.
	                    if (cheatProgress[i] >= cheatCodes[i].length) {
	                        cheatProgress[i] = 0;
	                        applyCheatCode(i);
	                    }
	                } else {
	                    cheatProgress[i] = 0;
	                }
	            }
	        }

	        public static final void applyCheatCode(int cheat) {
	            switch (cheat) {
	                case 0:
	                    if (appState == 8 && state != 31 && currentPlayer != null && currentPlayer.isHuman) {
	                        currentPlayer.completeSetCount = 3;
	                        currentPlayer.checkForWin();
	                    }
	                    break;

	                case 1:
	                    if (appState == 8 && state != 31) {
	                        for (int i = 0; i < 4; i++) {
	                            if (players[i].active && !players[i].isHuman) {
	                                players[i].completeSetCount = 3;
	                                players[i].checkForWin();
	                                // Only the first active computer player is affected.
	                                break;
	                            }
	                        }
	                    }
	                    break;

	                case 2:
	                    if (appState == 8 && state != 31) {
	                        deckExhausted = true;
	                        if (currentPlayer != null) {
	                            currentPlayer.completeSetCount = 3;
	                            currentPlayer.checkForWin();
	                        }
	                    }
	                    break;

	                case 5:
	                    if (appState == 8) {
	                        unlimitedPlays = !unlimitedPlays;
	                    }
	                    break;

	                case 6:
	                    if (debugMode) {
	                        debugMode = false;
	                        // Turning debug mode off resets all 15 tip states.
	                        for (int i = 0; i < 15; i++) setTipState(i, 0);
	                    } else {
	                        debugMode = true;
	                    }
	                    break;

	                default:
	                    break;
	            }
	        }

	        public static final boolean animateCardTransfer(int card, int fromSeat, int toSeat) {
	            Player2 giver = players[fromSeat];
	            Player2 receiver = players[toSeat];
	            int setColor = 0;
	            int setSize = 0;
	            if (wholeSetMove) {
	                setColor = chosenColor;
	                setSize = setSizeOf(setColor);
	            }

	            int x = giver.bankX;
	            int y = giver.bankY;
	            boolean onTable = isTableCard(card);
	            int flightAnimation = 6;
	            // Cards on the table use a per-seat flight animation, 6 plus seat, so seat 3 uses
	            // animation 9.
	            if (onTable) flightAnimation = 6 + giver.seat;

	            // Card movement happens only on the first tick; later ticks just drive the
	            // animation.
	            if (stateFrameCount == 0) {
	                if (onTable) {
	                    SpriteUnit slot = giver.findActor(card);
	                    int offsetX = -2;
	                    if (giver.seat == 3) offsetX = 2;
	                    else if (giver.seat == 2) offsetX = 0;
	                    if (slot != null) {
	                        x = slot.x + offsetX;
	                        y = slot.y - 5;
	                    }

	                    if (wholeSetMove) {
	                        showAmount(2, x, y, -1, 0);
	                        for (int i = 0; i < setSize; i++) {
	                            giver.takeFromTable(stolenSetCards[i], null, true);
	                            receiver.placePropertyOn(stolenSetCards[i], false, chosenColor);
	                        }
	                        // Moves the set's buildings, from the top one downwards, and stops at the
	                        // first missing slot.
	                        for (int i = giver.buildingCounts[setColor] - 1; i >= 0; i--) {
	                            slot = giver.findBuildingActor(setColor, i);
	                            if (slot == null) break;
	                            giver.takeFromTable(slot.data[0], receiver, false);
	                        }
	                    } else {
	                        showAmount(1, x, y, -1, 0);
	                        giver.takeFromTable(card, null, true);
	                    }
	                } else {
	                    giver.removeFromBank(card, null);
	                }
	                if (!dismissed) {
	                    new SpriteUnit(4, x, y, null, new short[]{
	                            (short) anchorX[giver.seat],
	                            (short) anchorY[giver.seat],
	                            (short) flightAnimation, 15, 0});
	                }
	            }

	            int flightLength = sprites[15].getFrameSize(flightAnimation);
	            // Once the first flight finishes, a second one carries the card from the source
	            // seat to the target seat.
	            if (stateFrameCount == flightLength && !dismissed) {
	                new SpriteUnit(4, anchorX[giver.seat], anchorY[giver.seat], null, new short[]{
	                        (short) anchorX[receiver.seat],
	                        (short) anchorY[receiver.seat],
	                        -1, 15, (short) card});
	            } else {
	                int applyTick;
	                // A further 13 ticks after the flight pass before applyAction is driven, with
	                // applyTick counted from that point; a negative applyTick is allowed only when skipping.
	                if ((applyTick = stateFrameCount - (flightLength + 13)) >= 0 || dismissed && applyTick < 0) {
	                    return (applyAction(applyTick, card, toSeat, false));
	                }
	            }
	            return false;
	        }

	        public static final void showAmount(int type, int x, int y, int amount, int delay) {
	             showAmountFor(type, x, y, amount, delay, -1);
	        }

	         public static final void showAmountFor(int type, int x, int y, int amount, int delay, int seat) { Player2 player;if (seat ==    -1) {
	             player = currentPlayer; } else player = players[seat];
	            // While dismissed or batching, amounts are accumulated on the player instead of shown.
	            if (dismissed || (batched && !flushing) ) {
	                switch (type) {
	                    case 0:
	                        player.unshownMoneyChange += amount;
	                        break;
	                    case 1:
	                        player.unshownPropertyChange+=amount;
	                        break;
	                    case 2:
	                    case 3:
	                        player.unshownSetChange+=amount;
	                        break;
	                    case 4:
	                        player.unshownCardsDrawn+=amount;
	                        break;
	                }
	                // Type 0 amounts stop here; other types also fall through to nothing else
	                // since the else branch is skipped.
	                if (type == 0) return;

	            } else {
	                if (amount >= 0) {
	                    switch (type) {
	                        case 3:
	                            stopSound();
	                            startSound(5);
	                            break;
	                        case 1:
	                            stopSound();
	                            startSound(4);
	                            break;

	                    }
	                }

	                // During a batched flush any stored type 0 amount is folded into the shown
	                // value and cleared.
	                if (batched && flushing) {
	                    amount += player.unshownMoneyChange;
	                    player.unshownMoneyChange = 0;
	                }
	                new SpriteUnit(5, x, y, new byte[]{(byte) type, (byte) amount, (byte) delay}, null);
	            }
	        }

	        public static final void flushPending() {
	            int x =0, y=0;

	            // Clearing dismissed first makes the showAmount calls below display instead of
	            // accumulating again.
	            if (dismissed) dismissed = false;

	            for (int i = 0; i < 4; i++) {
	                Player2 player = players[i];

	                if (player != null && player.active) {
	                    switch (player.seat) {
	                        case 0:
	                            x = Layout.seat0AmountX;
	                            y = Layout.seat0AmountY;
	                            break;
	                        case 1:
	                            x = Layout.seat1AmountX;
	                            y = 50;
	                            break;
	                        case 2:
	                            x = Layout.seat2AmountX;
	                            y = 50;
	                            break;
	                        case 3:
	                            x = Layout.seat3AmountX;
	                            y = 50;
	                            break;
	                        default:
	                            break;
	                    }

	                    // delay grows by 2 per text shown, so stacked texts of one player do not
	                    // overlap.
	                    int delay = 0;
	                    if (player.unshownCardsDrawn!=0) {
	                        showAmount(4, player.bankX, player.bankY, player.unshownCardsDrawn, 0);
	                        player.unshownCardsDrawn=0;
	                        delay += 2;
	                    }

	                    if (player.unshownMoneyChange!=0) {
	                        showAmount(0, player.bankX, player.bankY, player.unshownMoneyChange, delay);
	                        player.unshownMoneyChange=0;
	                        delay += 2;
	                    }

	                    if (player.unshownPropertyChange!=0) {
	                        showAmount(1, x, y, player.unshownPropertyChange, delay);
	                        player.unshownPropertyChange=0;
	                        delay += 2;
	                    }

	                    if (player.unshownSetChange!=0) {
	                        showAmount(2, x, y, player.unshownSetChange, delay);
	                        player.unshownSetChange=0;
	                    }

	                }
	            }
	        }

	        public static final int flightAnimationOf(  int card,  int seat, boolean immediate) {
	                    int type = typeOf(card);

	                    int base = seat;
	                    if (type == 6) {
	                        return base + 2 + ((immediate) ? 0 : 0);
	                    }

	                    if ((type == 0) || (type == 1) || (type == 2)) {
	                        return base + 2 + ((immediate) ? 0 : 0);
	                    }

	                    if (type == 7) {
	                        if (immediate) {
	                            return 2+base;
	                        } else {
	                            return 2+base;
	                        }
	                    }
	                return 2;
	            }

			public static final void  flushAmountsAndEndTurn() {

			    if (stateFrameCount ==0 ) {    flushPending(); }
			    int endTick = 8;
			    // Each pending amount adds two ticks of display time before the turn advances,
			    // from 8 up to 16.
			    if (currentPlayer.unshownCardsDrawn!= 0) endTick += 2;
			    if (currentPlayer.unshownMoneyChange!= 0) endTick += 2;
			    if (currentPlayer.unshownPropertyChange!= 0) endTick += 2;
			    if (currentPlayer.unshownSetChange!= 0) endTick += 2;

			    if (stateFrameCount > endTick) advanceTurn();
			    }

	            public static final void startCardTransfer( int fromSeat,  int toSeat,  int card,  int returnCard,  boolean wholeSet,  boolean saveCurrentState) {
	            pendingSwapCard = returnCard;
	            wholeSetMove = wholeSet;
	            pendingTile = card;
	            // The current state is saved before switching to 16 so popPlayState can return to it.
	            if (saveCurrentState) pushPlayState();
	            setPlayState(16);
	            if (fromSeat >= 0) {
	                showPlayer(players[fromSeat]);
	            }
	            if (toSeat >= 0) {
	                selectedPlayer = players[toSeat];
	            }
	        }

	        public static final void updateCardTransfer() {
	            setSoftKeyLabels(-1, 7);

	            if (KeyCanvas.isJustPressed(4144) ||
	                    isActive(6)) dismissed = true;

	            if (dismissed) resetActorStates();
	            // The first animateCardTransfer may change dismissed; the saved value is restored before
	            // the second call.
	            boolean wasDismissed = dismissed;

	            if (pendingSwapCard != -1) {
	                int savedCounter =     stateFrameCount;  animateCardTransfer(pendingSwapCard, selectedPlayer.seat, currentPlayer.seat);
	                // When skipping, a negative counter left by the first call is replaced by the
	                // value from before it.
	                if (wasDismissed && stateFrameCount < 0) stateFrameCount = savedCounter;
	            }

	            dismissed =wasDismissed;

	            if (animateCardTransfer(pendingTile, currentPlayer.seat, selectedPlayer.seat)) {
	                Player2 savedSelected = selectedPlayer;
	                if (pendingSwapCard != -1 && currentPlayer.isHuman) selectedPlayer = currentPlayer;
	                if (selectedPlayer != null && selectedPlayer.isHuman && (gameType == 0 || gameType == 4 || gameType == 1)) {
	                    int type = typeOf(selectedPlayer.lastActionCard);
	                    int subtype = (type == 3 ) ? subtypeOf(selectedPlayer.lastActionCard) : -1;
	                    if (subtype == 5) { selectedPlayer.setsTaken++; selectedPlayer.propertiesTaken += setSizeOf(currentColorOf(pendingTile)); }
	                      if (subtype == 3 || subtype == 4) selectedPlayer.propertiesTaken++;
	                     }
	                if (savedSelected != selectedPlayer) selectedPlayer = savedSelected;
	                // The saved state is restored only after the last pending best entry is
	                // handled.
	                Player2.chosenCount--; if (Player2.chosenCount <= 0) popPlayState();
	            }
	            dirtyFlags |= 8;
	        }

	        public static final void updateHumanActionCard() {
	            clearSoftKeys();

	            if (KeyCanvas.isJustPressed(4144) ||        isActive(6)) dismissed = true;

	            byte card = candidateCards[candidateCursor];
	            int displayTicks = 1;
	            if (stateFrameCount == 0 || dismissed && stateFrameCount < 0) {
	                clearCardChain();
	                appendByte( card, true);
	                if (doubleRentCount > 0) currentPlayer.debt = currentPlayer.chargeAmount(card);
	                    }

	            if (doubleRentCount > 0 && !dismissed) {
	                if (stateFrameCount == 0) {
	                    pushByte(99);
	                    if (doubleRentCount > 1) pushByte(99);
	                    }

	                // Display length grows with bonus level: level 1 gives 2 ticks, level 2 gives
	                // 3, level 3 gives 5.
	                displayTicks = 1 + (1 << doubleRentCount - 1);
	                // cardChainShown never goes past cardChainLength - 1.
	                if (stateFrameCount == 1 && cardChainShown < cardChainLength-1  ) cardChainShown++;
	            }

	            if (stateFrameCount > displayTicks || dismissed  && stateFrameCount <= displayTicks)    currentPlayer.playCard(candidateCards[candidateCursor], false, true);
	        }

	        public static final void resetPaymentQueue() {
	            paymentCardCount = 0; paymentCardIndex=0;paymentTotal=0;
	        }

	        public static final void playPaymentQueue() {
	            clearSoftKeys();

	            if (KeyCanvas.isJustPressed(4144) ||       isActive(6)) dismissed = true;

	            if (paymentCardCount < 1) {
	                popPlayState();
	                return;
	            }

	            // When skipping, the loop accumulates every remaining move's width in one call.
	            do {
	                paymentTotal += bankValueOf(paymentCards[paymentCardIndex]);
	                if (currentPlayer.largestPaymentReceived < paymentTotal) currentPlayer.largestPaymentReceived = paymentTotal;
	                if (dismissed) paymentCardIndex++;
	                } while (dismissed && paymentCardIndex< paymentCardCount);
	                // More moves remain, so the counter restarts for the next one.
	                if (paymentCardIndex < paymentCardCount - 1) {
	                    stateFrameCount = 0;
	                    paymentCardIndex++;
	                    return;
	                }
	                paymentCardIndex++;
	                 popPlayState();
	            }


			public static final void updateCounterCardChain(){
	                setSoftKeyLabels(-1, 7);
	                if (KeyCanvas.isJustPressed(4144) ||            isActive(6)) dismissed = true;

		            if (stateFrameCount > 1 || dismissed && stateFrameCount <= 1) {
	                    stopSound(); startSound(2);
			            // Each remaining buffered byte restarts the counter at 1 and waits another
			            // tick.
			            if (cardChainShown < cardChainLength - 1) {cardChainShown++;stateFrameCount = 1;
		                       return;
		                }
	                 Player2 responder;

			            responder=  playersBySeat[answeringSeat];
			             if (responder.isHuman) {
			                    // A human row that is not the selected player just returns to the
			                    // previous state.
			                    if (responder != selectedPlayer) { popPlayState(); return; }
				                openCardDialog(null, 444, -1, 10, 3, 65535, answeringSeat);
				                selectPlayer(playersBySeat[answeringSeat], true);
			                    return;
			                }
			              if (!responder.tryCounterCard(false)) {
				                if (responder == selectedPlayer) dropPlayState();
				                showPlayer(responder);
				                setPlayState(17);
				                pushPlayState();
	                }
		            }
	}

	        public static final void updateCardPlay() {
	            setSoftKeyLabels(-1, 7);
	            if (KeyCanvas.isJustPressed(4144) ||        isActive(6)) dismissed = true;
	            if (dismissed)     resetActorStates();

	            if (currentPlayer.isHuman || animateCardReveal(stateFrameCount)) {

	                // actionStartFrame records the tick at which the action started, so applyAction
	                // receives ticks relative to it.
	                if (actionStartFrame < 0) actionStartFrame = stateFrameCount;

	                dirtyFlags |= 0x20;
	                        boolean immediate = true;
	                if (currentPlayer.isHuman && lastCardMenuOption == 1) {
	                    immediate = false;
	                }

	                applyAction(stateFrameCount - actionStartFrame, actionCode, currentPlayer.seat, immediate);
	            }
	        }

	        public static final void updateComputerActionCard() {
	            setSoftKeyLabels(-1, 7);
	        if (KeyCanvas.isJustPressed(4144) ||        isActive(6)) dismissed = true;
	            if (!animateCardReveal(stateFrameCount)) return;
	            if (dismissed ) resetActorStates();

	            if (stateFrameCount == 0) {
	                clearCardChain();
	                appendByte(actionCode, true);
	            }
	            // The action is applied 15 ticks after start, or immediately when skipping.
	            if (stateFrameCount >= 15 || dismissed && stateFrameCount < 15) {
	            Player2 player = currentPlayer; popPlayState();

	            if (doubleRentCount > 0) {
	                player.playsLeft -= doubleRentCount;
	                // playsLeft is clamped at zero.
	                if (player.playsLeft < 0) player.playsLeft = 0;
	            }

	            if (!player.isHuman) {
	                player.playCard(actionCode, false, false);
	            }

	            if (doubleRentCount > 0) {
	                answeringSeat = 0; counteringSeat = currentPlayer.seatNo;
	                pushByte(99);
	                setPlayState(30);
	                if (doubleRentCount > 1) pushByte(99);
	            }
	            }
	        }

	public static final boolean animateDraw(int cardCount, int tick) {
	     int flightLength = sprites[15].getFrameSize(11);

	     // Odd ticks below twice the count launch one charge sprite each.
	     if (!dismissed && (tick % 2 == 1) && tick < cardCount * 2) {

	         int targetX = anchorX[currentPlayer.seat];
	         int targetY = anchorY[currentPlayer.seat];
	        if (currentPlayer.seat == 0) {
	        	int cardGap = 7;
	        	if (candidateCount > 1) {
	        	cardGap = 42 / (candidateCount - 1);
	        	}
	        	if (cardGap > 7) {
	        	cardGap = 7;
	        	}
	        	int firstCardX = Layout.handCenterX;
	        	if (candidateCount > 1) {
	        	firstCardX = Layout.handCenterX + 
	        	((candidateCount - 1) * cardGap >> 1);
	        	}
	    targetX = firstCardX ;
	    targetY = Layout.handY;
	}
	         new SpriteUnit(4, Layout.centerX, Layout.centerY, null, new short[]{
	                 (short) targetX,
	                 (short) targetY,
	                 11, 15, 0});
	         stopSound();
	         if ((tick / 2) == 0)  startSound(7);
	     }

	     // The total effect is sent once all charges and the frame length have elapsed, or at once
	     // when skipping.
	     if (tick == flightLength + cardCount * 2 || dismissed && tick < flightLength + cardCount * 2) {

	         int targetX = anchorX[currentPlayer.seat];
	         int targetY = anchorY[currentPlayer.seat];
	         if (currentPlayer.seat == 0) {
	        	 targetX = Layout.handCenterX;
	        	 targetY = Layout.handY;}
	        	 showAmount(4, targetX, targetY, cardCount, 0);
	        }
	     int endTick = flightLength + cardCount * 2 + 8 + 6;

	        if (dismissed) {
	            // When skipping, all remaining charges are selected in one call.
	            for (int i = drawIndex; i < cardCount; i++)        dealCard(i);
	            if(currentPlayer.isHuman)rebuildHandList(true, false);
	            return true;
	        }


	    if (currentPlayer.seat == 0) {
		// The bottom seat finishes 14 ticks sooner.
		endTick -= 14;
	}

	     // After the frame length, each odd tick selects one more card until cardCount is reached.
	     if ((tick - flightLength) % 2 == 1 && tick >= flightLength) {
	         if (drawIndex < cardCount) {
	             dealCard(drawIndex);
	             drawIndex++;
	             if( currentPlayer.seat == 0) rebuildHandList(true, false);
	         }
	     }

	     if (tick >= endTick) {

	    	 if( currentPlayer.seat == 0) rebuildHandList(true, false);
	    	return true;
	     }
	     return false;
	 }

		 public static final boolean animateCardReveal( int tick) {

		    if (dismissed) return true;
			// Flight animation 5 plus seat, one below the one used in animateCardTransfer.
			int flightAnimation = 6 + currentPlayer.seat -1;
			int flightLength = sprites[15].getFrameSize(flightAnimation);

		    if (tick == 0) {
		        new SpriteUnit(4, currentPlayer.bankX, currentPlayer.bankY - 25, null, new short[]{
		                (short) anchorX[currentPlayer.seat],
		                (short) anchorY[currentPlayer.seat],
		                (short) flightAnimation, 15, 0});
		    }
		    else if (tick == flightLength) {
		        new SpriteUnit(6, anchorX[currentPlayer.seat], anchorY[currentPlayer.seat], new byte[]{(byte) actionCode, 15}, null);
		    } else if (tick >= flightLength + 15)
		        return true;
		    return false;
		    }

		      public static final boolean  applyAction( int tick, int card, int seat, boolean immediate) {
		        // This local snapshots the field at entry, so the final return uses the entry
		        // value while earlier checks read GameEngine.dismissed, which callers may change
		        // between ticks.
		        boolean dismissed = GameEngine.dismissed;
		        Player2 player = players[seat]; int startTick = 0;
		        if (player.isHuman) startTick = 1;

		        int type = typeOf(card), subtype = subtypeOf(card);
		        int flightAnimation = flightAnimationOf(card,seat, immediate);
		        int flightLength = sprites[15].getFrameSize(flightAnimation);

		        int finished = 0;
		        boolean toBank = false;

		        int startX = anchorX[seat];
		        int startY = anchorY[seat];

		        // Computer players reset the draw index on their first tick.
		        if (!player.isHuman && immediate && tick == 0) drawIndex = 0;
		        
		     if (player.isHuman) {
		    	    if (immediate && tick == startTick) {
		    	        drawIndex = 0;
		                int cardGap = 7;
		                if (candidateCount > 1) {
		                    // Guards against dividing by zero; with one slot the default gap of 7
		                    // is kept.
		                    cardGap = 42 / (candidateCount - 1);
		                }
		                if (cardGap > 7) {
		                    cardGap = 7;
		                }
		    	        int firstCardX = Layout.handCenterX;
		    	        if (candidateCount > 1) {
		    	            firstCardX = Layout.handCenterX + ((candidateCount - 1) * cardGap
		    	                    >> 1);
		    	        }
		                // Worked example: with 4 slots the gap is 42/3 = 14, clamped to 7, so
		                // firstCardX is handCenterX + 10 and the start moves 7 pixels left per
		                // slot after candidateCursor.
		                startX = firstCardX - cardGap * (candidateCount - candidateCursor);
		startY = Layout.handY;
		            }
		    	    // A human "bank it" play (lastCardMenuOption 1) goes to the bank and is never immediate.
		    	    if( currentPlayer.isHuman && lastCardMenuOption== 1) {
		                toBank = true;
		                immediate = false;
		            }
		            }
		         // Non-immediate cards of types other than 0, 1, 2 and 7 go to the bank.
		         if (!immediate && type != 7 && type != 0 && type != 1 && type != 2) toBank = true;

		        if (tick == 0) {
		            rebuildHandList(false, toBank);
				}

				// Before the delay step only a non-dismissed caller waits; when dismissed, every
				// stage below runs in the same call.
				if (tick < startTick && !GameEngine.dismissed)     return false;

				// Human players start one tick later than others (delta is 1), so the flight
				// sprite is launched on tick delta, or at once when skipping.
				if (tick == startTick || GameEngine.dismissed && tick < startTick) {

					int x = player.bankX;
		            int y = player.bankY;

		            if (type != 0 && type != 1 && type != 2) {
						if (type == 7) {
							if (immediate || !player.isHuman) {
								int i;
								if (player.isHuman) {
									i = chosenColor;
								} else {
									// Search downwards for the last color whose set can take this building.
									for (i = 7; i >= 0 && !player.hasSetForBuilding(subtype, i); i--) {}
								}

								if (i >= 0) {
									x = player.buildingCoord(subtype, i, false, true, false);
									y = player.buildingCoord(subtype, i, false, false, false);
								}
							}
						} else if (type != 3 && type != 4 && type != 5) {
							if (immediate && type == 3 && subtypeOf(card) == 0 && player.isHuman) {
								player.playCard(card, toBank, true);
							}
						} else if (!toBank) {
							x = (short) Layout.centerX;
							y = (short) Layout.centerY;
						}
					} else {
		                if (!wholeSetMove) player.playCard(card, false, false);
		                SpriteUnit slot;
		                if (!toBank && (slot = player.findActor(card)) != null) {
		                    x = slot.x;
		                    y = slot.y;
		                }
					}

					if (!GameEngine.dismissed) {
						new SpriteUnit(4, startX, startY, null, new short[]{(short) x, (short) y, (short) flightAnimation, 15, 0});
					}
					rebuildHandList(true, toBank);
				}

				// After dur ticks the animation frame count is reached; a further 8 + 6 ticks are
				// allowed before the action counts as finished, e.g. dur 20 finishes at 34.
				if (tick >= flightLength || GameEngine.dismissed && tick < flightLength) {

					if (type != 0 && type != 2 && type != 1) {
						if (immediate && type == 3 && subtypeOf(card) == 0) {
							if (animateDraw(2, tick - flightLength)) {
								player.playCard(card, toBank, true);
								finished = 1;
							}
						} else if (type == 7) {
							// Only the exact tick dur, or a skip before it, performs the play;
							// later ticks just wait out the tail.
							if (tick != flightLength && (!GameEngine.dismissed || tick >= flightLength)) {
								if (tick >= flightLength + 8 + 6) finished = 1;
							} else {
								boolean mustAct = immediate;
								SpriteUnit slot = null;

								if (!player.isHuman) {
									if (immediate) {
										player.playCard(card, false, true);
									} else if (buildingLocationOf(card) >= 0) {
										mustAct |= player.tryPlaceBuilding(card);
									} else player.playCard(card, true, true);
								} else if (immediate) {
									player.placeBuilding(card, chosenColor);
									byte buildingCount = player.buildingCounts[chosenColor];
									slot = player.findBuildingActor(chosenColor, buildingCount - 1);
								} else {
									player.playCard(card, !immediate, true);
								}

								if (mustAct) {
									if (slot == null) slot = player.findActor(card);
									int textType = 5;
									if (subtypeOf(card) == 9) textType = 6;
									// slot comes from the table or from findActor; text type 6 is used for
									// subtype 9, otherwise 5.
									showAmount(textType, slot.x, slot.y, 1, 0);
								}
							}
						} else if (immediate && type != 6) {
							player.playCard(card, toBank, true);
							finished = 1;
						} else if (tick != flightLength && (!GameEngine.dismissed || tick >= flightLength)) {
							if (tick >= flightLength + 8 + 6) finished = 1;
						} else {
							player.playCard(card, toBank, true);
						}
					} else if (tick != flightLength && (!GameEngine.dismissed || tick >= flightLength)) {
						if (tick >= flightLength + 8 + 6) finished = 1;
					} else {
						if (wholeSetMove) {
							int setSize = setSizeOf(chosenColor);
							for (int i = 0; i < setSize; i++) {
								SpriteUnit slot;
								// Clears bit 0x10 on every card of the claimed set so they are
								// drawn normally again.
								if ((slot = player.findActor(stolenSetCards[i])) != null) slot.flags &= ~0x10;
							}
							byte buildingCount = player.buildingCounts[chosenColor];
							SpriteUnit slot;
							for (int i = 0; i < buildingCount && (slot = player.findBuildingActor(chosenColor, i)) != null; i++) {
								slot.flags &= ~0x10;
							}
						} else {
							SpriteUnit slot;
							if ((slot = player.findActor(card)) != null) {
								slot.flags &= ~0x10;
								int textType = 1;
								// A full pile shows effect 3 instead of 1.
								if (players[seat].isCompleteSet(currentColorOf(card))) textType = 3;
								showAmount(textType, slot.x, slot.y, 1, 0);
							}
						}
						dirtyFlags |= 8;
					}
				}

				// The state is popped only once the action finished or was skipped, and never for
				// a subtype 7 card that is not banked.
				if ((finished != 0 || GameEngine.dismissed) && (toBank || subtype != 7)) {
					popPlayState();
				}
				// Returns true when finished, or when the entry snapshot was already dismissed.
				if (finished == 0 && !dismissed) return false;
				return true;
}

	/** Lowest AI difficulty (option 21, settingsRecord[1] == 0): computer players draw no attack cards. */
	public static final boolean isHandicapActive()
	{
		return settingsRecord[ 1 ] == 0;
	}

	/** The card of the ending turn is forgotten, so the next player's draw lists the whole hand. */
	public static final void resetTurnState()
	{
		actionCode = -1;
	}

	/** Entering state 4 needs nothing beyond what setPlayState has already set. */
	public static final void startCinematic()
	{
	}
}
