/*
 * Parses a ';'-separated list of username|password entries into one Hashtable per user, keyed
 * username and password.
 */
package com.priraria.secure.helpers;

import java.util.ArrayList;
import java.util.Hashtable;

public class MultiUserParser {
  private String multi_user;

  public MultiUserParser(String multi_user_string) {
    multi_user = multi_user_string;
  }

  public ArrayList<Hashtable<String, String>> all_users() {
    ArrayList<Hashtable<String, String>> user_array;
    user_array = new ArrayList<Hashtable<String, String>>();
    if (multi_user.equals("")) {
      return user_array;
    }
    // Entries are "username|password" pairs separated by ';'
    String[] separated_users = multi_user.split(";");
    try {
      for (int i = 0; i < separated_users.length; i++) {
        Hashtable<String, String> user = new Hashtable<String, String>();
        // Parts past the second are ignored, so a password that contains '|' is cut short.
        String[] username_password = separated_users[i].split("\\|");


        String username = username_password[0];
        // An entry with no '|' throws here, and the catch returns only the earlier users, so
        // 'a|x;b;c|z' gives just a.
        String password = username_password[1];

        user.put("username", username);
        user.put("password", password);
        user_array.add(user);
      }
      return user_array;
    }
    catch (ArrayIndexOutOfBoundsException arrayExp) {
      return user_array;

    }
  }
}
