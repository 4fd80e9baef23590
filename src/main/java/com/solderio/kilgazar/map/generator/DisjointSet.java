/*
 * Tracks connected groups of grid cells as a union-find table keyed by the row-major index y *
 * width + x, where a negative value marks a root holding its negated rank and any other value is
 * the parent's index.
 */
package com.solderio.kilgazar.map.generator;

import com.solderio.kilgazar.Global;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class DisjointSet {

    private int width;
    private int height;

    private Hashtable<Integer, Integer> items;

    DisjointSet(int _width, int _height) {
        width = _width;
        height = _height;
        items = new Hashtable<>();
    }

    /**
     * Both arguments must be roots already in the table, such as results of find; the lower-ranked
     * root goes beneath the other, and on a tie root1 wins and its value drops by one, e.g. -1 to
     * -2.
     */
    public void union(int root1, int root2) {
        if (items.get(root2) < items.get(root1)) {
            items.put(root1, root2);
        } else {
            if (items.get(root1) == items.get(root2)) {
                items.put(root1, items.get(root1) - 1);
            }
            items.put(root2, root1);
        }
    }

    public int find(int x, int y) {
        return find(y * width + x);
    }

    public int find(Point point) {
        return find(point.x, point.y);
    }

    /**
     * An unseen index becomes a new single-cell root, so lookups also grow the table; otherwise
     * parent links are followed until a negative value marks the root.
     */
    private int find(int item) {
        if (items.containsKey(item)) {
            while (items.get(item) >= 0) {
                item = items.get(item);
            }
            return item;
        } else {
            items.put(item, -1);
            return item;
        }
    }

    public void put(int x, int y, int root) {
        if (root == y * width + x) {
            items.put(y * width + x, -1);
        } else {
            items.put(y * width + x, root);
        }
    }

    public Hashtable<Integer, ArrayList<Point>> splitSets() {
        Hashtable<Integer, ArrayList<Point>> sets = new Hashtable<>();
        Enumeration<Integer> e = items.keys();
        while (e.hasMoreElements()) {
            int index = e.nextElement();
            int root = find(index);
            if (root >= 0) {
                if (!sets.containsKey(root)) {
                    sets.put(root, new ArrayList<>());
                }
                // The key maps back to a point: with width 10, index 23 gives (3, 2).
                sets.get(root).add(new Point(index % width, index / width));
            }
        }
        return sets;
    }

    public void remove(int x, int y) {
        items.remove(y * width + x);
    }

    public void remove(Point point) {
        remove(point.x, point.y);
    }

    public void dump() {
        Global.debug.println("DisjointSet....");
        int item = 0;

        // The counter advances in the same row-major order as the keys.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (items.containsKey(item)) {
                    Global.debug.printf("%d\t", find(x, y));
                } else {
                    Global.debug.printf("%d\t", -1);
                }
                item++;
            }
            Global.debug.println();
        }
        Global.debug.println();

    }

}
