/*
 * Holds one titled work's details (picture, year, director, bianju, starring, average score,
 * summary) plus the owning user id. It extends LitePalSupport, so LitePal can store it, and it is
 * Serializable. Apart from the constructors and toString, each member is a plain getter or setter
 * with no checks.
 */
package com.thl.zipframe.bean;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class InfoBean extends LitePalSupport implements Serializable {

    private String F_Title;
    private String pic;
    private String F_Year;
    private String directedBy;
    private String bianju;
    private String starring;
    private double average;
    private String summary;
    /**
     * Only setUser_id assigns this. The full constructor leaves it null, and toString does not
     * print it.
     */
    private String user_id ;

    /**
     * No-argument constructor: every string field stays null and average stays 0.0 until a setter
     * runs.
     */
    public InfoBean() {
    }

    /**
     * The title and year arguments go into F_Title and F_Year. user_id is not a parameter, so it
     * stays null.
     */
    public InfoBean(String title, String pic, String year, String directedBy, String bianju, String starring, double average, String summary) {
        F_Title = title;
        this.pic = pic;
        F_Year = year;
        this.directedBy = directedBy;
        this.bianju = bianju;
        this.starring = starring;
        this.average = average;
        this.summary = summary;
    }

    public String getF_Title() {
        return F_Title;
    }

    public void setF_Title(String f_Title) {
        F_Title = f_Title;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getF_Year() {
        return F_Year;
    }

    public void setF_Year(String f_Year) {
        F_Year = f_Year;
    }

    public String getDirectedBy() {
        return directedBy;
    }

    public void setDirectedBy(String directedBy) {
        this.directedBy = directedBy;
    }

    public String getBianju() {
        return bianju;
    }

    public void setBianju(String bianju) {
        this.bianju = bianju;
    }

    public String getStarring() {
        return starring;
    }

    public void setStarring(String starring) {
        this.starring = starring;
    }

    public double getAverage() {
        return average;
    }

    public void setAverage(double average) {
        this.average = average;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    @Override
    public String toString() {
        // The label reads "InfoData", not the class name. String fields are wrapped in single
        // quotes and average is printed bare, e.g. average=7.5. A null field prints as 'null'.
        return "InfoData{" +
                "F_Title='" + F_Title + '\'' +
                ", pic='" + pic + '\'' +
                ", F_Year='" + F_Year + '\'' +
                ", directedBy='" + directedBy + '\'' +
                ", bianju='" + bianju + '\'' +
                ", starring='" + starring + '\'' +
                ", average=" + average +
                ", summary='" + summary + '\'' +
                '}';
    }
}
