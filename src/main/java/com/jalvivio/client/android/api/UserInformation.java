/*
 * Profile read by getUserInformation; the fields holder is created with the object, so getFields
 * never returns null.
 */
package com.jalvivio.client.android.api;

/** The guest's profile. */
public class UserInformation {

    final Fields fields = new Fields();

    public Fields getFields() {
        return fields;
    }

    public static class Fields {

        /**
         * Each string is null when its key is missing or JSON null in the reply.
         */
        String firstName;
        String lastName;
        String email;
        String mobilePhone;
        String username;
        /**
         * Boxed so it can be null when the reply has no emailVerified key.
         */
        Boolean emailVerified;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getEmail() {
            return email;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getUsername() {
            return username;
        }

        public Boolean getEmailVerified() {
            return emailVerified;
        }
    }
}
