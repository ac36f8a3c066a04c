package tv.tok;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stands in for the device's android.graphics.Camera (the graphics library's 3D camera), which
 * has no natives under Robolectric: translations only, projected from the camera's default place
 * 8 inches (576 px) in front of the screen, with y pointing up.
 */
@Implements(Camera.class)
public class ShadowGraphicsCamera {
    private final Deque<float[]> saved = new ArrayDeque<>();
    private float[] position = new float[3];

    @Implementation
    protected void save() {
        saved.push(position.clone());
    }

    @Implementation
    protected void restore() {
        position = saved.pop();
    }

    @Implementation
    protected void translate(float x, float y, float z) {
        position = new float[]{position[0] + x, position[1] + y, position[2] + z};
    }

    @Implementation
    protected void getMatrix(Matrix matrix) {
        float scale = 576f / (576f + position[2]);
        matrix.setScale(scale, scale);
        matrix.preTranslate(position[0], -position[1]);
    }
}
