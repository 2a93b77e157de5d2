/*
 * One step of a route, linked back through parent to the source step, which has no parent. write
 * emits this step's fields and endPoint, then a flag followed by the parent chain. read expects a
 * flag before each step, and for the first step the caller writes it. reachable is not written, so
 * paths that are read back default it to true.
 */
package com.larvalabs.tactics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MovePath {
    public MovePath parent;

    public int x;

    public int y;

    public int move;

    public int cost;

    public boolean endPoint = true;
    public boolean reachable = true;

    MovePath(int move, int cost, int x, int y, MovePath parent) {
        this.move = move;
        this.cost = cost;
        this.x = x;
        this.y = y;
        this.parent = parent;
    }

    /**
     * Recurses to the source first, so the output runs from the source to this step.
     */
    public String toString() {
        if (parent == null) {
            return "(" + x + ", " + y + ")";
        } else {
            return parent.toString() + " -> (" + x + ", " + y + ")";
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(move);
        out.writeInt(cost);
        out.writeInt(x);
        out.writeInt(y);
        out.writeBoolean(endPoint);
        if (parent == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            parent.write(out);
        }
    }

    /**
     * The recursion depth equals the length of the chain.
     */
    public static MovePath read(DataInputStream in) throws IOException {
        MovePath path;
        boolean notNull = in.readBoolean();
        if (notNull) {
            int move = in.readInt();
            int cost = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            boolean endPoint = in.readBoolean();
            MovePath parent = read(in);
            path = new MovePath(move, cost, x, y, parent);
            path.endPoint = endPoint;
        } else {
            path = null;
        }
        return path;
    }
}
