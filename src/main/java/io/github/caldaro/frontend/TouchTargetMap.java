/*
 * Converts touch positions between a 960x544 Vita canvas and a screen where that canvas is scaled
 * uniformly and centered between letterbox bars. Forward methods map canvas fractions to screen
 * fractions or pixels. Reverse methods project screen values back and clamp them to [0, 1], while
 * inside reports whether a point lies on the drawn canvas.
 */
package io.github.caldaro.frontend;

public final class TouchTargetMap {
  // Clamps a normalized coordinate to [0, 1]; non-finite values map to the center.
  public static float safe(float value) {
    return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0.5f;
  }

  /**
   * Uses the smaller axis ratio so the whole canvas fits. For example, 1920x1080 gives min(2,
   * 1.985) ≈ 1.985, leaving bars of about 7 pixels on the left and right. Extents below 1 count as
   * 1.
   */
  static float scale(float width, float height) {
    return Math.min(
        Math.max(1f, width) / 960f,
        Math.max(1f, height) / 544f);
  }

  /**
   * Distance from the first pixel to the last, kept at least 1 so that extents of 1 or less never
   * cause a division by zero.
   */
  private static float pixelSpan(float extent) {
    return Math.max(1f, extent - 1f);
  }

  static float normalize(float value, float extent) {
    return value / pixelSpan(extent);
  }

  public static float screenX(float vitaX, float width, float height) {
    float scale = scale(width, height);
    float left = (width - 960f * scale) / 2f;
    return (left + safe(vitaX) * 960f * scale) / Math.max(1f, width);
  }

  public static float screenY(float vitaY, float width, float height) {
    float scale = scale(width, height);
    float top = (height - 544f * scale) / 2f;
    return (top + safe(vitaY) * 544f * scale) / Math.max(1f, height);
  }

  public static float vitaX(float screenX, float width, float height) {
    // Screen coordinates may lie outside the letterboxed Vita canvas, so the
    // projected value is clamped to [0, 1].
    return safe(rawVitaX(screenX, width, height));
  }

  public static float vitaY(float screenY, float width, float height) {
    return safe(rawVitaY(screenY, width, height));
  }

  /**
   * Multiplying by width - 1 places the result on pixel positions 0 through width - 1.
   */
  static float pixelX(float vitaX, float width, float height) {
    return screenX(vitaX, width, height) * pixelSpan(width);
  }

  static float pixelY(float vitaY, float width, float height) {
    return screenY(vitaY, width, height) * pixelSpan(height);
  }

  static boolean inside(float screenX, float screenY, float width, float height) {
    float rawX = rawVitaX(screenX, width, height);
    float rawY = rawVitaY(screenY, width, height);
    // This tolerance keeps points that fall exactly on an edge from being rejected because of
    // float rounding.
    float epsilon = 0.000001f;
    return rawX >= -epsilon && rawX <= 1f + epsilon
        && rawY >= -epsilon && rawY <= 1f + epsilon;
  }

  private static float rawVitaX(float screenX, float width, float height) {
    float scale = scale(width, height);
    // Rescales the input by width / (width - 1) through normalize before measuring the offset from
    // the left bar.
    float pixel = normalize(screenX, width) * width;
    float drawnWidth = 960f * scale;
    float left = (width - drawnWidth) / 2f;
    return (pixel - left) / drawnWidth;
  }

  private static float rawVitaY(float screenY, float width, float height) {
    float scale = scale(width, height);
    float pixel = normalize(screenY, height) * height;
    float drawnHeight = 544f * scale;
    float top = (height - drawnHeight) / 2f;
    return (pixel - top) / drawnHeight;
  }
}
