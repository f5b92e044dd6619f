/*
 * Decodes a little-endian binary map buffer into Android paths sized to fit a view of the given
 * width and height. setMapData copies the buffer and then calls parseData and buildShapes in that
 * order. parseData reads a header, derives scale and the map's size in view pixels, then fills
 * per-region point and relation lists. buildShapes turns those lists into filled section paths,
 * highlight rectangles and a grid. The read helpers share one cursor, readOffset, and return 0
 * once bytes run out, and each count read from the buffer is clamped to the bytes left.
 */
package com.misalor.streaming.ui.homeguard.map;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.graphics.Region;

import com.misalor.streaming.RkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses HomeGuard map data into drawable shapes
 */
public class MapParser {

    private static final String TAG = "a";
    /**
     * Map extent in view pixels, the header's total rectangle divided by scale.
     */
    public float mapWidth;
    public float mapHeight;
    /**
     * Centering offsets added to every drawn coordinate; buildShapes sets at most one of them to
     * non-zero.
     */
    public float offsetX = 0;
    public float offsetY = 0;
    /**
     * Source units per view pixel, the larger of the two axis ratios so that both axes fit inside
     * the view.
     */
    public float scale;
    /**
     * Rebuilt from scratch on every setMapData call, so callers holding these lists see them
     * cleared and refilled.
     */
    public List<MapShape> sectionShapes = new ArrayList<>();
    public List<MapShape> subSectionShapes = new ArrayList<>();
    public List<MapShape> highlightShapes = new ArrayList<>();
    private MapInfo mapInfo = new MapInfo();
    private List<Tailor> tailors = new ArrayList<>();
    /**
     * Keyed by tailorNum, so a duplicate number keeps only the attribute of the later record.
     */
    private Map<Integer, Integer> tailorAttrMap = new HashMap<>();
    /**
     * Parallel lists: entry i of the points list pairs with entry i of the relations list, and
     * buildShapes relies on both having the same length.
     */
    private List<List<SectionPoint>> sectionPoints = new ArrayList<>();
    private List<List<SectionRelation>> sectionRelations = new ArrayList<>();
    private List<List<SectionPoint>> subSectionPoints = new ArrayList<>();
    private List<List<SectionRelation>> subSectionRelations = new ArrayList<>();
    private byte[] data;
    private int width;
    private int height;
    private int readOffset = 0;
    
    // Grid data
    public MapShape gridShape;

    /**
     * Masks a signed byte to 0..255, so the byte -1 (0xFF) becomes 255.
     */
    private int toUnsigned(byte data) {
        return data & 0xFF;
    }

    /**
     * Offsets are reset here because buildShapes sets only one axis and would otherwise keep a
     * stale value on the other.
     */
    private void clearShapes() {
        sectionShapes.clear();
        subSectionShapes.clear();
        highlightShapes.clear();
        offsetX = 0;
        offsetY = 0;
    }

    private void clearData() {
        tailors.clear();
        tailorAttrMap.clear();
        sectionPoints.clear();
        sectionRelations.clear();
        subSectionPoints.clear();
        subSectionRelations.clear();
    }

    /**
     * Must run after parseData, since it reads mapWidth, mapHeight, mapInfo and the point lists
     * that parseData fills.
     */
    private void buildShapes() {
        clearShapes();

        // Example: view width 1080 and mapWidth 1000 give offsetX 40. With else-if, the height gap
        // is centered only when the width does not overflow.
        if (width > mapWidth) {
            offsetX = (width - mapWidth) / 2;
        } else if (height > mapHeight) {
            offsetY = (height - mapHeight) / 2;
        }

        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#1a000000"));

        RectF mapRect = new RectF(0 + offsetX, 0 + offsetY, 0 + offsetX + mapWidth,
                0 + offsetY + mapHeight);

        // Each section gets its own opaque light-gray fill paint.
        for (int i = 0; i < sectionPoints.size(); i++) {
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#ffe6e6e6"));
            paint.setStyle(Style.FILL);
            buildPathShape(sectionShapes, paint, sectionPoints.get(i), sectionRelations.get(i));
        }

        for (int i = 0; i < subSectionPoints.size(); i++) {
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#33000000"));
            paint.setStyle(Style.FILL);
            buildPathShape(subSectionShapes, paint, subSectionPoints.get(i), subSectionRelations.get(i));
        }

        // The && short-circuits, so in mode 1, where the tailors list stays empty, tailors.get is
        // never reached. In mode 0, every tailor except mainRegion gets a translucent rectangle.
        for (int i = 0; i < mapInfo.mapTailorTotalNum; i++) {
            if (mapInfo.mapMode == 0 && tailors.get(i).tailorNum != mapInfo.mainRegion) {
                Paint paint = new Paint();
                Path path = new Path();
                paint.setColor(Color.parseColor("#80e0e0e0"));
                paint.setStyle(Style.FILL);
                // Tailor edges are stored measured upward from the bottom, so they are flipped:
                // with mapHeight 600, tailorRectTop 500 maps to y 100 before the offset is added.
                path.addRect(
                        offsetX + tailors.get(i).tailorRectLeft,
                        offsetY + mapHeight - tailors.get(i).tailorRectTop,
                        offsetX + tailors.get(i).tailorRectRight,
                        offsetY + mapHeight - tailors.get(i).tailorRectBottom,
                        Direction.CW);
                highlightShapes.add(new MapShape(path, paint));
            }
        }
        // The grid spans the whole view size, not the map rectangle, and it ignores the offsets.
        buildGrid(this.width, this.height);
    }

