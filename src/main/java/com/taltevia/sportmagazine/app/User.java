/*
 * Holds a reader's account (identifier, first and last name, email address and photo path) set
 * once in the constructor and read through getters, with no setters. DBHelper takes it to store a
 * user and to log one in and out.
 */
package com.taltevia.sportmagazine.app;

/**
 * A reader's account as DBHelper stores it.
 */
public class User {

    private String id;
    private String first_name;
    private String last_name;
    private String email_address;
    private String photo_path;

    /**
     * No value is checked, so any of them may be null, as the photo path is in the tests.
     */
    public User(String id, String first_name, String last_name, String email_address, String photo_path) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.email_address = email_address;
        this.photo_path = photo_path;
    }

    public String getID() {
        return id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getEmail_address() {
        return email_address;
    }

    public String getPhoto_path() {
        return photo_path;
    }
}
