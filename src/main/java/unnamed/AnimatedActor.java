/*
 * Drives one animated sprite whose image and animation files are picked by kind from
 * Resources.names, and keeps a numeric state that it mirrors into the sprite. setTargetY starts a
 * drop, and updateWithInput then moves the sprite down 4 pixels per call in state 5 until it
 * reaches targetY. At rest, updateWithInput plays random idle states, or states 3 then 6 while its
 * flag is set, and tick either wanders kinds 3, 5 and 6 toward random points or plays idle states.
 * addInput ORs bits into inputMask, which applyInput maps to a frame of state 4, and activate sets
 * busy, which stops updateWithInput at rest until reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedActor
{
	/**
	 * Indexed by kind; unlock writes into it, so it must be allocated before any unlock call.
	 */
	public static int[] unlockFlags;

	public int kind;
	private Sprite sprite;
	private int targetX;
	public int targetY;
	private int currentY;
	private int currentX;
	private int state;
	private boolean busy;
	public boolean atRest;
	private int inputState;
	private int inputMask;

	public AnimatedActor(int kind, int posX, int posY)
	{
		// A kind outside 0..10 is replaced by a random kind from 0 to 3.
		if ((kind < 0) || (kind > 10))
			kind = Game.randomInt(0, 3);

		this.kind = kind;
		initSprite(this.kind, posX, posY);
	}

	public AnimatedActor(int min, int max, int posX, int posY)
	{
		this.kind = Game.randomInt(min, max);
		initSprite(this.kind, posX, posY);
	}

	private void initSprite(int kind, int posX, int posY)
	{
		this.kind = kind;
		sprite = new Sprite(this.kind, buildImageName(), buildAnimName(), posX, posY, Resources.defaultSpeed);

		state = 0;
		sprite.setState(state);
		// Starts on a random frame between 0 and frameCount - 1.
		sprite.setFrame(Game.randomInt(0, sprite.getFrameCount() - 1));

		setTargets(posX, posY);
		busy = false;
		atRest = true;

		inputState = 0;
		inputMask = 0;

		currentX = posX;
	}

	private void setTargets(int targetX, int targetY)
	{
		this.targetX = targetX;
		this.targetY = targetY;
	}

	public final void setTargetY(int y)
	{
		// At rest, currentY is first synced from the old targetY, so the drop starts where the
		// actor stood.
		if (atRest)
			currentY = this.targetY;
		targetY = y;
		sprite.y = currentY;
		atRest = false;
	}

	public final void unlock()
	{
		sprite.reset();
		unlockFlags[kind] = 1;
	}

	public final void paint(Graphics g)
	{
		// Skips drawing while sprite.y + 22 is above the top edge; for example, y = -30 gives -8
		// and is skipped.
		if (sprite.y + 22 < 0) return;

		sprite.paint(g);
	}

	public final void updateWithInput(boolean flag)
	{
		if (!atRest)
		{
			if (state != 5)
				setState(5);

			// The check comes before the step, so the actor may overshoot once and then snap back;
			// for example, currentY 98 and target 100 step to 102, and the next call snaps to 100.
			if (currentY >= targetY)
			{
				sprite.y = currentY = targetY;
				atRest = true;
				setState(0);
				return;
			}
			sprite.y = currentY += 4;
			if (sprite.finished)
				return;
		}
		else if (busy)
			return;
		else if (!(flag))
		{
			switch (state)
			{
				case 0:
					int r = Game.randomInt(0, 1000);
					if (r == 1)
						setState(1);
					else if (r == 2)
						setState(2);
					break;
				case 1:
				case 2:
					if (sprite.finished)
						setState(0);
					break;
				case 3:
					if (sprite.finished)
						setState(0);
					break;
				case 4:
					setState(0);
					break;
				case 6:
					setState(0);
					break;
			}
		}
		else
		{
			// A set flag sends idle or input states to 3; when 3 finishes it goes to 6, and the
			// next unflagged call returns 6 to 0.
			switch (state)
			{
				case 0:
				case 1:
				case 2:
				case 4:
					setState(3);
					break;
				case 3:
					if (sprite.finished)
						setState(6);
					break;
			}
		}

		sprite.advance();
	}

	public final void tick()
	{
		// Position is copied to the sprite before stepping one pixel per axis, and on arrival a
		// new random target is picked in 0..Game.maxOffset or 0..Game.centerY.
		if ((kind == 6) || (kind == 5) || (kind == 3))
		{
			sprite.x = currentX;
			sprite.y = currentY;

			if (currentX < targetX)
				currentX++;
			else if (currentX > targetX)
				currentX--;
			else
				targetX = Game.randomInt(0, Game.maxOffset);

			if (currentY < targetY)
				currentY++;
			else if (currentY > targetY)
				currentY--;
			else
				targetY = Game.randomInt(0, Game.centerY);
		}
		else
		{
			switch (state)
			{
				case 0:
					final int r = Game.randomInt(0, 200);
					if (r == 1)
						setState(1);
					else if (r == 2)
						setState(2);
					break;
				case 1:
				case 2:
					if (sprite.finished)
						setState(0);
					break;
			}
		}
		sprite.advance();
	}

	public final int activate()
	{
		busy = true;
		// Input 0 leaves the mask unchanged and just redisplays the current frame, unless
		// inputState is already 5 to 10.
		addInput(0);
		return kind;
	}

	public final void reset()
	{
		busy = false;
		atRest = true;
		inputState = 0;
		inputMask = 0;
	}

	/**
	 * Returns false if the input equals the whole mask in states 1 to 4, or if inputState is
	 * already 5 to 10; for example, mask 1 plus input 4 gives mask 5, inputState 6 and frame 6.
	 */
	public final boolean addInput(int input)
	{
		switch (inputState)
		{
			case 0:
				inputMask |= input;
				applyInput();
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				if (input == inputMask) return false;

				inputMask |= input;
				applyInput();
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				return false;
		}

		state = 4;
		final int current = inputState;
		setState(state);
		sprite.setFrame(current);

		return true;
	}

	private void applyInput()
	{
		// Masks not listed here, such as 7, leave inputState unchanged.
		switch (inputMask)
		{
			case 0:
				inputState = 0;
				break;
			case 1:
				inputState = 1;
				break;
			case 2:
				inputState = 2;
				break;
			case 3:
				inputState = 5;
				break;
			case 4:
				inputState = 3;
				break;
			case 5:
				inputState = 6;
				break;
			case 6:
				inputState = 8;
				break;
			case 8:
				inputState = 4;
				break;
			case 9:
				inputState = 7;
				break;
			case 10:
				inputState = 10;
				break;
			case 12:
				inputState = 9;
				break;
		}

		state = 4;
		final int current = inputState;
		setState(state);
		sprite.setFrame(current);
	}

	public final void setState(int newState)
	{
		state = newState;
		sprite.setState(state);
	}

	private String buildImageName()
	{
		return Resources.names[kind] + ".png";
	}

	private String buildAnimName()
	{
		return Resources.names[kind] + ".anu";
	}

	/**
	 * paint, tick and both update methods dereference sprite, so they must not run after this.
	 */
	public final void releaseSprite()
	{
		sprite = null;
	}
}
