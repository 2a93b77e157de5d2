/*
 * Holds one side's name, money, discount, active flag and defence bonus, plus fixed tables indexed
 * by player number.
 */
package com.larvalabs.tactics;

import android.graphics.Color;

public class Player {

    public static final int MAX_PLAYERS = 4;

    /**
     * Indexed by player number 0 to 3; each table has MAX_PLAYERS entries, and each COLOR_DARK
     * value has lower red, green and blue components than the matching COLOR value.
     */
    public static final int[] COLOR = new int[] {
            Color.rgb(211,15,15),
            Color.rgb(136,191,30),
            Color.rgb(50,86,219),
            Color.rgb(220,110,203)
    };

    public static final int[] COLOR_DARK = new int[] {
            Color.rgb(192,14,14),
            Color.rgb(125,175,27),
            Color.rgb(45,77,197),
            Color.rgb(204,102,188)
    };

    public static final String[] NAMES = new String[] {
            "Earthlings",
            "Martians",
            "Neptunians",
            "Venusians"
    };

    private String name;

    private int money;

    private int discount;

    private boolean active;
    private int defenceBonus = 0;

    /**
     * New players start active with a defence bonus of 0.
     */
    public Player(String name, int money, int discount) {
        this.name = name;
        this.money = money;
        this.discount = discount;
        this.active = true;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    /**
     * Always returns true for this class.
     */
    public boolean isUser() {
        return true;
    }

    public int getDefenceBonus() {
        return defenceBonus;
    }

    public void setDefenceBonus(int defenceBonus) {
        this.defenceBonus = defenceBonus;
    }
}
