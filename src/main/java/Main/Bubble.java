/*
 * An animated board bubble: a type, a sprite built from that type's image and animation resources,
 * and target and current positions. setTargetY starts a drop that update advances 4 pixels per
 * call. Once it settles, update picks animation states for random blinking or for the attraction
 * effect. move either blinks or, for types 3, 5 and 6, drifts one pixel per axis toward random
 * targets. applyFlag merges flag bits into a frame offset chosen by updateLinkFrame, and freeze
 * stops update from animating until reset.
 */
package Main;

import javax.microedition.lcdui.Graphics;

import unnamed.Sprite;

public final class Bubble
{

    // <editor-fold defaultstate="collapsed" desc=" FIELDS ">
    protected static int[] imageLoaded;

    private int type;
    private Sprite anim;

    private int targetX;
    private int targetY;
    private int currentY;
    private int currentX;

    private int state; //current animation state
    private boolean frozen;
    private boolean done;
    private int linkFrame;
    private int flags; //flags accumulated by applyFlag
    // </editor-fold>

    public Bubble(int type, int x, int y)
    {
        // <editor-fold defaultstate="collapsed" desc=" PUSH BUBBLE ">
        if (type < 0 || type > 10)
        {
            // Types outside 0..10 are replaced by GameCanvas.randomInt(0, 3).
            type = GameCanvas.randomInt(0, 3);
        }
        this.type = type;
        init(type, x, y);
        // </editor-fold>
    }

    public Bubble(int min, int max, int x, int y)
    {
        // <editor-fold defaultstate="collapsed" desc=" CREATE BUBBLE ">
        //creates a bubble of random type
        this.type = GameCanvas.randomInt(min, max);
        init(this.type, x, y);
        // </editor-fold>
    }

    private void init(int type, int x, int y)
    {
        // <editor-fold defaultstate="collapsed" desc=" INIT ">
        this.type = type;
        // The type indexes ImageNames.names for both the image and the animation file.
        anim = new Sprite(this.type, ImageNames.names[this.type] + ".png", ImageNames.names[this.type] + ".anu", x, y, ImageNames.nameCount);
        anim.setFrame(state = 0);
        // Each bubble starts at its own offset from randomInt(0, frameWidth - 1).
        anim.setFrameOffset(GameCanvas.randomInt(0, anim.getFrameWidth() - 1));
        this.targetX = x;
        this.targetY = y;
        this.frozen = false;
        // done starts true, so the first setTargetY copies targetY into currentY. Until then
        // currentY stays 0.
        this.done = true;
        this.flags = 0;
        linkFrame = state;
        currentX = x;
        // </editor-fold>
    }

    public final int getTargetY()
    {
        return targetY;
    }

    public final void setTargetY(int y)
    {
        // <editor-fold defaultstate="collapsed" desc=" SET TARGET Y ">
        if (done == true)
        {
            currentY = this.targetY;
        }

        targetY = y;

        anim.setY(currentY);

        done = false;
        // </editor-fold>
    }

    /**
     * Loads the sprite image of this bubble's type
     */
    public final void loadImage()
    {
        anim.reset();
        // imageLoaded must exist and hold more than type entries before any bubble loads its image.
        imageLoaded[type] = 1;
    }

    /**
     * Paints a bubble.
     */
    public final void paint(Graphics g)
    {
        // <editor-fold defaultstate="collapsed" desc=" PAINT ">
        if ((anim.getY() + 30) < 0)
        {
            return;
        }
        anim.draw(g);
        // </editor-fold>

    }

