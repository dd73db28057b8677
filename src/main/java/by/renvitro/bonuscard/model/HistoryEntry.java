/*
 * Holds one history record, filled through setters by ApiClient.getHistory: a date, a points
 * amount and an address. Points are stored as a double, though the API reads them as an int.
 */
package by.renvitro.bonuscard.model;

import java.util.Date;

/**
 * Запись истории
 */
public class HistoryEntry {
    private Date date;
    private double points;
    private String address;

    public double getPoints() {
        return points;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }
}
