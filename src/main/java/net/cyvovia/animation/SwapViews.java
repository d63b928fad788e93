/*
 * Runnable that swaps which of two views is shown: it hides the first, shows and focuses the
 * second, then plays the given animation on the second with a decelerating curve, keeping its end
 * state.
 */
package net.cyvovia.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public final class SwapViews implements Runnable {
  private View view1, view2;
  private Animation animation;
  
  public SwapViews(Animation animation, View view1, View view2) {
    this.animation = animation;
    this.view1 = view1;
    this.view2 = view2;
  }
  
  public void run() {
    view1.setVisibility(View.GONE);
    view2.setVisibility(View.VISIBLE);
    view2.requestFocus();
    animation.setFillAfter(true);
    animation.setInterpolator(new DecelerateInterpolator());
    view2.startAnimation(animation);
  }
  
}