    /**
     * Traces the relations in order and uses only p2 as the next vertex, so p1 plays no part in
     * the outline. The first valid p2 starts the path and each later one adds a line. Relations
     * whose p2 falls outside the point list are skipped. An empty relation list still adds a
     * shape, with an empty path and region, so the shape count always equals the section count.
     */
    private void buildPathShape(List<MapShape> shapes, Paint paint, List<SectionPoint> sp,
                                List<SectionRelation> sr) {
        Path path = new Path();
        boolean first = true;
        for (int i = 0; i < sr.size(); i++) {
            SectionRelation ss = sr.get(i);
            if (ss.p2 < 0 || ss.p2 >= sp.size()) {
                continue;
            }
            float x2 = 0 + offsetX + sp.get(ss.p2).x;
            float y2 = 0 + offsetY + sp.get(ss.p2).y;
            if (first) {
                path.moveTo(x2, y2);
                first = false;
            } else {
                path.lineTo(x2, y2);
            }
        }

        // The region is clipped to the path bounds truncated to ints, so it covers the pixels the
        // path encloses.
        RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        Region region = new Region();
        Region clip = new Region(
                (int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        region.setPath(path, clip);
        shapes.add(new MapShape(path, region, paint));
    }

    private int remaining() {
        return data == null ? 0 : Math.max(0, data.length - readOffset);
    }

    /**
     * Reads an unsigned 16-bit little-endian value: bytes 0x34 0x12 give 0x1234 (4660). With fewer
     * than 2 bytes left it returns 0 and leaves the cursor unchanged.
     */
    private int readShort() {
        if (data == null || data.length == 0 || remaining() < 2) {
            return 0;
        }
        byte[] d = new byte[2];
        System.arraycopy(data, readOffset, d, 0, 2);
        int res = (toUnsigned(d[1]) << 8) | (toUnsigned(d[0]));
        readOffset += 2;
        return res;
    }

    /**
     * Little-endian 32-bit read whose top byte can set the sign bit, so bytes FF FF FF FF yield
     * -1, not 4294967295. With fewer than 4 bytes left it returns 0 without advancing.
     */
    private int readInt() {
        if (data == null || data.length == 0 || remaining() < 4) {
            return 0;
        }
        byte[] d = new byte[4];
        System.arraycopy(data, readOffset, d, 0, 4);
        int res = (toUnsigned(d[3]) << 24) |
                (toUnsigned(d[2]) << 16) |
                (toUnsigned(d[1]) << 8) |
                (toUnsigned(d[0]));

        readOffset += 4;
        return res;
    }

    /**
     * Single unsigned byte; at the end of the buffer it returns 0 and does not advance.
     */
    private int readByte() {
        if (data == null || data.length == 0 || remaining() < 1) {
            return 0;
        }
        byte d = data[readOffset];
        int res = toUnsigned(d);

        readOffset += 1;
        return res;
    }

    /**
     * Returns early on empty data or a zero view size, before clearData, so the previously parsed
     * lists survive and buildShapes draws them again.
     */
    private void parseData() {
        if (data == null || data.length == 0) {
            return;
        }

        if (height == 0 || width == 0) {
            return;
        }

        clearData();
        readOffset = 0;

        // Header layout: four single bytes, then the total rectangle as four ints in the order
        // top, bottom, left, right, 20 bytes in all.
        mapInfo.mapVersion = readByte();
        mapInfo.mapMode = readByte();
        mapInfo.mapTailorTotalNum = readByte();
        mapInfo.mainRegion = readByte();
        mapInfo.mapTotalRectTop = readInt();
        mapInfo.mapTotalRectBottom = readInt();
        mapInfo.mapTotalRectLeft = readInt();
        mapInfo.mapTotalRectRight = readInt();

        // Scale stays 0 for modes other than 0 and 1. The float divisions that follow then give
        // Infinity or NaN rather than throwing.
        scale = 0;
        float rectWidth = mapInfo.mapTotalRectRight - mapInfo.mapTotalRectLeft;
        // Top minus bottom means the source y axis points upward.
        float rectHeight = mapInfo.mapTotalRectTop - mapInfo.mapTotalRectBottom;
        // Mode 1 divides width by view height and height by view width, fitting the map to swapped
        // axes. Mode 0 example: rect 2000x1200 on a 1000x800 view gives ratios 2.0 and 1.5, so
        // scale is 2.0, mapWidth 1000 and mapHeight 600; buildShapes then sets offsetY to 100.
        if (mapInfo.mapMode == 1) {
            scale = rectWidth / height;
            scale = scale > rectHeight / width ? scale : rectHeight / width;
        } else if (mapInfo.mapMode == 0) {
            scale = rectWidth / width;
            scale = scale > rectHeight / height ? scale : rectHeight / height;
        }

        mapWidth = (mapInfo.mapTotalRectRight - mapInfo.mapTotalRectLeft) / scale;
        mapHeight = (mapInfo.mapTotalRectTop - mapInfo.mapTotalRectBottom) / scale;

        if (mapInfo.mapMode == 0) {
            // Each tailor record is 2 shorts plus 6 ints (28 bytes). The values are shifted
            // relative to the total rectangle's left and bottom edges, and the rectangle edges are
            // truncated to ints.
            for (int i = 0; i < mapInfo.mapTailorTotalNum; i++) {
                Tailor tailor = new Tailor();
                tailor.tailorNum = readShort();
                tailor.tailorAttr = readShort();
                tailor.tailorRectTop = (int) ((readInt() - mapInfo.mapTotalRectBottom) / scale);
                tailor.tailorRectBottom = (int) ((readInt() - mapInfo.mapTotalRectBottom) / scale);
                tailor.tailorRectLeft = (int) ((readInt() - mapInfo.mapTotalRectLeft) / scale);
                tailor.tailorRectRight = (int) ((readInt() - mapInfo.mapTotalRectLeft) / scale);
                tailor.tailorCenterX = (float) (readInt() - mapInfo.mapTotalRectLeft) / scale;
                tailor.tailorCenterY = (float) (readInt() - mapInfo.mapTotalRectBottom) / scale;
                tailorAttrMap.put(tailor.tailorNum, tailor.tailorAttr);
                tailors.add(tailor);
            }

            // One geometry block per tailor, in the same order as the tailor records.
            for (int i = 0; i < mapInfo.mapTailorTotalNum; i++) {
                int pointNum = readShort();
                int relationNum = readShort();
                // Points are 12 bytes (x, y, index). Example: a count of 100 with 600 bytes left
                // is cut to 50. The y value is flipped so that view y grows downward.
                pointNum = Math.min(pointNum, remaining() / 12);

                List<SectionPoint> points = new ArrayList<>();
                for (int j = 0; j < pointNum; j++) {
                    SectionPoint point = new SectionPoint();
                    point.x = (float) (readInt() - mapInfo.mapTotalRectLeft) / scale;
                    point.y = mapHeight - (float) (readInt() - mapInfo.mapTotalRectBottom) / scale;
                    point.index = readInt();
                    points.add(point);
                }
                sectionPoints.add(points);

                // Relations are two shorts, 4 bytes each.
                relationNum = Math.min(relationNum, remaining() / 4);
                List<SectionRelation> relations = new ArrayList<>();
                for (int j = 0; j < relationNum; j++) {
                    SectionRelation relation = new SectionRelation();
                    relation.p1 = readShort();
                    relation.p2 = readShort();
                    relations.add(relation);
                }
                sectionRelations.add(relations);

                int subPointNum = readShort();
                int subRelationNum = readShort();
                // Sub points carry no index, so they are 8 bytes each.
                subPointNum = Math.min(subPointNum, remaining() / 8);

                List<SectionPoint> subPoints = new ArrayList<>();
                // With zero sub points, nothing is added and no sub relations are read, so the sub
                // lists end up shorter than the tailor count and the next block starts right after
                // the two counts.
                if (subPointNum > 0) {
                    for (int j = 0; j < subPointNum; j++) {
                        SectionPoint point = new SectionPoint();
                        point.x = (float) (readInt() - mapInfo.mapTotalRectLeft) / scale;
                        point.y = mapHeight - ((float) (readInt() - mapInfo.mapTotalRectBottom) / scale);
                        subPoints.add(point);
                    }
                    subSectionPoints.add(subPoints);

                    subRelationNum = Math.min(subRelationNum, remaining() / 4);
                    List<SectionRelation> subRelations = new ArrayList<>();
                    for (int j = 0; j < subRelationNum; j++) {
                        SectionRelation relation = new SectionRelation();
                        relation.p1 = readShort();
                        relation.p2 = readShort();
                        subRelations.add(relation);
                    }
                    subSectionRelations.add(subRelations);
                }
            }
        } else {
            // Any mode other than 0, including unknown ones, reads a single section and a single
            // sub section of 8-byte points. The sub lists are added even when empty.
            int sectionNum = readShort();
            int relationNum = readShort();
            sectionNum = Math.min(sectionNum, remaining() / 8);

            List<SectionPoint> points = new ArrayList<>();
            for (int i = 0; i < sectionNum; i++) {
                SectionPoint point = new SectionPoint();
                point.x = (float) (readInt() - mapInfo.mapTotalRectLeft) / scale;
                point.y = mapHeight - (float) (readInt() - mapInfo.mapTotalRectBottom) / scale;
                points.add(point);
            }
            sectionPoints.add(points);

            relationNum = Math.min(relationNum, remaining() / 4);
            List<SectionRelation> relations = new ArrayList<>();
            for (int i = 0; i < relationNum; i++) {
                SectionRelation relation = new SectionRelation();
                relation.p1 = readShort();
                relation.p2 = readShort();
                relations.add(relation);
            }
            sectionRelations.add(relations);

            int subSectionNum = readShort();
            int subRelationNum = readShort();
            subSectionNum = Math.min(subSectionNum, remaining() / 8);

            List<SectionPoint> subPoints = new ArrayList<>();
            for (int i = 0; i < subSectionNum; i++) {
                SectionPoint point = new SectionPoint();
                point.x = (float) (readInt() - mapInfo.mapTotalRectLeft) / scale;
                point.y = mapHeight - (float) (readInt() - mapInfo.mapTotalRectBottom) / scale;
                subPoints.add(point);
            }
            subSectionPoints.add(subPoints);

            subRelationNum = Math.min(subRelationNum, remaining() / 4);
            List<SectionRelation> subRelations = new ArrayList<>();
            for (int i = 0; i < subRelationNum; i++) {
                SectionRelation relation = new SectionRelation();
                relation.p1 = readShort();
                relation.p2 = readShort();
                subRelations.add(relation);
            }
            subSectionRelations.add(subRelations);
        }
    }

    /**
     * Divides by scale and adds the offsets, without the rectangle shift or y flip used in
     * parsing. Example: scale 2, offsets (0, 100): (400, 300) becomes (200, 250).
     */
    public float[] toMapCoordinates(float x, float y) {
        float[] point = new float[2];
        point[0] = x;
        point[1] = y;
        point[0] = point[0] / (float) scale + offsetX;
        point[1] = point[1] / (float) scale + offsetY;
        return point;
    }

    /**
     * Inverse of toMapCoordinates: (200, 250) with the same scale and offsets gives back (400,
     * 300).
     */
    public float[] toScreenCoordinates(float x, float y) {
        float[] point = new float[2];
        point[0] = x;
        point[1] = y;
        point[0] = (point[0] - offsetX) * scale;
        point[1] = (point[1] - offsetY) * scale;
        return point;
    }

    /**
     * The local factor shadows the field scale. The cast truncates toward zero, so 10 becomes 31.
     */
    public int convertDimension(int size) {
        float scale = 3.1531532f;
        return (int) (size * scale);
    }

    /**
     * Returns Infinity while scale is 0, before any successful parse.
     */
    public float getInverseScale() {
        return 1.0f / scale;
    }

    public void setMapData(byte[] mapData, int w, int h) {
        RkLog.debug(TAG, "Width : " + w + ", Height : " + h);
        // A copy is parsed, so later changes to the caller's array do not affect it; null makes
        // parseData return early.
        this.data = mapData != null ? mapData.clone() : null;
        this.width = w;
        this.height = h;
        parseData();
        buildShapes();
    }


    /**
     * Squares are one tenth of the width. Ten vertical lines run from one square in up to x =
     * width. Horizontal lines run while i < rows: width 1000 and height 750 give rows 7.5, so 8
     * lines at y = 100..800.
     */
    public void buildGrid(int width, int height) {
        Path path = new Path();
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#b3ffffff"));
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(1);

        float squareLength = width / 10f;

        float rows = height / squareLength;

        float currentSquareLength = squareLength;
        for (int i = 0; i < 10; i++) {
            path.moveTo(currentSquareLength, 0);
            path.lineTo(currentSquareLength, height);
            currentSquareLength += squareLength;
        }

        float currentRows = squareLength;
        for (int i = 0; i < rows; i++) {
            path.moveTo(0, currentRows);
            path.lineTo(width, currentRows);
            currentRows += squareLength;
        }

        gridShape = new MapShape(path, paint);
    }


    /**
     * Region is null for the highlight and grid shapes and is set only for paths built by
     * buildPathShape.
     */
    public static class MapShape {
        public Path path;
        public Region region;
        public Paint paint;

        public MapShape(Path p, Paint pp) {
            this(p, null, null, pp);
        }

        public MapShape(Path p, Region r, Paint pp) {
            this(p, r, null, pp);
        }

        public MapShape(Path p, Region r, RectF rectF, Paint pp) {
            path = p;
            region = r;
            paint = pp;
        }
    }

    /**
     * Indices into the paired point list; buildPathShape reads only p2.
     */
    public static class SectionRelation {
        public int p1;
        public int p2;

        @Override
        public String toString() {
            return "SectionRelation{p1=" + p1 + ", p2=" + p2 + "}";
        }
    }

    /**
     * View-pixel coordinates with y growing downward. The index field is read only for mode 0
     * section points and is 0 otherwise.
     */
    public static class SectionPoint {
        public float x;
        public float y;
        public int index;

        @Override
        public String toString() {
            return "SectionPoint{x=" + x + ", y=" + y + ", index=" + index + "}";
        }
    }

    /**
     * Edges and center are in view pixels measured from the total rectangle's left and bottom,
     * with y still pointing upward.
     */
    public static class Tailor {

        public int tailorNum;
        public int tailorAttr;
        public int tailorRectTop;
        public int tailorRectBottom;
        public int tailorRectLeft;
        public int tailorRectRight;
        public float tailorCenterX;
        public float tailorCenterY;

        @Override
        public String toString() {
            return "Tailor{tailorNum=" + tailorNum + ", tailorAttr=" + tailorAttr +
                    ", tailorRectTop=" + tailorRectTop + ", tailorRectBottom=" + tailorRectBottom +
                    ", tailorRectLeft=" + tailorRectLeft + ", tailorRectRight=" + tailorRectRight +
                    ", tailorCenterX=" + tailorCenterX + ", tailorCenterY=" + tailorCenterY + "}";
        }
    }

    /**
     * A single instance whose fields are overwritten on each successful parse.
     */
    public static class MapInfo {
        public int mapVersion;
        public int mapMode;
        public int mapTailorTotalNum;
        public int mainRegion;
        public int mapTotalRectTop;
        public int mapTotalRectBottom;
        public int mapTotalRectLeft;
        public int mapTotalRectRight;

        @Override
        public String toString() {
            return "MapInfo{" +
                    "mapVersion='" + mapVersion + '\'' +
                    ", mapMode='" + mapMode + '\'' +
                    ", mapTailorTotalNum='" + mapTailorTotalNum + '\'' +
                    ", mainRegion='" + mainRegion + '\'' +
                    ", mapTotalRectTop='" + mapTotalRectTop + '\'' +
                    ", mapTotalRectBottom='" + mapTotalRectBottom + '\'' +
                    ", mapTotalRectLeft='" + mapTotalRectLeft + '\'' +
                    ", mapTotalRectRight='" + mapTotalRectRight + '\'' +
                    '}';
        }
    }
}
