/*
 * Holds one location sample: course, speed, latitude and longitude as strings, and time. It has
 * setters only, so its fields leave the object through reflective serialization, such as the JSON
 * list ReportObserver posts.
 */
package com.zenlanor.cyoubike.data.model;

public class LocationModel {
    private int course;
    private String latitude;
    private String longitude;
    private int speed;
    private String time;

    public void setCourse(int course) {
        this.course = course;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
