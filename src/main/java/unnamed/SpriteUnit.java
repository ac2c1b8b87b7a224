/*
 * One on-screen actor whose behaviour depends on kind. init clears every field, fills data and
 * params from the args and values arrays for that kind, and registers the unit with GameEngine, in
 * the active actor list or in a player's card or building list. Each update advances the animation
 * and runs per-kind countdowns that set kind to 0 when done; render draws by kind at y shifted by
 * offsetY. In flags, bits 0–2 hold the draw transform, 0x8 skips update, 0x10 skips render, 0x20
 * loops without finishing, 0x40 holds the last element, and 0x80 marks the animation finished.
 */
package unnamed;

public final class SpriteUnit implements Layout
{
	public short x;
	public short y;
	/**
	 * Set from init's type; 0 marks a dead unit that update and render skip.
	 */
	public int kind;
	public int flags;
	public int state;
	/**
	 * Index into GameEngine.sprites; setFrame and advanceFrame read it, so it must be set before
	 * setFrame.
	 */
	public int layerIndex;
	/**
	 * -1 means no animation: render draws slice index instead of a frame element.
	 */
	public int frame;
	public int index;
	/**
	 * Ticks left on the current frame element; 0 means not animating.
	 */
	public int delay;
	public short[] params;
	public byte[] data;
	public Bitmap text;

	public SpriteUnit(int type, int posX, int posY , byte args[] , short values[] )
	{
		init(type, posX, posY, args, values);
	}

	public final void init( int type , int posX , int posY , byte args[] , short values[] )
	{
		kind = (byte)type;
		flags = 0;
		x = (short)posX;
		y = (short)posY;
		state = 0;
		params = null;
		data = null;
		layerIndex = 0;
		frame = -1;
		index = 0;
		delay = 0;
		text = null;
		Player2 owner;
		switch( type )
		{
		// Floating text. data[0] is the lifetime, data[1] is 1 for a negative amount, data[2] is
		// the category and data[3] is the start delay.
		case 5:
			data = new byte[4];
			data[0] = 8;
			data[2] = args[0];
			data[1] = 0;
			int textId = 0;
			int amount = args[1];
			data[3] = args[2];
			// The text id depends on category and amount; for example, category 1 gives 256 for an
			// amount of 2, 257 for -2, 253 for -1 and 252 otherwise.
			switch( data[2] )
			{
			case 0:
				textId = 250;
				if( amount < 0 )
				{
					textId = 251;
				}
				break;

			case 1:
				textId = 252;
				if( amount > 1 )
				{
					textId = 256;
				}
				if( amount < -1 )
				{
					textId = 257;
				}
				else if( amount < 0 )
				{
					textId = 253;
				}
				break;

			case 2:
				textId = 254;
				if( amount > 1 )
				{
					textId = 258;
				}
				if( amount < -1 )
				{
					textId = 259;
				}
				else if( amount < 0 )
				{
					textId = 255;
				}
				break;

			case 3:
				textId = 262;
				amount = 0;
				break;

			case 4:
				textId = 260;
				if( amount < 0 )
				{
					textId = 261;
				}
				break;

			case 5:
				textId = 263;
				break;

			case 6:
				textId = 264;
				break;
			}
			// The sign is stored in data[1], which makes render use the highlight font, and the
			// text is formatted with the magnitude; an amount of 0 leaves the text unformatted.
			if( amount < 0 )
			{
				data[1] = 1;
				amount = -amount;
			}
			text = ImageLoader.getText(textId, null);
			if( amount != 0 )
			{
				text = text.format(amount);
			}
			state = 8;
			// insertActor returns the new count, which must be stored back.
			GameEngine.actorCount = GameEngine.insertActor(this, GameEngine.activeActors, GameEngine.actorCount);
			return;

		case 7:
			data = new byte[1];
			data[0] = args[1];
			// setFrame reads layerIndex, so layer 4 is set first; 0x20 keeps the loop from ever
			// marking it finished.
			layerIndex = 4;
			setFrame(args[0]);
			flags |= 0x20;
			state = 8;
			GameEngine.actorCount = GameEngine.insertActor(this, GameEngine.activeActors, GameEngine.actorCount);
			return;

		// A small card drawn for data[1] updates, then removed.
		case 6:
			data = new byte[2];
			data[0] = args[0];
			data[1] = args[1];
			state = 8;
			GameEngine.actorCount = GameEngine.insertActor(this, GameEngine.activeActors, GameEngine.actorCount);
			return;

		case 3:
			data = new byte[2];
			data[0] = args[0];
			data[1] = args[1];
			frame = -1;
			index = args[2];
			layerIndex = data[1];
			// The seat in data[0] sets the position through placeAtSeat.
			placeAtSeat();
			state = 0;
			GameEngine.actorCount = GameEngine.insertActor(this, GameEngine.activeActors, GameEngine.actorCount);
			return;

		case 4:
			layerIndex = values[3];
			// Moves toward (values[0], values[1]) in as many steps as the frame has elements, or
			// in 5 steps with no frame; the first step is applied here.
			int steps = 5;
			if( values[2] != -1 )
			{
				setFrame(values[2]);
				steps = GameEngine.sprites[layerIndex].getFrameSize(frame);
			}
			params = new short[4];
			// From x=10 to 60 in 5 steps, the step is 10 and x starts at 20; the countdown of 13
			// moves it at 8, 7, 6 and 5, so it ends at 60. A distance of 52 truncates to 10 a step
			// and ends 2 short.
			params[0] = (short)( ( values[0] - x ) / steps );
			params[1] = (short)( ( values[1] - y ) / steps );
			x += params[0];
			y += params[1];
			params[2] = 13;
			// The card drawn while there is no animation frame.
			params[3] = values[4];
			state = 7;
			GameEngine.actorCount = GameEngine.insertActor(this, GameEngine.activeActors, GameEngine.actorCount);
			return;

		case 0:
		default:
			// Kind 0 and unknown types are not registered anywhere.
			return;

		case 1:
			layerIndex = 15;
			// data[5] stays 0, which setAnimation uses for the icon state.
			data = new byte[6];
			data[0] = args[0];
			data[1] = args[1];
			data[2] = args[2];
			data[4] = args[3];
			setAnimation(0, false);
			params = new short[2];
			owner = GameEngine.players[(data[1])];
			owner.addCardActor(this);
			return;
			
		case 2:
			layerIndex = 16;
			data = new byte[4];
			data[0] = args[0];
			data[1] = args[1];
			data[2] = args[2];
			params = new short[2];
			// Subtype 8 gets index 2 and state 6, and subtype 9 gets index 0 and state 5; other
			// subtypes keep index 0 and state 0.
			switch( GameEngine.subtypeOf( (data[0]) ) )
			{
			case 8:
				index = 2;
				state = 6;
				break;

			case 9:
				index = 0;
				state = 5;
				break;
			}
			owner = GameEngine.players[(data[1])];
			owner.addBuildingActor(this);
			return;
		}
	}

