/*
 * Lets map objects expose and change their grid x and y.
 */
package com.larvalabs.tactics;

public interface MapItem {
    public int getX();
    public int getY();
    public void setX(int x);
    public void setY(int y);
}
