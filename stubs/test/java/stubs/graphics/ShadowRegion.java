/*
 * Stand-in for android.graphics.Region under Robolectric's legacy graphics, which has no Region
 * (its native constructor gives 0 and the constructor then throws). It holds the region as a
 * java.awt Area: a rectangle, or a path (the points legacy Path records) cut by a clip region;
 * contains(x, y) tells whether pixel (x, y)'s centre lies inside.
 */
package stubs.graphics;

import android.graphics.Path;
import android.graphics.Region;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPath;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

@Implements(Region.class)
public class ShadowRegion {
    private Area area = new Area();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void __constructor__(int left, int top, int right, int bottom) {
        area = new Area(new Rectangle(left, top, right - left, bottom - top));
    }

    @Implementation
    protected boolean setPath(Path path, Region clip) {
        Path2D.Float shape = new Path2D.Float(Path2D.WIND_NON_ZERO);
        for (ShadowPath.Point point : ((ShadowPath) Shadow.extract(path)).getPoints()) {
            if (point.getType() == ShadowPath.Point.Type.MOVE_TO || shape.getCurrentPoint() == null) {
                shape.moveTo(point.getX(), point.getY());
            } else {
                shape.lineTo(point.getX(), point.getY());
            }
        }
        area = new Area(shape);
        area.intersect(((ShadowRegion) Shadow.extract(clip)).area);
        return !area.isEmpty();
    }

    @Implementation
    protected boolean contains(int x, int y) {
        return area.contains(x + 0.5, y + 0.5);
    }
}
