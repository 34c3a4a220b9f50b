package javax.microedition.m3g;

/**
 * Stand-in for the phone's M3G renderer, drawing nothing: it only keeps the orientation, as a
 * unit quaternion, and the translation it is given.
 */
public abstract class Transformable extends Object3D {
    private float qx, qy, qz, qw = 1.0f;
    private float tx, ty, tz;

    public void setOrientation(float angle, float ax, float ay, float az) {
        float[] r = rotation(angle, ax, ay, az);
        qx = r[0];
        qy = r[1];
        qz = r[2];
        qw = r[3];
    }

    // M3G multiplies the new rotation in from the left here and from the right in postRotate.
    public void preRotate(float angle, float ax, float ay, float az) {
        float[] r = rotation(angle, ax, ay, az);
        multiply(r[0], r[1], r[2], r[3], qx, qy, qz, qw);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = rotation(angle, ax, ay, az);
        multiply(qx, qy, qz, qw, r[0], r[1], r[2], r[3]);
    }

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    // Angle in degrees about the axis, which need not be of unit length.
    private static float[] rotation(float angle, float ax, float ay, float az) {
        double half = Math.toRadians(angle) / 2.0;
        // A zero axis gives NaN here, while M3G throws IllegalArgumentException for it unless the
        // angle is zero.
        double s = Math.sin(half) / Math.sqrt(ax * ax + ay * ay + az * az);
        return new float[] {(float) (ax * s), (float) (ay * s), (float) (az * s),
                (float) Math.cos(half)};
    }

    // Stores the product a * b as the orientation.
    private void multiply(float ax, float ay, float az, float aw,
                          float bx, float by, float bz, float bw) {
        qx = aw * bx + ax * bw + ay * bz - az * by;
        qy = aw * by - ax * bz + ay * bw + az * bx;
        qz = aw * bz + ax * by - ay * bx + az * bw;
        qw = aw * bw - ax * bx - ay * by - az * bz;
    }
}
