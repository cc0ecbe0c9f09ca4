/*
 * An axis-aligned box stored as a min and max per axis; merge and transformAndBound build new
 * boxes, while outset grows this one in place.
 */
package brinetro.math;

import java.io.Serializable;

/**
 * An axis-aligned box.
 */
public class BoundingBox implements Serializable
{
	public double minx, miny, minz, maxx, maxy, maxz;

	/**
	 * The box of the two corners, given in any order.
	 */
	public BoundingBox(Vec3 a, Vec3 b)
	{
		minx = Math.min(a.x, b.x);
		miny = Math.min(a.y, b.y);
		minz = Math.min(a.z, b.z);
		maxx = Math.max(a.x, b.x);
		maxy = Math.max(a.y, b.y);
		maxz = Math.max(a.z, b.z);
	}

	public Vec3 getCenter()
	{
		return new Vec3((minx + maxx) / 2, (miny + maxy) / 2, (minz + maxz) / 2);
	}

	public boolean contains(Vec3 p)
	{
		return p.x >= minx && p.x <= maxx && p.y >= miny && p.y <= maxy && p.z >= minz && p.z <= maxz;
	}

	public boolean intersects(BoundingBox b)
	{
		// The test is closed on each axis, so boxes that only touch at a face, edge or corner
		// still count as intersecting.
		return minx <= b.maxx && b.minx <= maxx && miny <= b.maxy && b.miny <= maxy && minz <= b.maxz && b.minz <= maxz;
	}

	public BoundingBox merge(BoundingBox b)
	{
		return new BoundingBox(new Vec3(Math.min(minx, b.minx), Math.min(miny, b.miny), Math.min(minz, b.minz)),
				new Vec3(Math.max(maxx, b.maxx), Math.max(maxy, b.maxy), Math.max(maxz, b.maxz)));
	}

	public void outset(double d)
	{
		minx -= d;
		miny -= d;
		minz -= d;
		maxx += d;
		maxy += d;
		maxz += d;
	}

	/**
	 * The box of the eight corners carried through the matrix.
	 */
	public BoundingBox transformAndBound(Mat4 m)
	{
		BoundingBox box = null;
		for (int i = 0; i < 8; i++)
		{
			// Bits 0, 1 and 2 of i choose max over min on x, y and z, so i = 5 gives the corner
			// (maxx, miny, maxz).
			Vec3 p = m.times(new Vec3((i & 1) == 0 ? minx : maxx, (i & 2) == 0 ? miny : maxy, (i & 4) == 0 ? minz : maxz));
			// The first corner seeds a zero-size box, and each later corner grows it by merging.
			box = (box == null ? new BoundingBox(p, p) : box.merge(new BoundingBox(p, p)));
		}
		return box;
	}
}
