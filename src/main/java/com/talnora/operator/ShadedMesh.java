/*
 * Builds a triangle mesh by revolving each part's axial-position/radius profile around the axis,
 * and cuts helical flutes into a tool's cutting portion when the part asks for them. It then
 * renders the mesh in software to a Bitmap, using a z-buffer, flat shading, outline edges and a
 * silhouette contour. The constructor gathers vertices, triangles, materials and smooth flags in
 * growable lists through revolve, add and vertex, and copies them into arrays. It then derives
 * feature edges and clears the lists. render projects every vertex for one spin and tilt and
 * rasterizes all triangles before it draws edges and the silhouette, because both read the
 * finished z-buffer.
 */
package com.talnora.operator;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CPU-rasterized, depth-shaded solid of revolution built from part profiles.
 *
 * Flute-aware: when the part is a tool with flutes, the cutting portion is densified and its
 * radius is cut back along helical flutes, with the flute lines added as outline edges.
 */
final class ShadedMesh {
    /**
     * Angular segment count for unfluted parts; fluted parts use Flutes.segments instead.
     */
    private static final int SEGMENTS = 64;
    private static final int FLUTED_SEGMENTS = 128;
    /**
     * Target number of rows along the cutting length when densify adds rings.
     */
    private static final int CUT_ROWS = 96;
    private static final int MAX_SEGMENTS = 480;
    /**
     * Measured in flute phase: cut depth falls linearly to zero at this phase distance, and flute
     * lines sit at -width, 0 and +width, each divided by the flute count.
     */
    private static final float FLUTE_WIDTH = 1.05f;
    /**
     * A cosine threshold: faces whose unit normals have a dot product below 0.9 (roughly 26
     * degrees apart) make a crease edge.
     */
    private static final float SHARP = 0.9f;
    private static final float EPS = 1.0e-4f;

    /**
     * z holds the negated profile position, because revolve writes -z.
     */
    private final float[] vx, vy, vz;   // model space: x/y diameter plane, z axial
    private final int[][] tris;         // vertex indices per triangle
    /**
     * Parallel to tris, one entry per triangle.
     */
    private final int[] mats;           // 0 = body, 1 = cutting portion (tools)
    private final boolean[] smooth;     // smooth side faces: no crease edges between them
    private final int[][] edges;        // segments worth outlining
    /**
     * Centre of the axial extent; render subtracts it so tilting pivots about the middle of the
     * part.
     */
    private final float midZ;

    /**
     * Build-time state, filled during construction and cleared at its end.
     */
    private final ArrayList<float[]> vertices = new ArrayList<>();
    private final HashMap<String, Integer> index = new HashMap<>();
    private final ArrayList<int[]> triangles = new ArrayList<>();
    private final ArrayList<Integer> materials = new ArrayList<>();
    private final ArrayList<Boolean> smoothFlags = new ArrayList<>();
    private final ArrayList<int[]> extraEdges = new ArrayList<>();

