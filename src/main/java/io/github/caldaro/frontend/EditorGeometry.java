/*
 * Places three circular editor tools around a window rectangle on the screen and returns their
 * centres and shared radius. It builds 17 candidate centres: 8 on an ellipse around the window,
 * clamped to the screen, and 9 on a 3x3 grid over the screen. For each of the three roles in turn
 * it picks the best candidate that keeps a minimum distance from the tools already placed. A
 * candidate clear of the window beats one that overlaps it, and ties are broken by a score of
 * distance from the window centre plus ring-order and grid penalties. Input that is not positive,
 * or too little room for all three tools, raises an exception.
 */
package io.github.caldaro.frontend;

/** Local editor-tool placement. */
public final class EditorGeometry {

    /**
     * Math.max is applied last, so if low exceeds high the result is low.
     */
    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Returns three tool positions and their radius as {@code {x0, y0, x1, y1, x2, y2, radius}}.
     */
    public static float[] tools(
            float windowLeft,
            float windowTop,
            float windowRight,
            float windowBottom,
            float screenWidth,
            float screenHeight,
            float density) {
        // Also rejects NaN, because every comparison with NaN is false.
        if (screenWidth <= 0f || screenHeight <= 0f || density <= 0f) {
            throw new IllegalArgumentException("Editor viewport and density must be positive");
        }
        // The inset is 2 dp, capped at a 36th of the shorter side; at density 3 on a 1080x2400
        // screen, min(6, 30) = 6.
        float edgeInset = Math.min(2f * density, Math.min(screenWidth, screenHeight) / 36f);
        // The radius is 22 dp, capped at a ninth of the shorter side; on the same screen, min(66,
        // 120) = 66.
        float smallToolRadius =
                Math.min(22f * density, Math.min(screenWidth, screenHeight) / 9f);
        float windowGap = 6f * density;
        float windowCenterX = (windowLeft + windowRight) / 2f;
        float windowCenterY = (windowTop + windowBottom) / 2f;

        // Candidates: eight points on a ring around the window, clamped to the screen, followed by
        // a 3x3 grid spread over the screen.
        float[][] candidates = new float[17][2];
        // Angles run from -90° in 45° steps, and y grows downward, so index 0 is above the window,
        // 2 to its right, 4 below it and 6 to its left; each axis uses its own half-size, so the
        // ring is an ellipse.
        for (int i = 0; i < 8; i++) {
            double angle = Math.toRadians(-90 + i * 45);
            candidates[i][0] =
                    clamp(
                            windowCenterX
                                    + ((windowRight - windowLeft) / 2f + smallToolRadius + windowGap)
                                            * (float) Math.cos(angle),
                            smallToolRadius + edgeInset,
                            screenWidth - smallToolRadius - edgeInset);
            candidates[i][1] =
                    clamp(
                            windowCenterY
                                    + ((windowBottom - windowTop) / 2f + smallToolRadius + windowGap)
                                            * (float) Math.sin(angle),
                            smallToolRadius + edgeInset,
                            screenHeight - smallToolRadius - edgeInset);
        }
        // Grid candidates fill indices 8 to 16. On a screen 1080 wide with radius 66 and inset 6,
        // the column centres are 72, 540 and 1008, so every tool stays fully inside the inset.
        int candidate = 8;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                candidates[candidate][0] =
                        smallToolRadius
                                + edgeInset
                                + column * (screenWidth - 2f * (smallToolRadius + edgeInset)) / 2f;
                candidates[candidate][1] =
                        smallToolRadius
                                + edgeInset
                                + row * (screenHeight - 2f * (smallToolRadius + edgeInset)) / 2f;
                candidate++;
            }
        }
        // Tool centres must be at least two radii plus the inset apart, so the tools never touch.
        float separation = smallToolRadius * 2f + edgeInset;
        float[] result = new float[7];
        // Slot 6 holds the radius shared by all three tools.
        result[6] = smallToolRadius;
        for (int role = 0; role < 3; role++) {
            int best = -1;
            float bestScore = Float.MAX_VALUE;
            // Starting true lets the first candidate clear of the window win outright; until then
            // an overlapping candidate can only win by beating the score.
            boolean bestOverlapsObstacle = true;
            for (int index = 0; index < candidates.length; index++) {
                float x = candidates[index][0];
                float y = candidates[index][1];
                boolean separated = true;
                for (int previous = 0; previous < role; previous++) {
                    float dx = x - result[previous * 2];
                    float dy = y - result[previous * 2 + 1];
                    if (dx * dx + dy * dy < separation * separation) {
                        separated = false;
                        break;
                    }
                }
                if (!separated) {
                    continue;
                }
                // These coordinates give the point of the window rectangle nearest the candidate;
                // a candidate inside the window has distance 0 and always counts as overlapping.
                float nearestX = clamp(x, windowLeft, windowRight);
                float nearestY = clamp(y, windowTop, windowBottom);
                float obstacleDx = x - nearestX;
                float obstacleDy = y - nearestY;
                boolean overlapsObstacle =
                        obstacleDx * obstacleDx + obstacleDy * obstacleDy
                                < smallToolRadius * smallToolRadius;

                // Ring positions are preferred in order starting from a per-role offset; grid
                // candidates carry an extra penalty.
                int rolePreference = role;
                // Rotates the ring order by role, so role 0 favours index 0 and role 1 favours
                // index 1. For example, role 1 at index 0 gives order 7, a penalty of 0.7 r². Grid
                // indices also go through mod 8, so index 9 for role 0 gives order 1.
                int order = ((index - rolePreference) % 8 + 8) % 8;
                float centralDx = x - windowCenterX;
                float centralDy = y - windowCenterY;
                float distance = centralDx * centralDx + centralDy * centralDy;
                float score = distance + order * smallToolRadius * smallToolRadius * 0.1f;
                // Grid candidates pay a full r² extra, so a ring position of similar distance
                // wins.
                if (index >= 8) {
                    score += smallToolRadius * smallToolRadius;
                }
                // A candidate clear of the window always beats one that overlaps it; among equals
                // the lower score wins.
                if ((!overlapsObstacle && bestOverlapsObstacle)
                        || (overlapsObstacle == bestOverlapsObstacle && score < bestScore)) {
                    best = index;
                    bestScore = score;
                    bestOverlapsObstacle = overlapsObstacle;
                }
            }
            // This happens only when every candidate lies closer than the separation to a tool
            // already placed.
            if (best < 0) {
                throw new IllegalStateException("Not enough space for editor tools");
            }
            result[role * 2] = candidates[best][0];
            result[role * 2 + 1] = candidates[best][1];
        }
        return result;
    }
}