    /**
     * State updater
     * @param attraction boolean that turns on the attraction effect
     */
    public final void update(boolean attraction)
    {
        // The arrival check comes before the step, so an overshoot is clamped one call later.
        // Example: from 98 toward 100, the step gives 102 and the next call sets exactly 100 and
        // state 0.
        if (!done)
        {
            // A falling bubble is held in state 5.
            if (state != 5)
            {
                setState(5);
            }
            if (currentY >= targetY)
            {
                currentY = targetY;
                done = true;
                anim.setY(targetY);
                setState(0);
                return;
            }
            else
            {
                currentY += 4;
                anim.setY(currentY);
                // When the state 5 animation has finished, the frame is not advanced.
                if (anim.isFinished())
                {
                    return;
                }
            }
        }
        else
        {
            if (!frozen)
            {
                if (attraction)
                {
                    // Under attraction, states 0, 1, 2 and 4 switch to 3. State 3 moves to 6 once
                    // its animation ends. States 5 and 6 are left as they are.
                    switch (state)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            setState(3);
                            break;
                        case 3:
                            if (anim.isFinished())
                            {
                                setState(6);
                            }
                            break;
                    }
                }
                else
                {
                    switch (state)
                    {
                        //Here goes the code for blinking
                        case 0:
                            // Only 1 or 2 out of the randomInt(0, 1000) range starts state 1 or
                            // state 2. Any other value keeps state 0.
                            int prob = GameCanvas.randomInt(0, 1000);
                            if (prob == 1)
                            {
                                setState(1);
                            }
                            else
                            {
                                if (prob == 2)
                                {
                                    setState(2);
                                }
                            }
                            break;
                        case 1:
                        case 2:
                            if (anim.isFinished())
                            {
                                setState(0);
                            }
                            break;
                        case 3:
                            if (anim.isFinished())
                            {
                                setState(0);
                            }
                            break;
                        case 4:
                            setState(0);
                            break;
                        case 6:
                            setState(0);
                            break;
                    }
                }
            }
            else
            {
                // A frozen, settled bubble returns before advance, so its frame stays still.
                return;
            }
        }
        anim.advance();
    }

    public final void move()
    {
        if ((type != 6) && (type != 5) && (type != 3))
        {
            switch (state)
            {
                //Here goes the code for blinking
                case 0:
                    // Blinking here draws from randomInt(0, 200), a much smaller range than update
                    // uses.
                    int prob = GameCanvas.randomInt(0, 200);
                    if (prob == 1)
                    {
                        setState(1);
                    }
                    else
                    {
                        if (prob == 2)
                        {
                            setState(2);
                        }
                    }
                    break;
                case 1:
                case 2:
                    if (anim.isFinished())
                    {
                        setState(0);
                    }
                    break;
            }
        }
        else
        {
            // The sprite is placed at the position from the previous call before this call's step.
            anim.setX(currentX);
            anim.setY(currentY);
            if (currentX < targetX)
            {
                currentX++;
            }
            else
            {
                if (currentX > targetX)
                {
                    currentX--;
                }
                else
                {
                    // When currentX reaches targetX, a new random target in randomInt(0,
                    // screenWidth) makes the bubble wander.
                    targetX = GameCanvas.randomInt(0, GameCanvas.screenWidth);
                }
            }
            if (currentY < targetY)
            {
                currentY += 1;
            }
            else
            {
                if (currentY > targetY)
                {
                    currentY -= 1;
                }
                else
                {
                    // New vertical targets come from randomInt(0, centerY), so the drift stays in
                    // the top part of the screen.
                    targetY = GameCanvas.randomInt(0, GameCanvas.centerY);
                }
            }
        }
        anim.advance();
    }

    public final int getType()
    {
        return type;
    }

    /**
     * Flag 0 adds no bit to flags, but it can still set state 4 and reapply the frame offset,
     * depending on linkFrame.
     */
    public final int freeze()
    {
        frozen = true;
        applyFlag(0);
        return type;
    }

    public final void reset()
    {
        // Clears freeze and flags so applyFlag accepts bits again. The state and the sprite's
        // frame offset are left as they are.
        frozen = false;
        done = true;
        flags = 0;
        linkFrame = 0;
    }

    public final boolean isDone()
    {
        return done;
    }

    /**
     * ORs a flag bit into flags and returns true when the state was updated. It returns false with
     * no change when linkFrame is 5..10, or when linkFrame is 1..4 and the bit equals flags.
     * Example: flags 1 plus bit 2 gives flags 3 and linkFrame 5, so further flags are refused.
     */
    public final boolean applyFlag(int stateFlag)
    {
        // <editor-fold defaultstate="collapsed" desc=" APPLY FLAG ">
        switch (linkFrame)
        {
            case 0:
                // With no flag held, any bit is accepted. A bit of 0 keeps flags and linkFrame at
                // 0.
                flags |= stateFlag;
                updateLinkFrame();
                break;
            case 1:
            case 2:
            case 3:
            case 4:

                // Only a repeat of the single held bit is refused. Example: flags 1 with bit 1
                // returns false, while bit 4 gives flags 5 and linkFrame 6.
                if (stateFlag == flags)
                {
                    return false;
                }
                flags |= stateFlag;
                updateLinkFrame();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return false;
        }
        setState(4);

        anim.setFrameOffset(linkFrame);

        return true;
        // </editor-fold>
    }

    private void updateLinkFrame()
    {
        // <editor-fold defaultstate="collapsed" desc=" UPDATE STATE ">
        //maps the flag combination to a frame offset
        switch (flags)
        {
            case 0:
                linkFrame = 0;
                break;
            case 1:
                linkFrame = 1;
                break;
            case 2:
                linkFrame = 2;
                break;
            case 3:
                linkFrame = 5;
                break;
            case 4:
                linkFrame = 3;
                break;
            case 5:
                linkFrame = 6;
                break;
            case 6:
                linkFrame = 8;
                break;
            case 8:
                linkFrame = 4;
                break;
            case 9:
                linkFrame = 7;
                break;
            case 10:
                linkFrame = 10;
                break;
            case 12:
                linkFrame = 9;
                break;
        }
        setState(4);

        anim.setFrameOffset(linkFrame);
        // </editor-fold>
    }

    public final void setState(int state)
    {
        // The sprite frame is set together with the state, so they always match.
        this.state = state;
        anim.setFrame(this.state);
    }

    public final void release()
    {
        // After release, every other method that touches anim would throw, so this must be the
        // last call on the bubble.
        anim = null;
    }
}
