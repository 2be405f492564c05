/**
 * Physics and state tracking for a single racing car.
 */
class CarPhysics {

    static final int DEFAULT_GEAR = 1;
    /**
     * Percentages of speedFactor reached in each gear; index 0 pads the table so that gearIndex 1
     * to 6 can be used directly.
     */
    static final int[] GEAR_THRESHOLDS = {0, 16, 30, 55, 75, 90, 100};
    static final int IDLE_RPM = 800;

    RaceCanvas game;
    boolean active, finished;
    int carIndex;
    int objectIndex;
    int posX, posY;
    int lap;
    int place;
    int torque;
    /**
     * Fixed-point value with 8 fraction bits; 150<<8<<2 equals 600<<8.
     */
    int speedFactor = 150 << 8 << 2;
    int gearIndex = DEFAULT_GEAR;
    int speed;
    int maxSpeed = 6500;
    int steerAccumulator;
    int steerRate;
    int traction = 8192;
    int braking = 2048;
    int maxTurn = 4096;
    int heading;
    int lastHeading;
    long flags;
    int mismatchCount;
    boolean[] passed;

    CarPhysics(RaceCanvas engine, int index, int group) {
        carIndex = index;
        game = engine;
        objectIndex = engine.addObject(group, 0, 0, 0);
        passed = new boolean[engine.carCount];
        reset();
    }

    void reset() {
        posX = 0;
        posY = 0;
        lap = 1;
        active = false;
    }

    void setFlags(long flag) {
        if (finished || game.finishDelay > 0) {
            // Once the car has finished, or during the finish delay, the input is replaced by KEY_8,
            // which update treats as braking.
            flag = RaceCanvas.KEY_8;
        }
        this.flags = flag;
    }

    /**
     * Sets the speed factor from how many of the three entries differ
     * between the two arrays; each mismatch lowers it.
     *
     * @param newDistribution the entries to compare, or null for random ones
     */
    void updateSpeedFactor(int[] newDistribution, int[] currentDistribution) {
        if (newDistribution == null) {
            newDistribution = new int[]{
                GameMidlet.random(3),
                GameMidlet.random(3),
                GameMidlet.random(3)};
        }

        // Count mismatching entries
        mismatchCount = 0;
        for (int i = 0; i < 3; i++) {
            if (newDistribution[i] != currentDistribution[i]) {
                mismatchCount++;
            }
        }
        // More mismatches = lower speed factor
        speedFactor = (400 - mismatchCount * 30) << 8;
    }

    void computeFlags() {
        if (finished && posY > 512<<4) {
            flags = RaceCanvas.KEY_8;
            return;
        }

        // Positions are halved before the lookup; the heading is kept as a 16-bit angle.
        int trackAngle = game.segmentInfo(posY >> 1) & 0xffff;
        int angleDiff = game.angleDifference(trackAngle + (posX >> 1), heading);
        flags = 0;
        if (angleDiff > 512 && angleDiff / 2 > steerRate) {
            flags |= RaceCanvas.KEY_6;
        } else if (angleDiff < -512 && angleDiff / 2 < steerRate) {
            flags |= RaceCanvas.KEY_4;
        }
    }

