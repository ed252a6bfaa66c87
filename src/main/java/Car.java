/**
 * Runs one car through a level, one handle() call per game tick. The shadow flag makes it a copy
 * that never resets the canvas, never records input, never crashes and never finishes the level.
 * setState, setSpeedState and setTurn set what the car intends to do. handle() then counts down
 * crash, skid and jump timers, applies speed and steering, and samples canvas.levelData to start a
 * crash, skid, water crash or jump. It shares canvas.lives, canvas.levelData and canvas.random
 * with the canvas. A car must be put into STATE_RUN through setState before input has any effect.
 */
public class Car {
    private SpeedsterCanvas canvas;
    public static final int STATE_INIT = 0;
    public static final int STATE_RUN = 1;
    public static final int STATE_CRASH = 2;
    public static final int STATE_WATER = 3;
    public static final int STATE_UNCONTROL = 4;
    public static final int STATE_JUMP = 5;

    public static final int STATE_FINISH = 6;
    private int state;
    public static final int MAX_SPEED = 4;
    private int speed;
    public static final int NO_SPEED = 0;
    public static final int SPEED_UP = 1;
    public static final int SPEED_DOWN = 2;
    private int speedState;
    public static final int SPEED_DELAY = 3;
    private int speedDelay;
    public static final int NO_TURN = 0;
    public static final int TURN_LEFT = 1;
    public static final int TURN_RIGHT = 2;
    private int turn;
    private int x;
    private int y;
    private int h;
    public static final int CRASH_DELAY = 55;
    /**
     * getCrashFrame moves one entry along this table every 4 ticks of the crash countdown.
     */
    public static final int[] CRASH_FRAMES = { 0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4 };
    private int crashDelay;
    public static final int UNCONTROL_DELAY = 30;
    private int unControlDelay;
    public static final int JUMP_DELAY = 30;
    private int jumpDelay;
    /**
     * While set, crash() and waterCrash() return without doing anything.
     */
    private boolean unDead;
    /**
     * Lateral position saved when a skid starts; the skid drifts within 8 of it, and y is put back
     * to it when the skid ends.
     */
    private int beforeOilY;
    private boolean shadow;

    public Car(SpeedsterCanvas canvas, boolean shadow) {
        this.canvas = canvas;
        this.shadow = shadow;
    }

    public Car(SpeedsterCanvas canvas) {
        this(canvas, false);
    }

    /**
     * Leaves the car in STATE_INIT, which handle() does not move, so setState(STATE_RUN) is needed
     * afterwards.
     */
    public void init() {
        state = STATE_INIT;
        x = 0;
        y = 0;
        h = 0;
        speed = NO_SPEED;
        speedState = NO_SPEED;
        speedDelay = 0;
        turn = NO_TURN;
        if (!shadow)
            canvas.init();
        unDead = false;
    }

    public void changeUnDead() {
        unDead = !unDead;
    }