	public final void setAnimation( final int mode, final boolean force )
	{
		final int typeOf;
		// For type 7, only the slice changes: base 0 for subtype 9 and 2 otherwise, plus 1 in mode
		// 1, so subtype 9 in mode 1 gives 1.
		if( ( typeOf = GameEngine.typeOf( this.data[0] ) ) == 7 )
		{
			int slice = 2;
			if( GameEngine.subtypeOf( this.data[0] ) == 9 )
			{
				slice = 0;
			}
			if( mode == 1 )
			{
				++slice;
			}
			this.index = slice;
			return;
		}
		// Clears the transform bits before choosing the card or icon look.
		this.flags &= 0xFFFFFFF8;
		if( mode == 0 || force )
		{
			this.layerIndex = 15;
			// The last argument is 0 when the owning player in data[1] is 0, and 1 otherwise.
			this.index = GameEngine.cardFrameOf( this.data[0], 15, false, ( ( this.data[1] == 0 ) ? 0 : 1 ) );
			this.state = 1 + this.data[4];
			return;
		}
		this.layerIndex = 3;
		this.index = GameEngine.iconFrameOf( this.data[0], false, false );
		this.state = 1 + this.data[5];
	}

	public final void placeAtSeat()
	{
		// Seats outside 0–3 keep their current position.
		switch( this.data[0] )
		{
		case 0: // '\0'
			this.x = 0;
			this.y = seat0MarkerY;
			break;
		case 1: // '\001'
			this.x = 21;
			this.y = 14;
			break;
		case 2: // '\002'
			this.x = seat2MarkerX;
			this.y = 14;
			break;
		case 3: // '\003'
			this.x = seat3MarkerX;
			this.y = 14;
			break;
		default:
			break;
		}
		this.y += 0;
	}

