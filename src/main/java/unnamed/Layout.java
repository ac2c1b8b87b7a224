/*
 * Screen positions and sizes for drawing, all derived from GameConstants.screenWidth and
 * screenHeight plus fixed pixel offsets. Interface fields are implicitly public static final and
 * are set once, in declaration order, when Layout is first initialised, so GameConstants must
 * report the final screen size by then. Each field names earlier ones through the Layout prefix,
 * so a field that referred to one declared later would compile but read 0; new fields belong below
 * those they use. Many fields repeat a formula or copy another, so changing one does not move its
 * twins.
 */
package unnamed;

public interface Layout {
   /**
    * Width is taken from GameConstants.screenWidth and height from GameConstants.screenHeight,
    * matching KeyCanvas getWidth and getHeight.
    */
   int screenWidth = GameConstants.screenWidth();
   int screenHeight = GameConstants.screenHeight();
   /**
    * The bottom 8 pixels hold the soft-key bar; fullHeight is the area above it, 141 on a 149-high
    * screen.
    */
   int softKeyBarY = Layout.screenHeight - 8;
   int fullWidth = Layout.screenWidth;
   int fullHeight = Layout.screenHeight - 8;
   /**
    * topBandHeight and boardY share this value, 108 above the usable bottom.
    */
   int headerY = Layout.fullHeight - 108;
   int topBandWidth = Layout.screenWidth;
   int topBandHeight = Layout.fullHeight - 108;
   int boardY = Layout.headerY;
   int panelWidth = Layout.screenWidth;
   int footerY = Layout.fullHeight - 11;
   int centerX = Layout.screenWidth / 2;
   /**
    * The screen centre nudged 3 px up, 71 for height 149.
    */
   int centerY = Layout.screenHeight / 2 - 3;
   int handCenterX = Layout.screenWidth / 2 - 6;
   /**
    * Midpoint between x 20 and the right edge, 74 when the width is 128.
    */
   int rightCenterX = (20 + Layout.screenWidth) / 2;
   int handY = Layout.screenHeight - 20 - 4;
   int loweredHandY = Layout.fullHeight;
   int halfHeight = Layout.fullHeight >> 1;
   int insetWidth = Layout.screenWidth - 4;
   int thirdWidth = Layout.screenWidth / 3;
   int thirdWidthB = Layout.screenWidth / 3;
   int thirdWidthC = Layout.screenWidth / 3;
   int halfWidthB = Layout.screenWidth / 2;
   /**
    * Seat 0's amount line sits 56 px above the soft-key bar, 85 for height 149; the seat 1 and 3
    * amounts sit 3 px right of their third-width centres.
    */
   int seat0AmountY = Layout.fullHeight - 40 - 10 - 6;
   int seat0AmountX = Layout.screenWidth / 2;
   int seat1AmountX = Layout.thirdWidth / 2 + 3;
   int seat3AmountX = Layout.screenWidth - Layout.thirdWidthC / 2 + 3;
   int seat2AmountX = Layout.screenWidth / 2 + 3;
   int headerYCopy = Layout.headerY;
   int fullWidthCopy = Layout.screenWidth;
   int titleY = Layout.handCenterX - 39;
   int titleBaseY = Layout.fullHeight - 37;
   int titleX = Layout.screenWidth - 35;
   int subtitleY = Layout.footerY - 20;
   int headerYB = Layout.headerYCopy;
   int fullWidthB = Layout.screenWidth;
   /**
    * The short casts narrow the marker coordinates; seat2BankX and seat3BankX widen them back to
    * int.
    */
   short seat0MarkerY = (short) Layout.fullHeight;
   short seat2MarkerX = (short) (Layout.fullWidth / 2);
   short seat3MarkerX = (short) (Layout.fullWidth - 21);
   int seat2BankX = Layout.seat2MarkerX;
   int seat3BankX = Layout.seat3MarkerX;
   int seat3AnchorX = Layout.screenWidth - 21;
   int halfWidthE = Layout.screenWidth / 2;
   int widthMinus2 = Layout.screenWidth - 2;
   int halfWidthF = Layout.screenWidth / 2;
   int halfHeightMinus10 = Layout.screenHeight / 2 - 10;
   int centerYB = Layout.halfHeightMinus10;
   int softKeyLabelBackgroundY = Layout.softKeyBarY;
   int rightSoftKeyLabelX = Layout.screenWidth - 1;
   int softKeyLabelY = Layout.softKeyBarY + 2;
   int halfFullWidth = Layout.fullWidth >> 1;
   /**
    * Centre of the usable area less 3 px, 67 for height 149; the row, slot, panel and box
    * positions below hang off it.
    */
   int halfHeightMinus3 = (Layout.fullHeight >> 1) - 3;
   int rowX = Layout.halfFullWidth;
   int rowY = Layout.halfHeightMinus3 - 12;
   /**
    * Slots sit 28 px either side of centre, at 36 and 92 for width 128.
    */
   int leftSlotX = Layout.halfFullWidth - 26 - 2;
   int rightSlotX = Layout.halfFullWidth + 26 + 2;
   int rowYCopy = Layout.rowY;
   int leftSlotXCopy = Layout.leftSlotX;
   int rightSlotXPlus1 = Layout.rightSlotX + 1;
   int rowYMinus3 = Layout.rowYCopy - 3;
   int panelTopY = Layout.halfHeightMinus3 - 5;
   int panelLeftX = Layout.halfFullWidth - 45;
   int halfWidthG = Layout.screenWidth / 2;
   int panelTopYPlus19 = Layout.panelTopY + 19;
   int boxLeftX = Layout.halfFullWidth - 31;
   /**
    * The box top is 36 px below that centre: 67 + 59 - 23 = 103 for height 149.
    */
   int boxTopY = Layout.halfHeightMinus3 + 59 - 23;
   int boxLeftXPlus1 = Layout.boxLeftX + 1;
   int boxTopYPlus1 = Layout.boxTopY + 1;
   int boxTopYPlus10 = Layout.boxTopY + 10;
   int boxLeftXPlus4 = Layout.boxLeftXPlus1 + 3;
   int boxTopYPlus10Copy = Layout.boxTopYPlus10;
   int halfWidthH = Layout.screenWidth / 2;
   int panelTopYPlus36 = Layout.panelTopY + 35 + 1;
   int halfFullWidthCopy = Layout.halfFullWidth;
   int panelTopYPlus11 = Layout.panelTopYPlus36 - 25;
   int lowerRowY = Layout.halfHeightMinus3 + 59 - 11;
   int gapLeftX = Layout.halfFullWidth - 34;
   int gapRightX = Layout.halfFullWidth + 34;
   /**
    * Always 34 whatever the width, since the two x values are 68 apart.
    */
   int midGapHalf = (Layout.gapRightX - Layout.gapLeftX) / 2;
   int lowerRowYMinus2 = Layout.lowerRowY - 2;
   int pageBottomY = Layout.fullHeight - 6;
   int halfHeightMinus3b = Layout.screenHeight / 2 - 3;
   int halfWidthI = Layout.screenWidth / 2;
   int halfHeightMinus17 = Layout.halfHeightMinus10 - 7;
   int halfHeightPlus12 = Layout.halfHeightMinus10 + 22;
   int halfWidthJ = Layout.screenWidth / 2;
   int halfHeightK = Layout.screenHeight / 2;
   int halfHeightPlus25 = Layout.halfHeightK + 30 - 5;
   int halfHeightPlus47 = Layout.halfHeightK + 30 + 20 - 3;
   int halfHeightPlus47Copy = Layout.halfHeightPlus47 + 10 - 10;
   int halfHeightPlus57 = Layout.halfHeightPlus47 + 10;
   /**
    * With width 240 this is 209; dialogTextX is then 28 + 104 = 132.
    */
   int dialogTextWidth = Layout.screenWidth - 25 - 0 - 6;
   int dialogTextX = 28 + Layout.dialogTextWidth / 2;
   int halfInsetPlus28Copy = Layout.dialogTextX;
   int halfHeightMinus15 = Layout.halfHeightK - 15;
   int halfHeightKCopy = Layout.halfHeightK;
   int halfHeightPlus16 = Layout.halfHeightK + 20 - 4;
   int halfWidthJCopy = Layout.halfWidthJ;
   /**
    * One eighth of the width, 16 for width 128; menuX subtracts it from dialogTextX.
    */
   int dialogOptionSpacing = Layout.screenWidth / 8;
   int halfHeightPlus16Minus16 = Layout.halfHeightPlus16 - 16;
   /**
    * Centres an 11 px bar vertically, at 69 for height 149; the fill starts 2 px inside it.
    */
   int progressBarY = (Layout.screenHeight - 11) / 2;
   int progressFillY = Layout.progressBarY + 2;
   int halfHeightMinus50 = (Layout.screenHeight - 50) / 2;
   int loadingTextY = Layout.halfHeightMinus50 + 5;
   /**
    * With height 149 the tip title is at 99 + 10 = 109 and the tip text at 149 - 99 / 4 = 125.
    */
   int tipTitleY = (Layout.screenHeight + 50) / 2 + 10;
   int tipX = Layout.screenWidth / 2;
   int tipTextY = Layout.screenHeight - (Layout.screenHeight - 50) / 4;
   int tipTextWidth = Layout.screenWidth - 30;
   int playerGridTitleX = Layout.screenWidth >> 1;
   int playerGridBackdropY = Layout.screenHeight >> 1;
   int playerGridBackdropX = Layout.screenWidth >> 1;
   int playerGridFooterY = Layout.screenHeight - 56;
   int playerGridTextX = Layout.screenWidth / 2;
   int playerGridTextY = Layout.playerGridFooterY + 20;
   int playerGridFooterLineY = Layout.playerGridFooterY;
   /**
    * Leaves 114 px for the slots and splits the rest into four gaps, 3 for width 128; any width
    * under 114 makes it negative.
    */
   int opponentSlotGap = (Layout.screenWidth - 114) / 4;
   int playerGridGap = (Layout.screenWidth - 114) / 4;
   int playerGridY = Layout.screenHeight / 2;
   int selectedRowX = Layout.screenWidth / 2;
   int halfHeightN = Layout.screenHeight / 2;
   /**
    * Multiplying before dividing matters: 2 * 149 / 3 is 99, while 149 / 3 * 2 would be 98.
    */
   int twoThirdsHeight = 2 * Layout.screenHeight / 3;
   int thirdHeight = Layout.screenHeight / 3;
   int fifthHeight = Layout.screenHeight / 5;
   int thirdMinusHalfFifth = Layout.thirdHeight - Layout.fifthHeight / 2;
   int backdropX = Layout.playerGridBackdropX;
   int backdropY = Layout.playerGridBackdropY;
   int menuTitleX = Layout.screenWidth / 2;
   int menuListHeight = Layout.fullHeight - 10 - 38;
   /**
    * Rows are 19 px tall and integer division drops a partial row: 93 / 19 gives 4 rows for height
    * 149.
    */
   int menuVisibleRows = Layout.menuListHeight / 19;
   int menuBottomBarY = Layout.screenHeight - 10 - 5;
   int optionValueX = Layout.screenWidth - 43;
   int heightMinus30 = Layout.screenHeight - 30;
   int opponentSlotY = Layout.heightMinus30 - 22 - 4;
   int opponentArrowY = Layout.opponentSlotY + 11;
   int fullWidthD = Layout.screenWidth;
   int fullHeightD = Layout.fullHeight;
   int widthMinus20 = Layout.screenWidth - 20;
   int titleBackdropX = Layout.screenWidth / 2;
   int titleBackdropY = Layout.screenHeight / 2;
   int firstSplashX = Layout.screenWidth / 2;
   int firstSplashY = Layout.screenHeight / 2;
   int titleLogoX = Layout.screenWidth / 2;
   int titleLogoY = Layout.screenHeight / 2;
   /**
    * 5 * 149 / 6 = 124 for height 149, with the bar 10 px above the text.
    */
   int pressKeyTextY = 5 * Layout.screenHeight / 6;
   int pressKeyBarY = Layout.pressKeyTextY - 10;
   int secondSplashX = Layout.screenWidth / 2;
   int secondSplashY = Layout.screenHeight / 2;
   int resultsBottomBarY = Layout.menuBottomBarY;
   int resultsBandHeight = 2 * Layout.screenHeight / 3;
   /**
    * Centres the two-thirds band: (149 - 99) / 2 = 25; the scroll arrows sit 7 px inside its top
    * and bottom, at 32 and 117.
    */
   int resultsBandY = (Layout.screenHeight - Layout.resultsBandHeight) / 2;
   int resultsMaxContentHeight = Layout.resultsBandHeight - 22;
   int scrollArrowX = Layout.screenWidth / 2;
   int resultsUpArrowY = Layout.resultsBandY + 7;
   int resultsDownArrowY = Layout.resultsBandY + Layout.resultsBandHeight - 7;
   int resultsCenterY = Layout.screenHeight / 2;
   int pageTextX = Layout.screenWidth / 2;
   int resultsRowMaxWidth = Layout.screenWidth - 8;
   int halfFullWidthCopy2 = Layout.halfFullWidth;
   int halfHeightMinus3Copy = Layout.halfHeightMinus3;
   int halfWidthU = Layout.screenWidth / 2;
   /**
    * 3 * 141 / 4 - 2 = 103 for height 149; hintTopY repeats the formula.
    */
   int threeQuartersHeight = 3 * Layout.fullHeight / 4 - 2;
   int halfWidthV = Layout.screenWidth / 2;
   int threeQuartersHeightPlus20 = Layout.threeQuartersHeight + 20;

