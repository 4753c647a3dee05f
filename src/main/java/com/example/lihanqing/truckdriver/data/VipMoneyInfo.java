/*
 * One VIP offer matching a proList entry; the screen shows name, balance and 元, for example
 * 一年VIP600.0元.
 */
package com.example.lihanqing.truckdriver.data;

public class VipMoneyInfo {
    private int id;
    private String name;
    private double balance;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getBalance() {
        return balance;
    }
}
