package net.cyvovia.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view about the vertical axis through the pivot (centerX, centerY), from fromDegrees to
 * toDegrees, with a 3D perspective.
 */
public class Flip3dAnimation extends Animation {
  private final float fromDegrees;
  private final float toDegrees;
  private final float centerX;
  private final float centerY;
  // Made at once as well as in initialize: a close transition runs on a view its parent has
  // already removed, and a host may step that animation before initializing it.
  private Camera camera = new Camera();

  public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
    this.fromDegrees = fromDegrees;
    this.toDegrees = toDegrees;
    this.centerX = centerX;
    this.centerY = centerY;
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);
    camera = new Camera();
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // interpolatedTime runs from 0 to 1, so a flip from 0 to 90 degrees is at 45 degrees halfway
    // through.
    float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
    Matrix matrix = t.getMatrix();

    // The camera is reused for every frame; save and restore keep one frame's rotation from adding
    // onto the last one's.
    camera.save();
    camera.rotateY(degrees);
    camera.getMatrix(matrix);
    camera.restore();

    // Rotate about the pivot rather than the view's top-left corner.
    matrix.preTranslate(-centerX, -centerY);
    // The pre-translation applies before the rotation and the post-translation after it, so both
    // are needed to keep the pivot fixed.
    matrix.postTranslate(centerX, centerY);
  }
}