   // Positions named by GameEngine, worked out from its drawing code for the 128x149 screen.
   int menuTop = (Layout.menuBottomBarY + 10) / 2;
   int bannerY = 18;
   int bannerHeight = 30;
   int bannerTextY = Layout.bannerY + Layout.bannerHeight / 2;
   /**
    * Midway between the banner's bottom and 4 px above the menu bar: (48 + 130) / 2 = 89 for
    * height 149.
    */
   int bonusMenuTop = (Layout.bannerY + Layout.bannerHeight + Layout.menuBottomBarY - 4) / 2;
   int headerX = Layout.screenWidth / 2;
   int hudBarX = Layout.headerX;
   /**
    * Same place as the backdrop in the menu frame, so the row redraw matches it.
    */
   int hudBarY = Layout.headerY;
   int LIST_CENTER_Y = (21 + Layout.pageBottomY) / 2;
   int groupRowMaxWidth = Layout.screenWidth - 4;
   int handClipX = Layout.handCenterX - 39;
   int messageRight = Layout.screenWidth - 2;
   int messageY = Layout.centerY + 1;
   /**
    * The message clip starts 35 px left of the message's right edge, 91 for width 128; the message
    * is at y 72 and the wheel 7 px above it.
    */
   int messageClipX = Layout.messageRight - 35;
   int wheelY = Layout.messageY - 7;
   int panelX = 0;
   int panelY = 12;
   int previewX = 24;
   int previewY = 50;
   int keyY = 16;
   int keyLabelY = Layout.keyY + 2;
   int leftKeyX = 56;
   /**
    * Soft-key boxes are 48 px apart with labels 14 px in: keys at 56 and 104, labels at 70 and
    * 118.
    */
   int rightKeyX = Layout.leftKeyX + 48;
   int leftKeyLabelX = Layout.leftKeyX + 14;
   int rightKeyLabelX = Layout.rightKeyX + 14;
   int buttonX = 56;
   int buttonY = 40;
   int buttonSpacing = 24;
   int buttonMarkerY = Layout.buttonY + 22;
   int colorStripBgX = Layout.screenWidth - 68;
   int colorStripBgY = 38;
   int colorStripX = Layout.colorStripBgX + 1;
   int colorStripY = Layout.colorStripBgY + 1;
   int colorMarkerX = Layout.colorStripX + 3;
   int colorMarkerY = Layout.colorStripY + 24;
   /**
    * Centres a 90 px info box, 19 for width 128; infoTextX lands back on the screen centre, 64.
    */
   int infoBoxX = (Layout.screenWidth - 90) / 2;
   int infoBoxY = Layout.previewY + 38;
   int infoTextX = Layout.infoBoxX + 45;
   int infoTextY = Layout.infoBoxY + 18;
   int costTextX = Layout.infoTextX;
   int costTextY = Layout.infoBoxY + 35;
   int hintAreaX = Layout.infoBoxX - 3;
   int hintAreaY = Layout.costTextY - 12;
   int BAR_MAX_WIDTH = Layout.screenWidth - 8;
   int BAR_CENTER_X = Layout.screenWidth / 2;
   int ROSTER_MAX_WIDTH = Layout.screenWidth - 8;
   int ROSTER_Y = Layout.headerY + 7;
   int END_BACKDROP_X = Layout.screenWidth / 2;
   int END_BACKDROP_Y = Layout.screenHeight / 2;
   int END_ICON_X = Layout.screenWidth / 2;
   /**
    * A third of the height less a tenth, each rounded down: 49 - 14 = 35 for height 149.
    */
   int END_ICON_Y = Layout.screenHeight / 3 - Layout.screenHeight / 10;
   int END_PROMPT_X = Layout.screenWidth / 2;
   int END_PROMPT_Y = 2 * Layout.screenHeight / 3;
   int END_PROMPT_WIDTH = Layout.screenWidth - 20;
   int SELECT_BACKDROP_X = Layout.panelX;
   int SELECT_BACKDROP_Y = Layout.panelY;
   int SELECT_TITLE_X = Layout.screenWidth / 2;
   int SELECT_TITLE_Y = 8;
   int SELECT_PROMPT_X = Layout.screenWidth / 2;
   int SELECT_PROMPT_Y = 100;
   int footerX = Layout.screenWidth / 2;
   int footerBarY = Layout.footerY - 32;
   int footerTextY = Layout.footerY - 18;
   int menuFooterTextY = Layout.footerY - 44;
   /**
    * With width 128, dialogTextWidth is 97 and dialogTextX 76, so menuX is 60.
    */
   int menuX = Layout.dialogTextX - Layout.dialogOptionSpacing;
   int menuIconY = Layout.footerY - 28;
   int menuLabelY = Layout.footerY - 12;
   /**
    * 130 - 44 - 34 = 52 for height 149, with the arrow ends 2 and 12 px below it.
    */
   int FOOTER_ICON_Y = Layout.menuFooterTextY - 34;
   int FOOTER_ARROW_TOP_Y = Layout.FOOTER_ICON_Y + 2;
   int FOOTER_ARROW_BOTTOM_Y = Layout.FOOTER_ICON_Y + 12;
   int hintX = Layout.screenWidth / 2;
   int hintTopY = 3 * Layout.fullHeight / 4 - 2;
   int hintBottomY = Layout.hintTopY + 20;

   // Positions named by Player2, worked out from its drawing code for the 128x149 screen.
   /**
    * Seat 0 table row (Player2.layoutPiles): centred, at the y where GameEngine.flushPending
    * floats seat 0's amounts (85); piles grow 4 px down from it. A table card's colour mark is
    * drawn from 6 px left of the card (SpriteUnit.render), so the rows keep their first card 6 px
    * in from the screen edge.
    */
   int seat0RowMaxWidth = Layout.screenWidth - 7;
   int seat0RowCenterX = Layout.screenWidth / 2;
   int seat0RowY = Layout.seat0AmountY;
   /**
    * Seats 1 to 3 each get a third of the width; the centres 21, 64 and 107 are the seat marker
    * x of SpriteUnit.placeAtSeat (21, fullWidth / 2, fullWidth - 21).
    */
   int sideRowMaxWidth = Layout.screenWidth / 3 - 7;
   int seat1CenterX = Layout.thirdWidth / 2;
   int seat2CenterX = Layout.screenWidth / 2;
   int seat3CenterX = Layout.screenWidth - Layout.thirdWidthC / 2;
}