	public final String toString()
	{
		// Kind 2 leaves out data[4], which its 4-byte array lacks.
		if( this.kind == 2 )
		{
			return super.toString() + " (" + this.data[0] + ", " + this.data[1] + ", " + this.data[2] + ")";
		}
		return super.toString() + " (" + this.data[0] + ", " + this.data[1] + ", " + this.data[2] + ", " + this.data[4] + ")";
	}

	/**
	 * Drops the references but leaves kind unchanged.
	 */
	public final void clear()
	{
		this.text = null;
		this.params = null;
		this.data = null;
	}

	public final void update()
	{
		if( this.kind == 0 || ( this.flags & 0x8 ) != 0x0 )
		{
			return;
		}
		this.advanceFrame();
		switch( this.kind )
		{
		case 5: {
			// During the start delay, the text does not move; when the delay reaches 0, 0x10 is
			// cleared so it is drawn.
			if( data[3] > 0 ) {
				data[3]--;
				if( data[3] == 0 ) {
					this.flags &= 0xFFFFFFEF;
				}
				return;
			}
			// Rises 3 px per update; a lifetime of 8 lifts it 24 px before it dies.
			y -= 3;
			data[0]--;
			if( data[0] <= 0 ) {
				this.kind = 0;
			}
			return;
		}
		case 6: {
			data[1]--;
			if( data[1] <= 0 ) {
				this.kind = 0;
			}
			return;
		}
		case 4: {
			// An animated unit moves every update and dies on the tick its animation finishes,
			// still moving on that tick.
			if( this.frame != -1 ) {
				if( this.isFinished() )
				{
					this.kind = 0;
				}
				this.x += params[0];
				this.y += params[1];
				return;
			}
			if( this.params[2] <= 1 )
			{
				this.kind = 0;
				return;
			}
			if( 4 < this.params[2] && this.params[2] < 9 ) {
				this.x += params[0];
				this.y += params[1];
			}
			this.params[2]--;
			return;
		}
		case 8:
			if( this.frame == -1 ) {
				if( this.params[2] <= 1 ) {
					this.kind = 0;
					return;
				}
				if( 4 < this.params[2] && this.params[2] < 9 ) {
					this.x += this.params[0];
					this.y += this.params[1];
				}
				this.params[2]--;
				return;
			} else {
				return;
			}
		default: {
			return;
		}
		}
	}