    ShadedMesh(List<PartViewer.Part> parts) {
        for (PartViewer.Part part : parts) {
            revolve(part);
        }
        int n = vertices.size();
        vx = new float[n];
        vy = new float[n];
        vz = new float[n];
        float minZ = Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float[] v = vertices.get(i);
            vx[i] = v[0];
            vy[i] = v[1];
            vz[i] = v[2];
            minZ = Math.min(minZ, v[2]);
            maxZ = Math.max(maxZ, v[2]);
        }
        // With no vertices, minZ and maxZ are still at their sentinels, so midZ is forced to 0.
        midZ = n == 0 ? 0f : (minZ + maxZ) / 2f;
        tris = triangles.toArray(new int[0][]);
        mats = new int[materials.size()];
        for (int i = 0; i < mats.length; i++) {
            mats[i] = materials.get(i);
        }
        smooth = new boolean[smoothFlags.size()];
        for (int i = 0; i < smooth.length; i++) {
            smooth[i] = smoothFlags.get(i);
        }
        // featureEdges and normal read tris, smooth and the vertex arrays, so they must already be
        // filled.
        int[][] feature = featureEdges();
        // Feature edges come first, followed by the flute polylines collected in fluteLines.
        edges = new int[feature.length + extraEdges.size()][];
        System.arraycopy(feature, 0, edges, 0, feature.length);
        for (int i = 0; i < extraEdges.size(); i++) {
            edges[feature.length + i] = extraEdges.get(i);
        }
        // vertex, add and revolve must not run after this point, because the lists they append to
        // are no longer read.
        vertices.clear();
        index.clear();
        triangles.clear();
        materials.clear();
        smoothFlags.clear();
        extraEdges.clear();
    }

    /**
     * Deduplicates by coordinates rounded to 1e-4, so points that round to the same key share one
     * index. For example, x values of 1.00002 and 1.00004 both give the key 10000. All ring points
     * at radius zero therefore collapse into one axis vertex.
     */
    private int vertex(float x, float y, float z) {
        String key = Math.round(x * 1e4f) + ":" + Math.round(y * 1e4f) + ":" + Math.round(z * 1e4f);
        Integer at = index.get(key);
        if (at != null) {
            return at;
        }
        vertices.add(new float[]{x, y, z});
        index.put(key, vertices.size() - 1);
        return vertices.size() - 1;
    }

    private void revolve(PartViewer.Part part) {
        int points = part.z.length;
        ArrayList<float[]> source = new ArrayList<>();
        // A profile that starts off the axis gets an extra point at radius zero, so the end is
        // closed by a fan of triangles meeting on the axis. The same applies to the far end.
        if (part.r[0] > 0f) {
            source.add(new float[]{part.z[0], 0f});
        }
        for (int i = 0; i < points; i++) {
            source.add(new float[]{part.z[i], part.r[i]});
        }
        if (part.r[points - 1] > 0f) {
            source.add(new float[]{part.z[points - 1], 0f});
        }
        // Flutes are cut only for tools with a positive flute count and a positive flute depth.
        Flutes flutes = part.tool && part.flutes > 0 && part.fluteDepth > 0f ? new Flutes(part, source) : null;
        ArrayList<float[]> rings = flutes == null ? source : flutes.densify(flutes.split(source));
        int segments = flutes == null ? SEGMENTS : flutes.segments;
        // Without flutes, cutRing equals the ring count, so no ring asks the null flutes object
        // for a radius.
        int cutRing = flutes == null ? rings.size() : flutes.firstRing(rings);
        int[][] ring = new int[rings.size()][segments];
        for (int i = 0; i < rings.size(); i++) {
            float z = rings.get(i)[0];
            float r = rings.get(i)[1];
            for (int s = 0; s < segments; s++) {
                double theta = 2 * Math.PI * s / segments;
                // Rings from cutRing onward take the carved radius at each angle; earlier rings
                // stay round.
                float radius = i >= cutRing ? flutes.radius(z, r, theta) : r;
                ring[i][s] = vertex(
                        (float) (radius * Math.cos(theta)),
                        (float) (radius * Math.sin(theta)),
                        -z);
            }
        }
        for (int i = 0; i + 1 < rings.size(); i++) {
            float z0 = rings.get(i)[0];
            float z1 = rings.get(i + 1)[0];
            // Material is chosen by the band's axial midpoint against part.cutStart, so it applies
            // to any tool even without flutes.
            int material = part.tool && (z0 + z1) / 2f >= part.cutStart - EPS ? 1 : 0;
            // Only cut bands with real axial length count as smooth skin. Zero-length bands, such
            // as the one between the duplicated rings from split, stay non-smooth so their creases
            // can be inked.
            boolean side = i >= cutRing && rings.get(i + 1)[0] - rings.get(i)[0] > EPS;
            for (int s = 0; s < segments; s++) {
                // Wraps the last segment back to segment 0 to close the ring.
                int s2 = (s + 1) % segments;
                int a = ring[i][s];
                int b = ring[i][s2];
                int c = ring[i + 1][s];
                int d = ring[i + 1][s2];
                // Two triangles per quad; at the axis, ring vertices coincide and add drops the
                // degenerate triangles that result.
                add(a, b, c, material, side);
                add(b, d, c, material, side);
            }
        }
        if (flutes != null) {
            fluteLines(flutes, rings, cutRing);
        }
    }

    /**
     * Traces three helical polylines per flute: the flute centre and both borders. For offset 0
     * the phase in radius() is a multiple of 2π, which gives full depth. At ±FLUTE_WIDTH the ratio
     * cut/width reaches 1, which gives the outer radius.
     */
    private void fluteLines(Flutes flutes, ArrayList<float[]> rings, int cutRing) {
        for (int flute = 0; flute < flutes.count; flute++) {
            float[] offsets = {-FLUTE_WIDTH, 0f, FLUTE_WIDTH};
            for (float offset : offsets) {
                int prev = -1;
                for (int i = cutRing; i < rings.size(); i++) {
                    float z = rings.get(i)[0];
                    float r = rings.get(i)[1];
                    // Axis points are skipped without resetting prev, so the polyline bridges
                    // across them.
                    if (r < 1.0e-5f) {
                        continue;
                    }
                    double theta = flutes.twist(z) + (flute * 2 * Math.PI + offset) / flutes.count;
                    double radius = flutes.radius(z, r, theta);
                    // These angles rarely fall on the ring grid, so most of these vertices belong
                    // to no triangle and serve only as edge endpoints.
                    int current = vertex(
                            (float) (radius * Math.cos(theta)),
                            (float) (radius * Math.sin(theta)),
                            -z);
                    if (prev >= 0 && prev != current) {
                        extraEdges.add(new int[]{prev, current});
                    }
                    prev = current;
                }
            }
        }
    }

    /**
     * Rejects triangles with a repeated index and appends to all three lists together, so they
     * stay parallel with tris.
     */
    private void add(int a, int b, int c, int material, boolean side) {
        if (a == b || b == c || a == c) {
            return;
        }
        triangles.add(new int[]{a, b, c});
        materials.add(material);
        smoothFlags.add(side);
    }

    /**
     * The edges worth inking: open boundaries used by a single triangle, and sharp creases
     * except where both faces belong to the smooth side skin.
     */
    private int[][] featureEdges() {
        // key = lo<<32 | hi -> { nx, ny, nz, count, sharpCrease, firstSmooth }
        HashMap<Long, float[]> map = new HashMap<>();
        // Triangles with near-zero area add neither a count nor a crease to their edges.
        for (int t = 0; t < tris.length; t++) {
            int[] tri = tris[t];
            float[] normal = normal(tri);
            if (normal == null) {
                continue;
            }
            boolean side = smooth[t];
            for (int e = 0; e < 3; e++) {
                int a = tri[e];
                int b = tri[(e + 1) % 3];
                // The smaller index goes in the high 32 bits, so both directions of an undirected
                // edge share one key.
                long key = a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
                float[] entry = map.get(key);
                if (entry == null) {
                    map.put(key, new float[]{normal[0], normal[1], normal[2], 1, 0, side ? 1f : 0f});
                } else {
                    entry[3]++;
                    // Each later triangle is compared only with the first triangle's normal and
                    // smooth flag; two smooth faces never form a crease.
                    boolean curvedSeam = side && entry[5] == 1f;
                    float dot = entry[0] * normal[0] + entry[1] * normal[1] + entry[2] * normal[2];
                    if (!curvedSeam && dot < SHARP) {
                        entry[4] = 1f;
                    }
                }
            }
        }
        ArrayList<int[]> out = new ArrayList<>();
        for (Map.Entry<Long, float[]> entry : map.entrySet()) {
            float[] data = entry.getValue();
            // A count of 1 marks an open boundary. This includes edges whose neighbouring triangle
            // was skipped for zero area.
            if (data[3] == 1 || data[4] == 1f) {
                out.add(new int[]{(int) (entry.getKey() >> 32), (int) (entry.getKey() & 0xFFFFFFFFL)});
            }
        }
        return out.toArray(new int[0][]);
    }

    /**
     * Unit normal from the cross product (v1 - v0) × (v2 - v0); returns null when its length is
     * below 1e-12.
     */
    private float[] normal(int[] tri) {
        float ux = vx[tri[1]] - vx[tri[0]];
        float uy = vy[tri[1]] - vy[tri[0]];
        float uz = vz[tri[1]] - vz[tri[0]];
        float vx2 = vx[tri[2]] - vx[tri[0]];
        float vy2 = vy[tri[2]] - vy[tri[0]];
        float vz2 = vz[tri[2]] - vz[tri[0]];
        float nx = uy * vz2 - uz * vy2;
        float ny = uz * vx2 - ux * vz2;
        float nz = ux * vy2 - uy * vx2;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        return len < 1.0e-12f ? null : new float[]{nx / len, ny / len, nz / len};
    }

    boolean isEmpty() {
        return tris.length == 0;
    }

    /**
     * Renders the mesh onto a white bitmap.
     *
     * @param spin rotation about the tool's own axis, in radians
     * @param tilt the viewing tilt, in radians
     * @param fill scale factor applied to the fitted size
     */
    Bitmap render(int w, int h, float spin, float tilt, float fill, int edgeHalf) {
        int n = vx.length;
        float[] sx = new float[n];
        float[] sy = new float[n];
        float[] depth = new float[n];
        float cs = (float) Math.cos(spin);
        float ss = (float) Math.sin(spin);
        float ct = (float) Math.cos(tilt);
        float st = (float) Math.sin(tilt);
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // Spin rotates about the model z axis, which is the part's own axis.
            float x1 = vx[i] * cs - vy[i] * ss;
            float y1 = vx[i] * ss + vy[i] * cs;
            float z1 = vz[i] - midZ;
            // Tilt rotates about x, mixing axial z with y: y2 becomes screen height and z2 becomes
            // depth, with larger values nearer the viewer.
            float y2 = z1 * ct - y1 * st;
            float z2 = z1 * st + y1 * ct;
            sx[i] = x1;
            sy[i] = y2;
            depth[i] = z2;
            minX = Math.min(minX, x1);
            maxX = Math.max(maxX, x1);
            minY = Math.min(minY, y2);
            maxY = Math.max(maxY, y2);
            minZ = Math.min(minZ, z2);
            maxZ = Math.max(maxZ, z2);
        }
        // Fits 90% of the width or 92% of the height, whichever is tighter. For example, w=400,
        // h=300 with x extent 10 and y extent 50 gives min(36, 5.52) = 5.52. The 0.001 floor
        // avoids dividing by zero.
        float scale = 0.9f * w / Math.max(0.001f, maxX - minX);
        scale = Math.min(scale, 0.92f * h / Math.max(0.001f, maxY - minY));
        scale *= fill;
        float cx = (minX + maxX) / 2f;
        float cy = (minY + maxY) / 2f;
        for (int i = 0; i < n; i++) {
            sx[i] = w / 2f + (sx[i] - cx) * scale;
            // Screen y grows downward, so the model's y axis is flipped.
            sy[i] = h / 2f - (sy[i] - cy) * scale;
        }
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, Color.WHITE);
        float[] zBuffer = new float[w * h];
        // NEGATIVE_INFINITY marks empty pixels; drawEdges and silhouette both test for it.
        Arrays.fill(zBuffer, Float.NEGATIVE_INFINITY);
        for (int t = 0; t < tris.length; t++) {
            raster(tris[t], mats[t], sx, sy, depth, pixels, zBuffer, w, h);
        }
        // The depth tolerance is 0.03% of the depth range, at least 1e-5, so edges lying on the
        // surface pass the depth test despite interpolation differences.
        drawEdges(sx, sy, depth, pixels, zBuffer, w, h, Math.max(1.0e-5f, (maxZ - minZ) * 3.0e-4f), edgeHalf);
        // Contour: ink any body pixel where a neighbor is open space.
        silhouette(pixels, zBuffer, w, h, edgeHalf + 1);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private void raster(int[] tri, int mat, float[] sx, float[] sy, float[] depth,
                        int[] pixels, float[] zBuffer, int w, int h) {
        float ax = sx[tri[0]];
        float ay = sy[tri[0]];
        float bx = sx[tri[1]];
        float by = sy[tri[1]];
        float cx = sx[tri[2]];
        float cy = sy[tri[2]];
        // Twice the signed screen-space area; near zero means the triangle is seen edge-on and
        // covers no pixels.
        float denom = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        if (Math.abs(denom) < 1.0e-10f) {
            return;
        }
        // The box is clamped to the bitmap, and the barycentric test below still rejects pixels
        // outside the triangle.
        int minX = clamp((int) Math.floor(Math.min(ax, Math.min(bx, cx))), w);
        int maxX = clamp((int) Math.ceil(Math.max(ax, Math.max(bx, cx))), w);
        int minY = clamp((int) Math.floor(Math.min(ay, Math.min(by, cy))), h);
        int maxY = clamp((int) Math.ceil(Math.max(ay, Math.max(by, cy))), h);
        float[] n = normal(tri);
        // Shade stays between 0.9 and 1.0. It uses the model-space normal, so it does not change
        // with spin or tilt. The absolute value makes winding order irrelevant.
        float shade = n == null ? 1f : 0.9f + 0.1f * Math.abs(0.3f * n[0] + 0.4f * n[1] + 0.866f * n[2]);
        int base = mat == 1 ? Ui.MESH_CUTTER : Ui.MESH_BODY;
        int shaded = Color.rgb(
                (int) (Color.red(base) * shade),
                (int) (Color.green(base) * shade),
                (int) (Color.blue(base) * shade));
        float z0 = depth[tri[0]];
        float z1 = depth[tri[1]];
        float z2 = depth[tri[2]];
        for (int y = minY; y <= maxY; y++) {
            int row = y * w;
            float py = y + 0.5f;
            for (int x = minX; x <= maxX; x++) {
                float px = x + 0.5f;
                // Barycentric weights at the pixel centre; the small negative tolerance keeps
                // shared edges from leaving gaps.
                float wa = ((by - cy) * (px - cx) + (cx - bx) * (py - cy)) / denom;
                float wb = ((cy - ay) * (px - cx) + (ax - cx) * (py - cy)) / denom;
                float wc = 1 - wa - wb;
                if (wa < -1e-6f || wb < -1e-6f || wc < -1e-6f) {
                    continue;
                }
                float z = wa * z0 + wb * z1 + wc * z2;
                int pixel = row + x;
                // Uses >=, so on equal depth the later triangle wins.
                if (z >= zBuffer[pixel]) {
                    zBuffer[pixel] = z;
                    pixels[pixel] = shaded;
                }
            }
        }
    }

    private static int clamp(int v, int limit) {
        return Math.max(0, Math.min(limit - 1, v));
    }

    /** Inks the visible parts of the outline edges. */
    private void drawEdges(float[] sx, float[] sy, float[] depth, int[] pixels, float[] zBuffer,
                           int w, int h, float threshold, int half) {
        for (int[] edge : edges) {
            float ax = sx[edge[0]];
            float ay = sy[edge[0]];
            float bx = sx[edge[1]];
            float by = sy[edge[1]];
            float az = depth[edge[0]];
            float bz = depth[edge[1]];
            // About 1.3 samples per pixel along the longer screen axis. Edges needing more than
            // 20000 steps are skipped.
            float span = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
            int steps = Math.max(1, (int) (span * 1.3f));
            if (steps > 20000) {
                continue;
            }
            for (int s = 0; s <= steps; s++) {
                float f = (float) s / steps;
                int x = Math.round(ax + (bx - ax) * f);
                int y = Math.round(ay + (by - ay) * f);
                float z = az + (bz - az) * f;
                for (int yy = y - half; yy <= y + half; yy++) {
                    for (int xx = x - half; xx <= x + half; xx++) {
                        if (xx < 0 || xx >= w || yy < 0 || yy >= h) {
                            continue;
                        }
                        int pixel = yy * w + xx;
                        // Inks only covered pixels where the edge point is not behind the surface
                        // by more than the threshold, so hidden edges stay invisible. The brush is
                        // a square 2*half+1 pixels wide.
                        if (zBuffer[pixel] > Float.NEGATIVE_INFINITY && z >= zBuffer[pixel] - threshold) {
                            pixels[pixel] = Ui.MESH_EDGE;
                        }
                    }
                }
            }
        }
    }

    /** Contour: ink any visible pixel whose neighbor within the half-width is open space. */
    private static void silhouette(int[] pixels, float[] zBuffer, int w, int h, int half) {
        // A border band half pixels wide is skipped, so the neighbour indices below stay inside
        // the arrays.
        for (int y = half; y < h - half; y++) {
            for (int x = half; x < w - half; x++) {
                int pixel = y * w + x;
                if (zBuffer[pixel] == Float.NEGATIVE_INFINITY) {
                    continue;
                }
                boolean edge = false;
                // Checks only the four axis directions, out to half pixels.
                for (int r = 1; r <= half && !edge; r++) {
                    edge = zBuffer[pixel - r] == Float.NEGATIVE_INFINITY
                            || zBuffer[pixel + r] == Float.NEGATIVE_INFINITY
                            || zBuffer[pixel - r * w] == Float.NEGATIVE_INFINITY
                            || zBuffer[pixel + r * w] == Float.NEGATIVE_INFINITY;
                }
                if (edge) {
                    pixels[pixel] = Ui.MESH_EDGE;
                }
            }
        }
    }

    /**
     * Holds per-tool flute parameters and reshapes the profile so the cutting portion starts on
     * its own ring pair and has enough rows for the helix.
     */
    private static final class Flutes {
        final int count;
        final int segments;
        final float depth;
        final float cutStart;
        final float tip;
        final float maxR;
        final double tanHelix;

        Flutes(PartViewer.Part part, ArrayList<float[]> profile) {
            count = part.flutes;
            // Eight segments per flute, clamped to 128..480: 4 flutes give 128, 30 give 240 and 70
            // give 480.
            segments = Math.min(MAX_SEGMENTS, Math.max(FLUTED_SEGMENTS, count * 8));
            depth = part.fluteDepth;
            cutStart = part.cutStart;
            // tip is the last profile position; twist is zero there.
            tip = part.z[part.z.length - 1];
            float max = 0f;
            // maxR is the largest radius at or past cutStart, floored at 0.001 so twist never
            // divides by zero.
            for (float[] p : profile) {
                if (p[0] >= cutStart - EPS) {
                    max = Math.max(max, p[1]);
                }
            }
            maxR = Math.max(0.001f, max);
            // The helix angle is given in degrees.
            tanHelix = Math.tan(part.helix * Math.PI / 180.0);
        }

        /**
         * Twist grows linearly away from the tip. For example, tip=10, z=5, maxR=2 and a 30° helix
         * give 2.5 × 0.577 ≈ 1.44 rad.
         */
        double twist(float z) {
            return (tip - z) / maxR * tanHelix;
        }

        float radius(float z, float r, double theta) {
            if (r < 1.0e-5f) {
                return Math.max(0f, r);
            }
            // The atan2 of sin and cos wraps the phase into [-π, π], so cut is the angular
            // distance to the nearest flute centre.
            double phase = (theta - twist(z)) * count;
            double cut = Math.abs(Math.atan2(Math.sin(phase), Math.cos(phase)));
            // Depth is capped at 65% of r and scaled by the fall-off. For example, r=1, depth=0.3
            // and cut equal to half of FLUTE_WIDTH give 1 - 0.3 × 0.5 = 0.85.
            return (float) Math.max(0.25f * r, r - Math.min(0.65f * r, depth) * Math.max(0.0, 1.0 - cut / (FLUTE_WIDTH)));
        }

        /**
         * Finds the first ring at or past cutStart, then steps over rings with the same z. The
         * result is the second of a coincident pair, so the first copy stays round and the
         * zero-length band between them closes the step to the fluted shape.
         */
        int firstRing(ArrayList<float[]> rings) {
            int index = 0;
            while (index < rings.size() && rings.get(index)[0] < cutStart - EPS) {
                index++;
            }
            while (index + 1 < rings.size() && Math.abs(rings.get(index + 1)[0] - rings.get(index)[0]) < EPS) {
                index++;
            }
            return index;
        }

        ArrayList<float[]> split(ArrayList<float[]> profile) {
            ArrayList<float[]> out = new ArrayList<>();
            for (int i = 0; i < profile.size(); i++) {
                float[] a = profile.get(i);
                if (i > 0) {
                    float[] before = profile.get(i - 1);
                    // Inserts a point where a segment crosses cutStart. For example, (4, 1.0) to
                    // (6, 2.0) with cutStart 5 gives f=0.5 and the point (5, 1.5).
                    if (before[0] < cutStart - EPS && a[0] > cutStart + EPS) {
                        float f = (cutStart - before[0]) / (a[0] - before[0]);
                        out.add(new float[]{cutStart, before[1] + (a[1] - before[1]) * f});
                    }
                }
                out.add(a);
            }
            int cut = firstRing(out);
            // Duplicates the cut-start ring when the ring before it lies strictly lower, creating
            // the coincident pair that firstRing depends on. clone keeps the two entries as
            // separate arrays.
            if (cut > 0 && cut < out.size() && out.get(cut - 1)[0] < out.get(cut)[0] - EPS) {
                out.add(cut, out.get(cut).clone());
            }
            return out;
        }

        ArrayList<float[]> densify(ArrayList<float[]> profile) {
            float len = tip - cutStart;
            // A cutting length of EPS or less gets no extra rows.
            if (len <= EPS) {
                return profile;
            }
            float spacing = Math.max(len / CUT_ROWS, 0.001f);
            ArrayList<float[]> out = new ArrayList<>();
            for (int i = 0; i < profile.size(); i++) {
                float[] a = profile.get(i);
                out.add(a);
                if (i + 1 >= profile.size()) {
                    continue;
                }
                float[] b = profile.get(i + 1);
                float dz = b[0] - a[0];
                // Only segments starting at or past cutStart that are longer than spacing are
                // subdivided.
                if (a[0] < cutStart - EPS || dz <= spacing) {
                    continue;
                }
                // For example, with spacing 0.1 a 0.35-long segment gives extra=4, adding points
                // at 0.25, 0.5 and 0.75 of the way; extra is capped at 400.
                int extra = Math.min(400, (int) Math.ceil(dz / spacing));
                for (int j = 1; j < extra; j++) {
                    float f = (float) j / extra;
                    out.add(new float[]{a[0] + dz * f, a[1] + (b[1] - a[1]) * f});
                }
            }
            return out;
        }
    }
}