    public boolean getUnDead() {
        return unDead;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSpeedState(int speedState) {
        if (state == STATE_RUN) {
            this.speedState = speedState;
            // Setting the delay to SPEED_DELAY makes the next handle() tick change speed at once:
            // it goes 3 to 4, which is over 3, so speed changes and the delay restarts at 0. Later
            // changes come every 4 ticks.
            speedDelay = SPEED_DELAY;
            if (!shadow)
                canvas.saveState(speedState);
        }
    }

    public void setTurn(int turn) {
        if (state == STATE_RUN) {
            // A standing car ignores left and right, but NO_TURN is always taken.
            if (turn == NO_TURN || speed > 0)
                this.turn = turn;
            // Turn codes are recorded as 3, 4 and 5, so they never clash with speed codes 0 to 2.
            // They are recorded even when the turn itself was ignored.
            if (!shadow)
                canvas.saveState(turn + SPEED_DOWN + 1);
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getH() {
        return h;
    }

    public int getState() {
        return state;
    }

    public int getFrame() {
        if (turn == Car.TURN_LEFT)
            return 0;
        else if (turn == Car.TURN_RIGHT)
            return 2;
        else
            return 1;
    }

    /**
     * Example: crashDelay 15 gives (55-15)/4 = 10, the last index, which holds 4. crashDelay 0
     * gives 13, which is clamped to 10.
     */
    public int getCrashFrame() {
        int crashFrame = (CRASH_DELAY - crashDelay) / 4;
        if (crashFrame >= CRASH_FRAMES.length)
            crashFrame = CRASH_FRAMES.length - 1;
        return CRASH_FRAMES[crashFrame];
    }

    public int getWheelFrame() {
        if (turn == Car.TURN_LEFT)
            return 2;
        else if (turn == Car.TURN_RIGHT)
            return 0;
        else
            return 1;
    }

    public int getScore() {
        // Integer division floors first, so the score rises by 5 only for each whole block
        // travelled.
        return x / SpeedsterCanvas.BLOCK_SIZE * 5;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * Starts the 55-tick crash countdown, with vibration and sound 2. It does nothing when unDead,
     * for a shadow car, or while the canvas is in MODE_SAVE.
     */
    public void crash() {
        if (unDead)
            return;
        if (shadow)
            return;
        if (canvas.getMode() == SpeedsterCanvas.MODE_SAVE)
            return;
        state = STATE_CRASH;
        crashDelay = CRASH_DELAY;
        canvas.midlet.makeVibra();
        canvas.midlet.playSound(2);
    }

    /**
     * Same countdown as crash(), but with no vibration or sound, no MODE_SAVE check, and a 5 px
     * push forward.
     */
    public void waterCrash() {
        if (unDead)
            return;
        if (shadow)
            return;
        state = STATE_WATER;
        crashDelay = CRASH_DELAY;
        x += 5;
    }

    public void unControl() {
        beforeOilY = y;
        state = STATE_UNCONTROL;
        unControlDelay = UNCONTROL_DELAY;
    }

    /**
     * Over the 29 moving ticks, h rises by 1 on each of the first five ticks (jumpDelay 29 to 25)
     * to reach 5. It falls by 1 on each of the last five (5 to 1), so it is back at 0 when the
     * jump ends.
     */
    public void jump() {
        state = STATE_JUMP;
        jumpDelay = JUMP_DELAY;
        h = 0;
    }

    public void handle() {
        int tileX;
        int tileY;
        int tileXa;
        int tileYa;
        int tileXb;
        int tileYb;
        byte tile;
        byte tilea;
        byte tileb;

        // When the countdown runs out a life is lost. The game ends at zero lives; otherwise
        // init() puts the car back at x 0 in STATE_INIT.
        if (state == STATE_CRASH || state == STATE_WATER) {
            crashDelay--;
            if (crashDelay <= 0) {
                canvas.lives--;
                if (canvas.lives == 0)
                    canvas.gameOver();
                else
                    init();
            }
            return;
        }

        if (state == STATE_UNCONTROL) {
            if (--unControlDelay <= 0) {
                state = STATE_RUN;
                y = beforeOilY;
            } else {
                x += speed * 2;
                // Java's % keeps the sign of the dividend, so each tick adds a drift of -2 to 2.
                // It is clamped to within 8 of beforeOilY and then to the road limits of plus or
                // minus 36.
                y += canvas.random.nextInt() % 3;
                if (y < beforeOilY - 8)
                    y = beforeOilY - 8;
                if (y > beforeOilY + 8)
                    y = beforeOilY + 8;
                if (y > 36)
                    y = 36;
                if (y < -36)
                    y = -36;
            }
        }

        // No tile checks run in STATE_JUMP, so the car passes over whatever lies below while
        // airborne.
        if (state == STATE_JUMP) {
            if (--jumpDelay <= 0) {
                state = STATE_RUN;
            } else {
                x += speed * 2;
                if (JUMP_DELAY - jumpDelay < 6)
                    h++;
                if (jumpDelay < 6)
                    h--;
            }
        }

        if (state == STATE_RUN) {
            // Speed changes by one step every 4 ticks, from 0 up to MAX_SPEED. Since x moves 2 per
            // speed unit, the car covers at most 8 px per tick.
            if (speedState == SPEED_UP && speed < MAX_SPEED) {
                speedDelay++;
                if (speedDelay > SPEED_DELAY) {
                    speedDelay = 0;
                    speed++;
                }
            }

            if (speedState == SPEED_DOWN && speed > 0) {
                speedDelay++;
                if (speedDelay > SPEED_DELAY) {
                    speedDelay = 0;
                    speed--;
                }
            }

            // A turn moves the car 4 per tick until setTurn(NO_TURN) or the road edge, where it
            // stops and the turn is cleared.
            if (turn == TURN_LEFT) {
                y -= 4;
                if (y < -36) {
                    y = -36;
                    turn = NO_TURN;
                }
            }

            if (turn == TURN_RIGHT) {
                y += 4;
                if (y > 36) {
                    y = 36;
                    turn = NO_TURN;
                }
            }

            x += speed * 2;
        }

        if (state == STATE_RUN || state == STATE_UNCONTROL) {
            // tile under the car, plus the tiles at both of its sides a bit further back
            tileX = x / SpeedsterCanvas.BLOCK_SIZE + 1;
            // Lanes by y: over 15 is row 0, under -15 is row 2, and anything else is row 1.
            tileY = 1;
            if (y > 15)
                tileY = 0;
            else if (y < -15)
                tileY = 2;

            // Two more samples are taken 10 px behind the car at y+8 and y-8. Example: y 10 gives
            // y+8 = 18 (row 0) and y-8 = 2 (row 1).
            tileXa = (x - 10) / SpeedsterCanvas.BLOCK_SIZE + 1;
            tileYa = 1;
            tileYb = 1;
            if (y + 8 > 15)
                tileYa = 0;
            else if (y + 8 < -15)
                tileYa = 2;
            if (y - 8 > 15)
                tileYb = 0;
            else if (y - 8 < -15)
                tileYb = 2;

            tile = tilea = tileb = 0;
            // A read that fails, for example past either end of the level, leaves that tile at 0,
            // which counts as empty.
            try {
                tile = canvas.levelData[tileX][tileY];
                tilea = canvas.levelData[tileXa][tileYa];
                tileb = canvas.levelData[tileXa][tileYb];
            } catch (Exception e) {
            }
            // When the centre tile is empty, the side samples stand in for it, so these tile
            // checks also cover both flanks.
            if (tile == 0 && tilea > 0)
                tile = tilea;
            if (tile == 0 && tileb > 0)
                tile = tileb;

            if (tile == 4 || tile == 5 || tile == 14 || tile == 15
                    || (tile >= 31 && tile <= 35)) {
                crash();
                return;
            }

            // Skipping this while already skidding keeps the skid timer from restarting on every
            // tick spent on the tile.
            if (tile == 36 && state != STATE_UNCONTROL) {
                unControl();
                return;
            }

            // These side tiles crash the car only once y passes 31, 26 or 21. The tileb checks
            // below mirror this with negative limits.
            if ((tilea == 1 || tilea == 8) && y > 31) {
                crash();
                return;
            }

            if ((tilea == 2 || tilea == 7) && y > 26) {
                crash();
                return;
            }

            if ((tilea == 3 || tilea == 6) && y > 21) {
                crash();
                return;
            }

            if ((tileb == 11 || tileb == 18) && y < -31) {
                crash();
                return;
            }

            if ((tileb == 12 || tileb == 17) && y < -26) {
                crash();
                return;
            }

            if ((tileb == 13 || tileb == 16) && y < -21) {
                crash();
                return;
            }

            // Water needs only one side sample, but a jump needs both.
            if (tilea == 43 || tileb == 43) {
                waterCrash();
                return;
            }

            if (tilea == 44 && tileb == 44) {
                jump();
                return;
            }
        }

        // Runs in every state that reaches here. The state check makes levelUp fire only once, on
        // the tick the car passes 10 px beyond the level width.
        if (x > canvas.getLevelWidth() + 10) {
            if (state != STATE_FINISH && !shadow) {
                state = STATE_FINISH;
                canvas.levelUp();
            }
        }
    }
}