    void update(int tickDelta) {
        // Get track heading at current position
        int trackHeading = game.segmentInfo(posY >> 1) & 0xffff;


        // Update steer rate based on input flags
        if ((flags & (RaceCanvas.KEY_1 | RaceCanvas.KEY_4 | RaceCanvas.KEY_7)) != 0) {
            steerRate = Math.min(500 << 2,
                    steerRate + tickDelta * 4);
        } else if ((flags & (RaceCanvas.KEY_3 | RaceCanvas.KEY_6 | RaceCanvas.KEY_9)) != 0) {
            steerRate = Math.max(-500 << 2,
                    steerRate - tickDelta * 4);
        } else if (steerRate < 0) {
            steerRate = Math.min(0, steerRate + tickDelta * 4); // steer return
        } else if (steerRate > 0) {
            steerRate = Math.max(0, steerRate - tickDelta * 4); // steer return
        }

        // Turn only while not locked against the track direction
        int lockRange = 9216;
        int steerOffset = game.angleDifference(trackHeading, steerAccumulator);

        // The car can always steer back toward the track, but not further once it is more than
        // lockRange off the track heading.
        if ((steerOffset > -lockRange || steerRate > 0)
                && (steerOffset < lockRange || steerRate < 0)) {
            steerAccumulator += steerRate * tickDelta * (torque >> 8) / (60
                    * (speedFactor >> 8));
        }

        heading = steerAccumulator;

        // Update position based on speed and the angle relative to the track
        int direction = (heading - trackHeading) >> 8;
        int sideSpeed = game.sineTable[direction & 0xff] * torque >> 15;
        int forwardSpeed = game.sineTable[(direction + 64) & 0xff] * torque >> 14;
        posX -= sideSpeed * tickDelta / 60;
        posY += forwardSpeed * tickDelta / 60;

        lastHeading = heading;

        // Check for collisions with other cars
        boolean collided = false;
        for (int i = 0; i < game.carCount; i++) {
            CarPhysics other = game.cars[i];
            // passed marks a pair as resolved in both directions so that it is not bounced twice;
            // break limits each update to one collision.
            if (other != this && !passed[i] && !other.passed[carIndex]) {
                long dx = other.posX - posX;
                long dy = other.posY - posY;
                long distance2 = 1600 * 1600;
                long magnitude2 = dx * dx + dy * dy;
                // magnitude2 > 0 excludes cars at the same point, which would divide by zero
                // below.
                if (magnitude2 < distance2 && magnitude2 > 0) {
                    // Collision detected - apply physics
                    int otherTrackHeading = game.segmentInfo(other.posY >> 1) & 0xffff;
                    int angleDiff = other.heading - otherTrackHeading;
                    int otherDirection = angleDiff >> 8;
                    int otherSideSpeed = game.sineTable[otherDirection & 0xff] * other.torque >> 15;
                    int otherForwardSpeed = game.sineTable[(otherDirection + 64) & 0xff] * other.torque >> 14;

                    long dot = dx * sideSpeed + dy * forwardSpeed;
                    long otherDot = dx * otherSideSpeed + dy * otherForwardSpeed;
                    long mass = 1 * 1;
                    long mass1 = 1 * 1;

                    int newSideSpeed = (int) (sideSpeed
                            - dx * (dot - otherDot) * mass1 / (magnitude2 * mass));
                    int newForwardSpeed = (int) (forwardSpeed
                            - dy * (dot - otherDot) * mass1 / (magnitude2 * mass));
                    int otherNewSideSpeed = (int) (otherSideSpeed
                            - dx * (otherDot - dot) * mass / (magnitude2 * mass1));
                    int otherNewForwardSpeed = (int) (otherForwardSpeed
                            - dy * (otherDot - dot) * mass / (magnitude2 * mass1));

                    long newVelocity = game.distanceAndAngle(0, 0, newSideSpeed, newForwardSpeed);

                    // Pushes both cars apart in proportion to the overlap, (1600^2 - d^2) /
                    // 1600^2.
                    posX = (int) (posX
                            - dx * (distance2 - magnitude2) / distance2);
                    posY = (int) (posY
                            - dy * (distance2 - magnitude2) / distance2);
                    // distanceAndAngle packs the magnitude in the high 32 bits and the angle in the
                    // low 16 bits.
                    torque = ((int) (newVelocity >> 32)) << 8;
                    heading = ((int) (newVelocity & 65535)) + trackHeading;
                    passed[i] = true;

                    long otherNewVelocity = game.distanceAndAngle(0, 0, otherNewSideSpeed, otherNewForwardSpeed);
                    other.posX = (int) (other.posX
                            + dx * (distance2 - magnitude2) / distance2);
                    other.posY = (int) (other.posY
                            + dy * (distance2 - magnitude2) / distance2);
                    other.torque = ((int) (otherNewVelocity >> 32)) << 8;
                    other.heading = ((int) (otherNewVelocity & 65535)) + otherTrackHeading;
                    other.passed[carIndex] = true;

                    if (i == game.playerCar || carIndex == game.playerCar) {
                        collided = true;
                    }
                    break;
                }
            }
        }

        // Off the road: clamp to the edge and slow down
        if (posX < -4352 || posX > 4352) {
            posX = Math.max(-4608, Math.min(4608, posX));
            // Off the road, speed drops 3% per update until it reaches one fifth of maxSpeed.
            if (speed > maxSpeed / 5) {
                speed = speed * 97 / 100;
            }
            if (carIndex == game.playerCar) {
                game.setBounceAmplitude((speed << 8) / maxSpeed);
            }
        } else if (carIndex == game.playerCar) {
            game.setBounceAmplitude(0);
        }

        // Calculate acceleration/deceleration (nonlinear engine simulation)
        int acceleration;
        if ((flags & RaceCanvas.KEY_8) != 0 || (flags & RaceCanvas.KEY_7) != 0
                || (flags & RaceCanvas.KEY_9) != 0) {
            acceleration = -150 << 1; // braking
        } else {
            // Nonlinear acceleration based on gear, torque and mismatches
            int rpm = 300 + mismatchCount * 300 + gearIndex * 1500
                    + (torque >> 3);
            // Higher gears, more mismatches and more torque raise rpm and so reduce acceleration:
            // gear 1 at rest gives 800000/1800 = 444.
            acceleration = 800000 / rpm;

            // Gear shift down
            if (gearIndex > 1 && torque < speedFactor
                    * GEAR_THRESHOLDS[gearIndex - 1] / 150) {

                // Shifts down to a gear estimated from torque relative to speedFactor and rescales
                // speed so that torque stays continuous.
                gearIndex = 1 + torque * 3 / speedFactor;
                speed = (int) ((torque * 100L * maxSpeed)
                        / (speedFactor * GEAR_THRESHOLDS[gearIndex]));
            }
        }

        // Update speed with acceleration
        speed = Math.max(0, Math.min(maxSpeed, speed + acceleration * tickDelta / 60));

        // Update torque based on speed and gear
        torque = (int) ((long) speed * GEAR_THRESHOLDS[gearIndex] * speedFactor / (maxSpeed * 100));

        // Gear shift up
        if (gearIndex < 6 && speed > maxSpeed * 7 / 9) {
            gearIndex++;
            speed = (int) ((torque * 100L * maxSpeed)
                    / (speedFactor * GEAR_THRESHOLDS[gearIndex]));
        }

    }

}
