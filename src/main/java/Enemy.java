/**
 * Moves one hazard placed on a level tile and crashes the player car on contact. Each enemy waits,
 * inactive, until the car is within one canvas width. Types 0 to 3 then move along x and drop out
 * when they reach a non-empty tile; types 4 and 5 move along y and drop out beyond a distance of
 * 60. Contact compares centre distances with half the summed image sizes, using only a fifth of
 * the car's height. Type 3 also carries two boxes, and the second may be released to become a
 * standing hazard.
 */
public class Enemy {
    private SpeedsterCanvas canvas;
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_DROP = 2;
    private int state;
    public static final int TYPE_COUNT = 6;
    private int type;
    /**
     * Types 0 to 3 move 2×SPEED along x per tick, and types 4 and 5 move SPEED along y, so type 5
     * moves toward lower y.
     */
    public static final int[] SPEED = { 2, 2, 3, 3, 2, -2 };
    private int x;
    private int y;
    private int initX;
    private int initY;
    /**
     * Used only for type 3. boxType 0 means the box moves with the enemy; 1 means it was released
     * and stays where it was.
     */
    public int[] boxX = new int[2];
    public int[] boxY = new int[2];
    public int[] boxType = new int[2];

    public Enemy(SpeedsterCanvas canvas, int type, int tileX, int tileY) {
        this.canvas = canvas;
        this.type = type;

        // Rows map to y as in Car: row 0 is 31, row 2 is -31, and any other row is 0. Types 4 and
        // 5 are then shifted off that point.
        initX = tileX * SpeedsterCanvas.BLOCK_SIZE + 15;
        initY = 0;
        if (tileY == 0)
            initY = 31;
        if (tileY == 2)
            initY = -31;
        if (type == 4) {
            initX -= 4;
            initY -= 12;
        }
        if (type == 5) {
            initX -= 9;
            initY += 12;
        }
    }

    public void init() {
        x = initX;
        y = initY;
        state = STATE_INACTIVE;
        boxX[0] = x;
        boxX[1] = x - 13;
        boxY[0] = y - 1;
        boxY[1] = y - 1;
        boxType[0] = 0;
        boxType[1] = 0;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public void handle() {
        // Activation happens once and is never undone.
        if (state == STATE_INACTIVE)
            if (Math.abs(getX() - canvas.car.getX()) < canvas.getWidth())
                state = STATE_ACTIVE;

        // TYPE_COUNT - 2 is 4, so this branch covers types 0 to 3.
        if (state == STATE_ACTIVE && type < TYPE_COUNT - 2) {
            x += SPEED[type] * 2;
            int tileX = x / SpeedsterCanvas.BLOCK_SIZE + 1;
            int tileY = 1;
            if (y > 15)
                tileY = 0;
            else if (y < -15)
                tileY = 2;
            // A failed read leaves tile 0, so the enemy keeps moving past the level data.
            byte tile = 0;
            try {
                tile = canvas.levelData[tileX][tileY];
            } catch (Exception e) {
            }
            if (tile > 0) {
                state = STATE_DROP;
            } else {
                // The released box is checked only when the enemy itself is not touching the car.
                if (Math
                        .abs(x - canvas.car.getX()) < (canvas.imCar.getWidth() + canvas.imEnemy[type]
                        .getWidth())
                        / 2
                        && Math.abs(y - canvas.car.getY()) < (canvas.imCar
                        .getHeight()
                        / 5 + canvas.imEnemy[type].getHeight())
                        / 2)
                    canvas.car.crash();
                else if (type == 3 && boxType[1] == 1) {
                    if (Math.abs(boxX[1] - canvas.car.getX()) < (canvas.imCar
                            .getWidth() + canvas.imBox.getWidth()) / 2
                            && Math.abs(boxY[1] - canvas.car.getY()) < (canvas.imCar
                            .getHeight()
                            / 5 + canvas.imBox.getHeight()) / 2)
                        canvas.car.crash();
                }
            }
            // Carried boxes follow the enemy. Box 1 is released only within half a canvas width of
            // the car, when the random remainder is 0.
            if (type == 3) {
                for (int i = 0; i < boxType.length; i++)
                    if (boxType[i] == 0) {
                        boxX[i] += SPEED[type] * 2;
                        boxY[i] = y - 1;
                        if (i == 1 && Math.abs(getX() - canvas.car.getX()) < canvas.getWidth() / 2
                                && canvas.random.nextInt() % 5 == 0)
                            boxType[i] = 1;
                    }
            }
        }

        // Vertical types never read level tiles; only distance drops them.
        if (state == STATE_ACTIVE && type >= TYPE_COUNT - 2) {
            y += SPEED[type];
            if (Math.abs(y) > 60)
                state = STATE_DROP;
            else if (Math.abs(x - canvas.car.getX()) < (canvas.imCar.getWidth() + canvas.imEnemy[type].getWidth()) / 2
                    && Math.abs(y - canvas.car.getY()) < (canvas.imCar.getHeight() / 5 + canvas.imEnemy[type].getHeight()) / 2)
                canvas.car.crash();
        }
    }
}