	public final void render(final GraphicsWrapper gw, int offsetY)
	{
		// Hidden units (0x10) and dead ones draw nothing.
		if( this.kind == 0 || ( this.flags & 0x10 ) != 0x0 )
		{
			return;
		}
		ImageLoader.setGraphics( gw );
		TileLayer.setGraphics( gw );

		final TileLayer sprite = GameEngine.sprites[this.layerIndex];
		final int drawY = this.y + offsetY;
		switch( kind )
		{
		case 1: {
			sprite.drawSlice( this.index, this.x, drawY, ( this.flags & 0x7 ) );
			if( this.layerIndex != 15 ) {
				return;
			}
			final byte tile = data[0];
			final int typeOf = GameEngine.typeOf( tile );
			// Types 0 and 1 get one colour bar and type 1 gets a second; when data[1] > 0, the
			// bars move above the card, for example at drawY-3 instead of drawY+6.
			if( typeOf == 0 || typeOf == 1 ) {
				int offset = 6;
				if( data[1] > 0 ) {
					offset = -3;
				}
				GameEngine.drawColorBar( gw, GameEngine.rgbOf( tile, true ), this.x - 6, drawY + offset, 5, 2 );
			}
			if( typeOf == 1 ) {
				int offset = 11;
				if( data[1] > 0 ) {
					offset = -8;
				}
				GameEngine.drawColorBar( gw, GameEngine.rgbOf( tile, false ), this.x - 6, drawY + offset, 5, 2 );
				return;
			}
			return;
		}
		case 3: {
			// Seat markers draw only to the main game graphics, never to other targets.
			if( gw != GameEngine.graphics ) {
				return;
			}
			final byte seat = data[0];
			// Seat 0 never draws a marker.
			if( seat == 0 ) {
				return;
			}
			final int index = this.index;
			boolean isCurrentSeat = false;
			// Slice 18 is the background for the current player's seat, and 17 for the other
			// seats.
			if( GameEngine.currentPlayer.seat == seat) {
				isCurrentSeat = true;
			}
			if( isCurrentSeat ) {
				GameEngine.sprites[7].drawSlice( 18, this.x, drawY, 0 );
			} else {
				GameEngine.sprites[7].drawSlice( 17, this.x, drawY, 0 );
			}
			sprite.drawSlice( index, this.x, drawY, ( this.flags & 0x7 ) );
			return;
		}
		case 4: {
			if( this.frame >= 0 ) {
				sprite.drawFrameElement( this.frame, this.index, this.x, drawY, this.flags & 0x7 );
				return;
			}
			GameEngine.drawSmallCard( params[3], this.x, drawY, 0, false );
			return;
		}
		case 7: {
			sprite.drawFrameElement( this.frame, this.index, this.x, drawY, this.flags & 0x7 );
			ImageLoader.setGraphics( gw );
			GameEngine.drawTextInFont( new Bitmap( "" + data[0] ), this.x, drawY, 3, GameEngine.plainTextFont );
			return;
		}
		case 6: {
			GameEngine.drawSmallCard( data[0], this.x, drawY, 0, false );
			return;
		}
		case 5: {
			ImageLoader.setGraphics( gw );
			if( data[1] > 0 ) {
				ImageLoader.setFont( GameEngine.highlightFont );
			} else {
				ImageLoader.setFont( GameEngine.floatingTextFont );
			}
			// lines[0] holds the line count, and line i spans from lines[1+i] to lines[2+i].
			final short[] lines = ImageLoader.wrapText( this.text, null, Layout.screenWidth, (short)124 );
			int max = 0;
			for( int i = 0; i < lines[0]; ++i ) {
				final int width;
				if( ( width = ImageLoader.getTextWidth( this.text, lines[1 + i], lines[2 + i] - lines[1 + i] ) ) > max ) {
					max = width;
				}
			}
			final int left = this.x - max / 2;
			final int right = this.x + max / 2;
			// Shifts x for good so the widest line stays 3 px inside the screen; with x=10 and
			// width 40, left is -10 and x becomes 23.
			if( left < 0 ) {
				this.x += -left + 3;
			}
			if( right > Layout.screenWidth ) {
				this.x -= right - Layout.screenWidth + 3;
			}
			ImageLoader.drawLines( this.text, lines, 1, lines[0], this.x, drawY, 3 );
			return;
		}
		default: {
			if( this.frame >= 0 ) {
				sprite.drawFrameElement( this.frame, this.index, this.x, drawY, this.flags & 0x7 );
				return;
			}
			sprite.drawSlice( this.index, this.x, drawY, ( this.flags & 0x7 ) );
			return;
		}
		}
	}

	public final void setFrame( final int frame )
	{
		// Restarts at element 0, takes that element's duration and clears the finished flag.
		this.frame = frame;
		this.index = 0;
		this.delay = GameEngine.sprites[this.layerIndex].getFrameDuration( this.frame, this.index );
		this.flags &= 0xFFFFFF7F;
	}

	private void advanceFrame()
	{
		// Skips units that are not animating, and units with both 0x40 and 0x20 set.
		if( this.delay == 0 || ( this.flags & 0xC0 ) == 0xC0 ) {
			return;
		}
		// The finished flag is cleared every tick, so isFinished sees it only on the tick when the
		// end was reached.
		this.flags &= 0xFFFFFF7F;
		if( --this.delay <= 0 ) {
			final TileLayer sprite = GameEngine.sprites[this.layerIndex];
			// With 3 elements, when element 2 expires the index becomes 3; it then wraps to 0, or
			// goes back to 2 under 0x40, and the unit is marked finished unless 0x20 is set.
			if( ++this.index >= sprite.getFrameSize( this.frame ) ) {
				if( ( this.flags & 0x40 ) != 0x0 ) {
					--this.index;
				} else {
					this.index = 0;
				}
				if( ( this.flags & 0x20 ) == 0x0 ) {
					this.flags |= 0x80;
				}
			}
			this.delay = sprite.getFrameDuration( this.frame, this.index );
		}
	}

	public final boolean isFinished()
	{
		// A unit that is not animating (delay 0) also counts as finished.
		return this.delay == 0 || ( this.flags & 0x80 ) != 0x0;
	}
}
