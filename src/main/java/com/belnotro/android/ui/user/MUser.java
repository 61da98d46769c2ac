/*
 * Holds one user's profile fields as plain public strings, with no behavior.
 */
package com.belnotro.android.ui.user;

public class MUser {
    public String userId;
    public String userName;
    public String usertype;
    public String company_id;
    public String mobile;
    public String company_name;
    public String cardno;
}
